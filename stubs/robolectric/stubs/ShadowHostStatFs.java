// Stand-in for StatFs's statvfs call (Robolectric's own StatFs shadow answers 0 for every path):
// reads the figures of this machine's file system holding the path through java.nio and, like
// the device, refuses a path that does not exist with IllegalArgumentException.
package stubs;

import android.os.StatFs;
import android.system.StructStatVfs;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StatFs.class)
public class ShadowHostStatFs
{
	@Implementation
	protected static StructStatVfs doStat(String path)
	{
		try
		{
			FileStore store = Files.getFileStore(Paths.get(path));
			long block = store.getBlockSize();
			// File counts, fsid and flags are always 0 and the name limit always 255, not the file
			// system's own.
			return new StructStatVfs(block, block, store.getTotalSpace() / block, store.getUnallocatedSpace() / block,
									 store.getUsableSpace() / block, 0, 0, 0, 0, 0, 255);
		}
		catch (IOException | UnsupportedOperationException e)
		{
			throw new IllegalArgumentException("Invalid path: " + path, e);
		}
	}
}
