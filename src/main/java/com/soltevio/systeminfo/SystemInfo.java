/*
 * Static helpers that a Unity game calls to read device, network, package and storage facts and to
 * perform a few system actions, all through UnityPlayer.currentActivity, which must already exist.
 * getMacAddress builds on getLocalIpAddress: it takes the first non-loopback IPv4 address, finds
 * the interface that holds it, and hex-encodes that interface's hardware address with byte2hex.
 * getSdcardFilePath likewise falls back to volume paths and keeps the first one that calcFreeSize
 * accepts. Most lookups catch their exceptions and return "" or 0 rather than throw.
 */
package com.soltevio.systeminfo;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class SystemInfo {

	// 获得操作系统版本
	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	// 获得接入点信息
	public static int getAccessPoint() {
		// Stays 0 when there is no active network, or when the mobile subtype matches no case
		// below, e.g. LTE.
		int aptype = 0;
		ConnectivityManager connectManager = (ConnectivityManager) UnityPlayer.currentActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			// Mapping: GPRS gives 1, CDMA gives 4, the listed UMTS/HSDPA/EVDO subtypes give 2, and
			// Wi-Fi gives 3; any other connection type keeps 0.
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch (networkInfo.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
					aptype = 1;
					break;

				case TelephonyManager.NETWORK_TYPE_CDMA:
					aptype = 4;
					break;

				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					aptype = 2;
					break;
				}
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				aptype = 3;
			}
		}
		return aptype;
	}

	// 获得IMEI(国际移动设备标识)
	public static String getIMEI() {
		TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return "";
		} else {
			// Returns whatever the telephony service reports; the empty string only covers a
			// missing service.
			return tm.getDeviceId();
		}
	}

	// 获得Mac地址
	@SuppressLint("NewApi")
	public static String getMacAddress() {
		String mac_s = "";
		try {
			// Any failure in this chain, including a null interface or a null hardware address,
			// ends in the catch and leaves the result as "".
			NetworkInterface net = NetworkInterface.getByInetAddress(InetAddress
					.getByName(getLocalIpAddress()));
			byte[] mac = net.getHardwareAddress();
			mac_s = byte2hex(mac);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac_s;
	}

	/**
	 * Each byte becomes two lowercase hex digits with no separators, so a six-byte address yields
	 * twelve characters; e.g. 0x0A masks to 10, which gives "a" and is padded to "0a". The 0xFF
	 * mask keeps negative bytes from turning into eight-digit hex.
	 */
	private static String byte2hex(byte[] b) {
		StringBuffer hs = new StringBuffer(b.length);
		String stmp = "";
		int len = b.length;
		for (int n = 0; n < len; n++) {
			stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1) {
				hs.append("0").append(stmp);
			} else {
				hs.append(stmp);
			}
		}
		return String.valueOf(hs);
	}

	private static String getLocalIpAddress() {
		try {

			// Returns the first non-loopback address whose text form is IPv4, in enumeration
			// order, so on a device with several active interfaces the order decides which one is
			// chosen.
			ArrayList<NetworkInterface> nilist = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : nilist) {
				ArrayList<InetAddress> ialist = Collections.list(ni
						.getInetAddresses());
				for (InetAddress address : ialist) {
					if (!address.isLoopbackAddress()) {
						String ipv4 = address.getHostAddress();
						if (InetAddressUtils.isIPv4Address(ipv4)) {
							return ipv4;
						}
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return "";
	}

	// 获得版本名称
	public static String getVersionName() {
		String version;
		try {
			PackageInfo info = UnityPlayer.currentActivity.getPackageManager()
					.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = "";
		}
		return version;
	}

	// 获得机型
	public static String getModel() {
		return android.os.Build.MODEL;
	}

	// 获得渠道id
	public static int getChannelID() {
		int channelId = 0;
		try {
			// Joins every line of the channelID asset and keeps only the digits; e.g. "ch 0 12"
			// becomes "012" and parses to 12. A missing asset, or a digit run too large for an
			// int, ends in the catch and returns 0.
			InputStreamReader inputReader = new InputStreamReader(
					UnityPlayer.currentActivity.getResources().getAssets().open("channelID"));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			String result = "";
			while ((line = bufReader.readLine()) != null) {
				result += line;
			}
			bufReader.close();
			result = result.replaceAll("[^0-9]", "");
			if (TextUtils.isEmpty(result)) {
				return channelId;
			}
			channelId = Integer.parseInt(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return channelId;
	}

	public static String getBeiKeChannelId() {
		String result = "";
		try {
			ApplicationInfo appInfo = UnityPlayer.currentActivity.getPackageManager()
					.getApplicationInfo(UnityPlayer.currentActivity.getPackageName(),
							PackageManager.GET_META_DATA);
			// The meta-data value is turned into text with toString, so a numeric value also
			// works.
			if (appInfo.metaData != null && appInfo.metaData.get("TD_CHANNEL_ID") != null)
				result = appInfo.metaData.get("TD_CHANNEL_ID").toString();
				
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Unity", "read meta TD_CHANNEL_ID error");
		}
		// A missing key and a failed lookup both end here and return "99".
		if (result == null || result.length() == 0) {
			Log.e("Unity", "no meta TD_CHANNEL_ID found");
			result = "99";
		}
		return result;
	}

	// 安装apk
	public static void startSetup(final String filePath) {
		// Runs on the UI thread and asks the system to open filePath as an APK in a new task; the
		// path is used exactly as given.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			public void run() {
				Log.i("Unity", "startSetup filePath = " + filePath);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(new File(filePath)),
						"application/vnd.android.package-archive");
				UnityPlayer.currentActivity.startActivity(intent);
			}
		});
	}

	@SuppressLint("NewApi")
	public static void systemCopy(String copyInfo) {
		ClipboardManager clip = (ClipboardManager) UnityPlayer.currentActivity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Replaces whatever text the clipboard held before.
		clip.setText(copyInfo);

	}

	// 获得sdcard存储卡的路径
	public static String getSdcardFilePath() {
		String sdcard = "";
		// Mounted primary external storage is used directly. Otherwise getVolumePaths is called
		// through reflection, and any failure in that step returns "".
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) { // 存在sd卡直接存储
			File sdPath = Environment.getExternalStorageDirectory();
			sdcard = sdPath.getPath() + File.separator;
		} else {
			StorageManager sm = (StorageManager) UnityPlayer.currentActivity
					.getSystemService(Context.STORAGE_SERVICE);
			try {
				Method call_volume = sm.getClass().getMethod("getVolumePaths");
				String[] paths = (String[]) call_volume.invoke(sm);
				if (paths.length > 0) {

					for (int i = 0; i < paths.length; i++) {
						// Takes the first volume with more than 250 MB free; if none qualifies,
						// the result stays "". Any path that is returned ends with the separator.
						if (calcFreeSize(paths[i])) {
							sdcard = paths[i] + File.separator;
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sdcard;
	}

	// 剩余可用空间是否大于250M
	public static boolean calcFreeSize(String sdcard) {
		// Free bytes equal block size times available blocks; e.g. 4096-byte blocks and 70000 free
		// blocks give 286720000 bytes, which is more than 262144000, so the method returns true.
		// The product is a long, so large volumes do not overflow.
		StatFs statfs = new StatFs(sdcard);
		long nBlocSize;
		long nAvailaBlock;
		nBlocSize = statfs.getBlockSize(); // 单位Byte
		nAvailaBlock = statfs.getAvailableBlocks();// 可以使用的Block的数量
		// 剩余的可用存储空间容量
		return nBlocSize * nAvailaBlock > 250 * 1024 * 1024;
	}

	public static void clearMemory() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			public void run() {
				// Records available memory in MB before and after killing the packages of every
				// process whose importance number is above visible, meaning less important. count
				// includes every listed process, not only those whose packages were killed.
				long beforeMem = getAvailMemory();
				int count = 0;
				ActivityManager am = (ActivityManager) UnityPlayer.currentActivity
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> infolist = am.getRunningAppProcesses(); // 获取正在运行的进程
				if (infolist != null) {
					for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : infolist) {
						if (runningAppProcessInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
							String[] pkgList = runningAppProcessInfo.pkgList;
							for (int i = 0; i < pkgList.length; i++) {
								am.killBackgroundProcesses(pkgList[i]);
							}
						}
						++count;
					}
				}
				long afterMem = getAvailMemory();
				Log.i("Unity", "clear " + count + "process," + (afterMem - beforeMem) + "M");
			}
		});

	}

	static long getAvailMemory() {// 获取android当前可用内存大小(MB)

		ActivityManager am = (ActivityManager) UnityPlayer.currentActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// Integer division truncates to whole megabytes; e.g. 1610612735 bytes gives 1535.
		return mi.availMem / (1024 * 1024);
	}
}
