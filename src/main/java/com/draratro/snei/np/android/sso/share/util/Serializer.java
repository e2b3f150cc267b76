/*
 * Converts Serializable objects to and from byte arrays using standard Java object serialization.
 */
package com.draratro.snei.np.android.sso.share.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Serializer {

    public static Object deserialize(byte[] inData) throws IOException, ClassNotFoundException {
        ObjectInputStream inStream = null;
        ByteArrayInputStream inBytes = new ByteArrayInputStream(inData);
        // The ObjectInputStream constructor reads the stream header, so empty or non-serialized
        // input fails here with an IOException before readObject runs.
        inStream = new ObjectInputStream(inBytes);
        return inStream.readObject();
    }

    public static byte[] serialize(Serializable obj) throws IOException {
        ObjectOutputStream out = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        out = new ObjectOutputStream(buffer);
        out.writeObject(obj);
        return buffer.toByteArray();
    }
}
