/*
 * Holds the URL format templates for the unauthenticated calls. Each starts with "://" so the
 * caller prepends http or https; the first two %s slots take host and port, and any remaining
 * slots take values in the caller's order.
 */
package com.zendavel.qdk.qtshttp.cgiunauth;

public class CgiUnAuthRequestConfig {
    static final String SYSTEM = "://%s:%s/";
    static final String SYSTEM_BASE = "://%s:%s/cgi-bin/";
    static final String COMMAND_GET_CAN_NAS_INIT = "://%s:%s/cgi-bin/QTS.cgi";
    static final String COMMAND_SET_NAS_INIT_SERVER_NAME = "://%s:%s/cgi-bin/quick.cgi?todo=set_serverinfo&SERVER_NAME=%s";
    static final String COMMAND_SET_NAS_INIT_ACCOUNT = "://%s:%s/cgi-bin/quick/quick.cgi?todo=set_password&administrator_user=%s&administrator_passwd=%s";
    static final String COMMAND_SET_NAS_INIT_TIMEZONE = "://%s:%s/cgi-bin/quick.cgi?todo=set_timeinfo&time_mode=3&TIMEZONE=%s&SPECIFIC_SERVER=%s";
    static final String COMMAND_SET_NAS_INIT_QUICK_INSTALL = "://%s:%s/cgi-bin/quick/quick.cgi?todo=do_quick";
    static final String COMMAND_SET_NAS_INIT_DHCP = "://%s:%s/cgi-bin/quick/quick.cgi?todo=set_networkinfo&LAN_USAGE=DHCP";
    static final String COMMAND_GET_NAS_INIT_GET_ALL = "://%s:%s/cgi-bin/quick/quick.cgi?todo=get_all";
    /**
     * Three extra slots, user, pwd and username, filled in that order by
     * checkAdminDefaultPassword.
     */
    static final String COMMAND_GET_WRITE_PERMISSION = "://%s:%s/cgi-bin/priv/privWizard.cgi?wiz_func=get_write_permission&user=%s&pwd=%s&username=%s";
    /**
     * This template, like the change-password and edit-password templates, has no extra slots;
     * their values travel in a POST body.
     */
    static final String COMMAND_RESET_CREATE_ACCOUNT_DISABLE_ADMIN = "://%s:%s/cgi-bin/priv/privWizard.cgi?wiz_func=reset_create_account_disable_admin";
    static final String COMMAND_CHANGE_PASSWORD = "://%s:%s/cgi-bin/change_password.cgi?";
    static final String COMMAND_RESET_EDIT_ADM_PWD = "://%s:%s/cgi-bin/priv/privWizard.cgi?&&wiz_func=reset_edit_adm_pwd";
    static final String COMMAND_RESET_GET_ADMINISTRATOR_ACCOUNT = "://%s:%s/cgi-bin/priv/privWizard.cgi?&wiz_func=reset_get_administrator_account&user=%s&pwd=%s";
}
