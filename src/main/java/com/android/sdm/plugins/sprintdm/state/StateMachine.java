/*
 * Keeps each state's parent in mParents and the active chain in mActiveStates, and does all its
 * work on a HandlerThread started in the constructor. States are added and the initial state set
 * before start(), which enters the chain root first. Each message then climbs from the current
 * state through its parents until one handles it. transitionTo and transitionToHaltingState only
 * record a request, which performTransitions carries out after the current message or entry.
 */
package com.android.sdm.plugins.sprintdm.state;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A hierarchical state machine that processes its messages one at a time on a thread of its own.
 * States are added with their parents, the machine is started in its initial state, and each
 * message goes to the current state, then up through its parents until one handles it.
 */
public class StateMachine {
    /** The subscription this machine serves; set by the subclass and used in its logs. */
    protected int mSubId;

    private final String mName;
    private final HandlerThread mThread;
    private final SmHandler mHandler;
    /**
     * A parent of null, or a state never added, counts as a root.
     */
    private final HashMap<State, State> mParents = new HashMap<>();
    /**
     * Index 0 is the current state: for Root, Child, Leaf the list reads Leaf, Child, Root, so
     * exits run from the front.
     */
    private final List<State> mActiveStates = new ArrayList<>();
    /**
     * Copies of deferred messages in arrival order; they wait here until the next transition and
     * are dropped on halt.
     */
    private final List<Message> mDeferredMessages = new ArrayList<>();
    private State mInitialState;
    /**
     * Volatile because getCurrentState may be read from other threads while the machine's thread
     * writes it.
     */
    private volatile State mCurrentState;
    private State mDestState;
    private boolean mHaltRequested;
    private volatile boolean mHalted;

    protected StateMachine(String name) {
        mName = name;
        mThread = new HandlerThread(name);
        mThread.start();
        mHandler = new SmHandler(mThread.getLooper());
    }

    public void addState(State state) {
        addState(state, null);
    }

    public void addState(State state, State parent) {
        mParents.put(state, parent);
    }

    public void setInitialState(State state) {
        mInitialState = state;
    }

    /** Enters the initial state, after its ancestors, root first, on the machine's thread. */
    public void start() {
        // Posting at the front makes the initial entry run before any message already queued, so
        // no message meets a machine without a current state.
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                List<State> path = new ArrayList<>();
                for (State s = mInitialState; s != null; s = mParents.get(s)) {
                    path.add(0, s);
                }
                for (State s : path) {
                    mActiveStates.add(0, s);
                    s.enter();
                }
                mCurrentState = mInitialState;
                // An enter() that called transitionTo or asked to halt is carried out here, before
                // the first message.
                performTransitions();
            }
        });
    }

    public void sendMessage(int what) {
        mHandler.sendMessage(mHandler.obtainMessage(what));
    }

    public void sendMessage(int what, int arg1, int arg2) {
        mHandler.sendMessage(mHandler.obtainMessage(what, arg1, arg2));
    }

    /** Moves to the given state once the current message has been processed. */
    public void transitionTo(State destState) {
        mDestState = destState;
    }

    /** Once the current message has been processed, every state is left and nothing more runs. */
    public void transitionToHaltingState() {
        mHaltRequested = true;
    }

    /** Keeps a copy of the message; it goes back to the front of the queue after a transition. */
    public void deferMessage(Message msg) {
        // A copy is needed because Looper recycles the original once handleMessage returns.
        mDeferredMessages.add(Message.obtain(msg));
    }

    public State getCurrentState() {
        return mCurrentState;
    }

    /** Stops the machine's thread once the messages already queued have been processed. */
    public void quit() {
        mThread.quitSafely();
    }

    private void processMessage(Message msg) {
        if (mHalted) {
            logd("halted, dropping message " + msg.what);
            return;
        }
        State state = mCurrentState;
        while (state != null && !state.processMessage(msg)) {
            state = mParents.get(state);
        }
        // Unhandled messages are only logged; transitions requested so far still run.
        if (state == null) {
            loge("unhandled message " + msg.what + " in " + name(mCurrentState));
        }
        performTransitions();
    }

    private void performTransitions() {
        // A halt wins over any pending transitionTo; exits run leaf first, and from then on
        // processMessage drops every message.
        if (mHaltRequested) {
            for (State s : mActiveStates) {
                s.exit();
            }
            mActiveStates.clear();
            mDeferredMessages.clear();
            mHalted = true;
            log("halted");
            return;
        }
        // A loop, because an enter() may request another transition, which runs in the same pass.
        while (mDestState != null) {
            State dest = mDestState;
            mDestState = null;
            // The states to enter: the destination and its ancestors up to the first active one,
            // which is the common ancestor. A transition to the current state leaves and
            // enters it again.
            List<State> toEnter = new ArrayList<>();
            State common = dest;
            do {
                toEnter.add(0, common);
                common = mParents.get(common);
            } while (common != null && !mActiveStates.contains(common));
            // Example: with Leaf, Child, Root active and dest Other under Child, toEnter is Other
            // and common is Child, so Leaf exits and Other enters. When no ancestor is active,
            // common ends as null and every active state exits.
            while (!mActiveStates.isEmpty() && mActiveStates.get(0) != common) {
                mActiveStates.remove(0).exit();
            }
            for (State s : toEnter) {
                mActiveStates.add(0, s);
                s.enter();
            }
            log("transition to " + name(dest));
            mCurrentState = dest;
            // Putting them back in reverse order at the front keeps their order: deferred A then B
            // are sent as B, then A ahead of it.
            for (int i = mDeferredMessages.size() - 1; i >= 0; i--) {
                mHandler.sendMessageAtFrontOfQueue(mDeferredMessages.get(i));
            }
            mDeferredMessages.clear();
        }
    }

    private static String name(State state) {
        return state == null ? "null" : state.getClass().getSimpleName();
    }

    protected void log(String s) {
        Log.i(mName, "[SUBID " + mSubId + "] " + s);
    }

    protected void logd(String s) {
        Log.d(mName, "[SUBID " + mSubId + "] " + s);
    }

    protected void loge(String s) {
        Log.e(mName, "[SUBID " + mSubId + "] " + s);
    }

    private class SmHandler extends Handler {
        SmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
        }
    }
}
