/*
 * Schedules one wake-up alarm around each day's race leg and starts, resets or stops
 * TrackingService to match. setRaceAlarm cancels the pending alarm and then compares the current
 * time with the day's start and finish times. Before the start it sets an alarm for the start;
 * during the leg it sets one for the finish and starts or resets tracking; after the finish it
 * moves on to the next day. The alarm broadcast and the boot broadcast both reschedule through
 * setRaceAlarm, and the finish alarm also stops the service.
 */
package com.zalsano.joburg2c.broadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalsano.joburg2c.service.TrackingService;
import com.zalsano.joburg2c.util.Joberg2cHelper;
import com.zalsano.joburg2c.util.PreferencesHelper;

import java.util.Calendar;

public class RaceAlarmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Action set on every alarm intent; cancelRaceAlarm relies on it to match the pending alarm.
     */
    private static final String ACTION_RACE_ALARM = "com.zalsano.joburg2c.broadcastreceiver.ACTION_RACE_ALARM";
    private static final int RACE_BEFORE_LEG = 0; // Will start at leg start
    private static final int RACE_DURING_LEG = 1; // Will start alarm at leg finish
    private static final int RACE_AFTER_LEG = 2; // Will start next leg
    private static final int RACE_COMPLETED = 3;
    private static final String TAG = "RaceAlarmBroadcastReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");

        String action = intent.getAction();
        // The startTime extra tells which alarm fired: true for a leg start, and false or absent
        // for a leg finish.
        if (action.equals(ACTION_RACE_ALARM)) {
            Log.i(TAG, "ACTION_RACE_ALARM");
            Log.i(TAG, "Has startTime " + intent.hasExtra("startTime"));

            boolean startTime = intent.getBooleanExtra("startTime", false);
            Log.i(TAG, "startTime " + startTime);
            Intent serviceIntent = new Intent(context, TrackingService.class);
            if (startTime) {
                setRaceAlarm(context, Joberg2cHelper.getCurrentDay());
            } else {
                setRaceAlarm(context, Joberg2cHelper.getCurrentDay());
                // A finish alarm ends tracking; a start alarm leaves the service to setRaceAlarm,
                // which starts it once the leg is under way.
                context.stopService(serviceIntent);
            }
        }
        else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.i(TAG, "ACTION_BOOT_COMPLETED");
            // Alarms set through AlarmManager do not survive a reboot, so the schedule is rebuilt
            // at boot.
            setRaceAlarm(context, Joberg2cHelper.getCurrentDay());
        }
    }

    public static void setRaceAlarm(Context context, int day) {
        Log.i(TAG, "setRaceAlarm");

        // Cancelling first keeps at most one race alarm pending, even when this call sets none.
        cancelRaceAlarm(context);

        String trackingInterval = PreferencesHelper.getTrackingInterval(context);
        boolean riderLoggedIn = PreferencesHelper.riderLoggedIn(context);

        // The interval preference is compared only with Disabled, ignoring case. When tracking is
        // disabled or no rider is logged in, no alarm is set and the service is stopped.
        if (!trackingInterval.equalsIgnoreCase("Disabled") && riderLoggedIn) {
            long startTime = Joberg2cHelper.getRaceTime(day, true);
            long finishTime = Joberg2cHelper.getRaceTime(day, false);
            long currentTime = Calendar.getInstance().getTimeInMillis();

            int raceStatus = getRaceStatus(startTime, finishTime, currentTime);

            if (raceStatus == RACE_BEFORE_LEG) {
                Log.i(TAG, "RACE_BEFORE_LEG alarm set");
                // Set 'startTime' alarm
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent pi = getPendingIntent(context, true);
                // RTC_WAKEUP fires at the given wall-clock time in milliseconds and wakes the
                // device if it is asleep.
                am.set(AlarmManager.RTC_WAKEUP, startTime, pi);
            }
            else if (raceStatus == RACE_DURING_LEG) {
                Log.i(TAG, "RACE_DURING_LEG alarm set");
                // Set 'stopTime' alarm
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                PendingIntent pi = getPendingIntent(context, false);
                am.set(AlarmManager.RTC_WAKEUP, finishTime, pi);

                // Start service now
                Intent serviceIntent = new Intent(context, TrackingService.class);
                // A running service is sent a reset action instead of a second start.
                if (!TrackingService.tracking) {
                    Log.i(TAG, "Start service");
                    serviceIntent.setAction(TrackingService.SERVICE_START);
                    context.startService(serviceIntent);
                }
                else {
                    Log.i(TAG, "Reset service");
                    serviceIntent.setAction(TrackingService.SERVICE_RESET);
                    context.startService(serviceIntent);
                }
            }
            else if (raceStatus == RACE_AFTER_LEG) {
                Log.i(TAG, "RACE_AFTER_LEG");
                // Recurses one day at a time until it reaches a day whose leg is not yet over or a
                // day that reports both times negative.
                setRaceAlarm(context, day + 1);
            }
            else {
                Log.i(TAG, "RACE_COMPLETED");
            }
        }
        else {
            Log.i(TAG, "Alarm disabled. Service stopped.");
            Intent serviceIntent = new Intent(context, TrackingService.class);
            context.stopService(serviceIntent);
        }
    }

    public static void cancelRaceAlarm(Context context) {
        Log.i(TAG, "Cancel alarm");

        Intent intent = new Intent(context, RaceAlarmBroadcastReceiver.class);
        // Must match the intent used when setting the alarm
        intent.setAction(ACTION_RACE_ALARM);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Example with start 1000 and finish 5000: 500 is before the leg, 1000 counts as during the
     * leg because the start is inclusive, and 5000 is after because the finish is exclusive. Only
     * both times negative means completed; a single negative time falls through to the
     * comparisons.
     */
    public static int getRaceStatus(long startTime, long finishTime, long currentTime) {
        if ((startTime < 0) && (finishTime < 0)) {
            return RACE_COMPLETED;
        }
        else if (currentTime < startTime) {
            return RACE_BEFORE_LEG;
        } else if ((currentTime >= startTime) && (currentTime < finishTime)) {
            return RACE_DURING_LEG;
        } else {
            return RACE_AFTER_LEG;
        }
    }

    private static PendingIntent getPendingIntent(Context context, boolean startTime) {
        Intent intent = new Intent(context, RaceAlarmBroadcastReceiver.class);
        intent.setAction(ACTION_RACE_ALARM);
        intent.putExtra("startTime", startTime);

        // Request code 0 and the same action make every call refer to one PendingIntent, since
        // extras are ignored when matching. FLAG_UPDATE_CURRENT swaps in the new startTime extra,
        // so start and finish alarms replace each other.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
