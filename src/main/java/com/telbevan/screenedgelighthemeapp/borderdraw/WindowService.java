/*
 * Foreground service that shows LivePreview on a full-screen transparent overlay above other apps.
 * onCreate measures the real display, inflates the overlay, starts the preview on its SurfaceView
 * and adds the view to the WindowManager. onStartCommand posts an ongoing notification and enters
 * the foreground. onDestroy stops the preview, removes the overlay and cancels the notification by
 * the same id, 1122.
 */
package com.telbevan.screenedgelighthemeapp.borderdraw;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.telbevan.screenedgelighthemeapp.LedBorderPage;
import com.telbevan.screenedgelighthemeapp.R;

public class WindowService extends Service {

    LivePreview livePreview;
    SurfaceView surfaceView;
    View overlayView;
    WindowManager windowManager;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Constructed only for its side effects.
        new ScreenEdgeSettings(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Point point = new Point();
        if (this.windowManager != null) {
            Display defaultDisplay = this.windowManager.getDefaultDisplay();
            if (defaultDisplay != null) {
                // getRealSize includes the status and navigation bars, so the overlay covers the
                // whole screen. If either lookup returns null, point stays 0 by 0 and the overlay
                // gets zero size.
                defaultDisplay.getRealSize(point);
            }
        }
        overlayView = LayoutInflater.from(this).inflate(R.layout.item_over, null);
        surfaceView = overlayView.findViewById(R.id.surfaceView);
        // Placing the surface above its window and giving it a transparent format lets only what
        // LivePreview draws show over the apps below.
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        livePreview = new LivePreview(this, surfaceView);
        livePreview.hideBackground = true;
        livePreview.initDisplay();
        livePreview.start();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = point.x;
        layoutParams.height = point.y;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        // TYPE_APPLICATION_OVERLAY is required from API 26, and older releases use the system
        // overlay type. Both need the draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        // Because the window is neither focusable nor touchable, keys and touches pass through to
        // the apps underneath. The layout flags let the window extend over the screen decorations
        // instead of being inset.
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        windowManager.addView(overlayView, layoutParams);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        livePreview.stop();
        windowManager.removeView(overlayView);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1122);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Constructed only for its side effects.
        new ScreenEdgeSettings(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel "default" is shared with the daily popup. Creating it again updates its name and
        // description rather than adding a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "default";
            String channelName = "Screen Border";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setDescription(getString(R.string.app_name));
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Intent launchIntent = new Intent(this, LedBorderPage.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        builder.setColor(getResources().getColor(R.color.colorPrimary));
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText("Service is running");
        builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setShowWhen(false);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        // If the service was started with startForegroundService, this call must come within a few
        // seconds or the system stops the app. The ongoing flag keeps users from swiping the
        // notification away.
        startForeground(1122, builder.build());
        return Service.START_STICKY;
    }

}
