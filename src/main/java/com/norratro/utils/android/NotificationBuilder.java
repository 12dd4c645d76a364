/*
 * Creates status-bar notifications from one shared builder: plain ones titled with the app label,
 * and banner ones with their own title and an optional big picture fetched from a URL. build,
 * buildNotification and create are the same method under three names. Only the built Notification
 * is returned; posting it is left to the caller.
 */
package com.norratro.utils.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.norratro.utils.service.ImageDownloader;

/**
 * 通知作成ユーティリティ
 * The icon is the drawable "ggee_icon" and the title the app's label; a tap runs the given
 * intent and clears the notification.
 */
public final class NotificationBuilder {

	private NotificationBuilder() {
	}

	/**
	 * @param id the notification id (only logged; the caller posts with it)
	 */
	public static Notification build(Context context, int id, String text, long when, PendingIntent intent) {
		RuntimeLog.d("NotificationBuilder id:" + id);
		// loadLabel gives the manifest label as the launcher shows it, converted to a String for
		// the title.
		return base(context, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(), text, when, intent)
				.build();
	}

	public static Notification buildNotification(Context context, int id, String text, long when, PendingIntent intent) {
		return build(context, id, text, when, intent);
	}

	public static Notification create(Context context, int id, String text, long when, PendingIntent intent) {
		return build(context, id, text, when, intent);
	}

	/**
	 * A notification with its own title whose expanded form shows the banner image downloaded
	 * from bannerUrl; without an image it is a plain text notification.
	 *
	 * @param otherApp true when the banner belongs to another app (only logged)
	 */
	public static Notification buildBannerNotification(Context context, int id, String title, String text,
			String bannerUrl, long when, boolean otherApp, PendingIntent intent) {
		RuntimeLog.d("buildBannerNotification id:" + id + " otherApp:" + otherApp);
		NotificationCompat.Builder builder = base(context, title, text, when, intent);
		Bitmap banner = null;
		if (bannerUrl != null && bannerUrl.length() > 0) {
			// The image is fetched inside this call. Null data leaves banner null, and so do bytes
			// that BitmapFactory cannot decode, since it then returns null.
			byte[] data = ImageDownloader.getImageData(bannerUrl);
			if (data != null) {
				banner = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
		if (banner != null) {
			// In the expanded view the summary line sits under the picture; here it repeats the
			// collapsed text.
			builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(banner).setSummaryText(text));
		}
		return builder.build();
	}

	private static NotificationCompat.Builder base(Context context, String title, String text, long when, PendingIntent intent) {
		// Because the icon is looked up by name, the app only has to define a drawable with that
		// name. Without one, getIdentifier returns 0 and the app's own icon is used.
		int icon = context.getResources().getIdentifier("ggee_icon", "drawable", context.getPackageName());
		// The ticker repeats the text, and setAutoCancel removes the notification once its content
		// intent is tapped.
		return new NotificationCompat.Builder(context)
				.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(text)
				.setWhen(when)
				.setContentIntent(intent)
				.setAutoCancel(true);
	}
}
