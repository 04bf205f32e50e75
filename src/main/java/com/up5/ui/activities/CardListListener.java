/*
 * Callback to the host; CardsListActivity re-shows its current fragment on CARD_OPERATION.
 */
package com.up5.ui.activities;

public interface CardListListener {
    String CARD_OPERATION = "cardOperation";

    public void onCardListAction(String action);
}
