/*
 * A list adapter that holds an ordered list of profileItem entries and summarises it. reset seeds
 * the list, insert and del change it, and getView hands each entry's own view to the list. Several
 * methods scan the list by item type: getCycleCount and getTotleTimeinMins count and sum type 3
 * entries, and getJSONArrary serialises only type 3 and type 0 entries. The share flag and the
 * description are read from the last entry. Static state in PHDTaskDlg (selectProgram, self,
 * uiHander) decides what the share and description methods return.
 */
package com.calveria.phd;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveria.phd.io.Dataengine;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class profileItems extends BaseAdapter{
	public ArrayList<profileItem> items = new ArrayList<profileItem>();
	/**
	 * Returned by getShare while the last entry reports it has not been initialised.
	 */
	boolean defShareStatus = false;
	PHDTaskDlg parentActivity = null;
	
	profileItems(PHDTaskDlg parent){
		parentActivity = parent;
	}
	
	public void setDefautlShareStatus(boolean status){
		defShareStatus = status;
	}
	
	public void reset(){
		// The three starting entries have types 1, 2 and 4, so after reset the last entry, which
		// the share and description methods read, is the type 4 one.
		ArrayList<profileItem> new_items = new ArrayList<profileItem>();
		new_items.add(0, new profileItem(1,parentActivity, PHDTaskDlg.uiHander,null));
		new_items.add(1, new profileItem(2,parentActivity , PHDTaskDlg.uiHander,null));
		new_items.add(2, new profileItem(4,parentActivity , PHDTaskDlg.uiHander,null));
		items = new_items;
	}

	public void clearItemStatus(){
		for(int i = 0; i < items.size(); i++){
			items.get(i).reset();
		}
	}
	
	public int getCycleCount(){
		int cycleCount = 0;
		for(int i = 0; i < items.size(); i++){
			profileItem item = items.get(i);
			if(item.itemType == 3) cycleCount++;
		}
		return cycleCount;
	}
	
	public int getPauseCount(){
		int pauseCount = 0;
		for(int i = 0; i < items.size(); i++){
			profileItem item = items.get(i);
			if(item.itemType == 0) pauseCount++;
		}
		return pauseCount;
	}
	
	/**
	 * Adds up the durations of type 3 entries only.
	 */
	public float getTotleTimeinMins(){
		float totalTime = 0;
		for(int i = 0; i< items.size(); i++){
			profileItem item = items.get(i);
			if(item.itemType == 3){
				// An entry whose cycle_group name equals "a" (ignoring case) has its duration
				// divided by 60; any other name is added unchanged. For example, a duration of 90
				// adds 1.5 in group "a" and 90 otherwise.
				if(Dataengine.cycle_group[item.cycle]
						.equalsIgnoreCase("a")){
					totalTime += item.duration / 60.0f;
				}else{
					totalTime += item.duration;
				}
			}
		}
		return totalTime;
	}
	
	public String getDesc(){
		return items.get(items.size()-1).getDesc();
	}
	
	public void setShare(boolean share){
		// Reads the last entry, so the list must not be empty; ArrayList.get(-1) throws on an
		// empty list.
		profileItem item = items.get(items.size()-1);
		try{
			// When the selected program has type 0, the share flag is left unchanged here and
			// reported as false in getShare. A JSONException from reading "type" is printed, and
			// the method carries on as if no program were selected.
			if(PHDTaskDlg.selectProgram != null &&
					PHDTaskDlg.selectProgram.getInt("type") == 0) return;
		}catch(JSONException e){
			e.printStackTrace();
		}
		item.setShare(share);
	}
	
	public boolean getShare(){
		profileItem item = items.get(items.size()-1);
		try{
			if(PHDTaskDlg.selectProgram != null &&
					PHDTaskDlg.selectProgram.getInt("type") == 0) return false;
		}catch(JSONException e){
			e.printStackTrace();
		}
		if(item.isInit()) return item.getShare();
		else return defShareStatus;
	}
	
	public JSONArray getJSONArrary(){
		JSONArray array = new JSONArray();
		for(int i = 0; i< items.size(); i++){
			profileItem item = items.get(i);
			// Only type 3 and type 0 entries are written out. Type 3 entries carry their settings
			// and group name; type 0 entries carry just their type.
			if(item.itemType == 3 || item.itemType == 0){
				JSONObject object = new JSONObject();
				if(item.itemType == 3){
					try {						
						object.put("type", item.itemType);
						object.put("psi", item.pressure);
						object.put("duration", item.duration);
						object.put("us", item.us);
						object.put("cycle", item.cycle);
						object.put("name", Dataengine.cycle_group[item.cycle]);
						object.put("temp", item.temp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					try {
						object.put("type", item.itemType);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				array.put(object);
			}
		}
		return array;		
	}
	
	/**
	 * Returns a 1-based count of the type 3 entries before profile_index. For types [1,3,0,3] at
	 * position 3, it returns 2.
	 */
	public int getTaskIndex(int profile_index){
		int index = 1;
		for(int i = 0; i< profile_index; i++){
			if(items.get(i).itemType ==3) index++;
		}
		return index;
	}
	
	public void insert(profileItem item,int index){
		items.add(index, item);
	}
	
	/**
	 * Matches on profileItem.id, not on position. It also detaches each removed entry's view3 from
	 * its parent ViewGroup.
	 */
	public void del(long id){
		for(int i = 0; i< getCount(); i++){
			profileItem item = items.get(i);
			if(item.id == id){
				items.remove(i);
				if(item.view3 != null){
					ViewGroup parent = (ViewGroup)item.view3.getParent();
					parent.removeView(item.view3);	
				}
				// a pause directly after the removed item goes with it
				if(i < getCount()){
					item = items.get(i);
					if(item.itemType == 0){
						items.remove(i);
						if(item.view3 != null){
							ViewGroup parent = (ViewGroup)item.view3.getParent();
							parent.removeView(item.view3);	
						}
					}
				}
				notifyDataSetChanged();
				return;
			}
		}
	}
	
	public int getListIndex(long id){
		for(int i = 0; i< getCount(); i++){
			profileItem item = items.get(i);
			if(item.id == id){
				return i;
			}
		}
		// A missing id also yields 0, the same as a match at position 0.
		return 0;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// Always 0, so del and getListIndex rely on profileItem.id instead.
		return 0;
	}

	@Override
	public profileItem getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public View getView(final int rpos, View convertView, ViewGroup container) {
		profileItem tempItem = getItem(rpos);
		if(tempItem.cycle > 17) return null;
		
		// convertView is ignored; each entry supplies its own view.
		final View convertView2 = tempItem.getViewType();
		
		if(tempItem.itemType == 3){
			TextView cycleTextView = (TextView)convertView2.findViewById(R.id.cycleindex);
			cycleTextView.setText(Integer.toString(getTaskIndex(rpos)));
			
		}else if(tempItem.itemType == 4){
			ImageView imageView=(ImageView)convertView2.findViewById(R.id.processImg);
			TextView desc = (TextView)convertView2.findViewById(R.id.desc);
			try {
				// The description is shown when a program is selected, or when position 0 is
				// selected and editedDesc is non-empty. A non-empty editedDesc wins; otherwise the
				// selected program's "desc" string is used.
				if(PHDTaskDlg.selectProgram != null
						 || (PHDTaskDlg.self.selectedPosition == 0 && tempItem.editedDesc.compareToIgnoreCase("")>0))
					desc.setText(tempItem.editedDesc.length() == 0?(PHDTaskDlg.selectProgram.getString("desc")):tempItem.editedDesc);
				else desc.setText("");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// A cached bitmap sets the height to 560dp times ratio. A missing bitmap shows the
			// blank drawable at ratio*20 pixels high.
			if(PHDTaskDlg.self.requestImage >= 0){
				if(Dataengine.bitmaps[PHDTaskDlg.self.requestImage] != null){
					imageView.setImageBitmap(Dataengine.bitmaps[PHDTaskDlg.self.requestImage]);
					ViewGroup.LayoutParams params = imageView.getLayoutParams();
					params.height = (int)(PHDMain.dip2px(560.0f)*PHDTaskDlg.ratio);
					imageView.setLayoutParams(params);
				}else{
					imageView.setImageResource(R.drawable.blank);
					ViewGroup.LayoutParams params = imageView.getLayoutParams();
					params.height = (int)(PHDTaskDlg.ratio * 20.0f);
					imageView.setLayoutParams(params);
				}
			}
		}

		return convertView2;
	}	
}
