package com.velronia.ajaxtail.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The tail parameters as the server sets them, sent to the browser before the first watch.
 */
public class InitialParamHolder implements IsSerializable {
}
