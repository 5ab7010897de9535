/*
 * Tests Peticion against an in-process HTTP server that acts as both the authorization service and
 * the service back end. The server answers the AUTORIZAR path itself, with a fresh numbered token
 * or a 403. It answers every other path from the respuestas queue and records that request's path,
 * headers and body. Tests queue replies, call Peticion.EnviarPeticion, then check the result or
 * Excepcion code against what was recorded. All this state is static and shared with the server's
 * threads.
 */
package es.caldevo.matchpoint.conector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import es.caldevo.matchpoint.appclient.DatosSesion;
import es.caldevo.matchpoint.appclient.hebron.R;
import es.caldevo.matchpoint.utils.Excepcion;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PeticionTest {

	private static final String AUTORIZAR = "/services/mobi/configservices/v1/auth.svc/Autorizar";
	/**
	 * A status that no real reply uses; it marks a reply to be held for 12 seconds, longer than
	 * Config.GetTiempoEspera's 10, before going out as 200.
	 */
	private static final int TARDA = -1;

	private static HttpServer servidor;
	private static String base;
	// The back end's next replies to services, {status, body}; with none left, 200 and "{}".
	private static final Queue<Object[]> respuestas = new ConcurrentLinkedQueue<>();
	// The paths, headers and bodies of the service requests that reached it.
	private static final List<String> rutas = new CopyOnWriteArrayList<>();
	private static final List<Headers> cabeceras = new CopyOnWriteArrayList<>();
	private static final List<String> cuerpos = new CopyOnWriteArrayList<>();
	/**
	 * Never reset, so tests compare against tokens.get() rather than a fixed token.
	 */
	private static final AtomicInteger tokens = new AtomicInteger();
	/**
	 * Volatile because the test thread sets it and the server's threads read it.
	 */
	private static volatile boolean autorizar;

	private Activity actividad;

	@BeforeClass
	public static void arrancarServidor () throws IOException
	{
		servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A thread per exchange, so a reply held by TARDA does not stall authorization or other
		// requests behind it.
		servidor.setExecutor(Executors.newCachedThreadPool());
		servidor.createContext("/", intercambio -> {
			String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Object[] respuesta;
			// Authorization requests are not recorded, so rutas, cabeceras and cuerpos hold only
			// service calls.
			if (intercambio.getRequestURI().getPath().equals(AUTORIZAR))
				respuesta = autorizar ? new Object[] {200, "token" + tokens.incrementAndGet()} : new Object[] {403, ""};
			else {
				rutas.add(intercambio.getRequestURI().getPath());
				cabeceras.add(intercambio.getRequestHeaders());
				cuerpos.add(cuerpo);
				respuesta = respuestas.isEmpty() ? new Object[] {200, "{}"} : respuestas.poll();
			}
			if ((int) respuesta[0] == TARDA) {
				try { Thread.sleep(12000); } catch (InterruptedException e) { }
				respuesta[0] = 200;
			}
			byte[] datos = ((String) respuesta[1]).getBytes(StandardCharsets.UTF_8);
			// HttpServer takes -1 as no body and 0 as a body of unknown length, so an empty reply
			// must send -1.
			intercambio.sendResponseHeaders((int) respuesta[0], datos.length == 0 ? -1 : datos.length);
			intercambio.getResponseBody().write(datos);
			intercambio.close();
		});
		servidor.start();
		// Points Config.GetConfigUri() at this server, where the AUTORIZAR path is answered.
		System.setProperty("config.uri", "http://localhost:" + servidor.getAddress().getPort());
		base = "http://localhost:" + servidor.getAddress().getPort() + "/servicios";
	}

	@AfterClass
	public static void pararServidor ()
	{
		servidor.stop(0);
	}

	@Before
	public void prepararSesion ()
	{
		// Everything here outlives each test, so it is reset; the new Activity also starts with no
		// stored venue.
		respuestas.clear();
		rutas.clear();
		cabeceras.clear();
		cuerpos.clear();
		autorizar = true;
		DatosSesion.SetIdCliente(1);
		DatosSesion.SetIdClienteSeleccionado(2);
		DatosSesion.SetCodClienteSeleccionado("C2");
		DatosSesion.SetUserStateSeleccionado("estado");
		actividad = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static int codigo (ThrowingRunnable llamada)
	{
		return assertThrows(Excepcion.class, llamada).GetCodigo();
	}

	@Test
	public void enviaLosParametrosConLasCabecerasYDevuelveLaRespuesta () throws Exception
	{
		// The venue id is stored in the "data" preferences of the Activity passed in, and is
		// expected back as the selectedvenueid header.
		actividad.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("selectedvenueid", 7).commit();
		respuestas.add(new Object[] {200, "{\"reservas\":3}"});

		JSONObject respuesta = Peticion.EnviarPeticion(base, "ObtenerCarnet", new JSONObject().put("idPista", 5), actividad);

		assertEquals(3, respuesta.getInt("reservas"));
		assertEquals("/servicios/ObtenerCarnet", rutas.get(0));
		assertEquals("{\"idPista\":5}", cuerpos.get(0));
		// The token is the last one issued; Headers matches names ignoring case, so these lookups
		// do not depend on how Peticion spells them.
		assertEquals("token" + tokens.get(), cabeceras.get(0).getFirst("token"));
		assertEquals("estado", cabeceras.get(0).getFirst("userToken"));
		// 2 is IdClienteSeleccionado, sent because it differs from IdCliente (1); when they match,
		// the value below is empty.
		assertEquals("2", cabeceras.get(0).getFirst("actingasuser"));
		assertEquals("7", cabeceras.get(0).getFirst("selectedvenueid"));
	}

	@Test
	public void sinClienteSeleccionadoRechazaLosServiciosDeLaListaAntesDeLlamar () throws Exception
	{
		DatosSesion.SetCodClienteSeleccionado("");
		// An empty CodClienteSeleccionado gives 1002, also for the lowercase name below, and rutas
		// staying empty shows neither call reached the server.
		assertEquals(1002, codigo(() -> Peticion.EnviarPeticion(base, "ObtenerCarnet", new JSONObject(), actividad)));
		assertEquals(1002, codigo(() -> Peticion.EnviarPeticion(base, "obtenerinformacionpersonal", actividad)));
		assertTrue(rutas.isEmpty());

		// Another service goes out; acting as oneself, with no user state or venue
		DatosSesion.SetIdClienteSeleccionado(1);
		DatosSesion.SetUserStateSeleccionado("");
		Peticion.EnviarPeticion(base, "ObtenerNoticias", actividad);
		assertEquals("", cabeceras.get(0).getFirst("actingasuser"));
		assertNull(cabeceras.get(0).getFirst("userToken"));
		assertNull(cabeceras.get(0).getFirst("selectedvenueid"));
	}

	@Test
	public void envuelveLasRespuestasQueNoSonUnObjeto () throws Exception
	{
		respuestas.add(new Object[] {200, "false"});
		respuestas.add(new Object[] {200, "[1,2]"});
		respuestas.add(new Object[] {200, "\"http://imagenes/1.png\""});

		// Replies that are not a JSON object come back wrapped under one key; the ObtenerUriImagen
		// call, made without an Activity, reads it as "Respuesta".
		assertEquals(false, Peticion.EnviarPeticion(base, "EsSocio", actividad).getBoolean("respuesta"));
		assertEquals(2, Peticion.EnviarPeticion(base, "ObtenerPistas", actividad).getJSONArray("respuesta").length());
		assertEquals("http://imagenes/1.png", Peticion.EnviarPeticion(base, "ObtenerUriImagen", new JSONObject()).getString("Respuesta"));
	}

	@Test
	public void trasUn729AutorizaDeNuevoYReenviaUnaVez () throws Exception
	{
		// The 729 makes Peticion authorize again, so the resend carries a newer token and the
		// server sees two service calls.
		respuestas.add(new Object[] {729, ""});
		respuestas.add(new Object[] {200, "{\"ok\":true}"});

		assertTrue(Peticion.EnviarPeticion(base, "ObtenerNoticias", actividad).getBoolean("ok"));
		assertEquals(2, rutas.size());
		assertNotEquals(cabeceras.get(0).getFirst("token"), cabeceras.get(1).getFirst("token"));
		assertEquals("token" + tokens.get(), cabeceras.get(1).getFirst("token"));
	}

	@Test
	public void cadaFalloDaSuCodigo () throws Exception
	{
		// A second 729 gives 901 instead of another resend, which the default 200 would have
		// answered; a 500 also gives 901, an empty 200 gives 902, and no server on port 1 gives 2.
		respuestas.add(new Object[] {729, ""});
		respuestas.add(new Object[] {729, ""});
		assertEquals(901, codigo(() -> Peticion.EnviarPeticion(base, "ObtenerNoticias", actividad)));
		respuestas.add(new Object[] {500, "{}"});
		assertEquals(901, codigo(() -> Peticion.EnviarPeticion(base, "ObtenerNoticias", actividad)));
		respuestas.add(new Object[] {200, ""});
		assertEquals(902, codigo(() -> Peticion.EnviarPeticion(base, "ObtenerNoticias", actividad)));
		assertEquals(2, codigo(() -> Peticion.EnviarPeticion("http://localhost:1", "ObtenerNoticias", actividad)));

		// With AUTORIZAR answering 403, the call is expected to end in 900.
		autorizar = false;
		respuestas.add(new Object[] {729, ""});
		assertEquals(900, codigo(() -> Peticion.EnviarPeticion(base, "ObtenerNoticias", actividad)));
	}

	@Test
	public void siElServidorTardaAvisaDeLaConexionLentaYDaElCodigo2 ()
	{
		respuestas.add(new Object[] {TARDA, "{}"});

		// The held reply makes the call fail with 2 and show a toast with the slow-connection
		// text; this test lasts about 12 seconds.
		assertEquals(2, codigo(() -> Peticion.EnviarPeticion(base, "ObtenerNoticias", actividad)));
		TextView texto = ShadowToast.getLatestToast().getView().findViewById(R.id.tvtoast);
		assertEquals(actividad.getString(R.string.alertaTextConexionLenta), texto.getText().toString());
	}
}
