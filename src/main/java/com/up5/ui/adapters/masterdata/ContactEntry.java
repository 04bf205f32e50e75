/*
 * Fixed set of contact kinds, each wrapping one Contact instance and forwarding every getter to
 * it. Callers can iterate the constants in their declared order, from phone to address.
 */
package com.up5.ui.adapters.masterdata;

import android.graphics.drawable.Drawable;

public enum ContactEntry {

    /**
     * All ten Contact objects are built when the enum is first loaded. Each one reads application
     * resources, so the enum must not be used before the application object exists.
     */
    PHONE(new PhoneContact()),
    EMAIL(new MailContact()),
    SKYPE(new SkypeContact()),
    FACEBOOK(new FacebookContact()),
    LINKEDIN(new LinkedInContact()),
    TWITTER(new TwitterContact()),
    FOURSQUARE(new FoursquareContact()),
    LINK(new LinkContact()),
    VKONTAKTE(new VKontakteContact()),
    ADDRESS(new AddressContact());

    private Contact contact;

    private ContactEntry(Contact contact) {
        this.contact = contact;
    }

    public Drawable getIcon() {
        return contact.getIcon();
    }

    public String getTitle() {
        return contact.getTitle();
    }

    public int getViewId() {
        return contact.getViewId();
    }

    public int getLinkedViewId() {
        return contact.getLinkedViewId();
    }

    public String getValue() {
        return contact.getValue();
    }
}
