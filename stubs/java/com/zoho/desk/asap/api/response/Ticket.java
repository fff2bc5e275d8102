// Stand-in for the help-desk portal SDK (not the real SDK): a created ticket. The stand-in
// creates none.
package com.zoho.desk.asap.api.response;

public class Ticket {
}
