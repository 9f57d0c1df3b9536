/*
 * Serves the system CGI paths under /cgi-bin/ from one shared NasState. handle() merges the query
 * parameters with those from a POST form body, where a body value replaces a query value of the
 * same name. It then picks a reply builder by path and writes that builder's XML. Paths it does
 * not know get a redirect or a 404, and the exchange is closed in every case.
 */
package stubnas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The NAS stand-in's system CGIs under /cgi-bin/, each reply computed from NasState. Replies are
 * XML (root &lt;nasReply&gt;, or &lt;Storage&gt; for the quick-install calls); passwords come
 * Base64-encoded as the clients send them. Parameters are read from the query and, for a POST,
 * from the form body.
 *
 * With a system session (sid):
 * - authLogin.cgi: sign-in by user+pwd or user+qtoken (remme=1 gives a qtoken), 2-step second
 *   step (security_code / security_answer with user+pwd), send_mail=1 (emergency code),
 *   get_question=1, sid alone (session check and system facts), logout=1&amp;sid.
 *   Signed in: authPassed 1, sid, qtoken, username, isAdmin, hostname, modelName,
 *   displayModelName, version, build, cuid, hal, zfs, QMusicsEnabled. Refused: authPassed 0 and
 *   msg ("authentication failed", "need 2-step verification" with emergency_try_count,
 *   emergency_try_limit and secondary_method).
 * - application/appRequest.cgi?subfunc=qpkg: apply=9 the offered apps (item: name, internalName,
 *   version, location, platformID, description, volumeSelect); apply=10 the package states
 *   (item: name, displayName, version, installed, status, downloadPercent, processQPKG, enable,
 *   installPath, licensed), each such read moving an install one step on; apply=8 install
 *   (qname, location, vol_id), apply=3 enable (qname): result 0 or an error with msg; installing
 *   and enabling need an administrator.
 * - disk/disk_manage.cgi: store=localVolumeInfo (row: vol_no, vol_label, vol_status, poolID,
 *   volume_type, static_volume), store=poolInfo (row: poolID).
 * - qmediacs/mcRequest.cgi: func=get_status, func=set_status&amp;hf_enable=0|1 (administrator):
 *   global_info/hf_enable.
 * Without a session (first setup and account wizard):
 * - any other top-level CGI (the NAS's landing page): a redirect to /cgi-bin/quick/ while the NAS
 *   is not set up, else to /cgi-bin/login.html.
 * - quick.cgi and quick/quick.cgi?todo=set_serverinfo, set_password, set_timeinfo, do_quick,
 *   set_networkinfo (taken only before setup): Storage/Result OK|ERROR, DiskError,
 *   DiskErrorCode; todo=get_all: the setup data with the time-zone list (option0...).
 * - priv/privWizard.cgi wiz_func=get_write_permission, reset_create_account_disable_admin,
 *   reset_edit_adm_pwd, reset_get_administrator_account; change_password.cgi: result 1 done,
 *   0 refused, -1 wrong account (and admin_list/user for the administrator list).
 */
public class SystemCgi implements HttpHandler {

    private static final String MSG_AUTH_FAILED = "authentication failed";
    private static final String MSG_NEED_TWO_STEP = "need 2-step verification";

    private final NasState mState;

    public SystemCgi(NasState state) {
        mState = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/cgi-bin/".length());
            Map<String, String> params = readParams(exchange);
            switch (path) {
                case "authLogin.cgi":
                    sendXml(exchange, authLogin(params));
                    break;
                case "application/appRequest.cgi":
                    sendXml(exchange, appRequest(params));
                    break;
                case "disk/disk_manage.cgi":
                    sendXml(exchange, diskManage(params));
                    break;
                case "qmediacs/mcRequest.cgi":
                    sendXml(exchange, multimediaConsole(params));
                    break;
                case "quick.cgi":
                case "quick/quick.cgi":
                    sendXml(exchange, quick(params));
                    break;
                case "priv/privWizard.cgi":
                    sendXml(exchange, privWizard(params));
                    break;
                case "change_password.cgi":
                    sendXml(exchange, changePassword(params));
                    break;
                case "quick/":
                    sendPage(exchange, "Quick install: this NAS is not set up yet.");
                    break;
                case "login.html":
                    sendPage(exchange, "Sign in to " + mState.getHostName());
                    break;
                default:
                    if (path.endsWith(".cgi") && !path.contains("/")) {
                        // the NAS's landing page leads to the first setup or to the sign-in page
                        exchange.getResponseHeaders().set("Location", mState.isInitialized() ? "/cgi-bin/login.html" : "/cgi-bin/quick/");
                        exchange.sendResponseHeaders(302, -1);
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                    }
                    break;
            }
        } finally {
            exchange.close();
        }
    }

    // ---- authLogin.cgi ----

    private String authLogin(Map<String, String> p) {
        Xml reply = new Xml("nasReply");
        if (p.containsKey("logout")) {
            mState.endSystemSid(p.get("sid"));
            return reply.add("logout", "1").toString();
        }
        String user = p.getOrDefault("user", "");
        if (!p.containsKey("user") && p.containsKey("sid")) {
            String sidUser = mState.userOfSystemSid(p.get("sid"));
            if (sidUser == null) {
                return reply.add("authPassed", "0").add("msg", "session expired").toString();
            }
            reply.add("authPassed", "1").add("sid", p.get("sid"));
            return addAccountAndSystem(reply, sidUser).toString();
        }
        if (p.containsKey("qtoken")) {
            if (!mState.checkQtoken(user, p.get("qtoken"))) {
                return reply.add("authPassed", "0").add("msg", MSG_AUTH_FAILED).toString();
            }
            return signedIn(reply, user, "1".equals(p.get("remme")));
        }
        if (!mState.checkPassword(user, base64(p.get("pwd")))) {
            if (p.containsKey("send_mail")) {
                reply.add("mailResult", "failed");
            }
            return reply.add("authPassed", "0").add("msg", MSG_AUTH_FAILED).toString();
        }
        if (p.containsKey("send_mail")) {
            reply.add("authPassed", "0").add("mailResult", mState.mailEmergencyCode(user));
            return addEmergency(reply, user).toString();
        }
        if (p.containsKey("get_question")) {
            return reply.add("authPassed", "0").add("security_question", mState.getSecurityQuestion(user)).toString();
        }
        if (!mState.hasTwoStep(user)) {
            return signedIn(reply, user, "1".equals(p.get("remme")));
        }
        boolean verified = false;
        if (p.containsKey("security_code")) {
            verified = mState.checkSecurityCode(user, p.get("security_code"));
        } else if (p.containsKey("security_answer")) {
            verified = mState.checkSecurityAnswer(user, p.get("security_answer"));
        }
        if (verified) {
            return signedIn(reply, user, "1".equals(p.get("remme")));
        }
        reply.add("authPassed", "0").add("msg", MSG_NEED_TWO_STEP).add("secondary_method", mState.getSecondaryMethod(user));
        return addEmergency(reply, user).toString();
    }

    private String signedIn(Xml reply, String user, boolean remember) {
        mState.signedIn(user);
        reply.add("authPassed", "1").add("sid", mState.newSystemSid(user));
        if (remember) {
            reply.add("qtoken", mState.newQtoken(user));
        }
        return addAccountAndSystem(reply, user).toString();
    }

    private Xml addAccountAndSystem(Xml reply, String user) {
        return reply.add("username", user)
                .add("isAdmin", mState.isAdmin(user) ? "1" : "0")
                .add("hostname", mState.getHostName())
                .add("modelName", mState.getModelName())
                .add("displayModelName", mState.getDisplayModelName())
                .add("version", mState.getFirmwareVersion())
                .add("build", mState.getFirmwareBuild())
                .add("cuid", mState.getCuid())
                .add("hal", mState.isHal() ? "1" : "0")
                .add("zfs", mState.isZfs() ? "1" : "0")
                .add("QMusicsEnabled", mState.isMusicStationEnabled() ? "1" : "0");
    }

    private Xml addEmergency(Xml reply, String user) {
        return reply.add("emergency_try_count", String.valueOf(mState.getEmergencyTryCount(user)))
                .add("emergency_try_limit", String.valueOf(NasState.EMERGENCY_TRY_LIMIT));
    }

    // ---- appRequest.cgi, disk_manage.cgi, mcRequest.cgi ----

    private String appRequest(Map<String, String> p) {
        Xml reply = new Xml("nasReply");
        String user = mState.userOfSystemSid(p.get("sid"));
        if (user == null || !"qpkg".equals(p.get("subfunc"))) {
            return reply.add("authPassed", user == null ? "0" : "1").add("result", "-1").add("msg", "unknown request").toString();
        }
        reply.add("authPassed", "1");
        String apply = p.getOrDefault("apply", "");
        if (apply.equals("9")) {
            reply.open("apps");
            for (NasState.Package pkg : mState.getPackages()) {
                reply.open("item").add("name", pkg.displayName).add("internalName", pkg.name).add("version", pkg.version)
                        .add("location", location(pkg.name)).add("platformID", "").add("description", pkg.displayName)
                        .add("volumeSelect", String.valueOf(pkg.volumeSelect)).close("item");
            }
            return reply.close("apps").toString();
        } else if (apply.equals("10")) {
            mState.advanceInstalls();
            reply.open("qpkgs");
            for (NasState.Package pkg : mState.getPackages()) {
                reply.open("item").add("name", pkg.name).add("displayName", pkg.displayName).add("version", pkg.version)
                        .add("installed", pkg.installed ? "1" : "0").add("status", String.valueOf(pkg.status))
                        .add("downloadPercent", String.valueOf(pkg.downloadPercent))
                        .add("processQPKG", String.valueOf(pkg.installPercent))
                        .add("enable", pkg.enabled ? "1" : "0")
                        .add("installPath", "/share/DataVol" + pkg.volume + "/.qpkg/" + pkg.name)
                        .add("licensed", pkg.name.equals(NasState.PACKAGE_MEDIA_STREAMING) && !mState.isMediaStreamingLicensed() ? "0" : "1")
                        .close("item");
            }
            return reply.close("qpkgs").toString();
        } else if (apply.equals("8") || apply.equals("3")) {
            if (!mState.isAdmin(user)) {
                return reply.add("result", "-3").add("msg", "permission denied").toString();
            }
            String name = p.getOrDefault("qname", "");
            int result;
            if (apply.equals("8")) {
                result = location(name).equals(p.get("location")) ? mState.installPackage(name, toInt(p.get("vol_id"))) : -1;
            } else {
                result = mState.enablePackage(name);
            }
            reply.add("result", String.valueOf(result));
            if (result != 0) {
                reply.add("msg", result == -2 ? "no such volume" : "no such package");
            }
            return reply.toString();
        }
        return reply.add("result", "-1").add("msg", "unknown request").toString();
    }

    private static String location(String packageName) {
        return "/RSS/qpkg/" + packageName + ".zip";
    }

    private String diskManage(Map<String, String> p) {
        Xml reply = new Xml("nasReply");
        if (mState.userOfSystemSid(p.get("sid")) == null) {
            return reply.add("authPassed", "0").toString();
        }
        reply.add("authPassed", "1");
        if ("poolInfo".equals(p.get("store"))) {
            reply.open("Pool_Info");
            for (int poolId : mState.getPoolIds()) {
                reply.open("row").add("poolID", String.valueOf(poolId)).close("row");
            }
            return reply.close("Pool_Info").toString();
        }
        reply.open("Volume_Info");
        for (NasState.Volume volume : mState.getVolumes()) {
            reply.open("row").add("vol_no", String.valueOf(volume.number)).add("vol_label", volume.label)
                    .add("vol_status", String.valueOf(volume.status)).add("poolID", String.valueOf(volume.poolId))
                    .add("volume_type", "thick").add("static_volume", "0").close("row");
        }
        return reply.close("Volume_Info").toString();
    }

    private String multimediaConsole(Map<String, String> p) {
        Xml reply = new Xml("nasReply");
        String user = mState.userOfSystemSid(p.get("sid"));
        if (user == null) {
            return reply.add("authPassed", "0").toString();
        }
        if ("set_status".equals(p.get("func")) && mState.isAdmin(user)) {
            mState.setMultimediaConsoleOn("1".equals(p.get("hf_enable")));
        }
        return reply.add("authPassed", "1").open("global_info")
                .add("hf_enable", mState.isMultimediaConsoleOn() ? "1" : "0").close("global_info").toString();
    }

    // ---- first setup and account wizard ----

    private String quick(Map<String, String> p) {
        String todo = p.getOrDefault("todo", "");
        Xml reply = new Xml("Storage");
        if (todo.equals("get_all")) {
            reply.add("DiskError", "0").add("DiskErrorCode", "").add("SWITCH_OS", "0")
                    .add("quick_mode", mState.isInitialized() ? "0" : "1").add("live_update", "0");
            reply.open("timeinfo").open("timezone_list");
            List<String> zones = mState.getTimezones();
            for (int i = 0; i < zones.size(); i++) {
                reply.add("option" + i, zones.get(i));
            }
            reply.close("timezone_list").add("timezone", String.valueOf(mState.getTimezone()))
                    .add("time_server", mState.getTimeServer()).close("timeinfo");
            return reply.add("lan_usage", mState.getLanUsage()).add("CheckAndUpdate", "0").toString();
        }
        boolean done;
        switch (todo) {
            case "set_serverinfo":
                done = mState.setServerName(p.getOrDefault("SERVER_NAME", ""));
                break;
            case "set_password":
                done = mState.setSetupAdmin(p.getOrDefault("administrator_user", ""), base64(p.get("administrator_passwd")));
                break;
            case "set_timeinfo":
                done = mState.setTimeInfo(toInt(p.get("TIMEZONE")), p.getOrDefault("SPECIFIC_SERVER", ""));
                break;
            case "set_networkinfo":
                done = mState.setLanUsage(p.getOrDefault("LAN_USAGE", ""));
                break;
            case "do_quick":
                done = mState.finishQuickInstall();
                break;
            default:
                done = false;
                break;
        }
        return reply.add("Result", done ? "OK" : "ERROR").add("DiskError", "0").add("DiskErrorCode", "").toString();
    }

    private String privWizard(Map<String, String> p) {
        Xml reply = new Xml("nasReply");
        String func = p.getOrDefault("wiz_func", "");
        String user = p.getOrDefault("user", "");
        String password = base64(p.get("pwd"));
        switch (func) {
            case "get_write_permission": {
                int result = !mState.checkPassword(user, password) ? -1 : mState.isAdmin(p.getOrDefault("username", "")) ? 1 : 0;
                return reply.add("result", String.valueOf(result)).toString();
            }
            case "reset_create_account_disable_admin":
                return reply.add("result", String.valueOf(mState.createAccountDisableAdmin(password,
                        p.getOrDefault("create_username", ""), base64(p.get("create_pwd")), p.getOrDefault("email", "")))).toString();
            case "reset_edit_adm_pwd":
                return reply.add("result", String.valueOf(mState.resetPassword(user, password,
                        p.getOrDefault("edit_username", ""), base64(p.get("edit_pwd"))))).toString();
            case "reset_get_administrator_account": {
                if (!mState.checkPassword(user, password)) {
                    return reply.add("result", "-1").toString();
                }
                reply.add("result", "1").open("admin_list");
                for (String name : mState.getAdminNames()) {
                    reply.add("user", name);
                }
                return reply.close("admin_list").toString();
            }
            default:
                return reply.add("result", "0").toString();
        }
    }

    private String changePassword(Map<String, String> p) {
        int result = mState.changePassword(p.getOrDefault("USER_NAME", ""), base64(p.get("OLD_PASSWORD")),
                base64(p.get("NEW_PASSWORD")), base64(p.get("VERIFY_PASSWORD")), "1".equals(p.get("del_user_session")));
        return new Xml("nasReply").add("result", String.valueOf(result)).toString();
    }

    // ---- plumbing ----

    /**
     * A Base64 password as sent: URL-decoding may have turned its '+' into blanks (when the
     * client did not URL-encode it) and the client may have wrapped its lines.
     */
    private static String base64(String value) {
        if (value == null) {
            return "";
        }
        try {
            return new String(Base64.getMimeDecoder().decode(value.replace(' ', '+')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        addParams(params, exchange.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            addParams(params, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addParams(Map<String, String> params, String form) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    private static void sendXml(HttpExchange exchange, String xml) throws IOException {
        send(exchange, "text/xml; charset=UTF-8", xml);
    }

    private static void sendPage(HttpExchange exchange, String text) throws IOException {
        send(exchange, "text/html; charset=UTF-8", "<html><body><p>" + Xml.escape(text) + "</p></body></html>");
    }

    private static void send(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** A small XML writer: elements in the order added, text escaped. */
    static class Xml {
        private final StringBuilder mBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        private final String mRoot;

        Xml(String root) {
            mRoot = root;
            mBuilder.append('<').append(root).append(">\n");
        }

        Xml add(String name, String value) {
            mBuilder.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append(">\n");
            return this;
        }

        Xml open(String name) {
            mBuilder.append('<').append(name).append(">\n");
            return this;
        }

        Xml close(String name) {
            mBuilder.append("</").append(name).append(">\n");
            return this;
        }

        @Override
        public String toString() {
            return mBuilder + "</" + mRoot + ">\n";
        }

        static String escape(String text) {
            return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
