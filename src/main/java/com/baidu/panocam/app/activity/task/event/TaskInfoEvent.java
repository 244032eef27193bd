/*
 * Carries task summary data as an event. Counts are stored as strings ready for display.
 */
package com.baidu.panocam.app.activity.task.event;

public class TaskInfoEvent {
    private static final String TAG = TaskInfoEvent.class.getSimpleName();

    /**
     * -1 until built through create, which sets 0.
     */
    public int status = -1;

    public String name = null;

    public String headImg = null;

    public String picNum;

    public String picClicks;

    /**
     * Counts become decimal strings, so a picNum of 42 is stored as "42".
     */
    public static TaskInfoEvent create(String name, String headImg, int picNum,
                                    int picClicks) {
        TaskInfoEvent event = new TaskInfoEvent();
        event.status = 0;
        event.name = name;
        event.headImg = headImg;
        event.picNum = String.valueOf(picNum);
        event.picClicks = String.valueOf(picClicks);
        return event;
    }
}
