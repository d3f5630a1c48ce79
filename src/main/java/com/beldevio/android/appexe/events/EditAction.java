package com.beldevio.android.appexe.events;

/**
 * Edit events posted on the {@link EventBus}.
 */
public enum EditAction {
    /** A touch landed on an existing stroke. */
    edit_stroke
}
