package bravarix;

import java.util.Comparator;

final class ObjIdOrder {
    /** By the bytes of the id. */
    static final Comparator<ObjId> DEFAULT = Comparator.naturalOrder();

    private ObjIdOrder() {
    }
}
