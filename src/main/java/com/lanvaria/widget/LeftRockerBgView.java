package com.lanvaria.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Top stick: a RockerBgView that moves left-right only, so y always reports 128.
 */
public class LeftRockerBgView extends RockerBgView {

    public LeftRockerBgView(Context context) {
        super(context);
        setSingleChannalBackground(false, true);
    }

    public LeftRockerBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleChannalBackground(false, true);
    }

    public LeftRockerBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleChannalBackground(false, true);
    }
}
