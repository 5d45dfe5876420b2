/*
 * Declares a single exit callback, onExit, for implementing classes.
 */
package com.lanmenix.fragment;

public interface UpdateCallback {
    void onExit();
}
