// Stand-in for the help-desk portal SDK (not the real SDK): a user (a follower of a community category).
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

public class ASAPUser {
    private String id;
    private String name;
    private String photoURL;
}
