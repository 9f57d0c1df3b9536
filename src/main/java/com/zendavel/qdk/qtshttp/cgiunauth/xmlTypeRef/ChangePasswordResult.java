package com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * The reply of change_password.cgi: &lt;result&gt; 1 when the password was changed, 0 when the new
 * password and its repetition differ (or it is empty), -1 when the old password is wrong.
 */
public class ChangePasswordResult {

    @JacksonXmlProperty(localName = "result")
    public int result;
}
