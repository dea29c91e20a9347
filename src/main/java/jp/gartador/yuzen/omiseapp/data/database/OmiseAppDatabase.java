/*
 * Room database that offers DAOs for message lists, shown messages and user answers.
 * OmiseAppDatabase_Impl implements it.
 */
package jp.gartador.yuzen.omiseapp.data.database;

import androidx.room.RoomDatabase;

import app.db.MessageListDao;
import app.db.MessageShowDao;
import app.db.UserAnswerDao;

public abstract class OmiseAppDatabase extends RoomDatabase {
    public abstract MessageListDao messageListDao();
    public abstract MessageShowDao messageShowDao();
    public abstract UserAnswerDao userAnswerDao();
}
