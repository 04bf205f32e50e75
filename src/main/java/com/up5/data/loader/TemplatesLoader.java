/*
 * Supplies template cards from PersistenceFacade without sorting them, unlike the card and contact
 * loaders. A null template list counts as not loaded and triggers a background load. Any other
 * list, even an empty one, is delivered straight away.
 */
package com.up5.data.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.up5.data.PersistenceFacade;
import com.up5.data.PersistenceFacade_;
import com.up5.data.db.entity.Card;
import com.up5.util.LogUtils;

import java.util.List;

public class TemplatesLoader extends AsyncTaskLoader<List<Card>> {

    public static final String TAG = LogUtils.makeLogTag(TemplatesLoader.class.getSimpleName());

    /**
     * Runs after super(context), so getContext() is already set.
     */
    PersistenceFacade persistenceFacade = PersistenceFacade_.getInstance_(getContext());

    public TemplatesLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (persistenceFacade.getTemplates() == null) {
            forceLoad();
        } else {
            deliverResult(persistenceFacade.getTemplates());
        }
    }

    @Override
    public List<Card> loadInBackground() {
        return persistenceFacade.getTemplates();
    }
}
