/*
 * Preference entry whose click opens a mail composer through AndroidUtil.createMail, using the
 * preference's context.
 */
package com.jalritro.androidrss;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.galrotec.android.AndroidUtil;

public class SuggestionPreference extends Preference {

    public SuggestionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onClick() {
                AndroidUtil.createMail(getContext());
    }
}
