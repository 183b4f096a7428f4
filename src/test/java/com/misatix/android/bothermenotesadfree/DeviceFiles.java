package com.misatix.android.bothermenotesadfree;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Opening a file as a device does: Robolectric picks the open mode from the permission bits and
 * not from the flags, so a read-only open of a missing file (BitmapFactory.decodeFile of a sheet
 * not downloaded yet) creates it empty. A device answers ENOENT and leaves nothing behind.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class DeviceFiles extends ShadowLinux {
	/**
	 * Only read-only opens of missing paths are refused. Write and read-write opens still create
	 * the file as before.
	 */
	@Implementation
	protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
		// O_ACCMODE masks the access mode out of the flags, so creation flags such as O_CREAT
		// don't affect the check.
		if ((flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY && !new File(path).exists())
			throw new ErrnoException("open", OsConstants.ENOENT);
		return super.open(path, flags, mode);
	}
}
