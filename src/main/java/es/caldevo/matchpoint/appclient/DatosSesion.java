/*
 * Keeps the session in static fields for the whole process, so every caller sees the last value
 * set; there is no locking, and the values stay 0 or empty until set.
 */
package es.caldevo.matchpoint.appclient;

/**
 * The session's values, set by the app's login and client choice and read by every request.
 */
public class DatosSesion {

	private static int idCliente = 0;
	/**
	 * PeticionTest expects this sent as the actingasuser header, and sent empty when it equals
	 * idCliente.
	 */
	private static int idClienteSeleccionado = 0;
	private static String codClienteSeleccionado = "";
	private static String userStateSeleccionado = "";

	public static int GetIdCliente () { return idCliente; }
	public static void SetIdCliente (int id) { idCliente = id; }

	public static int GetIdClienteSeleccionado () { return idClienteSeleccionado; }
	public static void SetIdClienteSeleccionado (int id) { idClienteSeleccionado = id; }

	public static String GetCodClienteSeleccionado () { return codClienteSeleccionado; }
	public static void SetCodClienteSeleccionado (String cod) { codClienteSeleccionado = cod; }

	public static String GetUserStateSeleccionado () { return userStateSeleccionado; }
	public static void SetUserStateSeleccionado (String userState) { userStateSeleccionado = userState; }
}
