package com.torvarel.zalmeto.StudyPlan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, as Android would from the launcher (README: the start command):
 * follows each screen the app opens by itself, prints the screen it reached and saves a
 * screenshot of it under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppHost {

	@Test
	public void start() throws Exception {
		Activity screen = launch();
		System.out.println("started: " + screen.getClass().getSimpleName());
		Intent started;
		// Only screens that finish themselves and start another are followed. The loop stops at
		// the first that stays open or starts nothing.
		while (screen.isFinishing() && (started = shadowOf(screen).getNextStartedActivity()) != null) {
			screen = open(started);
			System.out.println("opened:  " + screen.getClass().getSimpleName());
		}
		// Lets answers still in flight reach the screen before it is drawn.
		settle();
		System.out.println("screen reached: " + screen.getClass().getSimpleName()
				+ ", screenshot " + screenshot(screen, screen.getClass().getSimpleName()).getAbsolutePath());
	}
}
