/*
 * Lets the user set a security question and answer for the account. The question list is fetched
 * lazily: the first tap on the question view runs action 2, whose result is copied into questions
 * and shown in a ChooseDialog, and picking a row stores its ID and text. The submit button checks
 * for a chosen question and a non-empty answer, then asks for the password in a popup; onMessage
 * stores it and runs action 1, which fetches a random number and sends question, answer and
 * password together. Results come back through onTaskSuccess and onTaskFailed, keyed by the action
 * number.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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
 * 密码保护Activity
 */

public class PasswordProtect extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PageListener, MessageListener {

    private TextView questionView;

    private EditText answerField;

    private ChooseDialog questionPopup;

    /**
     * Question rows read by the keys QuestionContent and QuestionID; filled in place after action
     * 2 and reused, so the list is fetched once.
     */
    private ArrayList<HashMap<String ,String>> questions;

    private ApiHelper helper;

    /**
     * Set from the password popup in onMessage just before action 1 runs.
     */
    private String password;

    private String questionContent;

    private String questionId;

    /**
     * Trimmed answer captured on submit, so action 1 sends the text that passed the empty check
     * even if the field changes afterwards.
     */
    private String answer;

    /**
     * 显示问题选择框
     */
    private void showQuestionPicker() {
        // A new dialog is built on each call over the current rows, showing QuestionContent in
        // each item; the pick arrives through onItemClick.
        questionPopup = new ChooseDialog(this, getString(R.string.choose_question), R.layout.question_item, questions,
                new String[]{"QuestionContent"}, new int[]{R.id.pop_window_item_text}, this);
        questionPopup.show();
    }

    @Override
    public void onTaskFailed(int action) {
        helper.hideProgressDialog();
        helper.showResponseMessage();
        helper.dismissPopup();
    }

    @Override
    public void onTaskSuccess(int action) {
        helper.hideProgressDialog();
        // Action 1 is the submit: on success the popup is dismissed, a success result shown and
        // the screen closed.
        if(action == 1) {
            helper.dismissPopup();
            helper.showSuccess(getString(R.string.security_setting), getString(R.string.security_setting_success));
            this.finish();
            return;
        } else if(action == 2) {
            // Action 2 is the question fetch: the stored response is copied into questions before
            // the picker opens.
            helper.queryTables("GetPasswordQuestion", questions);
            showQuestionPicker();
            return;
        }
    }

    @Override
    public boolean onTaskRun(int action) {
        boolean status;
        String data;
        String api;
        switch(action){
            case 1:
                // The submit needs two requests in order: GetRandomNumber first, whose value goes
                // into the PasswordProtect request; if the first fails nothing more is sent and
                // false is returned.
                String randomRequest = RequestBuilder.currentTimestampRequest();
                status = helper.sendRequest("GetRandomNumber", randomRequest);
                if(!status) {
                    return status;
                }
                data = RequestBuilder.securityQuestionRequest(UserSettings.getAccNum(), questionId, questionContent,
                        answer, password, helper.getRandomNumber());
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
        status = helper.sendRequest(api, data);
        return status;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.password_protect_btn:
                if(questionId == null) {
                    helper.showToast(getString(R.string.choose_question));
                    break;
                }
                answer = answerField.getText().toString().trim();
                if(answer.equals("")) {
                    helper.showToast(getString(R.string.please_input_answer));
                    break;
                }
                helper.showPasswordPopup(this);
                break;
            case R.id.password_protect_question:
                // An empty list means nothing was fetched yet, so action 2 runs with a progress
                // dialog and the picker opens from onTaskSuccess; otherwise the cached rows show
                // at once.
                if(questions.size() == 0) {
                    helper.showProgressDialog();
                    helper.runTaskWithAction(this, 2);
                    break;
                }
                showQuestionPicker();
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

        questionView = findViewById(R.id.password_protect_question);
        answerField = findViewById(R.id.password_protect_answer);

        questions = new ArrayList<>();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes questions directly because the dialog was built on that same list.
        questionContent = questions.get(position).get("QuestionContent");
        questionId = questions.get(position).get("QuestionID");
        questionView.setText(questionContent);
        questionPopup.dismiss();
    }

    @Override
    public void onMessage(String s) {
        password = s;
        helper.runTaskWithAction(this, 1);
    }
}
