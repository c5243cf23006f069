package org.mapsforge.core.util;

/**
 * Helper class for the creation of hash codes.
 */
public class Hash {
	/**
	 * value which is used as a hash code for null objects.
	 */
	public static final int NULL_HASH = 13;

	private Hash() {
		// do nothing
	}

	/**
	 * Calculates the hash code over all objects in the given array.
	 *
	 * @param objects the objects whose hash code should be calculated.
	 * @return the calculated hash code over the array.
	 */
	public static int get(Object... objects) {
		// The seed is NULL_HASH, so empty varargs returns 13. Order matters: get(a, b) generally
		// differs from get(b, a).
		int hashCode = NULL_HASH;
		for (Object anObject : objects) {
			hashCode = combine(hashCode, anObject);
		}

		return hashCode;
	}

	/**
	 * Calculates the hash code of the given object.
	 *
	 * @param a the object whose hash code should be calculated.
	 * @return the calculated hash code of the object.
	 */
	public static int get(Object a) {
		// The fixed-arity overloads give the same result as the varargs form with the same
		// arguments, without allocating an array.
		return combine(NULL_HASH, a);
	}

	/**
	 * Calculates the hash code of the given objects.
	 *
	 * @param a the first object whose hash code should be calculated.
	 * @param b the second object whose hash code should be calculated.
	 * @return the calculated hash code of the objects.
	 */
	public static int get(Object a, Object b) {
		return combine(combine(NULL_HASH, a), b);
	}

	/**
	 * Calculates the hash code of the given objects.
	 *
	 * @param a the first object whose hash code should be calculated.
	 * @param b the second object whose hash code should be calculated.
	 * @param c the third object whose hash code should be calculated.
	 * @return the calculated hash code of the objects.
	 */
	public static int get(Object a, Object b, Object c) {
		return combine(combine(combine(NULL_HASH, a), b), c);
	}

	/**
	 * Calculates the hash code of the given objects.
	 *
	 * @param a the first object whose hash code should be calculated.
	 * @param b the second object whose hash code should be calculated.
	 * @param c the third object whose hash code should be calculated.
	 * @param d the fourth object whose hash code should be calculated.
	 * @return the calculated hash code of the objects.
	 */
	public static int get(Object a, Object b, Object c, Object d) {
		return combine(combine(combine(combine(NULL_HASH, a), b), c), d);
	}

	/**
	 * Combines the given hash code with the hash code of the given object.
	 *
	 * @param hashCode the value which should be combined with the hash code of the object.
	 * @param object   the object whose hash code should be combined, NULL_HASH is used if it is null.
	 * @return the hash code combination of the given objects.
	 */
	public static int combine(int hashCode, Object object) {
		// A null argument contributes the same value as an object whose hashCode is 13.
		return combine(hashCode, object == null ? NULL_HASH : object.hashCode());
	}

	/**
	 * Calculates the hash code based on two integer values.
	 *
	 * @param oldHashCode    the first value.
	 * @param newHashCode    the second value.
	 * @return the calculated hash code.
	 */
	private static int combine(int oldHashCode, int newHashCode) {
		// The running hash is multiplied by an odd constant, then XORed with the new value.
		// Overflow wraps as int arithmetic. Multiplying by an odd number is invertible mod 2^32,
		// so no earlier bits are lost.
		oldHashCode *= 0x3B9ACA07;
		return oldHashCode ^ newHashCode;
	}

}
