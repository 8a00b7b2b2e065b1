/*
 * Derives a device identifier from the Wi-Fi and Bluetooth hardware addresses and returns it to
 * the caller. getHID reads the Wi-Fi address from WifiManager, falling back to the wlan0 network
 * interface, and the Bluetooth address from the default adapter. It hashes their concatenation
 * with MD5 and formats eight digest bytes as uppercase hex behind a fixed prefix. If neither
 * address is found, the identifier is null.
 */
package m2.license;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

public class GetHardwareID implements FREFunction
{
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject result = null;

        // getHID catches failures in its address lookups, so the call still reaches the wrap below
        // when no address could be read.
        String hid = getHID(context.getActivity());

        try {
            result = FREObject.newObject(hid);
        } catch (Exception e) {
        }

        return result;
    }

    private static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, compared ignoring case, is read; if none exists
                // the loop falls through and the method returns "".
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        res1.append(String.format("%02X:", b) + ":");
                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    public static String getHID(Context context)
    {
        String wifi = null;
        String bluetooth = null;

        try {
            WifiManager wifiMan = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            wifi = wifiInfo.getMacAddress();
        } catch (Exception e) {
        }

        try {
            BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetooth = m_BluetoothAdapter.getAddress();
        } catch (Exception e) {
        }

        // This fixed address is treated the same as no address at all, for either source.
        if ("02:00:00:00:00:00".equals(wifi)) {
            wifi = null;
        }

        if ("02:00:00:00:00:00".equals(bluetooth)) {
            bluetooth = null;
        }


        if (wifi == null) {
            wifi = getMacAddr();
            if ("02:00:00:00:00:00".equals(wifi)) {
                wifi = null;
            }
        }

        String hid = null;

        // getMacAddr answers "" when it finds no address: that is no address either.
        if ((wifi != null && !wifi.isEmpty()) || bluetooth != null) {
            // When one address is missing, string concatenation inserts the text "null" in its
            // place; for example, a Wi-Fi address with no Bluetooth hashes as the Wi-Fi text
            // followed by "null".
            String id = wifi + bluetooth;

            MessageDigest md = null;

            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            md.update(id.getBytes(), 0, id.length());
            byte[] SHA1 = md.digest();

            // Bytes 4 to 11 of the 16-byte MD5 digest become two groups of eight hex digits joined
            // by "-" after the six-character prefix, 23 characters in total.
            hid = "414E44" + hex(SHA1[4]) + hex(SHA1[5]) + hex(SHA1[6]) + hex(SHA1[7]) + "-" + hex(SHA1[8]) + hex(SHA1[9]) + hex(SHA1[10]) + hex(SHA1[11]);
        }

        return hid;
    }

    private static String hex(byte b)
    {
        // Masking with 0xff turns a negative byte into 0..255; for example, -1 becomes 255 and
        // prints "FF", while 10 is padded to "0A".
        int i = b & 0xff;

        return (i<=15) ? "0" + Integer.toHexString(i).toUpperCase() : Integer.toHexString(i).toUpperCase();
    }
}
