/*
 * Keeps favourite videos in one SQLite table through SQLiteOpenHelper. addVideo stores a
 * DataListInternal's path, name, duration and size as a row. getVideos reads every row back as a
 * DataListFavourite that carries its generated id, and deleteVideo removes a row by that id.
 * Raising the schema version drops and recreates the table, which loses any stored favourites.
 * addVideo and deleteVideo close the database when they finish; getVideos closes only its cursor.
 */
package com.norbelix.vplayer.helper

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.norbelix.vplayer.model.DataListFavourite
import com.norbelix.vplayer.model.DataListInternal

import java.util.ArrayList

class DatabaseHandler(private val context: Context): SQLiteOpenHelper(context, DATABASE_NAME, null,DATABASE_VERSION) {
    companion object {
        /**
         * Raising this value makes onUpgrade run on the next open, which empties the table.
         */
        private const val DATABASE_VERSION = 2
        private const val DATABASE_NAME = "FavouriteVideosDatabase"
        private const val TABLE_VIDEOS = "VideosTable"
        /**
         * This is an AUTOINCREMENT primary key: getVideos returns it in each DataListFavourite,
         * and deleteVideo expects it back as videoKey.
         */
        private const val KEY_ID = "videoId"
        private const val KEY_PATH = "path"
        private const val KEY_DURATION = "duration"
        private const val KEY_FILE_NAME = "VideoFileName"
        private const val KEY_FILE_SIZE = "VideoFileSize"
    }

    override fun onCreate(db: SQLiteDatabase?) {
        // Every column except the id is TEXT, so duration and size are stored as the strings
        // given, for example a duration of "3:20" is kept exactly as written.
        val CREATE_VIDEOS_TABLE = ("CREATE TABLE " + TABLE_VIDEOS + " (" + KEY_ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_PATH + " TEXT," + KEY_DURATION + " TEXT," + KEY_FILE_NAME + " TEXT,"
                + KEY_FILE_SIZE + " TEXT" + ")")
        db?.execSQL(CREATE_VIDEOS_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // All rows are discarded and the table is rebuilt empty; no data is migrated between
        // versions.
        db!!.execSQL("DROP TABLE IF EXISTS ${TABLE_VIDEOS}")
        onCreate(db)
    }

    fun addVideo(dataListInternal: DataListInternal){
        // The first access to writableDatabase may call onCreate or onUpgrade before the insert
        // runs.
        val db = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(KEY_PATH,dataListInternal.path)
        contentValues.put(KEY_FILE_NAME,dataListInternal.nameOfFile)
        contentValues.put(KEY_DURATION,dataListInternal.duration)
        contentValues.put(KEY_FILE_SIZE,dataListInternal.fileSize)

        try {
            db.insert(TABLE_VIDEOS,null,contentValues)
        }catch (e: SQLiteException){
            Log.e("ERR_SQL",e.message!!)
        }
        // After this close, the next call opens the database again through writableDatabase or
        // readableDatabase.
        db.close()
    }

    @SuppressLint("Recycle")
    fun getVideos(): ArrayList<DataListFavourite>{
        val videoList = ArrayList<DataListFavourite>()
        val db = this.readableDatabase
        val cursor: Cursor
        try {
            cursor = db.rawQuery("SELECT  * FROM $TABLE_VIDEOS", null)
        }catch (e: SQLiteException){
            Log.e("ERR_SQL", e.message.toString())
            // A failed query returns an empty list, which looks the same to callers as having no
            // favourites.
            return ArrayList()
        }
        // moveToFirst returns false on an empty table, so the loop is skipped and an empty list is
        // returned.
        if(cursor.moveToFirst()){
            do{
                val videoPlace = cursor.getInt(cursor.getColumnIndex(KEY_ID))
                val path = cursor.getString(cursor.getColumnIndex(KEY_PATH))
                val duration = cursor.getString(cursor.getColumnIndex(KEY_DURATION))
                val title = cursor.getString(cursor.getColumnIndex(KEY_FILE_NAME))
                val size = cursor.getString(cursor.getColumnIndex(KEY_FILE_SIZE))
                // Every row read here is built with false as its last constructor argument.
                val video = DataListFavourite(videoPlace, path, duration, title, size,false)
                videoList.add(video)
            }while (cursor.moveToNext())
        }
        cursor.close()
        return videoList
    }

    fun deleteVideo(videoKey: Int){
        val db = this.writableDatabase
        try {
            // The Int id is placed straight into the WHERE clause; an id with no matching row
            // deletes nothing and raises no error.
            db.delete(TABLE_VIDEOS, "$KEY_ID=$videoKey",null)
        }catch (e: SQLiteException){
            Log.d("Err_del",e.message!!)
        }
        db.close()
    }
}
