/*
 * Groups values for layout with a kind, alignment flags and cached size fields. getMaxWidth and
 * getMaxHeight scan the values for the largest Item or Message size, and getPlacement reduces the
 * flags to a placement code.
 */
package unnamed;

/**
 * A group of values (items or messages) with its kind and flags.
 */
final class ItemLayout
{
  
  /** the grouped values */
  Object[] values;
  final byte kind;
  final byte flags;
  int cachedHeight;
  int cachedWidth;
  SubMenu layout;
  
  
  ItemLayout( Object[] texts, byte type, byte alignFlags, int width)
  {
    this.values = texts;
    this.kind = type;
    this.flags = alignFlags;
    this.cachedWidth = width;
  }
  
  
  /**
   * Returns the largest width among the values.
   *
   * @return the largest child's width
   */
  final int getMaxWidth()
  {
    int max = 0;
    for( int i = 0; i < this.values.length; i++ )
      {
        Object text = this.values[i];
        int w = 0;
        // Values that are neither Item nor Message count as 0, so an empty group, or one holding
        // only other types, measures 0.
        if ( text instanceof Item ) {
          w = ((Item) text).getMaxWidth();
        } else if ( text instanceof Message ) {
          w = ((Message) text).getMaxWidth();
        }
        if( w > max ) {
          max = w;
        }
      }
    return max;
  }
  
  
  final int getMaxHeight()
  {
    int max = 0;
    for( int i = 0; i < this.values.length; i++ )
      {
        Object value = this.values[i];
        int h = 0;
        if ( value instanceof Item ) {
          h = ((Item) value).getMaxHeight();
        } else if ( value instanceof Message ) {
          h = ((Message) value).getMaxHeight();
        }
        if( h > max ) {
          max = h;
        }
      }
    return max;
  }

  public final int getPlacement()
  {
    // Bit 4 wins over bit 8: flags 12 give 2, flags 8 give 3, and neither bit gives 1.
    if( ( this.flags & 4 ) > 0 ) {
      return 2;
    } else if( ( this.flags & 8 ) > 0 ) {
      return 3;
    } else {
      return 1;
    }
  }


}
