/*
 * Data holder for one featured list entry: name, picture count, thumbnail URL, job id and owner
 * uid; only the uid is read back, when an item is tapped.
 */
package com.baidu.panocam.app.activity.find;

public class FindJob
{
	private String name = null;
	private int picNum = 0;
	private String picUrl = null;
	private String jobId = null;
	private String uid = null;

	public void setName(String rawTitle)
	{
		name = rawTitle;
	}

	public void setPicNum(int pnum)
	{
		picNum = pnum;
	}

	public void setPicUrl(String url)
	{
		picUrl = url;
	}

	public void setJobId(String id)
	{
		jobId = id;
	}

	public String getUid()
	{
		return uid;
	}

	public void setUid(String id)
	{
		uid = id;
	}

}
