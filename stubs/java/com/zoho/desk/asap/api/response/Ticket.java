// Stand-in for the help-desk portal SDK (not the real SDK): a created ticket. The app reads none
// of its fields, so the stand-in gives it none.
package com.zoho.desk.asap.api.response;

public class Ticket {
}
