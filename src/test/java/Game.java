/*
 * Game runs the real MIDlet once per test run in MicroEmulator, then gives each test its own
 * KnightGameCanvas on an empty record store. A test drives that canvas with keyPressed and
 * keyReleased between frame() calls. It reads private fields such as gameState, and calls
 * setHeroPosition, through reflection. The monster helpers edit the canvas's enemies array
 * directly, so tests can remove or place monsters before stepping frames.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper. start() runs GameMidlet in MicroEmulator without a window, as the README does with
 * one, and records the states its own thread passes until the title menu; then the game is hidden
 * so that its thread idles. Each test then makes a canvas the way GameMidlet.startApp does and
 * steps it frame by frame as its run loop does, painting each frame on a 128x128 screen.
 */
class Game {
   /**
    * Key codes passed to keyPressed exactly as they are. Number keys are passed as the characters
    * themselves, for example '5'.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;
   static GameMidlet midlet;
   /**
    * The gameState values the start thread passed through, in order, each preceded by a space.
    * job01 expects " 1 11 46".
    */
   static String startStates = "";
   KnightGameCanvas canvas;
   Image screen;
   Graphics g;

   /**
    * Synchronized and cached in midlet, so the emulator starts only once. Every later call returns
    * the same MIDlet.
    */
   static synchronized GameMidlet start() throws Exception {
      if (midlet == null) {
         System.setProperty("java.awt.headless", "true");
         Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
         midlet = (GameMidlet)MIDletBridge.getCurrentMIDlet();
         int last = -1;
         // Polls every 2 ms, for up to 30 s, until state 46 (the title). The loop ends without
         // error on timeout, so job01's check of startStates is what fails. A state shorter than
         // one poll can go unrecorded.
         for(long end = System.currentTimeMillis() + 30000L; last != 46 && System.currentTimeMillis() < end; Thread.sleep(2L)) {
            // Until startApp has made the canvas, last is kept, so nothing gets recorded.
            int now = midlet.canvas == null ? last : (Integer)field("gameState").get(midlet.canvas);
            if (now != last) {
               startStates += " " + now;
               last = now;
            }
         }

         // Putting a Form in front hides the canvas. The short sleep gives its thread time to see
         // that before tests build their own canvas.
         Display.getDisplay(midlet).setCurrent(new Form(""));
         Thread.sleep(200L);
      }

      return midlet;
   }

   /**
    * A fresh canvas on an empty save, as a first start of the game.
    */
   Game() throws Exception {
      start();
      // Deleted before each test, so every test starts on an empty save.
      MIDletBridge.getRecordStoreManager().deleteStores();

      // These are static, so they carry over from earlier canvases in the same JVM unless reset
      // here.
      KnightGameCanvas.inputFlags = 0;
      KnightGameCanvas.heroFrame = 1;
      this.canvas = new KnightGameCanvas(midlet);
      this.screen = Image.createImage(128, 128);
      this.g = this.screen.getGraphics();
      // What run() does before its loop.
      KnightGameCanvas.logoImage = Image.createImage("/images/cp.png");
   }

   static Field field(String name) throws Exception {
      Field f = KnightGameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   int state() throws Exception {
      return (Integer)field("gameState").get(this.canvas);
   }

   /**
    * One pass of the run loop.
    */
   void frame() {
      // Like the run loop, frame updates only while the canvas is visible, but it always paints. A
      // hidden canvas therefore keeps its state while frames pass.
      if (this.canvas.isVisible) {
         this.canvas.updateInput();
         this.canvas.updateTick();
      }

      // Resets the clip to the full 128x128 screen before every paint, so a clip left by the
      // previous paint cannot hide part of this frame.
      this.g.setClip(0, 0, 128, 128);
      this.canvas.paint(this.g);
   }

   void frames(int count) {
      for(int i = 0; i < count; ++i) {
         this.frame();
      }
   }

   /**
    * Runs frames until the state is reached; fails after max frames.
    */
   void until(int state, int max) throws Exception {
      // Runs no frames at all if the state already matches. until(46, 1) in toTitleFromPlay
      // therefore only checks the state.
      for(int i = 0; i < max && this.state() != state; ++i) {
         this.frame();
      }

      if (this.state() != state) {
         throw new AssertionError("state " + this.state() + " instead of " + state);
      }
   }

   /**
    * The frame between press and release lets the update see the key down. A second frame runs
    * after release.
    */
   void press(int key) {
      this.canvas.keyPressed(key);
      this.frame();
      this.canvas.keyReleased(key);
      this.frame();
   }

   /**
    * Unlike press, hold runs no frame after the release.
    */
   void hold(int key, int count) {
      this.canvas.keyPressed(key);
      this.frames(count);
      this.canvas.keyReleased(key);
   }

   /**
    * Title menu: right until the choice, then fire.
    */
   void pick(int choice) {
      // This loops forever if choice is never reached. RIGHT wraps around: job02 goes 5, 0, 1, 2.
      while(this.canvas.menuChoice != choice) {
         this.press(RIGHT);
      }

      this.press(FIRE);
   }

   void toTitle() throws Exception {
      this.until(46, 200);
   }

   /**
    * New game from the title, skipping the story and the pan, up to play on stage 0.
    */
   Game play() throws Exception {
      this.toTitle();
      this.pick(0);
      // The first BACK skips the story text (state 10) and the second skips the pan (58). After
      // that, play (34) must begin within 5 frames.
      this.press(BACK);
      this.until(58, 100);
      this.press(BACK);
      this.until(34, 5);
      return this;
   }

   /**
    * From play through the in-game menu's main menu entry to the title.
    */
   void toTitleFromPlay() throws Exception {
      this.press(MENU);
      this.until(47, 30);
      // The menu opens on entry 0, and UP wraps: two presses reach entry 4, the same entry that
      // four DOWN presses reach in job15.
      this.press(UP);
      this.press(UP);
      this.press(FIRE);
      this.until(46, 1);
   }

   /**
    * Places the hero and the camera the way loadStage does.
    */
   void teleport(int x, int y) throws Exception {
      Method m = KnightGameCanvas.class.getDeclaredMethod("setHeroPosition", int.class, int.class);
      m.setAccessible(true);
      m.invoke(this.canvas, x, y);
      // Redraws the map buffer for the new camera, so the next paint does not show the old view.
      this.canvas.redrawBuffer(KnightGameCanvas.bufferGraphics);
   }

   /**
    * Sends the hero through the exit of the given stage, as if he stood on it, and waits for play
    * on the next stage.
    */
   void enterStage(int stage) throws Exception {
      // currentStage is set to the stage before, with its exit opened and unblocked. The hero is
      // placed at the exit's x and 16 px above its y, then the fade (state 7) and play (34) are
      // awaited.
      this.canvas.currentStage = stage - 1;
      this.canvas.stageOpen[stage - 1] = true;
      this.canvas.exitBlocked = false;
      int[] exit = this.canvas.exitRects[stage - 1];
      this.canvas.playerX = exit[0];
      this.canvas.playerY = exit[1] - 16;
      this.until(7, 3);
      this.until(34, 60);
   }

   /**
    * Steps off the stage's entry and back on it, and waits for play on the stage before.
    */
   void backThroughEntry() throws Exception {
      this.keep();
      int[] entry = this.canvas.entryRects[this.canvas.currentStage];
      // Before stepping back onto the entry, one frame is spent 32 px to the side of it, or at x
      // 32 when the entry is at x 0.
      this.teleport(entry[0] == 0 ? 32 : entry[0] - 32, entry[1] - 16);
      this.frame();
      this.teleport(entry[0], entry[1] - 16);
      this.until(7, 2);
      this.until(34, 60);
   }

   /**
    * Places the hero right of the monster, facing it.
    */
   void besides(Monster monster) throws Exception {
      this.teleport(monster.x + 16, monster.y);
      // Frame 4 is the first frame of facing 1 (left) under the (heroFrame - 1) / 3 rule in
      // Monster.takeHits, so the hero faces the monster on his left.
      KnightGameCanvas.heroFrame = 4;
   }

   /**
    * New game, then the stage's boss, weak, beside the hero, who attacks it once.
    */
   Monster strikeBoss(int stage) throws Exception {
      this.play();
      // Clears stage 0's monsters first, so the only enemies the hero meets are the ones the new
      // stage spawns.
      this.keep();
      this.enterStage(stage);
      Monster boss = this.keep(7)[0];
      this.besides(boss);
      // Health 50 lets a single attack defeat the boss at any attackPower of 50 or more.
      boss.health = 50;
      this.press(FIRE);
      return boss;
   }

   /**
    * Keeps the first monster of each type that the map spawned and removes all others, so a
    * test meets only those.
    */
   Monster[] keep(int... types) {
      // Each kept slot takes the first monster of its type; a type that is absent leaves null.
      // Called with no types, keep empties the map.
      Monster[] kept = new Monster[types.length];
      for(int i = 0; i < this.canvas.enemies.length; ++i) {
         Monster monster = this.canvas.enemies[i];
         this.canvas.enemies[i] = null;
         for(int t = 0; monster != null && t < types.length; ++t) {
            if (kept[t] == null && monster.type == types[t]) {
               kept[t] = monster;
               this.canvas.enemies[i] = monster;
               monster = null;
            }
         }
      }

      return kept;
   }

   /**
    * Keeps one monster of the type at the place given.
    */
   Monster only(int type, int x, int y) {
      Monster monster = this.keep(type)[0];
      if (monster != null) {
         monster.x = x;
         monster.y = y;
      }

      return monster;
   }

   boolean has(Monster monster) {
      for(int i = 0; i < this.canvas.enemies.length; ++i) {
         if (this.canvas.enemies[i] == monster) {
            return true;
         }
      }

      return false;
   }

   /**
    * Runs frames until the hero's action is over.
    */
   void idle() {
      // Capped at 100 frames, so an action that never ends cannot stall the test.
      for(int i = 0; i < 100 && this.canvas.actionState != 0; ++i) {
         this.frame();
      }
   }

   int pixel(int x, int y) {
      int[] rgb = new int[1];
      this.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      // The mask drops the alpha byte, so results compare with plain 0xRRGGBB values.
      return rgb[0] & 0xffffff;
   }

   /**
    * The top-left pixel stands in for the image's colour. Checks that use it assume that colour
    * also fills the area they test.
    */
   static int colour(Image image) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
      return rgb[0] & 0xffffff;
   }
}
