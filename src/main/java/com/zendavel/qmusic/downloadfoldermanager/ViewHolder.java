/*
 * Base per-row holder with a checkbox, a position, a path and three button views.
 */
package com.zendavel.qmusic.downloadfoldermanager;

import android.view.View;
import android.widget.CheckBox;

public class ViewHolder {

  public CheckBox cBox;
  public int position;
  public String mPath;

  public View mbuttonDelete;
  public View mbuttonEmail;
  public View mbuttonCopy;

}
