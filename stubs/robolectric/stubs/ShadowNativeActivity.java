// Stand-in for NativeActivity's native glue under Robolectric: the real onCreate casts the class
// loader to BaseDexClassLoader to find the native library and then loads it through JNI. This
// shadow runs Activity.onCreate, reads the library name from the activity's meta-data as the real
// one does and logs it; there is no native code to load.
package stubs;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
	@RealObject private NativeActivity realActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) throws PackageManager.NameNotFoundException
	{
		ActivityInfo info = realActivity.getPackageManager().getActivityInfo(realActivity.getIntent().getComponent(), PackageManager.GET_META_DATA);
		String libName = "main";
		if (info.metaData != null && info.metaData.getString(NativeActivity.META_DATA_LIB_NAME) != null)
		{
			libName = info.metaData.getString(NativeActivity.META_DATA_LIB_NAME);
		}
		Log.i("NativeActivity", "loadNativeCode: " + libName);
		// Only Activity.onCreate runs here; unlike the real one, no surface, input queue or layout
		// listener is taken.
		reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector
	{
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
