/*
 * Looks up the views of one row in the move status list once and keeps them in public fields. The
 * row has a header with the app's icon, name and overall status image, and a detail area with one
 * text view for each step of a move: copy, remove, app permissions, odex removal, rebuild and
 * permissions, and removal of the user and system dalvik caches.
 */
package com.quaritia.tools.apps2rom.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.quaritia.tools.apps2rom.R;

/**
 * ViewHolder for app status rows of the move status list.
 */
public class AppStatusRowViewHolder {
  public ImageView appIcon;
  public TextView appName;
  public ImageView appStatus;
  public TextView copyAppStatus;
  public TextView removeAppStatus;
  public TextView appPermissionStatus;
  public TextView removeOdexStatus;
  public TextView rebuildOdexStatus;
  public TextView odexPermissionStatus;
  public TextView removeUserDCStatus;
  public TextView removeSystemDCStatus;
  /**
   * Wraps the icon, name and status image, kept apart from detailLayout so the two parts can be
   * handled separately.
   */
  public TableLayout appLayout;
  public LinearLayout detailLayout;

  /**
   * The field types must match the widgets in the inflated layout, or the casts throw
   * ClassCastException.
   */
  public AppStatusRowViewHolder(View convertView) {
    appIcon = (ImageView) convertView.findViewById(R.id.appIcon);
    appName = (TextView) convertView.findViewById(R.id.appName);
    appStatus = (ImageView) convertView.findViewById(R.id.appStatusImage);
    copyAppStatus = (TextView) convertView.findViewById(R.id.copyStatus);
    removeAppStatus = (TextView) convertView.findViewById(R.id.removeStatus);
    appPermissionStatus = (TextView) convertView.findViewById(R.id.appPermissionStatus);
    removeOdexStatus = (TextView) convertView.findViewById(R.id.removeOdexStatus);
    rebuildOdexStatus = (TextView) convertView.findViewById(R.id.rebuildOdexStatus);
    odexPermissionStatus = (TextView) convertView.findViewById(R.id.odexPermissionStatus);
    removeUserDCStatus = (TextView) convertView.findViewById(R.id.removeUserDCStatus);
    removeSystemDCStatus = (TextView) convertView.findViewById(R.id.removeSystemDCStatus);
    appLayout = (TableLayout) convertView.findViewById(R.id.appStatusHeaderLayout);
    detailLayout = (LinearLayout) convertView.findViewById(R.id.detail);
  }
}
