package com.sysanor.sdk.huawei;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The game's part under Robolectric, shared by the tests and the example: the game server stand-in
 * on a folder of records, ThridPlatform launched as Android launches it and named OBJECT by init,
 * and the answers that reach Unity.
 */
public class UnityHost {
	public static final String OBJECT = "SdkManager";
	// Every record plays this long.
	public static final int PLAY_MS = 500;

	public final GameServer server;
	public final ActivityController<ThridPlatform> controller;
	public final ThridPlatform platform;

	public UnityHost(File records) throws IOException {
		server = new GameServer(records);
		server.start();
		GlobalParam.SERVER_URL = server.url() + "/";
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(PLAY_MS, 0));
		controller = Robolectric.buildActivity(ThridPlatform.class).setup();
		platform = controller.get();
		platform.init(OBJECT);
	}

	/** The messages logged under tag so far. */
	public static List<String> logs(String tag) {
		List<String> logs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			logs.add(item.msg);
		return logs;
	}

	/** The answers so far, each as method(param). */
	public static List<String> answers() {
		List<String> answers = new ArrayList<String>();
		for (String message : logs(UnityPlayer.TAG))
			answers.add(message.substring(message.indexOf('.') + 1));
		return answers;
	}

	/** Runs the main looper for about ms, its clock keeping pace with the real one. */
	public static void drive(long ms) throws InterruptedException {
		for (long i = 0; i < ms; i += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** Runs the main looper until method has answered count times, and gives the last param. */
	public static String await(String method, int count) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			drive(10);
			String param = null;
			int n = 0;
			for (String answer : answers())
				if (answer.startsWith(method + "(")) {
					n++;
					param = answer.substring(method.length() + 1, answer.length() - 1);
				}
			if (n >= count)
				return param;
		}
		throw new AssertionError(method + " did not answer; answers: " + answers());
	}

	public static String await(String method) throws InterruptedException {
		return await(method, 1);
	}

	public void close() {
		server.stop();
	}
}
