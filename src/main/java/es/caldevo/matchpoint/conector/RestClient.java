/*
 * Sends one POST and returns the raw HttpResponse unread; each call builds its own
 * DefaultHttpClient, so no connections are shared between calls.
 */
package es.caldevo.matchpoint.conector;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class RestClient {

	// Executes the request with a client built on its params, so that its timeouts apply.
	public static HttpResponse getHttpCode (HttpPost httpPostRequest) throws IOException
	{
		return new DefaultHttpClient(httpPostRequest.getParams()).execute(httpPostRequest);
	}
}
