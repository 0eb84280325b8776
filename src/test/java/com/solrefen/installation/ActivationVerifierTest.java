/*
 * Checks ActivationVerifier against a simulated device that Keyboard prepares. getActivationState
 * should move up one state for each step, as the keyboard is installed, enabled and made default.
 * checkIfSupportsPackage should map the installed versionCode to FULL, PARTIAL or NONE using the
 * phone or tablet thresholds in integer resources.
 */
package com.solrefen.installation;

import static com.solrefen.installation.Keyboard.IME;
import static com.solrefen.installation.Keyboard.app;
import static com.solrefen.installation.Keyboard.enable;
import static com.solrefen.installation.Keyboard.install;
import static com.solrefen.installation.Keyboard.integer;
import static com.solrefen.installation.Keyboard.setDefault;
import static org.junit.Assert.assertEquals;

import android.view.inputmethod.InputMethodInfo;

import com.solrefen.installation.ActivationVerifier.ActivationState;
import com.solrefen.installation.ActivationVerifier.FeatureSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ActivationVerifierTest {

	/**
	 * An input method from another package: having it enabled or default must not count as this
	 * keyboard.
	 */
	private static final InputMethodInfo OTHER_IME = new InputMethodInfo("com.other", "com.other.Ime", "Other", null);

	@Test
	public void activationState_followsInstallEnableAndDefault_ofThisKeyboardOnly() {
		assertEquals(ActivationState.NOT_FOUND_ON_THE_DEVICE, ActivationVerifier.getActivationState(app()));
		install(400);
		// Only the other IME is enabled and default, so the keyboard is installed but still not
		// enabled.
		enable(OTHER_IME);
		setDefault(OTHER_IME.getId());
		assertEquals(ActivationState.FOUND_ON_THE_DEVICE_BUT_NOT_ENABLED, ActivationVerifier.getActivationState(app()));
		enable(OTHER_IME, IME);
		assertEquals(ActivationState.ENABLED_BUT_NOT_DEFAULT, ActivationVerifier.getActivationState(app()));
		setDefault(IME.getId());
		assertEquals(ActivationState.ENABLED_AND_SET_AS_DEFAULT, ActivationVerifier.getActivationState(app()));
	}

	/**
	 * Installs the keyboard at the given versionCode, then asks for support with the phone pair
	 * before the tablet pair, in the order the method takes them.
	 */
	private static FeatureSupport support(int versionCode) {
		install(versionCode);
		return ActivationVerifier.checkIfSupportsPackage(app(), R.integer.phone_partial_version_support,
				R.integer.phone_full_version_support, R.integer.tablet_partial_version_support,
				R.integer.tablet_full_version_support);
	}

	@Test
	public void phoneSupport_fullFromFullVersion_partialFromPartialVersion_elseNone() {
		int partial = integer(R.integer.phone_partial_version_support);
		int full = integer(R.integer.phone_full_version_support);
		assertEquals(FeatureSupport.FULL, support(full));
		assertEquals(FeatureSupport.PARTIAL, support(partial));
		// The thresholds are inclusive: one below the partial version is the highest versionCode
		// that still gets NONE.
		assertEquals(FeatureSupport.NONE, support(partial - 1));
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletSupport_usesTabletVersions() {
		// Under the large qualifier the tablet pair applies. One below the tablet full version is
		// expected to give PARTIAL, which needs the tablet partial version to be no higher.
		assertEquals(FeatureSupport.PARTIAL, support(integer(R.integer.tablet_full_version_support) - 1));
		assertEquals(FeatureSupport.NONE, support(integer(R.integer.tablet_partial_version_support) - 1));
	}
}
