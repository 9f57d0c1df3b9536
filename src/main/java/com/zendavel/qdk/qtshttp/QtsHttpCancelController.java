package com.zendavel.qdk.qtshttp;

/**
 * Handed to every NAS request so a caller can tell its requests apart. Nothing in the program
 * cancels a request through it yet, so it carries no state.
 */
public class QtsHttpCancelController {

    public QtsHttpCancelController() {
    }
}
