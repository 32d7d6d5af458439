package com.lannolor.deathrace;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, which also loads the J2ME stand-ins (javax.microedition.lcdui and .io)
 * inside the Android sandbox. Robolectric leaves every javax class to the JVM's own loader, where
 * the stand-ins would link against a second, unshadowed copy of android.graphics.
 */
public class GameTestRunner extends RobolectricTestRunner {

	public GameTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The extra entry keeps this configuration from equalling, and sharing a sandbox with, the
		// default one.
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(
				super.createClassLoaderConfig(method)).doNotAcquireClass("javax.microedition.lcdui");
		// The builder's lists pass through unchanged; only shouldAcquire differs.
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
				b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
				b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				// The trailing dots match classes in these packages and their subpackages, but no
				// package whose name merely starts the same way. Acquired classes load inside the
				// sandbox and link to the shadowed android.graphics.
				return name.startsWith("javax.microedition.lcdui.") || name.startsWith("javax.microedition.io.")
						|| super.shouldAcquire(name);
			}
		};
	}
}
