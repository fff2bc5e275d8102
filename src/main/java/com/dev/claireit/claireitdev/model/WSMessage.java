/*
 * Socket-style message whose body carries ids, a time string, a list of items to refresh, an
 * update map and the assigned mechanic. The outer getters turn a missing body into a different
 * default for each field, so callers must know which default applies.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WSMessage implements Serializable {

    private static final long serialVersionUID = 1L;
    public String _topic;
    public Body body;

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
     * With no body this returns null, not an empty string; callers have to check for it.
     */
    public String getTimeCarApp() {
        if(body ==null) return null;
        return body.getTime_car_app();
    }

    /**
     * Returns null both when the body is missing and when the body has no list.
     */
    public List<String> getToRefresh() {
        if(body ==null) return null;
        return body.getTo_refresh();
    }

    /**
     * A missing body gives 0 here, not the -1 the id getters use.
     */
    public int getAssignedMechanicId(){
        if(body ==null) return 0;
        return body.getAssigned_mechanic();
    }

    public HashMap<String, Object> getUpdates(){
        return body == null ? new HashMap<String, Object>() : body.getUpdates();
    }

    public class Body implements Serializable{
        private static final long serialVersionUID = 1L;
        public int appointment_id;
        public int car_id;
        public String time_car_app;
        public ArrayList<String> to_refresh;
        public HashMap<String, Object> update;
        public int assigned_mechanic;
        public int assigned_mechanic_id;

        public int getAppointment_id() {
            return appointment_id;
        }

        public int getCar_id() {
            return car_id;
        }

        public String getTime_car_app() {
            return time_car_app;
        }

        /**
         * Hands back the stored list itself, so changes a caller makes to it show up in the
         * message.
         */
        public ArrayList<String> getTo_refresh() {
            return to_refresh;
        }

        // assigned_mechanic_id takes precedence when it is set
        public int getAssigned_mechanic(){
            // For example, an id of 12 with a mechanic of 7 gives 12, while an id of 0 or below
            // with a mechanic of 7 gives 7.
            if(assigned_mechanic_id > 0) return assigned_mechanic_id;
            return assigned_mechanic;
        }

        /**
         * A fresh empty map stands in for a missing update, so callers can look up keys without a
         * null check.
         */
        public HashMap<String, Object> getUpdates() {
            return update == null ? new HashMap<String, Object>() : update;
        }
    }

}
