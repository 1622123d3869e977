/*
 * Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves.
 * Only the image drawing the game calls is here: the flips are drawn with MIDP 2.0
 * Graphics.drawRegion and the matching game.Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
   public static final int FLIP_HORIZONTAL = 8192;
   public static final int FLIP_VERTICAL = 16384;

   private final Graphics graphics;

   DirectGraphics(Graphics graphics) {
      this.graphics = graphics;
   }

   /**
    * Draws the whole image at x, y with the anchor, flipped horizontally (8192), vertically
    * (16384) or both (24576, the same as a half turn).
    */
   public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
      int transform = Sprite.TRANS_NONE;
      // Rotation values are ignored here; Nokia's drawImage also rotates the image by 90, 180 or
      // 270 degrees.
      switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
      case FLIP_HORIZONTAL:
         transform = Sprite.TRANS_MIRROR;
         break;
      case FLIP_VERTICAL:
         transform = Sprite.TRANS_MIRROR_ROT180;
         break;
      case FLIP_HORIZONTAL | FLIP_VERTICAL:
         transform = Sprite.TRANS_ROT180;
         break;
      }
      graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
   }
}
