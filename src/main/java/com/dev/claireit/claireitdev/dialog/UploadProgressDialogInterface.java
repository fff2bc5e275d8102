/*
 * Declares the calls a host must provide: a list of UploadProgressInterface groups, two
 * request-body maps (getCheckBody may throw NullPointerException), a readiness test, two
 * boolean-returning car-check hooks (one taking state and reason ints), and a toast method taking
 * a resource id.
 */
package com.dev.claireit.claireitdev.dialog;

import com.dev.claireit.claireitdev.view.UploadProgressInterface;

import java.util.List;
import java.util.Map;

public interface UploadProgressDialogInterface {

    List<UploadProgressInterface> getGroups();

    Map<String, Object> getCheckBody() throws NullPointerException;

    Map<String, Object> getCarDialogBody();

    boolean IsReady();

    boolean finishCarCheck(int state, int reason);

    boolean failedCarDialog();

    void makeToast(int resId);
}
