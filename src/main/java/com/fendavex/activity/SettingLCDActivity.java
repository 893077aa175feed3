/*
 * Edits the two-part text shown on a device's LCD. onCreate shows a loading dialog, posts a
 * 3-second timeout message and queries the current text. The reply is stored in lcdText and shown
 * by showParam through the handler. The done button joins title and message with # and sends them.
 * The handler finishes the screen on result code 0 and shows a failure toast for any other code.
 */
package com.fendavex.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.fendavex.easyring.R;
import com.fendavex.listener.IRespondListener;

public class SettingLCDActivity extends BaseActivity {
    private final int MESSAGE_FAIL = 2;
    private final int MESSAGE_SUCCESS = 0;
    private final int MESSAGE_PARAMS = 3;
    private final int MESSAGE_TIMEOUT = 4;

    private EditText editTitle = null;
    private EditText editMessage = null;
    private String lcdText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.setting_lcd_ctrl);

        setCustomActionBar(false, true);
        showDoneButton(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.get_params));
        progressDialog.show();
        // Whichever of MESSAGE_TIMEOUT or MESSAGE_PARAMS arrives first hides the dialog, and the
        // later one hides it again with no further effect.
        handler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, 3000);

        findView();

        camera.queryLCDText(new IRespondListener() {
            @Override
            public void OnResult(String cameraID, int resultCode, Object o) {
                // The reply object is cast to String. A null or empty reply clears both fields in
                // showParam.
                lcdText = (String) o;
                handler.sendEmptyMessage(MESSAGE_PARAMS);
            }
        });
    }

    @Override
    protected void onDoneClick(View v) {
        // 标题和内容以 # 分隔
        String text = editTitle.getText().toString() + "#" + editMessage.getText().toString();
        Log.i("lcd", "set text:" + text);
        camera.setLCDText(text, new IRespondListener() {
            @Override
            public void OnResult(String cameraID, int resultCode, Object o) {
                // Only code 0 counts as success. Any other code shows the failure toast and keeps
                // the screen open for another try.
                handler.sendEmptyMessage(resultCode == 0 ? MESSAGE_SUCCESS : MESSAGE_FAIL);
            }
        });
    }

    private void findView() {
        editTitle = findViewById(R.id.edit_title);
        editMessage = findViewById(R.id.edit_message);
    }

    private void showParam() {
        progressDialog.hide();
        if (TextUtils.isEmpty(lcdText)) {
            editTitle.setText("");
            editMessage.setText("");
        } else {
            // String.split drops trailing empty parts. "Front#Hello" gives two parts; "Front#"
            // gives one, so only the title is filled; "A#B#C" gives three, so both fields are
            // cleared.
            String[] tmp = lcdText.split("#");
            if (tmp.length == 1) {
                editTitle.setText(tmp[0]);
                editMessage.setText("");
            } else if (tmp.length == 2) {
                editTitle.setText(tmp[0]);
                editMessage.setText(tmp[1]);
            } else {
                editTitle.setText("");
                editMessage.setText("");
            }
        }
    }

    /**
     * A Handler with no looper argument runs on the thread that created the activity, so the
     * camera callbacks pass results here before any view is touched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SUCCESS:
                    showToast(R.string.set_params_success);
                    finish();
                    // Applied right after finish so that the closing uses the slide-out animation.
                    overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
                    break;
                case MESSAGE_PARAMS:
                    showParam();
                    break;
                case MESSAGE_FAIL:
                    showToast(R.string.sdcard_set_failed);
                    break;
                case MESSAGE_TIMEOUT:
                    progressDialog.hide();
                    break;
                default:
                    break;
            }
        }
    };

}
