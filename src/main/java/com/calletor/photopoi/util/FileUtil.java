package com.calletor.photopoi.util;

import com.calletor.photopoi.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	
	public static String getAppDirectory() {
		return StoragePaths.photoDirectory;
	}
		
	//Check if a file name is existing; if so, goes a new name
	public static String findAvailableName(String originalName) {
		
		File file = new File(originalName);
		if (file.exists()) {
			// The name must contain a dot. With none, dotPos is -1 and substring throws outside
			// the try.
			int dotPos = originalName.lastIndexOf(".");
			String nameBody = originalName.substring(0, dotPos);
			String extension = originalName.substring(dotPos+1, originalName.length());
			
			try {
				// Get the index body
				// Xxxx-001.jpg
				int hyphenPos = nameBody.lastIndexOf("-");
				String newNameBody = nameBody.substring(0, hyphenPos);
				String indexString = nameBody.substring(hyphenPos+1, nameBody.length());
				int newIndex = Integer.valueOf(indexString);
				for (int i=0;i<100;i++) {
					String candidate = newNameBody + "-" + String.valueOf(newIndex+i+1) + "." + extension;
					file = new File(candidate);
					if (file.exists() == false) {
						return candidate;
					}
				}
			} catch (StringIndexOutOfBoundsException e) {
			} catch (NumberFormatException e) {
			} catch (Exception e) {
			}
						
			// If the hyphen or index area was not existing.
			for (int i=0;i<100;i++) {
				// This is reached when there is no hyphen, the index is not numeric, or all
				// indexed tries were taken. For example, shot.jpg tries shot-0.jpg, then
				// shot-1.jpg.
				String candidate = nameBody + "-" + String.valueOf(i) + "." + extension;
				file = new File(candidate);
				if (file.exists() == false) {
					return candidate;
				}
			}
			
			// Give up to overwrite
			return null;
		} else {
			// No contention. Can use it as it is.
			return originalName;
		}
	}

	/**
	 * Returns the text after the last slash, or the whole string when there is no slash.
	 */
	public static String getFileName(String path) {
		int slashPos = path.lastIndexOf("/");
		return path.substring(slashPos+1, path.length());		
	}
	
	/**
	 * Errors while opening either file are thrown, the source closed again. Errors during the 1 KB
	 * copy loop return false instead.
	 */
	public static boolean copyFile(File fromFile, File toFile) throws IOException {
		boolean result = false;
		
		InputStream in = new FileInputStream(fromFile);
	    OutputStream out;
	    try {
	    	out = new FileOutputStream(toFile);
	    } catch (IOException e) {
	    	in.close();
	    	throw e;
	    }
	    
	    try {
	    	byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		    in.close();
		    out.close();
		    result = true;
	    } catch (Exception e) {
	    	e.printStackTrace();
		    in.close();
		    out.close();
		    result = false;
	    }
	    
	    return result;
	}
	
	public static boolean moveFile(File fromFile, File toFile) {
		// renameTo signals failure by returning false, not by throwing.
		return fromFile.renameTo(toFile);
	}
    
}
