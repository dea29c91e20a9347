package jp.gartador.yuzen.omiseapp.data.database;

import androidx.room.p_2;
import androidx.room.v0_2;
import androidx.room.y_2;

import app.db.MessageListDao;
import app.db.MessageListDaoImpl;
import app.db.MessageShowDao;
import app.db.MessageShowDaoImpl;
import app.db.UserAnswerDao;
import app.db.UserAnswerDaoImpl;

import h1.g_2;
import h1.h_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OmiseAppDatabase_Impl extends OmiseAppDatabase {
  private volatile MessageListDao messageListDao;

  private volatile MessageShowDao messageShowDao;

  private volatile UserAnswerDao userAnswerDao;

  @Override
  protected h_2 h(p_2 configuration) {
    // Schema version 2. The CREATE statements, the identity hash and the checks in g must all
    // agree, or opening fails validation.
    final v0_2 _openCallback = new v0_2(configuration, new v0_2.a_2(2) {
      @Override
      public void a(g_2 _db) {
        _db.j("CREATE TABLE IF NOT EXISTS `MessageList` (`id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `pattern` INTEGER NOT NULL, `event_trigger` TEXT, `imageId` INTEGER, `title` TEXT, `body` TEXT, `button1_text` TEXT, `button1_background_color` TEXT, `button1_text_color` TEXT, `button1_destination_type` TEXT, `button1_destination` TEXT, `button2_text` TEXT, `button2_background_color` TEXT, `button2_text_color` TEXT, `button2_destination_type` TEXT, `button2_destination` TEXT, `updated_at` TEXT, PRIMARY KEY(`id`))");
        _db.j("CREATE TABLE IF NOT EXISTS `MessageShow` (`message_id` INTEGER NOT NULL, `user_message_id` INTEGER NOT NULL, PRIMARY KEY(`message_id`))");
        _db.j("CREATE TABLE IF NOT EXISTS `UserAnswer` (`user_id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `answers` TEXT, PRIMARY KEY(`user_id`))");
        _db.j("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the schema identity hash; Room compares it on open to detect a schema that
        // does not match.
        _db.j("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '30f15fad4117fbbf1d1981ed5ad70665')");
      }

      // Drops all tables, then tells the registered callbacks; used when the database is rebuilt
      // without a migration.
      @Override
      public void b(g_2 _db) {
        _db.j("DROP TABLE IF EXISTS `MessageList`");
        _db.j("DROP TABLE IF EXISTS `MessageShow`");
        _db.j("DROP TABLE IF EXISTS `UserAnswer`");
        if (h_4 != null) {
          int _size = h_4.size();
          for (int _i = 0; _i < _size; _i++) {
            h_4.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(g_2 _db) {
        if (h_4 != null) {
          int _size = h_4.size();
          for (int _i = 0; _i < _size; _i++) {
            h_4.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(g_2 _db) {
        // The open database is stored before the callbacks run so they can use it.
        OmiseAppDatabase_Impl.this.a = _db;
        OmiseAppDatabase_Impl.this.w(_db);
        if (h_4 != null) {
          int _size = h_4.size();
          for (int _i = 0; _i < _size; _i++) {
            h_4.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(g_2 _db) {
      }

      @Override
      public void f(g_2 _db) {
        e1.c_2.a(_db);
      }

      @Override
      protected v0_2.b_2 g(g_2 _db) {
        // Column checks: the boolean is NOT NULL and the following number is the position in the
        // primary key, 0 meaning not part of it. Each entry must match its CREATE statement
        // exactly.
        final HashMap<String, e1.g_2.a_2> _columnsMessageList = new HashMap<String, e1.g_2.a_2>(18);
        _columnsMessageList.put("id", new e1.g_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsMessageList.put("app_id", new e1.g_2.a_2("app_id", "INTEGER", true, 0, null, 1));
        _columnsMessageList.put("pattern", new e1.g_2.a_2("pattern", "INTEGER", true, 0, null, 1));
        _columnsMessageList.put("event_trigger", new e1.g_2.a_2("event_trigger", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("imageId", new e1.g_2.a_2("imageId", "INTEGER", false, 0, null, 1));
        _columnsMessageList.put("title", new e1.g_2.a_2("title", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("body", new e1.g_2.a_2("body", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button1_text", new e1.g_2.a_2("button1_text", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button1_background_color", new e1.g_2.a_2("button1_background_color", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button1_text_color", new e1.g_2.a_2("button1_text_color", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button1_destination_type", new e1.g_2.a_2("button1_destination_type", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button1_destination", new e1.g_2.a_2("button1_destination", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button2_text", new e1.g_2.a_2("button2_text", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button2_background_color", new e1.g_2.a_2("button2_background_color", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button2_text_color", new e1.g_2.a_2("button2_text_color", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button2_destination_type", new e1.g_2.a_2("button2_destination_type", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("button2_destination", new e1.g_2.a_2("button2_destination", "TEXT", false, 0, null, 1));
        _columnsMessageList.put("updated_at", new e1.g_2.a_2("updated_at", "TEXT", false, 0, null, 1));
        final HashSet<e1.g_2.b_2> _foreignKeysMessageList = new HashSet<e1.g_2.b_2>(0);
        final HashSet<e1.g_2.d_2> _indicesMessageList = new HashSet<e1.g_2.d_2>(0);
        final e1.g_2 _infoMessageList = new e1.g_2("MessageList", _columnsMessageList, _foreignKeysMessageList, _indicesMessageList);
        final e1.g_2 _existingMessageList = e1.g_2.a(_db, "MessageList");
        // A schema that differs from the entity's fails validation; the message lists the expected
        // and found layouts for debugging.
        if (! _infoMessageList.equals(_existingMessageList)) {
          return new v0_2.b_2(false, "MessageList(jp.gartador.yuzen.omiseapp.data.entity.MessageListEntity).\n"
                  + " Expected:\n" + _infoMessageList + "\n"
                  + " Found:\n" + _existingMessageList);
        }
        final HashMap<String, e1.g_2.a_2> _columnsMessageShow = new HashMap<String, e1.g_2.a_2>(2);
        _columnsMessageShow.put("message_id", new e1.g_2.a_2("message_id", "INTEGER", true, 1, null, 1));
        _columnsMessageShow.put("user_message_id", new e1.g_2.a_2("user_message_id", "INTEGER", true, 0, null, 1));
        final HashSet<e1.g_2.b_2> _foreignKeysMessageShow = new HashSet<e1.g_2.b_2>(0);
        final HashSet<e1.g_2.d_2> _indicesMessageShow = new HashSet<e1.g_2.d_2>(0);
        final e1.g_2 _infoMessageShow = new e1.g_2("MessageShow", _columnsMessageShow, _foreignKeysMessageShow, _indicesMessageShow);
        final e1.g_2 _existingMessageShow = e1.g_2.a(_db, "MessageShow");
        if (! _infoMessageShow.equals(_existingMessageShow)) {
          return new v0_2.b_2(false, "MessageShow(jp.gartador.yuzen.omiseapp.data.entity.MessageShowEntity).\n"
                  + " Expected:\n" + _infoMessageShow + "\n"
                  + " Found:\n" + _existingMessageShow);
        }
        final HashMap<String, e1.g_2.a_2> _columnsUserAnswer = new HashMap<String, e1.g_2.a_2>(3);
        _columnsUserAnswer.put("user_id", new e1.g_2.a_2("user_id", "INTEGER", true, 1, null, 1));
        _columnsUserAnswer.put("app_id", new e1.g_2.a_2("app_id", "INTEGER", true, 0, null, 1));
        _columnsUserAnswer.put("answers", new e1.g_2.a_2("answers", "TEXT", false, 0, null, 1));
        final HashSet<e1.g_2.b_2> _foreignKeysUserAnswer = new HashSet<e1.g_2.b_2>(0);
        final HashSet<e1.g_2.d_2> _indicesUserAnswer = new HashSet<e1.g_2.d_2>(0);
        final e1.g_2 _infoUserAnswer = new e1.g_2("UserAnswer", _columnsUserAnswer, _foreignKeysUserAnswer, _indicesUserAnswer);
        final e1.g_2 _existingUserAnswer = e1.g_2.a(_db, "UserAnswer");
        if (! _infoUserAnswer.equals(_existingUserAnswer)) {
          return new v0_2.b_2(false, "UserAnswer(jp.gartador.yuzen.omiseapp.data.entity.UserAnswerEntity).\n"
                  + " Expected:\n" + _infoUserAnswer + "\n"
                  + " Found:\n" + _existingUserAnswer);
        }
        return new v0_2.b_2(true, null);
      }
    }, "30f15fad4117fbbf1d1981ed5ad70665", "7866fa9ef8055e399622b2f41cd1e95c");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.b).c(configuration.c).b(_openCallback).a();
    final h_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected y_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The names listed here are the tables that change tracking watches for observed queries.
    return new y_2(this, _shadowTablesMap, _viewTables, "MessageList","MessageShow","UserAnswer");
  }

  @Override
  public List<d1.b_2> j(
      Map<Class<? extends d1.a_2>, d1.a_2> autoMigrationSpecsMap) {
    // No auto-migrations; moving to a new version needs a manual migration or a destructive
    // rebuild.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends d1.a_2>> p() {
    final HashSet<Class<? extends d1.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends d1.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> q() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MessageListDao.class, MessageListDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MessageShowDao.class, MessageShowDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(UserAnswerDao.class, UserAnswerDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * Double-checked locking: the volatile field lets the fast path skip locking, and the second
   * check under the lock makes sure only one DAO is ever created.
   */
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
