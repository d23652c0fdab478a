/*
 * Posts and clears the app's status-bar notices through one instance per process, bound to the
 * application context. Every show method starts from builder(), which wraps a PendingIntent to
 * TabMainActivity carrying the notifier_to_flag that handleIntent reads. The three fixed ids let
 * each notice be replaced or cancelled on its own.
 */
package com.solletia.kuaiwan.components;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.TabMainActivity;

/**
 * 系统通知栏: the running downloads (id 1), the update notice (id 2) and the "still running"
 * notice shown while no screen is in front (id 3). A tap opens the main screen, on my games for
 * the downloads and on the upgrade list for the update notice.
 */
public class SystemNotifierManager {

	/**
	 * A notify call with an id already showing replaces that notice in place, so each id shows at
	 * most one notice.
	 */
	public static final int NOTIFY_DOWNLOAD = 1;
	public static final int NOTIFY_UPDATE = 2;
	public static final int NOTIFY_SERVICE = 3;

	/** Downloads running now; DownloaderByP2P counts them. */
	public static int downloadingAppCount = 0;

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static SystemNotifierManager instance;

	private final Context mContext;
	private final NotificationManager mManager;

	private SystemNotifierManager(Context context) {
		// Keeping only the application context means the singleton never holds on to the screen
		// that first asked for it.
		mContext = context.getApplicationContext();
		mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static synchronized SystemNotifierManager getInstance(Context context) {
		if (instance == null) {
			instance = new SystemNotifierManager(context);
		}
		return instance;
	}

	/** Shows the count of running downloads, or removes the notice when none runs. */
	public void updateDownloadNotification() {
		// A count of zero or below cancels the notice instead of showing "0".
		if (downloadingAppCount <= 0) {
			cancleNotification(NOTIFY_DOWNLOAD);
			return;
		}
		RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.layout_download_notifier);
		views.setImageViewResource(R.id.download_icon, R.drawable.icon);
		views.setTextViewText(R.id.download_name, mContext.getString(R.string.download_notification_desc));
		views.setTextViewText(R.id.download_info,
				mContext.getString(R.string.downloading_app_count, downloadingAppCount));
		// The notice is ongoing, so the user cannot swipe it away while downloads run.
		Notification notification = builder(117).setContent(views).setOngoing(true).getNotification();
		mManager.notify(NOTIFY_DOWNLOAD, notification);
	}

	/** Tells that the app goes on running (downloads included) while no screen is in front. */
	public void showServiceNotification() {
		Notification notification = builder(0)
				.setContentTitle(mContext.getString(R.string.app_name))
				.setContentText(mContext.getString(R.string.service_notification_desc))
				.setOngoing(true).getNotification();
		mManager.notify(NOTIFY_SERVICE, notification);
	}

	/** Tells how many installed games have a newer version; a tap opens the upgrade list. */
	public void showUpdateNotification(int count) {
		// With auto-cancel, the notice goes away once it is tapped.
		Notification notification = builder(118)
				.setSmallIcon(R.drawable.ic_update_notifier)
				.setContentTitle(mContext.getString(R.string.app_name))
				.setContentText(mContext.getString(R.string.update_notification_desc, count))
				.setAutoCancel(true).getNotification();
		mManager.notify(NOTIFY_UPDATE, notification);
	}

	public void cancleNotification(int id) {
		mManager.cancel(id);
	}

	/** A notification opening the main screen, with notifier_to_flag when it is not 0. */
	@SuppressWarnings("deprecation")
	private Notification.Builder builder(int notifierToFlag) {
		Intent intent = new Intent(mContext, TabMainActivity.class);
		// NEW_TASK is needed because the activity is started from a non-activity context.
		// SINGLE_TOP lets a running main screen receive the tap through onNewIntent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (notifierToFlag != 0) {
			intent.putExtra("notifier_to_flag", notifierToFlag);
		}
		// The flag also serves as the request code, so the PendingIntents for 0, 117 and 118 stay
		// separate. Under a single code, FLAG_UPDATE_CURRENT would let the last notice's extras
		// overwrite those of the others.
		PendingIntent pending = PendingIntent.getActivity(mContext, notifierToFlag, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(mContext).setSmallIcon(R.drawable.icon).setContentIntent(pending);
	}
}
