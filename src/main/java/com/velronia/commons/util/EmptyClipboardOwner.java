package com.velronia.commons.util;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;

/**
 * A clipboard owner that does nothing when it loses ownership.
 */
public class EmptyClipboardOwner implements ClipboardOwner {

	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}
