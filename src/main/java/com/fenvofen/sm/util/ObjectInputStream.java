/*
 * Deserializes objects whose class descriptors name types under the server package prefix by
 * resolving each one to the same-named class under the client package, so objects written with the
 * other package's classes load local ones.
 */
package com.fenvofen.sm.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

public class ObjectInputStream extends java.io.ObjectInputStream{
    String serverPackage ="com.fenvofen.sm.stb";
    String clientPackage ="com.fenvofen.sm.net";
    protected ObjectInputStream()throws IOException {
        super();
        enableResolveObject(true);
    }
    public ObjectInputStream( InputStream input ) throws StreamCorruptedException, IOException {
        super(input);
        enableResolveObject(true);
    }
    @Override
    protected ObjectStreamClass readClassDescriptor()throws IOException, ClassNotFoundException{//修改包的路径时调用
        ObjectStreamClass read=super.readClassDescriptor();
            if (read.getName().startsWith(serverPackage)){
                // String.replace swaps every occurrence of the prefix in the name, and
                // Class.forName throws ClassNotFoundException if no such client class exists.
                read=ObjectStreamClass.lookup(Class.forName(read.getName().replace(serverPackage, clientPackage)));
            }
        return read;
    }
}
