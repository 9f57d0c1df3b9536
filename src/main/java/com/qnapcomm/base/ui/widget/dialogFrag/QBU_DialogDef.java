package com.qnapcomm.base.ui.widget.dialogFrag;

/**
 * The kinds of dialog {@link QBU_DialogMgr} builds. A kind is a class: pass it to
 * {@link QBU_DialogMgr#createDialog(android.content.Context, Class)}, and
 * {@link QBU_DialogMgr#isDialogShowing(android.content.Context)} answers with the kind on screen.
 */
public final class QBU_DialogDef {

    /** A title, a message or custom view, and up to two buttons. */
    public static final class Message {
        private Message() {
        }
    }

    /** A title and a list of choices of which one is marked. */
    public static final class SingleChoice {
        private SingleChoice() {
        }
    }

    /** A message dialog that is one step of a longer task, such as granting a folder. */
    public static final class DialogSteps {
        private DialogSteps() {
        }
    }

    public static final Class<Message> MessageDialog = Message.class;
    public static final Class<SingleChoice> SingleChoiceDialog = SingleChoice.class;

    private QBU_DialogDef() {
    }
}
