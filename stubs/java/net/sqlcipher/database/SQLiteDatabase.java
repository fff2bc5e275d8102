// Stand-in for SQLCipher (net.zetetic:android-database-sqlcipher): its AAR holds only Android
// native libraries, which can't be loaded on the JVM that Robolectric runs on. Only the call the
// help-desk portal's databases make is here.
package net.sqlcipher.database;

import java.nio.charset.StandardCharsets;

public class SQLiteDatabase {
    /** The passphrase's UTF-8 bytes. */
    public static byte[] getBytes(char[] passphrase) {
        return new String(passphrase).getBytes(StandardCharsets.UTF_8);
    }
}
