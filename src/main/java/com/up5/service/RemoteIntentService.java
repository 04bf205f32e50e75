/*
 * Fetches the user's own cards and contact cards from the server and saves any not seen before.
 * initAll starts the service with the FETCH_ALL action. RemoteIntentService_ reads the userUid
 * extra and calls fetchAll, which lists each kind through RemoteFacade and hands the stubs to
 * saveStubs. A uid counts as seen once it has a UidEntry, the same record GcmNotificationService
 * checks. Each kind that gains new cards raises its own update event.
 */
package com.up5.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.up5.Up5Application;
import com.up5.data.PersistenceFacade;
import com.up5.data.RemoteFacade;
import com.up5.data.db.entity.Card;
import com.up5.data.db.entity.UidEntry;
import com.up5.data.remote.CardStub;
import com.up5.service.events.CardsUpdateEvent;
import com.up5.service.events.ContactsUpdateEvent;
import com.up5.util.EventObserver;
import com.up5.util.LogUtils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EIntentService;
import org.androidannotations.annotations.ServiceAction;

@EIntentService
public class RemoteIntentService extends IntentService {

    /**
     * FETCH_ALL is built from this prefix and must equal RemoteIntentService_.ACTION_FETCH_ALL,
     * the value the subclass dispatches on.
     */
    private final static String BASE = "com.up5.action";

    public static final String TAG = LogUtils.makeLogTag(RemoteIntentService_.class.getSimpleName());

    @Bean protected PersistenceFacade persistenceFacade;
    @Bean protected RemoteFacade remoteFacade;

    public RemoteIntentService() {
        super(RemoteIntentService.class.getSimpleName());
    }

    /**
     * Left empty because RemoteIntentService_ calls it first and then dispatches by action itself.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    public static void initAll(String userUid) {
        Context context = Up5Application.getApplication();
        RemoteIntentService_.intent(context).fetchAll(userUid).start();
    }

    public static final String FETCH_ALL = BASE + ".FETCH_ALL";
    @ServiceAction(FETCH_ALL)
    protected void fetchAll(String userUid) {
        // Own cards are fetched and saved before contacts, and a failure on one kind does not stop
        // the other.
        saveStubs(getStubs(userUid, Card.CardType.MY_CARD), Card.CardType.MY_CARD);
        saveStubs(getStubs(userUid, Card.CardType.MY_CONTACT), Card.CardType.MY_CONTACT);
    }

    /**
     * Returns null when the remote call throws, and saveStubs treats null as nothing to save.
     */
    private CardStub[] getStubs(String userUid, Card.CardType cardType) {
        CardStub[] result = null;
        try {
            switch (cardType) {
                case MY_CARD:
                    result = remoteFacade.listOwnCards(userUid);
                    break;
                case MY_CONTACT:
                    result = remoteFacade.listRefCards(userUid);
                    break;
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Can't get stubs.", e);
        }
        return result;
    }

    private boolean saveStubs(CardStub[] stubs, Card.CardType cardType) {
        boolean result = false;
        if (stubs != null) {

            for (CardStub stub : stubs) {
                String uid = stub.getUid();
                try {
                    UidEntry uidEntry = persistenceFacade.findUidEntry(uid);
                    // Known uids are skipped, so fetching the same list twice saves nothing and
                    // sends no event. The uid is recorded only after its card is saved, so a card
                    // that fails to save leaves its uid unrecorded.
                    if (uidEntry == null) {
                        Card card = new Card(cardType, uid);
                        RemoteFacade.stubToCard(stub, card);
                        persistenceFacade.persistCard(card);

                        uidEntry = new UidEntry(uid);
                        persistenceFacade.persistUidEntry(uidEntry);

                        result = true;
                    }
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, "Can't save stubs.", e);
                }
            }
        }

        // One event per kind, sent only if at least one new card was saved in this call.
        if (result) {
            Context context = Up5Application.getApplication();

            EventObserver.Event event = null;
            switch (cardType) {
                case MY_CARD:
                    event = new CardsUpdateEvent();
                    break;
                case MY_CONTACT:
                    event = new ContactsUpdateEvent();
                    break;
            }
            if (event != null) {
                EventObserver.sendEvent(context, event);
            }
        }
        return result;
    }
}
