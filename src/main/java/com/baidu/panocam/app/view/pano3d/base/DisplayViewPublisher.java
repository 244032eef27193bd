/*
 * Posts a TextInfo tagged "DisplayViewListener" on the default EventBus, with size 0 meaning shown
 * and 1 meaning hidden, so subscribers tell the two apart by size.
 */
package com.baidu.panocam.app.view.pano3d.base;

import de.greenrobot.event.EventBus;

import com.baidu.panocam.app.event.TextInfo;

public class DisplayViewPublisher {
	public void postDisplayShown(){
		TextInfo info = new TextInfo();
		info.text = "DisplayViewListener";
		info.size = 0;
		EventBus.getDefault().post(info);
	}
	
	public void postDisplayHidden(){
		TextInfo info = new TextInfo();
		info.text = "DisplayViewListener";
		info.size = 1;
		EventBus.getDefault().post(info);
	}
}
