package com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * The reply of the account wizard calls (privWizard.cgi): &lt;result&gt; 1 when done (or, for a
 * question, yes), 0 when refused or no, -1 when the account given to authorise it is wrong.
 */
public class DefaultResult {

    @JacksonXmlProperty(localName = "result")
    public int result;
}
