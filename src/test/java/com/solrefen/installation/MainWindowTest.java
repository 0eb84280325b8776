/*
 * Drives the MainWindow wizard through Robolectric's ActivityController for each state of the
 * keyboard: missing, installed, enabled, default and too old. Each test sets up the device with
 * Keyboard before start(). It then checks the displayed page, texts, started intents,
 * notifications, dialogs and logged analytics events. idle moves the main looper's clock by hand,
 * so delayed work such as polling and the reminder runs only when asked.
 */
package com.solrefen.installation;

import static com.solrefen.installation.Keyboard.IME;
import static com.solrefen.installation.Keyboard.app;
import static com.solrefen.installation.Keyboard.enable;
import static com.solrefen.installation.Keyboard.install;
import static com.solrefen.installation.Keyboard.integer;
import static com.solrefen.installation.Keyboard.setDefault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainWindowTest.PickerShadow.class)
public class MainWindowTest {

	/** Records showInputMethodPicker(), which the stock shadow leaves out, or fails it. */
	@Implements(InputMethodManager.class)
	public static class PickerShadow extends ShadowInputMethodManager {
		/**
		 * Static because Robolectric creates the shadow itself; reset() clears it before each test
		 * so counts don't carry over.
		 */
		static int shown;
		/**
		 * When set, the picker call throws, so the test can reach the wizard's error dialog.
		 */
		static boolean fail;

		@Implementation
		protected void showInputMethodPicker() {
			if (fail) {
				throw new IllegalStateException("no picker");
			}
			shown++;
		}
	}

	private static final String LABEL = "Keyboard Add-on";
	/**
	 * Kept so that tests can pause, resume, recreate or destroy the activity built by start().
	 */
	private ActivityController<MainWindow> controller;

	@Before
	public void reset() {
		PickerShadow.shown = 0;
		PickerShadow.fail = false;
	}

	private MainWindow start() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// setup() runs create, start, post-create, resume and visible, so the returned activity is
		// already resumed and shown.
		controller = Robolectric.buildActivity(MainWindow.class, launch).setup();
		return controller.get();
	}

	/**
	 * The intro's OK shares its button id with the Download now and Update now buttons, so
	 * clicking it moves past the intro page.
	 */
	private MainWindow startPastIntro() {
		click(start(), R.id.wizard_needs_update_button);
		return controller.get();
	}

	private static void click(MainWindow activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static String text(MainWindow activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Page index as the tests use it: 0 intro, 1 enable, 2 choose default, 3 done.
	 */
	private static int page(MainWindow activity) {
		return ((ViewAnimator) activity.findViewById(R.id.wizard_view_animator)).getDisplayedChild();
	}

	/**
	 * Advances the main looper's clock by this many milliseconds and runs each message that falls
	 * due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Takes the next started intent off the queue, or null when none is left, so each call sees a
	 * new one.
	 */
	private static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	@Test
	public void start_withoutKeyboard_showsNotInstalledPage() {
		MainWindow activity = start();
		assertEquals(LABEL + " is installed.", text(activity, R.id.textView1));
		assertEquals(activity.getString(R.string.aitype_not_installed_text, LABEL),
				text(activity, R.id.wizard_needs_update_text));
		assertEquals("Download now", text(activity, R.id.wizard_needs_update_button));
	}

	@Test
	public void downloadNow_opensStore_elseWebPage_elseToast() {
		MainWindow activity = start();
		click(activity, R.id.wizard_needs_update_button);
		// The referrer is URL-encoded, so '=' becomes %3D and '&' becomes %26.
		assertEquals("market://details?id=com.solrefen.android&referrer=utm_source%3D" + LABEL
				+ "%26utm_medium%3DactivationWizard", nextStarted().getDataString());

		// From here an activity starts only if something resolves its intent, so the unresolved
		// store link falls back to the web page.
		shadowOf(app()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
				+ "com.solrefen.android&referrer=utm_source%3D" + LABEL + "%26utm_medium%3DactivationWizard"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
		click(activity, R.id.wizard_needs_update_button);
		assertTrue(web.filterEquals(nextStarted()));

		// With the browser removed neither link resolves, so nothing starts and a toast is shown
		// instead.
		shadowOf(app().getPackageManager()).removeResolveInfosForIntent(web, "com.browser");
		click(activity, R.id.wizard_needs_update_button);
		assertNull(nextStarted());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Google play is not available"));
	}

	@Test
	public void intro_showsTextsForState_okMovesOn_andStaysDoneWhenRecreated() {
		install(400);
		MainWindow activity = start();
		assertEquals(0, page(activity));
		assertEquals(activity.getString(R.string.wizard_enable_aitype_intro, LABEL),
				text(activity, R.id.wizard_needs_update_text));
		click(activity, R.id.wizard_needs_update_button);
		assertEquals(1, page(activity));
		// Recreating keeps page 1, so the intro's done state survives a new activity instance.
		controller.recreate();
		assertEquals(1, page(controller.get()));

		enable(IME);
		// A fresh start with the keyboard enabled opens on the intro again, now asking for it to
		// be set as default.
		activity = start();
		assertEquals(0, page(activity));
		assertEquals(activity.getString(R.string.set_as_default_keyboard_needed, LABEL),
				text(activity, R.id.wizard_needs_update_text));
	}

	@Test
	public void step1_opensInputSettings_andPollsUntilEnabled() {
		install(400);
		MainWindow activity = startPastIntro();
		click(activity, R.id.wizard_btn_enable_aitype_button);
		// A second passes with nothing started while the keyboard is still not enabled.
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, nextStarted().getAction());
		idle(1000);
		assertNull(nextStarted());

		enable(IME);
		// Within 200 ms of enabling, the wizard brings itself back to the front.
		idle(200);
		Intent back = nextStarted();
		assertEquals(MainWindow.class.getName(), back.getComponent().getClassName());
		// Both bits are needed: together they reuse the running wizard instead of stacking a new
		// one.
		int reuse = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		assertEquals(reuse, back.getFlags() & reuse);
		idle(1000);
		assertNull(nextStarted());
	}

	@Test
	public void step1_beforeIcs_fadesInBackPopupWhoseButtonOpensSettings() {
		install(400);
		MainWindow activity = startPastIntro();
		int sdk = Build.VERSION.SDK_INT;
		// Fakes an SDK below Ice Cream Sandwich only for this click; the finally block restores
		// the real value even if the click throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.HONEYCOMB_MR2);
		try {
			click(activity, R.id.wizard_btn_enable_aitype_button);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		View popup = activity.findViewById(R.id.wizard_back_btn_popup);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertFalse(activity.findViewById(R.id.wizard_btn_enable_aitype_button).isEnabled());
		// Before ICS the click shows the popup and disables the button, but starts nothing until
		// the popup's own button is pressed.
		assertNull(nextStarted());

		click(activity, R.id.wizard_back_btn_popup_button);
		assertEquals(View.GONE, popup.getVisibility());
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, nextStarted().getAction());
	}

	@Test
	public void step2_showsPicker_elseErrorDialog() {
		install(400);
		enable(IME);
		MainWindow activity = startPastIntro();
		// With the keyboard already enabled, leaving the intro lands straight on page 2 with its
		// header shown.
		assertEquals(2, page(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wizard_header_image_2).getVisibility());
		click(activity, R.id.wizard_btn_select_default_button);
		assertEquals(1, PickerShadow.shown);

		PickerShadow.fail = true;
		click(activity, R.id.wizard_btn_select_default_button);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.error_openning_input_method_selection_message),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// AlertDialog buttons dismiss through a posted message, so the looper has to run before
		// isShowing turns false.
		idle(0);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void finished_atStart_showsActivePage_andInWizardOnFocus() {
		// Installing exactly the full version gives FULL support, so no update page interrupts.
		install(integer(R.integer.phone_full_version_support));
		enable(IME);
		setDefault(IME.getId());
		Drawable icon = new ColorDrawable(Color.GREEN);
		shadowOf(app().getPackageManager()).setApplicationIcon(app().getPackageName(), icon);
		MainWindow activity = start();
		// When everything is done at start, a separate active layout is shown instead of the view
		// animator.
		assertNull(activity.findViewById(R.id.wizard_view_animator));
		assertEquals(LABEL + " is active.", text(activity, R.id.active_text_1));
		assertSame(icon, ((ImageView) activity.findViewById(R.id.active_image)).getDrawable());
		// Hidden under the app's own package; GalleryTest checks the button under pack package
		// names.
		assertEquals(View.GONE, activity.findViewById(R.id.open__theme_gallery).getVisibility());

		// Another default keyboard sends the start through the wizard. Setting the default
		// afterwards and then gaining focus moves it to page 3.
		setDefault("other/.Ime");
		activity = startPastIntro();
		setDefault(IME.getId());
		activity.onWindowFocusChanged(true);
		assertEquals(3, page(activity));
	}

	@Test
	public void upgradeNeeded_showsUpdatePage_whoseButtonOpensKeyboardStorePage() {
		// One below the full version; with the keyboard default, the update page should appear
		// instead of the done page.
		install(integer(R.integer.phone_full_version_support) - 1);
		enable(IME);
		MainWindow activity = startPastIntro();
		setDefault(IME.getId());
		activity.onWindowFocusChanged(true);
		assertEquals(activity.getString(R.string.aitype_needs_update_text, LABEL),
				text(activity, R.id.wizard_needs_update_text));
		assertEquals("Update now", text(activity, R.id.wizard_needs_update_button));
		click(activity, R.id.wizard_needs_update_button);
		assertTrue(nextStarted().getDataString().startsWith("market://details?id=com.solrefen.android&"));
	}

	@Test
	public void finishButton_cancelsNotificationsAndFinishes() {
		install(400);
		enable(IME);
		setDefault(IME.getId());
		MainWindow activity = start();
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, new Notification());
		// Finishing cancels every notification from the app, including one the wizard did not
		// post.
		click(activity, R.id.wizard_finish_button);
		assertEquals(0, notifications().size());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reminder_afterTenSecondsOrOnDestroy_titledForState_andCancelledOnReturn() {
		install(400);
		start();
		// The reminder appears at exactly 10 seconds: nothing after 9999 ms, then posted by the
		// next millisecond.
		controller.pause();
		idle(9999);
		assertEquals(0, notifications().size());
		idle(1);
		Notification reminder = notifications().get(0);
		assertEquals(app().getString(R.string.wizard_notification_not_enabled_title),
				reminder.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(MainWindow.class.getName(),
				shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
		// Returning to the wizard cancels the posted reminder.
		controller.resume();
		assertEquals(0, notifications().size());

		enable(IME);
		// Destroying the activity posts a reminder at once, without the delay, titled for the
		// enabled-but-not-default state.
		controller.pause().stop().destroy();
		assertEquals(app().getString(R.string.wizard_notification_not_default_title),
				notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void reminder_noneWhenKeyboardMissingOrDefault() {
		// With no keyboard installed, no reminder is posted even after the full delay.
		start();
		controller.pause();
		idle(10000);
		assertEquals(0, notifications().size());

		install(400);
		enable(IME);
		setDefault(IME.getId());
		controller.resume().pause().stop().destroy();
		assertEquals(0, notifications().size());
	}

	@Test
	public void analytics_reportsCreatedStoppedDestroyedAndNotification() {
		install(400);
		setDefault("other/.Ime");
		start();
		controller.pause().stop().destroy();
		StringBuilder log = new StringBuilder();
		// The analytics client logs each session change and each event, with its parameter map's
		// toString, under the tag FlurryAgent; the checks below match that text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			log.append(item.msg).append('\n');
		}
		String reports = log.toString();
		assertTrue(reports, reports.contains("session start"));
		// (?s) lets .* cross line breaks, and [^}]* keeps the match inside this event's own
		// braces.
		assertTrue(reports, reports.matches("(?s).*event wizard_created \\{[^}]*default_keyboard=other/.Ime.*"));
		assertTrue(reports, reports.contains("event activity_stopped"));
		assertTrue(reports, reports.contains("session end"));
		assertTrue(reports, reports.matches("(?s).*event wizard_notification \\{[^}]*stage=INTRO.*"));
		assertTrue(reports, reports.matches("(?s).*event wizard_destroyed \\{[^}]*state=FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED.*"));
	}

	@Test
	public void comingBack_rereadsStateAndMovesStage_configChangeLocksPortrait() {
		install(400);
		MainWindow activity = startPastIntro();
		assertEquals(1, page(activity));
		enable(IME);
		// Pausing and resuming makes the wizard reread the state and move from page 1 to page 2 by
		// itself.
		controller.pause().resume();
		assertEquals(2, page(activity));

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// The activity survives the configuration change as the same instance rather than being
		// recreated, and it requests portrait.
		assertTrue(activity == controller.get());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}
}
