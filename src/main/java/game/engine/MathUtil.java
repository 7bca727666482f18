package game.engine;

/**
 * Utility class for common math operations, transformations, and lookups.
 */
public class MathUtil {
  // Identity matrix (4x4)
  private static final float[] IDENTITY_MATRIX = {
      1f, 0f, 0f, 0f,
      0f, 1f, 0f, 0f,
      0f, 0f, 1f, 0f,
      0f, 0f, 0f, 1f
  };

  // Lookup tables for sine (degrees and precise)
  private static float[] degreeSin = new float[360];
  private static float[] sinTable = new float[3600];

  // Temporary arrays for matrix operations
  private static float[] tempMatrix3 = new float[9];
  /**
   * Picks rows and columns 0, 1 and 3 of a column-major 4x4, which keeps the 2D part and its
   * translation.
   */
  private static final int[] indexMap3 = { 0, 4, 12, 1, 5, 13, 3, 7, 15 };
  private static float[] tmpMatrixA = new float[16];
  private static float[] tmpMatrixB = new float[16];
  public static float normX =0;
  public static float normY =0;
  public static float normZ =0;
  /** Set the matrix to a scale transformation. */
  public static void setScale(float[] mat, int ofs, float sx, float sy) {
    for (int i = 0; i < 16; i++) mat[ofs + i] = IDENTITY_MATRIX[i];
    mat[ofs + 0] = sx;
    mat[ofs + 5] = sy;
  }

  /** Set the matrix to identity. */
  public static void setIdentity(float[] mat, int ofs) {
    for (int i = 0; i < 16; i++) mat[ofs + i] = IDENTITY_MATRIX[i];
  }

  /** Get the next power of two for a number. */
  public static int nextPowerOfTwo(float n) {
    // 1.442695 is 1/ln 2, so this computes ceil(log2 n); for example, n = 100 gives 7, and 1 << 7
    // = 128. An exact power such as 64 may round up to 128 because of float error.
    return 1 << (int) Math.ceil(Math.log(n) * 1.442695);
  }
  /** Lookup sine for a given integer (3600 precision). */
  public static float sinLookup(int i) {
    // Java's % keeps the sign of the dividend, so a negative input is shifted back into 0..3599;
    // for example, -1 maps to 3599. The table is only filled after initTables runs.
    int mod = i % 3600;
    if (mod < 0) mod += 3600;
    return sinTable[mod];
  }

  /** Round a float using standard rounding rules. */
  public static float round(float v) {
    return (float) Math.floor(v + 0.5f);
  }

  /** Get the 2D length (hypotenuse) of a vector. */
  public static float length2D(float x, float y) {
    return sqrt(x * x + y * y);
  }

  /** Calculate sine of an angle in radians. */
  public static float sin(float r) {
    return (float) Math.sin(r);
  }

  /** Square root. */
  public static float sqrt(float a) {
    return (float) Math.sqrt(a);
  }

  /** Calculate cosine of an angle in radians. */
  public static float cos(float r) {
    return (float) Math.cos(r);
  }

  /** Get a random int between 0 and limit-1. */
  public static int randomInt(int limit) {
    // Math.random stays below 1, so the product is already below limit; limit 0 throws
    // ArithmeticException on the modulo.
    return (int) (Math.random() * limit) % limit;
  }

  /** Floor a float. */
  public static float floor(float f) {
    return (float) Math.floor(f);
  }

  /** Raise a number to a power. */
  public static float pow(float a, float b) {
    return (float) Math.pow(a, b);
  }

  /** Normalize a 2D vector. Returns original length. */
  public static float normalize2D(float x, float y) {
    float l = sqrt(x * x + y * y);
    if (l == 0) {
      normY = normX = 0;
    } else {
      normX = x / l;
      normY = y / l;
    }
    return l;
  }

  /** Return a random float in [0,1). */
  public static float random() {
    return (float) Math.random();
  }

  /** Normalize a 3D vector. Returns original length. */
  public static float normalize3D(float x, float y, float z) {
    float l = sqrt(x * x + y * y + z * z);
    if (l == 0) {
      normY = normX = normZ = 0;
    } else {
      normX = x / l;
      normY = y / l;
      normZ = z / l;
    }
    return l;
  }

  /**
   * Set matrix to simple 2D transformation.
   * @param mat Matrix array.
   * @param ofs Offset into array.
   * @param ox Origin X.
   * @param oy Origin Y.
   * @param sx Scale X.
   * @param sy Scale Y.
   * @param r Angle (degrees).
   * @param tx Translate X.
   * @param ty Translate Y.
   */
  public static void setTransform2D(float[] mat, int ofs, float ox, float oy, float sx, float sy, float r, float tx, float ty) {
    // Elements 0 and 1 are written below, so the copy starts at 2; the other 14 entries keep their
    // identity values.
    for (int i = 2; i < 16; i++) mat[ofs + i] = IDENTITY_MATRIX[i];
    float rad = r * 0.017453292f;
    float c = cos(rad);
    float s = sin(rad);
    mat[ofs + 0] = c * sx; mat[ofs + 1] = s * sx; mat[ofs + 4] = -s * sy; mat[ofs + 5] = c * sy;
    // The translation is the transformed origin plus the offset, so the point (ox, oy) maps to
    // M*(ox, oy) + (tx, ty).
    mat[ofs + 12] = mat[ofs + 0] * ox + mat[ofs + 4] * oy + tx;
    mat[ofs + 13] = mat[ofs + 1] * ox + mat[ofs + 5] * oy + ty;
  }

  /** Get the length of a 3D vector. */
  public static float length3D(float x, float y, float z) {
    return sqrt(x * x + y * y + z * z);
  }

  /**
   * Set matrix to a 2D transformation with a second pair of scale factors.
   * @param mat Matrix array.
   * @param ofs Offset.
   * @param ox Origin X.
   * @param oy Origin Y.
   * @param sx Scale X.
   * @param sy Scale Y.
   * @param sx2 Second scale X.
   * @param sy2 Second scale Y.
   * @param r Angle (degrees).
   * @param tx Translate X.
   * @param ty Translate Y.
   */
  public static void setTransformSkew2D(float[] mat, int ofs, float ox, float oy, float sx, float sy, float sx2, float sy2, float r, float tx, float ty) {
    for (int i = 2; i < 16; i++) mat[ofs + i] = IDENTITY_MATRIX[i];
    float rad = r * 0.017453292f;
    float c = cos(rad);
    float s = sin(rad);
    mat[ofs + 0] = sx2 * sx * c; mat[ofs + 1] = sx * sy2 * s; mat[ofs + 4] = -sx2 * sy * s; mat[ofs + 5] = sy2 * sy * c;
    mat[ofs + 12] = mat[ofs + 0] * ox + mat[ofs + 4] * oy + tx;
    mat[ofs + 13] = mat[ofs + 1] * ox + mat[ofs + 5] * oy + ty;
  }

  /** Get a 3x3 matrix from a 4x4. */
  public static float[] getMatrix3x3(float[] mat, int ofs) {
    for (int i = 0; i < 9; i++) {
      tempMatrix3[i] = mat[indexMap3[i] + ofs];
    }
    // This returns a shared static array, so each call overwrites the previous result, and callers
    // must copy it if they need to keep it.
    return tempMatrix3;
  }

  /** Multiply two 4x4 matrices. */
  public static void multiplyMatrix4(float[] out, int ofs1, float[] b, int ofs2, float[] a, int ofs3) {
    // Both inputs are copied first so out may be the same array as a or b; the static scratch
    // buffers also make this method unsafe to call from several threads at once.
    for (int i = 0; i < 16; i++) {
      tmpMatrixA[i] = a[ofs3 + i];
      tmpMatrixB[i] = b[ofs2 + i];
    }
    out[ofs1 + 0] = tmpMatrixA[0] * tmpMatrixB[0] + tmpMatrixA[1] * tmpMatrixB[4] + tmpMatrixA[2] * tmpMatrixB[8] + tmpMatrixA[3] * tmpMatrixB[12];
    out[ofs1 + 1] = tmpMatrixA[0] * tmpMatrixB[1] + tmpMatrixA[1] * tmpMatrixB[5] + tmpMatrixA[2] * tmpMatrixB[9] + tmpMatrixA[3] * tmpMatrixB[13];
    out[ofs1 + 2] = tmpMatrixA[0] * tmpMatrixB[2] + tmpMatrixA[1] * tmpMatrixB[6] + tmpMatrixA[2] * tmpMatrixB[10] + tmpMatrixA[3] * tmpMatrixB[14];
    out[ofs1 + 3] = tmpMatrixA[0] * tmpMatrixB[3] + tmpMatrixA[1] * tmpMatrixB[7] + tmpMatrixA[2] * tmpMatrixB[11] + tmpMatrixA[3] * tmpMatrixB[15];
    out[ofs1 + 4] = tmpMatrixA[4] * tmpMatrixB[0] + tmpMatrixA[5] * tmpMatrixB[4] + tmpMatrixA[6] * tmpMatrixB[8] + tmpMatrixA[7] * tmpMatrixB[12];
    out[ofs1 + 5] = tmpMatrixA[4] * tmpMatrixB[1] + tmpMatrixA[5] * tmpMatrixB[5] + tmpMatrixA[6] * tmpMatrixB[9] + tmpMatrixA[7] * tmpMatrixB[13];
    out[ofs1 + 6] = tmpMatrixA[4] * tmpMatrixB[2] + tmpMatrixA[5] * tmpMatrixB[6] + tmpMatrixA[6] * tmpMatrixB[10] + tmpMatrixA[7] * tmpMatrixB[14];
    out[ofs1 + 7] = tmpMatrixA[4] * tmpMatrixB[3] + tmpMatrixA[5] * tmpMatrixB[7] + tmpMatrixA[6] * tmpMatrixB[11] + tmpMatrixA[7] * tmpMatrixB[15];
    out[ofs1 + 8] = tmpMatrixA[8] * tmpMatrixB[0] + tmpMatrixA[9] * tmpMatrixB[4] + tmpMatrixA[10] * tmpMatrixB[8] + tmpMatrixA[11] * tmpMatrixB[12];
    out[ofs1 + 9] = tmpMatrixA[8] * tmpMatrixB[1] + tmpMatrixA[9] * tmpMatrixB[5] + tmpMatrixA[10] * tmpMatrixB[9] + tmpMatrixA[11] * tmpMatrixB[13];
    out[ofs1 + 10] = tmpMatrixA[8] * tmpMatrixB[2] + tmpMatrixA[9] * tmpMatrixB[6] + tmpMatrixA[10] * tmpMatrixB[10] + tmpMatrixA[11] * tmpMatrixB[14];
    out[ofs1 + 11] = tmpMatrixA[8] * tmpMatrixB[3] + tmpMatrixA[9] * tmpMatrixB[7] + tmpMatrixA[10] * tmpMatrixB[11] + tmpMatrixA[11] * tmpMatrixB[15];
    out[ofs1 + 12] = tmpMatrixA[12] * tmpMatrixB[0] + tmpMatrixA[13] * tmpMatrixB[4] + tmpMatrixA[14] * tmpMatrixB[8] + tmpMatrixA[15] * tmpMatrixB[12];
    out[ofs1 + 13] = tmpMatrixA[12] * tmpMatrixB[1] + tmpMatrixA[13] * tmpMatrixB[5] + tmpMatrixA[14] * tmpMatrixB[9] + tmpMatrixA[15] * tmpMatrixB[13];
    out[ofs1 + 14] = tmpMatrixA[12] * tmpMatrixB[2] + tmpMatrixA[13] * tmpMatrixB[6] + tmpMatrixA[14] * tmpMatrixB[10] + tmpMatrixA[15] * tmpMatrixB[14];
    out[ofs1 + 15] = tmpMatrixA[12] * tmpMatrixB[3] + tmpMatrixA[13] * tmpMatrixB[7] + tmpMatrixA[14] * tmpMatrixB[11] + tmpMatrixA[15] * tmpMatrixB[15];
  }

  /** Precompute lookup tables for sine functions. */
  public static void initTables() {
    for (int i = 0; i < 360; i++) degreeSin[i] = sin(i / 360.0f * 6.2831855f);
    for (int i = 0; i < 3600; i++) sinTable[i] = sin(i / 3600.0f * 6.2831855f);
  }

  /** Distance in 2D between two points. */
  public static float distance2D(float x1, float y1, float x2, float y2) {
    float dx = x2 - x1;
    float dy = y2 - y1;
    return (float) Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Distance from a point to a line segment.
   * @param pointX Point X.
   * @param pointY Point Y.
   * @param endX1 Segment start X.
   * @param endY1 Segment start Y.
   * @param endX2 Segment end X.
   * @param endY2 Segment end Y.
   * @param flag If the point projects outside the segment: when true, the distance to the nearer end is returned, otherwise -1.
   */
  public static float distanceToSegment(float pointX, float pointY, float endX1, float endY1, float endX2, float endY2, boolean flag) {
    float dx1 = pointX - endX1;
    float dy1 = pointY - endY1;
    float dx2 = endX2 - pointX;
    float dy2 = endY2 - pointY;
    float lx = endX2 - endX1;
    float ly = endY2 - endY1;
    float dot = lx * dx1 + ly * dy1;
    float d1 = sqrt(dx1 * dx1 + dy1 * dy1);
    float d2 = lx * dx2 + ly * dy2;
    // Both dot products are positive only when the point's projection falls strictly inside the
    // segment.
    if (d2 > 0 && dot > 0) {
      float len = sqrt(lx * lx + ly * ly);
      // This ratio is the cosine of the angle at endpoint 1, so the perpendicular distance is d1 *
      // sin, which equals d1 * sqrt(1 - cos^2).
      float ratio = dot / (d1 * len);
      return sqrt(1 - ratio * ratio) * d1;
    }
    if (!flag) return -1.0f;
    return Math.min(d1, (float) Math.sqrt(dx2 * dx2 + dy2 * dy2));
  }

  /** Angle of a 2D vector in degrees. */
  public static float angle2D(float x, float y) {
    float len = sqrt(x * x + y * y);
    if (len <= 0) return 0;
    // acos gives 0 to 180 degrees, so a negative y is mirrored to get a 180 to 360 degree result.
    float angle = (float) Math.acos(x / len) * 57.295776f;
    if (y < 0) angle = 360f - angle;
    return angle;
  }
  public static float abs(float f) {
    return (f < 0) ? -f : f;
  }

  public static float clamp(float val, float min, float max) {
    return (val < min) ? min : (val > max) ? max : val;
  }

  public static int absInt(int i) {
    return (i < 0) ? -i : i;
  }


  public static int maxInt(int a, int b) {
    return (a > b) ? a : b;
  }

  public static int clampInt(int val, int min, int max) {
    return (val < min) ? min : (val > max) ? max : val;
  }


  public static float dot2D(float x1, float y1, float x2, float y2) {
    return x1 * x2 + y1 * y2;
  }


  public static int quadrant(float x, float y) {
    // The diagonals y = x and y = -x split the plane into four regions, numbered 0 to 3.
    if (x > y) {
      return (x < -y) ? 3 : 0;
    } else {
      return (y < -x) ? 2 : 1;
    }
  }

  public static int minInt(int a, int b) {
    return (a < b) ? a : b;
  }

  public static boolean isSingleBit(int bits) {
    // Only bits 0 through 12 are counted, so any higher bits are ignored.
    return ((bits >> 0) & 1) + ((bits >> 1) & 1) + ((bits >> 2) & 1) + ((bits >> 3) & 1) +
        ((bits >> 4) & 1) + ((bits >> 5) & 1) + ((bits >> 6) & 1) + ((bits >> 7) & 1) +
        ((bits >> 8) & 1) + ((bits >> 9) & 1) + ((bits >> 10) & 1) + ((bits >> 11) & 1) +
        ((bits >> 12) & 1) == 1;
  }


  public static float max(float a, float b) {
    return (a > b) ? a : b;
  }

  public static float min(float a, float b) {
    return (a < b) ? a : b;
  }

  public static float sign(float a) {
    // Zero counts as positive and returns 1.
    return (a < 0) ? -1 : 1;
  }


}
