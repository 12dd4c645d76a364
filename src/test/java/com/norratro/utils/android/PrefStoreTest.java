/*
 * Checks PrefStore's password-encrypted preferences. A value reads back only with the password it
 * was saved under, the raw ggee_pref file never holds it in plain text, and a read that finds
 * nothing gives an empty string. The value saved with the extra name "alarm" is kept apart from
 * the main file, because clearAll leaves it in place.
 */
package com.norratro.utils.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefStoreTest {

	@Test
	public void readsBackOnlyWithTheSamePasswordAndFile() {
		Context c = RuntimeEnvironment.getApplication();
		PrefStore.putString(c, "local_lsik", "ryoma_app_store_session_key=k1", "pw-one");
		assertEquals("ryoma_app_store_session_key=k1", PrefStore.getEncryptedString(c, "local_lsik", "pw-one"));
		// stored encrypted, never as plain text
		String raw = String.valueOf(c.getSharedPreferences("ggee_pref", Context.MODE_PRIVATE).getAll());
		assertEquals(-1, raw.indexOf("k1"));
		assertEquals("", PrefStore.getString(c, "local_lsik", "pw-two"));
		assertEquals("", PrefStore.get(c, "absent", "pw-one"));

		PrefStore.save(c, "local_lsik", "other", "pw-one", "alarm");
		assertEquals("other", PrefStore.load(c, "local_lsik", "pw-one", "alarm"));
		PrefStore.clearAll(c);
		assertEquals("", PrefStore.getValue(c, "local_lsik", "pw-one"));
		assertEquals("other", PrefStore.load(c, "local_lsik", "pw-one", "alarm"));
	}
}
