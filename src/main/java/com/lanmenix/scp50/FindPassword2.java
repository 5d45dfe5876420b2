/*
 * Runs the second step of password recovery: the user picks a security question and types the
 * answer, and the server checks it for the ID number from the IDNo extra. Task 2 fetches
 * GetPasswordQuestion into questions and opens a ChooseDialog, and picking an item records its
 * QuestionID and text. Task 1 sends idNo, questionId and the trimmed answer to CheckPwdAnswer. On
 * success the screen registers with ResultNotifier and hands all three values to FindPassword3. A
 * failure of either task only hides the progress dialog and shows the server message.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import app.api.ApiHelper;
import app.api.RequestBuilder;
import app.api.ResultNotifier;
import app.callback.PageListener;

import com.lanmenix.easytong.xibeishida.R;
import com.lanmenix.popwindow.ChooseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class FindPassword2 extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        Observer, PageListener {
    private ApiHelper netHelper;
    private TextView questionText;
    private EditText answerInput;
    private ArrayList<HashMap<String, String>> questions;
    private ChooseDialog questionPopup;
    private String idNo, questionId, answer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_protect);

        netHelper = new ApiHelper(this);
        netHelper.setTitle(getString(R.string.security_question));

        questionText = findViewById(R.id.password_protect_question);
        answerInput = findViewById(R.id.password_protect_answer);
        questions = new ArrayList<>();
        Intent intent = getIntent();
        idNo = intent.getStringExtra("IDNo");
    }

    // 任务号：1 校验密保答案，2 获取密保问题
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_protect_question: {
                // The question list is fetched only while it is empty. onTaskSuccess opens the
                // popup once the list arrives, and later taps reuse it.
                if (questions.size() == 0) {
                    netHelper.showProgressDialog();
                    netHelper.runTaskWithAction(this, 2);
                    return;
                }
                showQuestionPopup();
                break;
            }
            case R.id.password_protect_btn: {
                // questionId stays null until a question is picked in onItemClick.
                if (questionId == null) {
                    netHelper.showToast(getString(R.string.choose_question));
                    return;
                }
                answer = answerInput.getText().toString().trim();
                if (answer.equals("")) {
                    netHelper.showToast(getString(R.string.please_input_answer));
                    return;
                }
                netHelper.showProgressDialog();
                netHelper.runTaskWithAction(this, 1);
                break;
            }
        }
    }

    private void showQuestionPopup() {
        // A new dialog is built on every call. It binds each row's QuestionContent and uses this
        // activity as the item listener.
        questionPopup = new ChooseDialog(this, getString(R.string.choose_question), R.layout.question_item,
                questions, new String[] {"QuestionContent"}, new int[] {R.id.pop_window_item_text}, this);
        questionPopup.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String questionContent = questions.get(position).get("QuestionContent");
        // questionId is the value task 1 sends. The displayed text is only for the user.
        questionId = questions.get(position).get("QuestionID");
        questionText.setText(questionContent);
        questionPopup.dismiss();
    }

    @Override
    public void update(Observable observable, Object data) {
        finish();
    }

    @Override
    public boolean onTaskRun(int task) {
        String request = "";
        boolean success = false;
        switch (task) {
            case 2: {
                request = RequestBuilder.baseRequest();
                success = netHelper.sendRequest("GetPasswordQuestion", request);
                break;
            }
            case 1: {
                request = RequestBuilder.questionAnswerRequest(idNo, questionId, answer);
                success = netHelper.sendRequest("CheckPwdAnswer", request);
                break;
            }
        }
        return success;
    }

    @Override
    public void onTaskSuccess(int task) {
        netHelper.hideProgressDialog();
        switch (task) {
            case 2: {
                // If the reply fills no rows, questions stays empty and the next tap on the
                // question asks the server again.
                netHelper.queryTables("GetPasswordQuestion", questions);
                showQuestionPopup();
                break;
            }
            case 1: {
                // This screen stays open under FindPassword3 and finishes in update when
                // ResultNotifier calls its observers.
                ResultNotifier.getInstance().addObserver(this);
                Intent intent = new Intent(this, FindPassword3.class);
                intent.putExtra("IDNo", idNo);
                intent.putExtra("QuestionID", questionId);
                intent.putExtra("Answer", answer);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onTaskFailed(int task) {
        netHelper.hideProgressDialog();
        netHelper.showResponseMessage();
    }
}
