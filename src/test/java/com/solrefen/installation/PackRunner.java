package com.solrefen.installation;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/**
 * Runs a test class with the app under a pack's package name: the build makes one resource apk
 * for each of these test classes, named after it, with the manifest package renamed.
 */
public class PackRunner extends RobolectricTestRunner {

	public PackRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = new Properties();
		properties.putAll(super.getBuildSystemApiProperties());
		properties.setProperty("android_resource_apk",
				"target/" + getTestClass().getJavaClass().getSimpleName() + ".ap_");
		return properties;
	}
}
