/*
 * Keeps the app's local SQLite data behind one singleton, using the ORMLite DAOs of
 * Up5DatabaseHelper for cards, queued commands and uid entries. Own cards and contacts are read
 * through lazily filled lists kept newest first. persistCard and deleteCard write the database,
 * bring those lists in line and then, outside the facade lock, send a CardsUpdateEvent or
 * ContactsUpdateEvent so open screens reload. Lookups by id or uid try the cached lists before the
 * database, so callers share the cached Card objects. The helper is created on first use from the
 * injected context.
 */
package com.up5.data;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.up5.R;
import com.up5.data.db.Up5DatabaseHelper;
import com.up5.data.db.entity.Card;
import com.up5.data.db.entity.Command;
import com.up5.data.db.entity.UidEntry;
import com.up5.service.events.CardsUpdateEvent;
import com.up5.service.events.ContactsUpdateEvent;
import com.up5.util.EventObserver;
import com.up5.util.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Supports the local database: cards, queued commands and known uids.
 *
 * Own cards (MY_CARD) and contacts (MY_CONTACT) are cached in two lists, each read from the
 * database on first use. Loaders, background commands and the UI call in from different threads,
 * so the methods that touch the database or the caches are synchronized on this facade. The cached
 * lists are handed out as they are (callers may remove from them); changes made here and
 * sortCards lock the list itself as well.
 */
@EBean(scope = EBean.Scope.Singleton)
public class PersistenceFacade {

    public static final String TAG = LogUtils.makeLogTag(PersistenceFacade.class.getSimpleName());

    /**
     * Id descending, so the newest card comes first.
     */
    private static final Comparator<Card> ID_DESCENDING = new Comparator<Card>() {
        @Override
        public int compare(Card lhs, Card rhs) {
            // Subtracting the ids gives a positive result when rhs is newer. For lhs 3 and rhs 7
            // the result is 7 - 3 = 4, so card 7 sorts before card 3.
            return rhs.getId() - lhs.getId();
        }
    };

    /**
     * Set by PersistenceFacade_.init_ to the application context, so the helper and the resource
     * reads hold no activity.
     */
    @RootContext
    protected Context context;

    /**
     * Created by getHelper on first use and kept for the life of the singleton. Every DAO call
     * goes through it.
     */
    private Up5DatabaseHelper helper;

    /**
     * null until first read from the database.
     */
    private List<Card> cards;
    private List<Card> contacts;

    /**
     * Built once from R.array.templates.
     */
    private List<Card> templates;

    /**
     * Synchronized so that two threads racing on first use can't build two helpers.
     */
    public synchronized Up5DatabaseHelper getHelper() {
        if (helper == null) {
            helper = new Up5DatabaseHelper(context);
        }
        return helper;
    }

    /**
     * Own cards, read from the database on first use.
     */
    public synchronized List<Card> getCards() {
        if (cards == null) {
            // The loaded list is already sorted newest first. Later additions keep that order
            // through cacheCard.
            cards = loadCards(Card.CardType.MY_CARD);
        }
        return cards;
    }

    /**
     * Saved contacts, read from the database on first use.
     */
    public synchronized List<Card> getContacts() {
        if (contacts == null) {
            contacts = loadCards(Card.CardType.MY_CONTACT);
        }
        return contacts;
    }

    /**
     * True while the own cards are not read yet or there are none.
     */
    public synchronized boolean isCardsCacheEmpty() {
        // Unlike getCards, this never triggers a load, so a list that hasn't been read yet counts
        // as empty.
        return cards == null || cards.isEmpty();
    }

    public synchronized boolean isContactsCacheEmpty() {
        return contacts == null || contacts.isEmpty();
    }

    public synchronized int getCardsSize() {
        // Loads the cache if needed, so the first call reads the database.
        return getCards().size();
    }

    public synchronized int getContactsSize() {
        return getContacts().size();
    }

    /**
     * Counts the own cards stored in the database.
     */
    public synchronized int calcNewCardsCount() {
        // Runs a count query every time and ignores the cache. It gives 0 when the query fails.
        return countCards(Card.CardType.MY_CARD);
    }

    /**
     * Counts the contacts stored in the database.
     */
    public synchronized int calcNewContactsCount() {
        return countCards(Card.CardType.MY_CONTACT);
    }

    /**
     * The cached own card or contact with this id, or null.
     */
    public synchronized Card findInCacheById(int id) {
        // Loads both lists if needed and searches the own cards first.
        Card result = findById(getCards(), id);
        if (result == null) {
            result = findById(getContacts(), id);
        }
        return result;
    }

    /**
     * The cached instance when there is one, so every caller works on the same object; else the
     * stored card, or null.
     */
    public synchronized Card findCardById(int id) {
        Card result = findInCacheById(id);
        if (result == null) {
            try {
                // A card of another type, or one not yet cached, comes fresh from the DAO. A
                // failure is logged and gives null.
                result = getHelper().getCardDao().queryForId(id);
            } catch (SQLException e) {
                LogUtils.LOGE(TAG, "Can't find card by id " + id, e);
            }
        }
        return result;
    }

    /**
     * The cached card with this uid when there is one, else the first stored one, or null. A null
     * or empty uid finds nothing.
     */
    public synchronized Card findCardByUid(String uid) {
        if (uid == null || "".equals(uid)) {
            return null;
        }
        Card result = findByUid(getCards(), uid);
        if (result == null) {
            result = findByUid(getContacts(), uid);
        }
        if (result == null) {
            try {
                QueryBuilder<Card, Integer> qb = getHelper().getCardDao().queryBuilder();
                // SelectArg binds the uid as a query parameter rather than pasting it into the SQL
                // text.
                qb.where().eq("uid", new SelectArg(uid));
                // queryForFirst gives null when no row matches. If several rows share the uid, the
                // database decides which one comes first.
                result = qb.queryForFirst();
            } catch (SQLException e) {
                LogUtils.LOGE(TAG, "Can't find card by uid " + uid, e);
            }
        }
        return result;
    }

    /**
     * Creates the card (it gets its id) or updates it, puts it in the cached list of its type
     * (replacing an older copy with the same id) and tells open lists through a CardsUpdateEvent or
     * ContactsUpdateEvent.
     */
    public void persistCard(Card card) {
        // The flag carries success out of the locked block. The event then goes out only after a
        // successful write, and without holding the facade lock.
        boolean stored = false;
        synchronized (this) {
            try {
                getHelper().getCardDao().createOrUpdate(card);
                stored = true;
                // The card is cached only after the write succeeded and with its final id, so a
                // later findCardById(id) returns this same object.
                cacheCard(card);
            } catch (SQLException e) {
                LogUtils.LOGE(TAG, "Can't persist card " + card.getId(), e);
            }
        }
        if (stored) {
            sendUpdateEvent(card.getType());
        }
    }

    /**
     * Deletes the card, drops it from the caches and sends the update event of its type.
     */
    public void deleteCard(Card card) {
        boolean deleted = false;
        synchronized (this) {
            try {
                getHelper().getCardDao().delete(card);
                deleted = true;
            } catch (SQLException e) {
                LogUtils.LOGE(TAG, "Can't delete card " + card.getId(), e);
            }
            // Removal from both caches runs whether or not the delete succeeded. A list not yet
            // loaded (null) is skipped.
            removeFromCache(cards, card);
            removeFromCache(contacts, card);
        }
        if (deleted) {
            sendUpdateEvent(card.getType());
        }
    }

    /**
     * Unlike findCardByUid, a null uid is passed to the query as it is. The result is null when
     * nothing matches or the query fails.
     */
    public synchronized UidEntry findUidEntry(String uid) {
        UidEntry result = null;
        try {
            QueryBuilder<UidEntry, Integer> qb = getHelper().getUidEntryDao().queryBuilder();
            qb.where().eq("uid", new SelectArg(uid));
            result = qb.queryForFirst();
        } catch (SQLException e) {
            LogUtils.LOGE(TAG, "Can't find uid entry " + uid, e);
        }
        return result;
    }

    public synchronized void persistUidEntry(UidEntry uidEntry) {
        try {
            getHelper().getUidEntryDao().createOrUpdate(uidEntry);
        } catch (SQLException e) {
            LogUtils.LOGE(TAG, "Can't persist uid entry " + uidEntry.getUid(), e);
        }
    }

    public synchronized void persistCommand(Command command) {
        try {
            getHelper().getCommandDao().createOrUpdate(command);
        } catch (SQLException e) {
            LogUtils.LOGE(TAG, "Can't persist command " + command.getId(), e);
        }
    }

    public synchronized void deleteCommand(Command command) {
        try {
            getHelper().getCommandDao().delete(command);
        } catch (SQLException e) {
            LogUtils.LOGE(TAG, "Can't delete command " + command.getId(), e);
        }
    }

    /**
     * Stored commands of this type for this card id and ref flag; empty when there are none.
     */
    public synchronized List<Command> findCommands(Command.CommandType type, int cardId, boolean isRef) {
        List<Command> result = new ArrayList<Command>();
        try {
            QueryBuilder<Command, Integer> qb = getHelper().getCommandDao().queryBuilder();
            // All three must match. Commands with the same type and card id but the other isRef
            // value are not returned.
            qb.where().eq("type", new SelectArg(type))
                    .and().eq("cardId", new SelectArg(cardId))
                    .and().eq("isRef", new SelectArg(isRef));
            // A failed query leaves the list empty rather than null, so callers can iterate
            // without a check.
            result.addAll(qb.query());
        } catch (SQLException e) {
            LogUtils.LOGE(TAG, "Can't find commands " + type + " of card " + cardId, e);
        }
        return result;
    }

    /**
     * Releases every claimed command (receiverId := null), so the next pop may take it again.
     */
    public synchronized void resetCommands() {
        try {
            UpdateBuilder<Command, Integer> ub = getHelper().getCommandDao().updateBuilder();
            // There is no where clause, so the update touches every command row.
            ub.updateColumnValue("receiverId", null);
            ub.update();
        } catch (SQLException e) {
            LogUtils.LOGE(TAG, "Can't reset commands.", e);
        }
    }

    /**
     * One MY_CARD card per drawable of R.array.templates: its photo is the drawable id as text,
     * its name the drawable's entry name (e.g. "template_blue").
     */
    public synchronized List<Card> getTemplates() {
        // Built once under the facade lock. Every later call returns the same list and the same
        // Card objects.
        if (templates == null) {
            Resources resources = context.getResources();
            TypedArray array = resources.obtainTypedArray(R.array.templates);
            try {
                List<Card> result = new ArrayList<Card>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    // getResourceId gives 0 for an entry that is not a resource reference. Such
                    // entries are skipped, so the list can be shorter than the array.
                    int resourceId = array.getResourceId(i, 0);
                    if (resourceId != 0) {
                        // These cards are not stored or cached here. They exist only in this list.
                        Card card = new Card(Card.CardType.MY_CARD);
                        card.setPhoto(String.valueOf(resourceId));
                        card.setName(resources.getResourceEntryName(resourceId));
                        result.add(card);
                    }
                }
                templates = result;
            } finally {
                // recycle sits in finally, so the TypedArray is released even if a resource lookup
                // throws.
                array.recycle();
            }
        }
        return templates;
    }

    /**
     * Sorts in place by id, descending.
     */
    public static void sortCards(List<Card> cards) {
        // Locks the list itself, the same monitor that cacheCard, removeFromCache, findById and
        // findByUid take. A sort therefore never overlaps their scans or changes.
        synchronized (cards) {
            Collections.sort(cards, ID_DESCENDING);
        }
    }

    /**
     * Runs under the caller's lock (getCards or getContacts). A failed query gives an empty list,
     * which the caller caches, so the read is not retried while that list is kept.
     */
    private List<Card> loadCards(Card.CardType type) {
        List<Card> result = new ArrayList<Card>();
        try {
            QueryBuilder<Card, Integer> qb = getHelper().getCardDao().queryBuilder();
            qb.where().eq("type", new SelectArg(type));
            result.addAll(qb.query());
            sortCards(result);
        } catch (SQLException e) {
            LogUtils.LOGE(TAG, "Can't load cards of type " + type, e);
        }
        return result;
    }

    private int countCards(Card.CardType type) {
        int result = 0;
        try {
            QueryBuilder<Card, Integer> qb = getHelper().getCardDao().queryBuilder();
            qb.where().eq("type", new SelectArg(type));
            // countOf returns a long, which is narrowed to int here.
            result = (int) qb.countOf();
        } catch (SQLException e) {
            LogUtils.LOGE(TAG, "Can't count cards of type " + type, e);
        }
        return result;
    }

    /**
     * Makes this instance the cached one of its type: the list is read first if needed, then the
     * card replaces the copy with its id or is added.
     */
    private void cacheCard(Card card) {
        Card.CardType type = card.getType();
        // For a type other than MY_CARD or MY_CONTACT, both own and other are null, and nothing is
        // cached.
        List<Card> own = type == Card.CardType.MY_CARD ? getCards() : (type == Card.CardType.MY_CONTACT ? getContacts() : null);
        // other is read from the field, not its getter, so a list not yet loaded stays unloaded.
        // Removing the card there keeps it in at most one list when its type differs from the list
        // it was cached under.
        List<Card> other = type == Card.CardType.MY_CARD ? contacts : (type == Card.CardType.MY_CONTACT ? cards : null);
        removeFromCache(other, card);
        if (own != null) {
            synchronized (own) {
                // indexOf uses Card.equals to find an older copy. With no match the card is
                // appended and the list re-sorted, so adding id 9 to [8, 5] gives [9, 8, 5].
                int index = own.indexOf(card);
                if (index < 0) {
                    own.add(card);
                    Collections.sort(own, ID_DESCENDING);
                } else {
                    own.set(index, card);
                }
            }
        }
    }

    /**
     * A null list was never loaded, so there is nothing to remove from it.
     */
    private static void removeFromCache(List<Card> list, Card card) {
        if (list != null) {
            synchronized (list) {
                list.remove(card);
            }
        }
    }

    private static Card findById(List<Card> list, int id) {
        // A linear scan under the list lock. The first card with the id wins.
        synchronized (list) {
            for (Card card : list) {
                if (card.getId() == id) {
                    return card;
                }
            }
        }
        return null;
    }

    private static Card findByUid(List<Card> list, String uid) {
        synchronized (list) {
            for (Card card : list) {
                // Calling equals on the argument means cards with a null uid neither match nor
                // throw.
                if (uid.equals(card.getUid())) {
                    return card;
                }
            }
        }
        return null;
    }

    private void sendUpdateEvent(Card.CardType type) {
        // Types other than MY_CARD and MY_CONTACT send no event.
        if (type == Card.CardType.MY_CARD) {
            EventObserver.sendEvent(context, new CardsUpdateEvent());
        } else if (type == Card.CardType.MY_CONTACT) {
            EventObserver.sendEvent(context, new ContactsUpdateEvent());
        }
    }
}
