/*
 * Keeps a single periodic JobScheduler job (id 1268934) that, when a location permission is
 * granted, fetches the fused provider's last known location and completes through a background
 * AsyncTask. scheduleLocationJob cancels any pending job with that id and schedules a fresh one,
 * so it can be called repeatedly; onStartJob starts the asynchronous fetch and returns true, and
 * either the completion listener (on failure) or LocationAsyncTask (on success) calls jobFinished.
 * The locationTask field is shared between successive completions so that only the newest task is
 * left running.
 */
package com.velbevik.dao.services;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;

import java.lang.ref.WeakReference;

public class LocationJobService extends JobService {
    LocationAsyncTask locationTask;

    public static void scheduleLocationJob(Context context) {
        JobScheduler jobScheduler =  (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) { return; }
        boolean hasBeenScheduled = false;

        JobScheduler tm = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (tm != null) {
            // getPendingJob exists only from API 24, so older releases scan every pending job for
            // the id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (tm.getPendingJob(1268934) != null) {
                    hasBeenScheduled = true;
                }
            } else {
                for (JobInfo jobInfo : tm.getAllPendingJobs()) {
                    if (jobInfo.getId() == 1268934) {
                        hasBeenScheduled = true;
                        break;
                    }
                }
            }
        }

        if (hasBeenScheduled) { jobScheduler.cancel(1268934); }

        JobScheduler tm2 = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);

        if (tm2 != null) {
            int timeoutmillis=15;
            JobInfo.Builder builder = new JobInfo.Builder(1268934, new ComponentName(context, LocationJobService.class));

           // On API 24 and up the period is the platform minimum; earlier releases use 15 × 60000
           // = 900000 ms.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)  {
                builder.setPeriodic(JobInfo.getMinPeriodMillis());
            } else {
                builder.setPeriodic(timeoutmillis*60000);
            }
             // Battery-not-low is only available from API 26; on every release the job needs some
             // network but not charging.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setRequiresBatteryNotLow(true);
            }
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setRequiresCharging(false);
            tm2.schedule(builder.build());
        }
    }

    @Override
    public void onCreate() {
  
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        // Without fine or coarse permission the job ends at once: returning false tells the
        // scheduler no work is pending.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this
                , Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return  false;
        }
    
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());


        fusedLocationClient.getLastLocation()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Location location = task.getResult();
                        // only one location task runs at a time
                        if (locationTask != null && !locationTask.isCancelled()) {
                            locationTask.cancel(true);
                        }
                        locationTask = new LocationAsyncTask(params, this);
                        locationTask.execute(location);
                    } else {
                        // Runs only when the fetch fails, and asks the scheduler to
                        // reschedule.
                        jobFinished(params, true);
                    }
                });

        // True keeps the job open until jobFinished is called from the listener or the task.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the scheduler not to retry a run that the system stopped.
        return false;
    }

    static final class LocationAsyncTask extends AsyncTask<Location, Integer, Void> {

        /**
         * The weak reference lets the service be collected while the task is pending; if it has
         * been, doInBackground returns without calling jobFinished.
         */
        private final WeakReference<LocationJobService> serviceRef;
        private final JobParameters params;

        private LocationAsyncTask(JobParameters params, LocationJobService service) {
            super();
            this.serviceRef = new WeakReference<>(service);
            this.params = params;
        }

        @Override
        protected Void doInBackground(Location... args) {
            try {
                // A null last location still arrives as a one-element array, so it passes this
                // check.
                if (serviceRef == null || args == null || args.length <= 0) { return null; }
                LocationJobService service = serviceRef.get();
                if (service == null) { return null; }

                JobParameters params = this.params;
                service.getApplicationContext();
                AppSettings.getInstance();
                // False reports the run as complete without asking for a retry.
                service.jobFinished(params, false); 
            } catch (Exception ex) {
                AppUtils.logError(ex, false);
            }
            return null;
        }

    }
}
