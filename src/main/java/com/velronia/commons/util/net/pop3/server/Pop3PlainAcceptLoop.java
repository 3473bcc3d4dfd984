package com.velronia.commons.util.net.pop3.server;

/**
 * Runs the plain accept loop of a Pop3Server on its own thread.
 */
class Pop3PlainAcceptLoop implements Runnable {

    private Pop3Server server;

    Pop3PlainAcceptLoop(final Pop3Server server) {
        this.server = server;
    }

    public void run() {
        this.server.runPlainAcceptLoop();
    }
}
