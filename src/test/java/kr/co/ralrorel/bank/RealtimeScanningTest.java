/*
 * Exercises the realtime service and FinishActivity under Robolectric. The first test saves a
 * caller and a one-minute limit, creates the service, and then follows a clean install and a
 * malicious install. It goes on to the warning's tap intent, a delete broadcast with the wrong
 * NOTI and then with the right one, and the self-stop once the limit has passed. The second test
 * binds the service through the SDK and checks that FinishActivity stops the scan and unbinds it
 * only for a malicious package.
 */
package kr.co.ralrorel.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import kr.co.sdk.vguard2.VGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RealtimeScanningTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	private void addPackage(String pkgName) {
		// Package broadcasts carry a package: URI, and the service takes the name from its
		// scheme-specific part.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkgName)));
		// Delivers the broadcast to the registered receiver before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void serviceWarnsOfAddedMalwareAndStopsAfterLimitTime() throws Exception {
		// Saved before create, because the service's onCreate reads both values.
		BankUtil.saveCallerPackage(app, "com.bank.app");
		BankUtil.saveLimitTime(app, "1");
		RealtimeScanningBindService service = Robolectric.buildService(RealtimeScanningBindService.class).create().get();
		Notification foreground = shadowOf(service).getLastForegroundNotification();
		assertTrue(foreground.extras.getString(Notification.EXTRA_TEXT).contains("com.bank.app"));

		addPackage("com.clean.app");
		// A package missing from the pattern posts no warning.
		assertNull(notifications.getNotification(RealtimeScanningBindService.WARNING_NOTIFICATION_ID));

		addPackage("com.malware.sample");
		Notification warning = notifications.getNotification(RealtimeScanningBindService.WARNING_NOTIFICATION_ID);
		Intent tap = shadowOf(warning.contentIntent).getSavedIntent();
		assertEquals(FinishActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("STOP_RUNAPP_SCAN", tap.getStringExtra("VGUARD"));
		assertEquals("com.malware.sample", tap.getStringExtra("PKG"));

		// DeleteNotificationReceiver: another NOTI leaves the warning; the warning's own action deletes it.
		app.sendBroadcast(new Intent("kr.co.ralrorel.bank.DeleteNotification").setPackage(app.getPackageName()).putExtra("NOTI", "Other"));
		// Delivers the broadcast whose NOTI does not match; the warning must survive it.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(notifications.getNotification(RealtimeScanningBindService.WARNING_NOTIFICATION_ID));
		// Fires the warning's own action, whose intent carries NOTI "Delete_Notification".
		warning.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notifications.getNotification(RealtimeScanningBindService.WARNING_NOTIFICATION_ID));

		assertFalse(shadowOf(service).isStoppedBySelf());
		// Moving the looper clock one minute forward fires the delayed stop: a limit of "1" gives
		// 60,000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	private void stopRunningAppScan(String pkgName) {
		FinishActivity activity = Robolectric.buildActivity(FinishActivity.class,
				new Intent(app, FinishActivity.class).putExtra("VGUARD", "STOP_RUNAPP_SCAN").putExtra("PKG", pkgName)).create().get();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void finishActivityStopsTheScanOnlyForMalware() throws Exception {
		// scanStopped is static and BankUtil.stopRealtimeScan sets it, so it is reset before the
		// checks.
		VGuard.scanStopped = false;
		// The SDK instance must exist before bindScanService can be called on it.
		VGuard.initialize(app);
		Robolectric.buildService(RealtimeScanningBindService.class).create();
		VGuard.getInstance().bindScanService(app, RealtimeScanningBindService.class);

		stopRunningAppScan("com.clean.app");
		// A clean package leaves the flag, the service and the binding untouched.
		assertFalse(VGuard.scanStopped);
		assertNull(shadowOf(app).getNextStoppedService());
		assertTrue(VGuard.getInstance().isScanServiceBound(app));

		stopRunningAppScan("com.malware.sample");
		assertTrue(VGuard.scanStopped);
		// A malicious package raises the flag, stops the service and releases the SDK's binding,
		// leaving no connection behind.
		assertEquals(RealtimeScanningBindService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(VGuard.getInstance().isScanServiceBound(app));
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}
}
