/*
 * Covers SgpUtility's file helpers, which keep a separate file per key on internal and external
 * storage. It also covers the terminal-id and auth-code record, which is kept on both. The second
 * test traces how syncTermId, loadAuthInfo and the save methods copy that record between the two
 * storages.
 */
package com.solrodex.sgp;

import static com.solrodex.sgp.SgpUtility.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import com.solrodex.sgp.stub.SgpStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SgpStorageTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		SgpStart.prepareDevice(app, true, null);
	}

	@Test
	public void filesAreKeptApartByStorageAndModeAndNeedMountedStorage() throws Exception {
		assertNull(readFile(app, "k", false));
		assertEquals(0, saveFile(app, "k", false, "inner"));
		assertEquals(0, saveFile(app, "k", true, "outer"));
		assertEquals("inner", readFile(app, "k", false));
		assertEquals("outer", readFile(app, "k", true));
		// With STORAGE_MODE "1", the internal file written under mode 0 is not found, so the mode
		// decides where internal files live; switching back to mode 0 finds it again.
		SgpConfig.getInstance(app).saveValue("STORAGE_MODE", "1");
		assertNull(readFile(app, "k", false));
		SgpConfig.getInstance(app).saveValue("STORAGE_MODE", "0");
		assertEquals(0, deleteFile(app, "k", false));
		assertNull(readFile(app, "k", false));
		assertEquals("outer", readFile(app, "k", true));
		assertEquals(0, deleteFile(app, "k", true));
		assertNull(readFile(app, "k", true));

		// Once external storage is unmounted, even the internal-side calls throw IOException.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertThrows(IOException.class, () -> saveFile(app, "k", false, "x"));
		assertThrows(IOException.class, () -> readFile(app, "k", false));
	}

	@Test
	public void termIdAndAuthCodeAreKeptInStepBetweenStorages() throws Exception {
		assertNull(syncTermId(app));
		// No terminal id is stored yet, so saving an auth code throws.
		assertThrows(Exception.class, () -> saveAuthCode(app, "CODE1", "a@example.com"));
		// Only on external storage: copied to internal.
		saveFile(app, null, true, "EXT1\n");
		assertEquals("EXT1", syncTermId(app));
		assertEquals("EXT1\n", readFile(app, null, false));
		// A mismatch: external wins.
		saveFile(app, null, false, "INT2\n");
		assertEquals("EXT1", syncTermId(app));
		assertEquals("EXT1\n", readFile(app, null, false));
		// A broken internal id is repaired without writing a record that does not exist.
		saveFile(app, null, false, "T-9\n");
		// An id containing '-' is invalid: loadAuthInfo returns null, but it overwrites the
		// internal file with the external copy.
		assertNull(loadAuthInfo(app));
		assertEquals("EXT1\n", readFile(app, null, false));
		assertNull(loadAuthInfo(app));

		saveTermId(app, "T3");
		saveAuthCode(app, "CODE1", "a@example.com");
		saveAuthCode(app, "CODE2", "b@example.com");
		// The record is the terminal id line followed by one key=code, tab, mail line. The second
		// saveAuthCode replaced the first, and both storages hold the same text.
		String kept = "T3\ncom.solrodex.sgp=CODE2\tb@example.com\n";
		assertEquals(kept, readFile(app, null, false));
		assertEquals(kept, readFile(app, null, true));
		// Lost internally: loaded from external and restored.
		deleteFile(app, null, false);
		assertArrayEquals(new String[] {"CODE2", "b@example.com"}, loadAuthInfo(app));
		assertEquals(kept, readFile(app, null, false));

		// Rejected input throws before anything is written, as the unchanged external copy shows.
		assertThrows(IllegalArgumentException.class, () -> saveTermId(app, "T-4"));
		assertThrows(IllegalArgumentException.class, () -> saveAuthCode(app, "CODE 5", null));
		assertEquals(kept, readFile(app, null, true));
		saveAuthCode(app, "CODE6", null);
		// A null mail is kept and loaded back as an empty string.
		assertArrayEquals(new String[] {"CODE6", ""}, loadAuthInfo(app));
	}
}
