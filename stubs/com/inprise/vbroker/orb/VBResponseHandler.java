/*
 * Stand-in for the VisiBroker ORB's response handler, a commercial product that no registry
 * serves. It hands a servant's reply to one of the two streams it is given.
 */
package com.inprise.vbroker.orb;

import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * A ResponseHandler that writes normal replies to one stream and exception replies to another.
 */
public class VBResponseHandler implements ResponseHandler
{
    private OutputStream reply;
    private OutputStream exceptionReply;

    private VBResponseHandler(OutputStream reply, OutputStream exceptionReply)
    {
        this.reply = reply;
        this.exceptionReply = exceptionReply;
    }

    /**
     * Returns a handler over the two streams.
     *
     * @param reply the stream for a normal reply.
     * @param exceptionReply the stream for an exception reply.
     */
    public static VBResponseHandler getResponseHandler(OutputStream reply, OutputStream exceptionReply)
    {
        return new VBResponseHandler(reply, exceptionReply);
    }

    public OutputStream createReply()
    {
        return reply;
    }

    public OutputStream createExceptionReply()
    {
        return exceptionReply;
    }
}
