/*
 * Tests ThridPlatform's answers to the game. UnityHost launches the activity with a local game
 * server on a temporary records folder, and every UnitySendMessage call is read back as
 * method(param) through answers or waited for with await. Sign-in, pay, the buoy and the ID
 * service are observed through their log lines; recording and playback are observed through
 * Robolectric shadows. Reflection reaches RecordLib's private recorder, player and callback fields
 * to see their state at each report. Each test gets a fresh host, and close stops the server and
 * clears hwid.user so no test inherits another's sign-in setting.
 */
package com.sysanor.sdk.huawei;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static com.sysanor.sdk.huawei.UnityHost.answers;
import static com.sysanor.sdk.huawei.UnityHost.await;
import static com.sysanor.sdk.huawei.UnityHost.drive;
import static com.sysanor.sdk.huawei.UnityHost.logs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import com.android.huawei.pay.plugin.IPayHandler;
import com.fenlenor.RecordLib.RecordLib;
import com.huawei.gamebox.buoy.sdk.impl.BuoyOpenSDK;
import com.huawei.hwid.openapi.OpenHwID;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class ThridPlatformTest {
	/**
	 * The server's records folder; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder records = new TemporaryFolder();
	private UnityHost host;
	private ThridPlatform platform;

	@Before
	public void launch() throws Exception {
		// Set before the host is built, so the records the tests expect under the external
		// storage's my folder can be written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new UnityHost(records.getRoot());
		platform = host.platform;
	}

	@After
	public void close() {
		host.close();
		// hwid.user is read on every sign-in, so a leftover value would change later tests.
		System.clearProperty("hwid.user");
	}

	private static File myFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), "my/" + name + ".amr");
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	/**
	 * Reads a private field declared on owner's own class only, not inherited ones; a wrong name
	 * throws NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Wraps the record callback so that each report first notes the recorder's state. */
	private static List<Integer> recorderStatesAtUpload() throws Exception {
		RecordLib lib = RecordLib.getInstance();
		MediaRecorder recorder = (MediaRecorder) field(lib, "recorder");
		RecordLib.RecordCallBack callBack = (RecordLib.RecordCallBack) field(lib, "_recordCallBack");
		List<Integer> states = new ArrayList<Integer>();
		// Must run after beginRecord, because it captures the recorder and callback that call set
		// up; the original callback still gets every report, after the state is noted.
		lib.setRecordFinishedCallBack((path, name, time) -> {
			states.add(shadowOf(recorder).getState());
			callBack.UploadRecord(path, name, time);
		});
		return states;
	}

	private static ShadowMediaPlayer.State playerState() throws Exception {
		return shadowOf((MediaPlayer) field(RecordLib.getInstance(), "mediaPlayer")).getState();
	}

	// Jobs 1 and 8: the screen stays on, the buoy follows the lifecycle, OpenHwID is released.
	@Test
	public void lifecycleDrivesTheBuoyAndReleases() throws Exception {
		// Masking leaves only the keep-screen-on bit, so other window flags do not matter.
		assertEquals(FLAG_KEEP_SCREEN_ON, platform.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
		// Setup already resumed the activity; the expected list also fixes the order of the buoy
		// calls across the whole lifecycle.
		host.controller.pause().stop().destroy();
		assertEquals(List.of("showSmallWindow", "hideSmallWindow", "hideBigWindow", "destroy"), logs(BuoyOpenSDK.TAG));
		platform.exit();
		platform.releaseResource();
		// Exit is expected to answer SdkLogoutProvideCallBack with an empty param.
		assertEquals("", await("SdkLogoutProvideCallBack"));
		// Two releases of the ID service are expected by the end, across destroy, exit and
		// releaseResource.
		assertEquals(2, logs(OpenHwID.TAG).size());
	}

	// Jobs 2 and 9: init names the object that gets every answer, ChangeUserReceiver's too.
	@Test
	public void initAndChangeUserAnswerTheNamedObject() throws Exception {
		// Both answers must carry the object name given to init, the broadcast's included.
		platform.sendBroadcast(new Intent("com.sysanor.sdk.huawei.CHANGE_USER"));
		await("SdkLogoutCallBack");
		assertEquals(List.of(UnityHost.OBJECT + ".SdkInitCallBack()", UnityHost.OBJECT + ".SdkLogoutCallBack()"),
				logs(UnityPlayer.TAG));
	}

	// Job 3
	@Test
	public void loginAnswersTheServersAccount() throws Exception {
		platform.login("");
		// The param is JSON. Sign-in gives uid 10001 while hwid.user is unset, and the local
		// server makes the account by prefixing hw to it.
		JSONObject user = new JSONObject(await("SdkLoginSuccessCallBack"));
		assertEquals("10001", user.getString("uid"));
		assertEquals("hw10001", user.getString("account"));
		assertEquals("huawei", user.getString("channellabel"));
		assertFalse(user.getString("token").isEmpty());
		assertEquals("hw10001", GlobalParam.ACCOUNT);
	}

	@Test
	public void loginFailsWhenRefusedCancelledOrUnreadable() throws Exception {
		// This covers three failures. A blank user reaches the server, which refuses a blank uid
		// with code 1. An empty user is a cancelled sign-in with no player. With the server
		// stopped, the request fails. The counts 1, 2 and 3 make each await wait for its own
		// failure.
		System.setProperty("hwid.user", " ");
		platform.login("");
		await("SdkLoginFailedCallBack", 1);
		System.setProperty("hwid.user", "");
		platform.login("");
		await("SdkLoginFailedCallBack", 2);
		System.clearProperty("hwid.user");
		host.close();
		platform.login("");
		await("SdkLoginFailedCallBack", 3);
		assertFalse(answers().toString().contains("SdkLoginSuccessCallBack"));
	}

	// Job 4: the stand-in for Huawei pay never pays.
	@Test
	public void rationRechargePaysTheServersOrder() throws Exception {
		platform.login("");
		await("SdkLoginSuccessCallBack");
		platform.rationRecharge("10001", "7", "Gems", "s1", "Server 1", 600, "Gems", 60, "su", "", "", "1");
		await("SdkRationRechargeFailCallBack");
		// The server builds the order id as account, time and a counter joined by dashes, so it
		// starts with the account signed in above.
		assertTrue(ThridPlatform.order.startsWith("hw10001-"));
		assertEquals(ThridPlatform.order, GlobalParam.PAY_ORDER);
		// The server's sign is a SHA-256 digest written as 64 lower-case hex digits.
		assertTrue(ThridPlatform.sign.matches("[0-9a-f]{64}"));
		assertEquals(host.server.url() + "/notify.php", ThridPlatform.notifyUrl);
		// The pay info is read back from the log line startPay writes, and must carry the server's
		// order, its sign and an amount of 6.00.
		String payInfo = logs("MobileSecurePayHelper").get(0);
		assertTrue(payInfo, payInfo.contains("requestId=" + ThridPlatform.order));
		assertTrue(payInfo, payInfo.contains("sign=" + ThridPlatform.sign));
		assertTrue(payInfo, payInfo.contains("amount=6.00"));
	}

	@Test
	public void payResultsAnswerSuccessOnlyForCodeZero() throws Exception {
		// The pay handler is taken by reflection and called directly, so any result code can be
		// fed to it; only "0" may give the success answer.
		IPayHandler payHandler = (IPayHandler) field(platform, "payHandler");
		payHandler.onFinish(Map.of("returnCode", "30002"));
		assertEquals(List.of("SdkInitCallBack()", "SdkRationRechargeFailCallBack()"), answers());
		payHandler.onFinish(Map.of("returnCode", "0"));
		assertEquals("SdkRationRechargeSuccessCallBack()", answers().get(2));
	}

	// Job 5; maxTime 0 sets no limit, and the file is complete when it is reported.
	@Test
	public void stopRecordUploadsTheRecording() throws Exception {
		platform.beginRecord("hw10001", "", 0);
		List<Integer> states = recorderStatesAtUpload();
		drive(1200);
		platform.stopRecord();
		JSONObject record = new JSONObject(await("SdkUploadRecordCallBack"));
		// The recorder must already be released when the upload is reported, and only one report
		// may come.
		assertEquals(List.of(ShadowMediaRecorder.STATE_RELEASED), states);
		assertEquals("hw10001-0", record.getString("fileName"));
		assertEquals(myFile("hw10001-0").getAbsolutePath(), record.getString("filePath"));
		// fileTime is a decimal string; about 1.2 s of recording must give at least 1.
		assertTrue(Float.parseFloat(record.getString("fileTime")) >= 1);
		assertFalse(answers().toString().contains("SdkRecordTimeoutCallBack"));
	}

	@Test
	public void shortRecordingAnswersNothingAndTheIndexCountsUp() throws Exception {
		// A 300 ms recording is too short to report, so nothing beyond init's answer appears. The
		// file index still moves on, so the next recording is named hw10001-1.
		platform.beginRecord("hw10001", "", 10);
		drive(300);
		platform.stopRecord();
		drive(100);
		assertEquals(List.of("SdkInitCallBack()"), answers());
		platform.beginRecord("hw10001", "", 10);
		drive(1200);
		platform.stopRecord();
		assertEquals("hw10001-1", new JSONObject(await("SdkUploadRecordCallBack")).getString("fileName"));
	}

	// Job 6; a recording begun over a running one counts from 0.
	@Test
	public void recordingEndsByItselfAtMaxTime() throws Exception {
		platform.beginRecord("hw10001", "", 0);
		drive(1200);
		// The new 1-second limit counts from this call: 0.5 s later no timeout may have come,
		// although 1.7 s have passed since the first beginRecord.
		platform.beginRecord("hw10001", "", 1);
		List<Integer> states = recorderStatesAtUpload();
		drive(500);
		assertEquals(List.of("SdkInitCallBack()"), answers());
		await("SdkRecordTimeoutCallBack");
		assertEquals(List.of(ShadowMediaRecorder.STATE_RELEASED), states);
		// On timeout the upload is reported first, then SdkRecordTimeoutCallBack.
		assertTrue(answers().get(1).startsWith("SdkUploadRecordCallBack({\"filePath\""));
		assertEquals("SdkRecordTimeoutCallBack()", answers().get(2));
		// stopRecord after a timeout must add no answer.
		platform.stopRecord();
		drive(100);
		assertEquals(3, answers().size());
	}

	// Job 7
	@Test
	public void playRecordPlaysALocalRecord() throws Exception {
		write(myFile("hw10001-0"), "amr");
		platform.playRecord("hw10001-0", host.server.url());
		assertEquals("hw10001-0", await("SdkPlayRecordFinishedCallBack"));
		// END means the player was released after the record played.
		assertEquals(ShadowMediaPlayer.State.END, playerState());
	}

	// A download cut short leaves nothing behind, so the next call downloads the record again.
	@Test
	public void playRecordDownloadsAMissingRecord() throws Exception {
		// A one-connection socket serves this request. It reads the headers up to the blank line,
		// sends a chunked 200 with one 4-byte chunk, and closes without the final chunk, which
		// cuts the body short.
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			platform.playRecord("hw20002-3", "http://127.0.0.1:" + cut.getLocalPort());
			try (Socket socket = cut.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				while (!request.readLine().isEmpty());
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\npart\r\n".getBytes());
			}
		}
		// Gives the failed download time to end before the record is put on the server.
		drive(500);
		write(new File(records.getRoot(), "hw20002/hw20002-3.amr"), "remote amr");
		platform.playRecord("hw20002-3", host.server.url());
		assertEquals("hw20002-3", await("SdkPlayRecordFinishedCallBack"));
		// The local copy must hold the server's full body, not the partial bytes of the cut
		// download.
		assertArrayEquals("remote amr".getBytes(), Files.readAllBytes(myFile("hw20002-3").toPath()));
	}

	@Test
	public void playRecordRefusesLeavingMyAndStopsAPlayback() throws Exception {
		write(new File(Environment.getExternalStorageDirectory(), "x.amr"), "amr");
		write(myFile("hw10001-0"), "amr");
		// ../x would reach x.amr outside my, so it must be refused without any answer.
		platform.playRecord("../x", host.server.url());
		platform.playRecord("hw10001-0", host.server.url());
		// Asking to play the record that is already playing stops it: the player is at END at
		// once, and after longer than a record plays no finish answer has come.
		platform.playRecord("hw10001-0", host.server.url());
		assertEquals(ShadowMediaPlayer.State.END, playerState());
		drive(UnityHost.PLAY_MS + 300);
		assertEquals(List.of("SdkInitCallBack()"), answers());
	}
}
