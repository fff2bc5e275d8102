/*
 * A customer remark with title, description, visibility to mechanics, attachments, and creation
 * and update times. Text getters turn null into "". The two time getters reformat full timestamps
 * for display and pass short values through unchanged.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CustomerRemark implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String title;
    public String getTitle(){
        return title == null ? "" : title;
    }
    public void setTitle(String title){ this.title = title;}

    private String description;
    public String getDescription(){
        return description == null ? "" : description;
    }
    public void setDescription(String description){ this.description = description;}

    private String created_on;
    private String updated_on;
    public String getUpdated_on(){

        if(updated_on == null)
            return "";

        // Values of 10 characters or fewer, such as a bare yyyy-MM-dd date, are returned as
        // stored. Longer ones are parsed as UTC timestamps with a literal T and Z.
        if(updated_on.length() > 10) {
            try {
                SimpleDateFormat validDateFromServerFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                validDateFromServerFormat.setTimeZone(TimeZone.getTimeZone("UTC"));// All dates are in UTC.
                Date validLastTouchTime = validDateFromServerFormat.parse(updated_on);

                // Output has minutes but no seconds and, with no zone set, is in the JVM default
                // zone; a value that fails to parse gives "".
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);
                return sdf2.format(validLastTouchTime);
            } catch (Exception err) {
                return "";
            }
        }
        return updated_on;
    }

    public String getCreated_on(){

        if(created_on == null)
            return "";

        // Same rule as getUpdated_on: short values pass through, and long ones are converted or
        // become "" on failure.
        if(created_on.length() > 10) {
            try {
                SimpleDateFormat validDateFromServerFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                validDateFromServerFormat.setTimeZone(TimeZone.getTimeZone("UTC"));// All dates are in UTC.
                Date validLastTouchTime = validDateFromServerFormat.parse(created_on);

                SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);

                return sdf2.format(validLastTouchTime);
            } catch (Exception err) {
                return "";
            }
        }
        return created_on;
    }

    private boolean visible_to_mechanic;
    public boolean isVisible_to_mechanic(){
        return visible_to_mechanic;
    }
    public void setVisible_to_mechanic(boolean visible_to_mechanic){
        this.visible_to_mechanic = visible_to_mechanic;
    }

    /**
     * No setter; a null list gives a new empty one that is not stored.
     */
    private ArrayList<Attachment> attachments;
    public ArrayList<Attachment> getAttachments(){
        return attachments == null ? new ArrayList<Attachment>(): attachments;
    }
}
