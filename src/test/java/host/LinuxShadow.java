/*
 * Host stand-in (the device's, not the app's): the file calls of android.system.Os that Robolectric
 * leaves as no-ops, done for real on this machine's files through java.nio.file, and lstat, which
 * Robolectric answers as stat, giving a link's own type.
 */
package host;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotLinkException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric applies this shadow to the hidden libcore.io.Linux class, found by name because it
 * is not in the SDK; methods not overridden here keep ShadowLinux's behavior.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class LinuxShadow extends ShadowLinux {

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            // REPLACE_EXISTING lets the move overwrite an existing target, as POSIX rename does.
            // Files.move still fails on a non-empty target directory, which errno maps to
            // ENOTEMPTY.
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw errno("rename", exception);
        }
    }

    @Implementation
    protected void remove(String path) throws ErrnoException {
        try {
            Files.delete(Paths.get(path));
        } catch (IOException exception) {
            throw errno("remove", exception);
        }
    }

    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            // The argument order flips: Os.symlink takes the target first and the link path
            // second, while createSymbolicLink takes the link first.
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException exception) {
            throw errno("symlink", exception);
        }
    }

    @Implementation
    protected String readlink(String path) throws ErrnoException {
        try {
            return Files.readSymbolicLink(Paths.get(path)).toString();
        } catch (IOException exception) {
            throw errno("readlink", exception);
        }
    }

    @Implementation
    protected StructStat lstat(String path) throws ErrnoException {
        // Every field but the mode is taken from the parent's answer. For a link the mode becomes
        // S_IFLNK with permission bits 0777, so S_ISLNK on it is true.
        StructStat stat = super.lstat(path);
        if (!Files.isSymbolicLink(Paths.get(path))) {
            return stat;
        }
        return new StructStat(stat.st_dev, stat.st_ino, OsConstants.S_IFLNK | 0777, stat.st_nlink, stat.st_uid,
                stat.st_gid, stat.st_rdev, stat.st_size, stat.st_atime, stat.st_mtime, stat.st_ctime, stat.st_blksize,
                stat.st_blocks);
    }

    /**
     * Maps the java.nio exception types to errno values, and any IOException not listed becomes
     * EIO. For example, a missing source in rename gives ErrnoException("rename", ENOENT).
     */
    private static ErrnoException errno(String call, IOException exception) {
        int errno = OsConstants.EIO;

        if (exception instanceof NoSuchFileException) {
            errno = OsConstants.ENOENT;
        } else if (exception instanceof FileAlreadyExistsException) {
            errno = OsConstants.EEXIST;
        } else if (exception instanceof DirectoryNotEmptyException) {
            errno = OsConstants.ENOTEMPTY;
        } else if (exception instanceof AccessDeniedException) {
            errno = OsConstants.EACCES;
        } else if (exception instanceof NotLinkException) {
            errno = OsConstants.EINVAL;
        }

        return new ErrnoException(call, errno);
    }
}
