/*
 * Wraps a list of appointment records.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;

public class HistoryAppointments implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<HistoryAppointment> appointments;

    public ArrayList<HistoryAppointment> getAppointments() {
        // A null list yields a new empty list that is not kept, so additions to it do not persist;
        // setAppointments stores a list.
        return appointments == null ? new ArrayList<HistoryAppointment>() : appointments;
    }

    public void setAppointments(ArrayList<HistoryAppointment> appointments) {
        this.appointments = appointments;
    }
}
