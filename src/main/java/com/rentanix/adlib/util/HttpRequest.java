/*
 * Performs HTTP GET or POST requests with form-encoded parameters, either blocking through the
 * static requestSync or queued through execute. execute stores url, params and method and enqueues
 * the instance on TaskQueue, which runs it on a new thread; run reports what 0 at start, 2 with
 * the body on HTTP 200, and 1 with a status string or the thrown error otherwise, then calls
 * TaskQueue.cancel so the next queued request can start. GET appends the encoded parameters to the
 * URL; POST writes them as the UTF-8 body.
 */
package com.rentanix.adlib.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdlibUrl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest implements Runnable {

	public enum HttpMethod {
	    POST,
	    GET;
	}
	
	/**
	 * A value of 0 or below makes run fall back to AdlibUrl's HTTP defaults; requestSync ignores
	 * both fields.
	 */
	public int connectTimeout = 0;
	public int readTimeout = 0;
	
	/**
	 * 요청 상태 콜백 핸들러
	 */
	public Handler handler;
	
	/**
	 * 요청 파라미터
	 */
	public Uri.Builder params;
	
	/**
	 * 요청 URL
	 */
	public String url;
	
	/**
	 * 요청 Method
	 */
	public HttpMethod method;
	
	public HttpRequest() {
		
	}
	
	public HttpRequest(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * 동기로 처리할 경우.
	 */
	public static String requestSync(String url, Uri.Builder params, HttpMethod method) {

		// Returns the body on HTTP 200, an empty string for any other status, and null after an
		// exception, an OutOfMemoryError or a method that is neither GET nor POST.
		String reqUrl = "";
		String response = "";
		HttpURLConnection conn = null;
		try {
			String queryString = null;
			
			if(params != null && params.build() != null)
				queryString = params.build().getEncodedQuery();
			
			// A non-empty query joins an existing one with "&" or starts one with "?": url
			// "api?x=1" with query "a=2" gives "api?x=1&a=2", url "api" gives "api?a=2".
			if(queryString != null && !queryString.equals(""))
				reqUrl = (url.indexOf("?") > 0 ? url + "&" + queryString : url + "?" + queryString);
			else
				reqUrl = url;
			
			if(method == HttpMethod.GET){
			
				conn = (HttpURLConnection) new URL(reqUrl).openConnection();
				conn.setReadTimeout(AdlibUrl.HTTP_READ_TIMEOUT);
				conn.setConnectTimeout(AdlibUrl.HTTP_CONNECTION_TIMEOUT);
				conn.setRequestMethod("GET");
				
			} else if(method == HttpMethod.POST){
				
				// POST opens the bare url; reqUrl is used only in the log lines.
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setReadTimeout(AdlibUrl.HTTP_READ_TIMEOUT);
				conn.setConnectTimeout(AdlibUrl.HTTP_CONNECTION_TIMEOUT);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				// With no parameters the body is empty, but the stream is still opened, flushed
				// and closed.
				if(queryString != null)
					writer.write(queryString);
				writer.flush();
				writer.close();
				os.close(); 
			
			} else 
				return null;
			
			int responseCode = conn.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
            	BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				// readLine strips line breaks, so the lines are joined directly: a body "a\nb"
				// returns "ab".
				while ((line = br.readLine()) != null) {
					response += line;
				}
				
				br.close();
				
				AdlibLogger.getInstance().logDebug(HttpRequest.class, "[" + method + "]" + "requestURL : " + reqUrl + "\nresponse : " + response);
				
			} else {
				response = "";
				AdlibLogger.getInstance().logDebug(HttpRequest.class, "[" + method + "]" + "requestURL : " + reqUrl + "\nresponseCode : " + responseCode);
			}
			
		} catch (Exception e) {
			response = null;
			AdlibLogger.getInstance().logError(HttpRequest.class, "[" + method + "]" + "requestURL : " + reqUrl + "\nsyncExecute exception : " + e.toString());
		} catch( OutOfMemoryError e ) {
			response = null;
			AdlibLogger.getInstance().logError(HttpRequest.class, "[" + method + "]" + "requestURL : " + reqUrl + "\nsyncExecute exception : " + e.toString());
		} finally {
			// Every path ends the connection here, which on an exception also closes the reader.
			if(conn != null)
				conn.disconnect();
		}
		
		
		return response;
	}
	
	/**
	 * 비동기로 동작
	 */
	@Override
	public void run() {

		// 요청시작을 알린다.
		if(handler != null){
			// The start notice carries no object.
			handler.sendMessage(Message.obtain(handler,0));
		}
		
		String response = "";
		
		String reqUrl = "";
		HttpURLConnection conn = null;
		
		try {

			String queryString = null;
			
			if(params != null && params.build() != null)
				queryString = params.build().getEncodedQuery();
			
			if(queryString != null && !queryString.equals(""))
				reqUrl = (url.indexOf("?") > 0 ? url + "&" + queryString : url + "?" + queryString);
			else
				reqUrl = url;
			
			if(method == HttpMethod.GET){
			
				conn = (HttpURLConnection) new URL(reqUrl).openConnection();
				
				// Per-instance timeouts win when positive; otherwise the AdlibUrl defaults apply.
				if( readTimeout > 0 )
					conn.setReadTimeout(readTimeout);
				else
					conn.setReadTimeout(AdlibUrl.HTTP_READ_TIMEOUT);
				
				if( connectTimeout > 0 )
					conn.setConnectTimeout(connectTimeout);
				else
					conn.setConnectTimeout(AdlibUrl.HTTP_CONNECTION_TIMEOUT);

				conn.setRequestMethod("GET");
				
			} else if(method == HttpMethod.POST){
				
				conn = (HttpURLConnection) new URL(url).openConnection();
				
				if( readTimeout > 0 )
					conn.setReadTimeout(readTimeout);
				else
					conn.setReadTimeout(AdlibUrl.HTTP_READ_TIMEOUT);
				
				if( connectTimeout > 0 )
					conn.setConnectTimeout(connectTimeout);
				else
					conn.setConnectTimeout(AdlibUrl.HTTP_CONNECTION_TIMEOUT);
				
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				if(queryString != null)
					writer.write(queryString);
				writer.flush();
				writer.close();
				os.close(); 
			
			} else 
				return;
			
			int responseCode = conn.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
            	BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					response += line;
				}
				
				br.close();
				
				AdlibLogger.getInstance().logDebug(HttpRequest.class, "[" + method + "]" + "requestURL : " + reqUrl + "\nresponse : " + response);
				
				if (handler != null){
		            // The full body travels as obj of what 2.
		            handler.sendMessage(Message.obtain(handler,2, response));
		        }
			} else {
				AdlibLogger.getInstance().logDebug(HttpRequest.class, "[" + method + "]" + "requestURL : " + reqUrl + "\nresponseCode : " + responseCode);
				
				// Non-200 statuses send what 1 with text such as "responseCode:404".
				if (handler != null)
		            handler.sendMessage(Message.obtain(handler,1, "responseCode:" + responseCode));
			}
			
		} catch (Exception e) {
			// Here what 1 carries the Throwable itself, so a receiver sees either a String or a
			// Throwable in obj.
			AdlibLogger.getInstance().logError(HttpRequest.class, "[" + method + "]" + "requestURL : " + reqUrl + "\nasyncExecute exception : " + e.toString());
			if(handler != null)
				handler.sendMessage(Message.obtain(handler,1, e));
		} catch( OutOfMemoryError e ) {
			AdlibLogger.getInstance().logError(HttpRequest.class, "[" + method + "]" + "requestURL : " + reqUrl + "\nasyncExecute OutOfMemoryError : " + e.toString());
			if(handler != null)
				handler.sendMessage(Message.obtain(handler,1, e));
		
		} catch( InternalError e ) {
			// InternalError is caught too and reported the same way as other failures.
			AdlibLogger.getInstance().logError(HttpRequest.class, "[" + method + "]" + "requestURL : " + reqUrl + "\nasyncExecute InternalError : " + e.toString());
			if(handler != null)
				handler.sendMessage(Message.obtain(handler,1, e));
		
		} finally {
			// After disconnecting, the method goes on to TaskQueue.cancel, which removes this
			// request from the running list and starts the next pending one; each catch falls
			// through to it, so failed requests also free their slot.
			if(conn != null)
				conn.disconnect();
		}
		
		// 쓰레드 풀에서 제거한다.
		TaskQueue.getInstance().cancel(this);
	}

	
	/**
	 * 비동기 요청
	 */
	public void execute(String url, Uri.Builder params, HttpMethod method) {
		
		// Set before enqueue because run reads these fields on its worker thread.
		this.url = url;
		this.params = params;
		this.method = method;
		
		// Starts at once if fewer than five tasks are running; otherwise it waits in TaskQueue's
		// pending list until a slot frees.
		TaskQueue.getInstance().enqueue(this);
	}
}
