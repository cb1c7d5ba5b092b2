/*
 * Shows the calling bank app's side from start to end. It starts the check-up with a licence key
 * and a LIMIT_TIME of 30 minutes, waits for it to finish and prints the result code and every
 * result extra. It then grants the phone-state permission and prints the two version lines of the
 * info screen. It asserts nothing; its output is meant for reading.
 */
package kr.co.ralrorel.bank;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** The calling bank app's part: run by the README's start command, skipped by the plain test run. */
@RunWith(RobolectricTestRunner.class)
public class CallerExample {

	@Test
	public void checkThePhone() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		Intent request = new Intent(RuntimeEnvironment.getApplication(), AutoCheckupNonUI.class)
				.putExtra("LicenseKey", "BANK-LICENSE-0001")
				.putExtra("LIMIT_TIME", "30");
		ActivityController<AutoCheckupNonUI> controller = Robolectric.buildActivity(AutoCheckupNonUI.class, request);
		shadowOf(controller.get()).setCallingActivity(new ComponentName("com.example.bank", "com.example.bank.MainActivity"));
		Activity checkup = controller.setup().get();
		// Polls at most 100 times, 100 ms apart (about 10 seconds), idling the main looper each
		// round so that posted work can finish.
		for (int i = 0; i < 100 && !checkup.isFinishing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("result code: " + shadowOf(checkup).getResultCode());
		Intent result = shadowOf(checkup).getResultIntent();
		// The check-up can finish without a result intent or extras, so both are checked before
		// printing.
		if (result != null && result.getExtras() != null) {
			for (String key : result.getExtras().keySet()) {
				System.out.println(key + " = " + result.getExtras().get(key));
			}
		}

		// Granted first so the info screen shows versions instead of launching PermissionActivity.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity info = Robolectric.setupActivity(InfoActivity.class);
		System.out.println(((TextView) info.findViewById(R.id.txtAppVersion)).getText());
		System.out.println(((TextView) info.findViewById(R.id.txtPatternVersion)).getText());
	}
}
