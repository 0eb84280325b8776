/*
 * Puts the simulated device into each stage of the keyboard's setup through Robolectric shadows.
 * install adds the package at a chosen versionCode, and enable replaces the whole list of enabled
 * input methods. setDefault writes an input method id to the secure setting that
 * ActivationVerifier reads.
 */
package com.solrefen.installation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Sets up the keyboard app on the simulated device, step by step, as the user would. */
final class Keyboard {

	static final String PACKAGE = "com.solrefen.android";
	/**
	 * Uses the package ActivationVerifier looks for, so enabling this IME counts as enabling the
	 * keyboard.
	 */
	static final InputMethodInfo IME = new InputMethodInfo(PACKAGE, PACKAGE + ".Ime", "Keyboard", null);

	static void install(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionCode = versionCode;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	static void enable(InputMethodInfo... imes) {
		shadowOf((InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE))
				.setEnabledInputMethodInfoList(Arrays.asList(imes));
	}

	static void setDefault(String imeId) {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, imeId);
	}

	static int integer(int id) {
		return app().getResources().getInteger(id);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
