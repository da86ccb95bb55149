package com.ibm.jsse2;

import java.io.IOException;

/** A delegated handshake task: state 0 pending, 1 done, 2 failed with error. */
abstract class TaskBase {

    int state;

    IOException error;

    int getStatus() {
        return state;
    }

    int getState() {
        return state;
    }

    IOException getException() {
        return error;
    }
}
