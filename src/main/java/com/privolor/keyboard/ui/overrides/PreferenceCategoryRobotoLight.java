/*
 * A settings category header shows its title without forced capitals, in the shared typeface, the
 * accent color and 16 sp text.
 */
package com.privolor.keyboard.ui.overrides;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.utils.TypeFaceManager;

public class PreferenceCategoryRobotoLight extends PreferenceCategory {

    public PreferenceCategoryRobotoLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        // Only the title is restyled; the rest of the header keeps the base styling.
        super.onBindView(view);

        //title
        TextView titleView = view.findViewById(android.R.id.title);
        titleView.setAllCaps(false);
        titleView.setTypeface(TypeFaceManager.getTypeface());
        titleView.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
        titleView.setTextSize(16);
    }

    public PreferenceCategoryRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceCategoryRobotoLight(Context context) {
        super(context);
    }
}
