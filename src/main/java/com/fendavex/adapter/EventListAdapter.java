/*
 * Lists the stored events of one device as rows. Each row shows the time, the type text and a
 * snapshot, and, when the event points at a record, the record's length plus a play or download
 * control. Rows are read by position straight from EventTable, and count is re-read on every
 * notifyDataSetChanged. listSelect holds one checkbox flag per row for edit mode; the selection
 * helpers change it and then refresh, and deleteSelect removes the chosen events' picture and
 * video files before their table rows. Downloads go through the RecordDownUtil singleton, whose
 * task listener is rebound to whichever row holder shows that record, and playback opens
 * VideoPlayerActivity.
 */
package com.fendavex.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavex.activity.VideoPlayerActivity;
import com.fendavex.dbutils.EventTable;
import com.fendavex.dbutils.RecordTable;
import com.fendavex.easyring.R;
import com.fendavex.utils.CommonUtils;
import com.fendavex.utils.Pub;
import com.fendavex.utils.RecordDownUtil;
import com.fendavex.utils.WifiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventListAdapter extends BaseAdapter {
	private Activity _context;
	private LayoutInflater _inflater;

	/**
	 * Null until setCondition gives the device, so any count taken before that is done with a null
	 * id.
	 */
	private String _did = null;
	private List<Integer> eventTypeList = null;
	/**
	 * Row count cached from the last refresh; getCount, the selection loops and deleteSelect all
	 * rely on it matching the size of listSelect.
	 */
	private int count = 0;
	private int _eventType;
	private boolean isEditable = false;
	/**
	 * One selection flag per row, indexed by position; created on the first refresh.
	 */
	private List<Boolean> listSelect;

	public EventListAdapter(Activity context) {
		_context = context;
		_inflater = LayoutInflater.from(context);
		// Starts with the single type 0 so a filter exists before setCondition replaces it.
		eventTypeList = new ArrayList<Integer>();
		eventTypeList.add(0);
	}
	
	/**
	 * Switches device and event category, then refreshes so count and selections follow the new
	 * filter.
	 */
	public void setCondition(String did, int eventType) {
		_did = did;
		_eventType = eventType;
		eventTypeList = Pub.getEventTypeList(eventType);
		
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Recounts before the base notify so getCount already returns the new size when the list
		// rebinds.
		count = EventTable.count(_context, _did, eventTypeList);
		
		super.notifyDataSetChanged();
		
		if(listSelect == null) {
			listSelect = new ArrayList<Boolean>();			
		}
		
		// Flags are rebuilt as all false only when the row count changed, so deleting 2 of 5 rows
		// leaves 3 cleared flags. When the count is unchanged the flags survive, which is what
		// lets reverse and selectAll keep their result through the refresh that follows them.
		if(listSelect.size() != count) {
			listSelect.clear();
			for(int i=0; i<count; i++) {
				listSelect.add(false);
			}
		}
	}
	
	/**
	 * Switching edit mode on or off clears every flag; the refresh runs first so listSelect exists
	 * and has count entries before the loop writes to it.
	 */
	public void setEditable(boolean editMode) {
		isEditable = editMode;
		notifyDataSetChanged();
		
		for(int i=0;i<count;i++) {
			listSelect.set(i, false);
		}
	}

	/**
	 * Flips each row's flag, so [true, false, false] becomes [false, true, true].
	 */
	public void reverse() {
		for(int i=0;i<count;i++) {
			boolean selected = listSelect.get(i);
			listSelect.set(i, !selected);
		}
		
		notifyDataSetChanged();
	}
	
	public void selectAll() {
		for(int i=0;i<count;i++) {
			listSelect.set(i, true);
		}
		
		notifyDataSetChanged();		
	}
	
	/**
	 * Position must be below count, since it indexes listSelect directly.
	 */
	public boolean isSelect(int position) {
		return listSelect.get(position);
	}
	
	/**
	 * Chosen events are fetched first and deleted in a second pass, because getAt reads by
	 * position and removing rows during the first loop would shift the positions still to be read.
	 */
	public void deleteSelect() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for(int i=0;i<count;i++) {
			if(listSelect.get(i)) {
				Map<String, String> event = EventTable.getAt(_context, _did, eventTypeList, i);
				list.add(event);
			}
		}
		
		// For each event the snapshot file is deleted first, then the record's video file when a
		// record index is set, and last the event row by its key; files that do not exist are
		// skipped.
		for(Map<String, String> event : list) {
			String filePath = EventTable.getPicturePath(event);
			if(filePath != null) {
				File file = new File(filePath);
				if(file.exists()) {
					file.delete();
				}
			}
			
			// A negative record index means the event has no record.
			int record_index = EventTable.getRecordIndex(event);
			if(record_index >= 0) {
				int fileID = EventTable.getFileID(event);
				Map<String, String> record = RecordTable.get(_context, _did, fileID, record_index);
				filePath = RecordTable.getVideoPath(record);
				if(filePath != null) {
					File file = new File(filePath);
					if(file.exists()) {
						file.delete();
					}
				}
			}
			
			int keyID = EventTable.getKeyID(event);
			EventTable.Delete(_context, keyID);
		}
		
		// The refresh recounts, and a smaller count rebuilds listSelect, so all selections are
		// cleared afterwards.
		notifyDataSetChanged();
	}
	
	
	
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Binds a row in order: view holder, event data, record state, click handlers, then the edit
	 * checkbox.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		// New rows cache their child views in a ViewHolder stored as the tag, and recycled rows
		// reuse it, so every branch below must set each view's visibility and text again.
		if(convertView == null) {
			convertView = _inflater.inflate(R.layout.list_item_event, null);
			
			holder = new ViewHolder();
			holder.eventTime = convertView.findViewById(R.id.event_time);
			holder.eventType = convertView.findViewById(R.id.event_type_text);
			holder.textViewPeriod = convertView.findViewById(R.id.text_record_period);
			holder.textViewPercent = convertView.findViewById(R.id.text_down_percent);
			holder.textDownInfo = convertView.findViewById(R.id.text_down_info);
			holder.imageEvent = convertView.findViewById(R.id.image_event);
			holder.imagePlay = convertView.findViewById(R.id.image_record_play);
			holder.imageDown = convertView.findViewById(R.id.image_record_down);
			holder.viewDown = convertView.findViewById(R.id.layout_down);
			holder.checkBox = convertView.findViewById(R.id.checkbox_event);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		Map<String, String> event = EventTable.getAt(_context, _did, eventTypeList, position); 
		holder.eventTime.setText(Pub.getEventTimeText(EventTable.getEventTime(event)));
		int eventType = EventTable.getEventType(event);
		holder.eventType.setText(Pub.getEventTypeText(_context, eventType));
		
		Bitmap bitmap = CommonUtils.getBitmap(4, EventTable.getPicturePath(event));
		if(bitmap != null) {
			holder.imageEvent.setImageBitmap(bitmap);
		} else {
			holder.imageEvent.setImageResource(R.mipmap.device_scene);
		}

		int fileID = EventTable.getFileID(event);
		int record_index = EventTable.getRecordIndex(event);
		final String recordPath;
		// Record-linked rows look up the record by file id and index; recordPath is assigned once
		// in each branch so the click handlers can capture it.
		if(record_index >= 0) {
			Map<String, String> record = RecordTable.get(_context, _did, fileID, record_index);
			int haveLocal = 0;
			if(record != null) {
				haveLocal = RecordTable.getHaveLocal(record);
				recordPath = RecordTable.getVideoPath(record);
				int duration = RecordTable.getDuration(record);
				// Duration is split into minutes and seconds, so 125 shows as 02:05.
				holder.textViewPeriod.setText(String.format("%02d:%02d", duration / 60, duration % 60));
				holder.keyID = RecordTable.getKeyID(record);
			} else {
				recordPath = null;
			}
			
			// Without a local copy the download control is shown instead of play; this also
			// happens when the record row is missing, since haveLocal then stays 0.
			if(haveLocal == 0) {
				holder.imagePlay.setVisibility(View.GONE);
				holder.imageDown.setVisibility(View.VISIBLE);
				
				//录像下载
				RecordDownUtil.TaskItem item = RecordDownUtil.getInstance().getItem(_did, record_index);
				if(item != null) {
					holder.imageDown.setVisibility(View.GONE);
					holder.viewDown.setVisibility(View.VISIBLE);
					
					// The task's listener and sender are pointed at this holder so its progress
					// callbacks reach the row now showing the record, even after the view is
					// recycled.
					item.listener = holder.downListener;					
					item.sender = holder;

					holder.textViewPercent.setText(item.getPercentText());
					holder.textDownInfo.setText(item.getText());
				} else {
					holder.viewDown.setVisibility(View.GONE);
					holder.textViewPercent.setText("");
				}
			} else {
				holder.imagePlay.setVisibility(View.VISIBLE);
				holder.imageDown.setVisibility(View.GONE);
				
				holder.textViewPercent.setText("");
				holder.viewDown.setVisibility(View.GONE);
			}
		} else {
			holder.textViewPeriod.setText("");
			holder.imagePlay.setVisibility(View.GONE);
			holder.viewDown.setVisibility(View.GONE);
			holder.imageDown.setVisibility(View.GONE);
			recordPath = null;
		}
		
		// Off Wi-Fi the user must confirm before downloading; on Wi-Fi the download starts at
		// once.
		holder.imageDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!WifiUtils.checkWifiConnection(_context)) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(_context);
					dialog.setMessage(R.string.no_wifi_download);
					dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							recordDown(record_index);
						}
					});
					dialog.setNegativeButton(R.string.str_cancel, null);
					dialog.show();
				} else {					
					recordDown(record_index);
				}
			}
		});
				
		holder.imagePlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isDialog = false;
				// Only a record with no local path needs the network, so confirmation is asked
				// only then and only off Wi-Fi. isDialog stops the player from also starting
				// directly.
				if(TextUtils.isEmpty(recordPath)) {
					if(!WifiUtils.checkWifiConnection(_context)) {
						isDialog = true;
						AlertDialog.Builder dialog = new AlertDialog.Builder(_context);
						dialog.setMessage(R.string.no_wifi_download);
						dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startVideoPlayer(record_index, recordPath, fileID);
							}
						});
						dialog.setNegativeButton(R.string.str_cancel, null);
						dialog.show();
					}
				}
				
				if(!isDialog) {
					startVideoPlayer(record_index, recordPath, fileID);
				}
			}
		});

		// The tag carries the current position so a recycled checkbox's listener writes the flag
		// of the row it now shows.
		if(isEditable) {
			holder.checkBox.setTag(position);
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(listSelect.get(position));
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					int position = (Integer)buttonView.getTag();
					Log.i("event", "position " + position + " sel:" + isChecked);
					listSelect.set(position, isChecked);
				}
			});
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		
		return convertView;		
	}
	
	//录像下载
	private void recordDown(int record_index) {
		// Queues the record, starts the downloader, then refreshes so this row finds the new task
		// and shows progress.
		RecordDownUtil.getInstance().Add(_did, record_index);
		RecordDownUtil.getInstance().Start(_context);
		notifyDataSetChanged();
	}
	
	/**
	 * Passes the device id, record index, path (null when the record is not stored locally) and
	 * file id to the player, with a slide-in transition.
	 */
	private void startVideoPlayer(int record_index, String recordPath, int fileID) {
		Log.i("video", "startVideoPlayer");
		
		Intent intent = new Intent(_context, VideoPlayerActivity.class);
		intent.putExtra("device_did", _did);
		intent.putExtra("record_index", record_index);
		intent.putExtra("filepath", recordPath);
		intent.putExtra("fileID", fileID);
		_context.startActivity(intent);
        _context.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * Per-row view cache, also used as the download task's sender so callbacks know which row to
	 * update.
	 */
	private class ViewHolder {		
		TextView eventTime;
		TextView eventType;
		ImageView imageEvent;
		TextView textViewPeriod;
		ImageView imagePlay;
		ImageView imageDown;
		View viewDown;
		TextView textViewPercent;
		TextView textDownInfo;
		CheckBox checkBox;
		int keyID;
		boolean isPlay;
		
		/**
		 * Download callbacks post their work to the UI thread before touching any views.
		 */
		private RecordDownUtil.IRecordDownListener downListener = new RecordDownUtil.IRecordDownListener() {
			@Override
			public void OnProgress(final RecordDownUtil.TaskItem item) {
				final ViewHolder holder = (ViewHolder)item.sender;
				_context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Once the downloaded bytes reach the total, the progress area is hidden,
						// and the refresh lets the row rebind with the record's local state.
						if(item.down_size >= item.total_size) {
							holder.viewDown.setVisibility(View.GONE);
						}
						
						notifyDataSetChanged();
					}
				});				
			}
			
			@Override
			public void OnResult(final String fileName) {
				_context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A non-empty file name opens the player on that file directly, with
						// record index -1 and file id 0.
						if(!TextUtils.isEmpty(fileName)) {
							Log.i("video", fileName);
							startVideoPlayer(-1, fileName, 0);		
						}
						notifyDataSetChanged();
					}
				});
			}
		};
	}
}
