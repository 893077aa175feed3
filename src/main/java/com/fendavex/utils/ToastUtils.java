/*
 * Shows a message as a long-duration toast in the given context.
 */
package com.fendavex.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void show(Context context,String msg){
        Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
    }
}
