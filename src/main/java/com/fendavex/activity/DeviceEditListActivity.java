/*
 * Shows every camera in the app for bulk removal. Each camera's "tag_edit_sel" tag holds its
 * selection, and all cameras start selected. Delete gathers the selected IDs into del_list and
 * removes them one at a time. Each deletion calls deleteDevice on the head of the list. On
 * success, onDeleteDeviceFinish unsubscribes that device from push, drops it from del_list, and
 * posts MESSAGE_DELETE, whose handler starts deleting the next ID. Tapping a row opens
 * DeviceEditActivity for that camera.
 */
package com.fendavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.fendavex.adapter.DeviceEditListAdapter;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.camera.ICamera;
import com.fendavex.dps.WiPNUtils;
import com.fendavex.easyring.R;
import com.fendavex.gtpush.GTPushUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

public class DeviceEditListActivity extends BaseActivity {
	
	private static final int MESSAGE_DELETE = 1;
	
	private CameraList cameraList = null;
	private DeviceEditListAdapter adapter = null;
	private ListView listView = null;
	
	private Button buttonAll = null;
	private Button buttonReverse = null;
	private Button buttonDelete = null;
	
	/**
	 * IDs still waiting to be deleted; index 0 is always the one currently being deleted.
	 */
	private List<String> del_list = null;
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what == MESSAGE_DELETE){
				// The chain ends when no IDs remain; the list is refreshed either way.
				if(del_list.size() > 0){
					String did = del_list.get(0);
					// Later deletions in a chain pass false, whereas the first one, from
					// delete_sel, passes true.
					deleteDevice(did, false);
				}
				
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_list);
		setCustomActionBar(false,true);
		showDoneButton(true);
		
		cameraList = ((CameraApplication)this.getApplication()).getCameraList();
		
		findView();
		
		adapter = new DeviceEditListAdapter(this, cameraList);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				ICamera camera = cameraList.getCamera(position);
				
				Intent intent = new Intent(DeviceEditListActivity.this, DeviceEditActivity.class);
				intent.putExtra("device_did", camera.getID());
				startActivity(intent);
			}
		});
		
		// Sets every camera's tag to true, so the Boolean casts in select_all and delete_sel find
		// a value.
		this.select_all(false);
		
		
		del_list = new ArrayList<String>();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Redraws on return, for example after a name was changed in DeviceEditActivity.
		adapter.notifyDataSetChanged();
	}
	
	private void findView(){
		buttonAll = findViewById(R.id.button_all);
		buttonReverse = findViewById(R.id.button_reverse);
		buttonDelete = findViewById(R.id.button_delete);
		listView = findViewById(R.id.list_device);
		
		buttonAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				DeviceEditListActivity.this.select_all(false);
			}
		});
		
		buttonReverse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				DeviceEditListActivity.this.select_all(true);
			}
		});
		
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				DeviceEditListActivity.this.delete_sel();
			}
		});
	}
	
	@Override
	protected void onDoneClick(View v) {
		super.onDoneClick(v);
	}
	
	@Override
	protected void onDeleteDeviceFinish(int result) {
		
		// Only result 0 moves the chain on; any other result leaves del_list unchanged and deletes
		// nothing further.
		if(result == 0){
			String did = del_list.get(0);
			// Removes the device's push subscriptions; the FCM one is removed only when a token
			// exists.
			WiPNUtils.UnSubscribe(this,did);
			String token = FirebaseInstanceId.getInstance().getToken();
			if (!TextUtils.isEmpty(token)) {
				WiPNUtils.UnSubscribe(this, did, "FCM", token);
			}
			GTPushUtils.unbindDevices(this, did);
			
			// The head is removed only after the lookup above, so get(0) still named the device
			// that was just deleted.
			this.del_list.remove(0);
			
			// Goes through the handler, so the next deletion starts in a later message and not
			// inside this callback.
			handler.sendEmptyMessage(MESSAGE_DELETE);
		}
	}
	
	/**
	 * With false, every camera is marked selected; with true, each camera's current mark is
	 * flipped.
	 */
	private void select_all(boolean is_reverse){
			
		for(int i = 0; i < cameraList.count(); i++){
			ICamera camera = cameraList.getCamera(i);
			boolean tag = true;
			if(is_reverse){
				tag = (Boolean)camera.getTag("tag_edit_sel");
				tag = !tag;
			}
			camera.putTag("tag_edit_sel", tag);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	private void delete_sel(){
		
		del_list.clear();
		
		// Collects the IDs of all marked cameras in list order, then starts only the first
		// deletion; the rest follow through onDeleteDeviceFinish.
		for(int i = 0; i < cameraList.count(); i++){
			ICamera camera = cameraList.getCamera(i);
			boolean tag = (Boolean)camera.getTag("tag_edit_sel");
			if(tag){
				del_list.add(camera.getID());
			}
		}
		
		if(del_list.size() > 0){
			String did = del_list.get(0);
			deleteDevice(did, true);
		}
		
		adapter.notifyDataSetChanged();
	}
}
