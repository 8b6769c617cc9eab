/*
 * Shows its layout as a dialog-style screen whose window spans the full width, sizes to its
 * content and sits at the bottom.
 */
package com.telnotra.rypeilian

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import res.FeatureDetailLayouts

class CommonLogoutDialog : g.b_2() {

    companion object {
        /**
         * Shared by all instances; onDestroy sets it back to false.
         */
        private var wasShown = false
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FeatureDetailLayouts.commonLogoutDialog)

        // 宽度铺满，高度自适应
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // 居底显示
        window.setGravity(Gravity.BOTTOM)
    }

    override fun onDestroy() {
        super.onDestroy()
        if(wasShown){
            wasShown = false
        }
    }
}
