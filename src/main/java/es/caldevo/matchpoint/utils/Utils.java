/*
 * Reads HTTP replies as text: the body is decoded as UTF-8, and any failure, such as a null entity
 * or an I/O error, is caught.
 */
package es.caldevo.matchpoint.utils;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class Utils {

	// The body of the reply as a String, "" when there is none or it cannot be read.
	public static String ObtenerResponseString (HttpResponse httpResponse)
	{
		try {
			String cuerpo = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			return (cuerpo == null) ? "" : cuerpo;
		} catch (Exception e) {
			return "";
		}
	}
}
