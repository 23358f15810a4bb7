/*
 * Checks SystemInfo's static helpers for device, network, package, storage and actions under
 * Robolectric. Before each test, ThridPlatform is launched as the running activity. Each test
 * shapes Android's state through shadows of telephony, connectivity, the package manager, the
 * environment, StatFs and the activity manager, then compares SystemInfo's answer with the
 * expected value. SystemInfo's methods take no Context, so they must reach the system services on
 * their own while the activity runs.
 */
package com.soltevio.systeminfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;

import com.sysanor.sdk.huawei.ThridPlatform;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

// The game calls these statics while ThridPlatform runs.
@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {
	/**
	 * Set by launch before every test; setup() takes the activity through create, start and
	 * resume, and the tests reach system services through it.
	 */
	private ThridPlatform platform;

	@Before
	public void launch() {
		platform = Robolectric.buildActivity(ThridPlatform.class).setup().get();
	}

	// Job 10
	@Test
	public void deviceFacts() throws Exception {
		// The device ID must be set on the shadow before getIMEI is called, since the assertion
		// compares with it directly.
		shadowOf(platform.getSystemService(TelephonyManager.class)).setDeviceId("867530900000001");
		assertEquals(Build.VERSION.RELEASE, SystemInfo.getOsVersion());
		assertEquals(Build.MODEL, SystemInfo.getModel());
		assertEquals("867530900000001", SystemInfo.getIMEI());
		// The expected MAC is worked out here. It is the hardware address, as lower-case hex with
		// no separators, of the first interface in enumeration order that holds a non-loopback
		// IPv4 address. An interface without a hardware address, or no such interface at all,
		// leaves "".
		String mac = "";
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(ni.getInetAddresses()))
				if (mac.isEmpty() && address instanceof Inet4Address && !address.isLoopbackAddress())
					mac = ni.getHardwareAddress() == null ? "" : HexFormat.of().formatHex(ni.getHardwareAddress());
		assertEquals(mac, SystemInfo.getMacAddress());
	}

	// Job 11
	@Test
	public void accessPointMapsTheActiveNetwork() {
		ConnectivityManager cm = platform.getSystemService(ConnectivityManager.class);
		// Each row is network type, mobile subtype and the number getAccessPoint must give, taken
		// as stated. LTE and Ethernet both expect 0, the same as no active network, which is
		// checked after the loop.
		int[][] cases = { { ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, 1 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_CDMA, 4 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSDPA, 2 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 0 },
				{ ConnectivityManager.TYPE_WIFI, 0, 3 },
				{ ConnectivityManager.TYPE_ETHERNET, 0, 0 } };
		for (int[] c : cases) {
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					c[0], c[1], true, NetworkInfo.State.CONNECTED));
			// The message names the row, so a failure shows which type and subtype broke.
			assertEquals("type " + c[0] + " subtype " + c[1], c[2], SystemInfo.getAccessPoint());
		}
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, SystemInfo.getAccessPoint());
	}

	// Job 12
	@Test
	public void packageFactsComeFromTheManifestAndAssets() {
		// None of these values is set by the test; they are fixed by the app's build
		// configuration.
		assertEquals("1.0", SystemInfo.getVersionName());
		assertEquals(1001, SystemInfo.getChannelID());
		assertEquals("huawei", SystemInfo.getBeiKeChannelId());
	}

	@Test
	public void beiKeChannelIdIs99WithoutTheMetaData() throws Exception {
		// Clearing the application meta-data in the stored package info takes away the value
		// getBeiKeChannelId reads, so the fallback "99" is expected. Robolectric resets this state
		// before the next test.
		shadowOf(platform.getPackageManager()).getInternalMutablePackageInfo(platform.getPackageName())
				.applicationInfo.metaData = null;
		assertEquals("99", SystemInfo.getBeiKeChannelId());
	}

	// Job 13
	@Test
	public void sdcardIsTheMountedExternalStorage() {
		// With primary external storage mounted, its path is expected with a separator appended.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(Environment.getExternalStorageDirectory().getPath() + File.separator,
				SystemInfo.getSdcardFilePath());
	}

	@Test
	public void sdcardFallsBackToAVolumeWithOver250MBFree() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		StorageManager sm = platform.getSystemService(StorageManager.class);
		for (String path : new String[] { "/storage/small", "/storage/large" })
			shadowOf(sm).addStorageVolume(new StorageVolumeBuilder(path, new File(path), path,
					Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
		// 250 MB is 64000 blocks of 4096 bytes: the small volume has exactly that free.
		ShadowStatFs.registerStats("/storage/small", 100000, 64000, 64000);
		// The limit is strict: exactly 64000 free blocks is not over 250 MB, and the large volume
		// has no stats registered yet, so no volume qualifies and "" is expected.
		assertEquals("", SystemInfo.getSdcardFilePath());
		// One block over the limit makes the large volume the answer, again with a trailing
		// separator.
		ShadowStatFs.registerStats("/storage/large", 100000, 64001, 64001);
		assertEquals("/storage/large" + File.separator, SystemInfo.getSdcardFilePath());
	}

	// Job 14
	@Test
	public void actionsInstallCopyAndClearMemory() {
		// startSetup is expected to start a VIEW activity for a file: URI of the path, with the
		// package-archive type and FLAG_ACTIVITY_NEW_TASK. getNextStartedActivity takes the intent
		// Robolectric recorded.
		SystemInfo.startSetup("/sdcard/game.apk");
		Intent install = shadowOf(platform).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file:///sdcard/game.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		SystemInfo.systemCopy("gift code 42");
		ClipboardManager clip = (ClipboardManager) platform.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("gift code 42", clip.getText().toString());

		ActivityManager am = platform.getSystemService(ActivityManager.class);
		// One cached and one visible process; only the cached package may be killed as background.
		shadowOf(am).setProcesses(List.of(process("com.cached", RunningAppProcessInfo.IMPORTANCE_CACHED),
				process("com.visible", RunningAppProcessInfo.IMPORTANCE_VISIBLE)));
		SystemInfo.clearMemory();
		// The looper is idled before the checks, so any work clearMemory posted to the main thread
		// has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.cached", shadowOf(am).getBackgroundPackage());
		// The summary is expected as the second log line under the tag Unity, counting both
		// processes and reporting 0M.
		assertEquals("clear 2process,0M", ShadowLog.getLogsForTag("Unity").get(1).msg);
	}

	/**
	 * Builds a process entry for pkg with pid 1 and pkg as its only package. The importance
	 * decides whether clearMemory treats it as background.
	 */
	private static RunningAppProcessInfo process(String pkg, int importance) {
		RunningAppProcessInfo info = new RunningAppProcessInfo(pkg, 1, new String[] { pkg });
		info.importance = importance;
		return info;
	}
}
