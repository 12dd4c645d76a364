/*
 * Checks that UniqueIdUtil keeps one id per device. idWithMac clears the cached uniqueID field
 * through reflection, as a new process would start, sets the Wi-Fi MAC and asks again. The test
 * traces the MAC source, including Wi-Fi off and a different MAC. It then grants phone-state
 * permission and sets an IMEI, which the id and its type are taken from.
 */
package com.norratro.utils.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.norratro.service.ServiceEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UniqueIdUtilTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A new process: the id is looked up again. */
	private String idWithMac(String mac) throws Exception {
		java.lang.reflect.Field cached = UniqueIdUtil.class.getDeclaredField("uniqueID");
		cached.setAccessible(true);
		cached.set(null, null);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		return UniqueIdUtil.getUniqueID(app);
	}

	@Test
	public void deviceIdStaysTheSameAcrossProcesses() throws Exception {
		ServiceEndpoints.getInstance().setServerAndRegion(0, 2);
		// The id is the MAC without its colons, and the type is MACW:.
		assertEquals("AABBCCDDEEFF", idWithMac("AA:BB:CC:DD:EE:FF"));
		assertEquals("MACW:", UniqueIdUtil.getUniqueType(app));
		// Wi-Fi off: the first MAC, kept encrypted, is the id
		assertEquals("AABBCCDDEEFF", idWithMac(null));
		assertEquals("AABBCCDDEEFF", idWithMac("AA:BB:CC:DD:EE:FF"));
		// another MAC is not taken for this device
		assertEquals("", idWithMac("11:22:33:44:55:66"));

		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// The 15-digit device id comes back as its first 14 digits, and the IMEI now wins over the
		// kept MAC.
		assertEquals("35693803564380", idWithMac(null));
		assertEquals("IMEI:", UniqueIdUtil.getUniqueType(app));
	}
}
