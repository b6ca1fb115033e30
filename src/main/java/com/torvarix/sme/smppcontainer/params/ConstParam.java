/*
 * Request parameter that returns the same fixed value for every message and ignores the message
 * itself.
 */
package com.torvarix.sme.smppcontainer.params;

import ru.aurorisoft.smpp.Message;

public class ConstParam implements RequestParam {
    private final String value;

    public ConstParam(String value) {
        this.value = value;
    }

    public String getValue(Message message) {
        return value;
    }
}
