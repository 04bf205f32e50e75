/*
 * Card is the ORMLite-persisted record that the loaders and services share. It is either the
 * user's own card (MY_CARD) or a saved contact (MY_CONTACT), and holds text fields, a remote uid
 * and a packed actions string. The uid is empty until set, which is what isUploaded and isUidEmpty
 * test, and it feeds the public link. Actions are parsed on demand into a SparseArray cache, which
 * setActions invalidates. Equality and hashing use only the generated database id.
 */
package com.up5.data.db.entity;

import android.util.SparseArray;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Card {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String uid;

    @DatabaseField
    private String name;

    @DatabaseField
    private String nickname;

    @DatabaseField
    private String info;

    @DatabaseField
    private String address;

    @DatabaseField
    private String photo;

    @DatabaseField
    private String userpic;

    @DatabaseField
    private String actions;

    /**
     * Stored as the constant's name, so renaming a CardType constant stops existing rows from
     * reading back.
     */
    @DatabaseField(dataType= DataType.ENUM_STRING)
    CardType type;

    @DatabaseField
    private boolean isRef;

    /**
     * Parsed cache of actions; it is not a database column, so getActionsArray rebuilds it on
     * first use.
     */
    private SparseArray<String> actionsArray;

    public Card() {
    }

    public Card(CardType type) {
        this.type = type;
    }

    public Card(CardType type, String uid) {
        this.type = type;
        this.uid = uid;
    }

    public int getId() {
        return id;
    }

    public CardType getType() {
        return type;
    }

    public void setType(CardType type) {
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public boolean isUidEmpty() {
        return (getUid() == null || "".equals(getUid()));
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * True only for MY_CONTACT cards; a null type throws here.
     */
    public boolean isRef() {
        return this.type.equals(CardType.MY_CONTACT);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getUserpic() {
        return userpic;
    }

    public void setUserpic(String userpic) {
        this.userpic = userpic;
    }

    public String getActions() {
        return actions;
    }

    public void setActions(String actions) {
        this.actions = actions;
        // Clearing the cache makes the next getActionsArray call parse the new string.
        this.actionsArray = null;
    }

    /**
     * Parses actions of the form key:value;key:value and splits each entry at its first colon, so
     * "0:+1;3:a:b" gives {0:"+1", 3:"a:b"}. Entries without a colon are skipped, and a repeated
     * key keeps the later value. A key that is not integer text throws NumberFormatException. Null
     * or empty actions give an empty array.
     */
    public SparseArray<String> getActionsArray() {
        if (actionsArray == null) {
            actionsArray = new SparseArray<String>();

            if (actions != null && actions.length() > 0) {
                String[] actions = this.actions.split(";");
                for (String action : actions) {
                    int pos = action.indexOf(":");
                    if (pos > -1) {
                        String key = action.substring(0, pos);
                        String value = action.substring(pos + 1);

                        actionsArray.put(new Integer(key), value);
                    }
                }
            }
        }
        return this.actionsArray;
    }

    /**
     * Joins name and info with a space, so "Ann" and "Dev" give "Ann Dev". With no name the result
     * starts with a space, and with neither it is empty.
     */
    public String getFullname() {
        String result = "";
        if (getName() != null) {
            result += getName();
        }
        if (getInfo() != null) {
            result += " " + getInfo();
        }
        return result;
    }

    public String getLink() {
        return getLink(getNickname());
    }

    /**
     * No uid gives an empty string. Otherwise a null or empty nickname gives the uid-based
     * address, and any other nickname gives the nickname-based one.
     */
    public String getLink(String nickname) {
        if (getUid() == null) {
            return "";
        } else if (nickname == null || "".equals(nickname)) {
            return String.format("http://cards.example/id/%s", getUid());
        } else {
            return String.format("http://cards.example/%s", nickname);
        }
    }

    /**
     * Two cards are equal when their generated ids match, whatever their other fields. Cards not
     * yet saved all have id 0 and so equal each other.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Card) {
            Card toCompare = (Card) o;
            return ("" + id).equals("" + toCompare.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ("" + id).hashCode();
    }

    public boolean isUploaded() {
        return (this.getUid() != null && !"".equals(this.getUid()));
    }

    public enum CardType {
        MY_CARD,
        MY_CONTACT
    }
}
