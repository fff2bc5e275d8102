/*
 * Holds one question's result, including status, answers, media, notes and tyre data, and derives
 * display and filter decisions from the integer status and the tyre replacement list. isHidden,
 * isAdvisedOrCritical and getStatusLetter each map status codes. The three replacement finders
 * scan getTyreReplacements in list order and return the first match or null. Most fields are
 * public, so they can be read and written directly as well as through the accessors.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionResult implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String mechanic_notes;
	public float price;
	public boolean mechanic_fixed;
	public boolean customer_approved;
	public String group_name;
	public int group_order;	
	public int id;
	public String title;
	public int status;
	public boolean completed;

	public String raw;

	public ArrayList<Answer> answers;
	public ArrayList<Image> images;
	public ArrayList<Video> video;

	private ArrayList<Pin> pin_history;

	public int question_order;

	//Tyres
	public int tyre_position;
	public float tyre_profile;
	public int tyre_id;
	public Tyre tyre;
	public List<TyreReplacement> tyre_replacements;

	public boolean isHidden()
	{
		// Only status 0 and 4 count as hidden; every other value does not, including values
		// outside 0 to 4.
		return getStatus() == 4 || getStatus() == 0;
	}

	public TyreReplacement getFixedReplacement()
	{
		// Returns the first replacement in list order whose mechanic_fixed flag is set, or null
		// when none is, including for an empty list.
		for(final TyreReplacement replacement : getTyreReplacements())
		{
			if(replacement.isMechanic_fixed())
				return replacement;
		}

		return null;
	}

	public TyreReplacement getAcceptedReplacementNotFixed()
	{
		for(final TyreReplacement replacement : getTyreReplacements())
		{
			// Needs both an accepted customer answer and no mechanic fix. If the only accepted
			// replacement is fixed, this returns null while getAcceptedReplacement returns that
			// replacement.
			if(replacement.getCustomer_answer() && !replacement.isMechanic_fixed())
				return replacement;
		}

		return null;
	}

	public TyreReplacement getAcceptedReplacement()
	{
		for(final TyreReplacement replacement : getTyreReplacements())
		{
			if(replacement.getCustomer_answer())
				return replacement;
		}

		return null;
	}

	public boolean isAdvisedOrCritical()
	{
		// True only for status 2 or 3, so no status is both this and hidden.
		return getStatus() == 2 || getStatus() == 3;
	}

	public String getStatusLetter()
	{
		// Statuses 0 and 1 share one letter, so the letter alone cannot tell them apart. Any code
		// outside 0 to 4 gives an empty string rather than an error.
		switch(getStatus())
		{
		case 0:
		case 1:
			return "O";
		case 2:
			return "A";
		case 3:
			return "N";
		case 4:
			return "NVT";
		default:
			return "";
		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isCustomer_approved() {
		return customer_approved;
	}

	public void setCustomer_approved(boolean customer_approved) {
		this.customer_approved = customer_approved;
	}

	public String getTitle() {
		if(title == null)
			return "";
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRaw() {
		if(raw == null)
			return "";
		return raw;
	}

	public void setRaw(String raw) {
		this.raw = raw;
	}

	/**
	 * A null list gives a fresh list that is not stored, so additions to it are lost. answers and
	 * video behave the same, while pin_history and tyre_replacements are created and kept.
	 */
	public ArrayList<Image> getImages() {
		if(images == null)
			return new ArrayList<Image>();
		return images;
	}

	public void setImages(ArrayList<Image> images) {
		this.images = images;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public int getGroup_order() {
		return group_order;
	}

	public void setGroup_order(int group_order) {
		this.group_order = group_order;
	}

	public ArrayList<Answer> getAnswers() {
		if(answers == null)
			return new ArrayList<Answer>();
		return answers;
	}

	public void setAnswers(ArrayList<Answer> answers) {
		this.answers = answers;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	
	public String getMechanic_notes() {
		if(mechanic_notes == null)
			return "";
		return mechanic_notes;
	}

	public void setMechanic_notes(String mechanic_notes) {
		this.mechanic_notes = mechanic_notes;
	}
	
	public boolean isMechanic_fixed() {
		return mechanic_fixed;
	}

	public void setMechanic_fixed(boolean mechanic_fixed) {
		this.mechanic_fixed = mechanic_fixed;
	}

	public void setPrice(float price) {
		this.price = price;
	}
	
	public ArrayList<Video> getVideo() {
		if(video == null)
			return new ArrayList<Video>();
		return video;
	}

	public void setVideo(ArrayList<Video> video) {
		this.video = video;
	}
	
	public boolean isApprovedAndNotFixed()
	{
		//Check if this question is approved and not fixed
		return this.isCustomer_approved() && !this.isMechanic_fixed();
	}
	
	public int getQuestion_order() {
		return question_order;
	}

	public void setQuestion_order(int question_order) {
		this.question_order = question_order;
	}

	public ArrayList<Pin> getPin_history() {
		if(pin_history == null)
			pin_history = new ArrayList<Pin>();
		return pin_history;
	}

	public void setPin_history(ArrayList<Pin> pin_history) {
		this.pin_history = pin_history;
	}

	public int getTyre_position() {
		return tyre_position;
	}

	public void setTyre_position(int tyre_position) {
		this.tyre_position = tyre_position;
	}

	public float getTyre_profile() {
		return tyre_profile;
	}

	public void setTyre_profile(float tyre_profile) {
		this.tyre_profile = tyre_profile;
	}

	public int getTyre_id() {
		return tyre_id;
	}

	public void setTyre_id(int tyre_id) {
		this.tyre_id = tyre_id;
	}

	public Tyre getTyre() {
		return tyre;
	}

	public void setTyre(Tyre tyre) {
		this.tyre = tyre;
	}

	/**
	 * Creates and keeps the list, so the finders above always iterate a stored list, never null.
	 */
	public List<TyreReplacement> getTyreReplacements() {
		if(tyre_replacements == null)
			tyre_replacements = new ArrayList<TyreReplacement>();
		return tyre_replacements;
	}

	public void setTyreReplacements(List<TyreReplacement> tyreReplacements) {
		this.tyre_replacements = tyreReplacements;
	}

}
