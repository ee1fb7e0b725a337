/*
 * Persists, per actor, received chat messages, pending acknowledgements, pending notifications,
 * outgoing messages awaiting confirmation and deletion tombstones in one SQLite database, so each
 * step survives restarts. commit records incoming batches and skips tombstoned messages.
 * pendingAcks/acknowledged and pendingNotifications/notified drain the queues that commit fills.
 * applyDeletions merges server deletion batches into tombstones, purges matching rows from every
 * queue, marks linked outgoing messages as deleted and advances a per-actor cursor, which
 * resetDeletionScope can rewind. chatPayload and chatConfirmed bracket an outgoing send keyed by a
 * fingerprint of local id and body. Most methods synchronize on the helper instance, so each
 * transaction runs whole with respect to other callers.
 */
package com.mivemex.loan.runtime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RuntimeInbox extends SQLiteOpenHelper {
    /**
     * Application context, used only to locate the separate customer cache database file.
     */
    private final Context context;

    /**
     * Uses IF NOT EXISTS so it can run from both onCreate and onUpgrade. In tombstone, message
     * holds either one message id or "*" for a range that ends at through_id.
     */
    private void deletionSchema(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS deletion_cursor(actor TEXT PRIMARY KEY,revision TEXT NOT NULL,scope TEXT NOT NULL DEFAULT '')");
        database.execSQL("CREATE TABLE IF NOT EXISTS tombstone(actor TEXT NOT NULL,customer TEXT NOT NULL,message TEXT NOT NULL,through_id TEXT NOT NULL,revision TEXT NOT NULL,PRIMARY KEY(actor,customer,message))");
    }

    /**
     * Accepts only canonical non-negative decimal strings of at most 40 digits: "0", "7" and "120"
     * pass, while "007", "-1", "" and null throw. Returns the input unchanged so validation can be
     * inlined into expressions.
     */
    static String decimal(String value) {
        if (value == null || !value.matches("0|[1-9][0-9]{0,39}")) throw new IllegalArgumentException("Invalid deletion ID");
        return value;
    }

    /**
     * Compares by numeric value, not text: "9" against "10" gives a negative result, whereas text
     * ordering would put "10" first. Both sides are validated, so a malformed id throws
     * IllegalArgumentException.
     */
    static int compare(String left, String right) {
        return new BigInteger(decimal(left)).compareTo(new BigInteger(decimal(right)));
    }

    /**
     * Last applied deletion revision for the actor, or "0" when no cursor row exists yet.
     */
    synchronized String deletionCursor(String actor) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT revision FROM deletion_cursor WHERE actor=?", new String[] { actor })) {
            return cursor.moveToFirst() ? cursor.getString(0) : "0";
        }
    }

    /**
     * Empty string when no row exists; since resetDeletionScope only accepts 64 lowercase hex
     * characters, an absent scope never equals a requested one.
     */
    synchronized String deletionScope(String actor) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT scope FROM deletion_cursor WHERE actor=?", new String[] { actor })) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Rewinds the actor's deletion cursor to "0" whenever the scope changes, so the next deletion
     * sync starts from the beginning; returns false and writes nothing when the scope already
     * matches.
     */
    synchronized boolean resetDeletionScope(String actor, String scope) {
        if (scope == null || !scope.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid deletion scope");
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // The early return leaves the transaction unmarked, but nothing has been written, so
            // ending it changes nothing.
            if (scope.equals(deletionScope(actor))) return false;
            ContentValues values = new ContentValues();
            values.put("actor", actor);
            values.put("revision", "0");
            values.put("scope", scope);
            // REPLACE overwrites the whole row, discarding the previous revision together with the
            // old scope.
            database.insertWithOnConflict("deletion_cursor", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
            return true;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Pages through the actor's outgoing client ids after afterId, at most 100 at a time, skipping
     * entries already marked deleted. id is TEXT, so both the ordering and the > test are
     * lexicographic, and callers page by passing the last id returned.
     */
    synchronized JSONArray pendingClientIds(String actor, String afterId) {
        JSONArray ids = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM pending WHERE actor=? AND id>? AND payload<>? ORDER BY id LIMIT 100", new String[] { actor, afterId, "{\"message_deleted\":true}" })) {
            while (cursor.moveToNext()) ids.put(cursor.getString(0));
        }
        return ids;
    }

    /**
     * Marks each listed outgoing message as deleted by replacing its payload with the deletion
     * marker instead of removing the row, so a later chatPayload for the same fingerprint throws
     * MessageDeleted rather than resending. Ids with no row change nothing; a non-string entry
     * throws and rolls back the batch.
     */
    synchronized void pendingDeleted(String actor, JSONArray ids) throws Exception {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("payload", "{\"message_deleted\":true}");
            for (int index = 0; index < ids.length(); index++) database.update("pending", values, "actor=? AND id=?", new String[] { actor, ids.getString(index) });
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Validated first so the numeric comparison below cannot fail midway through the scan.
     */
    synchronized boolean deleted(String actor, String customer, String messageId) {
        decimal(messageId);
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT message,through_id FROM tombstone WHERE actor=? AND customer=?", new String[] { actor, customer })) {
            while (cursor.moveToNext()) {
                // A single-message tombstone matches on an equal id. A "*" tombstone covers every
                // id up to and including through_id: through_id "120" hides "118" and "120" but
                // not "121".
                if (messageId.equals(cursor.getString(0)) || "*".equals(cursor.getString(0)) && compare(messageId, cursor.getString(1)) <= 0) return true;
            }
            return false;
        }
    }

    /**
     * Preserves message order and drops non-object entries as well as tombstoned ones. A message
     * without "id" yields "" from optString, which makes deleted throw.
     */
    synchronized JSONArray filter(String actor, String customer, JSONArray messages) {
        JSONArray visible = new JSONArray();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message != null && !deleted(actor, customer, message.optString("id"))) visible.put(message);
        }
        return visible;
    }

    /**
     * Customers that have at least one tombstone for this actor.
     */
    synchronized Set<String> deletionPeers(String actor) {
        Set<String> peers = new HashSet<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT customer FROM tombstone WHERE actor=?", new String[] { actor })) {
            while (cursor.moveToNext()) peers.add(cursor.getString(0));
        }
        return peers;
    }

    /**
     * Database work runs under the instance lock; the external customer cache is purged only after
     * the lock is released.
     */
    void applyDeletions(String actor, JSONArray deletions, String revision) throws Exception {
        synchronized (this) {
            // Checked before any write, so a malformed cursor value fails the batch without
            // touching the database.
            decimal(revision);
            SQLiteDatabase database=getWritableDatabase();
            database.beginTransaction();
            try {
                for (int index = 0; index < deletions.length(); index++) {
                    JSONObject item = deletions.getJSONObject(index);
                    String customer = decimal(item.getString("customerId")), itemRevision = decimal(item.getString("revision"));
                    boolean single = item.has("messageId");
                    // Each item must carry exactly one of messageId (one message) or throughId
                    // (everything up to that id); both or neither throws and rolls back the whole
                    // batch.
                    if (single == item.has("throughId")) throw new IllegalArgumentException("Exactly one deletion selector required");
                    String messageId = decimal(item.getString(single ? "messageId" : "throughId"));
                    // Range tombstones share the fixed key "*", so there is one range row per
                    // actor and customer; single deletions store through_id "0".
                    if (!single) messageId = "*";
                    String throughId = single ? "0" : decimal(item.getString("throughId"));
                    try (Cursor existing = database.rawQuery("SELECT through_id,revision FROM tombstone WHERE actor=? AND customer=? AND message=?", new String[] { actor, customer, messageId })) {
                        if (existing.moveToFirst()) {
                            // Keeps the larger through_id and revision of the stored and incoming
                            // rows, so a replayed or reordered batch can widen a range but never
                            // narrow it: a stored through 120 plus an incoming 100 stays 120.
                            if (compare(throughId, existing.getString(0)) < 0) throughId = existing.getString(0);
                            if (compare(itemRevision, existing.getString(1)) < 0) itemRevision = existing.getString(1);
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put("actor", actor);
                    values.put("customer", customer);
                    values.put("message", messageId);
                    values.put("through_id", throughId);
                    values.put("revision", itemRevision);
                    database.insertWithOnConflict("tombstone", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                List<String> removed = new ArrayList<>();
                List<String> clientIds = new ArrayList<>();
                // Rescans every inbox row for the actor, because a new range tombstone can cover
                // messages that arrived before it.
                try (Cursor cursor = database.rawQuery("SELECT id,customer,payload FROM inbox WHERE actor=?", new String[] { actor })) {
                    while (cursor.moveToNext()) {
                        // Matching ids are only collected here and deleted after the cursor
                        // closes. The payload's clientMessageId links a received copy back to a
                        // locally queued outgoing message.
                        if (deleted(actor, cursor.getString(1), cursor.getString(0))) {
                            removed.add(cursor.getString(0));
                            JSONObject payload = new JSONObject(cursor.getString(2));
                            String clientId = payload.optString("clientMessageId");
                            if (!clientId.isEmpty()) clientIds.add(clientId);
                        }
                    }
                }
                // Removes the message from the inbox, its unsent acknowledgements in every session
                // and its queued notification.
                for (String id : removed) for (String table : new String[] { "inbox", "ack", "notify_pending" }) database.delete(table, "actor=? AND id=?", new String[] { actor, id });
                // pending.id holds the clientMessageId generated in chatPayload, so the matching
                // outgoing entry is marked and will not be resent.
                for (String clientId : clientIds) {
                    ContentValues values=new ContentValues();
                    values.put("payload","{\"message_deleted\":true}");
                    database.update("pending",values,"actor=? AND id=?",new String[]{actor,clientId});
                }
                // The current scope is written back explicitly; otherwise REPLACE would reset it
                // to the column default.
                ContentValues values = new ContentValues();
                values.put("actor", actor);
                values.put("scope", deletionScope(actor));
                // The cursor only moves forward: a stored "15" with an incoming "12" stays "15",
                // while an incoming "20" becomes "20".
                values.put("revision", compare(revision, deletionCursor(actor)) > 0 ? revision : deletionCursor(actor));
                database.insertWithOnConflict("deletion_cursor", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
        }
        // Reached only after the transaction committed, so cache rows are removed only once the
        // tombstones are stored.
        purgeCustomerCache(actor);
    }

    /**
     * Acts only for actors of the form "customer:<id>" and only when the cache file exists. It
     * deletes rows whose customer_id is the actor's own id and whose message is tombstoned.
     */
    void purgeCustomerCache(String actor) {
        if (!actor.startsWith("customer:") || !context.getDatabasePath("customer_chat_cache.db").exists()) return;
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("customer_chat_cache.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            List<String[]> removed = new ArrayList<>();
            try (Cursor cursor = database.rawQuery("SELECT customer_id,id FROM customer_chat_cache", null)) {
                while (cursor.moveToNext()) if (actor.equals("customer:" + cursor.getString(0)) && deleted(actor, cursor.getString(0), cursor.getString(1))) removed.add(new String[] { cursor.getString(0), cursor.getString(1) });
            }
            // Deletes run after the scan cursor is closed; try-with-resources then closes the
            // cache database.
            for (String[] row : removed) database.delete("customer_chat_cache", "customer_id=? AND id=?", row);
        }
    }

    /**
     * Throws AppRuntime.MessageDeleted for a payload carrying the deletion marker, so a deleted
     * message cannot be handed out for sending; otherwise returns the payload unchanged.
     */
    private String pendingPayload(String payload) throws Exception {
        if (new JSONObject(payload).optBoolean("message_deleted")) throw new AppRuntime.MessageDeleted();
        return payload;
    }

    /**
     * Marks a send as deleted by its fingerprint, for callers that hold the local id and body
     * rather than the client id.
     */
    synchronized void chatDeleted(String actor, String clientMessageId, String sentBody) throws Exception {
        ContentValues values = new ContentValues();
        values.put("payload", "{\"message_deleted\":true}");
        getWritableDatabase().update("pending", values, "actor=? AND fingerprint=?", new String[] { actor, fingerprint(clientMessageId, sentBody) });
    }

    RuntimeInbox(Context context) {
        // Schema version 4; onUpgrade brings older files up to it.
        super(context, "native-runtime-inbox.db", null, 4);
        this.context=context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // One row per actor and server message id. The customer column lets tombstone and
        // notification checks run without parsing the payload.
        database.execSQL("CREATE TABLE inbox(actor TEXT NOT NULL,id TEXT NOT NULL,customer TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(actor,id))");
        // Ids still to be acknowledged, kept per session id, so each session reports its own
        // receipts.
        database.execSQL("CREATE TABLE ack(actor TEXT NOT NULL,sid TEXT NOT NULL,id TEXT NOT NULL,PRIMARY KEY(actor,sid,id))");
        // Keyed by the fingerprint of local id and body; id stores the generated clientMessageId.
        database.execSQL("CREATE TABLE pending(actor TEXT NOT NULL,fingerprint TEXT NOT NULL,id TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(actor,fingerprint))");
        notificationSchema(database);
        deletionSchema(database);
    }

    private void notificationSchema(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS notify_pending(actor TEXT NOT NULL,id TEXT NOT NULL,customer TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(actor,id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int from, int to) {
        // Steps are cumulative: a version 1 file gains both notification and deletion tables.
        // Files below version 3 get deletion_cursor already containing scope; a version 3 file
        // only needs the column added.
        if (from < 2) notificationSchema(database);
        if(from<3) deletionSchema(database);
        else if(from<4) database.execSQL("ALTER TABLE deletion_cursor ADD COLUMN scope TEXT NOT NULL DEFAULT ''");
    }

    /**
     * Returns only messages new to this actor, and those are also queued for notification. An
     * acknowledgement is queued for every non-deleted message, duplicates included, so a
     * redelivered message is still acknowledged. Any invalid id or customerId throws and rolls
     * back the whole batch.
     */
    synchronized List<JSONObject> commit(String actor, String sessionId, JSONArray messages) throws Exception {
        SQLiteDatabase database = getWritableDatabase();
        List<JSONObject> novel = new ArrayList<>();
        database.beginTransaction();
        try {
            for (int index = 0; index < messages.length(); index++) {
                JSONObject message = messages.getJSONObject(index);
                String id = decimal(message.getString("id"));
                String customer = decimal(message.getString("customerId"));
                if (deleted(actor, customer, id)) continue;
                ContentValues values = new ContentValues();
                values.put("actor", actor);
                values.put("id", id);
                values.put("customer", customer);
                values.put("payload", message.toString());
                // CONFLICT_IGNORE returns -1 when the (actor,id) row already exists; that is how
                // duplicates are detected.
                if (database.insertWithOnConflict("inbox", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                    novel.add(message);
                    // Reuses the same values, so notify_pending receives an identical row;
                    // insertOrThrow fails the batch if that row already exists.
                    database.insertOrThrow("notify_pending", null, values);
                }
                ContentValues ack = new ContentValues();
                ack.put("actor", actor);
                ack.put("sid", sessionId);
                ack.put("id", id);
                database.insertWithOnConflict("ack", null, ack, SQLiteDatabase.CONFLICT_IGNORE);
            }
            database.setTransactionSuccessful();
            return novel;
        } finally { database.endTransaction(); }
    }

    /**
     * Returns up to 100 queued notifications, oldest first by rowid, limited to the given
     * customers. An empty set returns nothing without querying, since "IN ()" is not valid SQL.
     */
    synchronized List<JSONObject> pendingNotifications(String actor, Set<String> customers) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        if (customers.isEmpty()) return messages;
        StringBuilder sql = new StringBuilder("SELECT payload FROM notify_pending WHERE actor=? AND customer IN (");
        List<String> values = new ArrayList<>();
        values.add(actor);
        for (String customer : customers) {
            // values already holds the actor, so a size above 1 means a placeholder was already
            // written and a comma is needed.
            if (values.size() > 1) sql.append(',');
            sql.append('?');
            values.add(customer);
        }
        sql.append(") ORDER BY rowid LIMIT 100");
        try (Cursor cursor = getReadableDatabase().rawQuery(sql.toString(), values.toArray(new String[0]))) {
            while (cursor.moveToNext()) messages.add(new JSONObject(cursor.getString(0)));
        }
        return messages;
    }

    /**
     * Called once a notification has been handled; deleting an absent row is a no-op.
     */
    synchronized void notified(String actor, String id) {
        getWritableDatabase().delete("notify_pending", "actor=? AND id=?", new String[] { actor, id });
    }

    /**
     * At most 100 ids per call; callers repeat after acknowledged removes the batch that was sent.
     */
    synchronized JSONArray pendingAcks(String actor, String sessionId) {
        JSONArray ids = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM ack WHERE actor=? AND sid=? LIMIT 100", new String[] { actor, sessionId })) {
            while (cursor.moveToNext()) ids.put(cursor.getString(0));
        }
        return ids;
    }

    /**
     * A bad entry rolls back the batch, so acknowledgements are removed all-or-nothing.
     */
    synchronized void acknowledged(String actor, String sessionId, JSONArray ids) throws Exception {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (int index = 0; index < ids.length(); index++) {
                database.delete("ack", "actor=? AND sid=? AND id=?", new String[] { actor, sessionId, ids.getString(index) });
            }
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Lowercase hex SHA-256 of the local id, a newline and the body, always 64 characters. The
     * newline separator keeps "a"+"bc" distinct from "ab"+"c".
     */
    static String fingerprint(String clientMessageId, String sentBody) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((clientMessageId + "\n" + sentBody).getBytes("UTF-8"));
        StringBuilder value = new StringBuilder();
        for (byte item : digest) value.append(String.format(Locale.US, "%02x", item & 0xff));
        return value.toString();
    }

    /**
     * Makes sending idempotent. The first call stores the body with a new clientMessageId, and
     * later calls with the same local id and body return that same payload, so a retry reuses the
     * id. Throws MessageDeleted if the stored entry was marked deleted.
     */
    synchronized String chatPayload(String actor, String localId, String body) throws Exception {
        String fingerprint = fingerprint(localId, body);
        SQLiteDatabase database = getWritableDatabase();
        try (Cursor cursor = database.rawQuery("SELECT payload FROM pending WHERE actor=? AND fingerprint=?", new String[] { actor, fingerprint })) {
            if (cursor.moveToFirst()) return pendingPayload(cursor.getString(0));
        }
        if (localId.startsWith(AppRuntime.ROOT + "/")) {
            // A send URL under the runtime root may have been stored under a mirror origin with the
            // same path; such an entry moves to the current fingerprint
            String[] origins = { "https://mirror-one.example", "https://mirror-two.example", "https://mirror-three.example" };
            for (String origin : origins) {
                // Replaces the origin prefix of localId with each alternative origin, keeping the
                // path, and fingerprints the result with the same body.
                String legacy = fingerprint(origin + localId.substring("https://chat-backend.example".length()), body);
                try (Cursor cursor = database.rawQuery("SELECT payload FROM pending WHERE actor=? AND fingerprint=?", new String[] { actor, legacy })) {
                    if (!cursor.moveToFirst()) continue;
                    String migrated = pendingPayload(cursor.getString(0));
                    ContentValues values = new ContentValues();
                    values.put("fingerprint", fingerprint);
                    // Re-keys the found row to the current fingerprint, so the next lookup
                    // succeeds on the first query.
                    database.update("pending", values, "actor=? AND fingerprint=?", new String[] { actor, legacy });
                    return migrated;
                }
            }
        }
        // body must be a JSON object; anything else throws before a row is written.
        JSONObject payload = new JSONObject(body);
        // A fresh 32-character random hex id for each new send.
        payload.put("clientMessageId", RuntimeSession.id());
        String value = payload.toString();
        ContentValues values = new ContentValues();
        values.put("actor", actor);
        values.put("fingerprint", fingerprint);
        values.put("id", payload.getString("clientMessageId"));
        values.put("payload", value);
        database.insertOrThrow("pending", null, values);
        return value;
    }

    /**
     * Removes the pending entry once the send is confirmed; this also discards a deletion marker
     * stored under that fingerprint.
     */
    synchronized void chatConfirmed(String actor, String localId, String body) throws Exception {
        getWritableDatabase().delete("pending", "actor=? AND fingerprint=?", new String[] { actor, fingerprint(localId, body) });
    }
}
