/*
 * Sends JSON POST requests to server services and turns each reply into a JSONObject, getting an
 * authorization token first when none is held. The two Context overloads store the context in a
 * static field and fail with code 1002 for a fixed set of services when no selected client code is
 * set. Otherwise they hand over to the three-argument overload. That overload builds headers from
 * the shared token, the session data and the "selectedvenueid" preference, sends through
 * RestClient, authorizes again on status 729, and wraps bare boolean, array and string replies
 * into objects. The token, context and timeout are static and shared by every call, so the
 * three-argument overload relies on a context stored by an earlier call.
 */
package es.caldevo.matchpoint.conector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.caldevo.matchpoint.appclient.Config;
import es.caldevo.matchpoint.appclient.DatosSesion;
import es.caldevo.matchpoint.appclient.hebron.R;
import es.caldevo.matchpoint.utils.Excepcion;
import es.caldevo.matchpoint.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class Peticion {
	
	/**
	 * Number of send attempts; with 1, the loops in EnviarPeticion and RealizarAutorizacion each
	 * make a single try.
	 */
	private static final int NUMERO_INTENTOS = 1;	
	
	private static final int STATUS_CODE_OK = 200;
	/**
	 * Status the server returns when it no longer accepts the token.
	 */
	private static final int STATUS_CODE_DEAUTH = 729;

	private static final String AUTH_SERVICE_URI = Config.GetConfigUri() + "/services/mobi/configservices/v1/auth.svc";

	/**
	 * Timeout in milliseconds for the connection manager, connect and socket waits. It is
	 * rewritten inside the send loop, reset after a 200 reply, and also read by Autorizar.
	 */
	private static int TIMEOUT_CONEXION = Config.GetTiempoEspera()*1000;
	
	private static final String PARAMETRO_PASSCODE = "passcode";

	
	/**
	 * Token from Autorizar, sent as the "token" header; an empty value means none is held and
	 * makes the next request authorize first.
	 */
	private static String token = "";
	
	/**
	 * Used for shared preferences, the slow-connection toast and that toast's text, so it must be
	 * set before the three-argument overload runs.
	 */
	private static Context context = null;
	
	private static SharedPreferences sP;

	@SuppressLint("DefaultLocale")
	public static JSONObject EnviarPeticion (String baseURI, String servicio, JSONObject parametrosServicio, Context context) throws Excepcion
	{		
		Peticion.context = context;
		
		// Service names are compared ignoring case; for these services no request is sent without
		// a selected client code.
		if(DatosSesion.GetCodClienteSeleccionado().isEmpty() && (servicio.equalsIgnoreCase("ObtenerConfiguracionSistemaReservas2Centro") || servicio.equalsIgnoreCase("ObtenerConfiguracionSistemaReservas2") || servicio.equalsIgnoreCase("ObtenerFichaInformacionPistaPartida4") ||
				servicio.equalsIgnoreCase("ObtenerInformacionHorarioActividad2") || servicio.equalsIgnoreCase("ObtenerEstadisticasSistemasPartidas")
				|| servicio.equalsIgnoreCase("ObtenerConfiguracionSistemaReservaPlazas") || servicio.equalsIgnoreCase("ObtenerContenidoEvento") || servicio.equalsIgnoreCase("ObtenerCarnet")
				|| servicio.equalsIgnoreCase("ObtenerInformacionPersonal") || servicio.equalsIgnoreCase("ObtenerConfiguracionSistemaPartidas")
				)){
			
			throw new Excepcion(1002); //actingasuser inexistente
			
		}
		else{
			return EnviarPeticion(baseURI, servicio, parametrosServicio);
		}
	}

	/**
	 * Same guard as the overload above, but the request body is an empty JSON object.
	 */
	public static JSONObject EnviarPeticion (String baseURI, String servicio, Context context) throws Excepcion
	{		
		Peticion.context = context;
		
		if(DatosSesion.GetCodClienteSeleccionado().isEmpty() && (servicio.equalsIgnoreCase("ObtenerConfiguracionSistemaReservas2Centro") || servicio.equalsIgnoreCase("ObtenerConfiguracionSistemaReservas2") || 
				servicio.equalsIgnoreCase("ObtenerFichaInformacionPistaPartida4") 
				|| servicio.equalsIgnoreCase("ObtenerInformacionHorarioActividad2")
				|| servicio.equalsIgnoreCase("ObtenerEstadisticasSistemasPartidas") || servicio.equalsIgnoreCase("ObtenerConfiguracionSistemaReservaPlazas")  || servicio.equalsIgnoreCase("ObtenerContenidoEvento") || servicio.equalsIgnoreCase("ObtenerCarnet")
				|| servicio.equalsIgnoreCase("ObtenerInformacionPersonal") || servicio.equalsIgnoreCase("ObtenerConfiguracionSistemaPartidas")
				)){
			
			throw new Excepcion(1002); //actingasuser inexistente
			
		}
		else{
			return EnviarPeticion(baseURI, servicio, new JSONObject());
		}
	}
	
	@SuppressLint("DefaultLocale")
	public static JSONObject EnviarPeticion (String baseURI, String servicio, JSONObject parametrosServicio) throws Excepcion
	{		
		int i = 0;		
		HttpResponse httpResponse = null;
		// Only a missing token triggers authorization here; an expired token is caught later by
		// the 729 status.
		if ("".equals(token))
		{
			try {			
				if (RealizarAutorizacion() == false)
				{
					throw new Excepcion(900); //Fallo de autorización
				}
			} catch (Excepcion e) {
				
			}		
		}
		
		String URI = baseURI + "/" + servicio;
		HttpPost httpPostRequest = new HttpPost(URI);
		try{
			Log.v("+++", " \n+++++URL PETICION : " + URI);
			// This copy only feeds the pretty-printed log, and a failure while logging does not
			// stop the request.
			JSONObject returnObj = new JSONObject(parametrosServicio.toString());
			Log.e("+++", " \n+++++PARAMETROS PETICION: "+returnObj.toString(2));

		}catch (Exception err) {
			Log.i("", "+++++++---"+err.toString());
		}catch (Error err) {
			Log.i("", "+++++++***"+err.toString());
		}
		
		BasicHttpParams httpParameters = new BasicHttpParams();
		
		ConnManagerParams.setTimeout(httpParameters, TIMEOUT_CONEXION);
		
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONEXION);

        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_CONEXION);
		
		httpPostRequest.setParams(httpParameters);
		
		httpPostRequest.setHeader("token", token);
		if(DatosSesion.GetUserStateSeleccionado()!= "")
			httpPostRequest.setHeader("userToken", DatosSesion.GetUserStateSeleccionado());
		
		// The header carries the selected client's id in decimal when it differs from the
		// session's own id; otherwise it is sent empty.
		if(DatosSesion.GetIdClienteSeleccionado() != DatosSesion.GetIdCliente())
			httpPostRequest.setHeader("actingasuser", String.format("%d", DatosSesion.GetIdClienteSeleccionado()));
		else
			httpPostRequest.setHeader("actingasuser", "");

		sP = Peticion.context.getSharedPreferences("data", Context.MODE_PRIVATE);

		// A missing preference reads as 0, so the venue header is sent only for a stored positive
		// id.
		if(sP.getInt("selectedvenueid",0) > 0)
			httpPostRequest.setHeader("selectedvenueid", String.format("%d", sP.getInt("selectedvenueid",0)));

		httpPostRequest.setHeader("Accept", "application/json");
		httpPostRequest.setHeader("Content-type", "application/json");
		if(parametrosServicio != null)
		{
			try {
				httpPostRequest.setEntity(new StringEntity(parametrosServicio.toString(),"utf-8"));
			} catch (UnsupportedEncodingException e) {
				throw new Excepcion(902); //Fallo al parsear la respuesta
			}
		}
		//for para el numero de intentos//
		for (i=0; i < NUMERO_INTENTOS; i++){
			// Stops the loop as soon as an earlier attempt has produced a reply.
			if (httpResponse != null){
				break;
			}			
			try{
				// The timeout grows with the attempt index: with a configured wait of 10, attempt
				// 0 uses 10000 ms and attempt 1 would use 20000 ms.
				TIMEOUT_CONEXION = (Config.GetTiempoEspera() * 1000) *  (i+1);
				Log.i("", "+++++Intento numero :"+String.valueOf(i));
				Log.i("", "+++++Tiempo de espera :"+Integer.toString(TIMEOUT_CONEXION)); 			 
				
				ConnManagerParams.setTimeout(httpParameters, TIMEOUT_CONEXION);
				
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONEXION);

		        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_CONEXION);
				
				httpPostRequest.setParams(httpParameters); 				
 				
 				httpResponse = RestClient.getHttpCode(httpPostRequest);
			}	
			catch (SocketTimeoutException e) {
				Log.i("", "+++++SocketTimeoutException");	
				
				if (context != null){		
					
					// The context is cast to Activity, so it must be one. The toast is posted to
					// the UI thread because this code may run off it.
					final Activity actividad = (Activity) context;
					actividad.runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							Peticion.mostrarAlerta(actividad);
						}
					});
				}
			
			}catch (Exception err) {				
				Log.i("", "Exception");	
			}		
						
		}
		//fin de for//
		if (httpResponse == null)
		{
				// No reply after all attempts ends in code 2.
				Log.i("", "+++++ERROR_CONNECTIONN");
				throw new Excepcion(2); // Fallo de conexión
		}		
		else
		{
			int codigo = httpResponse.getStatusLine().getStatusCode();
			Log.i("", "+++++STATUS CODE : "+Integer.toString(codigo));
			
			//mirar si esta deautorizado que vuelva a autorizar
			
			if (codigo == STATUS_CODE_DEAUTH){
				// After a 729 reply, this authorizes again and resends the request once with the new
				// token. A second 729 is not retried and ends as 901.
				if (RealizarAutorizacion() == false)
				{
					throw new Excepcion(900); //Fallo de autorización
				}				
				// The same request object is sent again with only the token header replaced; a
				// StringEntity body is repeatable, so it can be written twice.
				httpPostRequest.setHeader("token", token);
			
				try 
				{
					httpResponse = RestClient.getHttpCode(httpPostRequest);
				} 
				catch (Exception e) 
				{
					// Any failure on the resend, including a timeout, ends as 902.
					throw new Excepcion(902); //Fallo al parsear la respuesta
				}
				
				codigo = httpResponse.getStatusLine().getStatusCode();					
			}
			 
			
			// Any status other than 200, including a second 729, ends in 901.
			if (codigo != STATUS_CODE_OK)
			{				
				throw new Excepcion(901); //Respuesta de error
			}else
			
				//recuperamos el tiempo de espera para poner el valor inicial
				TIMEOUT_CONEXION = Config.GetTiempoEspera()*1000;
			
				// Reached only after a 200 reply, because the non-200 branch throws; the unbraced
				// else above covers just the timeout reset.
				String parseResponse = Utils.ObtenerResponseString (httpResponse);
				try {
					try{
						// This parse only feeds the log; a reply that is not an object is ignored
						// here and wrapped below.
						JSONObject returnObj = new JSONObject(parseResponse);
					   	Log.e("+++", " \n+++++RESPUESTA SERVIDOR: "+returnObj.toString(2));
					}catch (Exception e) {
				    }
					 if(!parseResponse.equals("")){
						 // JSONObject needs an object, so a bare true becomes {respuesta:true};
						 // org.json accepts the unquoted key.
						 if(parseResponse.equals("true") || parseResponse.equals("false")){
							 parseResponse = "{respuesta:"+parseResponse+"}";
					    }
						 // Tests whether the first character is '['. For example, [1,2] becomes
						 // {respuesta:[1,2]}. An empty reply skips all wrapping, and the parse
						 // below then fails with 902.
						 boolean esArray = "[".indexOf(parseResponse.charAt(0)) >= 0;
						 //caso de que la respuesta sea un array
						 if(esArray){
							 parseResponse = "{respuesta:"+parseResponse+"}";
						}
						 //caso de que la respuesta sea un string
						 if(!parseResponse.contains("Respuesta")&&(servicio.equalsIgnoreCase("ObtenerUriFichero")||servicio.equalsIgnoreCase("ObtenerUriImagen"))){
							 // For the file and image URI services, a reply not containing
							 // "Respuesta" is put under that key, so "a.png" becomes
							 // {Respuesta:"a.png"}.
							 parseResponse = "{Respuesta:"+parseResponse+"}";
						 }
					 }
			    	return new JSONObject(parseResponse);															
				} catch (JSONException e) {
					Log.i("", "+++++JSONException fallo al parsear : " + e);	
				}catch (Exception e) {				
			    	Log.i("", "+++++ Exception fallo al parsear : " + e);		    	
			    }
			    // Reached only when the final parse throws.
			    throw new Excepcion(902); //Fallo al parsear la respuesta
		}
		
	}	
	
	
	/**
	 * Returns Autorizar's result from the first attempt that does not throw. A false result is
	 * returned without retrying, while attempts that all throw end in code 2.
	 */
	private static Boolean RealizarAutorizacion () throws Excepcion
	{
		int i = 0;
		Boolean exito = false;
		while (i < NUMERO_INTENTOS && exito == false)
		{
			try
			{
				exito = Autorizar();
				return (exito);
			}
			catch (Exception e)
			{
				i++;
			}
		}
		if (i == NUMERO_INTENTOS)
		{	
			throw new Excepcion(2); //Fallo de conexión
		}
		return (exito);
	}
	
	
	
	/**
	 * Clears the token first, so a failed call leaves none held. It posts the passcode parameter
	 * to the auth service's Autorizar method, using the current shared timeout. On a 200 reply the
	 * whole body becomes the token, and success means that body is non-empty. Network and JSON
	 * errors propagate to RealizarAutorizacion.
	 */
	private static Boolean Autorizar () throws Exception
	{
		token = "";
		String URI = AUTH_SERVICE_URI + "/" + "Autorizar";
		HttpPost httpPostRequest = new HttpPost(URI);
		
		BasicHttpParams httpParameters = new BasicHttpParams();
		
		ConnManagerParams.setTimeout(httpParameters, TIMEOUT_CONEXION);
		
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONEXION);

        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_CONEXION);
		
		httpPostRequest.setParams(httpParameters);
		
		httpPostRequest.setHeader("Accept", "application/json");
		httpPostRequest.setHeader("Content-type", "application/json");
					
		JSONObject jObj = new JSONObject();		
		
		jObj.put(PARAMETRO_PASSCODE, "passcode");
		
		
		
		httpPostRequest.setEntity(new StringEntity(jObj.toString(),"utf-8"));
		
		HttpResponse httpResponse2 = RestClient.getHttpCode(httpPostRequest);
			
			
		int codigo = httpResponse2.getStatusLine().getStatusCode();
		
		if (codigo == STATUS_CODE_OK){
			token = Utils.ObtenerResponseString(httpResponse2);			
			return !"".equals(token);			 
		}
		else
			return false;		
	}
	
	
	  //ESTE METODO MUESTRA UN TOAST PERSONALIZADO 
    public static void mostrarAlerta (Activity actividad){
    	//obtenemos el layout que queremos enviar al toast
        LayoutInflater inflater = actividad.getLayoutInflater();
        // Inflates the custom toast layout, using the activity's toast_custom view as parent for
        // layout parameters.
        View layout = inflater.inflate(R.layout.custom_toast,
                actividad.findViewById(R.id.toast_custom));
        
        TextView txtTitle = layout.findViewById(R.id.tvtoast);
        // The text comes from the static context, not from the activity passed in.
        txtTitle.setText(context.getText(R.string.alertaTextConexionLenta));
        //pillamos el color personalizado del main
        int cpm_app= Color.rgb(0, 132, 219);
        txtTitle.setTextColor(cpm_app);
        //preparamos el toast
        Toast toast = new Toast(context);
        // Shows the toast stretched across the top of the screen for the long duration.
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();     
    }
}
