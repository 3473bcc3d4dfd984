package com.velronia.commons.internal;

/**
 * BinaryReadWrite only constructs this class; nothing beyond construction is needed.
 */
public class CommonsHelper {
}
