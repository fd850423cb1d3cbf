/*
 * Runs scheduled jobs by checking the cached data on an AsyncTask and reporting the end of the job
 * through jobFinished in the upload callback. onStartJob returns true so the job stays open until
 * that callback. onStopJob cancels the task and asks for the job to be rescheduled.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.cm.base.infoc.upload.UploadCallback;
import com.cm.base.infoc.util.Log;

/** 执行jobschedule的服务 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {

    private JobScheduleTask jobTask;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.info("onStartJob");
        jobTask = new JobScheduleTask();
        // The single JobParameters passed here is read as jobParameters[0] in doInBackground and
        // the callback.
        jobTask.execute(jobParameters);
        return true; // true表示后台有线程继续执行任务
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.info("onStopJob");
        if (jobTask != null) {
            jobTask.cancel(true);
        }
        return true; // true表示下次触发时需要重新执行任务
    }

    final class JobScheduleTask extends AsyncTask<JobParameters, Void, Void> {

        @Override
        protected final Void doInBackground(final JobParameters... jobParameters) {
            final CacheManager cacheManager = CacheManager.getInstance();
            // If the cache was never set up, the job ends at once and asks to be rescheduled.
            if (cacheManager.cache == null) {
                Log.error("初始化失败，关闭jobschedule");
                jobFinished(jobParameters[0], true);
                return null;
            }

            Log.info("jobschedule事件检查缓存数据");
            cacheManager.checkCache(new UploadCallback() {

                @Override
                public final void onUploadFinished() {
                    /** 上报完成后 */
                    Log.info("jobschedule执行上报完成");
                    // On Android 7.0 (N) and later the job ends with reschedule requested and the
                    // cache manager is reset. Earlier versions end without a reschedule.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        jobFinished(jobParameters[0], true);
                        cacheManager.reset();
                        return;
                    }
                    jobFinished(jobParameters[0], false);
                }
            });
            return null;
        }
    }
}
