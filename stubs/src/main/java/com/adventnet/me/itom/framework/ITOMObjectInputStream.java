// Stand-in for the host server's filtering object stream: only allowed class names are deserialized.
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ITOMObjectInputStream extends ObjectInputStream {

    private static final Set<String> BASE_TYPES = Set.of(
            "java.lang.String", "java.util.HashMap", "java.util.ArrayList");

    private final Set<String> allowed = new HashSet<>();

    public ITOMObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    public void setClassName(String[] classNames) {
        allowed.addAll(Arrays.asList(classNames));
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        if (!allowed.contains(name) && !BASE_TYPES.contains(name)) {
            throw new InvalidClassException(name, "class not allowed");
        }
        return super.resolveClass(desc);
    }
}
