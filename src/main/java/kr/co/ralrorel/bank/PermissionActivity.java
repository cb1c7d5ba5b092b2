package kr.co.ralrorel.bank;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

/**
 * Asks for the permission that BankUtil.hasPermissions checks and, once answered, finishes with
 * RESULT_OK; InfoActivity reads the grant itself.
 */
public class PermissionActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		setResult(RESULT_OK);
		finish();
	}
}
