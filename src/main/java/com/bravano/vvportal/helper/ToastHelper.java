/*
 * Shows short, centred toasts built from custom layouts: one with text only, and one for payment
 * results that adds a success or failure icon.
 */
package com.bravano.vvportal.helper;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.touchv.aIJ3D34.R;

public final class ToastHelper {
    public static void showToast(Context context, String msg) {
        Toast toast = new Toast(context);
        // The view is inflated with no parent because the toast owns it. Text set after setView
        // still shows, since the same view object is changed.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_toast_no_img, null);
        TextView tvToast = view.findViewById(R.id.tv_toast);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        tvToast.setText(msg);
        toast.show();
    }

    public static void showPayToast(Context context, String msg, boolean isSuccess) {
        Toast toast = new Toast(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
        TextView tvToast = view.findViewById(R.id.tv_toast);
        ImageView ivToast = view.findViewById(R.id.iv_toast);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        tvToast.setText(msg);
        // isSuccess only picks the icon; text, position and duration match showToast.
        if (isSuccess) {
            ivToast.setImageResource(R.mipmap.ic_pay_toast_success);
        } else {
            ivToast.setImageResource(R.mipmap.ic_pay_toast_fail);
        }
        toast.show();
    }
}
