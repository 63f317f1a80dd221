/*
 * Lets the user pick a day and upload that day's log file, showing the work as three screen
 * states: idle, uploading and complete. Picking a date updates the shared calendar, and the upload
 * button turns that date into a file path passed to UploadLogService through an intent. Progress
 * is read from the service's static uploadProgress field on create and on each upload broadcast,
 * so the screen recovers its state when reopened. The receiver is registered only between onStart
 * and onStop. If the activity stops mid-upload, an ongoing notification is posted that reopens
 * this screen.
 */
package com.jalnevik.coincola.ui.help;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.jalnevik.coincola.ColaApplication;
import com.jalnevik.coincola.R;
import com.jalnevik.coincola.lib.utils.PathManager;
import com.jalnevik.coincola.lib.utils.TimeUtil;
import com.jalnevik.coincola.lib.widget.datepicker.date.DayPickerDialog;
import com.jalnevik.coincola.service.UploadLogService;
import com.jalnevik.coincola.support.base.BaseBindingActivity;
import com.jalnevik.coincola.utils.BroadcastUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import com.jalnevik.coincola.databinding.UploadLogBinding;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UploadLogActivity extends BaseBindingActivity<UploadLogBinding> {
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_UPLOADING = 1;
    private static final int STATUS_COMPLETE = 2;
    private UploadLogBinding binding;
    /**
     * Formats and parses the yyyyMMdd part of log file names, so both the upload path and the
     * picker's minimum date depend on this pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Starts at -1, which matches no state constant, so the first updateStatus call always applies
     * its layout.
     */
    private int status = -1;
    private DayPickerDialog datePicker;
    /**
     * Holds the selected day and starts at the current time, so uploading without picking a date
     * uploads today's log.
     */
    private final Calendar calendar = Calendar.getInstance();
    private BroadcastReceiver uploadReceiver;

    /**
     * Only the start date is applied; the end-of-range values the picker passes are ignored, and
     * the chosen day is shown as yyyy.MM.dd.
     */
    private void updateDate(
            DayPickerDialog view,
            int year, int monthOfYear, int dayOfMonth,
            int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        calendar.set(year, monthOfYear, dayOfMonth);
        binding.tvDate.setText(TimeUtil.format(calendar.getTimeInMillis(), "yyyy.MM.dd"));
    }

    @SensorsDataInstrumented
    private void onCloseClick(View l) {
        finish();
        // Resets the service's shared progress to -1 so the next opening of this screen maps it to
        // the idle state instead of showing the finished upload again.
        UploadLogService.uploadProgress = -1;
        // Reports the click to the analytics helper after the action has run.
        SensorsDataAutoTrackHelper.trackViewOnClick(l);
    }

    @SensorsDataInstrumented
    private void onUploadClick(View l) {
        startUpload();
        SensorsDataAutoTrackHelper.trackViewOnClick(l);
    }

    @SensorsDataInstrumented
    private void onDateClick(View l) {
        showDatePicker();
        SensorsDataAutoTrackHelper.trackViewOnClick(l);
    }

    private void showDatePicker() {
        if (datePicker == null) {
            // Built once and cached, so later clicks reuse this dialog with the date limits
            // computed below.
            datePicker = DayPickerDialog.newInstance(
                    (view, year, month, day, yearEnd, monthEnd, dayEnd) -> updateDate(view, year, month, day, yearEnd, monthEnd, dayEnd),
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            String logDir = PathManager.getXlogDir(this);
            String[] fileList = new File(logDir).list();
            // list() returns null when the log directory is missing or unreadable. Then the picker
            // is not shown, and datePicker is cleared so the next click builds it again.
            if (fileList == null) {
                datePicker = null;
                return;
            }
            // Starts at now, so if no file name parses, the minimum and maximum are both the
            // current moment and only today can be picked.
            Date earliestDate = new Date();
            for (String fileName : fileList) {
                int length = fileName.length();
                // Names shorter than eight characters are skipped before substring; longer names
                // whose middle part does not parse are caught and ignored.
                if (length < 8) {
                    continue;
                }
                // Strips a three-character prefix and a five-character suffix; for a 16-character
                // name shaped like cc_yyyyMMdd.xlog, substring(3, 11) leaves the eight date
                // digits.
                String dateStr = fileName.substring(3, length - 5);
                try {
                    Date fileDate = dateFormat.parse(dateStr);
                    if (fileDate.compareTo(earliestDate) < 0) {
                        earliestDate = fileDate;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            Calendar c = Calendar.getInstance();
            c.setTime(earliestDate);
            datePicker.setMinDate(c);
            Calendar now = Calendar.getInstance();
            datePicker.setMaxDate(now);
            // Limits picking to days between the oldest parsed log date and now.
            datePicker.setDateRangeLimited(true);
        }
        // Keeps the same dialog fragment from being shown twice when the date row is tapped while
        // it is already open.
        if (!datePicker.isAdded()) {
            datePicker.show(getFragmentManager(), "DatePickerDialog");
        }
    }

    private void startUpload() {
        // Switches the screen to the uploading layout at once, before the service reports any
        // progress.
        updateProgress(0);
        String dateStr = dateFormat.format(calendar.getTime());
        // Must follow the same cc_ prefix, yyyyMMdd date and .xlog suffix that showDatePicker
        // parses from the directory listing.
        String filePath = PathManager.getXlogDir(this) + File.separator + "cc_" + dateStr + ".xlog";
        Intent intent = new Intent(this, UploadLogService.class);
        intent.putExtra("log_file_path", filePath);
        intent.putExtra("log_file_date", dateStr);
        startService(intent);
    }

    private void showUploadNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_foreground");
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.log_uploading))
                .setAutoCancel(false)
                .setOngoing(true);
        // Tapping the notification reopens this activity; NEW_TASK is added because the pending
        // intent is started from the application context.
        Intent notificationIntent = new Intent(ColaApplication.getContext(), UploadLogActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context context = ColaApplication.getContext();
        // FLAG_UPDATE_CURRENT refreshes any existing pending intent with request code 0, and
        // FLAG_IMMUTABLE stops the intent from being filled in by whoever fires it.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PushAutoTrackHelper.hookIntentGetActivity(context, 0, notificationIntent, pendingFlags);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, pendingFlags);
        PushAutoTrackHelper.hookPendingIntentGetActivity(pendingIntent, context, 0, notificationIntent, pendingFlags);
        builder.setContentIntent(pendingIntent);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the existing notification instead of adding
        // another.
        int notificationId = 9;
        Notification notification = builder.build();
        nm.notify(notificationId, notification);
        PushAutoTrackHelper.onNotify(nm, notificationId, notification);
    }

    /**
     * Maps progress to a state: below zero is idle, exactly 100 is complete, and anything else,
     * including 0, is uploading; for example 45 sets the bar to 45 and selects the uploading
     * layout.
     */
    private void updateProgress(int progress) {
        int status;
        if (progress < 0) {
            status = STATUS_IDLE;
        } else if (progress == 100) {
            binding.progressBar.setProgress(progress);
            status = STATUS_COMPLETE;
        } else {
            binding.progressBar.setProgress(progress);
            status = STATUS_UPLOADING;
        }
        updateStatus(status);
    }

    private void updateStatus(int status) {
        // Skips redrawing when the state has not changed, so repeated progress broadcasts only
        // move the bar.
        if (this.status == status) {
            return;
        }
        switch (status) {
            case STATUS_IDLE:
                // The idle layout shows the selected date and the date selector again, and hides
                // the bar and the done button.
                binding.tvDate.setText(TimeUtil.format(calendar.getTimeInMillis(), "yyyy.MM.dd"));
                binding.ivStatus.setImageResource(R.drawable.ic_log_file);
                binding.tvStatus.setText(getString(R.string.log_upload_tip));
                binding.layoutSelect.setVisibility(View.VISIBLE);
                binding.progressBar.setVisibility(View.INVISIBLE);
                binding.btnDone.setVisibility(View.INVISIBLE);
                break;
            case STATUS_UPLOADING:
                binding.ivStatus.setImageResource(R.drawable.ic_log_file);
                binding.tvStatus.setText(getString(R.string.log_uploading));
                binding.layoutSelect.setVisibility(View.INVISIBLE);
                binding.progressBar.setVisibility(View.VISIBLE);
                binding.btnDone.setVisibility(View.INVISIBLE);
                break;
            case STATUS_COMPLETE:
                binding.ivStatus.setImageResource(R.drawable.ic_complete);
                binding.tvStatus.setText(getString(R.string.log_upload_completed));
                binding.layoutSelect.setVisibility(View.INVISIBLE);
                binding.progressBar.setVisibility(View.INVISIBLE);
                binding.btnDone.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Stored after the switch, so a value matching no case is still recorded even though no
        // layout changed.
        this.status = status;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getBinding();
        // Restores the screen from the service's last reported progress, so reopening during or
        // after an upload shows that state rather than idle.
        updateProgress(UploadLogService.uploadProgress);
        binding.btnDone.setOnClickListener((l) -> onCloseClick(l));
        binding.btnUpload.setOnClickListener((l) -> onUploadClick(l));
        binding.layoutDate.setOnClickListener((l) -> onDateClick(l));
    }

    @Override
    protected void onStart() {
        super.onStart();
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
                // Reads progress from the service's static field, not from the broadcast intent.
                updateProgress(UploadLogService.uploadProgress);
                // An error message carried by the broadcast is shown as a toast; the state is
                // updated from progress either way.
                if (intent.hasExtra("error_message")) {
                    String errorMessage = intent.getStringExtra("error_message");
                    showToast(errorMessage);
                }
            }
        };
        // Registered here and removed in onStop, so broadcasts sent while the screen is stopped
        // are missed and the state is caught up from the static field on the next create or
        // broadcast.
        BroadcastUtils.register(this, uploadReceiver, "broadcast_upload_log_file");
    }

    @Override
    protected void onStop() {
        super.onStop();
        BroadcastUtils.unregister(this, uploadReceiver);
        // Leaving mid-upload posts the ongoing notification so the user can return to the progress
        // screen.
        if (status == STATUS_UPLOADING) {
            showUploadNotification();
        }
    }
}
