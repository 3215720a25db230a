package com.bradanor.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartAPKLinuxTest {
	/**
	 * Expected data string of the intent that opens the shell in a telnet client.
	 */
	static final String TELNET = "telnet://localhost:9000/#APKLinux";

	final Application app = RuntimeEnvironment.getApplication();

	/** The next intent that the app starts, waiting up to 30 s for it. */
	Intent nextStarted() throws InterruptedException {
		// 300 tries 100 ms apart give the 30 s limit; a null result makes a caller's
		// getDataString() throw NullPointerException.
		for (int i = 0; i < 300; i++) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) return intent;
			Thread.sleep(100);
		}
		return null;
	}

	/** Whether an activity that the test started serves a shell on 127.0.0.1:9000 that {@link #shell} has not ended. */
	boolean serving;

	StartAPKLinux start() {
		// Set before the activity is built, so endShellServer still tries to stop the server when
		// an assertion fails later in the test.
		serving = true;
		return Robolectric.buildActivity(StartAPKLinux.class).setup().get();
	}

	/** Sends a line to the shell once it is served and returns its answer up to {@code until}; then ends the server. */
	String shell(String line, String until) throws Exception {
		// Retries the connection every 100 ms while the server is not yet listening, and rethrows
		// on the 301st failure.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", 9000)) {
				// A 10 s read timeout makes a silent shell fail the test instead of hanging it.
				socket.setSoTimeout(10000);
				socket.getOutputStream().write((line + "\n").getBytes());
				InputStream in = socket.getInputStream();
				StringBuilder answer = new StringBuilder();
				// Reads one byte at a time as a char until the answer contains `until` or the
				// stream ends, so text beyond ASCII comes through garbled.
				for (int c; !answer.toString().contains(until) && (c = in.read()) != -1; ) answer.append((char) c);
				// Kills the shell's parent process, ending the server, then drains the stream so
				// the method returns only after the connection has closed.
				socket.getOutputStream().write("kill $PPID\n".getBytes());
				while (in.read() != -1);
				// Cleared only after the server has been ended, so a failed attempt leaves the
				// cleanup in endShellServer to try again.
				serving = false;
				return answer.toString();
			} catch (ConnectException e) {
				if (i == 300) throw e;
				Thread.sleep(100);
			}
		}
	}

	@After
	public void endShellServer() throws Exception {
		// An empty line is enough; waiting for the "# " prompt confirms the shell is up before it
		// is killed.
		if (serving) shell("", "# ");
	}

	@Test
	public void firstRunDeploysUnpacksAndServesTheShell() throws Exception {
		StartAPKLinux activity = start();
		Button button = activity.findViewById(R.id.connectBotButton);
		assertEquals("Connect", button.getText().toString());
		assertEquals(TELNET, nextStarted().getDataString());
		File files = activity.getFilesDir();
		try (InputStream asset = activity.getAssets().open("busybox_static")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(files, "busybox_static").toPath()));
		}
		assertTrue(activity.getPreferences(0).getBoolean("Files_Deployed", false));
		assertTrue(new File(files, "bin/sh").exists() && new File(files, "usr/sbin/telnetd").exists());
		assertTrue(ShadowLog.getLogsForTag("DEBUG").get(0).msg.contains("rootfs.tar"));
		// The shell evaluates $((1+1)), so "hi2" appears only if the command ran, not from an echo
		// of the typed line.
		assertTrue(shell("echo hi$((1+1))", "hi2").contains("hi2"));
	}

	/** Whether the shell had been unpacked each time that the activity's preferences changed (fields: preferences hold listeners weakly). */
	final List<Boolean> unpackedWhenRecorded = new ArrayList<>();
	/**
	 * Records at each preference change whether the shell binary is already there.
	 */
	final OnSharedPreferenceChangeListener recorder =
			(preferences, key) -> unpackedWhenRecorded.add(new File(app.getFilesDir(), "bin/sh").exists());

	@Test
	public void aFirstRunCutShortWhileUnpackingIsDoneAgain() throws Exception {
		// A leftover rootfs.tar with no deployment flag set.
		Files.write(new File(app.getFilesDir(), "rootfs.tar").toPath(), new byte[512]); // as a cut-short unlzma leaves it
		app.getSharedPreferences("StartAPKLinux", 0).registerOnSharedPreferenceChangeListener(recorder);
		start();
		assertEquals(TELNET, nextStarted().getDataString());
		// Runs pending main-thread work so the preference write has happened before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one change, made after bin/sh existed: the flag is written only once unpacking
		// is complete.
		assertEquals(List.of(true), unpackedWhenRecorded);
		assertTrue(shell("echo hi$((1+1))", "hi2").contains("hi2"));
	}

	@Test
	public void theButtonOpensTheShellAgain() throws Exception {
		StartAPKLinux activity = start();
		assertEquals(TELNET, nextStarted().getDataString());
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.connectBotButton).performClick();
		assertEquals(TELNET, nextStarted().getDataString());
	}

	@Test
	public void withoutATelnetClientTheStorePageOpens() throws Exception {
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.connectbot"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, info);
		// With activity checking on, starting an intent that nothing resolves throws, so only the
		// store intent registered above can start.
		shadowOf(app).checkActivities(true);
		start();
		assertEquals(store.getDataString(), nextStarted().getDataString());
	}

	@Test
	public void aLaterRunDeploysNothingAndServesTheShellAgain() throws Exception {
		StartAPKLinux first = start();
		assertEquals(TELNET, nextStarted().getDataString());
		// Ends the first server so the second run can listen on port 9000.
		shell("", "# ");
		File busybox = new File(first.getFilesDir(), "busybox_static");
		assertTrue(busybox.delete());
		start();
		assertEquals(TELNET, nextStarted().getDataString());
		assertTrue(shell("echo hi$((1+1))", "hi2").contains("hi2"));
		// The deleted binary stays absent, so the later run deployed nothing.
		assertFalse(busybox.exists());
	}

	@Test
	public void aCommandThatCannotStartFinishesTheActivity() {
		StartAPKLinux activity = start();
		// runProcess returns null when the command cannot start, and it finishes the activity.
		assertNull(activity.runProcess("/no/such/command", new String[0], activity.getFilesDir(), true));
		assertTrue(activity.isFinishing());
	}
}
