/*
 * Card mall screen: it sets the title, hides the title divider and finds the EPList fragment
 * declared in the layout, which it reloads whenever the screen resumes.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.fragment.EPList;

public class AddEpCard extends BaseActivity implements View.OnClickListener {

    private EPList epList;

    /**
     * Any click routed here opens the search screen with its own enter and exit animations.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(AddEpCard.this, SearchEPs.class);
        startActivity(intent);
        overridePendingTransition(
                R.anim.search_activity_enter, R.anim.search_activity_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_ep_card);

        ApiHelper helper = new ApiHelper(this);
        helper.setTitle(getString(R.string.card_mall));

        ImageView titleDivider = findViewById(R.id.title_divider);
        titleDivider.setVisibility(View.GONE);

        FragmentManager manager = getSupportFragmentManager();
        epList = (EPList) manager.findFragmentById(R.id.add_ep_card_eps);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first display and the return from the search screen,
        // so the list is rebuilt each time the screen comes back to the front.
        epList.reloadEPs(null);
    }
}
