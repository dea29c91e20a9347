/*
 * Persists SignupRequest objects as rows of the UserAnswer table (user_id, app_id, answers)
 * through Room. The constructor builds the write adapters and a shared whole-table DELETE
 * statement once, and each write method runs one of them inside a transaction committed only when
 * setTransactionSuccessful is reached. countByUserId reads synchronously, while get returns a Flow
 * whose query re-runs whenever Room reports the UserAnswer table changed. upsert runs the
 * interface's default body inside a transaction on this DAO, so whatever calls it makes back into
 * this object share that transaction.
 */
package app.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import entity.SignupRequest;

import androidx.sqlite.db.SupportSQLiteStatement;

import kotlinx.coroutines.flow.Flow;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class UserAnswerDaoImpl implements UserAnswerDao {
    private final RoomDatabase db;
    private final EntityInsertionAdapter<SignupRequest> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<SignupRequest> deletionAdapter;
    private final EntityDeletionOrUpdateAdapter<SignupRequest> updateAdapter;
    /**
     * Pre-built DELETE of the whole table, reused by deleteAll through acquire and release.
     */
    private final SharedSQLiteStatement clearStatement;

    public UserAnswerDaoImpl(RoomDatabase database) {
        this.db = database;
        this.insertionAdapter = new EntityInsertionAdapter<SignupRequest>(database) {
            @Override
            public String createQuery() {
                // OR IGNORE, unlike the ABORT used for update: a row that conflicts with a
                // constraint is skipped without an exception, so insert can return normally having
                // written nothing.
                return "INSERT OR IGNORE INTO `UserAnswer` (`user_id`,`app_id`,`answers`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SignupRequest signupRequest) {
                statement.bindLong(1, signupRequest.getUserId());
                statement.bindLong(2, signupRequest.getAppId());
                if (signupRequest.getAnswers() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, signupRequest.getAnswers());
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<SignupRequest>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `UserAnswer` WHERE `user_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SignupRequest signupRequest) {
                statement.bindLong(1, signupRequest.getUserId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<SignupRequest>(database) {
            @Override
            public String createQuery() {
                // Rows are matched on user_id and user_id is set to its own value, so an update
                // cannot move a row to another user; a user_id with no row changes nothing and
                // raises no error.
                return "UPDATE OR ABORT `UserAnswer` SET `user_id` = ?,`app_id` = ?,`answers` = ? WHERE `user_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SignupRequest signupRequest) {
                statement.bindLong(1, signupRequest.getUserId());
                statement.bindLong(2, signupRequest.getAppId());
                if (signupRequest.getAnswers() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, signupRequest.getAnswers());
                }
                // Parameter 4 is the WHERE key, bound from the same getter as parameter 1.
                statement.bindLong(4, signupRequest.getUserId());
            }
        };
        this.clearStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Has no WHERE clause, so it removes every row of UserAnswer.
                return "delete from UserAnswer";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // app.db.UserAnswerDao
    public void deleteAll() {
        this.db.assertNotSuspendingTransaction();
        // Acquired before the transaction begins and released in finally after endTransaction, so
        // the shared statement is handed back even when the delete throws.
        SupportSQLiteStatement statement = this.clearStatement.acquire();
        this.db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.clearStatement.release(statement);
        }
    }

    @Override // app.db.UserAnswerDao
    public int countByUserId(int userId) {
        int count = 0;
        // COUNT(*) always yields exactly one row, so the default of 0 only remains if moveToFirst
        // fails; with two rows for user 5, countByUserId(5) returns 2.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM UserAnswer WHERE user_id = ?", 1);
        query.bindLong(1, userId);
        this.db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.db, query, false, null);
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            return count;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override // app.db.UserAnswerDao
    public void upsert(SignupRequest signupRequest) {
        this.db.beginTransaction();
        try {
            // The default body receives this DAO, so its own reads and writes run inside the
            // transaction begun just above; if it throws, all of them are rolled back.
            UserAnswerDao.DefaultImpls.upsert(this, signupRequest);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // app.db.UserAnswerDao
    public void update(SignupRequest signupRequest) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // Returns the affected-row count, which is discarded here, so callers cannot tell
            // whether a row matched.
            this.updateAdapter.handle(signupRequest);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // app.db.UserAnswerDao
    public void insert(SignupRequest signupRequest) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // Because of OR IGNORE, the transaction commits even when the row was skipped.
            this.insertionAdapter.insert(signupRequest);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // app.db.UserAnswerDao
    public Flow<SignupRequest> get(int userId) {
        // Acquired and bound once when the Flow is created, not per emission, because the callable
        // below reruns this same query each time the table changes.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM UserAnswer WHERE user_id = ?", 1);
        query.bindLong(1, userId);
        // The false argument means the callable is not wrapped in a transaction; the table list
        // makes Room invalidate and re-run it whenever UserAnswer is written, and each result is
        // emitted to the collector.
        return CoroutinesRoom.createFlow(this.db, false, new String[]{"UserAnswer"}, new Callable<SignupRequest>() {
            @Override // java.util.concurrent.Callable
            public SignupRequest call() {
                // Stays null when no row has the user_id, so the Flow emits null for a user
                // without answers.
                SignupRequest signupRequest = null;
                Cursor cursor = DBUtil.query(UserAnswerDaoImpl.this.db, query, false, null);
                try {
                    int userIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "user_id");
                    int appIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "app_id");
                    int answersIndex = CursorUtil.getColumnIndexOrThrow(cursor, "answers");
                    if (cursor.moveToFirst()) {
                        // Only the first row is used; answers keeps SQL NULL as Java null, while
                        // user_id and app_id are read as plain ints.
                        signupRequest = new SignupRequest(cursor.getInt(userIdIndex), cursor.getInt(appIdIndex), cursor.isNull(answersIndex) ? null : cursor.getString(answersIndex));
                    }
                    return signupRequest;
                } finally {
                    // Only the cursor is closed per run; the query is kept alive for the next
                    // re-run and released separately.
                    cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Released only when the callable is garbage-collected, not after a run, since
                // every emission reuses this query.
                query.release();
            }
        });
    }
}
