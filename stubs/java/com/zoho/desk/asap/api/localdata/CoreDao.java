// Stand-in for the help-desk portal SDK (not the real SDK): the DAO of the portal's core database
// (ASAPCoreDatabase); nothing reads it here.
package com.zoho.desk.asap.api.localdata;

public interface CoreDao {
}
