/*
 * Runs one queued Command per alarm broadcast when a network connection is available. process pops
 * the next command from CommandHelper and dispatches on its type to the matching CommandHelper
 * step. It then deletes the command on success, or on failure saves it again with a higher attempt
 * count, so the work is retried on later alarms.
 */
package com.up5.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.up5.data.PersistenceFacade;
import com.up5.data.RemoteFacade;
import com.up5.data.db.CommandHelper;
import com.up5.data.db.entity.Card;
import com.up5.data.db.entity.Command;
import com.up5.util.LogUtils;

import java.sql.Timestamp;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EReceiver;

@EReceiver
public class OnRepeatReceiver extends BroadcastReceiver {

    private static final String TAG = LogUtils.makeLogTag(OnRepeatReceiver.class.getSimpleName());

    @Bean protected PersistenceFacade persistenceFacade;
    @Bean protected CommandHelper commandHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        // process carries @Background, which in AndroidAnnotations runs it on a background thread,
        // so the log line below does not wait for the command to finish.
        process(context);
        LogUtils.LOGD(TAG, "Timed alarm onReceive() started at time: " + new Timestamp(System.currentTimeMillis()).toString());
    }

    @Background
    protected void process(Context context) {
        // With no connection nothing is popped, and the queue stays as it was until a later alarm.
        if (!RemoteFacade.isInternetConnectionAvailable(context)) {
            LogUtils.LOGD(TAG, "Can't process commands. No Internet connection is available.");
        } else {
            // At most one command is taken per broadcast, and null means there is nothing to do.
            // The receiver's toString() is passed to popCommand as its identity.
            Command command = commandHelper.popCommand(toString());
            if(command != null) {
                boolean result = false;
                try {
                    LogUtils.LOGD(TAG, String.format("Processing command '%s'.", command));
                    switch (command.getType()) {
                        case TYPE_DOWNLOAD:
                            Card card = persistenceFacade.findCardById(command.getCardId());
                            // With no local card left there is nothing to sync, so a missing card
                            // counts as success and the command is dropped.
                            if (card == null) {
                                result = true;
                            } else {
                                result = commandHelper.processDownload(card);
                            }
                            break;
                        case TYPE_UPLOAD:
                            card = persistenceFacade.findCardById(command.getCardId());
                            if (card == null) {
                                result = true;
                            } else {
                                result = commandHelper.processUpload(card);
                            }
                            break;
                        case TYPE_DELETE:
                            // Deletion uses only the uid and contact flag stored in the command,
                            // not the local card.
                            if (command.isRef()) {
                                result = commandHelper.processDeleteRefCard(command.getCardUid());
                            } else {
                                result = commandHelper.processDeleteOwnCard(command.getCardUid());
                            }
                            break;
                        case TYPE_REF:
                            result = commandHelper.processRef(command.getCardUid());
                            break;
                        case TYPE_LINK:
                            result = commandHelper.processLink(command.getCardUid());
                            break;
                        case TYPE_URL:
                            result = commandHelper.processUrl(command.getCardUid());
                            break;
                    }
                } catch (Exception e) {
                    // Any exception leaves result false, including the one a null command type
                    // raises in the switch, so the command is kept for a retry.
                    LogUtils.LOGD(TAG, "Can't process command.", e);
                } finally {
                    if (result) {
                        LogUtils.LOGD(TAG, String.format("Command '%s' is processed successfully.", command));
                        persistenceFacade.deleteCommand(command);
                    } else {
                        LogUtils.LOGD(TAG, String.format("Command '%s' can not be processed. Try again soon.", command));
                        // A failed command is saved again with receiverId cleared and processCount
                        // raised, so 2 becomes 3.
                        command.setReceiverId(null);
                        command.setProcessCount(command.getProcessCount() + 1);
                        persistenceFacade.persistCommand(command);
                    }
                }
            }
        }
    }
}
