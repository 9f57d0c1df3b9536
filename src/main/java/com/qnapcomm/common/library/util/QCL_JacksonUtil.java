package com.qnapcomm.common.library.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

/**
 * Shared Jackson mapper for the XML the NAS CGIs answer with.
 */
public class QCL_JacksonUtil {

    private static XmlMapper sXmlMapper = null;

    /**
     * One XmlMapper for the whole app (safe to share between threads once set up). Elements the
     * target class has no field for are skipped, since the NAS adds elements between versions.
     */
    public static synchronized XmlMapper getXmlMapper() {
        if (sXmlMapper == null) {
            XmlMapper xmlMapper = new XmlMapper();
            xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            sXmlMapper = xmlMapper;
        }
        return sXmlMapper;
    }
}
