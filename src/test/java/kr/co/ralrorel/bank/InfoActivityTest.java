/*
 * Checks that the info screen shows the app and pattern versions and closes on exit when the
 * phone-state permission is held. Without the permission, the screen is expected to start
 * PermissionActivity for a result under request code 7441 and then check the grant again when the
 * result comes back: it shows the versions if the permission is now granted and finishes if it is
 * still denied.
 */
package kr.co.ralrorel.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	private static void assertVersions(InfoActivity activity) {
		// The pattern version is the first line of the malware pattern that VGuard loads.
		assertEquals("앱 버전 : 1.0", ((TextView) activity.findViewById(R.id.txtAppVersion)).getText().toString());
		assertEquals("패턴 버전 : 2026.12.01", ((TextView) activity.findViewById(R.id.txtPatternVersion)).getText().toString());
	}

	@Test
	public void grantedShowsVersionsAndExitCloses() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
		assertVersions(activity);
		assertTrue(activity.findViewById(R.id.exit_button).performClick());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingPermissionAsksFirst() {
		InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7441, request.requestCode);
		assertEquals(PermissionActivity.class.getName(), request.intent.getComponent().getClassName());

		PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, request.intent).setup().get();
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
		// PermissionActivity finishes with RESULT_OK whatever the grant results say.
		permission.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(Activity.RESULT_OK, shadowOf(permission).getResultCode());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Blanked so that the next assert proves the result handler filled the texts in again.
		activity.appVersionText.setText("");
		activity.patternVersionText.setText("");
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertVersions(activity);
		assertFalse(activity.isFinishing());

		// Denied on return: RESULT_OK alone does not keep the screen open.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
	}
}
