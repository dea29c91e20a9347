package app.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import e1.b_2;
import e1.c_2;
import e1.f_2;

import entity.Message2;

import h1.k_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the MessageList table. In each adapter, the SQL string and its bind method must
 * agree: the n-th placeholder gets the value set at position n.
 */
public final class MessageListDaoImpl implements MessageListDao {
    private final RoomDatabase db;
    private final EntityInsertionAdapter<Message2> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<Message2> deletionAdapter;
    private final EntityDeletionOrUpdateAdapter<Message2> updateAdapter;

    public MessageListDaoImpl(RoomDatabase database) {
        this.db = database;
        this.insertionAdapter = new EntityInsertionAdapter<Message2>(database) {
            @Override
            public String d() {
                // The 18 columns and 18 placeholders are in the same order as the positions in
                // bind. With OR ABORT, a row that breaks a constraint makes the statement fail
                // instead of replacing the stored row.
                return "INSERT OR ABORT INTO `MessageList` (`id`,`app_id`,`pattern`,`event_trigger`,`imageId`,`title`,`body`,`button1_text`,`button1_background_color`,`button1_text_color`,`button1_destination_type`,`button1_destination`,`button2_text`,`button2_background_color`,`button2_text_color`,`button2_destination_type`,`button2_destination`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(k_2 statement, Message2 message) {
                // Positions 1 to 3 are id, app_id and pattern. They are set with no null branch,
                // unlike every later column.
                statement.y(1, message.getId());
                statement.y(2, message.getAppId());
                statement.y(3, message.getPattern());
                // Each nullable column takes the U branch when its getter returns null, so a null
                // field is stored as NULL rather than a value.
                if (message.getEventTrigger() == null) {
                    statement.U(4);
                } else {
                    statement.k(4, message.getEventTrigger());
                }
                if (message.getImageId() == null) {
                    statement.U(5);
                } else {
                    // imageId is an Integer. It is unboxed only in this branch, so a null imageId
                    // never reaches intValue.
                    statement.y(5, message.getImageId().intValue());
                }
                if (message.getTitle() == null) {
                    statement.U(6);
                } else {
                    statement.k(6, message.getTitle());
                }
                if (message.getBody() == null) {
                    statement.U(7);
                } else {
                    statement.k(7, message.getBody());
                }
                if (message.getButton1Text() == null) {
                    statement.U(8);
                } else {
                    statement.k(8, message.getButton1Text());
                }
                if (message.getButton1BackgroundColor() == null) {
                    statement.U(9);
                } else {
                    statement.k(9, message.getButton1BackgroundColor());
                }
                if (message.getButton1TextColor() == null) {
                    statement.U(10);
                } else {
                    statement.k(10, message.getButton1TextColor());
                }
                if (message.getButton1DestinationType() == null) {
                    statement.U(11);
                } else {
                    statement.k(11, message.getButton1DestinationType());
                }
                if (message.getButton1Destination() == null) {
                    statement.U(12);
                } else {
                    statement.k(12, message.getButton1Destination());
                }
                if (message.getButton2Text() == null) {
                    statement.U(13);
                } else {
                    statement.k(13, message.getButton2Text());
                }
                if (message.getButton2BackgroundColor() == null) {
                    statement.U(14);
                } else {
                    statement.k(14, message.getButton2BackgroundColor());
                }
                if (message.getButton2TextColor() == null) {
                    statement.U(15);
                } else {
                    statement.k(15, message.getButton2TextColor());
                }
                if (message.getButton2DestinationType() == null) {
                    statement.U(16);
                } else {
                    statement.k(16, message.getButton2DestinationType());
                }
                if (message.getButton2Destination() == null) {
                    statement.U(17);
                } else {
                    statement.k(17, message.getButton2Destination());
                }
                if (message.getUpdatedAt() == null) {
                    statement.U(18);
                } else {
                    statement.k(18, message.getUpdatedAt());
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Message2>(database) {
            @Override
            public String d() {
                // Only the id is used to match, so every other field of the passed message is
                // ignored.
                return "DELETE FROM `MessageList` WHERE `id` = ?";
            }

            @Override
            public void bind(k_2 statement, Message2 message) {
                statement.y(1, message.getId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Message2>(database) {
            @Override
            public String d() {
                // There are 19 placeholders: 18 SET values, then the WHERE id at position 19. The
                // same message id fills both position 1 and position 19.
                return "UPDATE OR ABORT `MessageList` SET `id` = ?,`app_id` = ?,`pattern` = ?,`event_trigger` = ?,`imageId` = ?,`title` = ?,`body` = ?,`button1_text` = ?,`button1_background_color` = ?,`button1_text_color` = ?,`button1_destination_type` = ?,`button1_destination` = ?,`button2_text` = ?,`button2_background_color` = ?,`button2_text_color` = ?,`button2_destination_type` = ?,`button2_destination` = ?,`updated_at` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(k_2 statement, Message2 message) {
                statement.y(1, message.getId());
                statement.y(2, message.getAppId());
                statement.y(3, message.getPattern());
                if (message.getEventTrigger() == null) {
                    statement.U(4);
                } else {
                    statement.k(4, message.getEventTrigger());
                }
                if (message.getImageId() == null) {
                    statement.U(5);
                } else {
                    statement.y(5, message.getImageId().intValue());
                }
                if (message.getTitle() == null) {
                    statement.U(6);
                } else {
                    statement.k(6, message.getTitle());
                }
                if (message.getBody() == null) {
                    statement.U(7);
                } else {
                    statement.k(7, message.getBody());
                }
                if (message.getButton1Text() == null) {
                    statement.U(8);
                } else {
                    statement.k(8, message.getButton1Text());
                }
                if (message.getButton1BackgroundColor() == null) {
                    statement.U(9);
                } else {
                    statement.k(9, message.getButton1BackgroundColor());
                }
                if (message.getButton1TextColor() == null) {
                    statement.U(10);
                } else {
                    statement.k(10, message.getButton1TextColor());
                }
                if (message.getButton1DestinationType() == null) {
                    statement.U(11);
                } else {
                    statement.k(11, message.getButton1DestinationType());
                }
                if (message.getButton1Destination() == null) {
                    statement.U(12);
                } else {
                    statement.k(12, message.getButton1Destination());
                }
                if (message.getButton2Text() == null) {
                    statement.U(13);
                } else {
                    statement.k(13, message.getButton2Text());
                }
                if (message.getButton2BackgroundColor() == null) {
                    statement.U(14);
                } else {
                    statement.k(14, message.getButton2BackgroundColor());
                }
                if (message.getButton2TextColor() == null) {
                    statement.U(15);
                } else {
                    statement.k(15, message.getButton2TextColor());
                }
                if (message.getButton2DestinationType() == null) {
                    statement.U(16);
                } else {
                    statement.k(16, message.getButton2DestinationType());
                }
                if (message.getButton2Destination() == null) {
                    statement.U(17);
                } else {
                    statement.k(17, message.getButton2Destination());
                }
                if (message.getUpdatedAt() == null) {
                    statement.U(18);
                } else {
                    statement.k(18, message.getUpdatedAt());
                }
                // Position 19 is the WHERE key. If the object's id differs from the stored row's
                // id, no row matches and nothing is updated.
                statement.y(19, message.getId());
            }
        };
    }

    /**
     * No type converters are needed, because every column maps to an int, an Integer or a String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // app.db.MessageListDao
    public void insert(Message2... messages) {
        // Whether or not the adapter throws, the finally block always reaches i(). D() is reached
        // only when the adapter call returns normally.
        this.db.d();
        this.db.e();
        try {
            // messages is varargs, so it may be empty, and every element goes through the same
            // call.
            this.insertionAdapter.i(messages);
            this.db.D();
        } finally {
            this.db.i();
        }
    }

    @Override // app.db.MessageListDao
    public void delete(Message2 message) {
        this.db.d();
        this.db.e();
        try {
            this.deletionAdapter.handle(message);
            this.db.D();
        } finally {
            this.db.i();
        }
    }

    @Override // app.db.MessageListDao
    public Message2 getFirstByTriggers(List<String> list) {
        Message2 firstByTriggers;
        // Unlike the other methods, this one has no d() call before e(). The whole default
        // implementation runs between e() and i(), so all of its queries share that span.
        this.db.e();
        try {
            // The work is delegated to the interface's default method, with this DAO passed in as
            // the receiver.
            firstByTriggers = MessageListDao.DefaultImpls.getFirstByTriggers(this, list);
            this.db.D();
        } finally {
            this.db.i();
        }
        return firstByTriggers;
    }

    @Override // app.db.MessageListDao
    public List<Message2> getByEventTriggers(List<String> list) {
        // The query has one placeholder per list element. For example, a list of 3 gives IN
        // (?,?,?) and argument positions 1 to 3.
        StringBuilder builder = f_2.b();
        builder.append("SELECT * FROM MessageList WHERE event_trigger IN (");
        int size = list.size();
        f_2.a(builder, size);
        builder.append(")");
        // The argument count must equal the number of placeholders written by f_2.a, which is
        // size.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), size + 0);
        int argIndex = 1;
        for (String str : list) {
            // A null element is bound as NULL. In SQL, event_trigger IN (NULL) is never true, so
            // it matches no rows.
            if (str == null) {
                query.U(argIndex);
            } else {
                query.k(argIndex, str);
            }
            argIndex++;
        }
        this.db.d();
        // The cursor is closed and the query released in finally, even if reading a row throws.
        Cursor cursor = c_2.b(this.db, query, false, null);
        try {
            // Column indexes are looked up once by name, before the loop, so the loop does not
            // depend on the column order of SELECT *.
            int idIndex = b_2.d(cursor, "id");
            int appIdIndex = b_2.d(cursor, "app_id");
            int patternIndex = b_2.d(cursor, "pattern");
            int eventTriggerIndex = b_2.d(cursor, "event_trigger");
            int imageIdIndex = b_2.d(cursor, "imageId");
            int titleIndex = b_2.d(cursor, "title");
            int bodyIndex = b_2.d(cursor, "body");
            int button1TextIndex = b_2.d(cursor, "button1_text");
            int button1BackgroundColorIndex = b_2.d(cursor, "button1_background_color");
            int button1TextColorIndex = b_2.d(cursor, "button1_text_color");
            int button1DestinationTypeIndex = b_2.d(cursor, "button1_destination_type");
            int button1DestinationIndex = b_2.d(cursor, "button1_destination");
            int button2TextIndex = b_2.d(cursor, "button2_text");
            int button2BackgroundColorIndex = b_2.d(cursor, "button2_background_color");
            int button2TextColorIndex = b_2.d(cursor, "button2_text_color");
            int button2DestinationTypeIndex = b_2.d(cursor, "button2_destination_type");
            int button2DestinationIndex = b_2.d(cursor, "button2_destination");
            int updatedAtIndex = b_2.d(cursor, "updated_at");
            // The list is presized to the row count. A query with no matching rows returns an
            // empty list, never null.
            ArrayList<Message2> messages = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                int id = cursor.getInt(idIndex);
                int appId = cursor.getInt(appIdIndex);
                int pattern = cursor.getInt(patternIndex);
                // Each nullable column is checked with isNull first. Without the check, getString
                // or getInt would give no null, and the entity would lose the difference between
                // NULL and a value.
                String eventTrigger = cursor.isNull(eventTriggerIndex) ? null : cursor.getString(eventTriggerIndex);
                // imageId is boxed only when not NULL, which keeps null distinct from 0.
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
                // The constructor arguments follow the same column order as the insert.
                messages.add(new Message2(id, appId, pattern, eventTrigger, imageId, title, body, button1Text, button1BackgroundColor, button1TextColor, button1DestinationType, button1Destination, button2Text, button2BackgroundColor, button2TextColor, button2DestinationType, button2Destination, updatedAt));
            }
            return messages;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override // app.db.MessageListDao
    public List<Message2> getAll() {
        // Every row in the table is read in one pass, with no filter and no order.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM MessageList", 0);
        this.db.d();
        Cursor cursor = c_2.b(this.db, query, false, null);
        try {
            int idIndex = b_2.d(cursor, "id");
            int appIdIndex = b_2.d(cursor, "app_id");
            int patternIndex = b_2.d(cursor, "pattern");
            int eventTriggerIndex = b_2.d(cursor, "event_trigger");
            int imageIdIndex = b_2.d(cursor, "imageId");
            int titleIndex = b_2.d(cursor, "title");
            int bodyIndex = b_2.d(cursor, "body");
            int button1TextIndex = b_2.d(cursor, "button1_text");
            int button1BackgroundColorIndex = b_2.d(cursor, "button1_background_color");
            int button1TextColorIndex = b_2.d(cursor, "button1_text_color");
            int button1DestinationTypeIndex = b_2.d(cursor, "button1_destination_type");
            int button1DestinationIndex = b_2.d(cursor, "button1_destination");
            int button2TextIndex = b_2.d(cursor, "button2_text");
            int button2BackgroundColorIndex = b_2.d(cursor, "button2_background_color");
            int button2TextColorIndex = b_2.d(cursor, "button2_text_color");
            int button2DestinationTypeIndex = b_2.d(cursor, "button2_destination_type");
            int button2DestinationIndex = b_2.d(cursor, "button2_destination");
            int updatedAtIndex = b_2.d(cursor, "updated_at");
            // No rows gives an empty list.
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
        // All rows with this id are returned as a list. The result is empty when none match.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM MessageList WHERE id == (?)", 1);
        query.y(1, messageId);
        this.db.d();
        Cursor cursor = c_2.b(this.db, query, false, null);
        try {
            int idIndex = b_2.d(cursor, "id");
            int appIdIndex = b_2.d(cursor, "app_id");
            int patternIndex = b_2.d(cursor, "pattern");
            int eventTriggerIndex = b_2.d(cursor, "event_trigger");
            int imageIdIndex = b_2.d(cursor, "imageId");
            int titleIndex = b_2.d(cursor, "title");
            int bodyIndex = b_2.d(cursor, "body");
            int button1TextIndex = b_2.d(cursor, "button1_text");
            int button1BackgroundColorIndex = b_2.d(cursor, "button1_background_color");
            int button1TextColorIndex = b_2.d(cursor, "button1_text_color");
            int button1DestinationTypeIndex = b_2.d(cursor, "button1_destination_type");
            int button1DestinationIndex = b_2.d(cursor, "button1_destination");
            int button2TextIndex = b_2.d(cursor, "button2_text");
            int button2BackgroundColorIndex = b_2.d(cursor, "button2_background_color");
            int button2TextColorIndex = b_2.d(cursor, "button2_text_color");
            int button2DestinationTypeIndex = b_2.d(cursor, "button2_destination_type");
            int button2DestinationIndex = b_2.d(cursor, "button2_destination");
            int updatedAtIndex = b_2.d(cursor, "updated_at");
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
