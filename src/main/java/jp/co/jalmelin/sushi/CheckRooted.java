/*
 * Decides once, at construction, whether the device looks rooted, and stores the answer in the
 * static isRooted that getIsRooted returns. The constructor runs five checks in order and stops at
 * the first that reports true. Only when all five return false is isRooted cleared. Because the
 * field starts as true, anything reading it before an instance is built sees true.
 */
package jp.co.jalmelin.sushi;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CheckRooted {

	public static boolean isRooted = true;
	
	public static boolean getIsRooted() {
		return isRooted;
	}
	
	CheckRooted(Cocos2dxActivity cntx) {
		
		if(checkRootMethod1()) return;
		if(checkRootMethod2()) return;
		if(checkRootMethod3()) return;
		if(checkRootMethod4(cntx)) return;
		if(checkRootMethod5(cntx)) return;
		
		isRooted = false;
	}
	
	//Test Keysを探す	
	public boolean checkRootMethod1(){
		String s = Build.TAGS;
		return s != null && s.contains("test-keys");
	}

	//suが動作するか
	public boolean checkRootMethod2(){
		Boolean rooted = false;
		try {
			// If the su command starts without throwing, the device counts as rooted, whatever its
			// exit code; a missing binary makes exec throw, so the check returns false.
			Process proc = Runtime.getRuntime().exec("su --help");

			proc.waitFor();
			proc.destroy();
			rooted = true;
		} catch (Exception e) { }
		return rooted;
	}
	
	//suのバイナリを探す
	public boolean checkRootMethod3(){
		// Any non-null result from the shell command is taken as evidence of root.
		return (new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary) != null);  
	}
	
	//RootユーザやSuperUserのパッケージを探す
	public boolean checkRootMethod4(Cocos2dxActivity cntx){
		PackageManager packageManager = cntx.getPackageManager();
		Intent i = new Intent(android.content.Intent.ACTION_MAIN, null);
		i.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
		// Only apps with a launcher entry are examined, and a package whose lookup throws is
		// skipped by the empty catch.
		List<ResolveInfo> appInfoList = packageManager.queryIntentActivities(i, 0);     
		if (appInfoList == null) return false;
		for (ResolveInfo appInfo : appInfoList){
			try {
				ApplicationInfo info = packageManager.getApplicationInfo(
						appInfo.activityInfo.packageName, 0);       
				if (checkPkgName(info.packageName)){
					return true;       
				}
			}catch (Exception e){}
		}
		return false;
	}
	
	//実行中のアプリを調べる
	public boolean checkRootMethod5(Cocos2dxActivity cntx){
		ActivityManager am = (ActivityManager)cntx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		PackageManager packageManager = cntx.getPackageManager();
		if (procList == null) return false;
		for(ActivityManager.RunningAppProcessInfo procInfo : procList){
			try{
				// Process names are looked up as package names, so a process whose name matches no
				// installed package throws and is skipped.
				ApplicationInfo info = packageManager.getApplicationInfo(procInfo.processName, 0);
				if (checkPkgName(info.packageName)){
					return true;
				}
			}catch (Exception e){}
		}
		return false;
	}
	
	//チェック対象のパッケージかを判定する
	public boolean checkPkgName(String chkName){
		boolean ret = false;
		for (int i = 0; i < checkPkgList.length; i++)
		{
			// The match is exact and case-sensitive, and a null name never matches because equals
			// is called on the list entry.
			if( checkPkgList[i].equals(chkName) )
			{ 
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	//RootユーザかSuperUserのパッケージ名の一覧
	private static String[] checkPkgList = {
		"jp.kbc.ma34.devicefaker",
		"com.bitcubate.android.su.installer",
		"com.bitcubate.superuser.pro",
		"eu.chainfire.supersu",
		"eu.chainfire.supersu.pro",
		"com.noshufou.android.su",
		"com.noshufou.android.su.elite",
		"com.noshufou.android.su.fixer",
		"com.koushikdutta.superuser",
		"com.androidrootuser"
	};
}
