/*
 * Hands tasks to ProcessService by starting it with an intent that carries an action code and the
 * task. A single shared instance holds the context, and setContext must be called before dispatch
 * because both the intent and startService use it.
 */
package com.baidu.panocam.app.queue;

import android.content.Context;
import android.content.Intent;

import com.baidu.panocam.app.queue.service.ProcessService;
import com.baidu.panocam.app.queue.task.BaseTask;

public class TaskDispatcher {
    private Context context;

    private static TaskDispatcher instance = new TaskDispatcher();

    private TaskDispatcher() {
    }

    public static TaskDispatcher getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }


    public void dispatch(int action, BaseTask task) {
        Intent intent = new Intent(context, ProcessService.class);
        intent.putExtra("action", action);
        intent.putExtra("task", task);
        context.startService(intent);
    }

}
