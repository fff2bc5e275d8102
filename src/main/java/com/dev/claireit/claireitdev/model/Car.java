/*
 * Holds one vehicle record: dealer and location ids, registration and inspection dates kept as
 * strings, tyre data, attachments and notes. Most String getters turn a null field into "". The
 * tyre, truck-tyre, attachment and note getters create an empty object on first call and store it.
 * Callers can therefore add to what they get back, and the change stays on this car.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Car implements Serializable
{
    /**
     * Fixed serialization version; changing it makes Car objects serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primary id; 0 until set, as for the other int ids.
     */
    private int id;

    private int dealer_id;
    private int dealer_location_id;
    private String appointment_dms_nr;
    private String dms_nr;
    private String make;
    private String model;
    private String reg_nr;
    private String vin_nr;
    private String dms_registration;
    private String rdw_first_registration;
    private String rdw_first_registration_nl;

    private String engine_number;
    private String apk_date_dms;
    private String apk_date_rdw;

    private String warranty_date_start;
    private String warranty_date_end;
    private String hu_date_dms;

    private String fleet_number;
    /**
     * Numeric fleet number, kept apart from the String fleet_number; nothing here keeps the two in
     * step.
     */
    private int fleetnr;
    private String location_id;
    private String profile_picture;

    /**
     * Null until set or until getIn_storage_tyres creates an empty profile; the same holds for
     * on_car_tyres.
     */
    private TyreProfile in_storage_tyres;
    private TyreProfile on_car_tyres;
    /**
     * Declared as ArrayList rather than List, so setTruck_tyres only accepts an ArrayList.
     */
    private ArrayList<TruckTyreProfile> truck_tyres;
    private String fuel;
    private List<CarAttachment> attachments;
    private List<DMSNote> dms_notes;

    private String created_on;
    private String updated_on;
    private int mcc_status;
    private boolean alignment_recommended;
    private boolean is_truck;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getDealer_id()
    {
        return dealer_id;
    }

    public int getDealer_location_id()
    {
        return dealer_location_id;
    }

    /**
     * Plain read of the flag, which is false by default.
     */
    public boolean is_truck()
    {
        return is_truck;
    }

    public void setIs_truck(boolean is_truck)
    {
        this.is_truck = is_truck;
    }

    public void setDms_nr(String dms_nr) {
        this.dms_nr = dms_nr;
    }

    public String getMake() {

        // Returns "" for a null make so callers can display or compare without a null check; the
        // field itself stays null. The other String getters below follow the same pattern.
        return make == null ? "" : make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {

        return model == null ? "" : model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getReg_nr() {

        return reg_nr == null ? "" : reg_nr;
    }

    public void setReg_nr(String reg_nr) {
        this.reg_nr = reg_nr;
    }

    /**
     * Unlike the neighbouring getters, this returns null when no engine number is set.
     */
    public String getEngine_number()
    {
        return engine_number;
    }

    public String getVin_nr() {

        return vin_nr == null ? "" : vin_nr;
    }

    public void setVin_nr(String vin_nr) {
        this.vin_nr = vin_nr;
    }

    public String getDms_registration()
    {
        return dms_registration == null ? "" : dms_registration;
    }

    public void setDms_registration(String dms_registration){
        this.dms_registration = dms_registration;
    }

    /* Datum eerste toelating from RDW. */
    public String getRdw_first_registration() {

        return rdw_first_registration == null ? "" : rdw_first_registration;
    }

    public void setRdw_first_registration(String rdw_first_registration) {
        this.rdw_first_registration = rdw_first_registration;
    }

    public String getRdw_first_registration_nl() {

        return rdw_first_registration_nl == null ? "" : rdw_first_registration_nl;
    }

    public void setRdw_first_registration_nl(String rdw_first_registration_nl) {
        this.rdw_first_registration_nl = rdw_first_registration_nl;
    }

    public void setFuel(String fuel) {
        this.fuel = fuel;
    }

    public void setWarranty_date_start(String warranty_date_start)
    {
        this.warranty_date_start = warranty_date_start;
    }

    public void setWarranty_date_end(String warranty_date_end)
    {
        this.warranty_date_end = warranty_date_end;
    }

    /**
     * APK-datum uit DMS
     */
    public String getApk_date_dms()
    {
        return apk_date_dms == null ? "" : apk_date_dms;
    }

    /**
     * APK-datum uit DMS.
     * @param apk_date APK-date from DMS.
     */
    public void setApk_date_dms(String apk_date) {
        this.apk_date_dms = apk_date;
    }

    /**
     * APK-datum uit RDW
     */
    public void setApk_date_rdw(String apk_date_rdw) {
        this.apk_date_rdw = apk_date_rdw;
    }

    /**
     * Vlootnummer.
     */
    public void setFleetnr(int fleetnr) {
        this.fleetnr = fleetnr;
    }

    public String getFleet_number() {
        return fleet_number == null ? "" : fleet_number;
    }

    public void setFleet_number(String fleet_number)
    {
        this.fleet_number = fleet_number;
    }

    public void setLocation_id(String location_id)
    {
        this.location_id = location_id;
    }

    public String getLocation_id()
    {
        // Location id is a String here, separate from the int dealer_location_id; null reads as
        // "".
        return location_id == null ? "" : location_id;
    }

    public void setAppointment_dms_nr(String appointment_dms_nr) {
        this.appointment_dms_nr = appointment_dms_nr;
    }

    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

    public void setUpdated_on(String updated_on) {
        this.updated_on = updated_on;
    }

    public String getProfile_picture()
    {
        return profile_picture == null ? "" : profile_picture;
    }

    public void setProfile_picture(String profile_picture)
    {
        this.profile_picture = profile_picture;
    }

    public TyreProfile getIn_storage_tyres()
    {
        // Lazy creation: the empty profile is stored, so later calls return the same instance and
        // edits made through it stay on the car. Passing null to the setter resets this, and the
        // next get creates a fresh profile.
        if(in_storage_tyres == null)
            in_storage_tyres = new TyreProfile();

        return in_storage_tyres;
    }

    public void setIn_storage_tyres(TyreProfile in_storage_tyres)
    {
        this.in_storage_tyres = in_storage_tyres;
    }

    public TyreProfile getOn_car_tyres()
    {
        if(on_car_tyres == null)
            on_car_tyres = new TyreProfile();

        return on_car_tyres;
    }

    public void setOn_car_tyres(TyreProfile on_car_tyres)
    {
        this.on_car_tyres = on_car_tyres;
    }

    public ArrayList<TruckTyreProfile> getTruck_tyres()
    {
        // Same lazy pattern: an empty list is created and stored, so adding to the returned list
        // adds to this car.
        if(truck_tyres == null)
            truck_tyres = new ArrayList<>();

        return truck_tyres;
    }

    public void setTruck_tyres(ArrayList<TruckTyreProfile> truck_tyres)
    {
        this.truck_tyres = truck_tyres;
    }

    public List<CarAttachment> getAttachments()
    {
        // Stored on first call, so attachments added to the returned list stay with the car.
        if(attachments == null)
            attachments = new ArrayList<>();

        return attachments;
    }

    public void setAttachments(List<CarAttachment> attachments)
    {
        this.attachments = attachments;
    }

    public List<DMSNote> getDms_notes()
    {
        // Created and stored on first call, like the attachment list.
        if(dms_notes == null)
            dms_notes = new ArrayList<>();

        return dms_notes;
    }

    public void setDms_notes(List<DMSNote> dms_notes)
    {
        this.dms_notes = dms_notes;
    }

    public int getMcc_status()
    {
        // 0 when never set; this class does not define what other values mean.
        return mcc_status;
    }

    public void setMcc_status(int mcc_status)
    {
        this.mcc_status = mcc_status;
    }

    public boolean isAlignment_recommended()
    {
        // Read-only here: the class has no setter for this flag, and its default is false.
        return alignment_recommended;
    }

    /**
     * HU-datum uit DMS.
     */
    public String getHu_date_dms()
    {
        return hu_date_dms == null ? "" : hu_date_dms;
    }
}
