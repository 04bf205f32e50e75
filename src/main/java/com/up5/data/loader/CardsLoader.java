/*
 * Loads the user's own cards for a list screen, sorted with PersistenceFacade.sortCards on both
 * paths. If the facade's card cache already holds data, the list is delivered at once on the
 * calling thread. Otherwise forceLoad runs loadInBackground on a worker thread.
 */
package com.up5.data.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.up5.data.PersistenceFacade;
import com.up5.data.PersistenceFacade_;
import com.up5.data.db.entity.Card;
import com.up5.util.LogUtils;

import java.util.List;

public class CardsLoader extends AsyncTaskLoader<List<Card>> {

    public static final String TAG = LogUtils.makeLogTag(CardsLoader.class.getSimpleName());

    /**
     * Field initializers run after super(context), so getContext() already returns the loader's
     * context here.
     */
    PersistenceFacade persistenceFacade = PersistenceFacade_.getInstance_(getContext());

    public CardsLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (persistenceFacade.isCardsCacheEmpty()) {
            forceLoad();
        } else {
            List<Card> results = persistenceFacade.getCards();
            PersistenceFacade.sortCards(results);
            deliverResult(results);
        }
    }

    @Override
    public List<Card> loadInBackground() {
        List<Card> results = persistenceFacade.getCards();
        PersistenceFacade.sortCards(results);
        return results;
    }
}
