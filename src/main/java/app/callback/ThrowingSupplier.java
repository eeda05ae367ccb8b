/*
 * Supplies an object through load, which may throw IOException.
 */
package app.callback;

import java.io.IOException;

public interface ThrowingSupplier {
    Object load() throws IOException;
}
