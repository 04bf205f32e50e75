/*
 * Handles Google Cloud Messaging intents on the IntentService worker thread. Send-error and
 * deleted-message notices become user notifications. An ordinary message carries a card uid: if
 * that uid has no UidEntry yet, one is stored and a TYPE_REF command for a new contact card is
 * queued for OnRepeatReceiver. RemoteIntentService checks the same UidEntry records, so a uid
 * learned here is skipped when contacts are fetched, and the reverse also holds. Handling ends by
 * releasing the wake lock held for the intent by GcmBroadcastReceiver.
 */
package com.up5.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.up5.R;
import com.up5.data.PersistenceFacade;
import com.up5.data.RemoteFacade;
import com.up5.data.db.CommandHelper;
import com.up5.data.db.entity.Card;
import com.up5.data.db.entity.Command;
import com.up5.data.db.entity.UidEntry;
import com.up5.ui.activities.CardsListActivity_;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

@EService
public class GcmNotificationService extends IntentService {
    public static final String TAG = LogUtils.makeLogTag(GcmNotificationService_.class.getSimpleName());

    @Bean protected CommandHelper commandHelper;
    @Bean protected PersistenceFacade persistenceFacade;
    @Bean protected RemoteFacade remoteFacade;

    /**
     * Notification id, shared by all service instances. sendNotification increments it so each
     * notice stays separate. sendBigNotification reuses the current value and replaces that notice.
     */
    private static int mId = 2;

    /**
     * The name passed up labels the IntentService worker thread.
     */
    public GcmNotificationService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if ((!extras.isEmpty())) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Message types that are not
             * recognized here are ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("GCM Notification", "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("GCM Notification", "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // The payload sits in the "message" extra. If that extra is missing, message is
                // null, and the replace below throws into the catch, which logs it.
                String message =  (String)extras.get("message");
                LogUtils.LOGI(TAG, "Received: " + extras.toString());

                try {
                    // Quote characters are stripped, so a quoted string such as "abc" gives the
                    // uid abc.
                    String uid = message.replace("\"", "");

                    // Only unseen uids are acted on, so a repeated push of the same uid does
                    // nothing. Recording the uid before queuing also keeps RemoteIntentService
                    // from saving it again.
                    UidEntry knownEntry = persistenceFacade.findUidEntry(uid);
                    if (knownEntry == null) {
                        UidEntry uidEntry = new UidEntry(uid);
                        persistenceFacade.persistUidEntry(uidEntry);

                        // The card is built here rather than loaded, so it has no database id yet;
                        // as a MY_CONTACT card its isRef() is true.
                        commandHelper.pushCommand(Command.CommandType.TYPE_REF, new Card(Card.CardType.MY_CONTACT, uid));
                    }
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, "Can't parse message.", e);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Posts an expandable notice. The collapsed view shows title and bigText; the expanded view
     * shows expandedTitle and then one line for each bigValues entry. The caller supplies the tap
     * target, and a tap dismisses the notice.
     */
    private void sendBigNotification(String title, String bigText, String expandedTitle, String[] bigValues, PendingIntent pi) {
        LogUtils.LOGD(TAG, "Preparing to send big notification...: " + bigText);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.gcm_cloud)
                        .setContentTitle(title)
                        .setContentText(bigText)
                        .setAutoCancel(true);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(expandedTitle);
        for (String bigValue : bigValues) {
            inboxStyle.addLine(bigValue);
        }
        mBuilder.setStyle(inboxStyle);

        mBuilder.setContentIntent(pi);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(mId, mBuilder.build());

        LogUtils.LOGD(TAG, "Big notification sent successfully.");
    }

    private void sendNotification(String title, String msg) {
        LogUtils.LOGD(TAG, "Preparing to send notification...: " + msg);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A tap opens CardsListActivity_ with the fragmentName extra set to myContacts.
        // TaskStackBuilder adds its declared parent activities, so Back leads through them.
        Intent resultIntent = new Intent(this, CardsListActivity_.class);
        resultIntent.putExtra("fragmentName", "myContacts");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(CardsListActivity_.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every such notice
        // and updates its extras instead of creating another.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.gcm_cloud)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .setAutoCancel(true)
        ;

        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(mId++, mBuilder.build());

        LogUtils.LOGD(TAG, "Notification sent successfully.");
    }
}
