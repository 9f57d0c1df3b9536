package com.qnapcomm.base.wrapper.qid;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.qnapcomm.common.library.login.QCL_CloudUtil;
import com.zendavel.qmusic.R;

/**
 * The page of one signed-in cloud ID (extra "ACCOUNT_INFO"): its display name and ID, and the
 * sign-out button. Signing out finishes with RESULT_OK and the extras "ACCOUNT_INFO" (the ID)
 * and "KEEP_LOGOUT_DEVICE" (whether the ID's NAS stay in the server list); the caller does the
 * sign-out. Leaving the page finishes with RESULT_CANCELED.
 */
public class QBW_QidDetailActivity extends AppCompatActivity {

    private String mQid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbw_qid_detail);
        setTitle(R.string.qbw_qid_detail_title);

        String qid = getIntent().getStringExtra("ACCOUNT_INFO");
        mQid = (qid != null) ? qid : "";
        String nickName = QCL_CloudUtil.getNickInfo(this, mQid);

        ((TextView) findViewById(R.id.qbw_qid_detail_nickname)).setText(TextUtils.isEmpty(nickName) ? mQid : nickName);
        ((TextView) findViewById(R.id.qbw_qid_detail_account)).setText(mQid);
        final CheckBox keepDevices = (CheckBox) findViewById(R.id.qbw_qid_detail_keep_devices);
        findViewById(R.id.qbw_qid_detail_signout).setOnClickListener(view -> {
            Intent data = new Intent();
            data.putExtra("ACCOUNT_INFO", mQid);
            data.putExtra("KEEP_LOGOUT_DEVICE", keepDevices.isChecked());
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
