package com.velronia.commons.util.logging;

/**
 * Per-name counter; value starts at 0 and is only changed by incValue.
 */
class SequenceValue {

    // ~ Instance fields/initializers
    // =============================================

    long value = 0;

    // ~ Methods ==================================================

    long getValue() {
        return value;
    }

    /**
     * Increments and returns the new value
     */
    long incValue() {
        // Pre-increment, so the returned value is the new one: 0 becomes 1 and 1 is returned.
        return ++value;
    }
}
