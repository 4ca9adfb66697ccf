/*
 * Stores a messaging app's local data in one SQLite database behind a process-wide singleton:
 * login config, message history, an HTTP response cache, contacts, discussion groups, per-user
 * conversation summaries, and a scratch table used to sort strings. The constructor registers each
 * table's CREATE statement with an inner SQLiteOpenHelper. That helper creates the tables on first
 * use; on any version increase it drops them, blanks two stored preferences and creates them again
 * empty. Every data helper works on the one SQLiteDatabase field set by open(), and most build
 * WHERE clauses from values quoted through sqlString. Cursors come back already on their first
 * row, and the typed readers copy columns by position, so each projection and its index reads must
 * stay in step.
 */
package com.fenrimex.jst.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenrimex.jst.utils.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Callers reach the one instance through getInstance because the constructor is private; apart
 * from getInstance nothing here is synchronized, and every method reads the same db field.
 */
public class DBUtils {
	
	// 自定义Log
	private MyLogger logger = MyLogger.getLogger("DBUtils");
	// 上下文
	private Context context;
	
	// 数据库名
	private static final String DB_NAME = "db_jst";
	
	// 数据库Version
	private int DB_VERSION = 11;
	
	// 数据库
	private SQLiteDatabase db;
	
	// 帮助创建数据库
	private DatabaseHelper dbHelper;
			
	// 获取表名
	public static final String configTableName = "tb_config";
	// 获取表名
	public static final String historyTableName = "tb_history";
	// 获取表名
	public static final String httpCacheTableName = "tb_cache";
	// 获取表名
	public static final String contactTableName = "tb_contact";
	// 消息表创建语句
	public static final String messageSQL = "CREATE TABLE if not exists messageTable (dataId INT PRIMARY KEY," +
			"ffid TEXT, msgType TEXT, content TEXT, pushDate TEXT, name1 TEXT, name2 TEXT, name3 TEXT, value1 TEXT, value2 TEXT, value3 TEXT);";
	// 获取表名
	public static final String groupTableName = "tb_group";
	// 获取表名
	public static final String conversationTableName = "tb_conversation";
	// 获取表名
	public static final String sortTableName = "tb_sort";
	
	// 配置表创建语句
	private static final String configSQL = "CREATE TABLE IF NOT EXISTS " + configTableName + " (_id integer primary key autoincrement, oprName text, oprCode text, orgName text, "
			+ "oprSex text, oprTel text, bussLvl text, loginSessionId text, big_pic text, orgCode text, pic text );";
	
	// 消息记录表创建语句
	private static final String historySQL = "CREATE TABLE IF NOT EXISTS " + historyTableName + " (_id integer primary key autoincrement, user text, body text, "
			+ "timeStamp long, msgType integer, msgId text, redStatus integer, conversationType integer, linkNames text, belong text, "
			+ "memberName text, sendStatus integer, messageType text, fileSize text, fileName text, voiceLength text, location text, "
			+ "filePath text, title text, content text, groupImage text );";
	
	// HTTP缓存表创建语句
	private static final String httpCacheSQL = "CREATE TABLE IF NOT EXISTS " + httpCacheTableName + " (_id integer primary key autoincrement, portal text, data text);";
	
	// 通讯录表创建语句
	private static final String contactSQL = "CREATE TABLE IF NOT EXISTS " + contactTableName + " (_id integer primary key autoincrement, linkCode text, linkCompanyCode text, "
			+ "linkCompanyName text, linkName text, linkSex text, linkTel text, pic text, pic_big text, belong text, "
			+ "relation_type text, isGroup integer, isonline text );";
	
	// 讨论组表创建语句
	private static final String groupSQL = "CREATE TABLE IF NOT EXISTS " + groupTableName + " (_id integer primary key autoincrement, groupId text, createId text, "
			+ "groupName text, createTime text, belong text, groupImage text );";
	
	// 会话表创建语句
	private static final String conversationSQL = "CREATE TABLE IF NOT EXISTS " + conversationTableName + " (_id integer primary key autoincrement, user text, body text, "
			+ "conversationType integer, timeStamp long, count integer, unreadCount integer, linkNames text, belong text, groupImage text);";
	
	// 存储排序字段表创建语句
		private static final String sortSQL = "CREATE TABLE IF NOT EXISTS " + sortTableName + " (_id integer primary key autoincrement, sortKey text);";
	
	// DBUtils类静态实例
	private static DBUtils dbUtils = null;
	
	// 单例模式
	public static synchronized DBUtils getInstance(Context c) {
		// The instance is built on the first call and kept afterwards, so later Context arguments
		// are ignored. synchronized keeps two threads from both seeing null and building two
		// helpers over the same database file.
		if(dbUtils == null)
			dbUtils = new DBUtils(c);
		return dbUtils;
	}
	
	// 构造函数
	private DBUtils(Context context) {
		// The context is kept because onUpgrade reads SharedPreferences through it and open()
		// shows a Toast with it.
		this.context = context;
		
		// 定义数据库sql语句
		Map<String, String> sqls = new HashMap<String, String>();
		// Keys are table names and values their CREATE statements. The helper creates tables from
		// the values and drops them by the keys on upgrade, so a table must be registered here
		// under its exact name to be both created and dropped. messageSQL is not registered, so
		// the helper never creates or drops messageTable. The helper is built with DB_VERSION 11,
		// and raising that field is what triggers onUpgrade and wipes these tables.
		sqls.put(configTableName, configSQL);
		sqls.put(historyTableName, historySQL);
		sqls.put(httpCacheTableName, httpCacheSQL);
		sqls.put(contactTableName, contactSQL);
		sqls.put(conversationTableName, conversationSQL);
		sqls.put(groupTableName, groupSQL);
		sqls.put(sortTableName, sortSQL);
		
		// 创建帮助
		dbHelper = new DatabaseHelper(context, DB_NAME, null, DB_VERSION, sqls);
		
		// 打开数据库
        open();
	}
	
	// 数据库操作类
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * Table name to CREATE statement, shared by onCreate and onUpgrade so that both act on the
		 * same set of tables.
		 */
		private Map<String, String> sqls;
		  
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, Map<String, String> sqls)
		{
			// The factory parameter is not forwarded; null is passed, so SQLite's default cursor
			// factory is used.
			super(context, name, null, version);
			this.sqls = sqls;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			logger.d("------database---------onCreate----------");
			// HashMap iteration order is unspecified, which does not matter here because the
			// tables do not reference each other. A null or empty map leaves the new database
			// without tables.
			if(sqls != null && sqls.size() > 0) {
				for(String sql : sqls.values()) {
					// Each statement uses CREATE TABLE IF NOT EXISTS, so running onCreate again
					// from onUpgrade does not fail on a table that still exists.
					db.execSQL(sql);
					logger.d("onCreate sql-----" + sql);
				}
			}
			return;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// SQLiteOpenHelper calls this when the stored schema version is below the one passed
			// to the constructor, e.g. stored 10 against DB_VERSION 11.
			logger.d("------database---------onUpgrade----------");
			logger.d("------database-----oldVersion------" + oldVersion);
			logger.d("------database-----newVersion------" + newVersion);
			// 升级数据库
			if(newVersion > oldVersion) {
				if(sqls != null && sqls.size() > 0) {
					// Every registered table is dropped, not migrated, so any version bump
					// discards all stored history, contacts, groups, conversations, cache and
					// config rows.
					for(String tableName : sqls.keySet()) {
						// 如果存在,删除数据表
						db.execSQL("DROP TABLE IF EXISTS  " + tableName);
					}
				}
				// 清除用户名密码配置
				SharedPreferences preferences = context.getSharedPreferences("jst_setting", Context.MODE_PRIVATE);
				// The oprId and oprPass entries of the jst_setting preferences are overwritten
				// with empty strings, each by its own synchronous commit, before the tables are
				// recreated below.
				preferences.edit().putString("oprId", "").commit();
				preferences.edit().putString("oprPass", "").commit();
				
				// 创建数据表
				onCreate(db);
			}
		}
	}

	// 打开数据库
	public DBUtils open() throws SQLException
	{
		logger.d("DBUtils open");
		try {
			// getWritableDatabase creates the file and runs onCreate or onUpgrade when needed, so
			// any schema work happens here, on the calling thread.
			db = dbHelper.getWritableDatabase();
		}
		catch (Exception e) {
			// A failure is only logged and shown as a Toast. No exception reaches the caller, and
			// db keeps its previous value, which is null if the first open from the constructor
			// fails.
			logger.d("数据库错误！DBUtils open fail:" + e);
			Toast.makeText(context, "数据库错误！", Toast.LENGTH_LONG).show();
		}
		
		return this;
	}

	// 关闭数据库
	public void close()
	{
		// Closes the database held by the helper. The db field still refers to it, so open() has
		// to run again before any other method is used.
		dbHelper.close();
	}
	
	// 插入数据
	public long save(String tableName, ContentValues initialValues) {
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; the upsert
		// helpers below test for -1.
		return db.insert(tableName, null, initialValues);
	}
	
	// 更新数据
	public boolean update(String tableName, String whereClause, ContentValues args) {
		// The WHERE clause is passed with no bind arguments, so any value in it must already be
		// quoted, as callers do through sqlString. Returns true when at least one row changed; a
		// clause that matches nothing gives false even though no error occurred.
		return db.update(tableName, args, whereClause, null)>0;
	}
	
	// 执行查询sql
	public Cursor selectTable(String sql) {
       // Runs the SQL as given and returns an unpositioned cursor that the caller must close.
       return db.rawQuery(sql, null);
	}
	
	// 查询指定数据
	public Cursor query(String tableName, String[] columns, String querySql) {
		// distinct=true collapses identical projected rows into one, so getCount() counts distinct
		// rows rather than stored records.
		Cursor cursor =
				db.query(true, tableName, columns, querySql, null,
                null, null, null, null);
		if (cursor != null) {
			// Moves to row 0 so callers can read columns directly once getCount() > 0. On an empty
			// result moveToFirst returns false and the cursor stays before the first row.
			cursor.moveToFirst();
		}
		// The caller owns this cursor and must close it.
		return cursor;
	}
	
	// 查询指定数据(加排序条件)
	public Cursor queryWithOrder(String tableName, String[] columns, String querySql, String order) {
		// Same as query plus an ORDER BY text such as "_id DESC" or "timeStamp DESC".
		Cursor cursor =
				db.query(true, tableName, columns, querySql, null,
                null, null, order, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	// 查询指定数据
	public Cursor queryAll(String tableName, String[] columns) {
		// With no selection, every distinct row of the projection comes back.
		Cursor cursor =
				db.query(true, tableName, columns, null, null,
                null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	// 删除数据
	public boolean delete(String tableName, String whereClause) {
		// Returns true when at least one row was removed.
		return db.delete(tableName, whereClause, null)>0;
	}
	
	// 查询指定数据
	public Cursor queryAllByOrderByAndWhere(String tableName, String[] columns, String orderBy, String selection) {
		// Same as queryWithOrder, with the order and selection parameters swapped in the
		// signature.
		Cursor cursor =
				db.query(true, tableName, columns, selection, null,
                null, null, orderBy, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	// 删除指定数据表的所有数据
	public int deleteAll(String tableName) {
		// A null WHERE deletes every row of the table; the return value is the number of rows
		// deleted.
		return db.delete(tableName, null, null);
	}
	
	// 执行sql语句
	public Cursor execSQL(String sql) {
		// Any result rows are discarded and null is returned in every case, so this suits
		// statements that produce no rows.
		db.execSQL(sql);
		return null;
	}
	
	// 将字符串值转为SQL字面量
	private static String sqlString(String value) {
		// Wraps the value in single quotes and doubles any embedded quote, e.g. O'Neil becomes
		// 'O''Neil'. String.valueOf turns a null argument into the text null, so a null value
		// matches rows whose column holds the four letters null, not rows that are SQL NULL.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * 对传入的字符串进行排序
	 * @param map 接收的数据
	 * @return 返回排序后的数据
	 */
	public ArrayList<String> sort(LinkedHashMap<String, String> map) {
		// 定义返回值
		ArrayList<String> list = null;
		// 存入数据表
		Set<String> keys = map.keySet();
		// SQLite does the sorting: each key is inserted into tb_sort, read back ordered by
		// sortKey, and the table is then cleared. Only the keys are used; map values are ignored.
		Iterator<String> iter = keys.iterator();  
		while(iter.hasNext()) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("sortKey", iter.next());
			// tb_sort must be empty on entry, because every row it holds is read back by the query
			// below.
			this.save(this.sortTableName, contentValues);
		}
		// 从数据库查询排序后的数据
		Cursor cursor = db.rawQuery("select * from " + this.sortTableName + " order by " + "sortKey", null);
		// Order follows SQLite's default BINARY text comparison, byte by byte on UTF-8, e.g. keys
		// b, a, C come back as C, a, b because uppercase letters sort before lowercase. An empty
		// map inserts nothing, so the method returns null instead of an empty list.
		if(cursor != null && cursor.getCount() > 0) {
			list = new ArrayList<String>();
			cursor.moveToFirst();
			do {
				// Column 1 is sortKey, since select * puts _id at index 0.
				list.add(cursor.getString(1));
				// Steps one row forward; the do-while ends once the cursor has moved past the last
				// row.
				cursor.move(1);
			}
			
			while(!cursor.isAfterLast());
			
			// 清空数据库
			this.deleteAll(this.sortTableName);
		}
		return list;
	}
	
	
	/**
	 * 对传入的字符串进行排序
	 * @param sortList 接收的数据
	 * @return 返回排序后的数据
	 */
	public ArrayList<String> sort(ArrayList<String> sortList) {
		// 定义返回值
		ArrayList<String> list = null;
		// 存入数据表
		Iterator<String> iter = sortList.iterator();  
		// Same steps as the map version, but with list elements: duplicates survive, e.g. [b, a,
		// b] yields [a, b, b]. A null element is stored as SQL NULL, which sorts first in
		// ascending order and is read back as null.
		while(iter.hasNext()) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("sortKey", iter.next());
			this.save(this.sortTableName, contentValues);
		}
		// 从数据库查询排序后的数据
		Cursor cursor = db.rawQuery("select * from " + this.sortTableName + " order by " + "sortKey", null);
		// An empty input list also yields null here, not an empty list.
		if(cursor != null && cursor.getCount() > 0) {
			list = new ArrayList<String>();
			cursor.moveToFirst();
			do {
				list.add(cursor.getString(1));
				cursor.move(1);
			}
			
			while(!cursor.isAfterLast());
			
			// 清空数据库
			this.deleteAll(this.sortTableName);
		}
		return list;
	}
	
	/**
	 * oprName text, oprCode text, orgName text, oprSex text, oprTel text, bussLvl text, loginSessionId text, big_pic text, orgCode text;
	 * 从数据表中配置信息
	 * @return 查询到的用户数据
	 */
	public Map<String, Object> queryConfigInfo(String oprCode) {
		Cursor cursor = null;
		Map<String, Object> map = null;
		try {
			// The reads below follow this projection: index 0 is _id, which is not copied, and
			// indices 1 to 10 are the named columns in order.
			cursor = query(configTableName, new String[]{"_id", "oprName", "oprCode", "orgName", "oprSex", "oprTel", "bussLvl", "loginSessionId", "big_pic", "orgCode", "pic"}, "oprCode=" + sqlString(oprCode));
			// Only the first matching row is read. With no match the map stays null, so null means
			// both "not found" and "query failed".
			if(cursor.getCount() > 0) {
				map = new HashMap<String, Object>();
				map.put("oprName", cursor.getString(1));
				map.put("oprCode", cursor.getString(2));
				map.put("orgName", cursor.getString(3));
				map.put("oprSex", cursor.getString(4));
				map.put("oprTel", cursor.getString(5));
				map.put("bussLvl", cursor.getString(6));
				map.put("loginSessionId", cursor.getString(7));
				map.put("big_pic", cursor.getString(8));
				map.put("orgCode", cursor.getString(9));
				map.put("pic", cursor.getString(10));
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			return null;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return map;
	}
	
	/**
	 * 更新或新增配置信息
	 * @param oprCode
	 * @param contentValues 配置信息数据
	 * @return
	 */
	public boolean saveOrupdateConfigInfo(String oprCode, ContentValues contentValues) {
		// Starts true; it turns false only when the update changes zero rows, the insert returns
		// -1, or an exception is caught.
		boolean flag = true;
		Cursor cursor = null;
		try {
			// An existing row for this oprCode is updated in place; otherwise the values are
			// inserted as a new row.
			cursor = query(configTableName, new String[]{"_id", "oprName", "oprCode", "orgName", "oprSex", "oprTel", "bussLvl", "loginSessionId", "big_pic", "orgCode", "pic"}, "oprCode=" + sqlString(oprCode));
			if(cursor != null && cursor.getCount() > 0) {
				flag = update(configTableName, "oprCode=" + sqlString(oprCode), contentValues);
			}
			else {
				// The values are inserted as given and oprCode is not added here, so they must
				// carry oprCode for later lookups by oprCode to find the row.
				if(save(configTableName, contentValues) == -1) {
					flag = false;
				}
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			flag = false;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return flag;
	}
	
	/**
	 * 按会话对象查询最新的消息记录
	 * @param count:获取最新的几条消息
	 * @return ArrayList类型的（Map<String, Object>）消息数据
	 */
	public ArrayList<Map<String, Object>> queryHistoryByUser(String user, String belong, int count) {
		Cursor cursor = null;
		// This list is returned even when nothing matches or the query throws, so callers get an
		// empty list rather than null.
		ArrayList<Map<String, Object>> historyList = new ArrayList<Map<String, Object>>();
		try {
			// Newest rows come first (_id DESC), so the loop can stop as soon as count rows are
			// collected.
			cursor = queryWithOrder(historyTableName, new String[]{"_id", "user", "body", "timeStamp", "msgType", "msgId", "redStatus", 
					"conversationType", "linkNames", "belong", "memberName", "sendStatus", "messageType", "fileSize", "fileName", 
					"voiceLength", "location", "filePath", "title", "content", "groupImage"},
					"user=" + sqlString(user) + " and belong=" + sqlString(belong), "_id DESC");
			if(cursor.getCount() > 0) {
				do {
					Map<String, Object> message = new HashMap<String, Object>();
					message.put("user", cursor.getString(1));
					message.put("body", cursor.getString(2));
					message.put("timeStamp", cursor.getLong(3));
					message.put("msgType", cursor.getInt(4));
					message.put("msgId", cursor.getString(5));
					message.put("redStatus", cursor.getInt(6));
					message.put("conversationType", cursor.getInt(7));
					message.put("linkNames", cursor.getString(8));
					// Index 9 (belong) is not copied because the WHERE clause already fixes its
					// value.
					message.put("memberName", cursor.getString(10));
					message.put("sendStatus", cursor.getInt(11));
					message.put("messageType", cursor.getString(12));
					message.put("fileSize", cursor.getString(13));
					message.put("fileName", cursor.getString(14));
					message.put("voiceLength", cursor.getString(15));
					message.put("location", cursor.getString(16));
					message.put("filePath", cursor.getString(17));
					message.put("title", cursor.getString(18));
					message.put("content", cursor.getString(19));
					message.put("groupImage", cursor.getString(20));
					// Each row is added at the front, reversing the descending order. With rows
					// _id 1 to 5 and count 3, the cursor yields 5, 4, 3 and the list ends as [3,
					// 4, 5], oldest first. A count of 0 or less breaks on the first row and
					// returns an empty list.
					if(historyList.size() < count) {
						historyList.add(0, message);
						// The do-while(true) ends through break, either when the cursor runs out
						// of rows or when count rows have been collected.
						cursor.move(1);
						if(!cursor.isAfterLast()) {
							continue;
						}
						else {
							break;
						}
					}
					else {
						break;
					}
				}
				while (true);
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return historyList;
	}
	
	
	/**
	 * 删除与指定对象的全部消息记录
	 * @param user
	 * @param belong
	 * @return
	 */
	public boolean deleteHistoryInfo(String user, String belong) {
		// Deletes every row for this user and belong pair; true when at least one row was removed.
		return delete(historyTableName, "user=" + sqlString(user) + " and belong=" + sqlString(belong));
	}
	
	/**
	 * 根据消息内容删除消息记录
	 * @param user
	 * @param body(消息内容)
	 * @param belong
	 * @return
	 */
	public boolean deleteHistoryInfo(String user, String body, String belong) {
		// Also matches the exact body text, so every row with identical text for this user and
		// belong is deleted in one call.
		return delete(historyTableName, "user=" + sqlString(user) + " and body=" + sqlString(body) + " and belong=" + sqlString(belong));
	}
	
	/**
	 * 删除所有历史消息
	 */
	public void deleteAllHistoryInfo() {
		// Clears history for every belong value at once.
		deleteAll(historyTableName);
	}
	
	/**
	 * 消息记录不存在则持久化,否则无动作
	 * @param msg 消息数据
	 * @param belong 当前用户
	 */
	public void saveHistroy(Map<String, Object> msg, String belong) {
		// This call sits outside the try, so a missing or non-numeric sendDate makes Long.valueOf
		// throw NumberFormatException out of this method instead of being logged.
		boolean exists = isMessagExists(msg);
		try {
			if(!exists) {
				// 如果是群消息,定位conversationType
				if("1".equals(msg.get("isGroup"))) {
					// Group messages are stored with conversationType 3 whatever the map held, and
					// the caller's map is changed as a side effect.
					msg.put("conversationType", 3);
				}
				ContentValues contentValues = new ContentValues();
				// 定位user(个人为对方id,群为群id)
				if("1".equals(msg.get("isGroup"))) {
					// The row's user is the group id for groups and linkIDs otherwise;
					// isMessagExists and saveOrupdateConversation derive the same key, which keeps
					// the duplicate check and the conversation row in step with what is stored
					// here.
					contentValues.put("user", (String) msg.get("groupId"));
				}
				else {
					contentValues.put("user", (String) msg.get("linkIDs"));
				}
				contentValues.put("body", (String) msg.get("messageTxt"));
				// sendDate arrives as a string of digits and becomes the numeric timeStamp that
				// isMessagExists compares against.
				contentValues.put("timeStamp", Long.valueOf((String)msg.get("sendDate")));
				// msgType must be an Integer in the map; a String there raises ClassCastException,
				// the catch logs it, and no row is saved.
				contentValues.put("msgType", (Integer)msg.get("msgType"));
				// msgId takes the linkIDs value, the same value used as user for one-to-one
				// messages.
				contentValues.put("msgId", (String) msg.get("linkIDs"));
				// 新消息未读
				contentValues.put("redStatus", 0);
				contentValues.put("conversationType", (Integer)msg.get("conversationType"));
				// 定位linkNames(个人为对方名字,群为群名字)
				if("1".equals(msg.get("isGroup"))) {
					// For groups, linkNames holds the group name and the incoming linkNames moves
					// to memberName; one-to-one rows leave memberName unset.
					contentValues.put("linkNames", (String) msg.get("groupName"));
					contentValues.put("memberName", (String) msg.get("linkNames"));
				}
				else {
					contentValues.put("linkNames", (String) msg.get("linkNames"));
				}
				contentValues.put("belong", belong);
				contentValues.put("messageType", (String) msg.get("messageType"));
				contentValues.put("fileSize", (String) msg.get("fileSize"));
				contentValues.put("fileName", (String) msg.get("fileName"));
				contentValues.put("voiceLength", (String) msg.get("voiceLength"));
				contentValues.put("location", (String) msg.get("location"));
				contentValues.put("filePath", (String) msg.get("filePath"));
				contentValues.put("title", (String) msg.get("title"));
				contentValues.put("content", (String) msg.get("content"));
				contentValues.put("groupImage", (String) msg.get("groupImage"));
				
				// The insert result is not checked, so a failed insert returns without any sign of
				// failure.
				save(historyTableName, contentValues);
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
		}
	}
	
	/**
	 * 判断消息记录是否存在(按user和发送时间)
	 * @param msg 消息数据
	 * @return
	 */
	public boolean isMessagExists(Map<String, Object> msg) {
		// Builds the same user key as saveHistroy, groupId for group messages and linkIDs
		// otherwise.
		String user = "";
		if("1".equals(msg.get("isGroup"))) {
			user = (String) msg.get("groupId");
		}
		else {
			user = (String) msg.get("linkIDs");
		}
		String content = (String) msg.get("messageTxt");
		// Parsed before the try, so bad or missing input throws to the caller.
		long sendDate = Long.valueOf((String)msg.get("sendDate"));
		
		Cursor cursor = null;
		boolean flag = false;
		try {
			// A message counts as stored when user and timeStamp match. belong is not part of the
			// test, so the first row saved for one belong makes the same message count as existing
			// for every other belong.
			cursor = query(historyTableName, new String[]{"_id"}, "user=" + sqlString(user) + " and timeStamp=" + sendDate);
			if(cursor.getCount() > 0) {
				// The finally block still closes the cursor before this return completes.
				return true;
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			flag = false;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		// False both when no row matches and when the query throws.
		return flag;
	}
	
	/**
	 * 根据消息内容更新消息记录阅读状态
	 * @param body
	 * @param redStatus
	 * @return
	 */
	public boolean updateMessageRedStatus(String body, int redStatus) {
		boolean flag = false;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("redStatus", redStatus);
			// Matches on body alone, across all users and belongs, so every history row with this
			// exact text gets the new status; true when at least one row changed.
			flag = update(historyTableName, "body=" + DatabaseUtils.sqlEscapeString(body), contentValues);
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * 更新消息记录发送状态
	 * @param body
	 * @param sendStatus
	 * @return
	 */
	public boolean updateMessageSendStatus(String body, int sendStatus) {
		boolean flag = false;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("sendStatus", sendStatus);
			// Uses the same matching rule as updateMessageRedStatus: every row with identical body
			// text gets this sendStatus.
			flag = update(historyTableName, "body=" + DatabaseUtils.sqlEscapeString(body), contentValues);
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * 查询指定http请求缓存
	 * @param portal:http接口名称
	 * @return 缓存数据,没有则返回空字符串
	 */
	public String queryHttpCacheByPortal(String portal) {
		Cursor cursor = null;
		// The empty string is returned both when no entry exists and when the query fails.
		String result = "";	
		try {
			cursor = query(httpCacheTableName, new String[]{"_id", "portal", "data"}, "portal=" + sqlString(portal));
			if(cursor.getCount() > 0) {
				// Column 2 is data in the projection _id, portal, data; only the first matching
				// row is read.
				result = cursor.getString(2);
			}
		}
		
		catch(Exception e){
			logger.e(e.toString());
		}
		
		finally{
			if(cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Upsert keyed on portal, with the same check-then-update-or-insert steps and return rules as
	 * saveOrupdateConfigInfo; the values must include portal for a later lookup to find an
	 * inserted row.
	 */
	public boolean saveOrupdateHttpCache(String portal, ContentValues contentValues) {
		boolean flag = true;
		Cursor cursor = null;
		try {
			cursor = query(httpCacheTableName, new String[]{"_id", "portal", "data"}, "portal=" + sqlString(portal));
			if(cursor != null && cursor.getCount() > 0) {
				flag = update(httpCacheTableName, "portal=" + sqlString(portal), contentValues);
			}
			else {
				if(save(httpCacheTableName, contentValues) == -1) {
					flag = false;
				}
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			flag = false;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return flag;
	}
	
	/**
	 * 持久化联系人或群列表信息
	 * @param 保存的数据
	 * @param 是否是群组(1是,0否)
	 * @param 账号
	 */
	public void saveContactList(ArrayList<Map<String, Object>> contactList, int isGroup, String belong) {
		// Each contact is inserted as a new row with no existence check, so saving the same list
		// twice leaves two rows per contact. Each entry has its own try, so a bad entry is logged
		// and the rest are still saved.
		for(Map<String, Object> contact : contactList) {
			try {
				ContentValues contentValues = new ContentValues();
				// Every map value is cast to String; a non-String value throws ClassCastException
				// and that contact alone is skipped.
				contentValues.put("linkCode", (String) contact.get("linkCode"));
				contentValues.put("linkCompanyCode", (String)contact.get("linkCompanyCode"));
				contentValues.put("linkCompanyName", (String) contact.get("linkCompanyName"));
				contentValues.put("linkName", (String) contact.get("linkName"));
				contentValues.put("linkSex", (String)contact.get("linkSex"));
				contentValues.put("linkTel", (String)contact.get("linkTel"));
				contentValues.put("pic", (String) contact.get("pic"));
				contentValues.put("pic_big", (String) contact.get("pic_big"));
				contentValues.put("belong", belong);
				contentValues.put("relation_type", (String) contact.get("relation_type"));
				// isGroup comes from the argument, not the map, so one call stores every entry
				// with the same flag.
				contentValues.put("isGroup", isGroup);
				contentValues.put("isonline", (String) contact.get("isonline"));
				
				save(contactTableName, contentValues);
			}
			
			catch(Exception e) {
				logger.e(e.toString());
			}
		}
	}
	
	/**
	 * 持久化联系人或群列表信息
	 * @param 保存的数据
	 * @param 是否是群组(1是,0否)
	 * @param 账号
	 */
	public void saveContact(Map<String, Object> contact, int isGroup, String belong) {
			// Single-contact form of saveContactList, with the same columns, the same cast rules
			// and insert-only behaviour.
			try {
				ContentValues contentValues = new ContentValues();
				contentValues.put("linkCode", (String) contact.get("linkCode"));
				contentValues.put("linkCompanyCode", (String)contact.get("linkCompanyCode"));
				contentValues.put("linkCompanyName", (String) contact.get("linkCompanyName"));
				contentValues.put("linkName", (String) contact.get("linkName"));
				contentValues.put("linkSex", (String)contact.get("linkSex"));
				contentValues.put("linkTel", (String)contact.get("linkTel"));
				contentValues.put("pic", (String) contact.get("pic"));
				contentValues.put("pic_big", (String) contact.get("pic_big"));
				contentValues.put("belong", belong);
				contentValues.put("relation_type", (String) contact.get("relation_type"));
				contentValues.put("isonline", (String) contact.get("isonline"));
				contentValues.put("isGroup", isGroup);
				
				save(contactTableName, contentValues);
			}
			
			catch(Exception e) {
				logger.e(e.toString());
			}
	}
	
	/**
	 * 持久化讨论组列表信息
	 * @param 保存的数据
	 * @param 账号
	 */
	public void saveGroupList(ArrayList<Map<String, Object>> groupList, String belong) {
		// Each group is inserted as a new row without checking for an existing groupId; a failure
		// on one entry skips that entry alone.
		for(Map<String, Object> contact : groupList) {
			try {
				ContentValues contentValues = new ContentValues();
				contentValues.put("createId", (String) contact.get("createId"));
				contentValues.put("createTime", (String)contact.get("createTime"));
				contentValues.put("groupId", (String) contact.get("groupId"));
				contentValues.put("groupName", (String) contact.get("groupName"));
				contentValues.put("belong", belong);
				contentValues.put("groupImage", (String) contact.get("groupImage"));
				
				save(groupTableName, contentValues);
			}
			
			catch(Exception e) {
				logger.e(e.toString());
			}
		}
	}
	
	/**
	 * 持久化讨论组信息
	 * @param 保存的数据
	 * @param 账号
	 */
	public void saveGroup(Map<String, Object> group, String belong) {
			// Single-group form of saveGroupList: insert only, with the same columns and casts.
			try {
				ContentValues contentValues = new ContentValues();
				contentValues.put("createId", (String) group.get("createId"));
				contentValues.put("createTime", (String)group.get("createTime"));
				contentValues.put("groupId", (String) group.get("groupId"));
				contentValues.put("groupName", (String) group.get("groupName"));
				contentValues.put("belong", belong);
				contentValues.put("groupImage", (String) group.get("groupImage"));
				
				save(groupTableName, contentValues);
			}
			
			catch(Exception e) {
				logger.e(e.toString());
			}
	}
	
	/**
	 * 根据所属账号查询所有讨论组记录
	 * @param belong 所属账号
	 * @return 查询到的讨论组数据
	 */
	public ArrayList<Map<String, Object>> queryGroupByOprId(String belong) {
		Cursor cursor = null;
		ArrayList<Map<String, Object>> list = null;
		try {
			// Indices below follow this projection: 1 is groupId through 5 groupImage; _id at 0 is
			// not copied.
			cursor = query(groupTableName, new String[]{"_id", "groupId", "createId", "groupName", "createTime", "groupImage"}, "belong=" + sqlString(belong));
			// Returns null when the account has no groups or the query fails; otherwise one map
			// per row.
			if(cursor.getCount() > 0) {
				list = new ArrayList<Map<String, Object>>();
				do {
					Map<String, Object> group = new HashMap<String, Object>();
					group.put("groupId", cursor.getString(1));
					group.put("createId", cursor.getString(2));
					group.put("groupName", cursor.getString(3));
					group.put("createTime", cursor.getString(4));
					group.put("groupImage", cursor.getString(5));
					list.add(group);
					cursor.move(1);
				}
				while(!cursor.isAfterLast());
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			return null;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * 根据讨论组ID查询讨论组
	 * @param 讨论组ID
	 * @return 查询到的讨论组数据
	 */
	public Map<String, Object> queryGroupByGroupId(String groupId) {
		Cursor cursor = null;
		Map<String, Object> map = null;
		try {
			// Not filtered by belong, so a group id stored under several accounts returns the
			// first row the cursor yields.
			cursor = query(groupTableName, new String[]{"_id", "groupId", "createId", "groupName", "createTime", "groupImage"}, "groupId=" + sqlString(groupId));
			if(cursor.getCount() > 0) {
				map = new HashMap<String, Object>();
				map.put("groupId", cursor.getString(1));
				map.put("createId", cursor.getString(2));
				map.put("groupName", cursor.getString(3));
				map.put("createTime", cursor.getString(4));
				map.put("groupImage", cursor.getString(5));
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			return null;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return map;
	}
	
	/**
	 * 删除所有讨论组
	 * @return 删除的行数
	 */
	public int deleteAllGroup() {
		// Deletes groups for every belong.
		return db.delete(this.groupTableName, null, null);
	}
	
	/**
	 * 删除讨论组
	 * @param 讨论组id
	 * @return boolean
	 */
	public boolean deleteGroup(String groupId) {
		// Removes every row with this groupId, under any belong.
		return delete(groupTableName, "groupId=" + sqlString(groupId));
	}
	
	/**
	 * 更新讨论组信息
	 * @param groupId
	 * @param groupName
	 * @return boolean
	 */
	public boolean updateGroup(String groupId, String groupName) {
		boolean flag = false;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("groupName", groupName);
			// Only groupName is changed; true when at least one row matched.
			flag = update(groupTableName, "groupId=" + sqlString(groupId), contentValues);
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			flag = false;
		}
		
		return flag;
	}
	
	
	
	/**
	 * 根据Id查询联系人
	 * @param 联系人id
	 * @return 联系人数据
	 */
	public Map<String, Object> queryContactById(String linkCode, boolean includeGroups) {
		Cursor cursor = null;
		Map<String, Object> map = null;
		try {
			// With includeGroups true there is no isGroup filter; with false, isGroup=0 excludes
			// rows saved with isGroup 1.
			if(includeGroups) {
				cursor = query(contactTableName, new String[]{"_id", "linkCode", "linkCompanyCode", "linkCompanyName", "linkName", "linkSex", "linkTel", "pic", "pic_big", "relation_type"}, "linkCode=" + sqlString(linkCode));
			}
			else {
				cursor = query(contactTableName, new String[]{"_id", "linkCode", "linkCompanyCode", "linkCompanyName", "linkName", "linkSex", "linkTel", "pic", "pic_big", "relation_type"}, "linkCode=" + sqlString(linkCode) + " and isGroup=0");
			}
			if(cursor.getCount() > 0) {
			// A new map is built for each row and only the last one is kept, so when one linkCode
			// has several rows, e.g. under different belong or relation_type values, the result is
			// the last row the cursor returns.
			do {
				map = new HashMap<String, Object>();
				map.put("linkCode", cursor.getString(1));
				map.put("linkCompanyCode", cursor.getString(2));
				map.put("linkCompanyName", cursor.getString(3));
				map.put("linkName", cursor.getString(4));
				map.put("linkSex", cursor.getString(5));
				map.put("linkTel", cursor.getString(6));
				map.put("pic", cursor.getString(7));
				map.put("pic_big", cursor.getString(8));
				map.put("relation_type", cursor.getString(9));
				cursor.move(1);
			}
			while(!cursor.isAfterLast());
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			return null;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		// null when nothing matched or when the query threw.
		return map;
	}
	
	/**
	 * 根据Id查询联系人
	 * @param 联系人id
	 * @return 联系人数据
	 */
	public Map<String, Object> queryContactById(String linkCode, String relation_type) {
		// An empty or null relation_type drops that filter, e.g. ("u1", "") searches linkCode='u1'
		// alone, while ("u1", "X") adds and relation_type='X'.
		StringBuffer where = new StringBuffer("linkCode=" + sqlString(linkCode));
		if(!TextUtils.isEmpty(relation_type)) {
			where.append(" and relation_type=" + sqlString(relation_type));
		}
		
		Cursor cursor = null;
		Map<String, Object> map = null;
		try {
			cursor = query(contactTableName, new String[]{"_id", "linkCode", "linkCompanyCode", "linkCompanyName", "linkName", "linkSex", "linkTel", "pic", "pic_big", "relation_type"}, where.toString());
			if(cursor.getCount() > 0) {
			// Same last-row-wins loop as the boolean overload.
			do {
				map = new HashMap<String, Object>();
				map.put("linkCode", cursor.getString(1));
				map.put("linkCompanyCode", cursor.getString(2));
				map.put("linkCompanyName", cursor.getString(3));
				map.put("linkName", cursor.getString(4));
				map.put("linkSex", cursor.getString(5));
				map.put("linkTel", cursor.getString(6));
				map.put("pic", cursor.getString(7));
				map.put("pic_big", cursor.getString(8));
				map.put("relation_type", cursor.getString(9));
				cursor.move(1);
			}
			while(!cursor.isAfterLast());
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			return null;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return map;
	}
	
	/**
	 * 根据Id查询联系人
	 * @param 联系人id
	 * @return 联系人数据
	 */
	public Map<String, Object> queryGroupContactById(String linkCode) {
		Cursor cursor = null;
		Map<String, Object> map = null;
		try {
			// Same query as queryContactById(linkCode, true): no isGroup and no belong filter.
			cursor = query(contactTableName, new String[]{"_id", "linkCode", "linkCompanyCode", "linkCompanyName", "linkName", "linkSex", "linkTel", "pic", "pic_big", "relation_type"}, "linkCode=" + sqlString(linkCode));
			if(cursor.getCount() > 0) {
			do {
				map = new HashMap<String, Object>();
				map.put("linkCode", cursor.getString(1));
				map.put("linkCompanyCode", cursor.getString(2));
				map.put("linkCompanyName", cursor.getString(3));
				map.put("linkName", cursor.getString(4));
				map.put("linkSex", cursor.getString(5));
				map.put("linkTel", cursor.getString(6));
				map.put("pic", cursor.getString(7));
				map.put("pic_big", cursor.getString(8));
				map.put("relation_type", cursor.getString(9));
				cursor.move(1);
			}
			while(!cursor.isAfterLast());
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			return null;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return map;
	}
	
	/**
	 * 根据relation_type查询联系人
	 * @param 查询条件,所属用户
	 * @return 联系人列表
	 */
	public ArrayList<Map<String, Object>> queryContactByRelationType(String relation_type, String belong) {
		Cursor cursor = null;
		ArrayList<Map<String, Object>> list = null;
		try {
			// This projection omits linkCompanyName, so its indices are shifted against the other
			// contact readers: linkName is 3 here, not 4, and isonline is 9.
			cursor = query(contactTableName, new String[]{"_id", "linkCode", "linkCompanyCode", "linkName", "linkSex", "linkTel", "pic", "pic_big", "relation_type", "isonline"}, "relation_type=" + sqlString(relation_type) + " and belong=" + sqlString(belong));
			// Returns null when nothing matches, and queryContactByOprId passes that null into its
			// outer list.
			if(cursor.getCount() > 0) {
				list = new ArrayList<Map<String, Object>>();
				do {
					Map<String, Object> contact = new HashMap<String, Object>();
					contact.put("linkCode", cursor.getString(1));
					contact.put("linkCompanyCode", cursor.getString(2));
					contact.put("linkName", cursor.getString(3));
					contact.put("linkSex", cursor.getString(4));
					contact.put("linkTel", cursor.getString(5));
					contact.put("pic", cursor.getString(6));
					contact.put("pic_big", cursor.getString(7));
					contact.put("relation_type", cursor.getString(8));
					contact.put("isonline", cursor.getString(9));
					list.add(contact);
					
					cursor.move(1);
				}
				
				while(!cursor.isAfterLast());
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			return null;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * 查询所属用户的非群组联系人
	 * @param 所属用户
	 * @return 联系人列表
	 */
	public ArrayList<Map<String, Object>> queryContact(String belong) {
		Cursor cursor = null;
		// 没有联系人时返回空列表：调用方都直接使用列表
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			// isGroup is an integer column, so SQLite compares the literal '1' as the number 1 and
			// excludes group rows. Rows whose isGroup is NULL are excluded too, because NULL !=
			// '1' is not true.
			cursor = query(contactTableName, new String[]{"_id", "linkCode", "linkCompanyCode", "linkName", "linkSex", "linkTel", "pic", 
				"pic_big", "relation_type", "isonline"}, "belong=" + sqlString(belong) + " and isGroup != '1'");
			if(cursor.getCount() > 0) {
				do {
					Map<String, Object> contact = new HashMap<String, Object>();
					contact.put("linkCode", cursor.getString(1));
					contact.put("linkCompanyCode", cursor.getString(2));
					contact.put("linkName", cursor.getString(3));
					contact.put("linkSex", cursor.getString(4));
					contact.put("linkTel", cursor.getString(5));
					contact.put("pic", cursor.getString(6));
					contact.put("pic_big", cursor.getString(7));
					contact.put("relation_type", cursor.getString(8));
					contact.put("isonline", cursor.getString(9));
					list.add(contact);
					
					cursor.move(1);
				}
				
				while(!cursor.isAfterLast());
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			// A failed query returns null, unlike the empty-result case.
			return null;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * 按relation_type分组查询所属用户的联系人记录
	 * @param 所属用户
	 * @return 查询到的联系人数据
	 */
	public ArrayList<ArrayList<Map<String, Object>>> queryContactByOprId(String belong) {
		Cursor cursor = null;
		ArrayList<ArrayList<Map<String, Object>>> list = null;
		try {
			// Distinct relation_type values are taken from all non-group contacts, before the
			// belong filter that the per-type queries apply.
			cursor = db.rawQuery("select relation_type from " + contactTableName + " where isGroup=0 group by relation_type", null);
			if(cursor != null) {
				cursor.moveToFirst();
			}
			
			// With no non-group contacts at all, the method returns null.
			if(cursor.getCount() > 0) {
				list = new ArrayList<ArrayList<Map<String,Object>>>();
				do {
					String relation_type = cursor.getString(0);
					// Each inner list is filtered by belong, so a type that exists only under
					// another account adds a null entry. The outer list follows the order in which
					// the grouped query returns the types.
					list.add(queryContactByRelationType(relation_type, belong));
					
					cursor.move(1);
				}
				
				while(!cursor.isAfterLast());
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			return null;
		}
		
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * 删除所有联系人记录
	 * @return 删除行数
	 */
	public int deleteAllContact() {
		// Deletes contacts for every belong.
		return db.delete(this.contactTableName, null, null);
	}
	
	/**
	 * 根据relation_type删除联系人记录
	 * @param relation_type
	 * @return boolean
	 */
	public boolean deleteContactByRelationType(String relation_type) {
		// Deletes every row of this relation_type, under any belong.
		return delete(contactTableName, "relation_type=" + sqlString(relation_type));
	}
	
	/**
	 * 根据联系人id删除好友
	 * @param linkCode
	 * @return
	 */
	public boolean deleteContactByLinkCode(String linkCode) {
		// Only rows whose relation_type is exactly '好友' are removed; the same linkCode under
		// another relation_type stays.
		return delete(contactTableName, "linkCode=" + sqlString(linkCode) + " and relation_type='好友'");
	}
	
	
	/**
	 * 更新或新增会话信息
	 * @param 会话对应的Map集合
	 * @param 当前用户
	 * @return 更新或者新增是否成功
	 */
	public boolean saveOrupdateConversation(Map<String, Object> map, String belong) {
		// Keeps one summary row per user and belong, updated from each incoming message map. There
		// is no try here, so casts, Long.valueOf and unboxing failures reach the caller.
		boolean flag = true;
		String user = "";
		// Group messages force conversationType 3 into the caller's map, as saveHistroy does, and
		// the row is keyed by groupId.
		if("1".equals(map.get("isGroup"))) {
			map.put("conversationType", 3);
			// 如果是群消息，user == 群id
			user = (String) map.get("groupId");
		}
		else {
			user = (String) map.get("linkIDs");
		}
		// Only indices 5 (count) and 6 (unreadCount) are read from this cursor, in the update
		// branch.
		Cursor cursor = query(conversationTableName, new String[]{"_id", "user", "body", "conversationType", 
				"timeStamp", "count", "unreadCount", "linkNames", "groupImage"}, "user=" + sqlString(user) + " and belong=" + sqlString(belong));
		if(cursor != null && cursor.getCount() > 0) {
			ContentValues contentValues = new ContentValues();
			// 获取群图片url
			Map<String, Object> group = queryGroupByGroupId(user);
			// The group lookup runs for both kinds of conversation but finds a row only when user
			// is a stored groupId. When found, that row's image replaces the map's groupImage;
			// otherwise the map's own value is written.
			if(group != null) {
				String groupImage = (String) group.get("groupImage");
				map.put("groupImage", groupImage);
			}
			
			if("1".equals(map.get("isGroup"))) {
				// 如果是群消息，user == 群id
				contentValues.put("user", (String) map.get("groupId"));
				// Group bodies are prefixed with the sender's linkNames and a colon; types 1, 2
				// and 4 store the fixed placeholders instead of the text, e.g. sender A with type
				// 2 gives "A:[图片]". A messageType not listed puts no body, so the update keeps the
				// old one.
				if("0".equals(map.get("messageType"))) {
					contentValues.put("body", (String) map.get("linkNames") + ":" + (String) map.get("messageTxt"));
				}
				else if("1".equals(map.get("messageType"))) {
					contentValues.put("body", (String) map.get("linkNames") + ":" + "[语音]");
				}
				else if("2".equals(map.get("messageType"))) {
					contentValues.put("body", (String) map.get("linkNames") + ":" + "[图片]");
				}
				else if("4".equals(map.get("messageType"))) {
					contentValues.put("body", (String) map.get("linkNames") + ":" + "[文件]");
				}
				else if("3".equals(map.get("messageType"))) {
					contentValues.put("body", (String) map.get("linkNames") + ":" + (String) map.get("messageTxt"));
				}
			}
			else {
				contentValues.put("user", (String) map.get("linkIDs"));
				// One-to-one bodies have no prefix, and type 5 is treated like 0 as plain text;
				// the group branch has no case for 5.
				if("0".equals(map.get("messageType")) || "5".equals(map.get("messageType"))) {
					contentValues.put("body", (String) map.get("messageTxt"));
				}
				else if("1".equals(map.get("messageType"))) {
					contentValues.put("body", "[语音]");
				}
				else if("2".equals(map.get("messageType"))) {
					contentValues.put("body", "[图片]");
				}
				else if("4".equals(map.get("messageType"))) {
					contentValues.put("body", "[文件]");
				}
				else if("3".equals(map.get("messageType"))) {
					contentValues.put("body", (String) map.get("messageTxt"));
				}
			}
			
			contentValues.put("conversationType", (Integer)map.get("conversationType"));
			contentValues.put("timeStamp", Long.valueOf((String)map.get("sendDate")));
			// count grows by one per call, e.g. a stored 4 becomes 5.
			contentValues.put("count", cursor.getInt(5) + 1);
			// msgType 0 raises unreadCount by one, e.g. a stored 2 becomes 3; for other values the
			// column is left out of the update and keeps its value. A missing msgType unboxes null
			// and throws NullPointerException.
			if((Integer)map.get("msgType") == 0) {
				contentValues.put("unreadCount", cursor.getInt(6) + 1);
			}
			
			if("1".equals(map.get("isGroup"))) {
				// Groups show the group name; one-to-one conversations show the contact's
				// linkNames.
				contentValues.put("linkNames", (String)map.get("groupName"));
			}
			else {
				contentValues.put("linkNames", (String)map.get("linkNames"));
			}
			contentValues.put("belong", belong);
			contentValues.put("groupImage", (String) map.get("groupImage"));
			// Uses the same user and belong as the lookup, so the row or rows just found are the
			// ones updated.
			flag = update(conversationTableName, "user=" + sqlString(user) + " and belong=" + sqlString(belong), contentValues);
		}
		else {
			ContentValues contentValues = new ContentValues();
			// 获取群图片url
			Map<String, Object> group = queryGroupByGroupId(user);
			// The insert branch repeats the image lookup and the body and name rules above; count
			// and unreadCount are where it differs.
			if(group != null) {
				String groupImage = (String) group.get("groupImage");
				map.put("groupImage", groupImage);
			}
			
			if("1".equals(map.get("isGroup"))) {
				// 如果是群消息，user == 群id
				contentValues.put("user", (String) map.get("groupId"));
				if("0".equals(map.get("messageType"))) {
					contentValues.put("body", (String) map.get("linkNames") + ":" + (String) map.get("messageTxt"));
				}
				else if("1".equals(map.get("messageType"))) {
					contentValues.put("body", (String) map.get("linkNames") + ":" + "[语音]");
				}
				else if("2".equals(map.get("messageType"))) {
					contentValues.put("body", (String) map.get("linkNames") + ":" + "[图片]");
				}
				else if("4".equals(map.get("messageType"))) {
					contentValues.put("body", (String) map.get("linkNames") + ":" + "[文件]");
				}
				else if("3".equals(map.get("messageType"))) {
					contentValues.put("body", (String) map.get("linkNames") + ":" + (String) map.get("messageTxt"));
				}
			}
			else {
				contentValues.put("user", (String) map.get("linkIDs"));
				if("0".equals(map.get("messageType"))|| "5".equals(map.get("messageType"))) {
					contentValues.put("body", (String) map.get("messageTxt"));
				}
				else if("1".equals(map.get("messageType"))) {
					contentValues.put("body", "[语音]");
				}
				else if("2".equals(map.get("messageType"))) {
					contentValues.put("body", "[图片]");
				}
				else if("4".equals(map.get("messageType"))) {
					contentValues.put("body", "[文件]");
				}
				else if("3".equals(map.get("messageType"))) {
					contentValues.put("body", (String) map.get("messageTxt"));
				}
			}
			
			contentValues.put("conversationType", (Integer)map.get("conversationType"));
			contentValues.put("timeStamp", Long.valueOf((String)map.get("sendDate")));
			// A new conversation starts at count 1, with unreadCount 1 for msgType 0 and 0 for any
			// other value.
			contentValues.put("count", 1);
			if((Integer)map.get("msgType") == 0) {
				contentValues.put("unreadCount", 1);
			}
			else {
				contentValues.put("unreadCount", 0);
			}
			
			if("1".equals(map.get("isGroup"))) {
				contentValues.put("linkNames", (String)map.get("groupName"));
			}
			else {
				contentValues.put("linkNames", (String)map.get("linkNames"));
			}
			contentValues.put("belong", belong);
			contentValues.put("groupImage", (String) map.get("groupImage"));
			// flag turns false only when the insert returns -1.
			if(save(conversationTableName, contentValues) == -1) {
				flag = false;
			}
		}
		if(cursor != null) {
			cursor.close();
		}
		
		return flag;
	}
	
	/**
	 * 更新会话未读数
	 * @param user
	 * @param unreadCount 未读数
	 * @return
	 */
	public boolean updateConversationRedStatus(String user, int unreadCount) {
		boolean flag = false;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("unreadCount", unreadCount);
			// Matches on user alone, so the conversations with this user under every belong get
			// the new unread count; updateConversation does the same for a single belong.
			flag = update(conversationTableName, "user=" + sqlString(user), contentValues);
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * 根据user更新会话内容
	 * @param user
	 * @param body
	 * @param belong
	 * @return
	 */
	public boolean updateConversationBody(String user, String body, String belong) {
		boolean flag = false;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("body", body);
			// Overwrites the preview body for one user and belong; count, unreadCount and
			// timeStamp are left as they are.
			flag = update(conversationTableName, "user=" + sqlString(user) + " and belong=" + sqlString(belong), contentValues);
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * 查询所有会话
	 * @param 当前用户
	 * @return ArrayList类型的会话
	 */
	public ArrayList<Map<String, Object>> queryAllConversation(String belong) {
		Cursor cursor = null;
		ArrayList<Map<String, Object>> list = null;
		try {
			// Most recent conversation first, ordered by timeStamp.
			cursor = queryWithOrder(conversationTableName, new String[]{"_id", "user", "body", "conversationType", "timeStamp", 
					"count", "unreadCount", "linkNames", "groupImage"},
					"belong=" + sqlString(belong), "timeStamp DESC");
			list = new ArrayList<Map<String, Object>>();
			if(cursor.getCount() > 0) {
				do {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("user", cursor.getString(1));
					map.put("body", cursor.getString(2));
					map.put("conversationType", cursor.getInt(3));
					map.put("timeStamp", cursor.getLong(4));
					map.put("count", cursor.getInt(5));
					map.put("unreadCount", cursor.getInt(6));
					map.put("linkNames", cursor.getString(7));
					map.put("groupImage", cursor.getString(8));
					list.add(map);
					// Each row is logged at info level as it is read.
					logger.i(map.toString());
					cursor.move(1);
				}
				
				while(!cursor.isAfterLast());
			}
			else {
				// No conversations gives null, not the empty list created above.
				return null;
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			return null;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * 查询指定用户会话
	 * @param 当前用户
	 * @return Map类型的会话
	 */
	public Map<String, Object> queryConversationByUser(String user, String belong) {
		Cursor cursor = null;
		Map<String, Object> map = null;
		try {
			cursor = query(conversationTableName, new String[]{"_id", "user", "body", "conversationType", "timeStamp", 
					"count", "unreadCount", "linkNames", "groupImage"},
					"user=" + sqlString(user) + " and belong=" + sqlString(belong));
			// One map is reused for every row, so with duplicate rows the last row's values win.
			map = new HashMap<String, Object>();
			if(cursor.getCount() > 0) {
				do {
					map.put("user", cursor.getString(1));
					map.put("body", cursor.getString(2));
					map.put("conversationType", cursor.getInt(3));
					map.put("timeStamp", cursor.getLong(4));
					map.put("count", cursor.getInt(5));
					map.put("unreadCount", cursor.getInt(6));
					map.put("linkNames", cursor.getString(7));
					map.put("groupImage", cursor.getString(8));
					logger.i(map.toString());
					cursor.move(1);
				}
				
				while(!cursor.isAfterLast());
			}
			else {
				// Returns null when no conversation exists for this user and belong.
				return null;
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			return null;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return map;
	}
	
	/**
	 * 按名称或内容搜索会话
	 * @param 搜索内容,当前用户
	 * @return ArrayList类型的会话
	 */
	public ArrayList<Map<String, Object>> searchConversation(String input, String belong) {
		Cursor cursor = null;
		ArrayList<Map<String, Object>> list = null;
		try {
			// The wildcards are added before quoting, so input ab becomes '%ab%' and matches any
			// linkNames or body containing ab. A % or _ typed in the input also acts as a
			// wildcard, and SQLite's LIKE ignores case for ASCII letters.
			String pattern = DatabaseUtils.sqlEscapeString("%" + input + "%");
			cursor = query(conversationTableName, new String[]{"_id", "user", "body", "conversationType", "timeStamp", "count", 
					"unreadCount", "linkNames", "groupImage"}, "(linkNames like " + pattern + " or body like " + 
					pattern + ") and belong=" + sqlString(belong));
			list = new ArrayList<Map<String, Object>>();
			if(cursor.getCount() > 0) {
				do {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("user", cursor.getString(1));
					map.put("body", cursor.getString(2));
					map.put("conversationType", cursor.getInt(3));
					map.put("timeStamp", cursor.getLong(4));
					map.put("count", cursor.getInt(5));
					map.put("unreadCount", cursor.getInt(6));
					map.put("linkNames", cursor.getString(7));
					map.put("groupImage", cursor.getString(8));
					list.add(map);
					cursor.move(1);
				}
				
				while(!cursor.isAfterLast());
			}
			else {
				// Returns null when nothing matches.
				return null;
			}
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			return null;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * 更新会话
	 * @param 会话对应user
	 * @param 当前用户
	 * @return boolean
	 */
	public boolean updateConversation(String user, String belong, int unread) {
		// Sets the unread count for a single user and belong pair; true when a row changed.
		boolean flag = false;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("unreadCount", unread);
			flag = update(conversationTableName, "user=" + sqlString(user) + " and belong=" + sqlString(belong), contentValues);
		}
		
		catch(Exception e) {
			logger.e(e.toString());
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * 根据user删除会话
	 * @param 会话对应user
	 * @return boolean
	 */
	public boolean deleteConversation(String conversationId) {
		// Deletes by user across every belong.
		return delete(this.conversationTableName, "user=" + sqlString(conversationId));
	}
	
	/**
	 * 删除所有会话
	 */
	public void deleteAllConversation() {
		// Clears conversations for all accounts.
		deleteAll(this.conversationTableName);
	}
	
	/**
	 * 根据传入的联系人人名搜索通讯录数据
	 * @param 联系人人名,当前用户
	 * @return
	 */
	public ArrayList<ArrayList<Map<String, Object>>> searchContact(String name,  String belong) {
		Cursor cursor = null;
		Cursor contactCursor = null;
		ArrayList<ArrayList<Map<String, Object>>> list = null;
		try {
			// As in queryContactByOprId, the relation types come from all non-group contacts
			// regardless of belong.
			cursor = db.rawQuery("select relation_type from " + this.contactTableName + " where isGroup=0 group by relation_type", null);
			if(cursor != null) {
				cursor.moveToFirst();
			}
			
			if(cursor.getCount() > 0) {
				list = new ArrayList<ArrayList<Map<String, Object>>>();
				do {
					String relation_type = cursor.getString(0);
					
					// select * returns table columns in declared order: 0 _id, 1 linkCode, 2
					// linkCompanyCode, 3 linkCompanyName, 4 linkName, 5 linkSex, 6 linkTel, 7 pic,
					// 8 pic_big, 9 belong, 10 relation_type. The reads below depend on that order,
					// so new columns belong at the end of contactSQL. The name pattern follows the
					// same wildcard rules as searchConversation.
					contactCursor = db.rawQuery("select * from " + contactTableName + 
							" where + linkName like " + DatabaseUtils.sqlEscapeString("%" + name + "%") + " and isGroup=0 and relation_type=" + sqlString(relation_type) + " and belong=" + sqlString(belong), null);
					if(contactCursor != null) {
						contactCursor.moveToFirst();
					}
					// Types with no matching contact are left out, unlike queryContactByOprId
					// which adds null, so an empty outer list means the types exist but no name
					// matched.
					if(contactCursor.getCount() > 0) {
						ArrayList<Map<String, Object>> relationContacts = new ArrayList<Map<String, Object>>();
						do {
							Map<String, Object> contact = new HashMap<String, Object>();
							contact.put("linkCode", contactCursor.getString(1));
							contact.put("linkCompanyCode", contactCursor.getString(2));
							contact.put("linkName", contactCursor.getString(4));
							contact.put("linkSex", contactCursor.getString(5));
							contact.put("linkTel", contactCursor.getString(6));
							contact.put("pic", contactCursor.getString(7));
							contact.put("pic_big", contactCursor.getString(8));
							contact.put("relation_type", contactCursor.getString(10));
							relationContacts.add(contact);
							contactCursor.move(1);
						}
						while(!contactCursor.isAfterLast());
						
						list.add(relationContacts);
					}
					cursor.move(1);
				}
				while(!cursor.isAfterLast());
			}
			else {
				// Returns null when there are no non-group contacts at all.
				return null;
			}
		}

		catch(Exception e) {
			logger.e(e.toString());
			return null;
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
			if(contactCursor != null) {
				contactCursor.close();
			}
		}
		
		return list;
	}
}
