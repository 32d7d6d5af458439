/*
 * Checks two storage paths under Robolectric: records saved by one AndroidData are read back by a
 * second instance opened with the same name, and readPropertyFile splits a fixed text into name
 * and value pairs.
 */
package com.lannolor.agave;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.lannolor.agave.system.AndroidData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidDataTest {

	@Test
	public void recordsSurviveANewInstance() {
		new AndroidData(RuntimeEnvironment.getApplication(), "store").save("1,2;3", 4);
		AndroidData data = new AndroidData(RuntimeEnvironment.getApplication(), "store");
		assertEquals("1,2;3", data.loadAsString(4));
		// A record number never saved reads back as an empty string, not null.
		assertEquals("", data.loadAsString(5));
	}

	/** A value keeps its colons, and a blank line is passed over. */
	@Test
	public void propertyFileKeepsWholeValues() {
		Main.context = RuntimeEnvironment.getApplication();
		// Any id opens the same text, so whichever id readPropertyFile resolves for its name does
		// not matter.
		Main.resources = new Resources(Main.context.getAssets(), null, null) {
			@Override
			public InputStream openRawResource(int id) {
				return new ByteArrayInputStream("Url: http://host:80/x\n\nVibration: on\n".getBytes());
			}
		};
		Hashtable properties = new Main() {
			protected void initialize() {}
		}.readPropertyFile("properties");
		assertEquals("http://host:80/x", properties.get("Url"));
		assertEquals("on", properties.get("Vibration"));
	}
}
