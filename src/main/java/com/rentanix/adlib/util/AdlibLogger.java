/*
 * Process-wide logger that writes to Android's Log only while the static debugEnabled flag is on.
 * getInstance lazily creates the single instance, updateDebugFlag can switch the flag on from a
 * secure setting, and each log method builds its tag from the base tag plus the caller's class
 * name. Calls with a null class are dropped silently.
 */
package com.rentanix.adlib.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class AdlibLogger {

    public static AdlibLogger instance;
    
    public String tag = "ADLIB_SDK";
    
    public static AdlibLogger getInstance() {
        
        if(instance == null){
            instance = new AdlibLogger();
        }
        
        return instance;
    }
    
    /**
     * Static, so enabling it affects every caller; updateDebugFlag can set it true but never back
     * to false.
     */
    public static boolean debugEnabled = false;
    
    public boolean isDebugEnabled() {
        return debugEnabled;
    }
    
	// 기기의 "anr_show_background" 설정이 켜져 있으면 로그를 출력한다.
	public void updateDebugFlag(Context context) {
        try {
        	// getInt returns the default 0 when the key is absent, which leaves the flag
        	// unchanged; a read failure is swallowed the same way.
        	int value = Settings.Secure.getInt(context.getContentResolver(), "anr_show_background", 0);
        	
        	if(value > 0){
        		debugEnabled = true;
        	}
			
		} catch (Exception e) {
		}
    }
    
    public void logInfo(Class<?> cls, String str) {
        if(debugEnabled && cls != null){
            try {
                // The tag is the base tag plus the full class name, e.g.
                // "ADLIB_SDK<com.rentanix.adlib.util.HttpRequest>".
                Log.i(tag + "<" + cls.getName() + ">", "" + str );
            } catch (Exception e1) {
                // If logging under the composed tag throws, the failure is reported under the bare
                // base tag instead.
                Log.e(tag, "error : " + e1.getMessage());
            }
        }
    }

    public void logDebug(Class<?> cls, String str) {
        if(debugEnabled && cls != null){
            try {
                Log.d(tag + "<" + cls.getName() + ">", "" + str );
            } catch (Exception e1) {
                Log.e(tag, "error : " + e1.getMessage());
            }
        }
    }
    
    public void logError(Class<?> cls, String str) {
        if(debugEnabled && cls != null){
            try {
                Log.e(tag + "<" + cls.getName() + ">", "" + str );
            } catch (Exception e1) {
                Log.e(tag, "error : " + e1.getMessage());
            }
        }
    }
    
    public void logWarning(Class<?> cls, String str) {
        if(debugEnabled && cls != null){
            try {
                Log.w(tag + "<" + cls.getName() + ">", "" + str );
            } catch (Exception e1) {
                Log.e(tag, "error : " + e1.getMessage());
            }
        }
    }
    
    /**
     * Writes the exception's toString and message at error level; logErrorException produces
     * exactly the same output.
     */
    public void logException(Class<?> cls, Exception e) {
    	if(debugEnabled && cls != null){
    		try {
	            // A null e throws inside the try and ends in the fallback line under the base tag.
	            Log.e(tag + "<" + cls.getName() + ">", "e:" + e.toString() + ", msg:" + e.getMessage());
	        }catch (Exception e1) {
	            Log.e(tag, "error : " + e1.getMessage());
	        }
        }
    }
    
    public void logErrorException(Class<?> cls, Exception e) {
    	if(debugEnabled && cls != null){
    		try{
    			Log.e(tag + "<" + cls.getName() + ">", "e:" + e.toString() + ", msg:" + e.getMessage());
    		}catch (Exception e1) {
    			Log.e(tag, "error : " + e1.getMessage());
    		}
    	}
    }
}
