/*
 * Declares a one-method, no-argument hook that callers implement to run an action.
 */
package it.veltalix.charlieqr.view;

interface Callback {
    void onAction();
}
