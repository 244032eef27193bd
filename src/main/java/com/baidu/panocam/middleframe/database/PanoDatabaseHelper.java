/*
 * Creates six SQLite tables and keeps the column names of four of them as public fields, so
 * queries elsewhere use the same strings the schema used. panoalbum and PanoPicInfo use literal
 * column names in their SQL. Every statement is CREATE TABLE IF NOT EXISTS, so running onCreate
 * again only adds tables that are absent, and onUpgrade relies on this.
 */
package com.baidu.panocam.middleframe.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The album database: panoalbum (one row a panorama), PanoPicInfo (its place, task and upload
 * state, joined on picId = taskId), the place-search history, the preview heading, the photos kept
 * for a re-stitch, and the task views.
 */
public class PanoDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "panocam.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open. That re-runs onCreate,
     * which leaves existing tables and their columns unchanged.
     */
    private static final int DB_VERSION = 1;

    /**
     * Columns of SearchPoiHistory. The CREATE statement puts address before city, so the table's
     * column order differs from the field order.
     */
    public final String poiHistoryId = "poi_history_id";
    public final String poiHistoryName = "poi_history_name";
    public final String poiHistoryCity = "poi_history_city";
    public final String poiHistoryAddress = "poi_history_address";
    public final String poiHistoryLng = "poi_history_lng";
    public final String poiHistoryLat = "poi_history_lat";

    /**
     * Columns of PicPreviewInfo: a task id and its heading, both INTEGER.
     */
    public final String previewTaskId = "preview_task_id";
    public final String previewHeading = "preview_heading";

    /**
     * Columns of ReStitchInfo. The matrix is stored as TEXT and the gyro value as REAL.
     */
    public final String reStitchTaskId = "restitch_task_id";
    public final String reStitchPicPath = "restitch_pic_path";
    public final String reStitchFinalPath = "restitch_final_path";
    public final String reStitchPicIndex = "restitch_pic_index";
    public final String reStitchPicMatrix = "restitch_pic_matrix";
    public final String reStitchPicGyroVal = "restitch_pic_gyro";

    /**
     * Columns of TaskRecord: the job id as TEXT and the time as INTEGER.
     */
    public final String taskRecordJobId = "record_job_id";
    public final String taskRecordTime = "record_time";

    public PanoDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS panoalbum (taskId INTEGER, filePath TEXT, takeTime TEXT,"
                + " stitchStatus INTEGER, progress INTEGER, progressMeasure INTEGER, exif_lat REAL,"
                + " exif_lon REAL, exif_brand TEXT, exif_model TEXT, share_startx REAL, share_offsetx REAL,"
                + " share_starty REAL, share_offsety REAL, thumb TEXT, share_url TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS PanoPicInfo (picId INTEGER, poi_comment TEXT, poi_name TEXT,"
                + " poi_address TEXT, poi_lat REAL, poi_lng REAL, pic_status INTEGER,"
                + " pic_failed_tip_show INTEGER, poi_job_id TEXT, pic_user_id TEXT, pic_inner_id TEXT,"
                + " pano_id TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS SearchPoiHistory (" + poiHistoryId + " INTEGER, "
                + poiHistoryName + " TEXT, " + poiHistoryAddress + " TEXT, " + poiHistoryCity + " TEXT, "
                + poiHistoryLng + " REAL, " + poiHistoryLat + " REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS PicPreviewInfo (" + previewTaskId + " INTEGER, "
                + previewHeading + " INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS ReStitchInfo (" + reStitchTaskId + " INTEGER, "
                + reStitchPicPath + " TEXT, " + reStitchFinalPath + " TEXT, " + reStitchPicIndex + " INTEGER, "
                + reStitchPicMatrix + " TEXT, " + reStitchPicGyroVal + " REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS TaskRecord (" + taskRecordJobId + " TEXT, "
                + taskRecordTime + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No table is dropped or altered, so tables that already exist keep their old columns.
        onCreate(db);
    }
}
