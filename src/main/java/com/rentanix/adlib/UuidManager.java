/*
 * Keeps one 32-character identifier per install, loaded once into memory. loadUuid tries memory,
 * then uuid.dat under the configured storage path, then the "randomUUID" preference, and otherwise
 * hashes a fresh random UUID and saves it as the preference. Unless the file already held a valid
 * value, the result is written back to the file. getUuid returns null until loadUuid has run.
 */
package com.rentanix.adlib;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.AdlibLogger;

public class UuidManager {
	
	public static UuidManager instance;

	public static UuidManager getInstance() {
		if (instance == null) {
			instance = new UuidManager();
		}
		return instance;
	}

	public String uuid;

	public UuidManager() { }

	public void loadUuid(Context context) {
		if ( uuid != null ) {
			AdlibLogger.getInstance().logDebug(null, "randomUUID : "+uuid);
			return;
		}
		
		String savedUuid = null;
		String dirPath = AdlibConfig.getInstance().getStoragePath();
		if (dirPath != null) {
			String filePath = dirPath+"/uuid.dat";
		
			try {
				savedUuid = AdlibConfig.getInstance().readFile(filePath);
				AdlibLogger.getInstance().logDebug(null, "opendUdidValue : "+savedUuid);
				// 32 is the length md5Hex produces, so only values of that shape are taken from
				// the file.
				if ( savedUuid != null && savedUuid.length() == 32 ) {
					uuid = savedUuid;
					return;
				}
			} catch (Exception e) {}
		}

		// The preference value is used as is, without the length check applied to the file value.
		savedUuid = AdPlatform.getInstance().loadString(context, "randomUUID");
		uuid = savedUuid;
		if ( savedUuid == null || savedUuid.equals("") ) {
			String randomUuid = UUID.randomUUID().toString();
			uuid = md5Hex(randomUuid);
			AdlibLogger.getInstance().logDebug(null, "randomUUIDNew : "+randomUuid);
			AdlibLogger.getInstance().logDebug(null, "randomUUIDNew Md5 : "+uuid);
			AdPlatform.getInstance().savePreference(context, "randomUUID", uuid);
		}

		// Rewriting the file lets the next load take the file path even if the preference is lost.
		if(dirPath != null){
			String filePath = dirPath+"/uuid.dat";
			AdlibConfig.getInstance().writeFile(filePath, uuid);
		}
		
		AdlibLogger.getInstance().logDebug(null, "randomUUID : "+uuid);
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Hashes src to upper-case hex; 16 digest bytes give 32 characters.
	 */
	public final String md5Hex (String src) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance ("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md.update (src.getBytes (), 0, src.length ());
		byte[] bytesHash = md.digest ();
	
		String strHash = new String ();
		for (int i = 0; i < bytesHash.length; i++) {
			int intValue = bytesHash[i] & 0xff;
			// Values up to 0x0f get a leading zero, so byte 0x0a becomes "0a", later "0A".
			if(intValue <= 0x0f) {
				strHash += "0";
			}
			strHash += Integer.toHexString (intValue);
		}
		return strHash.toUpperCase ();
	}
}
