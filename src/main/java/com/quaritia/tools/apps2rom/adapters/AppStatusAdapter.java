/*
 * Renders the result list, where each row shows an application's icon and name, an overall status
 * icon, and one status icon per processing step: copy, remove, app permissions, ODEX removal,
 * rebuild and permissions, and user and system Dalvik cache removal. Rows are recycled through a
 * view holder kept in the view's tag, and a click on a row toggles its detail panel. Each step
 * icon follows one three-way rule: ic_ok when its prerequisite flag is true and the step flag is
 * true, ic_ko when the prerequisite is true but the step flag is false, and ic_bullet when the
 * prerequisite is false. Only Apps2ROMAppStatus items are drawn.
 */
package com.quaritia.tools.apps2rom.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quaritia.tools.apps2rom.Apps2ROMActivity;
import com.quaritia.tools.apps2rom.R;
import com.quaritia.tools.apps2rom.pojo.AbstractAppStatus;
import com.quaritia.tools.apps2rom.pojo.Apps2ROMAppStatus;
import com.quaritia.tools.apps2rom.viewholder.AppStatusRowViewHolder;

import java.util.List;

/**
 * The ArrayAdapter for list of applications displayed on 
 * result Tab.
 * 
 *
 */
public class AppStatusAdapter extends ArrayAdapter<AbstractAppStatus> {

	/**
	 * Call super constructor
	 * 
	 * @param context
	 * @param objects
	 */
	public AppStatusAdapter(Context context, List<AbstractAppStatus> objects) {
		// ArrayAdapter stores this layout id, but the overridden getView inflates
		// R.layout.appstatusrow itself, so row drawing here does not depend on the id passed to
		// super.
		super(context, R.layout.appstatusrow, objects);
	}

	/*
	 * Create each line, ViewHolder pattern is used to save each
	 * creation of elements. Clicking a line shows or hides its details.
	 * All UI components are correctly updated to reflect application's
	 * status.
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {  
	    View v = convertView;
	    final AppStatusRowViewHolder appStatusRowViewHolder;
	    // Only a freshly inflated row gets a new holder and click listener; recycled rows reuse
	    // both through the tag, and the listener keeps toggling the holder it captured, which
	    // belongs to this same view.
	    if (v == null) {            
	        final LayoutInflater inflater =  
	                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	        // With a null parent, the layout_ attributes of the layout's root element are not
	        // applied.
	        v = inflater.inflate(R.layout.appstatusrow, null);
	        appStatusRowViewHolder = new AppStatusRowViewHolder(v);        
	        v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View clickedView) {
					// The toggle reads the current visibility and nothing below resets it, so a
					// detail panel left open stays open when the view is recycled for another
					// item.
					if(appStatusRowViewHolder.detailLayout.getVisibility() == View.GONE) {
						appStatusRowViewHolder.detailLayout.setVisibility(View.VISIBLE);
					} else {
						appStatusRowViewHolder.detailLayout.setVisibility(View.GONE);
					}
				}
			});
	        v.setTag(appStatusRowViewHolder);           
	    } else {
	        appStatusRowViewHolder = (AppStatusRowViewHolder) v.getTag();
	    }
              
        // Looked up on every call, because a recycled view may last have shown a different
        // position.
        final AbstractAppStatus currAppStatus = getItem(position);
        
        // Items that are null or not Apps2ROMAppStatus skip every update, so a recycled view keeps
        // whatever it last displayed.
        if(currAppStatus != null && currAppStatus instanceof Apps2ROMAppStatus) {
        	Apps2ROMAppStatus currApps2RomStatus = (Apps2ROMAppStatus)currAppStatus;
        	((Apps2ROMActivity)getContext()).loadApplicationIcon(currAppStatus.getPackageName(), appStatusRowViewHolder.appIcon);
        	appStatusRowViewHolder.appName.setText(currAppStatus.getName());
        	
        	// The checks run in priority order: not found, then error, then warning. For example,
        	// a found app with both an error and a warning shows ic_ko.
        	if(!currApps2RomStatus.isFoundApp()) {
        		// The application was not found
        		appStatusRowViewHolder.appStatus.setImageResource(R.drawable.ic_bullet);
        		
        	} else if(currAppStatus.hasError()) {
        		// Something went wrong
        		appStatusRowViewHolder.appStatus.setImageResource(R.drawable.ic_ko);
        		
        	} else if(currAppStatus.hasWarning()) {
        		// Something is wrong but not blocking
        		appStatusRowViewHolder.appStatus.setImageResource(R.drawable.ic_warn);
        		
        	} else {
        		// Everything is fine
        		appStatusRowViewHolder.appStatus.setImageResource(R.drawable.ic_ok);
        	}
        	
        	// Set icon for "Copy App" line
        	if(currApps2RomStatus.isFoundApp() && currApps2RomStatus.isCopiedApp()) {
	    		// The prerequisite is isFoundApp: found and copied gives ic_ok, found but not
	    		// copied gives ic_ko, and not found gives ic_bullet whatever the copy flag holds.
	    		appStatusRowViewHolder.copyAppStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ok, 0);
        		
        	} else if(currApps2RomStatus.isFoundApp() && !currApps2RomStatus.isCopiedApp()){
        		appStatusRowViewHolder.copyAppStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ko, 0);
        	
        	} else {
        		// Not processed
        		appStatusRowViewHolder.copyAppStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bullet, 0);
        	}        	
        	
        	// Set icon for "Remove App" line
        	if(currApps2RomStatus.isCopiedApp() && currApps2RomStatus.isRemovedApp()) {
	    		// Gated on isCopiedApp, so removal is judged only after a copy; a removed flag on
	    		// an uncopied app still shows the bullet.
	    		appStatusRowViewHolder.removeAppStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ok, 0);
        		
        	} else if(currApps2RomStatus.isCopiedApp() && !currApps2RomStatus.isRemovedApp()){
        		appStatusRowViewHolder.removeAppStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ko, 0);
        	
        	} else { // Not processed
        		appStatusRowViewHolder.removeAppStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bullet, 0);
        	}
        	
        	// Set icon for "App permissions" line
        	if(currApps2RomStatus.isCopiedApp() && currApps2RomStatus.isPermissionsSet4App()) {
        		// Also gated on the copy: permissions on an app that was never copied show as not
        		// processed.
        		appStatusRowViewHolder.appPermissionStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ok, 0);
        		
        	} else if(currApps2RomStatus.isCopiedApp() && !currApps2RomStatus.isPermissionsSet4App()){
        		appStatusRowViewHolder.appPermissionStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ko, 0);
        		
        	} else { // Not processed
        		appStatusRowViewHolder.appPermissionStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bullet, 0);
        	}
        	
        	// Set icon for "Remove ODEX file" line
        	if(currApps2RomStatus.isFoundOdex() && currApps2RomStatus.isRemovedOdex()) {
	    		// Gated on isFoundOdex, so apps without an ODEX file show the bullet on both ODEX
	    		// removal and rebuild.
	    		appStatusRowViewHolder.removeOdexStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ok, 0);
        		
        	} else if(currApps2RomStatus.isFoundOdex() && !currApps2RomStatus.isRemovedOdex()){
        		appStatusRowViewHolder.removeOdexStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ko, 0);
        	
        	} else { // Not processed
        		appStatusRowViewHolder.removeOdexStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bullet, 0);
        	}
        	
        	// Set icon for "Rebuild ODEX file" line
        	if(currApps2RomStatus.isFoundOdex() && currApps2RomStatus.isRebuildOdex()) {
	    		appStatusRowViewHolder.rebuildOdexStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ok, 0);
        		
        	} else if(currApps2RomStatus.isFoundOdex() && !currApps2RomStatus.isRebuildOdex()){
        		appStatusRowViewHolder.rebuildOdexStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ko, 0);
        	
        	} else { // Not processed
        		appStatusRowViewHolder.rebuildOdexStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bullet, 0);
        	}
        	
        	// Set icon for "ODEX permissions" line
        	if(currApps2RomStatus.isRebuildOdex() && currApps2RomStatus.isPermissionsSet4Odex()) {
        		// Depends on a successful rebuild rather than on finding the ODEX, so a failed
        		// rebuild leaves this line as a bullet instead of ic_ko.
        		appStatusRowViewHolder.odexPermissionStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ok, 0);
        		
        	} else if(currApps2RomStatus.isRebuildOdex() && !currApps2RomStatus.isPermissionsSet4Odex()){
        		appStatusRowViewHolder.odexPermissionStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ko, 0);
        		
        	} else { // Not processed
        		appStatusRowViewHolder.odexPermissionStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bullet, 0);
        	}
    		
    		// Set icon for "Remove User Dalvik Cache" line
        	if(currApps2RomStatus.isFoundUserDalvikCache() && currApps2RomStatus.isRemovedUserDalvikCache()) {
	    		// Gated on isFoundUserDalvikCache; a missing cache entry counts as not processed.
	    		appStatusRowViewHolder.removeUserDCStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ok, 0);
        		
        	} else if(currApps2RomStatus.isFoundUserDalvikCache() && !currApps2RomStatus.isRemovedUserDalvikCache()){
        		appStatusRowViewHolder.removeUserDCStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ko, 0);
        	
        	} else { // Not processed
        		appStatusRowViewHolder.removeUserDCStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bullet, 0);
        	}
        	
        	// Set icon for "Remove System Dalvik Cache" line
        	if(currApps2RomStatus.isFoundSystemDalvikCache() && currApps2RomStatus.isRemovedSystemDalvikCache()) {
	    		// Same rule for the system cache, gated on isFoundSystemDalvikCache.
	    		appStatusRowViewHolder.removeSystemDCStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ok, 0);
        		
        	} else if(currApps2RomStatus.isFoundSystemDalvikCache() && !currApps2RomStatus.isRemovedSystemDalvikCache()){
        		appStatusRowViewHolder.removeSystemDCStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ko, 0);
        	
        	} else { // Not processed
        		appStatusRowViewHolder.removeSystemDCStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_bullet, 0);
        	}
        }
        
        // Returned even when the item was skipped, so the list still gets a view for every
        // position.
        return v;  
	}

}
