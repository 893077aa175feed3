/*
 * Base screen that resolves the device named by the "device_did" intent extra to a camera from the
 * application's CameraList and keeps its id, name and camera object for subclasses. It builds a
 * custom action bar with a title, optional menu and back buttons, a settings button and a
 * bell/camera selector. Taps on these are routed to empty protected hooks, which subclasses
 * override. It also offers toast and progress-dialog helpers. Deleting a device first removes its
 * event pictures and recorded videos on a background thread, then clears its database rows, then
 * reports back through a listener, where the camera is removed only if the run was not cancelled.
 */
package com.fendavex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.camera.EVCamera;
import com.fendavex.camera.ICamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.dbutils.EventTable;
import com.fendavex.dbutils.RecordTable;
import com.fendavex.easyring.R;
import com.fendavex.listener.IRespondListener;
import com.fendavex.utils.Pub;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Subclasses rely on onCreate having run before they touch deviceDid, deviceName or camera; camera
 * stays null when the extra is missing or names no known device.
 */
public class BaseActivity extends AppCompatActivity {
    private final String TAG = "BaseActivity";
    /**
     * Both views are set only by setCustomActionBar; showTitle checks for null, but showSetting
     * does not, so it must be called after the action bar is built.
     */
    private View viewSetting = null;
    private TextView textTitle = null;

    protected String deviceDid;
    protected String deviceName;

    protected CameraList cameraList = null;
    protected ICamera camera = null;

    /**
     * progressCancel is cleared when a dialog is shown and set by its cancel listener; the
     * event-deletion thread polls it to stop early and to pick its result code.
     */
    protected ProgressDialog progressDialog = null;
    protected boolean progressCancel        = false;

    /**
     * Kept in a field because the deletion thread and the confirm-dialog callbacks read it after
     * deleteEvent or deleteDevice has returned.
     */
    protected String deleteDid                      = null;
    private IRespondListener deleteEventListener    = null;

    protected View mActionBarView = null;
    protected ImageView imageBell   = null;
    protected ImageView imageCamera = null;
    // 1 = bell, 2 = camera
    protected int deviceType        = EVCamera.DEVICE_TYPE_PPCS;

    @Override
    protected void onCreate(Bundle args) {
        super.onCreate(args);

        Intent intentCmd = getIntent();

        // The camera list is taken from the application object, so every screen sees and edits the
        // same list.
        cameraList = ((CameraApplication)getApplication()).getCameraList();

        if (intentCmd != null) {
            deviceDid = intentCmd.getStringExtra("device_did");
            Log.i(TAG, "onCreate "+ this.getLocalClassName() + " did:" + deviceDid);

            camera = cameraList.getCamera(deviceDid);

            if (camera != null) {
                deviceName = camera.getName();
            }
        }
    }

    /**
     * Replaces the standard action bar with the inflated custom layout, so getSupportActionBar
     * must return a bar, which depends on the activity theme. Menu and back buttons are shown only
     * on request, while the settings button and the bell/camera icons are always wired.
     */
    protected void setCustomActionBar(boolean hasMenuBtn, boolean hasBackBtn) {
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        LayoutInflater flater = LayoutInflater.from(this);
        mActionBarView = flater.inflate(R.layout.actionbar_layout, null);
        //得到自定义上下文栏
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setCustomView(mActionBarView, layout);

        //显示自定义左上方图片
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        // 隐藏原有的左上方ICON
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // The title starts as the activity label; showTitle can later overwrite it.
        textTitle = mActionBarView.findViewById(android.support.v4.R.id.title);
        textTitle.setText(getTitle());

        if (hasMenuBtn) {
            View view = mActionBarView.findViewById(R.id.menu);
            view.setVisibility(View.VISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuClick(v);
                }
            });
        }

        if (hasBackBtn) {
            View viewBack = mActionBarView.findViewById(R.id.back);
            viewBack.setVisibility(View.VISIBLE);
            viewBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClick(v);
                }
            });
        }

        viewSetting = mActionBarView.findViewById(R.id.setting);
        viewSetting.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onSettingClick(v);
            }
        });

        imageBell = mActionBarView.findViewById(R.id.bell);
        imageCamera = mActionBarView.findViewById(R.id.camera);
        // Choosing bell sets deviceType to PPCS, swaps the two icons to enabled/disabled, then
        // calls the hook with the new type; the camera icon does the same with VSTA and the
        // opposite icons.
        imageBell.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                BaseActivity.this.deviceType = EVCamera.DEVICE_TYPE_PPCS;
                imageBell.setImageResource(R.mipmap.bell_enable);
                imageCamera.setImageResource(R.mipmap.camera_disable);
                onSelectDeviceType(deviceType);
            }
        });

        imageCamera.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                BaseActivity.this.deviceType = EVCamera.DEVICE_TYPE_VSTA;
                imageBell.setImageResource(R.mipmap.bell_disable);
                imageCamera.setImageResource(R.mipmap.camera_enable);
                onSelectDeviceType(deviceType);
            }
        });
    }

    /**
     * Forwards the current device id so the next screen's onCreate resolves the same camera, and
     * slides the new screen in from the right.
     */
    protected void startActivityWithDID(Class<?> destActivity) {
        Intent intent = new Intent(this, destActivity);
        intent.putExtra("device_did",deviceDid);
        startActivity(intent);
        this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
    }

    protected void showSetting(boolean mode) {
        if (mode) {
            viewSetting.setVisibility(View.VISIBLE);
        } else {
            viewSetting.setVisibility(View.GONE);
        }
    }

    /**
     * The done, menu and edit helpers look their view up through the activity each time; passing
     * true both shows the view and sets its click handler.
     */
    protected void showDoneButton(boolean mode) {
        View view = findViewById(R.id.done);

        if (mode) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDoneClick(v);
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    protected void showMenuButton(boolean mode) {
        View view = findViewById(R.id.menu);

        if (mode) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuClick(v);
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    protected void showEditButton(boolean mode) {
        View view = findViewById(R.id.text_edit);

        if (mode) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEditClick(v);
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Passing false does nothing here, since this method has no branch for hiding the view.
     */
    protected void showRefreshButton(boolean mode) {
        View view = findViewById(R.id.refresh);

        if (mode) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefreshClick(v);
                }
            });
        }
    }

    protected void showTitle(String title) {
        if(textTitle != null) {
            textTitle.setText(title);
        }
    }

    protected void showTitle(int id) {
        showTitle(this.getResources().getString(id));
    }

    protected void showToast(String text) {
        Toast.makeText(this,text, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int id) {
        Toast.makeText(this, this.getResources().getString(id), Toast.LENGTH_SHORT).show();
    }

    protected void showToastLong(int id) {
        Toast.makeText(this, this.getResources().getString(id), Toast.LENGTH_LONG).show();
    }

    /**
     * Each call creates a new dialog and resets the cancel flag. A back-press cancel only sets
     * progressCancel and leaves the dialog to hideProgressDialog.
     */
    protected void showProgressDialog(int id) {
        progressCancel = false;
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(this.getResources().getString(id));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                progressCancel = true;
            }
        });
        progressDialog.show();
    }

    /**
     * Setting the field to null makes a second call harmless.
     */
    protected void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void onMenuClick(View view) {
    }

    /**
     * Finishes with the reverse slide animation of startActivityWithDID; onDoneClick does the same
     * unless overridden.
     */
    protected void onBackClick(View view) {
        this.finish();
        this.overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
    }

    protected void onSettingClick(View view) {
    }

    protected void onEditClick(View view) {
    }

    protected void onRefreshClick(View view) {
    }

    protected void onDoneClick(View view) {
        this.finish();
        this.overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
    }

    protected void onSelectDeviceType(int type) {
    }

    /**
     * The listener and did are stored in fields before the thread starts, because deleteAllEvent
     * reads them from there.
     */
    protected void deleteEvent(String did, IRespondListener listener) {
        deleteEventListener = listener;

        progressCancel = false;
        deleteDid = did;
        showProgressDialog(R.string.sdcard_delete_event);

        new Thread(runnableDeleteAllEvent).start();
    }

    private Runnable runnableDeleteAllEvent = new Runnable() {
        @Override
        public void run() {
            deleteAllEvent();
        }
    };
    /**
     * Runs on a worker thread. Files are deleted inside the loop, but table rows are deleted only
     * afterwards, so index i keeps pointing at the same row for the whole loop.
     */
    private void deleteAllEvent() {
        // The same event-type list is passed to count and getAt, so the indexes line up.
        List<Integer> eventTypeList = Pub.getEventTypeList(0);
        int count = EventTable.count(this, deleteDid, eventTypeList);

        for(int i = 0; i < count; i++) {
            if (progressCancel) {
                break;
            }

            Map<String, String> map = EventTable.getAt(this, deleteDid, eventTypeList, i);

            String picFile = EventTable.getPicturePath(map);
            if (picFile != null) {
                File file = new File(picFile);
                if (file.exists()) {
                    file.delete();
                }
            }

            // A negative record index means the event has no linked recording; otherwise the file
            // id and index pick the record row that holds the video path.
            int record_index = EventTable.getRecordIndex(map);
            if (record_index >= 0) {
                int fileid = EventTable.getFileID(map);
                Map<String, String> record = RecordTable.get(this, deleteDid, fileid, record_index);
                String mp4File = RecordTable.getVideoPath(record);
                if (mp4File != null) {
                    File file = new File(mp4File);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }

        // The rows for this device are deleted even when the loop stopped on cancel; only the
        // result code shows the cancellation.
        EventTable.Delete(this, deleteDid);
        RecordTable.Delete(this, deleteDid);

        hideProgressDialog();

        // Result 0 means every event was walked and 1 means the user cancelled. For example,
        // cancelling at i = 3 of 10 leaves files 3 to 9 on disk and reports 1.
        int resultCode = progressCancel ? 1 : 0;
        if (deleteEventListener != null) {
            deleteEventListener.OnResult(deleteDid, resultCode, null);
        }
    }

    /**
     * When confirm is true, the deletion runs only if the user presses OK in the dialog. In both
     * paths, the camera is removed from the database and from the shared list only when
     * deleteEvent reports 0, and onDeleteDeviceFinish always receives the result.
     */
    protected void deleteDevice(String did, boolean confirm) {
        deleteDid = did;

        if (confirm) {
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
                    .setTitle(R.string.del_alert)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteEvent(deleteDid, new IRespondListener() {
                                @Override public void OnResult(String did, int result, Object data) {
                                    if (result == 0) {
                                        DBHelper.deleteCamera(BaseActivity.this, deleteDid);
                                        cameraList.Remove(deleteDid);
                                    }

                                    onDeleteDeviceFinish(result);
                                }
                            });
                        }
                    }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        } else {
            deleteEvent(deleteDid, new IRespondListener() {
                @Override public void OnResult(String did, int result, Object data) {
                    if (result == 0) {
                        DBHelper.deleteCamera(BaseActivity.this, deleteDid);
                        // This path also clears the stored alarm count for the device; the
                        // confirmed path does not.
                        DBHelper.clearAlarmCount(BaseActivity.this, deleteDid);
                        cameraList.Remove(deleteDid);
                    }

                    onDeleteDeviceFinish(result);
                }
            });
        }
    }

    /**
     * Subclass hook; it is called from the listener of the deletion thread.
     */
    protected void onDeleteDeviceFinish(int result) {
    }
}
