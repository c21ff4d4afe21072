/*
 * A list setting restyles its title and summary with the shared typeface, app colors and fixed
 * text sizes whenever its row is bound.
 */
package com.privolor.keyboard.ui.overrides;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.utils.TypeFaceManager;

public class ListPreferenceRobotoLight extends ListPreference {

    public ListPreferenceRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        // The base binding runs first, so the values set below replace its default styling.
        super.onBindView(view);

        //title
        TextView titleView = view.findViewById(android.R.id.title);
        titleView.setAllCaps(false);
        titleView.setTypeface(TypeFaceManager.getTypeface());
        titleView.setTextColor(getContext().getResources().getColor(R.color.activate_custom));
        // Sizes are in scaled pixels and so follow the system font scale.
        titleView.setTextSize(16);

        //summary
        TextView summaryView = view.findViewById(android.R.id.summary);
        summaryView.setTypeface(TypeFaceManager.getTypeface());
        summaryView.setTextColor(getContext().getResources().getColor(R.color.checkboxSummary));
        summaryView.setTextSize(14);
    }

    public ListPreferenceRobotoLight(Context context) {
        super(context);
    }
}
