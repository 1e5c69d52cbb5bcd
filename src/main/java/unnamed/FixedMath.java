/*
 * Implements 16.16 fixed-point math on plain ints, where 65536 is 1.0. multiply and divide widen
 * to long, and the other routines build on them: cos goes through sin, atan2 combines sqrt and
 * acos, and sqrt reads the smallRoots table for tiny inputs.
 */
package unnamed;

public final class FixedMath {
	// small square roots in 16.16 fixed point, indexed by the raw input value
	private static final int[] smallRoots = new int[]{0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923,
		958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448};

	public static final int signum(int f1) {
		if (f1 > 0) {
			return 1;
		}
		else if (f1 < 0) {
			return -1;
		}

		return 0;
	}

	public static final int multiply(int f1, int f2) {
		// Widening first keeps the full product; e.g. 1.5*2.0 is (98304*131072)>>16 = 196608, i.e.
		// 3.0. The int cast truncates results outside the 16.16 range.
		return (int) ((((long) f1) * f2) >> 16);
	}

	public static final int divide(int f1, int f2) {
		// Shifting the dividend first keeps 16 fraction bits: divide(65536, 131072) = 32768, i.e.
		// 0.5. A zero divisor throws ArithmeticException.
		return (int) ((((long) f1 << 16) / f2));
	}

	public static final int sin(int f1) {
		int quadrant = 0;
		int sign = 0;
		int quarterTurns = 0;
		int sin = 0;
		int halfSquared = 0;
		int term = 0;
		int squared = 0;

		// work on the absolute value
		sign = (f1 >= 0 ? 1 : -1);
		f1 = sign * f1;

		// Get quadrant number
		f1 <<= 1;
		// The 18-bit mask leaves the quadrant in bits 16-17 and the position within that quadrant
		// in the low 16 bits.
		quarterTurns = multiply(f1, 20861) & 0x3FFFF;
		quadrant = (quarterTurns >> 16) & 3;

		sin = quarterTurns & 0xFFFF;
		// Even quadrants complement the position, so the series always measures from the same
		// quadrant edge; quadrants 2 and 3 flip the sign.
		if ((quadrant & 1) == 0) {
			sin = 65536 - sin;
		}
		if ((quadrant & 2) == 0x02) {
			sign = -sign;
		}

		// Calculate value with a Taylor series: 1 - x^2/2 + x^4/24 - ...
		f1 = multiply(sin >> 1, 205887);
		squared = multiply(f1, f1);
		halfSquared = squared >> 1;
		sin = 65536 - halfSquared;
		term = multiply(multiply(squared, halfSquared), 5461);
		sin = sin + term;
		term = multiply(multiply(squared, term), 2185);
		sin = sin - term;
		term = multiply(multiply(squared, term), 1170);
		sin = sin + term;
		sin = sin - multiply(multiply(squared, term), 728);
		return sin * sign;
	}

	private static int acos(int f1) {
		int power = 0;
		int value = 0;
		int squared = 0;
		int sum = 0;
		if (f1 <= -65536) {
			return 205887;
		}
		if (f1 >= 65536) {
			return 0;
		}

		// For values close to -1 and 1, calculate using the complement.
		if (f1 < -52429) { // -0.8
			return (205887 - sqrt(65536 - multiply(f1, f1)));
		}

		if (f1 > 52429) { // 0.8
			value = sqrt(65536 - multiply(f1, f1));
			if (value <= -65536) {
				return -102943;
			}
			if (value >= 65536) {
				return 102943;
			}
			// If the complement is itself near 1, acos recurses on the complement of that value.
			if (value > 52429) {
				return acos(sqrt(65536 - multiply(value, value)));
			}
			if (value < -52429) {
				return -acos(sqrt(65536 - multiply(value, value)));
			}
			// x + x^3/6 + 3x^5/40 + 5x^7/112
			squared = multiply(value, value);
			power = multiply(value, squared);
			sum = value + multiply(10923, power);
			power = multiply(power, squared);
			return sum + multiply(4915, power) + multiply(2926, multiply(power, squared));
		}

		// pi/2 - x - x^3/6 - 3x^5/40 - 5x^7/112
		squared = multiply(f1, f1);
		sum = 102943 - f1;
		power = multiply(f1, squared);
		// Coefficients are computed at run time; divide(65536, 393216) = 10922, about 1/6.
		sum = sum - multiply(divide(65536, 393216), power);
		power = multiply(power, squared);
		sum = sum - multiply(divide(196608, 2621440), power);
		power = multiply(power, squared);
		return sum - multiply(divide(327680, 7340032), power);
	}

	public static final int cos(int f1) {
		// 102944 is pi/2 in 16.16, so cos(x) is evaluated as sin(x + pi/2).
		return sin(f1 + 102944);
	}

	public static final int atan2(int y, int x) {
		int a = 0;
		if (y == 0) {
			if (x < 0) {
				return 205887;
			}
			else {
				return 0;
			}
		}
		if (x == 0) {
			if (y < 0) {
				return -102943;
			}
			else {
				return 102943;
			}
		}
		// Length of the vector
		a = sqrt((int) (((long) y * y) + ((long) x * x) >> 16));

		// Calculate principle angle from value
		a = acos(a > 0 ? divide((x < 0 ? -x : x), a) : (x < 0 ? -x : x));

		// Adjust for quadrant
		if (y < 0 && x < 0) {
			a = a - 205887;
		}
		else if (y < 0 && x > 0) {
			a = -a;
		}
		else if (y > 0 && x < 0) {
			a = 205887 - a;
		}
		return a;
	}

	public static final int sqrt(int f1) {
		int i = 0;
		int high = 0;
		int low = 0;
		int root = 0;
		int count = 0;
		if (f1 < 0) {
			return 0;
		}
		if (f1 < smallRoots.length) {
			return smallRoots[f1];
		}

		// Adjust input for range
		i = f1;
		// Inputs are scaled by 16 or 1/16 into the search range; since sqrt(16x) = 4*sqrt(x), the
		// root is shifted by 2 at the end.
		if (f1 < 16384) {
			i <<= 4;
		}
		else if (f1 > 536870912) {
			i >>= 4;
		}

		// Binary search method
		if (i > 65000 && i < 66000) {
			// Near 1.0, the midpoint of i and 1.0 approximates the root without searching.
			root = (i + 65536) >> 1;
		}
		else {
			high = (i >> 3) + (2 << 16);
			if (high > (128 << 16)) {
				high = 128 << 16;
			}
			low = 16384;
			root = (high + low) >> 1;

			count = 0;
			while (count < 11) {
				if ((multiply(root, root)) > i) {
					high = root;
				}
				else {
					low = root;
				}
				root = (high + low) >> 1;
				count++;
			}
		}
		if (f1 < 16384) {
			root >>= 2;
		}
		else if (f1 > 536870912) {
			root <<= 2;
		}
		return root;
	}

	public static int ratio(int min, int max, int value) {
		// If min equals max, each value returns before the divide, so the divisor is never zero;
		// ratio(0, 10, 5) gives 32768.
		if (value < min) {
			return 0;
		}
		if (value >= max) {
			return 65536;
		}
		return divide(value - min, max - min);
	}
}
