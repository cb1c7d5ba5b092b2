/*
 * Keeps the caller package and limit time in the private "bank_security" preferences, initialises
 * the scan SDK on first need for package checks and the pattern version, and wraps the app version
 * lookup, the phone-state permission check, stopping the realtime service and cancelling its
 * warning. The realtime service reads the caller package for its foreground text and the limit
 * time for its self-stop in onCreate, so both must be saved before that service is created.
 */
package kr.co.ralrorel.bank;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import kr.co.sdk.vguard2.VGuard;

/**
 * Settings and helpers shared by the check-up, the realtime service and the screens.
 */
public class BankUtil {
	/**
	 * Package-wide flags that initSettings puts back to false.
	 */
	static boolean updateDialogDisabled = false;
	static boolean logoDisabled = false;

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("bank_security", Context.MODE_PRIVATE);
	}

	public static void saveCallerPackage(Context context, String callerPackage) {
		preferences(context).edit().putString("callerPackage", callerPackage).apply();
	}

	static String getCallerPackage(Context context) {
		// Falls back to "UnknownPackage" when no caller was saved, and that text then appears in
		// the service's foreground notification.
		return preferences(context).getString("callerPackage", "UnknownPackage");
	}

	public static void saveLimitTime(Context context, String limitTime) {
		preferences(context).edit().putString("limitTime", limitTime).apply();
	}

	static String getLimitTime(Context context) {
		// Null when never saved, and then the service schedules no self-stop.
		return preferences(context).getString("limitTime", null);
	}

	public static void initSettings() {
		updateDialogDisabled = false;
		logoDisabled = false;
	}

	public static void stopRealtimeScan(Context context) {
		// The SDK-wide stop flag is raised whether or not the service is running, because
		// stopService on a stopped service does nothing.
		VGuard.scanStopped = true;
		context.stopService(new Intent(context, RealtimeScanningBindService.class));
	}

	/** The SDK instance, initialised here when no check-up has done it yet. */
	private static VGuard vGuard(Context context) {
		// Any initialisation failure, such as a missing pattern resource, is rethrown unchecked,
		// so isMaliciousPackage and getPatternVersion need no checked handling.
		if (VGuard.getInstance() == null) {
			try {
				VGuard.initialize(context);
			} catch (Exception e) {
				throw new IllegalStateException("V-Guard initialisation failed", e);
			}
		}
		return VGuard.getInstance();
	}

	public static boolean isMaliciousPackage(Context context, String packageName) {
		return vGuard(context).isMalicious(packageName);
	}

	public static String getPatternVersion(Context context) {
		return vGuard(context).getPatternVersion();
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Looks up this app's own package, and a NameNotFoundException comes out as
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public static boolean hasPermissions(Context context) {
		return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Cancels only the warning (id 2), never the foreground notification (id 1).
	 */
	public static void deleteNotification(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(RealtimeScanningBindService.WARNING_NOTIFICATION_ID);
	}
}
