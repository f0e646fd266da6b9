package android.support.v4.b;

/**
 * Array helpers for the sparse map l: shared empty arrays, the array size to allocate, and a
 * binary search over the used part of a sorted key array.
 */
class ContainerHelpers
{
  static final int[] EMPTY_INTS = new int[0];
  static final Object[] EMPTY_OBJECTS = new Object[0];

  /**
   * Sizes are picked so that an int array of that length, with a 12-byte header, fills a
   * power-of-two number of bytes: 1 gives 1, 2..5 give 5, 6..13 give 13.
   */
  public static int idealIntArraySize(int need)
  {
    int bytes = need * 4;
    for (int i = 4; i < 32; i++)
    {
      if (bytes <= (1 << i) - 12)
        return ((1 << i) - 12) / 4;
    }
    return need;
  }

  /**
   * Searches the first size keys. Returns the index of value, or the complement of the position
   * where it would be inserted when it is absent.
   */
  static int binarySearch(int[] array, int size, int value)
  {
    int lo = 0;
    int hi = size - 1;
    while (lo <= hi)
    {
      int mid = (lo + hi) >>> 1;
      int midValue = array[mid];
      if (midValue < value)
        lo = mid + 1;
      else if (midValue > value)
        hi = mid - 1;
      else
        return mid;
    }
    return ~lo;
  }
}
