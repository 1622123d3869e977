/*
 * Keeps a fixed array of 13 image slots and fills it from one packed resource, where each of 24
 * images sits at a known offset with a known byte length. imageGroups lists which packed images go
 * into which slots for a scene, so loadGroup replaces slot contents in place and drawing code
 * refers to images only by slot. drawFrame cuts a rectangle out of a slot image using the clip
 * region, flipping it through the Nokia DirectGraphics API when asked, and drawNumber uses it to
 * draw digits from a strip in slot 2.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Images {
   /**
    * This is the length of images; Group 1 fills all 13 slots, and a group with more entries would
    * run past the array.
    */
   public static final byte SLOT_COUNT = 13;
   public static Image[] images;
   public static final int FLIP_HORIZONTAL = 8192;
   public static final int FLIP_VERTICAL = 16384;
   /**
    * Enemy.drawEnemy reads this at frameSlot + 1 to mirror a clip.
    */
   public static final int[] frameWidths = {96, 64, 32, 32, 87, 32, 95, 80, 105, 64, 96, 48, 32, 14, 64, 48, 32, 32, 128, 120,
           160, 122, 128, 128};
   public static final int[] frameHeights = {48, 24, 24, 24, 59, 24, 24, 20, 24, 48, 48, 64, 32, 27, 48, 16, 32, 32, 93, 50,
           146, 88, 128, 128};
   public static final int IMAGE_COUNT = 24;
   public static final int SPACING = 40;
   public static final byte[][] mapLayers = {{3, 4, -1}, {3, -1, -1}, {3, -1, -1}, {3, 4, -1}, {3, -1, 6}, {3, 4, -1}};
   /**
    * There is one row per GameScreen.mapId and one column per frameSlot used by Enemy.drawEnemy;
    * each entry is the slot to draw from, or -1 where none is set.
    */
   public static final byte[][] animTable = {{-1, 8, -1, -1, -1, 5, 6, 7, -1, -1, -1, -1, -1},
           {-1, -1, 9, 10, 11, 6, -1, -1, -1, 7, 8, -1, 12}, {-1, -1, 8, 10, 9, 6, -1, -1, -1, 7, -1, -1, -1},
           {8, -1, 9, -1, 10, 5, 6, 7, -1, -1, -1, -1, -1}, {-1, -1, -1, 9, -1, -1, -1, -1, 7, -1, -1, 8, -1},
           {-1, -1, 8, -1, -1, 5, 6, 7, -1, -1, -1, -1, -1}};
   /**
    * Each row lists packed image indices, and the entry at position i is loaded into slot i. Group
    * 6 holds two images and is the one Midlet loads at start.
    */
   public static final int[][] imageGroups = {{0, 22, 21, 9, 10, 12, 13, 14, 2}, {0, 22, 21, 9, 4, 20, 12, 16, 17, 3, 5, 6, 8},
           {0, 22, 21, 9, 4, 20, 12, 16, 3, 6, 5}, {0, 22, 21, 9, 10, 12, 13, 14, 1, 3, 6},
           {0, 22, 21, 9, 4, 20, 11, 15, 7, 5}, {0, 22, 21, 9, 10, 12, 13, 14, 3}, {18, 19}, {23, 22, 21}};
   static int[] imageSizes;
   static int[] imageOffsets;

   private Images() {
   }

   /**
    * Loads each entry of the group into the slot at the same position. A failed load leaves that
    * slot null, yet the method still returns true, and slots past the group's length keep their
    * earlier images.
    */
   public static boolean loadGroup(int group) {
      for(int slot = 0; slot < imageGroups[group].length; ++slot) {
         loadImage(group, slot, 0, false);
      }

      return true;
   }

   public static void drawImage(int slot, Graphics g, int x, int y, int anchor) {
      g.drawImage(images[slot], x, y, anchor);
   }

   public static boolean loadImage(int group, int slot, int imageIndex, boolean direct) {
      // The slot is cleared and the collector run before the new buffer is allocated, so the old
      // image can be reclaimed first; if loading fails, the slot stays null.
      images[slot] = null;
      System.gc();
      // This lookup runs even when direct is true, so group and slot must be in range either way.
      int index = imageGroups[group][slot];
      if (direct) {
         index = imageIndex;
      }

      try {
         // all images are packed back to back in one resource file
         byte[] data = new byte[imageSizes[index]];
         // The resource is opened and closed on every call, and each read skips from the start of
         // the file to the image's offset.
         DataInputStream in = new DataInputStream((new Object()).getClass().getResourceAsStream("/res/img.bin"));
         skipFully(in, imageOffsets[index]);
         in.readFully(data);
         in.close();
         images[slot] = Image.createImage(data, 0, data.length);
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Skips exactly count bytes of a packed resource file. One skip may stop short of the count
    * asked for, so it goes on until the count is met; readFully does the same for the read.
    */
   static void skipFully(DataInputStream in, int count) throws IOException {
      int skipped = 0;
      while (skipped < count) {
         int step = in.skipBytes(count - skipped);
         if (step == 0) {
            in.readByte(); // throws at the end of the file
            step = 1;
         }
         skipped += step;
      }
   }

   public static void unloadImage(int slot) {
      images[slot] = null;
   }

   public static void clearAll() {
      for(int slot = 0; slot < images.length; ++slot) {
         images[slot] = null;
      }

   }

   /**
    * Draws the width by height rectangle at (srcX, srcY) of the slot image onto screen point (x,
    * y). It sets the clip to the target rectangle and draws the whole image shifted by (-srcX,
    * -srcY), so only the wanted part shows. An empty slot draws nothing, and the caller's clip is
    * restored afterwards.
    */
   public static void drawFrame(int slot, Graphics g, int x, int y, int srcX, int srcY, int width, int height, int anchor, int transform) {
      if (images[slot] != null) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int drawX = x;
         int drawY = y;
         int drawWidth = width;
         int drawHeight = height;
         // The clip is trimmed at the left, top and right screen edges. Example: x -3 with width
         // 20 gives a clip starting at 0 and 17 wide, while the image itself still draws at x -
         // srcX.
         if (x < 0) {
            drawX = 0;
            drawWidth = width + x;
         }

         if (y < 0) {
            drawY = 0;
            drawHeight = height + y;
         }

         if (x + width > GameScreen.screenWidth) {
            drawWidth = GameScreen.screenWidth - x;
         }

         // This replaces the caller's clip rather than intersecting it.
         g.setClip(drawX, drawY, drawWidth, drawHeight);
         // Any positive transform, such as FLIP_HORIZONTAL, goes through DirectGraphics; 0 uses
         // plain drawImage.
         if (transform > 0) {
            g.setClip(drawX, drawY, drawWidth, drawHeight);
            DirectUtils.getDirectGraphics(g).drawImage(images[slot], x - srcX, y - srcY, anchor, transform);
         } else {
            g.drawImage(images[slot], x - srcX, y - srcY, anchor);
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * -1 and 0 each draw one fixed glyph from slot 2. Other negative values draw nothing, because
    * the digit loop needs value > 0. Digits 0–4 sit in a row at y 53 and digits 5–9 at y 60, 7
    * pixels apart from x 84, so digit 7 reads from (98, 60).
    */
   public static void drawNumber(int x, int y, int value, int anchor, Graphics g) {
      int offset = 0;
      if (value == -1) {
         drawFrame(2, g, x, y, 114, 25, 7, 7, 20, 0);
      } else if (value == 0) {
         drawFrame(2, g, x, y, 84, 53, 7, 7, 20, 0);
      } else {
         int length = String.valueOf(value).length();

         // digits are drawn from the last one backwards, 6 pixels apart
         for(; value > 0; offset += 6) {
            // With anchor 20 the number starts at x: 305 draws 5 at x+12, 0 at x+6 and 3 at x. Any
            // other anchor makes it end at x: 5 at x-6, 0 at x-12 and 3 at x-18.
            if (anchor == 20) {
               drawFrame(2, g, x + length * 6 - offset - 6, y, 84 + value % 10 % 5 * 7, value % 10 > 4 ? 60 : 53, 7, 7, 20, 0);
            } else {
               drawFrame(2, g, x - offset - 6, y, 84 + value % 10 % 5 * 7, value % 10 > 4 ? 60 : 53, 7, 7, 20, 0);
            }

            value /= 10;
         }

      }
   }

   /**
    * Copies the width by height region of source starting at (x, y) into a new mutable image, by
    * drawing source shifted by (-x, -y).
    */
   public static Image createOffsetImage(Image source, int x, int y, int width, int height) {
      Image result = Image.createImage(width, height);
      result.getGraphics().drawImage(source, -x, -y, Graphics.LEFT | Graphics.TOP);
      return result;
   }

   static {
      // The slot array is allocated once, at class load; loading only replaces its entries.
      images = new Image[SLOT_COUNT];
      // Each offset is the running sum of the sizes before it: 0, then 0 + 1307 = 1307, then 1307
      // + 869 = 2176, and so on through all 24 images.
      imageSizes = new int[]{1307, 869, 504, 444, 1032, 433, 911, 621, 809, 1560, 1981, 1162, 473, 220, 701, 271, 504, 457, 745, 504, 2543, 2736, 1634, 3832};
      imageOffsets = new int[]{0, 1307, 2176, 2680, 3124, 4156, 4589, 5500, 6121, 6930, 8490, 10471, 11633, 12106, 12326, 13027, 13298, 13802, 14259, 15004, 15508, 18051, 20787, 22421};
   }
}
