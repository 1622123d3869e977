/*
 * Models one battle opponent. The constructor sets its slot and state, fills attack, defence, hp,
 * exp and moneyDrop from a fixed table keyed by level, caches whether its spriteType counts as
 * airborne and clears the iced counter. In a fight, countHurtEnemy rolls the damage the player
 * deals to it from role.damage, while Role.countHurtRole reads attack and icedTurns to roll the
 * damage it deals back. drawEnemy turns animId into a clip index in the GameData source tables and
 * an image slot through Images.animTable for the current map, mirroring when direction is 3.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends Sprite {
   public String name;
   public byte level = 0;
   public int attack;
   public int defence;
   /**
    * The defaults for hp, exp and moneyDrop equal the level-0 row of initStats.
    */
   public int hp = 62;
   public int exp = 6;
   /**
    * initStats never sets this, so enemies of every level keep 1.
    */
   public byte dodgeChance = 1;
   public int moneyDrop = 2;
   public boolean airborne;
   /**
    * Each call to Role.countHurtRole spends one of these turns and returns 0 damage while the
    * count is above 0.
    */
   public byte icedTurns;
   /**
    * setIced sets this together with icedTurns, but Role.countHurtRole clears it only on the first
    * call that finds icedTurns already at 0, so it stays true through the last skipped turn.
    */
   public boolean frozen;

   public Enemy(byte level, int startX, int startY) {
      super(level, (byte)20, (byte)20, startX, startY, (byte)2, (byte)0, level);
      // These are set after the superclass constructor, so they win over anything it stored.
      super.slot = -100;
      super.state = 2;
      this.level = level;
      // level must be stored first, because initStats reads this.level and not the argument.
      this.initStats();
      // This reads spriteType as it stands after the superclass constructor.
      this.updateAirborne();
      // Every enemy starts with no iced turns, so frozen starts false.
      this.setIced((byte)0);
   }

   /**
    * frozen follows the count: any positive number of turns freezes, and zero or a negative count
    * unfreezes. Example: setIced(2) gives icedTurns 2 and frozen true.
    */
   public void setIced(byte turns) {
      this.icedTurns = turns;
      if (turns > 0) {
         this.frozen = true;
      } else {
         this.frozen = false;
      }

   }

   /**
    * spriteType 1, 3 and 8 through 16 count as airborne, and every other value does not, 2 and 4
    * to 7 included. The result is cached, so call this again after spriteType changes.
    */
   public void updateAirborne() {
      if (super.spriteType >= 8 && super.spriteType <= 16 || super.spriteType == 1 || super.spriteType == 3) {
         this.airborne = true;
      } else {
         this.airborne = false;
      }

   }

   /**
    * Levels 0 to 14 scale steadily. Levels 15 and 16 use exp 0 and moneyDrop 0. Any other level
    * changes nothing, so from the constructor attack and defence stay 0 and the rest keep their
    * declared defaults.
    */
   public void initStats() {
      // Up to level 14 each step adds 2 attack and 10 defence, while hp, exp and moneyDrop grow
      // unevenly; for example, hp goes from 80 at level 4 to 95 at level 5.
      if (this.level == 0) {
         this.attack = 22;
         this.defence = 80;
         this.hp = 62;
         this.exp = 6;
         this.moneyDrop = 2;
      } else if (this.level == 1) {
         this.attack = 24;
         this.defence = 90;
         this.hp = 66;
         this.exp = 6;
         this.moneyDrop = 3;
      } else if (this.level == 2) {
         this.attack = 26;
         this.defence = 100;
         this.hp = 72;
         this.exp = 7;
         this.moneyDrop = 5;
      } else if (this.level == 3) {
         this.attack = 28;
         this.defence = 110;
         this.hp = 75;
         this.exp = 8;
         this.moneyDrop = 7;
      } else if (this.level == 4) {
         this.attack = 30;
         this.defence = 120;
         this.hp = 80;
         this.exp = 8;
         this.moneyDrop = 8;
      } else if (this.level == 5) {
         this.attack = 32;
         this.defence = 130;
         this.hp = 95;
         this.exp = 9;
         this.moneyDrop = 10;
      } else if (this.level == 6) {
         this.attack = 34;
         this.defence = 140;
         this.hp = 102;
         this.exp = 9;
         this.moneyDrop = 12;
      } else if (this.level == 7) {
         this.attack = 36;
         this.defence = 150;
         this.hp = 106;
         this.exp = 10;
         this.moneyDrop = 13;
      } else if (this.level == 8) {
         this.attack = 38;
         this.defence = 160;
         this.hp = 110;
         this.exp = 10;
         this.moneyDrop = 15;
      } else if (this.level == 9) {
         this.attack = 40;
         this.defence = 170;
         this.hp = 113;
         this.exp = 11;
         this.moneyDrop = 17;
      } else if (this.level == 10) {
         this.attack = 42;
         this.defence = 180;
         this.hp = 117;
         this.exp = 11;
         this.moneyDrop = 18;
      } else if (this.level == 11) {
         this.attack = 44;
         this.defence = 190;
         this.hp = 130;
         this.exp = 12;
         this.moneyDrop = 20;
      } else if (this.level == 12) {
         this.attack = 46;
         this.defence = 200;
         this.hp = 142;
         this.exp = 12;
         this.moneyDrop = 22;
      } else if (this.level == 13) {
         this.attack = 48;
         this.defence = 210;
         this.hp = 145;
         this.exp = 12;
         this.moneyDrop = 23;
      } else if (this.level == 14) {
         this.attack = 50;
         this.defence = 220;
         this.hp = 150;
         this.exp = 13;
         this.moneyDrop = 25;
      } else {
         // Level 15 has less defence (180) than level 14 (220) but more hp, and level 16 is far
         // stronger on every stat.
         if (this.level == 15) {
            this.attack = 60;
            this.defence = 180;
            this.hp = 180;
            this.exp = 0;
            this.moneyDrop = 0;
         }

         if (this.level == 16) {
            this.attack = 105;
            this.defence = 315;
            this.hp = 260;
            this.exp = 0;
            this.moneyDrop = 0;
         }
      }

   }

   /**
    * Returns the damage the player deals to this enemy, never below 0. A dodge roll comes first;
    * if it fails, a second roll picks a percentage of role.damage. Any skillHurt other than -1
    * then replaces the result, even after a dodge, so only -1 keeps the rolled value.
    */
   public int countHurtEnemy(Role role, int skillHurt) {
      System.out.println("-------------countHurtEnemy---------------");
      int hurt = 0;
      // The unsigned shift clears the sign bit, so the roll is always 0 to 99. Rolls up to
      // dodgeChance dodge: with dodgeChance 1 that is rolls 0 and 1, a 2% chance.
      int roll = (Sprite.random.nextInt() >>> 1) % 100;
      // a low roll means the attack is dodged
      if (roll <= this.dodgeChance) {
         hurt = 0;
         System.out.println(new StringBuffer().append("tempRdm is : ").append(roll).toString());
         System.out.println("==isJook==");
      } else {
         int percent = 0;
         // This is a second, separate roll: 0–4 gives 200% (5%), 5–54 gives 100% (50%), 55–74
         // gives 90% (20%), 75–89 gives 80% (15%) and 90–99 gives 70% (10%).
         roll = (Sprite.random.nextInt() >>> 1) % 100;
         if (roll >= 0 && roll <= 4) {
            percent = 200;
            System.out.println(new StringBuffer().append("tempRdm is : ").append(roll).toString());
            System.out.println("==200==");
         } else if (roll >= 5 && roll <= 54) {
            percent = 100;
            System.out.println(new StringBuffer().append("tempRdm is : ").append(roll).toString());
            System.out.println("==100==");
         } else if (roll >= 55 && roll <= 74) {
            percent = 90;
            System.out.println(new StringBuffer().append("tempRdm is : ").append(roll).toString());
            System.out.println("==90==");
         } else if (roll >= 75 && roll <= 89) {
            percent = 80;
            System.out.println(new StringBuffer().append("tempRdm is : ").append(roll).toString());
            System.out.println("==80==");
         } else if (roll >= 90 && roll <= 99) {
            percent = 70;
            System.out.println(new StringBuffer().append("tempRdm is : ").append(roll).toString());
            System.out.println("==70==");
         }

         // Integer division truncates: role.damage 20 at 90% gives 20*90/100 = 18, and damage 25
         // at 90% gives 22, not 22.5.
         hurt = role.damage * percent / 100;
         System.out.println(new StringBuffer().append("tempHurt is : ").append(hurt).toString());
      }

      if (skillHurt != -1) {
         hurt = skillHurt;
         System.out.println(new StringBuffer().append("tempHurt skill is : ").append(hurt).toString());
      }

      // Only a negative role.damage, or a negative skillHurt other than -1, can reach this clamp.
      if (hurt < 0) {
         hurt = 0;
      }

      return hurt;
   }

   /**
    * Draws the enemy with its top-left corner at screen point (x, y), since anchor 20 is TOP|LEFT.
    * animId -1 draws nothing, and any unlisted animId keeps clip 27 with frameSlot 0.
    */
   public void drawEnemy(Graphics g, int x, int y) {
      byte frameSlot = 0;
      int transform = 0;
      byte clip = 27;
      switch(super.animId) {
      case -1:
         return;
      case 0:
      case 2:
         clip = 39;
         frameSlot = 12;
         break;
      case 1:
      case 3:
         clip = 41;
         frameSlot = 12;
         break;
      case 4:
      case 6:
         clip = 37;
         frameSlot = 11;
         break;
      case 5:
      case 7:
         frameSlot = 11;
         clip = 35;
         break;
      case 8:
      case 10:
      case 16:
         frameSlot = 4;
         clip = 29;
         break;
      case 9:
         clip = 43;
         frameSlot = 12;
         break;
      case 11:
      case 13:
         frameSlot = 4;
         clip = 31;
         break;
      case 12:
         frameSlot = 4;
         clip = 33;
         break;
      case 14:
      case 15:
         frameSlot = 3;
         clip = 27;
         break;
      default:
         break;
      }

      // The mirrored clip is measured from the width in frameWidths at frameSlot + 1. Example:
      // width 96, srcX 10 and srcW 20 give a mirrored srcX of 96 - 10 - 20 = 66.
      int widthIndex = frameSlot + 1;
      byte image = Images.animTable[GameScreen.mapId][frameSlot];
      int srcX;
      if (this.direction == 3) {
         // facing the other way: draw mirrored, so take the clip from the opposite side
         transform = Images.FLIP_HORIZONTAL;
         srcX = Images.frameWidths[widthIndex] - GameData.srcX[clip] - GameData.srcW[clip];
      } else {
         srcX = GameData.srcX[clip];
      }

      // The frame switches every 4 ticks: counts 0–3 of each cycle of 8 draw the clip itself, and
      // counts 4–7 draw the frame just to its right at srcX + srcW.
      if (GameScreen.frameCount % 8 < 4) {
         Images.drawFrame(image, g, x, y, srcX, GameData.srcY[clip], GameData.srcW[clip], GameData.srcH[clip], 20, transform);
      } else {
         Images.drawFrame(image, g, x, y, srcX + GameData.srcW[clip], GameData.srcY[clip], GameData.srcW[clip], GameData.srcH[clip], 20, transform);
      }

   }
}
