/*
 * Runs one scripted game session against ThridPlatform and prints what happens instead of
 * asserting values. The session covers init, sign-in, an order that ends unpaid, a recording
 * stopped by the game, one cut off by its time limit, and playing a friend's record fetched from
 * the local game server. It then runs every SystemInfo query and action, a user change, exit and
 * teardown. Each step waits with await for the callback it should produce, so a missing answer
 * stops the run with an AssertionError listing the answers so far.
 */
package com.sysanor.sdk.huawei;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static com.sysanor.sdk.huawei.UnityHost.await;
import static com.sysanor.sdk.huawei.UnityHost.drive;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.soltevio.systeminfo.SystemInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Unity game's part, as `mvn -q test -Dtest=GameExample` (the default test run
 * leaves it out). Android (Robolectric) launches ThridPlatform; the game calls its methods and
 * SystemInfo's statics, and every log line, UnitySendMessage's answers among them, is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void playTheGamesPart() throws Exception {
		// Set before the host is built so the lines logged during launch and init are printed too.
		ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File records = Files.createTempDirectory("records").toFile();
		// The record goes under the server's folder as <folder>/<name>.amr, the layout GameServer
		// serves by GET. A few bytes are enough, since UnityHost fixes every record's play time
		// through the media info.
		File friends = new File(records, "hw20002/hw20002-0.amr");
		friends.getParentFile().mkdirs();
		Files.write(friends.toPath(), "#!AMR\n".getBytes());
		UnityHost host = new UnityHost(records);
		ThridPlatform game = host.platform;
		// init runs inside UnityHost's constructor, so its answer is awaited before any other
		// call.
		await("SdkInitCallBack");
		System.out.println("screen kept on (window flag 128): " + ((game.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0));
		// The device's IMEI.
		shadowOf(game.getSystemService(TelephonyManager.class)).setDeviceId("867530900000001");

		// Sign-in goes to the local server, and its success fills GlobalParam.ACCOUNT, which the
		// recordings below are filed under.
		game.login("");
		await("SdkLoginSuccessCallBack");
		game.rationRecharge("10001", "7", "Gems", "s1", "Server 1", 600, "Gems", 60, "su", "", "", "1");
		await("SdkRationRechargeFailCallBack");

		// A 20-second limit with 1.5 s recorded: stopRecord ends it first, so an upload answer
		// comes and no timeout.
		game.beginRecord(GlobalParam.ACCOUNT, "", 20);
		drive(1500);
		game.stopRecord();
		await("SdkUploadRecordCallBack");
		// A 1-second limit with no stopRecord: the recording ends on its own.
		game.beginRecord(GlobalParam.ACCOUNT, "", 1);
		await("SdkRecordTimeoutCallBack");
		// hw20002-0 was never written under the device's my folder, so it must come from the
		// server before it plays.
		game.playRecord("hw20002-0", host.server.url());
		await("SdkPlayRecordFinishedCallBack");

		System.out.println("SystemInfo.getOsVersion() = " + SystemInfo.getOsVersion());
		System.out.println("SystemInfo.getModel() = " + SystemInfo.getModel());
		System.out.println("SystemInfo.getIMEI() = " + SystemInfo.getIMEI());
		System.out.println("SystemInfo.getMacAddress() = " + SystemInfo.getMacAddress());
		System.out.println("SystemInfo.getAccessPoint() = " + SystemInfo.getAccessPoint());
		System.out.println("SystemInfo.getVersionName() = " + SystemInfo.getVersionName());
		System.out.println("SystemInfo.getChannelID() = " + SystemInfo.getChannelID());
		System.out.println("SystemInfo.getBeiKeChannelId() = " + SystemInfo.getBeiKeChannelId());
		System.out.println("SystemInfo.getSdcardFilePath() = " + SystemInfo.getSdcardFilePath());
		System.out.println("SystemInfo.calcFreeSize(sdcard) = " + SystemInfo.calcFreeSize(SystemInfo.getSdcardFilePath()));
		SystemInfo.startSetup(SystemInfo.getSdcardFilePath() + "game.apk");
		SystemInfo.systemCopy("gift code 42");
		SystemInfo.clearMemory();
		// Lets the work clearMemory posted, and its log line, run before the session goes on.
		drive(100);

		// The action ChangeUserReceiver answers with SdkLogoutCallBack.
		game.sendBroadcast(new Intent("com.sysanor.sdk.huawei.CHANGE_USER"));
		await("SdkLogoutCallBack");
		game.exit();
		game.releaseResource();
		// Pause, stop and destroy drive the buoy's hide and destroy calls before the server is
		// stopped.
		host.controller.pause().stop().destroy();
		host.close();
	}
}
