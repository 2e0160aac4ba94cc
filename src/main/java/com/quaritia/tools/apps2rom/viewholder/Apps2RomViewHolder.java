/*
 * Looks up the controls of the Apps2ROM feature view once and keeps them in public fields. The
 * view shows current and estimated free space for ROM and for user storage, a warning text, a
 * button to start a move now and a toggle that turns the feature on or off.
 */
package com.quaritia.tools.apps2rom.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quaritia.tools.apps2rom.R;

/**
 * ViewHolder for Apps2ROM feature view.
 */
public class Apps2RomViewHolder {
  public TextView tvRomFreeSpace;
  public TextView tvRomEstimatedFreeSpace;
  public TextView tvUserFreeSpace;
  public TextView tvUserEstimatedFreeSpace;
  public TextView tvWarningMessage;
  public Button moveNowButton;
  public ToggleButton enableApps2RomButton;
  
  /**
   * rootView must be the inflated feature view. Any id it lacks leaves the matching field null.
   */
  public Apps2RomViewHolder(View rootView) {
    
    tvRomFreeSpace = (TextView) rootView.findViewById(R.id.romFreeSpace);
    tvRomEstimatedFreeSpace= (TextView) rootView.findViewById(R.id.romEstimatedFreeSpace);
    
    tvUserFreeSpace = (TextView) rootView.findViewById(R.id.userFreeSpace);
    tvUserEstimatedFreeSpace = (TextView) rootView.findViewById(R.id.userEstimatedFreeSpace);
    tvWarningMessage = (TextView) rootView.findViewById(R.id.warningMessage);
    moveNowButton = (Button) rootView.findViewById(R.id.moveNowButton);
    enableApps2RomButton = (ToggleButton) rootView.findViewById(R.id.app2ROMEnable);
  }
}
