/*
 * Runs as a scheduled job that launches ccMobileSyncService, and stops that service again if the
 * scheduler cancels the job before it ends.
 */
package com.jaldedor.ccmobile.services;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class NetworkSchedulerService extends JobService {

    private static final String LogTAG = "ccMobile";

    @Override
    public boolean onStartJob(JobParameters params) {
        // From Android O on, a service started while the app is in the background must use
        // startForegroundService, and that service then has to call startForeground soon after.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(getApplicationContext(), ccMobileSyncService.class));
        }
        else {
            startService(new Intent(getApplicationContext(), ccMobileSyncService.class));
        }

        // The job's work is done once the service is started, so false tells the scheduler the job
        // has finished.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LogTAG, "onStartCommand");
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        stopService(new Intent(getApplicationContext(), ccMobileSyncService.class));
        // Returning true asks the scheduler to retry the job later.
        return true;
    }

}
