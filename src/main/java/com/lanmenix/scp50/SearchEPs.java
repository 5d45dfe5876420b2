/*
 * Searches by keyword and shows the results in an EPList fragment. The input gets focus and the
 * soft keyboard only after the enter animation ends. The search key reloads the fragment with the
 * trimmed text, and that keyword is reloaded again on each resume.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.fragment.EPList;

public class SearchEPs extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private EditText searchInput;
    private EPList epList;
    private String keyword;

    @Override
    public void onClick(View v) {
        // Each click routed here closes the search; the transition call comes after finish() so
        // the search exit animation plays.
        finish();
        overridePendingTransition(R.anim.search_activity_enter, R.anim.search_activity_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_eps);
        searchInput = findViewById(R.id.search_eps_condition);
        // Focus is given later, in onEnterAnimationComplete.
        searchInput.clearFocus();
        searchInput.setOnEditorActionListener(this);
        epList = (EPList) getSupportFragmentManager().findFragmentById(R.id.search_eps_items);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            ApiHelper helper = new ApiHelper(this);
            helper.hideKeyboard();
            keyword = searchInput.getText().toString().trim();
            // A blank or all-space keyword is consumed without a reload and is still stored, so
            // onResume skips it as well.
            if (keyword.equals("")) return true;
            epList.reloadEPs(keyword);
            return true;
        }
        return false;
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        searchInput.setFocusable(true);
        searchInput.setFocusableInTouchMode(true);
        searchInput.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        if (inputManager != null) inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the last non-empty search on return to this screen, so the results are fetched
        // again.
        if (keyword != null && !keyword.equals("")) epList.reloadEPs(keyword);
    }
}
