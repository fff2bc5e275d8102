/*
 * One performed check on an appointment: the checklist it follows, the mechanic and receptionist,
 * and the answered questions. Fields are public, so code that reads them directly skips the null
 * defaults the getters add.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Check implements Serializable
{

  private static final long serialVersionUID = 1L;

  public int id;
  public int appointment_id;
  public User mechanic;
  public User receptionist;

  public String created_on;

  /**
   * Stored apart from checklist; nothing here keeps it equal to checklist.id.
   */
  public int checklist_id;
  public Checklist checklist;
  public ArrayList<QuestionResult> question_items;

  public Check() {
  }

  public int getChecklist_id(){
      return checklist_id;
  }

  public void setChecklist_id(int checklist_id){
      this.checklist_id = checklist_id;
  }

    public ArrayList<QuestionResult> getQuestion_items(){
        // A null list gives a new empty list on each call that is not stored, so items added to it
        // are lost until setQuestion_items is called.
        return question_items == null ? new ArrayList<>() : question_items;
    }

    public void setQuestion_items(ArrayList<QuestionResult> question_items){
        this.question_items = question_items;
    }

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public int getAppointment_id()
  {
    return appointment_id;
  }

  public void setAppointment_id(int appointment_id)
  {
    this.appointment_id = appointment_id;
  }

  /**
   * Mechanic and receptionist have setters only; they are read through the public fields.
   */
  public void setMechanic(User mechanic)
  {
    this.mechanic = mechanic;
  }

  public void setReceptionist(User receptionist)
  {
      this.receptionist = receptionist;
  }

  public Checklist getChecklist()
  {
      // Same as the question list: a new Checklist on each call when null, never stored.
      return checklist == null ? new Checklist() : checklist;
  }

  public void setChecklist(Checklist checklist)
  {
      this.checklist = checklist;
  }

  public String getCreated_on() {

    return created_on == null ? "" : created_on;
  }

  public void setCreated_on(String created_on) {
    this.created_on = created_on;
  }

}
