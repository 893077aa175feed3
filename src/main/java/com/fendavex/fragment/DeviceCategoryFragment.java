/*
 * Lists the cameras of the application-wide CameraList for one category and opens a
 * category-specific screen when a row is tapped. newInstance stores the category in the fragment
 * arguments, and onCreate reads it back. onCreateView then builds the adapter over the shared list
 * with that category. A tap goes to showDevice, which maps category 1, 2 or 3 to the event, daily
 * or video list activity. It passes the device ID and the category along.
 */
package com.fendavex.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fendavex.activity.DailyListActivity;
import com.fendavex.activity.EventListActivity;
import com.fendavex.activity.VideoListActivity;
import com.fendavex.adapter.DeviceCategoryListAdapter;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.camera.ICamera;
import com.fendavex.easyring.R;

public class DeviceCategoryFragment extends Fragment {

    /**
     * Stays 0 when the fragment has no arguments; only 1, 2 and 3 lead anywhere on tap.
     */
    private int category = 0;
    private View view = null;
    private ListView listViewDevice = null;
    private CameraList cameraList = null;
    private  DeviceCategoryListAdapter adapter = null;

    public static DeviceCategoryFragment newInstance(int category) {
        DeviceCategoryFragment fragment = new DeviceCategoryFragment();
        Bundle args = new Bundle();
        args.putInt("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The default 1 applies only when a bundle exists but lacks the key; with no bundle at
            // all the category remains 0.
            category = args.getInt("category", 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_device_category, container, false);
        listViewDevice = view.findViewById(R.id.list_device);
        CameraApplication cameraApplication = (CameraApplication)getActivity().getApplication();
        cameraList = cameraApplication.getCameraList();
        adapter = new DeviceCategoryListAdapter(getActivity(), cameraList, category);
        listViewDevice.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listViewDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDevice(position);
            }
        });
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws on return so rows reflect camera state that changed while another screen was in
        // front.
        adapter.notifyDataSetChanged();
    }

    private void showDevice(int nPosition) {
        Class<?> cls = null;
        // The row position is used as an index into the shared CameraList itself, not into the
        // adapter.
        ICamera camera = cameraList.getCamera(nPosition);
        switch (category){
            case 1:
                cls = EventListActivity.class;
                break;
            case 2:
                cls = DailyListActivity.class;
                break;
            case 3:
                cls = VideoListActivity.class;
                break;
        }
        // Any other category leaves cls null, so the tap does nothing.
        if (cls != null) {
            Intent intent = new Intent(getActivity(), cls);
            intent.putExtra("device_did", camera.getID());
            intent.putExtra("category", category);
            startActivity(intent);
        }
    }
}
