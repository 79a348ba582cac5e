/*
 * Prints the photos the caller passed in on the Brother printer that
 * PrintBrotherListPrinterActivity already connected to, then shows a result dialog that leads back
 * home. onCreate reads the photo ids and copy counts from the intent and starts printExecute. A
 * background thread writes each photo's stored preview bytes to a temporary JPEG, submits one
 * PrintJob per file through the shared connector, and deletes the files when it is done. The
 * worker thread and the Cancel button share mPrintJob and mCancelled, and the result is posted
 * back to the main thread through mHandler.
 */
package com.obnorix.ui.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import com.brother.sdk.common.Callback;
import com.brother.sdk.common.IConnector;
import com.brother.sdk.common.Job;
import com.brother.sdk.common.device.ColorProcessing;
import com.brother.sdk.common.device.MediaSize;
import com.brother.sdk.common.device.Resolution;
import com.brother.sdk.common.device.printer.PrintMargin;
import com.brother.sdk.common.device.printer.PrintMediaType;
import com.brother.sdk.common.device.printer.PrintQuality;
import com.brother.sdk.print.PrintJob;
import com.brother.sdk.print.PrintParameters;
import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.db.table.TablePrintHistoryData;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.SessionData;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PrintBrotherPrintTaskActivity extends Activity {
    /**
     * The job being submitted now, set by the worker thread and read by the Cancel button so it
     * can cancel that job; volatile so each thread sees the other's writes.
     */
    private volatile PrintJob mPrintJob;

    /**
     * Set by Cancel on the main thread and checked by the worker before each submit.
     */
    private volatile boolean mCancelled = false;

    /**
     * Created while the activity is built on the main thread, so posted runnables run there and
     * may touch views and dialogs.
     */
    private Handler mHandler = new Handler();

    private ProgressDialog mProgressDialog = null;

    private TextView mTvProcess;

    private Button mBtnCancel;

    ArrayList<Integer> mListPhotoId;
    private ArrayList<Integer> mListNumberCopy;

    /**
     * Temporary files in the same order as mListPhotoId, so a file's index also picks its copy
     * count.
     */
    private List<File> mListFile = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_brother_print_task);
        // Both lists come from the caller and must have the same length and order: the entry at
        // index i of list_number is the copy count for the photo at index i.
        mListPhotoId = getIntent().getIntegerArrayListExtra("list_photo_id");
        mListNumberCopy = getIntent().getIntegerArrayListExtra("list_number");
        printExecute();
    }

    // copy photo from data base to file
    public void saveToTempFile(byte[] photoBytes) {
        // External sdcard location
        File sdcard = Environment.getExternalStorageDirectory();
        // Files go to a fixed folder on external storage, created on first use.
        File mediaStorageDir = new File(sdcard, "obnorix/brotherprint");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        // Create a media file name
        Date today = new Date();
        // The name has millisecond precision, so photos saved one after another normally get
        // different names.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US);
        String filename = format.format(today) + ".jpg";
        File imageFile = new File(mediaStorageDir, filename);

        ALog.e("SaveToCameraRoll", "Dir: " + mediaStorageDir + ", Filename: " + filename);

        // save to file
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            fos.write(photoBytes);
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
            // A failed write deletes the file but still adds it below; the print loop then finds
            // it missing, skips it and reports the whole run as failed.
            imageFile.delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
        }
        mListFile.add(imageFile);
    }

    private void printExecute() {

        try {
            // The connector is a static field set by the printer list screen; without it nothing
            // is printed and no dialog is shown.
            IConnector connector = PrintBrotherListPrinterActivity.sConnector;

            // mPrintJob and mProgressDialog are both null only when no print is running.
            if (connector != null && mPrintJob == null && mProgressDialog == null) {
                final IConnector fConnector = connector;
                Thread printThread = new Thread(new Runnable() {
                    public void run() {

                        AnalyticUtils.sendEvent(getClass().getSimpleName(), "executePrint", "Print", 1);

                        // Every photo is written to disk before any printing starts.
                        for (Integer hisDataID : mListPhotoId) {
                            byte[] photoBytes = TablePrintHistoryData.getPrintPreviewBytesById(
                                    SessionData.getWriteableDb(), hisDataID);
                            saveToTempFile(photoBytes);
                        }

                        SharedPreferences sp = getSharedPreferences("obnorix prefs", MODE_PRIVATE);
                        // The type saved on the option screen; 0, or any value other than 12 or
                        // 17, leaves the paper at A4.
                        int printType = sp.getInt("print_type_key", 0);

                        Job.JobState jobState = Job.JobState.ErrorJob;
                        boolean allSucceeded = true;
                        try {
                            for (File file : mListFile) {
                                if (!file.exists()) {
                                    allSucceeded = false;
                                    continue;
                                }
                                List<File> images = new ArrayList<File>();
                                images.add(file);
                                PrintParameters params = new PrintParameters();
                                params.quality = PrintQuality.Draft;

                                params.paperSize = MediaSize.A4;
                                // For example, type 17 selects Hagaki, 12 selects PhotoL, and 0
                                // keeps A4.
                                if (printType == 17)
                                    params.paperSize = MediaSize.Hagaki;
                                else if (printType == 12)
                                    params.paperSize = MediaSize.PhotoL;

                                params.resolution = new Resolution(300, 300);
                                params.margin = PrintMargin.Borderless;
                                params.color = ColorProcessing.FullColor;
                                params.mediaType = PrintMediaType.Photographic;
                                // The file's position in mListFile matches the photo's position in
                                // the intent, so it picks that photo's copy count.
                                params.copyCount = mListNumberCopy.get(mListFile.indexOf(file));
                                mPrintJob = new PrintJob(params, PrintBrotherPrintTaskActivity.this, images,
                                        new Callback() {
                                            public void onNotifyProcessAlive() {
                                            }

                                            public void onUpdateProcessProgress(int percent) {
                                            }
                                        });

                                // Checked after the job is built and before it is sent, so a
                                // cancel stops every file that has not been submitted yet.
                                if (mCancelled) {
                                    allSucceeded = false;
                                    break;
                                }
                                // submit returns the job's final state; any state other than
                                // SuccessJob marks the whole run as failed.
                                jobState = fConnector.submit(mPrintJob);
                                if (jobState != Job.JobState.SuccessJob)
                                    allSucceeded = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The temporary files are removed in every case, whether printing
                            // succeeded, failed or threw.
                            for (File file : mListFile) {
                                file.delete();
                            }
                            mPrintJob = null;
                            // One failed file makes the result ErrorJob even if the last job
                            // succeeded; with no files, jobState keeps its starting value
                            // ErrorJob, so an error is shown.
                            final Job.JobState fJobState = allSucceeded ? jobState : Job.JobState.ErrorJob;
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // This runs on the main thread only after onCreate has
                                    // returned, so the dialog created after the thread started has
                                    // already been assigned.
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }

                                    if (fJobState != Job.JobState.SuccessJob)
                                        showDialog(getResources().getString(R.string.error_failtoprint), "Error");
                                    else
                                        showDialog(getResources().getString(R.string.message_success), "");
                                }
                            });
                        }
                    }
                });

                printThread.start();
                // The dialog is shown after the worker thread starts; the dismiss posted to
                // mHandler cannot run before this code finishes on the main thread.
                mProgressDialog = createProgressDialog();
                mProgressDialog.show();
            }
        } catch (Exception e) {
        }
    }

    private ProgressDialog createProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.progressing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Besides the flag, the job that is running now is cancelled, so its submit can
                // end early and the loop stops before the next file.
                mCancelled = true;
                PrintJob job = mPrintJob;
                if (job != null) {
                    job.cancel();
                }
                dialog.dismiss();
            }
        });
        return progressDialog;
    }

    private void showDialog(final String message, final String title) {
        DialogFragment newFragment = new ResultDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("title", title);
        // The text goes in the fragment's arguments rather than a field, so the fragment can
        // rebuild the dialog from them.
        newFragment.setArguments(args);
        newFragment.show(getFragmentManager(), "PrintErrorDialog");
    }

    /**
     * Public and static, with its text in the arguments, so the system can create it again when
     * the screen is recreated.
     */
    public static class ResultDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // An empty title, as passed on success, leaves the dialog with no title bar.
            String title = getArguments().getString("title");
            if (title != null && !title.equals("")) {
                builder.setTitle(title);
            }
            builder.setMessage(getArguments().getString("message"));
            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    Intent intent = new Intent(getActivity(), HomeScreenActivity.class);
                    // CLEAR_TOP removes the screens above an existing home screen, and this screen
                    // finishes too, so Back does not lead into the print flow again.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
