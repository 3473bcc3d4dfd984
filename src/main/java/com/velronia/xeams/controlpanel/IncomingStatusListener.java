/*
 * Callback that receives an EngineMonitor status snapshot.
 */
package com.velronia.xeams.controlpanel;

import com.velronia.xeams.rulesengine.EngineMonitor;

public interface IncomingStatusListener {
	public void updateStatus(EngineMonitor monitor);

}
