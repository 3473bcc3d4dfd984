/*
 * Receives a single serialized status object over an accepted socket and passes it to a status
 * listener. The constructor wraps the socket streams and filters which classes the object stream
 * may resolve. run reads one object, forwards it if it is an EngineMonitor, and closes the socket
 * in its finally block.
 */
package com.velronia.xeams.applet;

import com.velronia.xeams.controlpanel.IncomingStatusListener;
import com.velronia.xeams.rulesengine.EngineMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

public class AppletMonitorHandler implements Runnable {
	
	private Socket socket;
	private ObjectInputStream input;
	private DataOutputStream output;
	private IncomingStatusListener listener;

	public AppletMonitorHandler(Socket fClient, IncomingStatusListener fView) {
		try {
			socket = fClient;
			listener = fView;
			input = new ObjectInputStream(new BufferedInputStream(fClient.getInputStream())) {
				// Each class named in the stream is checked before use; a rejected one makes
				// readObject fail with InvalidClassException.
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					Class<?> cl = super.resolveClass(desc);
					if (!isMonitorDataClass(cl)) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in monitor data");
					}
					return cl;
				}
			};
			output = new DataOutputStream(new BufferedOutputStream(fClient.getOutputStream()));			
		} catch (IOException ioEx) {
			System.out.println(ioEx.getMessage());			
		}			
	}

	/**
	 * Arrays reduce to their component type. Primitives pass, as do types that EngineMonitor is
	 * assignable to. Otherwise only classes directly in java.lang pass: java.lang.String passes,
	 * java.lang.reflect.Proxy does not.
	 */
	private static boolean isMonitorDataClass(Class<?> fClass) {
		Class<?> cl = fClass;
		while (cl.isArray()) {
			cl = cl.getComponentType();
		}
		if (cl.isPrimitive() || cl.isAssignableFrom(EngineMonitor.class)) {
			return true;
		}
		String name = cl.getName();
		int lastDot = name.lastIndexOf('.');
		return lastDot > 0 && name.substring(0, lastDot).equals("java.lang");
	}
		
	public void run() {
		try {
			Object obj = input.readObject();
			if (obj instanceof EngineMonitor) {
				EngineMonitor aDataPacket = (EngineMonitor) obj;
				listener.updateStatus(aDataPacket);
			} else {
				System.out.println("Rules engine sent an object which is not an EngineMonitor");
			}
		} catch (IOException fileEx) {
			System.out.println(fileEx.getMessage());
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		} finally {
			try {
				if (socket.isClosed() == false) {
					try {
						socket.shutdownInput();
						socket.shutdownOutput();
					} finally {
						socket.close();
					}
				}	
			} catch (IOException ioEx) {
				System.out.println(ioEx.getMessage());
			}
		}		
	}
	
}
