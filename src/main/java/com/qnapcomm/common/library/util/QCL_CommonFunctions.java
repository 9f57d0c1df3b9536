package com.qnapcomm.common.library.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads single values out of a small XML answer, such as a login reply:
 * new QCL_CommonFunctions(xml).getTagValue("sid").
 */
public class QCL_CommonFunctions {

    private final String mXmlContent;

    public QCL_CommonFunctions(String xmlContent) {
        mXmlContent = xmlContent == null ? "" : xmlContent;
    }

    /**
     * The text of the first element with this name, with CDATA unwrapped and the basic XML
     * entities decoded and surrounding blanks trimmed. An empty element (also written "<tag/>")
     * or a missing one gives "".
     */
    public String getTagValue(String tagName) {
        if (tagName == null || tagName.isEmpty()) {
            return "";
        }
        String name = Pattern.quote(tagName);
        Matcher matcher = Pattern.compile("<" + name + "(\\s[^>]*)?(/>|>(.*?)</" + name + "\\s*>)", Pattern.DOTALL)
                .matcher(mXmlContent);
        if (!matcher.find() || matcher.group(3) == null) {
            return "";
        }
        return decodeText(matcher.group(3)).trim();
    }

    private static String decodeText(String text) {
        StringBuilder builder = new StringBuilder();
        int index = 0;
        while (index < text.length()) {
            int cdataStart = text.indexOf("<![CDATA[", index);
            if (cdataStart < 0) {
                builder.append(decodeEntities(text.substring(index)));
                break;
            }
            builder.append(decodeEntities(text.substring(index, cdataStart)));
            int cdataEnd = text.indexOf("]]>", cdataStart + 9);
            if (cdataEnd < 0) {
                builder.append(text.substring(cdataStart + 9));
                break;
            }
            builder.append(text, cdataStart + 9, cdataEnd);
            index = cdataEnd + 3;
        }
        return builder.toString();
    }

    private static String decodeEntities(String text) {
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
