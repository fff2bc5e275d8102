/*
 * An envelope carrying a batch of messages as an array.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class ChatHistory extends ChatEnvelope implements Serializable
{
    private static final long serialVersionUID = 1L;

    private InnerMessage[] data;

    public ChatHistory() {
        super();
    }

    public InnerMessage[] getData()
    {
        // A null array gives a new zero-length array, so loops over the result simply run zero
        // times.
        return data == null ? new InnerMessage[0] : data;
    }

    public void setData(InnerMessage[] data)
    {
        this.data = data;
    }
}
