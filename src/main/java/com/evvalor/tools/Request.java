/*
 * Blocking HTTP helpers that each return the response body, or null after logging any failure.
 * get, getBitmap and post open an HttpURLConnection with 15-second connect and read timeouts and
 * read the reply from its input stream. postImage and postBinary build a multipart body and send
 * it through a newly built HttpClient. No state is shared between calls, so they can run at the
 * same time on background threads.
 */
package com.evvalor.tools;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.entity.mime.content.ByteArrayBody;
import ch.boye.httpclientandroidlib.impl.client.HttpClientBuilder;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class Request
{
	/**
	 * Fetches the URL with GET and returns the body as text. Each line read gets a trailing "\n",
	 * so "a\r\nb" comes back as "a\nb\n" and an empty body as "". Any failure in setup, connect or
	 * read yields null.
	 */
	public static String get(String urlstring)		//only non UI thread
	{
		HttpURLConnection urlConnection = null;
		try 
		{
			URL url = new URL(urlstring);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(15000 /* milliseconds */);
			urlConnection.setConnectTimeout(15000 /* milliseconds */);
			urlConnection.setRequestProperty("User-Agent", "Android App");
		} catch (Exception e)
		{
			Log.e("+++", "Cannot create connection on URL:" + urlstring);
			return null;
		}
		try
		{
			urlConnection.connect();
			// getResponseCode sends the request. For a 4xx or 5xx status the getInputStream call
			// below throws, so those replies also end as null.
			Log.i("+++", "Connection status:" + urlConnection.getResponseCode());
		} catch (Exception e)
		{
			Log.e("+++", "Cannot connect");
			return null;
		}
		String str = null;
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line = "";
			while ((line = in.readLine()) != null) 
	        {
	            sb.append(line + "\n");
	        }
	        in.close();
	        str = sb.toString();
		}catch (Exception e)
		{
			Log.e("+++", "Cannot read connection stream");
			return null;
		}
	    return str;	
	}
	
	/**
	 * Sets up the request the same way as get, but hands the raw stream to Pictures.decodeStream
	 * and returns its bitmap. A read exception gives null.
	 */
	public static Bitmap getBitmap(String urlstring)		//only non UI thread
	{
		HttpURLConnection urlConnection = null;
		try 
		{
			URL url = new URL(urlstring);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(15000 /* milliseconds */);
			urlConnection.setConnectTimeout(15000 /* milliseconds */);
			urlConnection.setRequestProperty("User-Agent", "Android App");
		} catch (Exception e)
		{
			Log.e("+++", "Cannot create connection on URL:" + urlstring);
			return null;
		}
		try
		{
			urlConnection.connect();
			Log.i("+++", "Connection status:" + urlConnection.getResponseCode());
		} catch (Exception e)
		{
			Log.e("+++", "Cannot connect");
			return null;
		}
		
		try
		{
			InputStream in = urlConnection.getInputStream();
			return Pictures.decodeStream(in);
	        
		}catch (Exception e)
		{
			Log.e("+++", "Cannot read connection stream");
			return null;
		}
	}
	
	
	
	/**
	 * Sends request as a UTF-8 body with POST and returns the reply read line by line as in get,
	 * or null on any exception while writing or reading.
	 */
	public static String post(String urlstring, String request)		// only non UI thread
	{
		HttpURLConnection urlConnection = null;
		try 
		{
			URL url = new URL(urlstring);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(15000 /* milliseconds */);
			urlConnection.setConnectTimeout(15000 /* milliseconds */);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			// Output must be enabled before getOutputStream is called below, or that call throws.
			urlConnection.setDoOutput(true); 
		} catch (Exception e)
		{
			Log.e("+++", "Exception making request:" + e.getClass().getName() + ": " + e.getMessage() + "request was:" + request);
		}
		
		try
		{
			// Opening the output stream starts the connection, so the body is written before the
			// response is requested.
			OutputStream os = urlConnection.getOutputStream();
	        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	        writer.write(request);
	        writer.flush();
	        writer.close();
	        os.close();
			urlConnection.connect();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line = "";
			while ((line = in.readLine()) != null) 
	        {
	            sb.append(line + "\n");
	        }
	        in.close();
	        return sb.toString();

		}catch (Exception e)
		{
			Log.e("+++", "Exception in POST request: " + e.getClass().getName() + ": " + e.getMessage() + " request was:" + request);
			return null;
		}
	}

	
	/**
	 * Compresses bmp to JPEG at quality 95 in memory and uploads it as one multipart part named
	 * "file" that carries fileName. Returns the response body whatever the HTTP status, or null on
	 * any exception.
	 */
	public static String postImage(String urlstring, String fileName, Bitmap bmp)		// only non UI thread
	{
		try
		{
		    HttpClient httpclient = HttpClientBuilder.create().build();
		    HttpPost httppost = new HttpPost(urlstring);
		  	    
		    ByteArrayOutputStream baos=new ByteArrayOutputStream();
		    bmp.compress(CompressFormat.JPEG,95, baos);
	
		    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		    ContentType ct = ContentType.create("image/jpeg");
		    builder.addPart("file", new ByteArrayBody(baos.toByteArray(), ct, fileName));
		    httppost.setEntity(builder.build());

		    HttpResponse response = httpclient.execute(httppost);
		    HttpEntity resEntity = response.getEntity();
		    return EntityUtils.toString(resEntity);
		}catch (Exception e)
		{
			Log.e("+++", "ERROR postImage() " + e.getClass().getName() + ":" + e.getMessage());
		}
		
		return null;
	}
	    
	
	/**
	 * Streams file as a single part whose field name is name and whose filename is the file's own
	 * name, tagged multipart/form-data. Returns the reply body, or null after logging an
	 * exception.
	 */
	public static String postBinary(String urlstring, String name, File file) {
		
		try
		{
		    HttpClient httpclient = HttpClientBuilder.create().build();
		    HttpPost httppost = new HttpPost(urlstring);
		  	    
		    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		    builder.addBinaryBody(name, file, ContentType.MULTIPART_FORM_DATA, file.getName());
		    httppost.setEntity(builder.build());
	
		    HttpResponse response = httpclient.execute(httppost);
		    HttpEntity resEntity = response.getEntity();
		    return EntityUtils.toString(resEntity);
		}catch (Exception e)
		{
			Log.e("+++", "ERROR postBinary() " + e.getClass().getName() + ":" + e.getMessage());
		}
		
		return null;
	}
	
}
