/*
 * Carries a task's name, id, photo-count bounds and address between Android components as a
 * Parcelable. The private Parcel constructor reads the fields in the same order that writeToParcel
 * writes them.
 */
package com.baidu.panocam.app.activity.task.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TaskDto implements Parcelable{

	public static final Parcelable.Creator<TaskDto> CREATOR=new Parcelable.Creator<TaskDto>() {

		@Override
		public TaskDto createFromParcel(Parcel source) {
			return new TaskDto(source);
		}

		@Override
		public TaskDto[] newArray(int size) {
			return new TaskDto[size];
		}
	};
	private String name=null;
	private String taskId=null;
	private int maxCount=0;
	private int minCount=0;
	private String address = null;

	public TaskDto(){}
	
	/**
	 * The order must mirror writeToParcel exactly. minCount is read before maxCount, so swapping
	 * either side would exchange the two bounds without any error.
	 */
	private TaskDto(Parcel in){
		name=in.readString();
		taskId=in.readString();
		minCount=in.readInt();
		maxCount=in.readInt();
		address = in.readString();
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setTaskId(String id) {
		this.taskId = id;
	}
	public String getTaskId() {
		return taskId;
	}
	public void setMaxCount(int max) {
		this.maxCount = max;
	}
	public void setMinCount(int min) {
		this.minCount = min;
	}
	public int getMaxCount(){
		return maxCount;
	}
	public int getMinCount(){
		return minCount;
	}
	public String getAddress() {
		return address;
	}

	public void setAddress(String mAddress) {
		this.address = mAddress;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(name);
		parcel.writeString(taskId);
		parcel.writeInt(minCount);
		parcel.writeInt(maxCount);
		parcel.writeString(address);
	}
}
