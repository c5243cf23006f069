/*
 * Small numeric helpers: in-place float vector arithmetic, angle normalisation, squaring and a
 * modulo that is never negative.
 */
package hu.welralio.utils;

public abstract class MathEx {

    /**
     * The vector helpers change a in place and return it for chaining; b must be at least as long
     * as a.
     */
    public static float[] vectorAddAssign(float[] a, float[] b) {
        for (int k1 = 0; k1 < a.length; k1++) {
            a[k1] += b[k1];
        }
        return a;
    }

    public static float[] vectorSubAssign(float[] a, float[] b) {
        for (int k1 = 0; k1 < a.length; k1++) {
            a[k1] -= b[k1];
        }
        return a;
    }

    public static float[] vectorMulAssign(float[] a, float b) {
        for (int k1 = 0; k1 < a.length; k1++) {
            a[k1] *= b;
        }
        return a;
    }

    // result is in range [-pi, +pi)
    public static double toSignedRadian(double rad) {
        // IEEEremainder by 2π gives a value in [-π, π]; the checks move +π to -π. E.g. rad = π
        // gives π/2π = 0.5, rounded to even 0, so x = π, which becomes -π.
        double x = Math.IEEEremainder(rad, Math.PI * 2);
        if (x < -Math.PI) {
            x += Math.PI * 2;
        } else if (x >= Math.PI) {
            x -= Math.PI * 2;
        }
        return x;
    }

	public static float sqr(float x) { return x * x; }

	public static double sqr(double x) { return x * x; }

    /**
     * E.g. a = -7, m = 3: -7 % 3 is -1, plus 3 gives 2; this holds for m > 0.
     */
    public static int positiveMod(int a, int m) {
        int x = a % m;
        if (x < 0) {
            x += m;
        }
        return x;
    }

}
