/*
 * Handles a VGUARD=STOP_RUNAPP_SCAN request naming a package in the PKG extra: if BankUtil judges
 * that package malicious, the realtime scan is stopped and the scan service unbound, and the
 * activity finishes in both cases. Any exception while checking also closes it.
 */
package kr.co.ralrorel.bank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.co.sdk.vguard2.VGuard;

public class FinishActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();

		try {
			String action = intent.getStringExtra("VGUARD");
			if(action != null && action.equals("STOP_RUNAPP_SCAN")) {
				String pkgName = intent.getStringExtra("PKG");
				boolean isVirus = BankUtil.isMaliciousPackage(this.getApplicationContext(), pkgName);
				if (isVirus) {
					BankUtil.stopRealtimeScan(this.getApplicationContext());
				 	// Unbinds only when both the service instance and the VGuard instance exist.
				 	if(RealtimeScanningBindService.getInstance() != null && VGuard.getInstance() != null) {
								VGuard.getInstance().unbindScanService(this.getApplicationContext());
					 }
					this.finish();
				} else {
					this.finish();
				}
			}
		} catch (Exception e) {
			this.finish();
		}
	}
}
