/*
 * Lets the user add a camera, either by sending Wi-Fi credentials through SmartConnect and then
 * searching for the device, or by searching the local network directly. A found device is saved
 * through DBHelper, and its details are packed into a MESSAGE_PAIR_DEVICE message for the handler.
 * The handler's _handleMessage adds the device to cameraList, restarts it and closes the screen.
 * The search callback never touches cameraList itself; that step always goes through the handler.
 */
package com.fendavex.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fendavex.adapter.SettingListAdapter;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;
import com.fendavex.utils.SearchBellUtils;
import com.mediatek.demo.smartconnection.SmartConnect;

import java.util.ArrayList;
import java.util.List;

public class AddCameraActivity extends BaseActivity implements AdapterView.OnItemClickListener {	
	private static final int MESSAGE_HIDE_PAIR_SUCCESS = 4;
	private static final int MESSAGE_P2P_ONALARM = 5;
	private static final int MESSAGE_PAIR_DEVICE = 3;
	private static final int MESSAGE_PAIR_FAIL = 6;
	
    private ListView listSettings = null;
    private List<String> listItems;
    private List<Class<?>> listClass;
	private SmartConnect smartConnect = new SmartConnect(this);
	
  /**
   * Built with no Looper argument, so it is bound to the thread that constructs the activity; work
   * posted from the search callback runs there, not inside the callback.
   */
  Handler handler = new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			_handleMessage(msg);
		}   	
    };
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera);
        setCustomActionBar(false, true);
        initData();
        
        listSettings = this.findViewById(R.id.list_add_item); 
        SettingListAdapter adapter = new SettingListAdapter(this, listItems);
        listSettings.setAdapter(adapter);
        //添加点击事件
        listSettings.setOnItemClickListener(this);
    }
    /**
     * Builds the two menu rows, Wi-Fi setup first and LAN search second; this order fixes the
     * positions tested in onItemClick.
     */
    private void initData(){
    	listItems = new ArrayList<String>();
		listClass = new ArrayList<Class<?>>();
    	Resources res = this.getResources(); 
    	String[] titles = new String[]{
    			res.getString(R.string.add_camera_wifi),
    			res.getString(R.string.add_camera_lan)
		};
		for (int i = 0; i < titles.length; i++) {
			listItems.add(titles[i]);
		}    	
    }    
    
   private void start_search(int search_timeout)
   {
	   SearchBellUtils utils = new SearchBellUtils(this,"user",10084);
	   // A timeout of 0 or less keeps the SearchBellUtils default; the Wi-Fi path passes 40 and
	   // the LAN row passes 0.
	   if (search_timeout>0)
		   utils.search_timeout  = search_timeout;
	   utils.StartSearch(true, EVCamera.DEVICE_TYPE_VSTA, new SearchBellUtils.IAddBellListener() {
		
		public void OnAdd(String deviceid,String bellname, String user, String confirmIndex) {
			Log.i("main", "OnAdd did:"+deviceid);
			
			// An empty device id is reported as MESSAGE_PAIR_FAIL and nothing is stored.
			if (TextUtils.isEmpty(deviceid)){				
				handler.sendEmptyMessage(MESSAGE_PAIR_FAIL);	
			} else {
				// The default password depends on the id prefix, checked without regard to case:
				// "VSTA123456" gets "888888", and any other id gets "admin".
				String pass = "admin";
				if (deviceid.toLowerCase().startsWith("vsta"))
					pass = "888888";
				// The database row is written here in the callback; only the camera list update
				// and the restart wait for the handler.
				DBHelper.addCamera(AddCameraActivity.this, bellname, deviceid, user, pass);

				Message msgPairDevice = new Message();
				msgPairDevice.what = MESSAGE_PAIR_DEVICE;
				Bundle b = new Bundle();
				b.putString("did", deviceid);
				b.putString("name", bellname);
				b.putString("user", user);
				b.putString("pwd", pass);
				b.putString("confirm_index", confirmIndex);
				msgPairDevice.setData(b);
				handler.sendMessage(msgPairDevice);
			}
		}
	});	   
   }
   
   private void start_wifi_install()
   {
	   smartConnect.start(R.layout.dialog_wifi_installation, R.id.button_ok, R.id.button_cancel, R.id.edit_wifi_name, R.id.edit_wifi_passwd, new SmartConnect.IOnClickListener() {
		
		// Only the OK button starts a search, using a timeout of 40; cancelling ends the flow
		// without searching.
		public void OnResult(int btn_id) {
			Log.i("add", "click "+btn_id);			
			if (btn_id == R.id.button_ok){
				start_search(40);
			}
		}
	});
   }
    //从剪切版中获取did
	private void addByClipboard()
	{

		// Takes the first clip item's text as the device id; a missing clip, an empty clip or an
		// item with no text returns without adding anything.
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData data = cmb.getPrimaryClip();
		if (data == null)
			return;
		if (data.getItemCount() == 0)
			return;
		
		CharSequence text = data.getItemAt(0).getText();
		if (text == null)
			return;
		String did = text.toString();
		
			// Uses the same prefix rule as the search path, but the camera is stored with the
			// fixed name "Camera" and user "admin".
			String password = "admin";
			if (did.toLowerCase().startsWith("vsta")){
				password = "888888";
			} 
			DBHelper.addCamera(this, "Camera", did, "admin", password);

			Message msgPairDevice = new Message();
			msgPairDevice.what = MESSAGE_PAIR_DEVICE;
			Bundle b = new Bundle();
			b.putString("did", did);
			b.putString("name", "Camera");
			b.putString("user", "admin");
			b.putString("pwd", password);
			msgPairDevice.setData(b);
			handler.sendMessage(msgPairDevice);

	}
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
                            int position, long id) {
        // Positions follow the order set in initData: 0 is Wi-Fi setup and 1 is the plain LAN
        // search.
        if (position == 0) {
        	start_wifi_install();
        } else if (position == 1) {
        	start_search(0);
        } else if (position == 2) {
        	addByClipboard();
        }
    }    
			/** 处理Handler消息 **/
		private void _handleMessage(Message msg) {
			
			// Only MESSAGE_PAIR_DEVICE is acted on; other message codes fall through and the
			// screen stays open.
			if (msg.what == MESSAGE_PAIR_DEVICE) {
				
				Bundle bl = msg.getData();
				
				String did = bl.getString("did");
				String name = bl.getString("name");
				String user = bl.getString("user");
				String pwd = bl.getString("pwd");
				cameraList.Add(name, did, user, pwd);
				
				// Stop is called before Start, which restarts the camera object that cameraList
				// returns for this did. The activity then finishes.
				ICamera cam = cameraList.getCamera(did); 
				cam.Stop();
				cam.Start();// 启动监控
				
				finish();
			} 

		}
	
}
