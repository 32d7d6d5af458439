package com.lannolor.agave;

import static org.junit.Assert.assertEquals;

import com.lannolor.agave.system.AndroidData;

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
		assertEquals("", data.loadAsString(5));
	}
}
