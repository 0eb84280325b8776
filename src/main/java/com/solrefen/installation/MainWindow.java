/*
 * Runs a setup wizard that walks the user through enabling this input method in system settings
 * and then making it the default keyboard, choosing each screen from the state that
 * ActivationVerifier reports. onResume reads that state and shows one of three things: the
 * installed screen, the download screen, or the wizard through onStageChanged, which switches the
 * ViewAnimator child and the step header images. After the user is sent to the input method
 * settings, a handler checks every 200 ms until the IME is enabled, then brings this activity back
 * to the front. The same handler posts a reminder notification 10 seconds after a pause while
 * setup is unfinished. onResume, the finish button and the fully set-up state clear that reminder.
 */
package com.solrefen.installation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.solrefen.installation.ActivationVerifier.ActivationState;
import com.solrefen.installation.ActivationVerifier.FeatureSupport;

import java.util.Locale;

public class MainWindow extends Activity {

	private static final String TAG = MainWindow.class.getSimpleName();

	/**
	 * What code for the delayed reminder. It shares the handler with the polling code 0, so the
	 * two values must stay distinct.
	 */
	private static final int MSG_NOTIFICATION = 10;

	/**
	 * Bundle key that keeps mHasShownIntro across recreation, so the intro screen is not shown
	 * again after a restart.
	 */
	private static final String SHOWN_INTRO = "shown_intro";

	private Button mButtonActivate;
	private Button mButtonSetDefault;
	private ViewAnimator mMainViewAnimator;

	/**
	 * LANGUAGES is sent as the SELECT_TAB extra when the settings screen of the other package is
	 * opened for a language pack.
	 */
	public static final String LANGUAGES = "Languages";
	public static final String SELECT_TAB = "select_tab";
    public static final String KEYBOARD_ACTIVATION_STATE = "Active";
    /**
     * Extra key carrying the display name of the language taken from this package's name.
     */
    private static final String LANGUAGE_FILTER = "language_filter";

	/**
	 * When getOuterInstance returns null, the activity is treated as gone, so polling stops
	 * instead of being rescheduled.
	 */
	static final class SettingsPoolingHandler extends
			StaticInnerHandlerWrapper<MainWindow> {

		/**
		 * What code for one check of whether this IME is enabled. It is removed by
		 * cancelPollingImeSettings.
		 */
		private static final int MSG_POLLING_IME_SETTINGS = 0;

		/** Used for IME settings Pooling */
		private static final long IME_SETTINGS_POLLING_INTERVAL = 200L;
		
		public SettingsPoolingHandler(MainWindow outerInstance) {
			super(outerInstance);
		}

		@Override
		public void handleMessage(final Message msg) {
			final MainWindow mainWindow = getOuterInstance();
			if (mainWindow == null) {
				cancelPollingImeSettings();
				return;
			}

			switch (msg.what) {
			case MSG_POLLING_IME_SETTINGS:
				// When enabled, the flags reuse the existing MainWindow at the top of its task
				// instead of stacking a new copy over the settings screen. Then the chain stops.
				// Otherwise the next check is scheduled, so polling runs until the IME is enabled
				// or polling is cancelled.
				if (ActivationVerifier.isThisImeEnabled(mainWindow)) {
					Intent intent = new Intent();
					intent.setClass(mainWindow, MainWindow.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					mainWindow.startActivity(intent);
					cancelPollingImeSettings();
				} else {
					startPollingImeSettings();
				}
				break;
			case MSG_NOTIFICATION:
				// Posted by onPause with a 10 second delay when setup is not complete.
				mainWindow.showWizardNotification(mainWindow);
				break;
			default:
				break;
			}
		}

		/**
		 * Times are on the uptime clock that sendMessageAtTime uses: a call at uptime 5000 ms
		 * queues a check for 5200 ms. handleMessage reschedules only after a failed check, so each
		 * start begins one chain of checks.
		 */
		public void startPollingImeSettings() {
			final long current = SystemClock.uptimeMillis();
			sendMessageAtTime(obtainMessage(MSG_POLLING_IME_SETTINGS),
					current + IME_SETTINGS_POLLING_INTERVAL);
		}

		public void cancelPollingImeSettings() {
			// Removes every pending check, which breaks the chain.
			removeMessages(MSG_POLLING_IME_SETTINGS);
		}
	};

	/**
	 * True only while the wizard layout is the content view and its views are cached in the fields
	 * below. Screens that replace the layout reset it so the wizard is inflated again.
	 */
	private boolean mIsWizardSet;
    /**
     * False until the user taps OK on the intro screen. It is restored from saved state in
     * onCreate.
     */
    private boolean mHasShownIntro;

	/** Used for IME settings Pooling */
	private final SettingsPoolingHandler mHandler = new SettingsPoolingHandler(this);
    /**
     * Step header images. onStageChanged and showIsActive set which ones are visible for the
     * current stage.
     */
    private View mStep1ProgressImage;
    private View mStep2ProgressImage;
    private View mStep3ProgressImage;
    /**
     * Label of the last wizard stage shown ("INTRO", "NOT_ENABLED", "ENABLED_BUT_NOT_DEFAULT",
     * "FINISHED"). It is sent with analytics reports and stays null if no stage has been shown.
     */
    private String mCurrentStage;

    @Override
    protected void onStart() {
        super.onStart();
        // Reports each start together with the name of the current default keyboard.
        FlurryReporter.getInstance(this).wizardCreated(this, MainWindow.class.getName(), ActivationVerifier.getDefaultKeyboardName(this));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryReporter.getInstance(this).activityStopped(this, MainWindow.class.getSimpleName());
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the layouts that onResume
		// inflates later; no content view is set here.
		setTheme(R.style.Theme_Aitype);
		super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the intro flag is restored; the screen itself is chosen again in onResume from
            // the live activation state.
            if (savedInstanceState.containsKey(SHOWN_INTRO)) {
                mHasShownIntro = savedInstanceState.getBoolean(SHOWN_INTRO);
            }
        }
	}

	/**
	 * The button shows only when the package name marks a theme or language pack. If a name
	 * matches both, the theme label wins because isThemePackage is tested first.
	 */
	private void handleGalleryButton() {
		Button button = (Button) findViewById(R.id.open__theme_gallery);
		if (isThemePackage() || isLanguagePackage()) {
			button.setVisibility(View.VISIBLE);
			if (isThemePackage()) {
				button.setText(R.string.open_theme_gallery);
			} else {
				if (isLanguagePackage()) {
					button.setText(R.string.open_language_selection);
				}
			}
		} else {
			button.setVisibility(View.GONE);
		}
	}
 
	/**
	 * Button click handler. It launches an explicit activity in another package and only logs a
	 * failure such as that package being absent. The activity finishes in every case, even when
	 * the package is neither kind.
	 */
	public void openThemeGallery(View v) {		 
		if(isThemePackage()) {
			try {
				Intent gallery = new Intent(Intent.ACTION_MAIN);
				gallery.setComponent(ComponentName
						.unflattenFromString("com.solrefen.android/com.solrefen.android.gallery.ThemeGalleryActivity"));
				startActivity(gallery);
			} catch (Exception e) {
				Log.e(TAG, "couldn't open theme gallery", e);
			}			
		}
		else if (isLanguagePackage()) {
			try {				
				Intent gallery = new Intent(Intent.ACTION_MAIN);
				gallery.setComponent(ComponentName
						.unflattenFromString("com.solrefen.android/com.solrefen.android.settings.ui.SettingsMain"));
				gallery.putExtra(SELECT_TAB, LANGUAGES);
				String pkg = getPackageName();				
				// The language code is the last dot-separated segment of the package name. For
				// example, "a.b.lang.de" gives "de", and getDisplayLanguage turns that into
				// "German" on an English device.
				String langPostfix =  pkg.substring(pkg.lastIndexOf(".")+1, pkg.length());
				Locale l = new Locale(langPostfix);
				String filter = l.getDisplayLanguage();
				gallery.putExtra(LANGUAGE_FILTER, filter);
				startActivity(gallery);
			} catch (Exception e) {
				Log.e(TAG, "couldn't open language selection", e);
			}			
		}		
		finish();
	}

	private boolean isLanguagePackage() {
		// The dots on both sides make only a whole "lang" segment match, so a name with "language"
		// elsewhere does not count.
		return getPackageName().contains(".lang.");
	}

	private boolean isThemePackage() {
		// Plain substring test: "theme" anywhere in the package name counts.
		return getPackageName().contains("theme");
	}

	/**
	 * Re-reads the activation state and redraws the wizard. Both buttons are disabled first, so
	 * after each call only the button that the current stage enables is active.
	 */
	protected void onStageChanged() {
        setupWizardContent();
        mButtonActivate.setEnabled(false);
        mButtonSetDefault.setEnabled(false);
        LayoutParams layoutParams = (LayoutParams)mMainViewAnimator.getLayoutParams();
        // Clears any anchor left by an earlier call before placing the animator below the step 1
        // header, its default position.
        removeRule(layoutParams, RelativeLayout.BELOW);
        layoutParams.addRule(RelativeLayout.BELOW, mStep1ProgressImage.getId());
        ActivationState installationState = ActivationVerifier.getActivationState(this);
        // The intro is shown once, before any step, in the not-enabled and not-default states. Its
        // OK button sets the flag and calls this method again, which then takes the step branch
        // below.
        if (!mHasShownIntro) {
            TextView aitypeInstalledText = (TextView) findViewById(R.id.textView1);
            TextView aitypeNeedsEnableText = (TextView) findViewById(R.id.wizard_needs_update_text);
            TextView aitypeNeedsEnableDetailsText = (TextView) findViewById(R.id.textView3);
            findViewById(R.id.generic_layout_logo_image).setVisibility(View.GONE);
            // During the intro the header images are hidden, so the animator is anchored below the
            // logo instead.
            removeRule(layoutParams,  RelativeLayout.BELOW);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.wizard_logo_image);

            Button aitypeNeedsEnableBtn = (Button)findViewById(R.id.wizard_needs_update_button);
            aitypeNeedsEnableBtn.setText(getResources().getString(R.string.button_ok));
            aitypeNeedsEnableBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mHasShownIntro = true;
                    onStageChanged();
                }});
            // In any other state the intro texts keep what the layout defines.
            if (installationState == ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED) {
                aitypeInstalledText.setText(getString(R.string.aitype_package_installed_text, getApplicationLabel(this)));
                aitypeNeedsEnableText.setText(getString(R.string.wizard_enable_aitype_intro, getApplicationLabel(this)));
                aitypeNeedsEnableDetailsText.setText(getString(R.string.wizard_enable_aitype_details, getApplicationLabel(this)));
            } else if  (installationState == ActivationState.ENABLED_BUT_NOT_DEFAULT) {
                aitypeInstalledText.setText(getString(R.string.aitype_package_installed_text, getApplicationLabel(this)));
                aitypeNeedsEnableText.setText(getString(R.string.set_as_default_keyboard_needed, getApplicationLabel(this)));
                aitypeNeedsEnableDetailsText.setText(getString(R.string.set_as_default_keyboard_click_on_button));
            }
            // All headers are hidden during the intro, and child 0 of the animator holds the intro
            // content.
            mStep1ProgressImage.setVisibility(View.GONE);
            mStep2ProgressImage.setVisibility(View.GONE);
            mStep3ProgressImage.setVisibility(View.GONE);
            mMainViewAnimator.setDisplayedChild(0);
            mCurrentStage = "INTRO";
        } else {
            // Step 1: only the activate button is enabled, and child 1 is shown.
            if (installationState == ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED) {
                mStep1ProgressImage.setVisibility(View.VISIBLE);
                mStep2ProgressImage.setVisibility(View.INVISIBLE);
                mStep3ProgressImage.setVisibility(View.INVISIBLE);
                mButtonActivate.setEnabled(true);
                mMainViewAnimator.setDisplayedChild(1);
                mCurrentStage = "NOT_ENABLED";
            } else if (installationState == ActivationState.ENABLED_BUT_NOT_DEFAULT) {
                mStep1ProgressImage.setVisibility(View.VISIBLE);
                mStep2ProgressImage.setVisibility(View.INVISIBLE);
                mStep3ProgressImage.setVisibility(View.INVISIBLE);
                // Step 2 keeps the step 1 header visible and fades in the step 2 header through
                // AnimationFactory.
                AnimationFactory.fadeIn(1000, 500, mStep2ProgressImage, 255);
                mMainViewAnimator.setDisplayedChild(2);
                mButtonSetDefault.setEnabled(true);
                mCurrentStage = "ENABLED_BUT_NOT_DEFAULT";
            } else {
                mStep1ProgressImage.setVisibility(View.INVISIBLE);
                mStep2ProgressImage.setVisibility(View.INVISIBLE);
                mStep3ProgressImage.setVisibility(View.VISIBLE);
                final FeatureSupport featureSupport = ActivationVerifier.checkIfSupportsPackage(this, R.integer.phone_partial_version_support, R.integer.phone_full_version_support,
                        R.integer.tablet_partial_version_support, R.integer.tablet_full_version_support);
                switch (featureSupport) {
                case FULL:
                    showIsActive();
                    break;
                case PARTIAL:
                case NONE:
                    showUpgradeNeeded();
                    break;
                default:
                    break;
                }
                // Forces a new layout pass and redraw after the animator's child and anchor have
                // changed.
                mMainViewAnimator.forceLayout();
                mMainViewAnimator.invalidate();
            }
        }
	}

    private void setupWizardContent() {
        // The wizard layout is inflated and its views looked up only once while it stays on screen.
        // Later calls only update the views already held.
        if (!mIsWizardSet) {
            setContentView(R.layout.activation_wizard_main_layout);
            // On devices where AppConfig reports Jelly Bean, the third instruction row of step 1
            // and its image are hidden.
            if (AppConfig.isJELLY_BEAN())
            {
                findViewById(R.id.wizard_step_1_txt_3).setVisibility(View.GONE);
                findViewById(R.id.wizard_step_1_img_3).setVisibility(View.GONE);
            }
            mMainViewAnimator = (ViewAnimator)findViewById(R.id.wizard_view_animator);

            mButtonActivate = (Button) findViewById(R.id.wizard_btn_enable_aitype_button);
            mButtonSetDefault = (Button) findViewById(R.id.wizard_btn_select_default_button);
            TextView text = (TextView) findViewById(R.id.wizard_step_1_txt_1);
            String applicationLabel = getApplicationLabel(this);
            text.setText(getString(R.string.wizard_txt_not_active_explanation, applicationLabel));
            TextView activeText = (TextView) findViewById(R.id.active_text_1);
            activeText.setText(getString(R.string.active_text_1, applicationLabel));
            Animation slideInFromTop = AnimationFactory.inFromTopAnimation(1400, new AnticipateOvershootInterpolator());

            activeText.setAnimation(slideInFromTop);
            Animation slideInFromRight = AnimationFactory.inFromRightAnimation(1000, new LinearInterpolator());
            findViewById(R.id.active_text_2).setAnimation(slideInFromRight);
            setActiveImage();
            handleGalleryButton();
            // The headers are looked up here because onStageChanged uses them right after this
            // method returns.
            mStep1ProgressImage = findViewById(R.id.wizard_header_image_1);
            mStep2ProgressImage = findViewById(R.id.wizard_header_image_2);
            mStep3ProgressImage = findViewById(R.id.wizard_header_image_3);

            mIsWizardSet = true;
        }
    }

    /**
     * Loads this package's own icon from the package manager. If the lookup throws
     * NameNotFoundException, the image keeps its layout drawable, and the bounce zoom animation is
     * attached either way.
     */
    private void setActiveImage() {
        ImageView activeImage = (ImageView) findViewById(R.id.active_image);
        try {
            activeImage.setImageDrawable(getPackageManager().getApplicationIcon(getPackageName()));
        } catch (NameNotFoundException e) {
            // Can't happen   
        }       
        Animation zoomIn = AnimationFactory.zoomInAnimation(1000, 1000, new BounceInterpolator());
        activeImage.setAnimation(zoomIn);
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only acts while the wizard layout is shown. Each time the window regains focus, for
		// example after the input method picker closes, it waits one second on the calling thread
		// and then re-reads the stage.
		if (mIsWizardSet) {
			if (hasFocus) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                onStageChanged();
			}
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling stops here so the handler no longer relaunches the wizard. The reminder is then
        // posted at once rather than after the 10 second delay.
        mHandler.cancelPollingImeSettings();
        showWizardNotification(this);
        // The final state is reported together with the last stage the user saw.
        FlurryReporter.getInstance(this).wizardDestroyed(this, MainWindow.class.getName(), ActivationVerifier.getActivationState(this).name(), mCurrentStage);
    }

    private void showWizardNotification(Context context) {
    	// Any reminder still queued is removed so this call is not followed by a second one from
    	// the handler. Then every notification of this app is cleared before a new one is chosen.
    	mHandler.removeMessages( MSG_NOTIFICATION );

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        
        String title = null;
        String text = null;
        ActivationState activationState = ActivationVerifier.getActivationState(this);
        // Enabled-and-default and not-found both return without posting, so no reminder remains in
        // those states.
        if (activationState != ActivationState.ENABLED_AND_SET_AS_DEFAULT) {
            if (activationState == ActivationState.ENABLED_BUT_NOT_DEFAULT) {
                title = getString(R.string.wizard_notification_not_default_title);
                text = getString(R.string.wizard_notification_not_default_text);
            } else if (activationState == ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED) {
                title = getString(R.string.wizard_notification_not_enabled_title);
                text = getString(R.string.wizard_notification_not_enabled_text);
            } else {
                //NOT_FOUND_ON_THE_DEVICE, do not show wizard notification
                return;
            }
            FlurryReporter.getInstance(this).reportWizardNotification(this, activationState.name(), mCurrentStage);
            // Tapping the notification reopens the wizard, reusing the existing instance. Request
            // code 0 with FLAG_UPDATE_CURRENT updates the same pending intent on every call.
            Intent notifyIntent = new Intent(Intent.ACTION_MAIN);
            notifyIntent.setClass(this.getApplicationContext(), MainWindow.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent contentIntent = PendingIntent
                    .getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder noti = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(
                            context.getApplicationInfo().icon).setAutoCancel(true).setOnlyAlertOnce(true)
                            .setTicker(title);
            Notification notification = noti.build();
            notification.setLatestEventInfo(context, title, text, contentIntent);
            // A fixed id of 0 means each reminder replaces the previous one.
            notificationManager.notify(0, notification);
        }
    }

	private void cancelAllNotifications() {
		try {
			// Any Throwable is ignored, so a failure here does not stop the lifecycle callbacks
			// that call this method.
			final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		} catch (final Throwable t) {
			// Ignore
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeMessages( MSG_NOTIFICATION );
		// Once fully set up, polling stops and reminders are cleared. Otherwise polling keeps
		// running while paused, since the user is in system settings, and a reminder is queued for
		// 10 s later; resuming within that time removes it.
		if (ActivationState.ENABLED_AND_SET_AS_DEFAULT == ActivationVerifier
				.getActivationState(this)) {
			mHandler.cancelPollingImeSettings();
			cancelAllNotifications();
		} else {
			mHandler.sendEmptyMessageDelayed(MSG_NOTIFICATION, 10000);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A resume removes both the queued reminder and any reminder already shown before the
		// screen is chosen.
		mHandler.removeMessages( MSG_NOTIFICATION );

		cancelAllNotifications();

		switch (ActivationVerifier.getActivationState(this)) {

		case ENABLED_AND_SET_AS_DEFAULT:
			showInstalledAndEnabled();
			break;

		case NOT_FOUND_ON_THE_DEVICE:
			showKeyboardNotInstalled();
			break;

		default:
		    // Both intermediate states go through the wizard.
		    onStageChanged();
            break;
		}
	}

	private void showInstalledAndEnabled() {
		// Replaces the content with the installed layout. Resetting mIsWizardSet makes the next
		// onStageChanged inflate the wizard and fetch its views again.
		setContentView(R.layout.main_window);
		mIsWizardSet = false;
		TextView activeText = (TextView) findViewById(R.id.active_text_1);
		activeText.setText(getString(R.string.active_text_1,
				getApplicationLabel(this)));
		setActiveImage();
		handleGalleryButton();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the intro flag before the superclass saves the view hierarchy state.
        outState.putBoolean(SHOWN_INTRO, mHasShownIntro);
        super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Finish button handler. It removes the queued reminder and clears shown ones, so leaving this
	 * way posts no reminder except the one onDestroy decides on.
	 */
	public void onWizardFinishedClicked(View v) {
		mHandler.removeMessages(MSG_NOTIFICATION);
		cancelAllNotifications();
		finish();
	}

	public void showBackPopup(final View view) {
		// On ICS and later it goes straight to the settings screen. Earlier versions first fade in
		// a popup and disable the activate button while it is shown.
		if (AppConfig.isICS()) {
			openKeyboardSelectionSettings(view);
		} else {
            mButtonActivate.setEnabled(false);
			final View popup = findViewById(R.id.wizard_back_btn_popup);
			AnimationFactory.fadeIn(0, 500, popup, 255);
		}
	}

	/**
	 * Hides the popup, opens the system input method settings and starts polling, which brings the
	 * wizard back once the IME is enabled.
	 */
	public void openKeyboardSelectionSettings(View view) {
		View backBut = findViewById(R.id.wizard_back_btn_popup);
		backBut.setVisibility(View.GONE);
		invokeLanguageAndInputSettings(this);
		mHandler.startPollingImeSettings();
	}


	/** Handles onClick event of Open input method selection menu button */
	public void openInputMethodSelectionMenu(View view) {
		// Any exception from showing the picker is reported through a modal error dialog instead
		// of being thrown.
		try {
			invokeInputMethodPicker();
		} catch (final Exception e) {
			showFatalDialog();
		}
	}

	/** Opens the language and input settings */
	public static void invokeLanguageAndInputSettings(
			final Context context) {
		// Static, so any Context can open the system input method settings screen.
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		context.startActivity(intent);
	}

	/**
	 * Shows the system input method picker. When it closes and this window regains focus,
	 * onWindowFocusChanged re-reads the stage.
	 */
	public void invokeInputMethodPicker() {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.showInputMethodPicker();
	}

	/**
	 * Sets fulltext as spannable text, then colors and bolds the first occurrence of subtext. For
	 * example, "Tap Enable now" with subtext "Enable" styles characters 4 to 10.
	 */
	private void setColor(TextView view, String fulltext, String subtext,
			int color, boolean setBold) {
		view.setText(fulltext, TextView.BufferType.SPANNABLE);
		Spannable str = (Spannable) view.getText();
		int i = fulltext.indexOf(subtext);
		str.setSpan(new ForegroundColorSpan(color), i,
				i + subtext.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), i,
				i + subtext.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * The user-visible label of the app that owns the context, used to fill the placeholders of
	 * most wizard strings.
	 */
	public static String getApplicationLabel(Context context) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager.getApplicationLabel(context.getApplicationInfo())
				.toString();
	}

	/**
	 * This activity's own application icon, shown in the error dialog.
	 */
	private Drawable getApplicationIcon(Context context) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager.getApplicationIcon(getApplicationInfo());
	}

	/**
	 * Not-installed screen. Resetting mIsWizardSet makes a later onStageChanged rebuild the wizard
	 * layout.
	 */
	private void showKeyboardNotInstalled() {
		setContentView(R.layout.generic_layout);
		mIsWizardSet = false;
		TextView aitypeInstalledText = (TextView) findViewById(R.id.textView1);
		aitypeInstalledText.setText(getString(
				R.string.aitype_package_installed_text,
				getApplicationLabel(this)));
		TextView aitypeNeedsInstallText = (TextView) findViewById(R.id.wizard_needs_update_text);
		aitypeNeedsInstallText.setText(getString(
				R.string.aitype_not_installed_text, getApplicationLabel(this)));
		TextView aitypeNeedsInstallDetailsText = (TextView) findViewById(R.id.textView3);
		aitypeNeedsInstallDetailsText
				.setText(getString(R.string.aitype_needs_install_text_solution));

		Button aitypeNeedsInstallBtn = (Button) findViewById(R.id.wizard_needs_update_button);
		aitypeNeedsInstallBtn.setText(getResources().getString(
				R.string.button_download_now));
		// The download button opens the store app page, then the same page on the web, and finally
		// shows a toast if both launches throw. The referrer decodes to
		// utm_source=<label>&utm_medium=activationWizard; for a label "Foo" it is sent as
		// "utm_source%3DFoo%26utm_medium%3DactivationWizard".
		aitypeNeedsInstallBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("market://details?id=com.solrefen.android&referrer=utm_source%3D"
									+ MainWindow
											.getApplicationLabel(v.getContext())
									+ "%26utm_medium%3DactivationWizard"));
					// NEW_TASK opens the store in its own task rather than on top of the wizard.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (Exception exception) {
					// if there is no market installed,
					// try launch it from browser
					try {

						// Launch market by browser URL
						final Intent intent = new Intent(Intent.ACTION_VIEW)
								.setData(Uri
										.parse("http://play.google.com/store/apps/details?id=com.solrefen.android&referrer=utm_source%3D"
												+ MainWindow
														.getApplicationLabel(v
																.getContext())
												+ "%26utm_medium%3DactivationWizard"));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(
								MainWindow.this,
								"Google play is not available, please try again.\n"
										+ "You can also download from the Google play web site.",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * The upgrade screen appears only when ActivationVerifier names an active package. Otherwise
	 * the current screen stays as it is.
	 */
	private void showUpgradeNeeded() {
		final String activeKeyboardPackage = ActivationVerifier
				.getActiveAItypePackage(this);
		if (activeKeyboardPackage != null) {
			setContentView(R.layout.generic_layout);
			mIsWizardSet = false;
			TextView aitypeInstalledText = (TextView) findViewById(R.id.textView1);
			aitypeInstalledText.setText(getString(
					R.string.aitype_package_installed_text,
					getApplicationLabel(this)));
			TextView aitypeNeedsUpdateText = (TextView) findViewById(R.id.wizard_needs_update_text);
			aitypeNeedsUpdateText.setText(getString(
					R.string.aitype_needs_update_text,
					getApplicationLabel(this)));
			TextView aitypeNeedsUpdateDetailsText = (TextView) findViewById(R.id.textView3);
			aitypeNeedsUpdateDetailsText
					.setText(getString(R.string.aitype_needs_update_text_solution));

			Button aitypeNeedsUpdateBtn = (Button) findViewById(R.id.wizard_needs_update_button);
			aitypeNeedsUpdateBtn.setText(getResources().getString(
					R.string.button_update_now));
			// The store links target the active package name returned above, using the same
			// fallback order as the download button.
			aitypeNeedsUpdateBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id="
										+ activeKeyboardPackage
										+ "&referrer=utm_source%3D"
										+ MainWindow.getApplicationLabel(v
												.getContext())
										+ "%26utm_medium%3DactivationWizard"));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception exception) {
						// if there is no market installed,
						// try launch it from browser
						try {

							// Launch market by browser URL
							final Intent intent = new Intent(Intent.ACTION_VIEW)
									.setData(Uri
											.parse("http://play.google.com/store/apps/details?id="
													+ activeKeyboardPackage
													+ "&referrer=utm_source%3D"
													+ MainWindow
															.getApplicationLabel(v
																	.getContext())
													+ "%26utm_medium%3DactivationWizard"));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (Exception e) {
							Toast.makeText(
									MainWindow.this,
									"Google play is not available, please try again.\n"
											+ "You can also download from the Google play web site.",
									Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
	}

	/**
	 * Child 3 is the finished screen, and only the step 3 header stays visible.
	 */
	private void showIsActive() {
		mMainViewAnimator.setDisplayedChild(3);
        mStep1ProgressImage.setVisibility(View.INVISIBLE);
        mStep2ProgressImage.setVisibility(View.INVISIBLE);
        mStep3ProgressImage.setVisibility(View.VISIBLE);
        mCurrentStage = "FINISHED";
	}

	/**
	 * Not cancelable, so only the OK button closes the dialog.
	 */
	private void showFatalDialog() {
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			/** {@inheritDoc} */
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		};
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setIcon(getApplicationIcon(this));
		builder.setMessage(R.string.error_openning_input_method_selection_message);
		builder.setTitle(R.string.error_openning_input_method_selection_title);
		builder.setPositiveButton(R.string.ok, onClickListener);

		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * From API 17, removeRule clears the verb. On older versions addRule with anchor 0 has the
	 * same effect, since 0 means no anchor: for example, BELOW is reset to 0.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void removeRule (LayoutParams layoutParams, int what) {
	    if (AppConfig.isJELLY_BEAN_MR1()) {
	        layoutParams.removeRule(what);
	    } else {
	        layoutParams.addRule(what, 0);
	    }   
	}


}
