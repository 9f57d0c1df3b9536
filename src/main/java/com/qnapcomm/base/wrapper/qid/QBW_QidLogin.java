package com.qnapcomm.base.wrapper.qid;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zendavel.qmusic.R;

/**
 * The cloud-ID sign-in page: the ID (an e-mail address) and its password. A successful sign-in
 * keeps the ID on this phone and finishes with RESULT_OK; leaving the page finishes with
 * RESULT_CANCELED.
 */
public class QBW_QidLogin extends AppCompatActivity {

    private EditText mAccountEdit = null;
    private EditText mPasswordEdit = null;
    private TextView mErrorText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbw_qid_login);
        setTitle(R.string.qbw_qid_signin_title);

        mAccountEdit = (EditText) findViewById(R.id.qbw_qid_account);
        mPasswordEdit = (EditText) findViewById(R.id.qbw_qid_password);
        mErrorText = (TextView) findViewById(R.id.qbw_qid_error);
        findViewById(R.id.qbw_qid_signin).setOnClickListener(view -> signIn());
    }

    private void signIn() {
        String qid = mAccountEdit.getText().toString().trim();
        String password = mPasswordEdit.getText().toString();
        if (TextUtils.isEmpty(qid) || TextUtils.isEmpty(password)) {
            showError(R.string.qbw_qid_signin_empty);
            return;
        }
        // The service is asked, and the ID kept, off the UI thread.
        new Thread(() -> {
            boolean signedIn = QBW_QidHelper.signIn(this, qid, password);
            runOnUiThread(() -> {
                if (signedIn) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showError(R.string.qbw_qid_signin_failed);
                }
            });
        }).start();
    }

    private void showError(int messageResId) {
        mErrorText.setText(messageResId);
        mErrorText.setVisibility(View.VISIBLE);
    }
}
