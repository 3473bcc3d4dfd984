package com.velronia.commons.util.net.pop3.server;

/**
 * Runs the SSL accept loop of a Pop3Server on its own thread.
 */
class Pop3SslAcceptLoop implements Runnable {

    private Pop3Server server;

    Pop3SslAcceptLoop(final Pop3Server server) {
        this.server = server;
    }

    public void run() {
        this.server.runSslAcceptLoop();
    }
}
