/*
 * Loads the user's contact cards, sorted with PersistenceFacade.sortCards on both paths. A
 * non-empty contacts cache is delivered at once on the calling thread. An empty one makes
 * forceLoad fetch the contacts in loadInBackground on a worker thread.
 */
package com.up5.data.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.up5.data.PersistenceFacade;
import com.up5.data.PersistenceFacade_;
import com.up5.data.db.entity.Card;
import com.up5.util.LogUtils;

import java.util.List;

public class ContactsLoader extends AsyncTaskLoader<List<Card>> {

    public static final String TAG = LogUtils.makeLogTag(ContactsLoader.class.getSimpleName());

    /**
     * Runs after super(context), so getContext() is already set when the facade is looked up.
     */
    PersistenceFacade persistenceFacade = PersistenceFacade_.getInstance_(getContext());

    public ContactsLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (persistenceFacade.isContactsCacheEmpty()) {
            forceLoad();
        } else {
            List<Card> results = persistenceFacade.getContacts();
            PersistenceFacade.sortCards(results);
            deliverResult(results);
        }
    }

    @Override
    public List<Card> loadInBackground() {
        List<Card> results = persistenceFacade.getContacts();
        PersistenceFacade.sortCards(results);
        return results;
    }
}
