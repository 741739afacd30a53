// Stand-in for the host program's settings library, which no registry serves: an int setting, read
// as the system property that the subclass's @QPropDescI names (its key or one of its alternates)
// and kept within min..max.
package com.syntevo.q.core.prop;

public abstract class IntProp {
    public int getValue() {
        QPropDescI desc = getClass().getAnnotatedSuperclass().getAnnotation(QPropDescI.class);
        String value = System.getProperty(desc.key());
        for (String key : desc.alternates().split(",")) {
            if (value == null && !key.isEmpty()) {
                value = System.getProperty(key.trim());
            }
        }
        int result = value == null ? desc.def() : Integer.parseInt(value.trim());
        return Math.max(desc.min(), Math.min(desc.max(), result));
    }
}
