/*
 * Supplies a device identifier, normally Settings.Secure.ANDROID_ID, cached in a static field for
 * the life of the process. When that value is null or equals one fixed value, it falls back to an
 * id kept in a DEVICEID file in the app's files directory. On first use it creates that file with
 * a random 16-character id. Any failure while reading or writing the file is rethrown as
 * RuntimeException.
 */
package com.ixlazo.javascript;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import hr.lanlelin.n54261010.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.UUID;

public class AndroidDevice {

	private static final String TAG = "AndroidDevice";
	private static final String DEVICE_ID = "DEVICEID";
	/**
	 * Static cache shared by all instances, so the context of the first caller decides which files
	 * directory holds the fallback id.
	 */
	private static String sID = null;

    private final Context context;
	
	public AndroidDevice(Context context) {
		this.context = context;
	}
	
	public String getDeviceId() {
        if (sID == null) {
	        sID = getAndroidDeviceId();
        }
        return sID;
	}

	private String getAndroidDeviceId() {
		Log.d(TAG, "getAndroidDeviceId");
		String tmpDeviceId = Settings.Secure.getString(HomeActivity.mApp.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
			if (tmpDeviceId == null || "9774d56d682e549c".equals(tmpDeviceId)) {
			    File installation = new File(context.getFilesDir(), DEVICE_ID);
			    if (installation.exists()) {
			        tmpDeviceId = readDeviceIdFile(installation);
			    } else {
			    	tmpDeviceId = UUID.randomUUID().toString();
			        // nextInt(9) yields 0 to 8, and every dash becomes that same digit. With 3,
			        // 123e4567-e89b-12d3-... becomes 123e45673e89b312d3..., and the first 16
			        // characters give 123e45673e89b312.
			        char firstChar = String.valueOf(new SecureRandom().nextInt(9)).charAt(0);
			        tmpDeviceId = tmpDeviceId.replace('-', firstChar);
			        
			        tmpDeviceId = tmpDeviceId.substring(0, 16);           
			        writeDeviceIdFile(installation, tmpDeviceId);
			    }
			}
			return tmpDeviceId;
        } catch (Exception e) {
	    	throw new RuntimeException(e);
		}
	}

    private static String readDeviceIdFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The whole file is read, and the bytes are decoded with the platform default charset,
        // matching how writeDeviceIdFile encodes them.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }
    
    private static void writeDeviceIdFile(File installation, String id) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        out.write(id.getBytes());
        out.close();
    }
	
}
