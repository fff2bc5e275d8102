/*
 * Base for chat payloads: a numeric type and an error text, plus InnerMessage for one message with
 * time, sequence number, text, sender and meta data. Getters turn null into "" or a new empty
 * object.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class ChatEnvelope implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int type;
    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    private String error;
    public String getError()
    {
        return error == null ? "" : error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public ChatEnvelope()
    {
    }

    /**
     * A non-static inner class: each InnerMessage keeps a reference to an enclosing ChatEnvelope,
     * so it can only be created from an envelope instance, and serializing a message also
     * serializes that envelope.
     */
    public class InnerMessage implements Serializable
    {
        private String time;
        public String getTime()
        {
            return time == null ? "" : time;
        }

        public void setTime(String time)
        {
            this.time = time;
        }

        private int seq;
        public int getSeq()
        {
            return seq;
        }

        public void setSeq(int seq)
        {
            this.seq = seq;
        }

        private String text;
        public String getText()
        {
            return text == null ? "" : text;
        }

        public void setText(String text)
        {
            this.text = text;
        }

        private String from;
        public String getFrom()
        {
            return  from == null ? "" : from;
        }

        public void setFrom(String from)
        {
            this.from = from;
        }

        private ChatMeta meta;
        public ChatMeta getMeta()
        {
            // A missing meta gives a new ChatMeta on each call that is never stored, so changes to
            // it are lost; use setMeta to attach one.
            return meta == null ? new ChatMeta() : meta;
        }

        public void setMeta(ChatMeta meta)
        {
            this.meta = meta;
        }
    }
}
