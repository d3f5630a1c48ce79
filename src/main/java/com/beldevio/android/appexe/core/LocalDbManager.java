package com.beldevio.android.appexe.core;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;

import com.beldevio.android.appexe.UIParts.listandtableview.MobListUtils;
import com.beldevio.android.appexe.UIParts.variables.TemplateResolver;
import com.beldevio.android.appexe.sync.RemoteSyncer;
import com.beldevio.android.appexe.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/** 로컬 SQLite 데이터베이스를 관리하는 싱글톤 데이터 액세스 레이어 */
public final class LocalDbManager {

  /**
   * SQLite 데이터베이스 파일(genappdb.db)을 여는 헬퍼
   */
  public class GenAppOpenHelper extends SQLiteOpenHelper {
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

  public static boolean debug = false;
  private static final LocalDbManager instance = new LocalDbManager();

  private com.dd.plist.NSDictionary defaultValues;
  private com.dd.plist.NSDictionary cachedTables;
  private com.dd.plist.NSDictionary authTypes;
  private com.dd.plist.NSDictionary tables;
  private com.dd.plist.NSDictionary autoIncFlags;

  private Context context;

  /** the database */
  private SQLiteDatabase database;

  public GenAppOpenHelper dbHelper;
  /** 데이터베이스가 쿼리를 위해 준비되었는지 여부 */
  public boolean ready = false;

  private LocalDbManager () {
  }

  private void logError (Exception e) {
    if (debug) Logger.error(e);
  }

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

  public com.dd.plist.NSDictionary getColumnTypes(String key) {
    com.dd.plist.NSDictionary ret = new com.dd.plist.NSDictionary();
    com.dd.plist.NSArray table = getTableEntry(key);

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

  public com.dd.plist.NSDictionary getTableInfo(String key) {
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
    int mode = SQLiteDatabase.OPEN_READWRITE;
    dbHelper = new GenAppOpenHelper(appContext);
    try {
      String dbname = appContext.getApplicationInfo ().dataDir + "/" + "databases" + "/genappdb.db";
      database = SQLiteDatabase.openDatabase (dbname, null, mode);
    } catch (Exception e) {
      logError(e);
      if (database != null)
        database.close();
    }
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
  public boolean insertRecord(String tableName, com.dd.plist.NSDictionary record) {
    StringBuilder fieldsBuilder = new StringBuilder();
    StringBuilder valuesBuilder = new StringBuilder();
    List<Object> bindArgs = new ArrayList<>();

    final String[] keys = record.allKeys();
    com.dd.plist.NSDictionary read = getInstance().getColumnTypes(tableName);
    for (String key : keys) {
      fieldsBuilder.append(key + ", ");

      String val = PageUtils.getStringValue(record, key);
      if (val == null || val.length() <= 0)
        val = "";

      if (PageUtils.getStringValue(read, key) != null) {
        if (PageUtils.getStringValue(read, key).equalsIgnoreCase("INTEGER")
          || PageUtils.getStringValue(read, key).equalsIgnoreCase("INT")
          || PageUtils.getStringValue(read, key).equalsIgnoreCase("DOUBLE")) {
          if (val.length() <= 0)
            val = "0";
          valuesBuilder.append("?, ");
          bindArgs.add(val);
        }
        else {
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
    }

    String sql = "INSERT INTO " + tableName + "(" + fieldsBuilder.substring(0, fieldsBuilder.length() - 2) + ") VALUES(" + valuesBuilder.substring(0, valuesBuilder.length() - 2) + ");";
    if (debug)
      logDebug("localdb", "dbmgr.java insert record sql : " + sql);

    try {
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
    PageManager.getInstance().title = "local";
    try {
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
      open(AppExeMain.getInstance());
      return database.rawQuery (sql, null);
    }
  }

  // Check if the database file exists
  public boolean checkDatabaseFile() {
    SQLiteDatabase file = null;
    try {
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
  public int deleteRows(String tableName, String whereClause) {
    String sql = "DELETE FROM " + tableName + " WHERE " + whereClause;
    try {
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
    String sql2 = "DELETE FROM sqlite_sequence WHERE name='" + tableName + "'";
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

  private String resolveValue(com.dd.plist.NSDictionary vars, String val) {
    if (val == null)
      return null;
    if (PageUtils.containsPlaceholder(val))
      val = PageUtils.resolveExpression(vars, val, null);
    if (TemplateResolver.isDynamic(val))
      val = TemplateResolver.resolve(val, vars);
    return val;
  }

  public boolean updateRecord(com.dd.plist.NSDictionary vars, String tableName, com.dd.plist.NSDictionary updates, String filter) {
    StringBuilder updatesBuilder = new StringBuilder();
    List<Object> bindArgs = new ArrayList<>();

    com.dd.plist.NSDictionary read = getInstance().getColumnTypes(tableName);
    for (String key : updates.allKeys()) {
      String val = PageUtils.getStringValue(updates, key);
      if (val == null || val.length() <= 0)
        val = "";
      try {
        if (PageUtils.getStringValue(read, key).equalsIgnoreCase("INTEGER")
            || PageUtils.getStringValue(read, key).equalsIgnoreCase("INT")
            || PageUtils.getStringValue(read, key).equalsIgnoreCase("DOUBLE")) {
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

    String actualUpdates = updatesBuilder.substring (0, updatesBuilder.length() - 2);

    String sql = filter != null && !filter.equalsIgnoreCase("") ?
        "UPDATE " + tableName + " SET " + actualUpdates + " WHERE " + filter :
        "UPDATE " + tableName + " SET " + actualUpdates;

    sql += ";";
    logDebug("localdb", "sql command : " + sql);
    try {
      database.execSQL(sql, bindArgs.toArray());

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
    RemoteSyncer rs = new RemoteSyncer();
    return rs.syncUpdate(vars, tableName, updates, filter);
  }

  public boolean hasDefaultValue(String key) {
    if (defaultValues == null) {
      return false;
    }
    else if (defaultValues.containsKey(key)) {
      String value = ((com.dd.plist.NSString) defaultValues.objectForKey(key)).toString();
      return value != null && !value.equalsIgnoreCase("");
    }
    else {
      return false;
    }
  }

  public void setTables(com.dd.plist.NSDictionary tableDefs) {
    tables = tableDefs;
  }

  public com.dd.plist.NSArray getTableEntry(String key) {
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

  public void setAuthTypes(com.dd.plist.NSDictionary flags) {
    authTypes = flags;
  }

  public void setCachedTables(com.dd.plist.NSDictionary tableDefs) {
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
