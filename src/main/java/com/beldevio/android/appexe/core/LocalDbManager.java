/*
 * Keeps one shared handle on the app's SQLite file genappdb.db and on table definitions supplied
 * from outside: local ones, remote ones, auth types, auto-increment flags, view flags and CSV file
 * names. open must run first, because it stores the context and creates the open helper that
 * ensureOpen and ensureWritable fall back on. syncAll then creates or widens the tables from the
 * local definitions, adds the built-in system tables and seeds empty tables from CSV files.
 * insert, update and delete build SQL from plist dictionaries with bound arguments, and update
 * forwards each successful change to RemoteSyncer.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Build;

import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.sync.RemoteSyncer;
import com.beldevio.android.appexe.utils.Logger;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/** 로컬 SQLite 데이터베이스를 관리하는 싱글톤 데이터 액세스 레이어 */
public final class LocalDbManager {

  /**
   * SQLite 데이터베이스 파일(genappdb.db)을 여는 헬퍼
   */
  public class GenAppOpenHelper extends SQLiteOpenHelper {
    /**
     * Opens genappdb.db at schema version 1; onCreate and onUpgrade do nothing, so a file this
     * helper creates holds no tables until syncAll builds them.
     */
    public GenAppOpenHelper (Context context) {
      super(context, "genappdb.db", null, 1);
    }

    @Override
    public void onCreate (SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }

  /**
   * Gates every logDebug and logError call; while false, failures in this class pass without
   * output, except the printStackTrace in delete's generic catch.
   */
  public static boolean debug = false;
  /**
   * Created eagerly with the class, so getInstance never returns null, and all state below is
   * shared by every caller.
   */
  private static final LocalDbManager instance = new LocalDbManager();

  /**
   * Read only by hasDefaultValue, which casts each entry to NSString.
   */
  private com.dd.plist.NSDictionary defaultValues;
  /**
   * Remote table definitions by table name, each an NSArray of field dictionaries; getCachedTable,
   * getPrimaryKey, getTableStructure and isRemoteTable read it.
   */
  private com.dd.plist.NSDictionary cachedTables;
  /**
   * Auth type per key; getAuthType substitutes OAuth2 for a missing key.
   */
  private com.dd.plist.NSDictionary authTypes;
  /**
   * Local table definitions in the same field format; syncAll adds the system tables to this same
   * dictionary, and getColumnTypes, getTableDef and loadCsv read it.
   */
  private com.dd.plist.NSDictionary tables;
  /**
   * Per-variable booleans for isAutoIncrement; a missing map or key reads as false.
   */
  private com.dd.plist.NSDictionary autoIncFlags;

  /**
   * Stored by open; ensureOpen and openCsv use it before falling back to AppMgr's context.
   */
  private Context context;

  /** the database */
  private SQLiteDatabase database;

  /**
   * Created by open; ensureWritable uses it without a check, so open must have run before
   * executeAsync.
   */
  public GenAppOpenHelper dbHelper;
  /** 데이터베이스가 쿼리를 위해 준비되었는지 여부 */
  public boolean ready = false;

  private LocalDbManager () {
  }

  private void logError (Exception e) {
    if (debug) Logger.error(e);
  }

  /**
   * Used only by ExecSqlTask; unlike ensureOpen it goes straight to the helper, which creates the
   * database file when it is missing.
   */
  private void ensureWritable () {
    if (database == null || !database.isOpen ())
      database = dbHelper.getWritableDatabase ();
  }

  /**
   * 데이터베이스 관리자의 유일한 인스턴스.
   *
   * @return the database manager
   */
  public static LocalDbManager getInstance() {
    return instance;
  }

  private void logDebug(String tag, String msg) {
    if (debug) Logger.debug(tag, msg);
  }

  public void setDefaultValues(com.dd.plist.NSDictionary defValues) {
    defaultValues = defValues;
  }

  /**
   * SQLite 데이터베이스에 지정된 쿼리를 적용합니다. 백그라운드 스레드를 사용하므로 쿼리가 적용되기 전에
   * 메서드가 반환됩니다.
   *
   * @param sql SQLite 쿼리 문자열
   */
  public void executeAsync(final String sql) {
    // From Honeycomb on, AsyncTask.execute runs tasks one at a time; the thread pool lets
    // statements run in parallel, so two calls may take effect in either order.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      new ExecSqlTask ().executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, sql);
    }
    else {
      new ExecSqlTask ().execute (sql);
    }
  }

  /**
   * @return the tables
   */
  public com.dd.plist.NSDictionary getTables() {
    return tables;
  }

  /**
   * Builds a column-to-dbType map from the local definition plus two extra keys: primary holds
   * every primary field joined by commas, autoinc the last field flagged autoinc. Example: fields
   * id (INTEGER, primary) and code (TEXT, primary) give {id: INTEGER, code: TEXT, primary:
   * "id,code"}. Every field needs NSNumber primary and autoinc entries for the casts below.
   */
  public com.dd.plist.NSDictionary getColumnTypes(String key) {
    com.dd.plist.NSDictionary ret = new com.dd.plist.NSDictionary();
    com.dd.plist.NSArray table = getTableDef(key);

    String primaryColume = "";
    com.dd.plist.NSObject [] fieldsvs = table.getArray();
    if (fieldsvs == null) return null;

    for (com.dd.plist.NSObject fieldsv : fieldsvs) {
      com.dd.plist.NSDictionary field = (com.dd.plist.NSDictionary) fieldsv;
      ret.put(((com.dd.plist.NSString) field.objectForKey("fieldname")).toString(), (com.dd.plist.NSString) field.objectForKey("dbType"));
      if (((com.dd.plist.NSNumber) field.objectForKey("primary")).boolValue()) {
        if (!(primaryColume.equalsIgnoreCase("")))
          primaryColume += "," + ((com.dd.plist.NSString) field.objectForKey("fieldname")).toString();
        else
          primaryColume = ((com.dd.plist.NSString) field.objectForKey("fieldname")).toString();
      }
      if (((com.dd.plist.NSNumber) field.objectForKey("autoinc")).boolValue()) {
        ret.put("autoinc", (com.dd.plist.NSString) field.objectForKey("fieldname"));
      }
    }

    ret.put("primary", new com.dd.plist.NSString(primaryColume));

    if (ret.count() > 0)
      return ret;
    else
      return null;
  }

  public String getAuthType(String key) {
    String ret = PageUtils.getStringValue(authTypes, key);
    if (ret == null) {
      ret = "OAuth2";
    }

    return ret;
  }

  /**
   * Reads the remote definition and returns the first field flagged primary, or null when no field
   * is.
   */
  public String getPrimaryKey(String key) {
    com.dd.plist.NSArray table = getCachedTable(key);

    com.dd.plist.NSObject [] fieldsvs = table.getArray();
    if (fieldsvs == null) return null;

    for (com.dd.plist.NSObject fieldsv : fieldsvs) {
      com.dd.plist.NSDictionary field = (com.dd.plist.NSDictionary) fieldsv;
      if (((com.dd.plist.NSNumber) field.objectForKey("primary")).boolValue()) {
        return ((com.dd.plist.NSString) field.objectForKey("fieldname")).toString();
      }
    }

    return null;
  }

  /**
   * Same map as getColumnTypes but from the remote definitions, and primary keeps only the last
   * primary field rather than a comma list; null when the table has no remote definition.
   */
  public com.dd.plist.NSDictionary getTableStructure(String key) {
    com.dd.plist.NSDictionary ret = new com.dd.plist.NSDictionary();
    com.dd.plist.NSArray table = getCachedTable(key);
    if (table == null) {
      return null;
    }

    com.dd.plist.NSObject [] fieldsvs = null;
    if (table.getArray() != null)
      fieldsvs = table.getArray();

    if (fieldsvs == null) return null;

    for (com.dd.plist.NSObject fieldsv : fieldsvs) {
      com.dd.plist.NSDictionary field = (com.dd.plist.NSDictionary) fieldsv;
      ret.put(((com.dd.plist.NSString) field.objectForKey("fieldname")).toString(), (com.dd.plist.NSString) field.objectForKey("dbType"));
      if (((com.dd.plist.NSNumber) field.objectForKey("primary")).boolValue()) {
        ret.put("primary", (com.dd.plist.NSString) field.objectForKey("fieldname"));
      }
      if (((com.dd.plist.NSNumber) field.objectForKey("autoinc")).boolValue()) {
        ret.put("autoinc", (com.dd.plist.NSString) field.objectForKey("fieldname"));
      }
    }

    if (ret.count() > 0)
      return ret;
    else
      return null;
  }

  /** 애플리케이션 컨텍스트를 사용하여 데이터베이스를 엽니다. */
  public void open(Context appCont) {
    /** the Android context */
    Context appContext = appCont;
    context = appCont;
    // OPEN_READWRITE without CREATE_IF_NECESSARY, so a missing file makes openDatabase throw; the
    // error is logged and the database stays unusable until ensureOpen lets the helper create the
    // file.
    int mode = SQLiteDatabase.OPEN_READWRITE;
    // Created before the open attempt, so the helper exists even when the direct open fails.
    dbHelper = new GenAppOpenHelper(appContext);
    try {
      String dbname = appContext.getApplicationInfo ().dataDir + "/" + "databases" + "/genappdb.db";
      database = SQLiteDatabase.openDatabase (dbname, null, mode);
    } catch (Exception e) {
      logError(e);
      // A connection left from an earlier open is closed here when this attempt fails.
      if (database != null)
        database.close();
    }
    // Set even when opening failed; clearTable picks its path from this flag.
    ready = true;
  }

  public void onStart() {
  }

  public void onStop() {
  }

  /**
   * 명명된 테이블에 새 레코드를 삽입합니다.
   * 
   * @param tableName 레코드를 삽입할 테이블 이름 문자열
   * @param record 삽입할 열/값 쌍
   */
  public boolean insert(String tableName, com.dd.plist.NSDictionary record) {
    StringBuilder fieldsBuilder = new StringBuilder();
    StringBuilder valuesBuilder = new StringBuilder();
    List<Object> bindArgs = new ArrayList<>();

    // Columns follow the record's keys in allKeys order; a key missing from the type map is bound
    // as text.
    final String[] keys = record.allKeys();
    com.dd.plist.NSDictionary read = getInstance().getColumnTypes(tableName);
    for (String key : keys) {
      fieldsBuilder.append(key + ", ");

      String val = PageUtils.getStringValue(record, key);
      if (val == null || val.length() <= 0)
        val = "";

      if (PageUtils.getStringValue(read, key) != null) {
        // Numeric columns bind "0" for an empty value. Example: with types {name: TEXT, count:
        // INTEGER, made: TEXT} and record {name: "", count: "", made: "datetime('now')"}, the SQL
        // is INSERT INTO t(name, count, made) VALUES(?, ?, datetime('now')); with binds ["", "0"].
        if (PageUtils.getStringValue(read, key).equalsIgnoreCase("INTEGER")
          || PageUtils.getStringValue(read, key).equalsIgnoreCase("INT")
          || PageUtils.getStringValue(read, key).equalsIgnoreCase("DOUBLE")) {
          if (val.length() <= 0)
            val = "0";
          valuesBuilder.append("?, ");
          bindArgs.add(val);
        }
        else {
          // A value containing datetime('now') or date('now') is written into the SQL text, so
          // SQLite evaluates it instead of storing it as a string.
          if (val.contains("datetime('now')") || val.contains("date('now')")) {
            String currentDate = val;
            valuesBuilder.append(currentDate + ", ");
          }
          else {
            valuesBuilder.append("?, ");
            bindArgs.add(val);
          }
        }
      }
      else {
        valuesBuilder.append("?, ");
        bindArgs.add(val);
      }
    }

    // Cutting two characters drops the trailing ", "; a record with no keys makes substring throw
    // here, before the try.
    String sql = "INSERT INTO " + tableName + "(" + fieldsBuilder.substring(0, fieldsBuilder.length() - 2) + ") VALUES(" + valuesBuilder.substring(0, valuesBuilder.length() - 2) + ");";
    if (debug)
      logDebug("localdb", "dbmgr.java insert record sql : " + sql);

    try {
      // Reopens the connection when close or clearTable left it closed.
      ensureOpen();
      database.execSQL(sql, bindArgs.toArray());
    } catch (SQLException e) {
      if (debug)
        logError(e);
      return false;
    } catch (Exception e) {
      if (debug)
        logError(e);
      return false;
    }

    return true;
  }

  public Cursor 
      query (
          String tableName, 
          String [] fields, 
          String selection, 
          String[] selectionArgs, 
          String groupBy, 
          String having, 
          String orderBy)
  {
    // Sets PageManager's title to local on every call, before the query runs.
    PageManager.getInstance().title = "local";
    try {
      // Only SQLiteException becomes a null return; the connection is used as it is.
      return database.query (tableName, fields, selection, selectionArgs, groupBy, having, orderBy);
    } catch (SQLiteException e) {
      logError(e);
      return null;
    }
  }

  /**
   * SQL 쿼리를 실행합니다. 실패하면 데이터베이스를 다시 열고 한 번 더 실행합니다.
   * 
   * @param sql the string containing the SQL command
   */
  public Cursor rawQuery(String sql) {
    try {
      return database.rawQuery (sql, null);
    }
    catch (Exception e) {
      // On any failure the database is reopened with AppExeMain's instance as context and the
      // query is tried once more; a second failure reaches the caller.
      open(AppExeMain.getInstance());
      return database.rawQuery (sql, null);
    }
  }

  // Check if the database file exists
  public boolean checkDatabaseFile() {
    SQLiteDatabase file = null;
    try {
      // Opens read-only just to test the file; file stays null when openDatabase throws, and that
      // is what the result reports.
      file = SQLiteDatabase.openDatabase(context.getApplicationInfo().dataDir + "/databases/genappdb.db", null, SQLiteDatabase.OPEN_READONLY);
      file.close();
    } catch (SQLiteException e) {
    }
    if (file != null) {
      return true;
    }
    return false;
  }

  /**
   * 데이터베이스를 닫습니다.
   * 
   * @see SQLiteDatabase#close()
   */
  public synchronized void close() {
    // The field stays set, so isOpen then reports false and ensureOpen reopens through the helper.
    if (database != null) {
      database.close();
    }
  }

  /**
   * 명명된 테이블에서 조건에 맞는 행을 삭제합니다.
   *
   * @param tableName 행을 삭제할 테이블 이름
   * @param whereClause 삭제할 행의 WHERE 조건
   * @return 성공하면 1, 실패하면 -1
   */
  public int delete(String tableName, String whereClause) {
    // whereClause is appended as raw SQL; the result is 1 whenever the statement runs, whether or
    // not any row matched.
    String sql = "DELETE FROM " + tableName + " WHERE " + whereClause;
    try {
      ensureOpen();
      database.execSQL(sql);
    } catch (SQLException e) {
      logError(e);
      return -1;
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }

    return 1;
  }

  /**
   * 이 테이블에 있는 모든 로컬 데이터를 지우고 카운트를 재설정합니다.
   */
  public void clearTable(String tableName)
  {
    String sql = "DELETE FROM " + tableName;
    // Removing the table's sqlite_sequence row resets its AUTOINCREMENT counter, so the next
    // generated id starts at 1 again.
    String sql2 = "DELETE FROM sqlite_sequence WHERE name='" + tableName + "'";
    // While ready, a failure reopens with AppMgr's context and retries both statements once, and
    // finally closes the connection either way; later writes reopen it through ensureOpen. Before
    // open has run, it opens first and ignores any error.
    if (ready) {
      try {
        database.execSQL(sql);
        database.execSQL(sql2);
      } catch (Exception e) {
        open(AppMgr.getInstance().getContext());

        database.execSQL(sql);
        database.execSQL(sql2);
      } finally {
        database.close();
      }
    }
    else {
      try {
        open(AppMgr.getInstance().getContext());
        database.execSQL(sql);
        database.execSQL(sql2);
      }
      catch (Exception ignored) {
      }
    }
  }

  /**
   * Placeholders are resolved first, then template expressions on the result; null passes through,
   * so an empty update value stays SQL NULL.
   */
  private String resolveValue(com.dd.plist.NSDictionary vars, String val) {
    if (val == null)
      return null;
    if (PageUtils.containsPlaceholder(val))
      val = PageUtils.resolveExpression(vars, val, null);
    if (TemplateResolver.isDynamic(val))
      val = TemplateResolver.resolve(val, vars);
    return val;
  }

  /**
   * Binds every key of updates after resolving it against vars, appends filter as a raw WHERE
   * clause when it is non-empty, and returns RemoteSyncer.syncUpdate's result only after the local
   * statement succeeds. Example: updates {score: "", name: "Ann"} with filter id=3 give UPDATE t
   * SET score=?, name=? WHERE id=3; with binds [null, "Ann"], in allKeys order.
   */
  public boolean update(com.dd.plist.NSDictionary vars, String tableName, com.dd.plist.NSDictionary updates, String filter) {
    StringBuilder updatesBuilder = new StringBuilder();
    List<Object> bindArgs = new ArrayList<>();

    com.dd.plist.NSDictionary read = getInstance().getColumnTypes(tableName);
    for (String key : updates.allKeys()) {
      String val = PageUtils.getStringValue(updates, key);
      if (val == null || val.length() <= 0)
        val = "";
      // A column whose type the definition does not give is set as text, as insert does.
      if (PageUtils.getStringValue(read, key) == null) {
        updatesBuilder.append(key + "=?, ");
        bindArgs.add(resolveValue(vars, val.length() <= 0 ? null : val));
        continue;
      }
      try {
        if (PageUtils.getStringValue(read, key).equalsIgnoreCase("INTEGER")
            || PageUtils.getStringValue(read, key).equalsIgnoreCase("INT")
            || PageUtils.getStringValue(read, key).equalsIgnoreCase("DOUBLE")) {
          // Both branches turn an empty value into null, so empty means NULL for every column type
          // here, while insert stores "" or "0".
          if (val.length() <= 0)
            val = null;
        }
        else {
          if (val.length() <= 0)
            val = null;
        }
        updatesBuilder.append(key + "=?, ");
        bindArgs.add(resolveValue(vars, val));
      } catch (Exception ignored) { }
    }

    // An empty updates dictionary leaves the builder empty, and this substring throws.
    String actualUpdates = updatesBuilder.substring (0, updatesBuilder.length() - 2);

    String sql = filter != null && !filter.equalsIgnoreCase("") ?
        "UPDATE " + tableName + " SET " + actualUpdates + " WHERE " + filter :
        "UPDATE " + tableName + " SET " + actualUpdates;

    sql += ";";
    logDebug("localdb", "sql command : " + sql);
    try {
      ensureOpen();
      database.execSQL(sql, bindArgs.toArray());

      // In debug mode, rows of progress_local that match the filter are logged after the update.
      if (debug && tableName.equalsIgnoreCase("progress_local")) {
        Cursor cursor = database.query(tableName,
            null, filter, null, null, null, null);
        if (cursor.moveToFirst()) {
          do {
            logDebug("localdb", " temp " + MobListUtils.readCursorRow (
                cursor, getInstance ().getColumnTypes(tableName), "userid").toXMLPropertyList());
          }
          while (cursor.moveToNext());
        }
      }
    } catch (SQLException e) {
      logError(e);
      return false;
    }
    // A false from the sync makes update return false even though the local row has already
    // changed.
    RemoteSyncer rs = new RemoteSyncer();
    return rs.syncUpdate(vars, tableName, updates, filter);
  }

  public boolean hasDefaultValue(String key) {
    if (defaultValues == null) {
      return false;
    }
    else if (defaultValues.containsKey(key)) {
      // True only for a present key whose NSString value is non-empty.
      String value = ((com.dd.plist.NSString) defaultValues.objectForKey(key)).toString();
      return value != null && !value.equalsIgnoreCase("");
    }
    else {
      return false;
    }
  }

  public void saveTables(com.dd.plist.NSDictionary tableDefs) {
    tables = tableDefs;
  }

  public com.dd.plist.NSArray getTableDef(String key) {
    if (tables == null) {
      return null;
    }
    else if (tables.containsKey(key)) {
      return (com.dd.plist.NSArray) tables.objectForKey(key);
    }
    else {
      return null;
    }
  }

  public void setAutoIncFlags(com.dd.plist.NSDictionary flags) {
    autoIncFlags = flags;
  }

  public void saveRemoteAuth(com.dd.plist.NSDictionary flags) {
    authTypes = flags;
  }

  public void saveRemoteTables(com.dd.plist.NSDictionary tableDefs) {
    cachedTables = tableDefs;
  }

  public boolean isAutoIncrement(String variableName) {
    if (autoIncFlags == null) {
      return false;
    }
    else if (autoIncFlags.containsKey(variableName)) {
      return ((com.dd.plist.NSNumber) autoIncFlags.objectForKey(variableName)).boolValue();
    }
    else {
      return false;
    }
  }

  public boolean isOpen () {
    if (database == null)
      return false;
    else
      return database.isOpen ();
  }

  public com.dd.plist.NSArray getCachedTable(String key) {
    if (cachedTables == null) {
      return null;
    }
    else if (cachedTables.containsKey(key)) {
      return (com.dd.plist.NSArray) cachedTables.objectForKey(key);
    }
    else {
      return null;
    }
  }

  /**
   * Closes the database and opens it again, so that a database file copied in place of the old
   * one is the one used.
   */
  public void resetDatabase(Context appCont) {
    close();
    open(appCont);
  }

  /** Views: tables whose definition has a true "view" flag, by table name. */
  private NSDictionary views;

  /** CSV files that fill the tables, by table name. */
  private NSDictionary csvFiles;

  /** Stores the "view" flag of each local table definition, by table name. */
  public void saveViews(NSDictionary viewFlags) {
    views = viewFlags;
  }

  /** Stores the CSV file named by each local table definition, by table name. */
  public void saveCsvFiles(NSDictionary files) {
    csvFiles = files;
  }

  /** Whether the table has a remote definition. */
  public boolean isRemoteTable(String tableName) {
    return getCachedTable(tableName) != null;
  }

  /** Whether the table is a view: its definition carries a true "view" flag, so it takes no writes. */
  public boolean isReadOnly(String tableName) {
    // A missing map, a null name or an absent key counts as writable; an NSNumber is read as a
    // boolean, and any other value is true only when it reads true in any case, or 1.
    if (views == null || tableName == null || !views.containsKey(tableName)) {
      return false;
    }
    NSObject flag = views.objectForKey(tableName);
    if (flag instanceof NSNumber) {
      return ((NSNumber) flag).boolValue();
    }
    return flag != null && (flag.toString().equalsIgnoreCase("true") || flag.toString().equals("1"));
  }

  /**
   * Opens the database when it is not open: through open(Context) the first time, otherwise through
   * the open helper, which also creates an empty database file when there is none.
   *
   * @throws IllegalStateException when no context is known to open it with
   */
  private void ensureOpen() {
    if (database != null && database.isOpen()) {
      return;
    }
    if (dbHelper == null) {
      Context ctx = context != null ? context : AppMgr.getInstance().getContext();
      if (ctx == null) {
        throw new IllegalStateException("no context to open the database");
      }
      open(ctx);
    }
    // Also reached right after open(ctx) when its direct open failed; the helper then creates the
    // file.
    if (database == null || !database.isOpen()) {
      database = dbHelper.getWritableDatabase();
    }
  }

  /**
   * Runs one SQL statement now, on the calling thread.
   *
   * @param sql the statement
   * @throws SQLException when the statement fails
   */
  public void execSQL(String sql) {
    ensureOpen();
    database.execSQL(sql);
  }

  /**
   * Creates or aligns the tables of the saved local definitions and fills empty tables from their
   * CSV files. The system tables (spotdetail, spotgroup, appexe_tmp_contact, appexe_tmp_events,
   * local_damage_detail, local_paper_data) are added to the definitions unless the app definition
   * defines them itself. A missing table is created; an existing one gets the defined columns it
   * lacks. Views are neither created nor changed. A table with a CSV file is filled from it only
   * while it holds no rows.
   */
  public void syncAll() {
    // Starts an empty definition map when saveTables never ran, so the system tables can still be
    // built.
    if (tables == null) {
      tables = new NSDictionary();
    }
    NSDictionary systemTables = systemTableDefs();
    for (String name : systemTables.allKeys()) {
      // An app definition with the same name wins over the built-in one.
      if (!tables.containsKey(name)) {
        tables.put(name, systemTables.objectForKey(name));
      }
    }
    try {
      // Without a connection nothing can be created, so the error is logged and the method ends.
      ensureOpen();
    } catch (Exception e) {
      logError(e);
      return;
    }
    for (String name : tables.allKeys()) {
      // Views are skipped so no columns are added to them; entries that are not field arrays are
      // ignored.
      if (isReadOnly(name) || !(tables.objectForKey(name) instanceof NSArray)) {
        continue;
      }
      try {
        // Each table is handled on its own, so one failing definition is logged and the rest still
        // sync.
        createOrAlignTable(name, (NSArray) tables.objectForKey(name));
      } catch (Exception e) {
        logError(e);
      }
    }
    if (csvFiles != null) {
      for (String name : csvFiles.allKeys()) {
        String file = PageUtils.getStringValue(csvFiles, name);
        // Needs a non-empty file name, a writable table and a local definition, which gives
        // loadCsv its column order.
        if (file == null || file.length() == 0 || isReadOnly(name) || getTableDef(name) == null) {
          continue;
        }
        try {
          // Only an empty table is filled, so syncAll can run on every start without duplicating
          // rows.
          if (DatabaseUtils.queryNumEntries(database, quoteName(name)) == 0) {
            loadCsv(name, getTableDef(name), file);
          }
        } catch (Exception e) {
          logError(e);
        }
      }
    }
  }

  private static String quoteName(String name) {
    // Embedded quotes are doubled: a name my"t becomes "my""t", a valid quoted identifier.
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  /** The column type of a field definition; a type SQLite could not parse becomes TEXT. */
  private static String columnType(NSDictionary field) {
    String type = PageUtils.getStringValue(field, "dbType");
    // Accepts a letter-led word list with an optional numeric size, such as VARCHAR(20) or
    // DECIMAL(10, 2); anything else, null included, gives TEXT.
    if (type == null || !type.trim().matches("[A-Za-z][A-Za-z0-9 ]*(\\([0-9 ,]+\\))?")) {
      return "TEXT";
    }
    return type.trim();
  }

  private static boolean flag(NSDictionary field, String key) {
    NSObject value = field.objectForKey(key);
    if (value instanceof NSNumber) {
      return ((NSNumber) value).boolValue();
    }
    // Accepts an NSNumber or a string reading true in any case; an absent key is false.
    return value != null && value.toString().equalsIgnoreCase("true");
  }

  /** Creates the table from its definition, or adds the defined columns an existing table lacks. */
  private void createOrAlignTable(String name, NSArray fields) {
    String kind = null;
    // Reads the type of the schema object with this name, so a view, index or trigger of that name
    // is left untouched and only a real table is aligned.
    Cursor master = database.rawQuery("SELECT type FROM sqlite_master WHERE name = ?", new String[] { name });
    try {
      if (master.moveToFirst()) {
        kind = master.getString(0);
      }
    } finally {
      master.close();
    }
    if (kind != null && !kind.equalsIgnoreCase("table")) {
      return;
    }

    if (kind == null) {
      // Primary fields are counted first because a single key is declared inline, while several
      // need a table constraint.
      List<String> primary = new ArrayList<>();
      for (NSObject o : fields.getArray()) {
        NSDictionary field = (NSDictionary) o;
        if (flag(field, "primary")) {
          primary.add(PageUtils.getStringValue(field, "fieldname"));
        }
      }
      StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + quoteName(name) + " (");
      boolean first = true;
      for (NSObject o : fields.getArray()) {
        NSDictionary field = (NSDictionary) o;
        String column = PageUtils.getStringValue(field, "fieldname");
        if (column == null || column.length() == 0) {
          continue;
        }
        if (!first) {
          sql.append(", ");
        }
        first = false;
        sql.append(quoteName(column)).append(' ');
        // A lone primary field flagged autoinc becomes INTEGER PRIMARY KEY AUTOINCREMENT whatever
        // its dbType says; with two or more primary fields the autoinc flag has no effect.
        if (primary.size() == 1 && flag(field, "primary")) {
          if (flag(field, "autoinc")) {
            sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
          } else {
            sql.append(columnType(field)).append(" PRIMARY KEY");
          }
        } else {
          sql.append(columnType(field));
        }
      }
      // Example: primary fields a and b of type TEXT give "a" TEXT, "b" TEXT, PRIMARY KEY ("a",
      // "b").
      if (primary.size() > 1) {
        sql.append(", PRIMARY KEY (");
        for (int i = 0; i < primary.size(); i++) {
          sql.append(i > 0 ? ", " : "").append(quoteName(primary.get(i)));
        }
        sql.append(')');
      }
      sql.append(')');
      logDebug("localdb", "create table : " + sql);
      database.execSQL(sql.toString());
      return;
    }

    List<String> existing = new ArrayList<>();
    // Names are lowercased so a defined Email matches an existing email column, as SQLite compares
    // identifiers without case.
    Cursor info = database.rawQuery("PRAGMA table_info(" + quoteName(name) + ")", null);
    try {
      while (info.moveToNext()) {
        existing.add(info.getString(info.getColumnIndex("name")).toLowerCase());
      }
    } finally {
      info.close();
    }
    for (NSObject o : fields.getArray()) {
      NSDictionary field = (NSDictionary) o;
      String column = PageUtils.getStringValue(field, "fieldname");
      if (column != null && column.length() > 0 && !existing.contains(column.toLowerCase())) {
        // An added column gets only its type; primary flags are not applied, since ALTER TABLE ADD
        // COLUMN cannot add a key.
        String sql = "ALTER TABLE " + quoteName(name) + " ADD COLUMN " + quoteName(column) + " " + columnType(field);
        logDebug("localdb", "align table : " + sql);
        database.execSQL(sql);
      }
    }
  }

  /**
   * Opens a table's CSV file: first from the assets, then from the app's files, then as a path. A
   * name without an extension also tries name + ".csv".
   */
  private InputStream openCsv(String file) throws IOException {
    Context ctx = context != null ? context : AppMgr.getInstance().getContext();
    List<String> names = new ArrayList<>();
    names.add(file);
    // Example: spots tries spots, then spots.csv; data.csv, having a dot, is tried alone.
    if (!file.contains(".")) {
      names.add(file + ".csv");
    }
    // For each name the assets come first, then the app's files directory, then the name as an
    // absolute path; the first hit is returned open, and the caller closes it.
    for (String n : names) {
      try {
        return ctx.getAssets().open(n);
      } catch (IOException ignored) {
      }
      File local = ctx.getFileStreamPath(n);
      if (local.isFile()) {
        return new FileInputStream(local);
      }
      File path = new File(n);
      if (path.isAbsolute() && path.isFile()) {
        return new FileInputStream(path);
      }
    }
    throw new FileNotFoundException(file);
  }

  /**
   * Fills a table from a CSV file (comma separated, fields may be double-quoted with "" for a quote).
   * When every cell of the first line names a defined field, that line is the header and gives the
   * column of each cell; otherwise the cells follow the field order of the definition. An empty cell
   * of a non-text column is stored as NULL. A row whose key is already present replaces it.
   */
  private void loadCsv(String name, NSArray fields, String file) throws IOException {
    // defined and types share indices with the definition's field order; columns maps each CSV
    // cell position to one of those indices.
    List<String> defined = new ArrayList<>();
    List<String> types = new ArrayList<>();
    for (NSObject o : fields.getArray()) {
      NSDictionary field = (NSDictionary) o;
      defined.add(PageUtils.getStringValue(field, "fieldname"));
      types.add(columnType(field));
    }
    List<List<String>> rows;
    InputStream in = openCsv(file);
    try {
      rows = parseCsv(new BufferedReader(new InputStreamReader(in, "UTF-8")));
    } finally {
      in.close();
    }
    if (rows.isEmpty()) {
      return;
    }

    List<Integer> columns = new ArrayList<>();
    boolean header = true;
    for (String cell : rows.get(0)) {
      int index = -1;
      for (int i = 0; i < defined.size(); i++) {
        if (defined.get(i) != null && defined.get(i).equalsIgnoreCase(cell.trim())) {
          index = i;
        }
      }
      if (index < 0) {
        header = false;
        break;
      }
      columns.add(index);
    }
    if (!header) {
      columns.clear();
      for (int i = 0; i < defined.size(); i++) {
        columns.add(i);
      }
    }

    StringBuilder cols = new StringBuilder();
    StringBuilder marks = new StringBuilder();
    for (int i = 0; i < columns.size(); i++) {
      cols.append(i > 0 ? ", " : "").append(quoteName(defined.get(columns.get(i))));
      marks.append(i > 0 ? ", ?" : "?");
    }
    // INSERT OR REPLACE lets a row with an existing key replace it; one compiled statement is
    // reused for every row.
    SQLiteStatement insert = database.compileStatement(
        "INSERT OR REPLACE INTO " + quoteName(name) + " (" + cols + ") VALUES (" + marks + ")");
    // All rows go in one transaction, so a failure part way ends it without success and none of
    // the file's rows stay.
    database.beginTransaction();
    try {
      for (int r = header ? 1 : 0; r < rows.size(); r++) {
        List<String> row = rows.get(r);
        // A blank line parses as one empty cell and is skipped.
        if (row.size() == 1 && row.get(0).length() == 0) {
          continue;
        }
        insert.clearBindings();
        for (int i = 0; i < columns.size(); i++) {
          // Missing trailing cells bind NULL, and cells beyond the column count are ignored; an
          // empty cell binds NULL in an INTEGER column but an empty string in a TEXT or VARCHAR
          // one.
          String value = i < row.size() ? row.get(i) : null;
          String type = types.get(columns.get(i)).toUpperCase();
          boolean text = type.contains("TEXT") || type.contains("CHAR") || type.contains("CLOB");
          if (value == null || (value.length() == 0 && !text)) {
            insert.bindNull(i + 1);
          } else {
            insert.bindString(i + 1, value);
          }
        }
        insert.executeInsert();
      }
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      insert.close();
    }
    // Counts every line after the header, skipped blank ones included.
    logDebug("localdb", "loaded " + (rows.size() - (header ? 1 : 0)) + " rows into " + name + " from " + file);
  }

  /** Splits CSV text into rows of cells; a byte order mark at the start is skipped. */
  private static List<List<String>> parseCsv(Reader reader) throws IOException {
    List<List<String>> rows = new ArrayList<>();
    List<String> row = new ArrayList<>();
    StringBuilder cell = new StringBuilder();
    boolean quoted = false;
    boolean any = false;
    int c = reader.read();
    // A UTF-8 byte order mark decodes to U+FEFF and is dropped.
    if (c == 0xFEFF) {
      c = reader.read();
    }
    while (c != -1) {
      char ch = (char) c;
      if (quoted) {
        // Inside quotes a doubled quote is a literal quote; any other character after a quote ends
        // the quoting and is handled again through continue, without a further read.
        if (ch == '"') {
          int next = reader.read();
          if (next == '"') {
            cell.append('"');
          } else {
            quoted = false;
            c = next;
            continue;
          }
        } else {
          cell.append(ch);
        }
      } else if (ch == '"') {
        quoted = true;
        any = true;
      } else if (ch == ',') {
        row.add(cell.toString());
        cell.setLength(0);
        any = true;
      } else if (ch == '\n' || ch == '\r') {
        if (ch == '\r') {
          int next = reader.read();
          if (next != '\n') {
            row.add(cell.toString());
            cell.setLength(0);
            rows.add(row);
            row = new ArrayList<>();
            any = false;
            c = next;
            continue;
          }
        }
        row.add(cell.toString());
        cell.setLength(0);
        rows.add(row);
        row = new ArrayList<>();
        any = false;
      } else {
        cell.append(ch);
        any = true;
      }
      c = reader.read();
    }
    // any keeps a last line without a newline from being lost, while a final newline adds no empty
    // row. Example: a,"b""c"\r\nd gives [[a, b"c], [d]].
    if (any || cell.length() > 0) {
      row.add(cell.toString());
      rows.add(row);
    }
    return rows;
  }

  /**
   * Builds one field dictionary in the definition format with autoinc false; autoincKey switches
   * it on.
   */
  private static NSDictionary field(String name, String type, boolean primary) {
    NSDictionary field = new NSDictionary();
    field.put("fieldname", new NSString(name));
    field.put("dbType", new NSString(type));
    field.put("primary", new NSNumber(primary));
    field.put("autoinc", new NSNumber(false));
    return field;
  }

  /** An INTEGER PRIMARY KEY AUTOINCREMENT field; a table with one keeps its count in sqlite_sequence. */
  private static NSDictionary autoincKey(String name) {
    NSDictionary field = field(name, "INTEGER", true);
    field.put("autoinc", new NSNumber(true));
    return field;
  }

  private static NSArray fieldList(NSDictionary... fields) {
    return new NSArray(fields);
  }

  /**
   * Definitions of the tables the app itself reads and writes, in the TableDefs field format.
   * local_damage_detail and local_paper_data are read by column position (num at 2, x0060 at 6,
   * x0070 at 7; strokes at 6), so the columns x0020 to x0050 hold those positions.
   * appexe_tmp_contact and appexe_tmp_events have AUTOINCREMENT keys, so sqlite_sequence, which
   * clearTable resets, exists in every app.
   */
  private static NSDictionary systemTableDefs() {
    NSDictionary defs = new NSDictionary();
    defs.put("spotdetail", fieldList(
        field("id", "INTEGER", true), field("markerid", "TEXT", false), field("locname", "TEXT", false),
        field("title", "TEXT", false), field("subtitle", "TEXT", false), field("latitude", "TEXT", false),
        field("longitude", "TEXT", false), field("callout", "BOOLEAN", false), field("limitzoom", "INTEGER", false),
        field("visible", "BOOLEAN", false), field("markertype", "TEXT", false), field("markerfile", "TEXT", false),
        field("anchorx", "TEXT", false), field("anchory", "TEXT", false), field("leftviewimage", "TEXT", false),
        field("rightviewimage", "TEXT", false), field("mapname", "TEXT", false), field("leftview", "TEXT", false),
        field("rightview", "TEXT", false), field("leftaction", "TEXT", false), field("rightaction", "TEXT", false)));
    defs.put("spotgroup", fieldList(
        field("groupid", "INTEGER", true), field("locname", "TEXT", false), field("mapname", "TEXT", false)));
    defs.put("appexe_tmp_contact", fieldList(autoincKey("id"),
        field("contactid", "INTEGER", false), field("firstname", "TEXT", false), field("familyname", "TEXT", false),
        field("nickname", "TEXT", false), field("Email", "TEXT", false), field("phonenumber", "TEXT", false),
        field("company", "TEXT", false), field("address", "TEXT", false)));
    defs.put("appexe_tmp_events", fieldList(
        autoincKey("id"), field("eventid", "TEXT", false), field("title", "TEXT", false),
        field("description", "TEXT", false), field("fromdate", "TEXT", false), field("todate", "TEXT", false),
        field("place", "TEXT", false), field("hasalarm", "BOOLEAN", false)));
    defs.put("local_damage_detail", fieldList(
        field("caseid", "TEXT", false), field("pageid", "TEXT", false), field("num", "INTEGER", false),
        field("x0030", "TEXT", false), field("x0040", "TEXT", false), field("x0050", "TEXT", false),
        field("x0060", "TEXT", false), field("x0070", "TEXT", false)));
    defs.put("local_paper_data", fieldList(
        field("formid", "TEXT", false), field("pageid", "TEXT", false), field("x0020", "TEXT", false),
        field("x0030", "TEXT", false), field("x0040", "TEXT", false), field("x0050", "TEXT", false),
        field("strokes", "TEXT", false)));
    return defs;
  }

  /**
   * Runs one statement on a background thread; its SQLException is swallowed and nothing is
   * reported back to the caller.
   */
  private class ExecSqlTask extends AsyncTask<String, Void, Void> {
    @Override
    protected void onPreExecute () {
    }

    @Override
    protected Void doInBackground (String... strings) {
      ensureWritable();
      try {
        database.execSQL (strings[0]);
      } catch (SQLException e) {
      }
      return null;
    }

    @Override
    protected void onPostExecute (Void aVoid) {
    }
  }
}
