/*
 * Read-only view of an operation's outcome. Its protected fields are filled by subclasses or code
 * in the same package, and it reports which action ran, the numeric result, an audio list and any
 * other payload.
 */
package com.zendavel.qmusic.commonbase;

import com.qnapcomm.common.library.datastruct.QCL_AudioListInfo;

public class OperationTaskResult {
    protected QCL_AudioListInfo audioListInfo = null;
    protected OperationTaskDefineValue.ActionCode actionCode = OperationTaskDefineValue.ActionCode.NONE;
    /**
     * Starts at -1, which is neither SUCCESS (0) nor PERMISSION_DENIED (1), so an unset result can
     * be told apart.
     */
    protected int actionResult = -1;
    /**
     * Untyped payload; callers must cast it to the type that fits the action code.
     */
    protected Object resultData = null;

    public QCL_AudioListInfo getAudioListInfo() {
        return audioListInfo;
    }

    public OperationTaskDefineValue.ActionCode getActionCode() {
        return actionCode;
    }

    public int getActionResult() {
        return actionResult;
    }

    public Object getResultData() {
        return resultData;
    }
}
