/*
 * Models a checklist section as a group holding an ordered list of Question objects, each holding
 * QuestionElement entries with a lazily created Configuration of labels, units and Item lists.
 * Questions enter through addQuestion or duplicateQuestion, which both append to the list from
 * getQuestions. A group counts as done only when every question has been marked answered through
 * setAnswered or answer. A duplicate keeps its source's id and base order plus its own
 * duplicate_order, and the source's duplicate_offset counts the copies made. The nested classes
 * are inner, non-static classes, so each Question is tied to the group that created it and each
 * element to its question.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionGroup implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String checklist_id;
	private int order;
	/**
	 * Created on the first call to getQuestions and kept, so callers may add to the returned list.
	 * setQuestions may set any list, even null, which is replaced by a new empty list on the next
	 * read.
	 */
	private List<Question> questions;
	
	private boolean _isTyreGroup = false;

	private boolean _isTruckTyreGroup = false;
	private boolean _isHeavyVanGroup = false;
	
	/**
	 * Add question to this Group
	 * 
	 * @param questionId
	 * @param questionTitle
	 * @param questionOrder
	 * @return the added question
	 */
	public Question addQuestion(int questionId, String questionTitle, int questionOrder)
	{
		// Created through this group instance, so the question belongs to this group. Only title
		// and order are set; everything else keeps field defaults, such as inactive, unanswered
		// and duplicate_order 0.
		Question question = new Question();
		question.setId(questionId);
		question.setTitle(questionTitle);
		question.setOrder(questionOrder);
		// Goes through getQuestions so a null list is created first. Ids are not checked for
		// duplicates; the question is always appended at the end.
		getQuestions().add(question);
		return question;
	}
	
	/**
	 * Removes a question from this group
	 * 
	 * @param question
	 */
	public void removeQuestion(Question question)
	{
		// List.remove(Object) matches by equals, which Question does not override, so only this
		// exact instance is removed and not another with the same id. Nothing happens if it is
		// absent.
		getQuestions().remove(question);
	}
	
	/**
	 * Duplicates a question in this group
	 * @param question
	 */
	public Question duplicateQuestion(Question question)
	{
		// The source's duplicate_offset counts copies made so far, so each copy takes the next
		// slot. Example: a source with order 3 and offset 0 yields a copy with duplicate_order 1,
		// which getOrder reads as 3*10+1 = 31; the offset becomes 1, so the next copy reads 32.
		int order = question.getDuplicate_offset() + 1;
		Question copy = new Question();
		copy.setId(question.getId());
		copy.setTitle(question.getTitle());
		// Uses getInitialOrder rather than getOrder, because getOrder already folds in
		// duplicate_order. With getOrder, base 3 would be stored as 30 and the copy would read
		// 301.
		copy.setOrder(question.getInitialOrder());
		copy.setActive(question.isActive());
		copy.setDuplicate_order(order);
		copy.setDuplicated(true);
		// The list reference itself is passed on, so the copy and its source share one list of
		// elements, and changes through either show in both. Description, default status, default
		// media and can_duplicate are not copied and keep field defaults.
		copy.setQuestion_elements(question.getQuestion_elements());
		copy.setType(question.getType());
		copy.setDealer_location_id(question.getDealer_location_id());
		copy.setCreated_on(question.getCreated_on());
		copy.setUpdated_on(question.getUpdated_on());
		
		getQuestions().add(copy);
		// Set only after the copy is added, recording on the source how many slots are taken. The
		// copy's own offset stays 0.
		question.setDuplicate_offset(order);
		
		return copy;
	}
	
	//Checks whether all questions of this group are answered
	public boolean isDone()
	{
		// An empty group counts as done, because the loop never runs and allDone stays true.
		// Otherwise the loop stops at the first unanswered question.
		boolean allDone = true;
		 
		for(final Question question : getQuestions())
		{
			if(!question.isAnswered())
			{
				allDone = false;
				break;
			}
		}
		
		return allDone;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		if(name == null)
			return "";
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public List<Question> getQuestions() {
		if(questions == null)
			questions = new ArrayList<Question>();
		return questions;
	}

	public void setQuestions(List<Question> questions) {
		this.questions = questions;
	}

	public void setChecklist_id(String checklist_id) {
		this.checklist_id = checklist_id;
	}

	public boolean _isTyreGroup() {
		return _isTyreGroup;
	}

	public void _setIsTyreGroup(boolean isTyreGroup) {
		this._isTyreGroup = isTyreGroup;
	}

	public boolean _isTruckTyreGroup() {
		return _isTruckTyreGroup;
	}

	public void _setIsTruckTyreGroup(boolean isTruckTyreGroup) {
		this._isTruckTyreGroup = isTruckTyreGroup;
	}

	public boolean _isHeavyVanGroup() {
		return _isHeavyVanGroup;
	}

	public void _setIsHeavyVanGroup(boolean isHeavyVanGroup) {
		this._isHeavyVanGroup = isHeavyVanGroup;
	}

	/**
	 * Inner class, so an instance needs an enclosing QuestionGroup. Serializing a Question also
	 * serializes that group and, through it, its whole question list.
	 */
	public class Question implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		private int id;
		private String title;
		private String description;
		private boolean active;
		/**
		 * Base position. getOrder scales it by ten and adds duplicate_order, so copies with
		 * duplicate_order 0 to 9 sort between one base order and the next; base 3 with
		 * duplicate_order 2 reads 32.
		 */
		public int order;
		public int duplicate_offset;
		public int duplicate_order;
		public boolean duplicated;
		public boolean can_duplicate;
		
		private int type;
		private int dealer_location_id;
		private String created_on;
		private String updated_on;
		
		private List<QuestionElement> question_elements;
		private List<QuestionElement> question_elements_old;
		
		private int default_status;
		private Image[] default_images;
		private Video[] default_videos;
		
		/**
		 * Starts false and is set by setAnswered or answer, which both write this same field.
		 * QuestionGroup.isDone reads it.
		 */
		private boolean answered = false;
		
		public void addQuestionElement(String name, int order, String template, String defaultConfiguration, Answer defaultAnswer)
		{
			QuestionElement element = new QuestionElement();
			element.setName(name);
			element.setOrder(order);
			element.setTemplate(template);
			element.setDefault_configuration(defaultConfiguration);
			element.setDefault_answer(defaultAnswer);
			
			// The element is appended to a list that may be shared with copies made by
			// duplicateQuestion. It then also appears in those copies, unless either side has
			// since been given a new list through setQuestion_elements.
			getQuestion_elements().add(element);
		}
		

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getTitle() {
			if(title == null)
				return "";
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public int getInitialOrder() {
			return order;
		}
		
		public int getOrder() {
			return (order * 10) +  duplicate_order;
		}
		
		public void setOrder(int order) {
			this.order = order;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public int getDealer_location_id() {
			return dealer_location_id;
		}

		public void setDealer_location_id(int dealer_location_id) {
			this.dealer_location_id = dealer_location_id;
		}

		public String getCreated_on() {
			return created_on;
		}

		public void setCreated_on(String created_on) {
			this.created_on = created_on;
		}

		public String getUpdated_on() {
			return updated_on;
		}

		public void setUpdated_on(String updated_on) {
			this.updated_on = updated_on;
		}

		public List<QuestionElement> getQuestion_elements() {
			if(question_elements == null)
				question_elements = new ArrayList<QuestionElement>();
			return question_elements;
		}

		public void setQuestion_elements(List<QuestionElement> question_elements) {
			this.question_elements = question_elements;
		}
		
		/**
		 * Unlike getQuestion_elements, a null field yields a new empty list that is not stored, so
		 * additions to it are lost; keep a list by passing it to setQuestion_elements_old.
		 */
		public List<QuestionElement> getQuestion_elements_old() {
			if(question_elements_old == null)
				return new ArrayList<QuestionElement>();
			return question_elements_old;
		}

		public void setQuestion_elements_old(List<QuestionElement> question_elements_old) {
			this.question_elements_old = question_elements_old;
		}
		
		public void setAnswered(boolean answered) {
			this.answered = answered;
		}
		
		public void answer(boolean answered) {
			this.answered = answered;
		}
		
		public boolean isAnswered() {
			return answered;
		}
		
		
		public int getDefault_status() {
			return default_status;
		}

		public void setDefault_status(int default_status) {
			this.default_status = default_status;
		}

		/**
		 * When set, the stored array itself is returned, so writing into it changes this question.
		 * A null field gives a fresh empty array each call; getDefault_videos behaves the same.
		 */
		public Image[] getDefault_images() {
			if(default_images == null)
				return new Image[]{};
			return default_images;
		}

		public void setDefault_images(Image[] default_images) {
			this.default_images = default_images;
		}

		public Video[] getDefault_videos() {
			if(default_videos == null)
				return new Video[]{};
			return default_videos;
		}

		public void setDefault_videos(Video[] default_videos) {
			this.default_videos = default_videos;
		}
		
		public boolean can_duplicate()
		{
			return can_duplicate;
		}

		public void setCan_duplicate(boolean can_duplicate)
		{
			this.can_duplicate = can_duplicate;
		}

		public boolean isDuplicated()
		{
			return duplicated;
		}

		public void setDuplicated(boolean duplicated)
		{
			this.duplicated = duplicated;
		}

		public int getDuplicate_order()
		{
			return duplicate_order;
		}

		public void setDuplicate_order(int duplicate_order)
		{
			this.duplicate_order = duplicate_order;
		}

		public int getDuplicate_offset()
		{
			return duplicate_offset;
		}

		public void setDuplicate_offset(int duplicate_offset)
		{
			this.duplicate_offset = duplicate_offset;
		}

		public class QuestionElement implements Serializable
		{
			private static final long serialVersionUID = 1L;

			private String name;
			private String description;
			private int order;
			private String template;
			private String default_configuration;
			private Configuration configuration;
			private Answer default_answer;

			public String getName() {
				if(name == null)
					return "";
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public void setDescription(String description) {
				this.description = description;
			}

			public int getOrder() {
				return order;
			}

			public void setOrder(int order) {
				this.order = order;
			}

			public String getTemplate() {
				if(template == null)
					return "";
				return template;
			}

			public void setTemplate(String template) {
				this.template = template;
			}

			public String getDefault_configuration() {
				if(default_configuration == null)
					return "";
				return default_configuration;
			}

			public void setDefault_configuration(String default_configuration) {
				this.default_configuration = default_configuration;
			}

			/**
			 * Created once and kept, so changes through the returned object persist.
			 * getDefault_answer instead returns a fresh, unstored Answer each time the field is
			 * null.
			 */
			public Configuration getConfiguration() {
				if(configuration == null)
					configuration = new Configuration();
				return configuration;
			}

			public void setConfiguration(Configuration configuration) {
				this.configuration = configuration;
			}

			public Answer getDefault_answer() {
				if(default_answer == null)
					return new Answer();
				return default_answer;
			}

			public void setDefault_answer(Answer default_answer) {
				this.default_answer = default_answer;
			}

			/**
			 * Inner class of QuestionElement. digits, decimals and default_value are held as
			 * strings, and each string getter turns null into an empty string.
			 */
			public class Configuration implements Serializable
			{
				private static final long serialVersionUID = 1L;

				private String label;
				
				private int[] disabled_statuses;
				
				private String unit;
				private String digits;
				private String decimals;
				private String default_value;
				private List<String> optional_answers;
				private List<Item> items;
				
				private List<Item> unit_items;
				
				private List<Item> type_items;
				private List<Item> value_items;

				public String getLabel() {
					if(label == null)
						return "";
					return label;
				}

				public void setLabel(String label) {
					this.label = label;
				}

				public String getUnit() {
					if(unit == null)
						return "";
					return unit;
				}

				public void setUnit(String unit) {
					this.unit = unit;
				}

				public String getDigits() {
					if(digits == null)
						return "";
					return digits;
				}

				public void setDigits(String digits) {
					this.digits = digits;
				}

				public String getDecimals() {
					if(decimals == null)
						return "";
					return decimals;
				}

				public void setDecimals(String decimals) {
					this.decimals = decimals;
				}

				public String getDefault_value() {
					if(default_value == null)
						return "";
					return default_value;
				}

				public void setDefault_value(String default_value) {
					this.default_value = default_value;
				}
				
				public List<String> getOptional_answers() {
					if(optional_answers == null)
						return new ArrayList<String>();
					return optional_answers;
				}

				public void setOptional_answers(List<String> optional_answers) {
					this.optional_answers = optional_answers;
				}
				
				/**
				 * A null field gives a fresh list that is not stored, here and in the other list
				 * and array getters of this class. To keep items, callers must build a list and
				 * pass it to the setter.
				 */
				public List<Item> getItems() {
					if(items == null)
						return new ArrayList<Item>();
					return items;
				}

				public void setItems(List<Item> items) {
					this.items = items;
				}

				public List<Item> getUnit_items() {
					if(unit_items == null)
						return new ArrayList<Item>();
					return unit_items;
				}

				public void setUnit_items(List<Item> unit_items) {
					this.unit_items = unit_items;
				}
				
				public List<Item> getType_items() {
					if(type_items == null)
						return new ArrayList<Item>();
					return type_items;
				}

				public void setType_items(List<Item> type_items) {
					this.type_items = type_items;
				}
				
				public List<Item> getValue_items() {
					if(value_items == null)
						return new ArrayList<Item>();
					return value_items;
				}

				public void setValue_items(List<Item> value_items)
				{
					this.value_items = value_items;
				}
				
				public int[] getDisabled_statuses()
				{
					if(disabled_statuses == null)
						return new int[]{};
					
					return disabled_statuses;
				}

				public void setDisabled_statuses(int[] disabled_statuses)
				{
					this.disabled_statuses = disabled_statuses;
				}

				/**
				 * Inner class of Configuration whose toString returns the label, so it prints as
				 * its label, or as an empty string when none is set.
				 */
				public class Item implements Serializable
				{
					private static final long serialVersionUID = 1L;

					private String label;

					public String getLabel() {
						if(label == null)
							return "";
						return label;
					}

					public void setLabel(String label) {
						this.label = label;
					}
					
					@Override
					public String toString()
					{
						return getLabel();
					}
				}
			}
		}
	}
}
