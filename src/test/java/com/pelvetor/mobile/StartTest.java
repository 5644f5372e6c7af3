/*
 * Starts the splash with no account and checks that it leads to the welcome screen, then shows
 * that screen and looks for its company-info and title strings in the rendered text.
 */
package com.pelvetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
	@Test
	public void splashWithoutAccountReachesWelcome() {
		Robolectric.buildActivity(ActivitySplash.class).setup();
		Intent next = nextStarted();
		assertEquals(ActivityWelcome.class.getName(), next.getComponent().getClassName());
		ActivityWelcome welcome = show(ActivityWelcome.class, next);
		String shown = texts(welcome.getWindow().getDecorView());
		assertTrue(shown, shown.contains(welcome.getString(R.string.msg_company_info)));
		assertTrue(shown, shown.contains(welcome.getString(R.string.wel_title)));
	}
}
