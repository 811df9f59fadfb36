package com.kk.notifications.crouton;

/**
 * Callback interface to notify callers of the various stages of Crouton's
 * lifecycle when it's displayed on screen.
 *
 */
public interface LifecycleCallback {

    /**
     * Called when a Crouton's animation has ended and it's displayed on screen.
     */
    void onDisplayed();

    /**
     * Called when a Crouton has been removed from the screen.
     */
    void onRemoved();
}
