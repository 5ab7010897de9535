/*
 * Stand-in for the back-end server that Peticion posts to, which cannot be had here.
 * Run: java stubs/ServidorBackend.java PORT (listens on loopback only).
 * Autorizar issues a new random token for the passcode Peticion sends; any other request without
 * that token gets 729; with it, a JSON object made from the request (service, parameters and
 * the headers userToken, actingasuser, selectedvenueid), or for ObtenerUriFichero and
 * ObtenerUriImagen a JSON string holding a URI made from the parameters.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ServidorBackend {

	private static volatile String token = null;

	public static void main (String[] args) throws IOException
	{
		int puerto = Integer.parseInt(args[0]);
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/", ServidorBackend::Atender);
		servidor.start();
		System.out.println("ServidorBackend en http://localhost:" + puerto);
	}

	private static void Atender (HttpExchange intercambio) throws IOException
	{
		String ruta = intercambio.getRequestURI().getPath();
		String servicio = ruta.substring(ruta.lastIndexOf('/') + 1);
		String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (ruta.endsWith("/auth.svc/Autorizar")) {
			if (cuerpo.matches("\\{\\s*\"passcode\"\\s*:\\s*\"passcode\"\\s*\\}")) {
				token = UUID.randomUUID().toString();
				Responder(intercambio, 200, token);
			} else
				Responder(intercambio, 403, "");
		}
		else if (token == null || !token.equals(intercambio.getRequestHeaders().getFirst("token")))
			Responder(intercambio, 729, "");
		else if (servicio.equalsIgnoreCase("ObtenerUriFichero") || servicio.equalsIgnoreCase("ObtenerUriImagen"))
			Responder(intercambio, 200, Texto("http://localhost:" + intercambio.getLocalAddress().getPort() + "/" + servicio
					+ "?parametros=" + URLEncoder.encode(cuerpo, StandardCharsets.UTF_8)));
		else
			Responder(intercambio, 200, "{\"servicio\":" + Texto(servicio)
					+ ",\"parametros\":" + (cuerpo.isEmpty() ? "{}" : cuerpo)
					+ ",\"userToken\":" + Texto(intercambio.getRequestHeaders().getFirst("userToken"))
					+ ",\"actingasuser\":" + Texto(intercambio.getRequestHeaders().getFirst("actingasuser"))
					+ ",\"selectedvenueid\":" + Texto(intercambio.getRequestHeaders().getFirst("selectedvenueid")) + "}");
	}

	// A JSON string, or null.
	private static String Texto (String valor)
	{
		return (valor == null) ? "null" : "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void Responder (HttpExchange intercambio, int codigo, String cuerpo) throws IOException
	{
		byte[] datos = cuerpo.getBytes(StandardCharsets.UTF_8);
		intercambio.sendResponseHeaders(codigo, datos.length == 0 ? -1 : datos.length);
		intercambio.getResponseBody().write(datos);
		intercambio.close();
	}
}
