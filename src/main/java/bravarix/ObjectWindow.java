package bravarix;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.Constants;

/**
 * A window of recently read objects of one kind (a {@link Constants} {@code OBJ_} type), holding at
 * most its cache size of them; the least recently used goes first.
 */
public final class ObjectWindow extends LinkedHashMap<ObjId, byte[]> {
    // The windows handed out since the window cache was last configured
    private static final List<WeakReference<ObjectWindow>> WINDOWS = new ArrayList<>();

    final int kind;
    final int cacheSize;

    ObjectWindow(int kind, int cacheSize) throws ConfigException {
        super(16, 0.75f, true);
        if (kind < Constants.OBJ_COMMIT || kind > Constants.OBJ_TAG || cacheSize < 1) {
            throw new ConfigException("Invalid object window: kind " + kind + ", size " + cacheSize);
        }
        this.kind = kind;
        this.cacheSize = cacheSize;
        synchronized (WINDOWS) {
            WINDOWS.add(new WeakReference<>(this));
        }
    }

    /** Empties the windows handed out so far, as the window cache has a new configuration. */
    static void init() {
        synchronized (WINDOWS) {
            for (WeakReference<ObjectWindow> window : WINDOWS) {
                if (window.get() != null) {
                    window.get().clear();
                }
            }
            WINDOWS.clear();
        }
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<ObjId, byte[]> eldest) {
        return size() > cacheSize;
    }
}
