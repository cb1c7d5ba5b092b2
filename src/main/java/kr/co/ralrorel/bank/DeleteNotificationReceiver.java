/*
 * Broadcast receiver whose only job is to remove the app's notification through
 * BankUtil.deleteNotification when the matching delete broadcast arrives.
 */
package kr.co.ralrorel.bank;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeleteNotificationReceiver extends BroadcastReceiver {
	public DeleteNotificationReceiver() {
	}

	/**
	 * Acts only on the kr.co.ralrorel.bank.DeleteNotification action carrying
	 * NOTI="Delete_Notification"; any other broadcast is ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String notiAction = null;
		if (action.equals("kr.co.ralrorel.bank.DeleteNotification")) {
			notiAction = intent.getStringExtra("NOTI");
		}

		if(notiAction != null && notiAction.equals("Delete_Notification")) {
			BankUtil.deleteNotification(context);
		}
	}
}
