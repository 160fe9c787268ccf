// Library replacement for Fast Android Networking: the priority of a request.
package com.androidnetworking.common;

public enum Priority {
    /**
     * Only MEDIUM here; the library also has LOW, HIGH and IMMEDIATE.
     */
    MEDIUM
}
