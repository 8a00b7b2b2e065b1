/*
 * Creates subfolders under the app's external files and external cache directories for the
 * file_createExternalFilesDir and file_createExternalCacheDir functions. Each takes the subfolder
 * name as its first argument and appends it to the base path with a slash. It then asks
 * FileUtils.createDirectory to make the folder. It returns the full path string only when that
 * call reports success; with no arguments, on an argument conversion error, or when creation
 * fails, it returns null.
 */
package com.valreria.td.mobile.files;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.valreria.td.mobile.TDExtensionContext;

import java.util.HashMap;
import java.util.Map;

public class FileExtension {
	
	private static final String PREFIX = "file_";
	private static final String TAG = "FileExtension";
	
	/**
	 * Get a map of functions  
	 * 
	 * @return Map:<String:FREFunction>
	 */
	public Map<String,FREFunction> getFunctions() {
		/*				 Get the Hash Map */
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		/*				 Fill the Hash Map */
		functionMap.put(PREFIX + "createExternalFilesDir", new createExternalFilesDir());
		functionMap.put(PREFIX + "createExternalCacheDir", new createExternalCacheDir());
		
	    return functionMap;
	}
	
	public class createExternalFilesDir implements FREFunction {

	    @Override
	    public FREObject call(FREContext context, FREObject[] args) {

		    TDExtensionContext cec = (TDExtensionContext)context;
			Activity act = cec.getActivity();

			// Stays null unless the directory was reported as created.
			FREObject ret = null;

			if (args.length != 0) {
				try {
					String subFolder = args[0].getAsString();
					// getExternalFilesDir(null) gives the app's top-level external files folder,
					// so a subfolder argument "maps" yields that folder's path followed by
					// "/maps".
					String folderPath = act.getExternalFilesDir(null).getPath() + "/" + subFolder;
					
					if (FileUtils.createDirectory(folderPath)) {
						ret = FREObject.newObject(folderPath);
					}
				} catch (FRETypeMismatchException e) {
					e.printStackTrace();
				} catch (FREInvalidObjectException e) {
					e.printStackTrace();
				} catch (FREWrongThreadException e) {
					e.printStackTrace();
				}
			}

			return ret;
	    }

	}

	public class createExternalCacheDir implements FREFunction {

	    @Override
	    public FREObject call(FREContext context, FREObject[] args) {

		    TDExtensionContext cec = (TDExtensionContext)context;
			Activity act = cec.getActivity();

			FREObject ret = null;

			if (args.length != 0) {
				try {
					String subFolder = args[0].getAsString();
					// Same steps as createExternalFilesDir, but rooted at the external cache
					// directory, whose contents Android may delete when storage runs low.
					String folderPath = act.getExternalCacheDir().getPath() + "/" + subFolder;
					
					if (FileUtils.createDirectory(folderPath)) {
						ret = FREObject.newObject(folderPath);
					}
				} catch (FRETypeMismatchException e) {
					e.printStackTrace();
				} catch (FREInvalidObjectException e) {
					e.printStackTrace();
				} catch (FREWrongThreadException e) {
					e.printStackTrace();
				}
			}

			return ret;
	    }

	}
	
}
