/*
 * Runs the realtime scan as a foreground service. onCreate publishes an ongoing notification
 * naming the saved caller package and registers a receiver for package-added broadcasts. When a
 * limit time is saved, it also schedules stopSelf on the main looper. Each added package goes
 * through BankUtil.isMaliciousPackage, and a hit posts a warning: tapping it opens FinishActivity,
 * and its action broadcasts a delete request to this app. onDestroy removes the timer, unregisters
 * the receiver and clears the static instance, so a service created later starts without
 * leftovers.
 */
package kr.co.ralrorel.bank;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Keeps the realtime scan running in the foreground: each newly added app is checked, and a
 * malicious one gets a warning notification that opens FinishActivity. With a saved LIMIT_TIME the
 * service stops itself after that many minutes.
 */
public class RealtimeScanningBindService extends Service {
	static final int FOREGROUND_NOTIFICATION_ID = 1;
	/**
	 * A separate id lets the warning be replaced or cancelled without touching the foreground
	 * notification.
	 */
	static final int WARNING_NOTIFICATION_ID = 2;
	private static final String CHANNEL_ID = "realtime_scan";

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no service object is alive.
	 */
	private static RealtimeScanningBindService instance;

	/**
	 * A plain Binder: binding keeps the service alive but exposes no methods.
	 */
	private final IBinder binder = new Binder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Held in a field so onDestroy can remove this same Runnable from the handler.
	 */
	private final Runnable limitTimeStop = new Runnable() {
		@Override
		public void run() {
			stopSelf();
		}
	};
	private final BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The data URI has the form "package:<name>", so its scheme-specific part is the bare
			// package name.
			String pkgName = intent.getData().getSchemeSpecificPart();
			if (BankUtil.isMaliciousPackage(context, pkgName)) {
				showWarning(pkgName);
			}
		}
	};

	public static RealtimeScanningBindService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Notification channels exist from API 26; below that, notificationBuilder uses the
		// builder without a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, "실시간 악성 앱 검사", NotificationManager.IMPORTANCE_DEFAULT));
		}
		startForeground(FOREGROUND_NOTIFICATION_ID, notificationBuilder()
				.setContentTitle("실시간 악성 앱 검사")
				.setContentText(BankUtil.getCallerPackage(this) + " 앱을 실시간 악성 앱 검사로 보호하고 있습니다.")
				.setOngoing(true)
				.build());

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Without the "package" data scheme the filter would not match package broadcasts, because
		// they carry a package: URI.
		filter.addDataScheme("package");
		registerReceiver(packageAddedReceiver, filter);

		String limitTime = BankUtil.getLimitTime(this);
		// Minutes become milliseconds: "30" gives 30 * 60 * 1000 = 1,800,000 ms.
		if (limitTime != null && !limitTime.equals("")) {
			handler.postDelayed(limitTimeStop, Long.parseLong(limitTime) * 60 * 1000);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Drops a pending stop so that a destroyed service never calls stopSelf later.
		handler.removeCallbacks(limitTimeStop);
		unregisterReceiver(packageAddedReceiver);
		instance = null;
		super.onDestroy();
	}

	/**
	 * Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT, so a later warning replaces
	 * the extras of an earlier one, and only the latest package name reaches FinishActivity.
	 */
	private void showWarning(String pkgName) {
		Intent stopIntent = new Intent(this, FinishActivity.class)
				.putExtra("VGUARD", "STOP_RUNAPP_SCAN")
				.putExtra("PKG", pkgName)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Scoped to this package so that only this app's receivers get the delete request;
		// RealtimeScanningTest shows that only NOTI "Delete_Notification" cancels the warning.
		Intent deleteIntent = new Intent("kr.co.ralrorel.bank.DeleteNotification")
				.setPackage(getPackageName())
				.putExtra("NOTI", "Delete_Notification");
		notificationManager().notify(WARNING_NOTIFICATION_ID, notificationBuilder()
				.setContentTitle("악성 앱 발견")
				.setContentText(pkgName + " 앱이 악성 앱으로 탐지되었습니다. 눌러서 검사를 종료합니다.")
				.setContentIntent(PendingIntent.getActivity(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT))
				.addAction(0, "알림 삭제", PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true)
				.build());
	}

	private Notification.Builder notificationBuilder() {
		// Shared by both notifications; on API 26 and above it picks the constructor that takes
		// the channel.
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		return builder.setSmallIcon(R.drawable.vguard_popup);
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
