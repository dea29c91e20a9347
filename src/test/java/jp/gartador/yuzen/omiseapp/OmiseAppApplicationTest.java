/*
 * Checks that OmiseAppApplication, which Robolectric creates as the test application, exposes its
 * database at schema version 2. It also checks that upserts of the same user answer keep one row,
 * and that a version-1 file left on disk is upgraded with its MessageShow rows kept and the
 * UserAnswer table added. Each DAO call goes through offMainThread, which runs it on a new
 * single-thread executor and blocks until it finishes, keeping database work off the Robolectric
 * main thread.
 */
package jp.gartador.yuzen.omiseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import entity.SignupRequest;
import jp.gartador.yuzen.omiseapp.data.database.OmiseAppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OmiseAppApplicationTest {

    private static <T> T offMainThread(Callable<T> work) throws Exception {
        // get() blocks until the work ends and rethrows any failure wrapped in ExecutionException,
        // which fails the test.
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Test
    public void applicationOpensItsDatabaseAtVersion2() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof OmiseAppApplication);
        OmiseAppDatabase db = OmiseAppApplication.database;
        // getWritableDatabase opens the file, running any upgrade, and getVersion reads the
        // version that opening left.
        assertEquals(2, db.getOpenHelper().getWritableDatabase().getVersion());

        int count = offMainThread(() -> {
            db.userAnswerDao().upsert(new SignupRequest(5, 1, "[1]"));
            // A second upsert for user 5 replaces the first row, so the count below stays 1 rather
            // than 2.
            db.userAnswerDao().upsert(new SignupRequest(5, 1, "[2]"));
            return db.userAnswerDao().countByUserId(5);
        });
        assertEquals(1, count);
    }

    @Test
    public void version1DatabaseGainsTheUserAnswerTable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A database as version 1 left it: the message tables, no UserAnswer.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("OmiseApp"), null);
        old.execSQL("CREATE TABLE `MessageList` (`id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `pattern` INTEGER NOT NULL, `event_trigger` TEXT, `imageId` INTEGER, `title` TEXT, `body` TEXT, `button1_text` TEXT, `button1_background_color` TEXT, `button1_text_color` TEXT, `button1_destination_type` TEXT, `button1_destination` TEXT, `button2_text` TEXT, `button2_background_color` TEXT, `button2_text_color` TEXT, `button2_destination_type` TEXT, `button2_destination` TEXT, `updated_at` TEXT, PRIMARY KEY(`id`))");
        old.execSQL("CREATE TABLE `MessageShow` (`message_id` INTEGER NOT NULL, `user_message_id` INTEGER NOT NULL, PRIMARY KEY(`message_id`))");
        old.execSQL("INSERT INTO MessageShow VALUES (3, 30)");
        // Version 1 makes opening the file run the upgrade from 1 to 2.
        old.setVersion(1);
        old.close();

        OmiseAppDatabase db = OmiseAppApplication.database;
        int shown = offMainThread(() -> db.messageShowDao().getByMessageId(3).getUserMessageId());
        // The MessageShow row written at version 1 survives the upgrade with its value of 30.
        assertEquals(30, shown);
        // Counting succeeds only if the upgrade created the user answer table; it is empty, so the
        // count is 0.
        assertEquals(0, (int) offMainThread(() -> db.userAnswerDao().countByUserId(1)));
    }
}
