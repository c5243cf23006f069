/*
 * Contract that takes an input stream and returns processed text as a String.
 */
package org.mapsforge.map.android.graphics;

import java.io.InputStream;

public interface SvgProcessor {
	public String process(InputStream is);
}
