/*
 * Stores and reads MessageShow rows, pairs of message_id and user_message_id, in the MessageShow
 * table through Room. The constructor builds an insert and a delete adapter once; insert and
 * delete run them inside a transaction that rolls back if the adapter throws. getByMessageId reads
 * through a pooled query whose cursor and query are freed in a finally block, returning at most
 * one object.
 */
package app.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import entity.MessageShow;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class MessageShowDaoImpl implements MessageShowDao {
    private final RoomDatabase db;
    private final EntityInsertionAdapter<MessageShow> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<MessageShow> deletionAdapter;

    public MessageShowDaoImpl(RoomDatabase database) {
        this.db = database;
        this.insertionAdapter = new EntityInsertionAdapter<MessageShow>(database) {
            @Override
            public String createQuery() {
                // OR ABORT: inserting a row that breaks a constraint of MessageShow throws, and
                // insert then rolls back the whole batch.
                return "INSERT OR ABORT INTO `MessageShow` (`message_id`,`user_message_id`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MessageShow messageShow) {
                statement.bindLong(1, messageShow.getMessageId());
                statement.bindLong(2, messageShow.getUserMessageId());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<MessageShow>(database) {
            @Override
            public String createQuery() {
                // Deletes by message_id alone; the user_message_id of the passed object plays no
                // part, and every row sharing that message_id is removed.
                return "DELETE FROM `MessageShow` WHERE `message_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MessageShow messageShow) {
                statement.bindLong(1, messageShow.getMessageId());
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // app.db.MessageShowDao
    public void insert(MessageShow... messageShows) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // One transaction covers all arguments, so a failure on any of them leaves none of
            // them written.
            this.insertionAdapter.insert(messageShows);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // app.db.MessageShowDao
    public void delete(MessageShow messageShow) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            this.deletionAdapter.handle(messageShow);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // app.db.MessageShowDao
    public MessageShow getByMessageId(int messageId) {
        // No ORDER BY and no LIMIT: if several rows share the message_id, which one moveToFirst
        // lands on is up to SQLite.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM MessageShow WHERE message_id == (?)", 1);
        query.bindLong(1, messageId);
        this.db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            int messageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "message_id");
            int userMessageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "user_message_id");
            // Only the first row is used; an empty result returns null rather than throwing, so
            // callers must check for null.
            return cursor.moveToFirst() ? new MessageShow(cursor.getInt(messageIdIndex), cursor.getInt(userMessageIdIndex)) : null;
        } finally {
            // Runs even though the return happened inside try, so the cursor is closed and the
            // query handed back to Room's pool on every path.
            cursor.close();
            query.release();
        }
    }
}
