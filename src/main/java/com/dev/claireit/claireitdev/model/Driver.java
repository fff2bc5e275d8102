/*
 * Holds a customer's contact and address data in private fields, with setters for almost every
 * field and null-safe getters for the name, email and phone fields. Getters return an empty string
 * for unset text, so callers can concatenate or compare without null checks. getName builds a
 * display name from three of those getters.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class Driver implements Serializable {

    private static final long serialVersionUID = 1L;

    private String customer_dms_nr;
    private String dms_change_timestamp, company, string;
    /**
     * passant and location_id are primitives, so they read false and 0 until set.
     */
    private boolean passant;
    private int location_id;

    /**
     * Of these text fields, only title, firstname, surname and the email and phone fields have
     * getters here.
     */
    private String title, initials, firstname, nameprefix, surname, street, house_nr, postcode, place, email_private,
            email_business, tel_business_nr, tel_private_nr, tel_mobile_private, tel_mobile_business, birthday, appointment_dms_nr;

    /**
     * Joins title, first name and surname, each trimmed, with single spaces, then trims the
     * result; initials and nameprefix are left out. Only the ends of the joined string are
     * trimmed. With title "T", no first name and surname "S", the pieces give "T" + " " + "" + " "
     * + "S", so the result is "T  S" with two inner spaces. With all three empty the result is "".
     */
    public String getName(){
        return (getTitle().trim() + " " + getFirstname().trim() + " " + getSurname().trim()).trim();
    }

    public String getFirstname(){
        return firstname == null ? "" : firstname;
    }

    public String getSurname(){
        return surname == null ? "" : surname;
    }

    public String getEmail_private() {
        return email_private == null ? "" : email_private;
    }

    public String getEmail_business() {
        return email_business == null ? "" : email_business;
    }

    public String getTel_business_nr() {
        return tel_business_nr == null ? "" : tel_business_nr;
    }

    public String getTel_private_nr() {
        return tel_private_nr == null ? "" : tel_private_nr;
    }

    public String getTel_mobile_private() {
        return tel_mobile_private == null ? "" : tel_mobile_private;
    }

    public String getTel_mobile_business() {
        return tel_mobile_business == null ? "" : tel_mobile_business;
    }

    /**
     * Setters store values as given, null included; for fields that have a getter, a stored null
     * reads back as "".
     */
    public void setCustomer_dms_nr(String customer_dms_nr){
        this.customer_dms_nr = customer_dms_nr;
    }

    public void setDms_change_timestamp(String dms_change_timestamp){
        this.dms_change_timestamp = dms_change_timestamp;
    }

    public void setCompany(String company){
        this.company = company;
    }

    public void setPassant(boolean passant){
        this.passant = passant;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInitials(String initials){
        this.initials = initials;
    }

    public void setFirstname(String firstname){
        this.firstname = firstname;
    }

    public void setNameprefix(String nameprefix){
        this.nameprefix = nameprefix;
    }

    public void setSurname(String surname){
        this.surname = surname;
    }

    public void setStreet(String street){
        this.street = street;
    }

    public void setHouse_nr(String house_nr){
        this.house_nr = house_nr;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setPlace(String place){
        this.place = place;
    }

    /**
     * Unlike most fields here, string has both a getter and a setter; a null stored through
     * setString reads back as "".
     */
    public String getString() {
        return string == null ? "" : string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public void setEmail_private(String email_private){
        this.email_private = email_private;
    }

    public void setEmail_business(String email_business) {
        this.email_business = email_business;
    }

    public void setTel_business_nr(String tel_business_nr){
        this.tel_business_nr = tel_business_nr;
    }

    public void setTel_private_nr(String tel_private_nr){
        this.tel_private_nr = tel_private_nr;
    }

    public void setTel_mobile_private(String tel_mobile_private){
        this.tel_mobile_private = tel_mobile_private;
    }

    public void setTel_mobile_business(String tel_mobile_business){
        this.tel_mobile_business = tel_mobile_business;
    }

    public void setBirthday(String birthday){
        this.birthday = birthday;
    }

    public void setLocation_id(int location_id){
        this.location_id = location_id;
    }

    public void setAppointment_dms_nr(String appointment_dms_nr){
        this.appointment_dms_nr = appointment_dms_nr;
    }
}
