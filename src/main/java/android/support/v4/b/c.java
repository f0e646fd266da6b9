package android.support.v4.b;

/**
 * Array helpers for the sparse map l: shared empty arrays, the array size to allocate, and a
 * binary search over the used part of a sorted key array.
 */
class c
{
  static final int[] a = new int[0];
  static final Object[] c = new Object[0];

  /**
   * Sizes are picked so that an int array of that length, with the array header, fills a
   * power-of-two number of bytes: 1..4 gives 4, 5..12 gives 12, 13..28 gives 28.
   */
  public static int a(int paramInt)
  {
    int bytes = paramInt * 4;
    for (int i = 4; i < 32; i++)
    {
      if (bytes <= (1 << i) - 12)
        return ((1 << i) - 12) / 4;
    }
    return paramInt;
  }

  /**
   * Searches the first paramInt1 keys. Returns the index of paramInt2, or the complement of the
   * position where it would be inserted when it is absent.
   */
  static int a(int[] paramArrayOfInt, int paramInt1, int paramInt2)
  {
    int lo = 0;
    int hi = paramInt1 - 1;
    while (lo <= hi)
    {
      int mid = (lo + hi) >>> 1;
      int value = paramArrayOfInt[mid];
      if (value < paramInt2)
        lo = mid + 1;
      else if (value > paramInt2)
        hi = mid - 1;
      else
        return mid;
    }
    return ~lo;
  }
}
