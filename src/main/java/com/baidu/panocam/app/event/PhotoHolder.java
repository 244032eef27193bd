/*
 * Carries one PhotoFileModel photo, null until a caller sets it.
 */
package com.baidu.panocam.app.event;

import com.baidu.panocam.app.beans.PhotoFileModel;

public class PhotoHolder {
  public PhotoFileModel photo;
}
