/*
 * Posts a status bar notification with a custom layout. Four of its buttons start
 * SparkRemoteControlService with an "ACTION" extra of ch+, ch-, v- or v+, and the layout and the
 * notification itself open MainActivity. show keeps the manager in a static field so that cancel
 * can reach it later.
 */
package com.fenvofen.sm.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.fenvofen.sm.MainActivity;
import com.fenvofen.sm.R;
import com.fenvofen.sm.protocol.SparkRemoteControlService;

public class SparkNotification {
	private static NotificationManager nm;

	public static void show(Context ctx,NotificationManager notificationManager) {
		
		String ns = Context.NOTIFICATION_SERVICE;
		// The manager is taken from the application context and kept statically for cancel.
		nm=(NotificationManager)ctx.getApplicationContext().getSystemService(ns);
		
		//create Notification
		Notification notification = new Notification(R.drawable.app_launch_icon,
												"Mobile TV",
												System.currentTimeMillis());
		
		RemoteViews mRemoteViews_ch = new RemoteViews(ctx.getPackageName(),R.layout.statusbar_ch);
		
	
		//ch+
		Intent upIntent = new Intent(ctx,SparkRemoteControlService.class);
		upIntent.putExtra("ACTION","ch+");
		// Each button uses its own request code (1 to 4), so the four PendingIntents, whose
		// intents differ only in extras, stay distinct rather than matching one another.
		PendingIntent upPI = PendingIntent.getService(ctx,
                1,
                upIntent,
                1);
		mRemoteViews_ch.setOnClickPendingIntent(R.id.upBtn,upPI);
		
		
		//ch-
		Intent downIntent = new Intent(ctx,SparkRemoteControlService.class);
		downIntent.putExtra("ACTION","ch-");
		PendingIntent downPI = PendingIntent.getService(ctx,
                2,
                downIntent,
                2);
		mRemoteViews_ch.setOnClickPendingIntent(R.id.downBtn,downPI);
		
		
		//v-
		Intent volDownIntent = new Intent(ctx,SparkRemoteControlService.class);
		volDownIntent.putExtra("ACTION","v-");
		PendingIntent volDownPI = PendingIntent.getService(ctx,
                3,
                volDownIntent,
                3);
		mRemoteViews_ch.setOnClickPendingIntent(R.id.volDownBtn,volDownPI);
		
		
		//v+
		Intent volUpIntent = new Intent(ctx,SparkRemoteControlService.class);
		volUpIntent.putExtra("ACTION","v+");
		PendingIntent volUpPI = PendingIntent.getService(ctx,
                4,
                volUpIntent,
                4);
		mRemoteViews_ch.setOnClickPendingIntent(R.id.volUpBtn,volUpPI);
		
		
		//open the app
		Intent parentIntent = new Intent(ctx, MainActivity.class);
		PendingIntent parentPI = PendingIntent.getActivity(ctx, 0,parentIntent, 0);
		// Tapping the layout background opens the app with the same PendingIntent as the
		// notification's content intent.
		mRemoteViews_ch.setOnClickPendingIntent(R.id.statusbarLayout, parentPI);
		
		
		notification.contentIntent = parentPI;
		
		
		notification.contentView = mRemoteViews_ch;
		
		// Id 0 is fixed, so calling show again replaces the posted notification instead of adding
		// another.
		nm.notify(0,notification);

		
	}

	public static void cancel() {
		// cancel does nothing if show has never run; otherwise cancelAll removes all of this app's
		// notifications, not only id 0.
		if (nm != null) {
			nm.cancelAll();
		}
	}

}
