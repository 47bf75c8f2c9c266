/**
 * Fixed-point arithmetic with 12 fractional bits.
 */
public abstract class FixedMath
{
    /**
     * Values are ints scaled by 4096 (ONE); FRAC_MASK selects the fractional bits, and PI is about
     * 3.1416 in this scale.
     */
    private static int FRAC_BITS = 12;
    private static int ONE = 1 << FRAC_BITS;
    private static int FRAC_MASK = ONE - 1;
    private static int ZERO = 0;
    private static int PI = 12868;
    private static int[] COEFFICIENTS = new int[] { ONE, 11134, 30266, 82270, 223636 };
    
    /**
     * Rounds half away from zero to a plain int; divide takes its whole-divisor path, so half is
     * 20480 / 10 = 2048. Then 1.5 (6144) gives 8192 / 4096 = 2, and -1.5 gives -8192 / 4096 = -2,
     * since int division truncates toward zero.
     */
    public static int round(final int n) {
        int half = divide(5 << FixedMath.FRAC_BITS, 10 << FixedMath.FRAC_BITS);
        if (n < ZERO) {
            half = -half;
        }
        return (n + half) / ONE;
    }
    
    public static int toFixed(final int n) {
        return n << FixedMath.FRAC_BITS;
    }
    
    private static int max(final int a, final int b) {
        return (a >= b) ? a : b;
    }
    
    /**
     * When either operand has no fractional bits, one int multiply gives the product. Otherwise
     * the method works on magnitudes: it splits each into whole and fractional parts and sums the
     * four partial products.
     */
    private static int multiply(int a, int b) {
        final int fracBits = FixedMath.FRAC_BITS;
        int mask = FixedMath.FRAC_MASK;
        if ((a & mask) == ZERO) {
            return (a >> fracBits) * b;
        }
        if ((b & mask) == ZERO) {
            return a * (b >> fracBits);
        }
        final boolean negative = (a < ZERO && b > ZERO) || (a > ZERO && b < ZERO);
        if (a < ZERO) {
            a = -a;
        }
        if (b < FixedMath.ZERO) {
            b = -b;
        }
        // reduce precision until the partial products cannot overflow
        int i = fracBits;
        // Each step drops one bit of both operands, of the mask and of precision i, until both are
        // below 2^(31 - i); the final shift by 12 - i restores the scale.
        for (; max(a, b) >= 1 << 31 - i; --i, a >>= 1, b >>= 1, mask >>= 1) {}
        final int wholeProduct = (a >> i) * (b >> i) << i;
        final int fracProduct = (a & mask) * (b & mask) >> i;
        final int wholeByFrac = (a & ~mask) * (b & mask) >> i;
        final int fracByWhole = (a & mask) * (b & ~mask) >> i;
        final int product = wholeProduct + (fracProduct + wholeByFrac) + fracByWhole << FixedMath.FRAC_BITS - i;
        // A negative magnitude here means the sum overflowed int.
        if (product < FixedMath.ZERO) {
            throw new ArithmeticException("Overflow");
        }
        return negative ? (-product) : product;
    }
    
    /**
     * A divisor of exactly ONE returns the dividend, and a whole divisor uses plain int division.
     * In the general case, 3.0 (12288) / 1.5 (6144) gives (12288 << 12) / 6144 = 8192, which is
     * 2.0.
     */
    private static int divide(int dividend, int divisor) {
        int fracBits = FixedMath.FRAC_BITS;
        if (divisor == FixedMath.ONE) {
            return dividend;
        }
        if ((divisor & FixedMath.FRAC_MASK) == FixedMath.ZERO) {
            return dividend / (divisor >> fracBits);
        }
        final boolean negative = (dividend < FixedMath.ZERO && divisor > FixedMath.ZERO) || (dividend > FixedMath.ZERO && divisor < FixedMath.ZERO);
        if (dividend < FixedMath.ZERO) {
            dividend = -dividend;
        }
        if (divisor < FixedMath.ZERO) {
            divisor = -divisor;
        }
        int precision = fracBits;
        // Shifts both operands right until dividend << precision fits an int, trading low quotient
        // bits for range.
        while (max(dividend, divisor) >= 1 << 31 - precision) {
            dividend >>= 1;
            divisor >>= 1;
            --precision;
        }
        final int quotient = (dividend << precision) / divisor << FixedMath.FRAC_BITS - precision;
        return negative ? (-quotient) : quotient;
    }
    
    private static int abs(final int n) {
        return (n < FixedMath.ZERO) ? (-n) : n;
    }
    
    /**
     * Sixteen Newton steps of root = (root + n / root) / 2, starting from (n + ONE) >> 1; negative
     * input throws.
     */
    private static int sqrt(final int n) {
        final int iterations = 16;
        int i = 0;
        if (n < FixedMath.ZERO) {
            throw new ArithmeticException("Bad Input");
        }
        if (n == FixedMath.ZERO) {
            return FixedMath.ZERO;
        }
        int root = n + FixedMath.ONE >> 1;
        while (i < iterations) {
            root = root + divide(n, root) >> 1;
            ++i;
        }
        if (root < FixedMath.ZERO) {
            throw new ArithmeticException("Overflow");
        }
        return root;
    }
    
    private static int atanCore(final int tangent) {
        // Turns the tangent into a sine, s = t / sqrt(1 + t^2), so the polynomial below only sees
        // |s| in [0, ONE].
        final int sine = divide(tangent, sqrt(FixedMath.ONE + multiply(tangent, tangent)));
        if (abs(sine) > FixedMath.ONE) {
            throw new ArithmeticException("Bad Input");
        }
        final boolean negative = sine < FixedMath.ZERO;
        final int absSine = negative ? (-sine) : sine;
        // The result is PI/2 - sqrt(1 - |s|) * poly(|s|), negated for negative s. For t = 0,
        // sqrt(ONE) is 4096, poly is 6434 and PI/2 is 6434, giving 0.
        final int poly = multiply(multiply(multiply(multiply(35, absSine) - 146, absSine) + 347, absSine) - 877, absSine) + 6434;
        return negative ? (-(FixedMath.PI / 2 - multiply(sqrt(FixedMath.ONE - absSine), poly))) : (FixedMath.PI / 2 - multiply(sqrt(FixedMath.ONE - absSine), poly));
    }
    
    /**
     * Two-argument arctangent in fixed radians. When x > 0 it uses atanCore(y / x). When x < 0 it
     * adds PI or -PI by the sign of y to reach the left half-plane. When x is 0 it returns PI/2 or
     * -PI/2, and (0, 0) throws.
     */
    public static int atan(final int y, final int x) {
        int angle = FixedMath.ZERO;
        if (x > FixedMath.ZERO) {
            angle = atanCore(divide(y, x));
        }
        else if (x < FixedMath.ZERO) {
            angle = ((y >= FixedMath.ZERO) ? FixedMath.PI : (-FixedMath.PI)) + atanCore(divide(y, x));
        }
        else {
            if (x != FixedMath.ZERO || y != FixedMath.ZERO) {
                angle = ((y >= FixedMath.ZERO) ? FixedMath.PI : (-FixedMath.PI)) / 2;
                return angle;
            }
            throw new ArithmeticException("Bad Input");
        }
        return angle;
    }
    
    public static int toDegrees(final int n) {
        // 58675 is roughly 180 / PI with 10 fractional bits
        return multiply(n, 58675 << FixedMath.FRAC_BITS) >> 10;
    }
}
