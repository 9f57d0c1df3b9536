package com.zendavel.qmusic.serverlogin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.zendavel.qmusic.R;
import com.zendavel.qmusic.commonbase.BaseActionBarActivity;
import com.qnapcomm.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.qnapcomm.common.library.datastruct.QCL_Server;
import com.qnapcomm.debugtools.DebugLog;

import java.util.HashMap;

/**
 * The form to add a NAS (typed in, or found by the search) or edit a saved one; the intent action
 * tells which. Done checks the form and saves the server: it finishes with 100 when "log in now"
 * is checked (the caller then logs in to the server saved last), else with RESULT_OK. Leaving
 * the form finishes with RESULT_CANCELED.
 */
public class EditServerActivity extends BaseActionBarActivity {

    public static final String ACTION_ADDSERVERMANUALLY = "addservermanually";
    public static final String ACTION_ADDSERVERFROMSERVERSEARCH = "addserverfromserversearch";
    public static final String ACTION_EDITSERVER = "editserver";

    /** Result code: the server is saved and is to be logged in to now. */
    public static final int RESULT_LOGIN_IMMEDIATELY = 100;

    /** The field the form opens at: none, the account (user and password), the address. */
    public static final int FOCUS_NONE = 0;
    public static final int FOCUS_ACCOUNT = 1;
    public static final int FOCUS_ADDRESS = 2;

    private static final String EXTRA_SERVER = "server";
    private static final String EXTRA_LOGIN_IMMEDIATELY = "login_immediately";
    private static final String EXTRA_FOCUS_FIELD = "focus_field";

    private static final String DEFAULT_USERNAME = "admin";
    private static final String DEFAULT_PORT = "8080";
    private static final String DEFAULT_PORT_FOR_SSL = "443";

    /** The saved server being edited; null when adding. */
    private QCL_Server mServerEdit = null;
    /** The device the search found; null unless adding from the search. */
    private QCL_Server mServerFromSearch = null;

    private String mPort = DEFAULT_PORT;
    private String mPortSSL = DEFAULT_PORT_FOR_SSL;

    private EditText mEditTextServerName = null;
    private EditText mEditTextServerHost = null;
    private EditText mEditTextPort = null;
    private EditText mEditTextUserName = null;
    private EditText mEditTextUserPassword = null;
    private SwitchCompat mSwitchUseSSL = null;
    private SwitchCompat mSwitchRememberPassword = null;
    private CheckBox mCheckBoxLoginImmediately = null;

    /**
     * The intent of the form. server is the saved server to edit or the device found by the search
     * (null to type one in); loginImmediately checks "log in now"; focusField is FOCUS_*. The
     * caller sets the action (ACTION_*).
     */
    public static Intent createIntent(Context context, QCL_Server server, boolean loginImmediately, int focusField) {
        Intent intent = new Intent();
        intent.setClass(context, EditServerActivity.class);
        if (server != null) {
            intent.putExtra(EXTRA_SERVER, server);
        }
        intent.putExtra(EXTRA_LOGIN_IMMEDIATELY, loginImmediately);
        intent.putExtra(EXTRA_FOCUS_FIELD, focusField);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_server);

        mEditTextServerName = (EditText) findViewById(R.id.edittext_server_name);
        mEditTextServerHost = (EditText) findViewById(R.id.edittext_server_hostip);
        mEditTextPort = (EditText) findViewById(R.id.edittext_port);
        mEditTextUserName = (EditText) findViewById(R.id.edittext_user_name);
        mEditTextUserPassword = (EditText) findViewById(R.id.edittext_user_password);
        mSwitchUseSSL = (SwitchCompat) findViewById(R.id.switch_use_ssl);
        mSwitchRememberPassword = (SwitchCompat) findViewById(R.id.switch_remember_password);
        mCheckBoxLoginImmediately = (CheckBox) findViewById(R.id.checkBox_LoginImmediately);

        Intent intent = getIntent();
        String action = intent.getAction();
        QCL_Server server = intent.getParcelableExtra(EXTRA_SERVER);
        boolean ssl = false;
        boolean rememberPassword = true;
        String name = "";
        String host = "";
        String username = DEFAULT_USERNAME;
        String password = "";

        if (ACTION_EDITSERVER.equals(action) && server != null) {
            mServerEdit = server;
            name = server.getName();
            host = server.getHost();
            username = server.getUsername();
            rememberPassword = "1".equals(server.getDoRememberPassword());
            // A password saved without "remember" is not shown.
            password = rememberPassword ? server.getPassword() : "";
            ssl = "1".equals(server.getSSL());
            // The saved server has one port, the one of its SSL mode.
            if (ssl) {
                mPortSSL = server.getPort();
            } else {
                mPort = server.getPort();
            }
        } else if (ACTION_ADDSERVERFROMSERVERSEARCH.equals(action) && server != null) {
            mServerFromSearch = server;
            name = server.getName();
            host = server.getHost();
            // The ports the device told the search, else the default ones.
            if (isPort(server.getSystemPort())) {
                mPort = server.getSystemPort();
            }
            if (isPort(server.getSystemSSLPort())) {
                mPortSSL = server.getSystemSSLPort();
            }
        }

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(mServerEdit != null ? R.string.str_edit_nas : R.string.str_add_nas);
        }

        mEditTextServerName.setText(name);
        mEditTextServerHost.setText(host);
        mEditTextUserName.setText(username);
        mEditTextUserPassword.setText(password);
        mSwitchRememberPassword.setChecked(rememberPassword);
        mSwitchUseSSL.setChecked(ssl);
        mEditTextPort.setText(ssl ? mPortSSL : mPort);
        mSwitchUseSSL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useSSLChanged(isChecked);
            }
        });
        mCheckBoxLoginImmediately.setChecked(intent.getBooleanExtra(EXTRA_LOGIN_IMMEDIATELY, mServerEdit == null));
        showKnownAddresses();

        switch (intent.getIntExtra(EXTRA_FOCUS_FIELD, FOCUS_NONE)) {
            case FOCUS_ACCOUNT:
                mEditTextUserPassword.requestFocus();
                break;
            case FOCUS_ADDRESS:
                mEditTextServerHost.requestFocus();
                break;
            default:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_server_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // The form has no player: only Done stays.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(item.getItemId() == R.id.action_done);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            hideSoftInput();
            if (checkForm()) {
                saveServer();
                setResult(mCheckBoxLoginImmediately.isChecked() ? RESULT_LOGIN_IMMEDIATELY : RESULT_OK);
                finish();
            }
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            hideSoftInput();
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A server typed in gets the default port of the new mode; a device found by the search keeps
     * the ports it told. Text typed in the port box is replaced.
     */
    private void useSSLChanged(boolean useSSL) {
        if (useSSL) {
            mPort = mEditTextPort.getText().toString();
            if (mServerFromSearch == null) {
                mPortSSL = DEFAULT_PORT_FOR_SSL;
            }
            mEditTextPort.setText(mPortSSL);
        } else {
            mPortSSL = mEditTextPort.getText().toString();
            if (mServerFromSearch == null) {
                mPort = DEFAULT_PORT;
            }
            mEditTextPort.setText(mPort);
        }
    }

    /**
     * Shows the other addresses known for the saved server (LAN, cloud name, DDNS, external);
     * the block is hidden when there are none.
     */
    private void showKnownAddresses() {
        LinearLayout domainLayout = (LinearLayout) findViewById(R.id.linearLayout_DomainIP);
        if (mServerEdit == null) {
            domainLayout.setVisibility(View.GONE);
            return;
        }
        String localIP = TextUtils.join(", ", mServerEdit.getLocalIP().values());
        String[] values = {localIP, mServerEdit.getMycloudnas(), mServerEdit.getDdnsListString(), mServerEdit.getExternalIP()};
        int[] ids = {R.id.textview_localip, R.id.textview_mycloudnas, R.id.textview_ddns, R.id.textview_externalip};
        boolean hasAddress = false;
        for (int i = 0; i < ids.length; i++) {
            String value = values[i] == null ? "" : values[i];
            ((TextView) findViewById(ids[i])).setText(value);
            hasAddress |= !value.isEmpty();
        }
        domainLayout.setVisibility(hasAddress ? View.VISIBLE : View.GONE);
    }

    /**
     * Name, host and port must be filled in, and the user name too while the password is
     * remembered. All that is missing is told in one dialog.
     */
    private boolean checkForm() {
        StringBuilder alarm = new StringBuilder();
        if (getText(mEditTextServerName).isEmpty()) {
            alarm.append(getString(R.string.str_no_server_name)).append("\n");
        }
        if (getText(mEditTextServerHost).replaceAll("\\s", "").isEmpty()) {
            alarm.append(getString(R.string.str_no_server_host)).append("\n");
        }
        if (getText(mEditTextUserName).isEmpty() && mSwitchRememberPassword.isChecked()) {
            alarm.append(getString(R.string.str_no_username)).append("\n");
        }
        if (!isPort(getText(mEditTextPort))) {
            alarm.append(getString(R.string.str_no_port_value)).append("\n");
        }
        if (alarm.length() > 0) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setMessage(alarm.toString().trim())
                    .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Adds the server, or writes it over the saved one. It becomes the most recently saved, the
     * first of the list.
     */
    private void saveServer() {
        QCL_Server server;
        if (mServerEdit != null) {
            server = new QCL_Server(mServerEdit);
        } else if (mServerFromSearch != null) {
            server = new QCL_Server(mServerFromSearch);
        } else {
            server = new QCL_Server();
        }
        String host = getText(mEditTextServerHost).replaceAll("\\s", "");
        // The known addresses belong to the old host when the host changed.
        if (mServerEdit != null && !host.equalsIgnoreCase(mServerEdit.getHost())) {
            server.setLocalIP(new HashMap<String, String>());
            server.setMycloudnas("");
            server.setDdnsListString("");
            server.setExternalIP("");
            server.setCuid("");
        }
        boolean rememberPassword = mSwitchRememberPassword.isChecked();
        server.setName(getText(mEditTextServerName));
        server.setHost(host);
        server.setPort(getText(mEditTextPort));
        server.setSSL(mSwitchUseSSL.isChecked() ? "1" : "0");
        server.setUsername(getText(mEditTextUserName));
        server.setPassword(rememberPassword ? mEditTextUserPassword.getText().toString() : "");
        server.setDoRememberPassword(rememberPassword ? "1" : "0");
        if (!rememberPassword) {
            server.setQtoken("");
        }
        server.updateModifiedTime();

        QBW_ServerController serverController = new QBW_ServerController(this);
        if (mServerEdit != null) {
            serverController.updateServer(mServerEdit.getUniqueID(), server);
        } else {
            serverController.newServer(server);
        }
        DebugLog.log("EditServerActivity: saved " + server.getName() + " " + server.getHost() + ":" + server.getPort());
    }

    private static boolean isPort(String value) {
        try {
            int port = Integer.parseInt(value.trim());
            return port > 0 && port < 65536;
        } catch (Exception e) {
            return false;
        }
    }

    private static String getText(EditText editText) {
        return editText.getText().toString().trim();
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEditTextServerName.getWindowToken(), 0);
        }
    }
}
