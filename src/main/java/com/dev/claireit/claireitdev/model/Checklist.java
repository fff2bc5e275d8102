/*
 * Describes a checklist that may inherit from a parent checklist. When a parent is set, type,
 * active state, mechanic availability and template come from the root of the parent chain.
 * getQuestion_groups puts the parent's groups first and renumbers this checklist's own groups
 * after them. Counts, display order, category mode, brands and the unfinished check are always
 * this object's own values.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Checklist implements Serializable
{
    private static final long serialVersionUID = 1L;

     public int id;
     public String name;

     public int getId()
     {
         return id;
     }

     public void setId(int id)
     {
         this.id = id;
     }

     public String getName() {

         return name == null ? "" : name;
     }

     public void setName(String name)
     {
         this.name = name;
     }

     /* Of de controlelijst actief is; een parent controlelijst gaat voor. */
     public boolean active;

    public boolean isActive()
    {
        // Recursive: the answer comes from the topmost checklist; this object's own active flag is
        // used only when there is no parent.
        if(parent_checklist != null)
            return parent_checklist.isActive();

        return active;
    }

    /* Checklist type:
       Aanname      = 1,
       Kwaliteit    = 2,
       Informatie   = 3,
       Extra        = 4,
       Rijtest      = 6,
       Warranty     = 7
    */
    public int checklist_type;

    public boolean is_active_for_mechanic;
    public boolean is_aanname() {
        // The type checks all follow this delegation; this one is true only when the root
        // checklist's type is 1.
        if(parent_checklist != null)
            return parent_checklist.is_aanname();

        return checklist_type == 1;
    }

    public boolean is_quality() {
        if(parent_checklist != null)
            return parent_checklist.is_quality();

        return checklist_type == 2;
    }
    public boolean is_test_drive() {
        if(parent_checklist != null)
            return parent_checklist.is_test_drive();

        return checklist_type == 6;
    }

    public int display_order;
    public int getDisplay_order(){
        return display_order;
    }

    public List<QuestionGroup> question_groups;
    /**
     * Offset already added to this checklist's group orders; remembering it keeps repeated calls
     * from adding the shift twice. Transient, so it is not part of the serialized form.
     */
    private transient int appliedGroupOffset = 0;
    public List<QuestionGroup> getQuestion_groups(){

        // Builds a new list on each call, but the group objects are shared, so the renumbering
        // below changes them in place.
        List<QuestionGroup> arr = new ArrayList<>();
        int parentGroupCount = 0;

        // Alle question group order nummers moeten doorgeteld worden bij de parent question_groups!
        if(parent_checklist != null && parent_checklist.question_groups != null) {
            for(QuestionGroup grp : parent_checklist.question_groups) {
                // Uses the highest order, not the number of groups: parent orders 0 and 2 give a
                // shift of 3.
                if(grp.getOrder() > parentGroupCount)
                    parentGroupCount = grp.getOrder();
                arr.add(grp);
            }
            parentGroupCount += 1;
        }

        if(question_groups != null) {
            for (QuestionGroup grp: question_groups) {
                // Undoes the previous shift, then applies the current one. With a shift of 3, own
                // order 1 becomes 4 on the first call and stays 4 on the next (4 - 3 + 3). If the
                // shift later becomes 6, it turns into 7.
                grp.setOrder(grp.getOrder() - appliedGroupOffset + parentGroupCount);
                arr.add(grp);
            }
            // Updated only when own groups exist, matching the loop above.
            appliedGroupOffset = parentGroupCount;
        }
        return arr;
    }

    public boolean is_info() {
        if(parent_checklist != null)
            return parent_checklist.is_info();

        return checklist_type == 3;
    }

    public int getChecklist_type(){
        if(parent_checklist != null)
            return parent_checklist.getChecklist_type();

        return checklist_type;
    }

    public boolean is_extra(){
        if(parent_checklist != null)
            return parent_checklist.is_extra();

        return checklist_type == 4;
    }

    public boolean is_warranty() {
        if(parent_checklist != null)
            return parent_checklist.is_warranty();

        return checklist_type == 7;
    }

    public int role_id;

    public Template template;
    public Template getTemplate(){
        if(parent_checklist != null)
            return parent_checklist.getTemplate();

        // Without a parent, a missing template gives a new Template that is not stored.
        return template == null ? new Template() : template;
    }

    public void setTemplate(Template template){
        this.template = template;
    }

    public int photo_count;
    public int getPhoto_count(){
        return photo_count;
    }

    public int a_count;
    public int n_count;
    public int a_count_sold;
    public int n_count_sold;

    public int getA_count(){
        return a_count;
    }
    public int getN_count(){
        return n_count;
    }
    public int getA_count_sold(){
        return a_count_sold;
    }
    public int getN_count_sold(){
        return n_count_sold;
    }

    public String updated_on;
    public String created_on;

    public Checklist parent_checklist;
    public Checklist getParent_checklist(){
        return parent_checklist;
    }

    public String _purpose = "";
    public String getPurpose(){ return _purpose; }
    public void setPurpose(String purpose){ _purpose = purpose; }

    /**
     * Null means no intervention is linked.
     */
    public Integer _intervention_id = null;
    public Integer get_intervention_id() { return _intervention_id; }
    public void set_intervention_id(Integer intervention_id) { _intervention_id = intervention_id; }

    public boolean _isPinned = false;
    public boolean isPinned() { return _isPinned; }
    public void setIsPinned(boolean isPinned) { _isPinned = isPinned; }

    public UnfinishedCheck unfinished_check;
    public UnfinishedCheck getUnfinished_check(){
        return unfinished_check;
    }
    public void setUnfinished_check(UnfinishedCheck unfinished_check){
        this.unfinished_check = unfinished_check;
    }

    public boolean is_category_mode;
    public boolean is_category_mode()
    {
        return is_category_mode;
    }

    public boolean is_active_for_mechanic()
    {
        if(parent_checklist != null)
            return parent_checklist.is_active_for_mechanic();

        return is_active_for_mechanic;
    }

    public boolean check_in_customer;
    public boolean canCheck_in_customer(){
        return check_in_customer;
    }

    public List<Brand> brands;
    public List<Brand> getBrands(){
        // A new empty list when null, not stored, so additions to it are lost.
        return brands == null ? new ArrayList<>() : brands;
    }
}
