/*
 * Holds only constant strings: format templates for request URLs against a device's CGI and netmgr
 * endpoints, and the field names read from their responses. Every template begins with "://", so a
 * caller prefixes a scheme and fills the %s and %d slots in order, host and port first, then the
 * endpoint's own values. The class has no state and no methods. Correct URLs depend on callers
 * passing exactly the number of arguments each template has, of matching types, in its order.
 */
package com.zendavel.qdk.qtshttp.system;

/**
 * This is a HTTPRequestManager cmd configuration file.
 * The system group is that the URL relates to system.( System login, manage , get system info etc... )
 * Ex : http://this.is.ip:port/cgi-bin/authLogin.cgi?user=xxx&pwd=xxx
 */
public class HTTPRequestConfig {

    /*
     * Command about system
     */
    public static final String SYSTEM                                                                  = "://%s:%s/";
    /**
     * SYSTEM and this base both take only host and port and end with a slash. A relative path
     * without a leading slash, such as COMMAND_SYSTEM_GET_NETWORK_MONITOR_SVG_IMAGE, can be
     * appended after formatting without doubling the slash.
     */
    public static final String SYSTEM_BASE                                                             = "://%s:%s/cgi-bin/";
    public static final String COMMAND_NETMGR_API_BASE                                                 = "/netmgr/api.fcgi/";
    public static final String COMMAND_NETMGR_BASE                                                     = "://%s:%s";
    public static final String COMMAND_SYSTEM_VERIFY_SID                                               = "://%s:%s/cgi-bin/authLogin.cgi?sid=%s";
    public static final String COMMAND_SYSTEM_GET_SYSTEM_INFO_SID                                      = "://%s:%s/cgi-bin/authLogin.cgi?sid=%s";
    /**
     * Credentials are placed into the query as given and the template does no URL encoding. A user
     * or pwd containing & or = would therefore split into extra parameters unless it is encoded
     * before formatting.
     */
    public static final String COMMAND_START_VERIFY_CODE_LOGIN                                         = "://%s:%s/cgi-bin/authLogin.cgi?user=%s&pwd=%s&func=verification_code&op=1";
    /**
     * Takes session and verify_code in place of user and pwd. func stays verification_code, and
     * only the fixed op literal differs from the start template above.
     */
    public static final String COMMAND_LOGIN_WITH_VERIFY_CODE                                          = "://%s:%s/cgi-bin/authLogin.cgi?session=%s&verify_code=%s&func=verification_code&op=7";
    public static final String COMMAND_START_APPROVE_LOGIN                                             = "://%s:%s/cgi-bin/authLogin.cgi?user=%s&pwd=%s&func=approve&op=1";
    public static final String COMMAND_GET_APPROVE_LOGIN_STATUS                                        = "://%s:%s/cgi-bin/authLogin.cgi?session=%s&func=approve&op=4";
    /**
     * Here func is a slot, whereas the start templates fix it to verification_code, approve or
     * qr_code. The arguments run host, port, session, then func.
     */
    public static final String COMMAND_CANCEL_SECURITY_LOGIN                                           = "://%s:%s/cgi-bin/authLogin.cgi?session=%s&func=%s&op=3";
    public static final String COMMAND_START_QR_CODE_LOGIN                                             = "://%s:%s/cgi-bin/authLogin.cgi?user=%s&pwd=%s&func=qr_code&op=2";
    public static final String COMMAND_GET_QR_CODE_LOGIN_STATUS                                        = "://%s:%s/cgi-bin/authLogin.cgi?session=%s&func=qr_code&op=4";
    public static final String COMMAND_SYSTEM_GET_FIRM_UPDATE_DOREBOOT                                 = "://%s:%s/cgi-bin/sys/sysRequest.cgi?subfunc=firm_update&dnsresolve=1&sid=%s";
    /**
     * getstatus comes before sid, while COMMAND_SET_FIRM_UPDATE_STATUS and
     * COMMAND_GET_FIRM_UPDATE_STATUS put sid directly after port. Swapping the two values still
     * yields a well-formed URL, but with the values under the wrong parameters.
     */
    public static final String COMMAND_SYSTEM_GET_FIRM_UPDATE_STATUS                                   = "://%s:%s/cgi-bin/sys/sysRequest.cgi?subfunc=firm_update&apply=1&getstatus=%s&sid=%s";
    /**
     * The include list is fixed text, so only host, port and sid vary.
     */
    public static final String COMMAND_SYSTEM_GET_FIRM_UPDATE_STATUS_530                               = "://%s:%s/cgi-bin/sys/firmware_update.cgi?action=get_info&include=system_info,firmware_info,download_status,update_status&sid=%s";
    /**
     * update_check_time fills the slot before sid.
     */
    public static final String COMMAND_SYSTEM_GET_FIRM_UPDATING                                        = "://%s:%s/cgi-bin/sys/sysRequest.cgi?subfunc=firm_update&dnsresolve=1&liveupdate=1&beta=1&update_check_time=%s&sid=%s";
    public static final String COMMAND_GET_SECURITY_QUESTION                                           = "://%s:%s/cgi-bin/authLogin.cgi?get_question=1&user=%s&pwd=%s&q_lang=%s&serviceKey=1&service=1&force_to_check_2sv=1";
    public static final String COMMAND_SEND_EMERGENCY_CODE_BY_MAIL                                     = "://%s:%s/cgi-bin/authLogin.cgi?send_mail=1&user=%s&pwd=%s&serviceKey=1&service=1&force_to_check_2sv=1";
    /**
     * The final slot is %d, so remme must be an integral type such as Integer or Long. A String
     * there makes formatting throw IllegalFormatConversionException. The order is answer, user,
     * pwd, remme.
     */
    public static final String COMMAND_2_STEP_VERIFICATION_AUTHENTICATION_SECURITY_ANSWER              = "://%s:%s/cgi-bin/authLogin.cgi?security_answer=%s&user=%s&pwd=%s&serviceKey=1&service=1&force_to_check_2sv=1&remme=%d";
    public static final String COMMAND_2_STEP_VERIFICATION_AUTHENTICATION_SECURITY_CODE                = "://%s:%s/cgi-bin/authLogin.cgi?security_code=%s&user=%s&pwd=%s&serviceKey=1&service=1&force_to_check_2sv=1&remme=%d";
    /**
     * Matches the security-code template above minus pwd, leaving code, user and the integer remme
     * after host and port.
     */
    public static final String COMMAND_PASSWORD_LESS_VERIFICATION_AUTHENTICATION_SECURITY_CODE         = "://%s:%s/cgi-bin/authLogin.cgi?security_code=%s&user=%s&serviceKey=1&service=1&force_to_check_2sv=1&remme=%d";
    /**
     * This template and the three after it take user with no pwd slot.
     */
    public static final String COMMAND_SEND_PASSWORD_LESS_EMAIL                                        = "://%s:%s/cgi-bin/authLogin.cgi?send_mail=1&user=%s&serviceKey=1";
    public static final String COMMAND_START_APPROVE_PASSWORD_LESS_LOGIN                               = "://%s:%s/cgi-bin/authLogin.cgi?user=%s&func=approve&op=1";
    public static final String COMMAND_START_QR_CODE_PASSWORD_LESS_LOGIN                               = "://%s:%s/cgi-bin/authLogin.cgi?user=%s&func=qr_code&op=2";
    public static final String COMMAND_GET_PASSWORDLESS_INFO                                           = "://%s:%s/cgi-bin/authLogin.cgi?user=%s&func=passwordless&op=8";
    public static final String COMMAND_SET_FIRM_UPDATE_STATUS                                          = "://%s:%s/cgi-bin/sys/sysRequest.cgi?sid=%s&subfunc=firm_update&apply=1";
    public static final String COMMAND_GET_FIRM_UPDATE_STATUS                                          = "://%s:%s/cgi-bin/sys/sysRequest.cgi?sid=%s&subfunc=firm_update";
    /**
     * Has no remme slot. Appending COMMAND_PARAM_REMME before formatting adds one trailing integer
     * argument.
     */
    public static final String COMMAND_2_STEP_VERIFICATION_AUTHENTICATION                              = "://%s:%s/cgi-bin/authLogin.cgi?user=%s&pwd=%s&serviceKey=1&service=1&force_to_check_2sv=1";
    public static final String COMMAND_2_STEP_VERIFICATION_AUTHENTICATION_USE_QTOKEN                   = "://%s:%s/cgi-bin/authLogin.cgi?user=%s&qtoken=%s&serviceKey=1&service=1&force_to_check_2sv=1";
    /**
     * en_sch_boot and pp_sch_boot are passed as strings after host, port and sid. The enable
     * template below fills name and then enable in the same position.
     */
    public static final String COMMAND_GLOBAL_POWER_SCHEDULE_CONFIG_V2                                 = "://%s:%s/cgi-bin/sys/sysRequest.cgi?sid=%s&subfunc=power_mgmt&apply=set_schedule_boot_v2&todo=global&en_sch_boot=%s&pp_sch_boot=%s";
    public static final String COMMAND_ENABLE_POWER_SCHEDULE_CONFIG_V2                                 = "://%s:%s/cgi-bin/sys/sysRequest.cgi?sid=%s&subfunc=power_mgmt&apply=set_schedule_boot_v2&todo=enable&name=%s&enable=%s";
    public static final String COMMAND_GET_POWER_SCHEDULE_CONFIG_V1                                    = "://%s:%s/cgi-bin/sys/sysRequest.cgi?sid=%s&subfunc=power_mgmt";
    /**
     * The fourth slot is joined to the apply value with no separator, so its argument lengthens
     * that value instead of forming its own parameter. The template has seven slots in all: host,
     * port, sid, that suffix, a_cnt, en_sch_boot and pp_sch_boot.
     */
    public static final String COMMAND_EDIT_POWER_SCHEDULE_CONFIG_V1                                   = "://%s:%s/cgi-bin/sys/sysRequest.cgi?sid=%s&subfunc=power_mgmt&apply=set_schedule_boot%s&a_cnt=%s&en_sch_boot=%s&pp_sch_boot=%s";
    /**
     * Eleven slots: host, port, sid, act, enable, sch, year, month, day, hour and min. The edit
     * template below adds name as a twelfth and final slot.
     */
    public static final String COMMAND_ADD_POWER_SCHEDULE_CONFIG_V2                                    = "://%s:%s/cgi-bin/sys/sysRequest.cgi?sid=%s&subfunc=power_mgmt&apply=set_schedule_boot_v2&todo=add&act=%s&enable=%s&sch=%s&year=%s&month=%s&day=%s&hour=%s&min=%s";
    public static final String COMMAND_EDIT_POWER_SCHEDULE_CONFIG_V2                                   = "://%s:%s/cgi-bin/sys/sysRequest.cgi?sid=%s&subfunc=power_mgmt&apply=set_schedule_boot_v2&todo=edit&act=%s&enable=%s&sch=%s&year=%s&month=%s&day=%s&hour=%s&min=%s&name=%s";
    /**
     * Only host, port and sid are filled. The URL names no schedule entry, so the entries to
     * delete are not carried in this query string.
     */
    public static final String COMMAND_DEL_POWER_SCHEDULE_CONFIG_V2_POST                               = "://%s:%s/cgi-bin/sys/sysRequest.cgi?sid=%s&subfunc=power_mgmt&apply=set_schedule_boot_v2&todo=delete";
    /**
     * The same string as COMMAND_GET_POWER_SCHEDULE_CONFIG_V1, so both versions read from one URL.
     */
    public static final String COMMAND_GET_POWER_SCHEDULE_CONFIG_V2                                    = "://%s:%s/cgi-bin/sys/sysRequest.cgi?sid=%s&subfunc=power_mgmt";

    /*
     * Return value key of System
     */
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_SUPPORTED           = "supported";
    /**
     * These keys are separate from the URL templates. Some share their text with keys in later
     * groups, such as installed with SYSTEM_GET_QPKG_STATUS_RETURNKEY_INSTALLED. Each constant is
     * independent, so editing one leaves the others unchanged.
     */
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_UPGRADED            = "upgraded";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_INSTALLED           = "installed";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_REMOVED             = "removed";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_ENABLED             = "enabled";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_ALLOWED             = "allowed";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_ID                  = "id";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_ICONSHOWUP          = "iconShowUp";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_SERVICE             = "service";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_QKEY                = "qKey";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_SSLENABLED          = "sslEnabled";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_PORT                = "port";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_SSLPORT             = "sslPort";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_PORTENABLED         = "portEnabled";
    public static final String SYSTEM_AUTHLOGIN_RETURNKEY_URL                 = "url";
    public static final String APP_REQUEST_RETURNKEY_AUTH_PASSED              = "authPassed";
    /**
     * updateStatus and, two lines down, downloadPercent are also held by keys in the QPKG status
     * group.
     */
    public static final String SYSTEM_FIRM_UPDATE_INFO_RETURNKEY_UPDATA_STATUS            = "updateStatus";
    public static final String SYSTEM_FIRM_UPDATE_INFO_RETURNKEY_DOREBOOT                 = "doReboot";
    /**
     * The text here is snake_case while doReboot is camelCase. Each key must match the response
     * spelling exactly.
     */
    public static final String SYSTEM_FIRM_UPDATE_INFO_RETURNKEY_DOREBOOT_FLAGS           = "do_reboot_flags";
    public static final String SYSTEM_FIRM_UPDATE_INFO_RETURNKEY_DOWNLOAD_PERCENT         = "downloadPercent";
    public static final String GET_FIRM_UPDATING_RETURN_KEY                               = "liveUpdateStatus";

    /*
     * Command about get QPKG RSS.
     */
    public static final String COMMAND_SYSTEM_GET_QPKG_RSS                   = "://%s:%s/cgi-bin/application/appRequest.cgi?action=getRemoteRSS&apply=9&lang=eng&subfunc=qpkg&sid=%s";
    /**
     * apply is fixed in the query. The POST variant below carries only sid, so subfunc and apply
     * are absent from its URL.
     */
    public static final String COMMAND_SYSTEM_GET_QPKG_STATUS                = "://%s:%s/cgi-bin/application/appRequest.cgi?subfunc=qpkg&apply=10&sid=%s";
    public static final String COMMAND_SYSTEM_GET_QPKG_STATUS_POST           = "://%s:%s/cgi-bin/application/appRequest.cgi?sid=%s";
    /**
     * After host and port come location, qname and sid. The volume variant inserts vol_id after
     * qname, so sid moves from the fifth to the sixth slot.
     */
    public static final String COMMAND_SYSTEM_INSTALL_QPKG                   = "://%s:%s/cgi-bin/application/appRequest.cgi?subfunc=qpkg&apply=8&location=%s&qname=%s&isZip=1&sid=%s";
    public static final String COMMAND_SYSTEM_INSTALL_QPKG_WITH_VOLUME       = "://%s:%s/cgi-bin/application/appRequest.cgi?subfunc=qpkg&apply=8&location=%s&qname=%s&vol_id=%s&isZip=1&sid=%s";
    public static final String COMMAND_SYSTEM_ENABLE_QPKG                    = "://%s:%s/cgi-bin/application/appRequest.cgi?subfunc=qpkg&apply=3&qname=%s&sid=%s";
    /**
     * Points at a static XML path under RSS rather than cgi-bin. Only host, port and sid vary.
     */
    public static final String COMMAND_SYSTEM_GET_QPKG_INSTALL_INFO          = "://%s:%s/RSS/rssdoc/qpkgcenter_eng.xml?sid=%s";
    /**
     * volumeID and qpkg_list are fixed literals, so only host, port and sid vary.
     */
    public static final String COMMAND_SYSTEM_GET_VOLUME_INFO                = "://%s:%s/cgi-bin/disk/disk_manage.cgi?store=localVolumeInfo&func=extra_get&Volume_Info=1&qpkg_list=2&volumeID=0&sid=%s";
    /**
     * Formats to the same URL as a formatted COMMAND_NETMGR_BASE followed by a formatted
     * COMMAND_NETMGR_NET_LIST_v2, which gives two routes to one endpoint.
     */
    public static final String COMMAND_SYSTEM_GET_NETWORK_MONITOR_DATA       = "://%s:%s/netmgr/api.fcgi/api/net/list/v2?sid=%s";
    public static final String COMMAND_NETMGR_NET_LIST_v2                    = "/netmgr/api.fcgi/api/net/list/v2?sid=%s";
    /**
     * A relative path with no placeholders and no leading slash. Appending it to a formatted
     * SYSTEM gives host:port/v3_menu/layout/model_1.svg.
     */
    public static final String COMMAND_SYSTEM_GET_NETWORK_MONITOR_SVG_IMAGE  = "v3_menu/layout/model_1.svg";
    public static final String COMMAND_SYSTEM_GET_NETWORK_MONITOR_SVG_CSS    = "apps/netmgr/css/style_layout.css";

    /*
     * Return value key of System
     */
    public static final String COMMAND_PARAM_REMME                               = "&remme=%d";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_SERVER_NAME           = "hostname";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_MODEL_NAME            = "modelName";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_DISPLAY_MODEL_NAME    = "displayModelName";
    /**
     * The text version is also used by SYSTEM_GET_QPKG_STATUS_RETURNKEY_VERSION and
     * SYSTEM_INSTALL_QPKG_RETURNKEY_VERSION.
     */
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_FIRMWARE_VERSION      = "version";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_FIRMWARE_PATCH        = "patch";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_FIRMWARE_BUILD        = "build";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_FIRMWARE_BUILD_TIME   = "buildTime";
    /**
     * platform recurs as SYSTEM_GET_QPKG_STATUS_RETURNKEY_PLATFORM, while the install group uses
     * platformID instead.
     */
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_PLATFORM              = "platform";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_BOOTING            = "is_booting";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_WEB_SERVICE_ENABLED         = "QWebEnabled";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_SECURE_WEB_SERVICE_ENABLED   = "QWebSSLEnabled";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_WEB_PORT                       = "QWebPort";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_SECURE_WEB_PORT                = "QWebSSLPort";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_SYSTEM_PORT                    = "webAccessPort";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_SECURE_SYSTEM_PORT             = "wfmSSLPort";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_FILE_STATION_ENABLED        = "WFM2";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_PHOTO_STATION_ENABLED       = "QPhotosEnabled";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_VIDEO_STATION_ENABLED       = "QVideosEnabled";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_MUSIC_STATION_ENABLED       = "QMusicsEnabled";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_DOWNLOAD_STATION_ENABLED    = "QDownloadEnabled";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_SUPPORT_DOWNLOAD_STATION_V2 = "DSV2Supported";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_SUPPORT_DOWNLOAD_STATION_V3 = "DSV3Supported";
    public static final String SYSTEM_SYSTEMINFO_RETURNKEY_IS_SMB_FRAMEWORK               = "SMBFW";

    /*
     * Return value key of Get QPKG RSS
     */
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_NAME            = "name";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_DISPLAY_NAME    = "displayName";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_VERSION         = "version";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_INSTALLED       = "installed";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_STATUS          = "status";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_DOWNLOAD_PERCENT = "downloadPercent";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_DOWNLOAD_STATUS  = "downloadStatus";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_PROCESS_QPKG    = "processQPKG";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_UPDATE_STATUS   = "updateStatus";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_UPDATE_QPKG     = "updateQPKG";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_ENABLE          = "enable";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_INSTALL_PATH    = "installPath";
    public static final String SYSTEM_GET_QPKG_STATUS_RETURNKEY_PLATFORM        = "platform";

    /*
     * Return value key of Install QPKG
     */
    public static final String SYSTEM_INSTALL_QPKG_RETURNKEY_DISPLAY_NAME    = "name";
    public static final String SYSTEM_INSTALL_QPKG_RETURNKEY_INTERNAL_NAME   = "internalName";
    public static final String SYSTEM_INSTALL_QPKG_RETURNKEY_VERSION         = "version";
    public static final String SYSTEM_INSTALL_QPKG_RETURNKEY_LOCATION        = "location";
    public static final String SYSTEM_INSTALL_QPKG_RETURNKEY_PLATFORMID      = "platformID";
    public static final String SYSTEM_INSTALL_QPKG_RETURNKEY_DESCRIPTION     = "description";
    public static final String SYSTEM_INSTALL_QPKG_RETURNKEY_VOLUME_SELECT   = "volumeSelect";

    /*
     * Return value key of Get Volume Info
     */
    public static final String SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_NO         = "vol_no";
    public static final String SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_LABEL      = "vol_label";
    public static final String SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_STATUS     = "vol_status";
    public static final String SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_ROW        = "row";
    public static final String SYSTEM_VOLUME_INFO_RETURNKEY_POOL_ID           = "poolID";
    public static final String SYSTEM_VOLUME_INFO_RETURNKEY_VOLUME_TYPE       = "volume_type";
    public static final String SYSTEM_VOLUME_INFO_RETURNKEY_STATIC_VOLUME     = "static_volume";

}
