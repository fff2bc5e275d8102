package com.zoho.desk.conversation.pojo;

/** Stand-in: an attachment as a message's typeObject carries it (JSON, read with Gson). */
public class ZDAttachment {
    private String name = "";
    private String type = "";
    private String url = "";
    private String size = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
