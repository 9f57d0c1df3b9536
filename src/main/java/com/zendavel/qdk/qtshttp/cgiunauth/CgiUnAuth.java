/*
 * Sends unauthenticated HTTP requests to a NAS's CGI endpoints and turns the XML replies into
 * result objects. The calls cover first-time setup, initialization checks, admin account lookup,
 * and password reset or change. Every URL comes from a template in CgiUnAuthRequestConfig: the
 * scheme is chosen from the stored connection data, then host and port are filled in before any
 * call-specific values. Public methods go through sendNasCommandAndParseTo for GETs with
 * query-string values, or sendPostAndParseTo for POST bodies. Both use fetchXmlContent, which
 * picks the method, maps some response codes to exceptions and returns the body for Jackson XML
 * parsing.
 */
package com.zendavel.qdk.qtshttp.cgiunauth;

import android.text.TextUtils;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnectionUnAuth;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.ChangePasswordResult;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.DefaultResult;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.GetAdminListResult;
import com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef.GetNasInitAll;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;
import com.qnapcomm.common.library.util.QCL_JacksonUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Base64;

import static com.zendavel.qdk.qtshttp.cgiunauth.CgiUnAuthRequestConfig.*;

public class CgiUnAuth implements CgiUnAuthInterface {
    /**
     * Scheme prefixes are joined directly to templates that begin with "://".
     */
    protected static final String SSLOFF = "http";
    protected static final String SSLON = "https";
    /**
     * Host, port and SSL flag are read on every request; the field is fixed at construction, so
     * one instance talks to one endpoint.
     */
    private final QtsHttpConnectionUnAuth.ConnectData connectData;

    public CgiUnAuth(QtsHttpConnectionUnAuth.ConnectData connectData) {
        this.connectData = connectData;
    }

    @Override
    public boolean isNasInitialized(QtsHttpCancelController cancelController) throws Exception {
        String protocal = connectData.isSSL() ? SSLON : SSLOFF;
        String uri = protocal + String.format(COMMAND_GET_CAN_NAS_INIT, new Object[]{connectData.getHostName(), connectData.getPort()});
        QtsHttpResponse response = QtsHttpConnectionUnAuth.setRequest(connectData, uri, cancelController);
        int responseCode = response.getResponseCode();
        // Same mapping of response codes to exceptions as in fetchXmlContent; any other code falls
        // through to the redirect check.
        if(responseCode == 84 || responseCode == 96) {
            throw new QtsHttpException();
        }else if (responseCode == 101) {
            throw new QtsHttpServerNotExistException();
        } else if (responseCode == 102) {
            throw new QtsHttpSSLCertificateException();
        }

        response.getContent();
        // an uninitialized NAS redirects to the quick install pages
        String netLocation = response.getRedirectUrl();
        // Returns true only when the redirect target contains the quick-install path; any other
        // redirect yields false.
        if (netLocation.contains("/cgi-bin/quick/")) {
            return true;
        }
        return false;
    }

    public CgiResponse setNasInitServerName(String serverName, QtsHttpCancelController cancelController) throws Exception {
        // An empty name returns null without sending anything; otherwise the name is URL-encoded
        // into the SERVER_NAME slot.
        if (serverName.isEmpty())
            return null;
        return sendNasCommandAndParseTo(COMMAND_SET_NAS_INIT_SERVER_NAME, CgiResponse.class, cancelController, URLEncoder.encode(serverName, "UTF-8"));
    }

    public CgiResponse setNasInitAccount(String userName, String password, QtsHttpCancelController cancelController) throws Exception {
        // Returns null without a request if either value is null or empty.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password))
            return null;
        // The password is sent as Bouncy Castle Base64 of its UTF-8 bytes, with no line breaks,
        // while the user name is URL-encoded; for example "abc" becomes "YWJj".
        String passwordBase64 = new String(Base64.encode(password.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        return sendNasCommandAndParseTo(COMMAND_SET_NAS_INIT_ACCOUNT, CgiResponse.class, cancelController, URLEncoder.encode(userName, "UTF-8"), passwordBase64);
    }

    public CgiResponse setNasInitTimezone(int timezoneId, String timeServer, QtsHttpCancelController cancelController) throws Exception {
        // A null or empty time server falls back to the public pool.ntp.org; the timezone id is
        // formatted into the TIMEZONE slot as a decimal.
        if (TextUtils.isEmpty(timeServer))
            timeServer = "pool.ntp.org";
        return sendNasCommandAndParseTo(COMMAND_SET_NAS_INIT_TIMEZONE, CgiResponse.class, cancelController, timezoneId, URLEncoder.encode(timeServer, "UTF-8"));
    }

    /**
     * This and the next two methods send GETs with only host and port filled in; an empty reply
     * yields null.
     */
    public CgiResponse startNasInitQuickInstall(QtsHttpCancelController cancelController) throws Exception {
        return sendNasCommandAndParseTo(COMMAND_SET_NAS_INIT_QUICK_INSTALL, CgiResponse.class, cancelController);
    }

    public CgiResponse enableNasInitDHCP(QtsHttpCancelController cancelController) throws Exception {
        return sendNasCommandAndParseTo(COMMAND_SET_NAS_INIT_DHCP, CgiResponse.class, cancelController);
    }

    public GetNasInitAll getNasInitDataAll(QtsHttpCancelController cancelController) throws Exception {
        return sendNasCommandAndParseTo(COMMAND_GET_NAS_INIT_GET_ALL, GetNasInitAll.class, cancelController);
    }

    @Override
    public DefaultResult checkAdminDefaultPassword(String userName, String password, QtsHttpCancelController cancelController) throws Exception {
        Object[] dataList = new Object[3];
        dataList[0] = URLEncoder.encode(userName, "UTF-8");
        // Android Base64 in DEFAULT mode ends its output with a newline, which trim removes before
        // the value enters the URL; unlike setNasInitAccount, this encodes the bytes in the
        // platform default charset.
        String ePWD = android.util.Base64.encodeToString(password.getBytes(), android.util.Base64.DEFAULT).trim();
        dataList[1] = ePWD;
        // The encoded user name fills both the user and the username slots of the template.
        dataList[2] =  dataList[0];
        return sendNasCommandAndParseTo(COMMAND_GET_WRITE_PERMISSION, DefaultResult.class, cancelController, dataList);
    }

    @Override
    public DefaultResult createAccountDisableAdmin(String userName, String password, String adminPassword, String email, QtsHttpCancelController cancelController) throws Exception {
        // Builds the POST body by concatenation in a fixed order; each field starts with '&', so
        // the body itself begins with one.
        String data = "&create_username=" + URLEncoder.encode(userName, "UTF-8");
        String ePWD = android.util.Base64.encodeToString(password.getBytes(), android.util.Base64.DEFAULT).trim();
        data = data + "&create_pwd=" + ePWD;
        // The authorizing account is always admin, paired with adminPassword below.
        data = data + "&user=admin";
        ePWD = android.util.Base64.encodeToString(adminPassword.getBytes(), android.util.Base64.DEFAULT).trim();
        data = data + "&pwd=" + ePWD;
        // A null email still sends an empty email field.
        if (email == null) {
            email = "";
        } else {
            email = URLEncoder.encode(email, "UTF-8");
        }
        data = data + "&email=" + email;

        return sendPostAndParseTo(COMMAND_RESET_CREATE_ACCOUNT_DISABLE_ADMIN, data, DefaultResult.class, cancelController); //parse and return the XML object.
    }

    @Override
    public ChangePasswordResult changePassword(String userName, String oldPassword, String newPassword, String verifyPassword, QtsHttpCancelController cancelController) throws Exception {
        String data = "&USER_NAME=" + URLEncoder.encode(userName, "UTF-8");
        String ePWD = android.util.Base64.encodeToString(oldPassword.getBytes(), android.util.Base64.DEFAULT).trim();
        data = data + "&OLD_PASSWORD=" + ePWD;

        ePWD = android.util.Base64.encodeToString(newPassword.getBytes(), android.util.Base64.DEFAULT).trim();
        data = data + "&NEW_PASSWORD=" + ePWD;

        ePWD = android.util.Base64.encodeToString(verifyPassword.getBytes(), android.util.Base64.DEFAULT).trim();
        data = data + "&VERIFY_PASSWORD=" + ePWD;
        // Every call sends del_user_session=1 alongside the three Base64 passwords.
        data = data + "&del_user_session=1";
        return sendPostAndParseTo(COMMAND_CHANGE_PASSWORD, data, ChangePasswordResult.class, cancelController); //parse and return the XML object.
    }

    @Override
    public DefaultResult resetPasswordDisableAdmin(String Username, String newPassword, String adminUsername, String adminPassword, QtsHttpCancelController cancelController) throws Exception {
        String data = "&edit_username=" + URLEncoder.encode(Username, "UTF-8");
        String ePWD = android.util.Base64.encodeToString(newPassword.getBytes(), android.util.Base64.DEFAULT).trim() ;
        data = data + "&edit_pwd=" + ePWD;
        // Unlike createAccountDisableAdmin, the authorizing user comes from the caller and is
        // URL-encoded.
        data = data + "&user=" + URLEncoder.encode(adminUsername, "UTF-8");
        ePWD = android.util.Base64.encodeToString(adminPassword.getBytes(), android.util.Base64.DEFAULT).trim();
        data = data + "&pwd=" + ePWD;
        return sendPostAndParseTo(COMMAND_RESET_EDIT_ADM_PWD, data, DefaultResult.class, cancelController); //parse and return the XML object.
    }

    @Override
    public GetAdminListResult getAdminList(String username, String password, QtsHttpCancelController cancelController) throws Exception {
        // These two values fill the user and pwd slots of the template, in that order.
        Object[] dataList = new Object[2];
        dataList[0] = URLEncoder.encode(username, "UTF-8");
        String encodePwd = android.util.Base64.encodeToString(password.getBytes(), android.util.Base64.DEFAULT).trim();
        dataList[1] = encodePwd;
        return sendNasCommandAndParseTo(COMMAND_RESET_GET_ADMINISTRATOR_ACCOUNT, GetAdminListResult.class, cancelController, dataList);
    }

    /**
     * Passes a null body so fetchXmlContent issues a GET; a null or empty reply returns null,
     * otherwise Jackson maps the XML to resultClass and any parse error propagates.
     */
    private <T> T sendNasCommandAndParseTo(String command, Class<T> resultClass, QtsHttpCancelController cancelController, Object... dataList) throws Exception {
        String content = fetchXmlContent(command, null, cancelController, dataList);
        if (!TextUtils.isEmpty(content)) {
            XmlMapper xmlMapper = QCL_JacksonUtil.getXmlMapper();
            return xmlMapper.readValue(content, resultClass);
        } else {
            return null;
        }
    }

    /**
     * POST variant: paramData is sent as the body and the command template gets only host and
     * port; an empty reply gives null, as above.
     */
    private <T> T sendPostAndParseTo(String command, String paramData, Class<T> resultClass, QtsHttpCancelController cancelController) throws Exception {
        String content = fetchXmlContent(command, paramData, cancelController);
        if (!TextUtils.isEmpty(content)) {
            XmlMapper xmlMapper = QCL_JacksonUtil.getXmlMapper();
            return xmlMapper.readValue(content, resultClass);
        } else {
            return null;
        }
    }

    private String fetchXmlContent(String command, String data, QtsHttpCancelController cancelController, Object... dataList) throws Exception {
        String protocal = connectData.isSSL() ? SSLON : SSLOFF;
        int port = connectData.getPort();
        // Prepends host and port to the caller's values so the positional %s slots line up; for
        // example dataList {"bob", "YWJj"} becomes {host, port, "bob", "YWJj"}.
        Object[] areaInfo = new Object[dataList.length + 2];
        areaInfo[0] = connectData.getHostName();
        areaInfo[1] = port;
        System.arraycopy(dataList, 0, areaInfo, 2, dataList.length);
        // String.format throws MissingFormatArgumentException if the template has more slots than
        // values, and ignores extra values.
        String uri = protocal + String.format(command, areaInfo);

        QtsHttpResponse response = null;
        if (data == null) {   //no body means a GET request
            response = QtsHttpConnectionUnAuth.setRequest(connectData, uri, cancelController);
        } else {
            response = QtsHttpConnectionUnAuth.setPostRequest(connectData, uri, data, cancelController);
        }

        int responseCode = response.getResponseCode();
        // Codes 84 and 96 raise a generic QtsHttpException, and 101 and 102 raise their specific
        // exceptions; every other code returns the body.
        if (responseCode == 84 || responseCode == 96) {
            throw new QtsHttpException();
        } else if (responseCode == 101) {
            throw new QtsHttpServerNotExistException();
        } else if (responseCode == 102) {
            throw new QtsHttpSSLCertificateException();
        }

        return response.getContent();
    }

    /**
     * Jackson target for the initialization commands, mapping the Result, DiskError and
     * DiskErrorCode elements; absent elements leave the Java defaults of null or 0.
     */
    public static class CgiResponse{
        @JacksonXmlProperty(localName = "Result")
        public String result;

        @JacksonXmlProperty(localName = "DiskError")
        public int diskError;

        @JacksonXmlProperty(localName = "DiskErrorCode")
        public String diskErrorCode;
    }
}
