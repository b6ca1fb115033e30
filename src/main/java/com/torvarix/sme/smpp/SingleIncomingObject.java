/*
 * Base for an incoming message that is answered at most once: respond passes the status to the
 * subclass's _respond until one call succeeds and ignores calls after that.
 */
package com.torvarix.sme.smpp;

import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.SMPPException;

abstract class SingleIncomingObject implements IncomingObject {

    private Message message;
    private boolean responded = false;

    SingleIncomingObject(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public boolean isResponded() {
        return responded;
    }

    public void respond(int status) throws SMPPException {
        if (responded) return;
        _respond(message, status);
        // Set only after _respond returns, so a failed reply can be tried again.
        responded = true;
    }

    protected abstract void _respond(Message message, int status) throws SMPPException;
}
