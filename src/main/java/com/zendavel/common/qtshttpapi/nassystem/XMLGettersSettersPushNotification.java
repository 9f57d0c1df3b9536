/*
 * Reads push-notification settings out of a NAS XML reply as a SAX callback handler. The parser
 * calls parserEndElement once for each closed element, passing its text. Three element names,
 * matched case-insensitively, each set one field, which callers read back through the getters once
 * parsing is done. An element that never appears, or a flag whose text is neither "1" nor "0",
 * leaves its field at the default: false for the flags and "" for the pair ID.
 */
package com.zendavel.common.qtshttpapi.nassystem;

import com.zendavel.common.parser.BaseSaxXMLParser;
import com.qnapcomm.debugtools.DebugLog;

public class XMLGettersSettersPushNotification implements BaseSaxXMLParser{
    private boolean isPushNotificationSupport = false;
    private boolean isCanCreatePair = false;
    private String pairID = "";
    StringBuffer sb = new StringBuffer();

    @Override
    public void parserStartElement(String uri, String localName,
                                   String qName, String attributes) {

    }

    @Override
    public void parserEndElement(String uri, String localName, String qName,
                                 String elementValue) {

        // A null value or a null name skips the element, so the string comparisons below never run
        // on null.
        if (elementValue != null && localName != null) {
            DebugLog.log("elementValue = " + elementValue + "\n localName = "
                    + localName);
            // isMessengerEnabled drives the can-create-pair flag: "1" sets it to true and "0" sets
            // it to false.
            if (localName.equalsIgnoreCase("isMessengerEnabled")) {
                DebugLog.log("localName = " + localName + "elementValue = "
                        + elementValue);
                if (elementValue.equals("1")) {
                    setIsCanCreatePair(true);
                } else if (elementValue.equals("0")) {
                    setIsCanCreatePair(false);
                }
            } else if (localName.equalsIgnoreCase("pushNotificationSupport")) {
                DebugLog.log("localName = " + localName + "elementValue = "
                        + elementValue);
                if (elementValue.equals("1")) {
                    setPushNotificationSupport(true);
                } else if (elementValue.equals("0")) {
                    setPushNotificationSupport(false);
                }
            } else if (localName.equalsIgnoreCase("pair_id")) {
                // The text is stored as given, even when empty, and a later pair_id element
                // overwrites an earlier one.
                setPairID(elementValue);
                DebugLog.log("pairID = " + pairID);
            }
        }
    }

    public boolean isPushNotificationSupport() {
        return isPushNotificationSupport;
    }

    public void setPushNotificationSupport(boolean isPushNotificationSupport) {
        this.isPushNotificationSupport = isPushNotificationSupport;
    }

    public boolean getIsCanCreatePair() {
        return isCanCreatePair;
    }

    /**
     * The parameter is a Boolean, so passing null throws NullPointerException when it is unboxed
     * into the primitive field.
     */
    public void setIsCanCreatePair(Boolean isCanCreatePair) {
        this.isCanCreatePair = isCanCreatePair;
    }

    public String getPairID() {
        return pairID;
    }

    public void setPairID(String pairID) {
        this.pairID = pairID;
    }


    public void setCanCreatePair(boolean isCanCreatePair) {
        this.isCanCreatePair = isCanCreatePair;
    }
}
