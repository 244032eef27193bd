/*
 * Stores panorama photo tasks and their related metadata in a local SQLite database, reached
 * through one shared instance. init must run before any other method, because every method uses
 * the database handle it opens, and PanoDatabaseHelper also supplies the column names for the
 * search-history, preview, re-stitch and task-record tables. Album rows in panoalbum are keyed by
 * taskId and pair with PanoPicInfo rows whose picId holds the same value. The load and find
 * methods left-join the two tables and copy each row into a PhotoFileModel and its PoiInfo. Writes
 * use update-then-insert or delete-then-insert, so a key that already has a row is rewritten
 * rather than duplicated.
 */
package com.baidu.panocam.middleframe.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.util.Logger;
import com.baidu.panocam.app.activity.poi.model.PoiInfo;
import com.baidu.panocam.app.beans.PhotoFileModel;
import com.baidu.panocam.app.queue.restitch.PicInfo;
import com.baidu.panocam.app.queue.restitch.ReStitchTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: DatabaseManager
 * @Description: 数据库管理器，支持增、删、查、改操作
 */
public class DatabaseManager {
	/**
	 * Created lazily by getInstance and then shared by every caller in the process.
	 */
	private static DatabaseManager instance =null;
	/**
	 * Null until init runs; after that it stays as the first handle opened, even if init is called
	 * again.
	 */
	private SQLiteDatabase database= null;  
	private PanoDatabaseHelper helper;
	
	/**
	 * Private so that the only way to get an instance is getInstance.
	 */
	private DatabaseManager(){
		
	}
	
	/**
	 * Returns the same object on every call after the first. It does not open the database, so
	 * callers still need init before any query.
	 */
	public static DatabaseManager getInstance(){
		if(instance ==null){
			instance = new DatabaseManager();
		}
		return instance;
	}
	
	/**
	 * Builds a new helper on every call, but opens the writable database only when no handle
	 * exists yet. A later call with another Context swaps the helper, which supplies column names,
	 * but keeps the first connection.
	 */
	public void init(Context context){
		helper = new PanoDatabaseHelper(context);
        if (database == null) {
            database = helper.getWritableDatabase();//得到可操作的数据库  
        }  
	}
	
	/**
	 * Counts panoalbum rows for the id. It returns false only when a cursor comes back with zero
	 * rows; a null cursor falls through to true.
	 */
	public boolean hasAlbumTask(long taskId){
		// The numeric id is concatenated straight into the selection, so no argument array is
		// passed to the query.
		String whereArgs = "(taskId=" + taskId + ")";
		Cursor cursor = database.query("panoalbum", null, whereArgs, null, null, null, null);
		if(cursor != null){
			int num = cursor.getCount();
			cursor.close();
			if(num == 0){
				return false;
			}
		}
		return true;
	}

	/**
	 * Same existence check as hasAlbumTask, against PanoPicInfo, whose picId holds the album's
	 * taskId.
	 */
	public boolean hasPicInfo(long taskId){
		String whereArgs = "(picId=" + taskId + ")";
		Cursor cursor = database.query("PanoPicInfo", null, whereArgs, null, null, null, null);
		if(cursor != null){
			int num = cursor.getCount();
			cursor.close();
			if(num == 0){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Writes the album row and the POI row for one task, creating each one if it is missing.
	 * photoModel.getPoiInfo() is dereferenced, so it must not be null. Columns left out here, such
	 * as pano_id, poi_job_id and the user and inner ids, keep their stored values when the row
	 * already exists.
	 */
	public void saveTask(PhotoFileModel photoModel){
        ContentValues values = new ContentValues();
        values.put("taskId", photoModel.getTaskId());
        // paths are stored as they are
        values.put("filePath", photoModel.getFilePath());
        values.put("takeTime", photoModel.getTakeTime());
        values.put("stitchStatus", photoModel.getStitchStatus());
		values.put("progress", photoModel.getProgress());
		values.put("progressMeasure", photoModel.getProgressMeasure()); 
        values.put("exif_lat", photoModel.getExifLat());
        values.put("exif_lon", photoModel.getExifLon());
        values.put("exif_brand", photoModel.getExifBrand());
        values.put("exif_model", photoModel.getExifModel());
        values.put("share_startx", photoModel.getStartX());
        values.put("share_offsetx", photoModel.getOffsetX());
        values.put("share_starty", photoModel.getStartY());
        values.put("share_offsety", photoModel.getOffsetY());
        // Checking first means that saving the same task twice rewrites its row instead of adding
        // a second one with the same taskId.
        if(hasAlbumTask(photoModel.getTaskId()))
        	database.update("panoalbum", values, "(taskId=" + photoModel.getTaskId() + ")", null);
        else
        	database.insert("panoalbum", "taskId", values); 
        
        
        ContentValues vInfo = new ContentValues();
        PoiInfo info = photoModel.getPoiInfo();
        vInfo.put("picId", photoModel.getTaskId());
        vInfo.put("poi_comment", info.getComment());
        vInfo.put("poi_name", info.getName());
        vInfo.put("poi_address", info.getAddress());
        vInfo.put("poi_lat", info.getLat());
        vInfo.put("poi_lng", info.getLng());
        vInfo.put("pic_status", info.getStatus());
    	// Every save resets this flag to 0, so isFailedTipShown reports false again until
    	// markFailedTipShown runs.
    	vInfo.put("pic_failed_tip_show", 0);
        // The POI row gets the same check-then-update-or-insert, keyed by picId, which equals the
        // task id.
        if(hasPicInfo(photoModel.getTaskId()))
        	database.update("PanoPicInfo", vInfo, "(picId=" + photoModel.getTaskId() + ")", null);
        else
        	database.insert("PanoPicInfo", "picId", vInfo); 
         
    }
	
	/**
	 * Rewrites only the panoalbum row and never touches PanoPicInfo, unlike saveTask. It tries an
	 * update first and inserts only when no row matched.
	 */
	public void updateTask(PhotoFileModel photoModel){
        ContentValues values = new ContentValues();
        values.put("taskId", photoModel.getTaskId());
        values.put("filePath", photoModel.getFilePath());
        values.put("takeTime", photoModel.getTakeTime());
        values.put("stitchStatus", photoModel.getStitchStatus());
		values.put("progress", photoModel.getProgress());
		values.put("progressMeasure", photoModel.getProgressMeasure()); 
        values.put("exif_lat", photoModel.getExifLat());
        values.put("exif_lon", photoModel.getExifLon());
        values.put("exif_brand", photoModel.getExifBrand());
        values.put("exif_model", photoModel.getExifModel());
        values.put("share_startx", photoModel.getStartX());
        values.put("share_offsetx", photoModel.getOffsetX());
        values.put("share_starty", photoModel.getStartY());
        values.put("share_offsety", photoModel.getOffsetY());
        // update returns the number of rows changed, so 0 means no row had this taskId yet.
        int dbCount = database.update("panoalbum", values, "(taskId=" + photoModel.getTaskId() + ")", null);  
        if(dbCount == 0)
        	database.insert("panoalbum", "taskId", values); 
    }
	
	/**
	 * Forces stitchStatus to 2 whatever the model holds. The share_* columns are not written, so a
	 * stored share position survives. When no row matches, nothing is inserted.
	 */
	public void updateTaskAsStitched(PhotoFileModel photoModel){
        ContentValues values = new ContentValues();
        values.put("taskId", photoModel.getTaskId());
        values.put("filePath", photoModel.getFilePath());
        values.put("takeTime", photoModel.getTakeTime());
        values.put("stitchStatus", 2);
		values.put("progress", photoModel.getProgress());
		values.put("progressMeasure", photoModel.getProgressMeasure()); 
        values.put("exif_lat", photoModel.getExifLat());
        values.put("exif_lon", photoModel.getExifLon());
        values.put("exif_brand", photoModel.getExifBrand());
        values.put("exif_model", photoModel.getExifModel());
        database.update("panoalbum", values, "(taskId=" + photoModel.getTaskId() + ")", null);  
    }

    /**
     * Removes the task from both joined tables. ReStitchInfo, PicPreviewInfo and TaskRecord rows
     * for the id are left in place.
     */
    public void deleteById(long id) {  
        Logger.e("deleteItem by Id: " + id);  
        database.delete("panoalbum", "(taskId=" + id + ")", null);
        database.delete("PanoPicInfo", "(picId=" + id + ")", null);
    }
    
    /**
     * Callers pass the plain path, the same form that save stores.
     */
    public void deleteByFilePath(String filePath){
    	Logger.e("deleteItem by filePath" );
    	// Only the panoalbum row goes. The PanoPicInfo row for the same task remains, and a stored
    	// path matches only on identical text.
    	database.delete("panoalbum", "(filePath=?)", new String[] { filePath });
    }
	
    public ArrayList<PhotoFileModel> loadAllTasks() {  
    	// Because taskId!=0 sits in the ON clause rather than in WHERE, album rows with taskId 0
    	// are still returned, with null POI columns. Album rows without a POI row appear too, and
    	// results are ordered newest takeTime first.
    	String sql = "select * from panoalbum as t1 left outer join PanoPicInfo as t2 on t1.taskId=t2.picId and t1.taskId!=0 ORDER BY takeTime DESC";
		Cursor photoCursor = database.rawQuery(sql, null); 
	    ArrayList<PhotoFileModel> allItem = new ArrayList<PhotoFileModel>();
        while (photoCursor.moveToNext()) { 
        	PhotoFileModel photoModel = new PhotoFileModel();
        	// With select *, columns from both tables share one cursor, and each is looked up by
        	// its distinct name.
        	long taskId = photoCursor.getLong(photoCursor.getColumnIndex("taskId"));
        	photoModel.setTaskId(taskId);  
	    	String path = photoCursor.getString(photoCursor.getColumnIndex("filePath"));
	    	photoModel.setFilePath(path);  
        	// takeTime is read as text and parsed, so it must hold a decimal long; Long.parseLong
        	// throws NumberFormatException on null or other text.
        	photoModel.setTakeTime(Long.parseLong(photoCursor.getString(photoCursor.getColumnIndex("takeTime"))));  
        	photoModel.setStitchStatus(photoCursor.getInt(photoCursor.getColumnIndex("stitchStatus")));  
        	photoModel.setProgress(photoCursor.getInt(photoCursor.getColumnIndex("progress")));  
        	photoModel.setProgressMeasure(photoCursor.getInt(photoCursor.getColumnIndex("progressMeasure")));  
        	double exifLat = photoCursor.getDouble(photoCursor.getColumnIndex("exif_lat"));  
        	double exifLng = photoCursor.getDouble(photoCursor.getColumnIndex("exif_lon"));  
        	photoModel.setExifLat(exifLat);
        	photoModel.setExifLon(exifLng);
        	photoModel.setExifBrand(photoCursor.getString(photoCursor.getColumnIndex("exif_brand")));
        	photoModel.setExifModel(photoCursor.getString(photoCursor.getColumnIndex("exif_model")));
        	photoModel.setStartX(photoCursor.getFloat(photoCursor.getColumnIndex("share_startx")));
        	photoModel.setOffsetX(photoCursor.getFloat(photoCursor.getColumnIndex("share_offsetx")));
        	photoModel.setStartY(photoCursor.getFloat(photoCursor.getColumnIndex("share_starty")));
        	photoModel.setOffsetY(photoCursor.getFloat(photoCursor.getColumnIndex("share_offsety")));
        	
        	String address = photoCursor.getString(photoCursor.getColumnIndex("poi_address"));
        	String name = photoCursor.getString(photoCursor.getColumnIndex("poi_name"));
        	String comment = photoCursor.getString(photoCursor.getColumnIndex("poi_comment"));
        	String jobId = photoCursor.getString(photoCursor.getColumnIndex("poi_job_id"));
        	double lat = photoCursor.getDouble(photoCursor.getColumnIndex("poi_lat"));
        	double lng = photoCursor.getDouble(photoCursor.getColumnIndex("poi_lng"));
        	int status = photoCursor.getInt(photoCursor.getColumnIndex("pic_status"));
        	
        	// Fills in the PoiInfo the model already holds rather than attaching a new one.
        	PoiInfo poiInfo = photoModel.getPoiInfo();
			poiInfo.setId(taskId);
			poiInfo.setName(name);
			poiInfo.setAddress(address);
			poiInfo.setComment(comment);
			poiInfo.setJobId(jobId);
			// When there is no joined POI row, the null picId is read by getLong as 0, which
			// triggers the fallback below.
			long picId = photoCursor.getLong(photoCursor.getColumnIndex("picId"));
			// no POI record: fall back to the EXIF location
			if(picId == 0){
				lat = exifLat;
				lng = exifLng;
			}
			// Both values must be positive to be applied. For example, lat 39.9 and lng 116.4 are
			// set, while a longitude of -73.9, or a missing value read as 0, leaves the PoiInfo
			// coordinates as they were.
			if(lat > 0 && lng > 0){
				poiInfo.setLat(lat);
				poiInfo.setLng(lng);
			}
			poiInfo.setStatus(status);
			
        	allItem.add(photoModel);
        }
        photoCursor.close(); 
	    return allItem;  
	}
	
	/**
	 * Reads panoalbum only, with no join, so the POI and share fields of each model keep their
	 * defaults. Rows come newest takeTime first.
	 */
	public ArrayList<PhotoFileModel> loadTasksByStitchStatus(int mStitchStatus) { 
		String whereArgs = "(stitchStatus=" + mStitchStatus + ")";
		String orderBy = "takeTime DESC";
    	Cursor photoCursor = database.query("panoalbum", null, whereArgs, null, null, null, orderBy);
	    ArrayList<PhotoFileModel> allItem = new ArrayList<PhotoFileModel>();
        while (photoCursor.moveToNext()) { 
        	PhotoFileModel photoModel = new PhotoFileModel();
	    	photoModel.setTaskId(photoCursor.getLong(photoCursor.getColumnIndex("taskId")));  
	    	photoModel.setFilePath(photoCursor.getString(photoCursor.getColumnIndex("filePath")));  
        	photoModel.setTakeTime(Long.parseLong(photoCursor.getString(photoCursor.getColumnIndex("takeTime"))));  
        	photoModel.setStitchStatus(photoCursor.getInt(photoCursor.getColumnIndex("stitchStatus")));  
        	photoModel.setProgress(photoCursor.getInt(photoCursor.getColumnIndex("progress")));  
        	photoModel.setProgressMeasure(photoCursor.getInt(photoCursor.getColumnIndex("progressMeasure")));  
        	photoModel.setExifLat(photoCursor.getDouble(photoCursor.getColumnIndex("exif_lat")));  
        	photoModel.setExifLon(photoCursor.getDouble(photoCursor.getColumnIndex("exif_lon")));  
        	photoModel.setExifBrand(photoCursor.getString(photoCursor.getColumnIndex("exif_brand")));
        	photoModel.setExifModel(photoCursor.getString(photoCursor.getColumnIndex("exif_model")));
        	allItem.add(photoModel);
        }
	    photoCursor.close(); 
	    return allItem;  
	}
	
	/**
	 * Does not delete anything: it looks up the tasks tagged with the job id and sets poi_job_id
	 * back to NULL on each of their PanoPicInfo rows.
	 */
	public void deleteTasksByJobId(String mJobid) {  
        ArrayList<PhotoFileModel> list = loadPicsByJobId(mJobid);
        int size = list.size();
        if(size > 0){
        	for(int i=0; i<size; i++){
        		clearJobId(list.get(i).getTaskId());
        	}
        }
    }
	
	/**
	 * Only the task id is filled in on each returned model. String.valueOf turns a null job id
	 * into the text "null", so the query then matches that literal.
	 */
	public ArrayList<PhotoFileModel> loadPicsByJobId(String mJobid) { 
		String whereArgs = "(poi_job_id=?)";
    	Cursor photoCursor = database.query("PanoPicInfo", null, whereArgs, new String[] { String.valueOf(mJobid) }, null, null, null);
	    ArrayList<PhotoFileModel> allItem = new ArrayList<PhotoFileModel>();
        while (photoCursor.moveToNext()) {
        	PhotoFileModel model = new PhotoFileModel();
        	model.setTaskId(photoCursor.getLong(photoCursor.getColumnIndex("picId")));  
        	allItem.add(model);
        }
	    photoCursor.close(); 
	    return allItem;  
	}
	
	/**
	 * Sets the column to SQL NULL, so getJobId returns null for this task afterwards.
	 */
	private void clearJobId(long taskId){
		String sqlStr = "update PanoPicInfo set poi_job_id=null where picId = " + taskId;
		database.execSQL(sqlStr);
	}
	
	/**
	 * Returns null when pid is null or empty, when no row matches, or when the file at the stored
	 * filePath does not exist. If several rows match, only the first is used.
	 */
	public PhotoFileModel findTaskByPanoId(String pid){
		System.currentTimeMillis();
		PhotoFileModel photoModel = null;
		if(pid == null || pid.isEmpty())
			return photoModel;
		// Filtering on t2.pano_id in WHERE drops album rows that have no POI row, so the outer
		// join acts as an inner one here.
		String sql = "select * from panoalbum as t1 left outer join PanoPicInfo as t2 on t1.taskId=t2.picId where t2.pano_id=? and t1.taskId!=0"; 
		Cursor photoCursor = database.rawQuery(sql, new String[] { pid }); 
		if(photoCursor != null){
			int num = photoCursor.getCount();
			if(num != 0){
				photoCursor.moveToNext();
				String path = photoCursor.getString(photoCursor.getColumnIndex("filePath"));  
				if(path != null && !path.isEmpty()){
					File preview = new File(path);
					// A task is returned only if its preview file is still on disk; otherwise the
					// result stays null.
					if(preview.exists()){
						photoModel = new PhotoFileModel();
						long taskId = photoCursor.getLong(photoCursor.getColumnIndex("taskId"));
			        	photoModel.setTaskId(taskId);  
				    	photoModel.setFilePath(path);  
			        	photoModel.setTakeTime(Long.parseLong(photoCursor.getString(photoCursor.getColumnIndex("takeTime"))));  
			        	photoModel.setStitchStatus(photoCursor.getInt(photoCursor.getColumnIndex("stitchStatus")));  
			        	photoModel.setProgress(photoCursor.getInt(photoCursor.getColumnIndex("progress")));  
			        	photoModel.setProgressMeasure(photoCursor.getInt(photoCursor.getColumnIndex("progressMeasure")));  
			        	double exifLat = photoCursor.getDouble(photoCursor.getColumnIndex("exif_lat"));  
			        	double exifLng = photoCursor.getDouble(photoCursor.getColumnIndex("exif_lon"));  
			        	photoModel.setExifLat(exifLat);
			        	photoModel.setExifLon(exifLng);
			        	photoModel.setExifBrand(photoCursor.getString(photoCursor.getColumnIndex("exif_brand")));
			        	photoModel.setExifModel(photoCursor.getString(photoCursor.getColumnIndex("exif_model")));
			        	photoModel.setStartX(photoCursor.getFloat(photoCursor.getColumnIndex("share_startx")));
			        	photoModel.setOffsetX(photoCursor.getFloat(photoCursor.getColumnIndex("share_offsetx")));
			        	photoModel.setStartY(photoCursor.getFloat(photoCursor.getColumnIndex("share_starty")));
			        	photoModel.setOffsetY(photoCursor.getFloat(photoCursor.getColumnIndex("share_offsety")));
			        	
			        	String address = photoCursor.getString(photoCursor.getColumnIndex("poi_address"));
			        	String name = photoCursor.getString(photoCursor.getColumnIndex("poi_name"));
			        	String comment = photoCursor.getString(photoCursor.getColumnIndex("poi_comment"));
			        	String jobId = photoCursor.getString(photoCursor.getColumnIndex("poi_job_id"));
			        	double lat = photoCursor.getDouble(photoCursor.getColumnIndex("poi_lat"));
			        	double lng = photoCursor.getDouble(photoCursor.getColumnIndex("poi_lng"));
			        	int status = photoCursor.getInt(photoCursor.getColumnIndex("pic_status"));
			        	
			        	PoiInfo poiInfo = photoModel.getPoiInfo();
						poiInfo.setId(taskId);
						poiInfo.setName(name);
						poiInfo.setAddress(address);
						poiInfo.setComment(comment);
						poiInfo.setJobId(jobId);
						long picId = photoCursor.getLong(photoCursor.getColumnIndex("picId"));
						if(picId == 0){
							lat = exifLat;
							lng = exifLng;
						}
						if(lat >0 && lng >0){
							poiInfo.setLat(lat);
							poiInfo.setLng(lng);
						}
						poiInfo.setStatus(status);
					}
				}
			}
			photoCursor.close();
		}
		return photoModel;
	}
	
	/**
	 * Never returns null. With no matching row, or for taskId 0, it returns a fresh PhotoFileModel
	 * with default values; if several rows matched, the last one would win.
	 */
	public PhotoFileModel findTaskById(long taskId){
		String sql = "select * from panoalbum as t1 left outer join PanoPicInfo as t2 on t1.taskId=t2.picId where t1.taskId=" + taskId + " and t1.taskId!=0"; 
		Cursor photoCursor = database.rawQuery(sql, null); 
		PhotoFileModel photoModel = new PhotoFileModel();
		while (photoCursor.moveToNext()){
			photoModel.setTaskId(photoCursor.getLong(photoCursor.getColumnIndex("taskId")));  
	    	photoModel.setFilePath(photoCursor.getString(photoCursor.getColumnIndex("filePath")));  
        	photoModel.setTakeTime(Long.parseLong(photoCursor.getString(photoCursor.getColumnIndex("takeTime"))));  
        	photoModel.setStitchStatus(photoCursor.getInt(photoCursor.getColumnIndex("stitchStatus")));  
        	photoModel.setProgress(photoCursor.getInt(photoCursor.getColumnIndex("progress")));  
        	photoModel.setProgressMeasure(photoCursor.getInt(photoCursor.getColumnIndex("progressMeasure")));  
        	double exifLat = photoCursor.getDouble(photoCursor.getColumnIndex("exif_lat"));  
        	double exifLng = photoCursor.getDouble(photoCursor.getColumnIndex("exif_lon"));  
        	photoModel.setExifLat(exifLat);
        	photoModel.setExifLon(exifLng);
        	photoModel.setExifBrand(photoCursor.getString(photoCursor.getColumnIndex("exif_brand")));
        	photoModel.setExifModel(photoCursor.getString(photoCursor.getColumnIndex("exif_model")));
        	photoModel.setStartX(photoCursor.getFloat(photoCursor.getColumnIndex("share_startx")));
        	photoModel.setOffsetX(photoCursor.getFloat(photoCursor.getColumnIndex("share_offsetx")));
        	photoModel.setStartY(photoCursor.getFloat(photoCursor.getColumnIndex("share_starty")));
        	photoModel.setOffsetY(photoCursor.getFloat(photoCursor.getColumnIndex("share_offsety")));
        	
        	String address = photoCursor.getString(photoCursor.getColumnIndex("poi_address"));
        	String name = photoCursor.getString(photoCursor.getColumnIndex("poi_name"));
        	String comment = photoCursor.getString(photoCursor.getColumnIndex("poi_comment"));
        	String jobId = photoCursor.getString(photoCursor.getColumnIndex("poi_job_id"));
        	double lat = photoCursor.getDouble(photoCursor.getColumnIndex("poi_lat"));
        	double lng = photoCursor.getDouble(photoCursor.getColumnIndex("poi_lng"));
        	int status = photoCursor.getInt(photoCursor.getColumnIndex("pic_status"));
        	
        	PoiInfo poiInfo = photoModel.getPoiInfo();
			// The parameter is used, which equals the row's taskId because of the WHERE clause.
			poiInfo.setId(taskId);
			poiInfo.setName(name);
			poiInfo.setAddress(address);
			poiInfo.setComment(comment);
			poiInfo.setJobId(jobId);
			long picId = photoCursor.getLong(photoCursor.getColumnIndex("picId"));
			if(picId == 0){
				lat = exifLat;
				lng = exifLng;
			}
			if(lat >0 && lng >0){
				poiInfo.setLat(lat);
				poiInfo.setLng(lng);
			}
			poiInfo.setStatus(status);
		}
		photoCursor.close();
		return photoModel;
	}
	
	/**
	 * Returns "" when the task has no album row, and otherwise the stored column value, which can
	 * be null.
	 */
	public String getThumb(long taskID){
        String[] col = new String[1];
        col[0] = "thumb";
        String selection = "taskId=?";
        String[] arg = { Long.toString(taskID) };
         
        Cursor cursor = database.query("panoalbum", col, selection, arg, null, null, null, null);  
        if (cursor.getCount() == 0) {
        	cursor.close();
           return "";  
        }  
        cursor.moveToNext();
         
        String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
        cursor.close();
        return thumb;
    }
	
	/**
	 * Update only: if the task has no album row, the URL is silently dropped.
	 */
	public void setShareUrl(long taskID, String shareUrl){
        ContentValues value = new ContentValues();
        value.put("share_url", shareUrl);
        String selection = "taskId=?";
        String[] arg = { Long.toString(taskID) };
        database.update("panoalbum", value, selection, arg);
    }
	
	/**
	 * Returns "" when no album row exists, and otherwise the stored share_url, which can be null.
	 */
	public String getShareUrl(long taskID){
        String[] col = new String[1];
        col[0] = "share_url";
        String selection = "taskId=?";
        String[] arg = { Long.toString(taskID) };
         
        Cursor cursor = database.query("panoalbum", col, selection, arg, null, null, null, null);  
        if (cursor.getCount() == 0) {
        	cursor.close();
           return "";  
        }  
        cursor.moveToNext();
         
        String url = cursor.getString(cursor.getColumnIndex("share_url"));
        cursor.close();
        return url;
    }
	
	/**
	 * Expects the order startX, offsetX, startY, offsetY. An array of any length other than 4 is
	 * ignored without error.
	 */
	public void setSharePosition(long taskID, float[] pos){
		if(pos.length == 4){
	        ContentValues value = new ContentValues();
	        value.put("share_startx", pos[0]);
	        value.put("share_offsetx", pos[1]);
	        value.put("share_starty", pos[2]);
	        value.put("share_offsety", pos[3]);
	        
	        String selection = "taskId=?";
	        String[] arg = { Long.toString(taskID) };
	        database.update("panoalbum", value, selection, arg);
	    }
	}
	
	/**
	 * Creates or rewrites the POI row keyed by info.getId(). Status, job id, pano id and the
	 * failed-tip flag are not included, so an existing row keeps them and a new row gets the table
	 * defaults.
	 */
	public void savePoiInfo(PoiInfo info){
		if(info == null)
			return;
		ContentValues values = new ContentValues();
        long taskId = info.getId();
		values.put("picId", taskId);
        values.put("poi_comment", info.getComment());
        values.put("poi_name", info.getName());
        values.put("poi_address", info.getAddress());
        values.put("poi_lat", info.getLat());
        values.put("poi_lng", info.getLng());
        
        String selection = "picId=?";
        String[] arg = { Long.toString(taskId) };
        int dbCount = database.update("PanoPicInfo", values, selection, arg);  
        if(dbCount == 0)
        	database.insert("PanoPicInfo", "picId", values); 
	}
	
	/**
	 * Null or empty job ids are ignored. This is an update only, so a task without a PanoPicInfo
	 * row keeps no job id.
	 */
	public void setJobId(long tasdId, String jobId){
		if(jobId == null || jobId.isEmpty())
			return;
		ContentValues values = new ContentValues();
		values.put("poi_job_id", jobId);
        String selection = "picId=?";
        String[] arg = { Long.toString(tasdId) };
        database.update("PanoPicInfo", values, selection, arg);  
	}
	
	/**
	 * Returns null both when no PanoPicInfo row exists and when the column is NULL, for example
	 * after clearJobId.
	 */
	public String getJobId(long taskId){
		String jobId = null;
        String[] col = new String[1];
        col[0] = "poi_job_id";
        String selection = "picId=?";
        String[] arg = { Long.toString(taskId) };
         
        Cursor cursor = database.query("PanoPicInfo", col, selection, arg, null, null, null, null);  
        if (cursor.getCount() == 0) {
           cursor.close();
        }
        else{
	        cursor.moveToNext(); 
	        jobId = cursor.getString(cursor.getColumnIndex(col[0]));
	        cursor.close();
	    }
        return jobId;
	}
	
	/**
	 * Update only. loadUnprocessedByJobId skips rows whose status is -2.
	 */
	public void setPicStatus(long tasdId, int status){
		ContentValues values = new ContentValues();
		values.put("pic_status", status);
        String selection = "picId=?";
        String[] arg = { Long.toString(tasdId) };
        database.update("PanoPicInfo", values, selection, arg);  
	}
	
	/**
	 * True only when the stored value is exactly 1; a missing row or any other value gives false.
	 */
	public boolean isFailedTipShown(long taskId){
		boolean hasShow = false;
        String[] col = new String[1];
        col[0] = "pic_failed_tip_show";
        String selection = "picId=?";
        String[] arg = { Long.toString(taskId) };
         
        Cursor cursor = database.query("PanoPicInfo", col, selection, arg, null, null, null, null);  
        if (cursor.getCount() == 0) {
           cursor.close();
        }
        else{
	        cursor.moveToNext(); 
	        int hasShown = cursor.getInt(cursor.getColumnIndex(col[0]));
	        if(hasShown == 1)
	        	hasShow = true;
	        cursor.close();
        }
        return hasShow;
	}
	
	/**
	 * Sets the flag that isFailedTipShown checks. saveTask puts it back to 0.
	 */
	public void markFailedTipShown(long tasdId){
		ContentValues values = new ContentValues();
		values.put("pic_failed_tip_show", 1);
        String selection = "picId=?";
        String[] arg = { Long.toString(tasdId) };
        database.update("PanoPicInfo", values, selection, arg);  
	}
	
	/**
	 * Update only: nothing is stored for a task without a PanoPicInfo row.
	 */
	public void setPicUserId(long tasdId, String uid){
		ContentValues values = new ContentValues();
		values.put("pic_user_id", uid);
        String selection = "picId=?";
        String[] arg = { Long.toString(tasdId) };
        database.update("PanoPicInfo", values, selection, arg);  
	}
	
	/**
	 * Update only, like setPicUserId. The value is read back by getPicInnerId.
	 */
	public void setPicInnerId(long tasdId, String uid){
		ContentValues values = new ContentValues();
		values.put("pic_inner_id", uid);
        String selection = "picId=?";
        String[] arg = { Long.toString(tasdId) };
        database.update("PanoPicInfo", values, selection, arg);  
	}
	
	/**
	 * Returns null when no row exists or the column is NULL.
	 */
	public String getPicInnerId(long taskId){
		String id = null;
        String[] col = new String[1];
        col[0] = "pic_inner_id";
        String selection = "picId=?";
        String[] arg = { Long.toString(taskId) };
         
        Cursor cursor = database.query("PanoPicInfo", col, selection, arg, null, null, null, null);  
        if (cursor.getCount() == 0) {
           cursor.close();
        }
        else{
	        cursor.moveToNext(); 
	        id = cursor.getString(cursor.getColumnIndex(col[0]));
	        cursor.close();
	    }
        return id;
	}
	
	/**
	 * Returns four zeros when the task has no album row. Values are read by column name, so the
	 * result follows setSharePosition's order: startX, offsetX, startY, offsetY, whatever the
	 * order of col.
	 */
	public float[] getSharePosition(long taskID){
		float[] result = new float[4];
		String[] col = new String[4];
		col[0] = "share_startx";
		col[1] = "share_starty";
		col[2] = "share_offsetx";
		col[3] = "share_offsety";
        String selection = "taskId=?";
        String[] arg = { Long.toString(taskID) };
         
        Cursor cursor = database.query("panoalbum", col, selection, arg, null, null, null, null);  
        if (cursor.getCount() == 0) {
           cursor.close();
        }
        else{
	        cursor.moveToNext();
	        result[0] = cursor.getFloat(cursor.getColumnIndex("share_startx"));
	        result[1] = cursor.getFloat(cursor.getColumnIndex("share_offsetx"));
	        result[2] = cursor.getFloat(cursor.getColumnIndex("share_starty"));
	        result[3] = cursor.getFloat(cursor.getColumnIndex("share_offsety"));
	        cursor.close();
        }
        return result;
	}
	
	/**
	 * Update only. findTaskByPanoId later searches by this value.
	 */
	public void setPanoId(long taskID, String panoID){
        ContentValues value = new ContentValues();
        value.put("pano_id", panoID);
        String selection = "picId=?";
        String[] arg = { Long.toString(taskID) };
        database.update("PanoPicInfo", value, selection, arg);
    }
	
	/**
	 * Returns "" when there is no PanoPicInfo row, and otherwise the stored pano_id, which can be
	 * null.
	 */
	public String getPanoId(long taskID){
        String[] col = new String[1];
        col[0] = "pano_id";
        String selection = "picId=?";
        String[] arg = { Long.toString(taskID) };
         
        Cursor cursor = database.query("PanoPicInfo", col, selection, arg, null, null, null, null);  
        if (cursor.getCount() == 0) {
        	cursor.close();
           return "";  
        }  
        cursor.moveToNext();
         
        String pid = cursor.getString(cursor.getColumnIndex("pano_id"));
        cursor.close();
        return pid;
    }
	
	/**
	 * LIMIT is appended to the ORDER BY text. Because saveSearchPoi stores the save time in
	 * milliseconds as the id, this returns the 20 most recently saved entries, newest first. Each
	 * one is flagged tip-shown.
	 */
	public ArrayList<PoiInfo> loadRecentPoiHistory() {  
		String orderBy = helper.poiHistoryId + " DESC LIMIT 20";
		Cursor photoCursor = database.query("SearchPoiHistory", null, null, null, null, null, orderBy);
	    ArrayList<PoiInfo> allItem = new ArrayList<PoiInfo>();
        while (photoCursor.moveToNext()) { 
        	PoiInfo model = new PoiInfo();
        	model.setTipShown(true);
			model.setId(photoCursor.getLong(photoCursor.getColumnIndex(helper.poiHistoryId))); 
			model.setName(photoCursor.getString(photoCursor.getColumnIndex(helper.poiHistoryName)));
			model.setCity(photoCursor.getString(photoCursor.getColumnIndex(helper.poiHistoryCity)));
			model.setAddress(photoCursor.getString(photoCursor.getColumnIndex(helper.poiHistoryAddress)));
			model.setLng(photoCursor.getDouble(photoCursor.getColumnIndex(helper.poiHistoryLng)));
			model.setLat(photoCursor.getDouble(photoCursor.getColumnIndex(helper.poiHistoryLat)));
        	allItem.add(model);
        }
	    photoCursor.close(); 
	    return allItem;  
	}
	
	/**
	 * Skips an entry unless name, address and city are all non-empty. The name, address and city
	 * together identify a history entry, so repeating a search updates the existing row instead of
	 * adding another.
	 */
	public void saveSearchPoi(PoiInfo info){
		if(info == null)
			return;
		String name = info.getName();
		String address = info.getAddress();
		String city = info.getCity();
		if(name == null || name.isEmpty() ||
			(address == null || address.isEmpty()) ||
			(city == null || city.isEmpty()))
			return;
		
		ContentValues values = new ContentValues();
		// The id is refreshed even on update. For example, searching the same place again replaces
		// its id with a later timestamp, which moves it to the top of loadRecentPoiHistory.
		values.put(helper.poiHistoryId, System.currentTimeMillis());
        values.put(helper.poiHistoryName, name);
        values.put(helper.poiHistoryAddress, address);
        values.put(helper.poiHistoryCity, info.getCity());
        values.put(helper.poiHistoryLng, info.getLng());
        values.put(helper.poiHistoryLat, info.getLat());
        
        StringBuilder selection = new StringBuilder();
        selection.append("(");
        selection.append(helper.poiHistoryName);
        selection.append("=? and ");
        
        selection.append(helper.poiHistoryAddress);
        selection.append("=? and ");
        
        selection.append(helper.poiHistoryCity);
        selection.append("=?)");
        String[] args = { name, address, city };
        
        boolean hasRecord = false;
        Cursor cursor = database.query("SearchPoiHistory", null,selection.toString(), args, null, null, null);  
        if(cursor != null){
        	hasRecord = (cursor.getCount() == 0) ? false : true;
	        cursor.close();
	    }
        // Updates when the name, address and city already exist, and otherwise inserts a new row.
        if(hasRecord)
        	database.update("SearchPoiHistory", values, selection.toString(), args);
        else
        	database.insert("SearchPoiHistory", helper.poiHistoryId, values); 
	}
	
	/**
	 * Empties the whole search history table.
	 */
	public void clearPoiHistory(){
		database.delete("SearchPoiHistory", null, null);
	}
	
	/**
	 * Selects tasks with stitchStatus 0 whose pic_status is not -2. The WHERE on t2.pic_status
	 * also drops album rows with no POI row, since NULL != -2 is not true. Tasks whose file is
	 * missing, or whose stored job id equals jobId, are skipped; results are newest first.
	 */
	public List<PhotoFileModel> loadUnprocessedByJobId(String jobId){
		String sql = "select * from panoalbum as t1 left outer join PanoPicInfo as t2 on t1.taskId=t2.picId and t1.taskId!=0 where t2.pic_status!=-2 and t1.stitchStatus=0 ORDER BY takeTime DESC";
		Cursor photoCursor = database.rawQuery(sql, null); 
		List<PhotoFileModel> lst = new ArrayList<PhotoFileModel>();
		if(photoCursor != null){
			while (photoCursor.moveToNext()) {
				PhotoFileModel photoModel = new PhotoFileModel();
	        	long taskId = photoCursor.getLong(photoCursor.getColumnIndex("taskId"));
	        	photoModel.setTaskId(taskId);  
	        	String path = photoCursor.getString(photoCursor.getColumnIndex("filePath"));  
	        	if(path != null && !path.isEmpty()){
	        		File file = new File(path);
	        		boolean exist = file.exists();
	        		if(exist){
	        			// A null stored job id never equals jobId, so untagged tasks are always
	        			// kept.
	        			String id = photoCursor.getString(photoCursor.getColumnIndex("poi_job_id"));
	        			boolean same = false;
	        			if(id != null){
	        				same = id.equals(jobId);
	        			}
	        			// skip pictures already assigned to this job
	        			if(!same){
				        	photoModel.setFilePath(path);  
				        	photoModel.setTakeTime(Long.parseLong(photoCursor.getString(photoCursor.getColumnIndex("takeTime"))));  
				        	photoModel.setStitchStatus(photoCursor.getInt(photoCursor.getColumnIndex("stitchStatus")));  
				        	photoModel.setProgress(photoCursor.getInt(photoCursor.getColumnIndex("progress")));  
				        	photoModel.setProgressMeasure(photoCursor.getInt(photoCursor.getColumnIndex("progressMeasure")));  
				        	double exifLat = photoCursor.getDouble(photoCursor.getColumnIndex("exif_lat"));  
				        	double exifLng = photoCursor.getDouble(photoCursor.getColumnIndex("exif_lon"));  
				        	photoModel.setExifLat(exifLat);
				        	photoModel.setExifLon(exifLng);
				        	photoModel.setExifBrand(photoCursor.getString(photoCursor.getColumnIndex("exif_brand")));
				        	photoModel.setExifModel(photoCursor.getString(photoCursor.getColumnIndex("exif_model")));
				        	photoModel.setStartX(photoCursor.getFloat(photoCursor.getColumnIndex("share_startx")));
				        	photoModel.setOffsetX(photoCursor.getFloat(photoCursor.getColumnIndex("share_offsetx")));
				        	photoModel.setStartY(photoCursor.getFloat(photoCursor.getColumnIndex("share_starty")));
				        	photoModel.setOffsetY(photoCursor.getFloat(photoCursor.getColumnIndex("share_offsety")));
				        	
				        	String address = photoCursor.getString(photoCursor.getColumnIndex("poi_address"));
				        	String name = photoCursor.getString(photoCursor.getColumnIndex("poi_name"));
				        	String comment = photoCursor.getString(photoCursor.getColumnIndex("poi_comment"));
				        	double lat = photoCursor.getDouble(photoCursor.getColumnIndex("poi_lat"));
				        	double lng = photoCursor.getDouble(photoCursor.getColumnIndex("poi_lng"));
				        	int status = photoCursor.getInt(photoCursor.getColumnIndex("pic_status"));
				        	
				        	PoiInfo poiInfo = photoModel.getPoiInfo();
							poiInfo.setId(taskId);
							poiInfo.setName(name);
							poiInfo.setAddress(address);
							poiInfo.setComment(comment);
							// Stamps the requested jobId on each returned PoiInfo rather than the
							// stored one.
							poiInfo.setJobId(jobId);
							long picId = photoCursor.getLong(photoCursor.getColumnIndex("picId"));
							if(picId == 0){
								lat = exifLat;
								lng = exifLng;
							}
							if(lat >0 && lng >0){
								poiInfo.setLat(lat);
								poiInfo.setLng(lng);
							}
							poiInfo.setStatus(status);
							lst.add(photoModel);
	        			}
	        		}
	        	}
			}
			photoCursor.close();
		}
		return lst;
	}
	
	/**
	 * A null comment is ignored, so a stored comment cannot be cleared through this method.
	 */
	public void setPoiComment(long id, String comment){
		if(comment != null){
			ContentValues values = new ContentValues();
			values.put("poi_comment", comment);
			String selection = "picId=?";
	        String[] arg = { Long.toString(id) };
	        database.update("PanoPicInfo", values, selection, arg);  
	    }
	}
	
	/**
	 * Delete-then-insert keeps one row per task. The heading written is always 180, whatever the
	 * caller knows.
	 */
	public void savePreviewHeading(long taskId){
		database.delete("PicPreviewInfo", "(" + helper.previewTaskId + "=" + taskId + ")", null);
		ContentValues values = new ContentValues();
        values.put(helper.previewTaskId, taskId);
        values.put(helper.previewHeading, 180);
        database.insert("PicPreviewInfo", helper.previewTaskId, values); 
	}
	
	/**
	 * Returns 0 when the task has no preview row.
	 */
	public int getPreviewHeading(long taskId){
		String whereArgs = "(" + helper.previewTaskId + "=" + taskId + ")";
		Cursor cursor = database.query("PicPreviewInfo", null, whereArgs, null, null, null, null);
		int heading = 0;
		if(cursor != null){
			int num = cursor.getCount();
			if(num != 0){
				cursor.moveToNext();
				heading = cursor.getInt(cursor.getColumnIndex(helper.previewHeading));
			}
			cursor.close();
		}
		return heading;
	}
	
	/**
	 * Adds rows from ReStitchInfo to the caller's list, one ReStitchTask per taskId, with pictures
	 * appended in ascending index order. A task is flagged when its album row is gone but its POI
	 * row remains, or when any picture file is missing. Flagged tasks are removed from the list,
	 * and their ReStitchInfo rows are deleted after the scan.
	 */
	public void loadReStitchTaskList(List<ReStitchTask> lst){
		if(lst == null){
			return;
		}
		String sql = "select * from ReStitchInfo ORDER BY " + helper.reStitchPicIndex + " asc";
		Cursor photoCursor = database.rawQuery(sql, null); 
		List<Long> lstErrorId = new ArrayList<Long>();
		if(photoCursor != null){
			while (photoCursor.moveToNext()) {
				long taskId = photoCursor.getLong(photoCursor.getColumnIndex(helper.reStitchTaskId));
				// Flags a task only when the album row is gone but the POI row is left; a task
				// missing from both tables is still loaded.
				if(!hasAlbumTask(taskId) && hasPicInfo(taskId))
					lstErrorId.add(taskId);
	        	// Once a task is flagged, its remaining picture rows are skipped.
	        	if(lstErrorId.contains(taskId))
	        		continue;
	        	String path = photoCursor.getString(photoCursor.getColumnIndex(helper.reStitchPicPath));
	        	// A single missing picture invalidates the whole task, including any PicInfo
	        	// entries already collected for it in the list.
	        	if(!(new File(path)).exists()){
	        		Logger.e("DatabaseManager.loadReStitchTaskList: " + taskId + "文件缺失");
	        		lstErrorId.add(taskId);
	        		//需要再重新拼接中去掉
	        		for(int i=0; i<lst.size(); i++){
	        			// Takes out the task entry that earlier rows may already have added, so a
	        			// partially loaded task is not returned.
	        			if(lst.get(i).getTaskId() == taskId){
	        				lst.remove(i);
	        				break;
	        			}
	        		}
	        		continue;
	        	}
	        	int index = photoCursor.getInt(photoCursor.getColumnIndex(helper.reStitchPicIndex));
	        	String matrix = photoCursor.getString(photoCursor.getColumnIndex(helper.reStitchPicMatrix));
	        	// Turns the stored matrix text, written by ReStitchTask.joinValues in
	        	// saveReStitchPic, back into floats.
	        	float[] ary = ReStitchTask.splitValues(matrix);
	        	float gyroVal = photoCursor.getFloat(photoCursor.getColumnIndex(helper.reStitchPicGyroVal));
		        PicInfo picInfo = new PicInfo();
		        picInfo.setPath(path);
		        picInfo.setValues(ary);
		        picInfo.setGyro(gyroVal);
		        picInfo.setIndex(index);
		        ReStitchTask taskInfo = null;
		        // Together, both branches reuse an existing entry for this taskId or create one.
		        // The final stitch path is taken from the first row seen for the task.
		        if(lst.size() != 0){
			        for(int i=0; i<lst.size(); i++){
		        		ReStitchTask temp = lst.get(i);
		        		if(temp.getTaskId() == taskId){
		        			taskInfo = temp;
		        			break;
		        		}
		        	}
		        	
			        if(taskInfo == null){
			        	taskInfo = new ReStitchTask();
				        taskInfo.setTaskId(taskId);
				        String stitchPath = photoCursor.getString(photoCursor.getColumnIndex(helper.reStitchFinalPath));
				        taskInfo.setStitchPath(stitchPath);
				        lst.add(taskInfo);
			        }
			    }
		        else{
		        	taskInfo = new ReStitchTask();
			        taskInfo.setTaskId(taskId);
			        String stitchPath = photoCursor.getString(photoCursor.getColumnIndex(helper.reStitchFinalPath));
			        taskInfo.setStitchPath(stitchPath);
			        lst.add(taskInfo);
		        }
		        // Rows are sorted by picture index, so each task's PicInfo list is built in
		        // ascending index order.
		        taskInfo.getPicInfos().add(picInfo);
			}
			photoCursor.close();
		}
		// Deletion waits until the cursor is closed, so the rows being read are not removed during
		// the scan.
		for(int i=0; i<lstErrorId.size(); i++)
    		deleteReStitch(lstErrorId.get(i));
	}
	
	/**
	 * Inserts one row per picture without checking for duplicates, so saving the same picture
	 * twice stores it twice. Nothing is written when info is null or joinValues returns null.
	 */
	public void saveReStitchPic(long taskid, String finalPath, PicInfo info){
		if(info == null)
			return;
		String matrix = ReStitchTask.joinValues(info.getValues());
		if(matrix == null){
			return;
		}
		ContentValues values = new ContentValues();
		values.put(helper.reStitchTaskId, taskid);
        values.put(helper.reStitchPicPath, info.getPath());
        values.put(helper.reStitchFinalPath, finalPath);
        values.put(helper.reStitchPicIndex, info.getIndex());
        values.put(helper.reStitchPicMatrix, matrix);
        values.put(helper.reStitchPicGyroVal, info.getGyro());
        database.insert("ReStitchInfo", helper.reStitchTaskId, values); 
	}
	
	/**
	 * Deletes every picture row of the task.
	 */
	public void deleteReStitch(long id){
		database.delete("ReStitchInfo", "(" + helper.reStitchTaskId + "=" + id + ")", null);
	}
	
	/**
	 * Returns the path of the lowest-index picture for the task, or null when the task has no
	 * rows.
	 */
	public String getReStitchPath(long id){
		String path = null;
		String whereArgs = "(" + helper.reStitchTaskId + "=" + id + ")";
		String orderBy = helper.reStitchPicIndex + " asc";
		Cursor cursor = database.query("ReStitchInfo", null, whereArgs, null, null, null, orderBy);
		if(cursor != null){
			int num = cursor.getCount();
			if(num != 0){
				cursor.moveToNext();
				path = cursor.getString(cursor.getColumnIndex(helper.reStitchPicPath));
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Notes that the task was viewed now; one row a task.
	 */
	public void updateTaskRecord(String jobId){
		// Deleting first keeps one row per job id; the time stored is the current moment in
		// milliseconds.
		database.delete("TaskRecord", helper.taskRecordJobId + "=?", new String[] { jobId });
		ContentValues values = new ContentValues();
		values.put(helper.taskRecordJobId, jobId);
		values.put(helper.taskRecordTime, System.currentTimeMillis());
		database.insert("TaskRecord", helper.taskRecordJobId, values);
	}
}
