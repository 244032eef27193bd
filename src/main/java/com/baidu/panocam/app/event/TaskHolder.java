/*
 * Carries one UploadItem in field task, null until set.
 */
package com.baidu.panocam.app.event;

import com.baidu.panocam.app.activity.task.model.UploadItem;

public class TaskHolder {
  public UploadItem task;
}
