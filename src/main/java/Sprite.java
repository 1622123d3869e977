/*
 * Models a map object with a world position, a collision box and a facing direction: 0 up, 1 down,
 * 2 left or 3 right. The constructor derives blocking, state and slot from the type number.
 * Movement is checked as a 4-pixel step in the facing direction. isPathClear tests the tiles of
 * the current map in GameData, and collidesWith tests the box against another sprite through
 * overlapsX and overlapsY. draw maps animId to an image bank and frame, then paints the label and
 * the frame offset by the camera position in GameScreen.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Sprite {

    public int spriteType;       // Sprite category ID
    public byte height;           // Collision height in pixels
    public byte width;            // Collision width in pixels
    public int posX;              // World X position
    public int posY;              // World Y position
    public int slot;              // Value reported by resolveSlot
    public byte direction = 0;    // Facing / movement direction
    public byte animFrame;
    public byte state;            // 1, or 4 for types 37-46
    public byte animId;           // Selects the frame and label drawn
    public static Random random = new Random(); // One random source shared by every sprite
    public boolean blocking;      // Changes the vertical overlap test
    public int extra;

    // Default constructor
    public Sprite() {
    }

    // Full constructor
    public Sprite(int type, byte width, byte height, int posX, int posY, byte direction, byte animFrame, byte animId) {
        this.spriteType = type;
        this.width = width;
        this.height = height;
        this.posX = posX;
        this.posY = posY;
        this.direction = direction;
        // slot starts as the type, so resolveSlot reports the type unless the checks below replace
        // it.
        this.slot = type;
        this.animFrame = animFrame;
        this.state = 1;
        this.blocking = false;
        this.animId = animId;

        // overlapsY compares a blocking sprite at its vertical centre instead of at a point lower
        // down.
        if ((spriteType >= 37 && spriteType <= 46) ||
            spriteType == 3 || spriteType == 10 || spriteType == 11 ||
            spriteType == 12 || spriteType == 15 || spriteType == 16 ||
            spriteType == 21 || spriteType == 22) {
            blocking = true;
        }

        if (spriteType >= 37 && spriteType <= 46) {
            state = 4;
        }

        // Types 14, 20 and 24 all report slot 14; type 13 reports -1.
        if (spriteType == 14 || spriteType == 20 || spriteType == 24) {
            slot = 14;
        } else if (spriteType == 13) {
            slot = -1;
        }
    }

    // Path clearance

    // Checks whether the direction of travel is clear of non-walkable tiles
    public boolean isPathClear() {
        int tileY, tileEndY, tileX, tileEndX;

        // Tiles are 16 pixels. The rows checked run from the sprite's vertical middle down to 2
        // pixels above its bottom, and the columns from its left edge to 2 pixels short of its
        // right edge: posX 40 and width 16 test columns 2 to (40 + 14) / 16 = 3.
        tileY = (posY + (height >> 1)) / 16;
        tileEndY = (posY + height - 2) / 16;
        tileX = posX / 16;
        tileEndX = (posX + width - 2) / 16;

        switch (direction) {
            case 0: // Up
                // A step that would come within 4 pixels of the map edge is refused before any
                // tile is read. A tile at row * map width + column with a value of 0 or less
                // counts as not walkable.
                if (posY - 4 <= 0) return false;
                // Only the band of tiles the step would enter is checked: posY 100 with height 16
                // moving up tests row (100 + 8 - 4) / 16 = 6.
                tileY = (posY + (height >> 1) - 4) / 16;
                for (int i = tileX; i <= tileEndX; i++)
                    if (GameData.mapTiles[tileY * GameData.mapWidths[GameScreen.mapId] + i] <= 0) return false;
                break;
            case 1: // Down
                if (posY + height + 4 >= GameData.mapHeights[GameScreen.mapId] * 16) return false;
                tileY = (posY + height + 4 - 2) / 16;
                for (int i = tileX; i <= tileEndX; i++)
                    if (GameData.mapTiles[tileY * GameData.mapWidths[GameScreen.mapId] + i] <= 0) return false;
                break;
            case 2: // Left
                if (posX - 4 <= 0) return false;
                tileX = (posX - 4) / 16;
                for (int i = tileY; i <= tileEndY; i++)
                    if (GameData.mapTiles[i * GameData.mapWidths[GameScreen.mapId] + tileX] <= 0) return false;
                break;
            case 3: // Right
                if (posX + width + 4 >= GameData.mapWidths[GameScreen.mapId] * 16) return false;
                tileX = (posX + width + 4 - 2) / 16;
                for (int i = tileY; i <= tileEndY; i++)
                    if (GameData.mapTiles[i * GameData.mapWidths[GameScreen.mapId] + tileX] <= 0) return false;
                break;
        }
        return true;
    }

    // Collision checks

    public boolean overlapsX(Sprite other, int posX) {
        // Overlap means the horizontal centres are closer than half the summed widths, with posX
        // standing in for this sprite's position. Two 16-pixel sprites overlap when their centres
        // are less than 16 pixels apart.
        return Math.abs(posX + (width >> 1) - (other.posX + (other.width >> 1))) < (width + other.width) >> 1;
    }

    public boolean overlapsY(Sprite other, int posY) {
        // Each side is measured at its top plus half its height plus this sprite's quarter height,
        // and the limit is a quarter of the summed heights. Two 16-pixel sprites collide when
        // those points are less than 8 pixels apart.
        int distance = Math.abs((posY + (height >> 1) + (height >> 1 >> 1)) - (other.posY + (other.height >> 1) + (height >> 1 >> 1)));
        int limit = (height + other.height >> 1) >> 1;

        if (other.blocking) {
            // Against a blocking sprite, the other side is its plain vertical centre and the limit
            // becomes (height / 2 + other height) / 2, which is 12 for two 16-pixel sprites.
            distance = Math.abs((posY + (height >> 1) + (height >> 1 >> 1)) - (other.posY + (other.height >> 1)));
            limit = ((height >> 1) + other.height) >> 1;
        }
        return distance < limit;
    }

    // Returns false when a 4-pixel step in the current direction would overlap the other sprite
    public boolean collidesWith(Sprite other) {
        switch (direction) {
            case 0: // Up
                if (overlapsX(other, posX) && overlapsY(other, posY - 4)) return false;
                break;
            case 1: // Down
                if (overlapsX(other, posX) && overlapsY(other, posY + 4)) return false;
                break;
            case 2: // Left
                if (overlapsX(other, posX - 4) && overlapsY(other, posY)) return false;
                break;
            case 3: // Right
                if (overlapsX(other, posX + 4) && overlapsY(other, posY)) return false;
                break;
        }
        return true;
    }

    // Tile coordinate helpers

    public int[] toTileCoords(int posX, int posY) {
        // Returns {row, column} for the given pixel position; with direction 0, posY 17 gives row
        // (17 + 15) / 16 = 2 instead of 1.
        int TILE_SIZE = 16;
        int tileRow, tileCol;

        switch (direction) {
            case 0: // Up: round the row up
                tileCol = posX / TILE_SIZE;
                tileRow = (posY + (TILE_SIZE - 1)) / TILE_SIZE;
                break;
            case 2: // Left: round the column up
                tileRow = posY / TILE_SIZE;
                tileCol = (posX + (TILE_SIZE - 1)) / TILE_SIZE;
                break;
            default:
                tileRow = posY / TILE_SIZE;
                tileCol = posX / TILE_SIZE;
                break;
        }
        return new int[] { tileRow, tileCol };
    }

    // Draws the sprite's label and its frame, mirrored when facing right
    public void draw(Graphics g) {

        int flipMode = 0, checkVal = 0, paletteIndex = 0;

        // Resolve image bank and frame index from animId
        switch (animId) {
            // An animId of -1 draws neither label nor frame; animIds that are not listed keep bank
            // 0 and frame 0.
            case -1: return;
            case 0:  checkVal = 0; break;
            case 1:  paletteIndex = 0;  checkVal = 12; break;
            case 2:  paletteIndex = 0;  checkVal = 13; break;
            case 3: case 4: case 5: paletteIndex = 1; checkVal = 16; break;
            case 6:  paletteIndex = 1; checkVal = 17; break;
            case 7:  paletteIndex = 3; checkVal = 28; break;
            case 8: case 13: paletteIndex = 2; checkVal = 18; break;
            case 9:  paletteIndex = 5; checkVal = 139; break;
            case 10: case 11: case 12: paletteIndex = 2; checkVal = 19; break;
            case 14: case 21: paletteIndex = 0; checkVal = 15; break;
            case 15: case 16: paletteIndex = 4; checkVal = 29; break;
            case 17: case 18: case 19: paletteIndex = 0; checkVal = 14; break;
            case 25: paletteIndex = 5; checkVal = 138; break;
            case 27: paletteIndex = 6; checkVal = 137; break;
            case 28: paletteIndex = 7; checkVal = 133; break;
            case 29: paletteIndex = 7; checkVal = 134; break;
            case 30: paletteIndex = 7; checkVal = 135; break;
            case 31: paletteIndex = 7; checkVal = 136; break;
            case 32: paletteIndex = 8; checkVal = 140; break;
            case 33: paletteIndex = 8; checkVal = 141; break;
            case 34: paletteIndex = 8; checkVal = 142; break;
            case 35: paletteIndex = 9; checkVal = 143; break;
            case 36: paletteIndex = 10; checkVal = 144; break;
            default: break;
        }

        // paletteIndex picks the image bank from the current map's row of animTable, while
        // imageIndex, one higher, indexes frameWidths.
        int imageIndex = paletteIndex + 1;
        byte index = Images.animTable[GameScreen.mapId][paletteIndex];
        int sourceX;

        if (direction == 3) {
            // Facing right: mirror the frame and take it from the opposite side of the image
            flipMode = Images.FLIP_HORIZONTAL;
            // Mirroring measures the frame from the image's far side: image width 64, srcX 10 and
            // srcW 16 give sourceX 38.
            sourceX = Images.frameWidths[imageIndex] - GameData.srcX[checkVal] - GameData.srcW[checkVal];
        } else {
            sourceX = GameData.srcX[checkVal];
        }

        g.setColor(0, 0, 0);
        try {
            // The label sits at the sprite's horizontal middle, 12 pixels above its top in screen
            // space; a failure here is ignored so the frame is still drawn.
            GameScreen.drawShadowText(g, GameData.spriteLabels[animId], posX - GameScreen.cameraX + (width >> 1),
                    posY - GameScreen.cameraY - 12, 96, 50, 0, 255, 255, 255, 17);
        } catch (Exception e) {}
        try {
            Images.drawFrame(index, g, posX - GameScreen.cameraX, posY - GameScreen.cameraY, sourceX,
                    GameData.srcY[checkVal], GameData.srcW[checkVal], GameData.srcH[checkVal], 20, flipMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Collision slot resolution
    public int resolveSlot(Sprite other) {
        // A non-zero state returns this sprite's own slot; only state 0 uses the other sprite's
        // slot.
        if (state != 0) return slot;
        return other.slot;
    }
}
