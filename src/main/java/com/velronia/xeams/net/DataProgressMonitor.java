package com.velronia.xeams.net;

import com.velronia.commons.util.pool.ThreadPoolCallback;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Runs in a pooled thread while SmtpProxyWorker receives and checks a
 * message, keeping the server and client connections alive. The progress
 * buffer tells which side to keep alive; the keep-alive itself is done by
 * NoopKeepAliveTask.
 */
final class DataProgressMonitor implements ThreadPoolCallback {
	private final NoopKeepAliveTask task;

	DataProgressMonitor(SmtpProxyWorker worker, Socket socket, StringBuffer progress, BufferedOutputStream serverOut,
			BufferedReader serverIn, DataOutputStream clientOut, long startTime, int lcid) {
		task = new NoopKeepAliveTask(worker, socket, progress, serverOut, serverIn, clientOut, startTime, lcid);
	}

	public final void runInAnotherThread(Object param) {
		task.runInAnotherThread(param);
	}
}
