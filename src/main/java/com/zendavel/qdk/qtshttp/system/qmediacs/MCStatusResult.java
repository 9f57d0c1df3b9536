package com.zendavel.qdk.qtshttp.system.qmediacs;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * The multimedia console's state as the NAS answers it (XML, read with Jackson):
 * &lt;global_info&gt;&lt;hf_enable&gt;1&lt;/hf_enable&gt;&lt;/global_info&gt;.
 */
public class MCStatusResult {

    @JacksonXmlProperty(localName = "global_info")
    private GlobalInfo mGlobalInfo;

    public GlobalInfo getGlobalInfo() {
        return mGlobalInfo;
    }

    public static class GlobalInfo {

        @JacksonXmlProperty(localName = "hf_enable")
        private int mHfEnable;

        /**
         * 1 when the console is on (media services may use it), 0 when off.
         */
        public int getHf_enable() {
            return mHfEnable;
        }
    }
}
