/*
 * A card item view using the template_card_item layout. It differs from its parent only in how the
 * card photo is loaded.
 */
package com.up5.ui.adapters.binder;

import android.content.Context;

import com.up5.R;
import com.up5.data.db.entity.Card;
import com.up5.util.PicassoUtils;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.template_card_item)
public class TemplateCardItemViewBinder extends CardItemViewBinder {

    public TemplateCardItemViewBinder(Context context) {
        super(context);
    }

    @Override
    public void bindPhoto(Card item) {
        // A non-null photo string is parsed as an int and passed where a drawable id such as
        // photo_no is accepted. A non-numeric string throws NumberFormatException; null falls back
        // to the photo_no drawable.
        if (item.getPhoto() != null) {
            PicassoUtils.loadCard(Integer.parseInt(item.getPhoto()), photo);
        } else {
            PicassoUtils.loadCard(R.drawable.photo_no, photo);
        }
    }
}
