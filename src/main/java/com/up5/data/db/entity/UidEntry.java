/*
 * Stores one card uid as a database row with a generated id. PersistenceFacade looks entries up by
 * uid and stores them with createOrUpdate.
 */
package com.up5.data.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Marks a card uid as already known on this device, so a pushed, synced or session card with that
 * uid is stored only once.
 */
@DatabaseTable
public class UidEntry {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String uid;

    /**
     * ORMLite uses this no-argument constructor to build the rows it reads.
     */
    public UidEntry() {
    }

    public UidEntry(String uid) {
        this.uid = uid;
    }

    public int getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }
}
