/*
 * Lets the user pick Chinese or English with check marks, and saves the choice only when the
 * confirm button is pressed. Until then the choice is held in language. Confirming stores it in
 * UserSettings, returns RESULT_OK to the caller and closes the screen. Leaving without confirming
 * keeps the saved setting.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.api.ApiHelper;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;

/**
 * @apiNote 改变APP语言类
 */
public class ChangeLanguage extends BaseActivity implements View.OnClickListener {

    private ImageView chineseCheck; // 中文
    private ImageView englishCheck; // 英文
    /**
     * onClick sets 1 for Chinese and 2 for English.
     */
    private int language; // 语言标识

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_language);

        /* 设置标题 */
        ApiHelper helper = new ApiHelper(this);
        String title = getString(R.string.change_language);
        helper.setTitle(title);

        /* 获取中文和英文选项的勾号 */
        chineseCheck = findViewById(R.id.change_language_chinese_check);
        englishCheck = findViewById(R.id.change_language_english_check);

        /* 根据语言标识，设置勾号的显示与否 */
        language = UserSettings.getLanguage();
        // Any stored value other than 2 shows the Chinese check.
        if (language == 2) {
            englishCheck.setVisibility(View.VISIBLE);
            chineseCheck.setVisibility(View.INVISIBLE);
        } else {
            englishCheck.setVisibility(View.INVISIBLE);
            chineseCheck.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_language_chinese: // 切换到中文
                language = 1;
                chineseCheck.setVisibility(View.VISIBLE);
                englishCheck.setVisibility(View.INVISIBLE);
                break;
            case R.id.change_language_english: // 切换到英语
                language = 2;
                chineseCheck.setVisibility(View.INVISIBLE);
                englishCheck.setVisibility(View.VISIBLE);
                break;
            case R.id.change_language_confirm: // 确认语言改变
                UserSettings.setLanguage(language);
                setResult(RESULT_OK);
                finish();
                break;
        }
    }
}
