// Stand-in for the host program's settings library, which no registry serves: a boolean setting,
// read as the system property that the subclass's @QPropDescB names.
package com.syntevo.q.core.prop;

public abstract class BoolProp {
    public boolean getValue() {
        QPropDescB desc = getClass().getAnnotatedSuperclass().getAnnotation(QPropDescB.class);
        String value = System.getProperty(desc.key());
        return value == null ? desc.def() : Boolean.parseBoolean(value);
    }
}
