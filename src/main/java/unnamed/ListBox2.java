/*
 * Draws a drop-down choice box: a collapsed frame shows the selected item's text beside an arrow
 * button, and once activated a popup list opens below or above it, depending on the space left in
 * the parent ScrollPanel. Each item is a ScrollPanel wrapping a TextFlow, kept in step with a
 * parallel vector of int values. Keys and pointer events move the selection and the scroll offset,
 * and adjustScroll keeps the selection inside viewHeight. paint and handleKey repeat the same
 * layout arithmetic, so pointer hits line up with what was drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class ListBox2 extends Widget
{
  /**
   * items and itemValues grow together in addItem, so index i in one matches index i in the other.
   */
  private Vector items=new Vector();
  private Vector itemValues=new Vector();

  /**
   * Pixels by which the popup list is scrolled; adjustScroll and pointer drags change it.
   */
  private int scrollOffset=0;

  /**
   * -1 until the first addItem sets it to 0.
   */
  private int selected=-1;

  private int viewHeight=0;
  private int contentWidth=0;

  private boolean expanded=false;

  private boolean closeOnSelect=false;

  /**
   * Selection captured by activate, so key 2 can restore it.
   */
  private int savedSelected=-1;

  /**
   * These are static, so every ListBox2 shares them. The press point is compared on release to
   * tell a tap from a drag.
   */
  private static int pressX=0;
  private static int pressY=0;
  private static int dragY=0;

  /**
   * height starts at 0 and is recomputed when painted. contentWidth leaves room for the borders
   * and the 19-pixel arrow column: w=100 gives 100-6+1-19-2-1=73.
   */
  public ListBox2(Theme2 t,boolean closeOnSelect,int w,int h) {
    this.closeOnSelect=closeOnSelect;
    this.theme=t;
    width=w;
    height = 0;
    viewHeight=h+2;
    contentWidth=width-6+1-19-2-1;
  }

  public final void addItem(String text,int value) {
    // Each item panel is 4 pixels narrower than contentWidth and takes its height from the wrapped
    // text.
    ScrollPanel p=new ScrollPanel(theme,contentWidth-2-2,0,0,false);
    new TextFlow(text,theme,p);
    p.setParent(this);
    items.addElement(p);
    itemValues.addElement(new Integer(value));
    if(selected<0) selected=0;
  }
  
 public final void paint(Graphics g,int x,int y,byte state) {
   final boolean hasFocus=(state!=0);
   final boolean pressed=(state==2);
   x++;
   y++;
   
   // Colors depend on the focus state
   int outerBorderColor   = hasFocus ? theme.focusBorderColor : theme.borderColor;
   int backgroundColor    = hasFocus ? theme.focusBackground : theme.background;
   int innerTopLeftColor  = hasFocus ? theme.focusLightColor : theme.lightColor;
   int innerLowRightColor = hasFocus ? theme.focusDarkColor : theme.darkColor;
   if(pressed) backgroundColor=theme.background;
   
   // Collapsed height is 19 with no selection, otherwise the selected item's height plus 4 for the
   // frames.
   if(selected<0)
     height=19;
   else
     height=((ScrollPanel)items.elementAt(selected)).getHeight()+4;
   
   g.setColor(backgroundColor);
   g.fillRect(x,y,contentWidth+3,height);

   if(selected>=0) {
     ScrollPanel sp=(ScrollPanel)items.elementAt(selected);
     sp.paint(g,x+1+1+2,y+1+2,(byte)0);
   }

   g.setColor(backgroundColor);
   // The 19-pixel arrow column starts 3 pixels right of the text frame's right edge.
   g.fillRect(x+contentWidth+3+3,y,19,height);

   g.setColor(outerBorderColor);
   g.drawRect(x,y,contentWidth+3,height);

   g.setColor(innerLowRightColor);
   g.drawRect(x+2,y+2,contentWidth+3-4,height-4);

   g.setColor(outerBorderColor);
   g.drawRect(x+contentWidth+3+3,y,18,height);

   g.setColor(innerLowRightColor);
   g.drawRect(x+contentWidth+3+3+2,y+2,14,height-4);

   g.setColor(innerTopLeftColor);
   g.drawRect(x+1,y+1,contentWidth+3-2,height-2);
   g.drawRect(x+contentWidth+3+3+1,y+1,16,height-2);

   // Top-left of the arrow button
   int ax=x+contentWidth+3+3;
   // Centres the 19-pixel arrow vertically; with height 25 it moves down by (25-19)/2=3.
   int ay=y+(height-19)/2;
   ax++;
   ay++;
   // Shadow lines
   g.setColor(theme.focusBorderColor);
   g.drawLine(ax+4,ay+4,ax+19-4-3,ay+4);
   g.drawLine(ax+19-4-3,ay+4,ax+9-1,ay+19-4-3);
   g.drawLine(ax+4,ay+4,ax+9-1,ay+19-4-3);

   // The lighter triangle is drawn one pixel lower-right and smaller, leaving the first one
   // showing as a shadow.
   ax++;
   ay++;

   // Top lighting lines
   g.setColor(innerTopLeftColor);
   g.drawLine(ax+4+1,ay+4,ax+19-4-3-3,ay+4);
   g.drawLine(ax+19-4-3-3,ay+4,ax+9-1-1,ay+19-4-3-3);
   g.drawLine(ax+4+1,ay+4,ax+9-1-1,ay+19-4-3-3);
   
   if(expanded) {
     int listH=getContentHeight();

     int ht=listH;
     boolean needScroll=true;

     // A list taller than viewHeight+2 is cut to viewHeight and gets a scroll bar; a shorter one
     // keeps its height plus one. With items totalling 60 and viewHeight 52, 60>54, so the popup
     // is 52 high.
     if(ht>viewHeight+2) {
       ht=viewHeight;
       needScroll=true;
     } else {
       needScroll=false;
       ht++;
     }

     // Open below the box if there is room, else above it
     int by=((ScrollPanel)parent).getViewHeight()-((ScrollPanel)parent).getChildY(this)-(height+2);
     if(by>=ht) by=y+(height+2); else by=y-(ht+2+4);

     y=by;
     x++;

     g.setColor(backgroundColor);
     if(needScroll) {
       g.fillRect(x+2,y+2,contentWidth,ht);
       Widget.drawScrollBar(g,theme,x+contentWidth+2-2,y+3,viewHeight-1,getContentHeight(),scrollOffset);
     }
     else
       g.fillRect(x+2,y+2,contentWidth+6,ht);

     g.setColor(outerBorderColor);
     g.drawRect(x-1,y,contentWidth+6+2+1,ht+2+2);

     g.setColor(innerTopLeftColor);
     g.drawRect(x-1+1,y+1,contentWidth+6+1,ht+2);

     g.setColor(innerLowRightColor);
     g.drawRect(x-1+2,y+2,contentWidth+6+2-3,ht-2+2);

     // The clip is saved so it can be restored once the rows are clipped to the popup interior.
     int rx=g.getClipX();
     int ry=g.getClipY();
     int rw=g.getClipWidth();
     int rh=g.getClipHeight();

     g.clipRect(x,y+3,width,ht-1);
     y+=3;
     x+=2;

     int size=items.size();
     // cbase is the top of item i on screen, starting scrollOffset above the first visible row.
     int cbase=y-scrollOffset;

     for(int i=0;i<size;i++) {
       ScrollPanel p=(ScrollPanel)items.elementAt(i);
       int h=p.getHeight();
       // Rows lying wholly above the popup top are skipped, and the loop stops after a row ends
       // below ht.
       if(cbase>y||cbase+h>y) {
         if(i==selected) {
           g.setColor(theme.focusBackground);
           if(needScroll)
             g.fillRect(x,cbase,contentWidth-2,h);
           else g.fillRect(x,cbase,contentWidth+6-2,h);
         }//if
       p.paint(g,x+1,cbase,(byte)0);
       }//if
       cbase+=h;
       if(cbase>y+ht) break;
     }//for i

     g.setClip(rx,ry,rw,rh);
   }//if
 }
  
 public final boolean isAttached() {
   return true;
  }
  
 /**
  * Sums the heights of the items above the selection to get its top relative to the view. It then
  * scrolls down just enough to show the item's bottom, or up so its top sits at 0. With viewHeight
  * 52, items 20 high, selected 2 and offset 0: the top is 40, 40+20>52, so the offset becomes 8.
  * selected must index an existing item.
  */
 private void adjustScroll() {
   int cbase=-scrollOffset;
   for(int i=0;i<selected;i++)
     cbase+=((ScrollPanel)items.elementAt(i)).getHeight();
   int h=((ScrollPanel)items.elementAt(selected)).getHeight();
   if(cbase>=0) {
     if(cbase+h>viewHeight)
       scrollOffset+=cbase+h-viewHeight;
   }//if cbase
   else
     scrollOffset+=cbase;
  }
  
 public final int passThrough(int key) {
   switch(key) {
     // Key 7 closes through the parent and, with closeOnSelect and a selection, also dispatches this
     // box.
     case 7:
       if(parent!=null)
         parent.onDismiss();
       if(closeOnSelect)
         if(selected>=0)
           dispatch(this);
       break;
     // Keys 5 and 6 step with wraparound: up from 0 goes to the last item, and down from the last
     // goes to 0.
     case 5:
       if(selected>0)
         selected--;
       else
         selected=items.size()-1;
       adjustScroll();
       break;
     case 6:
       if(selected<items.size()-1)
         selected++;
       else
         selected=0;
       adjustScroll();
       break;
     case 2:
       // Restore the selection held before the list was opened
       selected=savedSelected;
       adjustScroll();
       if(parent!=null)
         parent.onDismiss();
       break;
   }//switch
   // Every key is returned unchanged.
   return key;
 }
  
 public final int getType() {return 5;}
  
 public final int getSelectedValue() {
   if(selected>=0&&selected<items.size())
     return ((Integer)itemValues.elementAt(selected)).intValue();
   return -1;
  }
  
 private int getContentHeight() {
   int cbase=0;
   int size=items.size();
   for(int i=0;i<size;i++) {
     ScrollPanel p=(ScrollPanel)items.elementAt(i);
     cbase+=p.getHeight();
   }//for i
   return cbase;
  }
  
 /**
  * Two pixels taller than the painted height; 21 with no selection.
  */
 public final int getHeight() {
   if(selected<0) return 21;
   ScrollPanel sp=(ScrollPanel)items.elementAt(selected);
   int ret=sp.getHeight()+2+4;
   return ret;
 }

  /**
   * With no items the box dismisses at once instead of expanding; otherwise the selection is saved
   * for a cancel.
   */
  public final void activate() {
    super.activate();
    if(items.size()==0) {
      if(parent!=null)
        parent.onDismiss();
    }//if
    else {
      savedSelected=selected;
      expanded=true;
    }//else
  }

  public final void deactivate() {
    super.deactivate();
    expanded=false;
  }

  public final void setSelected(int index) {
    // An out-of-range index leaves both the selection and the scroll offset unchanged.
    if(index<0||index>=items.size()) return;
    this.selected=index;
    adjustScroll();
  }

  public final String getHint() {
    return UMidlet.strings[2];
  }
  
  /**
   * Narrows only when wider than maxWidth. The non-text margin m is kept, and contentWidth takes
   * what remains. With width 100, contentWidth 73, maxWidth 90 and getWidth() at 100, diff is 63
   * and width becomes 90.
   */
  public final void onResize(int maxWidth) {
    if(width<=maxWidth) return;
    int m=width-contentWidth;
    int diff=maxWidth-(getWidth()-contentWidth);
    if(diff<=0) return;
    contentWidth=diff;
    int size=items.size();
    for(int i=0;i<size;i++) {
      ScrollPanel p=new ScrollPanel(theme,contentWidth-2-2,0,0,false);
      // An item whose panel has no first child keeps its old panel; otherwise its TextFlow moves
      // into a new panel of the new width.
      Widget w=((ScrollPanel)items.elementAt(i)).getFirstChild();
      if(w!=null) {
        BaseWidget bw=(BaseWidget)w;
        TextFlow tf=bw.content;
        tf.clearItems();
        tf.attach(p);
        items.setElementAt(p,i);
      }//if w
    }//for i
    width=contentWidth+m;
  }//onResize
  
  public final int getInnerWidth() {
    // Width outside the item panels, plus the widest TextFlow's maximum width.
    int xr=width-(contentWidth-2-2);
    int textw=0;
    int size=items.size();
    for(int i=0;i<size;i++) {
      Widget w=((ScrollPanel)items.elementAt(i)).getFirstChild();
      if(w!=null) {
        BaseWidget bw=(BaseWidget)w;
        TextFlow tf=bw.content;
        textw=Math.max(textw,tf.getMaxWidth());
      }//if w
    }//for i
    return xr+textw;
  }//getInnerWidth
  
  protected final boolean contains(int x,int y) {
    x-=1;
    y-=1;
    int w=width-2-1;
    int h=getHeight()-2;
    // An empty list never reports a hit; x and y are relative to the box.
    if(items.size()==0) return false;
    return !(x<0||x>w||y<0||y>h);
  }//contains
  
  /**
   * Repeats paint's popup geometry with the box top taken as 1, so y is in box-relative
   * coordinates.
   */
  public final boolean handleKey(int type,int x,int y) {
    // 1 = press, 2 = drag, 3 = release
    if(type==1) {
      pressX=x;
      pressY=y;
      dragY=y;
    }//if
    int listH=getContentHeight();
    int ht=listH;
    boolean needScroll=true;
    if(ht>viewHeight+2) {
      ht=viewHeight;
      needScroll=true;
    } //if
    else {
      needScroll=false;
      ht++;
    }//else
    if(type==2) {
      if(needScroll) {
        int dy=y-dragY;
        // Drag distance is scaled by listH/viewHeight: dy 10 with listH 104 and viewHeight 52
        // scrolls 20 pixels. dragY only advances when val is non-zero, so small moves add up, and
        // the offset stays within 0 to listH-viewHeight.
        int val=dy*listH/viewHeight;
        if(val!=0) {
          scrollOffset-=val;
          dragY=y;
          if(scrollOffset<0)
            scrollOffset=0;
          if(scrollOffset>listH-viewHeight)
            scrollOffset=listH-viewHeight;
        }//if
      }//if
      return true;
    }//if drag

    if(selected<0)
      height=19;
    else
      height=((ScrollPanel)items.elementAt(selected)).getHeight()+4;

    int b=((ScrollPanel)parent).getViewHeight()-((ScrollPanel)parent).getChildY(this)-(height+2);
    if(b>=ht) b=1+(height+2);
    else b=1-(ht+2+4);

    int hit=-1;

    // Width of a row's hit area, narrower when the scroll bar is shown.
    int aw=needScroll?contentWidth-2:contentWidth+6-2;

    // b becomes the first row's top, matching y+3 in paint.
    b+=3;
    int size=items.size();
    int cbase=b-scrollOffset;

    if(y>=cbase&&y<b+ht) {
      for(int i=0;i<size;i++) {
        ScrollPanel p=(ScrollPanel)items.elementAt(i);
        int h=p.getHeight();
        if(!(cbase<=b&&cbase+h<=b)&&
           x>=4&&x<=aw+4&&
           y>=cbase&&y<=cbase+h) {
          hit=i;
          break;
        }//if
        cbase+=h;
        if(cbase>b+ht) break;
      }//for i
    }//if

    if(type==1) {
      if(hit>=0) {
        selected=hit;
        adjustScroll();
      }//if
    }//if
    else if(type==3) {
      // A release counts only when it lands exactly where the press did.
      if(pressX!=x||pressY!=y) return true;
      // Tapping the selected row sends event 7, and tapping outside every row sends event 2.
      if(hit==selected)
        Widget.display.sendEvent(7);
      else if(hit<0)
        Widget.display.sendEvent(2);
    }//else if
    return true;
  }//handleKey
}
