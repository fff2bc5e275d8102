/*
 * A pair of callbacks through which an implementer copies or removes a given question.
 */
package com.dev.claireit.claireitdev.view;

import com.dev.claireit.claireitdev.model.QuestionGroup;

public interface DuplicateQuestionInterface {
    void duplicate(QuestionGroup.Question question);

    void remove(QuestionGroup.Question question);
}
