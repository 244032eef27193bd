/*
 * Carries the result of a task list load as an event. Each factory sets a status code and only the
 * fields that outcome uses.
 */
package com.baidu.panocam.app.activity.task.event;

import com.baidu.panocam.app.activity.task.model.PhotoItem;

import java.util.List;

public class TaskListEvent {
    /**
     * -1 error (message set), 0 success (tasks set), 1 updated (tasks set), 2 done (no payload).
     */
    public int status = -1;

    public String message = null;

    public List<PhotoItem> tasks;

    public static final TaskListEvent ofError(String message) {
        TaskListEvent event = new TaskListEvent();
        event.status = -1;
        event.message = message;
        return event;
    }

    public static final TaskListEvent ofSuccess(List<PhotoItem> tasks) {
        TaskListEvent event = new TaskListEvent();
        event.status = 0;
        event.tasks = tasks;
        return event;
    }

    public static final TaskListEvent ofUpdated(List<PhotoItem> data) {
        TaskListEvent event = new TaskListEvent();
        event.status = 1;
        event.tasks = data;
        return event;
    }

    /**
     * Leaves both message and tasks null, so receivers should read only the status.
     */
    public static final TaskListEvent ofDone() {
        TaskListEvent event = new TaskListEvent();
        event.status = 2;
        return event;
    }
}
