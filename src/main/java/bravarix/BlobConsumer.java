package bravarix;

import java.io.InputStream;

/**
 * Reads an object's data.
 */
public interface BlobConsumer {
    Object consume(InputStream stream) throws GitException;
}
