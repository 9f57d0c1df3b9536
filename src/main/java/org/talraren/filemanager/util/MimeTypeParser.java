package org.talraren.filemanager.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads the MIME type table, res/xml/mimetypes.xml:
 * <pre>
 * &lt;MimeTypes&gt;
 *     &lt;type extension=".mp3" mimetype="audio/mpeg" /&gt;
 *     ...
 * &lt;/MimeTypes&gt;
 * </pre>
 * Every element with both an "extension" and a "mimetype" attribute adds one mapping.
 */
public class MimeTypeParser {

    private static final String ATTR_EXTENSION = "extension";
    private static final String ATTR_MIMETYPE = "mimetype";

    public MimeTypes fromXmlResource(XmlPullParser parser) throws XmlPullParserException, IOException {
        MimeTypes mimeTypes = new MimeTypes();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String extension = parser.getAttributeValue(null, ATTR_EXTENSION);
                String mimeType = parser.getAttributeValue(null, ATTR_MIMETYPE);
                if (extension != null && mimeType != null && !extension.trim().isEmpty()) {
                    mimeTypes.put(extension, mimeType.trim());
                }
            }
            eventType = parser.next();
        }
        return mimeTypes;
    }
}
