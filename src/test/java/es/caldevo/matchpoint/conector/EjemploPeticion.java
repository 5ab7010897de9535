/*
 * Prepares what Peticion reads, a stored venue and the session, then calls four services and
 * prints each reply or Excepcion code rather than asserting anything.
 */
package es.caldevo.matchpoint.conector;

import android.app.Activity;
import android.content.Context;

import es.caldevo.matchpoint.appclient.Config;
import es.caldevo.matchpoint.appclient.DatosSesion;
import es.caldevo.matchpoint.utils.Excepcion;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An example of a caller, not a test: run with mvn test -Dtest=EjemploPeticion against the back end
 * at Config.GetConfigUri() (see README.md). Robolectric plays the app's part: an Activity and a session.
 */
@RunWith(RobolectricTestRunner.class)
public class EjemploPeticion {

	@Test
	public void ejemplo () throws Exception
	{
		// setup() takes the Activity through its start-up, giving a Context whose preferences hold
		// the venue id.
		Activity actividad = Robolectric.buildActivity(Activity.class).setup().get();
		actividad.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("selectedvenueid", 3).commit();
		DatosSesion.SetIdCliente(10);
		DatosSesion.SetIdClienteSeleccionado(12);
		DatosSesion.SetCodClienteSeleccionado("C12");
		DatosSesion.SetUserStateSeleccionado("sesion-12");
		String baseURI = Config.GetConfigUri() + "/services/mobi/clientservices/v1/client.svc";

		Mostrar("ObtenerCarnet", baseURI, new JSONObject().put("idCentro", 1), actividad);
		// A null parameters object picks the EnviarPeticion overload that takes no parameters.
		Mostrar("ObtenerNoticias", baseURI, null, actividad);
		Mostrar("ObtenerUriImagen", baseURI, new JSONObject().put("idImagen", 7), actividad);
		// With no client code, ObtenerInformacionPersonal is expected to end in 1002 before any
		// request is sent, as PeticionTest checks.
		DatosSesion.SetCodClienteSeleccionado("");
		Mostrar("ObtenerInformacionPersonal", baseURI, new JSONObject(), actividad);
	}

	private static void Mostrar (String servicio, String baseURI, JSONObject parametros, Activity actividad)
	{
		try {
			JSONObject respuesta = (parametros == null) ? Peticion.EnviarPeticion(baseURI, servicio, actividad)
					: Peticion.EnviarPeticion(baseURI, servicio, parametros, actividad);
			System.out.println(servicio + " -> " + respuesta);
		} catch (Excepcion e) {
			// Only Excepcion is caught, so any other failure stops the example.
			System.out.println(servicio + " -> código " + e.GetCodigo());
		}
	}
}
