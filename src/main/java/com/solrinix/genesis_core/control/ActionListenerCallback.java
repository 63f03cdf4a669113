package com.solrinix.genesis_core.control;

import android.util.SparseArray;

/**
 * Answer of a background action: the reply (key 0 = code, 1 = message), or the error it threw.
 */
public interface ActionListenerCallback {
    void onActionComplete(SparseArray<String> response);

    void onActionError(Throwable err);
}
