package com.velronia.commons.contract;

import java.io.File;

/**
 * Told of the progress of TGlob.writeFileToOutputStream: bytes copied so far, the size of the
 * last chunk, the number of reads, and whether the copy is done.
 */
public interface FileCopiedStatus {
	public void bytesCopiedSoFar(File file, int bytesSoFar, int chunkSize, int tries, boolean done);
}
