/*
 * Maps Message2 objects to rows of the MessageList table and back through Room's SQLite layer. The
 * constructor builds the write adapters once, each pairing a fixed SQL string with a bind method
 * that fills its placeholders from a Message2's getters in column order. insert and delete wrap
 * their adapter call in a transaction that commits only if setTransactionSuccessful is reached.
 * The three query methods acquire a pooled RoomSQLiteQuery, run it through DBUtil.query, resolve
 * the eighteen column indices by name and build one Message2 per row, closing the cursor and
 * releasing the query in a finally block. getFirstByTriggers instead runs the interface's default
 * body inside a transaction on this same DAO.
 */
package app.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import entity.Message2;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One instance serves all MessageList work for the RoomDatabase it was given; its adapters are
 * tied to that database and reused across calls, so no per-call state is kept in fields.
 */
public final class MessageListDaoImpl implements MessageListDao {
    /**
     * Shared by every method: writes bracket their adapter call with its beginTransaction and
     * endTransaction, and reads hand it to DBUtil.query.
     */
    private final RoomDatabase db;
    /**
     * Writes whole Message2 rows, all eighteen columns; used by insert.
     */
    private final EntityInsertionAdapter<Message2> insertionAdapter;
    /**
     * Removes rows matched on id alone; used by delete.
     */
    private final EntityDeletionOrUpdateAdapter<Message2> deletionAdapter;
    private final EntityDeletionOrUpdateAdapter<Message2> updateAdapter;

    public MessageListDaoImpl(RoomDatabase database) {
        this.db = database;
        // The insert SQL uses OR ABORT, so a row that breaks a uniqueness or other constraint of
        // the table makes SQLite fail the statement and throw, rather than replace or skip the
        // existing row; insert then rolls its transaction back.
        this.insertionAdapter = new EntityInsertionAdapter<Message2>(database) {
            @Override
            public String createQuery() {
                // The column order here fixes the placeholder numbers that bind fills: 1 id, 2
                // app_id, 3 pattern, 4 event_trigger, 5 imageId, 6 title, 7 body, 8 to 12 the five
                // button1 fields, 13 to 17 the five button2 fields, 18 updated_at. Adding or
                // moving a column means changing this list, the bind indexes and the column reads
                // in the query methods together.
                return "INSERT OR ABORT INTO `MessageList` (`id`,`app_id`,`pattern`,`event_trigger`,`imageId`,`title`,`body`,`button1_text`,`button1_background_color`,`button1_text_color`,`button1_destination_type`,`button1_destination`,`button2_text`,`button2_background_color`,`button2_text_color`,`button2_destination_type`,`button2_destination`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Message2 message) {
                // The first three values are bound without a null branch; each of the fifteen
                // values after them picks bindNull or a typed bind, because Android's bindString
                // rejects a null argument.
                statement.bindLong(1, message.getId());
                statement.bindLong(2, message.getAppId());
                statement.bindLong(3, message.getPattern());
                if (message.getEventTrigger() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, message.getEventTrigger());
                }
                // imageId is an Integer, so the check also keeps intValue from throwing on null; a
                // present value is widened to long and stored as an SQLite integer, which the
                // readers turn back into an Integer.
                if (message.getImageId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, message.getImageId().intValue());
                }
                if (message.getTitle() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, message.getTitle());
                }
                if (message.getBody() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, message.getBody());
                }
                if (message.getButton1Text() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, message.getButton1Text());
                }
                if (message.getButton1BackgroundColor() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, message.getButton1BackgroundColor());
                }
                if (message.getButton1TextColor() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, message.getButton1TextColor());
                }
                if (message.getButton1DestinationType() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, message.getButton1DestinationType());
                }
                if (message.getButton1Destination() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, message.getButton1Destination());
                }
                if (message.getButton2Text() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, message.getButton2Text());
                }
                if (message.getButton2BackgroundColor() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, message.getButton2BackgroundColor());
                }
                if (message.getButton2TextColor() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, message.getButton2TextColor());
                }
                if (message.getButton2DestinationType() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, message.getButton2DestinationType());
                }
                if (message.getButton2Destination() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, message.getButton2Destination());
                }
                // updated_at is stored as whatever string the entity holds; nothing here parses or
                // checks its format, so readers get back exactly the stored text.
                if (message.getUpdatedAt() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, message.getUpdatedAt());
                }
            }
        };
        // Deletion binds only the id, so every other field of the passed Message2 is ignored; a
        // message whose id matches no row deletes nothing and raises no error.
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Message2>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `MessageList` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Message2 message) {
                statement.bindLong(1, message.getId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Message2>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `MessageList` SET `id` = ?,`app_id` = ?,`pattern` = ?,`event_trigger` = ?,`imageId` = ?,`title` = ?,`body` = ?,`button1_text` = ?,`button1_background_color` = ?,`button1_text_color` = ?,`button1_destination_type` = ?,`button1_destination` = ?,`button2_text` = ?,`button2_background_color` = ?,`button2_text_color` = ?,`button2_destination_type` = ?,`button2_destination` = ?,`updated_at` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Message2 message) {
                statement.bindLong(1, message.getId());
                statement.bindLong(2, message.getAppId());
                statement.bindLong(3, message.getPattern());
                if (message.getEventTrigger() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, message.getEventTrigger());
                }
                if (message.getImageId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, message.getImageId().intValue());
                }
                if (message.getTitle() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, message.getTitle());
                }
                if (message.getBody() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, message.getBody());
                }
                if (message.getButton1Text() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, message.getButton1Text());
                }
                if (message.getButton1BackgroundColor() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, message.getButton1BackgroundColor());
                }
                if (message.getButton1TextColor() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, message.getButton1TextColor());
                }
                if (message.getButton1DestinationType() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, message.getButton1DestinationType());
                }
                if (message.getButton1Destination() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, message.getButton1Destination());
                }
                if (message.getButton2Text() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, message.getButton2Text());
                }
                if (message.getButton2BackgroundColor() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, message.getButton2BackgroundColor());
                }
                if (message.getButton2TextColor() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, message.getButton2TextColor());
                }
                if (message.getButton2DestinationType() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, message.getButton2DestinationType());
                }
                if (message.getButton2Destination() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, message.getButton2Destination());
                }
                if (message.getUpdatedAt() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, message.getUpdatedAt());
                }
                statement.bindLong(19, message.getId());
            }
        };
    }

    /**
     * Returns no type converters: every column read or written here maps directly to a primitive,
     * an Integer or a String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // app.db.MessageListDao
    public void insert(Message2... messages) {
        // Room's check that this blocking write is not made from within a suspending (coroutine)
        // transaction; it throws IllegalStateException in that case.
        this.db.assertNotSuspendingTransaction();
        // All rows of the batch share one transaction, and endTransaction commits only if
        // setTransactionSuccessful ran. For insert(a, b, c) where b fails its constraint check,
        // the exception skips setTransactionSuccessful, so endTransaction rolls back a as well and
        // none of the three rows remains; the exception still reaches the caller.
        this.db.beginTransaction();
        try {
            this.insertionAdapter.insert(messages);
            this.db.setTransactionSuccessful();
        } finally {
            // In finally so the transaction is always ended, even when the adapter throws;
            // otherwise it would stay open on this thread.
            this.db.endTransaction();
        }
    }

    @Override // app.db.MessageListDao
    public void delete(Message2 message) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // handle binds the id and runs the DELETE; the affected-row count it returns is
            // discarded, so callers cannot tell whether a row was removed.
            this.deletionAdapter.handle(message);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // app.db.MessageListDao
    public Message2 getFirstByTriggers(List<String> list) {
        Message2 firstByTriggers;
        // Runs the MessageListDao interface's default body, passing this DAO, inside one
        // transaction, so any reads it makes back through this object take part in that same
        // transaction.
        this.db.beginTransaction();
        try {
            firstByTriggers = MessageListDao.DefaultImpls.getFirstByTriggers(this, list);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
        // Returned only after endTransaction has run; if the default body throws, the transaction
        // is rolled back and the exception propagates instead.
        return firstByTriggers;
    }

    @Override // app.db.MessageListDao
    public List<Message2> getByEventTriggers(List<String> list) {
        // Builds the IN list at call time because its length depends on the input: for ["launch",
        // "purchase"] the SQL becomes SELECT * FROM MessageList WHERE event_trigger IN (?,?) and
        // the loop below binds the two strings to parameters 1 and 2. An empty list yields IN (),
        // which SQLite accepts and which matches no rows.
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT * FROM MessageList WHERE event_trigger IN (");
        // Read once and used both for the placeholder count and for the argument count passed to
        // acquire.
        int size = list.size();
        StringUtil.appendPlaceholders(builder, size);
        builder.append(")");
        // The argument count must equal the number of placeholders written by appendPlaceholders, which is
        // size.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), size + 0);
        // SQLite parameters are numbered from 1, so the first element goes to parameter 1.
        int argIndex = 1;
        for (String str : list) {
            // A null element is bound as SQL NULL; since event_trigger IN (NULL) is never true, it
            // matches nothing, not even rows whose event_trigger is NULL.
            if (str == null) {
                query.bindNull(argIndex);
            } else {
                query.bindString(argIndex, str);
            }
            argIndex++;
        }
        // Checked after binding and just before the blocking read; see insert for what it guards.
        this.db.assertNotSuspendingTransaction();
        // Runs the query on the calling thread with no cancellation signal, so the call blocks
        // until SQLite returns the cursor.
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            // Column positions are looked up by name once, before the loop, because SELECT *
            // returns columns in table order rather than in an order fixed here;
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, for
            // example after a schema change that drops or renames it.
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int appIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "app_id");
            int patternIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pattern");
            int eventTriggerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event_trigger");
            int imageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "imageId");
            int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
            int bodyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "body");
            int button1TextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_text");
            int button1BackgroundColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_background_color");
            int button1TextColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_text_color");
            int button1DestinationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_destination_type");
            int button1DestinationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_destination");
            int button2TextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_text");
            int button2BackgroundColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_background_color");
            int button2TextColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_text_color");
            int button2DestinationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_destination_type");
            int button2DestinationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_destination");
            int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
            // Presized to the row count; an empty result leaves the list empty, never null.
            ArrayList<Message2> messages = new ArrayList<>(cursor.getCount());
            // The cursor starts before the first row, so moveToNext both advances and ends the
            // loop when it returns false.
            while (cursor.moveToNext()) {
                // id, app_id and pattern are read without an isNull check, matching the bind side
                // that always writes them; every other column goes through isNull so a stored NULL
                // becomes Java null rather than 0 or some default value.
                int id = cursor.getInt(idIndex);
                int appId = cursor.getInt(appIdIndex);
                int pattern = cursor.getInt(patternIndex);
                String eventTrigger = cursor.isNull(eventTriggerIndex) ? null : cursor.getString(eventTriggerIndex);
                // Keeping imageId boxed lets a missing image (null) stay distinct from an image id
                // of 0.
                Integer imageId = cursor.isNull(imageIdIndex) ? null : Integer.valueOf(cursor.getInt(imageIdIndex));
                String title = cursor.isNull(titleIndex) ? null : cursor.getString(titleIndex);
                String body = cursor.isNull(bodyIndex) ? null : cursor.getString(bodyIndex);
                String button1Text = cursor.isNull(button1TextIndex) ? null : cursor.getString(button1TextIndex);
                String button1BackgroundColor = cursor.isNull(button1BackgroundColorIndex) ? null : cursor.getString(button1BackgroundColorIndex);
                String button1TextColor = cursor.isNull(button1TextColorIndex) ? null : cursor.getString(button1TextColorIndex);
                String button1DestinationType = cursor.isNull(button1DestinationTypeIndex) ? null : cursor.getString(button1DestinationTypeIndex);
                String button1Destination = cursor.isNull(button1DestinationIndex) ? null : cursor.getString(button1DestinationIndex);
                String button2Text = cursor.isNull(button2TextIndex) ? null : cursor.getString(button2TextIndex);
                String button2BackgroundColor = cursor.isNull(button2BackgroundColorIndex) ? null : cursor.getString(button2BackgroundColorIndex);
                String button2TextColor = cursor.isNull(button2TextColorIndex) ? null : cursor.getString(button2TextColorIndex);
                String button2DestinationType = cursor.isNull(button2DestinationTypeIndex) ? null : cursor.getString(button2DestinationTypeIndex);
                String button2Destination = cursor.isNull(button2DestinationIndex) ? null : cursor.getString(button2DestinationIndex);
                String updatedAt = cursor.isNull(updatedAtIndex) ? null : cursor.getString(updatedAtIndex);
                // Arguments are positional and most are Strings, so their order must match the
                // Message2 constructor exactly; swapping two of the String columns would still
                // compile and silently mix up fields.
                messages.add(new Message2(id, appId, pattern, eventTrigger, imageId, title, body, button1Text, button1BackgroundColor, button1TextColor, button1DestinationType, button1Destination, button2Text, button2BackgroundColor, button2TextColor, button2DestinationType, button2Destination, updatedAt));
            }
            // Returning from inside try still runs the finally block first, so the cursor is
            // closed before the caller gets the list.
            return messages;
        } finally {
            cursor.close();
            // Release hands the query object back to Room's shared pool for reuse, so it comes
            // after close and the query must not be touched afterward.
            query.release();
        }
    }

    @Override // app.db.MessageListDao
    public List<Message2> getAll() {
        // Takes no arguments and has no WHERE or ORDER BY, so every row comes back in whatever
        // order SQLite produces; the cursor-to-Message2 mapping below is the same as in
        // getByEventTriggers.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM MessageList", 0);
        this.db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int appIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "app_id");
            int patternIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pattern");
            int eventTriggerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event_trigger");
            int imageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "imageId");
            int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
            int bodyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "body");
            int button1TextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_text");
            int button1BackgroundColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_background_color");
            int button1TextColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_text_color");
            int button1DestinationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_destination_type");
            int button1DestinationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_destination");
            int button2TextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_text");
            int button2BackgroundColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_background_color");
            int button2TextColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_text_color");
            int button2DestinationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_destination_type");
            int button2DestinationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_destination");
            int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
            ArrayList<Message2> messages = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                int id = cursor.getInt(idIndex);
                int appId = cursor.getInt(appIdIndex);
                int pattern = cursor.getInt(patternIndex);
                String eventTrigger = cursor.isNull(eventTriggerIndex) ? null : cursor.getString(eventTriggerIndex);
                Integer imageId = cursor.isNull(imageIdIndex) ? null : Integer.valueOf(cursor.getInt(imageIdIndex));
                String title = cursor.isNull(titleIndex) ? null : cursor.getString(titleIndex);
                String body = cursor.isNull(bodyIndex) ? null : cursor.getString(bodyIndex);
                String button1Text = cursor.isNull(button1TextIndex) ? null : cursor.getString(button1TextIndex);
                String button1BackgroundColor = cursor.isNull(button1BackgroundColorIndex) ? null : cursor.getString(button1BackgroundColorIndex);
                String button1TextColor = cursor.isNull(button1TextColorIndex) ? null : cursor.getString(button1TextColorIndex);
                String button1DestinationType = cursor.isNull(button1DestinationTypeIndex) ? null : cursor.getString(button1DestinationTypeIndex);
                String button1Destination = cursor.isNull(button1DestinationIndex) ? null : cursor.getString(button1DestinationIndex);
                String button2Text = cursor.isNull(button2TextIndex) ? null : cursor.getString(button2TextIndex);
                String button2BackgroundColor = cursor.isNull(button2BackgroundColorIndex) ? null : cursor.getString(button2BackgroundColorIndex);
                String button2TextColor = cursor.isNull(button2TextColorIndex) ? null : cursor.getString(button2TextColorIndex);
                String button2DestinationType = cursor.isNull(button2DestinationTypeIndex) ? null : cursor.getString(button2DestinationTypeIndex);
                String button2Destination = cursor.isNull(button2DestinationIndex) ? null : cursor.getString(button2DestinationIndex);
                String updatedAt = cursor.isNull(updatedAtIndex) ? null : cursor.getString(updatedAtIndex);
                messages.add(new Message2(id, appId, pattern, eventTrigger, imageId, title, body, button1Text, button1BackgroundColor, button1TextColor, button1DestinationType, button1Destination, button2Text, button2BackgroundColor, button2TextColor, button2DestinationType, button2Destination, updatedAt));
            }
            return messages;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override // app.db.MessageListDao
    public List<Message2> getById(int messageId) {
        // The id is bound as a parameter rather than concatenated into the SQL text.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM MessageList WHERE id == (?)", 1);
        query.bindLong(1, messageId);
        this.db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int appIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "app_id");
            int patternIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pattern");
            int eventTriggerIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event_trigger");
            int imageIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "imageId");
            int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
            int bodyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "body");
            int button1TextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_text");
            int button1BackgroundColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_background_color");
            int button1TextColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_text_color");
            int button1DestinationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_destination_type");
            int button1DestinationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button1_destination");
            int button2TextIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_text");
            int button2BackgroundColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_background_color");
            int button2TextColorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_text_color");
            int button2DestinationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_destination_type");
            int button2DestinationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "button2_destination");
            int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
            // Returns a list rather than a single object: empty when no row has the id, and
            // holding every matching row otherwise.
            ArrayList<Message2> messages = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                int id = cursor.getInt(idIndex);
                int appId = cursor.getInt(appIdIndex);
                int pattern = cursor.getInt(patternIndex);
                String eventTrigger = cursor.isNull(eventTriggerIndex) ? null : cursor.getString(eventTriggerIndex);
                Integer imageId = cursor.isNull(imageIdIndex) ? null : Integer.valueOf(cursor.getInt(imageIdIndex));
                String title = cursor.isNull(titleIndex) ? null : cursor.getString(titleIndex);
                String body = cursor.isNull(bodyIndex) ? null : cursor.getString(bodyIndex);
                String button1Text = cursor.isNull(button1TextIndex) ? null : cursor.getString(button1TextIndex);
                String button1BackgroundColor = cursor.isNull(button1BackgroundColorIndex) ? null : cursor.getString(button1BackgroundColorIndex);
                String button1TextColor = cursor.isNull(button1TextColorIndex) ? null : cursor.getString(button1TextColorIndex);
                String button1DestinationType = cursor.isNull(button1DestinationTypeIndex) ? null : cursor.getString(button1DestinationTypeIndex);
                String button1Destination = cursor.isNull(button1DestinationIndex) ? null : cursor.getString(button1DestinationIndex);
                String button2Text = cursor.isNull(button2TextIndex) ? null : cursor.getString(button2TextIndex);
                String button2BackgroundColor = cursor.isNull(button2BackgroundColorIndex) ? null : cursor.getString(button2BackgroundColorIndex);
                String button2TextColor = cursor.isNull(button2TextColorIndex) ? null : cursor.getString(button2TextColorIndex);
                String button2DestinationType = cursor.isNull(button2DestinationTypeIndex) ? null : cursor.getString(button2DestinationTypeIndex);
                String button2Destination = cursor.isNull(button2DestinationIndex) ? null : cursor.getString(button2DestinationIndex);
                String updatedAt = cursor.isNull(updatedAtIndex) ? null : cursor.getString(updatedAtIndex);
                messages.add(new Message2(id, appId, pattern, eventTrigger, imageId, title, body, button1Text, button1BackgroundColor, button1TextColor, button1DestinationType, button1Destination, button2Text, button2BackgroundColor, button2TextColor, button2DestinationType, button2Destination, updatedAt));
            }
            return messages;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
