package com.beldevio.android.appexe.core;

import java.util.HashMap;

/*
A data cache that stores on a variable name basis the table rows.
 */
public class TableDefCache {

  /** the queryCache */
  private HashMap<String, com.dd.plist.NSArray> queryCache;

  /** the tableCache */
  private HashMap<String, com.dd.plist.NSArray> tableCache;
  /** the indexCache */
  private HashMap<String, com.dd.plist.NSArray> indexCache;
  /** the mergeCache */
  private HashMap<String, com.dd.plist.NSArray> mergeCache;
  /** the pendingCache */
  private HashMap<String, com.dd.plist.NSArray> pendingCache;

  /** the instance */
  private static final TableDefCache instance = new TableDefCache();

  /** @return the TableDefCache singleton */
  public static TableDefCache getInstance() {
    return instance;
  }

  /**
   * pending Cache에 새 행을 넣어 지정된 변수를 지정합니다.
   *
   * @param variableName 캐시에 데이터를 수신할 변수
   * @param row 변수에 포함할 행
   */
  public synchronized void put(String variableName, com.dd.plist.NSDictionary row) {
    com.dd.plist.NSArray list;
    if (pendingCache == null) {
      pendingCache = new HashMap<>();
    }
    if (pendingCache.containsKey(variableName)) {
      list = pendingCache.get(variableName);
      list = new com.dd.plist.NSArray(org.apache.commons.lang3.ArrayUtils.add(list.getArray(), row));
      pendingCache.put(variableName, list);
    }
    else {
      list = new com.dd.plist.NSArray();
      list = new com.dd.plist.NSArray(org.apache.commons.lang3.ArrayUtils.add(list.getArray(), row));
      pendingCache.put(variableName, list);
    }
  }

  /**
   * table cache에 새 행을 넣어 지정된 변수를 지정합니다.
   *
   * @param variableName 캐시에 데이터를 수신할 변수
   * @param row 변수에 포함할 행
   */
  public synchronized void putTable(String variableName, com.dd.plist.NSDictionary row) {
    com.dd.plist.NSArray list;
    if (tableCache == null) {
      tableCache = new HashMap<>();
    }
    if (tableCache.containsKey(variableName)) {
      list = tableCache.get(variableName);
      list = new com.dd.plist.NSArray(org.apache.commons.lang3.ArrayUtils.add(list.getArray(), row));
      tableCache.put(variableName, list);
    }
    else {
      list = new com.dd.plist.NSArray();
      list = new com.dd.plist.NSArray(org.apache.commons.lang3.ArrayUtils.add(list.getArray(), row));
      tableCache.put(variableName, list);
    }
  }

  /**
   * query cache에 새 행을 넣어 지정된 변수를 지정합니다.
   *
   * @param variableName 캐시에 데이터를 수신할 변수
   * @param row 변수에 포함할 행
   */
  public synchronized void putQuery(String variableName, com.dd.plist.NSDictionary row) {
    com.dd.plist.NSArray list;
    if (queryCache == null) {
      queryCache = new HashMap<>();
    }
    if (queryCache.containsKey(variableName)) {
      list = queryCache.get(variableName);
      list = new com.dd.plist.NSArray(org.apache.commons.lang3.ArrayUtils.add(list.getArray(), row));
      queryCache.put(variableName, list);
    }
    else {
      list = new com.dd.plist.NSArray();
      list = new com.dd.plist.NSArray(org.apache.commons.lang3.ArrayUtils.add(list.getArray(), row));
      queryCache.put(variableName, list);
    }
  }

  /**
   * indexCache에 새 행을 넣어 지정된 변수를 지정합니다.
   *
   * @param variableName 캐시에 데이터를 수신할 변수
   * @param row 변수에 포함할 행
   */
  public synchronized void putIndex(String variableName, com.dd.plist.NSDictionary row) {
    com.dd.plist.NSArray list;
    if (indexCache == null) {
      indexCache = new HashMap<>();
    }
    if (indexCache.containsKey(variableName)) {
      list = indexCache.get(variableName);
      list = new com.dd.plist.NSArray(org.apache.commons.lang3.ArrayUtils.add(list.getArray(), row));
      indexCache.put(variableName, list);
    }
    else {
      list = new com.dd.plist.NSArray();
      list = new com.dd.plist.NSArray(org.apache.commons.lang3.ArrayUtils.add(list.getArray(), row));
      indexCache.put(variableName, list);
    }
  }

  /**
   * merge Cache에 지정된 변수를 위해 새 행을 넣습니다.
   *
   * @param variableName 캐시에 데이터를 수신할 변수
   * @param row 변수에 포함할 행
   */
  public synchronized void putMerge(String variableName, com.dd.plist.NSDictionary row) {
    com.dd.plist.NSArray list;
    if (mergeCache == null) {
      mergeCache = new HashMap<>();
    }
    if (mergeCache.containsKey(variableName)) {
      list = mergeCache.get(variableName);
      list = new com.dd.plist.NSArray(org.apache.commons.lang3.ArrayUtils.add(list.getArray(), row));
      mergeCache.put(variableName, list);
    }
    else {
      list = new com.dd.plist.NSArray();
      list = new com.dd.plist.NSArray(org.apache.commons.lang3.ArrayUtils.add(list.getArray(), row));
      mergeCache.put(variableName, list);
    }
  }

  /**
   * 명명된 변수로부터 이전에 캐시된 모든 행을 제거합니다.
   *
   * @param variableName 해당 행을 제거할 변수 이름 문자열
   */
  public synchronized void remove(String variableName) {
    if (pendingCache != null && pendingCache.containsKey(variableName)) {
      pendingCache.remove(variableName);
    }
  }

  /**
   * Merge Cache에서 명명된 변수의 모든 캐시 행을 제거합니다.
   *
   * @param variableName 해당 행을 제거할 변수 이름 문자열
   */
  public synchronized void removeMerge(String variableName) {
    if (mergeCache != null && mergeCache.containsKey(variableName)) {
      mergeCache.remove(variableName);
    }
  }

  /**
   * pendingCache에서 명명된 변수의 캐시 된 모든 행을 가져 와서 제거합니다.
   *
   * @param variableName 해당 행을 제거할 변수 이름 문자열
   * @return 명명된 변수로부터 캐시된 모든 행
   */
  public synchronized com.dd.plist.NSArray getRecords(String variableName) {
    if (pendingCache == null) {
      return null;
    }
    else if (!pendingCache.containsKey(variableName)) {
      return null;
    }
    else {
      com.dd.plist.NSArray newList = pendingCache.get (variableName).clone();
      pendingCache.remove(variableName);
      return newList;
    }
  }

  /**
   * table Cache에서 명명된 변수의 캐시 된 모든 행을 가져 와서 제거합니다.
   *
   * @param variableName 해당 행을 제거할 변수 이름 문자열
   * @return 명명된 변수로부터 캐시된 모든 행
   */
  public synchronized com.dd.plist.NSArray takeTable(String variableName) {
    if (tableCache == null) {
      return null;
    }
    else if (!tableCache.containsKey(variableName)) {
      return null;
    }
    else {
      com.dd.plist.NSArray newList = tableCache.get (variableName).clone();
      tableCache.remove(variableName);
      return newList;
    }
  }

  /**
   * 테이블 캐시에서 명명된 변수의 캐시 된 모든 행을 가져옵니다.
   *
   * @param variableName 가져올 변수의 이름이 들어있는 문자열입니다.
   * @return 명명된 변수로부터 캐시된 모든 행
   */
  public synchronized com.dd.plist.NSArray getDefinitions (String variableName) {
    if (tableCache == null) {
      return null;
    }
    else if (!tableCache.containsKey(variableName)) {
      return null;
    }
    else {
      return tableCache.get(variableName).clone();
    }
  }

  /**
   * 쿼리 캐시에서 명명된 변수의 캐시된 모든 행을 가져옵니다.
   *
   * @param variableName 가져올 변수의 이름이 들어있는 문자열입니다.
   * @return 명명된 변수로부터 캐시된 모든 행
   */
  public synchronized com.dd.plist.NSArray getPageActions (String variableName) {
    if (queryCache == null) {
      return null;
    }
    else if (!queryCache.containsKey(variableName)) {
      return null;
    }
    else {
      return queryCache.get(variableName).clone();
    }
  }

  /**
   * indexCache에서 명명된 변수의 캐시 된 모든 행을 가져옵니다.
   *
   * @param variableName 가져올 변수의 이름이 들어있는 문자열입니다.
   * @return 명명된 변수로부터 캐시된 모든 행
   */
  public synchronized com.dd.plist.NSArray getStackActions (String variableName) {
    if (indexCache == null) {
      return null;
    } else if (!indexCache.containsKey(variableName)) {
      return null;
    }
    else {
      return indexCache.get(variableName).clone();
    }
  }

  /**
   * 병합 캐시에서 명명된 변수의 캐시된 모든 행을 가져 와서 제거합니다.
   *
   * @param variableName 해당 행을 제거할 변수 이름 문자열
   * @return 명명된 변수로부터 캐시된 모든 행
   */
  public synchronized com.dd.plist.NSArray getSingleActions (String variableName) {
    if (mergeCache == null) {
      return null;
    }
    else if (!mergeCache.containsKey(variableName)) {
      return null;
    }
    else {
      com.dd.plist.NSArray newList = mergeCache.get (variableName).clone();
      mergeCache.remove(variableName);
      return newList;
    }
  }

  public synchronized com.dd.plist.NSArray takeCachedTable (String variableName) {
    if (tableCache == null) {
      return null;
    }
    else if (!tableCache.containsKey(variableName)) {
      return null;
    }
    else {
      com.dd.plist.NSArray newList = tableCache.get (variableName).clone();
      tableCache.remove(variableName);
      return newList;
    }
  }

  /** the startCache: start actions by page name */
  private HashMap<String, com.dd.plist.NSArray> startCache;

  /**
   * pendingCache에서 명명된 변수의 캐시 된 모든 행을 제거하지 않고 가져옵니다.
   *
   * @param variableName 가져올 변수의 이름이 들어있는 문자열입니다.
   * @return 명명된 변수로부터 캐시된 모든 행
   */
  public synchronized com.dd.plist.NSArray get(String variableName) {
    if (pendingCache == null || !pendingCache.containsKey(variableName)) {
      return null;
    }
    return pendingCache.get(variableName).clone();
  }

  /**
   * 명명된 페이지의 시작 액션을 추가합니다. 페이지가 분할 페이지의 창으로 로드될 때 실행됩니다.
   *
   * @param pageName 액션이 속한 페이지
   * @param action 액션 사전
   */
  public synchronized void putStart(String pageName, com.dd.plist.NSDictionary action) {
    if (startCache == null) {
      startCache = new HashMap<>();
    }
    com.dd.plist.NSArray list = startCache.get(pageName);
    com.dd.plist.NSObject[] items = list == null ? new com.dd.plist.NSObject[0] : list.getArray();
    startCache.put(pageName, new com.dd.plist.NSArray(org.apache.commons.lang3.ArrayUtils.add(items, action)));
  }

  /**
   * 명명된 페이지의 시작 액션을 제거하지 않고 가져옵니다.
   *
   * @param pageName 시작 액션을 가져올 페이지
   * @return 시작 액션의 복사본, 없으면 null
   */
  public synchronized com.dd.plist.NSArray getStartActions(String pageName) {
    if (startCache == null || !startCache.containsKey(pageName)) {
      return null;
    }
    return startCache.get(pageName).clone();
  }

  /**
   * 모든 캐시를 비웁니다.
   */
  public synchronized void close() {
    queryCache = null;
    tableCache = null;
    indexCache = null;
    mergeCache = null;
    pendingCache = null;
    startCache = null;
  }
}
