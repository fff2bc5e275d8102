/*
 * Wraps one customer remark; a missing remark reads as a new empty CustomerRemark that is not
 * stored.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class KeylockerCommunication implements Serializable {

    private static final long serialVersionUID = 1L;

    private CustomerRemark remark;

    public CustomerRemark getRemark() {
        return remark == null ? new CustomerRemark() : remark;
    }

}
