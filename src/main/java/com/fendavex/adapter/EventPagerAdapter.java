/*
 * Gives one ViewPager page per event of a device and category, showing the event's snapshot. Pages
 * are inflated once per position and cached in _viewMap. instantiateItem reloads the picture from
 * EventTable each time, and destroyItem drops the bitmap and detaches the page but keeps it
 * cached. Because getItemPosition returns POSITION_NONE, every notifyDataSetChanged re-reads count
 * and makes the pager rebuild all pages.
 */
package com.fendavex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendavex.controls.MatrixImageView;
import com.fendavex.dbutils.EventTable;
import com.fendavex.easyring.R;
import com.fendavex.utils.CommonUtils;
import com.fendavex.utils.Pub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class EventPagerAdapter extends PagerAdapter{
	private String _did = null;
	private int _eventCategory;
	private int count = 0;
	private Activity _context;
	private LayoutInflater _inflater;
	private List<Integer> eventTypeList = null;
	private HashMap<Integer, View> _viewMap = null;
	private View.OnClickListener _deviceClickListener = null;
	/**
	 * Holds the image view of the page last instantiated or destroyed; clicks on it go to the
	 * listener given to the constructor.
	 */
	private MatrixImageView imageEvent = null;
	
	public EventPagerAdapter(Activity context, View.OnClickListener deviceClickListener) {
		_context = context;
		_inflater = LayoutInflater.from(context);
		_viewMap = new HashMap<Integer, View>();
		_deviceClickListener = deviceClickListener;
	}

	public void setCondition(String did, int eventCategory) {
		_did = did;
		_eventCategory = eventCategory;
		eventTypeList = Pub.getEventTypeList(eventCategory);
		count = EventTable.count(_context, _did, eventTypeList);
		
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		count = EventTable.count(_context, _did, eventTypeList);
		
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return count;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = null;
		// Cached views are keyed by position, so the same view comes back when the pager returns
		// to a position.
		if(_viewMap.containsKey(position)) {
			v = _viewMap.get(position);
		} else {
			v = _inflater.inflate(R.layout.pager_item_event, null);
			_viewMap.put(position, v);
		}		
		
		imageEvent = v.findViewById(R.id.image_event2);		
		Map<String, String> event = EventTable.getAt(_context, _did, eventTypeList, position);
		if(event != null) {
			String path = EventTable.getPicturePath(event);
			// The loading area is hidden only when a picture decodes; otherwise it stays visible.
			if(!TextUtils.isEmpty(path)) {
				Bitmap bitmap = CommonUtils.getBitmap(2, path);
				if(bitmap != null) {
					imageEvent.setImageBitmap(bitmap);
					View layoutProgress = v.findViewById(R.id.layout_progress);
					layoutProgress.setVisibility(View.GONE);
				}			
			}
		}
		
		container.addView(v);
		
		imageEvent.setOnClickListener(_deviceClickListener);
		Log.i("eventPager", "instantiateItem:" + position);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The bitmap is cleared to release its memory, while the view stays in the map for reuse.
		if(_viewMap.containsKey(position)) {
			View v = _viewMap.get(position);
			imageEvent = v.findViewById(R.id.image_event2);
			imageEvent.setImageBitmap(null);
			container.removeView(v);
			Log.i("eventPager", "destroyItem:" + position);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
    @Override
    public int getItemPosition(Object object) {
    	return POSITION_NONE;
    }
}
