package app.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import e1.b_2;
import e1.c_2;

import entity.MessageShow;

import h1.k_2;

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
            public String d() {
                // With OR ABORT, a constraint conflict fails the insert instead of overwriting the
                // stored row.
                return "INSERT OR ABORT INTO `MessageShow` (`message_id`,`user_message_id`) VALUES (?,?)";
            }

            @Override
            public void bind(k_2 statement, MessageShow messageShow) {
                statement.y(1, messageShow.getMessageId());
                statement.y(2, messageShow.getUserMessageId());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<MessageShow>(database) {
            @Override
            public String d() {
                // Deletion matches on message_id only, so user_message_id is ignored.
                return "DELETE FROM `MessageShow` WHERE `message_id` = ?";
            }

            @Override
            public void bind(k_2 statement, MessageShow messageShow) {
                statement.y(1, messageShow.getMessageId());
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // app.db.MessageShowDao
    public void insert(MessageShow... messageShows) {
        this.db.d();
        this.db.e();
        try {
            this.insertionAdapter.i(messageShows);
            this.db.D();
        } finally {
            // i() always runs, and D() only after the insert succeeds.
            this.db.i();
        }
    }

    @Override // app.db.MessageShowDao
    public void delete(MessageShow messageShow) {
        this.db.d();
        this.db.e();
        try {
            this.deletionAdapter.handle(messageShow);
            this.db.D();
        } finally {
            this.db.i();
        }
    }

    @Override // app.db.MessageShowDao
    public MessageShow getByMessageId(int messageId) {
        // Only the first matching row is read.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM MessageShow WHERE message_id == (?)", 1);
        query.y(1, messageId);
        this.db.d();
        Cursor cursor = c_2.b(this.db, query, false, null);
        try {
            int messageIdIndex = b_2.d(cursor, "message_id");
            int userMessageIdIndex = b_2.d(cursor, "user_message_id");
            // Returns null when no row has this message id.
            return cursor.moveToFirst() ? new MessageShow(cursor.getInt(messageIdIndex), cursor.getInt(userMessageIdIndex)) : null;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
