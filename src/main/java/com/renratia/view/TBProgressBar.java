/*
 * A ProgressBar whose only constructor, the one used by layout inflation with attributes, applies
 * the platform's horizontal progress bar style.
 */
package com.renratia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar for layouts.
 */
public class TBProgressBar extends ProgressBar {
    public TBProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
