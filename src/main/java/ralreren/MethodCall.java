/*
 * Encodes one remote call, a method name plus a list of values, into a binary stream, decodes it
 * back, and dispatches it by reflection to a module method. A call is built in one of two ways.
 * For sending, it is built with a name and values, then getLength and serialize are used. For
 * receiving, it is built with a ConnectionBase, then deserialize and invoke are used. getLength
 * must match serialize byte for byte, so the size helpers, the write and read helpers and the tag
 * constants change together. Nested object arrays are written and read recursively, through
 * writeObjects and readObjects.
 */
package ralreren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * One remote call. On the wire: the name, the count of values, then each value as a tag byte
 * and its data. Strings are an int length and UTF-8 bytes; arrays an int count and their items.
 */
public class MethodCall {

    /**
     * Tags are ASCII letters held as bytes. A new value type needs a tag here and a matching
     * branch in write, read and dataSizeOf.
     */
    private static final byte INT = 'I', STRING = 'S', INTS = 'A', STRINGS = 'T', OBJECTS = 'O';

    private String name;
    private Object[] params;
    /**
     * Set only by the receiving constructor. invoke uses it both to look up the module and as the
     * last argument, so a call built from a name and values cannot be invoked.
     */
    private ConnectionBase connection;

    public MethodCall(String name, Object[] params) {
        this.name = name;
        this.params = params;
    }

    public MethodCall(ConnectionBase connection) {
        this.connection = connection;
    }

    /** The exact number of bytes serialize writes. */
    public int getLength() {
        // Example: name "M_m" with no values takes 4 + 3 bytes for the name and 4 for the count,
        // so 11 bytes.
        return sizeOf(name) + sizeOf(params);
    }

    public void serialize(DataOutputStream out) throws IOException {
        writeString(out, name);
        writeObjects(out, params);
    }

    /**
     * Overwrites both fields and returns this, so it can be chained after the connection
     * constructor. It blocks until all bytes arrive; a stream that ends early fails with
     * EOFException from readInt or readFully.
     */
    public MethodCall deserialize(DataInputStream in) throws IOException {
        name = readString(in);
        params = readObjects(in);
        return this;
    }

    /** Calls the public method of the named module whose parameters are the values plus the ConnectionBase. */
    public void invoke() {
        // Only the first underscore splits the name, so "Recorder_take" gives module "Recorder"
        // and method "take", and any later underscores stay in the method name.
        int cut = name.indexOf('_');
        Module module = connection.getModule(name.substring(0, cut));
        String methodName = name.substring(cut + 1);
        if (module == null) {
            throw new IllegalArgumentException("No module for " + name);
        }
        // getMethods lists public methods, inherited ones included. The first method matching the
        // name, taking one parameter more than the value count and having ConnectionBase last is
        // called. Value types are not compared here; a mismatch surfaces as
        // IllegalArgumentException from Method.invoke.
        for (Method m : module.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (m.getName().equals(methodName) && types.length == params.length + 1
                    && types[params.length] == ConnectionBase.class) {
                Object[] args = new Object[params.length + 1];
                System.arraycopy(params, 0, args, 0, params.length);
                args[params.length] = connection;
                try {
                    // Method.invoke unboxes Integer values for int parameters, so a received
                    // Integer can reach an int parameter.
                    m.invoke(module, args);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    // The module's own exception becomes the cause, with the call name as the
                    // message.
                    throw new IllegalStateException(name, e.getCause());
                }
                return;
            }
        }
        throw new IllegalArgumentException("No method for " + name + " with " + params.length + " values");
    }

    private static int sizeOf(String s) {
        // Counts UTF-8 bytes, not chars: "ğü" is 2 chars but 4 bytes, giving a size of 8.
        return 4 + s.getBytes(StandardCharsets.UTF_8).length;
    }

    private static int sizeOf(Object[] values) {
        int size = 4;
        for (Object value : values) {
            // The 1 is the tag byte that write puts before each value.
            size += 1 + dataSizeOf(value);
        }
        return size;
    }

    private static int dataSizeOf(Object value) {
        if (value instanceof Integer) {
            return 4;
        }
        if (value instanceof String) {
            return sizeOf((String) value);
        }
        if (value instanceof int[]) {
            // A 4-byte count plus 4 bytes per item: {1, 2} takes 12 bytes.
            return 4 + 4 * ((int[]) value).length;
        }
        if (value instanceof String[]) {
            int size = 4;
            for (String s : (String[]) value) {
                size += sizeOf(s);
            }
            return size;
        }
        // Every type not handled above is cast to Object[]; any other value fails here with
        // ClassCastException.
        return sizeOf((Object[]) value);
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        // readFully, unlike read, fills the whole buffer or throws EOFException.
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeObjects(DataOutputStream out, Object[] values) throws IOException {
        out.writeInt(values.length);
        for (Object value : values) {
            write(out, value);
        }
    }

    private static Object[] readObjects(DataInputStream in) throws IOException {
        Object[] values = new Object[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = read(in);
        }
        return values;
    }

    /**
     * int[] and String[] are tested before Object[] because a String[] is also an instanceof
     * Object[]. Without the earlier branch it would be sent as OBJECTS and read back as Object[].
     * A null value matches no branch and is rejected.
     */
    private static void write(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Integer) {
            out.writeByte(INT);
            out.writeInt((Integer) value);
        } else if (value instanceof String) {
            out.writeByte(STRING);
            writeString(out, (String) value);
        } else if (value instanceof int[]) {
            out.writeByte(INTS);
            out.writeInt(((int[]) value).length);
            for (int i : (int[]) value) {
                out.writeInt(i);
            }
        } else if (value instanceof String[]) {
            out.writeByte(STRINGS);
            out.writeInt(((String[]) value).length);
            for (String s : (String[]) value) {
                writeString(out, s);
            }
        } else if (value instanceof Object[]) {
            out.writeByte(OBJECTS);
            writeObjects(out, (Object[]) value);
        } else {
            throw new IllegalArgumentException("Cannot send " + value);
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case INT:
                // Autoboxed, so the receiver always gets an Integer.
                return in.readInt();
            case STRING:
                return readString(in);
            case INTS:
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                return ints;
            case STRINGS:
                String[] strings = new String[in.readInt()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = readString(in);
                }
                return strings;
            case OBJECTS:
                // A nested array always comes back as Object[], whatever its runtime type was when
                // sent; only its elements keep their types.
                return readObjects(in);
            default:
                // After an unknown tag the rest of the stream can no longer be parsed, so the read
                // fails as an IOException.
                throw new IOException("Unknown value tag " + tag);
        }
    }
}
