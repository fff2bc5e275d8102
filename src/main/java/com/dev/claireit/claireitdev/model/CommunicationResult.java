/*
 * Holds only the id of a question result, assigned by the constructor; the class has no getters.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class CommunicationResult implements Serializable
{
    private static final long serialVersionUID = 1L;
    private int question_result_id;
    public CommunicationResult(int question_result_id) {
        this.question_result_id = question_result_id;
    }
}
