/*
 * Part of the stand-in for the app's remote card service (RemoteFacade.UP5_HOST), which can't be
 * reached. Not the real service: a small in-memory replacement for runs and tests.
 */
package com.up5.stubs.server;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A card as the service reads and writes it: the JSON shape of the app's CardStub.
 */
@JsonPropertyOrder({"uid", "name", "nickname", "position", "address", "photo", "userpic", "actions"})
public class CardJson {

    private String uid;
    private String name;
    private String nickname;
    private String position;
    private String address;
    private String photo;
    private String userpic;
    private String actions;

    /** A separate card with the same values, so a stored card never leaves the store. */
    CardJson copy() {
        CardJson result = new CardJson();
        result.uid = uid;
        result.name = name;
        result.nickname = nickname;
        result.position = position;
        result.address = address;
        result.photo = photo;
        result.userpic = userpic;
        result.actions = actions;
        return result;
    }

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
