/*
 * Keeps the app's local SQLite store, a config table of name/value strings and a messages table,
 * behind one lazily created helper instance. Writers go through getWritableDatabase and readers
 * through getReadableDatabase, which SQLiteOpenHelper opens on demand. Every message read funnels
 * through getMessages, which maps cursor columns by position. The typed config getters all rest on
 * getStringConfig, so an absent key reads as "", then as -1 or false.
 */
package com.solletia.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solletia.mmessanger.AppContext;
import com.solletia.model.Message;

import java.util.ArrayList;

public class DbUtil extends SQLiteOpenHelper {

    private static final String TAG = "DbUtil";

    /**
     * The one shared instance, created by getDbUtil on first use.
     */
    private static DbUtil dbUtil;

    private DbUtil(Context context) {
        super(context, "mmessanger.db", null, 1);
    }

    /**
     * Synchronized so that two threads calling it first at the same moment cannot build two
     * helpers over the same file. The context comes from AppContext, which must be ready before
     * the first call.
     */
    public static synchronized DbUtil getDbUtil() {
        if (dbUtil == null) {
            dbUtil = new DbUtil(AppContext.getAppContext());
        }
        return dbUtil;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE config (name TEXT PRIMARY KEY, value TEXT)");
        // getMessages reads these columns by index, deviceMessageID at 0 through imagePath at 7,
        // so this column order has to stay as it is.
        db.execSQL("CREATE TABLE messages (deviceMessageID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "serverMessageID INTEGER UNIQUE, text TEXT, timestamp INTEGER, inboxOutboxCloud INTEGER, "
                + "responded INTEGER, audioPath TEXT, imagePath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void setConfig(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // name is the primary key, so REPLACE overwrites an existing entry instead of failing;
        // setting "localID" twice keeps only the last value.
        getWritableDatabase().insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void setConfig(String name, long value) {
        // Longs are stored as decimal text, so 1 becomes "1", which getIntConfig parses back.
        setConfig(name, String.valueOf(value));
    }

    // "" when absent
    public String getStringConfig(String name) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM config WHERE name = ?", new String[]{name})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    // -1 when absent
    public int getIntConfig(String name) {
        String value = getStringConfig(name);
        // An absent name gives "" and so -1. Stored text that is not an int, such as a long beyond
        // the int range, makes parseInt throw NumberFormatException.
        return value.isEmpty() ? -1 : Integer.parseInt(value);
    }

    public boolean getBoolConfig(String name) {
        // Only the exact text "true" counts, so an absent name or "TRUE" gives false.
        return "true".equals(getStringConfig(name));
    }

    public void setConfigForTwoFactorAuthentication(String state) {
        setConfig("TwoFactorState", state);
    }

    // the messages and the logged-in user
    public void clearTempTables() {
        Log.i(TAG, "clearTempTables");
        SQLiteDatabase db = getWritableDatabase();
        db.delete("messages", null, null);
        // Every message is removed, but only these three config entries; other entries such as
        // TwoFactorState or customerLogo survive.
        db.delete("config", "name IN (?, ?, ?)", new String[]{"userNameA", "passwordA", "localID"});
    }

    public long addMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put("serverMessageID", message.getServerMessageID());
        values.put("text", message.getText());
        values.put("timestamp", message.getTimestamp());
        values.put("inboxOutboxCloud", message.getInboxOutboxCloud());
        values.put("responded", message.hasResponded() ? 1 : 0);
        values.put("audioPath", message.getAudioPath());
        values.put("imagePath", message.getImagePath());
        // deviceMessageID is left out, so AUTOINCREMENT assigns it whatever the Message holds. An
        // insert with a serverMessageID that is already stored is ignored and returns -1 instead
        // of a new row id.
        return getWritableDatabase().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public Message getMessage(long deviceMessageID) {
        return getFirstMessage("deviceMessageID = ?", deviceMessageID);
    }

    public Message getMessageByServerID(long serverMessageID) {
        return getFirstMessage("serverMessageID = ?", serverMessageID);
    }

    public void setMessageResponded(long serverMessageID) {
        ContentValues values = new ContentValues();
        values.put("responded", 1);
        // Matches by server id, so a message stored without one is never updated here; matching no
        // row is not an error.
        getWritableDatabase().update("messages", values, "serverMessageID = ?", new String[]{String.valueOf(serverMessageID)});
    }

    public ArrayList<Message> getRespondedMessages() {
        // The arguments are bound as text; inboxOutboxCloud 0 with responded 1 selects the
        // responded inbox messages, newest first.
        return getMessages("inboxOutboxCloud = ? AND responded = ?", "0", "1");
    }

    public ArrayList<Message> getInboxMessages() {
        return getMessages("inboxOutboxCloud = ? AND responded = ?", "0", "0");
    }

    public void deleteMessage(long deviceMessageID) {
        getWritableDatabase().delete("messages", "deviceMessageID = ?", new String[]{String.valueOf(deviceMessageID)});
    }

    public void deleteAllMessages(int inboxOutboxCloud) {
        getWritableDatabase().delete("messages", "inboxOutboxCloud = ?", new String[]{String.valueOf(inboxOutboxCloud)});
    }

    private Message getFirstMessage(String selection, long id) {
        ArrayList<Message> messages = getMessages(selection, String.valueOf(id));
        // Both id columns are unique, so at most one row matches; null when none does.
        return messages.isEmpty() ? null : messages.get(0);
    }

    private ArrayList<Message> getMessages(String selection, String... args) {
        ArrayList<Message> messages = new ArrayList<>();
        // A null column list selects every column in table order, which the index-based reads
        // below depend on; rows come newest timestamp first.
        try (Cursor c = getReadableDatabase().query("messages", null, selection, args, null, null, "timestamp DESC")) {
            while (c.moveToNext()) {
                // responded is stored as 0 or 1, and only 1 maps to true.
                messages.add(new Message(c.getLong(0), c.getLong(1), c.getString(2), c.getLong(3),
                        c.getInt(4), c.getInt(5) == 1, c.getString(6), c.getString(7)));
            }
        }
        return messages;
    }
}
