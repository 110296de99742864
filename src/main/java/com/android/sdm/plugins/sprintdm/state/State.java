/*
 * Base for the states of StateMachine: subclasses override enter, exit and processMessage. The
 * machine walks up the parent chain while processMessage returns false, and logs the message as
 * unhandled past the root.
 */
package com.android.sdm.plugins.sprintdm.state;

import android.os.Message;

/**
 * One state of a {@link StateMachine}. By default a state does nothing on entry or exit and
 * handles no message, so each message goes on to its parent state.
 */
public class State {
    /** Called when the machine enters this state, after its parent's enter(). */
    public void enter() {
    }

    /** Called when the machine leaves this state, before its parent's exit(). */
    public void exit() {
    }

    /**
     * Handles a message while this state is active.
     * @return true when the message was handled, false to hand it to the parent state
     */
    public boolean processMessage(Message msg) {
        return false;
    }
}
