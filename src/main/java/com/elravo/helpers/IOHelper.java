/*
 * saveObjectToFile writes one object per file, with pMode as Context.openFileOutput takes it, for
 * example MODE_PRIVATE to replace the file. loadObjectFromFile reads that object back, and the
 * caller casts it. Each object written must be Serializable, or writeObject throws
 * NotSerializableException.
 */
package com.elravo.helpers;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Objects kept by Java serialization in the app's private files.
 */
public final class IOHelper {

	public static void saveObjectToFile(Context pContext, Object pObject, String pFileName, int pMode) throws IOException {
		// Try-with-resources closes the stream, and the file under it, even when writeObject
		// throws.
		try (ObjectOutputStream out = new ObjectOutputStream(pContext.openFileOutput(pFileName, pMode))) {
			out.writeObject(pObject);
		}
	}

	/**
	 * Throws FileNotFoundException when the file isn't there.
	 */
	public static Object loadObjectFromFile(Context pContext, String pFileName) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(pContext.openFileInput(pFileName))) {
			return in.readObject();
		}
	}

}
