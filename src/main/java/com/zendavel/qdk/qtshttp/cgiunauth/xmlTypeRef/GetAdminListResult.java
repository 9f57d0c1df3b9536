package com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply of the administrator-account query (privWizard.cgi reset_get_administrator_account):
 * &lt;result&gt; as in DefaultResult, and the names of the administrator accounts:
 * &lt;admin_list&gt;&lt;user&gt;name&lt;/user&gt;...&lt;/admin_list&gt;.
 */
public class GetAdminListResult {

    @JacksonXmlProperty(localName = "result")
    public int result;

    @JacksonXmlElementWrapper(localName = "admin_list")
    @JacksonXmlProperty(localName = "user")
    public List<String> adminList = new ArrayList<>();
}
