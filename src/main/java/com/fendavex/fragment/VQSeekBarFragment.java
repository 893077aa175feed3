/*
 * Shows a seek bar that sets one camera's video quality. newInstance stores the device ID, and
 * onCreate resolves it to a camera from the shared CameraList. onCreateView starts the bar at 50,
 * or at the value kept in the camera's "quality" tag if one exists. Releasing the bar sends the
 * value to the camera and writes it back to the tag, so a later instance restores it.
 */
package com.fendavex.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.camera.ICamera;
import com.fendavex.easyring.R;

public class VQSeekBarFragment extends Fragment {

    private SeekBar seekBar = null;
    private int quality = 50;
    private ICamera camera;

    public static VQSeekBarFragment newInstance(String did) {
        VQSeekBarFragment fragment = new VQSeekBarFragment();
        Bundle args = new Bundle();
        args.putString("device_did", did);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String did = args.getString("device_did");
            CameraApplication cameraApplication = (CameraApplication)getActivity().getApplication();
            CameraList cameraList = cameraApplication.getCameraList();
            // onCreateView calls camera.getTag, so the fragment needs arguments from newInstance
            // with an ID present in the list.
            camera = cameraList.getCamera(did);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_vqseekbar, container, false);
        seekBar = rootView.findViewById(R.id.seek_quality);
        seekBar.setProgress(50);
        Object obj = camera.getTag("quality");
        if (obj != null) {
            // The tag holds the Integer stored in onStopTrackingTouch, unboxed here.
            quality = (int) obj;
            seekBar.setProgress(quality);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging only updates the field; the value goes to the camera once on release,
                // so one drag sends one command.
                quality = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                camera.setVideoQuality(quality);
                camera.putTag("quality", quality);
            }
        });
        return rootView;
    }
}
