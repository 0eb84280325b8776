/*
 * Runs one gallery check under two pack package names. Each nested class runs with PackRunner,
 * which loads a resource apk named after that class, so the button label and the launched intent
 * come from that pack. openGallery makes the keyboard installed, enabled and default, then starts
 * the launcher activity. It checks the button label, clicks the button and returns the intent that
 * was started.
 */
package com.solrefen.installation;

import static com.solrefen.installation.Keyboard.IME;
import static com.solrefen.installation.Keyboard.app;
import static com.solrefen.installation.Keyboard.enable;
import static com.solrefen.installation.Keyboard.install;
import static com.solrefen.installation.Keyboard.setDefault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The gallery button, in a theme pack and in a language pack. */
@RunWith(Enclosed.class)
public class GalleryTest {

	/**
	 * The click must finish the wizard, and the intent it started is read from the application's
	 * queue of started activities.
	 */
	private static Intent openGallery(String label) {
		install(400);
		enable(IME);
		setDefault(IME.getId());
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		MainWindow activity = Robolectric.buildActivity(MainWindow.class, launch).setup().get();
		Button gallery = (Button) activity.findViewById(R.id.open__theme_gallery);
		assertEquals(label, gallery.getText().toString());
		gallery.performClick();
		assertTrue(activity.isFinishing());
		return shadowOf(app()).getNextStartedActivity();
	}

	@RunWith(PackRunner.class)
	public static class ThemePack {
		@Test
		public void opensKeyboardThemeGallery() {
			Intent gallery = openGallery("Open theme gallery");
			assertEquals("com.solrefen.android/com.solrefen.android.gallery.ThemeGalleryActivity",
					gallery.getComponent().flattenToString());
		}
	}

	@RunWith(PackRunner.class)
	public static class LanguagePack {
		@Test
		public void opensKeyboardLanguagesFilteredByPackLanguage() {
			// A language pack opens the keyboard's settings on the Languages tab and passes the
			// pack's language as the filter extra.
			Intent settings = openGallery("Open language selection");
			assertEquals("com.solrefen.android/com.solrefen.android.settings.ui.SettingsMain",
					settings.getComponent().flattenToString());
			assertEquals("Languages", settings.getStringExtra("select_tab"));
			assertEquals("French", settings.getStringExtra("language_filter"));
		}
	}
}
