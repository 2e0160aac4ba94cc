package com.quaritia.tools.apps2rom.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import com.quaritia.tools.apps2rom.Apps2ROMActivity;
import com.quaritia.tools.apps2rom.R;
import com.quaritia.tools.apps2rom.pojo.AppRowModel;
import com.quaritia.tools.apps2rom.viewholder.AppRowViewHolder;

import java.util.List;

/**
 * Will display line, clickable checkbox, dynamic icons and 
 * HorizontalScrollView.
 * Some methods are left abstract and must be implemented by
 * subclasses.
 * 
 * Scenario is the following:
 * - Initially, lights and checbox states are updated according
 * 	Apps2ROM configuration status for each application.
 * - User clicks on a checkbox - onClick is called (to manage 
 * 	check or uncheck boxes) then checkBoxChanged is called 
 * 	(to update configuration) and lights are updated.
 * - User clicks on an application name or icon: application
 * 	information is shown.
 * 
 *
 */
public abstract class InteractiveAppListAdapter extends ArrayAdapter<AppRowModel>{

	/**
	 * Call super constructor. 
	 * 
	 * @param context
	 * @param textViewResourceId
	 * @param objects
	 */
	public InteractiveAppListAdapter(Context context, int textViewResourceId, List<AppRowModel> objects) {
		// textViewResourceId goes to super, but getView always inflates R.layout.approw.
		super(context, textViewResourceId, objects);
	}

	/**
	 * Call super constructor with default values. 
	 * 
	 * @param context
	 * @param objects
	 */
	public InteractiveAppListAdapter(Context context, List<AppRowModel> objects) {
		// Uses approw as the row layout.
		super(context, R.layout.approw, objects);
	}
	
	/* Create each line of the list with dynamic checkbox (click events
	 * and check events are managed).
	 * 
	 * Lights are updated according to configuration each time
	 * the checkbox state changes.
	 * 
	 * ViewHolder pattern is used to save each creation of elements.
	 * 
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
    public View getView(int position, View convertView, ViewGroup parent) {  
        View view = convertView;
        final AppRowViewHolder appRowViewHolder;
        if (view == null) {            
            final LayoutInflater inflater =  
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
            view = inflater.inflate(R.layout.approw, null);
            appRowViewHolder = new AppRowViewHolder(view);
            // onClick fires only for a user tap, while onCheckedChanged fires on every state
            // change, including ones made in code. Both refresh the free-space display.
            appRowViewHolder.appCheckBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View checkedBox) {
					checkBoxClick(appRowViewHolder);
					((Apps2ROMActivity) getContext()).updateFreeSpace();						
				}
			});
            // Listeners are attached once per inflated view. They reach the current item through
            // the checkbox tag, never through a captured position.
            appRowViewHolder.appCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){ 
                @Override 
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkBoxChanged(appRowViewHolder, isChecked);
                    updateLights(appRowViewHolder);
                    ((Apps2ROMActivity) getContext()).updateFreeSpace();
                }   
        });
            appRowViewHolder.appIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View app) {
					showApplicationInfo(appRowViewHolder);
				}

				
			});
            appRowViewHolder.text.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View app) {
					showApplicationInfo(appRowViewHolder);
				}

				
			});
            view.setTag(appRowViewHolder);
            // The checkbox tag is reset to the shown item on every bind. It must be set before
            // setChecked and updateLights, which read it.
            appRowViewHolder.appCheckBox.setTag(getItem(position));
        } else {          
            ((AppRowViewHolder)view.getTag()).appCheckBox.setTag(getItem(position));
        }
        
        AppRowViewHolder holder = (AppRowViewHolder) view.getTag();
        ((Apps2ROMActivity)getContext()).loadApplicationIcon(getItem(position).getPackageName(), holder.appIcon);
        holder.text.setText(getItem(position).getAppName());
        
        if(getItem(position).isInROM()) {
        	holder.inROMIcon.setImageResource(R.drawable.ic_green_light);
        } else {
        	holder.inROMIcon.setImageResource(R.drawable.ic_red_light);
        }
        
        // The checkbox state is applied before the lights are drawn. If setChecked changes the
        // box, the checked-change listener also runs checkBoxChanged.
        setChecked(holder);
        updateLights(holder);
        holder.scrollContainer.setHorizontalScrollBarEnabled(false);
        return view;  
    }
    
    /**
     * Called when user clicks on checkbox.
     * @param holder
     */
    protected abstract void checkBoxClick(final AppRowViewHolder holder);

    /**
     * Show application information. Called when user clicks on
     * application name or icon.
     * @param vh
     */
    private void showApplicationInfo(AppRowViewHolder vh) {
    	((Apps2ROMActivity)getContext()).showApplicationInfo((AppRowModel)vh.appCheckBox.getTag());
	}
    
    /**
     * Update lights according to configuration for
     * Free and Enable/Disable lights.
     * In/Out ROM light is updated according to 
     * current status.
     * 
     * @param appRowViewHolder
     */
	private static void updateLights(AppRowViewHolder appRowViewHolder) {
		// In-memory light: yellow when enabled and in the user app area, green when disabled and
		// in the user app area, red whenever the app is not in the user app area.
		AppRowModel element = (AppRowModel)appRowViewHolder.appCheckBox.getTag();
		if(element.isApp2ROMEnabled() && element.isInUserApp()) {
			appRowViewHolder.inMemoryIcon.setImageResource(R.drawable.ic_yellow_light);
		} else if(element.isApp2ROMEnabled() && !element.isInUserApp()) {
			 appRowViewHolder.inMemoryIcon.setImageResource(R.drawable.ic_red_light);
		} else {
			if(element.isInUserApp()) {
				 appRowViewHolder.inMemoryIcon.setImageResource(R.drawable.ic_green_light);
			} else {
				appRowViewHolder.inMemoryIcon.setImageResource(R.drawable.ic_red_light);
			}
		}
		// ROM light depends only on isInROM and matches what getView sets.
		if(element.isInROM()) {
			appRowViewHolder.inROMIcon.setImageResource(R.drawable.ic_green_light);
		} else {
			appRowViewHolder.inROMIcon.setImageResource(R.drawable.ic_red_light);
		}
	}

	/**
	 * Get the line status and update the checkbox state.
	 * This is done each time a line is displayed.
	 * 
	 * @param holder
	 */
	protected abstract void setChecked(AppRowViewHolder holder);

	/**
	 * Update configuration when the checkbox state changes.
	 * 
	 * @param holder
	 * @param isChecked
	 */
	protected abstract void checkBoxChanged(AppRowViewHolder holder, boolean isChecked);
	
	/**
	 * Check if free space is enough.
	 * 
	 * @param holder
	 * @return true if free space is enough
	 */
	protected abstract boolean hasEnoughFreeSpace(AppRowViewHolder holder);
	

}
