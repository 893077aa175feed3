/*
 * Shows the application's cameras whose IDs match deviceType and runs pairing from the pair
 * button. start_pair disables the button and starts a bell search. The search callback saves a
 * found device to the database and posts a message to the handler. The handler adds the device to
 * the shared CameraList, restarts its connection and re-enables the button. If the phone is on the
 * device's WiFi access point, it also opens WiFi setup. Tapping a connected row opens
 * PlayActivity; tapping an offline one restarts its connection and shows a toast.
 */
package com.fendavex.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.fendavex.activity.AddCameraActivity;
import com.fendavex.activity.PlayActivity;
import com.fendavex.activity.SettingWifiActivity;
import com.fendavex.adapter.DeviceListAdapter;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.easyring.R;
import com.fendavex.utils.Pub;
import com.fendavex.utils.SearchBellUtils;

import java.util.ArrayList;

public class DeviceFragment extends Fragment {
    private static final String TAG = "DeviceFragment";

    /**
     * Only MESSAGE_PAIR_DEVICE and MESSAGE_PAIR_FAIL are posted, both from the search callback in
     * start_pair.
     */
    private static final int MESSAGE_PAIR_DEVICE = 3;
    private static final int MESSAGE_HIDE_PAIR_SUCCESS = 4;
    private static final int MESSAGE_P2P_ONALARM = 5;
    private static final int MESSAGE_PAIR_FAIL = 6;

    private Button button_pair = null;
    private View view = null;
    private ListView listViewDevice = null;
    private View viewLogo = null;
    private CameraList cameraList = null;
    private  DeviceListAdapter adapter = null;
    /**
     * Set together with pairing_did when MESSAGE_PAIR_DEVICE adds a device; nothing in this class
     * clears either.
     */
    public boolean is_pairing = false;
    public String pairing_did = null;
    /**
     * Selects both the search type passed to StartSearch and which IDs pass EVCamera.IsValidID in
     * initCameraList. With 1 the button searches; any other value opens AddCameraActivity.
     */
    public int deviceType = 1;

    /**
     * Created without a Looper, so it binds to the creating thread's Looper and _handleMessage
     * runs there. The search callback posts to it instead of touching views itself.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            _handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the cached view keeps the list, adapter and listeners from being rebuilt when
        // the view is requested again.
        if (view != null)
            return view;
        view = inflater.inflate(R.layout.fragment_device, container, false);
        button_pair = view.findViewById(R.id.button_pair);
        listViewDevice = view.findViewById(R.id.list_device);
        viewLogo = view.findViewById(R.id.layout_logo);

        deviceType = 0;
        // The second assignment wins, so after view creation deviceType is 1 and the button takes
        // the search path unless the public field is changed afterwards.
        deviceType = 1;

        button_pair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(deviceType == 1){
                    start_pair();
                }
                else{
                    Intent intent = new Intent(getActivity(), AddCameraActivity.class);
                    startActivity(intent);
                }
            }
        });
        // The adapter must exist before initCameraList, which calls adapter.setList; it also fills
        // cameraList, which the count check below reads.
        adapter = new DeviceListAdapter(getActivity());
        listViewDevice.setAdapter(adapter);
        initCameraList();
        listViewDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                start_video(position);
            }
        });
        // Counts every camera in the shared list, not only those passing the deviceType filter.
        if (cameraList.count() > 0) {
            listViewDevice.setVisibility(View.VISIBLE);
            viewLogo.setVisibility(View.GONE);
        }
        else {
            listViewDevice.setVisibility(View.GONE);
            viewLogo.setVisibility(View.VISIBLE);
        }
        return view;
    }

    //禁止保存状态
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState!=null)
            outState.remove("android:support:fragments");
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        // Visibility is decided from the current count before initCameraList reloads the filtered
        // rows.
        adapter.notifyDataSetChanged();
        if (cameraList.count() > 0){
            listViewDevice.setVisibility(View.VISIBLE);
            viewLogo.setVisibility(View.GONE);
        }
        else{
            listViewDevice.setVisibility(View.GONE);
            viewLogo.setVisibility(View.VISIBLE);
        }
        // Re-filters so cameras added or removed on other screens appear here.
        initCameraList();
        super.onResume();
    }

    private void start_pair(){
        view.findViewById(R.id.layout_logo).setVisibility(View.GONE);
        button_pair.setBackgroundResource(R.mipmap.pairing_button);
        // Disabling blocks a second search while one runs; only MESSAGE_PAIR_DEVICE or
        // MESSAGE_PAIR_FAIL enables the button again.
        button_pair.setEnabled(false);
        button_pair.setText(R.string.pairing);

        String user =  Pub.getCameraUser(getActivity());
        // The port comes from a string resource parsed as a number, so a non-numeric value throws
        // NumberFormatException here.
        int nPort = Integer.parseInt(getActivity().getString(R.string.search_port));
        SearchBellUtils utils = new SearchBellUtils(getActivity(), user, nPort);
        utils.StartSearch(false, deviceType, new SearchBellUtils.IAddBellListener() {
            @Override
            public void OnAdd(String did, String name, String user, String strIndex) {
                Log.i("main", "OnAdd did:" + did);
                // A null or empty ID from the search counts as a failed pairing.
                if (TextUtils.isEmpty(did)) {
                    handler.sendEmptyMessage(MESSAGE_PAIR_FAIL);
                    return;
                }
                String pwd;
                // The prefix test is case-insensitive: "VSTA123" lowercases to "vsta123" and gets
                // the first password, while other IDs get "admin".
                if (did.toLowerCase().startsWith("vsta"))
                    pwd = "888888";
                else
                    pwd = "admin";
                // The device is stored in the database from the callback, and the in-memory list
                // is updated later by the handler.
                DBHelper.addCamera(getActivity(), name, did, user, pwd);
                Message message = new Message(); //创建一个消息对象

                message.what = MESSAGE_PAIR_DEVICE; //设置消息的类型
                Bundle data = new Bundle();
                data.putString("did", did);
                data.putString("name", name);
                data.putString("user", user);
                data.putString("pwd", pwd);
                data.putString("confirm_index", strIndex);
                message.setData(data);
                handler.sendMessage(message);   //通知主线程处理消息

            }
        });
    }

    private void start_video(int nPosition){
        // The position indexes the adapter's filtered list, not the shared CameraList.
        ICamera camera = adapter.get(nPosition);
        if (camera.isConnected()) {
            Intent intent = new Intent(getActivity(), PlayActivity.class);
            intent.putExtra("device_did", camera.getID());
            startActivity(intent);
        }
        else{
            // Stop then Start restarts the connection attempt; the user has to tap again once the
            // camera is online.
            camera.Stop();
            camera.Start();
            String strMessage = getActivity().getResources().getString(R.string.camera_not_online);
            Toast.makeText(getActivity(), strMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The position is not used; every row is redrawn.
     */
    public void setCameraStatus(int nPosition){
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void _handleMessage(Message msg) {
        switch (msg.what){
            case MESSAGE_P2P_ONALARM: {
                break;
            }
            case MESSAGE_PAIR_DEVICE: {
                Bundle data = msg.getData();
                String did = data.getString("did");
                String name = data.getString("name");
                // The user the search returned, as OnAdd stored it.
                String user = data.getString("user");
                String pwd = data.getString("pwd");

                // Adding to the shared list first lets getCamera(did) just below find the new
                // device.
                cameraList.Add(name, did, user, pwd);

                pairing_did = did;
                ICamera camera0 = cameraList.getCamera(did);
                camera0.Stop();
                // Restarting starts a connection to the newly added device.
                camera0.Start();
                is_pairing = true;

                listViewDevice.setVisibility(View.VISIBLE);
                button_pair.setBackgroundResource(R.mipmap.pair_button);
                button_pair.setEnabled(true);
                button_pair.setText(R.string.add_device);
                // When the phone is joined to the device's own access point, WiFi setup for this
                // device opens next.
                if (Pub.isDeviceWifiAp(getActivity())) {
                    Intent intent = new Intent(getActivity(), SettingWifiActivity.class);
                    intent.putExtra("device_did", did);
                    getActivity().startActivity(intent);
                }
                initCameraList();
                break;
            }
            case MESSAGE_HIDE_PAIR_SUCCESS: {
                break;
            }
            case MESSAGE_PAIR_FAIL:
                // Shows the logo again, which start_pair hid, and restores the button to its idle
                // look.
                viewLogo.setVisibility(View.VISIBLE);
                button_pair.setBackgroundResource(R.mipmap.pair_button);
                button_pair.setEnabled(true);
                button_pair.setText(R.string.add_device);
                break;
        }
    }

    private void initCameraList(){

        ArrayList<ICamera> list = new ArrayList<>();
        // Without an attached activity it returns before touching cameraList or the adapter.
        if (getActivity() == null)
            return;
        CameraApplication cameraApplication = (CameraApplication)getActivity().getApplication();
        cameraList = cameraApplication.getCameraList();
        for (int i = 0; i < cameraList.count(); i++) {
            ICamera camera = cameraList.getCamera(i);
            // Keeps only cameras whose ID is valid for the current deviceType.
            if (EVCamera.IsValidID(camera.getID(), deviceType))
                list.add(camera);
        }
        adapter.setList(list);
    }

    public void updateCameraList(){
        initCameraList();
    }
}
