// Stand-in for the device: under Robolectric libcore's Linux calls are inert, so this shadow makes
// chmod, symlink, link and lstat do the real thing on this machine through java.nio.file.
package com.dorrono.app.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowDeviceLinux extends ShadowLinux {
    private static final PosixFilePermission[] BITS = {
        PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
        PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ};

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int bit = 0; bit < BITS.length; bit++) if ((mode & (1 << bit)) != 0) permissions.add(BITS[bit]);
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (Exception error) {
            throw new ErrnoException("chmod", OsConstants.ENOENT);
        }
    }

    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (Exception error) {
            throw new ErrnoException("symlink", OsConstants.EEXIST);
        }
    }

    @Implementation
    protected void link(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (Exception error) {
            throw new ErrnoException("link", OsConstants.EEXIST);
        }
    }

    @Override
    @Implementation
    protected StructStat lstat(String path) throws ErrnoException {
        try {
            Path file = Paths.get(path);
            Map<String, Object> a = Files.readAttributes(file, "unix:*", LinkOption.NOFOLLOW_LINKS);
            return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
                    ((Integer) a.get("nlink")).longValue(), (Integer) a.get("uid"), (Integer) a.get("gid"),
                    (Long) a.get("rdev"), (Long) a.get("size"),
                    ((java.nio.file.attribute.FileTime) a.get("lastAccessTime")).toMillis() / 1000,
                    ((java.nio.file.attribute.FileTime) a.get("lastModifiedTime")).toMillis() / 1000,
                    ((java.nio.file.attribute.FileTime) a.get("ctime")).toMillis() / 1000, 4096L,
                    ((Long) a.get("size") + 511) / 512);
        } catch (Exception error) {
            throw new ErrnoException("lstat", OsConstants.ENOENT);
        }
    }
}
