/*
 * Broadcast receiver that posts a notification opening MainPage, unless the notification-enabled
 * setting is on. In that case it switches the setting off and posts nothing. ScreenEdgeSettings is
 * constructed with the context before its static flag is read or written. Any exception while
 * building or posting the notification is printed and swallowed.
 */
package com.telbevan.screenedgelighthemeapp.borderdraw;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.telbevan.screenedgelighthemeapp.MainPage;
import com.telbevan.screenedgelighthemeapp.R;

import java.util.Random;

public class DailyPopup extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent actionIntent) {
        // Constructed only for its side effects.
        new ScreenEdgeSettings(context);
        if (ScreenEdgeSettings.isNotificationEnabled()) {
            ScreenEdgeSettings.setNotificationEnabled(context, false);
        } else {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent intent = new Intent(context, MainPage.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings a running MainPage to the top by finishing the
                // activities above it, instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
                // refreshes its extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Notification channels exist only from API 26. Creating the "default" channel
                // again on each broadcast does not add a duplicate. WindowService registers the
                // same id under another name.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    String channelId = "default";
                    String channelDescription = "Channel description";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, "Channel name", importance);
                    notificationChannel.setDescription(channelDescription);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setContentTitle(context.getResources().getString(R.string.app_name));
                builder.setContentText("Using this amazing app you can set rainbow colors live wallpaper");
                // PRIORITY_HIGH takes the place of channel importance below API 26.
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setAutoCancel(true);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentIntent(pendingIntent);
                // A random id means each posted notification is usually kept separately rather
                // than replacing the previous one. setAutoCancel removes it when tapped.
                notificationManager.notify(new Random().nextInt(), builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
