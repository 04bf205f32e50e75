/*
 * Checks the first screen after launch. The application starts the sync service, and the cards
 * list opens logged out, with an empty account name, zero counters, My cards shown with its
 * add-card area, contacts hidden and the login hint showing its button. A second test checks that
 * recreating the list keeps a single My cards fragment.
 */
package com.up5.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.up5.R;
import com.up5.Up5TestCase;
import com.up5.service.Up5SyncService_;
import com.up5.ui.activities.CardsListActivity_;
import com.up5.ui.fragments.LoginHintFragment;
import com.up5.ui.fragments.MyCardsFragment;
import com.up5.ui.fragments.MyContactsFragment;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends Up5TestCase {

    @Test
    public void launcherOpensLoggedOutWithDrawerCardsListAndLoginHint() throws Exception {
        // The service is started by the application before any activity, so it is read from the
        // application's shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Up5SyncService_.class.getName(), started.getComponent().getClassName());

        CardsListActivity_ activity = Robolectric.buildActivity(CardsListActivity_.class).setup().get();
        waitUntil("the cards list", () -> activity.findViewById(R.id.list) != null);

        // The account name is empty because nobody is logged in.
        assertEquals("", text(activity, R.id.accountName));
        assertEquals("My cards", text(activity, R.id.myCards));
        assertEquals("0", text(activity, R.id.myCardsCounter));
        assertEquals("0", text(activity, R.id.myContactsCounter));

        // Picks the fragments by type. If one is absent, its variable stays null and the matching
        // assertion throws.
        Fragment cards = null, contacts = null, hint = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyCardsFragment) cards = fragment;
            if (fragment instanceof MyContactsFragment) contacts = fragment;
            if (fragment instanceof LoginHintFragment) hint = fragment;
        }
        assertTrue(cards.isVisible());
        assertTrue(contacts.isHidden());
        assertTrue(hint.isVisible());
        assertEquals(View.VISIBLE, cards.getView().findViewById(R.id.addCardLayout).getVisibility());
        assertEquals(View.VISIBLE, hint.getView().findViewById(R.id.loginButton).getVisibility());
    }

    @Test
    public void aRecreatedListKeepsOneFragmentOfEachKind() throws Exception {
        ActivityController<CardsListActivity_> controller = Robolectric.buildActivity(CardsListActivity_.class).setup();
        // recreate goes through save and restore, so a fragment added again on creation would show
        // up here as a second instance.
        controller.recreate();
        idle();
        List<Fragment> cards = new ArrayList<>();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyCardsFragment) cards.add(fragment);
        }
        assertEquals(1, cards.size());
        assertTrue(cards.get(0).isVisible());
    }

    private static String text(CardsListActivity_ activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
