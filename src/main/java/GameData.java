/**
 * The game's tables and texts. KnightGameCanvas implements this interface and reads the constants
 * as GameData.name.
 */
public interface GameData {
   /**
    * Shown during the stage fade and on the loading screen of a new game.
    */
   String[] stageNames = {
      "Mountain Gate", "Pine Forest", "River Ford", "Misty Marsh", "Viper Gorge", "Old Fortress", "Sand Road", "Dragon Cave"
   };
   /**
    * The about page shows four lines at a time.
    */
   String[] aboutText = {
      "About this game:",
      "An action RPG",
      "for MIDP 2.0 phones.",
      "Walk eight stages,",
      "learn four skills",
      "and beat the bosses.",
      "Art and music are",
      "placeholders.",
      "Version 1.0"
   };
   /**
    * The keys that handleGameInput and updateInput read, four lines a page.
    */
   String[] keyGuide = {
      "2 4 6 8: move",
      "Arrows: move",
      "5 or fire: attack",
      "1: sword skill",
      "3: vortex skill",
      "7: blast skill",
      "9: beam skill",
      "Left soft: menu",
      "Right soft: pause",
      "Any key: next line"
   };
   /**
    * Stages whose exit is open in a new game. Stage 1 opens when its boss flees, 3..5 at their
    * exits, and stage 7 has no exit.
    */
   boolean[] initialStageOpen = {true, false, true, false, false, false, true, false};
   /**
    * 1-based level of enemy types 1..6 on each map.
    */
   int[][] stageEnemyLevels = {
      {1, 1, 1, 1, 1, 1},
      {2, 1, 2, 1, 2, 1},
      {2, 2, 2, 2, 2, 2},
      {3, 3, 3, 3, 3, 3},
      {4, 4, 4, 4, 4, 4},
      {5, 5, 5, 5, 5, 5},
      {6, 6, 6, 6, 6, 6},
      {8, 8, 7, 7, 8, 8}
   };
   /**
    * Stats by level: health x10, power x10 and score worth. Types 3 and 4 share typeThreeStats,
    * 5 and 6 typeFiveStats.
    */
   int[][] typeOneStats = {
      {2000, 2600, 3200, 3800, 4500, 5200, 6000, 7000},
      {100, 130, 160, 190, 220, 250, 280, 320},
      {120, 150, 180, 220, 260, 300, 350, 400}
   };
   /**
    * Laid out like typeOneStats: row 0 health, row 1 power, row 2 score worth, and eight columns,
    * one for each level value 1..8 found in stageEnemyLevels. Type two beats type one in every row
    * at every level, for example 2500 against 2000 health at the first column.
    */
   int[][] typeTwoStats = {
      {2500, 3200, 3900, 4600, 5400, 6200, 7100, 8000},
      {120, 150, 180, 210, 250, 290, 330, 370},
      {150, 190, 230, 270, 320, 370, 420, 480}
   };
   /**
    * The archer table. It has the lowest health and power of the four tables, but its score worth
    * is above type one's at every column (140 against 120 at the first), so archers pay more for
    * less risk. Every row must keep eight entries to match the level range.
    */
   int[][] typeThreeStats = {
      {1500, 2000, 2500, 3000, 3600, 4200, 4900, 5600},
      {80, 100, 120, 150, 180, 210, 240, 280},
      {140, 180, 220, 260, 300, 350, 400, 460}
   };
   /**
    * Used for types 5 and 6. This is the strongest table, highest in all three rows at every
    * column; its last column (10200, 430, 640) serves the level-8 entries on the final map.
    */
   int[][] typeFiveStats = {
      {3500, 4300, 5100, 6000, 7000, 8000, 9100, 10200},
      {150, 180, 210, 250, 290, 330, 380, 430},
      {200, 250, 300, 360, 420, 490, 560, 640}
   };
   /**
    * One script per story event, each entry "Speaker:text". Stage s, flag k is event (lengths of
    * the eventFlags rows before s) + k.
    */
   String[][] eventDialogs = {
      // stage 0, the person
      {"Leader:Young knight, the road below the mountain is full of bandits.", "Bruce Lee:Then I will clear it."},
      {"Leader:The pine forest lies beyond the eastern gate. Take care."},
      // stage 1, the person, then the boss fleeing
      {"The Princess:Help! The beast of the forest took the road to the ford."},
      {"Bruce Lee:Stay behind me, I will find it."},
      {"The Princess:It waits deep in the forest. Strike when it stops."},
      {"Dinosaur monster:You are stronger than you look. We will meet again!", "Bruce Lee:The way north is open."},
      // stage 2
      {"Leader:The ford is safe for now, but the marsh is not."},
      {"Bruce Lee:Which way to the marsh?", "Leader:Follow the river north."},
      // stage 3, the person, then the exit
      {"The Princess:The mist hides archers. Keep moving."},
      {"Bruce Lee:I hear bows in the reeds."},
      {"West Viper:So you crossed the marsh. My gorge will be your grave.", "Bruce Lee:We shall see."},
      // stage 4
      {"Leader:West Viper rules this gorge with his men."},
      {"The Princess:He guards the fortress road."},
      {"West Viper:Enough! Go on to the fortress if you dare.", "Bruce Lee:I dare."},
      // stage 5
      {"The Princess:The fortress is old but its walls are strong."},
      {"Leader:Its master is a cruel one."},
      {"Bruce Lee:Then I will be quick."},
      {"Dinosaur monster:The sand road leads to my cave. Come and find me!", "Bruce Lee:I am coming."},
      // stage 6
      {"Leader:The cave lies at the end of the sand road. Rest before you go."},
      // stage 7
      {"The Princess:This is the dragon's cave. Be brave."},
      {"Bruce Lee:This ends today."}
   };
}
