/*
 * Callback contract with three events: an informational text message, a warning text, and a reset
 * signal that carries no data.
 */
package com.priviren.bergerpaintsnepal.callback;

public abstract interface Listener {

    public abstract void onMessage(@org.jetbrains.annotations.NotNull()
                                   java.lang.String msg);

    public abstract void onWarning(@org.jetbrains.annotations.NotNull()
                                   java.lang.String msg);

    public abstract void onReset();
}
