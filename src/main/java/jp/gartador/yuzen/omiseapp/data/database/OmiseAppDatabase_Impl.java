/*
 * Implements the Room database with three tables, MessageList, MessageShow and UserAnswer, at
 * schema version 2. createOpenHelper wires a RoomOpenHelper delegate that creates, drops and
 * validates those tables and forwards create, open and destructive-migration events to any
 * registered callbacks. On open, the delegate stores the database and starts invalidation tracking
 * over the three tables. DAO instances are created lazily, once per database, with double-checked
 * locking. clearAllTables empties every table in one transaction, then checkpoints and vacuums the
 * file.
 */
package jp.gartador.yuzen.omiseapp.data.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import app.db.MessageListDao;
import app.db.MessageListDaoImpl;
import app.db.MessageShowDao;
import app.db.MessageShowDaoImpl;
import app.db.UserAnswerDao;
import app.db.UserAnswerDaoImpl;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OmiseAppDatabase_Impl extends OmiseAppDatabase {
  /**
   * Volatile, so a thread reading outside the lock sees a fully built DAO once another thread has
   * assigned it.
   */
  private volatile MessageListDao messageListDao;

  private volatile MessageShowDao messageShowDao;

  private volatile UserAnswerDao userAnswerDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version that RoomOpenHelper compares with the file's stored version to
    // decide whether to run migrations.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Of the 18 columns, only id, app_id and pattern are NOT NULL, and id alone is the primary
        // key. onValidateSchema expects exactly these definitions.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MessageList` (`id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `pattern` INTEGER NOT NULL, `event_trigger` TEXT, `imageId` INTEGER, `title` TEXT, `body` TEXT, `button1_text` TEXT, `button1_background_color` TEXT, `button1_text_color` TEXT, `button1_destination_type` TEXT, `button1_destination` TEXT, `button2_text` TEXT, `button2_background_color` TEXT, `button2_text_color` TEXT, `button2_destination_type` TEXT, `button2_destination` TEXT, `updated_at` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MessageShow` (`message_id` INTEGER NOT NULL, `user_message_id` INTEGER NOT NULL, PRIMARY KEY(`message_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserAnswer` (`user_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `answers` TEXT, PRIMARY KEY(`user_id`))");
        // Room's master table keeps the identity hash in the single row with id 42. INSERT OR
        // REPLACE rewrites that row rather than adding another. The value matches the first hash
        // passed to RoomOpenHelper below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '30f15fad4117fbbf1d1981ed5ad70665')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the three data tables. Registered callbacks are then told about the
        // destructive migration, so a rebuild that discards the old data can be observed.
        _db.execSQL("DROP TABLE IF EXISTS `MessageList`");
        _db.execSQL("DROP TABLE IF EXISTS `MessageShow`");
        _db.execSQL("DROP TABLE IF EXISTS `UserAnswer`");
        // mCallbacks is null when no callbacks were registered, so each forwarding loop checks it
        // first.
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the invalidation tracker starts, since the tracker works on
        // this open database.
        OmiseAppDatabase_Impl.this.mDatabase = _db;
        OmiseAppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drops leftover full-text-search sync triggers before any migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsMessageList = new HashMap<String, TableInfo.Column>(18);
        _columnsMessageList.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsMessageList.put("app_id", new TableInfo.Column("app_id", "INTEGER", true, 0, null, 1));
        _columnsMessageList.put("pattern", new TableInfo.Column("pattern", "INTEGER", true, 0, null, 1));
        _columnsMessageList.put("event_trigger", new TableInfo.Column("event_trigger", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("imageId", new TableInfo.Column("imageId", "INTEGER", false, 0, null, 1));
        _columnsMessageList.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("body", new TableInfo.Column("body", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button1_text", new TableInfo.Column("button1_text", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button1_background_color", new TableInfo.Column("button1_background_color", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button1_text_color", new TableInfo.Column("button1_text_color", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button1_destination_type", new TableInfo.Column("button1_destination_type", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button1_destination", new TableInfo.Column("button1_destination", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button2_text", new TableInfo.Column("button2_text", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button2_background_color", new TableInfo.Column("button2_background_color", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button2_text_color", new TableInfo.Column("button2_text_color", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button2_destination_type", new TableInfo.Column("button2_destination_type", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button2_destination", new TableInfo.Column("button2_destination", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0, null, 1));
        // No foreign keys or indices are expected, so an index added to the file would fail
        // validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessageList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessageList = new TableInfo("MessageList", _columnsMessageList, _foreignKeysMessageList, _indicesMessageList);
        final TableInfo _existingMessageList = TableInfo.read(_db, "MessageList");
        // TableInfo equality covers columns, foreign keys and indices, so a changed type,
        // nullability or key order fails here.
        if (! _infoMessageList.equals(_existingMessageList)) {
          return new RoomOpenHelper.ValidationResult(false, "MessageList(jp.gartador.yuzen.omiseapp.data.entity.MessageListEntity).\n"
                  + " Expected:\n" + _infoMessageList + "\n"
                  + " Found:\n" + _existingMessageList);
        }
        final HashMap<String, TableInfo.Column> _columnsMessageShow = new HashMap<String, TableInfo.Column>(2);
        _columnsMessageShow.put("message_id", new TableInfo.Column("message_id", "INTEGER", true, 1, null, 1));
        _columnsMessageShow.put("user_message_id", new TableInfo.Column("user_message_id", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessageShow = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMessageShow = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMessageShow = new TableInfo("MessageShow", _columnsMessageShow, _foreignKeysMessageShow, _indicesMessageShow);
        final TableInfo _existingMessageShow = TableInfo.read(_db, "MessageShow");
        if (! _infoMessageShow.equals(_existingMessageShow)) {
          return new RoomOpenHelper.ValidationResult(false, "MessageShow(jp.gartador.yuzen.omiseapp.data.entity.MessageShowEntity).\n"
                  + " Expected:\n" + _infoMessageShow + "\n"
                  + " Found:\n" + _existingMessageShow);
        }
        final HashMap<String, TableInfo.Column> _columnsUserAnswer = new HashMap<String, TableInfo.Column>(3);
        _columnsUserAnswer.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 1, null, 1));
        _columnsUserAnswer.put("app_id", new TableInfo.Column("app_id", "INTEGER", true, 0, null, 1));
        _columnsUserAnswer.put("answers", new TableInfo.Column("answers", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserAnswer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserAnswer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserAnswer = new TableInfo("UserAnswer", _columnsUserAnswer, _foreignKeysUserAnswer, _indicesUserAnswer);
        final TableInfo _existingUserAnswer = TableInfo.read(_db, "UserAnswer");
        if (! _infoUserAnswer.equals(_existingUserAnswer)) {
          return new RoomOpenHelper.ValidationResult(false, "UserAnswer(jp.gartador.yuzen.omiseapp.data.entity.UserAnswerEntity).\n"
                  + " Expected:\n" + _infoUserAnswer + "\n"
                  + " Found:\n" + _existingUserAnswer);
        }
        // Reached only when all three tables match their expected definitions.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "30f15fad4117fbbf1d1981ed5ad70665", "7866fa9ef8055e399622b2f41cd1e95c");
    // The helper comes from the configured factory under the configured database name, with the
    // RoomOpenHelper above as its callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless main-thread queries were allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three DELETEs share one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `MessageList`");
      _db.execSQL("DELETE FROM `MessageShow`");
      _db.execSQL("DELETE FROM `UserAnswer`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, whether it succeeded or not. The full WAL checkpoint
      // moves logged pages into the main file before VACUUM compacts it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when this call sits within an outer
      // transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty, so the tracker has no shadow tables or views to map and watches only
    // the three named tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "MessageList","MessageShow","UserAnswer");
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations are defined, so version changes depend on manual migrations or
    // destructive fallback.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty: no AutoMigrationSpec classes need to be supplied.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converters its implementation needs, so Room can check
    // that they are registered.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MessageListDao.class, MessageListDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MessageShowDao.class, MessageShowDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(UserAnswerDao.class, UserAnswerDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public MessageListDao messageListDao() {
    if (messageListDao != null) {
      return messageListDao;
    } else {
      synchronized(this) {
        if(messageListDao == null) {
          messageListDao = new MessageListDaoImpl(this);
        }
        return messageListDao;
      }
    }
  }

  @Override
  public MessageShowDao messageShowDao() {
    if (messageShowDao != null) {
      return messageShowDao;
    } else {
      synchronized(this) {
        if(messageShowDao == null) {
          messageShowDao = new MessageShowDaoImpl(this);
        }
        return messageShowDao;
      }
    }
  }

  @Override
  public UserAnswerDao userAnswerDao() {
    if (userAnswerDao != null) {
      return userAnswerDao;
    } else {
      synchronized(this) {
        if(userAnswerDao == null) {
          userAnswerDao = new UserAnswerDaoImpl(this);
        }
        return userAnswerDao;
      }
    }
  }
}
