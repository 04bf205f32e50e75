/*
 * Holds the string fields of one card as exchanged with the card service, with a getter and setter
 * for each so a JSON mapper can fill and read it. Any field the JSON lacks stays null. The stub
 * carries no local numeric id, only the uid that findCardByUid can match against stored cards.
 */
package com.up5.data.remote;

/**
 * JSON form of a card on the card service:
 * {"uid":..,"name":..,"nickname":..,"position":..,"address":..,"photo":..,"userpic":..,"actions":..}.
 */
public class CardStub {

    private String uid;
    private String name;
    private String nickname;
    private String position;
    private String address;
    private String photo;
    private String userpic;
    /**
     * Kept as one string and not parsed here.
     */
    private String actions;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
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

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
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
    }
}
