/*
 * Checks NetworkUtil.convertLocal under the ja qualifier. In asset URLs, %locale% becomes ja when
 * that localized file exists and en when it does not. A remote URL gets ja with no existence
 * check, and a URL without the marker is returned unchanged.
 */
package com.norratro.utils.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class NetworkUtilTest {

	@Test
	public void localePathFallsBackToEnglishOnlyForMissingAssets() {
		Context c = RuntimeEnvironment.getApplication();
		// jacket pages exist in Japanese, the ticket web view pages only in English
		assertEquals("file:///android_asset/ggee/jacket/ja/view/error_social.html",
				NetworkUtil.convertLocal(c, "file:///android_asset/ggee/jacket/%locale%/view/error_social.html"));
		assertEquals("file:///android_asset/ggee/webview/en/view/error.html",
				NetworkUtil.convertLocal(c, "file:///android_asset/ggee/webview/%locale%/view/error.html"));
		assertEquals("https://h.example/ja/top.html", NetworkUtil.convertLocal(c, "https://h.example/%locale%/top.html"));
		assertEquals("file:///android_asset/a.html", NetworkUtil.convertLocal(c, "file:///android_asset/a.html"));
	}
}
