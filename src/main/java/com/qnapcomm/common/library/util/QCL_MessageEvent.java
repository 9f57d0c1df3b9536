package com.qnapcomm.common.library.util;

import android.os.Message;

/**
 * Event posted on the EventBus. The receiver reads message.what, and message.obj when the poster
 * set one (for example the server whose tasks were removed).
 */
public class QCL_MessageEvent {
    public Message message;
}
