/*
 * Carries the single uid of a service answer. It stays null until set.
 */
package com.up5.data.remote;

/**
 * JSON answer carrying one uid: {"uid":"..."}.
 */
public class UidStub {

    private String uid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
