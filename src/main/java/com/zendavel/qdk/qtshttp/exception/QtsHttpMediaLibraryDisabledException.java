package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS's media library is switched off, so the station cannot serve.
 */
public class QtsHttpMediaLibraryDisabledException extends QtsHttpException {

    public QtsHttpMediaLibraryDisabledException() {
        super();
    }
}
