/*
 * Shows the security menu as a list and opens the settings screen for the tapped entry.
 * buildItemList fills the rows the adapter displays, each with a label and a type code, and
 * onItemClick looks the code up by position and maps it to a screen.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.api.ApiHelper;

import com.lanmenix.easytong.xibeishida.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SafeCenter extends BaseActivity implements AdapterView.OnItemClickListener {
    private ArrayList<HashMap<String, String>> itemList;
    private ApiHelper uiHelper;

    /**
     * Row order here is the order on screen. The pay setting row is added only when
     * fingerprintStatus is not -1, so the positions after it shift; that is why clicks are routed
     * by itemType and not by position.
     */
    private void buildItemList() {
        HashMap<String, String> modify = new HashMap<>();
        modify.put("itemKey", getString(R.string.modify_password));
        modify.put("itemType", "1");
        itemList.add(modify);
        HashMap<String, String> protect = new HashMap<>();
        protect.put("itemKey", getString(R.string.security_setting));
        protect.put("itemType", "2");
        itemList.add(protect);
        if (uiHelper.fingerprintStatus() != -1) {
            HashMap<String, String> paySetting = new HashMap<>();
            paySetting.put("itemKey", getString(R.string.pay_setting));
            paySetting.put("itemType", "3");
            itemList.add(paySetting);
        }
        HashMap<String, String> unlockSetting = new HashMap<>();
        unlockSetting.put("itemKey", getString(R.string.unlock_setting));
        unlockSetting.put("itemType", "4");
        itemList.add(unlockSetting);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safe_center);
        uiHelper = new ApiHelper(this);
        uiHelper.setTitle(getString(R.string.safe_center));
        ListView list = findViewById(R.id.safe_center_list);
        itemList = new ArrayList<>();
        buildItemList();
        // Only the "itemKey" label is bound to the row view; "itemType" stays in the map for
        // onItemClick.
        list.setAdapter(new SimpleAdapter(this, itemList, R.layout.safe_center_item,
                new String[]{"itemKey"}, new int[]{R.id.safe_center_item_text}));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, without the pay setting row, position 2 holds type "4" and opens
        // UnlockSetting.
        String itemType = itemList.get(position).get("itemType");
        if (itemType == null) return;
        Intent intent;
        switch (itemType) {
            case "1":
                intent = new Intent(this, ModifyPassword.class);
                break;
            case "2":
                intent = new Intent(this, PasswordProtect.class);
                break;
            case "3":
                intent = new Intent(this, PaySetting.class);
                break;
            case "4":
                intent = new Intent(this, UnlockSetting.class);
                break;
            default:
                return;
        }
        startActivity(intent);
    }
}
