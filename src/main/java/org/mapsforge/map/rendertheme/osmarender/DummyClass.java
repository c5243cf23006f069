/*
 * Declares an empty public class with no fields or methods.
 */
package org.mapsforge.map.rendertheme.osmarender;

public class DummyClass {

}
