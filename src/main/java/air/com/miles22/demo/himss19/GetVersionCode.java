/*
 * Holds a fixed build version string that main prints, and reports the device's primary ABI.
 */
package air.com.miles22.demo.himss19;

import android.os.Build;

public class GetVersionCode
{

	public static String AIR_BUILD_VERSION = "33.0.2.246"; 
	
	/**
	 * Prints the AIR build version.
	 */
	public static void main(String[] args)
	{
		System.out.println(AIR_BUILD_VERSION);
	}

	public static String getAbi()
	{
		// From Lollipop on, the first SUPPORTED_ABIS entry is the preferred ABI; older releases
		// expose only the single CPU_ABI field.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			return Build.SUPPORTED_ABIS[0];
		}
		else
		{
			return android.os.Build.CPU_ABI;
		}
	}
}
