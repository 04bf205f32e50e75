/*
 * Base type for one kind of contact field. Each subclass constructor sets four resource ids, which
 * the getters return or resolve through the application's resources. Subclasses supply the default
 * text through getValue.
 */
package com.up5.ui.adapters.masterdata;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.up5.Up5Application;

public abstract class Contact {

    protected int iconId;
    protected int titleId;
    protected int linkedViewId;
    protected int viewId;
    /**
     * Resources are read from the application object when each Contact is constructed, so the
     * application must already exist at that point.
     */
    private Resources resources = Up5Application.getApplication().getResources();

    protected Contact() {
    }

    /**
     * The icon and title are resolved from resources on every call; nothing is cached.
     */
    public Drawable getIcon() {
        return resources.getDrawable(iconId);
    }

    public String getTitle() {
        return resources.getString(titleId);
    }

    public int getLinkedViewId() {
        return linkedViewId;
    }

    public int getViewId() {
        return viewId;
    }


    public abstract String getValue();
}
