package kr.co.ralrorel.bank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import java.util.ArrayList;

import kr.co.sdk.vguard2.VGuard;

/**
 * Checks VGuard.licenseKey. A refused licence ends the check-up with error_code 4; a valid one
 * scans the installed apps and hands the names found, comma-joined, to finishCheckWithResult as
 * the "list" extra.
 */
class LicenseCheckTask extends AsyncTask<ArrayList, Void, Intent> {
	private final Context context;
	private final VGuard.RunMode runMode;

	LicenseCheckTask(Context context, VGuard.RunMode runMode) {
		this.context = context;
		this.runMode = runMode;
	}

	@Override
	protected Intent doInBackground(ArrayList... params) {
		if (!VGuard.getInstance().checkLicense(VGuard.licenseKey)) {
			return null;
		}
		return scanInstalledApps();
	}

	Intent scanInstalledApps() {
		StringBuilder found = new StringBuilder();
		if (runMode == VGuard.RunMode.BackgroundNonUI) {
			for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
				if (BankUtil.isMaliciousPackage(context, info.packageName)) {
					found.append(found.length() == 0 ? "" : ",").append(info.packageName);
				}
			}
		}
		return new Intent().putExtra("list", found.toString());
	}

	@Override
	protected void onPostExecute(Intent scanResult) {
		AutoCheckupNonUI activity = (AutoCheckupNonUI) context;
		if (scanResult == null) {
			// Licence refused: request code 9 ends the check with the current errorCode.
			activity.errorCode = 4;
			activity.onActivityResult(9, Activity.RESULT_CANCELED, null);
		} else {
			activity.finishCheckWithResult(Activity.RESULT_OK, scanResult);
		}
	}
}
