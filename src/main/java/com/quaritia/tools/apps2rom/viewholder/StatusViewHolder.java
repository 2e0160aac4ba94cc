/*
 * Looks up and keeps the move status list and the two buttons of the status view, for reuse
 * without further lookups.
 */
package com.quaritia.tools.apps2rom.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.quaritia.tools.apps2rom.R;

/**
 * POJO object to store UI elements of status view.
 */
public class StatusViewHolder {
  
  public ListView moveStatusList;
  public Button okButton;
  public Button displayErrorButton;
  
  /**
   * Any id missing from rootView leaves its field null.
   */
  public StatusViewHolder(View rootView) {
    moveStatusList = (ListView) rootView.findViewById(R.id.appStatusList);
    okButton = (Button) rootView.findViewById(R.id.buttonOk);
    displayErrorButton = (Button) rootView.findViewById(R.id.buttonErrors);
  }   
}
