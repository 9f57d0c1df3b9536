package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS answers but the station asked for is not reachable (not enabled).
 */
public class QtsHttpStationNotEnabledException extends QtsHttpException {

    public QtsHttpStationNotEnabledException() {
        super();
    }
}
