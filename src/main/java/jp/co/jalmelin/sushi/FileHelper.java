/*
 * Stores small text files, preferring private internal storage and falling back to a hidden .data
 * folder under the external files directory. Reads take whichever of the two copies was modified
 * most recently. getCacheDirectory builds the external path lazily and caches it in a static
 * field. A .first marker in internal storage records whether the app has launched before.
 */
package jp.co.jalmelin.sushi;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileHelper {

	/**
	 * Null means the path is not computed yet; an empty string means creation failed, and that
	 * result is cached, so creation is not tried again.
	 */
	private static String applicationDirectory = null;
	private static String externalStorageAvailable = "0";
	
    public static boolean writeContentsToFile(final String fileName, final String fileContents)
    {
    	boolean success = false;
    	try {
			FileOutputStream fOut = MainActivity.getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
			// The bytes use the platform default charset, which matches the default-charset reader
			// in convertStreamToString.
			fOut.write(fileContents.getBytes());
			fOut.close();
			File file = new File(MainActivity.getActivity().getFilesDir(), fileName);
			MainActivity.DebugLog("FileHelper::writeContentsToFile : " + file.getAbsolutePath());
			success = true; 
		} catch (Exception e) {
			// Fall back to external storage
			MainActivity.DebugLog("** FileHelper::writeContentsToFile Failed : (" +fileName + ")");
			// Any failure while opening or writing retries the same contents in the external
			// folder, and the method returns the result of that second attempt.
			success = writeContentsToExternalStorageFile(fileName, fileContents); 
		} 
    	return success;
    }
    
    public static String readContentFromFile(final String fileName)
    {
    	String str = "";
    	try {
    		File file = getNewlyCreatedFile(fileName);
			FileInputStream fis = new FileInputStream(file);
			str = convertStreamToString(fis);
			fis.close();
			MainActivity.DebugLog("FileHelper::readContentFromFile : " + file.getAbsolutePath());
		} catch (Exception e) {
			// On any failure, including no file in either place, the empty string is returned, so
			// callers can't tell a missing file from an empty one.
			MainActivity.DebugLog("FileHelper::readContentFromFile Failed : (" +fileName + ")");
		}
    	
		return str;
    }
    
    public static boolean writeContentsToExternalStorageFile(final String fileName, final String fileContents)
    {
    	try {
    		File file = new File(getCacheDirectory(), fileName);
			FileOutputStream fOut = new FileOutputStream(file);
			fOut.write(fileContents.getBytes());
			fOut.close();
    		MainActivity.DebugLog("FileHelper::writeContentsToExternalStorageFile : " + file.getAbsolutePath());
    		return true;
		} catch (Exception e) {
			e.printStackTrace();
    		MainActivity.DebugLog("writeContentsToExternalStorageFile Failed : " + fileName);
    		return false;
		}
    }
    
    private static File getNewlyCreatedFile(final String fileName) throws FileNotFoundException {
		ArrayList<File> fileList = new ArrayList<File>();
		// App internal data
		File file = new File(MainActivity.getActivity().getFilesDir(), fileName);
		if(file.exists()) fileList.add(file);
		// App cache data
		file = new File(getCacheDirectory(), fileName);
		if(file.exists()) fileList.add(file);
		// Sorting by modification time in ascending order and then reversing puts the newest
		// first. For example, internal at 100 ms and external at 200 ms gives the external copy.
		// Equal times also give the external copy, because the stable sort keeps internal first
		// before the reversal.
		Collections.sort(fileList, new Comparator<File>() {
			public int compare(File f1, File f2) {
				Date d1 = new Date(f1.lastModified());
				Date d2 = new Date(f2.lastModified());
				return d1.compareTo(d2);
			}
		});
		Collections.reverse(fileList);
		if(fileList.isEmpty())
		{
			throw new FileNotFoundException("");
		}
		MainActivity.DebugLog("FileHelper::getNewlyCreatedFile : " + fileList.get(0).getAbsoluteFile());
		return fileList.get(0);
	}
    
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        // Each line gets a trailing newline, so text that has content always ends with one, and
        // CRLF breaks become LF.
        while ((line = reader.readLine()) != null) {
          sb.append(line).append("\n");
        }
        return sb.toString();
    }

	public static long getFreeStorageBytes() {
		File f = new File(MainActivity.getActivity().getFilesDir(), "");
		StatFs stat = new StatFs(f.getPath());
		// Casting before multiplying avoids int overflow: 4096-byte blocks times 1,000,000
		// available blocks is 4,096,000,000, which is past the int range.
		long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		return bytesAvailable;
	}	

	public static boolean isFirstLaunch() {		
		return !(new File(MainActivity.getActivity().getFilesDir(), ".first")).exists(); 
	}
	
	public static void flagFirstLaunched() {
		File f = new File(MainActivity.getActivity().getFilesDir(), ".first");
		if(!f.exists()) {
			try { f.createNewFile(); } catch(IOException iox) { }
		}
	}

	public static void unflagFirstLaunched() {
		File f = new File(MainActivity.getActivity().getFilesDir(), ".first");
		if(f.exists()) f.delete();
	}
	
	public static String getCacheDirectory() {
		String tempDirectory;
		if (applicationDirectory != null) {
			tempDirectory = applicationDirectory;
		} else {
			FileHelper.createCacheDirectory();
			tempDirectory = applicationDirectory;
		}
		return tempDirectory;
	}
	
	public static void createCacheDirectory() {
		try{
			// Get Storage status.
			String status = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(status)) {
				externalStorageAvailable = "1"; 
			}
			// Get File path.
			File base = MainActivity.getActivity().getExternalFilesDir(null);
			String baseDir = base.getAbsolutePath();

			// Make original directory.
			File folder = new File(baseDir + File.separator + ".data");
			File sub_folder = new File(baseDir + File.separator + ".data/pictures");

			// Check whether have directory already or not.
			boolean ret = folder.exists();
			if (!ret) { 
				ret = folder.mkdirs();
			}
			if (!sub_folder.exists()) {
				sub_folder.mkdirs();
			}
			// The stored path ends with a separator, as in <externalFilesDir>/.data/. It is empty
			// when the folder can't be made or when getExternalFilesDir returns null and the call
			// throws.
			applicationDirectory  = (ret) ? folder.getAbsolutePath() + File.separator : "";
		}catch(Exception ex) {
			applicationDirectory = "";
		}
	}
}
