package app.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import e1.b_2;
import e1.c_2;

import entity.SignupRequest;

import h1.k_2;

import kotlinx.coroutines.flow.Flow;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for the UserAnswer table, mapped to SignupRequest objects.
 */
public final class UserAnswerDaoImpl implements UserAnswerDao {
    private final RoomDatabase db;
    private final EntityInsertionAdapter<SignupRequest> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<SignupRequest> deletionAdapter;
    private final EntityDeletionOrUpdateAdapter<SignupRequest> updateAdapter;
    private final SharedSQLiteStatement clearStatement;

    public UserAnswerDaoImpl(RoomDatabase database) {
        this.db = database;
        this.insertionAdapter = new EntityInsertionAdapter<SignupRequest>(database) {
            @Override
            public String d() {
                // With OR IGNORE, a row that conflicts with a constraint is skipped silently,
                // leaving the existing row unchanged and raising no error.
                return "INSERT OR IGNORE INTO `UserAnswer` (`user_id`,`app_id`,`answers`) VALUES (?,?,?)";
            }

            @Override
            public void bind(k_2 statement, SignupRequest signupRequest) {
                statement.y(1, signupRequest.getUserId());
                statement.y(2, signupRequest.getAppId());
                // A null answers value is stored as NULL.
                if (signupRequest.getAnswers() == null) {
                    statement.U(3);
                } else {
                    statement.k(3, signupRequest.getAnswers());
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<SignupRequest>(database) {
            @Override
            public String d() {
                return "DELETE FROM `UserAnswer` WHERE `user_id` = ?";
            }

            @Override
            public void bind(k_2 statement, SignupRequest signupRequest) {
                statement.y(1, signupRequest.getUserId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<SignupRequest>(database) {
            @Override
            public String d() {
                // The last placeholder, position 4, is the WHERE user_id. The same user id also
                // fills position 1.
                return "UPDATE OR ABORT `UserAnswer` SET `user_id` = ?,`app_id` = ?,`answers` = ? WHERE `user_id` = ?";
            }

            @Override
            public void bind(k_2 statement, SignupRequest signupRequest) {
                statement.y(1, signupRequest.getUserId());
                statement.y(2, signupRequest.getAppId());
                if (signupRequest.getAnswers() == null) {
                    statement.U(3);
                } else {
                    statement.k(3, signupRequest.getAnswers());
                }
                statement.y(4, signupRequest.getUserId());
            }
        };
        this.clearStatement = new SharedSQLiteStatement(database) {
            @Override
            public String d() {
                // This statement has no WHERE, so it removes every row.
                return "delete from UserAnswer";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // app.db.UserAnswerDao
    public void deleteAll() {
        this.db.d();
        // The shared statement is taken before e(). In finally it is returned through release
        // after i(), so it is given back even when execution throws.
        k_2 statement = this.clearStatement.a();
        this.db.e();
        try {
            statement.n();
            this.db.D();
        } finally {
            this.db.i();
            this.clearStatement.release(statement);
        }
    }

    @Override // app.db.UserAnswerDao
    public int countByUserId(int userId) {
        // The count stays 0 if the cursor has no first row.
        int count = 0;
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM UserAnswer WHERE user_id = ?", 1);
        query.y(1, userId);
        this.db.d();
        Cursor cursor = c_2.b(this.db, query, false, null);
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
        // There is no d() call before e(). The default upsert runs entirely between e() and i().
        this.db.e();
        try {
            UserAnswerDao.DefaultImpls.upsert(this, signupRequest);
            this.db.D();
        } finally {
            this.db.i();
        }
    }

    @Override // app.db.UserAnswerDao
    public void update(SignupRequest signupRequest) {
        this.db.d();
        this.db.e();
        try {
            this.updateAdapter.handle(signupRequest);
            this.db.D();
        } finally {
            this.db.i();
        }
    }

    @Override // app.db.UserAnswerDao
    public void insert(SignupRequest signupRequest) {
        this.db.d();
        this.db.e();
        try {
            // Only a single object is passed here, not an array. A conflicting row is ignored
            // because of OR IGNORE.
            this.insertionAdapter.h(signupRequest);
            this.db.D();
        } finally {
            this.db.i();
        }
    }

    @Override // app.db.UserAnswerDao
    public Flow<SignupRequest> get(int userId) {
        // The query is acquired once and reused by every run of the callable, so it is not
        // released inside call().
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM UserAnswer WHERE user_id = ?", 1);
        query.y(1, userId);
        // The flow watches the UserAnswer table, so call() runs again whenever that table changes.
        return CoroutinesRoom.createFlow(this.db, false, new String[]{"UserAnswer"}, new Callable<SignupRequest>() {
            @Override // java.util.concurrent.Callable
            public SignupRequest call() {
                SignupRequest signupRequest = null;
                Cursor cursor = c_2.b(UserAnswerDaoImpl.this.db, query, false, null);
                try {
                    int userIdIndex = b_2.d(cursor, "user_id");
                    int appIdIndex = b_2.d(cursor, "app_id");
                    int answersIndex = b_2.d(cursor, "answers");
                    // A null is emitted when no row exists for this user, and only the first row
                    // is read.
                    if (cursor.moveToFirst()) {
                        signupRequest = new SignupRequest(cursor.getInt(userIdIndex), cursor.getInt(appIdIndex), cursor.isNull(answersIndex) ? null : cursor.getString(answersIndex));
                    }
                    return signupRequest;
                } finally {
                    // Only the cursor is closed after each run. The query stays alive for the next
                    // run.
                    cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The query is released only when this callable is finalized, because every
                // emission reuses it.
                query.release();
            }
        });
    }
}
