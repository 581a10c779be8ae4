/*
 * Runs one Request call in an AsyncTask and reports the outcome on the main thread through a
 * ResultCallback, as an error code plus a value, with 0 meaning no error. Each constructor first
 * checks connectivity; with no connected network it calls the callback at once with
 * ERROR_NO_NETWORK and leaves task null. Otherwise nothing is sent until execute is called. The
 * two JSON constructors turn the reply into a JSONObject and check its status field.
 */
package com.evvalor.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

public class WebTask
{
	/**
	 * Codes passed as the first callback argument; 0 means success.
	 */
	public static final int ERROR_NO_NETWORK 		=	1;
	public static final int ERROR_JSON_INCORRECT 	=	2;
	public static final int ERROR_SERVER_REPORT	 	=	3;
	public static final int ERROR_NOT_FOUND 		=	4;
	public static final int ERROR_EMPTY_DATA	 	=	5;
	
	
	/**
	 * Null when the constructor found no network, which makes execute do nothing.
	 */
	private AsyncTask<Void, Void, ?> task;
	
	/**
	 * True as soon as any network reported by the ConnectivityManager is CONNECTED. False for a
	 * null context, a missing service or no connected network.
	 */
	public static boolean isNetworkAvailable(Context context) 
	{
		if (context == null)
			return false;
	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivityManager != null) 
	    {
	        NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
	        if (netInfo != null) 
	        {
	            for (int i = 0; i < netInfo.length; i++) 
	            {
	                if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) 
	                {
	                    return true;
	                }
	            }
	        }
	    }
	    return false;
	}
	
	
	/**
	 * GET variant: the body is passed with code 0 even when Request.get failed, so a null result
	 * with code 0 means the request itself failed.
	 */
	public WebTask(final Context context, final String url, final ResultCallback<String> callback)
	{
		if (!isNetworkAvailable(context))
		{
			callback.onResult(ERROR_NO_NETWORK, null);
			return;
		}
		task = new AsyncTask<Void, Void, String>() {

			@Override
	   		protected void onPreExecute() {
	       		super.onPreExecute();
	   		}

			@Override
	   		protected String doInBackground(Void... arg0) 
			{
				return Request.get(url);
			}

			@Override
	   		protected void onProgressUpdate(Void... values) {
	       		super.onProgressUpdate(values);
	   		}

			@Override
	   		protected void onPostExecute(String result) 
			{
	       		super.onPostExecute(result);
	       		callback.onResult(0, result);
	       			
			}
		};
	}
	
	/**
	 * POST variant: a null or empty reply gives ERROR_EMPTY_DATA, unparsable text gives
	 * ERROR_JSON_INCORRECT, and otherwise the parsed object is passed on.
	 */
	public WebTask(final Context context, final String url, final String request, final ResultCallback<JSONObject> callback)
	{
		if (!isNetworkAvailable(context))
		{
			callback.onResult(ERROR_NO_NETWORK, null);
			return;
		}
	
		
		task = new AsyncTask<Void, Void, String>() {

			@Override
	   		protected void onPreExecute() {
	       		super.onPreExecute();
	   		}

			@Override
	   		protected String doInBackground(Void... arg0) 
			{
				return Request.post(url, request);
			}

			@Override
	   		protected void onProgressUpdate(Void... values) {
	       		super.onProgressUpdate(values);
	   		}

			@Override
	   		protected void onPostExecute(String result) 
			{
	       		super.onPostExecute(result);
	       		
	       		if (result == null || result.equals("")) {
					Log.e("+++", "Error parsing JSON:" + result);
					callback.onResult(ERROR_EMPTY_DATA, null);
					return;
				}
	       		
	       		JSONObject resultJSON = null;
	       		
	       		try {
					resultJSON = new JSONObject(result);
	       		} catch (Exception e) {
					Log.e("+++", "Error parsing JSON:" + result);
					callback.onResult(ERROR_JSON_INCORRECT, null);
					return;
	       		}
				
	       		int error = 0;
	       		// optString yields "" for a missing key, so a reply without status counts as a
	       		// server error. For {"status":"OK","id":5} the callback gets 0 and {"id":5}; for
	       		// {"status":"FAIL"} it gets ERROR_SERVER_REPORT and the object with status kept.
	       		String status = resultJSON.optString("status");
	       		if (status != null && status.equals("OK"))
	       			resultJSON.remove("status");
	       		else
	       			error = ERROR_SERVER_REPORT;

	       		callback.onResult(error, resultJSON);
			}
		};
	}


	/**
	 * Image upload variant: param becomes the uploaded file name. The reply goes through the same
	 * status check as the POST variant but without the empty check, so an empty reply fails
	 * parsing and reports ERROR_JSON_INCORRECT.
	 */
	public WebTask(final Context context, final String url, final String param, final Bitmap bmp, final ResultCallback<JSONObject> callback)
	{
		if (!isNetworkAvailable(context))
		{
			callback.onResult(ERROR_NO_NETWORK, null);
			return;
		}
	
		
		task = new AsyncTask<Void, Void, String>() {

			@Override
	   		protected void onPreExecute() {
	       		super.onPreExecute();
	   		}

			@Override
	   		protected String doInBackground(Void... arg0) 
			{
				return Request.postImage(url, param, bmp);
			}

			@Override
	   		protected void onProgressUpdate(Void... values) {
	       		super.onProgressUpdate(values);
	   		}

			@Override
	   		protected void onPostExecute(String result) 
			{
	       		super.onPostExecute(result);
	       		
	       		JSONObject resultJSON = null;
	       		
	       		try {
					resultJSON = new JSONObject(result);
	       		} catch (Exception e) {
					Log.e("+++", "Error parsing JSON:" + result);
					callback.onResult(ERROR_JSON_INCORRECT, null);
					return;
	       		}
				
	       		int error = 0;
	       		String status = resultJSON.optString("status");
	       		if (status != null && status.equals("OK"))
	       			resultJSON.remove("status");
	       		else
	       			error = ERROR_SERVER_REPORT;

	       		callback.onResult(error, resultJSON);
			}
		};
	}

	

	/**
	 * Bitmap download variant. The int argument is never read; it only keeps this signature apart
	 * from the String GET constructor, whose callback type erases to the same ResultCallback. A
	 * failed download arrives as code 0 with a null bitmap.
	 */
	public WebTask(final Context context, final String url, final ResultCallback<Bitmap> callback, int hack)
	{
		if (!isNetworkAvailable(context))
		{
			callback.onResult(ERROR_NO_NETWORK, null);
			return;
		}
	
		
		task = new AsyncTask<Void, Void, Bitmap>() {

			@Override
	   		protected void onPreExecute() {
	       		super.onPreExecute();
	   		}

			@Override
	   		protected Bitmap doInBackground(Void... arg0) 
			{
				return Request.getBitmap(url);
			}

			@Override
	   		protected void onProgressUpdate(Void... values) {
	       		super.onProgressUpdate(values);
	   		}

			@Override
	   		protected void onPostExecute(Bitmap result) 
			{
	       		super.onPostExecute(result);
				callback.onResult(0, result);
			}
		};
	}

	
	/**
	 * From Honeycomb on, the thread pool executor lets several WebTasks run at once instead of one
	 * after another.
	 */
	@SuppressLint("NewApi")
	public void execute() {
		if (task == null)
			return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);	
		else 
			task.execute(new Void[0]);
	}	
}
