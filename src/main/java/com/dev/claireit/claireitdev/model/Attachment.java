package com.dev.claireit.claireitdev.model;

/**
 * Attachment of an appointment note, a customer remark or a ticket. The server sends it with the
 * same fields as a car attachment (id, type, name, url, username, created_on), so it is that
 * class under the name these callers use.
 */
public class Attachment extends CarAttachment {
    private static final long serialVersionUID = 1L;
}
