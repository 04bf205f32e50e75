/*
 * Kinds of contact action a card can offer, such as phone or email.
 */
package com.up5.data.db.entity;

public enum CardActionType {
    TYPE_PHONE,
    TYPE_EMAIL,
    TYPE_SKYPE,
    TYPE_FACEBOOK,
    TYPE_LINKEDIN,
    TYPE_TWITTER,
    TYPE_FOURSQUARE,
    TYPE_LINK,
    TYPE_VKONTAKTE
}
