/*
 * Maps a task status code to display text; in this table only code 10 yields non-empty text, and
 * every other code, including unknown ones, yields an empty string.
 */
package com.baidu.panocam.app.activity.task.detail;

/**
 * 功能描述: 任务状态码转文字
 */

public class TaskStatusText {

    /**
     * 对状态码进行文字描述
     */
    public static String describeStatus(int taskStatusCode) {
        String statusDescription = "";
        switch (taskStatusCode) {
            case 1:
                statusDescription = "";
                break;
            case 2:
                statusDescription = "";
                break;
            case 3:
                statusDescription = "";
                break;
            case 4:
                statusDescription = "";
                break;
            case 5:
                statusDescription = "";
                break;
            case 6:
                statusDescription = "";
                break;
            case 7:
                statusDescription = "";
                break;
            case 8:
                statusDescription = "";
                break;
            case 9:
                statusDescription = "";
                break;
            case 10:
                // 10 is also the photo status the parser uses to pick the task's first pano id.
                statusDescription = "百度地图收录";
                break;
            default:
                statusDescription = "";
                break;
        }
        return statusDescription;
    }
}
