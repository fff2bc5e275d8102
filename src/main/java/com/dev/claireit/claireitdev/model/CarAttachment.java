/*
 * Describes one file attached to a car. getDate turns the stored UTC timestamp into a local
 * display string. A registered deletion listener both makes canBeDeleted true and receives the
 * notice sent by isDeleted. The download reference and downloaded flag hold the download state
 * required by AttachmentInterface.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CarAttachment implements Serializable, AttachmentInterface
{
    private static final long serialVersionUID = 1L;

    private int id;
    private String type;
    private String name;
    private String url;
    private String username;
    private String created_on;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType()
    {
        return type == null ? "" : type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getName() {

        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {

        return url == null ? "" : url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {

        return username == null ? "" : username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDate() {

        if(created_on == null)
            return "";

        try
        {
            SimpleDateFormat validDateFromServerFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            // The trailing Z is matched as a literal, not as a zone, so the parser must be set to
            // UTC; without this the time would be read in the default zone.
            validDateFromServerFormat.setTimeZone(TimeZone.getTimeZone("UTC"));// All dates are in UTC.
            Date validLastTouchTime = validDateFromServerFormat.parse(created_on);

            // No zone is set on this formatter, so the output is in the JVM default zone: the UTC
            // time is shifted to local time, with seconds kept.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
            return sdf.format(validLastTouchTime);
        }
        catch (Exception err)
        {
            // Any parse failure, such as fractional seconds or an offset instead of a literal Z,
            // gives "" rather than an exception.
            return "";
        }
    }

    private AttachmentInterface.AttachmentDeletedInterface listener;

    public void setDeletedAttachmentListener(AttachmentInterface.AttachmentDeletedInterface listener)
    {
        this.listener = listener;
    }

    /**
     * Despite its name this checks nothing: it forwards a deletion notice to the listener and does
     * nothing when none is set.
     */
    public void isDeleted()
    {
        if(listener != null)
            listener.isDeleted();
    }

    /**
     * Deletion is offered only when a listener was registered to handle it.
     */
    public boolean canBeDeleted()
    {
        return listener != null;
    }

    public String getCreated_on() {
        // Raw string, null when unset, unlike getDate.
        return created_on;
    }

    public void setCreated_on(String created_on){ this.created_on = created_on;}

    private long _downloadReference;
    @Override
    public long get_downloadReference()
    {
        return _downloadReference;
    }

    @Override
    public void set_downloadReference(long ref)
    {
        _downloadReference = ref;
    }

    private boolean _downloaded;
    @Override
    public boolean is_downloaded()
    {
        return _downloaded;
    }

    @Override
    public void set_downloaded(boolean downloaded)
    {
        _downloaded = downloaded;
    }
}
