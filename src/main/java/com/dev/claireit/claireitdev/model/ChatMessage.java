/*
 * An envelope carrying a single message.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class ChatMessage extends ChatEnvelope implements Serializable
{
    private static final long serialVersionUID = 1L;

    private InnerMessage data;

    public ChatMessage() {
        super();
    }

    public InnerMessage getData()
    {
        // Works because this object is itself an envelope; the empty message is not stored, so
        // edits to it are lost.
        return data == null ? new InnerMessage() : data;
    }

    public void setData(InnerMessage data)
    {
        this.data = data;
    }
}
