/*
 * Message with a topic and a body holding an appointment id, a car id and a single integer update.
 * The id getters return -1 when the body is absent.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class WSIDMessage implements Serializable {

    private static final long serialVersionUID = 1L;
    public String _topic;
    public WSIDMessage.Body body;

    public String get_topic() {
        return _topic ==null ? "" : _topic;
    }

    public int get_appointment_id() {
        if(body == null)return -1;
        return body.getAppointment_id();
    }

    public int get_car_id() {
        if(body ==null) return -1;
        return body.getCar_id();
    }

    /**
     * There is no body check here, so the body must be set before this is called, or a
     * NullPointerException follows.
     */
    public int getUpdates() {
        return body.getUpdates();
    }

    public class Body implements Serializable{
        private static final long serialVersionUID = 1L;
        public int appointment_id;
        public int car_id;
        public int update;

        public int getAppointment_id() {
            return appointment_id;
        }

        public int getCar_id() {
            return car_id;
        }

        public int getUpdates() {
            return update;
        }
    }

}
