/*
 * Monster drives one map object per instance through update, which takes the hero's position, and
 * draw. update runs its steps in a fixed order: dying countdown, off-screen reset, item pickup,
 * hits from the hero's current actionState, boss fire, contact with the hero, archer shots, then
 * walking with a sideways detour. The class shares state with the canvas on purpose: it writes
 * playerHealth, actionState, effectList, eventFlags, stageOpen, the itemPresent and bossAlive
 * arrays and the static canMove flags. It reads the canvas's movement checks computeMove and
 * canMove, so walls stop walking and knockback alike.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything on the map that is not the hero. Types 1..6 are enemies (3 and 4 archers), 7 the
 * boss of maps 1, 4, 5 and 7, 8 the map's item and 9 a person. x and y are map pixels of a 16x32
 * box, like the hero's. Directions are 0 down, 1 left, 2 right, 3 up.
 */
public class Monster {
   // One step along each direction.
   static final int[] stepX = {0, -1, 1, 0};
   /**
    * Indexed by direction, like stepX, so direction 3 (up) gives the step (0, -1). takeHits uses
    * both tables to place the attack box in front of the hero.
    */
   static final int[] stepY = {1, 0, 0, -1};
   /**
    * Per stage, how many of its first story flags the person plays. The flags after those belong
    * to a boss or an exit.
    */
   static final int[] personEvents = {2, 3, 2, 2, 2, 3, 1, 2};
   KnightGameCanvas canvas;
   int type;
   int x;
   int y;
   /**
    * Picks this enemy's row of frames in draw: frame 9 + spriteSlot * 8 + facing * 2 + step.
    */
   int spriteSlot;
   /**
    * Lowered by takeHits. At 0 or below the monster goes to state 14, except the map-1 boss, which
    * flees instead.
    */
   int health;
   /**
    * Taken from playerHealth in full each time a touching monster lands a hit.
    */
   int power;
   int scoreValue;
   /**
    * 0 waiting off screen, 1 walking, 2 touching the hero, 14 dying, 15 defeated or taken.
    */
   int state;
   /**
    * Set on every update that reaches the contact check, to the direction toward the hero. It
    * picks the draw frame and decides which of the hero's moves touchHero blocks.
    */
   int facing;
   /**
    * Counts calls to walk. In draw, walkStep / 4 % 2 switches the walk frame every four steps.
    */
   int walkStep;
   /**
    * The direction it was last blocked in, 4 while it overlaps another enemy, -1 when free.
    */
   int blockState;
   /**
    * The sideways direction taken while blockState holds. 3 - detour turns it around: 0 and 3
    * swap, and 1 and 2 swap.
    */
   int detour;
   /**
    * Starts at 4, the value chooseDrop gives when it picks neither a random drop nor a skill. The
    * item sets it from randomInRange(0, 2) instead.
    */
   int dropType;
   /**
    * Counts the frames spent touching the hero. A hit lands when it passes 20, so at most once
    * every 21 touching frames.
    */
   int attackTimer;
   /**
    * Shared by fireAtHero and shootArrow. Only one of them runs for a given type, so the two never
    * clash.
    */
   int shotTimer;
   /**
    * Counts the frames of state 14. draw also uses its parity to make the monster blink.
    */
   int dyingTimer;
   /**
    * The hero's actionState that last hit it, so that one attack or cast hits only once.
    */
   int hitBy;

   public Monster(KnightGameCanvas canvas, int type, int x, int y, int spriteSlot, int health, int power, int worth, int index) {
      this.canvas = canvas;
      this.type = type;
      this.x = x;
      this.y = y;
      this.spriteSlot = spriteSlot;
      this.health = health;
      this.power = power;
      this.scoreValue = worth;
      // The monster starts unblocked, and state and hitBy start at 0, so it waits off screen and
      // nothing has hit it yet.
      this.blockState = -1;
      this.dropType = 4;
   }

   public void update(int playerX, int playerY) {
      // A dying monster skips everything below, so it can neither be hit again nor move.
      if (this.state == 14) {
         // The drop is applied only to an idle hero, so the dying frames last until he is.
         ++this.dyingTimer;
         if (this.dyingTimer > 6 && this.canvas.actionState == 0) {
            this.chooseDrop();
            this.state = 15;
         }
         return;
      }

      // Off screen, the monster drops back to state 0 and does nothing else. Out of view it takes
      // no hits, walks nowhere and fires no shots.
      if (!this.canvas.isOnScreen(this.x, this.y)) {
         this.state = 0;
         return;
      }

      // Contact is a gap under 18 px on both axes. For example, a hero standing 16 px to the right
      // counts as touching, and one 18 px away does not.
      boolean touching = Math.abs(playerX - this.x) < 18 && Math.abs(playerY - this.y) < 18;
      if (this.type == 8) {
         if (touching) {
            this.canvas.itemPresent[KnightGameCanvas.currentMap] = false;
            // The pickup's drop is rolled here, not in chooseDrop, so the fifth-defeat skill rule
            // never applies to items.
            this.dropType = this.canvas.randomInRange(0, 2);
            this.state = 15;
         }
         return;
      }

      // People are never passed to takeHits, so no attack can hurt them.
      if (this.type != 9) {
         this.takeHits();
      }

      // Either takeHits has just started the dying state, or the map-1 boss has fled. In both
      // cases the monster stays frozen from now on.
      if (this.state == 14 || this.canvas.bossRemoved && this.type == 7) {
         return;
      }

      int toHero = this.directionTo(playerX, playerY);
      this.facing = toHero;
      // The boss fires before the contact check, so it keeps shooting even while it touches the
      // hero.
      if (this.type == 7) {
         this.fireAtHero(playerY, toHero);
      }

      // A touching monster returns here, so it stops walking, and an archer stops shooting while
      // it is in contact.
      if (touching) {
         this.state = 2;
         this.touchHero(toHero);
         return;
      }

      if (this.type == 9) {
         return;
      }

      this.state = 1;
      if (this.type == 3 || this.type == 4) {
         this.shootArrow(playerX, playerY, toHero);
      }

      // An overlap costs one frame of walking and is then cleared, so a later frame skips only if
      // blockState is set to 4 again.
      if (this.blockState == 4) {
         this.blockState = -1;
         return;
      }

      this.walk(playerX, playerY, toHero);
   }

   /**
    * The direction from this box toward the point, along the longer axis.
    */
   private int directionTo(int targetX, int targetY) {
      int dx = targetX - this.x;
      int dy = targetY - this.y;
      // Ties go to the horizontal axis. For example, dx = -10 and dy = 10 gives 1 (left). A box
      // exactly on the point gives 2, because dx < 0 is false.
      if (Math.abs(dx) >= Math.abs(dy)) {
         return dx < 0 ? 1 : 2;
      }

      return dy < 0 ? 3 : 0;
   }

   /**
    * Blocked along the hero's axis, it steps along the other one, the detour, until that way is
    * free again. A blocked detour turns to the other side.
    */
   private void walk(int playerX, int playerY, int direction) {
      // While the hero's direction is still blocked (canMove tested with the same 2 px step), the
      // detour is walked instead. The block clears as soon as that way opens.
      if (this.blockState == direction) {
         if (this.canvas.canMove(this.x, this.y, direction, 2)) {
            this.blockState = -1;
         } else {
            direction = this.detour;
         }
      }

      int[] move = this.canvas.computeMove(this.x, this.y, direction, 2);
      this.x = move[0];
      this.y = move[1];
      // computeMove returns the new x and y plus a flag in move[2]. A flag of 1 is handled here as
      // a blocked step.
      if (move[2] == 1) {
         if (direction == this.detour && this.blockState != -1) {
            // The detour itself is blocked, so it turns to the opposite side, for example from 3
            // (up) to 0 (down), and tries that way on the next frame.
            this.detour = 3 - this.detour;
         } else {
            this.blockState = direction;
            if (direction == 1 || direction == 2) {
               // On the first block the detour goes along the other axis, toward the hero. Blocked
               // going right with the hero higher up (playerY < y), it picks 3 (up).
               this.detour = playerY < this.y ? 3 : 0;
            } else {
               this.detour = playerX < this.x ? 1 : 2;
            }
         }
      }

      ++this.walkStep;
   }

   /**
    * Stops the hero's step toward it, makes him fight back, and hits him now and then.
    */
   private void touchHero(int toHero) {
      // 3 - toHero is the opposite of the direction toward the hero, which is the hero's step
      // toward this monster. For example, with the hero to the left (toHero 1) the case is 2, so
      // canMoveRight is cleared.
      switch (3 - toHero) {
         case 0:
            KnightGameCanvas.canMoveDown = false;
            break;
         case 1:
            KnightGameCanvas.canMoveLeft = false;
            break;
         case 2:
            KnightGameCanvas.canMoveRight = false;
            break;
         default:
            KnightGameCanvas.canMoveUp = false;
            break;
      }

      if (this.type == 9) {
         this.talk();
         return;
      }

      this.canvas.autoAttack = true;
      ++this.attackTimer;
      if (this.attackTimer > 20) {
         this.attackTimer = 0;
         // The hit lands only while the hero is idle (0) or in actionState 5. Any other action, or
         // an earlier hit still playing (6), spares him, though the timer has already been reset.
         if (this.canvas.actionState == 0 || this.canvas.actionState == 5) {
            this.canvas.actionState = 6;
            this.canvas.playerHealth -= this.power;
            this.canvas.hitDirection = toHero;
            // knockbackKind is 42 for a boss hit and 0 otherwise. actionFrame restarts at 0 so the
            // hit plays from its start.
            this.canvas.knockbackKind = this.type == 7 ? 42 : 0;
            this.canvas.actionFrame = 0;
         }
      }
   }

   /**
    * Plays the stage's first story event of the person's that has not been played.
    */
   private void talk() {
      int stage = KnightGameCanvas.currentMap;
      // first is the event number of the stage's flag 0, which is also its index in eventDialogs.
      // takeHits uses flag [1][3] for event 5, so the rows before stage 1 hold 2 flags.
      int first = 0;
      for(int i = 0; i < stage; ++i) {
         first += this.canvas.eventFlags[i].length;
      }

      // Only the first personEvents[stage] flags are tried, and one event starts per call. Once
      // they are all set, talking changes nothing.
      for(int k = 0; k < personEvents[stage]; ++k) {
         if (!this.canvas.eventFlags[stage][k]) {
            this.canvas.eventFlags[stage][k] = true;
            this.canvas.currentEvent = first + k;
            this.canvas.dialogClosed = false;
            return;
         }
      }
   }

   /**
    * Every bossTimer ticks the boss fires at the hero: kind 1 on map 1, 2 on map 4, and on maps 5
    * and 7 the wide kind 3, centred on the boss and sent up or down.
    */
   private void fireAtHero(int playerY, int toHero) {
      ++this.shotTimer;
      // The shot fires on the tick after shotTimer passes bossTimer, so once every bossTimer + 1
      // ticks.
      if (this.shotTimer > KnightGameCanvas.bossTimer) {
         this.shotTimer = 0;
         if (KnightGameCanvas.currentMap == 1 || KnightGameCanvas.currentMap == 4) {
            this.addEffect(new int[]{this.x, this.y + 16, toHero, 3, KnightGameCanvas.currentMap == 1 ? 1 : 2, 0});
         } else {
            // x - 64 moves the wide shot's left edge so that the shot is centred on the boss. It
            // only ever goes up (3) or down (0), even when the hero stands to one side.
            this.addEffect(new int[]{this.x - 64, this.y + 8, playerY < this.y ? 3 : 0, 3, 3, 0});
         }
      }
   }

   /**
    * Archers shoot along a row or column when the hero stands in it.
    */
   private void shootArrow(int playerX, int playerY, int toHero) {
      ++this.shotTimer;
      // Archers fire once 30 ticks have passed and the hero is within 8 px of their column or row.
      // The timer is reset only when a free slot took the arrow, so a full effectList makes them
      // try again every tick.
      if (this.shotTimer > 30 && (Math.abs(playerX - this.x) < 8 || Math.abs(playerY - this.y) < 8)
         && this.addEffect(new int[]{this.x + 4, this.y + 8, toHero, 4, 0, 0})) {
         this.shotTimer = 0;
      }
   }

   /**
    * Puts a projectile (x, y, direction, speed, kind, age) in the first free slot of effectList,
    * if there is one.
    */
   private boolean addEffect(int[] effect) {
      // Takes the first null slot. On a full list the shot is dropped. fireAtHero ignores the
      // result, so a boss shot fired into a full list is lost.
      for(int i = 0; i < this.canvas.effectList.length; ++i) {
         if (this.canvas.effectList[i] == null) {
            this.canvas.effectList[i] = effect;
            return true;
         }
      }

      return false;
   }

   /**
    * The plain attack hits a tile in front of the hero, the sword his line of sight, the vortex
    * close around him, the blast a wider ring once its bursts start, and the beam the screen.
    */
   private void takeHits() {
      int action = this.canvas.actionState;
      // hitBy clears as soon as the hero's action changes, including to 0. One attack or cast
      // therefore hits at most once, and the next different action can hit again.
      if (action != this.hitBy) {
         this.hitBy = 0;
      }

      if (this.hitBy != 0) {
         return;
      }

      // heroFrame 1..3 gives 0 (down), 4..6 gives 1 (left), 7..9 gives 2 (right) and 10..12 gives
      // 3 (up).
      int heroFacing = (KnightGameCanvas.heroFrame - 1) / 3;
      int heroX = this.canvas.playerX;
      int heroY = this.canvas.playerY;
      boolean hit = false;
      switch (action) {
         case 1:
         case 5:
            // The box starts next to the hero and runs reach px in his facing. A plain attack
            // facing right gives (heroX + 16, heroY, 16, 32), the tile beside him. Facing up, the
            // sword gives (heroX, heroY - 112, 16, 128).
            int reach = action == 5 ? 16 : 112;
            hit = this.overlaps(
               heroX + (stepX[heroFacing] < 0 ? -reach : stepX[heroFacing] * 16),
               heroY + (stepY[heroFacing] < 0 ? -reach : stepY[heroFacing] * 16),
               stepX[heroFacing] != 0 ? reach : 16,
               stepY[heroFacing] != 0 ? reach + 16 : 32
            );
            break;
         case 3:
            // The 64x64 box, like the 176x192 one below, shares its centre with the hero's 16x32
            // box: -24 + 32 = 8 and -16 + 32 = 16.
            hit = this.overlaps(heroX - 24, heroY - 16, 64, 64);
            break;
         case 7:
            hit = this.canvas.actionFrame >= 16 && this.overlaps(heroX - 80, heroY - 80, 176, 192);
            break;
         case 9:
            // The beam hits every monster that reached takeHits, meaning all enemies on screen.
            hit = true;
            break;
         default:
            break;
      }

      if (hit) {
         this.hitBy = action;
         // The plain attack deals attackPower and the skills deal double. With attackPower 100,
         // that is 100 or 200.
         this.health -= action == 5 ? this.canvas.attackPower : this.canvas.attackPower * 2;
         // Knockback pushes 8 px along the hero's facing through computeMove, so a wall stops it,
         // even for the ring-shaped skills.
         int[] move = this.canvas.computeMove(this.x, this.y, heroFacing, 8);
         this.x = move[0];
         this.y = move[1];
         // The map-1 boss never enters state 14. It stays in place, and once bossRemoved is set,
         // update no longer moves or fires it.
         if (this.health <= 0 && this.type == 7 && KnightGameCanvas.currentMap == 1) {
            // The stage-1 boss flees: its story event plays and the stage's exit opens.
            this.canvas.eventFlags[1][3] = true;
            this.canvas.currentEvent = 5;
            this.canvas.dialogClosed = false;
            this.canvas.stageOpen[1] = true;
            this.canvas.bossRemoved = true;
         } else if (this.health <= 0) {
            if (this.type == 7) {
               this.canvas.bossAlive[KnightGameCanvas.currentMap] = false;
            }

            this.state = 14;
            this.dyingTimer = 0;
         }
      }
   }

   /**
    * Chosen as it turns to state 15, when the canvas counts it, so every fifth defeat on a stage
    * teaches the next skill.
    */
   private void chooseDrop() {
      // killCount + 1 is this defeat's number. For example, killCount 4 makes this the fifth,
      // which teaches a skill while fewer than four are learned.
      if ((this.canvas.killCount + 1) % 5 == 0 && this.canvas.skillsLearned < 4) {
         this.dropType = 3;
      } else if (this.canvas.randomInRange(0, 2) == 0) {
         this.dropType = this.canvas.randomInRange(0, 2);
      } else {
         this.dropType = 4;
      }
   }

   /**
    * Whether this 16x32 box overlaps the given box.
    */
   public boolean overlaps(int otherX, int otherY, int width, int height) {
      // The test uses strict inequalities, so boxes that only share an edge do not overlap. A box
      // at x 0 and one at x 16 miss.
      return this.x < otherX + width && otherX < this.x + 16 && this.y < otherY + height && otherY < this.y + 32;
   }

   /**
    * monsterImage has the arrows in its first 32 px row; below it one row of 16x32 frames per
    * spriteSlot, two walk steps for each facing, and last a row of people. A boss is 32x48 on its
    * map's sheet, the item a 16x16 icon of itemImage. Dying frames blink.
    */
   public void draw(Graphics g) {
      // During dying, odd dyingTimer values draw nothing, which makes the monster blink.
      if (this.state == 14 && this.dyingTimer % 2 == 1) {
         return;
      }

      int screenX = this.x - KnightGameCanvas.cameraX;
      int screenY = this.y - KnightGameCanvas.cameraY;
      int step = this.walkStep / 4 % 2;
      if (this.type == 7) {
         Image sheet = KnightGameCanvas.bossThreeImage;
         if (KnightGameCanvas.currentMap == 1) {
            sheet = KnightGameCanvas.bossOneImage;
         } else if (KnightGameCanvas.currentMap == 4) {
            sheet = KnightGameCanvas.bossImage;
         } else if (KnightGameCanvas.currentMap == 5) {
            sheet = KnightGameCanvas.bossTwoImage;
         }

         // The 32x48 frame is drawn 8 px left of and 16 px above the box. That centres it across
         // the box and lines up their bottom edges.
         this.canvas.drawFrame(g, sheet, screenX - 8, screenY - 16, 1 + this.facing * 2 + step, 32, 48);
      } else if (this.type == 8) {
         // The 16x16 icon at (64, 32) of itemImage is drawn 16 px down, into the lower half of the
         // box. The anchor 20 is Graphics.TOP | LEFT.
         this.canvas.drawRegion(g, KnightGameCanvas.itemImage, screenX, screenY + 16, 64, 32, 16, 16, 20);
      } else if (this.type == 9) {
         // People have no walk step in their frame number, so they never animate.
         this.canvas.drawFrame(g, KnightGameCanvas.monsterImage, screenX, screenY, 41 + this.facing * 2, 16, 32);
      } else {
         this.canvas.drawFrame(g, KnightGameCanvas.monsterImage, screenX, screenY, 9 + this.spriteSlot * 8 + this.facing * 2 + step, 16, 32);
      }
   }
}
