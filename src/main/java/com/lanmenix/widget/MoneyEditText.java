package com.lanmenix.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Arrays;

/**
 * EditText that only ever holds an amount: digits, then at most one point with up to two
 * decimals, e.g. "12", "12." or "12.05". It may be empty, but never holds a bare ".", so callers
 * can parse any non-empty text as a number.
 */
public class MoneyEditText extends EditText {

    public MoneyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Added to the filters from the layout (such as maxLength), not in their place.
        InputFilter[] filters = getFilters();
        filters = Arrays.copyOf(filters, filters.length + 1);
        filters[filters.length - 1] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                String result = dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
                if (result.matches("(\\d+(\\.\\d{0,2})?)?")) {
                    return null;
                }
                // Rejects the edit: the replaced part of the old text stays.
                return dest.subSequence(dstart, dend);
            }
        };
        setFilters(filters);
    }
}
