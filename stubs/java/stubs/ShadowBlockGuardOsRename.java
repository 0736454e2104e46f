// Stand-in for the device's rename(2) behind android.system.Os.rename, which Robolectric lacks: its libcore
// natives do nothing, so PlaylistCache's write-to-temp-then-rename never lands. Registered in
// src/test/resources/robolectric.properties; moves the file over the target in one step, as rename(2) does.
package stubs;

import android.system.ErrnoException;
import android.system.OsConstants;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBlockGuardOs;

@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
public class ShadowBlockGuardOsRename extends ShadowBlockGuardOs {
    @Override
    @Implementation
    protected void close(FileDescriptor fd) throws ErrnoException {
        super.close(fd);
    }

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
