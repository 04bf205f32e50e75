/*
 * Tests of the command queue in CommandHelper: pushCommand runs a command right away or stores it,
 * and popCommand hands stored commands out to one claimant at a time. Each test works against the
 * stub card service and reads the command table directly through the DAO to see what stayed
 * queued.
 */
package com.up5.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.up5.Up5Application;
import com.up5.Up5TestCase;
import com.up5.data.PersistenceFacade_;
import com.up5.data.db.entity.Card;
import com.up5.data.db.entity.Command;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CommandHelperTest extends Up5TestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PersistenceFacade_ persistence = PersistenceFacade_.getInstance_(app);

    @Test
    public void aPushRunsAtOnceWhenTheQueueIsEmptyAndWhileOfflineWaitsForTheNextPush() throws Exception {
        login();
        Card card = persist("Anna");
        // Online and logged in, the upload runs at once: the card gets a uid and no command is
        // left.
        push(Command.CommandType.TYPE_UPLOAD, card);
        assertFalse(card.isUidEmpty());
        assertTrue(commands().isEmpty());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clearing the active network takes the device offline; the online network is kept so it
        // can be restored later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        push(Command.CommandType.TYPE_DELETE, card);
        List<Command> queued = commands();
        assertEquals(1, queued.size());
        assertEquals(Command.CommandType.TYPE_DELETE, queued.get(0).getType());
        assertEquals(card.getUid(), queued.get(0).getCardUid());
        // The delete is stored with the card's uid, and the card is still on the service.
        assertEquals(1, remote().listOwnCards(userUid()).length);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, the next push also runs the stored delete, so the queue empties and the
        // user has no cards left on the service.
        push(Command.CommandType.TYPE_DOWNLOAD, card);
        assertTrue(commands().isEmpty());
        assertEquals(0, remote().listOwnCards(userUid()).length);
    }

    @Test
    public void aFailedCommandStaysQueuedAndEachPushRetriesTheQueueOnce() throws Exception {
        String user = login();
        // Logged out, the upload fails; after the same card is pushed twice, the test expects a
        // single command with one recorded attempt and no claimant.
        Up5Application.getApplication().logout();
        Card card = persist("Anna");
        push(Command.CommandType.TYPE_UPLOAD, card);
        push(Command.CommandType.TYPE_UPLOAD, card);
        List<Command> queued = commands();
        assertEquals(1, queued.size());
        assertEquals(1, queued.get(0).getProcessCount());
        assertNull(queued.get(0).getReceiverId());

        // After logging in again, one push of another card runs both commands: both cards get uids
        // and the service lists two cards.
        remote().login(user, "secret");
        Card other = persist("Bob");
        push(Command.CommandType.TYPE_UPLOAD, other);
        assertTrue(commands().isEmpty());
        assertFalse(card.isUidEmpty());
        assertFalse(other.isUidEmpty());
        assertEquals(2, remote().listOwnCards(userUid()).length);
    }

    @Test
    public void popClaimsTheUnclaimedCommandWithFewestAttemptsOffTheUiThreadOnly() throws Exception {
        // Three unclaimed commands with 2, 0 and 1 attempts, told apart by their card uids.
        for (int attempts : new int[] {2, 0, 1}) {
            Command command = new Command(Command.CommandType.TYPE_LINK, "uid" + attempts);
            command.setProcessCount(attempts);
            persistence.persistCommand(command);
        }
        CommandHelper helper = CommandHelper_.getInstance_(app);
        try {
            // The test thread is Robolectric's main thread, and popCommand must throw there.
            helper.popCommand("main");
            fail("popCommand ran on the UI thread");
        } catch (RuntimeException expected) {
        }

        // With a null receiver, the command with the fewest attempts is returned but left
        // unclaimed, since r's first claim still gets uid0. After that, r claims uid1 and then
        // uid2 in order of attempts, and once all three are claimed pop returns null.
        assertEquals("uid0", offUiThread(() -> helper.popCommand(null)).getCardUid());
        assertEquals("uid0", offUiThread(() -> helper.popCommand("r")).getCardUid());
        assertEquals("uid1", offUiThread(() -> helper.popCommand("r")).getCardUid());
        assertEquals("uid2", offUiThread(() -> helper.popCommand("r")).getCardUid());
        assertNull(offUiThread(() -> helper.popCommand("r")));
    }

    private String login() throws Exception {
        String user = uniqueName("queue");
        remote().register(user, "secret");
        return user;
    }

    private static String userUid() {
        return Up5Application.getApplication().getUserUid();
    }

    private Card persist(String name) {
        Card card = new Card(Card.CardType.MY_CARD);
        card.setName(name);
        card.setActions("0:+100;");
        persistence.persistCard(card);
        // Runs whatever persisting the card posted to the main looper.
        idle();
        return card;
    }

    private void push(Command.CommandType type, Card card) throws Exception {
        CommandHelper_.getInstance_(app).pushCommand(type, card);
        // pushCommand's work may run on the counting background pool, so the push has ended only
        // when no background task is left.
        waitForBackgroundTasks();
    }

    private List<Command> commands() throws Exception {
        return persistence.getHelper().getCommandDao().queryForAll();
    }

    private static <T> T offUiThread(Callable<T> call) throws Exception {
        // A new thread for each call keeps popCommand off the main thread; get waits for the
        // result and wraps a thrown exception in an ExecutionException.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get();
        } finally {
            executor.shutdown();
        }
    }
}
