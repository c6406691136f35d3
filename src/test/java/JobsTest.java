/*
 * The tests share one emulator through Game.start. Each builds a fresh Game, reaches a state with
 * key presses and frames, sometimes sets canvas fields directly to skip play, and then checks
 * fields or painted pixels. The states checked are the gameState numbers the code reports: 46
 * title, 34 play, 47 in-game menu, 7 and 8 stage fade, 10 story, 58 pan, 35 win, 36 game over, 53
 * options, 48 to 51 help, 54 about and 55 pause.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test per job of the player (shared/jobs.md), each through GameMidlet and KnightGameCanvas
 * as they run.
 */
public class JobsTest {
   /**
    * The colour shows looks for after the stage fade, the win, the game over and the pause.
    */
   static final int GREEN = 0x00ff00;

   /**
    * Scans every pixel of the 128x128 screen and stops at the first match.
    */
   static boolean shows(Game game, int colour) {
      for(int y = 0; y < 128; ++y) {
         for(int x = 0; x < 128; ++x) {
            if (game.pixel(x, y) == colour) {
               return true;
            }
         }
      }

      return false;
   }

   // A torn image body may never finish loading: the timeout turns that hang into a failure.
   @Test(timeout = 60000)
   public void job01StartShowsSplashLogoThenTitle() throws Exception {
      Game.start();
      // The start thread must pass states 1, 11 and 46 in that order before the title.
      assertEquals(" 1 11 46", Game.startStates);
      Game game = new Game();
      game.frame();
      // The first frame of a fresh canvas paints the splash, checked by its middle pixel.
      assertEquals(Game.colour(KnightGameCanvas.splashImage), game.pixel(64, 64));
      game.toTitle();
      game.frame();
      assertEquals(Game.colour(KnightGameCanvas.menuImage), game.pixel(5, 5));
      // A stream may return fewer bytes than asked: here menu.bin comes in two parts.
      InputStream file = Game.class.getResourceAsStream("/images/menu.bin");
      byte[] head = new byte[10];
      new DataInputStream(file).readFully(head);
      // The 10-byte head is read in full, so the chained stream's first read ends at byte 10.
      // readSizedImage must keep reading to get the whole image.
      Image menu = game.canvas.readSizedImage(new SequenceInputStream(new ByteArrayInputStream(head), file));
      assertEquals(Game.colour(KnightGameCanvas.menuImage), Game.colour(menu));
   }

   @Test
   public void job02TitleMenuChoosesAndPicks() throws Exception {
      Game game = new Game();
      game.toTitle();
      // LEFT from entry 0 wraps to 5, and three RIGHT presses go 0, 1, 2. The '5' key then picks
      // entry 2 like fire, which leads to state 53.
      game.press(Game.LEFT);
      assertEquals(5, game.canvas.menuChoice);
      game.press(Game.RIGHT);
      game.press(Game.RIGHT);
      game.press(Game.RIGHT);
      assertEquals(2, game.canvas.menuChoice);
      game.press('5');
      assertEquals(53, game.state());
   }

   @Test
   public void job03NewGameResetsSaveTellsStoryAndPans() throws Exception {
      Game game = new Game().play();
      // Entering stage 1 saves stage 1, so the new game has to reset that to 0.
      game.enterStage(1);
      game.toTitleFromPlay();
      game.pick(0);
      assertEquals(10, game.state());
      assertTrue(game.canvas.loadSaveData());
      assertEquals(0, game.canvas.currentStage);
      int scroll = game.canvas.textScrollY;
      game.frames(10);
      // The story text scrolls up 1 px a frame, so 10 frames lower textScrollY by 10.
      assertEquals(scroll - 10, game.canvas.textScrollY);
      game.press(Game.BACK);
      game.until(58, 100);
      game.until(34, 250);
      assertEquals(0, game.canvas.currentStage);
      assertEquals(5, game.canvas.playerX);
      assertEquals(368, game.canvas.playerY);
   }

   @Test
   public void job04WalkingFacesStopsAtWallsAndIsCoveredAbove() throws Exception {
      Game game = new Game().play();
      game.keep();
      // Tiles 9,8 and 9,9 are solid; the hero's feet walk along row 9.
      game.teleport(80, 128);
      game.hold(Game.RIGHT, 20);
      // The wall stops him at 128 with his box's right edge at 144. Frame 7 faces right, and the
      // camera centres his middle, so 128 + 8 - 64 = 72.
      assertEquals(128, game.canvas.playerX);
      assertEquals(7, KnightGameCanvas.heroFrame);
      assertEquals(game.canvas.playerX + 8 - 64, KnightGameCanvas.cameraX);
      game.hold('8', 2);
      assertEquals(136, game.canvas.playerY);
      // Tile 6,10 is drawn above sprites: it covers his lower half only.
      game.teleport(96, 144);
      game.frame();
      int x = game.canvas.heroScreenX + 4;
      // 24 px down lies in his lower half, covered by the tile. 8 px down lies in his upper half,
      // still showing his own image.
      assertEquals(Game.colour(KnightGameCanvas.tileImage), game.pixel(x, game.canvas.heroScreenY + 24));
      assertEquals(Game.colour(KnightGameCanvas.runImage), game.pixel(x, game.canvas.heroScreenY + 8));
   }

   @Test
   public void job05EnemiesChaseBlockHitAndAreFoughtBack() throws Exception {
      Game game = new Game().play();
      game.teleport(160, 288);
      // The enemy starts 60 px to the right. At 2 px a step it closes to under 18 px in about 22
      // frames, well inside the 40 allowed.
      Monster enemy = game.only(1, 220, 288);
      enemy.health = 1000;
      for(int i = 0; i < 40 && enemy.state != 2; ++i) {
         game.frame();
      }

      assertEquals(2, enemy.state);
      int x = game.canvas.playerX;
      // The enemy touches from the right, so touchHero clears canMoveRight and holding RIGHT
      // leaves the hero where he is.
      game.hold(Game.RIGHT, 3);
      assertEquals(x, game.canvas.playerX);
      // 60 touching frames give the enemy room for at least two hits, at one per 21 frames.
      // Meanwhile the hero's fighting back lowers the enemy's health.
      game.frames(60);
      assertTrue(game.canvas.playerHealth < 500);
      assertTrue(enemy.health < 1000);
   }

   @Test
   public void job06DefeatGivesScoreBoostAndLevel() throws Exception {
      Game game = new Game().play();
      game.teleport(160, 288);
      Monster enemy = game.only(1, 176, 288);
      enemy.health = 50;
      // A seed whose first two picks give a drop (0 of 0..2), then the attack boost (0).
      long seed = 0;
      // Tries seeds 0, 1, 2 and so on until the first two draws, made non-negative and taken
      // modulo 3, both give 0.
      for(Random r = new Random(seed); (r.nextInt() >>> 1) % 3 != 0 || (r.nextInt() >>> 1) % 3 != 0; r = new Random(++seed)) {
      }

      KnightGameCanvas.random = new Random(seed);
      game.frames(40);
      // After the dying frames the defeated enemy is gone from enemies, and score, which started
      // at 0, has risen by exactly its worth.
      assertFalse(game.has(enemy));
      assertEquals(enemy.scoreValue, game.canvas.score);
      assertEquals(2, game.canvas.itemState);
      // The boost raises attackPower from 100 to 150 while itemState is 2. Within 1000 frames it
      // runs out and both return.
      assertEquals(150, game.canvas.attackPower);
      game.frames(1000);
      assertEquals(0, game.canvas.itemState);
      assertEquals(100, game.canvas.attackPower);
      game.canvas.score = 1001;
      game.frame();
      // A score of 1001 gives level 2, which lifts maxHealthCap to 525 and attackPower from 100 to
      // 105.
      assertEquals(2, game.canvas.level);
      assertEquals(525, game.canvas.maxHealthCap);
      assertEquals(105, game.canvas.attackPower);
   }

   @Test
   public void job07FifthDefeatTeachesSkillThatCastsAndRecharges() throws Exception {
      Game game = new Game().play();
      game.teleport(160, 288);
      Monster enemy = game.only(2, 176, 288);
      enemy.health = 50;
      // With killCount 4, this defeat is the fifth, so chooseDrop gives the skill drop (dropType
      // 3).
      game.canvas.killCount = 4;
      game.frames(30);
      assertEquals(1, game.canvas.skillsLearned);
      game.frames(40);
      assertTrue(game.canvas.skillReady[0]);
      // '1' casts the first skill, which is actionState 1, the sword case in Monster.takeHits.
      game.press('1');
      assertEquals(1, game.canvas.actionState);
      game.frames(30);
      assertFalse(game.canvas.skillReady[0]);
      assertTrue(game.canvas.skillCharging[0]);
      // The spent skill charges for up to 800 frames before it is ready again.
      game.frames(800);
      assertTrue(game.canvas.skillReady[0]);
   }

   @Test
   public void job08ExitAndEntryChangeStageWithFadeNameAndSave() throws Exception {
      Game game = new Game().play();
      game.keep();
      // This is stage 0's exit. Standing on it starts the fade (7), whose name screen (8) shows
      // GREEN, and stage 1 begins with the hero at 0, 272.
      game.teleport(384, 320);
      game.frame();
      assertEquals(7, game.state());
      game.until(8, 30);
      game.frames(2);
      assertTrue(shows(game, GREEN));
      game.until(34, 30);
      assertEquals(1, game.canvas.currentStage);
      assertEquals(0, game.canvas.playerX);
      assertEquals(272, game.canvas.playerY);
      // Moving currentStage back and then loading shows that stage 1 was saved on the way in.
      game.canvas.currentStage = 0;
      assertTrue(game.canvas.loadSaveData());
      assertEquals(1, game.canvas.currentStage);
      // Walking off the entry and being put back on it returns the hero to stage 0 at x 384, its
      // exit.
      game.hold(Game.RIGHT, 5);
      game.keep();
      game.teleport(0, 272);
      game.until(7, 2);
      game.until(34, 60);
      assertEquals(0, game.canvas.currentStage);
      assertEquals(384, game.canvas.playerX);
   }

   @Test
   public void job09ThePersonTalksInTypedPages() throws Exception {
      Game game = new Game().play();
      Monster person = game.keep(9)[0];
      game.besides(person);
      // One touching frame makes the person play event 0 and opens the dialog, whose box covers
      // pixel (4, 120) while its text types out.
      game.frame();
      assertFalse(game.canvas.dialogClosed);
      assertEquals(0, game.canvas.currentEvent);
      assertEquals(Game.colour(KnightGameCanvas.dialogImage), game.pixel(4, 120));
      assertTrue(game.canvas.typing);
      game.press(Game.FIRE);
      assertNotNull(game.canvas.dialogScript);
      // Fire advances the dialog until the person's second event (1) starts, then until it closes.
      // At that point both of stage 0's person flags are set.
      for(int i = 0; i < 500 && game.canvas.currentEvent == 0; ++i) {
         game.press(Game.FIRE);
      }

      assertEquals(1, game.canvas.currentEvent);
      for(int i = 0; i < 500 && !game.canvas.dialogClosed; ++i) {
         game.press(Game.FIRE);
      }

      game.frames(5);
      assertTrue(game.canvas.dialogClosed);
      assertTrue(game.canvas.eventFlags[0][1]);
      // The person stays touching (state 2), but with every person flag set, talk starts nothing
      // new.
      assertEquals(2, person.state);
   }

   @Test
   public void job10TheLastBossBeatenWinsTheGame() throws Exception {
      Game game = new Game();
      game.strikeBoss(7);
      // Beating the map-7 boss gives the win state (35) and its GREEN screen. On the way back to
      // the title the save returns to stage 0 and menuChoice to 0.
      game.until(35, 30);
      game.frames(40);
      assertTrue(JobsTest.shows(game, GREEN));
      game.toTitle();
      assertEquals(0, game.canvas.menuChoice);
      assertTrue(game.canvas.loadSaveData());
      assertEquals(0, game.canvas.currentStage);
   }

   @Test
   public void job11TheMapsItemIsTakenOnce() throws Exception {
      Game game = new Game().play();
      Monster item = game.keep(8)[0];
      game.teleport(item.x, item.y);
      game.frame();
      assertFalse(game.has(item));
      assertFalse(game.canvas.itemPresent[0]);
      // The pickup's drop is random, so either a boost is running or the hero is playing action 4.
      assertTrue(game.canvas.itemState != 0 || game.canvas.actionState == 4);
      game.idle();
      game.enterStage(1);
      game.backThroughEntry();
      assertEquals(0, game.canvas.currentStage);
      // After a trip to stage 1 and back, stage 0 has no item, because itemPresent[0] stays false.
      assertNull(game.keep(8)[0]);
   }

   @Test
   public void job12GameOverRollsBackStageKeepsLevel() throws Exception {
      Game game = new Game().play();
      game.keep();
      game.enterStage(1);
      game.enterStage(2);
      // The stage is closed and level and score are set before death, so the test can check that
      // continuing restores the open stage and keeps level 4 and score 500.
      game.canvas.stageOpen[2] = false;
      game.canvas.level = 4;
      game.canvas.score = 500;
      // Health below 0 on the next frame gives game over (36). The title then offers entry 1
      // first, and it resumes on stage 2.
      game.canvas.playerHealth = -1;
      game.frame();
      assertEquals(36, game.state());
      game.frames(40);
      assertTrue(shows(game, GREEN));
      game.toTitle();
      assertEquals(1, game.canvas.menuChoice);
      game.press(Game.FIRE);
      game.until(34, 100);
      assertEquals(2, game.canvas.currentStage);
      assertTrue(game.canvas.stageOpen[2]);
      assertEquals(4, game.canvas.level);
      assertEquals(500, game.canvas.score);
   }

   @Test
   public void job13ContinueAndLoadResumeFromSave() throws Exception {
      Game game = new Game();
      game.toTitle();
      game.pick(1);
      // With an empty save, Continue leaves the game on the title.
      assertEquals(46, game.state());
      game.play();
      game.keep();
      game.enterStage(1);
      game.toTitleFromPlay();
      // currentStage is moved to 0 before each resume, so a result of 1 can only come from the
      // save. The in-game menu's entry 1 loads it as well.
      game.canvas.currentStage = 0;
      game.pick(1);
      game.until(34, 100);
      assertEquals(1, game.canvas.currentStage);
      game.canvas.currentStage = 0;
      game.press(Game.MENU);
      game.until(47, 30);
      game.press(Game.DOWN);
      game.press(Game.FIRE);
      game.until(34, 100);
      assertEquals(1, game.canvas.currentStage);
   }

   @Test
   public void job14PauseStopsAndResumes() throws Exception {
      Game game = new Game().play();
      game.press(Game.BACK);
      assertEquals(55, game.state());
      game.frame();
      assertTrue(shows(game, GREEN));
      game.press(Game.BACK);
      assertEquals(34, game.state());
      // hideNotify pauses the game, and because frame stops updating while hidden, the state stays
      // 55 until showNotify and BACK.
      game.canvas.hideNotify();
      game.frames(5);
      assertEquals(55, game.state());
      game.canvas.showNotify();
      game.press(Game.BACK);
      assertEquals(34, game.state());
   }

   @Test
   public void job15InGameMenuResumesWhereItStopped() throws Exception {
      Game game = new Game().play();
      game.keep();
      game.teleport(100, 200);
      game.press(Game.MENU);
      game.until(47, 30);
      // UP from entry 0 wraps to 5, and DOWN comes back to 0, which resumes play with the hero
      // where he was. Four DOWN presses reach entry 4, and the title comes up on the same press.
      game.press(Game.UP);
      assertEquals(5, game.canvas.menuChoice);
      game.press(Game.DOWN);
      game.press(Game.FIRE);
      game.until(34, 100);
      assertEquals(100, game.canvas.playerX);
      assertEquals(200, game.canvas.playerY);
      game.press(Game.MENU);
      game.until(47, 30);
      for(int i = 0; i < 4; ++i) {
         game.press(Game.DOWN);
      }

      game.press(Game.FIRE);
      assertEquals(46, game.state());
   }

   @Test
   public void job16OptionsTurnSoundOffAndReturn() throws Exception {
      Game game = new Game();
      game.toTitle();
      game.pick(2);
      // In title options, DOWN then fire turns sound off and returns straight to the title. In the
      // in-game menu, entry 2 opens options, and UP then fire turns it back on, returning to menu
      // 47.
      game.press(Game.DOWN);
      game.press(Game.FIRE);
      assertFalse(game.canvas.soundOn);
      assertEquals(46, game.state());
      game.play();
      game.press(Game.MENU);
      game.until(47, 30);
      game.press(Game.DOWN);
      game.press(Game.DOWN);
      game.press(Game.FIRE);
      game.press(Game.UP);
      game.press(Game.FIRE);
      assertTrue(game.canvas.soundOn);
      assertEquals(47, game.state());
   }

   @Test
   public void job17HelpPagesScrollAndGoBack() throws Exception {
      Game game = new Game();
      game.toTitle();
      game.pick(3);
      assertEquals(48, game.state());
      // From the help menu (48), fire opens the key guide (49), where DOWN scrolls one line. BACK,
      // two DOWN presses and fire open page 51, and two BACK presses lead to the title.
      game.press(Game.FIRE);
      assertEquals(49, game.state());
      game.press(Game.DOWN);
      assertEquals(1, game.canvas.scrollIndex);
      game.press(Game.BACK);
      game.press(Game.DOWN);
      game.press(Game.DOWN);
      game.press(Game.FIRE);
      assertEquals(51, game.state());
      game.frame();
      game.press(Game.BACK);
      game.press(Game.BACK);
      assertEquals(46, game.state());
   }

   @Test
   public void job18AboutScrollsAndGoesBack() throws Exception {
      Game game = new Game();
      game.toTitle();
      game.pick(4);
      assertEquals(54, game.state());
      game.frame();
      for(int i = 0; i < 10; ++i) {
         game.press(Game.DOWN);
      }

      // Scrolling stops at 9 - 4 = 5, so the last four lines stay on screen.
      assertEquals(GameData.aboutText.length - 4, game.canvas.scrollIndex);
      game.press(Game.BACK);
      assertEquals(46, game.state());
   }

   @Test
   public void job19ExitEndsTheMidlet() throws Exception {
      Game game = new Game();
      game.toTitle();
      game.pick(5);
      assertTrue((Boolean)Game.field("exitRequested").get(game.canvas));
      // run is called on the test thread and has to return once Exit has been picked. The check
      // then reads the emulator MIDlet's private destroyed flag, which quit's notifyDestroyed
      // sets.
      game.canvas.run();
      java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
      destroyed.setAccessible(true);
      assertTrue((Boolean)destroyed.get(Game.midlet));
   }

   @Test
   public void job20KeyCombosUnlockSkillsAndKeepHealth() throws Exception {
      Game game = new Game();
      game.toTitle();
      // Entering 2, 4, 6, 8 on the title makes '1' cast in the next game with no skill learned.
      game.press('2');
      game.press('4');
      game.press('6');
      game.press('8');
      game.play();
      game.keep();
      game.press('1');
      assertEquals(1, game.canvas.actionState);
      game = new Game();
      game.toTitle();
      // After 1, 3, 7, 9 on the title, health ends at 0 after 10 frames of a hit, yet the state is
      // still play (34) and not game over.
      game.press('1');
      game.press('3');
      game.press('7');
      game.press('9');
      game.play();
      game.keep();
      game.canvas.playerHealth = 5;
      game.canvas.actionState = 6;
      game.frames(10);
      assertEquals(34, game.state());
      assertEquals(0, game.canvas.playerHealth);
   }
}
