/*
 * Static helpers for finding the app's storage directories and moving bytes between streams, files
 * and memory. readFileToBytes opens a file and hands it to readStreamToBytes, which drains it
 * through copyStream into an in-memory buffer. writeBytesToFile creates the target directory with
 * makeDirs, then replaces any existing file. Failures are swallowed: the path getters return null,
 * the byte readers return null or whatever was read before the failure, and nothing is thrown to
 * callers.
 */
package com.brivador;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	/**
	 * Holds 32 '0' characters once the class is initialized, since the static block appends one
	 * per loop pass and 0x20 is 32.
	 */
	public static String ZERO_PAD = "";
	static {
		StringBuilder sb = new StringBuilder();
		for(int cnt=0;cnt<0x20;cnt++) sb.append("0");
		ZERO_PAD = sb.toString();
	}
	
	public static String getExternalFilesPath()
	{
		// Returns null when external storage is not mounted or any lookup throws, including when
		// CommonUtils.appContext is not set or getExternalFilesDir returns null, because
		// dir.getPath() then throws inside this try.
		try {
			String state = android.os.Environment.getExternalStorageState();
			if (!android.os.Environment.MEDIA_MOUNTED.equals(state))
				return null;
		
			Environment.getExternalStorageDirectory().getPath();

			File dir = CommonUtils.appContext.getExternalFilesDir(null);
			return dir.getPath();	
		}
		catch (Exception e) {
			Logger.e(e);
			return null;
		}
	}

    public static String getDataDirPath(Context context) {
        String dataDirPath = null;
        // Stays null if the context or its application info throws.
        try {
            dataDirPath = context.getApplicationInfo().dataDir;
        } catch (Exception e) {
        }

        return dataDirPath;
    }

    public static void deleteFile(String filePath) {
    	try {
    		// A missing file or a null path is ignored, and the result of delete is not checked.
    		File file = new File(filePath);
    		file.delete();
    	} catch (Exception e) {
    		
    	}
    }

	// Always reports false, also after a complete copy
	public static boolean copyStream(InputStream in, OutputStream out) {
		try {
			byte[] buffer = new byte[1024 * 10]; 
			int length; 
			// Stops when read returns 0 or -1, and neither stream is closed here, so closing is
			// left to the caller.
			while ((length = in.read(buffer)) > 0) 
			{ 
				out.write(buffer, 0, length); 
			} 
			
			return false;
		} catch (Exception e) {
		    if (Logger.DEBUG)
			    e.printStackTrace();
		}
		return false;
	}

	// Reports true once the whole array is written, false on any failure
	public static boolean writeBytesToFile(byte[] data, String filePath, String fileName) {
		try {
			makeDirs(filePath);
			// Normalizes backslashes and drops one trailing slash so the name is joined with
			// exactly one separator, e.g. "a\b/" plus "c.bin" gives "a/b/c.bin".
			filePath = filePath.replace("\\", "/");
			if (filePath.endsWith("/")) {
				filePath = filePath.substring(0, filePath.length() - 1);
			}
		    File file = new File(filePath + "/" + fileName);
		    // Existing content is replaced rather than appended to.
		    if (file.exists()) {
		    	file.delete();
		    }
			
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(data);
			}
			return true;
		} catch (Exception e) {
		    if (Logger.DEBUG)
			    e.printStackTrace();
		}
		return false;
	}

	public static byte[] readStreamToBytes(InputStream stream) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(stream, out);
			// Closes the stream it was given, even when copyStream stopped early after catching an
			// error.
			stream.close();
			bytes = out.toByteArray();
			out.close();
		} catch (Exception e) {
		    if (Logger.DEBUG)
			    e.printStackTrace();
		}
		return bytes;
	}

	public static void makeDirs(String dirPath) {
		try {
			File fileOrDirectory = new File(dirPath);
			// Creates all missing parent directories; an existing path is left as it is, even if
			// it is a file.
			if (!fileOrDirectory.exists()) {
				fileOrDirectory.mkdirs();
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	public static byte[] readFileToBytes(String filePath) {
		FileInputStream in;
		byte[] bytes = null;
		try {
			in = new FileInputStream(filePath);
			bytes = readStreamToBytes(in);
			in.close();
		} catch (Exception e) {
		    if (Logger.DEBUG)
			    e.printStackTrace();
		}
		return bytes;
	}
}
