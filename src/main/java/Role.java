/*
 * Models the player. worn holds equipped items as values packed by ItemSlots, and computeStats
 * turns level plus those items into damage, hp, defence, inner power and dodge through the
 * GameData stat tables. Both constructors end in init, which equips the starting items, sets level
 * 1 and fills hp and innerPower. In battle, countHurtRole rolls what an Enemy deals to the player,
 * while Enemy.countHurtEnemy reads damage from here. Outside battle, update moves the player 4
 * pixels per tick while animFrame is 1, scrolling the shared GameScreen camera and reporting
 * collisions, and draw picks a walking or standing clip from direction and the animating and flip
 * flags.
 */
import javax.microedition.lcdui.Graphics;

public class Role extends Sprite {
   /**
    * update will not move the player while this is 2 or more.
    */
   public byte comboCount;
   /**
    * Each successful step in update toggles this, and draw shows a step pose only while it is
    * true.
    */
   public boolean animating;
   /**
    * draw toggles this itself each time it shows a step pose, alternating between the two step
    * clips.
    */
   public boolean flip;
   /**
    * update sets this true after a step and false when the step is blocked.
    */
   public boolean actionDone;
   public GameScreen game;
   /**
    * init sets this to -1; giveTask stores any value it is given.
    */
   public byte task;
   public byte taskEnemyKind;
   public byte taskItem;
   public byte taskGoal;
   public byte taskProgress;
   public byte rewardAmount;
   public byte rewardId;
   public byte rewardKind;
   /**
    * These are five equipment values, where 0 means empty. computeStats looks up worn[0] and
    * worn[3] in primaryStats, worn[2] and worn[4] in secondaryStats, and worn[1] in both.
    */
   public int[] worn;
   public ItemSlots formulas;
   public int startX = 160;
   public int startY = 232;
   public byte level = 1;
   public int baseDamage;
   public int damage;
   public int vitality;
   public int hp;
   public int maxHp;
   public int defence;
   public byte dodgeChance = 1;
   public int innerSkill;
   public int innerPower;
   public int maxInnerPower;
   public int exp = 0;
   public int nextLevelExp;
   public int money = 0;
   public int hpEffect;
   public int powerEffect;
   public byte hpEffectBattles;
   public byte powerEffectBattles;
   public byte skillCount;
   // Non-zero while a walking step is still under way; tickGame lets walking stop only at 0.
   public byte walkStep;
   // The player's x on the battle screen, where an enemy's strike lands.
   public int battlePosX = 17;

   public Role(int x, int y, byte animFrame, byte direction, byte width, byte height) {
      super.posX = this.startX;
      super.posY = this.startY;
      super.animFrame = animFrame;
      super.direction = direction;
      super.width = width;
      super.height = height;
      super.state = 0;
      this.init();
   }

   /**
    * Sets the start position and facing, then the 16 by 24 size, before init runs.
    */
   public Role() {
      this.resetFields();
      super.width = 16;
      super.height = 24;
      super.state = 0;
      this.init();
   }

   /**
    * Puts the player back at startX, startY with animFrame 0, facing direction 1.
    */
   public void resetFields() {
      super.posX = this.startX;
      super.posY = this.startY;
      super.animFrame = 0;
      super.direction = 1;
   }

   /**
    * Resets level, stats, equipment and counters as for a new game; it builds a fresh ItemSlots,
    * so any earlier formulas are dropped.
    */
   public void init() {
      this.startX = 160;
      this.startY = 232;
      // formulas and worn must exist before computeStats reads them.
      this.task = -1;
      this.worn = new int[5];
      this.formulas = new ItemSlots();
      // worn[0] and worn[1] start with the first primary entries at charge 1, while the first two
      // secondary entries are recharged in place to 10 and 5.
      this.worn[0] = this.formulas.setCharge(this.formulas.primary[0][0], 1);
      this.worn[1] = this.formulas.setCharge(this.formulas.primary[1][0], 1);
      this.formulas.secondary[0][0] = this.formulas.setCharge(this.formulas.secondary[0][0], 10);
      this.formulas.secondary[1][0] = this.formulas.setCharge(this.formulas.secondary[1][0], 5);
      this.hpEffect = 0;
      this.powerEffect = 0;
      this.hpEffectBattles = 0;
      this.powerEffectBattles = 0;
      this.level = 1;
      // hp and innerPower take the fresh level-1 values, so they have to be copied after
      // computeStats.
      this.computeStats();
      this.hp = this.maxHp;
      this.innerPower = this.maxInnerPower;
      this.exp = 0;
      this.dodgeChance = 1;
      this.money = 0;
      this.skillCount = 4;
   }

   /**
    * Example with nothing worn at level 1: baseDamage 10, damage 20, vitality 8,
    * maxHp 80, defence 40, innerSkill 8, maxInnerPower 40, dodgeChance 1. Bonus sums are cast to
    * byte, so sums past 127 wrap. level must be at least 1 for the levelTable lookup.
    */
   public void computeStats() {
      byte baseBonus;
      // Once either slot is set, both are looked up, so an empty slot is looked up as well.
      if ((this.worn[0] != 0) | (this.worn[1] != 0)) {
         baseBonus = (byte)(GameData.primaryStats[this.formulas.getId(this.worn[0])][this.formulas.getCount(this.worn[0])][1] + GameData.secondaryStats[this.formulas.getId(this.worn[1])][this.formulas.getCount(this.worn[1])][1]);
      } else {
         baseBonus = 0;
      }

      // Example at level 3 with nothing worn: baseDamage 12, damage 24, vitality 10, maxHp 100,
      // defence 50, innerSkill 10 and maxInnerPower 50.
      this.baseDamage = this.level + 9 + baseBonus;
      byte damageBonus;
      if (this.worn[0] != 0) {
         damageBonus = GameData.primaryStats[this.formulas.getId(this.worn[0])][this.formulas.getCount(this.worn[0])][0];
      } else {
         damageBonus = 0;
      }

      // The shift by one doubles baseDamage before the primary item's bonus is added.
      this.damage = (this.baseDamage << 1) + damageBonus;
      byte vitalityBonus;
      if ((this.worn[1] != 0) | (this.worn[2] != 0)) {
         vitalityBonus = (byte)(GameData.primaryStats[this.formulas.getId(this.worn[1])][this.formulas.getCount(this.worn[1])][1] + GameData.secondaryStats[this.formulas.getId(this.worn[2])][this.formulas.getCount(this.worn[2])][1]);
      } else {
         vitalityBonus = 0;
      }

      this.vitality = this.level + 7 + vitalityBonus;
      // Only maxima are set here: hp and innerPower keep their values, even when those end up
      // above the new maxima.
      this.maxHp = this.vitality * 10;
      byte defenceBonus;
      if (((this.worn[1] != 0) | (this.worn[2] != 0) | (this.worn[3] != 0) | (this.worn[4] != 0)) != false) {
         defenceBonus = (byte)(GameData.primaryStats[this.formulas.getId(this.worn[1])][this.formulas.getCount(this.worn[1])][0] + GameData.secondaryStats[this.formulas.getId(this.worn[2])][this.formulas.getCount(this.worn[2])][0] + GameData.secondaryStats[this.formulas.getId(this.worn[3])][this.formulas.getCount(this.worn[3])][0] + GameData.secondaryStats[this.formulas.getId(this.worn[4])][this.formulas.getCount(this.worn[4])][0]);
      } else {
         defenceBonus = 0;
      }

      this.defence = this.vitality * 5 + defenceBonus;
      byte innerSkillBonus;
      if (this.worn[4] != 0) {
         innerSkillBonus = GameData.secondaryStats[this.formulas.getId(this.worn[4])][this.formulas.getCount(this.worn[4])][1];
      } else {
         innerSkillBonus = 0;
      }

      this.innerSkill = this.level + 7 + innerSkillBonus;
      this.maxInnerPower = this.innerSkill * 5;
      // At level 1 this reads levelTable[0].
      this.nextLevelExp = GameData.levelTable[this.level - 1];
      byte dodgeBonus;
      if (this.worn[3] != 0) {
         dodgeBonus = GameData.primaryStats[this.formulas.getId(this.worn[3])][this.formulas.getCount(this.worn[3])][1];
      } else {
         dodgeBonus = 0;
      }

      this.dodgeChance = (byte)(1 + dodgeBonus);
   }

   /**
    * Returns the damage the enemy deals to the player. While the enemy is iced, each call spends
    * one turn and returns 0 without rolling. Example: after setIced(2), the first two calls return
    * 0 and the third rolls. Damage comes from enemy.attack alone; the player's defence is not read
    * here.
    */
   public int countHurtRole(Enemy enemy) {
      if (enemy.icedTurns > 0) {
         --enemy.icedTurns;
         System.out.println("-------------enemy Iced---------------");
         return 0;
      } else {
         enemy.frozen = false;
         System.out.println("-------------countHurtRole---------------");
         int hurt = 0;
         int roll = (Sprite.random.nextInt() >>> 1) % 100;
         // a low roll means the attack is dodged
         if (roll <= this.dodgeChance) {
            hurt = 0;
            System.out.println(new StringBuffer().append("tempRdm is : ").append(roll).toString());
            System.out.println("==isJook==");
         } else {
            int percent = 0;
            // These bands differ from Enemy.countHurtEnemy: 0–1 gives 200% (2%), 2–50 gives 100%
            // (49%), 51–75 gives 90% (25%), 76–95 gives 80% (20%) and 96–99 gives 70% (4%).
            roll = (Sprite.random.nextInt() >>> 1) % 100;
            if (roll <= 1) {
               percent = 200;
               System.out.println(new StringBuffer().append("tempRdm is : ").append(roll).toString());
               System.out.println("==200==");
            } else if (roll >= 2 && roll <= 50) {
               percent = 100;
               System.out.println(new StringBuffer().append("tempRdm is : ").append(roll).toString());
               System.out.println("==100==");
            } else if (roll >= 51 && roll <= 75) {
               percent = 90;
               System.out.println(new StringBuffer().append("tempRdm is : ").append(roll).toString());
               System.out.println("==90==");
            } else if (roll >= 76 && roll <= 95) {
               percent = 80;
               System.out.println(new StringBuffer().append("tempRdm is : ").append(roll).toString());
               System.out.println("==80==");
            } else if (roll >= 96 && roll <= 99) {
               percent = 70;
               System.out.println(new StringBuffer().append("tempRdm is : ").append(roll).toString());
               System.out.println("==70==");
            }

            // Example: attack 22 at 80% gives 22*80/100 = 17, truncated from 17.6.
            hurt = enemy.attack * percent / 100;
         }

         // Only a negative enemy.attack can reach this clamp.
         if (hurt < 0) {
            hurt = 0;
         }

         return hurt;
      }
   }

   /**
    * Task 1 and unknown values only reset the task progress and keep the previous task and reward
    * fields. Case 2 ends at the shared break below.
    */
   public void giveTask(byte task) {
      this.task = task;
      this.taskProgress = 0;
      switch(this.task) {
      // Each task that is set keeps rewardKind 1 and differs in enemy kind, item, goal and reward.
      case 0:
         this.taskEnemyKind = 0;
         this.taskItem = 0;
         this.taskGoal = 10;
         this.rewardAmount = 3;
         this.rewardId = 0;
         this.rewardKind = 1;
         break;
      case 2:
         this.taskEnemyKind = 6;
         this.taskItem = 1;
         this.taskGoal = 30;
         this.rewardAmount = 3;
         this.rewardId = 1;
         this.rewardKind = 1;
      case 1:
      default:
         break;
      // Case 3 comes after default, so only the value 3 reaches it; as the last group, it needs no
      // break.
      case 3:
         this.taskEnemyKind = 12;
         this.taskItem = 2;
         this.taskGoal = 10;
         this.rewardAmount = 2;
         this.rewardId = 2;
         this.rewardKind = 1;
      }

   }

   /**
    * The clip index depends on direction: direction 1 uses clips 0, 1 and 2; 3 uses 3, 4 and 5; 0
    * uses 6, 7 and 8; and 2 uses 9, 10 and 11, the first of each set being the standing pose. A
    * step pose is used only while animating is true and animFrame is 1. Each such draw toggles
    * flip, so drawing twice in one tick changes which step pose shows.
    */
   public void draw(Graphics g) {
      int clip = 0;
      int transform = 0;
      byte srcX = GameData.srcX[clip];
      switch(super.direction) {
      case 0:
         if (this.animating && super.animFrame == 1 && this.flip) {
            clip += 8;
            this.flip = !this.flip;
         } else if (this.animating && super.animFrame == 1 && !this.flip) {
            clip += 7;
            this.flip = !this.flip;
         } else {
            clip += 6;
         }

         srcX = GameData.srcX[clip];
         break;
      case 1:
         if (this.animating && super.animFrame == 1 && this.flip) {
            ++clip;
            this.flip = !this.flip;
         } else if (this.animating && super.animFrame == 1 && !this.flip) {
            clip += 2;
            this.flip = !this.flip;
         }

         srcX = GameData.srcX[clip];
         break;
      case 2:
         if (this.animating && super.animFrame == 1 && this.flip) {
            clip += 10;
            this.flip = !this.flip;
         } else if (this.animating && super.animFrame == 1 && !this.flip) {
            clip += 11;
            this.flip = !this.flip;
         } else {
            clip += 9;
         }

         srcX = GameData.srcX[clip];
         break;
      case 3:
         if (this.animating && super.animFrame == 1 && this.flip) {
            clip += 5;
            this.flip = !this.flip;
         } else if (this.animating && super.animFrame == 1 && !this.flip) {
            clip += 4;
            this.flip = !this.flip;
         } else {
            clip += 3;
         }

         srcX = GameData.srcX[clip];
      }

      // The world position minus the camera gives the screen point; the frame is drawn from slot
      // 0, and transform is always 0 here.
      Images.drawFrame(0, g, super.posX - GameScreen.cameraX, super.posY - GameScreen.cameraY, srcX, GameData.srcY[clip], GameData.srcW[clip], GameData.srcH[clip], 20, transform);
   }

   /**
    * Only animFrame 1 does anything; every other value returns -1 at once. It checks for
    * collisions first, then tries a 4-pixel step in the current direction (0 up, 1 down, 2 left, 3
    * right), and returns -1 unless a collision ended the tick early.
    */
   public int update() {
      switch(super.animFrame) {
      case 0:
      default:
         break;
      case 1:
         boolean passable = true;

         for(byte index = 0; index < GameScreen.visibleSprites.size(); ++index) {
            // Sprites with animFrame 4 are skipped. A false result from collidesWith counts as a
            // hit, and the scan ends at the first such sprite.
            if (((Sprite)GameScreen.visibleSprites.elementAt(index)).animFrame != 4) {
               passable = this.collidesWith((Sprite)GameScreen.visibleSprites.elementAt(index));
               if (!passable) {
                  // If the hit sprite has slot -1 and state 2, both animFrames become 3 and the
                  // method returns -100. Any other hit sets that sprite's animFrame to 0, stores
                  // its spriteType in questIndex and returns what resolveSlot gives.
                  if (((Sprite)GameScreen.visibleSprites.elementAt(index)).slot == -1 && ((Sprite)GameScreen.visibleSprites.elementAt(index)).state == 2) {
                     super.animFrame = 3;
                     ((Sprite)GameScreen.visibleSprites.elementAt(index)).animFrame = 3;
                     return -100;
                  }

                  ((Sprite)GameScreen.visibleSprites.elementAt(index)).animFrame = 0;
                  GameScreen.questIndex = ((Sprite)GameScreen.visibleSprites.elementAt(index)).spriteType;
                  return this.resolveSlot((Sprite)GameScreen.visibleSprites.elementAt(index));
               }
            }
         }

         // A blocked step leaves the position and animating unchanged and clears actionDone.
         if (!passable || !this.isPathClear() || this.comboCount >= 2) {
            this.actionDone = false;
            break;
         }

         // step 4 pixels and scroll the camera along while inside the map margins
         switch(super.direction) {
         case 0:
            // The camera follows only while the player is inside the margin band and the camera is
            // not already at the map edge, and it is clamped to the range 0 to map size minus
            // screen size. Example: cameraY 2 steps to -2 and is set to 0.
            if (super.posY <= 16 * GameData.mapHeights[GameScreen.mapId] - GameData.marginY && super.posY >= GameData.marginY && GameScreen.cameraY > 0) {
               GameScreen.cameraY -= 4;
               if (GameScreen.cameraY < 0) {
                  GameScreen.cameraY = 0;
                  GameScreen.redrawMap((byte)0);
               } else {
                  GameScreen.redrawMap((byte)0);
               }
            }

            // The player moves even when the camera cannot, so near the map edges the sprite walks
            // across the screen.
            super.posY -= 4;
            break;
         case 1:
            if (super.posY <= 16 * GameData.mapHeights[GameScreen.mapId] - GameData.marginY && super.posY >= GameData.marginY && GameScreen.cameraY < GameData.mapHeights[GameScreen.mapId] * 16 - GameScreen.screenHeight) {
               GameScreen.cameraY += 4;
               if (GameScreen.cameraY > GameData.mapHeights[GameScreen.mapId] * 16 - GameScreen.screenHeight) {
                  GameScreen.cameraY = GameData.mapHeights[GameScreen.mapId] * 16 - GameScreen.screenHeight;
                  GameScreen.redrawMap((byte)1);
               } else {
                  GameScreen.redrawMap((byte)1);
               }
            }

            super.posY += 4;
            break;
         case 2:
            if (super.posX >= GameData.marginX && super.posX <= 16 * GameData.mapWidths[GameScreen.mapId] - GameData.marginX && GameScreen.cameraX > 0) {
               GameScreen.cameraX -= 4;
               if (GameScreen.cameraX < 0) {
                  GameScreen.cameraX = 0;
                  GameScreen.redrawMap((byte)2);
               } else {
                  GameScreen.redrawMap((byte)2);
               }
            }

            super.posX -= 4;
            break;
         case 3:
            if (super.posX >= GameData.marginX && super.posX <= 16 * GameData.mapWidths[GameScreen.mapId] - GameData.marginX && GameScreen.cameraX < 16 * GameData.mapWidths[GameScreen.mapId] - GameScreen.screenWidth) {
               GameScreen.cameraX += 4;
               if (GameScreen.cameraX > 16 * GameData.mapWidths[GameScreen.mapId] - GameScreen.screenWidth) {
                  GameScreen.cameraX = 16 * GameData.mapWidths[GameScreen.mapId] - GameScreen.screenWidth;
                  GameScreen.redrawMap((byte)3);
               } else {
                  GameScreen.redrawMap((byte)3);
               }
            }

            super.posX += 4;
         }

         // Because each step toggles animating, draw shows the step pose and the standing pose on
         // alternate steps.
         this.actionDone = true;
         this.animating = !this.animating;
      }

      return -1;
   }
}
