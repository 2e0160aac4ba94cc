/*
 * Looks up the child views of one application list row once, in the constructor, and keeps them in
 * public fields. Code holding this object can then reach them without repeating findViewById.
 */
package com.quaritia.tools.apps2rom.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaritia.tools.apps2rom.R;

/**
 * ViewHolder for application list rows.
 */
public class AppRowViewHolder {
  public HorizontalScrollView scrollContainer;
  public ViewGroup row;
  public ImageView appIcon;
  public TextView text;
  public ImageView inROMIcon;
  public ImageView inMemoryIcon;
  public CheckBox appCheckBox;

  public AppRowViewHolder(View convertView) {
    // Each cast assumes the widget type declared in the layout. A missing id leaves its field
    // null, and a wrong widget type throws ClassCastException here.
    row = (ViewGroup) convertView.findViewById(R.id.applicationRow);
    appIcon = (ImageView) convertView.findViewById(R.id.appIcon);
    text = (TextView) convertView.findViewById(R.id.label);
    inROMIcon = (ImageView) convertView.findViewById(R.id.inSystemIcon);
    inMemoryIcon = (ImageView) convertView.findViewById(R.id.inMemoryIcon);
    appCheckBox = (CheckBox) convertView.findViewById(R.id.appCkeckBox);
    scrollContainer = (HorizontalScrollView) convertView.findViewById(R.id.appRowScrollContainer);
  }
}
