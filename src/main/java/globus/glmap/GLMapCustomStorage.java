/*
 * Declares a pluggable file storage in which files are opaque Object handles, returned by listing,
 * lookup or creation and passed back to rename, open and delete.
 */
package globus.glmap;

import androidx.annotation.Nullable;

public interface GLMapCustomStorage {
    @Nullable
    Object [] listFiles();
    @Nullable
    String getName(Object filedesc);
    boolean setName(Object filedesc, String newname);
    /**
     * Both open methods return an int rather than a stream, and the interface does not define what
     * that value means.
     */
    int openForReading(Object filedesc);
    int openForWriting(Object filedesc);
    boolean deleteFile(Object filedesc);
    @Nullable
    Object createFile(String name);
    @Nullable
    Object findFile(String name);
    @Nullable
    Object createStorage(String name);
}
