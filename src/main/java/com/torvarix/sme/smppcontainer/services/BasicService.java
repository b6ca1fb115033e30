/*
 * Base for services that rewrites outgoing messages before handing them to SMPPService's send
 * methods. Two optional init params, respConnName and respSrcAddr, replace each message's
 * connection name and source address when they are set. All four send overloads apply the same
 * rewrite: with or without a time, and with a bare Message or an OutgoingObject.
 */
package com.torvarix.sme.smppcontainer.services;

import com.torvarix.sme.smppcontainer.SMPPService;
import com.torvarix.sme.smppcontainer.SMPPServiceException;
import com.torvarix.sme.utils.smpp.OutgoingObject;
import com.torvarix.sme.utils.smpp.ShutdownedException;

import java.util.Properties;

import ru.aurorisoft.smpp.Message;

/**
 * this class helps to simplify smpp service implementation.
 * If there is a common("smpp" part of) code for most smpp services,
 * then move it here
 */
public abstract class BasicService extends SMPPService {
    private String respConnName;
    private String respSrcAddr;

    /**
     * A subclass that overrides init must call this one. Otherwise both settings stay null and
     * messages pass through unchanged.
     */
    protected void init(Properties initParams) throws SMPPServiceException {

        respConnName = initParams.getProperty("respConnName");
        respSrcAddr = initParams.getProperty("respSrcAddr");
    }

    /**
     * Mutates and returns the same message instance, so the caller's own object is changed too. A
     * null setting leaves that field as the message already had it.
     */
    private Message transformMessage(Message message){
        if(respConnName != null)
            message.setConnectionName(respConnName);
        if(respSrcAddr != null)
            message.setSourceAddress(respSrcAddr);

        return message;
    }

    protected void send(Message message) throws ShutdownedException {
        super.send(transformMessage(message));
    }

    protected void send(Message message, long time) throws ShutdownedException {
        super.send(transformMessage(message), time);
    }

    protected void send(OutgoingObject outObj) throws ShutdownedException {
        // The wrapped message is rewritten in place and set back on the wrapper before delegating.
        outObj.setMessage(transformMessage(outObj.getMessage()));
        super.send(outObj);
    }

    protected void send(OutgoingObject outObj, long time) throws ShutdownedException {
        outObj.setMessage(transformMessage(outObj.getMessage()));
        super.send(outObj, time);
    }
}
