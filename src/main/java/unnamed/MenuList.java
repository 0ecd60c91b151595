/*
 * A list widget of image items, each with a plain and a selected source rectangle, that paints
 * itself inside its own clip and tracks one selected index. Key codes 5 and 6 move the selection
 * through passThrough, scrolling the parent ScrollPanel so the selected item stays visible. Moving
 * past either end leaves a sentinel index and dismisses the parent. Pointer input goes through
 * handleKey, which hit-tests item rectangles in widget-relative coordinates. The parent, whenever
 * set, is cast to ScrollPanel, so the widget relies on being hosted by one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList extends Widget implements Drawable {
  /**
   * Values 0 to size-1 mark an item. -1 means before the first item, items.size() means past the
   * last, and -2 is set after a pointer dismissal.
   */
  private int selectedIndex = -1;
  private Vector items = new Vector();
  /**
   * A negative value skips the background fill; the default 0 fills with black.
   */
  private int backgroundColor = 0;
  private int textColor = 0;
  private String backgroundImageName = null;

  public MenuList(int width, int height) {
    super(width, height);
  }

  /**
   * The label goes into the spec's name field and is drawn only for the item at the selected
   * index.
   */
  public final void addItem(String in_label, String in_imageName, int srcX, int srcY, int x, int y, int width, int height, String selectedImageName, int selectedSrcX, int selectedSrcY, int selectedX, int selectedY, int selectedWidth, int selectedHeight) {
    ImageSpec im;
    (im = new ImageSpec(in_imageName, srcX, srcY, x, y, width, height, selectedImageName, selectedSrcX, selectedSrcY, selectedX, selectedY, selectedWidth, selectedHeight)).name = in_label;
    this.items.addElement(im);
  }

  public final void setColors(int color, int color2) {
    this.backgroundColor = color;
    this.textColor = color2;
  }

  public final void setBackgroundImage(String in_imageName) {
    this.backgroundImageName = in_imageName;
  }

  /**
   * A nonzero what paints the selected item with its selected rectangle. The caller's clip is
   * saved here and restored at the end, so the clip set below doesn't leak out.
   */
  public final void paint(Graphics g, int viewX, int viewY, byte what) {
    boolean selected = (what != 0);
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(viewX, viewY, this.width, this.height);

    // h and k are the last pixel offsets; the fill adds 1 back to get the full size.
    int h = (this.width-1);
    int k = (this.height-1);
    if (this.backgroundColor >= 0) {
      g.setColor(this.backgroundColor);
      g.fillRect(viewX, viewY, h+1, k+1);
    }

    Image i;
    if (this.backgroundImageName != null) {
      if ((i = resources.get(this.backgroundImageName, (Drawable)null)) != null) {
        // Anchor 20 is TOP|LEFT, so the image's top-left corner sits at the view origin.
        g.drawImage(i, viewX, viewY, 20);
      }
    }

    g.setFont(smallFont);
    int itemCount = this.items.size();
    for (int n = 0; n < itemCount; ++n) {
      ImageSpec item = (ImageSpec)this.items.elementAt(n);
      // The selected item uses the selected fields. All others use the plain ones.
      boolean s = (n == this.selectedIndex && selected);
      int itemX = viewX + (s ? item.selectedX : item.x);
      int itemY = viewY + (s ? item.selectedY : item.y);
      int srcX = s ? item.selectedSrcX : item.srcX;
      int srcY = s ? item.selectedSrcY : item.srcY;
      int itemW = s ? item.selectedWidth : item.width;
      int itemH = s ? item.selectedHeight : item.height;
      Image im;
      if ((im = resources.get(s ? item.selectedImageName : item.imageName, (Drawable)null)) != null) {
        // Clamps the region to the image. For an image 50 wide with srcX 40 and itemW 20, itemW
        // becomes 10. A srcX beyond the width gives a non-positive size, which the check below
        // skips.
        if (itemW+srcX > im.getWidth()) {
          itemW = im.getWidth()-srcX;
        }
        if (itemH+srcY > im.getHeight()) {
          itemH = im.getHeight()-srcY;
        }
        if (itemW > 0 && itemH > 0) {
          Widget.drawRegion(g, im, srcX, srcY, itemW, itemH, 0, itemX, itemY);
        }
      } else {
        // placeholder cross when the image is missing
        g.setColor(s ? 16777215 : 16711680);
        g.drawRect(itemX, itemY, itemW, itemH);
        g.drawLine(itemX, itemY, itemX+itemW, itemY+itemH);
        g.drawLine(itemX, itemY+itemH, itemX+itemW, itemY);
      }
      // Uses the raw index rather than s, so the label shows even when what is 0. Anchor 17 is
      // TOP|HCENTER at the horizontal middle.
      if (n == this.selectedIndex) {
        g.setColor(this.textColor);
        g.drawString(item.name, viewX+h/2, viewY, 17);
      }
    }

    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final boolean isAttached() {
    return true;
  }

  /**
   * Keep the selected item's selected rectangle visible with 2 pixels of slack. childY -10 and
   * selectedY 4 give top -6, so scrollUp(8).
   */
  private void scrollToSelected() {
    if (this.selectedIndex < 0 || this.selectedIndex > (this.items.size()-1)) {
      return;
    }
    if (this.parent == null) {
      return;
    }
    ScrollPanel p;
    int childY = (p = (ScrollPanel)this.parent).getChildY(this);
    ImageSpec item = (ImageSpec)this.items.elementAt(this.selectedIndex);
    int itemTop;
    if ((itemTop = childY+item.selectedY) < 0) {
      p.scrollUp(2-itemTop);
      return;
    }
    int viewHeight;
    // Scrolls so the item's bottom plus 2 pixels fits. With itemTop 100, selectedHeight 20 and
    // viewHeight 90, the call is scrollDown(32).
    if (itemTop > (viewHeight = p.getViewHeight())) {
      p.scrollDown(itemTop+item.selectedHeight-viewHeight+2);
    }
  }

  /**
   * Key 5 at the first item, or 6 at the last, sets the matching sentinel and dismisses the parent
   * with true or false. Key 7 dispatches this widget. The key code is always returned unchanged.
   */
  public final int passThrough(int keyCode) {
    switch (keyCode) {
    case 5:
      if (this.selectedIndex > 0) {
        --this.selectedIndex;
        this.scrollToSelected();
      } else {
        this.selectedIndex = -1;
        if (this.parent != null) {
          ((ScrollPanel)this.parent).dismiss(true);
        }
      }
      break;
    case 6:
      if (this.selectedIndex < (this.items.size()-1)) {
        ++this.selectedIndex;
        this.scrollToSelected();
      } else {
        this.selectedIndex = this.items.size();
        if (this.parent != null) {
          ((ScrollPanel)this.parent).dismiss(false);
        }
      }
      break;
    case 7:
      this.dispatch(this);
      break;
    }
    return keyCode;
  }

  public final int getType() {
    return 9;
  }

  /**
   * Code 0 selects the first item when any exist; any other code selects the last, which gives -1
   * for an empty list. Either way the parent then receives key 7.
   */
  public final void onEvent(byte keyCode) {
    if (keyCode == 0) {
      if (this.items.size() > 0) {
        this.selectedIndex = 0;
      }
    } else {
      this.selectedIndex = (this.items.size()-1);
    }
    if (this.parent != null) {
      this.parent.passThrough(7);
    }
  }

  /**
   * Moves a -1 or items.size() sentinel back to the nearest end item. A -2 is left as is.
   */
  public final void activate() {
    if (this.selectedIndex == -1) {
      if (this.items.size() > 0) {
        this.selectedIndex = 0;
      }
    } else if (this.selectedIndex == this.items.size()) {
      this.selectedIndex = this.items.size()-1;
    }
  }

  public final void setImage(Image i) {
  }

  public final int getInnerWidth() {
    return this.getWidth2();
  }

  /**
   * Edges are excluded because the comparisons are strict, and an empty list contains nothing.
   */
  protected final boolean contains(int x, int y) {
    if (this.items.size() > 0) {
      if (x > 0 && x < this.width) {
        if (y > 0 && y < this.height) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Code 2 is ignored. A point outside the widget dismisses the parent and returns true.
   */
  public final boolean handleKey(int what, int clickX, int clickY) {
    if (what == 2) {
      return false;
    }
    if (!this.contains(clickX, clickY)) {
      if (this.parent != null) {
        ((ScrollPanel)this.parent).onDismiss();
      }
      this.selectedIndex = -2;
      return true;
    }
    // Holds the first item whose rectangle strictly contains the point, or -1 when none does.
    int selectedIndex = -1;
    int itemCount = this.items.size();
    for (int k = 0; k < itemCount; ++k) {
      ImageSpec item = (ImageSpec)this.items.elementAt(k);
      // With code 3, the selected item is hit-tested against its selected rectangle instead of
      // its normal one.
      if (k == this.selectedIndex && what == 3) {
        if (clickX > item.selectedX && clickX < item.selectedX+item.selectedWidth) {
          if (clickY > item.selectedY && clickY < item.selectedY+item.selectedHeight) {
            selectedIndex = k;
            break;
          }
        }
      } else {
        if (clickX > item.x && clickX < item.x+item.width) {
          if (clickY > item.y && clickY < item.y+item.height) {
            selectedIndex = k;
            break;
          }
        }
      }
    }
    // Code 1 only moves the selection. Otherwise a hit on the already selected item activates with
    // 7, and anything else dismisses the parent and sets -2.
    if (what == 1) {
      this.selectedIndex = selectedIndex;
    } else if (this.selectedIndex == selectedIndex && selectedIndex >= 0) {
      Widget.display.activate(7);
    } else {
      if (this.parent != null) {
        ((ScrollPanel)this.parent).onDismiss();
      }
      this.selectedIndex = -2;
    }
    return false;
  }
}
