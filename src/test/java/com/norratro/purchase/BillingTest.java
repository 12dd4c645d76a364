package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.norratro.GgeeSdk;
import com.norratro.Purchase;
import com.norratro.PurchaseOnResultListener;
import com.norratro.purchase.googlev3.InAppBillingV3;
import com.norratro.purchase.googlev3.RecoveryListener;
import com.norratro.vividruntime.gg_1666.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Coins bought through Google Play in-app billing and Amazon In-App Purchasing, whose stand-ins
 * answer unpaid, as a game starts the charge through GgeeSdk.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest extends StoreTestBase {
	private static final int REQUEST = 4096;
	private volatile Integer result;

	private final PurchaseOnResultListener listener = new PurchaseOnResultListener() {
		@Override
		public void onResult(Purchase p, int code, String itemCode, String paymentId) {
			result = code;
		}
	};

	/** Installs the Play Store's billing service. */
	private static void installPlayBilling() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		InAppBillingService.reset();
		shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()),
				Robolectric.setupService(InAppBillingService.class).onBind(bind));
	}

	private <T extends Activity> T chargeCoins(Class<T> screen, int coinId) throws InterruptedException {
		Purchase p = new Purchase(token);
		p.setPurchaseOption("8");
		p.setCoinId(coinId);
		p.setResultListener(listener);
		GgeeSdk.getInstance().startCoinChargePurchaseActivityForResult(p, REQUEST);
		return opened(game, screen).get();
	}

	private void gameReceives(Activity screen) throws InterruptedException {
		until(screen::isFinishing);
		GgeeSdk.getInstance().onPurchaseActivityResult(REQUEST, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		until(() -> result != null);
	}

	private static void pressOkOn(Activity screen, int dialogId) throws InterruptedException {
		until(() -> shadowOf(screen).getLastShownDialogId() != null);
		assertEquals(Integer.valueOf(dialogId), shadowOf(screen).getLastShownDialogId());
		((AlertDialog) shadowOf(screen).getDialogById(dialogId)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void googlePlayPurchaseLeftUnpaidIsCancelled() throws Exception {
		installPlayBilling();
		InAppBillingV3Activity google = chargeCoins(InAppBillingV3Activity.class, 3);
		until(() -> shadowOf(google).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult play = shadowOf(google).getNextStartedActivityForResult();
		assertEquals("coin_100", play.intent.getStringExtra("sku"));
		shadowOf(google).receiveResult(play.intent, Activity.RESULT_CANCELED, InAppBillingService.takePurchaseResult());
		gameReceives(google);

		assertEquals(Integer.valueOf(PurchaseMain.RESULT_ERROR_CANCEL), result);
		assertEquals(0, server.getCoins(userNo));
	}

	@Test
	public void googlePlayMissingShowsTheErrorDialog() throws Exception {
		InAppBillingV3Activity google = chargeCoins(InAppBillingV3Activity.class, 3);
		pressOkOn(google, 1206);
		gameReceives(google);
		assertEquals(Integer.valueOf(-1), result);
	}

	@Test
	public void googleRecoveryWithNothingToRecoverReportsNothing() throws Exception {
		installPlayBilling();
		final String[] recovered = new String[1];
		Application app = RuntimeEnvironment.getApplication();
		InAppBillingV3.startRecoveryAsync(app, "1666", new RecoveryListener() {
			@Override
			public void onRecovered(String balance) {
				recovered[0] = balance;
			}
		});
		until(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
		assertNull(recovered[0]);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void amazonPurchaseLeftUnpaidShowsTheErrorDialog() throws Exception {
		GgeeSdk.createInstance(game, R.xml.ggee_config, game.getString(R.string.app_name), R.drawable.icon,
				"com.norratro.vividruntime.gg_1666.ExtensionAppEntry", GgeeSdk.SERVICE_ID_AMAZON);
		GgeeSdk.getInstance().setCurrentActivity(game);
		AmazonPurchaseActivity amazon = chargeCoins(AmazonPurchaseActivity.class, 3);
		pressOkOn(amazon, 1206);
		gameReceives(amazon);

		assertEquals(Integer.valueOf(-1), result);
		assertEquals(0, server.getCoins(userNo));
	}
}
