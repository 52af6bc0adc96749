/*
 * Checks that SgpConfig returns the bundled app id until a saved value overrides it. It also
 * checks that resources are found by name, with null or 0 for unknown keys and names.
 */
package com.solrodex.sgp;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SgpConfigTest {

	@Test
	public void settingsComeFromFileSavedValuesAndResources() {
		SgpConfig config = SgpConfig.getInstance(RuntimeEnvironment.getApplication());
		assertEquals("sgpgame", config.getAppId());
		config.saveValue("APP_ID", "other");
		assertEquals("other", config.getAppId());
		assertNull(config.getValue("NO_SUCH_KEY"));
		// A file extension does not stop the lookup: "sgp_button.wav" finds R.raw.sgp_button.
		assertEquals(R.raw.sgp_button, config.getResourceId("sgp_button.wav", "raw"));
		assertEquals(0, config.getResourceId("no_such_sound", "raw"));
		assertNotNull(config.getDrawable("sgp_title"));
		assertNull(config.getDrawable("no_such_image"));
	}
}
