/*
 * Contract for the unauthenticated NAS calls that CgiUnAuth implements: initialization checks and
 * setup steps, default-password and admin lookups, and password reset or change. Every method
 * takes a QtsHttpCancelController that is passed down to the HTTP layer, and every method may
 * throw. Results are parsed XML objects and may be null when the reply is empty.
 */
package com.zendavel.qdk.qtshttp.cgiunauth;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.ChangePasswordResult;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.DefaultResult;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.GetAdminListResult;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.GetNasInitAll;

public interface CgiUnAuthInterface {

    /**
     * True means the host redirected into the quick-install path.
     */
    boolean isNasInitialized(QtsHttpCancelController cancelController) throws Exception;

    CgiUnAuth.CgiResponse setNasInitServerName(String serverName, QtsHttpCancelController cancelController) throws Exception;

    CgiUnAuth.CgiResponse setNasInitAccount(String userName, String password, QtsHttpCancelController cancelController) throws Exception;

    CgiUnAuth.CgiResponse setNasInitTimezone(int timezoneId, String timeServer, QtsHttpCancelController cancelController) throws Exception;

    CgiUnAuth.CgiResponse startNasInitQuickInstall(QtsHttpCancelController cancelController) throws Exception;

    CgiUnAuth.CgiResponse enableNasInitDHCP(QtsHttpCancelController cancelController) throws Exception;

    GetNasInitAll getNasInitDataAll(QtsHttpCancelController cancelController) throws Exception;

    /**
     * Passwords here and below are sent Base64-encoded, and user names are URL-encoded.
     */
    DefaultResult checkAdminDefaultPassword(String username, String password, QtsHttpCancelController cancelController) throws Exception;

    DefaultResult createAccountDisableAdmin(String userName, String password, String adminPassword, String email, QtsHttpCancelController cancelController) throws Exception;

    ChangePasswordResult changePassword(String userName, String oldPassword, String newPassword, String verifyPassword, QtsHttpCancelController cancelController) throws Exception;

    /**
     * adminUsername and adminPassword authorize resetting the password of Username.
     */
    DefaultResult resetPasswordDisableAdmin(String Username, String newPassword, String adminUsername, String adminPassword, QtsHttpCancelController cancelController) throws Exception;

    GetAdminListResult getAdminList(String username, String loginpwd, QtsHttpCancelController cancelController) throws Exception;
}
