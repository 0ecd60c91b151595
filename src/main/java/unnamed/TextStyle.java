/*
 * Holds a text or image style. It keeps the decoded source, an optional placeholder (altText), a
 * flag bitmask and a colour. The eleven-argument constructor also fills a metrics array: x, y,
 * area width, area height, requested width, requested height, wrap. buildFont turns flag bits into
 * a MIDP Font, resolveColor swaps marker bits for theme colours, and createItem builds a TextBlock
 * from the metrics. The four-argument constructor leaves metrics null; hasMetrics tells the cases
 * apart, and the metric getters need metrics to be set.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TextStyle {

   private int flags;
   private int color;
   private String source;
   private String altText;
   private String plainText;
   private int[] metrics;
   Widget owner;
   public static final int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};


   /**
    * Negative left and top become 0. The text is kept undecoded, the alt text is decoded into
    * plainText, and an empty placeholder becomes null.
    */
   public TextStyle(final String text, final String placeholder, final String alt, final int left, final int top, final int area_width, final int area_height, final int req_width, final int req_height, final int wrap, final int style_flags) {
      metrics = new int[7];
      metrics[0] = left > 0 ? left : 0;
      metrics[1] = top > 0 ? top : 0;
      metrics[2] = area_width;
      metrics[3] = area_height;
      metrics[4] = req_width;
      metrics[5] = req_height;
      metrics[6] = wrap;
      source = text;
      plainText = alt != null ? decodeEntities(alt) : null;
      altText = nullIfEmpty(placeholder);
      flags = style_flags;
   }


   /**
    * The text is decoded here, and metrics stay null.
    */
   public TextStyle(final String text, final String placeholder, final int color, final int style_flags) {
      source = decodeEntities(text);
      altText = nullIfEmpty(placeholder);
      this.color = color;
      flags = style_flags;
   }


   public TextStyle(final TextStyle other) {
      flags = other.flags;
      color = other.color;
      source = other.source;
      altText = other.altText;
      plainText = other.plainText;
      // The copy shares the same metrics array.
      metrics = other.metrics;
   }


   private int getEffectiveWidth() {
      // The requested width counts only when both requested sizes are positive. Example: requested
      // 50×0 with area width 80 gives 80.
      return (metrics[4] <= 0 || metrics[5] <= 0) ? metrics[2] : metrics[4];
   }


   public final TextBlock createItem(final Theme theme, final ItemText owner) {
      final TextBlock item = new TextBlock(owner, theme, source, altText, metrics[0], metrics[1], metrics[2], metrics[3], metrics[4], metrics[5]);
      // A wrap value above 0 turns the border on.
      item.setBordered(metrics[6] > 0);
      return item;
   }


   public final int getColor() {
      return color;
   }


   /**
    * Bit 0x1000000 wins over 0x2000000. With neither bit set, the raw colour is returned.
    */
   public final int resolveColor(final Theme theme) {
      if ((color & 0x1000000) != 0) {
         return theme.getColor(10);
      } else if ((color & 0x2000000) != 0) {
         return theme.getColor(12);
      }

      return color;
   }


   public final String getSource() {
      return source;
   }


   public final String getPlainText() {
      return plainText;
   }


   public final int getFlags() {
      return flags;
   }


   public final boolean hasFlag(final int flagMask) {
      return (flags & flagMask) != 0;
   }


   public static int combineFlags(final int flags1, final int flags2) {
      return flags1 | flags2;
   }


   public static int clearFlags(final int flags1, final int flagsToClear) {
      return flags1 & ~flagsToClear;
   }


   public static boolean isCentered(final int flags1, final int compare) {
      return (flags1 & 0x20) != 0;
   }


   /**
    * Bit 2 is bold, 4 italic, and 16 or 8 underline. For the face, 4096 wins over 8192, then
    * 16384. For the size index, 512 gives 2, 1024 gives 1, 2048 gives 0, otherwise
    * ItemText.defaultSize. Example: flags 2|4|1024 give bold italic medium, unless minSize raises
    * it.
    */
   public final Font buildFont() {
      int style = Font.STYLE_PLAIN;
      // size is an index into fontSizes
      int size = ItemText.defaultSize;
      int face = Font.FACE_SYSTEM;

      if (hasFlag(2)) {
         style = Font.STYLE_BOLD;
      }
      if (hasFlag(4)) {
         style |= Font.STYLE_ITALIC;
      }
      if (hasFlag(16) || hasFlag(8)) {
         style |= Font.STYLE_UNDERLINED;
      }

      if (hasFlag(4096)) {
         face = Font.FACE_MONOSPACE;
      } else if (hasFlag(8192)) {
         face = Font.FACE_PROPORTIONAL;
      } else if (hasFlag(16384)) {
         face = Font.FACE_SYSTEM;
      }

      if (hasFlag(512)) {
         size = 2;
      } else if (hasFlag(1024)) {
         size = 1;
      } else if (hasFlag(2048)) {
         size = 0;
      }
      // The index is raised to at least ItemText.minSize; it must end in 0..2 for fontSizes.
      size = Math.max(ItemText.minSize, size);
      return Font.getFont(face, style, fontSizes[size]);
   }


   private static String nullIfEmpty(final String src) {
      return src == null || src.length() <= 0 ? null : src;
   }


   public final String getAltText() {
      return altText;
   }


   public final boolean hasAltText() {
      return altText != null;
   }


   public final boolean hasMetrics() {
      return metrics != null;
   }


   public final String getSourceName() {
      return source;
   }


   public final void setOwner(final Widget newWidget) {
      owner = newWidget;
   }


   /**
    * A negative effective width means the image's own width is used: the cached image named by
    * source, or the fallback image when that is not cached.
    */
   public final int getImageWidth() {
      if (getEffectiveWidth() < 0) {
         Image img;
         if ((img = Display.getInstance().get(source, null)) == null) {
            img = Display.getInstance().getFallback();
         }

         return img.getWidth();
      }

      return getEffectiveWidth();
   }


   public final int getX() {
      return metrics[0];
   }


   public final int getY() {
      return metrics[1];
   }


   public final int getWidth() {
      return metrics[2];
   }


   public final int getHeight() {
      return metrics[3];
   }


   /**
    * &amp; is decoded after the others, so "&amp;lt;" becomes "&lt;" and not "<".
    */
   private static String decodeEntities(String src) {
      src = replaceAll(src, "&lt;", "<");
      src = replaceAll(src, "&gt;", ">");
      src = replaceAll(src, "&nbsp;", " ");
      src = replaceAll(src, "&amp;", "&");
      // &quot;, &copy; and &reg; are decoded after &amp;, so "&amp;quot;" ends as a double quote.
      src = replaceAll(src, "&quot;", "\"");
      src = replaceAll(src, "&copy;", "\u00a9");
      return replaceAll(src, "&reg;", "\u00ae");
   }


   /**
    * Replaces non-overlapping matches from left to right and returns src itself when there is no
    * match. Example: "a&lt;&lt;b" with "&lt;" → "<" gives "a<<b".
    */
   public static String replaceAll(final String src, final String find, final String replace) {
      int from = 0;
      int idx = src.indexOf(find, from);
      if (idx < 0) {
         return src;
      } else {
         int len = find.length();
         StringBuffer sb = new StringBuffer(src.length());

         for (; idx >= 0; idx = src.indexOf(find, from)) {
            sb.append(src.substring(from, idx));
            sb.append(replace);
            // The search resumes past the match, so inserted text is never searched again.
            from = idx + len;
         }

         sb.append(src.substring(from));
         return sb.toString();
      }
   }

}
