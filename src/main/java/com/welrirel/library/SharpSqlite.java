/*
 * Wraps one SQLiteDatabase stored at SharpParam.DATABASE_PATH + DATABASE_NAME, so
 * SharpParam.InitParam must have set the path first. OpenDatabase opens the file if needed, drops
 * the tables when the stored version is below SharpParam.DATABASE_VERSION, and creates the
 * account, filelist, bookshelftag and processlog tables. Every operation retries until it
 * succeeds: it waits while isDbLockedByOtherThreads reports a lock and sleeps 200 ms after each
 * SQLiteDatabaseLockedException. Other exceptions propagate to the caller.
 */
package com.welrirel.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.SystemClock;

import java.io.File;

public class SharpSqlite{
	
	/**
	 * Null until StartOpenDatabase runs; all operations dereference it, so they need OpenDatabase
	 * first.
	 */
	public SQLiteDatabase mSQLiteDatabase = null;
	
	public void StartOpenDatabase(){
		
		File fs = new File(SharpParam.DATABASE_PATH);
		if(!fs.exists())
			fs.mkdirs();
		
    	boolean isOpen = false;
    	
    	// Retries only while the open throws a locked exception or returns a closed handle; any
    	// other failure propagates and leaves the loop.
    	while(isOpen == false){
    		try {
    			mSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(SharpParam.DATABASE_PATH + SharpParam.DATABASE_NAME, null);
				if(mSQLiteDatabase.isOpen())
					isOpen = true;
				
			} catch (SQLiteDatabaseLockedException e) {  //数据库被锁时只需要重试，其余错误照常抛出
				SystemClock.sleep(200);
			} 
    	}
    	
    	
    	// The version is written before the drops. A stored version of 6 against 7, for example,
    	// drops all four tables, and the CREATE statements below rebuild them empty.
    	if(needUpgrade(SharpParam.DATABASE_VERSION))
		{
			setVersion(SharpParam.DATABASE_VERSION);
			execSQL("Drop Table If Exists [account]");
			execSQL("Drop Table If Exists [filelist]");
			execSQL("Drop Table If Exists [bookshelftag]");
			execSQL("Drop Table If Exists [processlog]");
		}
		
		// IF NOT EXISTS makes these statements harmless on every open; they only create tables
		// missing after a fresh file or an upgrade.
		execSQL("CREATE TABLE IF NOT EXISTS [account]([synctime] LONG,[email] nvarchar(50),[id] integer PRIMARY KEY AUTOINCREMENT UNIQUE ,[password] nvarchar(50),[username] nvarchar(50),[current] bit ,[createhelpfile] bit,[channel] integer,[channelid] nvarchar(255),[accesstoken] nvarchar(255),[token_secret] nvarchar(255),[vericode] nvarchar(255),[sessionkey] nvarchar(255),[] nvarchar(255));");
		execSQL("CREATE TABLE IF NOT EXISTS [filelist]([bookmark] nvarchar(50),[isdown] integer,[type] tinyint,[thumb] blob,[url_thumb] nvarchar(1024),[accountid] integer,[modifydate] LONG,[orderid] FLOAT,[invoiceid] integer,[parentid] integer,[extention] nvarchar(10),[name] nvarchar(255),[star] integer,[id] integer PRIMARY KEY AUTOINCREMENT);");
		execSQL("CREATE TABLE IF NOT EXISTS [bookshelftag]([accountid] integer,[id] integer PRIMARY KEY AUTOINCREMENT UNIQUE,[invoiceid] integer,[modifydate] LONG,[name] nvarchar(255),[orderid] integer,[isdelete] bit);");
		execSQL("CREATE TABLE IF NOT EXISTS [processlog]([accountid] integer,[actionvalue] nvarchar(2560),[invoiceid] nvarchar(2560),[action] integer,[target] nvarchar(20),[modifydate] LONG,[id] integer PRIMARY KEY AUTOINCREMENT);");
	}
	
	public void setVersion(int newVersion){
		
		Boolean qureyBoolean = false;
		
		while(qureyBoolean == false){
			
			try {
				
				// When another thread holds the lock, the loop tries again at once without
				// sleeping; only the exception path waits 200 ms. The same pattern is used in
				// every method below.
				if(mSQLiteDatabase.isDbLockedByOtherThreads() == false){
					mSQLiteDatabase.setVersion(newVersion);
					qureyBoolean = true;
				}
				
			} catch (SQLiteDatabaseLockedException e) {
				
				SystemClock.sleep(200); 
			}
		}
		
	}
	
    public Boolean needUpgrade(int newVersion) {
    	
    	Boolean qureyBoolean = false;
    	Boolean resultBoolean = false;
		
		while(qureyBoolean == false){
			
			try {
				
				if(mSQLiteDatabase.isDbLockedByOtherThreads() == false){
					resultBoolean = mSQLiteDatabase.needUpgrade(newVersion);
					qureyBoolean = true;
				}
				
			} catch (SQLiteDatabaseLockedException e) {
				
				SystemClock.sleep(200); 
			}
		}
    	
    	return resultBoolean;
    }
    
    public void execSQL(String sql){
		
    	Boolean qureyBoolean = false;
		
		while(qureyBoolean == false){
			
			try {
				
				if(mSQLiteDatabase.isDbLockedByOtherThreads() == false){
					mSQLiteDatabase.execSQL(sql);
					qureyBoolean = true;
				}
				
			} catch (SQLiteDatabaseLockedException e) {

				SystemClock.sleep(200); 
			}
		}
		
	}
    
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
    		String having, String orderBy){
    	
    	Boolean qureyBoolean = false;
    	Cursor mCursor = null;
		
		while(qureyBoolean == false){
			
			try {
				
				if(mSQLiteDatabase.isDbLockedByOtherThreads() == false){
					// The returned Cursor belongs to the caller, who must close it.
					mCursor = mSQLiteDatabase.query(table, columns, selection, selectionArgs, groupBy ,having ,orderBy);
					qureyBoolean = true;
				}
				
			} catch (SQLiteDatabaseLockedException e) { 
				SystemClock.sleep(200); 
			}
		}
		
		return mCursor;
    	
    }
    
    public void update(String table, ContentValues values, String whereClause,String[] whereArgs){
    	
    	Boolean qureyBoolean = false;
		
		while(qureyBoolean == false){
			
			try {
				
				if(mSQLiteDatabase.isDbLockedByOtherThreads() == false){
					mSQLiteDatabase.update(table, values, whereClause, whereArgs);
					qureyBoolean = true;
				}
				
			} catch (SQLiteDatabaseLockedException e) { 
				SystemClock.sleep(200); 
			}
		}

    }
    
    public void delete(String table, String whereClause,String[] whereArgs){
    	
    	Boolean qureyBoolean = false;
		
		while(qureyBoolean == false){
			
			try {
				
				if(mSQLiteDatabase.isDbLockedByOtherThreads() == false){
					mSQLiteDatabase.delete(table, whereClause, whereArgs);
					qureyBoolean = true;
				}
				
			} catch (SQLiteDatabaseLockedException e) { 
				SystemClock.sleep(200); 
			}
		}

    }
    
    public long insert(String table, String nullColumnHack, ContentValues values){
    	
    	Boolean qureyBoolean = false;
    	long id = -1;

		while(qureyBoolean == false){
			
			try {
				
				if(mSQLiteDatabase.isDbLockedByOtherThreads() == false){
					// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails;
					// -1 is also the initial value.
					id = mSQLiteDatabase.insert(table, nullColumnHack, values);
					qureyBoolean = true;
				}
				
			} catch (SQLiteDatabaseLockedException e) { 
				SystemClock.sleep(200); 
			}
		}

		return id;
    }
    
    public void CloseDatabase(){
		
    	// Needs an opened handle; OpenDatabase can reopen afterward because it checks isOpen.
    	mSQLiteDatabase.close();
    	
    }
    
    public void OpenDatabase(){
    	// Opens only when there is no handle or the existing one is closed, so repeated calls do
    	// not reopen a live database.
    	if(mSQLiteDatabase != null){
    		if(!mSQLiteDatabase.isOpen())
    			StartOpenDatabase();
    	}
    	else
    		StartOpenDatabase();
    	
    }
}
