package com.solrefen.installation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

/**
 * Tells how far the keyboard app is set up on this device, and whether its version supports this
 * pack.
 */
public class ActivationVerifier {

	/** The keyboard app that this pack belongs to. */
	private static final String KEYBOARD_PACKAGE = "com.solrefen.android";

	public enum ActivationState {
		NOT_FOUND_ON_THE_DEVICE, FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED, ENABLED_BUT_NOT_DEFAULT, ENABLED_AND_SET_AS_DEFAULT
	}

	public enum FeatureSupport {
		FULL, PARTIAL, NONE
	}

	public static ActivationState getActivationState(Context context) {
		if (getKeyboardPackageInfo(context) == null) {
			return ActivationState.NOT_FOUND_ON_THE_DEVICE;
		}
		final InputMethodInfo ime = getEnabledKeyboardIme(context);
		if (ime == null) {
			return ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED;
		}
		if (!ime.getId().equals(getDefaultKeyboardName(context))) {
			return ActivationState.ENABLED_BUT_NOT_DEFAULT;
		}
		return ActivationState.ENABLED_AND_SET_AS_DEFAULT;
	}

	public static boolean isThisImeEnabled(Context context) {
		return getEnabledKeyboardIme(context) != null;
	}

	/** The id of the default input method as the system stores it, or null. */
	public static String getDefaultKeyboardName(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
	}

	/** The package of the keyboard's enabled input method, or null when there is none. */
	public static String getActiveAItypePackage(Context context) {
		final InputMethodInfo ime = getEnabledKeyboardIme(context);
		return ime == null ? null : ime.getPackageName();
	}

	/**
	 * Each argument is the id of an integer resource holding the keyboard versionCode from which
	 * it supports this pack partly or fully. Large and xlarge screens use the tablet pair.
	 */
	public static FeatureSupport checkIfSupportsPackage(Context context,
			int phonePartialId, int phoneFullId, int tabletPartialId, int tabletFullId) {
		final PackageInfo keyboard = getKeyboardPackageInfo(context);
		if (keyboard == null) {
			return FeatureSupport.NONE;
		}
		final Resources resources = context.getResources();
		final boolean isTablet = (resources.getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		final int partial = resources.getInteger(isTablet ? tabletPartialId : phonePartialId);
		final int full = resources.getInteger(isTablet ? tabletFullId : phoneFullId);
		if (keyboard.versionCode >= full) {
			return FeatureSupport.FULL;
		}
		return keyboard.versionCode >= partial ? FeatureSupport.PARTIAL : FeatureSupport.NONE;
	}

	private static InputMethodInfo getEnabledKeyboardIme(Context context) {
		final InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		for (InputMethodInfo ime : imm.getEnabledInputMethodList()) {
			if (KEYBOARD_PACKAGE.equals(ime.getPackageName())) {
				return ime;
			}
		}
		return null;
	}

	private static PackageInfo getKeyboardPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(KEYBOARD_PACKAGE, 0);
		} catch (NameNotFoundException e) {
			return null;
		}
	}
}
