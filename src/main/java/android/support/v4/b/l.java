/*
 * Maps int keys to objects using two parallel arrays kept sorted by key, with lookups done by
 * binary search over the first size slots. Removing a key only marks its slot with DELETED and
 * sets garbage. The index-based reads (f, d, b(), e) compact first through gc, so the indexes they
 * take or return count live entries only. Inserting reuses a marked slot when the new key lands on
 * it; otherwise it shifts the tail right and grows the arrays when they are full.
 */
package android.support.v4.b;

public class l<E>
  implements Cloneable
{
  /**
   * Sentinel compared by identity, not null, so a stored null value stays distinct from a removed
   * entry.
   */
  private static final Object DELETED = new Object();
  /**
   * True while at least one slot below size holds DELETED; size then still counts those marked
   * slots.
   */
  private boolean garbage = false;
  private int[] keys;
  private int size;
  private Object[] values;

  public l()
  {
    this(10);
  }

  /**
   * A nonzero capacity goes through idealIntArraySize, so the arrays may be larger than asked.
   */
  public l(int initialCapacity)
  {
    if (initialCapacity == 0)
    {
      this.keys = ContainerHelpers.EMPTY_INTS;
      this.values = ContainerHelpers.EMPTY_OBJECTS;
      this.size = 0;
      return;
    }
    int i = ContainerHelpers.idealIntArraySize(initialCapacity);
    this.keys = new int[i];
    this.values = new Object[i];
    this.size = 0;
  }

  /**
   * Slides live entries left in order and nulls the freed slots, so removed values are not held.
   * Example: keys [2,5,9] with 5 marked become [2,9] and size goes from 3 to 2.
   */
  private void gc()
  {
    int i = this.size;
    int k = 0;
    int[] keys = this.keys;
    Object[] values = this.values;
    for (int m = 0; ; m++)
    {
      Object value;
      if (m >= i)
      {
        this.garbage = false;
        this.size = k;
        return;
      }
      value = values[m];
      if (value != DELETED)
      {
        if (m != k)
        {
          keys[k] = keys[m];
          values[k] = value;
          values[m] = null;
        }
        k++;
      }
    }
  }

  /**
   * Both arrays are cloned, so inserts and removals on the copy leave this map alone, but the
   * stored values are shared. If clone threw, copy would still be null and null is returned.
   */
  public l<E> a()
  {
    l copy = null;
    try
    {
      copy = (l)super.clone();
      copy.keys = this.keys.clone();
      copy.values = this.values.clone();
      return copy;
    }
    catch(CloneNotSupportedException e)
    {
    }
    return copy;
  }

  /**
   * Nulls the values so they are no longer referenced. Keys are left as they are because size
   * bounds every read.
   */
  public void c()
  {
    int i = this.size;
    Object[] values = this.values;
    for (int j = 0; j < i; j++)
    {
      values[j] = null;
    }
    this.size = 0;
    this.garbage = false;
  }

  @Override
  public Object clone()
  {
    return a();
  }

  /**
   * Does nothing for an absent or already marked key. The arrays keep their layout until gc runs.
   */
  public void b(int key)
  {
    int i = ContainerHelpers.binarySearch(this.keys, this.size, key);
    if ((i >= 0) && (this.values[i] != DELETED))
    {
      this.values[i] = DELETED;
      this.garbage = true;
    }
  }

  public E a(int key)
  {
    return a(key, null);
  }

  /**
   * Does not compact; a marked slot counts as absent, so the default is returned.
   */
  public E a(int key, E valueIfKeyNotFound)
  {
    int i = ContainerHelpers.binarySearch(this.keys, this.size, key);
    if ((i >= 0) && (this.values[i] != DELETED))
      valueIfKeyNotFound = (E)this.values[i];
    return valueIfKeyNotFound;
  }

  /**
   * Returns the live index of key, or a negative value when it is absent.
   */
  public int f(int key)
  {
    if (this.garbage)
      gc();
    return ContainerHelpers.binarySearch(this.keys, this.size, key);
  }

  /**
   * Expects 0 <= index < b(); gc has already run, so the index counts live entries.
   */
  public int d(int index)
  {
    if (this.garbage)
      gc();
    return this.keys[index];
  }

  /**
   * Replaces the value of an existing key, including a marked one, or else inserts. Example: keys
   * [2,5,9] plus key 7 gives slot 2; 9 shifts right, giving [2,5,7,9] and size 4.
   */
  public void b(int key, E value)
  {
    int i = ContainerHelpers.binarySearch(this.keys, this.size, key);
    if (i >= 0)
    {
      this.values[i] = value;
      return;
    }
    // Flipping the bits of the negative search result gives the slot where key belongs.
    int j = i ^ 0xFFFFFFFF;
    // Example: keys [2,5,9] with 5 marked and key 4 gives slot 1; the slot is reused, giving
    // [2,4,9] with no shift, and order still holds.
    if ((j < this.size) && (this.values[j] == DELETED))
    {
      this.keys[j] = key;
      this.values[j] = value;
      return;
    }
    // Compacting only when full may free room and avoid growing.
    if ((this.garbage) && (this.size >= this.keys.length))
    {
      gc();
      // compacting moved the entries, so search again
      j = ContainerHelpers.binarySearch(this.keys, this.size, key) ^ 0xFFFFFFFF;
    }
    if (this.size >= this.keys.length)
    {
      int n = ContainerHelpers.idealIntArraySize(1 + this.size);
      int[] newKeys = new int[n];
      Object[] newValues = new Object[n];
      System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
      System.arraycopy(this.values, 0, newValues, 0, this.values.length);
      this.keys = newKeys;
      this.values = newValues;
    }
    // Opens slot j by moving entries j to size-1 one place right.
    if (this.size - j != 0)
    {
      System.arraycopy(this.keys, j, this.keys, j + 1, this.size - j);
      System.arraycopy(this.values, j, this.values, j + 1, this.size - j);
    }
    this.keys[j] = key;
    this.values[j] = value;
    this.size = (1 + this.size);
  }

  public void c(int key)
  {
    b(key);
  }

  public int b()
  {
    if (this.garbage)
      gc();
    return this.size;
  }

  /**
   * b() compacts before the loop, so size, d(i) and e(i) see live entries only. A value that is
   * this map prints as "(this Map)" to avoid endless recursion.
   */
  public String toString()
  {
      String result = null;
      if (b() <= 0) {
          result = "{}";
      } else {
          StringBuilder buffer = new StringBuilder(28 * this.size);
          buffer.append('{');

          for (int i = 0; ; i++) {
              if (i >= this.size) {
                  buffer.append('}');
                  result = buffer.toString();
                  break;
              }
              if (i > 0) {
                  buffer.append(", ");
              }
              buffer.append(d(i));
              buffer.append('=');
              Object value = e(i);
              if (value != this) {
                  buffer.append(value);
              } else {
                  buffer.append("(this Map)");
              }
          }
      }

      return result;
  }

  /**
   * Same index rule as d.
   */
  public E e(int index)
  {
    if (this.garbage)
      gc();
    return (E)this.values[index];
    }
}
