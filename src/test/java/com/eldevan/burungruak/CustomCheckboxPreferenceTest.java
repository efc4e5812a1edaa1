/*
 * Builds bare rows of TextViews, each made single-line by singleLine(), and binds the preference
 * to them through PreferenceViewHolder.createInstanceForTests. Each view's maximum line count then
 * shows what binding changed.
 */
package com.eldevan.burungruak;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    static TextView singleLine(Context context, int id) {
        TextView view = new TextView(context);
        view.setId(id);
        // A single-line view has a maximum of 1 line, which is the state binding has to change.
        view.setSingleLine(true);
        return view;
    }

    @Test
    public void aLongTitleWrapsAndAHolderWithoutATitleIsLeftAlone() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        String title = "Keep every downloaded track in the cache after the playlist changes";
        preference.setTitle(title);

        LinearLayout row = new LinearLayout(context);
        TextView titleView = singleLine(context, android.R.id.title);
        row.addView(titleView);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(title, titleView.getText().toString());
        // The maximum rises to Integer.MAX_VALUE, so the title can wrap to any number of lines.
        assertEquals(Integer.MAX_VALUE, titleView.getMaxLines());

        LinearLayout untitled = new LinearLayout(context);
        // This row holds only text1 and no android.R.id.title, so binding finds no title and the
        // view keeps its one line.
        TextView other = singleLine(context, android.R.id.text1);
        untitled.addView(other);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(untitled));
        assertEquals(1, other.getMaxLines());
    }
}
