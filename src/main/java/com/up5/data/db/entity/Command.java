/*
 * Command is a persisted queue entry for one pending sync step of a card: the operation, plus the
 * card's local id, remote uid and contact flag. GcmNotificationService queues one through
 * CommandHelper. OnRepeatReceiver later pops it and runs it, then deletes it or saves it again.
 */
package com.up5.data.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Command {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(dataType= DataType.ENUM_STRING)
    private CommandType type;

    @DatabaseField
    private int cardId;

    @DatabaseField
    private String cardUid;

    @DatabaseField
    private boolean isRef;

    /**
     * OnRepeatReceiver sets this to null before saving a failed command again.
     */
    @DatabaseField
    private String receiverId;

    /**
     * Count of failed attempts; OnRepeatReceiver adds one each time a run fails.
     */
    @DatabaseField
    private int processCount;

    public Command() {
    }

    public Command(CommandType type, String cardUid) {
        this.type = type;
        this.cardUid = cardUid;
    }

    /**
     * Copies the card's id, uid and contact flag at creation, so later changes to the card are not
     * seen here. A card not yet saved contributes id 0.
     */
    public Command(Command.CommandType type, Card card) {
        this.type = type;
        this.cardId = card.getId();
        this.cardUid = card.getUid();
        this.isRef = card.isRef();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public CommandType getType() {
        return type;
    }

    public void setType(CommandType type) {
        this.type = type;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public String getCardUid() {
        return cardUid;
    }

    public void setCardUid(String cardUid) {
        this.cardUid = cardUid;
    }

    public boolean isRef() {
        return isRef;
    }

    public void setRef(boolean isRef) {
        this.isRef = isRef;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public int getProcessCount() {
        return processCount;
    }

    public void setProcessCount(int processCount) {
        this.processCount = processCount;
    }

    public static enum CommandType {
        TYPE_DOWNLOAD,
        TYPE_UPLOAD,
        TYPE_DELETE,
        TYPE_REF,
        TYPE_LINK,
        TYPE_URL
    }
}
