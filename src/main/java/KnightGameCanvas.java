/*
 * Runs a tile-based action game on one full-screen canvas. run() loops about every 50 ms, calling
 * updateInput and then updateTick, and paints between calls; gameState picks what each of the
 * three does. Key presses pile up as bits in the static inputFlags, which the handlers read and
 * clear. Each map is read into mapCells, monsters are spawned from its cells, and the visible
 * ground sits in a 9x9 tile ring buffer that is redrawn one row or column at a time as the camera
 * crosses tile edges. Images load one step per tick from packed resources so loading screens can
 * animate, and progress is stored in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * As a Runnable, run() holds the game loop; the static text, stage names and monster stat tables
 * are read through GameData.
 */
public class KnightGameCanvas extends Canvas implements GameData, Runnable {
   /**
    * World pixel of the view's left edge. Drawing subtracts it to get screen x, and the tile
    * buffer compares its tile column (value / 16) with lastCameraX to decide when to scroll.
    */
   static int cameraX;
   static int cameraY;
   /**
    * Pixels counted per character when the typewriter decides to wrap a dialog row;
    * initDialogLayout also uses it to derive charsPerLine.
    */
   int dialogLeading;
   String[] speakerNames;
   int comboLimit;
   /**
    * Walking step in pixels while the speed item is active (itemState 1); moveSpeed is set to this
    * or to baseSpeed.
    */
   int boostedSpeed;
   int moveSpeed;
   int baseSpeed;
   /**
    * Hero world position in pixels, the top-left of a 16-wide, 32-tall figure. Collision uses only
    * the lower 16 pixels, so computeMove clamps x to mapWidth * 16 - 16 and y to mapHeight * 16 -
    * 32.
    */
   int playerX;
   int playerY;
   /**
    * Tick limit of the running item boost: 100 for speed, 1000 for attack; updateStats ends the
    * boost once itemTimer passes it.
    */
   int boostTimer;
   /**
    * Map size in tiles for currentMap, copied from mapRowsPerStage and mapColsPerStage by loadMap;
    * every cell index is col + row * mapWidth.
    */
   int mapHeight;
   int mapWidth;
   public static byte musicFlag;
   public static byte sfxFlag;
   int attackBonus;
   public static TextField nameField;
   /**
    * One row per blast frame 0..15: {pixels the blast is lifted above the hero, stage passed to
    * drawBlastFrame}.
    */
   int[][] blastPath;
   /**
    * Health shown by drawHealAmount; collectDrop sets it to 30% of maxHealthCap before the
    * recovery animation.
    */
   int healAmount;
   int hitStreak;
   /**
    * Source rectangles {x, y, w, h} in monsterImage for a kind-0 projectile, picked by its
    * direction 0..3.
    */
   private static final int[][] arrowRects;
   // projectiles: x, y, direction, speed, kind, age
   int[][] effectList;
   /**
    * One lifetime counter shared by every kind-1 projectile: when it passes 30, the kind-1 slot
    * being processed is cleared and the counter restarts.
    */
   int effectTimer;
   int remainingFrames;
   static int frameCount;
   int attackPower;
   /**
    * Kind of push set with a hurt state: 42 or 71 make updateHurt slide the hero along
    * hitDirection for six ticks, while 0 only stuns for four.
    */
   int knockbackKind;
   /**
    * Direction 0..3 the hero is pushed in while hurt, copied from the projectile that hit; -1 once
    * the hurt state ends.
    */
   int hitDirection;
   /**
    * Ticks a non-wide projectile has overlapped the hero. A new hit only lands while it is 0, so
    * it also acts as a short grace period; updateEffects clears it after seven overlapping ticks.
    */
   int hitCounter;
   /**
    * Attack power for levels 1..30, read as levelAttack[level - 1].
    */
   int[] levelAttack;
   int autoAttackCounter;
   public static boolean isRunning;
   int menuIndex;
   /**
    * True when the last stage change went forward; loadStage then places the hero at the entry
    * rectangle instead of the exit.
    */
   boolean enteredForward;
   /**
    * Chosen in the options menu; when false, startMusic does nothing and pauses skip stopMusic.
    */
   boolean soundOn;
   /**
    * Screen y of the first story line in state 10; updateTick lowers it by one pixel per tick to
    * scroll the text up.
    */
   int textScrollY;
   /**
    * 144x144 off-screen image holding 9x9 tiles of 16 pixels; drawBackground copies it to the
    * screen in four pieces because its contents wrap around.
    */
   static Image frameBuffer;
   static Graphics bufferGraphics;
   int[] levelHealthGain;
   /**
    * Per map, whether its type-7 monster may spawn; saved and loaded with the progress record.
    */
   boolean[] bossAlive;
   int[] bossHealth;
   /**
    * Per stage, whether walking into its exit moves on to the next stage; filled from
    * GameData.initialStageOpen and opened by story events.
    */
   boolean[] stageOpen;
   boolean extraFlag;
   /**
    * Movement permissions read by handleGameInput; checkTriggers sets all four back to true every
    * play tick.
    */
   static boolean canMoveDown;
   static boolean canMoveLeft;
   static boolean canMoveRight;
   static boolean canMoveUp;
   /**
    * Right limit in pixels for typed dialog text; a row wraps once dialogLeft + dialogLeading *
    * characters on the row passes it.
    */
   int dialogRight;
   int dialogLeft;
   int dialogTop;
   public static Command exitCommand;
   int attackCount;
   /**
    * Current health. Death is detected only below 0, so exactly 0 keeps the game running.
    */
   int playerHealth;
   /**
    * Index into GameData.eventDialogs for the dialog that starts when dialogClosed turns false.
    */
   int currentEvent;
   int score;
   /**
    * Stage the hero is in, 0..7; it picks the entry and exit rectangles, the stage name and the
    * map that loadStage reads.
    */
   int currentStage;
   /**
    * Text of the dialog page being typed, as cut from dialogEntry by nextDialogPage.
    */
   String currentLine;
   /**
    * Index in currentLine of the next character the typewriter draws.
    */
   int charIndex;
   /**
    * Ticks a skill slot has spent recharging. Once charge / 50 reaches 16 (800 ticks) the slot
    * becomes ready, and drawSkillBar shows charge / 50 pixels of the icon.
    */
   long[] skillCharge;
   /**
    * Pixel x, from dialogLeft, where the next typed character goes; built by adding smallFont
    * character widths.
    */
   int lineOffset;
   /**
    * Buffer column, 0..8, that holds the view's leftmost tile column. The scroll methods move it
    * by one with wrap-around, so the buffer never needs shifting.
    */
   int tileOffsetX;
   int tileOffsetY;
   int iconBounce;
   /**
    * Number of skills learned from drops so far; the next one learned is skill 0, 1, 3 and then 2.
    */
   int skillsLearned;
   /**
    * Copies of level, score and the skill flags taken by checkGameOver so saveGameData can write
    * them in state 36; zero or false otherwise.
    */
   int savedLevel;
   int savedScore;
   int spareCount;
   boolean[] savedSkillReady;
   boolean[] savedSkillCharging;
   int[] frameSequence;
   int ticks;
   int fadeTimer;
   Graphics tempGraphics;
   /**
    * False while a dialog is on screen; play updates stop and input only advances the dialog until
    * advanceDialogLine closes the last entry.
    */
   boolean dialogClosed;
   /**
    * Sprite variant 0..3 passed to each new Monster; spawnEnemies cycles it through spawnCounter.
    */
   int spriteSlot;
   /**
    * Number of pages the current dialog entry splits into; see prepareDialogEntry.
    */
   int pageCount;
   /**
    * Characters per dialog row, derived in initDialogLayout; two rows make one page.
    */
   int charsPerLine;
   Image spareImage;
   int[] downFrames;
   /**
    * Skill bar slot whose icon is sliding into place during actionState 2.
    */
   int skillSlot;
   int animCounter;
   /**
    * Hero action, with codes taken from updateAction and startSkill: 0 free to walk, 1 sword
    * skill, 2 icon sliding to the bar, 3 vortex, 4 recovery, 5 attack, 6 hurt, 7 blast, 9 beam.
    */
   int actionState;
   /**
    * Pixels the sliding icon moves per tick, set by startIconSlide so that ten steps reach its
    * slot.
    */
   int slideDx;
   int slideDy;
   /**
    * Screen position of a transient effect: the sliding skill icon or the rising heal number.
    */
   int effectX;
   int effectY;
   /**
    * Count of spawn cells read by loadMap, lowered by one for each dead monster in updateEnemies.
    */
   int enemyCount;
   int killCount;
   int spareState;
   boolean dialogDone;
   /**
    * Per stage {x, y, w, h} in world pixels. Touching the entry goes back a stage and touching the
    * exit goes forward; a zero width or height makes the test never succeed.
    */
   int[][] entryRects;
   /**
    * heroFrame to show after arriving forward in a stage (index is the new stage); returnFacing
    * does the same when going back.
    */
   int[] entryFacing;
   int[][] exitRects;
   int[] returnFacing;
   public static Form formView;
   /**
    * Set when a dialog page begins so the next paint draws the whole scene and the dialog box
    * once; after that paints only add typed characters.
    */
   boolean needsRedraw;
   /**
    * Tick count inside the current actionState, reset to 0 whenever an action starts or ends.
    */
   int actionFrame;
   boolean skillActive;
   /**
    * Source rectangles in swordImage: 0 up, 1 down, 2 left, 3 right, matching the directions
    * drawSwordSkill maps to them.
    */
   int[][] swordRects;
   public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   boolean unusedFlagB;
   int[][] burstRects;
   static boolean unusedStaticFlag;
   /**
    * Shared animation counter 0..19 for ready skill icons; drawSkillBar shows row chargeFrame /
    * 10.
    */
   int chargeFrame;
   public static boolean isPlaying;
   /**
    * Per map, whether its type-8 pickup may still spawn; saved with the progress record.
    */
   boolean[] itemPresent;
   /**
    * Hero level from 1, and the index into levelAttack and levelHealthGain.
    */
   int level;
   boolean unusedFlag2;
   int spareCounter;
   /**
    * Speaker prefix of the dialog entry, including its colon, set by findColonIndex.
    */
   String speakerName;
   /**
    * Length of speakerName; typed text starts right after it.
    */
   int speakerLen;
   /**
    * First of the four visible lines on scrolling help and about pages; ranges from 0 to
    * totalLines - 4.
    */
   int scrollIndex;
   int totalLines;
   int[][] castRects;
   int[][] blastRects;
   public static short screenHeight;
   public static byte keyMode;
   /**
    * Static timer reused by several states: in menus it wraps 0..19 and moves the selection arrows
    * (value / 10 * 2 gives 0 or 2 pixels); in loading, win and lose states it counts steps.
    */
   public static int transitionTimer;
   public static short screenWidth;
   int unusedFlag;
   /**
    * Shared UI sheet read from tile.bin at start; its left columns hold the two menu arrows and
    * the speaker icon.
    */
   static Image uiSheet;
   public static Image titleImage;
   static Image softkeyImage;
   static Image logoImage;
   static Image dialogImage;
   static Image rollImage;
   static Image monsterImage;
   static Image shieldImage;
   static Image roofImage;
   static Image shieldTwoImage;
   static Image attackFxImage;
   static Image effectImage;
   static Image shotImage;
   static Image bossOneImage;
   static Image bossImage;
   static Image bossAttackImage;
   static Image fxImage;
   static Image bossShotImage;
   static Image bossTwoImage;
   static Image bossThreeImage;
   static Image panelImage;
   static Image cursorImage;
   static Image gameMenuImage;
   static Image hudImage;
   static Image speakerImage;
   static Image listenerImage;
   static Image narratorImage;
   static Image helpMenuImage;
   static Image kickImage;
   static Image jumpImage;
   static Image runImage;
   static Image bossGlowImage;
   static Image menuImage;
   static Image menuLabelImage;
   static Image digitImage;
   static Image optionsImage;
   public static Image menuBackImage;
   static Image itemImage;
   static Image swordImage;
   static Image vortexImage;
   static Image beamImage;
   static Image burstImage;
   static Image castImage;
   static Image blastImage;
   public static Image splashImage;
   /**
    * When true, updateEnemies removes every type-7 monster instead of updating it.
    */
   boolean bossRemoved;
   /**
    * Set while the automatic attack may fire; checkTriggers clears it at the start of every play
    * tick.
    */
   boolean autoAttack;
   /**
    * True while the typewriter is still drawing the current page; advanceDialogLine ignores keys
    * until it turns false.
    */
   boolean typing;
   /**
    * Per stage, one-time story flags. The row lengths are fixed by the constructor and are part of
    * the save record's layout, so they must not change without changing both load and save.
    */
   boolean[][] eventFlags;
   /**
    * Skill slots 0..3 are in one of three states: ready (usable), charging (used and recharging),
    * or both false (not learned yet).
    */
   boolean[] skillReady;
   /**
    * Set by checkKeyCombo; lets the skill keys start any skill even when its slot is not ready.
    */
   boolean secretUnlock;
   boolean[] skillCharging;
   boolean isVisible;
   boolean pickupFlag;
   /**
    * Set by checkKeyCombo; updateStats then holds health at 0, so the game never ends.
    */
   boolean extraUnlock;
   /**
    * When false, updateEnemies removes type-8 monsters as it meets them.
    */
   boolean itemsEnabled;
   /**
    * Ends the loop in run(), which then asks the midlet to quit.
    */
   private boolean exitRequested;
   int spareIndex;
   /**
    * Bit set of keys held or not yet consumed. Handlers clear single bits with &= ~bit, and some
    * clear the whole set so one press counts once.
    */
   public static int inputFlags;
   int[] leftFrames;
   int autoAttackLevel;
   int spareValue;
   /**
    * Ticks between automatic attacks for each autoAttackLevel 0..5; updateAutoAttack attacks once
    * the counter passes the value.
    */
   int[] autoAttackDelays;
   /**
    * Which tile-kind table (0, 1 or 2) each map 0..7 uses for collision and overlay checks.
    */
   int[] stageTileSet;
   int loadIndex;
   /**
    * Active pickup boost: 0 none, 1 speed, 2 attack; only one at a time, and icon row itemState -
    * 1 is drawn in the HUD.
    */
   int itemState;
   /**
    * Ticks the active boost has lasted, compared with boostTimer in updateStats.
    */
   long itemTimer;
   /**
    * Entries of the running dialog, each of the form "name: text"; dialogEntryIndex walks through
    * them.
    */
   String[] dialogScript;
   int dialogEntryIndex;
   /**
    * Per tile index: 0 walkable, 1 solid (hitsSolidTile), 2 drawn again over the sprites
    * (isOverlayTile). An index past the end counts as 0.
    */
   int[] tileKindsZero;
   int[] tileKindsOne;
   int[] tileKindsTwo;
   /**
    * How state 56 ends: 0 new game with the opening pan, 1 continue from the save, 2 back from the
    * in-game menu to the stage already loaded.
    */
   int loadMode;
   /**
    * Highlighted entry of the title, in-game or help menu.
    */
   int menuChoice;
   int[][] menuLabelRanges;
   private GameMidlet midlet;
   int lastSelection;
   boolean soundPending;
   int lastPhase;
   int endTimer;
   int unusedCounter;
   int spareTotal;
   /**
    * Menu that options and help return to: 46 title, 47 in-game.
    */
   private int menuReturnState;
   boolean exitBlocked;
   boolean entryBlocked;
   /**
    * The one MIDI player. stopMusic(0) closes it and sets it to null, while stopMusic(1) keeps it
    * for the next startMusic.
    */
   private Player musicPlayer;
   /**
    * Eight values written ahead of each stored image by readImage and readSizedImage.
    */
   int[] pngHeader;
   int textCursor;
   int[][] burstPoints;
   /**
    * Camera position when the tile buffer was last brought up to date; a differing tile index
    * (value / 16) tells the code to scroll the buffer.
    */
   int lastCameraX;
   int lastCameraY;
   int[] rightFrames;
   public static Random random;
   int unusedSlot;
   static int bossTimer;
   /**
    * Hero frame from 1: frames 1-3 face down, 4-6 left, 7-9 right, 10-12 up, so (heroFrame - 1) /
    * 3 gives the direction 0..3 that moveHero and the skills use.
    */
   static int heroFrame;
   /**
    * Hero position on screen, playerX - cameraX and playerY - cameraY, set whenever the hero or
    * camera moves.
    */
   int heroScreenX;
   int heroScreenY;
   static boolean beamActive;
   int[][] beamRects;
   // map cell: base tile % 100, overlay tile / 100 % 100, spawn type / 10000
   static int[] mapCells;
   int stateTimer;
   public static int[] bossHealthTable;
   public static String[] unusedNames;
   public static int[] spareTable;
   static int[] mapRowsPerStage;
   /**
    * Map loaded into mapCells; picks the tile-kind table, the boss health and the per-map flags.
    */
   static int currentMap;
   static int[] mapColsPerStage;
   /**
    * Tile sheet of the loaded map, a 16x16 grid where frame n is tile index n in mapCells.
    */
   static Image tileImage;
   static boolean vortexActive;
   int[][] vortexRects;
   static boolean unusedStaticFlag2;
   int optionIndex;
   /**
    * Fixed 80 slots, filled from 0 by spawnEnemies; a null slot is empty or dead.
    */
   Monster[] enemies;
   /**
    * Next free slot in enemies while spawning; also passed to each Monster as its index.
    */
   int monsterCount;
   public static byte unusedByte;
   /**
    * Screen state, from the cases of updateTick, updateInput and paint: 1 splash and menu loading,
    * 7 and 8 stage fade out and in, 10 story scroll, 11 logo, 34 play, 35 win, 36 game over, 46
    * title, 47 in-game menu, 48 help menu, 49-52 help pages, 53 options, 54 about, 55 pause, 56
    * and 57 loading, 58 opening pan.
    */
   private int gameState = 1;
   public static byte startFlag;
   int textLineCount;
   /**
    * Characters placed on the current dialog row, speaker name included; drives the row wrap in
    * drawTypewriterText.
    */
   int dialogCharCount;
   /**
    * Dialog row 0 or 1 being typed; reaching row 2 ends the page.
    */
   int dialogLineRow;
   /**
    * Full text of the dialog entry being shown, speaker prefix included.
    */
   String dialogEntry;
   int pageIndex;
   /**
    * Characters of body text per page: two rows minus the speaker prefix.
    */
   int pageChars;
   /**
    * Counter that steps spriteSlot through 0..3 in spawnEnemies.
    */
   int spawnCounter;
   int blockedFlag;
   /**
    * Wrapped text lines filled by wrapText; 100 entries, so texts must wrap to at most 100 lines.
    */
   String[] lineBuffer;
   /**
    * Start and end of the current loop pass in run(), used to pad each pass to 50 ms.
    */
   private long frameStartTime;
   private long frameEndTime;
   /**
    * Open packed-image stream kept between loading steps; the step-wise loaders close it at their
    * last step.
    */
   InputStream resourceStream;
   int maxHealthCap;
   int nextLevelScore;
   int dialogLinesShown;
   int[] upFrames;
   int walkFrame;
   boolean musicLoaded;
   /**
    * Origin of the 176x208 clip that drawFrame restores after each draw.
    */
   static int clipOriginX;
   static int spareClipX;
   static int clipOriginY;
   static int spareClipY;

   static {
      frameBuffer = null;
      bufferGraphics = null;
      heroFrame = 1;
      bossTimer = 79;
      arrowRects = new int[][]{{0, 0, 6, 21}, {6, 0, 22, 8}, {6, 12, 22, 9}, {27, 0, 8, 21}};
      // All four movement directions start allowed.
      canMoveLeft = true;
      canMoveRight = true;
      canMoveUp = true;
      canMoveDown = true;
   }

   /**
    * Sets every field to its start value, then goes full screen, records the screen size and
    * creates the 144x144 tile buffer. loadTiles(8) reads the splash image and the shared UI
    * sheets, and the game starts in state 1.
    */
   public KnightGameCanvas(GameMidlet midlet) {
      this.menuReturnState = 1;
      this.effectList = null;
      this.effectTimer = 0;
      // Maximum number of monsters on one map; spawnEnemies stores into these 80 slots in order.
      this.enemies = new Monster[80];
      this.dialogClosed = true;
      this.exitRequested = false;
      this.loadIndex = 0;
      this.stateTimer = 0;
      this.optionIndex = 0;
      this.soundOn = true;
      // Values copied in front of each stored image before Image.createImage decodes it.
      this.pngHeader = new int[]{137, 80, 78, 71, 13, 10, 26, 10};
      this.resourceStream = null;
      this.fadeTimer = 0;
      this.ticks = 0;
      this.needsRedraw = false;
      this.textScrollY = 80;
      this.lineBuffer = null;
      this.maxHealthCap = 500;
      this.playerHealth = 500;
      this.level = 1;
      this.nextLevelScore = 1000;
      this.score = 0;
      this.skillCharge = new long[]{0L, 0L, 0L, 0L};
      this.skillReady = new boolean[]{false, false, false, false};
      this.skillCharging = new boolean[]{false, false, false, false};
      this.chargeFrame = 0;
      // Thirty entries, one per level; updateStats reads entry level - 1 right after a level up.
      this.levelAttack = new int[]{100, 105, 110, 115, 120, 130, 140, 150, 160, 170, 185, 200, 215, 230, 245, 265, 285, 305, 325, 345, 370, 395, 420, 445, 470, 500, 530, 560, 590, 620};
      this.attackBonus = 50;
      this.comboLimit = 2;
      this.baseSpeed = 4;
      this.boostedSpeed = 6;
      this.moveSpeed = 4;
      this.boostTimer = 0;
      this.attackPower = 100;
      // Entry i is added to maxHealthCap on reaching level i + 1: from level 1 to 2 the cap goes
      // from 500 to 525. Entry 0 is never added.
      this.levelHealthGain = new int[]{0, 25, 25, 25, 25, 40, 40, 40, 40, 40, 55, 55, 55, 55, 55, 70, 70, 70, 70, 70, 85, 85, 85, 85, 85, 90, 90, 90, 90, 90};
      this.animCounter = 0;
      this.skillSlot = 0;
      this.actionState = 0;
      this.healAmount = 20;
      this.itemState = 0;
      this.itemTimer = 0L;
      // For each of the six title choices, the y and height of its label strip in menuLabelImage.
      this.menuLabelRanges = new int[][]{{0, 11}, {12, 14}, {26, 13}, {39, 16}, {55, 13}, {68, 15}};
      this.scrollIndex = 0;
      this.totalLines = 0;
      this.spareImage = null;
      this.tempGraphics = null;
      this.spareCounter = 0;
      this.speakerNames = new String[]{"Bruce Lee:", "The Princess:", "Leader:", "West Viper:", "Dinosaur monster:"};
      this.iconBounce = 0;
      this.charIndex = 0;
      this.dialogCharCount = 0;
      this.dialogLineRow = 0;
      this.currentEvent = 0;
      this.lineOffset = 0;
      this.typing = true;
      this.charsPerLine = 0;
      this.dialogLeft = 0;
      this.dialogTop = 0;
      this.dialogRight = 0;
      this.dialogLeading = 5;
      this.pageChars = 0;
      this.extraFlag = false;
      this.bossRemoved = false;
      // Health of the type-7 monster on each map, read by spawnEnemies.
      this.bossHealth = new int[]{0, 1500, 0, 0, 1500, 2625, 0, 3000};
      this.hitDirection = -1;
      this.hitCounter = 0;
      this.savedLevel = 0;
      this.savedScore = 0;
      this.savedSkillReady = new boolean[]{false, false, false, false};
      this.savedSkillCharging = new boolean[]{false, false, false, false};
      // Exit triggers per stage; the last is empty, so the final stage has no exit.
      this.exitRects = new int[][]{{384, 336, 16, 16}, {336, 16, 16, 16}, {384, 32, 16, 16}, {464, 112, 16, 16}, {464, 384, 16, 16}, {192, 64, 16, 16}, {256, 464, 16, 16}, {0, 0, 0, 0}};
      // Entry triggers per stage, also used by loadStage as the arrival point, with the hero
      // placed 16 pixels above the rectangle.
      this.entryRects = new int[][]{{0, 352, 0, 0}, {0, 288, 16, 16}, {48, 16, 16, 16}, {64, 48, 16, 16}, {0, 80, 16, 16}, {384, 416, 16, 16}, {16, 80, 16, 16}, {400, 496, 16, 16}};
      // heroFrame after arriving forward in stage i (7 faces right, 1 down, 4 left);
      // returnFacing[i] is used after coming back into stage i.
      this.entryFacing = new int[]{7, 7, 1, 1, 7, 4, 7, 4};
      this.returnFacing = new int[]{4, 1, 4, 4, 4, 1, 4, 0};
      this.enteredForward = true;
      this.currentStage = 0;
      this.exitBlocked = true;
      this.entryBlocked = true;
      this.spareState = 0;
      // Per map, the type-8 pickup starts present and the type-7 monster alive; resetGameState
      // restores both.
      this.itemPresent = new boolean[]{true, true, true, true, true, true, true, true};
      this.bossAlive = new boolean[]{true, true, true, true, true, true, true, true};
      this.stageOpen = new boolean[8];
      this.menuIndex = 0;
      this.autoAttack = false;
      // Shorter delays at higher autoAttackLevel: at level 0 an attack fires on the sixth idle
      // tick, at levels 4 and 5 on every second.
      this.autoAttackDelays = new int[]{5, 4, 3, 2, 1, 1};
      this.autoAttackLevel = 0;
      this.autoAttackCounter = 0;
      this.knockbackKind = 0;
      this.itemsEnabled = true;
      this.killCount = 0;
      this.spareCount = 0;
      this.frameSequence = new int[]{1, 4, 7, 10};
      this.skillsLearned = 0;
      this.attackCount = 0;
      this.endTimer = 0;
      this.lastPhase = -1;
      this.hitStreak = 0;
      this.pickupFlag = false;
      this.lastCameraX = 0;
      this.lastCameraY = 0;
      // Walking cycles for each facing, stepped by walkFrame 0..3; each starts and ends on the
      // group's standing frame.
      this.upFrames = new int[]{10, 11, 10, 12};
      this.downFrames = new int[]{1, 2, 1, 3};
      this.leftFrames = new int[]{4, 5, 4, 6};
      this.rightFrames = new int[]{7, 8, 7, 9};
      this.walkFrame = 0;
      this.loadMode = 0;
      this.dialogLinesShown = 0;
      this.dialogScript = null;
      this.dialogEntry = null;
      this.currentLine = null;
      this.speakerName = null;
      this.dialogEntryIndex = 0;
      this.pageIndex = 0;
      this.speakerLen = 0;
      this.pageCount = 0;
      this.textCursor = 0;
      this.secretUnlock = false;
      this.extraUnlock = false;
      this.lastSelection = -1;
      // Blade rectangles; 34 and 16 pixels give vertical and horizontal blades.
      this.swordRects = new int[][]{{0, 0, 16, 34}, {16, 0, 16, 34}, {32, 0, 34, 16}, {32, 16, 34, 17}};
      this.beamRects = new int[][]{{0, 0, 22, 175}, {22, 0, 26, 175}, {48, 0, 28, 175}, {78, 0, 25, 175}};
      this.burstRects = new int[][]{{0, 0, 52, 43}, {54, 0, 45, 43}, {0, 46, 53, 43}, {54, 46, 43, 43}};
      this.vortexRects = new int[][]{{0, 0, 54, 55}, {54, 0, 56, 55}, {0, 55, 54, 55}, {54, 55, 55, 55}};
      this.castRects = new int[][]{{0, 0, 17, 41}, {18, 0, 19, 41}, {37, 0, 20, 41}};
      this.blastRects = new int[][]{{0, 0, 19, 30}, {25, 0, 21, 38}, {49, 0, 20, 39}, {0, 34, 22, 41}, {22, 39, 23, 33}, {45, 38, 24, 34}, {0, 47, 22, 33}, {23, 77, 23, 30}};
      // The lift rises to 112 pixels by frame 7 and falls back to 0 by frame 15, while the stage
      // column moves from launch (1, 2) to fall (3, 4) and landing (5).
      this.blastPath = new int[][]{{0, 0}, {8, 1}, {32, 2}, {48, 2}, {64, 2}, {80, 2}, {96, 2}, {112, 3}, {112, 3}, {96, 3}, {80, 3}, {64, 3}, {48, 3}, {32, 3}, {8, 4}, {0, 5}};
      // Row lengths 2, 4, 2, 3, 3, 4, 1, 3 set how many event flags each stage has and how many
      // booleans the save holds for them.
      this.eventFlags = new boolean[][]{{false, false}, {false, false, false, false}, {false, false}, {false, false, false}, {false, false, false}, {false, false, false, false}, {false}, {false, false, false}};
      // Maps 0-2 use table 0, maps 3 and 5 table 1, maps 4, 6 and 7 table 2.
      this.stageTileSet = new int[]{0, 0, 0, 1, 2, 1, 2, 2};
      // Values for tile indices 0..56 of tile set 0; 0, 1 and 2 mean walkable, solid and overlay.
      this.tileKindsZero = new int[]{
         0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 1, 2, 2, 2, 0, 0, 0, 0, 0, 1, 0, 1,
         1, 1, 1, 0, 2, 2, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0
      };
      this.tileKindsOne = new int[]{
         0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0,
         1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1
      };
      this.tileKindsTwo = new int[]{
         0, 1, 1, 0, 1, 1, 1, 2, 2, 2, 2, 2, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 0,
         0, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 2, 2, 2, 1, 2, 0, 0, 0, 1, 1, 1, 2, 1, 0,
         0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1
      };
      this.burstPoints = null;
      this.isVisible = true;
      this.spareValue = 0;
      this.midlet = midlet;
      // Full-screen mode is set before reading the size so getWidth and getHeight report the whole
      // display.
      this.setFullScreenMode(true);
      screenWidth = (short)this.getWidth();
      screenHeight = (short)this.getHeight();
      inputFlags = 0;
      random = new Random();
      isPlaying = false;
      // Nine tiles of 16 pixels each way; the scroll methods and redrawBuffer paint tiles into it.
      frameBuffer = Image.createImage(144, 144);
      bufferGraphics = frameBuffer.getGraphics();
      this.gameState = 1;
      // Map size in tiles for maps 0..7, columns then rows.
      mapColsPerStage = new int[]{25, 30, 25, 30, 30, 25, 30, 32};
      mapRowsPerStage = new int[]{25, 25, 25, 30, 30, 30, 30, 32};
      this.initDialogLayout();
      cameraX = 0;
      cameraY = 0;
      // Index 8 selects the splash and UI case in loadTiles' stage table.
      this.loadTiles(8);
      startFlag = 1;
      transitionTimer = 0;
      this.lineBuffer = new String[100];
      // Projectile slots, all free at start; other code stores int[6] rows in them.
      this.effectList = new int[50][];
   }

   /**
    * Returns true if any map cell under the rectangle is solid in the given tile-kind table,
    * testing the overlay part of each cell; on map 7 with table 2 the base part is tested too.
    * Columns and rows run inclusive from x / 16 to (x + width) / 16: a 14-wide box at x = 17
    * reaches (17 + 14) / 16 = 1, so it covers column 1 alone. Cells beyond the array and tile
    * indices beyond the table count as passable.
    */
   private boolean hitsSolidTile(int x, int y, int width, int height, int tileSet) {
      int left = x / 16;
      int top = y / 16;
      int right = (x + width) / 16;
      int bottom = (y + height) / 16;

      for(int col = left; col <= right; ++col) {
         for(int row = top; row <= bottom; ++row) {
            // Row-major cell index; a column past the right edge lands in the next row's first
            // cells.
            int cell = col + row * this.mapWidth;
            if (cell < mapCells.length) {
               if (tileSet == 0) {
                  if (mapCells[cell] / 100 % 100 < this.tileKindsZero.length
                     && this.tileKindsZero[mapCells[cell] / 100 % 100] == 1) {
                     return true;
                  }
               } else if (tileSet == 1) {
                  if (mapCells[cell] / 100 % 100 < this.tileKindsOne.length
                     && this.tileKindsOne[mapCells[cell] / 100 % 100] == 1) {
                     return true;
                  }
               } else if (tileSet == 2) {
                  if (mapCells[cell] / 100 % 100 < this.tileKindsTwo.length
                     && this.tileKindsTwo[mapCells[cell] / 100 % 100] == 1) {
                     return true;
                  }

                  // Only on map 7 do base tiles block as well.
                  if (currentMap == 7
                     && mapCells[cell] % 100 < this.tileKindsTwo.length
                     && this.tileKindsTwo[mapCells[cell] % 100] == 1) {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * Input for the about page: the right soft key (2048) returns to the title, and up or 2 and
    * down or 8 scroll one line. The whole flag set is cleared after a scroll so one press moves
    * one line; scrolling stops when the last four lines show.
    */
   public void updateAboutInput() {
      if ((inputFlags & 2048) != 0) {
         this.scrollIndex = 0;
         this.totalLines = 0;
         this.gameState = 46;
         inputFlags &= ~2048;
      }

      if ((inputFlags & 8192) != 0 || (inputFlags & 4) != 0) {
         if (this.scrollIndex > 0) {
            --this.scrollIndex;
         }

         inputFlags = 0;
      }

      if ((inputFlags & 32768) != 0 || (inputFlags & 256) != 0) {
         if (this.scrollIndex < this.totalLines - 4) {
            ++this.scrollIndex;
         }

         inputFlags = 0;
      }
   }

   /**
    * Moves, ages and resolves hits for all 50 projectile slots in one pass. A non-wide projectile
    * touching the 8x32 box around the hero hurts for 6 with no push, if the hero is walking or
    * attacking and the grace counter is 0. Kind 0 vanishes on contact and ends the pass, so later
    * slots wait a tick; other kinds stay until seven overlapping ticks. Kind 3 uses a 144-wide box
    * and hurts for 12 with a push. Free projectiles then move by their speed along direction 0
    * down, 1 left, 2 right, 3 up.
    */
   public void updateEffects() {
      for(int i = 0; i < 50; ++i) {
         if (this.effectList[i] != null) {
            // Kind 3 is skipped here because it uses the wide test below.
            if (this.effectList[i][4] != 3 && this.isNearPlayer(this.effectList[i][0], this.effectList[i][1])) {
               if ((this.actionState == 0 || this.actionState == 5) && this.hitCounter == 0) {
                  this.actionState = 6;
                  this.playerHealth -= 6;
                  this.hitDirection = this.effectList[i][2];
                  this.actionFrame = 0;
                  this.effectTimer = 0;
                  this.knockbackKind = 0;
               }

               // Kind 0 leaves the list on its first touch and the method returns.
               if (this.effectList[i][4] == 0) {
                  this.effectList[i] = null;
                  return;
               }

               ++this.hitCounter;
               if (this.hitCounter > 6) {
                  this.hitCounter = 0;
                  this.effectList[i] = null;
               }
            } else if (this.effectList[i][4] == 3 && this.isNearPlayerWide(this.effectList[i][0], this.effectList[i][1])) {
               if ((this.actionState == 0 || this.actionState == 5) && this.actionState != 6) {
                  this.actionState = 6;
                  this.playerHealth -= 12;
                  this.hitDirection = this.effectList[i][2];
                  this.knockbackKind = 71;
                  this.actionFrame = 0;
               }
            } else {
               // Kind 0 speeds up by 2 per tick and expires once its speed passes 20.
               if (this.effectList[i][4] == 0) {
                  this.effectList[i][3] += 2;
                  if (this.effectList[i][3] > 20) {
                     this.effectList[i] = null;
                  }
               } else if (this.effectList[i][4] == 1) {
                  this.effectList[i][3] = 3;
                  ++this.effectTimer;
                  if (this.effectTimer > 30) {
                     this.effectList[i] = null;
                     this.effectTimer = 0;
                  }
               } else if (this.effectList[i][4] == 2) {
                  this.effectList[i][3] = 3;
                  this.effectList[i][5]++;
                  if (this.effectList[i][5] > 40) {
                     this.effectList[i] = null;
                  }
               } else if (this.effectList[i][4] == 3) {
                  this.effectList[i][3] = 3;
                  this.effectList[i][5]++;
                  if (this.effectList[i][5] > 40) {
                     this.effectList[i] = null;
                  }
               }

               if (this.effectList[i] != null
                  && (
                     this.effectList[i][4] <= 1
                        || this.effectList[i][4] == 2 && this.effectList[i][5] < 30
                        || this.effectList[i][4] == 3 && this.effectList[i][5] < 30
                  )) {
                  switch (this.effectList[i][2]) {
                     case 0:
                        this.effectList[i][1] += this.effectList[i][3];
                        break;
                     case 1:
                        this.effectList[i][0] -= this.effectList[i][3];
                        break;
                     case 2:
                        this.effectList[i][0] += this.effectList[i][3];
                        break;
                     case 3:
                        this.effectList[i][1] -= this.effectList[i][3];
                        break;
                     default:
                        break;
                  }
               }
            }
         }
      }
   }

   /**
    * Draws a 30x32 attack frame at the hero's screen position. Frame is direction + 1, so frame 4
    * (facing up) sits 2 pixels left and 1 up to line up with the figure.
    */
   public void drawKickFrame(Graphics g, int frame) {
      int x = this.heroScreenX;
      int y = this.heroScreenY;
      if (frame == 4) {
         --y;
         x = this.heroScreenX - 2;
      }

      this.drawFrame(g, kickImage, x, y, frame, 30, 32);
   }

   /**
    * Turns an idle hero into an attack once autoAttackCounter passes the delay for
    * autoAttackLevel; the counter restarts after each attack.
    */
   private void updateAutoAttack() {
      if (this.autoAttack && this.actionState == 0) {
         ++this.autoAttackCounter;
         if (this.autoAttackCounter > this.autoAttackDelays[this.autoAttackLevel]) {
            this.autoAttackCounter = 0;
            this.actionState = 5;
         }
      }
   }

   /**
    * Draws the map, then 11 vertical bars in the current colour, each width pixels wide at every
    * 16th column. As fadeTimer falls from 15 to 0 the bars thin and the map shows through.
    */
   public void drawFadeIn(Graphics g, int width) {
      this.drawBackground(g);

      for(int i = 0; i < 11; ++i) {
         g.fillRect(i * 16, 0, width, 208);
      }
   }

   /**
    * Bars grow as the caller's width rises; the map is drawn only when width is 0 or 1, so later
    * calls paint over the earlier frame and the covered share grows.
    */
   public void drawFadeStep(Graphics g, int width) {
      if (width <= 1) {
         this.drawBackground(g);
      }

      for(int i = 0; i < 11; ++i) {
         g.fillRect(i * 16, 0, width, 208);
      }
   }

   /**
    * Splits text into lineBuffer lines no wider than maxWidth pixels by adding smallFont character
    * widths, breaking anywhere, even inside a word. Returns the line count and stores it in
    * textLineCount. With 6-pixel characters and maxWidth 108, 18 characters fit (108 pixels) and
    * the 19th starts a new line. Empty text returns 0 and leaves textLineCount alone.
    */
   public int wrapText(String text, int maxWidth) {
      int lineChars = 0;
      int lineCount = 0;
      int lineWidth = 0;
      int lineIndex = 0;
      int lineStart = 0;

      for(int i = 0; i < text.length(); ++i) {
         int charWidth = smallFont.charWidth(text.charAt(i));
         // On the last character the rest of the text, from lineStart, becomes the final line
         // whatever its width.
         if (i == text.length() - 1) {
            this.lineBuffer[lineIndex] = text.substring(lineStart);
            ++lineCount;
            this.textLineCount = lineCount;
            return lineCount;
         }

         if (lineWidth >= 0 && lineWidth + charWidth <= maxWidth) {
            lineWidth += charWidth;
            ++lineChars;
         } else {
            // The character that did not fit opens the next line, so lineChars restarts at 1 and
            // lineWidth at its width.
            this.lineBuffer[lineIndex] = text.substring(lineStart, lineStart + lineChars);
            lineStart += lineChars;
            lineChars = 1;
            lineWidth = 0 + charWidth;
            ++lineIndex;
            ++lineCount;
         }
      }

      return lineCount;
   }

   // images are stored without the 8-byte PNG signature
   public Image readImage(InputStream stream, int size) throws IOException {
      // Eight extra bytes at the front take the signature; the stream's size bytes fill the rest,
      // and readFully throws if the stream ends early.
      byte[] data = new byte[size + 8];

      for(int i = 0; i < 8; ++i) {
         data[i] = (byte)this.pngHeader[i];
      }

      new DataInputStream(stream).readFully(data, 8, data.length - 8);
      return Image.createImage(data, 0, data.length);
   }

   /**
    * Like readImage, but the image length comes from a 4-byte big-endian prefix in front of each
    * image, so records can be read one after another.
    */
   public Image readSizedImage(InputStream stream) throws IOException {
      byte[] data = new byte[this.readInt32(stream) + 8];

      for(int i = 0; i < 8; ++i) {
         data[i] = (byte)this.pngHeader[i];
      }

      new DataInputStream(stream).readFully(data, 8, data.length - 8);
      return Image.createImage(data, 0, data.length);
   }

   /**
    * Loads one step per call, driven by loadIndex 0..8, so the loading screens can repaint between
    * images. Step 0 opens menu.bin and steps 1..7 read its images in file order, so the cases must
    * not be reordered. Step 8 closes and drops the stream, and other indices do nothing.
    */
   public void loadMenuImages() throws IOException {
      // Steps run on successive ticks in index order; each image step reads the next record of the
      // same open stream.
      switch (this.loadIndex) {
         case 0:
            this.resourceStream = this.openResource("/images/menu.bin");
            break;
         case 1:
            menuImage = this.readSizedImage(this.resourceStream);
            break;
         case 2:
            menuLabelImage = this.readSizedImage(this.resourceStream);
            break;
         case 3:
            panelImage = this.readSizedImage(this.resourceStream);
            break;
         case 4:
            gameMenuImage = this.readSizedImage(this.resourceStream);
            break;
         case 5:
            cursorImage = this.readSizedImage(this.resourceStream);
            break;
         case 6:
            helpMenuImage = this.readSizedImage(this.resourceStream);
            break;
         case 7:
            optionsImage = this.readSizedImage(this.resourceStream);
            break;
         case 8:
            this.resourceStream.close();
            this.resourceStream = null;
            System.gc();
            break;
         default:
            break;
      }
   }

   /**
    * Same stepped scheme as loadMenuImages over run.bin, for indices 0..22. Steps 8 and 13 reuse
    * loaded images as well as or instead of reading, so the file holds 20 images in the order of
    * the remaining read steps. Indices above 22 do nothing, which state 56 relies on while it
    * counts to 24.
    */
   private void loadRunImages() throws IOException {
      switch (this.loadIndex) {
         case 0:
            this.resourceStream = this.openResource("/images/run.bin");
            break;
         case 1:
            runImage = this.readSizedImage(this.resourceStream);
            break;
         case 2:
            kickImage = this.readSizedImage(this.resourceStream);
            break;
         case 3:
            jumpImage = this.readSizedImage(this.resourceStream);
            break;
         case 4:
            rollImage = this.readSizedImage(this.resourceStream);
            break;
         case 5:
            bossOneImage = this.readSizedImage(this.resourceStream);
            break;
         case 6:
            bossImage = this.readSizedImage(this.resourceStream);
            break;
         case 7:
            bossAttackImage = this.readSizedImage(this.resourceStream);
            break;
         case 8:
            // No read here, so the next record in the stream is bossShotImage.
            fxImage = rollImage;
            break;
         case 9:
            bossShotImage = this.readSizedImage(this.resourceStream);
            break;
         case 10:
            bossTwoImage = this.readSizedImage(this.resourceStream);
            break;
         case 11:
            bossThreeImage = this.readSizedImage(this.resourceStream);
            break;
         case 12:
            shieldImage = this.readSizedImage(this.resourceStream);
            break;
         case 13:
            roofImage = this.readSizedImage(this.resourceStream);
            // Shares shieldImage; only roofImage is read at this step.
            shieldTwoImage = shieldImage;
            break;
         case 14:
            effectImage = this.readSizedImage(this.resourceStream);
            break;
         case 15:
            shotImage = this.readSizedImage(this.resourceStream);
            break;
         case 16:
            monsterImage = this.readSizedImage(this.resourceStream);
            break;
         case 17:
            attackFxImage = this.readSizedImage(this.resourceStream);
            break;
         case 18:
            bossGlowImage = this.readSizedImage(this.resourceStream);
            break;
         case 19:
            digitImage = this.readSizedImage(this.resourceStream);
            break;
         case 20:
            hudImage = this.readSizedImage(this.resourceStream);
            break;
         case 21:
            itemImage = this.readSizedImage(this.resourceStream);
            break;
         case 22:
            this.resourceStream.close();
            this.resourceStream = null;
            System.gc();
            break;
         default:
            break;
      }
   }

   // burst positions around the hero: x, y, start step
   public void initBurstPoints() {
      this.burstPoints = new int[10][3];
      int radius = 50;
      int originX = this.heroScreenX - 20;
      int originY = this.heroScreenY - 20;
      int offset = 10;
      this.burstPoints[0][0] = originX + radius - 10;
      this.burstPoints[0][1] = originY + radius - offset;
      this.burstPoints[0][2] = 0;
      this.burstPoints[8][0] = originX + radius + offset + 10;
      this.burstPoints[8][1] = originY + 15;
      this.burstPoints[8][2] = 0;
      this.burstPoints[1][0] = originX + radius + offset + 10;
      this.burstPoints[1][1] = originY - 15;
      this.burstPoints[1][2] = 1;
      this.burstPoints[3][0] = originX + radius - 10;
      this.burstPoints[3][1] = originY - radius + offset;
      this.burstPoints[3][2] = 1;
      this.burstPoints[6][0] = originX;
      this.burstPoints[6][1] = originY - radius;
      this.burstPoints[6][2] = 2;
      this.burstPoints[7][0] = originX - radius + 10;
      this.burstPoints[7][1] = originY - radius + offset;
      this.burstPoints[7][2] = 2;
      this.burstPoints[5][0] = originX - radius - offset - 10;
      this.burstPoints[5][1] = originY - 15;
      this.burstPoints[5][2] = 2;
      this.burstPoints[9][0] = originX - radius - offset - 10;
      this.burstPoints[9][1] = originY + 15;
      this.burstPoints[9][2] = 3;
      this.burstPoints[4][0] = originX - radius + 10;
      this.burstPoints[4][1] = originY + radius - offset;
      this.burstPoints[4][2] = 3;
      this.burstPoints[2][0] = originX;
      this.burstPoints[2][1] = originY + radius;
      this.burstPoints[2][2] = 3;
   }

   /**
    * Any key advances the dialog; the whole flag set is cleared so one press moves one page.
    */
   public void advanceDialog() {
      if (inputFlags != 0) {
         this.advanceDialogLine();
         inputFlags = 0;
      }
   }

   /**
    * Shows four lines of GameData.aboutText from scrollIndex, with green arrows (65280 is
    * 0x00FF00) where more lines lie below or above.
    */
   public void drawAboutPage(Graphics g) {
      g.drawImage(panelImage, 0, 0, 20);

      for(int i = 0; i < 4; ++i) {
         g.setFont(smallFont);
         g.drawString(GameData.aboutText[i + this.scrollIndex], 15, 40 + 18 * i, 20);
      }

      if (this.scrollIndex < this.totalLines - 4) {
         this.drawDownArrow(g, 50, 115, 65280);
      }

      if (this.scrollIndex > 0) {
         this.drawUpArrow(g, 70, 115, 65280);
      }

      this.drawSoftkeys(g, 1);
   }

   /**
    * Draws every live projectile at its world position minus the camera. Kind 0 uses the arrow for
    * its direction. Kinds 1 and 2 cycle three 16x33 frames 20 pixels above their position. Kind 3
    * shows one of the 144x20 bands of shotImage, chosen by age / 10.
    */
   public void drawEffects(Graphics g) {
      for(int i = 0; i < 50; ++i) {
         if (this.effectList[i] != null) {
            if (this.effectList[i][4] == 0) {
               this.drawFrameRect(g, monsterImage, this.effectList[i][0] - cameraX, this.effectList[i][1] - cameraY, arrowRects[this.effectList[i][2]]);
            } else if (this.effectList[i][4] == 1) {
               this.drawRegion(g, effectImage, this.effectList[i][0] - cameraX, this.effectList[i][1] - cameraY - 20, (this.effectTimer + this.hitCounter) % 3 * 16, 0, 16, 33, 20);
            } else if (this.effectList[i][4] == 2) {
               this.drawRegion(g, effectImage, this.effectList[i][0] - cameraX, this.effectList[i][1] - cameraY - 20, (this.effectList[i][5] + this.hitCounter) % 3 * 16, 0, 16, 33, 20);
            } else if (this.effectList[i][4] == 3) {
               this.drawRegion(g, shotImage, this.effectList[i][0] - cameraX, this.effectList[i][1] - cameraY, 0, this.effectList[i][5] / 10 * 20, 144, 20, 20);
            }
         }
      }
   }

   /**
    * Draws the health icon, the maximum, a separator digit cell and the current value;
    * drawNumber's returned digit count places the separator and the second number.
    */
   private void drawHealth(Graphics g) {
      this.drawRegion(g, hudImage, 0, 1, 22, 0, 21, 11, 20);
      int digits = this.drawNumber(g, 18, 2, this.maxHealthCap);
      this.drawRegion(g, digitImage, 18 + digits * 7, 2, 70, 0, 7, 7, 20);
      this.drawNumber(g, 19 + digits * 8, 2, this.playerHealth);
   }

   /**
    * Draws one of four equal horizontal bands of image at world position x, y; row picks the band.
    */
   public void drawImageRow(Graphics g, Image image, int x, int y, int row) {
      int width = image.getWidth();
      int height = image.getHeight() / 4;
      g.setClip(x - cameraX, y - cameraY, width, height);
      g.drawImage(image, x - cameraX, y - row * height - cameraY, 20);
   }

   // frame is 1-based and counts cells left to right, top to bottom
   public void drawFrame(Graphics g, Image image, int x, int y, int frame, int width, int height) {
      g.setClip(x, y, width, height);
      // Frames count across the sheet first: a 63-wide sheet with width 21 has 3 columns, so frame
      // 5 is column (5 - 1) % 3 = 1, row (5 - 1) / 3 = 1, and the image is shifted by 21 and 32
      // pixels.
      int columns = image.getWidth() / width;
      g.drawImage(image, x - (frame - 1) % columns * width, y - (frame - 1) / columns * height, 20);
      // Restores a full-screen clip so later draws are not cut to this frame.
      g.setClip(clipOriginX, clipOriginY, 176, 208);
   }

   public void drawFrameRect(Graphics g, Image image, int x, int y, int[] rect) {
      this.drawRegion(g, image, x, y, rect[0], rect[1], rect[2], rect[3], 20);
   }

   /**
    * Draws the width x height part of image that starts at srcX, srcY so it lands at x, y. The
    * clip does the cutting, and it is reset to the full 176x208 screen afterwards.
    */
   public void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, anchor);
      g.setClip(0, 0, 176, 208);
   }

   public void drawSpeakerIcon(Graphics g) {
      // Draws the 14x14 speaker icon; its y rises by 4 pixels for each 10 of iconBounce.
      this.drawRegion(g, uiSheet, 102, 100 + this.iconBounce / 10 * 4, 28, 0, 14, 14, 20);
   }

   /**
    * Draws one more character of currentLine per paint on top of what the last paint left, in a
    * dark red, which gives the typing effect. A row wraps after 16 characters (15 + 5 * 16 = 95 >
    * 92), speaker name included. The page ends after the second row or at the end of the line,
    * which clears typing so a key press can advance.
    */
   public void drawTypewriterText(Graphics g) {
      if (this.typing) {
         if (this.dialogLeft + this.dialogLeading * this.dialogCharCount > this.dialogRight) {
            ++this.dialogLineRow;
            this.dialogCharCount = 0;
            this.lineOffset = 0;
            if (this.dialogLineRow == 2) {
               this.typing = false;
               this.dialogLineRow = 0;
               this.dialogCharCount = 0;
               this.charIndex = 0;
               this.lineOffset = 0;
               return;
            }
         }

         // Short pages end here, before the second row fills.
         if (this.charIndex == this.currentLine.length()) {
            this.typing = false;
            this.dialogLineRow = 0;
            this.dialogCharCount = 0;
            this.charIndex = 0;
            this.lineOffset = 0;
            return;
         }

         int charWidth = smallFont.charWidth(this.currentLine.charAt(this.charIndex));
         g.setColor(107, 23, 1);
         g.setFont(smallFont);
         g.drawString(String.valueOf(this.currentLine.charAt(this.charIndex)),
                 this.dialogLeft + this.lineOffset, this.dialogLineRow * 16 + 8 + 83, 20);
         this.lineOffset += charWidth;
         ++this.charIndex;
         ++this.dialogCharCount;
      }
   }

   /**
    * Sends three blades outward from the hero in the facing direction (0 down, 3 up, 1 left, 2
    * right), starting 16, 48 and 80 pixels out. Each blade appears 4 frames after the one before,
    * stays 12 frames and moves 8 pixels per frame within a repeating 4-frame stride.
    */
   public void drawSwordSkill(Graphics g, int direction) {
      if (direction == 0) {
         if (this.actionFrame < 12) {
            this.drawFrameRect(g, swordImage, this.heroScreenX, this.heroScreenY + 16 + 8 * (this.actionFrame % 4), this.swordRects[1]);
         }

         if (this.actionFrame > 4 && this.actionFrame < 16) {
            this.drawFrameRect(g, swordImage, this.heroScreenX, this.heroScreenY + 48 + 8 * (this.actionFrame % 4), this.swordRects[1]);
         }

         if (this.actionFrame > 8 && this.actionFrame < 20) {
            this.drawFrameRect(g, swordImage, this.heroScreenX, this.heroScreenY + 80 + 8 * (this.actionFrame % 4), this.swordRects[1]);
         }
      } else if (direction == 3) {
         if (this.actionFrame < 12) {
            this.drawFrameRect(g, swordImage, this.heroScreenX, this.heroScreenY - 16 - 8 * (this.actionFrame % 4), this.swordRects[0]);
         }

         if (this.actionFrame > 4 && this.actionFrame < 16) {
            this.drawFrameRect(g, swordImage, this.heroScreenX, this.heroScreenY - 48 - 8 * (this.actionFrame % 4), this.swordRects[0]);
         }

         if (this.actionFrame > 8 && this.actionFrame < 20) {
            this.drawFrameRect(g, swordImage, this.heroScreenX, this.heroScreenY - 80 - 8 * (this.actionFrame % 4), this.swordRects[0]);
         }
      } else if (direction == 1) {
         if (this.actionFrame < 12) {
            this.drawFrameRect(g, swordImage, this.heroScreenX - 16 - 8 * (this.actionFrame % 4), this.heroScreenY + 8, this.swordRects[2]);
         }

         if (this.actionFrame > 4 && this.actionFrame < 16) {
            this.drawFrameRect(g, swordImage, this.heroScreenX - 48 - 8 * (this.actionFrame % 4), this.heroScreenY + 8, this.swordRects[2]);
         }

         if (this.actionFrame > 8 && this.actionFrame < 20) {
            this.drawFrameRect(g, swordImage, this.heroScreenX - 80 - 8 * (this.actionFrame % 4), this.heroScreenY + 8, this.swordRects[2]);
         }
      } else if (direction == 2) {
         if (this.actionFrame < 12) {
            this.drawFrameRect(g, swordImage, this.heroScreenX + 16 + 8 * (this.actionFrame % 4), this.heroScreenY + 8, this.swordRects[3]);
         }

         if (this.actionFrame > 4 && this.actionFrame < 16) {
            this.drawFrameRect(g, swordImage, this.heroScreenX + 48 + 8 * (this.actionFrame % 4), this.heroScreenY + 8, this.swordRects[3]);
         }

         if (this.actionFrame > 8 && this.actionFrame < 20) {
            this.drawFrameRect(g, swordImage, this.heroScreenX + 80 + 8 * (this.actionFrame % 4), this.heroScreenY + 8, this.swordRects[3]);
         }
      }
   }

   /**
    * Draws the icon of the skill slot currently sliding, taken from the first row of itemImage.
    */
   public void drawSkillIcon(Graphics g) {
      this.drawRegion(g, itemImage, this.effectX, this.effectY, this.skillSlot * 16, 0, 16, 16, 20);
   }

   /**
    * Alternates the two casting poses (castRects 1 and 2) and loops the 4-frame vortex centred 16
    * pixels up and left of the hero.
    */
   public void drawVortexSkill(Graphics g, int direction) {
      int frame = this.actionFrame % 2 + 1;
      this.drawFrameRect(g, castImage, this.heroScreenX, this.heroScreenY - 8, this.castRects[frame]);
      this.drawFrameRect(g, vortexImage, this.heroScreenX - 16, this.heroScreenY - 16, this.vortexRects[this.actionFrame % 4]);
   }

   /**
    * Draws the heal icon, a plus-like digit cell and healAmount at the rising effect position.
    */
   public void drawHealAmount(Graphics g) {
      this.drawRegion(g, hudImage, this.effectX, this.effectY, 21, 0, 21, 11, 20);
      this.drawRegion(g, digitImage, this.effectX + 22, this.effectY, 84, 0, 7, 7, 20);
      this.drawNumber(g, this.effectX + 30, this.effectY, this.healAmount);
   }

   public void drawHeroHurt(Graphics g) {
      // Uses row (heroFrame - 1) / 3 of jumpImage, so the hurt pose matches the hero's facing.
      this.drawRegion(g, jumpImage, this.heroScreenX, this.heroScreenY, 0, (heroFrame - 1) / 3 * 32, 27, 32, 20);
   }

   /**
    * Frames 0..15 show the blast rising and falling along blastPath. From frame 16 the blast rests
    * in its landing stage and the bursts open: step = (actionFrame - 16) / 2, and each point shows
    * burstRects 0..3 from its start step. A point with start 2 shows frames 0..3 at actionFrame
    * 20..27.
    */
   public void drawBlastSkill(Graphics g) {
      if (this.actionFrame >= 16) {
         this.drawBlastFrame(g, this.blastPath[15][1], this.heroScreenX, this.heroScreenY);

         for(int i = 0; i < this.burstPoints.length; ++i) {
            int step = (this.actionFrame - 16) / 2;
            int start = this.burstPoints[i][2];
            int end = start + 4;
            int frame = step - start;
            if (step >= start && step < end) {
               this.drawFrameRect(g, burstImage, this.burstPoints[i][0], this.burstPoints[i][1], this.burstRects[frame]);
            }
         }

         return;
      }

      this.drawBlastFrame(g, this.blastPath[this.actionFrame][1], this.heroScreenX, this.heroScreenY - this.blastPath[this.actionFrame][0]);
   }

   /**
    * Draws the casting pose and three beam columns at x 20, 80 and 140, each shifted by
    * heroScreenX % 20 - 10 (-10..9). Each column runs four frames of an 8-frame cycle, offset by 2
    * frames from its neighbour, so the columns take turns.
    */
   public void drawBeamSkill(Graphics g, int direction) {
      int frame = this.actionFrame % 2 + 1;
      this.drawFrameRect(g, castImage, this.heroScreenX, this.heroScreenY, this.castRects[frame]);
      int shift = this.heroScreenX % 20 - 10;
      if (this.actionFrame % 8 < 4) {
         this.drawFrameRect(g, beamImage, 20 + shift, 0, this.beamRects[this.actionFrame % 8]);
      }

      if (this.actionFrame % 8 > 1 && this.actionFrame % 8 < 6) {
         this.drawFrameRect(g, beamImage, 80 + shift, 0, this.beamRects[this.actionFrame % 8 - 2]);
      }

      if (this.actionFrame % 8 > 3) {
         this.drawFrameRect(g, beamImage, 140 + shift, 0, this.beamRects[this.actionFrame % 8 - 4]);
      }
   }

   private void drawPlaceholder(Graphics g, int x, int y) {
   }

   /**
    * Draws every monster whose position lies within the view plus a 32-pixel margin on the left
    * and top, then the projectiles over them.
    */
   public void drawEnemies(Graphics g) {
      for(int i = 0; i < this.enemies.length; ++i) {
         if (this.enemies[i] != null && this.isOnScreen(this.enemies[i].x, this.enemies[i].y)) {
            this.enemies[i].draw(g);
         }
      }

      this.drawEffects(g);
   }

   /**
    * Draws the in-game menu with the cursor bar on menuChoice; the two arrows beside it move apart
    * by 0 or 2 pixels as transitionTimer cycles.
    */
   public void drawGameMenu(Graphics g) {
      g.drawImage(panelImage, 0, 0, 20);
      g.drawImage(cursorImage, 20, 25 + this.menuChoice * 15, 20);
      g.drawImage(gameMenuImage, 40, 33, 20);
      this.drawRegion(g, uiSheet, 20 - transitionTimer / 10 * 2, 30 + this.menuChoice * 15, 0, 0, 13, 14, 20);
      this.drawRegion(g, uiSheet, 100 + transitionTimer / 10 * 2, 30 + this.menuChoice * 15, 14, 0, 15, 14, 20);
      this.drawSoftkeys(g, 0);
   }

   /**
    * Draws the level, then the next-level score and the current score on one row, placed by the
    * returned digit count.
    */
   private void drawLevelHud(Graphics g) {
      this.drawRegion(g, hudImage, 2, 94, 0, 0, 21, 11, 20);
      this.drawNumber(g, 28, 97, this.level);
      int digits = this.drawNumber(g, 3, 108, this.nextLevelScore);
      this.drawRegion(g, digitImage, 4 + digits * 7, 108, 77, 0, 7, 7, 20);
      this.drawNumber(g, 6 + digits * 8, 108, this.score);
   }

   /**
    * Shows up to four wrapped lines from lineBuffer starting at scrollIndex; shorter texts show
    * all their lines.
    */
   public void drawStoryPage(Graphics g) {
      g.drawImage(panelImage, 0, 0, 20);
      if (this.totalLines >= 4) {
         for(int i = 0; i < 4; ++i) {
            g.setFont(smallFont);
            g.drawString(this.lineBuffer[i + this.scrollIndex], 10, 40 + i * 20, 20);
         }
      } else {
         for(int i = 0; i < this.totalLines; ++i) {
            g.setFont(smallFont);
            g.drawString(this.lineBuffer[i + this.scrollIndex], 10, 40 + i * 20, 20);
         }
      }

      if (this.scrollIndex < this.totalLines - 4) {
         this.drawDownArrow(g, 50, 115, 65280);
      }

      if (this.scrollIndex > 0) {
         this.drawUpArrow(g, 70, 115, 65280);
      }

      this.drawSoftkeys(g, 1);
   }

   /**
    * Same layout as drawStoryPage; both read the lines wrapText last stored.
    */
   public void drawGamePage(Graphics g) {
      g.drawImage(panelImage, 0, 0, 20);
      if (this.totalLines >= 4) {
         for(int i = 0; i < 4; ++i) {
            g.setFont(smallFont);
            g.drawString(this.lineBuffer[i + this.scrollIndex], 10, 40 + i * 20, 20);
         }
      } else {
         for(int i = 0; i < this.totalLines; ++i) {
            g.setFont(smallFont);
            g.drawString(this.lineBuffer[i + this.scrollIndex], 10, 40 + i * 20, 20);
         }
      }

      if (this.scrollIndex < this.totalLines - 4) {
         this.drawDownArrow(g, 50, 115, 65280);
      }

      if (this.scrollIndex > 0) {
         this.drawUpArrow(g, 70, 115, 65280);
      }

      this.drawSoftkeys(g, 1);
   }

   /**
    * Lines come straight from GameData.keyGuide, and totalLines is set to its length by the help
    * menu.
    */
   public void drawKeysPage(Graphics g) {
      g.drawImage(panelImage, 0, 0, 20);

      for(int i = 0; i < 4; ++i) {
         g.setFont(smallFont);
         g.drawString(GameData.keyGuide[i + this.scrollIndex], 20, 40 + i * 20, 20);
      }

      if (this.scrollIndex < this.totalLines - 4) {
         this.drawDownArrow(g, 50, 115, 65280);
      }

      if (this.scrollIndex > 0) {
         this.drawUpArrow(g, 70, 115, 65280);
      }

      this.drawSoftkeys(g, 1);
   }

   /**
    * Same as drawStoryPage with 18-pixel line spacing.
    */
   public void drawSkillsPage(Graphics g) {
      g.drawImage(panelImage, 0, 0, 20);
      if (this.totalLines >= 4) {
         for(int i = 0; i < 4; ++i) {
            g.setFont(smallFont);
            g.drawString(this.lineBuffer[i + this.scrollIndex], 10, 40 + i * 18, 20);
         }
      } else {
         for(int i = 0; i < this.totalLines; ++i) {
            g.setFont(smallFont);
            g.drawString(this.lineBuffer[i + this.scrollIndex], 10, 40 + i * 18, 20);
         }
      }

      if (this.scrollIndex < this.totalLines - 4) {
         this.drawDownArrow(g, 50, 115, 65280);
      }

      if (this.scrollIndex > 0) {
         this.drawUpArrow(g, 70, 115, 65280);
      }

      this.drawSoftkeys(g, 1);
   }

   /**
    * Draws the help menu with the cursor on menuChoice; arrows bounce as in the other menus.
    */
   public void drawHelpMenu(Graphics g) {
      g.drawImage(panelImage, 0, 0, 20);
      g.drawImage(cursorImage, 17, 40 + this.menuChoice * 16, 20);
      g.drawImage(helpMenuImage, 14, 45, 20);
      this.drawRegion(g, uiSheet, 0 - transitionTimer / 10 * 2, 45 + this.menuChoice * 16, 0, 0, 13, 14, 20);
      this.drawRegion(g, uiSheet, 118 + transitionTimer / 10 * 2, 45 + this.menuChoice * 16, 14, 0, 15, 14, 20);
      this.drawSoftkeys(g, 3);
   }

   /**
    * Chooses the hero picture by actionState. During the sword skill (1) the attack pose shows on
    * two of every four frames for the first 12 frames, with the walk frame between, and the blades
    * are drawn as well. States 3, 7 and 9 draw nothing here; drawMap draws those skills.
    */
   public void drawPlayer(Graphics g) {
      if (this.actionState == 0) {
         this.drawFrame(g, runImage, this.heroScreenX, this.heroScreenY, heroFrame, 21, 32);
      } else if (this.actionState == 1) {
         if (this.actionFrame < 12 && this.actionFrame % 4 < 2) {
            this.drawFrame(g, kickImage, this.heroScreenX, this.heroScreenY, (heroFrame - 1) / 3 + 1, 30, 32);
         } else {
            this.drawFrame(g, runImage, this.heroScreenX, this.heroScreenY, heroFrame, 21, 32);
         }

         this.drawSwordSkill(g, (heroFrame - 1) / 3);
      } else if (this.actionState == 2) {
         this.drawFrame(g, runImage, this.heroScreenX, this.heroScreenY, heroFrame, 21, 32);
      } else if (this.actionState == 4) {
         this.drawFrame(g, runImage, this.heroScreenX, this.heroScreenY, heroFrame, 21, 32);
      } else if (this.actionState == 6) {
         this.drawHeroHurt(g);
      } else if (this.actionState == 5) {
         this.drawKickFrame(g, (heroFrame - 1) / 3 + 1);
      }
   }

   /**
    * Draws again the tiles whose overlay counts as kind 2 over the sprites, so the hero and
    * monsters pass behind them, then adds the effects of states 2, 3, 4, 7 and 9 on top. paint
    * calls it after drawPlayer and drawEnemies for that layering.
    */
   public void drawMap(Graphics g) {
      int offsetX = cameraX % 16;
      int offsetY = cameraY % 16;

      for(int row = 0; row < 9; ++row) {
         for(int col = 0; col < 9; ++col) {
            int cell = cameraX / 16 + col + (cameraY / 16 + row) * this.mapWidth;
            int overlay = mapCells[cell] / 100 % 100;
            if (this.isOverlayTile(currentMap, overlay)) {
               this.drawFrame(g, tileImage, -offsetX + col * 16, -offsetY + row * 16, overlay, 16, 16);
            }
         }
      }

      if (this.actionState == 2) {
         this.drawSkillIcon(g);
      } else if (this.actionState == 3) {
         this.drawVortexSkill(g, (heroFrame - 1) / 3);
      } else if (this.actionState == 4) {
         this.drawHealAmount(g);
      } else if (this.actionState == 7) {
         this.drawBlastSkill(g);
      } else if (this.actionState == 9) {
         this.drawBeamSkill(g, (heroFrame - 1) / 3);
      }
   }

   /**
    * Shows the icon of the active boost, row itemState - 1 of the item column; nothing when no
    * boost is active.
    */
   private void drawItemIcon(Graphics g) {
      if (this.itemState != 0) {
         this.drawRegion(g, itemImage, 108, 98, 64, (this.itemState - 1) * 16, 16, 16, 20);
      }
   }

   /**
    * Shows the title art, the label strip of the selected entry from menuLabelRanges and the two
    * bouncing arrows.
    */
   public void drawTitleMenu(Graphics g) {
      g.drawImage(menuImage, 0, 0, 20);
      this.drawRegion(g, menuLabelImage, 51, 110, 0, this.menuLabelRanges[this.menuChoice][0], 61, this.menuLabelRanges[this.menuChoice][1], 20);
      this.drawRegion(g, uiSheet, 35 - transitionTimer / 10 * 2, 110, 0, 0, 13, 14, 20);
      this.drawRegion(g, uiSheet, 115 + transitionTimer / 10 * 2, 110, 14, 0, 15, 14, 20);
   }

   // the 9x9 tile buffer wraps around; draw it in four pieces
   public void drawBackground(Graphics g) {
      int offsetX = cameraX % 16;
      int offsetY = cameraY % 16;
      // Tile buffer column tileOffsetX holds the view's first tile column. With tileOffsetX 3,
      // buffer columns 3..8 are drawn at screen 0..95 and columns 0..2 follow at 96..143, with the
      // same split for rows. The camera's pixel remainder shifts all four pieces.
      this.drawRegion(g, frameBuffer, 0 - offsetX, 0 - offsetY, this.tileOffsetX * 16, this.tileOffsetY * 16, (9 - this.tileOffsetX) * 16, (9 - this.tileOffsetY) * 16, 20);
      this.drawRegion(g, frameBuffer, (9 - this.tileOffsetX) * 16 - offsetX, 0 - offsetY, 0, this.tileOffsetY * 16, this.tileOffsetX * 16, (9 - this.tileOffsetY) * 16, 20);
      this.drawRegion(g, frameBuffer, 0 - offsetX, (9 - this.tileOffsetY) * 16 - offsetY, this.tileOffsetX * 16, 0, (9 - this.tileOffsetX) * 16, this.tileOffsetY * 16, 20);
      this.drawRegion(g, frameBuffer, (9 - this.tileOffsetX) * 16 - offsetX, (9 - this.tileOffsetY) * 16 - offsetY, 0, 0, this.tileOffsetX * 16, this.tileOffsetY * 16, 20);
   }

   public void drawOptionsMenu(Graphics g) {
      g.drawImage(panelImage, 0, 0, 20);
      g.drawImage(cursorImage, 15, 55 + this.optionIndex * 18, 20);
      g.drawImage(optionsImage, 35, 56, 20);
      this.drawRegion(g, uiSheet, 15 - transitionTimer / 10 * 2, 60 + this.optionIndex * 18, 0, 0, 13, 14, 20);
      this.drawRegion(g, uiSheet, 95 + transitionTimer / 10 * 2, 60 + this.optionIndex * 18, 14, 0, 15, 14, 20);
      this.drawSoftkeys(g, 0);
   }

   /**
    * Draws every wrapped story line at textScrollY + 20 * i, clipped to the band from y 32 to 111
    * so lines scroll in and out of a window.
    */
   public void drawScrollText(Graphics g) {
      g.drawImage(panelImage, 0, 0, 20);
      g.setFont(smallFont);
      g.setClip(0, 32, 128, 60);

      for(int i = 0; i < this.textLineCount; ++i) {
         g.setClip(0, 32, 128, 80);
         g.drawString(this.lineBuffer[i], 10, this.textScrollY + 20 * i, 20);
         g.setClip(0, 0, 128, 128);
      }

      g.setClip(0, 0, 128, 128);
      this.drawSoftkeys(g, 5);
   }

   /**
    * Shows soft key icons: mode 0 the left one, modes 1 and 5 the right one, modes 2 to 4 both.
    */
   private void drawSoftkeys(Graphics g, int mode) {
      switch (mode) {
         case 0:
            this.drawRegion(g, softkeyImage, 0, 116, 0, 0, 12, 12, 20);
            break;
         case 1:
            this.drawRegion(g, softkeyImage, 116, 116, 12, 0, 12, 12, 20);
            break;
         case 2:
            this.drawRegion(g, softkeyImage, 0, 116, 0, 0, 12, 12, 20);
            this.drawRegion(g, softkeyImage, 116, 116, 12, 0, 12, 12, 20);
            break;
         case 3:
            this.drawRegion(g, softkeyImage, 0, 116, 0, 0, 12, 12, 20);
            this.drawRegion(g, softkeyImage, 116, 116, 12, 0, 12, 12, 20);
            break;
         case 4:
            this.drawRegion(g, softkeyImage, 0, 116, 0, 0, 12, 12, 20);
            this.drawRegion(g, softkeyImage, 116, 116, 12, 0, 12, 12, 20);
            break;
         case 5:
            this.drawRegion(g, softkeyImage, 116, 116, 12, 0, 12, 12, 20);
            break;
         default:
            break;
      }
   }

   /**
    * Maps a blast stage to blastRects parts. Stages 2 and 3 stack three parts 4 pixels apart for a
    * trail; stage 5 draws the landing frame.
    */
   public void drawBlastFrame(Graphics g, int stage, int x, int y) {
      switch (stage) {
         case 0:
            this.drawBlastPart(g, x, y, 0);
            break;
         case 1:
            this.drawBlastPart(g, x, y, 1);
            break;
         case 2:
            this.drawBlastPart(g, x, y + 8, 3);
            this.drawBlastPart(g, x, y + 4, 2);
            this.drawBlastPart(g, x, y, 1);
            break;
         case 3:
            this.drawBlastPart(g, x, y - 8, 6);
            this.drawBlastPart(g, x, y - 4, 5);
            this.drawBlastPart(g, x, y, 4);
            break;
         case 4:
            this.drawBlastPart(g, x, y, 4);
            break;
         case 5:
            this.drawBlastPart(g, x, y, 7);
            break;
         default:
            break;
      }
   }

   /**
    * Draws the empty skill bar at x 64. Ready slots animate through two rows by chargeFrame;
    * charging slots show a partial icon charge / 50 pixels wide, which reaches the full 16 as they
    * turn ready.
    */
   private void drawSkillBar(Graphics g) {
      this.drawRegion(g, itemImage, 64, 0, 0, 32, 64, 16, 20);

      for(int i = 0; i < 4; ++i) {
         if (this.skillReady[i]) {
            this.drawRegion(g, itemImage, i * 16 + 64, 0, i * 16, this.chargeFrame / 10 * 16, 16, 16, 20);
         } else if (this.skillCharging[i]) {
            this.drawRegion(g, itemImage, i * 16 + 64, 0, i * 16, 16, (int)(this.skillCharge[i] / 50L), 16, 20);
         }
      }
   }

   public void drawBlastPart(Graphics g, int x, int y, int part) {
      this.drawRegion(g, blastImage, x, y, this.blastRects[part][0], this.blastRects[part][1], this.blastRects[part][2], this.blastRects[part][3], 20);
   }

   /**
    * Draws the decimal text of value with one 7-pixel digit cell per character, picked by the
    * character's offset from '0', and returns the number of characters so callers can place what
    * follows.
    */
   private int drawNumber(Graphics g, int x, int y, int value) {
      String text = String.valueOf(value);

      for(int i = 0; i < text.length(); ++i) {
         int digit = text.charAt(i) - '0';
         this.drawRegion(g, digitImage, x + i * 7, y, digit * 7, 0, 7, 7, 20);
      }

      return text.length();
   }

   /**
    * Fills a 13-pixel-wide triangle, point down, in 7 rows from y to y + 6.
    */
   public void drawDownArrow(Graphics g, int x, int y, int color) {
      g.setColor(color);
      g.drawLine(x, y, x + 12, y);
      g.drawLine(x + 1, y + 1, x + 11, y + 1);
      g.drawLine(x + 2, y + 2, x + 10, y + 2);
      g.drawLine(x + 3, y + 3, x + 9, y + 3);
      g.drawLine(x + 4, y + 4, x + 8, y + 4);
      g.drawLine(x + 5, y + 5, x + 7, y + 5);
      g.drawLine(x + 6, y + 6, x + 6, y + 6);
   }

   /**
    * Fills a 13-pixel-wide triangle, point up, centred on x, in 7 rows from y.
    */
   public void drawUpArrow(Graphics g, int x, int y, int color) {
      g.setColor(color);
      g.drawLine(x, y, x, y);
      g.drawLine(x - 1, y + 1, x + 1, y + 1);
      g.drawLine(x - 2, y + 2, x + 2, y + 2);
      g.drawLine(x - 3, y + 3, x + 3, y + 3);
      g.drawLine(x - 4, y + 4, x + 4, y + 4);
      g.drawLine(x - 5, y + 5, x + 5, y + 5);
      g.drawLine(x - 6, y + 6, x + 6, y + 6);
   }

   private void drawHud(Graphics g) {
      this.drawHealth(g);
      this.drawSkillBar(g);
      this.drawLevelHud(g);
      this.drawItemIcon(g);
   }

   public void drawSplashImage(Graphics g) {
      g.drawImage(splashImage, 0, 0, 20);
   }

   /**
    * Runs the sword skill for 20 ticks, the length drawSwordSkill's blades need, then hands slot 0
    * to finishSkill.
    */
   private void updateSwordSkill() {
      ++this.actionFrame;
      if (this.actionFrame >= 20) {
         this.actionFrame = 0;
         this.skillActive = false;
         this.finishSkill(0);
      }
   }

   /**
    * Moves the skill icon by slideDx and slideDy for 10 ticks, then marks the slot ready and frees
    * the hero. From effectX 40 to slot 1 (x 80), slideDx is (80 - 40) / 10 = 4 pixels per tick; an
    * integer remainder leaves the icon short, but the slot is marked ready regardless.
    */
   private void updateIconSlide() {
      this.effectX += this.slideDx;
      this.effectY += this.slideDy;
      ++this.animCounter;
      if (this.animCounter >= 10) {
         this.actionState = 0;
         this.skillReady[this.skillSlot] = true;
         this.skillSlot = 0;
         this.animCounter = 0;
         this.effectX = 0;
         this.effectY = 0;
         this.slideDx = 0;
         this.slideDy = 0;
      }
   }

   /**
    * Runs the vortex for 13 ticks, then finishes slot 1.
    */
   private void updateVortexSkill() {
      ++this.actionFrame;
      if (this.actionFrame > 12) {
         this.actionFrame = 0;
         --this.remainingFrames;
         vortexActive = false;
         this.finishSkill(1);
      }
   }

   /**
    * Floats the heal number up 4 pixels per tick for 15 ticks, then adds 30% of maxHealthCap to
    * health without passing the cap: with a cap of 500 the gain is 150.
    */
   private void updateRecovery() {
      this.effectY -= 4;
      ++this.animCounter;
      if (this.animCounter >= 15) {
         this.effectX = 0;
         this.effectY = 0;
         this.animCounter = 0;
         this.actionState = 0;
         this.playerHealth += this.maxHealthCap * 3 / 10;
         if (this.playerHealth > this.maxHealthCap) {
            this.playerHealth = this.maxHealthCap;
         }
      }
   }

   /**
    * A plain attack lasts 4 ticks before the hero is free again.
    */
   private void updateAttack() {
      ++this.actionFrame;
      if (this.actionFrame >= 4) {
         this.actionFrame = 0;
         this.skillActive = false;
         this.actionState = 0;
      }
   }

   /**
    * Keeps the hero stunned for 4 ticks, or 6 ticks for push kinds 42 and 71, which also slide him
    * along hitDirection faster each tick (baseSpeed + 2 * frame). At the end health drops by 10
    * more, and by 8 on top for push kinds: a kind-3 hit costs 12 on contact plus 18 here.
    */
   private void updateHurt() {
      ++this.actionFrame;
      if (this.knockbackKind != 42 && this.knockbackKind != 71 && this.actionFrame > 3 || (this.knockbackKind == 42 || this.knockbackKind == 71) && this.actionFrame > 5) {
         this.actionFrame = 0;
         this.actionState = 0;
         // Restores the boosted speed if the speed item is still active, since the push changed
         // moveSpeed.
         this.moveSpeed = this.itemState == 1 ? this.boostedSpeed : this.baseSpeed;
         this.playerHealth -= 10;
         this.hitDirection = -1;
         if (this.knockbackKind == 42) {
            this.playerHealth -= 8;
         } else if (this.knockbackKind == 71) {
            this.playerHealth -= 8;
         }

         return;
      }

      if (this.knockbackKind == 42 || this.knockbackKind == 71) {
         this.moveSpeed = this.baseSpeed + 2 * this.actionFrame;
         this.moveHero(this.hitDirection);
      }
   }

   /**
    * Runs 31 ticks: 16 for the rising and falling blast, then the burst waves, then finishes slot
    * 2.
    */
   private void updateBlastSkill() {
      ++this.actionFrame;
      if (this.actionFrame > 30) {
         this.actionFrame = 0;
         this.burstPoints = null;
         this.finishSkill(2);
      }
   }

   /**
    * Runs the beam for 25 ticks, then finishes slot 3.
    */
   private void updateBeamSkill() {
      ++this.actionFrame;
      if (this.actionFrame > 24) {
         this.actionFrame = 0;
         --this.remainingFrames;
         beamActive = false;
         this.finishSkill(3);
      }
   }

   /**
    * Dispatches one tick of the hero's current action; state 0 has no case because handleGameInput
    * runs instead.
    */
   private void updateAction(int state) {
      switch (state) {
         case 1:
            this.updateSwordSkill();
            break;
         case 2:
            this.updateIconSlide();
            break;
         case 3:
            this.updateVortexSkill();
            break;
         case 4:
            this.updateRecovery();
            break;
         case 5:
            this.updateAttack();
            break;
         case 6:
            this.updateHurt();
            break;
         case 7:
            this.updateBlastSkill();
            break;
         case 9:
            this.updateBeamSkill();
            break;
         default:
            break;
      }
   }

   // a used skill starts recharging; a newly learned one slides into the skill bar
   private void finishSkill(int slot) {
      if (this.skillReady[slot]) {
         this.skillReady[slot] = false;
         this.skillCharging[slot] = true;
         // Skill slots 2 and 3 hold image sets 3 and 2, as handleGameInput's key mapping shows, so
         // 5 - slot maps them back before the images are freed.
         this.unloadSkills(slot > 1 ? 5 - slot : slot);
         this.actionState = 0;
      } else {
         // A slot that was not ready was used through a drop or the unlock, so its icon slides
         // into the bar instead.
         this.startIconSlide(slot);
      }
   }

   /**
    * Applies a dead monster's drop and then always adds its score and frees its slot. Drop types 0
    * and 1 give boost 2 (+50 attack for 1000 ticks) or boost 1 (speed 6 for 100 ticks), only when
    * no boost runs. Type 2 starts the recovery effect. Type 3 teaches the next skill in the order
    * 0, 1, 3, 2 (5 - learned after the second), but only from an idle hero; otherwise the drop is
    * lost.
    */
   private void collectDrop(int index) {
      if (this.enemies[index].dropType < 2) {
         if ((this.actionState == 0 || this.actionState == 5) && this.itemState == 0) {
            // 1 - dropType + 1 turns drop 0 into boost 2 and drop 1 into boost 1.
            this.itemState = 1 - this.enemies[index].dropType + 1;
            if (this.itemState == 1) {
               this.moveSpeed = this.boostedSpeed;
               this.boostTimer = 100;
            } else if (this.itemState == 2) {
               this.attackPower += this.attackBonus;
               this.boostTimer = 1000;
            }
         }
      } else if (this.enemies[index].dropType == 2) {
         if (this.actionState == 0 || this.actionState == 5) {
            this.effectX = this.playerX - cameraX - 8;
            this.effectY = this.playerY - cameraY;
            this.healAmount = this.maxHealthCap * 3 / 10;
            this.actionState = 4;
            this.animCounter = 0;
         }
      } else if (this.enemies[index].dropType == 3) {
         this.pickupFlag = false;
         if (this.actionState == 0) {
            this.effectX = this.enemies[index].x - cameraX + 8;
            this.effectY = this.enemies[index].y - cameraY + 16;
            if (this.skillsLearned > 1) {
               this.startSkill(5 - this.skillsLearned);
            } else {
               this.startSkill(this.skillsLearned);
            }

            ++this.skillsLearned;
         }
      }

      this.score += this.enemies[index].scoreValue;
      this.enemies[index] = null;
   }

   /**
    * Updates each live monster with the hero position. An on-screen monster that overlaps a later
    * on-screen monster gets blockState 4. A monster in state 15 counts as killed: on map 7 a dead
    * type 7 ends the game with a win at once; otherwise its drop is collected. Projectiles are
    * updated after all monsters.
    */
   public void updateEnemies() {
      for(int i = 0; i < this.enemies.length; ++i) {
         if (this.enemies[i] != null && this.enemies[i].state != 15) {
            // Type-7 monsters are dropped without an update while bossRemoved is set.
            if (this.enemies[i].type == 7 && this.bossRemoved) {
               this.enemies[i] = null;
            } else {
               this.enemies[i].update(this.playerX, this.playerY);
               if (this.isOnScreen(this.enemies[i].x, this.enemies[i].y)) {
                  for(int j = i + 1; j < this.enemies.length; ++j) {
                     if (j < this.enemies.length && this.enemies[j] != null && this.isOnScreen(this.enemies[j].x, this.enemies[j].y) && this.enemies[i].overlaps(this.enemies[j].x, this.enemies[j].y, 16, 32)) {
                        this.enemies[i].blockState = 4;
                     }
                  }
               }
            }
         }

         if (this.enemies[i] != null && this.enemies[i].state == 15) {
            --this.enemyCount;
            ++this.killCount;
            if (this.enemies[i].type == 7 && currentMap == 7) {
               this.gameState = 35;
               transitionTimer = 0;
               return;
            }

            this.collectDrop(i);
         } else if (this.enemies[i] != null && this.enemies[i].type == 8 && !this.itemsEnabled) {
            this.enemies[i] = null;
         }
      }

      this.updateEffects();
   }

   /**
    * Releases the dialog images after the last dialog entry closes.
    */
   public void clearImages() {
      this.spareImage = null;
      this.tempGraphics = null;
      dialogImage = null;
      speakerImage = null;
      listenerImage = null;
      narratorImage = null;
   }

   /**
    * Releases one image group, named by the state that loaded it: 1 the splash, 34 the images from
    * run.bin, 46 the menu images from menu.bin.
    */
   private void unloadImages(int state) {
      switch (state) {
         case 1:
            splashImage = null;
            menuBackImage = null;
            break;
         case 34:
            runImage = null;
            kickImage = null;
            jumpImage = null;
            rollImage = null;
            bossOneImage = null;
            bossImage = null;
            bossAttackImage = null;
            fxImage = null;
            bossShotImage = null;
            bossTwoImage = null;
            bossThreeImage = null;
            shieldImage = null;
            roofImage = null;
            effectImage = null;
            shotImage = null;
            monsterImage = null;
            attackFxImage = null;
            bossGlowImage = null;
            digitImage = null;
            hudImage = null;
            itemImage = null;
            break;
         case 46:
            menuImage = null;
            menuLabelImage = null;
            panelImage = null;
            gameMenuImage = null;
            cursorImage = null;
            helpMenuImage = null;
            optionsImage = null;
            break;
         default:
            break;
      }

      System.gc();
   }

   /**
    * Moves the view and hero 2 pixels per held direction; the opening pan uses it with left and
    * down forced on. The camera moves only while the hero is more than 64 pixels inside the map
    * and the view can still move; otherwise the hero walks on alone toward the edge. A
    * tile-boundary crossing scrolls the buffer.
    */
   public void scrollCamera() {
      if ((inputFlags & 8192) != 0) {
         if (this.playerY > 64 && this.playerY <= this.mapHeight * 16 - 64 && cameraY > 0) {
            cameraY -= 2;
            this.playerY -= 2;
            if (this.lastCameraY / 16 != cameraY / 16) {
               this.scrollTileUp();
            }

            this.lastCameraY = cameraY;
         } else if (this.playerY > 0) {
            this.playerY -= 2;
            this.heroScreenY -= 2;
         }
      }

      if ((inputFlags & 32768) != 0) {
         if (this.playerY > 64 && this.playerY <= this.mapHeight * 16 - 64 && 128 + cameraY < this.mapHeight * 16) {
            cameraY += 2;
            this.playerY += 2;
            if (this.lastCameraY / 16 != cameraY / 16) {
               this.scrollTileDown();
            }

            this.lastCameraY = cameraY;
         } else if (this.playerY < this.mapHeight * 16 - 32) {
            this.playerY += 2;
            this.heroScreenY += 2;
         }
      }

      if ((inputFlags & 4096) != 0) {
         if (this.playerX > 64 && this.playerX <= this.mapWidth * 16 - 64 && cameraX > 0) {
            cameraX -= 2;
            this.playerX -= 2;
            if (this.lastCameraX / 16 != cameraX / 16) {
               this.scrollTileLeft();
            }

            this.lastCameraX = cameraX;
         } else if (this.playerX > 0) {
            this.playerX -= 2;
            this.heroScreenX -= 2;
         }
      }

      if ((inputFlags & 16384) != 0) {
         if (this.playerX >= 64 && this.playerX <= this.mapWidth * 16 - 64 && 128 + cameraX < this.mapWidth * 16) {
            cameraX += 2;
            this.playerX += 2;
            if (this.lastCameraX / 16 != cameraX / 16) {
               this.scrollTileRight();
            }

            this.lastCameraX = cameraX;
         } else if (this.playerX < this.mapWidth * 16 - 16) {
            this.playerX += 2;
            this.heroScreenX += 2;
         }
      }
   }

   /**
    * Frees the images that loadSkillImages read for the same skill number; skills 1 and 2 both
    * hold castImage.
    */
   public void unloadSkills(int skill) {
      switch (skill) {
         case 0:
            swordImage = null;
            break;
         case 1:
            vortexImage = null;
            castImage = null;
            break;
         case 2:
            castImage = null;
            beamImage = null;
            break;
         case 3:
            burstImage = null;
            blastImage = null;
            break;
         default:
            break;
      }

      System.gc();
   }

   /**
    * Advances the timed part of the current state once per loop pass, after updateInput.
    */
   public void updateTick() {
      switch (this.gameState) {
         // Splash: waits 10 ticks, then loads one menu image step per tick until step 8 closes the
         // stream, then shows the logo.
         case 1:
            ++transitionTimer;
            if (transitionTimer > 10) {
               ++transitionTimer;
               this.loadImagesForState(46);
               ++this.loadIndex;
               if (this.loadIndex > 8) {
                  transitionTimer = 0;
                  this.loadIndex = 0;
                  this.unloadImages(1);
                  this.gameState = 11;
               }
            }
            break;
         // Fade out for 21 ticks, then state 8 counts back down from 20.
         case 7:
            ++this.fadeTimer;
            if (this.fadeTimer > 20) {
               this.gameState = 8;
               this.fadeTimer = 20;
            }
            break;
         case 8:
            --this.fadeTimer;
            // At 18, early in the fade, progress is saved, skill and tile images are freed and the
            // new stage is loaded. loadMode 2 skips this because that stage is still loaded.
            if (this.fadeTimer == 18) {
               if (this.loadMode != 2) {
                  this.saveGameData();

                  for(int i = 0; i < 4; ++i) {
                     this.unloadSkills(i);
                  }

                  tileImage = null;
                  System.gc();
                  this.loadStage(this.currentStage);
               }

               this.loadMode = 0;
               break;
            }

            // The fade ends below 0 and play resumes with the action and combo counters reset and
            // music restarted.
            if (this.fadeTimer < 0) {
               this.fadeTimer = 0;
               this.ticks = 0;
               this.hitStreak = 0;
               this.actionState = 0;
               this.attackCount = 0;
               this.lastPhase = -1;
               this.gameState = 34;
               this.loadMusic(1);
               this.startMusic(1);
            }
            break;
         // Story scroll; when the text has moved far enough up, the menu images are freed and the
         // game loads its play images.
         case 10:
            if (this.textScrollY + this.textLineCount * 20 > 0) {
               --this.textScrollY;
            }

            if (this.textScrollY < -400) {
               this.unloadImages(46);
               System.gc();
               this.gameState = 56;
            }
            break;
         case 11:
            ++transitionTimer;
            if (transitionTimer > 40) {
               transitionTimer = 0;
               logoImage = null;
               this.gameState = 46;
            }
            break;
         // Play runs only while no dialog is open. checkTriggers comes first so story events seen
         // this tick open their dialog through startDialogIfNeeded at the end.
         case 34:
            if (this.dialogClosed) {
               this.checkTriggers();
               this.updateEnemies();
               this.updateAutoAttack();
               this.updateStats();
               this.checkGameOver();
               this.startDialogIfNeeded();
            }
            break;
         // Win or game over shows for 60 ticks. The play and skill images are then freed once at
         // transitionTimer 10, and the menu images reload one step per tick. A win resets and
         // saves progress and returns to the title on New game; a loss returns on Continue.
         case 35:
         case 36:
            ++this.stateTimer;
            if (this.stateTimer > 60) {
               ++transitionTimer;
               if (transitionTimer == 10) {
                  this.unloadImages(34);

                  for(int i = 0; i < 4; ++i) {
                     this.unloadSkills(i);
                  }
               }

               if (transitionTimer > 10) {
                  ++transitionTimer;
                  this.loadImagesForState(46);
                  ++this.loadIndex;
                  if (this.loadIndex > 8) {
                     transitionTimer = 0;
                     this.loadIndex = 0;
                     if (this.gameState == 35) {
                        this.menuChoice = 0;
                        this.resetGameState();
                        this.saveGameData();
                     } else {
                        this.menuChoice = 1;
                     }

                     this.gameState = 46;
                     inputFlags = 0;
                     this.stateTimer = 0;
                  }
               }
            }
            break;
         // Menu states only cycle transitionTimer through 0..19 for the arrow bounce.
         case 46:
            ++transitionTimer;
            transitionTimer %= 20;
            break;
         case 47:
            ++transitionTimer;
            transitionTimer %= 20;
            break;
         case 48:
            ++transitionTimer;
            transitionTimer %= 20;
            break;
         case 53:
            ++transitionTimer;
            transitionTimer %= 20;
            break;
         // Loads play images steps 0..24, then continues by loadMode: a new game starts its map
         // and the opening pan, and the other modes fade into the stage.
         case 56:
            this.loadImagesForState(34);
            ++this.loadIndex;
            if (this.loadIndex > 24) {
               if (this.loadMode == 0) {
                  this.startNewGame();
                  this.gameState = 58;
                  this.loadMusic(1);
                  this.startMusic(1);
               } else if (this.loadMode == 1) {
                  this.gameState = 8;
                  this.fadeTimer = 20;
               } else if (this.loadMode == 2) {
                  this.gameState = 8;
                  this.fadeTimer = 20;
               }

               this.loadIndex = 0;
            }
            break;
         // Reloads the menu images (steps 9..15 do nothing) and opens the in-game menu.
         case 57:
            this.loadImagesForState(46);
            ++this.loadIndex;
            if (this.loadIndex > 15) {
               this.loadIndex = 0;
               this.gameState = 47;
            }
            break;
         // Opening pan: holds left and down for 196 ticks so scrollCamera moves the view, then
         // starts play facing right.
         case 58:
            inputFlags |= 4096;
            inputFlags |= 32768;
            ++this.stateTimer;
            this.scrollCamera();
            if (this.stateTimer > 195) {
               this.gameState = 34;
               this.stopMusic(1);
               this.loadMusic(1);
               this.startMusic(1);
               this.stateTimer = 0;
               inputFlags &= ~4096;
               inputFlags &= ~32768;
               heroFrame = 7;
            }
            break;
         default:
            break;
      }
   }

   /**
    * In-game menu: up and down wrap over six entries, and centre, left soft key or 5 select. Entry
    * 0 resumes through the loading state with loadMode 2, entry 1 loads the save, 2 and 3 open
    * options and help returning here, 4 goes to the title, 5 quits.
    */
   private void updateMenuInput() {
      if ((inputFlags & 8192) != 0) {
         this.menuChoice = this.menuChoice == 0 ? 5 : this.menuChoice - 1;
         inputFlags &= ~8192;
      } else if ((inputFlags & 32768) != 0) {
         this.menuChoice = this.menuChoice == 5 ? 0 : this.menuChoice + 1;
         inputFlags &= ~32768;
      } else if ((inputFlags & 65536) != 0 || (inputFlags & 1024) != 0 || (inputFlags & 32) != 0) {
         switch (this.menuChoice) {
            case 0:
               this.unloadImages(46);
               // Reads and then clears the held digit keys, so the key combos work here too.
               this.checkKeyCombo();
               this.gameState = 56;
               this.loadMode = 2;
               break;
            case 1:
               if (this.loadSaveData()) {
                  this.unloadImages(46);
                  this.checkKeyCombo();
                  this.gameState = 56;
                  this.menuChoice = 0;
                  this.loadMode = 1;
               }
               break;
            case 2:
               this.menuReturnState = 47;
               this.gameState = 53;
               break;
            case 3:
               this.menuChoice = 0;
               this.menuReturnState = 47;
               this.gameState = 48;
               break;
            case 4:
               this.menuChoice = 0;
               this.gameState = 46;
               break;
            case 5:
               this.exitRequested = true;
               break;
            default:
               break;
         }

         inputFlags &= ~65536;
         inputFlags &= ~1024;
         inputFlags &= ~32;
      }
   }

   /**
    * Returns an x and y offset, each from -15 to 15.
    */
   public int[] randomOffset() {
      int[] offset = new int[2];
      offset[0] = this.randomInRange(0, 30) - 15;
      offset[1] = this.randomInRange(0, 30) - 15;
      return offset;
   }

   /**
    * Picks count distinct values from 0..range - 1 with a Fisher-Yates shuffle of the whole range;
    * count must not exceed range.
    */
   public int[] shuffleIndexes(int count, int range) {
      int[] pool = new int[range];
      int[] picked = new int[count];

      for(int i = 0; i < range; ++i) {
         pool[i] = i;
      }

      for(int i = range - 1; i > 0; --i) {
         int pick = this.randomInRange(0, i);
         int swap = pool[i];
         pool[i] = pool[pick];
         pool[pick] = swap;
      }

      for(int i = 0; i < count; ++i) {
         picked[i] = pool[i];
      }

      return picked;
   }

   /**
    * The unsigned shift makes the random value non-negative, so the result lies in min..max
    * inclusive: randomInRange(0, 30) gives 0..30.
    */
   public int randomInRange(int min, int max) {
      return (random.nextInt() >>> 1) % (max - min + 1) + min;
   }

   /**
    * Absolute value of the remainder, so the result lies in 0..bound - 1.
    */
   public static int randomIndex(int bound) {
      return Math.abs(random.nextInt() % bound);
   }

   private void placeholder() {
   }

   /**
    * Returns the position of the first ':' in text and stores the prefix up to and including it as
    * speakerName. The text must contain a colon; otherwise charAt throws at the end of the string.
    */
   private int findColonIndex(String text) {
      int index;
      for(index = 0; text.charAt(index) != ':'; ++index) {
      }

      this.speakerName = text.substring(0, index + 1);
      return index;
   }

   /**
    * Help menu: four entries that wrap. Centre or left soft key opens the story, game, keys or
    * skills page, wrapping the page's text to 108 pixels first. The right soft key returns to the
    * menu named by menuReturnState.
    */
   private void updateHelpMenuInput() {
      if ((inputFlags & 8192) != 0) {
         this.menuChoice = this.menuChoice == 0 ? 3 : this.menuChoice - 1;
         inputFlags &= ~8192;
      } else if ((inputFlags & 32768) != 0) {
         this.menuChoice = this.menuChoice == 3 ? 0 : this.menuChoice + 1;
         inputFlags &= ~32768;
      } else if ((inputFlags & 65536) == 0 && (inputFlags & 1024) == 0) {
         if ((inputFlags & 2048) != 0) {
            if (this.menuReturnState == 46) {
               this.menuChoice = 0;
               this.gameState = 46;
            } else {
               this.menuChoice = 0;
               this.gameState = 47;
            }
         }
      } else {
         switch (this.menuChoice) {
            case 0:
               this.gameState = 49;
               this.totalLines = this.wrapText(
                  "About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before\u2026",
                  108
               );
               break;
            case 1:
               this.totalLines = this.wrapText(
                  "This game is a ARPG game. The player controls the role to move, and fights the enemies. If the player\u2019s blood is zero. then the game is over. All enemies have different attributes and the attack power. If you finish the task of this pass or defeat the boss of this pass., you will gain the success. Some toll-gates are different level, and only your level is definite level , so you can pass.",
                  108
               );
               this.gameState = 50;
               break;
            case 2:
               this.totalLines = GameData.keyGuide.length;
               this.gameState = 51;
               break;
            case 3:
               this.totalLines = this.wrapText(
                  "The player has four magic skills: monomer attack\u3001colony attack\u3001closing attack\u3001full screen attack..If the player has killed appointed number of enemies, you can learn magic skills. The goods and items will fall from the dead enemies.",
                  108
               );
               this.gameState = 52;
               break;
            default:
               break;
         }

         inputFlags &= ~65536;
         inputFlags &= ~1024;
      }
   }

   /**
    * Checks stage changes and story events for the play tick, then clears the automatic attack and
    * allows every direction again.
    */
   public void checkTriggers() {
      this.checkStageSwitch();
      this.checkStageEvents(this.currentStage);
      this.autoAttack = false;
      canMoveLeft = true;
      canMoveRight = true;
      canMoveUp = true;
      canMoveDown = true;
   }

   /**
    * When the canvas is hidden during play, music stops and the game pauses, so it waits for the
    * right soft key after returning.
    */
   public void hideNotify() {
      this.isVisible = false;
      if (this.gameState == 34) {
         if (this.soundOn) {
            this.stopMusic(1);
         }

         this.gameState = 55;
      }
   }

   /**
    * Half-open test: a point on the right or bottom edge is outside, so a width or height of 0
    * never matches.
    */
   public boolean pointInRect(int x, int y, int rectX, int rectY, int width, int height) {
      if (x >= rectX && y >= rectY) {
         return x < rectX + width && y < rectY + height;
      }

      return false;
   }

   /**
    * Starts the dialog list for an event and shows its first page; needsRedraw makes the next
    * paint draw the dialog box.
    */
   private void loadDialogForEvent(int event) {
      this.dialogScript = GameData.eventDialogs[event];
      this.prepareDialogEntry();
      this.nextDialogPage();
      this.typing = true;
      this.needsRedraw = true;
   }

   /**
    * With left 15, right 92 and 5 pixels per character, (92 - 15) / 5 + 1 gives 16 characters per
    * row.
    */
   private void initDialogLayout() {
      this.dialogLeft = 15;
      this.dialogTop = 90;
      this.dialogRight = 92;
      this.charsPerLine = (this.dialogRight - this.dialogLeft) / this.dialogLeading + 1;
   }

   /**
    * Loads the dialog box picture; a failure leaves dialogImage unset.
    */
   public void loadDialogImage() {
      try {
         dialogImage = Image.createImage("/images/dialog.png");
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Loads the skill's images from skill.bin before switching state, so the first draw already has
    * them. Skill numbers map to states: 0 sword (1), 1 vortex (3), 2 beam (9), 3 blast (7, which
    * also places the burst points).
    */
   private void startSkill(int skill) {
      this.loadSkillImages(skill);
      this.actionFrame = 0;
      switch (skill) {
         case 0:
            this.actionState = 1;
            break;
         case 1:
            this.actionState = 3;
            break;
         case 2:
            this.actionState = 9;
            break;
         case 3:
            this.actionState = 7;
            this.initBurstPoints();
            break;
         default:
            break;
      }
   }

   /**
    * Sets a ten-step path from the icon's current effect position to its bar slot at x 64 + slot *
    * 16, y 0.
    */
   private void startIconSlide(int slot) {
      this.slideDx = (64 + slot * 16 - this.effectX) / 10;
      this.slideDy = (0 - this.effectY) / 10;
      this.skillSlot = slot;
      this.actionState = 2;
      this.animCounter = 0;
   }

   /**
    * Clears all slots and creates one monster for each map cell whose spawn type is 1..9, scanning
    * rows top to bottom. Types 1..6 take health and power (divided by 10) and score worth from the
    * GameData stat table, at this map's level for the type. Type 7 uses the map's boss health and
    * is skipped once its story flag is set or it is marked dead. Type 8 is skipped once the map's
    * item was taken.
    */
   public void spawnEnemies() {
      for(int i = 0; i < 80; ++i) {
         this.enemies[i] = null;
      }

      this.bossRemoved = false;
      this.monsterCount = 0;
      this.killCount = 0;

      for(int row = 0; row < this.mapHeight; ++row) {
         for(int col = 0; col < this.mapWidth; ++col) {
            int cell = col + row * this.mapWidth;
            int type = mapCells[cell] / 10000;
            boolean spawn = true;
            if (type != 0 && type < 10) {
               // spriteSlot runs 0, 1, 2, 3; the counter then resets without a new value, so the
               // fifth monster repeats 3 before the cycle restarts at 0.
               if (this.spawnCounter < 4) {
                  this.spriteSlot = this.spawnCounter++ % 4;
               } else {
                  this.spawnCounter = 0;
               }

               int statLevel = 0;
               if (type < 7) {
                  statLevel = GameData.stageEnemyLevels[currentMap][type - 1] - 1;
                  // A stage level of 0 in the table becomes index 0.
                  if (statLevel < 0) {
                     statLevel = 0;
                  }
               }

               int health = 0;
               int power = 0;
               int worth = 0;
               if (type == 1) {
                  health = GameData.typeOneStats[0][statLevel] / 10;
                  power = GameData.typeOneStats[1][statLevel] / 10;
                  worth = GameData.typeOneStats[2][statLevel];
               } else if (type == 2) {
                  health = GameData.typeTwoStats[0][statLevel] / 10;
                  power = GameData.typeTwoStats[1][statLevel] / 10;
                  worth = GameData.typeTwoStats[2][statLevel];
               } else if (type < 5) {
                  health = GameData.typeThreeStats[0][statLevel] / 10;
                  power = GameData.typeThreeStats[1][statLevel] / 10;
                  worth = GameData.typeThreeStats[2][statLevel];
               } else if (type < 7) {
                  health = GameData.typeFiveStats[0][statLevel] / 10;
                  power = GameData.typeFiveStats[1][statLevel] / 10;
                  worth = GameData.typeFiveStats[2][statLevel];
               } else if (type == 7) {
                  health = this.bossHealth[currentMap];
                  power = 100;
                  worth = 300;
                  if (currentMap == 1 && this.eventFlags[1][3] || currentMap == 7 && this.eventFlags[7][2]) {
                     spawn = false;
                  }
               }

               if (type == 8) {
                  if (!this.itemPresent[currentMap]) {
                     spawn = false;
                  }
               } else if (type == 7 && !this.bossAlive[currentMap]) {
                  spawn = false;
               }

               if (spawn) {
                  this.enemies[this.monsterCount] = new Monster(this, type, col * 16, row * 16, this.spriteSlot, health, power, worth, this.monsterCount);
                  ++this.monsterCount;
                  // Removing the spawn part keeps a second call on the same cells from creating
                  // the same monster again.
                  mapCells[cell] -= type * 10000;
               }
            }
         }
      }
   }

   /**
    * Restores the starting progress: stage flags from GameData, every boss and item back, story
    * flags cleared, level 1 with 500 health, no score and no skills.
    */
   public void resetGameState() {
      for(int i = 0; i < 8; ++i) {
         this.stageOpen[i] = GameData.initialStageOpen[i];
         this.bossAlive[i] = true;
         this.itemPresent[i] = true;
      }

      for(int i = 0; i < 8; ++i) {
         for(int j = 0; j < this.eventFlags[i].length; ++j) {
            this.eventFlags[i][j] = false;
         }
      }

      this.level = 1;
      this.maxHealthCap = 500;
      this.playerHealth = 500;
      this.nextLevelScore = 1000;
      this.score = 0;
      this.currentEvent = 0;
      this.currentStage = 0;

      for(int i = 0; i < 4; ++i) {
         this.skillCharge[i] = 0L;
         this.skillReady[i] = false;
         this.skillCharging[i] = false;
      }

      this.attackPower = this.levelAttack[this.level - 1];
      this.actionFrame = 0;
      this.actionState = 0;
      this.skillsLearned = 0;
      this.extraFlag = false;
      this.enteredForward = true;
      this.hitStreak = 0;
      this.attackCount = 0;
      this.endTimer = 0;
      this.lastPhase = -1;
   }

   /**
    * Creates and realizes the MIDI player only if none exists; a failure is ignored and leaves
    * musicPlayer null.
    */
   public void loadMusic(int track) {
      if (this.musicPlayer == null) {
         try {
            this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/images/" + track + ".mid"), "audio/midi");
            this.musicPlayer.realize();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Overlap test of the hero's box (8 wide, 32 tall) with a projectile box of the same size at x,
    * y.
    */
   public boolean isNearPlayer(int x, int y) {
      return this.playerX <= x + 8 && this.playerX + 8 >= x && this.playerY <= y + 32 && this.playerY + 32 >= y;
   }

   /**
    * Like isNearPlayer, but the projectile box is 144 wide and 20 tall, matching the kind-3 band.
    */
   public boolean isNearPlayerWide(int x, int y) {
      return this.playerX <= x + 144 && this.playerX + 8 >= x && this.playerY <= y + 20 && this.playerY + 32 >= y;
   }

   /**
    * A story event sets dialogClosed to false; this loads the dialog picture and the event's text
    * on the same tick.
    */
   private void startDialogIfNeeded() {
      if (!this.dialogClosed) {
         this.loadDialogImage();
         this.loadDialogForEvent(this.currentEvent);
      }
   }

   /**
    * Tests the hero's foot point (x + 8, y + 24) against the stage's entry rectangle.
    */
   public boolean isAtEntry(int x, int y, int stage) {
      if (this.pointInRect(x + 8, y + 16 + 8, this.entryRects[stage][0], this.entryRects[stage][1], this.entryRects[stage][2], this.entryRects[stage][3])) {
         return true;
      }

      return false;
   }

   public boolean isAtExit(int x, int y, int stage) {
      if (this.pointInRect(x + 8, y + 16 + 8, this.exitRects[stage][0], this.exitRects[stage][1], this.exitRects[stage][2], this.exitRects[stage][3])) {
         return true;
      }

      return false;
   }

   /**
    * True for world points within the 128-pixel view, with 32 pixels of margin on the left and top
    * so sprites entering from there still count.
    */
   public boolean isOnScreen(int x, int y) {
      if (x >= cameraX - 32 && y >= cameraY - 32) {
         return x < cameraX + 128 && y < cameraY + 128;
      }

      return false;
   }

   /**
    * Returns whether a step of the given size in a direction keeps the 14x14 foot box off solid
    * tiles. Near a map edge, or for an unknown direction, the target stays at 0, 0 and that spot
    * is tested instead.
    */
   public boolean canMove(int x, int y, int direction, int step) {
      boolean free = false;
      this.blockedFlag = 0;
      int targetX = 0;
      int targetY = 0;
      switch (direction) {
         case 0:
            if (y <= this.mapHeight * 16 - 32) {
               targetX = x;
               targetY = y + 16 + step;
            }
            break;
         case 1:
            if (x >= 16 && y >= 16) {
               targetX = x - step;
               targetY = y + 16;
            }
            break;
         case 2:
            if (x <= this.mapWidth * 16 - 16 && y >= 16) {
               targetX = x + step;
               targetY = y + 16;
            }
            break;
         case 3:
            if (y >= 16) {
               targetX = x;
               targetY = y + 16 - step;
            }
            break;
         default:
            break;
      }

      if (!this.hitsSolidTile(targetX + 1, targetY + 1, 14, 14, this.stageTileSet[currentMap])) {
         free = true;
      }

      return free;
   }

   /**
    * Moves forward at the exit if the current stage is open and below 7, or back at the entry if
    * the stage is above 0, then fades. exitBlocked and entryBlocked are set when arriving and only
    * clear once the hero has stood outside the rectangle, so arriving on a trigger does not send
    * him straight back.
    */
   public void checkStageSwitch() {
      if (this.isAtExit(this.playerX, this.playerY, this.currentStage)) {
         // On stages 3 to 5 the exit may still be closed here; checkStageEvents then opens it in
         // the same tick and the move happens on a later tick, after the dialog, if the hero still
         // stands there.
         if (!this.exitBlocked && (this.currentStage < 7 && this.stageOpen[this.currentStage])) {
            ++this.currentStage;
            heroFrame = this.entryFacing[this.currentStage];
            this.enteredForward = true;
            this.actionState = 0;
            if (this.soundOn) {
               this.stopMusic(1);
            }

            System.gc();
            this.gameState = 7;
         }
      } else {
         this.exitBlocked = false;
      }

      if (this.isAtEntry(this.playerX, this.playerY, this.currentStage)) {
         if (!this.entryBlocked && this.currentStage > 0) {
            --this.currentStage;
            heroFrame = this.returnFacing[this.currentStage];
            this.enteredForward = false;
            this.actionState = 0;
            System.gc();
            this.gameState = 7;
         }
      } else {
         this.entryBlocked = false;
      }
   }

   /**
    * True if tile is marked 2 in the stage's tile-kind table, which drawMap uses to draw it again
    * over sprites.
    */
   public boolean isOverlayTile(int stage, int tile) {
      int tileSet = this.stageTileSet[stage];
      if (tileSet == 0) {
         if (tile < this.tileKindsZero.length && this.tileKindsZero[tile] == 2) {
            return true;
         }
      } else if (tileSet == 1) {
         if (tile < this.tileKindsOne.length && this.tileKindsOne[tile] == 2) {
            return true;
         }
      } else if (tileSet == 2 && (tile < this.tileKindsTwo.length && this.tileKindsTwo[tile] == 2)) {
         return true;
      }

      return false;
   }

   /**
    * Handles one key press in a dialog once typing has finished. It shows the next page of the
    * entry, or the next entry after the last page. After the last entry it closes the dialog,
    * resets the cursors and frees the dialog images.
    */
   private void advanceDialogLine() {
      if (!this.typing) {
         if (this.pageIndex == this.pageCount) {
            ++this.dialogEntryIndex;
            if (this.dialogEntryIndex == this.dialogScript.length) {
               this.dialogClosed = true;
               this.typing = false;
               this.dialogDone = true;
               this.dialogScript = null;
               this.dialogEntry = null;
               this.dialogEntryIndex = 0;
               this.pageIndex = 0;
               this.textCursor = 0;
               this.lineOffset = 0;
               this.clearImages();
               return;
            }

            this.pageIndex = 0;
            this.lineOffset = 0;
            this.prepareDialogEntry();
            this.nextDialogPage();
            this.typing = true;
            this.needsRedraw = true;
         } else {
            this.nextDialogPage();
            this.typing = true;
            this.needsRedraw = true;
         }
      }
   }

   /**
    * Sets one bit per key. A bit stays set until a handler or keyReleased clears it. As the
    * handlers use them: 8192 up, 32768 down, 4096 left, 16384 right, 65536 centre, 1024 and 2048
    * the two soft keys. The digit keys KEY_NUM0..KEY_NUM9 map to bits 1 through 512.
    */
   public void keyPressed(int keyCode) {
      // The negative codes are the navigation and soft keys; the digit constants come from Canvas.
      switch (keyCode) {
         case -7:
            inputFlags |= 2048;
            break;
         case -6:
            inputFlags |= 1024;
            break;
         case -5:
            inputFlags |= 65536;
            break;
         case -4:
            inputFlags |= 16384;
            break;
         case -3:
            inputFlags |= 4096;
            break;
         case -2:
            inputFlags |= 32768;
            break;
         case -1:
            inputFlags |= 8192;
            break;
         case KEY_NUM0:
            inputFlags |= 1;
            break;
         case KEY_NUM1:
            inputFlags |= 2;
            break;
         case KEY_NUM2:
            inputFlags |= 4;
            break;
         case KEY_NUM3:
            inputFlags |= 8;
            break;
         case KEY_NUM4:
            inputFlags |= 16;
            break;
         case KEY_NUM5:
            inputFlags |= 32;
            break;
         case KEY_NUM6:
            inputFlags |= 64;
            break;
         case KEY_NUM7:
            inputFlags |= 128;
            break;
         case KEY_NUM8:
            inputFlags |= 256;
            break;
         case KEY_NUM9:
            inputFlags |= 512;
            break;
         default:
            break;
      }
   }

   /**
    * Handles keys for the current state once per loop pass, before updateTick.
    */
   public void updateInput() {
      switch (this.gameState) {
         case 10:
            if ((inputFlags & 2048) != 0) {
               this.unloadImages(46);
               System.gc();
               this.gameState = 56;
               inputFlags &= ~2048;
            }
            break;
         // During play with no dialog open, the left soft key opens the in-game menu (freeing the
         // play images and reloading the menu images), the right soft key pauses, an idle hero
         // takes movement and skill keys, and any other action advances one tick.
         case 34:
            if (this.dialogClosed) {
               if ((inputFlags & 1024) != 0) {
                  this.unloadImages(34);
                  this.gameState = 57;
                  inputFlags &= ~1024;
                  if (this.soundOn) {
                     this.stopMusic(1);
                  }
                  break;
               }

               if ((inputFlags & 2048) != 0) {
                  this.gameState = 55;
                  inputFlags &= ~2048;
                  if (this.soundOn) {
                     this.stopMusic(1);
                  }
                  break;
               }

               if (this.actionState == 0) {
                  this.handleGameInput();
                  break;
               }

               this.updateAction(this.actionState);
               break;
            }

            this.advanceDialog();
            break;
         case 46:
            this.handleMainMenuInput();
            break;
         case 47:
            this.updateMenuInput();
            break;
         case 48:
            this.updateHelpMenuInput();
            break;
         case 49:
         case 50:
         case 51:
         case 52:
            this.handleMenuBack();
            break;
         case 53:
            this.updateOptionsInput();
            break;
         case 54:
            this.updateAboutInput();
            break;
         case 55:
            if ((inputFlags & 2048) != 0) {
               this.gameState = 34;
               inputFlags &= ~2048;
               this.loadMusic(1);
               this.startMusic(1);
            }
            break;
         // The right soft key skips the opening pan; loadStage reloads the map so the hero and
         // monsters are placed from scratch.
         case 58:
            if ((inputFlags & 2048) != 0) {
               this.loadStage(this.currentStage);
               this.gameState = 34;
               this.stopMusic(1);
               this.loadMusic(1);
               this.startMusic(1);
               this.stateTimer = 0;
               heroFrame = 7;
               inputFlags = 0;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Releasing any key drops every held bit except on the title menu, where handleMainMenuInput
    * clears its own bits.
    */
   public void keyReleased(int keyCode) {
      if (this.gameState != 46) {
         inputFlags = 0;
      }
   }

   /**
    * Returns the new image, or the image passed in if loading fails, so a fallback survives a
    * missing file.
    */
   private Image loadPng(Image image, String name) {
      try {
         image = Image.createImage("/images/" + name + ".png");
      } catch (Exception e) {
         System.err.println("load image error,image::" + name + ".png");
         e.printStackTrace();
      }

      return image;
   }

   /**
    * Runs one loading step for the play (34) or menu (46) image group; errors are printed and the
    * step is skipped.
    */
   private void loadImagesForState(int state) {
      try {
         switch (state) {
            case 34:
               this.loadRunImages();
               break;
            case 46:
               this.loadMenuImages();
               break;
            default:
               break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads skill.bin: one count byte, count 4-byte big-endian sizes, then the stored images back
    * to back. ends[i] - sizes[i] is the byte offset of image i. Skill 0 reads image 0, skill 1
    * images 1 and 2, skill 2 images 2 and 3, skill 3 images 4 and 5; each run is read in order
    * after one skip.
    */
   public void loadSkillImages(int skill) {
      try {
         InputStream stream = this.openResource("/images/skill.bin");
         int count = stream.read();
         int[] sizes = new int[count];
         int[] ends = new int[count];
         int total = 0;

         for(int i = 0; i < sizes.length; ++i) {
            sizes[i] = this.readInt32(stream);
            total += sizes[i];
            ends[i] = total;
         }

         switch (skill) {
            case 0:
               swordImage = this.readImage(stream, sizes[0]);
               break;
            case 1:
               this.skipBytes(stream, ends[1] - sizes[1]);
               vortexImage = this.readImage(stream, sizes[1]);
               castImage = this.readImage(stream, sizes[2]);
               break;
            case 2:
               this.skipBytes(stream, ends[2] - sizes[2]);
               castImage = this.readImage(stream, sizes[2]);
               beamImage = this.readImage(stream, sizes[3]);
               break;
            case 3:
               this.skipBytes(stream, ends[4] - sizes[4]);
               burstImage = this.readImage(stream, sizes[4]);
               blastImage = this.readImage(stream, sizes[5]);
               break;
            default:
               break;
         }

         stream.close();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads tile.bin, laid out like skill.bin. The inline table maps a stage to a case: stages 0-2
    * use image 3, stages 3 and 5 image 4, stages 4, 6 and 7 image 5, and index 8 reads the splash
    * and the two UI sheets at the start of the file.
    */
   public void loadTiles(int stage) {
      try {
         InputStream stream = this.openResource("/images/tile.bin");
         int count = stream.read();
         int[] sizes = new int[count];
         int[] ends = new int[count];
         int total = 0;

         for(int i = 0; i < sizes.length; ++i) {
            sizes[i] = this.readInt32(stream);
            total += sizes[i];
            ends[i] = total;
         }

         switch ((new int[]{1, 1, 1, 2, 3, 2, 3, 3, 0})[stage]) {
            case 0:
               splashImage = this.readImage(stream, sizes[0]);
               // The PNG resource replaces the packed splash when it loads; otherwise the packed
               // one stays.
               splashImage = this.loadPng(splashImage, "cp");
               uiSheet = this.readImage(stream, sizes[1]);
               softkeyImage = this.readImage(stream, sizes[2]);
               break;
            case 1:
               this.skipBytes(stream, ends[3] - sizes[3]);
               tileImage = this.readImage(stream, sizes[3]);
               break;
            case 2:
               this.skipBytes(stream, ends[4] - sizes[4]);
               tileImage = this.readImage(stream, sizes[4]);
               break;
            case 3:
               this.skipBytes(stream, ends[5] - sizes[5]);
               tileImage = this.readImage(stream, sizes[5]);
               break;
            default:
               break;
         }

         stream.close();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * One-time story events: the first time the hero reaches the exit of stage 3, 4 or 5, the stage
    * opens and the event's dialog starts. The flag keeps the event from repeating, and it is saved
    * with progress.
    */
   public void checkStageEvents(int stage) {
      if (stage == 3) {
         if (!this.eventFlags[3][2] && this.isAtExit(this.playerX, this.playerY, 3)) {
            this.eventFlags[3][2] = true;
            this.currentEvent = 10;
            this.dialogClosed = false;
            this.stageOpen[3] = true;
         }
      } else if (stage == 4) {
         if (!this.eventFlags[4][2] && this.isAtExit(this.playerX, this.playerY, 4)) {
            this.eventFlags[4][2] = true;
            this.currentEvent = 13;
            this.dialogClosed = false;
            this.stageOpen[4] = true;
         }
      } else if (stage == 5 && (!this.eventFlags[5][3] && this.isAtExit(this.playerX, this.playerY, 5))) {
         this.eventFlags[5][3] = true;
         this.currentEvent = 17;
         this.dialogClosed = false;
         this.stageOpen[5] = true;
      }
   }

   /**
    * Returns the index of name in speakerNames, capped at 2, so later names and unknown names also
    * give 2.
    */
   private int findSpeakerIndex(String name) {
      int index;
      for(index = 0; index < this.speakerNames.length && !name.equals(this.speakerNames[index]); ++index) {
      }

      if (index > 2) {
         index = 2;
      }

      return index;
   }

   /**
    * Title menu: left and right cycle six entries, and centre or 5 select. New game resets and
    * saves progress and starts the story scroll. Continue loads the save if one exists. The others
    * open options, help and about, or quit.
    */
   private void handleMainMenuInput() {
      if ((inputFlags & 4096) != 0) {
         this.menuChoice = this.menuChoice == 0 ? 5 : this.menuChoice - 1;
         inputFlags &= ~4096;
      } else if ((inputFlags & 16384) != 0) {
         this.menuChoice = this.menuChoice == 5 ? 0 : this.menuChoice + 1;
         inputFlags &= ~16384;
      } else if ((inputFlags & 65536) != 0 || (inputFlags & 32) != 0) {
         switch (this.menuChoice) {
            case 0:
               this.gameState = 10;
               this.resetGameState();
               this.saveGameData();
               this.checkKeyCombo();
               this.wrapText(
                  "About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before\u2026",
                  108
               );
               this.loadMode = 0;
               break;
            case 1:
               if (this.loadSaveData()) {
                  this.checkKeyCombo();
                  this.gameState = 56;
                  this.menuChoice = 0;
                  this.loadMode = 1;
               }
               break;
            case 2:
               this.menuReturnState = 46;
               this.gameState = 53;
               break;
            case 3:
               this.menuReturnState = 46;
               this.menuChoice = 0;
               this.gameState = 48;
               break;
            case 4:
               this.menuChoice = 0;
               this.scrollIndex = 0;
               this.totalLines = GameData.aboutText.length;
               this.gameState = 54;
               break;
            case 5:
               this.exitRequested = true;
               break;
            default:
               break;
         }

         inputFlags &= ~65536;
         inputFlags &= ~32;
      }
   }

   /**
    * Paints the map row entering at the bottom into buffer row tileOffsetY, which held the row
    * leaving at the top, then advances the offset. Columns are split in two runs because they
    * wrap: with tileOffsetX 3, map columns 0..5 of the view go to buffer columns 3..8 and 6..8 go
    * to 0..2.
    */
   public void scrollTileDown() {
      int firstCol = cameraX / 16;
      int firstRow = cameraY / 16;

      for(int i = 0; i < 9 - this.tileOffsetX; ++i) {
         int cell = firstCol + i + (firstRow + 9 - 1) * this.mapWidth;
         this.drawFrame(bufferGraphics, tileImage, (this.tileOffsetX + i) * 16, this.tileOffsetY * 16, mapCells[cell] % 100, 16, 16);
         int overlay = mapCells[cell] / 100 % 100;
         if (overlay != 0) {
            this.drawFrame(bufferGraphics, tileImage, (this.tileOffsetX + i) * 16, this.tileOffsetY * 16, overlay, 16, 16);
         }
      }

      for(int i = 9 - this.tileOffsetX; i < 9; ++i) {
         int cell = firstCol + i + (firstRow + 9 - 1) * this.mapWidth;
         this.drawFrame(bufferGraphics, tileImage, (i - (9 - this.tileOffsetX)) * 16, this.tileOffsetY * 16, mapCells[cell] % 100, 16, 16);
         int overlay = mapCells[cell] / 100 % 100;
         if (overlay != 0) {
            this.drawFrame(bufferGraphics, tileImage, (i - (9 - this.tileOffsetX)) * 16, this.tileOffsetY * 16, overlay, 16, 16);
         }
      }

      this.tileOffsetY = (this.tileOffsetY + 1) % 9;
   }

   /**
    * Moves the origin one column back first, then paints the view's new first map column into that
    * buffer column, wrapping rows as scrollTileDown wraps columns.
    */
   public void scrollTileLeft() {
      this.tileOffsetX = (this.tileOffsetX + 9 - 1) % 9;
      int firstCol = cameraX / 16;
      int firstRow = cameraY / 16;

      for(int i = 0; i < 9 - this.tileOffsetY; ++i) {
         int cell = firstCol + (firstRow + i) * this.mapWidth;
         this.drawFrame(bufferGraphics, tileImage, this.tileOffsetX * 16, (i + this.tileOffsetY) * 16, mapCells[cell] % 100, 16, 16);
         int overlay = mapCells[cell] / 100 % 100;
         if (overlay != 0) {
            this.drawFrame(bufferGraphics, tileImage, this.tileOffsetX * 16, (i + this.tileOffsetY) * 16, overlay, 16, 16);
         }
      }

      for(int i = 9 - this.tileOffsetY; i < 9; ++i) {
         int cell = firstCol + (firstRow + i) * this.mapWidth;
         this.drawFrame(bufferGraphics, tileImage, this.tileOffsetX * 16, (i - (9 - this.tileOffsetY)) * 16, mapCells[cell] % 100, 16, 16);
         int overlay = mapCells[cell] / 100 % 100;
         if (overlay != 0) {
            this.drawFrame(bufferGraphics, tileImage, this.tileOffsetX * 16, (i - (9 - this.tileOffsetY)) * 16, overlay, 16, 16);
         }
      }
   }

   /**
    * Paints the map column entering at the right into the buffer column of the one leaving at the
    * left, then advances tileOffsetX.
    */
   public void scrollTileRight() {
      int firstCol = cameraX / 16;
      int firstRow = cameraY / 16;

      for(int i = 0; i < 9 - this.tileOffsetY; ++i) {
         int cell = firstCol + 9 - 1 + (firstRow + i) * this.mapWidth;
         this.drawFrame(bufferGraphics, tileImage, this.tileOffsetX * 16, (i + this.tileOffsetY) * 16, mapCells[cell] % 100, 16, 16);
         int overlay = mapCells[cell] / 100 % 100;
         if (overlay != 0) {
            this.drawFrame(bufferGraphics, tileImage, this.tileOffsetX * 16, (i + this.tileOffsetY) * 16, overlay, 16, 16);
         }
      }

      for(int i = 9 - this.tileOffsetY; i < 9; ++i) {
         int cell = firstCol + 9 - 1 + (firstRow + i) * this.mapWidth;
         this.drawFrame(bufferGraphics, tileImage, this.tileOffsetX * 16, (i - (9 - this.tileOffsetY)) * 16, mapCells[cell] % 100, 16, 16);
         int overlay = mapCells[cell] / 100 % 100;
         if (overlay != 0) {
            this.drawFrame(bufferGraphics, tileImage, this.tileOffsetX * 16, (i - (9 - this.tileOffsetY)) * 16, overlay, 16, 16);
         }
      }

      this.tileOffsetX = (this.tileOffsetX + 1) % 9;
   }

   /**
    * Walks one step in the first held direction, checked in the order up, down, left, right; the
    * digit keys 2, 8, 4 and 6 act as arrows. With no direction held, the hero returns to the
    * standing frame of his group: frame 8 becomes 8 - (7 % 3) = 7. Keys 1, 3, 7 and 9 fire skills
    * from slots 0 to 3 (skills 0, 1, 3, 2). Centre or 5 attacks instead of any skill.
    */
   public void handleGameInput() {
      if ((inputFlags & 8192) != 0 || (inputFlags & 4) != 0) {
         if (canMoveUp && this.actionState == 0) {
            this.moveHero(3);
         }

         if (this.actionState == 0) {
            this.walkFrame = (this.walkFrame + 1) % 4;
            heroFrame = this.upFrames[this.walkFrame];
         }
      } else if ((inputFlags & 32768) != 0 || (inputFlags & 256) != 0) {
         if (canMoveDown && this.actionState == 0) {
            this.moveHero(0);
         }

         if (this.actionState == 0) {
            this.walkFrame = (this.walkFrame + 1) % 4;
            heroFrame = this.downFrames[this.walkFrame];
         }
      } else if ((inputFlags & 4096) != 0 || (inputFlags & 16) != 0) {
         if (canMoveLeft && this.actionState == 0) {
            this.moveHero(1);
         }

         if (this.actionState == 0) {
            this.walkFrame = (this.walkFrame + 1) % 4;
            heroFrame = this.leftFrames[this.walkFrame];
         }
      } else if ((inputFlags & 16384) != 0 || (inputFlags & 64) != 0) {
         if (canMoveRight && this.actionState == 0) {
            this.moveHero(2);
         }

         if (this.actionState == 0) {
            this.walkFrame = (this.walkFrame + 1) % 4;
            heroFrame = this.rightFrames[this.walkFrame];
         }
      } else {
         // (heroFrame - 1) % 3 is the step within the facing group, so subtracting it gives the
         // group's first frame.
         heroFrame -= (heroFrame - 1) % 3;
      }

      if ((inputFlags & 65536) == 0 && (inputFlags & 32) == 0) {
         if ((inputFlags & 2) != 0) {
            if (this.skillReady[0] || this.secretUnlock) {
               this.startSkill(0);
            }

            inputFlags &= ~2;
         } else if ((inputFlags & 8) != 0) {
            if (this.skillReady[1] || this.secretUnlock) {
               this.startSkill(1);
            }

            inputFlags &= ~8;
         } else if ((inputFlags & 128) != 0) {
            if (this.skillReady[2] || this.secretUnlock) {
               this.startSkill(3);
            }

            inputFlags &= ~128;
         } else if ((inputFlags & 512) != 0) {
            if (this.skillReady[3] || this.secretUnlock) {
               this.startSkill(2);
            }

            inputFlags &= ~512;
         }
      } else if (this.actionState == 0) {
         this.actionState = 5;
         inputFlags &= ~65536;
         inputFlags &= ~32;
      }
   }

   /**
    * Moves the hero through computeMove, then lets the camera follow and updates his screen
    * position from both.
    */
   public void moveHero(int direction) {
      int[] result = this.computeMove(this.playerX, this.playerY, direction, this.moveSpeed);
      this.playerX = result[0];
      this.playerY = result[1];
      this.updateCameraPosition();
      this.heroScreenX = this.playerX - cameraX;
      this.heroScreenY = this.playerY - cameraY;
   }

   /**
    * Returns {x, y, blocked} for a step in a direction. The position is clamped to the map, and if
    * the 14x14 foot box then hits a solid tile it is snapped back against the tile edge. Moving
    * right from x 30 by 4 gives 34; if column 3 is solid the hero snaps to 2 * 16 = 32, where the
    * box spans 33..47 and stays in column 2.
    */
   public int[] computeMove(int x, int y, int direction, int step) {
      int blocked = 0;
      switch (direction) {
         case 0:
            y += step;
            break;
         case 1:
            x -= step;
            break;
         case 2:
            x += step;
            break;
         case 3:
            y -= step;
            break;
         default:
            break;
      }

      if (y < 0) {
         y = 0;
         blocked = 1;
      } else if (y > this.mapHeight * 16 - 32) {
         y = this.mapHeight * 16 - 32;
         blocked = 1;
      }

      if (x < 0) {
         x = 0;
         blocked = 1;
      } else if (x > this.mapWidth * 16 - 16) {
         x = this.mapWidth * 16 - 16;
         blocked = 1;
      }

      int col = x / 16;
      int row = y / 16;
      if (this.hitsSolidTile(x + 1, y + 16 + 1, 14, 14, this.stageTileSet[currentMap])) {
         switch (direction) {
            case 0:
               y = row * 16;
               break;
            case 1:
               x = (col + 1) * 16;
               break;
            case 2:
               x = col * 16;
               break;
            case 3:
               y = (row + 1) * 16;
               break;
            default:
               break;
         }

         blocked = 1;
      }

      int[] result = new int[3];
      result[0] = x;
      result[1] = y;
      result[2] = blocked;
      return result;
   }

   /**
    * Moves the origin one row up first, then paints the view's new top map row into that buffer
    * row.
    */
   public void scrollTileUp() {
      this.tileOffsetY = (this.tileOffsetY + 9 - 1) % 9;
      int firstCol = cameraX / 16;
      int firstRow = cameraY / 16;

      for(int i = 0; i < 9 - this.tileOffsetX; ++i) {
         int cell = firstCol + i + firstRow * this.mapWidth;
         this.drawFrame(bufferGraphics, tileImage, (this.tileOffsetX + i) * 16, this.tileOffsetY * 16, mapCells[cell] % 100, 16, 16);
         int overlay = mapCells[cell] / 100 % 100;
         if (overlay != 0) {
            this.drawFrame(bufferGraphics, tileImage, (this.tileOffsetX + i) * 16, this.tileOffsetY * 16, overlay, 16, 16);
         }
      }

      for(int i = 9 - this.tileOffsetX; i < 9; ++i) {
         int cell = firstCol + i + firstRow * this.mapWidth;
         this.drawFrame(bufferGraphics, tileImage, (i - (9 - this.tileOffsetX)) * 16, this.tileOffsetY * 16, mapCells[cell] % 100, 16, 16);
         int overlay = mapCells[cell] / 100 % 100;
         if (overlay != 0) {
            this.drawFrame(bufferGraphics, tileImage, (i - (9 - this.tileOffsetX)) * 16, this.tileOffsetY * 16, overlay, 16, 16);
         }
      }
   }

   /**
    * Writes text to standard output.
    */
   public static void printDebug(String text) {
      System.out.println(text);
   }

   // keys held when the game starts: 2,4,6,8 unlock all skills, 1,3,7,9 prevent death
   private void checkKeyCombo() {
      if ((inputFlags & 4) != 0 && (inputFlags & 16) != 0 && (inputFlags & 64) != 0 && (inputFlags & 256) != 0
         && ((inputFlags & 2) == 0 && (inputFlags & 8) == 0 && (inputFlags & 128) == 0 && (inputFlags & 512) == 0)) {
         this.secretUnlock = true;
      }

      if ((inputFlags & 2) != 0 && (inputFlags & 8) != 0 && (inputFlags & 128) != 0 && (inputFlags & 512) != 0
         && ((inputFlags & 4) == 0 && (inputFlags & 16) == 0 && (inputFlags & 64) == 0 && (inputFlags & 256) == 0)) {
         this.extraUnlock = true;
      }

      // Dropping every bit here also stops the held digits acting in the next state.
      inputFlags = 0;
   }

   /**
    * Options: two entries that wrap, 0 for sound on and 1 for off. Choosing one applies it and
    * returns to the menu named by menuReturnState.
    */
   public void updateOptionsInput() {
      if ((inputFlags & 8192) != 0) {
         this.optionIndex = this.optionIndex == 0 ? 1 : this.optionIndex - 1;
         inputFlags &= ~8192;
      } else if ((inputFlags & 32768) != 0) {
         this.optionIndex = this.optionIndex == 1 ? 0 : this.optionIndex + 1;
         inputFlags &= ~32768;
      } else if ((inputFlags & 65536) != 0 || (inputFlags & 1024) != 0) {
         this.soundOn = this.optionIndex == 0;
         if (this.menuReturnState == 46) {
            this.menuChoice = 0;
            this.gameState = 46;
         } else {
            this.menuChoice = 0;
            this.gameState = 47;
         }

         inputFlags &= ~65536;
         inputFlags &= ~1024;
      }
   }

   /**
    * Draws the screen for gameState; paint is also where play layers are ordered: ground, hero,
    * monsters and projectiles, overlay tiles and skill effects, then the HUD.
    */
   public void paint(Graphics g) {
      switch (this.gameState) {
         case 1:
            this.drawSplashImage(g);
            break;
         case 7:
            if (this.fadeTimer < 17) {
               this.drawFadeStep(g, this.fadeTimer);
            }
            break;
         case 8:
            // Stage name on black while fadeTimer is 16 or more, then the bars uncover the new
            // map.
            if (this.fadeTimer >= 16) {
               g.setColor(0);
               g.fillRect(0, 0, 176, 208);
               g.setFont(smallFont);
               g.setColor(65280);
               int textWidth = smallFont
                  .charsWidth(GameData.stageNames[this.currentStage].toCharArray(), 0, GameData.stageNames[this.currentStage].length());
               g.drawString(GameData.stageNames[this.currentStage], 64 - textWidth / 2, 100, 20);
            }

            if (this.fadeTimer < 16 && this.fadeTimer >= 0) {
               this.drawFadeIn(g, this.fadeTimer);
            }
            break;
         case 10:
            this.drawScrollText(g);
            break;
         case 11:
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(logoImage, 128 - logoImage.getWidth() >> 1, 128 - logoImage.getHeight() >> 1, 20);
            break;
         case 34:
            if (this.dialogClosed) {
               this.drawBackground(g);
               this.drawPlayer(g);
               this.drawEnemies(g);
               this.drawMap(g);
               this.drawHud(g);
               this.drawSoftkeys(g, 2);
               break;
            }

            // The first paint of a dialog page draws the whole scene and the box; later paints
            // draw only the icon and one more character, so the earlier characters stay on screen.
            if (this.needsRedraw) {
               this.drawBackground(g);
               this.drawPlayer(g);
               this.drawEnemies(g);
               this.drawMap(g);
               this.drawHud(g);
               this.drawDialogBox(g);
               break;
            }

            this.drawSpeakerIcon(g);
            this.drawTypewriterText(g);
            break;
         case 35:
            // For 30 ticks black bands close in from top and bottom, 4 pixels per tick each,
            // before the message shows.
            if (this.stateTimer < 30) {
               g.setColor(0);
               g.fillRect(0, 0, 176, this.stateTimer * 4);
               g.fillRect(0, 208 - this.stateTimer * 4, 176, this.stateTimer * 4);
               break;
            }

            g.setFont(smallFont);
            g.setColor(65280);
            g.drawString("Game Win\uff01", 30, 60, 20);
            break;
         case 36:
            if (this.stateTimer < 30) {
               g.setColor(0);
               g.fillRect(0, 0, 176, this.stateTimer * 4);
               g.fillRect(0, 208 - this.stateTimer * 4, 176, this.stateTimer * 4);
               break;
            }

            g.setFont(smallFont);
            g.setColor(65280);
            g.drawString("Game Over\uff01", 30, 60, 20);
            break;
         case 39:
            this.exitRequested = true;
            break;
         case 46:
            this.drawTitleMenu(g);
            break;
         case 47:
            this.drawGameMenu(g);
            break;
         case 48:
            this.drawHelpMenu(g);
            break;
         case 49:
            this.drawStoryPage(g);
            break;
         case 50:
            this.drawGamePage(g);
            break;
         case 51:
            this.drawKeysPage(g);
            break;
         case 52:
            this.drawSkillsPage(g);
            break;
         case 53:
            this.drawOptionsMenu(g);
            break;
         case 54:
            this.drawAboutPage(g);
            break;
         case 55:
            this.drawBackground(g);
            this.drawPlayer(g);
            this.drawEnemies(g);
            this.drawMap(g);
            this.drawHud(g);
            this.drawSoftkeys(g, 2);
            g.setFont(smallFont);
            g.setColor(65280);
            g.drawString("Pause", 50, 60, 20);
            break;
         case 56:
            // Progress arrows move 4 pixels per loading step; from step 15 a new game shows the
            // first stage's name instead.
            if (this.loadIndex < 2) {
               g.setColor(0);
               g.fillRect(0, 0, 128, 128);
            }

            if (this.loadIndex < 15) {
               g.setColor(255);
               g.drawString(">>>>", 4 + this.loadIndex * 4, 100, 20);
               break;
            }

            if (this.loadMode == 0) {
               g.setColor(0);
               g.fillRect(0, 0, 128, 128);
               g.setColor(65280);
               g.setFont(smallFont);
               int textWidth = smallFont
                  .charsWidth(GameData.stageNames[this.currentStage].toCharArray(), 0, GameData.stageNames[this.currentStage].length());
               g.drawString(GameData.stageNames[this.currentStage], 64 - textWidth / 2, 60, 20);
            }
            break;
         case 57:
            if (this.loadIndex < 2) {
               g.setColor(0);
               g.fillRect(0, 0, 128, 128);
            }

            g.setColor(255);
            g.drawString("<<<<<", 140 - this.loadIndex * 5, 100, 20);
            break;
         case 58:
            this.drawBackground(g);
            this.drawEnemies(g);
            this.drawMap(g);
            // Letterbox for the opening pan: bars open from the middle over 17 ticks, stay 30
            // pixels tall until tick 180, then shrink 2 pixels per tick.
            if (this.stateTimer < 17) {
               g.setColor(0);
               g.fillRect(0, 0, 128, 64 - this.stateTimer * 2);
               g.fillRect(0, 64 + this.stateTimer * 2, 128, 64 - this.stateTimer);
            } else if (this.stateTimer < 180) {
               g.setColor(0);
               g.fillRect(0, 0, 128, 30);
               g.fillRect(0, 98, 128, 30);
            } else {
               g.setColor(0);
               g.fillRect(0, 0, 128, 30 - (this.stateTimer * 2 - 360));
               g.fillRect(0, 98 + (this.stateTimer * 2 - 360), 128, 30 - (this.stateTimer * 2 - 360));
            }

            this.drawSoftkeys(g, 5);
            break;
         default:
            break;
      }
   }

   /**
    * Does nothing while sound is off. The player survives stopMusic(1), so track matters only when
    * a player has to be created.
    */
   public void startMusic(int track) {
      if (this.soundOn) {
         try {
            if (this.musicPlayer.getState() != Player.REALIZED) {
               this.loadMusic(track);
            }

            this.musicPlayer.prefetch();
            this.musicPlayer.setMediaTime(-1L);
            this.musicPlayer.setLoopCount(-1);
            this.musicPlayer.start();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Loads entry dialogEntryIndex and splits it into pages. pageChars is 32 minus the speaker
    * prefix, and pageCount = (length - prefix - 1) / pageChars + 1: a 60-character entry with a
    * 7-character prefix has pageChars 25 and (60 - 7 - 1) / 25 + 1 = 3 pages.
    */
   private void prepareDialogEntry() {
      ++this.dialogLinesShown;
      this.dialogEntry = this.dialogScript[this.dialogEntryIndex];
      this.speakerLen = this.findColonIndex(this.dialogEntry) + 1;
      this.pageChars = this.charsPerLine * 2 - this.speakerLen;
      this.pageCount = (this.dialogEntry.length() - this.speakerLen - 1) / this.pageChars + 1;
      this.textCursor = this.speakerLen;
      this.pageIndex = 0;
   }

   /**
    * Reads record 1 of the record store in the order saveGameData writes it and returns false if
    * the store or record is missing. Only the "learned" state of each skill is stored, so learned
    * skills come back charging from zero. Maximum health and the next-level score are rebuilt from
    * the level: at level 3 the cap is 500 + 25 + 25 = 550 and the threshold 1000 + 1100 + 1200 =
    * 3300.
    */
   public boolean loadSaveData() {
      boolean loaded = true;
      RecordStore store;

      try {
         store = RecordStore.openRecordStore("dbname", false);
         ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
         // The store is closed right after the read; the rest parses the bytes in memory.
         store.closeRecordStore();
         DataInputStream input = new DataInputStream(bytes);

         for(int i = 0; i < 8; ++i) {
            this.stageOpen[i] = input.readBoolean();
            this.bossAlive[i] = input.readBoolean();
            this.itemPresent[i] = input.readBoolean();
         }

         for(int i = 0; i < 8; ++i) {
            for(int j = 0; j < this.eventFlags[i].length; ++j) {
               this.eventFlags[i][j] = input.readBoolean();
            }
         }

         for(int i = 0; i < 4; ++i) {
            this.skillCharging[i] = input.readBoolean();
         }

         this.level = input.readInt();
         this.score = input.readInt();
         this.playerHealth = input.readInt();
         this.currentEvent = input.readInt();
         this.currentStage = input.readInt();
         this.skillsLearned = input.readInt();
         this.extraFlag = input.readBoolean();
         this.maxHealthCap = 500;
         this.nextLevelScore = 1000;

         for(int i = 1; i < this.level; ++i) {
            this.maxHealthCap += this.levelHealthGain[i];
            this.nextLevelScore += 1000 + 100 * i;
         }

         for(int i = 0; i < 4; ++i) {
            this.skillCharge[i] = 0L;
            this.skillReady[i] = false;
         }

         this.actionState = 0;
         this.actionFrame = 0;
         this.animCounter = 0;
         this.attackPower = this.levelAttack[this.level - 1];
         this.enteredForward = true;
         this.hitStreak = 0;
         this.attackCount = 0;
         this.endTimer = 0;
         this.lastPhase = -1;
      } catch (Exception e) {
         loaded = false;
         store = null;
      }

      if (store == null) {
         loaded = false;
      }

      return loaded;
   }

   /**
    * Reads four bytes as a big-endian int: bytes 0, 0, 1, 2 give 258. At end of stream each read
    * of -1 becomes 255.
    */
   public int readInt32(InputStream stream) throws IOException {
      return (stream.read() & 255) << 24
         | (stream.read() & 255) << 16
         | (stream.read() & 255) << 8
         | stream.read() & 255;
   }

   /**
    * Reads map.bin: eight 4-byte sizes, one per map, then the map data in order. It skips the
    * sizes of earlier maps and decodes this map's cells. The array gets a spare row and column so
    * reads just past the last cell stay in bounds.
    */
   public void loadMap(int stage) {
      int offset = 0;
      currentMap = stage;
      this.mapWidth = mapColsPerStage[stage];
      this.mapHeight = mapRowsPerStage[stage];

      try {
         InputStream stream = this.getClass().getResourceAsStream("/images/map.bin");
         int[] sizes = new int[8];

         for(int i = 0; i < 8; ++i) {
            sizes[i] = this.readInt32(stream);
            if (i < stage) {
               offset += sizes[i];
            }
         }

         this.skipBytes(stream, offset);
         int col = 0;
         int row = 0;
         mapCells = new int[(this.mapWidth + 1) * (this.mapHeight + 1)];
         int bytesRead = 0;

         // each cell is stored as base tile, overlay tile and spawn type
         while(bytesRead < sizes[stage]) {
            bytesRead += 3;
            // Each cell is three bytes: base tile, overlay tile and spawn type. Bytes 5, 12 and 3
            // give 5 + 12 * 100 + 3 * 10000 = 31205.
            int tiles = stream.read() + stream.read() * 100;
            int spawn;
            if ((spawn = stream.read()) != 0) {
               // enemyCount is not reset here, so it keeps adding across maps and is lowered as
               // monsters die.
               ++this.enemyCount;
            }

            mapCells[row * this.mapWidth + col++] = tiles + spawn * 10000;
            if (col == this.mapWidth) {
               col = 0;
               ++row;
            }
         }

         stream.close();
         System.gc();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   private void stubHook() {
   }

   public void drawStub(Graphics g) {
   }

   /**
    * Game loop: while visible, input and then the tick update. The repaint is forced through
    * serviceRepaints before timing, and each pass is padded to 50 ms: a pass that took 12 ms
    * sleeps 38. Updates stop while hidden, but painting goes on.
    */
   public void run() {
      logoImage = this.loadPng(logoImage, "cp");

      while(!this.exitRequested) {
         this.frameStartTime = System.currentTimeMillis();
         if (this.isVisible) {
            this.updateInput();
            this.updateTick();
         }

         this.repaint();
         this.serviceRepaints();
         this.frameEndTime = System.currentTimeMillis();
         if (this.frameEndTime - this.frameStartTime < 50L) {
            try {
               Thread.sleep(50L - (this.frameEndTime - this.frameStartTime));
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
      }

      this.midlet.quit();
   }

   /**
    * Writes the progress record in the exact order loadSaveData reads it, into record 1, adding it
    * if the store is empty. Each skill is written as learned if ready or charging. In state 36 the
    * level, score and skill flags come from the saved copies checkGameOver took. Failures are
    * ignored.
    */
   public void saveGameData() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      try {
         for(int i = 0; i < 8; ++i) {
            output.writeBoolean(this.stageOpen[i]);
            output.writeBoolean(this.bossAlive[i]);
            output.writeBoolean(this.itemPresent[i]);
         }

         for(int i = 0; i < 8; ++i) {
            for(int j = 0; j < this.eventFlags[i].length; ++j) {
               output.writeBoolean(this.eventFlags[i][j]);
            }
         }

         for(int i = 0; i < 4; ++i) {
            if (this.gameState == 36) {
               if (!this.savedSkillCharging[i] && !this.savedSkillReady[i]) {
                  output.writeBoolean(false);
               } else {
                  output.writeBoolean(true);
               }
            } else if (!this.skillCharging[i] && !this.skillReady[i]) {
               output.writeBoolean(false);
            } else {
               output.writeBoolean(true);
            }
         }

         if (this.gameState == 36) {
            output.writeInt(this.savedLevel);
            output.writeInt(this.savedScore);
         } else {
            output.writeInt(this.level);
            output.writeInt(this.score);
         }

         output.writeInt(this.playerHealth);
         output.writeInt(this.currentEvent);
         output.writeInt(this.currentStage);
         output.writeInt(this.skillsLearned);
         output.writeBoolean(this.extraFlag);
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("dbname", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Keeps the hero's centre 64 pixels into the 128-pixel view, pinned at the map edges. When the
    * camera's tile column or row changes, the buffer is scrolled one tile in the matching
    * direction. On a single call this holds only while the hero moves under 16 pixels, which keeps
    * the buffer's one-tile updates valid.
    */
   private void updateCameraPosition() {
      if (this.playerX + 8 < 64) {
         cameraX = 0;
      } else if (this.mapWidth * 16 - (this.playerX + 8) < 64) {
         cameraX = this.mapWidth * 16 - 128;
         if (this.lastCameraX / 16 != cameraX / 16) {
            this.tileOffsetX = (this.tileOffsetX + 1) % 9;
         }

         this.lastCameraX = cameraX;
      } else {
         cameraX = this.playerX + 8 - 64;
         if (this.lastCameraX / 16 != cameraX / 16) {
            if (this.lastCameraX / 16 > cameraX / 16) {
               this.scrollTileLeft();
            } else {
               this.scrollTileRight();
            }
         }

         this.lastCameraX = cameraX;
      }

      if (this.playerY + 8 < 64) {
         cameraY = 0;
      } else if (this.mapHeight * 16 - (this.playerY + 8) < 64) {
         cameraY = this.mapHeight * 16 - 128;
         if (this.lastCameraY / 16 != cameraY / 16) {
            this.tileOffsetY = (this.tileOffsetY + 1) % 9;
         }

         this.lastCameraY = cameraY;
      } else {
         cameraY = this.playerY + 8 - 64;
         if (this.lastCameraY / 16 != cameraY / 16) {
            if (this.lastCameraY / 16 > cameraY / 16) {
               this.scrollTileUp();
            } else {
               this.scrollTileDown();
            }
         }

         this.lastCameraY = cameraY;
      }
   }

   /**
    * Places the hero and the camera without scrolling the buffer and resets its origin to 0;
    * redrawBuffer must follow before the background is drawn, as both callers do.
    */
   private void setHeroPosition(int x, int y) {
      this.tileOffsetX = 0;
      this.tileOffsetY = 0;
      this.playerX = x;
      this.playerY = y;
      if (this.playerX + 8 < 64) {
         cameraX = 0;
      } else if (this.mapWidth * 16 - (this.playerX + 8) < 64) {
         cameraX = this.mapWidth * 16 - 128;
      } else {
         cameraX = this.playerX + 8 - 64;
      }

      if (this.playerY + 8 < 64) {
         cameraY = 0;
      } else if (this.mapHeight * 16 - (this.playerY + 8) < 64) {
         cameraY = this.mapHeight * 16 - 128;
      } else {
         cameraY = this.playerY + 8 - 64;
      }

      this.heroScreenX = this.playerX - cameraX;
      this.heroScreenY = this.playerY - cameraY;
      this.lastCameraX = cameraX;
      this.lastCameraY = cameraY;
   }

   /**
    * Loads map 0 and its tiles, puts the hero near the top-right corner (x = 25 * 16 - 3 = 397 on
    * the 25-column map), spawns the monsters and fills the tile buffer.
    */
   private void startNewGame() {
      this.loadMap(0);
      this.loadTiles(currentMap);
      this.setHeroPosition(this.mapWidth * 16 - 64 + 61, 4);
      this.spawnEnemies();
      this.redrawBuffer(bufferGraphics);
   }

   /**
    * Loads a stage's map and tiles, places the hero at the entry when moving forward or at the
    * exit when coming back, and blocks that trigger until he steps off it.
    */
   private void loadStage(int stage) {
      this.loadMap(stage);
      this.loadTiles(currentMap);
      if (this.enteredForward) {
         this.setHeroPosition(this.entryRects[stage][0], this.entryRects[stage][1] - 16);
         this.entryBlocked = true;
      } else {
         this.setHeroPosition(this.exitRects[stage][0], this.exitRects[stage][1] - 16);
         this.exitBlocked = true;
      }

      this.spawnEnemies();
      this.redrawBuffer(bufferGraphics);
   }

   public void showNotify() {
      this.isVisible = true;
   }

   /**
    * InputStream.skip may skip fewer bytes than asked, so it repeats until count reaches 0.
    */
   public void skipBytes(InputStream stream, int count) throws IOException {
      while(count != 0) {
         count = (int)(count - stream.skip(count));
      }
   }

   /**
    * Stops and frees the player's resources; mode 0 also closes it and drops it so the next
    * loadMusic builds a new one.
    */
   public void stopMusic(int mode) {
      try {
         this.musicPlayer.stop();
         this.musicPlayer.deallocate();
         if (mode == 0) {
            this.musicPlayer.close();
            this.musicPlayer = null;
         }

         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Tries getResourceAsStream until it returns a stream; the call does not return before the
    * resource is found.
    */
   public InputStream openResource(String path) {
      InputStream stream;
      for(stream = this.getClass().getResourceAsStream(path); stream == null; stream = this.getClass().getResourceAsStream(path)) {
      }

      return stream;
   }

   /**
    * Input for the four help pages: the right soft key returns to the help menu, and up or 2 and
    * down or 8 scroll one line within 0..totalLines - 4.
    */
   public void handleMenuBack() {
      if ((inputFlags & 2048) != 0) {
         this.scrollIndex = 0;
         this.totalLines = 0;
         this.gameState = 48;
         inputFlags &= ~2048;
      }

      if ((inputFlags & 8192) != 0 || (inputFlags & 4) != 0) {
         if (this.scrollIndex > 0) {
            --this.scrollIndex;
         }

         inputFlags = 0;
      }

      if ((inputFlags & 32768) != 0 || (inputFlags & 256) != 0) {
         if (this.scrollIndex < this.totalLines - 4) {
            ++this.scrollIndex;
         }

         inputFlags = 0;
      }
   }

   /**
    * Health below 0 ends the game. Level, score and skill flags are copied, loadSaveData restores
    * the last save's stage and flags, and saveGameData writes them back with the copied values, so
    * a loss keeps the experience earned but returns to the last saved place. The copies are then
    * cleared.
    */
   public void checkGameOver() {
      if (this.playerHealth < 0) {
         this.gameState = 36;
         transitionTimer = 0;
         this.savedLevel = this.level;
         this.savedScore = this.score;

         for(int i = 0; i < 4; ++i) {
            this.savedSkillReady[i] = this.skillReady[i];
            this.savedSkillCharging[i] = this.skillCharging[i];
         }

         this.loadSaveData();
         this.saveGameData();
         this.savedLevel = 0;
         this.savedScore = 0;

         for(int i = 0; i < 4; ++i) {
            this.savedSkillReady[i] = false;
            this.savedSkillCharging[i] = false;
         }

         if (this.soundOn) {
            this.stopMusic(1);
         }
      }
   }

   /**
    * Once per play tick: level up, health floor, skill recharge and boost expiry. Crossing the
    * score threshold raises the level once per tick: at level 1 a score of 1001 sets the next
    * threshold to 1000 + 1100 = 2100, the cap to 525 and attack to 105.
    */
   private void updateStats() {
      if (this.score > this.nextLevelScore) {
         this.nextLevelScore += 1000 + 100 * this.level;
         this.maxHealthCap += this.levelHealthGain[this.level];
         ++this.level;
         this.attackPower = this.levelAttack[this.level - 1];
      }

      // extraUnlock holds health at 0. checkGameOver runs later in the same tick and acts only on
      // values below 0.
      if (this.playerHealth < 0 && this.extraUnlock) {
         this.playerHealth = 0;
      }

      for(int i = 0; i < 4; ++i) {
         if (this.skillReady[i]) {
            // chargeFrame advances once for each ready slot, so more ready skills animate faster.
            this.chargeFrame = this.chargeFrame > 18 ? 0 : this.chargeFrame + 1;
         } else if (this.skillCharging[i]) {
            ++this.skillCharge[i];
            // 800 recharge ticks make the slot ready again.
            if (this.skillCharge[i] / 50L == 16L) {
               this.skillCharge[i] = 0L;
               this.skillReady[i] = true;
               this.skillCharging[i] = false;
            }
         }
      }

      if (this.itemState != 0) {
         ++this.itemTimer;
         if (this.itemTimer > this.boostTimer) {
            this.itemTimer = 0L;
            this.boostTimer = 0;
            if (this.itemState == 1) {
               this.moveSpeed = this.baseSpeed;
               this.itemState = 0;
            } else if (this.itemState == 2) {
               // Back to the level's power, which a level-up or a load during the boost has
               // already set.
               this.attackPower = this.levelAttack[this.level - 1];
               this.itemState = 0;
            }
         }
      }
   }

   /**
    * Cuts the next page from dialogEntry at textCursor. Middle pages take pageChars + 1 characters
    * and move the cursor by pageChars; the last page takes the rest.
    */
   private void nextDialogPage() {
      if (this.pageIndex == this.pageCount - 1) {
         this.currentLine = this.dialogEntry.substring(this.textCursor);
      } else {
         this.currentLine = this.dialogEntry.substring(this.textCursor, this.textCursor + this.pageChars + 1);
         this.textCursor += this.pageChars;
      }

      ++this.pageIndex;
   }

   /**
    * Draws the dialog box and the speaker name on the first row. Each name character is counted
    * into dialogCharCount so the typewriter wraps the first row with the name included. Clearing
    * needsRedraw makes later paints type only.
    */
   public void drawDialogBox(Graphics g) {
      g.drawImage(dialogImage, 0, 83, 20);
      g.setFont(smallFont);
      this.lineOffset = 0;

      for(int i = 0; i < this.speakerLen; ++i) {
         int charWidth = smallFont.charWidth(this.speakerName.charAt(i));
         g.setColor(107, 23, 1);
         g.drawString(String.valueOf(this.speakerName.charAt(i)), this.dialogLeft + this.lineOffset, 91, 20);
         this.lineOffset += charWidth;
         ++this.dialogCharCount;
      }

      this.needsRedraw = false;
   }

   /**
    * Paints the whole 9x9 view into the buffer from the camera's first tile, base then overlay. It
    * assumes tileOffsetX and tileOffsetY are 0, as setHeroPosition leaves them.
    */
   public void redrawBuffer(Graphics g) {
      for(int row = 0; row < 9; ++row) {
         for(int col = 0; col < 9; ++col) {
            int cell = cameraX / 16 + col + (cameraY / 16 + row) * this.mapWidth;
            this.drawFrame(g, tileImage, col * 16, row * 16, mapCells[cell] % 100, 16, 16);
            int overlay = mapCells[cell] / 100 % 100;
            if (overlay != 0) {
               this.drawFrame(g, tileImage, col * 16, row * 16, overlay, 16, 16);
            }
         }
      }
   }
}
