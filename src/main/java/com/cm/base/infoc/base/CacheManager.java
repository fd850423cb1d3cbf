/*
 * Buffers report strings in a private SQLite table and uploads them later by HTTP POST. A
 * MessageQueue consumer inserts each report into the report table of infoc.db. init opens that
 * database, stores the upload URL and schedules a periodic job. checkCache walks the table in
 * rowid order, posting each row and deleting it on a 200 answer. The database field is null until
 * init runs and is shared by the consumer thread, the upload pass and package code.
 */
package com.cm.base.infoc.base;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cm.base.infoc.upload.UploadCallback;
import com.cm.base.infoc.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 缓存上报数据，由jobschedule上传 */
public final class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Volatile so the consumer thread and the upload job see the database once init has set it.
     */
    volatile SQLiteDatabase cache = null;
    private volatile String url;
    public final MessageQueue<String> queue;

    private CacheManager() {
        final MessageQueue.ConsumerHolder<String> holder = new MessageQueue.ConsumerHolder<String>();
        holder.consumer = new MessageQueue.Consumer<String>() {

            @Override
            public final void accept(final String report) {
                // Read once into a local so the null check and the insert use the same database.
                final SQLiteDatabase db = cache;
                // Reports that arrive before init are logged and dropped, not kept for later.
                if (db == null) {
                    Log.error("未初始化，丢弃数据");
                    return;
                }
                db.execSQL("INSERT INTO report (data) VALUES (?)", new Object[] {report});
            }
        };
        queue = new MessageQueue<String>(holder);
    }

    public final void init(final Context context, final String url) {
        final SQLiteDatabase db = context.openOrCreateDatabase("infoc.db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS lets init run again on an existing file; rows left from earlier runs stay
        // for later uploads.
        db.execSQL("CREATE TABLE IF NOT EXISTS report (data TEXT)");
        this.url = url;
        // url is written before the volatile cache, so a thread that reads a non-null cache also
        // sees this url.
        cache = db;
        final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 1 is fixed, so a second init replaces the earlier job; the period is 15*60*1000 =
        // 900000 ms.
        scheduler.schedule(new JobInfo.Builder(1, new ComponentName(context, MyJobService.class))
                .setPeriodic(15 * 60 * 1000).build());
    }

    /** 按顺序上传缓存，成功的删除，遇到IO错误停止，剩下的等下次 */
    final void checkCache(final UploadCallback callback) {
        // Rowid of the row just handled; each query asks only for rowids above it, so a row that
        // got no 200 stays but is skipped for the rest of this pass.
        long last = 0;
        Cursor cursor;
        try {
            // One row per query lets the cursor close before the network call, and rows inserted
            // meanwhile with higher rowids are reached in the same pass.
            while ((cursor = cache.rawQuery("SELECT rowid, data FROM report WHERE rowid > ? ORDER BY rowid LIMIT 1",
                    new String[] {String.valueOf(last)})).moveToFirst()) {
                last = cursor.getLong(0);
                final String report = cursor.getString(1);
                cursor.close();
                final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                final OutputStream out = conn.getOutputStream();
                out.write(report.getBytes("UTF-8"));
                out.close();
                // Only a 200 deletes the row; any other status leaves it for a later job.
                if (conn.getResponseCode() == 200) {
                    cache.execSQL("DELETE FROM report WHERE rowid = ?", new Object[] {last});
                }
                conn.disconnect();
            }
            // Closes the last cursor, the one whose moveToFirst found no row.
            cursor.close();
        } catch (final IOException e) {
            // An IOException ends the pass; the current row and all later ones stay in the table.
            Log.error("上报失败: " + e);
        }
        // Reached after a full pass or an IOException, but not when any other exception escapes.
        callback.onUploadFinished();
    }

    final void reset() {
        // Reads and interrupts the consumer thread while holding the lock on queue.pending; a null
        // thread is left alone.
        synchronized (queue.pending) {
            if (queue.consumerThread != null) {
                queue.consumerThread.interrupt();
            }
        }
    }
}
