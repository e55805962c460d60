package org.nordemex.NmgAppStartUp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Class wraps JNI functions, mostly for Java reflection

public class SemkPbAwu
{
	static
	{
		// Runs once when the class initializes. If the library fails to load, initialization
		// throws and none of the native methods below can be called.
		System.loadLibrary("SemkPbAwu");
	}
	
	public static native void KzcBDeNMi(Object inp_object);
	
	public static native Method MtiRaSfct(Class inp_class, String inp_method_name, Class[] inp_parameter_classes);
	
	public static native Constructor UmqyAFznD(Class inp_class, Class[] inp_parameter_classes);
	
	public static native byte[] WyEIBEMcb(byte[] inp_bytes);
	
	public static native void hbKFgxaPI(String inp_string);
	
	public static native Field jVrEAlgHT(Class inp_class, String inp_field_name);
	
	
}
