/*
 * JUnit tests that drive a Game frame by frame and check the rules of monsters, skills, stages and
 * bosses through the fields they change. Each test builds its own Game and places monsters with
 * keep, only or strikeBoss. It then sets timers, health or positions directly on a Monster or on
 * game.canvas. It advances time with frame, frames, press, idle or until, and asserts on the
 * states, health, events and stage that result. No state is shared between tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the jobs rest on: how monsters wake, walk, shoot, take hits and fall, and the stage
 * and boost rules of the canvas.
 */
public class RulesTest {
   /**
    * Play on stage 0 with the hero at 160,288 facing right: the camera shows x 104..231.
    */
   static Game field() throws Exception {
      Game game = new Game().play();
      game.teleport(160, 288);
      return game;
   }

   @Test
   public void monstersWaitOffScreenAndSeparateWhenOverlapping() throws Exception {
      Game game = field();
      // keep(1, 2) returns an array of two monsters, read here as pair[0] and pair[1].
      Monster[] pair = game.keep(1, 2);
      pair[0].x = pair[1].x = 240;
      pair[0].y = pair[1].y = 288;
      // At x 240 the pair lies past the camera's right edge at 231, so five frames leave pair[0]
      // unmoved and still in state 0.
      game.frames(5);
      assertEquals(240, pair[0].x);
      assertEquals(0, pair[0].state);
      // Stacked at 220,240, inside the view, one frame sets blockState 4, and the next moves
      // pair[0] two pixels left to 218.
      pair[0].x = pair[1].x = 220;
      pair[0].y = pair[1].y = 240;
      game.frame();
      assertEquals(4, pair[0].blockState);
      game.frame();
      assertEquals(218, pair[0].x);
      game.frames(10);
      // The check uses a 16 by 32 box at pair[1]'s position, so after ten more frames the two must
      // no longer share space.
      assertFalse(pair[0].overlaps(pair[1].x, pair[1].y, 16, 32));
   }

   @Test
   public void aMonsterBlockedByAWallWalksAround() throws Exception {
      Game game = new Game().play();
      // Tiles 9,8 and 9,9 are solid, between the monster and the hero.
      game.teleport(112, 128);
      Monster enemy = game.only(1, 176, 128);
      boolean blocked = false;
      // The loop is capped at 80 frames and stops early once the monster reaches state 2; blocked
      // records whether blockState 1 was ever seen on the way.
      for(int i = 0; i < 80 && enemy.state != 2; ++i) {
         game.frame();
         blocked |= enemy.blockState == 1;
      }

      assertTrue(blocked);
      assertEquals(2, enemy.state);
      assertTrue(enemy.x < 144);
   }

   @Test
   public void archersShootOnlyWhenLinedUpAndArrowsHurt() throws Exception {
      Game game = field();
      // At y 248 the archer is 40 pixels off the hero's row of 288, so a primed shotTimer still
      // adds no effect.
      Monster archer = game.only(3, 200, 248);
      archer.shotTimer = 30;
      game.frame();
      assertNull(game.canvas.effectList[0]);
      archer.y = 288;
      archer.shotTimer = 30;
      game.frame();
      // Once on the hero's row, the same timer puts an entry in effectList[0] with element 2 set
      // to 1 and element 4 set to 0.
      assertEquals(1, game.canvas.effectList[0][2]);
      assertEquals(0, game.canvas.effectList[0][4]);
      // keep() takes no kinds here. Six frames later the hero is in actionState 6 and playerHealth
      // has ended at 494.
      game.keep();
      game.frames(6);
      assertEquals(6, game.canvas.actionState);
      assertEquals(494, game.canvas.playerHealth);
   }

   @Test
   public void theAttackHitsOnceInFrontAndNotBehind() throws Exception {
      Game game = field();
      Monster enemy = game.only(1, 176, 288);
      enemy.health = 1000;
      game.press(Game.FIRE);
      // The attack pushes the enemy beyond its starting x of 176, ahead of a hero at 160 who faces
      // right.
      assertTrue(enemy.x > 176);
      game.frames(3);
      // 1000 minus 900 is a single 100-point hit across three frames, not one hit per frame.
      assertEquals(900, enemy.health);
      // At 144 the enemy is behind the hero, so a second attack leaves health at 900.
      enemy.x = 144;
      game.press(Game.FIRE);
      game.frames(3);
      assertEquals(900, enemy.health);
   }

   @Test
   public void skillsHitTheirOwnAreasOncePerCastForDoubleDamage() throws Exception {
      Game game = field();
      game.canvas.secretUnlock = true;
      Monster[] pair = game.keep(1, 2);
      // sword: along his facing, not beside it
      pair[0].x = 224;
      pair[0].y = 288;
      pair[1].x = 224;
      pair[1].y = 232;
      pair[0].health = pair[1].health = 1000;
      game.press('1');
      // The sword takes 200 from pair[0] ahead of the hero. pair[1] is 56 pixels above that spot
      // and is not touched.
      assertEquals(800, pair[0].health);
      assertEquals(1000, pair[1].health);
      game.idle();
      // Idling after the cast deals no further damage, so each cast hits only once.
      assertEquals(800, pair[0].health);
      // vortex: close around him only
      pair[0].x = 184;
      pair[1].x = 224;
      pair[1].y = 288;
      game.press('3');
      // pair[0] at 184, 24 pixels from the hero, drops again from 800 to 600. pair[1] at 224 on
      // the same row stays at 1000.
      assertEquals(600, pair[0].health);
      assertEquals(1000, pair[1].health);
      game.idle();
      // blast: the wider ring, once its bursts start at frame 16
      pair[0].x = 112;
      pair[1].x = 224;
      pair[0].health = pair[1].health = 1000;
      game.press('7');
      game.frames(10);
      // Ten frames after the blast begins, pair[1] at 224 has not been hit. By frame 20 it has
      // lost 200.
      assertEquals(1000, pair[1].health);
      game.frames(10);
      assertEquals(800, pair[1].health);
      game.idle();
      // beam: everything on screen
      pair[0].x = 112;
      pair[1].x = 224;
      game.press('9');
      // pair[0] was also caught by the blast, from 1000 to 800, so the beam's 200 brings both
      // monsters to 600.
      assertEquals(600, pair[0].health);
      assertEquals(600, pair[1].health);
   }

   @Test
   public void monstersHitOnlyAnIdleOrAttackingHero() throws Exception {
      Game game = field();
      game.canvas.secretUnlock = true;
      Monster enemy = game.only(1, 176, 288);
      enemy.health = 1000;
      enemy.attackTimer = 20;
      // keyPressed followed by a single frame starts skill 1 (actionState 1). The primed monster
      // attack then leaves health at 500.
      game.canvas.keyPressed('1');
      game.frame();
      assertEquals(1, game.canvas.actionState);
      assertEquals(500, game.canvas.playerHealth);
      game.idle();
      // The loop waits up to 20 frames for the enemy to return to state 2 and the hero to
      // actionState 0, so the next attack meets an idle hero.
      for(int i = 0; i < 20 && (enemy.state != 2 || game.canvas.actionState != 0); ++i) {
         game.frame();
      }

      enemy.attackTimer = 20;
      game.frame();
      assertEquals(6, game.canvas.actionState);
      assertEquals(500 - enemy.power, game.canvas.playerHealth);
   }

   @Test
   public void aDefeatWaitsForAnIdleHeroAndNoSkillPastTheFourth() throws Exception {
      Game game = field();
      Monster enemy = game.only(1, 176, 288);
      enemy.health = 50;
      game.canvas.killCount = 4;
      game.canvas.skillsLearned = 4;
      game.press(Game.FIRE);
      // With 50 health, one attack puts the enemy in state 14.
      assertEquals(14, enemy.state);
      // Forcing actionState 4 holds back the removal. The enemy is still present after ten frames
      // and gone after twenty.
      game.canvas.actionState = 4;
      game.frames(10);
      assertTrue(game.has(enemy));
      game.frames(10);
      assertFalse(game.has(enemy));
      assertEquals(5, game.canvas.killCount);
      // With skillsLearned already at 4, the drop is never type 3.
      assertNotEquals(3, enemy.dropType);
   }

   @Test
   public void aLevelUpDuringTheAttackBoostEndsAtTheLevelsPower() throws Exception {
      Game game = field();
      game.keep();
      game.canvas.itemState = 2;
      // This adds the bonus by hand, as a boost would, before the 1000-frame boostTimer runs out.
      game.canvas.attackPower += game.canvas.attackBonus;
      game.canvas.boostTimer = 1000;
      game.canvas.score = 1001;
      game.frames(1005);
      assertEquals(2, game.canvas.level);
      assertEquals(0, game.canvas.itemState);
      // The score of 1001 raises the level to 2 during the boost. When the boost ends, itemState
      // is back to 0 and attackPower is 105.
      assertEquals(105, game.canvas.attackPower);
   }

   @Test
   public void everyStageLoadsWithFreeEntryAndExit() throws Exception {
      Game game = new Game().play();
      for(int stage = 1; stage < 8; ++stage) {
         game.keep();
         game.enterStage(stage);
         // Each stage from 1 to 7 must place the hero at its entry x and let him stand still
         // there. It must also allow standing 16 pixels above the exit's y.
         assertEquals(game.canvas.entryRects[stage][0], game.canvas.playerX);
         assertTrue(game.canvas.canMove(game.canvas.playerX, game.canvas.playerY, 0, 0));
         int[] exit = game.canvas.exitRects[stage];
         assertTrue(game.canvas.canMove(exit[0], exit[1] - 16, 0, 0));
      }

      // The bottom-left corner of the last map, the cell after its end being the first outside.
      game.keep();
      // 32 * 16 - 32 gives y 480. One frame from x 0 there moves the game to state 34.
      game.teleport(0, 32 * 16 - 32);
      game.frame();
      assertEquals(34, game.state());
   }

   @Test
   public void theExitsOfStagesThreeToFiveOpenWithADialog() throws Exception {
      Game game = new Game().play();
      game.keep();
      game.enterStage(3);
      game.keep();
      // At 464,96 on stage 3, one frame opens a dialog with event 10 and marks stageOpen[3].
      game.teleport(464, 96);
      game.frame();
      assertFalse(game.canvas.dialogClosed);
      assertEquals(10, game.canvas.currentEvent);
      assertTrue(game.canvas.stageOpen[3]);
      // FIRE is pressed at most 200 times, stopping once the dialog closes.
      for(int i = 0; i < 200 && !game.canvas.dialogClosed; ++i) {
         game.press(Game.FIRE);
      }

      game.until(7, 2);
      game.until(34, 60);
      assertEquals(4, game.canvas.currentStage);
   }

   @Test
   public void everyStagesPersonStartsItsOwnEvents() throws Exception {
      Game game = new Game().play();
      // Each stage's first event, indexed by stage: 0 for stage 0, up to 19 for stage 7.
      int[] firstEvents = {0, 2, 6, 8, 11, 14, 18, 19};
      for(int stage = 0; stage < 8; ++stage) {
         if (stage > 0) {
            game.keep();
            game.enterStage(stage);
         }

         game.besides(game.keep(9)[0]);
         game.frame();
         assertEquals(firstEvents[stage], game.canvas.currentEvent);
         assertTrue(game.canvas.eventFlags[stage][0]);
         // The dialog is closed by hand before the next stage is entered.
         game.canvas.dialogClosed = true;
      }
   }

   @Test
   public void theFirstBossFleesOpensTheExitAndStaysAway() throws Exception {
      Game game = new Game();
      // strikeBoss runs on a fresh Game without play(). It leaves the dialog for event 5 open and
      // stageOpen[1] set.
      Monster boss = game.strikeBoss(1);
      assertFalse(game.canvas.dialogClosed);
      assertEquals(5, game.canvas.currentEvent);
      assertTrue(game.canvas.stageOpen[1]);
      for(int i = 0; i < 500 && !game.canvas.dialogClosed; ++i) {
         game.press(Game.FIRE);
      }

      // One frame after the dialog closes, the boss is gone.
      game.frame();
      assertFalse(game.has(boss));
      game.teleport(336, 0);
      game.until(7, 2);
      game.until(34, 60);
      assertEquals(2, game.canvas.currentStage);
      game.backThroughEntry();
      assertEquals(1, game.canvas.currentStage);
      // Back on stage 1, keep(7) finds no monster, so the fled boss does not return.
      assertNull(game.keep(7)[0]);
   }

   @Test
   public void bossesFireTheirMapsShotAndKnockTheHeroBack() throws Exception {
      Game game = new Game().play();
      int[] kinds = {0, 1, 0, 0, 2, 3};
      // The step is 3 after stage 1 and 1 after that, so the stages tried are 1, 4 and 5. Their
      // shot kinds are kinds[1]=1, kinds[4]=2 and kinds[5]=3.
      for(int stage = 1; stage < 6; stage += stage == 1 ? 3 : 1) {
         game.keep();
         game.enterStage(stage);
         Monster boss = game.keep(7)[0];
         game.teleport(boss.x + 48, boss.y);
         boss.shotTimer = KnightGameCanvas.bossTimer;
         game.frame();
         assertEquals(kinds[stage], game.canvas.effectList[0][4]);
         // Clearing slot 0 lets the next stage's assertion read that stage's own shot.
         game.canvas.effectList[0] = null;
      }

      // This is the stage 5 boss, the last one entered.
      Monster boss = game.keep(7)[0];
      game.idle();
      game.besides(boss);
      boss.attackTimer = 20;
      game.frame();
      // A boss hit sets knockbackKind 42, and the next three frames push the hero right of where
      // he stood.
      assertEquals(42, game.canvas.knockbackKind);
      int x = game.canvas.playerX;
      game.frames(3);
      assertTrue(game.canvas.playerX > x);
   }

   @Test
   public void beatenBossesStayBeaten() throws Exception {
      Game game = new Game();
      Monster boss = game.strikeBoss(4);
      // bossAlive[4] is cleared as soon as the boss is struck.
      assertFalse(game.canvas.bossAlive[4]);
      game.frames(20);
      assertFalse(game.has(boss));
      game.enterStage(5);
      game.backThroughEntry();
      assertEquals(4, game.canvas.currentStage);
      // Leaving for stage 5 and coming back through the entry brings no kind 7 monster back.
      assertNull(game.keep(7)[0]);
   }
}
