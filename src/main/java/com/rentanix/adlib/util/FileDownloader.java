/*
 * Copies a remote resource to a local file on a background thread and reports to a Handler:
 * DIALOG_LOADING_SUCCESS after the whole body is written, DIALOG_LOADING_FAILED on any exception.
 * The thread is built only while the thread field is null and is started at the end of download.
 */
package com.rentanix.adlib.util;

import android.os.Handler;

import com.rentanix.adlib.platform.AdlibUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {
	
	public Thread thread = null;

	
	public void download(final String url,final String path,final Handler handler) {
		AdlibLogger.getInstance().logDebug(FileDownloader.class, "downloadDialog - url : " + url + ", path : " + path);

		if(thread == null)
			thread = new Thread(new Runnable(){

			public void run() {
					InputStream is = null;
					FileOutputStream out = null;
				
	                try {
	                	
	                    // Connect and read timeouts come from AdlibUrl's resource constants rather
	                    // than the HTTP ones.
	                    URLConnection urlc = new URL(url).openConnection();
	                    urlc.setConnectTimeout(AdlibUrl.RESOURCE_CONNECTION_TIMEOUT);
	                    urlc.setReadTimeout(AdlibUrl.RESOURCE_READ_TIMEOUT);
	                    is = urlc.getInputStream();
	                    
	    	        	if (is != null) {
	    	        		File file = new File(path);
	    	        		// createNewFile leaves an existing file in place and FileOutputStream
	    	        		// then truncates it, so earlier content is replaced; a missing parent
	    	        		// directory makes it throw, ending in the failure message.
	    	        		file.createNewFile();
	    	        		
	    	        		out = new FileOutputStream(file);
	    	        
	    	        		// Copies 1024 bytes at a time until read returns -1; a 2500-byte body
	    	        		// takes reads of 1024, 1024 and 452.
	    	        		byte[] buf = new byte[1024];
	    	                int numBytes = 0;
	    	                while ((numBytes = is.read( buf )) != -1) {
	    	                	out.write( buf, 0, numBytes );
	    	                } 
	    	                out.close();
	    	        		
	    	                // 4: 다운로드 성공
	    	                if(handler != null)
	    	                	handler.sendEmptyMessage(AdlibUrl.DIALOG_LOADING_SUCCESS);
	    	        		
	    	        	} else {
	    	        		// Routes a null stream into the same catch, so the handler still gets
	    	        		// the failure message.
	    	        		throw new RuntimeException( "imputStream is null" );
	    	        	}
	                } catch (Exception e) {
	                	// getClass here is the anonymous Runnable's class, so that name appears in
	                	// the log tag.
	                	AdlibLogger.getInstance().logException(getClass(), e);
	                	// -4: 다운로드 실패
	                	if(handler != null)
	                		handler.sendEmptyMessage(AdlibUrl.DIALOG_LOADING_FAILED);
	                } finally {
	                	// Both streams are closed whether the copy ended or failed.
	                	try { if (out != null) out.close(); } catch (Exception ignore) {}
	                	try { if (is != null) is.close(); } catch (Exception ignore) {}
	                }
				}
			});
		
		thread.start();
	}	
}
