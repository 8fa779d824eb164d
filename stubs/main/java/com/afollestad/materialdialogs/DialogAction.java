package com.afollestad.materialdialogs;

/**
 * Stand-in for material-dialogs 0.9 (not served by a reachable registry): the button a dialog
 * callback was called for.
 */
public enum DialogAction {
    /**
     * Only POSITIVE here; the library also has NEGATIVE and NEUTRAL.
     */
    POSITIVE
}
