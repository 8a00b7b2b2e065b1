/*
 * Exposes zip_zip and zip_unzip, which turn their string and boolean arguments into files and pass
 * the work to ZipUtil. Each returns ZipUtil's success flag as a boolean. Both start from a false
 * result, so any exception inside the try leaves false; with no arguments they return null
 * instead. Unzip also reads archives packaged in the app's assets when the source path starts with
 * app:/.
 */
package com.valreria.td.mobile.zip;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.valreria.td.mobile.TDExtensionContext;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ZipExtension {
	
	private static final String PREFIX = "zip_";
	private static final String TAG = "ZipExtension";
	
	/**
	 * Get a map of functions  
	 * 
	 * @return Map:<String:FREFunction>
	 */
	public Map<String,FREFunction> getFunctions() {
		/*				 Get the Hash Map */
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		/*				 Fill the Hash Map */
		functionMap.put(PREFIX + "zip", new zip());
		functionMap.put(PREFIX + "unzip", new unzip());
		
	    return functionMap;
	}
	
	public class zip implements FREFunction {

	    @Override
	    public FREObject call(FREContext context, FREObject[] args) {

			FREObject ret = null;

			try {
				// Default answer kept when an argument is missing or of the wrong type, or when
				// the work throws.
				ret = FREObject.newObject(false);
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}

			if (args.length == 0) {
				ret = null;
			} else {
				try {
					String srcFolderString = args[0].getAsString();
					// Arguments are the source folder, the destination zip path and whether entry
					// names start with the source folder's name. With only one or two arguments
					// the indexing throws, the exception is caught, and false is returned.
					String destZipFileString = args[1].getAsString();
					Boolean includeParentFolder = args[2].getAsBool();

					File srcFolder = new File(srcFolderString);
					File zipFile = new File(destZipFileString);
					
					Boolean success = ZipUtil.zip(srcFolder, zipFile, includeParentFolder);

					ret = FREObject.newObject(success);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return ret;
	    }

	}

	public class unzip implements FREFunction {

	    @Override
	    public FREObject call(FREContext context, FREObject[] args) {

		    TDExtensionContext cec = (TDExtensionContext)context;
			Activity act = cec.getActivity();

			FREObject ret = null;

			try {
				ret = FREObject.newObject(false);
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			}

			if (args.length == 0) {
				ret = null;
			} else {
				try {
					String srcZipFile = args[0].getAsString();
					String destFolder = args[1].getAsString();
					Boolean success = false;

					File unzipDestFolder = new File(destFolder);
					
					// indexOf returning 0 means the path begins with app:/, and substring(5) drops
					// those five characters; for example, app:/data/pack.zip opens data/pack.zip
					// from the assets.
					if (srcZipFile.indexOf("app:/") == 0) {	// If it is an AIR application directory
						String corrected = srcZipFile.substring(5);
						InputStream inputStream = act.getAssets().open(corrected);
						
						success = ZipUtil.unzip(inputStream, unzipDestFolder);
					} else {	// If it is a absolute path
						// Any other string is treated as a filesystem path and opened through the
						// File overload of ZipUtil.unzip.
						File unzipSrcFile = new File(srcZipFile);

						success = ZipUtil.unzip(unzipSrcFile, unzipDestFolder);
					}

					ret = FREObject.newObject(success);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return ret;
	    }

	}
	
}
