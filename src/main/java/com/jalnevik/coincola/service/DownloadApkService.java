/*
 * Downloads an app update APK described by a VersionUpgradeBean, shows its progress in an ongoing
 * notification and opens the package installer once the file is ready. onStartCommand builds the
 * notification and then starts an RxJava chain on io threads. If cola.apk already exists and its
 * MD5 matches the bean's hash, it is installed directly; otherwise it is deleted, fetched through
 * Retrofit, saved and checked again. The io-thread code never touches the notification itself: it
 * posts MSG_PROGRESS, MSG_FINISH or MSG_ERROR messages to the handler, which updates or cancels
 * notification 100, starts the install and stops the service. onDestroy disposes the pending
 * download.
 */
package com.jalnevik.coincola.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.jalnevik.coincola.ColaApplication;
import com.jalnevik.coincola.R;
import com.jalnevik.coincola.bean.VersionUpgradeBean;
import com.jalnevik.coincola.lib.utils.FileUtils;
import com.jalnevik.coincola.lib.utils.PathManager;
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient;
import com.jalnevik.coincola.ui.MainActivity;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.ResponseBody;

public class DownloadApkService extends Service {

    public static final String EXTRA_VERSION_UPGRADE = "VersionUpgradeBean";
    /**
     * Shared id for posting, updating and cancelling the download notification; onDestroy cancels
     * the literal 100, which must stay equal to this value.
     */
    private static final int NOTIFICATION_ID = 100;
    private static final String CHANNEL_ID = "channel_0";

    private static final int MSG_ERROR = 0;
    private static final int MSG_FINISH = 1;
    private static final int MSG_PROGRESS = 2;

    private Intent serviceIntent;
    private NotificationManager notificationManager;
    /**
     * Created once in initNotification and reused by the handler for every update; the handler
     * dereferences it without a null check.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Holds the download subscription so onDestroy can cancel it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound, so no binder is offered.
        return null;
    }

    private void initNotification() {
        // The manager and builder are created only once per service instance; a later start
        // command reuses them and only resets the text, intent and posting below.
        if (this.notificationBuilder == null || notificationManager == null) {

            notificationManager = (NotificationManager) ColaApplication.getContext().getSystemService(NOTIFICATION_SERVICE);

            // Notification channels exist only from Android O on, and on those releases the
            // builder's CHANNEL_ID must name a created channel; creating the same channel again on
            // a later call is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel notificationChannel =
                        new NotificationChannel(CHANNEL_ID, "Update Apk", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // The bar starts determinate with a maximum of 100, matching the percentages the
            // handler passes later.
            this.notificationBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setTicker(getString(R.string.app_name) + getString(R.string.start_down))
                            .setWhen(System.currentTimeMillis())
                            .setPriority(3)
                            .setOngoing(true)
                            .setDefaults(8)
                            .setSmallIcon(R.mipmap.notice_icon)
                            .setProgress(100, 0, false)
                            .setColor(ContextCompat.getColor(this, R.color.blue_primary))
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

        }

        this.notificationBuilder.setContentTitle(ColaApplication.getContext().getResources().getString(R.string.app_name));
        // The text is reset to 0% on every call, so a restarted download starts from zero in the
        // notification.
        this.notificationBuilder.setContentText(getResources().getString(R.string.downing) + " : 0%");

        // Tapping the notification opens MainActivity; SINGLE_TOP reuses it when it is already on
        // top instead of stacking a new copy.
        this.serviceIntent = new Intent(this, MainActivity.class);
        this.serviceIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent intent = this.serviceIntent;
        Context context = ColaApplication.getContext();
        // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE
        PushAutoTrackHelper.hookIntentGetActivity(context, 0, intent, 201326592);
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent, 201326592);
        PushAutoTrackHelper.hookPendingIntentGetActivity(activity, context, 0, intent, 201326592);
        this.notificationBuilder.setContentIntent(activity);

        NotificationManager currentManager = this.notificationManager;
        NotificationCompat.Builder builder = this.notificationBuilder;
        NotificationManager manager = currentManager;
        int id = NOTIFICATION_ID;
        Notification notification = builder.build();
        // Posting under NOTIFICATION_ID replaces any earlier download notification rather than
        // adding a second one.
        manager.notify(id, notification);
        PushAutoTrackHelper.onNotify(manager, id, notification);
    }

    /**
     * Builds an ACTION_VIEW intent for the APK with the package-archive MIME type, which the
     * system routes to the package installer.
     */
    public static Intent getInstallIntent(Context context, File file) {
        Intent intent = new Intent("android.intent.action.VIEW");
        if (Build.VERSION.SDK_INT >= 24) {
            // FLAG_ACTIVITY_NEW_TASK | FLAG_GRANT_READ_URI_PERMISSION
            intent.setFlags(268435457);
            intent.setDataAndType(FileProvider.getUriForFile(context, "com.yptech.colapro.fileprovider", file), "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(268435456);
        }
        return intent;
    }

    /**
     * On API 24 and above the intent carries FLAG_ACTIVITY_NEW_TASK, which starting an activity
     * from a non-activity context such as the application context requires.
     */
    public static void installApk(Context context, File file) {
        context.startActivity(getInstallIntent(context, file));
    }

    /**
     * Created while the service is constructed, which happens on the main thread, so it is bound
     * to the main Looper; io-thread code sends it messages so that notification, toast and install
     * work all run there.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler =
            new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    switch (msg.what)
                    {
                        // obj is the verified APK. When it is present, the installer is launched
                        // and the service stops; the notification is cancelled either way.
                        case MSG_FINISH:

                            notificationBuilder.setContentText(ColaApplication.getContext().getResources().getString(R.string.down_finish));
                            Object obj = msg.obj;
                            if(obj != null)
                            {
                                File file = (File) obj;
                                installApk(getApplicationContext(), file);
                                stopSelf();
                            }
                            notificationManager.cancel(NOTIFICATION_ID);
                            break;
                        case MSG_PROGRESS:
                        {
                            // Any exception while rebuilding or posting the notification is caught
                            // and ignored, and the 100% check below still runs.
                            try {
                            // Percent from 0 to 100, sent either by onDownloadProgress or as the
                            // initial 0 from startDownload.
                            int arg1 = msg.arg1;
                                notificationBuilder.setContentText(getString(R.string.downing) + " : " + arg1 + "%");
                                notificationBuilder.setProgress(100, arg1, false);
                                NotificationManager manager = notificationManager;
                                int id = NOTIFICATION_ID;
                                Notification notification = notificationBuilder.build();
                                manager.notify(id, notification);
                                PushAutoTrackHelper.onNotify(manager, id, notification);
                            } catch (Exception ignored) {
                            }

                            // lastProgress is written by onDownloadProgress on another thread;
                            // once it reads 100, the notification just posted is removed.
                            if (lastProgress == 100) {
                                notificationManager.cancel(NOTIFICATION_ID);
                            }
                            break;
                        }
                        // The throwable in obj is not shown: the user gets a generic toast, and
                        // the service stops.
                        case MSG_ERROR:
                            Toast.makeText(getApplicationContext(), getString(R.string.down_error), Toast.LENGTH_LONG).show();
                            notificationBuilder.setContentText(getString(R.string.down_error));
                            stopSelf();
                            notificationManager.cancel(NOTIFICATION_ID);
                            break;
                    }
                }
            };

    /**
     * Runs inside Observable.create on an io thread. If the file exists with an MD5 equal to
     * bean.hash, it is handed to the handler as finished and the stream completes without
     * emitting, so flatMap never starts a download. A stale file is deleted first; in both
     * remaining cases true is emitted to trigger the download. Exceptions from getFileMD5 reach
     * the observer's onError.
     */
    private void checkLocalFile(File apkFile, VersionUpgradeBean versionUpgradeBean, ObservableEmitter<Boolean> emitter) throws Exception {

        if(apkFile.exists())
        {
            String apkHash = FileUtils.getFileMD5(apkFile);

            if(TextUtils.equals(versionUpgradeBean.hash, apkHash))
            {
                Message message = Message.obtain();
                message.what = MSG_FINISH;
                message.obj = apkFile;
                handler.sendMessage(message);
                emitter.onComplete();
            }
            else
            {
                apkFile.delete();
                emitter.onNext(true);
            }
        }
        else
        {
            emitter.onNext(true);
        }
    }

    /**
     * Checks a freshly saved file and returns true only when it exists and its MD5 equals
     * bean.hash. Any other outcome, including an exception while hashing, deletes the file, so the
     * next start downloads again.
     */
    private static boolean matchesExpectedHash(File apkFile, VersionUpgradeBean versionUpgradeBean) {
        try {
            if (apkFile.exists() && TextUtils.equals(versionUpgradeBean.hash, FileUtils.getFileMD5(apkFile))) {
                return true;
            }
        } catch (Exception ignored) {
        }
        apkFile.delete();
        return false;
    }

    /**
     * Highest percentage sent to the handler so far; the handler's 100% check reads it too.
     */
    private int lastProgress;
    private void onDownloadProgress(long progress, long total) {

        // The float division truncates to a whole percent: 30 of 200 bytes gives 15. An update is
        // sent only when it is more than 5 points above the last one sent, so from 8 a value of 15
        // is sent but 13 is not.
        int currentProgress = (int)(progress * 100.0F / total);

        if(currentProgress - lastProgress > 5) {
            Message message = Message.obtain();
            message.what = MSG_PROGRESS;
            message.arg1 = currentProgress;

            handler.sendMessage(message);

            lastProgress = currentProgress;
        }
    }

    private ObservableSource<ResponseBody> downloadApk2(VersionUpgradeBean bean, Boolean canDownload) throws Exception {

        // canDownload is not read, because flatMap only calls this after checkLocalFile has
        // emitted true. The method reference routes the download's progress into
        // onDownloadProgress.
        return RetrofitClient.getInstance().fileService().downloadApk(bean.url, this::onDownloadProgress);
    }

    /**
     * Makes sure the downloads directory exists and shows 0% at once, then runs the
     * check-and-download chain. Subscription and observation are both on io threads, so onNext
     * writes the file off the main thread and all UI work goes through the handler.
     */
    private void startDownload(VersionUpgradeBean bean) {

        File file = new File(PathManager.getExternalPathDownloads(getApplicationContext()));
        if (!file.exists()) file.mkdirs();

        Message message = Message.obtain();
        message.what = MSG_PROGRESS;
        message.arg1 = 0;

        handler.sendMessage(message);

        final File apkFile = new File(PathManager.getExternalPathDownloads(getApplicationContext()), "cola.apk");

        Observable.<Boolean>create(emitter -> DownloadApkService.this.checkLocalFile(apkFile, bean, emitter))
                .flatMap(canDownload -> DownloadApkService.this.downloadApk2(bean, canDownload))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the subscription lets onDestroy cancel a download that has
                        // not finished.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {

                        // The body is saved to the same cola.apk path as apkFile. Because of &&,
                        // the hash is checked only after a successful save; a failed save and a
                        // hash mismatch both end as MSG_ERROR, and the mismatch also deletes the
                        // file.
                        if(RetrofitClient.saveFile(new File(PathManager.getExternalPathDownloads(getApplicationContext()), "cola.apk"), responseBody)
                                && matchesExpectedHash(apkFile, bean))
                        {
                            Message finishedMessage = Message.obtain();
                            finishedMessage.what = MSG_FINISH;
                            finishedMessage.obj = apkFile;

                            DownloadApkService.this.handler.sendMessage(finishedMessage);
                        }
                        else
                        {
                            Message errorMessage = Message.obtain();
                            errorMessage.what = MSG_ERROR;
                            errorMessage.obj = new Throwable("Save file failed!");

                            DownloadApkService.this.handler.sendMessage(errorMessage);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {

                        // Network failures and exceptions thrown in checkLocalFile arrive here and
                        // take the same MSG_ERROR path.
                        Message message = Message.obtain();
                        message.what = MSG_ERROR;
                        message.obj = throwable;

                        DownloadApkService.this.handler.sendMessage(message);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The manager is still null if the service is destroyed before any start command has built
        // the notification.
        if (this.notificationManager != null)
            this.notificationManager.cancel(100);

        // Cancels the download chain if it is still running.
        disposables.dispose();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId);
        if(intent != null) {
            // Without the upgrade extra, nothing starts. With it, the notification must be built
            // first, because the handler dereferences notificationBuilder and notificationManager.
            VersionUpgradeBean versionUpgradeBean = intent.getParcelableExtra(EXTRA_VERSION_UPGRADE);
            if(versionUpgradeBean != null)
            {
                initNotification();
                startDownload(versionUpgradeBean);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
