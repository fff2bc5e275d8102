/*
 * Holds one appointment's data as a serializable bean whose snake_case fields are reached through
 * matching getters and setters. Most getters swap a null field for an empty string, an empty list
 * or a fresh object, so callers rarely need null checks. The status is kept twice, as flat fields
 * (identifier, color, last user) and as a cached Status object, and the status methods keep the
 * two in step. Key handover timestamps for three channels (plain key, sharebox, acses) feed three
 * checks that must be read in order: pick up, drop back, then assist with picking up back. Setting
 * current km, next km or next date first saves the value being replaced.
 */
package com.dev.claireit.claireitdev.model;

import com.dev.claireit.claireitdev.util.Parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class Appointment implements Serializable {

    /**
     * The explicit version id keeps the serialized form's id fixed when the class changes, so
     * compatibility depends on keeping field changes compatible.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    private String dms_nr;
    private String vin_nr;
    private String app_nr;
    private String wo_nr;
    private String car_dms_nr;
    private String driver_dms_nr;
    private String owner_dms_nr;
    private String contract_dms_nr;
    private String time_car_app;
    private String due_in;
    private String car_return_time;
    /**
     * Used by getAssigned_mechanic_id only when assigned_mechanic_id is not positive.
     */
    private int assigned_mechanic;
    private int assigned_mechanic_id;
    private int assigned_mechanic_order;
    private int last_assigned_mechanic;
    private boolean customer_waiting;
    private boolean car_check_started;
    /**
     * Together with check_initiator_name, this is turned into a new User on each
     * getCheck_initiator call; no User object is stored.
     */
    private String check_initiator_email;
    private String check_initiator_name;
    /**
     * Flat copy of the status identifier, written by setAppointment_status and read by both status
     * getters; getExtendedAppointment_status reads this field, not the cached Status object.
     */
    private int appointment_status_identifier;
    private String appointment_status_color;
    private int car_id;
    private Car car;
    /**
     * When non-null, getCar writes this into the Car on every call, overriding whatever
     * registration the Car held.
     */
    private String reg_number;
    private String reg_number_escaped;
    private int customer_driver_id;
    private Driver customer_driver;
    private int customer_owner_id;
    private Driver customer_owner;
    private int customer_contract_id;
    private Driver customer_contract;
    private String created_on;
    private String updated_on;
    private List<Intervention> interventions;
    private List<Image> final_check_images;
    private List<Video> final_check_videos;
    private int dealer_location_id;
    private Location dealer_location;
    private String importer_version;
    /**
     * Cached status object; getAppointment_status builds it from the flat fields when it is null.
     */
    private Status appointment_status;
    private List<Status> status_history;
    private boolean is_local;
    private String check_paused_at;
    private String car_in_shop;
    private String car_out_of_shop;
    private int planning_mechanic_id;
    private String planning_work_start;
    private String afs_intervent;
    /**
     * Taken from the status passed to setAppointment_status and put back as the first name of the
     * rebuilt status's user.
     */
    private String last_user;
    private String car_hu_date;

    /**
     * In all three key groups below, a null timestamp means the step has not happened; the can*
     * methods test the fields directly against null, so an empty string counts as done there, even
     * though the getters return "" for null.
     */
    private String key_dropped_at;
    private String key_dropped_in;
    private String key_picked_up_at;
    private String key_dropped_back_at;
    private String key_dropped_back_in;
    private String key_picked_up_back_at;

    private String sharebox_key_dropped_at;
    /**
     * Primitive, so an unset locker number reads as 0.
     */
    private int sharebox_key_dropped_in_locker_no;
    private String sharebox_key_dropped_in_location;
    private String sharebox_key_picked_up_at;
    private String sharebox_key_dropped_back_at;
    private int sharebox_key_dropped_back_in_locker_no;
    private String sharebox_key_dropped_back_in_location;
    private String sharebox_key_picked_up_back_at;

    private String acses_key_drop_in;
    private String acses_key_dropped_at;
    private String acses_key_picked_up_at;
    private String acses_key_drop_back_in;
    private String acses_key_dropped_back_at;
    private String acses_key_picked_up_back_at;

    private boolean is_money;
    private boolean is_star;
    private String is_star_color;
    private boolean is_shop;
    private String is_shop_color;
    private int dms_km;
    private int current_km;
    private int next_km;
    private String next_date;
    private ArrayList<Check> _checks;
    private boolean is_recurring;
    /**
     * The three _previous_ fields are written only by the matching setters; before the first set
     * they hold the initial value, 0 or null.
     */
    private int _previous_current_km;
    private int _previous_next_km;
    private String _previous_next_date;
    private List<Note> notes;
    private boolean check_in_com_answered;
    private boolean is_lease_company;

    private int kiosk_label_number;
    private List<KeylockerCommunication> keylocker_communications;
    private List<KioskCommunication> kiosk_communications;
    private List<CustomerRemark> check_in_remarks;
    private List<CustomerRemark> diagnose_overview_remarks;

    /**
     * Expects created_on to be set; turns a value shaped like YYYY-MM-DDThh:mm into YYYY/MM/DD by
     * taking the text before the first "T" and replacing dashes with slashes. A value with no "T"
     * gives "unknown".
     */
    public String getCreatedBucketPath(){
        if(created_on.contains("T"))
            return created_on.split("T")[0].replace("-","/");
        return "unknown";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDms_nr(String dms_nr) {
        this.dms_nr = dms_nr;
    }

    public String getVin_nr() {
        return vin_nr == null ? "" : vin_nr;
    }

    public void setVin_nr(String vin_nr) {
        this.vin_nr = vin_nr;
    }

    public void setApp_nr(String app_nr) {
        this.app_nr = app_nr;
    }

    public String getWo_nr() {
        return wo_nr == null ? "" : wo_nr;
    }

    public void setWo_nr(String wo_nr) {
        this.wo_nr = wo_nr;
    }

    public void setCar_dms_nr(String car_dms_nr) {
        this.car_dms_nr = car_dms_nr;
    }

    public void setDriver_dms_nr(String driver_dms_nr) {
        this.driver_dms_nr = driver_dms_nr;
    }

    public void setOwner_dms_nr(String owner_dms_nr) {
        this.owner_dms_nr = owner_dms_nr;
    }

    public void setContract_dms_nr(String contract_dms_nr) {
        this.contract_dms_nr = contract_dms_nr;
    }

    public String getTime_car_app() {
        return time_car_app == null ? "" : time_car_app;
    }

    public void setTime_car_app(String time_car_app) {
        this.time_car_app = time_car_app;
    }

    public String getDue_in() {
        return due_in == null ? "" : due_in;
    }

    public void setDue_in(String due_in) {
        this.due_in = due_in;
    }

    public String getCar_return_time() {
        return car_return_time == null ? "" : car_return_time;
    }

    public void setCar_return_time(String car_return_time) {
        this.car_return_time = car_return_time;
    }

    public boolean isCustomer_waiting() {
        return customer_waiting;
    }

    public void setCustomer_waiting(boolean customer_waiting) {
        this.customer_waiting = customer_waiting;
    }

    public void setAfs_intervent(String afs_intervent) {
        this.afs_intervent = afs_intervent;
    }

    public void setCar_check_started(boolean car_check_started) {
        this.car_check_started = car_check_started;
    }

    /**
     * Each call builds a new User from the two initiator fields, so changes made to the returned
     * User are not kept in this appointment.
     */
    public User getCheck_initiator() {
        User user = new User();
        user.setEmail(check_initiator_email);
        user.setFirst_name(check_initiator_name);
        return user;
    }

    /**
     * The status must be non-null; its identifier, color and last user are copied into the flat
     * fields so getExtendedAppointment_status, which reads those fields, stays in step with the
     * stored object.
     */
    public void setAppointment_status(Status status) {
        appointment_status_identifier = status.getIdentifier();
        appointment_status_color = status.getColor();
        last_user = status.getLast_user();
        appointment_status = status;
    }

    /**
     * Lazily rebuilds and caches a Status from the flat fields; once cached, the same object is
     * returned until setAppointment_status replaces it.
     */
    public Status getAppointment_status() {
        if(appointment_status == null) {
            Status status = new Status();
            status.setIdentifier(appointment_status_identifier);
            status.setColor(appointment_status_color);
            status.getUser().setFirst_name(last_user);
            appointment_status = status;
        }
        return appointment_status;
    }

    // Status 1 is reported as 52 while the car is currently in the shop
    public Status getExtendedAppointment_status() {
        // Works on a local copy, so the stored identifier is never changed to 52.
        int tempStatus = appointment_status_identifier;
        if (tempStatus == 1) {
            // Any exception, whether a parse failure or a null car_in_shop hitting equals, is
            // swallowed and leaves the identifier at 1.
            try {
                // Both tests must pass: car_in_shop is set and lies before now, and
                // car_out_of_shop is null, empty or after now. For example, an in-shop time
                // earlier today with no out-of-shop time gives 52, while an out-of-shop time that
                // has already passed keeps 1.
                if (!car_in_shop.equals("") && Parser.parseDate(car_in_shop).getTime() < (new Date()).getTime())
                    if (car_out_of_shop == null || car_out_of_shop.equals("") || Parser.parseDate(car_out_of_shop).getTime() > (new Date()).getTime())
                        tempStatus = 52;
            }catch (Exception ex){}
        }

        // A new Status is built on every call and never cached; it keeps the stored color and last
        // user even when the identifier becomes 52.
        Status status = new Status();
        status.setIdentifier(tempStatus);
        status.setColor(appointment_status_color);
        status.getUser().setFirst_name(last_user);
        return status;
    }

    public int getCar_id() {
        return car_id;
    }

    public void setCar_id(int car_id) {
        this.car_id = car_id;
    }

    /**
     * Creates and keeps a Car if none is set, so later calls return that same instance.
     */
    public Car getCar() {
        if (car == null) car = new Car();
        if (reg_number != null) car.setReg_nr(reg_number);
        return car;
    }

    /**
     * Reads the escaped registration field; reg_number itself is reached only through getCar.
     */
    public String getReg_nr_escaped() {
        return reg_number_escaped == null ? "" : reg_number_escaped;
    }

    public void setCar(Car car) {
        this.car = car;
    }

    public void setCustomer_driver_id(int customer_driver_id) {
        this.customer_driver_id = customer_driver_id;
    }

    public void setCustomer_driver(Driver customer_driver) {
        this.customer_driver = customer_driver;
    }

    /**
     * When unset, a new Driver is returned on each call and not stored, so values set on it are
     * lost; the owner and contract getters below work the same way.
     */
    public Driver getCustomer_driver() {
        return customer_driver == null ? new Driver() : customer_driver;
    }

    public Driver getCustomer_owner() {
        return customer_owner == null ? new Driver() : customer_owner;
    }

    public Driver getCustomer_contract() {
        return customer_contract == null ? new Driver() : customer_contract;
    }

    public void setCustomer_owner_id(int customer_owner_id) {
        this.customer_owner_id = customer_owner_id;
    }

    public void setCustomer_owner(Driver customer_owner) {
        this.customer_owner = customer_owner;
    }

    public void setCustomer_contract_id(int customer_contract_id) {
        this.customer_contract_id = customer_contract_id;
    }

    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

    /**
     * The empty list returned for a null field is not stored, so items added to it are lost;
     * getNotes, by contrast, stores its empty list.
     */
    public List<Intervention> getInterventions() {
        return interventions == null ? new ArrayList<>() : interventions;
    }

    public void setInterventions(List<Intervention> interventions) {
        this.interventions = interventions;
    }

    public List<Image> getFinal_check_images() {
        return final_check_images == null ? new ArrayList<>() : final_check_images;
    }

    public void setFinal_check_images(List<Image> final_check_images) {
        this.final_check_images = final_check_images;
    }

    public List<Video> getFinal_check_videos() {
        return final_check_videos == null ? new ArrayList<>() : final_check_videos;
    }

    public void setFinal_check_videos(List<Video> final_check_videos) {
        this.final_check_videos = final_check_videos;
    }

    public int getDealer_location_id() {
        return dealer_location_id;
    }

    public void setDealer_location_id(int dealer_location_id) {
        this.dealer_location_id = dealer_location_id;
    }

    public void setDealer_location(Location dealer_location) {
        this.dealer_location = dealer_location;
    }

    public void setImporter_version(String importer_version) {
        this.importer_version = importer_version;
    }

    public void setIs_local(boolean is_local) {
        this.is_local = is_local;
    }

    public void setCustomer_contract(Driver customer_contract) {
        this.customer_contract = customer_contract;
    }

    public List<Status> getStatus_history() {
        return status_history == null ? new ArrayList<>() : status_history;
    }

    public void setStatus_history(List<Status> status_history) {
        this.status_history = status_history;
    }

    public String getKey_dropped_at() {
        return key_dropped_at == null ? "" : key_dropped_at;
    }

    public void setKey_dropped_at(String key_dropped_at) {
        this.key_dropped_at = key_dropped_at;
    }

    public String getKey_dropped_in() {
        // Unlike the neighbouring key getters, this returns a null field as it is, not "".
        return key_dropped_in;
    }

    public void setKey_dropped_in(String key_dropped_in) {
        this.key_dropped_in = key_dropped_in;
    }

    public String getKey_picked_up_at() {
        return key_picked_up_at == null ? "" : key_picked_up_at;
    }

    public void setKey_picked_up_at(String key_picked_up_at) {
        this.key_picked_up_at = key_picked_up_at;
    }

    public String getKey_dropped_back_at() {
        return key_dropped_back_at == null ? "" : key_dropped_back_at;
    }

    public void setKey_dropped_back_at(String key_dropped_back_at) {
        this.key_dropped_back_at = key_dropped_back_at;
    }

    public String getKey_dropped_back_in() {
        return key_dropped_back_in == null ? "" : key_dropped_back_in;
    }

    public void setKey_dropped_back_in(String key_dropped_back_in) {
        this.key_dropped_back_in = key_dropped_back_in;
    }

    public String getKey_picked_up_back_at() {
        return key_picked_up_back_at == null ? "" : key_picked_up_back_at;
    }

    public void setKey_picked_up_back_at(String key_picked_up_back_at) {
        this.key_picked_up_back_at = key_picked_up_back_at;
    }

    public String getSharebox_key_dropped_back_at() {
        return sharebox_key_dropped_back_at == null ? "" : sharebox_key_dropped_back_at;
    }

    public void setSharebox_key_dropped_back_at(String sharebox_key_dropped_back_at) {
        this.sharebox_key_dropped_back_at = sharebox_key_dropped_back_at;
    }

    public int getSharebox_key_dropped_back_in_locker_no() {
        return sharebox_key_dropped_back_in_locker_no;
    }

    public void setSharebox_key_dropped_back_in_locker_no(int sharebox_key_dropped_back_in_locker_no) {
        this.sharebox_key_dropped_back_in_locker_no = sharebox_key_dropped_back_in_locker_no;
    }

    public String getSharebox_key_dropped_back_in_location() {
        return sharebox_key_dropped_back_in_location == null ? "" : sharebox_key_dropped_back_in_location;
    }

    public void setSharebox_key_dropped_back_in_location(String sharebox_key_dropped_back_in_location) {
        this.sharebox_key_dropped_back_in_location = sharebox_key_dropped_back_in_location;
    }

    public String getSharebox_key_picked_up_back_at() {
        return sharebox_key_picked_up_back_at == null ? "" : sharebox_key_picked_up_back_at;
    }

    public void setSharebox_key_picked_up_back_at(String sharebox_key_picked_up_back_at) {
        this.sharebox_key_picked_up_back_at = sharebox_key_picked_up_back_at;
    }

    public String getAcses_key_drop_in() {
        return acses_key_drop_in == null ? "" : acses_key_drop_in;
    }

    public void setAcses_key_drop_in(String acses_key_drop_in) {
        this.acses_key_drop_in = acses_key_drop_in;
    }

    public String getAcses_key_dropped_at() {
        return acses_key_dropped_at == null ? "" : acses_key_dropped_at;
    }

    /**
     * Writes acses_key_dropped_at, the field read by getAcses_key_dropped_at and by the can*
     * checks.
     */
    public void setAcses_key_drop_at(String acses_key_dropped_at) {
        this.acses_key_dropped_at = acses_key_dropped_at;
    }

    public String getAcses_key_picked_up_at() {
        return acses_key_picked_up_at == null ? "" : acses_key_picked_up_at;
    }

    public void setAcses_key_picked_up_at(String acses_key_picked_up_at) {
        this.acses_key_picked_up_at = acses_key_picked_up_at;
    }

    public String getAcses_key_drop_back_in() {
        return acses_key_drop_back_in == null ? "" : acses_key_drop_back_in;
    }

    public void setAcses_key_drop_back_in(String acses_key_drop_back_in) {
        this.acses_key_drop_back_in = acses_key_drop_back_in;
    }

    public String getAcses_key_dropped_back_at() {
        return acses_key_dropped_back_at == null ? "" : acses_key_dropped_back_at;
    }

    public void setAcses_key_dropped_back_at(String acses_key_dropped_back_at) {
        this.acses_key_dropped_back_at = acses_key_dropped_back_at;
    }

    public String getAcses_key_picked_up_back_at() {
        return acses_key_picked_up_back_at == null ? "" : acses_key_picked_up_back_at;
    }

    public void setAcses_key_picked_up_back_at(String acses_key_picked_up_back_at) {
        this.acses_key_picked_up_back_at = acses_key_picked_up_back_at;
    }

    /**
     * True when any channel has a drop time but no pick-up time. For example, sharebox dropped set
     * and sharebox picked up null gives true, even if the plain key fields are both null.
     */
    public boolean canPickUpKey() {
        if (
                key_picked_up_at == null && key_dropped_at != null
                        || sharebox_key_picked_up_at == null && sharebox_key_dropped_at != null
                        || acses_key_picked_up_at == null && acses_key_dropped_at != null
        )
            return true;
        else
            return false;
    }

    /**
     * Only asked once no key is waiting to be picked up; true when none of the three drop-back
     * times is set, so one drop-back on any channel makes it false.
     */
    public boolean canDropBackKey() {
        if (canPickUpKey())
            return false;
        if (
                key_dropped_back_at == null && sharebox_key_dropped_back_at == null && acses_key_dropped_back_at == null
        )
            return true;
        return false;
    }

    /**
     * Checked after the two earlier stages: false while a key still waits for pick-up or no
     * drop-back has happened yet, then true when any channel has a drop-back time without a
     * matching pick-up-back time.
     */
    public boolean canAssistPickUpKeyBack() {
        if (canPickUpKey())
            return false;
        if (canDropBackKey())
            return false;
        if (
                key_picked_up_back_at == null && key_dropped_back_at != null
                        || sharebox_key_picked_up_back_at == null && sharebox_key_dropped_back_at != null
                        || acses_key_picked_up_back_at == null && acses_key_dropped_back_at != null
        )
            return true;
        else
            return false;
    }

    public boolean is_money() {
        return is_money;
    }

    public void setIs_money(boolean is_money) {
        this.is_money = is_money;
    }

    public boolean is_star() {
        return is_star;
    }

    public void setIs_star(boolean is_star) {
        this.is_star = is_star;
    }

    public String is_star_color() {
        return is_star_color == null ? "" : is_star_color;
    }

    public void setIs_star_color(String is_star_color) {
        this.is_star_color = is_star_color;
    }

    public boolean is_shop() {
        return is_shop;
    }

    public void setIs_shop(boolean is_shop) {
        this.is_shop = is_shop;
    }

    public String is_shop_color() {
        return is_shop_color == null ? "" : is_shop_color;
    }

    public void setIs_shop_color(String is_shop_color) {
        this.is_shop_color = is_shop_color;
    }

    public int getDms_km() {
        return dms_km;
    }

    public void setDms_km(int dms_km) {
        this.dms_km = dms_km;
    }

    public int getCurrent_km() {
        return current_km;
    }

    public void setCurrent_km(int current_km) {
        // Saves the outgoing value first, so get_previous_current_km returns the value before the
        // latest set; setting twice loses the older one.
        set_previous_current_km(this.current_km);
        this.current_km = current_km;
    }

    public int getNext_km() {
        return next_km;
    }

    public void setNext_km(int next_km) {
        // Saves the outgoing next km first, in the same way as setCurrent_km.
        set_previous_next_km(this.next_km);
        this.next_km = next_km;
    }

    public String getNext_date() {
        return next_date == null ? "" : next_date;
    }

    public void setNext_date(String next_date) {
        // Saves the outgoing next date first; the saved value may be null, which
        // get_previous_next_date reports as "".
        set_previous_next_date(this.next_date);
        this.next_date = next_date;
    }

    /**
     * As with the other list getters, the empty list is not stored, so adding to it has no lasting
     * effect.
     */
    public ArrayList<Check> get_checks() {
        return _checks == null ? new ArrayList<>() : _checks;
    }

    public void set_checks(ArrayList<Check> _checks) {
        this._checks = _checks;
    }

    public boolean is_recurring() {
        return is_recurring;
    }

    public int get_previous_current_km() {
        return _previous_current_km;
    }

    private void set_previous_current_km(int previous_current_km) {
        this._previous_current_km = previous_current_km;
    }

    public int get_previous_next_km() {
        return _previous_next_km;
    }

    private void set_previous_next_km(int previous_next_km) {
        this._previous_next_km = previous_next_km;
    }

    public String get_previous_next_date() {
        return _previous_next_date == null ? "" : _previous_next_date;
    }

    private void set_previous_next_date(String previous_next_date) {
        this._previous_next_date = previous_next_date;
    }

    /**
     * Keeps only notes whose type id is 6 and joins their attachments into one new list, in note
     * order and then attachment order; goes through getNotes, so a null notes field becomes an
     * empty list.
     */
    public List<Attachment> getAttachments() {
        return getNotes().stream()
                .filter(note -> note.getAppointment_note_type_id() == 6)
                .flatMap(note -> note.getAttachments().stream())
                .collect(Collectors.toList());
    }

    /**
     * Stores the empty list it creates, so items added to the returned list stay with this
     * appointment.
     */
    public List<Note> getNotes() {
        if (notes == null)
            notes = new ArrayList<>();
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public String getCheck_paused_at() {
        return check_paused_at == null ? "" : check_paused_at;
    }

    public void setCheck_paused_at(String check_paused_at) {
        this.check_paused_at = check_paused_at;
    }

    public String getCar_in_shop() {
        return car_in_shop == null ? "" : car_in_shop;
    }

    public void setCar_in_shop(String car_in_shop) {
        this.car_in_shop = car_in_shop;
    }

    public String getCar_out_of_shop() {
        return car_out_of_shop == null ? "" : car_out_of_shop;
    }

    public void setCar_out_of_shop(String car_out_of_shop) {
        this.car_out_of_shop = car_out_of_shop;
    }

    public int getPlanning_mechanic_id() {
        return planning_mechanic_id;
    }

    public void setPlanning_mechanic_id(int planning_mechanic_id) {
        this.planning_mechanic_id = planning_mechanic_id;
    }

    public String getPlanning_work_start() {
        return planning_work_start == null ? "" : planning_work_start;
    }

    public void setPlanning_work_start(String planning_work_start) {
        this.planning_work_start = planning_work_start;
    }

    public String getSharebox_key_dropped_at() {
        return sharebox_key_dropped_at == null ? "" : sharebox_key_dropped_at;
    }

    public void setSharebox_key_dropped_at(String sharebox_key_dropped_at) {
        this.sharebox_key_dropped_at = sharebox_key_dropped_at;
    }

    public int getSharebox_key_dropped_in_locker_no() {
        return sharebox_key_dropped_in_locker_no;
    }

    public void setSharebox_key_dropped_in_locker_no(int sharebox_key_dropped_in_locker_no) {
        this.sharebox_key_dropped_in_locker_no = sharebox_key_dropped_in_locker_no;
    }

    public String getSharebox_key_dropped_in_location() {
        return sharebox_key_dropped_in_location == null ? "" : sharebox_key_dropped_in_location;
    }

    public void setSharebox_key_dropped_in_location(String sharebox_key_dropped_in_location) {
        this.sharebox_key_dropped_in_location = sharebox_key_dropped_in_location;
    }

    public String getSharebox_key_picked_up_at() {
        return sharebox_key_picked_up_at == null ? "" : sharebox_key_picked_up_at;
    }

    public void setSharebox_key_picked_up_at(String sharebox_key_picked_up_at) {
        this.sharebox_key_picked_up_at = sharebox_key_picked_up_at;
    }

    public boolean isCheck_in_com_answered() {
        return check_in_com_answered;
    }

    public void setCheck_in_com_answered(boolean check_in_com_answered) {
        this.check_in_com_answered = check_in_com_answered;
    }

    public boolean is_lease_company() {
        return is_lease_company;
    }

    public void setIs_lease_company(boolean is_lease_company) {
        this.is_lease_company = is_lease_company;
    }

    public String getCar_hu_date() {
        return car_hu_date == null ? "" : car_hu_date;
    }

    /**
     * Prefers assigned_mechanic_id when it is positive; otherwise falls back to assigned_mechanic,
     * which may itself be 0 when neither is set.
     */
    public int getAssigned_mechanic_id() {
        if (assigned_mechanic_id > 0)
            return assigned_mechanic_id;
        return assigned_mechanic;
    }

    public int getAssigned_mechanic_order() {
        return assigned_mechanic_order;
    }

    public int getLast_assigned_mechanic() {
        return last_assigned_mechanic;
    }

    public List<KeylockerCommunication> getKeylocker_communications() {
        return keylocker_communications == null ? new ArrayList<>() : keylocker_communications;
    }

    public List<KioskCommunication> getKiosk_communications() {
        return kiosk_communications == null ? new ArrayList<>() : kiosk_communications;
    }

    public List<CustomerRemark> getCheck_in_remarks() {
        return check_in_remarks == null ? new ArrayList<>() : check_in_remarks;
    }

    public List<CustomerRemark> getDiagnose_overview_remarks() {
        return diagnose_overview_remarks == null ? new ArrayList<>() : diagnose_overview_remarks;
    }

    /**
     * Primitive, so an unset label number reads as 0.
     */
    public int getKiosk_label_number() {
        return kiosk_label_number;
    }

    public void setKiosk_label_number(int kiosk_label_number) {
        this.kiosk_label_number = kiosk_label_number;
    }
}
