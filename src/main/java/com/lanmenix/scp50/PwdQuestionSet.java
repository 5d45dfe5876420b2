/*
 * Sets the account's security question and answer, then moves on to Main. The picker reads cached
 * GetPasswordQuestion rows and fetches them with action 2 when there are none; choosing a row
 * stores its ID and text. Submitting checks the question and answer, asks for the password in a
 * popup, and runs action 1, which gets a random number and sends question, answer and password. On
 * success the question flag in UserSettings becomes "1", Main starts and this screen closes.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.callback.MessageListener;
import app.callback.PageListener;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.ChooseDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 密码问题设置Activity
 */

public class PwdQuestionSet extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PageListener, MessageListener {

    private TextView questionView;

    private EditText answerInput;

    private String questionId;

    private ArrayList<HashMap<String ,String>> questions;

    private ChooseDialog questionPopup;

    private ApiHelper helper;

    private String questionContent;

    private String password;

    private void fetchQuestions() {
        // Replaces the list on each call, so repeated reads do not pile up rows.
        questions = new ArrayList<>();
        helper.queryTables("GetPasswordQuestion", questions);
    }

    /**
     * 加载并显示问题列表
     */
    private void loadAndShowQuestions() {
        fetchQuestions();
        // With no cached rows, action 2 fetches them, and onTaskSuccess calls this method again
        // to show the picker when rows came.
        if(questions.size() > 0) {
            questionPopup = new ChooseDialog(this, getString(R.string.choose_question),
                    R.layout.question_item, questions,
                    new String[]{"QuestionContent"}, new int[]{R.id.pop_window_item_text}, this);
            questionPopup.show();
        } else {
            helper.runTaskWithAction(this, 2);
        }
    }

    @Override
    public void onTaskFailed(int action) {
        helper.showResponseMessage();
        helper.hideProgressDialog();
    }

    @Override
    public void onTaskSuccess(int action) {
        // Action 1 is the submit; the flag is stored before Main starts so the saved setting is in
        // place when this screen closes.
        if(action == 1) {
            helper.hideProgressDialog();
            UserSettings.setQuestionSetted("1");
            startActivity(new Intent(this, Main.class));
            finish();
            return;
        } else if(action == 2) {
            // Copies the fetched rows, then loadAndShowQuestions reads them again into a new list
            // and shows the picker; with no rows nothing is shown and no further request is sent,
            // which keeps an empty response from fetching again and again.
            helper.queryTables("GetPasswordQuestion", questions);
            if(questions.size() > 0) loadAndShowQuestions();
            return;
        }
    }

    @Override
    public boolean onTaskRun(int action) {
        String data;
        String api;
        switch(action){
            case 1:
                // The submit needs two requests in order: GetRandomNumber first, whose value goes
                // into the PasswordProtect request; a failed first call returns false and sends
                // nothing more.
                data = RequestBuilder.currentTimestampRequest();
                boolean status = helper.sendRequest("GetRandomNumber", data);
                if(!status) {
                    return status;
                }
                String randomNumber = helper.getRandomNumber();
                data = RequestBuilder.securityQuestionRequest(UserSettings.getAccNum(), questionId, questionContent,
                        answerInput.getText().toString(), password, randomNumber);
                api = "PasswordProtect";
                break;
            case 2:
                data = RequestBuilder.baseRequest();
                api = "GetPasswordQuestion";
                break;
            // Unknown action numbers send nothing and report failure.
            default:
                return false;
        }
        return helper.sendRequest(api, data);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.password_protect_btn:
                if(questionId == null) {
                    helper.showToast(getString(R.string.choose_question));
                    break;
                }
                if(answerInput.getText().toString().equals("")) {
                    helper.showToast(getString(R.string.please_input_answer));
                    break;
                }
                helper.showPasswordPopup(this);
                break;
            case R.id.password_protect_question:
                // The question view toggles: a tap while the picker is open closes it, otherwise
                // it opens the picker or starts a fetch.
                if(questionPopup != null && questionPopup.isShowing()) {
                    questionPopup.dismiss();
                } else {
                    loadAndShowQuestions();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_protect);

        helper = new ApiHelper(this);
        helper.setTitle(getString(R.string.security_setting));
        // Starts with the stored password; onMessage replaces it with the popup input before
        // action 1 runs.
        password = UserSettings.getPassword();

        questionView = findViewById(R.id.password_protect_question);
        questionView.setOnClickListener(this);
        Button protectBtn = findViewById(R.id.password_protect_btn);
        answerInput = findViewById(R.id.password_protect_answer);

        protectBtn.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes questions directly because the dialog was built on that list.
        questionContent = questions.get(position).get("QuestionContent");
        questionView.setText(questionContent);
        questionId = questions.get(position).get("QuestionID");
        questionPopup.dismiss();
    }

    @Override
    public void onMessage(String s) {
        password = s;
        helper.runTaskWithAction(this, 1);
    }

}
