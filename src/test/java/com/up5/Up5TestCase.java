/*
 * Base class for the Robolectric tests. Before each test the AndroidAnnotations background work is
 * routed through a pool that counts pending tasks. After each test the generated singletons'
 * instance_ fields are nulled, the database helper is closed and EventObserver's static receivers
 * are cleared. Subclasses use the helpers to run main-looper work, to poll a condition while
 * background threads finish, to run the RemoteIntentService_ starts the app queued, and to make
 * users and cards on the card service through the remote facade.
 */
package com.up5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.up5.data.PersistenceFacade_;
import com.up5.data.RemoteFacade_;
import com.up5.data.SettingsFacade_;
import com.up5.data.db.entity.Card;
import com.up5.data.remote.CardStub;
import com.up5.service.RemoteIntentService_;
import com.up5.util.EventObserver;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests: the app's singletons outlive a test in Robolectric's shared sandbox, so they
 * are dropped after each one and the next test's application makes fresh ones. Also plays the
 * host's part for started services and waits for background work.
 */
@RunWith(Up5TestRunner.class)
public abstract class Up5TestCase {

    /** Background tasks submitted and not yet ended. */
    private static final AtomicInteger PENDING = new AtomicInteger();

    /**
     * Runs the app's @Background work and counts it from submission to its end, so a test can wait
     * until all of it has ended (the executor's own counts miss a task that a worker has just taken).
     */
    private static final ScheduledThreadPoolExecutor BACKGROUND = new ScheduledThreadPoolExecutor(4) {
        @Override
        protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task) {
            // decorateTask runs when a task is submitted and before it is queued, so the count is
            // already up by the time a worker could pick the task up.
            PENDING.incrementAndGet();
            return task;
        }

        @Override
        protected void afterExecute(Runnable runnable, Throwable thrown) {
            // afterExecute runs on the worker after each run, whether the task returned or threw.
            PENDING.decrementAndGet();
        }
    };

    @Before
    public void countBackgroundTasks() {
        // Installed again before every test, so all of that test's background work goes through
        // the counting pool.
        BackgroundExecutor.setExecutor(BACKGROUND);
    }

    @After
    public void dropSingletons() throws Exception {
        PersistenceFacade_ persistence = (PersistenceFacade_) clearInstance(PersistenceFacade_.class);
        // Null when the test never created the persistence facade; otherwise its helper is closed,
        // so the next test's facade opens the database itself.
        if (persistence != null) {
            persistence.getHelper().close();
        }
        clearInstance(RemoteFacade_.class);
        clearInstance(SettingsFacade_.class);
        // RECEIVERS is a static map of EventObserver; clearing it keeps receivers registered in
        // one test from getting events sent in the next.
        Field receivers = EventObserver.class.getDeclaredField("RECEIVERS");
        receivers.setAccessible(true);
        ((Map<?, ?>) receivers.get(null)).clear();
    }

    private static Object clearInstance(Class<?> singleton) throws Exception {
        // Reads the generated static instance_ field, sets it to null and returns what it held, or
        // null when no instance was made.
        Field field = singleton.getDeclaredField("instance_");
        field.setAccessible(true);
        Object instance = field.get(null);
        field.set(null, null);
        return instance;
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background threads (BackgroundExecutor, loaders, HTTP) until the condition holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds with a 10 ms sleep each, so about ten seconds plus the time the
        // looper and the condition take. Each round first runs the main looper, so results that
        // background threads posted there can make the condition true.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Timed out waiting for " + what);
    }

    /** Plays the host: runs the RemoteIntentService_ intents the app started. */
    protected static void runStartedServices() {
        Intent intent;
        // Drains every queued service start; starts of other services are taken off the queue and
        // dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (RemoteIntentService_.class.getName().equals(intent.getComponent().getClassName())) {
                // onHandleIntent is called directly, so the intent's work runs on this thread and
                // has ended before the loop goes on.
                Robolectric.buildService(RemoteIntentService_.class, intent).create().get().onHandleIntent(intent);
            }
        }
        idle();
    }

    /** A user name no other test uses. */
    protected static String uniqueName(String prefix) {
        // nanoTime gives a different number at each call in practice, which keeps names apart
        // across tests that share the card service.
        return prefix + System.nanoTime() + "@test.example";
    }

    protected static void waitForBackgroundTasks() throws Exception {
        waitUntil("the background tasks", () -> PENDING.get() == 0);
    }

    protected static RemoteFacade_ remote() {
        return RemoteFacade_.getInstance_(Up5Application.getApplication());
    }

    protected static PersistenceFacade_ persistence() {
        return PersistenceFacade_.getInstance_(Up5Application.getApplication());
    }

    /** Another device's user uploads a card; it is on the service only. */
    protected static String cardOfAnotherUser(String name) throws Exception {
        // Registering logs in as the new owner, and the card is made under that owner; logging out
        // afterwards leaves the app logged out, as a new device would find it.
        remote().register(uniqueName("owner"), "secret");
        Card card = new Card(Card.CardType.MY_CARD);
        card.setName(name);
        String uid = remote().createOwnCard(card);
        remote().logout();
        assertFalse(Up5Application.getApplication().isLoggedIn());
        return uid;
    }

    /** Whether the service lists the card among the user's saved cards. */
    protected static boolean savedOnServer(String userUid, String uid) throws Exception {
        for (CardStub stub : remote().listRefCards(userUid)) {
            if (uid.equals(stub.getUid())) {
                return true;
            }
        }
        return false;
    }
}
