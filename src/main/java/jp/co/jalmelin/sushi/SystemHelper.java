/*
 * Static helpers that read device, network, Wi-Fi, audio and package state, open a browser and
 * URL-encode text. Methods that reach a system service or the package manager get their Context
 * from MainActivity.getActivity(), so that activity must exist before they are called.
 * getMacAddress builds on the private Wi-Fi helpers: it reads the address, and if none is known it
 * may switch Wi-Fi on, poll, and restore the old state. Build-based methods such as getUserAgent
 * and isSimulator need no Context.
 */
package jp.co.jalmelin.sushi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SystemHelper {
	
	private static NetworkInfo[] getNetworkInfoArray() {
		ConnectivityManager cm = (ConnectivityManager)MainActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
		return networkInfos;
	}
	
	/**
	 * Returns true at the first connected Wi-Fi entry; any exception thrown while reading network
	 * state yields false.
	 */
	private static boolean checkNetAccessStatusWiFi()
	{
		boolean result = false;
		
		try
		{
			NetworkInfo[] networkInfos = getNetworkInfoArray();
			
			for (NetworkInfo myNi : networkInfos) {
				if (myNi.getType() == ConnectivityManager.TYPE_WIFI) 
				{
					if (myNi.isConnected()) 
					{
						result = true;
						break;
					}
				}
			}
		}
		catch( Exception e)
		{
			
		}
		
		return result;
	}
	
	/**
	 * Calls setWifiEnabled only when the current state differs from myVal, so a false result also
	 * means no change was made; getMacAddress relies on this to switch Wi-Fi off only if it
	 * switched it on.
	 */
	private static boolean changeWifiDeviceEnable( boolean myVal) {
		boolean myResult = false;
		
		WifiManager wm = (WifiManager)MainActivity.getActivity().getSystemService(Context.WIFI_SERVICE);
		
		if ( wm.isWifiEnabled() != myVal){
			myResult = wm.setWifiEnabled(myVal);
		}
		
		return myResult;
	}
	
	/**
	 * Returns null if no MAC address can be read. When none is known and Wi-Fi is not connected,
	 * Wi-Fi is switched on, the address is read again every 100 ms until it is known (21 tries at
	 * most), and Wi-Fi is switched off again if it was off before.
	 */
	public static String getMacAddress(){
		
		String macAddress = checkMacAddress();
		
		if(macAddress==null && !checkNetAccessStatusWiFi()){
			boolean switchedOn = changeWifiDeviceEnable(true);
			
			for (int i = 0; i <= 20 && macAddress == null; i++) {
				SystemClock.sleep(100);
				macAddress = checkMacAddress();
			}
			
			if (switchedOn) {
				changeWifiDeviceEnable(false);
			}
		}

		return macAddress;
		
	}
	
	public static String getMacAddressHash()
	{
		try
		{
			// Either hashing exception is turned into an empty string instead of being thrown.
			return SHA1Helper.SHA1(getMacAddress());
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			return "";
		}
	}
	
	public static String getGCMDeviceId()
	{
		return GCMHelper.gcmId;
	}
	
	/**
	 * The address may be null; getMacAddress treats null as the signal to retry.
	 */
	private static String checkMacAddress() {
		WifiManager wifiM = (WifiManager)MainActivity.getActivity().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi = wifiM.getConnectionInfo();
		
		String macAddress = wifi.getMacAddress();
		
		return macAddress;
	}
	
	public static String getUserAgent(){
		// Fields are joined with ", ", for example "Android, 10, B, M, P" for release 10, brand B,
		// model M and product P.
		String userAgent = "Android, " + Build.VERSION.RELEASE 
				+ ", " + Build.BRAND
				+ ", " + Build.MODEL 
				+ ", " + Build.PRODUCT;
		return userAgent;
	}
	
	public static String getModel() {
		// Concatenating with "" turns a null field into the text "null" rather than returning
		// null.
		return "" + Build.MODEL;
	}
	
	public static String getAndroidVersion() {
		return "" + Build.VERSION.RELEASE;
	}
	
	public static String getModelString(){
		// Unlike getModel, returns Build.MODEL as is, which may be null.
		String model = Build.MODEL;
		
		return model;
	}
	
	public static String getApplicationVersion(){
		// Stays empty when the package lookup fails.
		String version = "";

		try
		{
			PackageInfo pInfo = MainActivity.getActivity().getPackageManager().getPackageInfo(MainActivity.getActivity().getPackageName(), 0);
			version = pInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			
		}
		
		return version;
	}
	
	//署名のSHAハッシュをログに出力する
	public static void checkPackageHash()
	{
		try
		{
		    // Looks up a fixed package name rather than getPackageName(), then logs one Base64
		    // digest per signing signature at error level; lookup and digest failures are silently
		    // ignored.
		    PackageInfo info = MainActivity.getActivity().getPackageManager().getPackageInfo(
		            "jp.co.jalmelin.sushi", 
		            PackageManager.GET_SIGNATURES);
		    for (Signature signature : info.signatures)
		    {
		        // "SHA" selects SHA-1 in the standard providers.
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        Log.e("SUSHI", Base64.encodeToString(md.digest(), Base64.DEFAULT));
		        }
		} 
		catch (PackageManager.NameNotFoundException e)
		{

		} 
		catch (NoSuchAlgorithmException e) 
		{

		}
	}
	
	public static void openBrowser(String url)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
		MainActivity.getActivity().startActivity(browserIntent);
	}
	
	public static boolean isNetworkReachable(){
		  ConnectivityManager connectivityManager = (ConnectivityManager)MainActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		  // A null active network, when none is connected, counts as unreachable.
		  return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
	
	public static boolean isOtherAppPlayingMusic()
	{
		AudioManager manager = (AudioManager) MainActivity.getActivity().getSystemService(Context.AUDIO_SERVICE);
		
		// Reports music playing anywhere on the device, including from this app.
		return manager.isMusicActive();
	}
	
	public static boolean isSimulator()
	{
		String product = Build.PRODUCT;
	    boolean isEmulator = false;
	    if (product != null) 
	    {
	        // Name matching, for example "sdk_phone" matches "sdk_" and "vbox86p" matches "vbox";
	        // a null product counts as a real device.
	        isEmulator = product.equals("sdk")||product.contains("_sdk")||product.contains("sdk_")||product.contains("vbox");
	    }
	    
	    return isEmulator;
	}
	
	public static boolean isSystemRooted()
	{
		// Emulators are reported as rooted as well.
		return CheckRooted.getIsRooted()||isSimulator();
	}
	
	public static boolean appInstalledOrNot(String uri) {
		PackageManager pm = MainActivity.getActivity().getPackageManager();
		boolean app_installed = false;
		try {
			// Returns normally only if the package exists, so reaching the next line means it is
			// installed.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
	public static String urlEncode(String rawString)
	{
		String result = "";
		
		try
		{
			// Form encoding: "a b&c" becomes "a+b%26c"; any failure, including a null input,
			// leaves the result empty.
			result = URLEncoder.encode(rawString, "utf-8");
		}
		catch( Exception e)
		{
			
		}
		
		return result;
	}
}
