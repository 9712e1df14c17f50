// Plain stand-in for the Facebook SDK's session state (the real sign-in service cannot be had
// here); only the states this app uses.
package com.facebook;

public enum SessionState {
    OPENED,
    CLOSED
}
