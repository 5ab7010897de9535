/*
 * Settings for reaching the back end, read fresh on every call, so setting config.uri later still
 * takes effect.
 */
package es.caldevo.matchpoint.appclient;

public class Config {

	// The back-end server's base URI: the system property config.uri, this machine by default.
	public static String GetConfigUri ()
	{
		return System.getProperty("config.uri", "http://localhost:8080");
	}

	// Seconds to wait for the server.
	public static int GetTiempoEspera ()
	{
		return 10;
	}
}
