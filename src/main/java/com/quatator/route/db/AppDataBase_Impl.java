/*
 * Describes the version 1 schema to Room: how the two tables are created and dropped, how an
 * existing file is checked against the expected columns, and which tables change tracking watches.
 * On a new database Room runs createAllTables, and each open then runs onOpen. On an existing
 * database onValidateSchema compares what is on disk with the column definitions listed here. No
 * type converters or auto-migrations are declared.
 */
package com.quatator.route.db;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database for the GameData and AllSupportGames tables at schema version 1.
 */
public final class AppDataBase_Impl extends AppDataBase {
  /**
   * Builds the delegate Room uses when opening the file. The version and the identity string
   * passed here decide whether the stored schema counts as current.
   */
  @Override
  protected RoomOpenDelegate createOpenDelegate() {
    // The first string must equal the one createAllTables writes into room_master_table, so
    // changing one without the other makes Room see a different schema.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "45e24ce06ab5733276c1bb2d35ff4095", "d462b068a21fa2919521587c32429298") {
      @Override
      public void createAllTables(final SQLiteConnection connection) {
        // Every column is NOT NULL except servers, and game_id is the only key. A second row with
        // the same game_id conflicts unless the insert replaces it. IF NOT EXISTS lets this run
        // again without error.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `GameData` (`appid` TEXT NOT NULL, `cn2_down_stream` INTEGER NOT NULL, `domain_confuse` INTEGER NOT NULL, `down_stream` INTEGER NOT NULL, `game_cover` TEXT NOT NULL, `game_cover_url` TEXT NOT NULL, `game_icon` TEXT NOT NULL, `game_id` INTEGER NOT NULL, `game_name` TEXT NOT NULL, `game_package` TEXT NOT NULL, `game_status` INTEGER NOT NULL, `game_url` TEXT NOT NULL, `home_type` INTEGER NOT NULL, `is_appointment` INTEGER NOT NULL, `is_speed` INTEGER NOT NULL, `is_speed_gp` INTEGER NOT NULL, `node_priority` INTEGER NOT NULL, `servers` TEXT, `support_double_channel` INTEGER NOT NULL, `udp_size` INTEGER NOT NULL, `up_stream` INTEGER NOT NULL, `pinyin` TEXT NOT NULL, PRIMARY KEY(`game_id`))");
        // Rows are keyed by id alone, so a repeated id conflicts the same way.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `AllSupportGames` (`id` INTEGER NOT NULL, `app_name` TEXT NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 and INSERT OR REPLACE keep exactly one identity row, overwritten rather
        // than duplicated.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '45e24ce06ab5733276c1bb2d35ff4095')");
      }

      @Override
      public void dropAllTables(final SQLiteConnection connection) {
        // Only the two entity tables are dropped, and room_master_table stays in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `GameData`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `AllSupportGames`");
      }

      // Empty because createAllTables already builds everything this schema needs.
      @Override
      public void onCreate(final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(final SQLiteConnection connection) {
        // Starts change tracking on each open so observers of the tables get notified after writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(final SQLiteConnection connection) {
        // Removes Room's full-text-search sync triggers before any migration runs, so a migration
        // does not trip over them.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      // No extra work is needed once migration finishes.
      @Override
      public void onPostMigrate(final SQLiteConnection connection) {
      }

      // Checks GameData first and returns at its first mismatch, so AllSupportGames is only
      // checked when GameData matches. The failure message prints the expected and found table
      // descriptions.
      @Override
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          final SQLiteConnection connection) {
        // The initial capacity of 22 equals the number of columns put below.
        final Map<String, TableInfo.Column> _columnsGameData = new HashMap<String, TableInfo.Column>(22);
        // The arguments are the name, the type affinity, not-null, the position in the primary key
        // (0 means not in the key) and no default value.
        _columnsGameData.put("appid", new TableInfo.Column("appid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("cn2_down_stream", new TableInfo.Column("cn2_down_stream", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("domain_confuse", new TableInfo.Column("domain_confuse", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("down_stream", new TableInfo.Column("down_stream", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("game_cover", new TableInfo.Column("game_cover", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("game_cover_url", new TableInfo.Column("game_cover_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("game_icon", new TableInfo.Column("game_icon", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 1 marks game_id as the single key column, matching PRIMARY KEY(`game_id`).
        _columnsGameData.put("game_id", new TableInfo.Column("game_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("game_name", new TableInfo.Column("game_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("game_package", new TableInfo.Column("game_package", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("game_status", new TableInfo.Column("game_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("game_url", new TableInfo.Column("game_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("home_type", new TableInfo.Column("home_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("is_appointment", new TableInfo.Column("is_appointment", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("is_speed", new TableInfo.Column("is_speed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("is_speed_gp", new TableInfo.Column("is_speed_gp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("node_priority", new TableInfo.Column("node_priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Not-null is false here because servers has no NOT NULL in the CREATE statement, and the
        // two must agree or validation fails.
        _columnsGameData.put("servers", new TableInfo.Column("servers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("support_double_channel", new TableInfo.Column("support_double_channel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("udp_size", new TableInfo.Column("udp_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("up_stream", new TableInfo.Column("up_stream", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameData.put("pinyin", new TableInfo.Column("pinyin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both sets are empty because the CREATE statement declares no foreign keys or indices. An
        // index added there must also be listed here.
        final Set<TableInfo.ForeignKey> _foreignKeysGameData = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesGameData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGameData = new TableInfo("GameData", _columnsGameData, _foreignKeysGameData, _indicesGameData);
        // Reads the live table's definition from the connection so it can be compared with the
        // expected one.
        final TableInfo _existingGameData = TableInfo.read(connection, "GameData");
        if (!_infoGameData.equals(_existingGameData)) {
          return new RoomOpenDelegate.ValidationResult(false, "GameData(com.quatator.route.mode.GameData).\n"
                  + " Expected:\n" + _infoGameData + "\n"
                  + " Found:\n" + _existingGameData);
        }
        final Map<String, TableInfo.Column> _columnsAllSupportGames = new HashMap<String, TableInfo.Column>(2);
        // id is key position 1, matching PRIMARY KEY(`id`).
        _columnsAllSupportGames.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAllSupportGames.put("app_name", new TableInfo.Column("app_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysAllSupportGames = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesAllSupportGames = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAllSupportGames = new TableInfo("AllSupportGames", _columnsAllSupportGames, _foreignKeysAllSupportGames, _indicesAllSupportGames);
        // The second table is read and compared the same way as GameData.
        final TableInfo _existingAllSupportGames = TableInfo.read(connection, "AllSupportGames");
        if (!_infoAllSupportGames.equals(_existingAllSupportGames)) {
          return new RoomOpenDelegate.ValidationResult(false, "AllSupportGames(com.quatator.route.db.AllSupportGames).\n"
                  + " Expected:\n" + _infoAllSupportGames + "\n"
                  + " Found:\n" + _existingAllSupportGames);
        }
        // Reached only when both tables match their expected definitions.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  /**
   * Empty maps because neither table has full-text-search shadow tables and no views depend on
   * them.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
    // The watched names must match the CREATE statements exactly, or writes to a misnamed table
    // notify no observer.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "GameData", "AllSupportGames");
  }

  @Override
  public void clearAllTables() {
    // false because neither table declares foreign keys.
    super.performClear(false, "GameData", "AllSupportGames");
  }

  /**
   * Returns an empty map, since no entity needs a type converter.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    return _typeConvertersMap;
  }

  /**
   * No auto-migration specs exist, so Room gets an empty set.
   */
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * Returns an empty list whatever specs are passed, because the schema has had no
   * auto-migrations.
   */
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }
}
