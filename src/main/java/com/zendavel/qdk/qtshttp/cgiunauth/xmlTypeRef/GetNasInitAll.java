/*
 * Maps a Storage XML document onto public fields through Jackson XML annotations: flat elements
 * such as DiskError bind directly, and timeinfo nests a TimeInfo that holds a TimezoneList. The
 * timezone entries arrive under varying option-prefixed element names, so TimezoneList collects
 * them into an insertion-ordered map.
 */
package com.zendavel.qdk.qtshttp.cgiunauth.xmlTypeRef;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.LinkedHashMap;
import java.util.Map;

@JacksonXmlRootElement(localName = "Storage")
public class GetNasInitAll {

    // ---- 頂層欄位 ----
    @JacksonXmlProperty(localName = "DiskError")
    public int diskError;

    @JacksonXmlProperty(localName = "DiskErrorCode")
    public String diskErrorCode;

    @JacksonXmlProperty(localName = "SWITCH_OS")
    public String switchOs;

    @JacksonXmlProperty(localName = "quick_mode")
    public String quickMode;

    @JacksonXmlProperty(localName = "live_update")
    public int liveUpdate;

    @JacksonXmlProperty(localName = "timeinfo")
    public TimeInfo timeinfo;

    @JacksonXmlProperty(localName = "CheckAndUpdate")
    public int checkAndUpdate;

    public static class TimezoneList {
        // 因為 XML 節點是動態的 <optionXX>，用 @JsonAnySetter 收
        private Map<String, String> options = new LinkedHashMap<>();

        @JsonAnySetter
        public void setOption(String key, String value) {
            // Jackson routes every child without a matching property here; keys lacking the option
            // prefix are dropped, and a repeated key replaces its value but keeps its first
            // position in the LinkedHashMap.
            if (key.startsWith("option")) {
                options.put(key, value);
            }
        }

        public Map<String, String> getOptions() {
            return options;
        }
    }


    // ---- timeinfo 內部 ----
    public static class TimeInfo {
        @JacksonXmlProperty(localName = "timezone_list")
        public TimezoneList timezoneList;;
    }

}
