/*
 * Wraps a sprite slice so scripts can read and change its layer, position, visibility, tag, image
 * key and size by method name through invoke. The constructors forward image key, source
 * rectangle, size and destination to the parent, and one of them can start loading the image from
 * the record store. Getters return wrapped ints or UMidlet.TRUE and UMidlet.FALSE, most setters
 * return null, and an unknown name throws IllegalArgumentException.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

public final class UiElement extends SpriteSlice implements ScriptObject {
   public UiElement(String imageKey) {
      super(imageKey, 0, 0, 0, 0, 0, 0, false);
   }

   public UiElement(String imageKey, int width, int height, int destX, int destY) {
      super(imageKey, 0, 0, width, height, destX, destY, false);
   }

   public UiElement(String imageKey, int width, int height, int destX, int destY, boolean preload) {
      super(imageKey, 0, 0, width, height, destX, destY, false);
      // Loading starts only when preload is set and the record store returns nothing for the key.
      if (preload && RecordStore.getInstance().get(imageKey, (ImageObserver)null) == null) {
         RecordStore.getInstance().load(imageKey);
      }

   }

   public UiElement(String imageKey, int srcX, int srcY, int width, int height, int destX, int destY) {
      super(imageKey, srcX, srcY, width, height, destX, destY, false);
   }

   public UiElement(String imageKey, int srcX, int srcY, int width, int height, int destX, int destY, boolean flipX) {
      super(imageKey, srcX, srcY, width, height, destX, destY, flipX);
   }

   public UiElement(String imageKey, byte width, int height) {
      super(imageKey, 0, 0, height, width, (byte)0, (byte)0, (byte)0);
   }

   public UiElement(String imageKey, byte srcX, byte srcY, byte width, byte height) {
      super(imageKey, 0, 0, 0, srcX, srcY, width, height);
   }

   public UiElement(String imageKey, int x, int y, int width, byte srcX, byte srcY, byte width2, byte height) {
      super(imageKey, x, y, width, srcX, srcY, width2, height);
   }

   public final int getX() {
      return this.posX;
   }

   public final int getY() {
      return this.posY;
   }

   public final Object invoke(DataSource interpreter, String methodName, Expression[] parameters) {
      // The getter's name is all lower case, unlike setLayer, so scripts must spell it that way.
      if ("getlayer".equals(methodName)) {
         UiElement sprite = this;
         return UMidlet.toInteger(sprite.layer);
      } else {
         int v;
         if ("setLayer".equals(methodName)) {
            // byteValue keeps only the low eight bits, so 300 becomes 44 and 200 becomes -56.
            byte layer = ((Integer)parameters[0].evaluate(interpreter)).byteValue();
            UiElement sprite = this;
            // An element in a layout is removed before its layer changes and added back
            // afterwards, rather than being changed in place.
            if (sprite.layout != null) {
               sprite.layout.remove(sprite);
               sprite.layer = layer;
               sprite.layout.add(sprite);
            } else {
               sprite.layer = layer;
            }

            return null;
         } else if ("getX".equals(methodName)) {
            UiElement sprite = this;
            return UMidlet.toInteger(sprite.posX);
         } else if ("setX".equals(methodName)) {
            v = ((Integer)parameters[0].evaluate(interpreter)).intValue();
            UiElement sprite = this;
            sprite.posX = v;
            return null;
         } else if ("getY".equals(methodName)) {
            UiElement sprite = this;
            return UMidlet.toInteger(sprite.posY);
         } else if ("setY".equals(methodName)) {
            v = ((Integer)parameters[0].evaluate(interpreter)).intValue();
            UiElement sprite = this;
            sprite.posY = v;
            return null;
         } else {
            if ("setShow".equals(methodName)) {
               // Arguments are cast directly, so a value of the wrong type raises
               // ClassCastException out of invoke rather than IllegalArgumentException.
               boolean show = ((Boolean)parameters[0].evaluate(interpreter)).booleanValue();
               UiElement sprite = this;
               sprite.visible = show;
               return null;
            } else if ("isShow".equals(methodName)) {
               UiElement sprite = this;
               return sprite.visible ? UMidlet.TRUE : UMidlet.FALSE;
            } else if ("getID".equals(methodName)) {
               return this.tag;
            } else if ("setID".equals(methodName)) {
               Object v2 = parameters[0].evaluate(interpreter);
               UiElement sprite = this;
               sprite.tag = v2;
               // Unlike the other setters, setID returns the stored value.
               return v2;
            } else if ("setImageID".equals(methodName)) {
               // Only the key is replaced, and the stored width and height stay as they were.
               String id = parameters[0].evaluate(interpreter).toString();
               UiElement sprite = this;
               sprite.imageId = id;
               return null;
            } else {
               UiElement sprite;
               Image image;
               if ("getHeight".equals(methodName)) {
                  sprite = this;
                  // The stored height is returned only when width is nonzero. Otherwise the cached
                  // image's height is used. The getWidth branch mirrors this with the two fields
                  // swapped.
                  if (sprite.width != 0) {
                     return UMidlet.toInteger(sprite.height);
                  }

                  if ((image = Item.imageCache.get(sprite.imageId, (ImageObserver)null)) != null) {
                     return UMidlet.toInteger(image.getHeight());
                  }
               } else if ("getWidth".equals(methodName)) {
                  sprite = this;
                  if (sprite.height != 0) {
                     return UMidlet.toInteger(sprite.width);
                  }

                  if ((image = Item.imageCache.get(sprite.imageId, (ImageObserver)null)) != null) {
                     return UMidlet.toInteger(image.getWidth());
                  }
               }
               
               // Reached by unknown names and by size queries whose image is not in the cache.
               throw new IllegalArgumentException();
            }
         }
      }
   }
}
