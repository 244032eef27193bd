/*
 * Holds one photo's task, file, stitching progress, EXIF, on-screen position, rotation and
 * location data, and carries it between Android components as a Parcelable. The Parcel constructor
 * and writeToParcel must handle the fields in exactly the same order, and CREATOR hands incoming
 * parcels to that constructor. Equality and hashing both go by taskId alone, so two records with
 * the same task id count as equal whatever their other fields hold.
 */
package com.baidu.panocam.app.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.panocam.app.activity.poi.model.PoiInfo;

public class PhotoFileModel implements Parcelable{
  private long taskId;

  private String filePath;

  private long takeTime;
  private int stitchStatus ;
  private int progress ;
  private int progressMeasure ;
  private double  exifLat ;
  private double exifLon ;
  private String  exifBrand ;
  private String   exifModel ;
  /**
   * Kept as an int (1 or 0) rather than a boolean so it goes to the Parcel with writeInt;
   * isSelected and setSelected convert to and from boolean.
   */
  private int  selected = 0;;
  private float startX = 0.0F;
  private float startY = 0.0F;
  private float offsetX = 0.0F;
  private float offsetY = 0.0F;
  private String address = null;
  /**
   * Starts as a fresh PoiInfo, so getPoiInfo on a newly built instance is non-null; after
   * unparceling it holds whatever readParcelable returned.
   */
  private PoiInfo poiInfo = new PoiInfo();
  private int rotation ;



    public PhotoFileModel() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, including poiInfo before
     * address. Adding or reordering a field must change both methods, or every later value is read
     * from the wrong bytes.
     */
    protected PhotoFileModel(Parcel in) {
        taskId = in.readLong();
        filePath = in.readString();
        takeTime = in.readLong();
        stitchStatus = in.readInt();
        progress = in.readInt();
        progressMeasure = in.readInt();
        exifLat = in.readDouble();
        exifLon = in.readDouble();
        exifBrand = in.readString();
        exifModel = in.readString();
        startX = in.readFloat();
        startY = in.readFloat();
        offsetX = in.readFloat();
        offsetY = in.readFloat();
        poiInfo = in.readParcelable(PoiInfo.class.getClassLoader());
        address = in.readString();
        rotation = in.readInt();
        selected  = in.readInt();
    }

    public String getAddress(){
      return address;
    }

    public void setAddress(String address){
      this.address = address;
    }

    /**
     * Static, so it tests the values passed in, not this object's offsets; true only when both are
     * strictly positive, e.g. (3.0, 0.0) gives false because zero fails the > test.
     */
    public static boolean isOffsetPositive(float offsetX, float offsetY){
        return ((offsetX > 0) && (offsetY > 0));
    }

    public PoiInfo getPoiInfo() {
     return poiInfo;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long task_id) {
        this.taskId = task_id;
    }

    public String getFilePath() {
        return filePath;
    }

    public  void setFilePath(String file_path) {
        this.filePath = file_path;
    }

    public long getTakeTime() {
        return takeTime;
    }

    public void setTakeTime(long take_time) {
        this.takeTime = take_time;
    }

    public int getStitchStatus() {
        return stitchStatus;
    }

    public void setStitchStatus(int stitch_status) {
        this.stitchStatus = stitch_status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgressMeasure() {
        return progressMeasure;
    }

    public void setProgressMeasure(int progress_measure) {
        this.progressMeasure = progress_measure;
    }

    public double getExifLat() {
        return exifLat;
    }

    public void setExifLat(double exif_lat) {
        this.exifLat = exif_lat;
    }

    public double getExifLon() {
        return exifLon;
    }

    public void setExifLon(double exif_lon) {
        this.exifLon = exif_lon;
    }

    public String getExifBrand() {
        return exifBrand;
    }

    public void setExifBrand(String exif_brand) {
        this.exifBrand = exif_brand;
    }

    public String getExifModel() {
        return exifModel;
    }

    public void setExifModel(String exif_model) {
        this.exifModel = exif_model;
    }

    public void setStartX(float startX){
        this.startX = startX;
    }

    public void setStartY(float startY){
        this.startY = startY;
    }

    public void setOffsetX(float offsetX){
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY){
        this.offsetY = offsetY;
    }

    public float getStartX() {
        return startX;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getStartY() {
        return startY;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean isSelected() {
            // Any stored value other than 1 reads as not selected; setSelected only ever stores 1
            // or 0.
            return selected == 1;
        }

    public void setSelected(boolean selected) {
            this.selected = selected ? 1 : 0;
        }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format the Parcel constructor expects; flags are passed on to
        // the nested PoiInfo.
        dest.writeLong(taskId);
        dest.writeString(filePath);
        dest.writeLong(takeTime);
        dest.writeInt(stitchStatus);
        dest.writeInt(progress);
        dest.writeInt(progressMeasure);
        dest.writeDouble(exifLat);
        dest.writeDouble(exifLon);
        dest.writeString(exifBrand);
        dest.writeString(exifModel);
        dest.writeFloat(startX);
        dest.writeFloat(startY);
        dest.writeFloat(offsetX);
        dest.writeFloat(offsetY);
        dest.writeParcelable(poiInfo,flags);
        dest.writeString(address);
        dest.writeInt(rotation);
        dest.writeInt(selected);
    }

    /**
     * The Parcelable mechanism looks up this static CREATOR to rebuild instances; createFromParcel
     * delegates to the Parcel constructor, and newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<PhotoFileModel> CREATOR = new Creator<PhotoFileModel>() {
        @Override
        public PhotoFileModel createFromParcel(Parcel source) {
            return new PhotoFileModel(source);
        }

        @Override
        public PhotoFileModel[] newArray(int size) {
            return new PhotoFileModel[size];
        }
    };

    /**
     * Compares task ids only, so records with equal taskId are equal even when their paths or
     * progress differ.
     */
    public boolean  equals(Object obj){
      if( ((PhotoFileModel) obj).getTaskId() == this.taskId )
        return true;
       return false;
     }

    @Override
    public int hashCode() {
        // Folds the 64-bit taskId into an int the way Long.hashCode does, keeping it consistent
        // with equals; e.g. taskId 0x100000002 gives 0x100000002 ^ 0x1 = 0x100000003, truncated to
        // 3.
        return (int) (taskId ^ (taskId >>> 32));
    }


}
