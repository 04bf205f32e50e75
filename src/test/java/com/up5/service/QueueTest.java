/*
 * End-to-end tests of push messages and the command queue. A fake GCM RECEIVE broadcast reaches
 * the app's receiver, the GcmNotificationService_ start it queued is run by hand, and the
 * resulting contacts, queued commands and notifications are checked. The sync service is created
 * from its queued start, so the repeating alarm it schedules can be fired with PendingIntent.send.
 * The active network is switched off and on to keep commands queued or to let them run.
 */
package com.up5.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.up5.Up5Application;
import com.up5.Up5TestCase;
import com.up5.data.db.CommandHelper_;
import com.up5.data.db.entity.Card;
import com.up5.data.db.entity.Command;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class QueueTest extends Up5TestCase {

    @Test
    public void pushMessageWithACardUidSavesTheCardAsContact() throws Exception {
        String uid = cardOfAnotherUser("Pushed Pat");
        // The card's owner has logged out, so this new user is the one who receives the push.
        String me = logIn();

        // The message extra is the card uid in double quotes.
        push(new Intent().putExtra("message", "\"" + uid + "\""));
        waitUntil("the pushed contact", () -> persistence().findCardByUid(uid) != null);

        assertEquals("Pushed Pat", persistence().findCardByUid(uid).getName());
        // The contact is also saved for this user on the service.
        assertTrue(savedOnServer(me, uid));
    }

    @Test
    public void pushQueuesEachUidOnceAndNotifiesOfSendErrorsAndDeletedMessages() throws Exception {
        String uid = cardOfAnotherUser("Pushed Twice");
        logIn();
        // While offline, the pushed uid can only be queued.
        NetworkInfo online = setOnline(null);

        push(new Intent().putExtra("message", "\"" + uid + "\""));
        waitUntil("the queued ref", () -> commands().size() == 1);
        push(new Intent().putExtra("message", "\"" + uid + "\""));
        // There is no event to wait on for a duplicate that must not be stored, so the test sleeps
        // to give background work time and then runs the looper.
        Thread.sleep(300);
        idle();
        assertEquals(1, commands().size());
        assertNull(persistence().findCardByUid(uid));
        setOnline(online);

        // A send_error message and a deleted_messages message each post a notification whose text
        // starts with the given words.
        push(new Intent().putExtra("message_type", "send_error").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertTrue(notified("Send error"));
        push(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        assertTrue(notified("Deleted messages"));
    }

    @Test
    public void repeatingAlarmRunsAQueuedCommandOnceOnlineAndStopsWithTheService() throws Exception {
        String uid = cardOfAnotherUser("Queued Quinn");
        String me = logIn();
        NetworkInfo online = setOnline(null);
        push(new Intent().putExtra("message", "\"" + uid + "\""));
        waitUntil("the queued ref", () -> commands().size() == 1);

        // Clearing earlier starts makes the next start the one caused by the boot broadcast.
        shadowOf(app()).clearStartedServices();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(Up5SyncService_.class.getName(), started.getComponent().getClassName());
        // Creating the sync service schedules a repeating alarm aimed at OnRepeatReceiver_.
        ServiceController<Up5SyncService_> service = Robolectric.buildService(Up5SyncService_.class, started).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        PendingIntent alarm = alarms.peekNextScheduledAlarm().operation;
        assertEquals(OnRepeatReceiver_.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());

        // Fired while offline, the alarm does not attempt the command, so its attempt count stays
        // 0.
        alarm.send();
        idle();
        Thread.sleep(300);
        assertEquals(0, commands().get(0).getProcessCount());

        setOnline(online);
        alarm.send();
        // Online, the same alarm runs the queued command: the contact is stored locally and saved
        // on the service.
        waitUntil("the alarm's ref", () -> commands().isEmpty() && persistence().findCardByUid(uid) != null);
        assertTrue(savedOnServer(me, uid));

        // A command marked as claimed by a run that never finished.
        Command claimed = new Command(Command.CommandType.TYPE_LINK, uid);
        claimed.setReceiverId("an interrupted alarm");
        persistence().persistCommand(claimed);
        // Destroying the service cancels its alarm and releases the claim, putting the receiver id
        // back to null; this command is the only row because the queue was empty.
        service.destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        waitUntil("the released command", () -> commands().get(0).getReceiverId() == null);
    }

    @Test
    public void linkCommandWaitsForALoginAndCountsFailedAttempts() throws Exception {
        String uid = cardOfAnotherUser("Linked Lou");
        PendingIntent alarm = startSyncService();
        push(new Intent().putExtra("message", "\"" + uid + "\""));
        // With nobody logged in, the pushed card is still stored locally and a TYPE_LINK command
        // is queued for it.
        waitUntil("the link command", () -> commands().size() == 1 && persistence().findCardByUid(uid) != null);
        assertEquals(Command.CommandType.TYPE_LINK, commands().get(0).getType());

        alarm.send();
        // The alarm tries the link and fails without a user; it counts the attempt and releases
        // its claim.
        waitUntil("a failed attempt", () -> commands().get(0).getProcessCount() == 1);
        assertNull(commands().get(0).getReceiverId());

        String me = logIn();
        // After a login, the next alarm links the card and empties the queue.
        alarm.send();
        waitUntil("the link", () -> commands().isEmpty());
        assertTrue(savedOnServer(me, uid));
    }

    @Test
    public void aCommandFailingOnAServiceErrorStaysQueuedAndIsTriedOnceWhenTheQueueRuns() throws Exception {
        String uid = cardOfAnotherUser("Later Lee");
        logIn();

        // A uid the service does not know makes the fetch fail and leaves a command behind.
        push(new Intent().putExtra("message", "\"nosuchcard\""));
        waitUntil("the failed ref", () -> commands().size() == 1);
        push(new Intent().putExtra("message", "\"" + uid + "\""));
        waitUntil("the new contact", () -> persistence().findCardByUid(uid) != null);

        // After a pause for background work, only the failing command is left; it has been tried
        // exactly once and is unclaimed.
        Thread.sleep(300);
        List<Command> queued = commands();
        assertEquals(1, queued.size());
        assertEquals("nosuchcard", queued.get(0).getCardUid());
        assertEquals(1, queued.get(0).getProcessCount());
        assertNull(queued.get(0).getReceiverId());
    }

    @Test
    public void aDeleteWhileLoggedOutWaitsForALogin() throws Exception {
        logIn();
        String name = Up5Application.getApplication().getUserName();
        Card card = new Card(Card.CardType.MY_CARD);
        card.setName("Mine");
        // The card is made directly on the service, and the app logs out before the delete is
        // pushed.
        card.setUid(remote().createOwnCard(card));
        remote().logout();
        PendingIntent alarm = startSyncService();
        CommandHelper_.getInstance_(app()).pushCommand(Command.CommandType.TYPE_DELETE, card);
        waitUntil("the queued delete", () -> commands().size() == 1);
        // The delete waits in the queue, and the card is still on the service.
        assertNotNull(remote().get(card.getUid()));

        remote().login(name, "secret");
        // After logging in with the same name, the alarm runs the delete and the card is gone from
        // the service.
        alarm.send();
        waitUntil("the delete", () -> commands().isEmpty() && remote().get(card.getUid()) == null);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<Command> commands() throws Exception {
        return persistence().getHelper().getCommandDao().queryForAll();
    }

    /** Plays the push service: the RECEIVE broadcast, then the service intent the receiver started. */
    private static void push(Intent message) {
        // setAction and addCategory change the caller's intent; the broadcast carries the GCM
        // RECEIVE action and the app's package as its category.
        app().sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("com.up5"));
        idle();
        Intent started = nextStartedService(GcmNotificationService_.class);
        // onHandleIntent is called directly, so the message has been handled on this thread before
        // push returns.
        Robolectric.buildService(GcmNotificationService_.class, started).create().get().onHandleIntent(started);
        idle();
    }

    private static boolean notified(String text) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Matches by prefix, since the notification text may go on after these words.
            if (shadowOf(notification).getContentText().toString().startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the sync service the app asked for at start and returns the alarm it set. */
    private static PendingIntent startSyncService() {
        // Relies on a start request the app has already queued; creating the service schedules the
        // alarm that the caller fires.
        Robolectric.buildService(Up5SyncService_.class, nextStartedService(Up5SyncService_.class)).create();
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation;
    }

    private static Intent nextStartedService(Class<?> service) {
        Intent intent;
        // Takes starts off the queue until one for the given service comes; starts of other
        // services ahead of it are dropped, and fail throws when none is found.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        fail("No start of " + service.getSimpleName());
        return null;
    }

    /** Sets the active network (null: offline) and returns the one before. */
    private static NetworkInfo setOnline(NetworkInfo network) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        return before;
    }

    private static String logIn() throws Exception {
        // Registering leaves the new user logged in, so the app's user uid is theirs.
        remote().register(uniqueName("me"), "secret");
        return Up5Application.getApplication().getUserUid();
    }

}
