/*
 * Stores camera and DVR site records in one SQLite table and loads them into controller lists
 * supplied by the caller. The constructor sets up the helper and the shared static lists, and
 * initiateIPCamPool then reads every row into a NodeSite. Each NodeSite goes to the DVR list or
 * the IP camera list according to its ipcam flag. The add, update and remove methods each open the
 * database, run one statement keyed by _id, and close it again. Push state is stored as 1, 0 or
 * -1, and the ipcam and stream flags are stored as booleans.
 */
package com.obnonor.iProSecu2.DatabaseManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obnonor.iProSecu2.NodeManager.DvrController;
import com.obnonor.iProSecu2.NodeManager.IPCamController;
import com.obnonor.iProSecu2.NodeManager.NodeSite;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

public class IPCamDatabase
{
	private static final String TAG = "IPCamDatabase";

	private static final String DATABASE_NAME = "camera.db";
	/**
	 * Raising this number makes onUpgrade drop the table, so every stored site is lost.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String TABLE_NAME = "camera";

	public static final String _ID = "_id";
	public static final String NAME = "name";
	public static final String IP = "ip";
	public static final String PORT = "port";
	public static final String ACCOUNT = "account";
	public static final String PASSWORD = "password";
	public static final String IPCAM = "ipcam";
	public static final String MAC = "mac";
	public static final String PUSH = "push";
	public static final String STREAM = "stream";

	private static DatabaseHelper mOpenHelper;

	private static ArrayList<IPCamController> mIPCamPoolList;
	private static ArrayList<DvrController> mDvrPoolList;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			LogUtil.e("DatabaseHelper.onCreate()");
			// The column order here fixes the indexes 0 to 9 that initiateIPCamPool reads by
			// position, so adding or moving a column means changing those reads too.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
			        + _ID + " INTEGER PRIMARY KEY,"
			        + NAME + " TEXT,"
			        + IP + " TEXT,"
			        + PORT + " TEXT,"
			        + ACCOUNT + " TEXT,"
			        + PASSWORD + " TEXT,"
			        + IPCAM + " BOOLEAN,"
			        + PUSH + " INTEGER,"
			        + MAC + " TEXT,"
			        + STREAM + " INTEGER" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			LogUtil.w("Upgrading database from version " + oldVersion + " to "
			        + newVersion + ", which will destroy all old data");

			// There is no migration: any upgrade discards all rows and recreates an empty table.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	public IPCamDatabase(Context context, ArrayList<IPCamController> inIPCamPoolList,
	        ArrayList<DvrController> inDvrPoolList)
	{
		// These are static fields, so constructing another IPCamDatabase replaces the helper and
		// the pool lists for all instances.
		mOpenHelper = new DatabaseHelper(context);
		mIPCamPoolList = inIPCamPoolList;
		mDvrPoolList = inDvrPoolList;
	}

	// Copy of the values without the password, for logging
	private static String valuesForLog(ContentValues values)
	{
		ContentValues logValues = new ContentValues(values);
		logValues.remove(PASSWORD);
		return logValues.toString();
	}

	public void initiateIPCamPool()
	{
		LogUtil.e("Initiate IPCamPool");
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// A null projection returns every column in table order, which the positional getInt and
		// getString reads below rely on.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		// On an empty table the cursor is already after the last row, so the loop does not run and
		// the lists stay unchanged.
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			NodeSite currentSiteInfo = new NodeSite();
			currentSiteInfo.setId(cursor.getInt(0));
			currentSiteInfo.setName(cursor.getString(1));
			currentSiteInfo.setIp(cursor.getString(2));
			currentSiteInfo.setPort(cursor.getString(3));
			currentSiteInfo.setAccount(cursor.getString(4));
			currentSiteInfo.setPassword(cursor.getString(5));
			currentSiteInfo.setIpcam(cursor.getInt(6));
			currentSiteInfo.setPush(cursor.getInt(7));
			currentSiteInfo.setMac(cursor.getString(8));
			// Only a stored 1 counts as high quality; 0 or any other value reads as false.
			currentSiteInfo.setHighQuality(cursor.getInt(9) == 1);

			Log.i(TAG, "Id " + currentSiteInfo.getId().toString());
			Log.i(TAG, "Name " + currentSiteInfo.getName());
			Log.i(TAG, "Ip " + currentSiteInfo.getIp());
			Log.i(TAG, "Port " + currentSiteInfo.getPort());
			Log.i(TAG, "Account " + currentSiteInfo.getAccount());
			Log.i(TAG, "isIpcam " + currentSiteInfo.isIpcam());
			Log.i(TAG, "mac " + currentSiteInfo.getMac());

			// Rows with the ipcam flag clear become DVR controllers and the rest become IP camera
			// controllers. Nothing clears either list first, so rows are appended to whatever the
			// lists already hold.
			if (!currentSiteInfo.isIpcam())
			{
				mDvrPoolList.add(new DvrController(currentSiteInfo));
			}
			else
			{
				mIPCamPoolList.add(new IPCamController(currentSiteInfo));
			}

			cursor.moveToNext();
		}
		cursor.close();
		db.close();

		LogUtil.d("IPCamPoolList size: " + mIPCamPoolList.size());
		LogUtil.d("DvrPoolList size: " + mDvrPoolList.size());

	}

	public Integer addIPCam(NodeSite newIPCamSiteInfo)
	{
		ContentValues addIPCamDBValues = new ContentValues();
		addIPCamDBValues.put(NAME, newIPCamSiteInfo.getName());
		addIPCamDBValues.put(IP, newIPCamSiteInfo.getIp());
		addIPCamDBValues.put(PORT, newIPCamSiteInfo.getPort());
		addIPCamDBValues.put(ACCOUNT, newIPCamSiteInfo.getAccount());
		addIPCamDBValues.put(PASSWORD, newIPCamSiteInfo.getPassword());
		addIPCamDBValues.put(IPCAM, newIPCamSiteInfo.isIpcam());
		addIPCamDBValues.put(MAC, newIPCamSiteInfo.getMac());

		// Push is stored in three states: -1 when the site cannot push, otherwise 1 or 0 for
		// whether push is on. For example, canPush true with isPush false stores 0.
		if (newIPCamSiteInfo.canPush())
		{
			if (newIPCamSiteInfo.isPush())
			{
				addIPCamDBValues.put(PUSH, Integer.valueOf(1));
			}
			else
			{
				addIPCamDBValues.put(PUSH, Integer.valueOf(0));
			}
		}
		else
		{
			addIPCamDBValues.put(PUSH, Integer.valueOf(-1));
		}

		addIPCamDBValues.put(STREAM, newIPCamSiteInfo.getHighQuality());
		Log.i(TAG, "Add IPCam: " + valuesForLog(addIPCamDBValues));
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// insert returns the new row id, or -1 if the insert failed, and the value is narrowed
		// here to an int.
		Integer addIPCamDBResult = Long.valueOf(db.insert(TABLE_NAME, null, addIPCamDBValues)).intValue();
		db.close();
		Log.i(TAG, "Add IPCam: " + addIPCamDBResult);
		return addIPCamDBResult;
	}

	public Boolean updateIPCam(Integer updateIPCamID, NodeSite updateIPCamSiteInfo)
	{
		Boolean success;

		ContentValues updateIPCamDBValues = new ContentValues();
		updateIPCamDBValues.put(NAME, updateIPCamSiteInfo.getName());
		updateIPCamDBValues.put(IP, updateIPCamSiteInfo.getIp());
		updateIPCamDBValues.put(PORT, updateIPCamSiteInfo.getPort());
		updateIPCamDBValues.put(ACCOUNT, updateIPCamSiteInfo.getAccount());
		updateIPCamDBValues.put(PASSWORD, updateIPCamSiteInfo.getPassword());
		updateIPCamDBValues.put(IPCAM, updateIPCamSiteInfo.isIpcam());
		updateIPCamDBValues.put(MAC, updateIPCamSiteInfo.getMac());

		if (updateIPCamSiteInfo.canPush())
		{
			if (updateIPCamSiteInfo.isPush())
			{
				updateIPCamDBValues.put(PUSH, Integer.valueOf(1));
			}
			else
			{
				updateIPCamDBValues.put(PUSH, Integer.valueOf(0));
			}
		}
		else
		{
			updateIPCamDBValues.put(PUSH, Integer.valueOf(-1));
		}

		// This matches only the row whose _id equals the given id; an id with no row updates
		// nothing.
		String updateIPCamDBWhereClause = _ID + "=" + updateIPCamID.toString();
		updateIPCamDBValues.put(STREAM, updateIPCamSiteInfo.getHighQuality());

		Log.i(TAG, "Edit IPCam: " + valuesForLog(updateIPCamDBValues));
		Log.i(TAG, "Where " + updateIPCamDBWhereClause);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Integer updateIPCamDBResult = db.update(TABLE_NAME, updateIPCamDBValues, updateIPCamDBWhereClause, null);
		db.close();

		// update returns the number of rows changed, so false means no row had this id.
		if (updateIPCamDBResult > 0)
		{
			success = true;
		}
		else
		{
			success = false;
			Log.e(TAG, "Error Update IPCam");
		}

		return success;
	}

	public Boolean removeIPCam(Integer ipcamId)
	{
		Boolean success;
		String removeIPCamDBWhereClause = _ID + "=" + ipcamId.toString();

		Log.i(TAG, "Remove IPCam: " + removeIPCamDBWhereClause);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// The delete goes by _id alone and does not check the ipcam flag; removeDvr below runs the
		// same delete on the same table.
		int iResult = db.delete(TABLE_NAME, removeIPCamDBWhereClause, null);
		db.close();

		if (iResult > 0)
		{
			success = true;
		}
		else
		{
			success = false;
			Log.e(TAG, "Error Remove IPCam");
		}

		return success;
	}

	public Boolean removeDvr(Integer dvrId)
	{
		Boolean success;

		String removeDvrDBWhereClause = _ID + "=" + dvrId.toString();

		Log.i(TAG, "Remove Dvr: " + removeDvrDBWhereClause);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int iResult = db.delete(TABLE_NAME, removeDvrDBWhereClause, null);
		db.close();

		// A count of zero means no row had this id.
		if (iResult > 0)
		{
			success = true;
		}
		else
		{
			success = false;
			Log.e(TAG, "Error Remove Dvr");
		}

		return success;
	}
}
