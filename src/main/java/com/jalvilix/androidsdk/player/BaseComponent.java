package com.jalvilix.androidsdk.player;

/**
 * A base class for "Component" level automata.
 * Each component is essentially an automata that can change its state
 * but cannot function after being closed.
 */
public abstract class BaseComponent {

    /**
     * Every component starts READY. close() moves it to CLOSED, and nothing in this class moves it
     * back.
     */
    protected ComponentState state = ComponentState.READY;

    protected void close() {
        state = ComponentState.CLOSED;
    }

    protected abstract void reset();

    protected enum ComponentState {
        READY,
        CLOSED
    }

    protected boolean isClosed() {
        return state == ComponentState.CLOSED;
    }

}
