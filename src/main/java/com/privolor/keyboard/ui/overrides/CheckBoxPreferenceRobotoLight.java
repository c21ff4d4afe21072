/*
 * A checkbox setting restyles its title and summary with the shared typeface, app colors and fixed
 * text sizes each time its row is bound.
 */
package com.privolor.keyboard.ui.overrides;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.utils.TypeFaceManager;

public class CheckBoxPreferenceRobotoLight extends CheckBoxPreference {

    public CheckBoxPreferenceRobotoLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        // The base binding runs first so the standard row views exist, and the styling below
        // overrides their defaults.
        super.onBindView(view);

        //title
        TextView titleView = view.findViewById(android.R.id.title);
        titleView.setAllCaps(false);
        titleView.setTypeface(TypeFaceManager.getTypeface());
        titleView.setTextColor(getContext().getResources().getColor(R.color.activate_custom));
        // Single-argument setTextSize uses scaled pixels, so 16 and 14 follow the user's font
        // scale.
        titleView.setTextSize(16);

        //summary
        TextView summaryView = view.findViewById(android.R.id.summary);
        summaryView.setTypeface(TypeFaceManager.getTypeface());
        summaryView.setTextColor(getContext().getResources().getColor(R.color.checkboxSummary));
        summaryView.setTextSize(14);
    }

    public CheckBoxPreferenceRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreferenceRobotoLight(Context context) {
        super(context);
    }
}
