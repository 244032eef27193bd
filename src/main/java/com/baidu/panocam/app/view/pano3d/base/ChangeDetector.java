/*
 * update returns true on its first call and afterwards only when the value differs from the one
 * passed last time; the stored value is replaced on every call under a lock on the array.
 */
package com.baidu.panocam.app.view.pano3d.base;

/**
 * 数据改变检测器， 可判断是否初始化或值是否改变
 *
 */
public class ChangeDetector 
{
	private boolean initialized = false;
	private boolean[] last = new boolean[]{ false };
	
	public boolean update(boolean b) 
	{
		boolean result = false;
		
		synchronized (last) 
		{
			if ( initialized )
			{
				if ( last[0] == b )
				{	
					result = false;
				}
				else 
				{	
					result = true; 
				}
			}
			else 
			{
				initialized = true;
				result = true;
			}
			
			last[0] = b;
			
			return result;
		}		
	}
}
