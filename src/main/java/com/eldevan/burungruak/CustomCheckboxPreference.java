/*
 * Behaves as a CheckBoxPreference in every respect except binding. The four constructors only
 * forward to the base class. After the base class binds the row, the title TextView is switched to
 * multi-line.
 */
package com.eldevan.burungruak;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Checkbox preference whose title is not limited to a single line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributes, int styleAttribute) {
        super(context, attributes, styleAttribute);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributes, int styleAttribute, int styleRes) {
        super(context, attributes, styleAttribute, styleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Runs after super, so it acts on the title view as the base binding left it.
        super.onBindViewHolder(holder);
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // When the bound layout has no view with the android.R.id.title id, the title is left
        // unchanged.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
