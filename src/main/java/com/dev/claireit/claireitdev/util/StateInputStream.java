package com.dev.claireit.claireitdev.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads the progress files that the check screens write with a plain ObjectOutputStream, and the
 * values of StateHelper. Classes are looked up in the app's own class loader first, so reading
 * works on any thread, whatever code is on the stack.
 */
public class StateInputStream extends ObjectInputStream {
    public StateInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
            return Class.forName(desc.getName(), false, StateInputStream.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Primitive types and arrays of them are only known to the default lookup.
            return super.resolveClass(desc);
        }
    }
}
