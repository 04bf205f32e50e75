/*
 * Opens the SQLite database through ORMLite, creating the card, command and uid-entry tables when
 * the database is first made and giving out a DAO for each. On a version change it drops all three
 * tables and creates them again, so stored rows do not survive an upgrade. An optional listener is
 * told once the tables are created, both on first creation and after each upgrade.
 */
package com.up5.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.up5.data.db.entity.Card;
import com.up5.data.db.entity.Command;
import com.up5.data.db.entity.UidEntry;
import com.up5.util.LogUtils;

import java.sql.SQLException;

public class Up5DatabaseHelper extends OrmLiteSqliteOpenHelper {

	public static final String TAG =  LogUtils.makeLogTag(Up5DatabaseHelper.class.getSimpleName());

	// name of the database file for your application
	private static final String DATABASE_NAME = "up5.db";

    /**
     * Raising this number makes the framework call onUpgrade on the next open, which wipes every
     * table.
     */
    private static final int DATABASE_VERSION = 2;

    private OnCreateListener onCreateListener;

    public Up5DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

    public OnCreateListener getOnCreateListener() {
        return onCreateListener;
    }

    public void setOnCreateListener(OnCreateListener onCreateListener) {
        this.onCreateListener = onCreateListener;
    }

    @Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		createTables(connectionSource);
        if (onCreateListener!=null){
            onCreateListener.onCreate();
        }
	}

	public void createTables(ConnectionSource cs){
		try {
            TableUtils.createTable(cs, Card.class);
            TableUtils.createTable(cs, Command.class);
            TableUtils.createTable(cs, UidEntry.class);
		} catch (SQLException e) {
            // A failure is only logged, so onCreate still calls the listener even if a table was
            // not created.
            LogUtils.LOGE(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		dropTables(connectionSource);
		onCreate(db, connectionSource);
	}

	public void dropTables(ConnectionSource cs){
		try {
            // The true argument makes each drop ignore errors, so an upgrade still goes on when a
            // table does not exist.
            TableUtils.dropTable(cs, Command.class, true);
            TableUtils.dropTable(cs, Card.class, true);
            TableUtils.dropTable(cs, UidEntry.class, true);
        } catch (SQLException e) {
            LogUtils.LOGE(TAG, e.getMessage(), e);
		}
	}

    public Dao<Card, Integer> getCardDao() throws SQLException {
        return getDao(Card.class);
    }

    public Dao<Command, Integer> getCommandDao() throws SQLException {
        return getDao(Command.class);
    }

    public Dao<UidEntry, Integer> getUidEntryDao() throws SQLException {
        return getDao(UidEntry.class);
    }

    public interface OnCreateListener {
        public void onCreate();
    }
}
