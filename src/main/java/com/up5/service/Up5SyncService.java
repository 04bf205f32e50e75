/*
 * Keeps a repeating wakeup alarm that broadcasts to OnRepeatReceiver_ for as long as the service
 * exists. onCreate schedules it through startAlarm. onDestroy builds an equal PendingIntent from
 * the same receiver class and request code so that cancel removes that alarm, then hands
 * persistenceFacade.resetCommands to a worker thread. onBind returns null, so clients cannot bind
 * and the service runs only when started.
 */
package com.up5.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.up5.data.PersistenceFacade;
import com.up5.util.LogUtils;

import java.sql.Timestamp;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

@EService
public class Up5SyncService extends Service {

    public static final String TAG = LogUtils.makeLogTag(Up5SyncService.class.getSimpleName());

    /**
     * Repeat period in milliseconds for setRepeating: 20000 ms gives one broadcast every 20 s.
     */
    public static final int INTERVAL = 20000;
    /**
     * Delay in milliseconds before the first broadcast, added to the current elapsedRealtime.
     */
    public static final int FIRST_RUN = 5000;

    /**
     * Set only by startAlarm, so the null check in onDestroy skips cancelling when no alarm was
     * scheduled.
     */
    AlarmManager alarmManager;

    /**
     * The same request code and intent target are used in startAlarm and onDestroy, so cancel()
     * matches the PendingIntent that was scheduled.
     */
    int REQUEST_CODE = 11223344;

    @Bean
    protected PersistenceFacade persistenceFacade;

    @Override
    public void onCreate() {
        super.onCreate();
        startAlarm();
        LogUtils.LOGD(TAG, "onCreate(..)");
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.LOGD(TAG, "onBind(..)");
        return null;
    }

    @Override
    public void onDestroy() {
        if (alarmManager != null) {
            Intent intent = new Intent(this, OnRepeatReceiver_.class);
            PendingIntent sender = PendingIntent.getBroadcast(this, REQUEST_CODE, intent, 0);
            alarmManager.cancel(sender);
        }
        // @Background makes this call return at once; the facade call runs later on a worker
        // thread.
        resetCommands();
        LogUtils.LOGDT(TAG, "Service onDestroy(). Stop AlarmManager at " + new Timestamp(System.currentTimeMillis()).toString(), this);
    }

    @Background
    protected void resetCommands() {
        persistenceFacade.resetCommands();
    }

    private void startAlarm() {
        Intent intent = new Intent(this, OnRepeatReceiver_.class);
        PendingIntent sender = PendingIntent.getBroadcast(this, REQUEST_CODE, intent, 0);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Elapsed time counts from boot and includes sleep, and the wakeup type wakes the device.
        // For example, a service created at 100000 ms elapsed gets broadcasts at 105000, 125000,
        // 145000 and so on.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + FIRST_RUN, INTERVAL, sender);
        LogUtils.LOGDT(TAG, "AlarmManger started at " + new Timestamp(System.currentTimeMillis()).toString(), this);
    }

}
