/*
 * Supplies one request parameter value computed from an incoming message.
 */
package com.torvarix.sme.smppcontainer.params;

import ru.aurorisoft.smpp.Message;

public interface RequestParam {
    public String getValue(Message message);
}
