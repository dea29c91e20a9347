/*
 * Sets up process-wide state at startup. onCreate builds the Room database with the version 1 to 2
 * migration, then publishes it, the application context and a main-looper Handler through
 * companion fields; these are lateinit and throw if read before onCreate runs. The class also
 * supplies WorkManager's configuration and passes configuration changes to LocaleManager.
 */
package jp.gartador.yuzen.omiseapp

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import jp.gartador.yuzen.omiseapp.data.database.OmiseAppDatabase
import app.util.LocaleManager

class OmiseAppApplication : Application(), androidx.work.Configuration.Provider {
    companion object {
        lateinit var database: OmiseAppDatabase
        @Volatile lateinit var appContext: Context
        @Volatile lateinit var appHandler: Handler
    }

    private val databaseName = "OmiseApp"

    // WorkManager (the push workers) starts on first use with this configuration. The
    // process name is given so that this process is taken as the app's main one.
    override fun getWorkManagerConfiguration(): androidx.work.Configuration =
        androidx.work.Configuration.Builder().setDefaultProcessName(packageName).build()

    /* 設定変更時に言語設定を連動させる */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        LocaleManager.updateConfiguration(applicationContext, newConfig)
    }

    private val migration : Migration = Migration1To2()

    /**
     * Upgrading from version 1 to 2 only adds the UserAnswer table keyed by user_id; existing
     * tables are left untouched.
     */
    class Migration1To2: Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("CREATE TABLE UserAnswer ("
                    + " user_id INTEGER PRIMARY KEY NOT NULL, "
                    + " app_id INTEGER NOT NULL, "
                    + " answers TEXT"
                    + " );")
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Without the registered migration, opening a version 1 database under the version 2
        // schema would fail.
        database = Room
            .databaseBuilder(applicationContext, OmiseAppDatabase::class.java, databaseName)
            .addMigrations(migration)
            .build()
        appContext = applicationContext
        appHandler = Handler(applicationContext.mainLooper)
    }
}
