/*
 * Starts StartAPKLinux under Robolectric and polls every 100 ms: it prints each activity intent
 * queued since the last poll, then checks the kernel's TCP table for the shell server's listening
 * socket. The loop runs while either a minute is left or the server was listening at the last
 * poll.
 */
package com.bradanor.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's part on this host (`mvn test -Dtest=Launch`): starts StartAPKLinux, prints each intent that it
 * starts, and keeps the app up while its shell server listens on 127.0.0.1:9000, or for a minute if none does.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		Robolectric.buildActivity(StartAPKLinux.class).setup();
		boolean served = false;
		// 600 passes of 100 ms make the one-minute limit, but once a listener has been seen,
		// `served` keeps the loop going past it until the socket closes.
		for (int tenths = 0; served || tenths < 600; tenths++) {
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				System.out.println("startActivity: " + intent.getAction() + " " + intent.getDataString());
			boolean listening = Files.readString(Paths.get("/proc/net/tcp")).contains("0100007F:2328 00000000:0000 0A");
			// Returns only on a change from listening to not listening, so the run ends soon after
			// the server stops.
			if (served && !listening) return;
			served = listening;
			Thread.sleep(100);
		}
	}
}
