/*
 * Serializable wrapper around a list of appointments, with a getter and a setter.
 */
package com.dev.claireit.claireitdev.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
@SuppressLint("ParcelCreator")
public class Appointments implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<Appointment>appointments;

    public List<Appointment> getAppointments() {
        // A null field yields a fresh empty list that is not stored, so items added to it are lost
        // unless it is passed back through setAppointments.
        return appointments == null ? new ArrayList<>() : appointments;
    }

    public void setAppointments(List<Appointment> appointments) {
        this.appointments = appointments;
    }
}
