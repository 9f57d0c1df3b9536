package com.zendavel.common.parser;

/**
 * Callbacks of a SAX parse: the start of each element and its end with the text it held.
 */
public interface BaseSaxXMLParser {
    void parserStartElement(String uri, String localName, String qName, String attributes);

    void parserEndElement(String uri, String localName, String qName, String elementValue);
}
