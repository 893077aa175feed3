/*
 * Shows a list of RecordInfoBean items by file name only. setRecordList keeps the given list
 * reference and refreshes; until it is called the list is null and the adapter reports no rows.
 */
package com.fendavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendavex.bean.RecordInfoBean;
import com.fendavex.easyring.R;

import java.util.List;

public class RecordListAdapter extends BaseAdapter {
	
	private List<RecordInfoBean> recordList = null;
	private Context context = null;
	private LayoutInflater _inflater;
	
	public RecordListAdapter(Context context) {
		this.context = context;
		_inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		if(recordList != null) {
			return recordList.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if(recordList != null) {
			return recordList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With no list set, getCount is 0, so the list has no rows to ask for.
		if(recordList == null) {
			return null;
		}
		
		ViewHolder holder = null;
		
		if(convertView == null) {
			convertView = _inflater.inflate(R.layout.list_item_record, null);
			holder = new ViewHolder();
			
			holder.textFileName = convertView.findViewById(R.id.text_file_name);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Position indexes the list as it now stands, so changes to the handed-in list show only
		// after setRecordList or a refresh.
		RecordInfoBean recordInfo = recordList.get(position);
		
		holder.textFileName.setText(recordInfo.getFileName());
		
		return convertView;
	}
	
	public void setRecordList(List<RecordInfoBean> recordList) {
		this.recordList = recordList;
		this.notifyDataSetChanged();
	}
	
	private class ViewHolder {
		TextView textFileName;
	}

}
