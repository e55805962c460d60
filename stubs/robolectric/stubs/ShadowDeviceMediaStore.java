// Stand-in for the device's media provider scan (MediaStore.scanFile): a content:// URI that writes to the given file.
package stubs;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaStore;

@Implements(MediaStore.class)
public class ShadowDeviceMediaStore extends ShadowMediaStore
{
	private static long s_nextId = 1;

	@Implementation
	protected static Uri scanFile(ContentResolver resolver, File file)
	{
		// Unlike the device's scan, nothing is added to a media database; the URI only opens an
		// output stream to the file.
		Uri uri = MediaStore.Files.getContentUri("external", s_nextId++);
		((ShadowContentResolver) Shadow.extract(resolver)).registerOutputStreamSupplier(uri, () ->
		{
			try { return new FileOutputStream(file); }
			catch (FileNotFoundException e) { throw new UncheckedIOException(e); }
		});
		return uri;
	}
}
