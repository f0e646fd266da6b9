package android.support.v4.b;

public class l<E>
  implements Cloneable
{
  /**
   * Marker stored in place of a removed value. It is compared by identity, so no caller value can
   * equal it.
   */
  private static final Object a = new Object();
  /**
   * True while marked slots may exist. Any read by position compacts first, so positions count
   * live entries only.
   */
  private boolean b = false;
  private int[] c_3;
  private int e;
  private Object[] d;

  public l()
  {
    this(10);
  }

  public l(int paramInt)
  {
    if (paramInt == 0)
    {
      this.c_3 = c.a;
      this.d = c.c;
      this.e = 0;
      return;
    }
    int i = c.a(paramInt);
    this.c_3 = new int[i];
    this.d = new Object[i];
    this.e = 0;
  }

  /**
   * Slides live entries left in order and nulls the freed slots, so removed values are not held.
   * Example: keys [2,5,9] with 5 marked become [2,9] and e goes from 3 to 2.
   */
  private void d()
  {
    int i = this.e;
    int k = 0;
    int[] arrayOfInt = this.c_3;
    Object[] arrayOfObject = this.d;
    for (int m = 0; ; m++)
    {
      Object localObject;
      if (m >= i)
      {
        this.b = false;
        this.e = k;
        return;
      }
      localObject = arrayOfObject[m];
      if (localObject != a)
      {
        if (m != k)
        {
          arrayOfInt[k] = arrayOfInt[m];
          arrayOfObject[k] = localObject;
          arrayOfObject[m] = null;
        }
        k++;
      }
    }
  }

  /**
   * The key and value arrays are copied, so the copy and this map can change apart. The stored
   * values themselves are shared.
   */
  public l<E> a()
  {
    l localCopy = null;
    try
    {
      localCopy = (l)super.clone();
      localCopy.c_3 = ((int[])this.c_3.clone());
      localCopy.d = ((Object[])this.d.clone());
      return localCopy;
    }
    catch(CloneNotSupportedException e)
    {
    }
    return localCopy;
  }

  /**
   * Values are nulled so they can be collected. Keys past the new size of 0 are left as they were
   * and are never read.
   */
  public void c()
  {
    int i = this.e;
    Object[] arrayOfObject = this.d;
    for (int j = 0; j < i; j++)
    {
      arrayOfObject[j] = null;
    }
    this.e = 0;
    this.b = false;
  }

  @Override
  public Object clone()
  {
    return a();
  }

  /**
   * Removal only marks the slot and defers shifting to the next compaction. Removing an absent or
   * already marked key changes nothing.
   */
  public void b(int paramInt)
  {
    int i = c.a(this.c_3, this.e, paramInt);
    if ((i >= 0) && (this.d[i] != a))
    {
      this.d[i] = a;
      this.b = true;
    }
  }

  public E a(int paramInt)
  {
    return a(paramInt, null);
  }

  /**
   * A marked slot counts as absent, so the fallback is returned for it.
   */
  public E a(int paramInt, E paramE)
  {
    int i = c.a(this.c_3, this.e, paramInt);
    if ((i >= 0) && (this.d[i] != a))
      paramE = (E)this.d[i];
    return paramE;
  }

  /**
   * Compacts first so the result is a position among live entries. A negative result means the key
   * is absent.
   */
  public int f(int paramInt)
  {
    if (this.b)
      d();
    return c.a(this.c_3, this.e, paramInt);
  }

  /**
   * The position must be in 0..b()-1, counted after compaction.
   */
  public int d(int paramInt)
  {
    if (this.b)
      d();
    return this.c_3[paramInt];
  }

  public void b(int paramInt, E paramE)
  {
    int i = c.a(this.c_3, this.e, paramInt);
    if (i >= 0)
    {
      this.d[i] = paramE;
      return;
    }
    // A negative search result is taken as the complement of the insertion position. Example: -3
    // gives j = 2.
    int j = i ^ 0xFFFFFFFF;
    // A marked slot at the insertion position is reused without shifting, and key order still
    // holds.
    if ((j < this.e) && (this.d[j] == a))
    {
      this.c_3[j] = paramInt;
      this.d[j] = paramE;
      return;
    }
    // Marked slots are reclaimed before growing, but only when the arrays are full.
    if ((this.b) && (this.e >= this.c_3.length))
    {
      d();
      // compacting moved the entries, so search again
      j = c.a(this.c_3, this.e, paramInt) ^ 0xFFFFFFFF;
    }
    if (this.e >= this.c_3.length)
    {
      int n = c.a(1 + this.e);
      int[] arrayOfInt = new int[n];
      Object[] arrayOfObject = new Object[n];
      System.arraycopy(this.c_3, 0, arrayOfInt, 0, this.c_3.length);
      System.arraycopy(this.d, 0, arrayOfObject, 0, this.d.length);
      this.c_3 = arrayOfInt;
      this.d = arrayOfObject;
    }
    // Shifts the tail right by one to open slot j. Nothing is copied when appending at the end.
    if (this.e - j != 0)
    {
      System.arraycopy(this.c_3, j, this.c_3, j + 1, this.e - j);
      System.arraycopy(this.d, j, this.d, j + 1, this.e - j);
    }
    this.c_3[j] = paramInt;
    this.d[j] = paramE;
    this.e = (1 + this.e);
  }

  public void c(int paramInt)
  {
    b(paramInt);
  }

  /**
   * Compacting first keeps marked slots out of the count.
   */
  public int b()
  {
    if (this.b)
      d();
    return this.e;
  }

  /**
   * b() compacts before the loop, so e, d(i) and e(i) see live entries only. A value that is this
   * map prints as "(this Map)" to avoid endless recursion.
   */
  public String toString()
  {
      String localStringBuilder = null;
      if (b() <= 0) {
          localStringBuilder = "{}";
      } else {
          StringBuilder localStringBuilder1 = new StringBuilder(28 * this.e);
          localStringBuilder1.append('{');

          for (int i = 0; ; i++) {
              if (i >= this.e) {
                  localStringBuilder1.append('}');
                  localStringBuilder = localStringBuilder1.toString();
                  break;
              }
              if (i > 0) {
                  localStringBuilder1.append(", ");
              }
              int countt = d(i);
              localStringBuilder1.append(countt);
              localStringBuilder1.append('=');
              Object localObject = e(i);
              if (localObject != this) {
                  localStringBuilder1.append(localObject);
              } else {
                  localStringBuilder1.append("(this Map)");
              }
          }
      }

      return localStringBuilder;
  }

  /**
   * Value at a position counted after compaction, in 0..b()-1.
   */
  public E e(int paramInt)
  {
    if (this.b)
      d();
    return (E)this.d[paramInt];
    }
}
