/*
 * Checks the two custom toast layouts: a plain text toast with no image, and a pay toast whose
 * image shows success or failure. It also checks that each call shows one toast.
 */
package com.bravano.vvportal.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.touchv.aIJ3D34.R;

public class ToastHelperTest extends AppTestBase {

    /**
     * This returns the latest toast only, so each check must come right after the show call it
     * tests.
     */
    private View shownView() {
        return ShadowToast.getLatestToast().getView();
    }

    private int imageOf(View view) {
        // Reads the resource the toast image was created from, which tells the success and fail
        // images apart.
        return shadowOf(((ImageView) view.findViewById(R.id.iv_toast)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void toastsShowTheTextAndThePayImage() {
        ToastHelper.showToast(app, "saved");
        assertEquals("saved", ((TextView) shownView().findViewById(R.id.tv_toast)).getText().toString());
        // The plain toast layout has no image view at all.
        assertNull(shownView().findViewById(R.id.iv_toast));

        ToastHelper.showPayToast(app, "paid", true);
        assertEquals("paid", ((TextView) shownView().findViewById(R.id.tv_toast)).getText().toString());
        assertEquals(R.mipmap.ic_pay_toast_success, imageOf(shownView()));

        ToastHelper.showPayToast(app, "not paid", false);
        assertEquals("not paid", ((TextView) shownView().findViewById(R.id.tv_toast)).getText().toString());
        assertEquals(R.mipmap.ic_pay_toast_fail, imageOf(shownView()));
        // One toast per call: the plain toast and two pay toasts.
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
