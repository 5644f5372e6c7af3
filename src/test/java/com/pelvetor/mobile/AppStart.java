/*
 * Launches ActivitySplash under Robolectric as a user would, waits for the intent it starts next,
 * builds the activity that intent names from its class name, and prints that screen's simple class
 * name and visible texts.
 */
package com.pelvetor.mobile;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README): the server stand-in on 127.0.0.1 and the app in its host, launched from
 * ActivitySplash as a user starts it; prints the screen it reaches.
 */
public class AppStart extends AppTestBase {
	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(ActivitySplash.class).setup();
		Intent next = nextStarted();
		@SuppressWarnings("unchecked")
		Activity screen = show((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
		System.out.println("== " + screen.getClass().getSimpleName());
		System.out.print(texts(screen.getWindow().getDecorView()));
	}
}
