/*
 * Extra data for a chat message: an image URL and a self flag, each read as "" when null.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class ChatMeta implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String url;
    /**
     * The accessors are named Img_url but read and write the field url.
     */
    public String getImg_url()
    {
        return url == null ? "" : url;
    }

    public void setImg_url(String url)
    {
        this.url = url;
    }

    /**
     * Kept as text, not as a boolean.
     */
    private String is_self;
    public String getIs_self()
    {
        return is_self == null ? "" : is_self;
    }

    public void setIs_self(String is_self)
    {
        this.is_self = is_self;
    }

}
