package com.torvarix.sme.test.smpp;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.AbstractPDU;
import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.MessageListener;
import ru.aurorisoft.smpp.Multiplexor;
import ru.aurorisoft.smpp.PDU;
import ru.aurorisoft.smpp.ResponseListener;
import ru.aurorisoft.smpp.SMPPException;
import ru.aurorisoft.smpp.SMPPUserException;

/**
 * Base for in-process test multiplexors. Subclasses supply transport; this class adds logging and
 * response handling.
 */
public abstract class TestMultiplexor extends Multiplexor{

    private static final Category log = Category.getInstance(TestMultiplexor.class);

    protected MessageListener messageListener;
    protected ResponseListener responseListener;
    private int seqId = 0;

    /**
     * Set the Callback for incoming smpp PDUs
     *
     * @param messageListener object which <code>handleMessage(Message)</code> method will be called
     * when new <code>Message</code>s will arrive
     */
    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * Set the Callback for incoming smpp PDUs
     *
     * @param responseListener object which <code>handleResponse(PDU)</code> method will be called
     * when new responses will arrive
     */
    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * Assign unic sequence number for this message
     *
     * @param message  the messsage (PDUDELIVERY_SM)
     * @param connectorName the connection from which this delivery was received
     */
    public void assingSequenceNumber(Message message, String connectorName) {
        // Numbers increase by one per call, starting at 1. connectorName is not used.
        seqId ++;
        message.setSequenceNumber(seqId);
    }

    /**
     * Send response to received DELIVERY_SM message
     *
     * @param request           The received request
     * @param responseStatus    the response status
     */
    public void sendResponse(Message request, int responseStatus) {
        // The guard avoids building the log string when debug is off.
        if (log.isDebugEnabled())
            log.debug("DELIVER_SM_RESP sent: conn="+request.getConnectionName()+":"+request.getConnectionId()+"; sn="+request.getSequenceNumber()+"; status="+responseStatus);

        SimpleResponse resp = new SimpleResponse(request);
        // The response reuses the request's sequence number so the two pair up.
        resp.setSequenceNumber(request.getSequenceNumber());
        resp.setStatus(responseStatus);
        resp.setStatusClass(0);
        resp.setType(0x80000005);
        sendResponse(resp);
    }

    /**
     * Send response to received DELIVERY_SM message
     *
     * @param response the response object
     */
    public abstract void sendResponse(PDU response);

    /**
     * Send the message using specified connectionName
     *
     * @param message           The message (PDUSUBMIT_SM)
     * @param connectorName     unique name of smpp connection
     * @param deliveryReceipt   Delivery Receipt
     * @throws ru.aurorisoft.smpp.SMPPException when cann't send message
     */
    public void sendMessage(Message message, String connectorName, boolean deliveryReceipt) throws SMPPException {
        // connectorName and deliveryReceipt are only logged; the subclass sends the message as is.
        if (log.isDebugEnabled())
            log.debug("SUBMIT_SM sent: conn="+connectorName+":"+message.getConnectionId()+"; oa="+message.getSourceAddress()+"; da="+message.getDestinationAddress()+
              "; sn="+message.getSequenceNumber()+"; data="+message.getMessageString());

        sendMessage(message);
    }

    /**
     * Send the message using specified connectionName
     *
     * @param message           The message (PDUSUBMIT_SM)
     * @throws ru.aurorisoft.smpp.SMPPException when cann't send message
     */
    public abstract void sendMessage(Message message) throws SMPPException;

    protected void handleMessage(Message message){
        if(log.isDebugEnabled())
            log.debug("DELIVER_SM rcvd: conn="+message.getConnectionName()+":"+message.getConnectionId()+"; oa="+message.getSourceAddress()+"; da="+message.getDestinationAddress()+
              "; sn="+message.getSequenceNumber()+"; data="+message.getMessageString());
        try {
            // messageListener must be set before the first message arrives. A listener's
            // SMPPUserException is answered with a response carrying its error code.
            messageListener.handleMessage(message);
        } catch (SMPPUserException e) {
            log.error("Handle msg error", e);
            sendResponse(message, e.getErrorCode());
        }
    }

    protected void handleResponse(PDU response){
        // With debug on, the response must be an AbstractPDU for this cast.
        if(log.isDebugEnabled())
            log.debug("SUBMIT_SM_RESP rcvd: conn="+((AbstractPDU)response).getConnectionName()+":"+response.getConnectionId()+"; sn="+response.getSequenceNumber()+"; status="+response.getStatus());
        try {
            // Listener errors are logged and not rethrown, so the caller continues.
            responseListener.handleResponse(response);
        } catch (SMPPException e) {
            log.error("Handle response error", e);
        }
    }

    public abstract void connect() throws SMPPException;
    public abstract void shutdown();
}
