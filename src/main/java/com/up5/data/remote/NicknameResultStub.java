/*
 * Carries whether a nickname is free and the names offered instead, filled through its setters
 * when a test answer is read.
 */
package com.up5.data.remote;

/**
 * JSON answer of a nickname test: {"free":false,"suggestions":["anna1","anna2"]}. suggestions is
 * null when the answer has none.
 */
public class NicknameResultStub {

    /**
     * False when the answer lacks the field, the Java default.
     */
    private boolean free;
    private String[] suggestions;

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public String[] getSuggestions() {
        return suggestions;
    }

    public void setSuggestions(String[] suggestions) {
        this.suggestions = suggestions;
    }
}
