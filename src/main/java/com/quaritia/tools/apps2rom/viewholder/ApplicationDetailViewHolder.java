/*
 * Looks up the widgets of the application detail view and puts them in a known blank state. The
 * constructor finds every view first and then calls reset, which shows the default icon and the
 * undefined-value text. That way a newly built holder never displays the placeholder text from the
 * layout. Callers fill the fields afterwards and can call reset again to clear them.
 */
package com.quaritia.tools.apps2rom.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaritia.tools.apps2rom.R;

/**
 * ViewHolder for app detail view.
 */
public class ApplicationDetailViewHolder {
  public ImageView appIcon;
  public TextView appName;
  public TextView appPackage;
  public TextView appVersionInROM;
  public TextView appPathROM;
  public TextView appSizeROM;
  public TextView appVersionInUser;
  public TextView appPathUser;
  public TextView appSizeUser;
  public Button fixPermissionsButton;
  public Button removeFromSystemButton;
  
  public ApplicationDetailViewHolder(View applicationDetailView) {
    appIcon = (ImageView) applicationDetailView.findViewById(R.id.applicationIcon);
    appName = (TextView) applicationDetailView.findViewById(R.id.applicationName);
    appPackage = (TextView) applicationDetailView.findViewById(R.id.applicationPackage);
    appVersionInROM = (TextView) applicationDetailView.findViewById(R.id.versionInROM);
    appPathROM = (TextView) applicationDetailView.findViewById(R.id.systemPath);
    appSizeROM = (TextView) applicationDetailView.findViewById(R.id.systemSize);
    appVersionInUser = (TextView) applicationDetailView.findViewById(R.id.versionInUser);
    appPathUser = (TextView) applicationDetailView.findViewById(R.id.userPath);
    appSizeUser = (TextView) applicationDetailView.findViewById(R.id.userSize);
    fixPermissionsButton = (Button) applicationDetailView.findViewById(R.id.buttonFixPermissions);
    removeFromSystemButton = (Button) applicationDetailView.findViewById(R.id.buttonRemoveFromSystem);
    
    // Must come after every lookup above, because reset dereferences all the display fields.
    reset();
  }
  
  /**
   * Clears only what is displayed: the icon and the eight text views. Neither button's enabled
   * state is touched.
   */
  public void reset() {
    appIcon.setImageResource(R.drawable.ic_default_app_icon);
    appName.setText(R.string.ValueUndefined);
    appPackage.setText(R.string.ValueUndefined);
    appVersionInROM.setText(R.string.ValueUndefined);
    appPathROM.setText(R.string.ValueUndefined);
    appSizeROM.setText(R.string.ValueUndefined);
    appVersionInUser.setText(R.string.ValueUndefined);
    appPathUser.setText(R.string.ValueUndefined);
    appSizeUser.setText(R.string.ValueUndefined);    
  }
  
  /**
   * Switches only removeFromSystemButton. fixPermissionsButton keeps whatever state it had.
   */
  public void enableButtons(boolean status) {
    removeFromSystemButton.setEnabled(status);
  }
}
