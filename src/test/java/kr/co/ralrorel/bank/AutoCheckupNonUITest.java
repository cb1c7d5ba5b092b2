/*
 * Drives the check-up activity under Robolectric the way a calling bank app would, then checks the
 * result intent on each path: no key, overlay permission missing, licence refused, rooted device,
 * newer server version, initialisation error, and the scan that follows a licence. Each test
 * starts with the SDK's static instance cleared by reflection and with AsyncTasks run inline, so
 * nothing carries over between tests and the licence task ends within start. Because checkLicense
 * refuses every key, the scan path is reached by calling LicenseCheckTask's methods directly.
 */
package kr.co.ralrorel.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import kr.co.sdk.vguard2.VGuard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class AutoCheckupNonUITest {

	@Before
	public void setUp() throws Exception {
		// The private static instance has no reset method, so reflection clears it; otherwise one
		// test's initialisation would leak into the next.
		Field instance = VGuard.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Makes AsyncTask work run on the calling thread, so the licence task is done by the time
		// start has idled the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static Intent checkup(String licenseKey) {
		return new Intent(RuntimeEnvironment.getApplication(), AutoCheckupNonUI.class).putExtra("LicenseKey", licenseKey);
	}

	/** Starts the check-up for a result as the bank app does and lets it run. */
	static AutoCheckupNonUI start(Intent intent, boolean overlayGranted) {
		ShadowSettings.setCanDrawOverlays(overlayGranted);
		ActivityController<AutoCheckupNonUI> controller = Robolectric.buildActivity(AutoCheckupNonUI.class, intent);
		// Gives the check-up a calling package; the refused-licence test expects that package in
		// VGuard.callerPackage.
		shadowOf(controller.get()).setCallingActivity(new ComponentName("com.bank.app", "com.bank.app.MainActivity"));
		controller.setup();
		// Runs anything posted to the main looper during setup, such as the task's onPostExecute.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * Result flags are "Y"/"N" strings and the count is text; error_code defaults to -1 here, so a
	 * missing extra fails the comparison.
	 */
	private static void assertResult(Activity activity, int errorCode, String virus, String count, String rooting) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(errorCode, result.getIntExtra("error_code", -1));
		assertEquals(virus, result.getStringExtra("virus_ck"));
		assertEquals(count, result.getStringExtra("virus_count"));
		assertEquals(rooting, result.getStringExtra("rooting_ck"));
	}

	@Test
	public void withoutLicenseKeyFinishesCanceled() {
		// A null key is expected to end the check-up canceled before anything runs.
		AutoCheckupNonUI activity = start(checkup(null), true);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void missingOverlayPermissionPromptsAndCancelFinishesWithoutResult() {
		// With overlays denied, a prompt is expected; its negative button finishes canceled and
		// never initialises the SDK.
		AutoCheckupNonUI activity = start(checkup("KEY-1"), false);
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertNull(VGuard.getInstance());
	}

	@Test
	public void licenceIsRefusedWithErrorCode4AndNoServiceStarts() {
		// checkLicense refuses KEY-1, so error_code 4 comes with clean flags and no realtime
		// service is started.
		AutoCheckupNonUI activity = start(checkup("KEY-1"), true);
		assertResult(activity, 4, "N", "0", "N");
		assertEquals("com.bank.app", VGuard.callerPackage);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void rootedDeviceReportsRooting() {
		// A test-keys build tag alone makes isRooted return true, whatever su files exist.
		ShadowBuild.setTags("test-keys");
		assertResult(start(checkup("KEY-1"), true), 0, "N", "0", "Y");
	}

	@Test
	public void newerServerVersionAsksForUpdate() throws Exception {
		// The check-up is expected to ask loopback port 8080 for /server/version.html; the body
		// "99" is meant to read as newer than the app.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/server/version.html", exchange -> {
			byte[] body = "99\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// UPDATEDIALOGDISABLE makes the check-up report NEEDUPDATE in the result instead of
			// showing a dialog.
			AutoCheckupNonUI reported = start(checkup("KEY-1").putExtra("UPDATEDIALOGDISABLE", true), true);
			assertResult(reported, 0, "N", "0", "N");
			assertTrue(shadowOf(reported).getResultIntent().getBooleanExtra("NEEDUPDATE", false));

			// Without that flag, the check-up shows the new-version dialog and stays open.
			AutoCheckupNonUI asked = start(checkup("KEY-1"), true);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(asked.getString(R.string.MSG_newversion), shadowOf(dialog).getTitle().toString());
			assertFalse(asked.isFinishing());
		} finally {
			// Stopping in finally frees port 8080 even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void initialisationErrorIsReported() {
		// With overlays denied, the check-up waits at the prompt, so initVGuard can be called by
		// hand; a null context makes VGuard.initialize throw from requireNonNull, and the test
		// expects error_code 1.
		AutoCheckupNonUI activity = start(checkup("KEY-1"), false);
		activity.initVGuard(null);
		assertResult(activity, 1, "N", "0", "N");
	}

	@Test
	public void scanBehindTheLicenceReportsMalwareOrStartsTheService() {
		PackageInfo malware = new PackageInfo();
		malware.packageName = "com.malware.sample";
		// The scan should find only this package, so the pattern must list it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(malware);
		AutoCheckupNonUI infected = start(checkup("KEY-1"), false);
		// Built by hand because checkLicense refuses every key; scanInstalledApps is the step a
		// valid licence leads to.
		LicenseCheckTask task = new LicenseCheckTask(infected, VGuard.RunMode.BackgroundNonUI);
		Intent scan = task.scanInstalledApps();
		assertEquals("com.malware.sample", scan.getStringExtra("list"));
		task.onPostExecute(scan);
		// One listed name gives virus_ck "Y" and virus_count "1".
		assertResult(infected, 0, "Y", "1", "N");

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.malware.sample");
		AutoCheckupNonUI clean = start(checkup("KEY-1"), false);
		task = new LicenseCheckTask(clean, VGuard.RunMode.BackgroundNonUI);
		// An empty list gives a clean result, and the check-up then starts and binds the realtime
		// service and saves the caller package for its notification.
		task.onPostExecute(task.scanInstalledApps());
		assertResult(clean, 0, "N", "0", "N");
		assertEquals(RealtimeScanningBindService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertTrue(VGuard.getInstance().isScanServiceBound(clean));
		assertEquals("com.bank.app", BankUtil.getCallerPackage(clean));
	}
}
