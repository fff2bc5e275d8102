/*
 * Wraps a ListIterator so that changing direction does not return the same element twice.
 */
package com.dev.claireit.claireitdev.util;

import java.util.ListIterator;

public class QuestionGroupListIterator<T> {
    private final ListIterator<T> listIterator;
    private boolean nextWasCalled = false;
    private boolean previousWasCalled = false;

    public QuestionGroupListIterator(ListIterator<T> listIterator) {
        this.listIterator = listIterator;
    }

    public T next() {
        return listIterator.next();
    }

    public T previous() {
        return listIterator.previous();
    }

    /**
     * On a change of direction, the hasX call steps the cursor once past the current element. With
     * [A, B, C], after next() gives A then B, hasPrevious() consumes B so previous() gives A.
     * Callers must call hasNext or hasPrevious before each next or previous.
     */
    public boolean hasNext() {
        nextWasCalled = true;
        if (previousWasCalled) {
            previousWasCalled = false;
            listIterator.next();
        }
        return listIterator.hasNext();
    }

    public boolean hasPrevious() {
        previousWasCalled = true;
        if (nextWasCalled) {
            nextWasCalled = false;
            listIterator.previous();
        }
        return listIterator.hasPrevious();
    }
}
