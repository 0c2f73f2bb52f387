/*
 * Sets a reminder on a plan through the date and time dialog, then checks the stored date text and
 * the scheduled alarm. It fires the alarm by sending its pending intent, reads the notification
 * that results, and turns the reminder off again. A second test picks yesterday, once on the plan
 * list and once in the plan's detail screen, and expects the overdue toast and no alarm. pick
 * drives whichever date and time dialog is latest and returns the Calendar it chose. That Calendar
 * is compared with both the stored text and the alarm's trigger time. alarm finds a plan's alarm
 * by the "index" extra of its pending intent.
 */
package com.albetra.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.albetra.AppRun;
import com.albetra.R;
import com.albetra.SplashActivity;
import com.albetra.entity.FMShoppingPlanEntity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** An alarm reminder for a shopping plan: set, fired as a notification, cancelled; and one in the past. */
@RunWith(RobolectricTestRunner.class)
public class PlanReminderTest {

    @BeforeClass
    public static void startServer() {
        AppRun.startServer();
    }

    /** Picks the day that lies days from today at 09:05 in the open date and time dialog and sets it; the time picked. */
    private static Calendar pick(int days) {
        // The dialog must already be showing, so pick is called only after the clock was tapped
        // and frames ran.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Seconds and milliseconds are zeroed because the pickers carry only hour and minute; e.g.
        // pick(2) on a Monday at 14:30:12 gives Wednesday 09:05:00.000, and pick(-1) on 1 March
        // gives the last day of February.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, days);
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 5);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        ((DatePicker) dialog.findViewById(R.id.date)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
                when.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) dialog.findViewById(R.id.time)).setCurrentHour(9);
        ((TimePicker) dialog.findViewById(R.id.time)).setCurrentMinute(5);
        // Confirming lets the app read the pickers; the frames then run what the click posted,
        // such as a toast or a new dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Plans.frames(50);
        return when;
    }

    /** The alarm set for the plan, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(FMShoppingPlanEntity plan) {
        // Returns the first scheduled alarm whose pending intent carries the plan's id under
        // "index"; null once the app has cancelled it or never set it.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("index", -1) == plan.getId()) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void aReminderIsSetRingsAsANotificationAndIsCancelled() throws Exception {
        FMShoppingPlanActivity plans = Plans.open().get();
        FMShoppingPlanEntity plan = Plans.create(plans, "提醒清单");
        Plans.list(plans).getChildAt(0).findViewById(R.id.clock).performClick();
        Plans.frames(50);
        Calendar when = pick(2);
        // The date is stored as minute-precision text, so formatting the picked Calendar the same
        // way must match it exactly.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(when.getTime()), Plans.stored(plan.getId()).getDate());

        ShadowAlarmManager.ScheduledAlarm alarm = alarm(plan);
        // The trigger time must equal the picked moment to the millisecond, which is why pick
        // zeroes seconds and milliseconds.
        assertEquals(when.getTimeInMillis(), alarm.getTriggerAtMs());
        // Sending the operation does what the alarm would do when due, without moving the clock
        // two days ahead.
        alarm.operation.send();
        Plans.frames(50);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the plan's id, so each plan has its own.
        Notification notification = shadowOf(notifications).getNotification(plan.getId());
        assertTrue(shadowOf(notification).getContentText().toString().contains("提醒清单"));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

        // the clock again turns it off, for good: the store no longer holds it
        Plans.list(plans).getChildAt(0).findViewById(R.id.clock).performClick();
        Plans.frames(50);
        // Turning the reminder off cancels the alarm, clears the timer flag to 0 and leaves the
        // date null.
        assertNull(alarm(plan));
        FMShoppingPlanEntity stored = Plans.stored(plan.getId());
        assertEquals(0, stored.getIstimerAvailable());
        assertNull(stored.getDate());
    }

    @Test
    public void aReminderInThePastIsRefusedOnTheListAndInThePlan() {
        Plans.pauseFrames();
        FMShoppingPlanActivity plans = Robolectric.buildActivity(FMShoppingPlanActivity.class).setup().get();
        FMShoppingPlanEntity plan = Plans.create(plans, "过期清单");
        Plans.list(plans).getChildAt(0).findViewById(R.id.clock).performClick();
        Plans.frames(50);
        // The dialog is kept so the test can show that, after the refusal, a different dialog is
        // the latest.
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        pick(-1);
        assertEquals(plans.getString(R.string.overdue_time), Plans.toast());
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertNull(alarm(plan));

        Plans.list(plans).getChildAt(0).performClick();
        FMShoppingPlanDetailActivity detail = Plans.started(plans, FMShoppingPlanDetailActivity.class).get();
        detail.findViewById(R.id.time).performClick();
        Plans.frames(50);
        // Cleared so that toast() cannot return the list screen's overdue toast if the detail
        // screen shows none.
        ShadowToast.reset();
        pick(-1);
        assertEquals(detail.getString(R.string.overdue_time), Plans.toast());
        // A refused date in the detail screen leaves "" stored, unlike the null left when a
        // reminder is turned off.
        assertEquals("", Plans.stored(plan.getId()).getDate());
    }
}
