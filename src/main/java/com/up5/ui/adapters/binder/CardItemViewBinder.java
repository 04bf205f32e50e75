/*
 * Row view for one card. bind fills the labels and sets each contact icon's visibility and tag
 * from the card, then loads the photo and userpic through PicassoUtils. The click handlers read
 * the tag that bind stored and pass it, with the context, to the matching Utils method. A hidden
 * icon takes no taps, so a handler runs only for a contact that has a non-empty value. The view
 * fields are filled by CardItemViewBinder_ before init and bind use them.
 */
package com.up5.ui.adapters.binder;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.up5.R;
import com.up5.data.PersistenceFacade;
import com.up5.data.RemoteFacade;
import com.up5.data.db.entity.Card;
import com.up5.ui.adapters.masterdata.ContactEntry;
import com.up5.util.PicassoUtils;
import com.up5.util.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * One card in a list: photo, userpic, name, position and one icon per contact the card has. A
 * tap on an icon opens the matching intent with the value kept in the icon's tag.
 */
@EViewGroup(R.layout.card_item)
public class CardItemViewBinder extends LinearLayout {

    @ViewById
    protected ImageView photo;

    @ViewById
    protected RoundedImageView userpic;

    @ViewById
    protected TextView name_label;

    @ViewById
    protected TextView info_label;

    @ViewById
    protected ImageView phone;

    @ViewById
    protected ImageView email;

    @ViewById
    protected ImageView skype;

    @ViewById
    protected ImageView facebook;

    @ViewById
    protected ImageView linkedin;

    @ViewById
    protected ImageView twitter;

    @ViewById
    protected ImageView foursquare;

    @ViewById
    protected ImageView link;

    @ViewById
    protected ImageView vkontakte;

    @ViewById
    protected ImageView address;

    /**
     * Filled in by CardItemViewBinder_ when it is constructed.
     */
    @Bean
    protected PersistenceFacade persistenceFacade;

    public CardItemViewBinder(Context context) {
        super(context);
    }

    /**
     * card_item is a merge of stacked parts, so this layout is vertical. Its children take no
     * focus, which leaves the row itself clickable in a ListView; the icons still get their taps.
     */
    @AfterViews
    protected void init() {
        setOrientation(LinearLayout.VERTICAL);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Rows are reused, so every part is set again: icons of contacts the card lacks are hidden
     * and lose their tag.
     */
    public void bind(Card card) {
        name_label.setText(card.getName());
        info_label.setText(card.getInfo());

        // The actions array is keyed by ContactEntry ordinal; the address has its own field.
        SparseArray<String> actionsArray = card.getActionsArray();
        for (ContactEntry entry : ContactEntry.values()) {
            // ADDRESS is skipped here and bound from card.getAddress() below, so its ordinal slot
            // in the actions array is never read.
            if (!entry.equals(ContactEntry.ADDRESS)) {
                bindContact(entry, actionsArray.get(entry.ordinal()));
            }
        }
        bindContact(ContactEntry.ADDRESS, card.getAddress());

        bindPhoto(card);
        bindUserpic(card);
    }

    private void bindContact(ContactEntry entry, String value) {
        // Each entry names the id of its icon. An entry whose view this layout lacks is skipped
        // without error.
        View icon = findViewById(entry.getLinkedViewId());
        if (icon != null) {
            // An empty string counts as missing. The icon is hidden and its tag cleared, so a
            // reused row keeps no value from its previous card.
            if (value != null && !"".equals(value)) {
                icon.setVisibility(View.VISIBLE);
                icon.setTag(value);
            } else {
                icon.setVisibility(View.GONE);
                icon.setTag(null);
            }
        }
    }

    /**
     * Without a photo, the placeholder depends on the card type: photo_no for own cards and
     * photo_up5 for contacts.
     */
    public void bindPhoto(Card card) {
        String value = card.getPhoto();
        if (value != null && !"".equals(value)) {
            // getPhotoUrl turns the stored value into a url; a local file value is used unchanged.
            PicassoUtils.loadCard(getPhotoUrl(value), photo);
        } else if (Card.CardType.MY_CARD.equals(card.getType())) {
            PicassoUtils.loadCard(R.drawable.photo_no, photo);
        } else {
            PicassoUtils.loadCard(R.drawable.photo_up5, photo);
        }
    }

    private void bindUserpic(Card card) {
        String value = card.getUserpic();
        if (value != null && !"".equals(value)) {
            // Made visible again, because a reused row may have hidden it for a previous card.
            userpic.setVisibility(View.VISIBLE);
            PicassoUtils.loadUserpic(getPhotoUrl(value), userpic);
        } else {
            // A request still running for the card this row showed before must not fill it.
            Picasso.with(getContext()).cancelRequest(userpic);
            userpic.setImageDrawable(null);
            userpic.setVisibility(View.GONE);
        }
    }

    /**
     * A local file (file:///...) is loaded as it is; any other value names a photo of the card
     * service. Null stays null.
     */
    public static String getPhotoUrl(String value) {
        if (value == null) {
            return null;
        }
        // Example: "abc.jpg" gives ACTION_PHOTO + "/abc.jpg", while a value starting with
        // UP5_LOCAL is returned as it is; only a prefix match counts.
        return value.startsWith(RemoteFacade.UP5_LOCAL) ? value : RemoteFacade.ACTION_PHOTO + "/" + value;
    }

    /**
     * True when both values lead to the same url, or both are null.
     */
    public static boolean comparePhotoUrl(String a, String b) {
        String urlA = getPhotoUrl(a);
        String urlB = getPhotoUrl(b);
        // Example: one null value and one non-null value give false; "x" and "x" give true,
        // because both become the same ACTION_PHOTO url.
        return urlA == null ? urlB == null : urlA.equals(urlB);
    }

    @Click
    protected void phoneClicked(View v) {
        // The tag is the value that bind stored for this icon; the cast relies on bind having put
        // a String there.
        Utils.phoneClicked((String) v.getTag(), getContext());
    }

    @Click
    protected void emailClicked(View v) {
        Utils.emailClicked((String) v.getTag(), getContext());
    }

    @Click
    protected void skypeClicked(View v) {
        Utils.skypeClicked((String) v.getTag(), getContext());
    }

    @Click
    protected void facebookClicked(View v) {
        Utils.facebookClicked((String) v.getTag(), getContext());
    }

    @Click
    protected void linkedinClicked(View v) {
        Utils.linkedinClicked((String) v.getTag(), getContext());
    }

    @Click
    protected void twitterClicked(View v) {
        Utils.twitterClicked((String) v.getTag(), getContext());
    }

    @Click
    protected void foursquareClicked(View v) {
        Utils.foursquareClicked((String) v.getTag(), getContext());
    }

    @Click
    protected void linkClicked(View v) {
        Utils.linkClicked((String) v.getTag(), getContext());
    }

    @Click
    protected void vkontakteClicked(View v) {
        Utils.vkontakteClicked((String) v.getTag(), getContext());
    }

    @Click
    protected void addressClicked(View v) {
        Utils.addressClicked((String) v.getTag(), getContext());
    }
}
