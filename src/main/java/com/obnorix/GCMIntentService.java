/*
 * Handles Google Cloud Messaging callbacks delivered through GCMBaseIntentService: each
 * registration, message, deletion and error event is logged with ALog and its text passed to
 * CommonUtilities.displayMessage. Incoming messages also raise a system notification built by
 * generateNotification, which normally opens HomeScreenActivity. When the message type equals
 * Define.NotificationType.NEW_APP_VERSION, the notification opens the app's store page instead.
 * That intent comes from intentGooglePlay, which targets the store app when it is installed and a
 * web link otherwise.
 */
package com.obnorix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gcm.GCMBaseIntentService;
import com.obnorix.config.Define;
import com.obnorix.custom.ALog;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.utils.PapeUtils;

import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The sender ID given to the base class decides which sender's registrations and messages
        // this service handles.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        ALog.i(TAG, "Device registered: regId = " + registrationId);
        CommonUtilities.displayMessage(context, "Your device registred with GCM");
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        ALog.i(TAG, "Device unregistered");
        CommonUtilities.displayMessage(context, getString(R.string.hello_world));
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Both values come from the push payload extras and are null when the sender leaves them
        // out.
        String message = intent.getExtras().getString("message");
        String type = intent.getExtras().getString("type");

        ALog.i(TAG, "Received message: "+ message + " === intent.getData(): " + intent.getData());
        ALog.i(TAG, "Received message type: "+ type );
        CommonUtilities.displayMessage(context, message);

        // A notification is raised when either field is present, so a message carrying only a type
        // still produces one, with no text.
        if (type != null || message != null) {
            generateNotification(context, type, message);
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        ALog.i(TAG, "Received deleted messages notification");
        String message = getString(R.string.hello_world, total);
        CommonUtilities.displayMessage(context, message);
    }

    @Override
    public void onError(Context context, String errorId) {
        ALog.i(TAG, "Received error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.hello_world, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        ALog.i(TAG, "Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.hello_world, errorId));
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private void generateNotification(Context context, String type, String data) {
        int icon = R.drawable.icon_push_notifier;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message body also serves as the ticker text shown when the notification arrives.
        Notification notification = new Notification(icon, data, when);
        String title = context.getString(R.string.app_name);

        Intent notificationIntent = new Intent(context, HomeScreenActivity.class);

        // Only the new-version type swaps the home screen intent for the store intent; any other
        // type, or a null one, keeps HomeScreenActivity.
        if(type != null && type.equals(Define.NotificationType.NEW_APP_VERSION)){
            // Setup open gg play
            notificationIntent = intentGooglePlay();
        }

        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, title, data, intent);
        // Auto-cancel removes the notification once it is tapped, and sound and vibration use the
        // device defaults.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // A fixed id of 0 means each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, notification);
    }


    // Setup open Google Play for android version
    public Intent intentGooglePlay(){
        // The store URL templates are filled in with the app's own package name; the app template
        // is used when the store package is installed, the web template otherwise.
        String googlePlayPkName   = getResources().getString(R.string.app_google_play_package);
        String strGoogleUrl        = String.format(getResources().getString(R.string.app_google_play_app),  Define.APP_PACKAGE_NAME);
        String strStoreValue       = String.format(getResources().getString(R.string.app_google_play_html), Define.APP_PACKAGE_NAME);
        Intent intent        = null;
        boolean    hasGooglePlay = PapeUtils.checkInstalledApp(googlePlayPkName, this);

        if(!hasGooglePlay){
            strGoogleUrl = strStoreValue; //google play is not install --> Open thru web-link
        }
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strGoogleUrl));
        // Find activity to start GG Play
        PackageManager packageManager = getPackageManager();
        // Lists every activity able to view the chosen URL, so that a specific store activity can
        // be pinned.
        List<ResolveInfo> ggList = packageManager.queryIntentActivities(intent, 0);
        int numQueFace = -1;
        if(ggList != null) {
            // The loop has no break, so when several entries mention MainActivity the last one
            // wins; for example, matches at indices 1 and 3 leave numQueFace at 3.
            for (int i = 0; i < ggList.size(); i++) {
                if (ggList.get(i).toString().indexOf("MainActivity") != -1) {
                    numQueFace = i;
                }
            }
        }
        // With no match, or no handler at all, a market link without an explicit component is used
        // when the store is installed and the system picks the handler; otherwise the web URL is kept.
        if (numQueFace != -1) {
            // found acitity for GG Play openning
            ActivityInfo activity = ggList.get(numQueFace).activityInfo;
            // An explicit component makes the intent open that activity directly rather than
            // letting the system choose a handler.
            ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
            intent.setComponent(name);
        }else if (hasGooglePlay) {
            // not found acitity for GG Play openning: fall back to market link
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Define.APP_PACKAGE_NAME));
        }
        return intent;
    }

}
