/*
 * Holds one task's listing data in mutable fields. The taken flag is backed by the TakeState enum,
 * and completion is derived from the numeric state code.
 */
package com.baidu.panocam.app.activity.task.model;

public class TaskInfo  {

	/**
	 * It has only two values, so isTaken and setTaken map it one-to-one to a boolean.
	 */
	public enum TakeState{None,Taked}
	private String name=null;
	private int reward=0;
	private int maxCount=0;
	private int minCount=0;
	private int type=0;
	private int distance=0;
	private String taskId=null;
	private int level=0;
	private int state=0;
	/**
	 * Defaults to None, so a new TaskInfo reports isTaken() as false until setTaken(true) is
	 * called.
	 */
	private TakeState takeState=TakeState.None;


	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public void setMaxCount(int max) {
		this.maxCount = max;
	}
	public void setMinCount(int min) {
		this.minCount = min;
	}
	public int getMaxCount() {
		return maxCount;
	}

	public int getMinCount() {
		return minCount;
	}
	public int getReward() {
		return reward;
	}

	public void setReward(int reward) {
		this.reward = reward;
	}
	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getDistance() {
		return distance;
	}

	public void setTaskId(String id) {
		this.taskId = id;
	}

	public String getTaskId() {
		return taskId;
	}

	public int getState() {
		return state;
	}
	
	public void setState(int mState){
		this.state=mState;
	}

	public boolean isTaken(){
		if(takeState== TakeState.Taked){
			return true;
		}else{
			return false;
		}
	}
	public void setTaken(boolean taken){
		if(taken){
			takeState= TakeState.Taked;
		}else{
			takeState= TakeState.None;
		}
		
	}
	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
	
	/**
	 * True only for state codes 2, 3 and 8; any other code, including the default 0, counts as
	 * unfinished.
	 */
	public boolean isFinished(){
		return state == 2 ||state == 3 ||state == 8;
	}
}
