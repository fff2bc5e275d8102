/*
 * Socket-style message with a topic and a body that carries an appointment id, a car id and a list
 * of update maps. The outer getters hide a missing body: ids come back as -1 and updates as an
 * empty list.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class WSArrayMessage implements Serializable{

    private static final long serialVersionUID = 1L;
    public String _topic;
    public Body body;

    public String get_topic() {
        return _topic ==null ? "" : _topic;
    }

    /**
     * -1 means there was no body at all; a body without the field gives 0 instead.
     */
    public int get_appointment_id() {
        return body == null ?  -1 : body.getAppointment_id();
    }

    public int get_car_id() {
        return body == null ? -1 : body.getCar_id();
    }

    /**
     * With no body a new empty list is made on each call, so adding to it never changes the
     * message.
     */
    public ArrayList<HashMap<String, Object>> getUpdates(){
        return body == null ? new ArrayList<HashMap<String, Object>>() : body.getUpdates();
    }

    /**
     * Body is a non-static inner class, so creating one directly needs an enclosing WSArrayMessage
     * instance.
     */
    public class Body implements Serializable{
        private static final long serialVersionUID = 1L;
        public int appointment_id;
        public int car_id;
        public ArrayList<HashMap<String, Object>> update;

        public int getAppointment_id() {
            return appointment_id;
        }

        public int getCar_id() {
            return car_id;
        }

        public ArrayList<HashMap<String, Object>> getUpdates() {
            return update == null ? new ArrayList<HashMap<String, Object>>() : update;
        }
    }

}
