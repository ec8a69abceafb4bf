/*
 * Checks the daily reminder end to end. Enabling notifications schedules a daily RTC_WAKEUP alarm
 * at 09:00 whose PendingIntent targets DailyPopup. The receiver is then run by hand twice: the
 * first run posts nothing and leaves isNotificationEnabled false, and only the second run posts a
 * notification that opens MainPage. Both runs share state through ScreenEdgeSettings, so their
 * order matters.
 */
package com.telbevan.screenedgelighthemeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telbevan.screenedgelighthemeapp.borderdraw.DailyPopup;
import com.telbevan.screenedgelighthemeapp.borderdraw.ScreenEdgeSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** Job 17: the daily reminder, skipped once when the app was opened since the last one. */
@RunWith(RobolectricTestRunner.class)
public class DailyPopupTest {
    @Test
    public void reminderIsScheduledAtNineAndSkippedOnceAfterTheAppWasOpened() {
        Application app = RuntimeEnvironment.getApplication();
        // Constructed only for its effect on the static settings used below; the instance itself
        // is never kept.
        new ScreenEdgeSettings(app);
        ScreenEdgeSettings.setNotificationEnabled(app, true);
        // The alarm read here exists only because setNotificationEnabled(app, true) scheduled it
        // on the line above.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The trigger time is read in the default time zone, and only hour and minute are checked,
        // so any trigger date passes.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(DailyPopup.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent fire = new Intent(app, DailyPopup.class);
        // The first delivery is swallowed: no notification is posted and the enabled flag ends up
        // false.
        new DailyPopup().onReceive(app, fire);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(false, ScreenEdgeSettings.isNotificationEnabled());

        // The same intent delivered again now posts exactly one notification.
        new DailyPopup().onReceive(app, fire);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(MainPage.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
