/*
 * Uploads one log file in the background. A start intent carrying a file path and date runs a
 * Single that flushes the log appender and builds the request on an io thread, sends it through
 * Retrofit, and handles the result on the main thread. Progress is kept in the static
 * uploadProgress field and announced with a bare "broadcast_upload_log_file" broadcast, which
 * carries an error_message extra on failure. Success and failure both cancel notification 9.
 */
package com.jalnevik.coincola.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.jalnevik.coincola.model.network.retrofit.ApiCallback;
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient;
import com.jalnevik.coincola.model.network.retrofit.request.UploadLogFileRequest;
import com.jalnevik.coincola.model.network.retrofit.response.Response;
import com.jalnevik.coincola.presenter.LogHelper;
import com.jalnevik.coincola.utils.BroadcastUtils;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import device.DeviceUtils;
import session.UserSession;

import okhttp3.RequestBody;

public class UploadLogService extends Service {

    public static final String EXTRA_LOG_FILE_PATH = "log_file_path";
    public static final String EXTRA_LOG_FILE_DATE = "log_file_date";
    /**
     * Upload percent shared across threads: -1 before the first upload or after a failure, 100
     * after success, and values in between from onUploadProgress.
     */
    public static volatile int uploadProgress = -1;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs inside Single.create on an io thread. The log appender is flushed before the request
     * with device id, username, date and file path is turned into a body; an exception here
     * reaches onError.
     */
    private static void prepareRequestBody(String date, String logFilePath, SingleEmitter<RequestBody> emitter) throws Exception {

        LogHelper.xlog.appenderFlush(true);
        UploadLogFileRequest request = new UploadLogFileRequest();
        request.uuid = DeviceUtils.getDeviceId();
        request.username = UserSession.getInstance().getUsername();
        request.date = date;
        request.log_file = logFilePath;

        emitter.onSuccess(request.buildRequestBody());
    }

    private void onUploadProgress(long progress, long total) {

        // Starting from -1, a call at 5% is broadcast because 5 minus -1 is 6, which is more than
        // 5; after that, nothing is sent until the upload reaches 11%.
        int currentProgress = (int)(progress * 100.0F / total);

        if(currentProgress - uploadProgress > 5) {
            uploadProgress = currentProgress;
            BroadcastUtils.send(this, new Intent("broadcast_upload_log_file"));
        }
    }

    /**
     * Returns a raw SingleSource so flatMap accepts it; the method reference routes upload
     * progress into onUploadProgress.
     */
    private SingleSource uploadLog2(RequestBody body) throws Exception {

        return RetrofitClient.getInstance().getUploadApi().uploadLog(body, this::onUploadProgress);
    }

    private void uploadLogFile(String filePath, String date) {

        // The request is prepared and uploaded on io threads, and observeOn delivers the callbacks
        // on the main thread.
        Single.<RequestBody>create(emitter -> UploadLogService.prepareRequestBody(date, filePath, emitter))
                .subscribeOn(Schedulers.io())
                .flatMap(this::uploadLog2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiCallback<Void, Response<Void>>() {
                    @Override
                    public void onResult(Void response) {

                        cancelNotification();
                        // The field is set before the broadcast, so it already holds 100 when the
                        // broadcast is sent.
                        uploadProgress = 100;
                        BroadcastUtils.send(getApplicationContext(), new Intent("broadcast_upload_log_file"));
                    }

                    @Override
                    public void onError(Throwable e) {

                        cancelNotification();
                        uploadProgress = -1;
                        Intent intent = new Intent("broadcast_upload_log_file");
                        // getMessage may return null, in which case the extra is null.
                        intent.putExtra("error_message", e.getMessage());
                        BroadcastUtils.send(getApplicationContext(), intent);
                    }
                });
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {

        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId);
        if(intent != null) {

            // Without a path nothing is uploaded; a missing date is passed on as null.
            if(intent.hasExtra(EXTRA_LOG_FILE_PATH))
                uploadLogFile(intent.getStringExtra(EXTRA_LOG_FILE_PATH),
                        intent.getStringExtra(EXTRA_LOG_FILE_DATE));
        }

        // START_STICKY lets the system recreate the service after it is killed and call this
        // method with a null intent, which the check above ignores.
        return Service.START_STICKY;
    }

    public void cancelNotification() {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(9);
    }
}
