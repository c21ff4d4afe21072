package com.privolor.keyboard.ui.overrides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.utils.TypeFaceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreferenceControlsTest {

    /** The app's settings screen with the three controls. */
    public static class SettingsActivity extends PreferenceActivity {
        @SuppressWarnings("deprecation")
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @Test
    public void rowsOfAPreferenceScreenGetTheAppTypefaceColoursAndSizes() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());

        View categoryRow = adapter.getView(0, null, list);
        assertTitle(categoryRow, R.color.colorAccent);

        for (int i = 1; i <= 2; i++) {
            View row = adapter.getView(i, null, list);
            assertTitle(row, R.color.activate_custom);
            assertText(row.findViewById(android.R.id.summary), R.color.checkboxSummary, 14);
        }
    }

    @Test
    public void aReusedRowIsStyledAgain() {
        Context context = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference plain = new CheckBoxPreference(context);
        plain.setTitle("Plain");
        View row = plain.getView(null, null);
        TextView title = row.findViewById(android.R.id.title);
        title.setAllCaps(true);
        title.setTextSize(30);

        CheckBoxPreferenceRobotoLight styled = new CheckBoxPreferenceRobotoLight(context);
        styled.setTitle("Styled");
        assertSame(row, styled.getView(row, null));
        assertTitle(row, R.color.activate_custom);
        assertText(row.findViewById(android.R.id.summary), R.color.checkboxSummary, 14);
    }

    private static void assertTitle(View row, int colour) {
        TextView title = row.findViewById(android.R.id.title);
        assertFalse(title.isAllCaps());
        assertText(title, colour, 16);
    }

    private static void assertText(TextView view, int colour, int sp) {
        Context context = view.getContext();
        assertSame(TypeFaceManager.getTypeface(), view.getTypeface());
        assertEquals(context.getColor(colour), view.getCurrentTextColor());
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
        assertEquals(px, view.getTextSize(), 0.01f);
    }
}
