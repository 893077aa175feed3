/*
 * Shows a popup numeric keypad for entering a lock password and passes a valid entry to a caller's
 * listener. The constructor inflates the layout, binds the ten digit keys and the delete and OK
 * buttons to one shared click handler, and builds the popup once. Each show call relabels and
 * retags the keys, then displays the popup centered. Digit presses append to the shared EditText,
 * and OK checks the length before calling back and closing.
 */
package com.fendavex.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.fendavex.easyring.R;
import com.fendavex.listener.IRespondListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class KeyBoardUtil {
    
    private Activity activity;
    private PopupWindow fragment_dialog;
    private EditText editText;
    private Button key00;
    private Button key01;
    private Button key02;
    private Button key03;
    private Button key04;
    private Button key05;
    private Button key06;
    private Button key07;
    private Button key08;
    private Button key09;
    private ImageButton keydel;
    private Button keyfin;
    /**
     * The array is built while the key fields are still null, so every slot stays null until
     * InitKeyButtonView fills it, and showKeyboard relies on that having run.
     */
    private Button[] keys = { key00, key01, key02, key03, key04, key05, key06,
            key07, key08, key09 };
    /**
     * Set on each show call; while it is null, OK still validates the entry and dismisses without
     * reporting it.
     */
    private IRespondListener respondListener = null;

    public KeyBoardUtil(Activity activity) {
        this.activity = activity;
        initPopupWindow();
    }
    
    private void initPopupWindow() {
        View view = LayoutInflater.from(activity).inflate(R.layout.keyboard,
                null);
        InitKeyButtonView(view);
        fragment_dialog = new PopupWindow(view,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        fragment_dialog.setAnimationStyle(R.style.AnimationPreview);
        // Focusable lets the popup take focus, and together with outside-touchable and the
        // transparent background it lets touches beyond the popup close it.
        fragment_dialog.setFocusable(true);
        fragment_dialog.setOutsideTouchable(true);
        fragment_dialog.setBackgroundDrawable(new ColorDrawable(0x0));
        // Stops the system soft keyboard from opening for the EditText, since input comes only
        // from the popup's own keys.
        fragment_dialog.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        
        // show replaces this listener with the caller's.
        fragment_dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            
            public void onDismiss() {
                fragment_dialog.dismiss();
            }
        });
        // Touches outside the popup close it, and both branches return false, so the event is
        // never consumed here.
        fragment_dialog.setTouchInterceptor(new View.OnTouchListener() {
            
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    fragment_dialog.dismiss();
                    return false;
                }
                return false;
            }
        });
    }
    
    /**
     * On a null view nothing is bound, and the fields and keys slots stay null.
     */
    private void InitKeyButtonView(View view) {
        if (view != null) {
            editText = view.findViewById(R.id.openLockPassword);
            key00 = view.findViewById(R.id.key00);
            key01 = view.findViewById(R.id.key01);
            key02 = view.findViewById(R.id.key02);
            key03 = view.findViewById(R.id.key03);
            key04 = view.findViewById(R.id.key04);
            key05 = view.findViewById(R.id.key05);
            key06 = view.findViewById(R.id.key06);
            key07 = view.findViewById(R.id.key07);
            key08 = view.findViewById(R.id.key08);
            key09 = view.findViewById(R.id.key09);
            keydel = view.findViewById(R.id.key_del);
            keyfin = view.findViewById(R.id.key_ok);
            
            // All twelve buttons share keyboardClicker, which tells them apart by view id.
            key00.setOnClickListener(keyboardClicker);
            key01.setOnClickListener(keyboardClicker);
            key02.setOnClickListener(keyboardClicker);
            key03.setOnClickListener(keyboardClicker);
            key04.setOnClickListener(keyboardClicker);
            key05.setOnClickListener(keyboardClicker);
            key06.setOnClickListener(keyboardClicker);
            key07.setOnClickListener(keyboardClicker);
            key08.setOnClickListener(keyboardClicker);
            key09.setOnClickListener(keyboardClicker);
            keydel.setOnClickListener(keyboardClicker);
            keyfin.setOnClickListener(keyboardClicker);
            
            keys[0] = key00;
            keys[1] = key01;
            keys[2] = key02;
            keys[3] = key03;
            keys[4] = key04;
            keys[5] = key05;
            keys[6] = key06;
            keys[7] = key07;
            keys[8] = key08;
            keys[9] = key09;
        }
    }
    
    private View.OnClickListener keyboardClicker = new View.OnClickListener() {
        public void onClick(View v) {
            
            // OK accepts exactly LOCK_PASSWD_LENGTH characters. With 4, "1234" goes to OnResult
            // with code 0 and a null extra, and the field is then cleared. An empty entry shows
            // the empty-password message. "123" or "12345" shows the length message and clears the
            // field. Every path closes the popup.
            if (v.getId() == R.id.key_ok) {
                String openLockPWD = editText.getText().toString();
                if (openLockPWD.length() == 0) {
                    showToast(R.string.open_lock_password_null);
                    fragment_dialog.dismiss();
                    return;
                }
                if (openLockPWD.length() > FlavorsUtils.LOCK_PASSWD_LENGTH) {
                    showToast(R.string.open_lock_password);
                    editText.setText(null);
                    fragment_dialog.dismiss();
                    return;
                }
                if (openLockPWD.length() < FlavorsUtils.LOCK_PASSWD_LENGTH) {
                    showToast(R.string.open_lock_password);
                    editText.setText(null);
                    fragment_dialog.dismiss();
                    return;
                }
                if (openLockPWD.length() != 0) {
                    if (respondListener != null) {
                        respondListener.OnResult(openLockPWD, 0, null);
                    }
                    editText.setText(null);
                }
                fragment_dialog.dismiss();
            }else if (v.getId() == R.id.key_del) {
                // Delete removes one trailing character and puts the cursor at the end, and on
                // empty text it does nothing.
                int tmp_n = editText.getText().toString().length();
                if (tmp_n > 0) {
                    String tmp = editText.getText().toString()
                            .substring(0, tmp_n - 1);
                    editText.setText(tmp);
                    editText.setSelection(editText.getText().toString().length());
                }
            } else {
                // Any other id is a digit key: its tag, set in showKeyboard, is parsed and
                // appended, so "12" plus the key tagged 7 becomes "127". Length is not capped
                // here, because OK enforces it.
                editText.setText(editText.getText().toString()
                        + Integer.parseInt(v.getTag().toString()));
                editText.setSelection(editText.getText().toString().length());
            }
        }
        
    };
    
    /**
     * Resolves the string resource through the host activity and shows it as a short toast.
     */
    protected void showToast(int id) {
        Toast.makeText(activity, activity.getResources().getString(id),
                Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Before every show, resets each digit key's label and tag to its index, and the click handler
     * reads that tag when a key is pressed.
     */
    private void showKeyboard() {
        int[] number = new int[10];
        List<Integer> numberList = new ArrayList<Integer>();
        for (int i = 0; i < 10; i++) {
            numberList.add(i);
        }
        
        Random random = new Random();
        for (int i = 10; i > 0; i--) {
            int pos = random.nextInt(i);
            android.util.Log.v("keybord", "pos ==== " + pos);
            number[10 - i] = i;
            android.util.Log.v("keybord", "numbers[10 - i] ==== " + number[10 - i]);
            numberList.remove(pos);
        }
        
        // keys are labelled in order 0-9
        for (int i = 0; i < 10; i++) {
            keys[i].setText(String.format("%d", i));
            keys[i].setTag(i);
        }
    }
    
    /**
     * Stores the OK listener and relabels the keys, then centers the popup in the parent's window.
     * Only after that does it swap in the caller's dismiss listener.
     */
    public void show(View parent, IRespondListener l,
            PopupWindow.OnDismissListener onDismissListener) {
        respondListener = l;
        showKeyboard();
        fragment_dialog.showAtLocation(parent, Gravity.CENTER, 0, 0);
        // 添加pop窗口关闭事件
        fragment_dialog.setOnDismissListener(onDismissListener);
        
    }
}
