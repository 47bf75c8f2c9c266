/*
 * Runs the track events of stages 1, 2 and 4: a countdown sprint over hurdles, a run-up into three
 * linked hops, and a run-up followed by a steered, boosted flight of a thrown javelin. Each event
 * also has step markers, ring pickups and a per-attempt score tally. update advances the current
 * stage's phase machine and render draws it, and both read the same static fields keyed by
 * stageIndex and phase. loadResources starts a round and resetStage starts each attempt;
 * releaseResources drops the stage images. Positions and speeds are fixed-point world units, 32
 * per pixel, and move by value*dt/2048 with dt in milliseconds. Scores count up a step per tick in
 * awardScore and are reported through the host's counters, pendingScore and event slots 16 and 17.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most fields are static and are reset by loadResources and resetStage rather than by the
 * constructor, so state carries from one round into the next unless those are called.
 */
public final class RunGame {
   private GameCanvas host;
   /**
    * Selects the event: update and render handle 1, 2 and 4, and resetStage returns early for 0
    * and 3. It also indexes stageBaseUnits, stageUnitPoints, the skill table and the ring file.
    */
   public static int stageIndex;
   /**
    * Step of the current stage's state machine; the same number means different things in each
    * stage, as laid out in update.
    */
   private static int phase;
   public static int tier;
   /**
    * In stage 1 this counts false starts, and two end the stage. In stages 2 and 4 it counts
    * recorded attempts and indexes scoreTexts, and three end the stage. Only loadResources resets
    * it.
    */
   private static int crashCount;
   /**
    * Milliseconds since the previous tick. update caps its own copy at 200, but advanceRunFrame,
    * the warning blink and the cloud scroll use it uncapped.
    */
   public static int frameDelta;
   /**
    * Indexed 0..3. keysDown is the held state, and the other two arrays flag a press or release on
    * this tick. Key 0 takes off, lands and boosts left; key 1 boosts right; key 2 starts, steps
    * and confirms; key 3 also confirms the tally.
    */
   protected static final boolean[] keysDown = new boolean[4];
   protected static final boolean[] keysPressed = new boolean[4];
   protected static final boolean[] keysReleased = new boolean[4];
   /**
    * Prefixes for per-character asset names, picked by characterIndex in characterAssetName.
    */
   private static String[] characterNames = {"Sonic", "Tails", "Knuckles", "Amy"};
   /**
    * Recomputed every tick by updateResultState: true while a tally is running or the attempt has
    * otherwise ended.
    */
   public static boolean roundEnding;
   /**
    * Filled outside this class. awardScore starts time points at base*unit and charges or pays
    * unit points for each counted second or distance unit.
    */
   static int[] stageUnitPoints = new int[5];
   static int[] stageBaseUnits = new int[5];
   /**
    * Set to 1 on a key 2 press and counted down at the end of update, so checkRunSpot still
    * honours the press on the tick after it.
    */
   private int jumpHeldTimer;
   /**
    * Same one-tick buffer for key 0, read by checkTakeoff.
    */
   private int actionHeldTimer;
   /**
    * Per character, four (x, y) pixel offsets of the carried javelin, one pair per run frame, read
    * from janim.bin.
    */
   private static int[][] animTable;
   /**
    * Sum of timePoints, distancePoints and ringPoints, recomputed on every tally step.
    */
   private static int totalScore;
   private static int ringPoints;
   private static int timePoints;
   /**
    * Milliseconds moved out of elapsedMs during the tally; reported to the host as whole seconds.
    */
   private static int countedMs;
   private static int distancePoints;
   /**
    * Values the tally counts toward; a skip key jumps straight to them.
    */
   private static int timePointsTarget;
   private static int ringPointsTarget;
   private static int distancePointsTarget;
   /**
    * Best total over this round's attempts; it is copied into host.pendingScore when the stage
    * ends.
    */
   private static int bestScore;
   /**
    * One text per attempt: "-----" until played, then the score or "XXXXX" for a failed attempt.
    */
   protected static String[] scoreTexts = new String[3];
   /**
    * Camera position in pixels. Screen x is a world value converted by (w << 3 >> 8), then minus
    * cameraX, which is the same as w/32 - cameraX.
    */
   private static int cameraX = 0;
   /**
    * Vertical camera offset in pixels; zero on the ground and negative while following something
    * high in the air.
    */
   private static int cameraY = 0;
   /**
    * Added to the followed object's pixel x. It is negative, a quarter run frame, so the runner
    * sits that far right of the left edge; a 32 px frame gives -8.
    */
   private static int cameraShift;
   /**
    * World units. playerY is 0 on the ground and negative above it.
    */
   private static int playerX = 0;
   private static int playerY = 0;
   private static int stepCounter = 0;
   /**
    * Screen y of the running lane, halfway down the ground band; with the constructor's values
    * that is 139 + 10 = 149.
    */
   private static int laneY;
   /**
    * Size of one frame of the run sheet, which is 4 columns by 2 rows.
    */
   private static int runFrameWidth = 0;
   private static int runFrameHeight = 0;
   /**
    * Half a run frame in world units, so playerX + runOffsetX is the runner's centre.
    */
   private static int runOffsetX;
   private static int runOffsetY;
   /**
    * Rings carried in this attempt; shown in the HUD and drained into ringPoints by awardScore at
    * 10 points each.
    */
   private static int bonusRings = 0;
   /**
    * Column of the ring sheet, cycled 0..3 every ringFramePeriod ms at the end of update.
    */
   private static int ringFrame = 0;
   /**
    * Half the ring image size in world units.
    */
   private static int ringHalfWidth;
   private static int ringHalfHeight;
   /**
    * Squared pickup distance used by the circle test in collectRingsInRange; resetStage sets it
    * per stage from the two half sizes involved.
    */
   private static long ringRadiusSq;
   private static Image ringImage;
   private static Image ringCounterImage;
   private static Image eggmanImage;
   /**
    * Half an obstacle frame's width in world units; checkEggmanHit uses it as the hit radius.
    */
   private static int eggmanOffsetX;
   /**
    * Scratch position and velocity integrated by updatePhysics. Callers copy the moving object in
    * or out around each call.
    */
   private static int flightX;
   private static int flightY;
   private static int velX;
   private static int velY;
   /**
    * Acceleration for the current tick; positive y pulls toward the ground.
    */
   private static int accelX;
   private static int accelY;
   /**
    * Absolute difference in degrees between the travel direction and the attitude in
    * flightAngles[throwAngle]; it scales drag.
    */
   private static int angleDelta;
   /**
    * Travel direction in degrees, computed from velocity during flight.
    */
   private static int turnDir;
   /**
    * Drag and lift terms of the flight model, recomputed every tick in stage 4 phase 3.
    */
   private static long dragX;
   private static long dragY;
   private static long lift;
   private static Image runSpotsImage;
   /**
    * Height of one row of the four-row step-marker sheet.
    */
   private static int runSpotsHeight;
   /**
    * Half the action sheet's width in world units; added to 32000 to place finishX.
    */
   private static int actionScale;
   private static Image actionSpotsImage;
   private static int actionHalfWidth;
   private static int actionHalfHeight;
   /**
    * Index of the next step marker to rate; getSpotX returns -1 once none remain.
    */
   private static int spotIndex;
   /**
    * Only [0][0] is used. It holds the rating of the last step marker (0 missed, 1 wide window, 2
    * tight window), which drawRunSpots also uses as the sheet row; 3 is the pending row.
    */
   private static int[][] hurdleState;
   /**
    * Rating of the current takeoff or landing: 3 pending, 2 tight window, 1 wide window, 0 missed.
    * It also picks the row of actionSpotsImage.
    */
   private static int hurdleKind;
   /**
    * While true, updateSpeed applies no drag; stage 1 sets it when approaching a hurdle.
    */
   private static boolean holdSpeed = false;
   /**
    * Set once key 0 has been used in the current landing window, so a landing is rated only once.
    */
   private static boolean landingPressed;
   /**
    * Stage 2 launches so far: the takeoff makes it 1 and each relaunch adds one, so the landing at
    * 3 is final.
    */
   private static int hitCount;
   /**
    * Distance past finishX, scaled. The HUD, the popup and the tally use overdrive >> 9.
    */
   private static int overdrive;
   /**
    * World x of the takeoff line in stages 2 and 4.
    */
   private static int finishX;
   /**
    * Pixel x where the goal area starts; Integer.MAX_VALUE keeps it off-screen.
    */
   private static int goalX;
   /**
    * Clamped to [0, maxEnergy] at the start of each update. Good ratings and pickups add to it,
    * and flight boosts and the stage 2 hover drain it.
    */
   private static int energy;
   private static int maxEnergy;
   private static int energyGain;
   /**
    * Number of layout pairs activated so far; pairs activate in list order.
    */
   private static int eggmanCount;
   /**
    * Per obstacle [state, vertical offset]. States: 1 waiting, 2 active, 0 left behind, 3 just
    * hit, 4 hit frame shown, 5 finished.
    */
   private static int[][] eggmanState;
   private static int[] eggmanPath;
   /**
    * Pairs of world x and height offset from the track top, with x ascending; the backward scans
    * over eggmanState depend on that order.
    */
   private static int[] eggmanLayout = {44000, -5500, 46000, -5500, 48000, -5500, 50000, -5500, 52000, -5500, 75000, -2000,
         94000, -1000, 104000, -3000, 106000, -2000, 108000, -1000};
   /**
    * Javelin position in world units from release until it lands.
    */
   private static int bounceX;
   private static int bounceY;
   /**
    * Horizontal offset in pixels that puts the shadow under the javelin's centre.
    */
   private static int shadowX;
   private static int shadowHalfHeight;
   private static Image shadowImage;
   private static byte[][] cachedBytes = null;
   /**
    * World x of each hurdle, ascending. Each takeoff point lies 2150 units before its hurdle.
    */
   private static int[] hurdlePositions = {26150, 54150, 86150, 87150, 114150, 138150, 174150, 175150, 202150, 234150, 235150,
         262150, 286150};
   /**
    * World x of the stage 1 step markers, ascending.
    */
   private static int[] spotPositions = {4000, 8000, 12000, 16000, 36000, 40000, 44000, 64000, 68000, 72000, 76000, 96000,
         100000, 104000, 124000, 128000, 148000, 152000, 156000, 160000, 164000, 184000, 188000, 192000, 212000,
         216000, 220000, 224000, 244000, 248000, 252000, 272000, 276000, 296000, 300000};
   /**
    * drawHurdle adds entries 0 and 1 to the hurdle position.
    */
   private static int[] spriteOffsets = {0, 0, 1, 5, 10, 9, -8, 27, 1, 31};
   private static int hurdleHeight;
   private static int hurdleDrawStart;
   private static int hurdleIndex;
   private static int hurdleHalfWidth;
   /**
    * Set to 1 once the runner has run through that hurdle; the hurdle is then drawn fallen.
    */
   private static int[] hurdleKnocked = new int[hurdlePositions.length];
   /**
    * While stumbling, no rings are collected; a knock starts 2000 ms of it.
    */
   private static int stumbleTimer = 0;
   private static boolean stumbling = false;
   private static Image javelinImage;
   private static Image javelinWideImage;
   private static Image javelinTiltedImage;
   private static int javelinHeight;
   private static int javelinHalfWidth;
   private static int javelinHalfHeight;
   /**
    * Attitude angle in degrees for each throwAngle index 0..8. The same steps, roughly -23, -15,
    * -8, 0, 8, 15, 23 and 30, bound the buckets that direction snaps into.
    */
   private static byte[] flightAngles = {-30, -23, -15, -8, 0, 8, 15, 23, 30};
   /**
    * Index into flightAngles. It starts at 1 and is then re-snapped from the travel direction each
    * flight tick.
    */
   private static int throwAngle;
   /**
    * Run-up speed expressed in quarter steps of the speed range, worked out at release.
    */
   private static int throwPower;
   private static boolean leftBoost;
   private static boolean rightBoost;
   /**
    * True while a flight boost is active; render then draws the flame row.
    */
   private static boolean boosting;
   /**
    * True within the stall band during flight, where gravity doubles and the left boost is
    * refused.
    */
   private static boolean stalling;
   private static boolean stallWarning;
   /**
    * Cycles from 200 down to -100 to blink the energy gauge while stallWarning is set.
    */
   private static int stallBlinkTimer;
   /**
    * Height of the ground band in pixels; trackTop is its top edge, 160 - 21 = 139.
    */
   private static int groundOffset;
   private static int trackTop;
   /**
    * elapsedPart is real milliseconds; elapsedMs is 79% of it and is what the HUD and the tally
    * use.
    */
   private static int elapsedMs;
   private static int elapsedPart;
   /**
    * Tells awardScore to compute its targets on the first call of each attempt.
    */
   private static boolean firstFrame;
   private static boolean stationaryPlaced = false;
   private static boolean spareFlag = false;
   private static boolean started = false;
   /**
    * Counts whole multiples of milestoneDistance covered by the runner.
    */
   private static int milestoneIndex;
   private static int milestoneDistance;
   /**
    * First ring index scanned for pickups; drawRings starts two entries before it.
    */
   private static int renderStartIndex;
   private static Image runImage;
   private static Image stationaryImage;
   private static Image landingImage;
   /**
    * Keeps stage 2's landing image so stage 4 can reuse it through loadImage.
    */
   private static Image landingCache;
   protected static int characterIndex = 0;
   /**
    * Character whose images are currently held; a mismatch makes loadResources drop them.
    */
   private static int loadedCharacter = -1;
   private static int ringFramePeriod = 150;
   private static int ringFrameAccum = 0;
   private static int spareTimer = 0;
   /**
    * tallyDone marks the count-up as finished. recordPending marks that the attempt's score text
    * has been written and the next confirm will commit it.
    */
   private static boolean tallyDone;
   private static boolean recordPending;
   private static int spareCount = 0;
   /**
    * Column of the run sheet, 0..3.
    */
   private static int animFrame = -1;
   /**
    * Row of the run sheet: 0 when slower with 100 ms frames, 1 when faster with 80 ms frames.
    */
   private static int runSpeedMode = -1;
   /**
    * Frame timer shared by advanceRunFrame and the crash animation; the crash sets it to 100 to
    * start.
    */
   private static long frameTimerMs = -1L;
   /**
    * Steps of the crash slide, 0 to 8, one per 100 ms.
    */
   private static int crashFrame = -1;
   /**
    * -1 when unused. Otherwise milliseconds left until a failed stage 2 landing turns into a
    * crash.
    */
   private static int landingDelay;
   private static Image warningImage;
   /**
    * Shared blink timer. It reloads at 500 when it runs out, and the warning shows while it is
    * above 100.
    */
   private static int warningTimer;
   /**
    * Set when the player is close before a takeoff point, or has used every marker; the warning
    * prompt is drawn then.
    */
   private static boolean nearHurdle;
   private static int hudIconWidth;
   private static int hudIconHeight;
   /**
    * Countdown in ms. Before the countdown starts it loops from 500 to -100 to blink the prompt,
    * and after zero it keeps falling so that its negative value measures reaction time.
    */
   private static int countdownTimer = 0;
   /**
    * Next beep of drawStatus: 4 waits for 3000 ms, 3 for 2000, 2 for 1000 and 1 for 0.
    */
   private static int countdownStep = 0;
   private static boolean countdownRunning;
   /**
    * Milliseconds left after a stage 2 relaunch during which the rating sprite slides back.
    */
   private static int boostCooldown = 0;
   /**
    * One row per ring: [world x, world y, kind]. Kind 1 is a ring, 4 is worth ten rings, 8 is
    * energy, and 0 means collected.
    */
   private int[][] ringPlacements;
   private static Image cityImage1 = null;
   private static Image cityImage2 = null;
   private static Image cityImage3 = null;
   private static int cityHeight;
   /**
    * Width of one skyline block: three S1 images side by side.
    */
   private static int cityPeriod;
   private static Image adboardImage = null;
   private static int adboardWidth;
   private static Image cloudImage = null;
   private static int cloudScroll = 0;
   /**
    * (x offset, height above base) for each cloud in a repeating tile.
    */
   private static int[][] cloudOffsets = {{0, 50}, {50, 300}, {100, 180}, {150, 200}, {200, 120}, {90, 340}, {0, 450},
         {150, 400}};
   /**
    * -1 until the tally is triggered, then 1 while it runs.
    */
   private static int finishState = -1;
   private static Image hurdleStandImage;
   private static Image hurdleFallImage;
   /**
    * Entry 0 is the top speed, before skill scaling, for stages 2 to 4; entry 2 is the top speed
    * for stages 0 and 1.
    */
   private static int[] speedTable = {8000, 70, 6000};
   private static int speed;
   /**
    * minSpeed is 6/16 of maxSpeed; startSpeed copies maxSpeed and becomes maxEnergy.
    */
   private static int minSpeed;
   private static int maxSpeed;
   private static int startSpeed;
   /**
    * Energy bar geometry, computed in resetStage from the screen width and the HUD icon width.
    */
   private static int energyBarWidth;
   private static int energyBarHeight;
   private static int energyBarX;
   private static int energyBarY;
   /**
    * Parallax state: the remainder of camera movement not yet turned into skyline movement, the
    * skyline offset, and the camera x seen last frame.
    */
   private static int scrollRemainder;
   private static int scrollOffset;
   private static int lastCameraX;
   /**
    * In stage 4 the goal area is a filled block; in stage 2 it is a stripe between the two lane
    * lines.
    */
   private boolean fillLandingArea;
   private boolean showGoalArea;
   private static Image popupImage;
   private static Random random;
   /**
    * Only the range 0..90 is stored; sin folds every other angle into it.
    */
   private static byte[] sinTable;
   /**
    * Loaded on first use by scaleSkill.
    */
   private byte[] skillTable;
   /**
    * Standing javelin offset per character, used before the run-up starts.
    */
   private int[] janimX = new int[4];
   private int[] janimY = new int[4];

   static {
      int[] skyColors = {1016299, 2199025, 2988541, 4300541, 5875454, 6402559};
      random = new Random();
      // sine of 0..90 degrees, scaled to 127
      sinTable = new byte[]{0, 2, 4, 6, 8, 11, 13, 15, 17, 19, 22, 24, 26, 28, 30, 32, 35, 37, 39, 41, 43, 45, 47, 49, 51,
            53, 55, 57, 59, 61, 63, 65, 67, 69, 71, 72, 74, 76, 78, 79, 81, 83, 84, 86, 88, 89, 91, 92, 94, 95, 97,
            98, 100, 101, 102, 104, 105, 106, 107, 108, 109, 111, 112, 113, 114, 115, 116, 116, 117, 118, 119, 120,
            120, 121, 122, 122, 123, 123, 124, 124, 125, 125, 125, 126, 126, 126, 126, 126, 126, 126, 127};
   }

   /**
    * Loads the carry offsets, then fixes the ground geometry that all drawing uses: trackTop 139
    * and laneY 149.
    */
   public RunGame(GameCanvas host) {
      this.host = host;
      loadJavelinAnim();
      groundOffset = 21;
      laneY = (trackTop = 160 - groundOffset) + groundOffset / 2;
   }

   // world positions are fixed point: (x << 3 >> 8) converts them to pixels
   public final void render(Graphics graphics) {
      // Each branch restores the full-screen clip before drawing whole images, because
      // drawTiledImage leaves the clip narrowed to one frame.
      switch(stageIndex) {
      case 1: {
         this.drawBackground(graphics);
         this.drawRunSpots(graphics);
         this.drawActionSpot(graphics);
         graphics.setClip(0, 0, 128, 160);
         int hurdleX;
         // Walks hurdles from hurdleDrawStart until one lies past the right edge; hurdles up to
         // 128 px left of the camera are still drawn, fallen ones included.
         for(int index = hurdleDrawStart; index < hurdlePositions.length && (hurdleX = hurdlePositions[index] << 3 >> 8) <= cameraX + 128; ++index) {
            if(hurdleX - 128 > cameraX + 128) {
               hurdleDrawStart = index;
            } else if(hurdleX + 128 >= cameraX) {
               // The hurdle's foot sits laneY - trackTop, that is 10 px, below the lane, and it is
               // drawn from its height above that.
               int hurdleY = 0 + laneY - hurdleHeight + (laneY - trackTop);
               if(hurdleKnocked[index] == 1) {
                  drawHurdle(graphics, hurdleX - cameraX, hurdleY - cameraY, true);
               } else {
                  drawHurdle(graphics, hurdleX - cameraX, hurdleY - cameraY, false);
               }
            }
         }

         this.drawRings(graphics);
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(255, 255, 255);
         // The finish line is at world 304000, which is 9500 px; update moves stage 1 to phase 4
         // once the runner passes the same value.
         int lineX = (304000 << 3 >> 8) - cameraX;
         graphics.fillRect(lineX - 0 * (304000 << 3 >> 8), trackTop, 4, groundOffset);
         this.drawHud(graphics);
         // Stage 1 phases: 0 and 1 show the starting pose with the countdown, 2 runs, 3 is
         // airborne, 4 has finished, 5 tallies and 6 follows a false start.
         switch(phase) {
         case 0:
         case 1:
            drawStationarySprite(graphics);
            this.drawStatus(graphics);
            break;
         case 2:
            drawPlayer(graphics);
            if(nearHurdle) {
               drawWarningPrompt(graphics);
            }
            break;
         case 3:
            drawPlayer(graphics);
            break;
         case 4:
            drawPlayer(graphics);
            this.drawBanner(graphics, GameCanvas.strings[86], 64, 80);
            this.drawPopupScore(graphics, -128, -160);
            break;
         case 5:
            drawPlayer(graphics);
            break;
         case 6:
            this.drawPrompt(graphics);
            drawPlayer(graphics);
            if(nearHurdle) {
               drawWarningPrompt(graphics);
            }
            break;
         default:
            break;
         }
         break;
      }
      case 2: {
         this.drawBackground(graphics);
         this.drawRunSpots(graphics);
         this.drawActionSpot(graphics);
         this.drawRings(graphics);
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(255, 255, 255);
         int lineX = (finishX << 3 >> 8) - cameraX;
         graphics.fillRect(lineX - 0 * (1000 << 3 >> 8), trackTop, 4, groundOffset);
         // During the first two landing windows, the warning image in mid-screen marks the moment
         // to press key 0.
         if(phase == 3 && !landingPressed && hitCount < 3) {
            graphics.drawImage(warningImage, 64, 80, 3);
         }

         // While falling, warningTimer reloads to 500 when it runs out, so the top warning shows
         // for 400 ms of every 500.
         if(phase == 2) {
            if((warningTimer -= frameDelta) <= 0) {
               warningTimer = 500;
            }

            if(warningTimer > 100) {
               graphics.setClip(0, 0, 128, 160);
               graphics.drawImage(warningImage, 64, 40, 33);
            }
         }

         // The shadow stays at track level under the runner during every airborne phase.
         if(phase == 1 || phase == 2 || phase == 3 || phase == 4) {
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(shadowImage, (playerX << 3 >> 8) + shadowX - cameraX, trackTop + (shadowHalfHeight << 1) - cameraY, 20);
         }

         // The rating sprite is shown beside the runner in the landing window and on the relaunch
         // tick, and for 800 ms after a relaunch it slides back up to 20 px; at boostCooldown 400
         // the slide is 20 - 400*20/800 = 10.
         if(phase == 3 && hitCount < 3 || phase == 4 || phase == 1 && boostCooldown > 0) {
            int slide = 0;
            if(boostCooldown > 0) {
               slide = 20 - boostCooldown * 20 / 800;
            }

            drawTiledImage(graphics, (playerX << 3 >> 8) - cameraX - (actionHalfWidth - runFrameWidth >> 1) - slide, laneY - cameraY - (actionHalfHeight >> 1), 2, 4, 1, hurdleKind, actionSpotsImage);
         }

         // The final landing, the final-landing wait and the tally show the landing image with 6/7
         // of its height above the lane.
         if(phase == 3 && hitCount == 3 || phase == 6 || phase == 5) {
            int landingY = 0 + laneY - landingImage.getHeight() * 6 / 7 - cameraY + (playerY << 3 >> 8);
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(landingImage, (playerX << 3 >> 8) - cameraX, landingY, 20);
         } else if(!started) {
            drawStationarySprite(graphics);
         } else if(phase == 7) {
            drawLandingSprite(graphics);
         } else {
            drawPlayer(graphics);
         }

         this.drawHud(graphics);
         if(phase == 0 && nearHurdle) {
            drawWarningPrompt(graphics);
         }

         // The energy gauge is hidden once the attempt has ended or crashed.
         if(phase != 6 && phase != 5 && phase != 7) {
            this.drawEnergyGauge(graphics);
         }

         if(phase == 5) {
            this.drawPopupScore(graphics, -128, -160);
         }

         if(phase == 7) {
            this.drawPrompt(graphics);
         }

         if(!started) {
            this.drawStatus(graphics);
         }
         break;
      }
      case 4:
         this.drawBackground(graphics);
         this.drawRunSpots(graphics);
         this.drawActionSpot(graphics);
         // Phase 0 falls into 6, which falls into 5, so the run-up and the crash share the line,
         // runner and carried-javelin drawing, and phase 5 only adds the grounded javelin.
         switch(phase) {
         case 0:
            this.drawEnergyGauge(graphics);
            // fall through
         case 6: {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(255, 255, 255);
            int lineX = (finishX << 3 >> 8) - cameraX;
            graphics.fillRect(lineX - 0 * (1000 << 3 >> 8), trackTop, 4, groundOffset);
            if(!started) {
               drawStationarySprite(graphics);
            } else if(phase == 6) {
               drawLandingSprite(graphics);
            } else {
               drawPlayer(graphics);
            }

            // The carried javelin follows the runner through animTable's pair for the current
            // frame; before the start the standing pair is used.
            int offsetX = animTable[characterIndex][animFrame << 1];
            int offsetY = animTable[characterIndex][(animFrame << 1) + 1];
            if(!started) {
               offsetX = this.janimX[characterIndex];
               offsetY = this.janimY[characterIndex];
            }

            int row = 0;
            int baseX = playerX;
            // After a crash the javelin lies at finishX in the second row, lowered by a quarter of
            // the image height.
            if(phase == 6) {
               row = 1;
               baseX = finishX;
               offsetY += javelinImage.getHeight() >> 2;
            }

            drawTiledImage(graphics, (baseX << 3 >> 8) - cameraX + offsetX, 0 + laneY - runFrameHeight - cameraY + (playerY << 3 >> 8) + offsetY, 1, 2, 0, row, javelinImage);
            if(phase == 0) {
               if(nearHurdle) {
                  drawWarningPrompt(graphics);
               }
            } else {
               this.drawPrompt(graphics);
            }

            if(!started) {
               this.drawStatus(graphics);
            }
         }
            // fall through
         case 5:
            if(phase == 5) {
               drawJavelin(graphics);
            }

            if(phase != 0 && finishState != -1) {
            }
            break;
         // Phase 1: the javelin has been released and flies ahead while the camera stays on the
         // runner.
         case 1: {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(255, 255, 255);
            int lineX = (finishX << 3 >> 8) - cameraX;
            graphics.fillRect(lineX - 0 * (1000 << 3 >> 8), trackTop, 4, groundOffset);
            this.drawEnergyGauge(graphics);
            drawPlayer(graphics);
            int javelinX = bounceX << 3 >> 8;
            int row = 0;
            if(phase == 6) {
               row = 1;
            }

            drawTiledImage(graphics, javelinX - cameraX, 0 + laneY - runFrameHeight - cameraY + (bounceY << 3 >> 8), 1, 2, 0, row, javelinImage);
            break;
         }
         case 3: {
            // Only a slice a quarter of the shadow's height, taken through its middle, is shown,
            // centred under the javelin.
            shadowX = javelinWideImage.getWidth() - shadowImage.getWidth() >> 1;
            int shadowY = trackTop + shadowHalfHeight - cameraY;
            int sliceHeight = (shadowImage.getHeight() + 4 - 1) / 4;
            graphics.setClip(0, shadowY + (shadowImage.getHeight() - sliceHeight) / 2, 128, sliceHeight);
            graphics.drawImage(shadowImage, (bounceX << 3 >> 8) + shadowX - cameraX, shadowY, 20);
            graphics.setClip(0, 0, 128, 160);
            int javelinX = bounceX << 3 >> 8;
            graphics.setClip(0, 0, 128, 160);
            Image frames = javelinTiltedImage;
            boolean mirrored = false;
            int row = 0;
            // The frame comes from the attitude index. Indices 0 to 2 use the tilted sheet
            // mirrored, 3 to 5 the wide sheet (3 mirrored), and 6 to 8 the tilted sheet
            // unmirrored; the row alternates to give the finer angles.
            switch(throwAngle) {
            case 0:
            case 1:
               mirrored = true;
               // fall through
            case 7:
            case 8:
               row = 1;
               break;
            case 2:
               mirrored = true;
               break;
            case 3:
               frames = javelinWideImage;
               row = 1;
               mirrored = true;
               break;
            case 4:
               frames = javelinWideImage;
               break;
            case 5:
               row = 1;
               frames = javelinWideImage;
               break;
            default:
               break;
            }

            // Shifts the chosen sheet vertically so its frames line up with the tilted frames'
            // centre.
            int centerOffset = (javelinTiltedImage.getHeight() / 4 - frames.getHeight() / 4) / 2;
            SpriteSheet.drawStrip(graphics, javelinX - cameraX, trackTop - cameraY + (bounceY << 3 >> 8) + centerOffset, 1, 4, 0, row, frames, mirrored ? 6 : 0);
            // While a boost is on and energy remains, the flame is drawn from the same column two
            // rows further down.
            if(boosting && energy > 0) {
               SpriteSheet.drawStrip(graphics, javelinX - cameraX, trackTop - cameraY + (bounceY << 3 >> 8) + centerOffset, 1, 4, 0, row + 2, frames, mirrored ? 6 : 0);
            }

            this.drawRings(graphics);
            drawEggmen(graphics);
            // During a stall the gauge is skipped while stallBlinkTimer is at or below 0, about
            // 100 ms of every 300.
            if(stallWarning && stallBlinkTimer <= 0) {
               break;
            }

            this.drawEnergyGauge(graphics);
            break;
         }
         // Phase 4: the javelin is grounded, and the distance popup sits just behind its tip.
         case 4:
            drawJavelin(graphics);
            this.drawRings(graphics);
            drawEggmen(graphics);
            this.drawPopupScore(graphics, (bounceX << 3 >> 8) + javelinWideImage.getWidth() - 12, javelinHeight >> 1);
            break;
         default:
            break;
         }

         this.drawHud(graphics);
         break;
      default:
         break;
      }

      graphics.setClip(0, 0, 128, 160);
   }

   /**
    * Drops the per-character images so that loadImage fetches them again for the current
    * characterIndex.
    */
   private static void releaseCharacterImages() {
      landingCache = null;
      landingImage = null;
      stationaryImage = null;
      runImage = null;
   }

   /**
    * Character images are always dropped; stage-specific sheets only for stages 1 and 4.
    */
   public final void releaseResources() {
      releaseCharacterImages();
      switch(stageIndex) {
      case 1:
         hurdleFallImage = null;
         hurdleStandImage = null;
         break;
      case 4:
         javelinTiltedImage = null;
         javelinWideImage = null;
         javelinImage = null;
         popupImage = null;
         break;
      default:
         break;
      }

      System.gc();
   }

   /**
    * Starts a round: resets attempts and best score, loads the shared images (keeping any already
    * held), then resets the first attempt. Half sizes are converted to world units by ((px >> 1)
    * << 8) / 8, half the pixels times 32, so a 16 px ring gives 256.
    */
   public final void loadResources() {
      crashCount = 0;
      bestScore = 0;

      for(int index = 0; index < scoreTexts.length; ++index) {
         scoreTexts[index] = "-----";
      }

      // A different character since the last load makes the held character images stale.
      if(loadedCharacter != characterIndex) {
         loadedCharacter = characterIndex;
         releaseCharacterImages();
      }

      ringImage = loadImage("Ring", ringImage);
      ringHalfWidth = ((ringImage.getWidth() >> 1) << 8) / 8;
      ringHalfHeight = ((ringImage.getHeight() >> 1) << 8) / 8;
      ringCounterImage = loadImage("RingsCollected", ringCounterImage);
      warningImage = loadImage("Warning", warningImage);
      // The action sheet is 2 columns by 4 rows; the rating rows are drawn from column 1.
      actionHalfWidth = (actionSpotsImage = loadImage("ActionSpots_Ground", actionSpotsImage)).getWidth() / 2;
      actionHalfHeight = actionSpotsImage.getHeight() / 4;
      actionScale = ((actionSpotsImage.getWidth() / 2) << 8) / 8;
      runSpotsHeight = (runSpotsImage = loadImage("RunSpots_Ground", runSpotsImage)).getHeight() / 4;
      shadowHalfHeight = (shadowImage = loadImage("Shadow", shadowImage)).getHeight() >> 1;
      (adboardImage = loadImage("Adboard", adboardImage)).getHeight();
      adboardWidth = adboardImage.getWidth();
      cloudImage = loadImage("Cloud", cloudImage);
      cityImage2 = loadImage("S2", cityImage2);
      cityImage3 = loadImage("S2008", cityImage3);
      cityHeight = (cityImage1 = loadImage("S1", cityImage1)).getHeight();
      // The skyline repeats every cityPeriod pixels.
      cityPeriod = cityImage1.getWidth() * 3;
      runFrameWidth = (runImage = loadImage(characterAssetName("Run"), runImage)).getWidth() / 4;
      runFrameHeight = runImage.getHeight() / 2;
      runOffsetX = ((runFrameWidth >> 1) << 8) / 8;
      runOffsetY = ((runFrameHeight >> 1) << 8) / 8;
      // This must run last, because resetStage uses runFrameWidth and the ring half sizes set
      // above.
      this.resetStage();
   }

   /**
    * Resets one attempt. Stages 2 and 4 also call it between attempts, so crashCount, bestScore
    * and scoreTexts survive it.
    */
   private void resetStage() {
      this.jumpHeldTimer = 0;
      this.actionHeldTimer = 0;
      countdownRunning = false;
      holdSpeed = false;
      tallyDone = false;
      recordPending = false;
      firstFrame = true;
      totalScore = 0;
      ringPoints = 0;
      timePoints = 0;
      distancePoints = 0;
      finishState = -1;
      // Withdraws any pending tally events from the previous attempt.
      if(GameCanvas.hasSlot(this.host.eventQueue, 16)) {
         GameCanvas.removeSlot(this.host.eventQueue, 16);
      }

      if(GameCanvas.hasSlot(this.host.eventQueue, 17)) {
         GameCanvas.removeSlot(this.host.eventQueue, 17);
      }

      this.host.setRightAction(-1);
      cloudScroll = 0;
      cameraShift = -(runFrameWidth / 4);
      animFrame = 0;
      stationaryPlaced = false;
      bonusRings = 0;
      renderStartIndex = 0;
      boostCooldown = 0;
      // Example with a 24 px icon: width (128 - 24) * 28 / 30 = 97, x = (104 - 97) / 3 = 2, y =
      // 160 - 6 - 2 = 152.
      hudIconWidth = this.host.iconSprite.image.getWidth() / 3;
      hudIconHeight = this.host.iconSprite.image.getHeight();
      energyBarWidth = (128 - hudIconWidth) * 28 / 30;
      energyBarX = (128 - hudIconWidth - energyBarWidth) / 3;
      energyBarHeight = 6;
      energyBarY = 160 - energyBarHeight - energyBarX;
      // The top speed is a skill percentage of the table entry. With skill 100, stage 1 gets 6000
      // and minSpeed 6000*6>>4 = 2250.
      if(stageIndex != 0 && stageIndex != 1) {
         maxSpeed = this.scaleSkill(speedTable[0]);
      } else {
         maxSpeed = this.scaleSkill(speedTable[2]);
      }

      speed = minSpeed = maxSpeed * 6 >> 4;
      startSpeed = maxSpeed;
      started = false;
      runSpeedMode = 0;
      crashFrame = 0;
      landingDelay = -1;
      // With goalX at Integer.MAX_VALUE the goal fill starts far beyond the right edge.
      goalX = Integer.MAX_VALUE;
      this.showGoalArea = false;
      nearHurdle = false;
      cameraX = cameraShift;
      boosting = false;
      timePointsTarget = 8000;
      ringPointsTarget = 0;
      distancePointsTarget = 0;
      elapsedMs = 0;
      elapsedPart = 0;
      playerX = 0;
      playerY = 0;
      stalling = false;
      stallWarning = false;
      stallBlinkTimer = 200;
      // Starting at 4 makes drawStatus beep at 3000, 2000, 1000 and 0 ms.
      countdownStep = 4;
      switch(stageIndex) {
      case 0:
         return;
      case 1:
         stationaryImage = loadImage(characterAssetName("Starting"), stationaryImage);
         stepCounter = 0;
         countdownTimer = 500;
         countdownRunning = false;
         phase = 0;
         animFrame = 0;
         cameraY = 0;
         hurdleDrawStart = 0;
         hurdleIndex = 0;
         energy = 0;
         // Each top-rated press adds a sixth of the bar in stage 1, and a seventh in stages 2 and
         // 4.
         energyGain = (maxEnergy = startSpeed) / 6;
         hurdleStandImage = loadImage("Hurdle_Np_Stand", hurdleStandImage);
         hurdleFallImage = loadImage("Hurdle_Np_Fall", hurdleFallImage);
         hurdleHalfWidth = ((hurdleStandImage.getWidth() >> 1) << 8) / 8;
         hurdleHeight = hurdleStandImage.getHeight();
         this.loadRingPlacements();
         // The pickup radius is the runner's half height plus the ring's half height, squared for
         // comparison with dx*dx + dy*dy.
         ringRadiusSq = runOffsetY + ringHalfHeight;
         ringRadiusSq *= ringRadiusSq;
         spotIndex = 0;
         hurdleKind = 3;
         hurdleState = new int[1][1];

         for(int index = 0; index < hurdleKnocked.length; ++index) {
            hurdleKnocked[index] = 0;
         }

         milestoneIndex = 0;
         // Three milestones cover 303999 units, just short of the 304000 finish.
         milestoneDistance = 101333;
         this.showGoalArea = false;
         return;
      case 2:
         countdownTimer = 500;
         countdownRunning = false;
         stationaryImage = loadImage(characterAssetName("Stationary"), stationaryImage);
         stepCounter = 0;
         animFrame = 0;
         hitCount = 0;
         cameraY = 0;
         overdrive = 0;
         phase = 0;
         landingCache = landingImage = loadImage(characterAssetName("Landing"), landingImage);
         this.fillLandingArea = false;
         this.showGoalArea = false;
         spotIndex = 0;
         energy = 0;
         energyGain = (maxEnergy = startSpeed) / 7;
         hurdleState = new int[1][1];
         hurdleKind = 3;
         this.loadRingPlacements();
         ringRadiusSq = runOffsetY + ringHalfHeight;
         ringRadiusSq *= ringRadiusSq;
         // The takeoff line sits half an action-sheet width past the action spot drawn at 32000.
         finishX = 32000 + actionScale;
         return;
      case 3:
         return;
      case 4: {
         popupImage = loadImage("PopupDistance", popupImage);
         countdownTimer = 500;
         countdownRunning = false;
         stationaryImage = loadImage(characterAssetName("Stationary"), stationaryImage);
         // Reuses the landing image kept from stage 2, if it is still held.
         landingImage = loadImage(characterAssetName("Landing"), landingCache);
         javelinImage = loadImage("Javelin_Small", javelinImage);
         javelinWideImage = loadImage("J1", javelinWideImage);
         javelinHeight = (javelinTiltedImage = loadImage("J2", javelinTiltedImage)).getHeight() / 4;
         javelinHalfWidth = ((javelinWideImage.getWidth() >> 1) << 8) / 8;
         javelinHalfHeight = ((javelinHeight >> 1) << 8) / 8;
         throwAngle = 1;
         leftBoost = false;
         rightBoost = false;
         bounceX = 0;
         bounceY = 0;
         stepCounter = 0;
         animFrame = 0;
         hitCount = 0;
         stalling = false;
         energy = 0;
         energyGain = (maxEnergy = startSpeed) / 7;
         cameraY = 0;
         overdrive = 0;
         phase = 0;
         this.loadRingPlacements();
         ringRadiusSq = javelinHalfHeight + ringHalfHeight;
         ringRadiusSq *= ringRadiusSq;
         boosting = false;
         spotIndex = 0;
         hurdleState = new int[1][1];
         hurdleKind = 3;
         this.fillLandingArea = true;
         this.showGoalArea = true;
         finishX = 32000 + actionScale;
         // goalX is in pixels: 32000 units is 1000 px, plus the action offset.
         goalX = finishX << 3 >> 8;
         eggmanPath = eggmanLayout;
         eggmanCount = 0;
         // One state row per layout pair, all starting as waiting with no offset.
         eggmanState = new int[eggmanPath.length >> 1][2];

         for(int index = 0; index < eggmanState.length; ++index) {
            eggmanState[index][0] = 1;
            eggmanState[index][1] = 0;
         }

         // The obstacle sheet is 5 frames wide; half a frame in world units becomes the hit
         // radius.
         eggmanOffsetX = (((eggmanImage = loadImage("Eggman", eggmanImage)).getWidth() / 5 >> 1) << 8) / 8;
         eggmanImage.getHeight();
         break;
      }
      default:
         break;
      }
   }

   /**
    * Activates obstacles as they come into view and moves active ones. It must run before
    * checkEggmanHit in the same tick so new arrivals can be hit.
    */
   private static void updateEggmen() {
      int halfWidth = eggmanImage.getWidth() / 5 / 2;

      // Activates every pair whose x has come within half a sprite of the right screen edge. The
      // first test keeps eggmanCount below the number of pairs, so eggmanPath[eggmanCount << 1]
      // stays in range.
      while((eggmanCount << 1) < eggmanPath.length && cameraX + 128 >= (eggmanPath[eggmanCount << 1] << 3 >> 8) - halfWidth) {
         eggmanState[eggmanCount][0] = 2;
         ++eggmanCount;
      }

      // Walks the activated entries newest first and stops at the first retired (0) entry.
      int index = eggmanCount;
      while(--index >= 0 && eggmanState[index][0] != 0) {
         if(eggmanState[index][0] == 2) {
            // An active obstacle is retired once the camera's left edge passes its right side.
            if(cameraX > (eggmanPath[index << 1] << 3 >> 8) + halfWidth) {
               eggmanState[index][0] = 0;
               continue;
            }

            // Active obstacles rise by 1600 units per 2048 ms; at dt 32 that is -25 units, under
            // one pixel.
            eggmanState[index][1] += -1600 * frameDelta >> 11;
         }
      }
   }

   /**
    * Circle test between the javelin tip and each active obstacle. A hit marks the obstacle 3,
    * vibrates, and cuts both velocity parts by 30%, so velX 5000 becomes 3500.
    */
   private void checkEggmanHit(int x, int y, int radius) {
      int radiusSq = radius * radius;
      int index = eggmanCount;

      while(--index >= 0 && eggmanState[index][0] != 0) {
         long dx;
         long dy;
         // An obstacle's y is its layout height plus the offset accumulated by updateEggmen.
         if(eggmanState[index][0] == 2 && (dx = eggmanPath[index << 1] - x) * dx + (dy = eggmanPath[(index << 1) + 1] + eggmanState[index][1] - y) * dy <= radiusSq) {
            this.host.vibrate(300);
            eggmanState[index][0] = 3;
            velX -= velX * 30 / 100;
            velY -= velY * 30 / 100;
         }
      }
   }

   /**
    * Draws waiting obstacles not at all, active ones with the idle animation, and hit ones through
    * two hit frames.
    */
   private static void drawEggmen(Graphics graphics) {
      int halfWidth = eggmanImage.getWidth() / 5 / 2;
      int frameHeight = eggmanImage.getHeight() / 3;
      int index = eggmanCount;
      int state;

      while(--index >= 0 && (state = eggmanState[index][0]) != 0) {
         if(state != 1) {
            // The idle frame cycles 0 to 2, changing every 512 ms of the system clock.
            int frame = ((int)(System.currentTimeMillis() >> 9) & 0xff) % 3;
            // Drawing advances the hit states, so frames 3 and 4 each appear for one render, after
            // which state 5 hides the obstacle.
            if(state == 3) {
               frame = 3;
               eggmanState[index][0] = 4;
            } else if(state == 4) {
               frame = 4;
               eggmanState[index][0] = 5;
            } else if(state == 5) {
               continue;
            }

            drawTiledImage(graphics, (eggmanPath[index << 1] << 3 >> 8) - cameraX - halfWidth, trackTop + (eggmanPath[(index << 1) + 1] + eggmanState[index][1] << 3 >> 8) - cameraY - frameHeight, 5, 1, frame, 0, eggmanImage);
         }
      }
   }

   /**
    * Chooses the run-sheet row from speed. step is 1/32 of the min..max range, and row 1 starts
    * halfway up it. For min 2250 and max 6000, step is 117 and the switch is at 2250 + 1872 =
    * 4122. Stage 4 always uses row 1.
    */
   private static void updateMode() {
      int step = maxSpeed - minSpeed >> 5;
      if(speed - minSpeed < step * 16) {
         runSpeedMode = 0;
         cameraShift = -(runFrameWidth / 4);
      } else {
         runSpeedMode = 1;
         cameraShift = -(runFrameWidth / 4);
      }

      if(stageIndex == 4) {
         runSpeedMode = 1;
      }

      if(runSpeedMode == 1 && characterIndex == 1 && animFrame >= 6) {
         animFrame = 0;
      }
   }

   /**
    * Applies the speed cap, quadratic drag (unless holdSpeed) and recovery toward minSpeed, then
    * moves the runner. At speed 6000 and dt 33, drag is (36000000 >> 15) * 33 >> 11 = 1098*33/2048
    * = 17 units per tick.
    */
   private static void updateSpeed(long dt) {
      if(speed > maxSpeed) {
         speed = maxSpeed;
      }

      if(!holdSpeed && speed > minSpeed && (speed = (int)(speed - ((speed * speed >> 15) * dt >> 11))) < 0) {
         speed = 0;
      }

      // Below minSpeed, speed recovers at 1500 per 2048 ms and never overshoots; from 0 at dt 33
      // that is +24.
      if(speed < minSpeed && (speed = (int)(speed + (1500L * dt >> 11))) > minSpeed) {
         speed = minSpeed;
      }

      // Stage 0 keeps the runner in place; every other stage moves playerX by speed*dt/2048.
      if(stageIndex != 0) {
         playerX = (int)(playerX + (speed * dt >> 11));
      }
   }

   /**
    * Semi-implicit Euler: velocity is updated first and the new velocity moves the position, both
    * scaled by dt/2048. Callers set accelX/accelY and the flight position beforehand.
    */
   private static void updatePhysics(long dt) {
      velX = (int)(velX + (accelX * dt >> 11));
      velY = (int)(velY + (accelY * dt >> 11));
      flightX = (int)(flightX + (velX * dt >> 11));
      flightY = (int)(flightY + (velY * dt >> 11));
   }

   /**
    * Rates the marker at spotIndex against the runner's centre. Key 2 within ±800 rates 2 (+1500
    * speed, a full energyGain); within ±1600 it rates 1 (+750, half). Passing 1600 beyond
    * unpressed rates 0 and costs 1500. A press farther away leaves the marker pending.
    */
   private void checkRunSpot() {
      int spotX;
      if((spotX = getSpotX(spotIndex)) == -1) {
         return;
      }

      if(stageIndex == 0 && hurdleState[0][0] != 3) {
         return;
      }

      if(playerX + runOffsetX >= spotX + 1600) {
         hurdleState[0][0] = 0;
         if((speed -= 1500) < 0) {
            speed = 0;
         }

         ++spotIndex;
      } else if(keysPressed[2] || this.jumpHeldTimer > 0) {
         if(playerX + runOffsetX > spotX - 800 && playerX + runOffsetX < spotX + 800) {
            hurdleState[0][0] = 2;
            this.playSound(5);
            speed += 1500;
            energy += energyGain;
            ++spotIndex;
         } else if(playerX + runOffsetX > spotX - 1600 && playerX + runOffsetX < spotX + 1600) {
            hurdleState[0][0] = 1;
            speed += 750;
            energy += energyGain >> 1;
            ++spotIndex;
         }
      }

      updateMode();
   }

   /**
    * Rates the takeoff point from getTargetX like checkRunSpot, with ±600 for rating 2 and ±1400
    * for rating 1, and starts the jump or throw. Passing 1400 beyond unpressed rates 0, costs 1500
    * speed and in stages 2 and 4 starts the crash phase. It acts only while hurdleKind is 3.
    */
   private void checkTakeoff() {
      if(stageIndex == 0 && hurdleState[0][0] != 3) {
         return;
      }

      int targetX;
      if((targetX = getTargetX()) != -1 && hurdleKind == 3) {
         if(playerX + runOffsetX >= targetX + 1400) {
            if(stageIndex == 0) {
               hurdleState[0][0] = 0;
            } else {
               hurdleKind = 0;
            }

            if((speed -= 1500) < 0) {
               speed = 0;
            }

            nearHurdle = false;
            switch(stageIndex) {
            case 0:
               hurdleState[0][0] = 0;
               break;
            case 2:
               phase = 7;
               this.host.vibrate(500);
               // The crash slide begins with a 100 ms frame.
               frameTimerMs = 100L;
               break;
            case 4:
               phase = 6;
               this.host.vibrate(500);
               frameTimerMs = 100L;
               break;
            default:
               break;
            }
         } else if(keysPressed[0] || this.actionHeldTimer > 0 || keysPressed[1]) {
            // In stages 1, 2 and 4, key 1 and any press more than 1400 units before the point are
            // ignored.
            if((stageIndex == 2 || stageIndex == 4 || stageIndex == 1) && (keysPressed[1] || playerX + runOffsetX < targetX - 1400)) {
               return;
            }

            if(stageIndex == 1 && playerX + runOffsetX < targetX - 1400) {
               return;
            }

            if(playerX + runOffsetX > targetX - 600 && playerX + runOffsetX < targetX + 600) {
               if(stageIndex == 0) {
                  hurdleState[0][0] = 2;
               } else {
                  hurdleKind = 2;
               }

               this.playSound(5);
               speed += 1500;
               energy += energyGain;
            } else if(playerX + runOffsetX > targetX - 1400 && playerX + runOffsetX < targetX + 1400) {
               if(stageIndex == 0) {
                  hurdleState[0][0] = 1;
               } else {
                  hurdleKind = 1;
               }

               speed += 750;
               energy += energyGain >> 1;
            }

            nearHurdle = false;
            switch(stageIndex) {
            // Stage 1 launch at 52 degrees, faster when the run mode and rating are high; sin(a +
            // 90) gives the cosine. Fast with rating 2: velX = 7500*78 >> 7 = 4570, velY =
            // -(8500*100) >> 7 = -6641.
            case 1: {
               if(!keysPressed[0] && this.actionHeldTimer <= 0) {
                  break;
               }

               flightX = playerX;
               flightY = playerY;
               int liftSpeed;
               int forwardSpeed;
               if(runSpeedMode == 1) {
                  if(hurdleKind == 2) {
                     liftSpeed = 8500;
                     forwardSpeed = 7500;
                  } else {
                     liftSpeed = 7000;
                     forwardSpeed = 7000;
                  }
               } else if(hurdleKind == 2) {
                  liftSpeed = 7000;
                  forwardSpeed = 7000;
               } else {
                  liftSpeed = 6500;
                  forwardSpeed = 6500;
               }

               velX = forwardSpeed * sin(52 + 90) >> 7;
               velY = -(liftSpeed * sin(52)) >> 7;
               phase = 3;
               break;
            }
            // Stage 2 launches at 22 degrees with the current run speed as the launch speed and
            // counts the first hop.
            case 2:
               flightX = playerX;
               flightY = playerY;
               velX = speed * sin(22 + 90) >> 7;
               velY = -(speed * sin(22)) >> 7;
               accelX = 0;
               phase = 1;
               ++hitCount;
               nearHurdle = false;
               spotIndex = -1;
               break;
            // Stage 4 releases the javelin from the runner's position at 33 degrees.
            case 4: {
               bounceX = playerX;
               bounceY = playerY;
               flightX = bounceX;
               flightY = bounceY;
               velX = speed * sin(33 + 90) >> 7;
               velY = -(speed * sin(33)) >> 7;
               accelX = 0;
               phase = 1;
               // throwPower counts quarter steps of the speed range that speed exceeds, plus one.
               // With min 3000, max 8000 and speed 6000: step 1250, and 3000 exceeds 1250 and
               // 2500, giving 3.
               int powerStep = (maxSpeed - minSpeed) / 4;
               throwPower = 1;

               while(speed - minSpeed > throwPower * powerStep) {
                  ++throwPower;
               }

               spotIndex = -1;
               break;
            }
            default:
               break;
            }
         }

         updateMode();
      }
   }

   /**
    * Stage 1 targets the point 2150 units before the current hurdle; stages 2 and 4 share a fixed
    * line at 32000; any other stage has none (-1).
    */
   private static int getTargetX() {
      switch(stageIndex) {
      case 0:
      case 1:
         return hurdlePositions[hurdleIndex] - 2150;
      case 2:
      case 4:
         return 32000;
      default:
         return -1;
      }
   }

   /**
    * Draws the takeoff marker, once it is in view, in the row of its current rating.
    */
   private void drawActionSpot(Graphics graphics) {
      int spotX = getTargetX() << 3 >> 8;
      switch(stageIndex) {
      case 1:
         if(cameraX + 128 >= spotX) {
            drawTiledImage(graphics, spotX - cameraX, laneY - cameraY - (actionHalfHeight >> 1), 2, 4, 1, hurdleKind, actionSpotsImage);
            return;
         }
         break;
      case 2:
      case 4:
         if(cameraX + 128 >= spotX) {
            drawTiledImage(graphics, spotX - cameraX, laneY - cameraY - (actionHalfHeight >> 1), 2, 4, 1, hurdleKind, actionSpotsImage);
         }
         break;
      default:
         break;
      }
   }

   /**
    * One game tick. dt is capped at 200 ms so a long frame cannot move objects, or step through
    * rating windows, by more than that.
    */
   public final void update() {
      int dt = Math.min(frameDelta, 200);
      energy = clamp(0, energy, maxEnergy);
      // Soft keys and event slots are updated before the stage logic, so they reflect the phase
      // reached on the previous tick.
      this.updateResultState();
      switch(stageIndex) {
      case 1:
         // The takeoff check runs before the switch, so a jump can begin on the same tick.
         if(phase == 2) {
            this.checkTakeoff();
         }

         switch(phase) {
         case 0:
            // Until the countdown runs, key 2 starts a 3100 ms countdown. During it, key 2 at or
            // below 3000 ms is a false start (phase 6); presses in the first 100 ms are ignored.
            if(!countdownRunning) {
               if((countdownTimer -= dt) < -100) {
                  countdownTimer = 500;
               }

               if(keysPressed[2]) {
                  countdownTimer = 3100;
                  countdownRunning = true;
               }
               break;
            }

            if(countdownTimer > 0) {
               countdownTimer -= dt;
               if(keysPressed[2] && countdownTimer <= 3000) {
                  ++crashCount;
                  phase = 6;
               }
               break;
            }

            // At zero the start signal is given; timing restarts and the timer keeps falling to
            // measure the reaction.
            phase = 1;
            elapsedMs = 0;
            elapsedPart = 0;
            break;
         case 1: {
            // The displayed time runs at 79% of real time: 10000 ms real shows as 7900.
            elapsedMs = (elapsedPart += dt) * 79 / 100;
            countdownTimer -= dt;
            // Waits for key 2, but only up to 5000 displayed ms; a later start gets minSpeed.
            if(!keysPressed[2] && elapsedMs < 5000) {
               break;
            }

            // reaction time after the start signal decides the starting speed
            int reaction = -countdownTimer;
            // Example with step 117: a reaction under 250 ms starts at 2250 + 20*117 = 4590, under
            // 500 ms at 2250 + 14*117 = 3888.
            int step = maxSpeed - minSpeed >> 5;
            if(reaction < 250) {
               speed = minSpeed + step * 20;
            } else if(reaction < 500) {
               speed = minSpeed + step * 14;
            } else {
               speed = minSpeed;
            }

            updateMode();
            phase = 2;
            break;
         }
         case 2:
            elapsedMs = (elapsedPart += dt) * 79 / 100;
            advanceRunFrame();
            this.checkRunSpot();

            // Skips hurdles more than 1000 units behind; at the last hurdle the index stays put.
            while(true) {
               if(hurdlePositions[hurdleIndex] - playerX > -1000) {
                  // Within 8000 units before the takeoff point the warning shows and drag is
                  // suspended.
                  if(playerX + 8000 > hurdlePositions[hurdleIndex] - 2150 && playerX < hurdlePositions[hurdleIndex] - 2150) {
                     nearHurdle = true;
                     holdSpeed = true;
                  } else {
                     nearHurdle = false;
                  }
                  break;
               }

               ++hurdleIndex;
               holdSpeed = false;
               if(hurdleIndex >= hurdlePositions.length) {
                  --hurdleIndex;
                  break;
               }

               hurdleKind = 3;
            }

            updateSpeed(dt);
            cameraX = (playerX << 3 >> 8) + cameraShift;
            // Passing the finish at 304000 ends the run.
            if(playerX > 304000) {
               phase = 4;
            }
            break;
         case 3:
            elapsedMs = (elapsedPart += dt) * 79 / 100;
            // Gravity is 7500 per 2048 ms². Flight restarts from playerX/playerY each tick, so
            // they carry the integrated state.
            accelY = 7500;
            flightX = playerX;
            flightY = playerY;
            updatePhysics(dt);
            playerX = flightX;
            // On touchdown the runner keeps at least minSpeed and resumes running.
            if((playerY = flightY) > 0) {
               speed = Math.max(minSpeed, speed);
               phase = 2;
               playerY = 0;
            }

            cameraX = (playerX << 3 >> 8) + cameraShift;
            // The camera rises with the jump: cameraY = 40 + player px, capped at 0; playerY -1920
            // (-60 px) gives -20.
            if((cameraY = 40 + (playerY << 3 >> 8)) >= 0) {
               cameraY = 0;
            }
            break;
         case 4:
            // After the finish, key 2 starts the tally.
            if(keysPressed[2]) {
               finishState = 1;
               phase = 5;
            }

            // The runner keeps going until its left edge leaves the screen; the camera no longer
            // moves.
            if(playerX << 3 >> 8 < cameraX + 128) {
               updateSpeed(dt);
               advanceRunFrame();
            }
            break;
         case 5:
            if(tallyDone) {
               if(keysPressed[2] || keysPressed[3]) {
                  // Stage 1 has a single attempt, so this score becomes final.
                  if((bestScore = totalScore) > this.host.pendingScore) {
                     this.host.pendingScore = bestScore;
                  }

                  this.finishStage();
               }
            } else if(finishState == 1) {
               this.awardScore();
            }

            if(playerX << 3 >> 8 < cameraX + 128) {
               updateSpeed(dt);
               advanceRunFrame();
            }
            break;
         case 6:
            // After a false start, key 2 restarts with a countdown of 3100 to 4649 ms, or ends the
            // stage after two false starts.
            if(keysPressed[2]) {
               if(crashCount >= 2) {
                  this.finishStage();
                  break;
               }

               phase = 0;
               countdownTimer = 3100 + (random.nextInt() & 0x7fffffff) % 1550;
            }
            break;
         default:
            break;
         }

         // Passing the hurdle's x clears the warning.
         if(playerX > hurdlePositions[hurdleIndex]) {
            nearHurdle = false;
         }

         if(playerX >= (milestoneIndex + 1) * milestoneDistance) {
            ++milestoneIndex;
         }

         // A grounded runner whose centre passes the hurdle's x before its back clears the
         // hurdle's far edge knocks it once: -1500 speed, 2 s stumble, vibration, and the next
         // hurdle becomes current.
         if(phase != 3 && playerX + runOffsetX > hurdlePositions[hurdleIndex] && hurdleKnocked[hurdleIndex] != 1 && playerX < hurdlePositions[hurdleIndex] + 2 * hurdleHalfWidth) {
            hurdleKnocked[hurdleIndex] = 1;
            if((speed -= 1500) < 0) {
               speed = 0;
            }

            stumbling = true;
            stumbleTimer = 2000;
            this.host.vibrate(500);
            if(++hurdleIndex >= hurdlePositions.length) {
               --hurdleIndex;
            } else {
               hurdleKind = 3;
            }
         }

         // Rings are tested at a point near the runner's front, offset by the ring's half size.
         if(!stumbling) {
            this.collectRingsInRange(playerX + 2 * runOffsetX - ringHalfWidth, playerY - ringHalfHeight, this.ringPlacements);
         }

         if((stumbleTimer -= dt) <= 0 && stumbling) {
            stumbling = false;
         }
         break;
      // Stage 2 phases: 0 run-up, 1 rising, 2 falling, 3 landing window, 4 relaunch, 5 final
      // landing, 6 tally and record, 7 crash slide.
      case 2:
         if(boostCooldown > 0) {
            boostCooldown -= dt;
         }

         // Until key 2 starts the run, the timer only blinks the prompt; the run begins at
         // minSpeed.
         if(!started) {
            if((countdownTimer -= dt) < -100) {
               countdownTimer = 500;
            }

            if(keysPressed[2]) {
               started = true;
               speed = minSpeed;
            }
         } else {
            switch(phase) {
            case 0:
               // landingDelay -1 means a normal run-up; after a failed landing no markers or
               // takeoff are rated.
               if(landingDelay == -1) {
                  this.checkRunSpot();
                  this.checkTakeoff();
               }

               updateSpeed(dt);
               advanceRunFrame();
               // A failed landing turns into the crash phase 300 ms later.
               if(landingDelay > 0 && (landingDelay -= dt) <= 0) {
                  phase = 7;
                  this.host.vibrate(500);
                  frameTimerMs = 100L;
               }

               // Once all six markers are used, the takeoff warning stays on.
               if(spotIndex == 6) {
                  nearHurdle = true;
               }
               break;
            case 1:
               // Rising under gravity 1200 until the vertical velocity turns downward.
               accelY = 1200;
               updatePhysics(dt);
               playerX = flightX;
               playerY = flightY;
               if(velY > 0) {
                  phase = 2;
                  // At the top of the last hop the goal area is placed 128 px ahead.
                  if(hitCount == 3) {
                     goalX = (playerX << 3 >> 8) + 128;
                     this.showGoalArea = true;
                  }
               }
               break;
            case 2:
               accelY = 1200;
               // Holding key 2 with energy left gives a net lift: 1200 - 2000 = -800. Energy
               // drains at 5000 per 2048 ms, 78 per 32 ms tick.
               if(keysDown[2] && energy > 0) {
                  accelY -= 2000;
                  energy -= dt * 5000 >> 11;
                  advanceRunFrame();
               }

               updatePhysics(dt);
               playerX = flightX;
               // The landing window opens 800 units (25 px) above the ground.
               if((playerY = flightY) > -800) {
                  landingPressed = false;
                  hurdleKind = 3;
                  phase = 3;
               }
               break;
            case 3:
               accelY = 1200;
               updatePhysics(dt);
               playerX = flightX;
               if((playerY = flightY) > 0) {
                  playerY = 0;
               }

               // The first key 0 in the window rates the landing: within 266 units (about 8 px) of
               // the ground it is 2, higher it is 1. A press on the touchdown tick also multiplies
               // speed by 9/8, so 4000 becomes 4500.
               if(!landingPressed && hitCount < 3 && keysPressed[0]) {
                  landingPressed = true;
                  if(playerY >= -266) {
                     hurdleKind = 2;
                  } else {
                     hurdleKind = 1;
                  }

                  if(playerY >= 0) {
                     speed = speed * 9 >> 3;
                  }
               }

               // On touchdown: the third hop ends the attempt; a pressed landing relaunches; an
               // unpressed fast landing relaunches rated 0 at two thirds of the speed (6000
               // becomes 4000, never below minSpeed); a slow one crashes after a delay.
               if(playerY >= 0) {
                  if(hitCount == 3) {
                     phase = 5;
                     this.host.vibrate(500);
                     break;
                  }

                  if(landingPressed) {
                     playerY = 0;
                     phase = 4;
                     break;
                  }

                  if(speed > minSpeed * 3 / 2) {
                     playerY = 0;
                     phase = 4;
                     hurdleKind = 0;
                     speed = Math.max(minSpeed, (speed << 1) / 3);
                     break;
                  }

                  playerY = 0;
                  landingDelay = 300;
                  phase = 0;
               }
               break;
            case 4:
               // Relaunch at 22 degrees from the current speed; the 800 ms cooldown drives the
               // rating sprite's slide.
               boostCooldown = 800;
               flightX = playerX;
               flightY = playerY;
               velX = speed * sin(22 + 90) >> 7;
               velY = -(speed * sin(22)) >> 7;
               ++hitCount;
               phase = 1;
               break;
            case 5:
               if(keysPressed[2]) {
                  phase = 6;
                  finishState = 1;
               }
               break;
            case 6:
               // After the tally, the first confirm writes the attempt's score text and the second
               // commits it. Three commits end the stage, and fewer start a new attempt.
               if(tallyDone) {
                  if(!keysPressed[2] && !keysPressed[3]) {
                     break;
                  }

                  if(recordPending) {
                     ++crashCount;
                     if(bestScore < totalScore) {
                        bestScore = totalScore;
                     }

                     if(crashCount >= 3) {
                        if(bestScore > this.host.pendingScore) {
                           this.host.pendingScore = bestScore;
                        }

                        this.finishStage();
                        break;
                     }

                     this.resetStage();
                     phase = 0;
                     break;
                  }

                  scoreTexts[crashCount] = (new StringBuffer()).append("").append(totalScore).toString();
                  recordPending = true;
                  break;
               }

               if(finishState == 1) {
                  this.awardScore();
               }
               break;
            case 7:
               // The crash slides the runner forward at 2000 per 2048 ms for eight 100 ms frames,
               // then waits for key 2.
               if(crashFrame < 8) {
                  playerX += dt * 2000 >> 11;
                  if((frameTimerMs -= dt) <= 0L) {
                     frameTimerMs += 100L;
                     ++crashFrame;
                  }
                  break;
               }

               // A crashed attempt is recorded as failed and goes straight to the record step.
               if(keysPressed[2]) {
                  scoreTexts[crashCount] = "XXXXX";
                  recordPending = true;
                  tallyDone = true;
                  phase = 6;
               }
               break;
            default:
               break;
            }

            this.collectRingsInRange(playerX + 2 * runOffsetX - ringHalfWidth, playerY - ringHalfHeight, this.ringPlacements);
            cameraX = (playerX << 3 >> 8) + cameraShift;
         }

         // Distance past the line scores 9%: 100000 units past gives overdrive 9000, shown as 9000
         // >> 9 = 17.
         if(phase != 6 && phase != 7 && playerX > finishX) {
            overdrive = (playerX - finishX) * 9 / 100;
         }
         break;
      // Stage 4 phases: 0 run-up, 1 javelin released with the camera on the runner, 3 flight, 4
      // grounded, 5 tally and record, 6 crash slide.
      case 4:
         if(!started) {
            if((countdownTimer -= dt) < -100) {
               countdownTimer = 500;
            }

            if(keysPressed[2]) {
               started = true;
               speed = minSpeed;
            }
         } else {
            switch(phase) {
            case 0:
               this.checkRunSpot();
               this.checkTakeoff();
               updateSpeed(dt);
               advanceRunFrame();
               if(spotIndex == 6) {
                  nearHurdle = true;
               }

               cameraX = (playerX << 3 >> 8) + cameraShift;
               break;
            case 1:
               accelX = 0;
               accelY = 900;
               // Once the javelin is 128 px ahead of the runner, the camera switches to following
               // the flight.
               if(bounceX << 3 >> 8 >= (playerX << 3 >> 8) + 128) {
                  phase = 3;
               }

               updatePhysics(dt);
               bounceX = flightX;
               bounceY = flightY;
               break;
            case 3: {
               // Stall band: stalling turns on when the javelin is at -9000 or lower down, and off
               // again at or below -7000. Higher than -9000 it keeps its last value.
               if(bounceY >= -9000) {
                  stalling = true;
               }

               if(stalling && bounceY >= -7000) {
                  stalling = false;
               }

               if((stallBlinkTimer -= dt) <= -100) {
                  stallBlinkTimer = 200;
               }

               accelX = 0;
               accelY = 900;
               if(stalling) {
                  accelY = 1800;
               }

               stallWarning = stalling;
               // The travel direction comes from the velocity via FixedMath, and the attitude
               // mismatch is measured against the current attitude bucket.
               int fixedVelX = FixedMath.toFixed(velX);
               int fixedVelY = FixedMath.toFixed(velY);
               angleDelta = Math.abs((turnDir = FixedMath.round(FixedMath.toDegrees(FixedMath.atan(fixedVelY, fixedVelX)))) - flightAngles[throwAngle]);
               // Drag grows with the velocity squared and the sine of the mismatch, so flight
               // along the attitude has none. velX 4000 at 30 degrees gives 16000000*63 >> 19 =
               // 1922.
               dragX = (long)(velX * velX) * sin(angleDelta) >> 19;
               dragY = (long)(velY * velY) * sin(angleDelta) >> 19;
               // Flipping the sign makes vertical drag oppose vertical motion both up and down.
               if(velY <= 0) {
                  dragY = -dragY;
               }

               accelX = (int)(accelX - dragX);
               accelY = (int)(accelY - dragY);
               // The left boost pushes along -30 degrees: accelX += 4000*109 >> 7 = 3406 and
               // accelY += -630000 >> 7 = -4922 (upward). Each active boost drains 1500 energy per
               // 2048 ms.
               if(keysDown[0] && energy > 0 && !stalling) {
                  boosting = true;
                  leftBoost = true;
                  accelX = accelX + (4000 * sin(flightAngles[0] + 90) >> 7);
                  accelY += 10000 * sin(flightAngles[0]) >> 7;
                  energy -= dt * 1500 >> 11;
               }

               // The right boost mirrors it along +30 degrees, pushing forward and down, and works
               // even while stalling.
               if(keysDown[1] && energy > 0) {
                  boosting = true;
                  rightBoost = true;
                  accelX = accelX + (4000 * sin(flightAngles[8] + 90) >> 7);
                  accelY += 10000 * sin(flightAngles[8]) >> 7;
                  energy -= dt * 1500 >> 11;
               }

               // Releasing a boost key while that boost is on cancels both boosts. This is
               // the only place boosting is cleared during flight.
               if(keysReleased[1] && rightBoost || keysReleased[0] && leftBoost) {
                  leftBoost = false;
                  rightBoost = false;
                  boosting = false;
               }

               // Lift follows the attitude: nose-up angles are negative and lift upward. velX 4000
               // at -15 degrees gives (4000*-32 >> 7) >> 5 = -32.
               lift = velX * sin(flightAngles[throwAngle]) >> 7 >> 5;
               accelY = (int)(accelY + lift);
               updateEggmen();
               // The hit point is 6/7 along the javelin. Its height is the javelin's centre moved
               // by the direction, up to a full half height; at turnDir 25 it is the whole half
               // height downward.
               this.checkEggmanHit(bounceX + (javelinHalfWidth << 1) * 6 / 7, bounceY + javelinHalfHeight + clamp(-javelinHalfHeight, turnDir * javelinHalfHeight / 25, javelinHalfHeight), eggmanOffsetX);
               updatePhysics(dt);
               bounceX = flightX;
               bounceY = flightY;
               // The attitude snaps to the bucket of the new direction, so the next tick's
               // mismatch is measured against it.
               if(turnDir < -23) {
                  throwAngle = 0;
               } else if(turnDir < -15) {
                  throwAngle = 1;
               } else if(turnDir < -8) {
                  throwAngle = 2;
               } else if(turnDir < 0) {
                  throwAngle = 3;
               } else if(turnDir < 8) {
                  throwAngle = 4;
               } else if(turnDir < 15) {
                  throwAngle = 5;
               } else if(turnDir < 23) {
                  throwAngle = 6;
               } else if(turnDir < 30) {
                  throwAngle = 7;
               } else {
                  throwAngle = 8;
               }

               // The flight ends when the javelin's lower half reaches the ground.
               if((bounceY << 3 >> 8) + (javelinHeight >> 1) >= 0) {
                  phase = 4;
                  this.host.vibrate(300);
                  this.host.setRightAction(0);
               }

               cameraX = (bounceX << 3 >> 8) + cameraShift;
               // The camera keeps an 80 px margin above the javelin while it is high, and stays at
               // 0 otherwise.
               if((cameraY = (bounceY << 3 >> 8) + 80) >= 0) {
                  cameraY = 0;
               }

               // Flight distance scores 25%: 100000 units past gives 25000, shown as 48.
               if(bounceX > finishX) {
                  overdrive = (bounceX - finishX) * 25 / 100;
               }
               break;
            }
            case 4:
               if(!keysPressed[2] && !keysPressed[3]) {
                  break;
               }

               phase = 5;
               finishState = 1;
               break;
            case 5:
               if(tallyDone) {
                  if(!keysPressed[2] && !keysPressed[3]) {
                     break;
                  }

                  if(recordPending) {
                     ++crashCount;
                     if(bestScore < totalScore) {
                        bestScore = totalScore;
                     }

                     if(crashCount >= 3) {
                        if(bestScore > this.host.pendingScore) {
                           this.host.pendingScore = bestScore;
                        }

                        this.finishStage();
                        break;
                     }

                     this.resetStage();
                     phase = 0;
                     break;
                  }

                  scoreTexts[crashCount] = (new StringBuffer()).append("").append(totalScore).toString();
                  recordPending = true;
                  break;
               }

               if(finishState == 1) {
                  this.awardScore();
               }
               break;
            case 6:
               if(crashFrame < 8) {
                  playerX += dt * 2000 >> 11;
                  if((frameTimerMs -= dt) <= 0L) {
                     frameTimerMs += 100L;
                     ++crashFrame;
                  }
                  break;
               }

               if(keysPressed[2]) {
                  scoreTexts[crashCount] = "XXXXX";
                  recordPending = true;
                  tallyDone = true;
                  phase = 5;
               }
               break;
            default:
               break;
            }
         }

         // Pickups are tested against the javelin box on every stage 4 tick, whatever the phase.
         this.collectRingsInRange(bounceX, bounceY, this.ringPlacements);
         break;
      default:
         break;
      }

      // The ring frame advances every 150 ms; leftover time carries over.
      if((ringFrameAccum += frameDelta) >= ringFramePeriod) {
         ringFrameAccum -= ringFramePeriod;
         if(++ringFrame >= 4) {
            ringFrame = 0;
         }
      }

      // A press sets the buffer to 1, and the next tick without a press drops it to 0.
      if(keysPressed[2]) {
         this.jumpHeldTimer = 1;
      } else if(--this.jumpHeldTimer < 0) {
         this.jumpHeldTimer = 0;
      }

      if(keysPressed[0]) {
         this.actionHeldTimer = 1;
         return;
      }

      if(--this.actionHeldTimer < 0) {
         this.actionHeldTimer = 0;
      }
   }

   /**
    * Reads rings.bin: one leading byte, then per stage a record count and five bytes per record,
    * and keeps only this stage's records.
    */
   private void loadRingPlacements() {
      DataInputStream stream = ResourceUtils.openResourceStream("rings.bin");

      try {
         stream.readByte();

         // Skips the records of every earlier stage.
         for(int stage = 0; stage < stageIndex; ++stage) {
            short skipCount = stream.readShort();

            for(int index = 0; index < skipCount * 5; ++index) {
               stream.readByte();
            }
         }

         short count = stream.readShort();
         this.ringPlacements = new int[count][3];

         for(int index = 0; index < count; ++index) {
            int high = stream.readByte() & 255;
            int middle = stream.readByte() & 255;
            int low = stream.readByte() & 255;
            short y = stream.readShort();
            // Three bytes give a 20-bit x, with the top nibble of the first byte as kind. For
            // bytes 0x12 0x34 0x56: x = 0x23456 = 144470, kind 1. y is a signed short.
            this.ringPlacements[index][0] = (high & 15) << 16 | middle << 8 | low;
            this.ringPlacements[index][1] = y;
            this.ringPlacements[index][2] = high >> 4 & 15;
         }
      } catch (Exception e) {
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Advances the tally by one step per call, largest chunks first: rings, then whole seconds of
    * time, then distance. When nothing is left it sets tallyDone. Each call also republishes the
    * totals to the host.
    */
   private void awardScore() {
      int baseUnits = stageBaseUnits[stageIndex];
      int unitPoints = stageUnitPoints[stageIndex];
      // The first call of an attempt clears the host's counters and fixes the targets.
      if(firstFrame) {
         this.host.correctCount = 0;
         this.host.errorCount = 0;
         this.host.stackCount = 0;
         this.host.multiplier = 10;
         this.host.score = 0;
         this.host.elapsedSeconds = 0;
         this.host.streakCount = 0;
         this.host.pendingScore = 0;
         countedMs = 0;
         timePoints = timePointsTarget = baseUnits * unitPoints;
         distancePointsTarget = 0;
         switch(stageIndex) {
         case 0:
         case 1: {
            // Every whole second beyond the first thousand ms is charged: 12500 ms costs 12 unit
            // points.
            int remaining = elapsedMs;

            while(remaining > 1000) {
               remaining -= 1000;
               timePointsTarget -= unitPoints;
            }
            break;
         }
         case 2:
         case 3:
         case 4:
            // The distance target is unit points per whole displayed distance unit.
            distancePointsTarget = (overdrive >> 9) * unitPoints;
            break;
         default:
            break;
         }

         ringPointsTarget = bonusRings * 10;
         firstFrame = false;
      }

      if(bonusRings > 100) {
         bonusRings -= 100;
         ringPoints += 1000;
      } else if(bonusRings > 10) {
         bonusRings -= 10;
         ringPoints += 100;
      } else if(bonusRings > 0) {
         --bonusRings;
         ringPoints += 10;
      } else if(elapsedMs > 100000) {
         countedMs += 100000;
         elapsedMs -= 100000;
         timePoints -= unitPoints * 100;
      } else if(elapsedMs > 10000) {
         countedMs += 10000;
         elapsedMs -= 10000;
         timePoints -= unitPoints * 10;
      } else if(elapsedMs > 1000) {
         countedMs += 1000;
         elapsedMs -= 1000;
         timePoints -= unitPoints;
      } else if(elapsedMs > 0) {
         countedMs += elapsedMs;
         elapsedMs = 0;
      } else if(overdrive >> 9 > 100) {
         overdrive -= 100 << 9;
         distancePoints += unitPoints * 100;
      } else if(overdrive >> 9 > 10) {
         overdrive -= 10 << 9;
         distancePoints += unitPoints * 10;
      } else if(overdrive >> 9 > 0) {
         overdrive -= 1 << 9;
         distancePoints += unitPoints;
      } else {
         tallyDone = true;
      }

      // Each step plays a tick sound and pauses 32 ms, which paces the count-up.
      if(!tallyDone) {
         this.playSound(2);
         ResourceUtils.sleep(32);
      }

      // A confirm key jumps every counter straight to its target.
      if(keysPressed[2] || keysPressed[3]) {
         timePoints = timePointsTarget;
         countedMs += elapsedMs;
         elapsedMs = 0;
         distancePoints = distancePointsTarget;
         overdrive = 0;
         ringPoints = ringPointsTarget;
         bonusRings = 0;
         tallyDone = true;
      }

      if(timePoints < 0) {
         timePoints = 0;
      }

      // Maps the totals onto the host's display fields: time points, distance points, ring count,
      // and seconds counted.
      totalScore = timePoints + distancePoints + ringPoints;
      this.host.correctCount = timePoints;
      this.host.errorCount = distancePoints;
      this.host.stackCount = ringPoints / 10;
      this.host.multiplier = 10;
      this.host.score = ringPoints;
      if(unitPoints > 0) {
         this.host.elapsedSeconds = countedMs / 1000;
      }

      if(unitPoints > 0) {
         this.host.streakCount = this.host.errorCount / unitPoints;
      }

      this.host.pendingScore = totalScore;
   }

   /**
    * Paints, back to front, the sky (stage 4 only), the ground band and lane lines, the goal area,
    * the parallax skyline, the track wall, the adboards and the clouds.
    */
   private void drawBackground(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
      if(stageIndex == 4) {
         graphics.setColor(2988541);
         graphics.fillRect(0, 0, 128, 160);
      }

      // The ground band's top moves down as the camera rises.
      int groundY = 160 - cameraY - groundOffset;
      graphics.setColor(11036760);
      graphics.fillRect(0, groundY, 128, groundOffset);
      graphics.setColor(16777215);
      graphics.drawLine(0, groundY + 5, 128, groundY + 5);
      graphics.drawLine(0, groundY + 12, 128, groundY + 12);
      // Once the goal area is past the left edge it fills the whole width.
      if(this.showGoalArea) {
         if(this.fillLandingArea) {
            graphics.setColor(8762916);
            if(goalX - cameraX < 0) {
               graphics.fillRect(0, groundY, 128, 160);
            } else {
               graphics.fillRect(goalX - cameraX - cameraShift, groundY, 128, 160);
            }
         } else if(stageIndex == 2) {
            graphics.setColor(15585622);
            if(goalX - cameraX < 0) {
               graphics.fillRect(0, groundY + 5 + 1, 128, 6);
            } else {
               graphics.fillRect(goalX - cameraX - cameraShift, groundY + 5 + 1, 384, 6);
            }
         }
      }

      // the city skyline scrolls at half the camera speed
      int scrolled = cameraX - lastCameraX;
      lastCameraX = cameraX;
      scrollRemainder -= scrolled;

      // Each 2 px of camera movement shifts the skyline 1 px, and scrollOffset stays within
      // (-cityPeriod, 0]. A 5 px move right leaves offset -3 with remainder 1 carried over.
      while(scrollRemainder >= 2) {
         scrollRemainder -= 2;
         if(++scrollOffset > 0) {
            scrollOffset -= cityPeriod;
         }
      }

      while(scrollRemainder < 0) {
         scrollRemainder += 2;
         if(--scrollOffset <= -cityPeriod) {
            scrollOffset += cityPeriod;
         }
      }

      graphics.setClip(0, 0, 128, 160);

      // Each block draws three base tiles, a tall tile above the middle one, and four overlay
      // tiles.
      for(int blockX = scrollOffset; blockX < 128 - cameraShift; blockX += cityPeriod) {
         int x = blockX + cameraShift;
         int baseY = trackTop - cameraY - 14;

         for(int index = 0; index < 3; ++index) {
            int tileX = x + cityPeriod / 3 * index;
            graphics.drawImage(cityImage1, tileX, baseY, 36);
            if(index == 1) {
               graphics.drawImage(cityImage2, tileX + 24, baseY - 124, 36);
            }
         }

         graphics.drawImage(cityImage3, x, baseY - 27, 20);
         graphics.drawImage(cityImage3, x - cityPeriod / 2, baseY - 56, 20);
         graphics.drawImage(cityImage3, x + cityPeriod / 2, baseY - 56, 20);
         graphics.drawImage(cityImage3, x, baseY - 84, 20);
      }

      graphics.setColor(8762916);
      graphics.fillRect(0, trackTop - cameraY - 14, 128, 14);
      // Starts the adboard row at or left of 0: with width 40 and cameraX 100, -100 % 40 = -20, so
      // tiles go at -20, 20, 60, 100.
      int adX = -cameraX % adboardWidth;
      graphics.setClip(0, 0, 128, 160);
      if(adX > 0) {
         adX -= adboardWidth;
      }

      for(int x = adX; x < 128; x += adboardWidth) {
         graphics.drawImage(adboardImage, x, trackTop - cameraY, 36);
      }

      // Clouds drift left independently of the camera; frames shorter than 41 ms add nothing.
      cloudScroll += 50 * frameDelta >> 11;
      graphics.setClip(0, 0, 128, 160);
      int cloudBaseY = trackTop - cameraY - 14 - cityHeight;

      for(int x = 0 - cloudScroll; x < 128; x += cloudImage.getWidth() + 350) {
         for(int index = 0; index < cloudOffsets.length; ++index) {
            graphics.drawImage(cloudImage, x + cloudOffsets[index][0], cloudBaseY - cloudOffsets[index][1], 36);
         }
      }
   }

   /**
    * Stage 1 uses spotPositions; stages 2 and 4 have six markers every 4000 units from 4000 to
    * 24000.
    */
   private static int getSpotX(int index) {
      switch(stageIndex) {
      case 0:
      case 1:
         if(index < spotPositions.length) {
            return spotPositions[index];
         }
         return -1;
      case 2:
      case 4:
         if(index < 6) {
            return index * 4000 + 4000;
         }
         return -1;
      default:
         return -1;
      }
   }

   /**
    * Shows the last marker in the row of its rating and the next one in the pending row 3.
    */
   private void drawRunSpots(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
      int spotX;
      if(spotIndex > 0 && (spotX = getSpotX(spotIndex - 1)) != -1) {
         drawTiledImage(graphics, (spotX << 3 >> 8) - runSpotsImage.getWidth() / 2 - cameraX, laneY - cameraY - runSpotsHeight / 2, 1, 4, 0, hurdleState[0][0], runSpotsImage);
      }

      if((spotX = getSpotX(spotIndex)) != -1) {
         drawTiledImage(graphics, (spotX << 3 >> 8) - runSpotsImage.getWidth() / 2 - cameraX, laneY - cameraY - runSpotsHeight / 2, 1, 4, 0, 3, runSpotsImage);
      }
   }

   /**
    * The fallen image is drawn starting at the standing image's right edge and bottom-aligned with
    * it.
    */
   private static void drawHurdle(Graphics graphics, int x, int y, boolean knocked) {
      if(knocked) {
         graphics.drawImage(hurdleFallImage, x + spriteOffsets[0] + hurdleStandImage.getWidth(), y + spriteOffsets[1] + hurdleHeight - hurdleFallImage.getHeight(), 20);
      } else {
         graphics.drawImage(hurdleStandImage, x + spriteOffsets[0], y + spriteOffsets[1], 20);
      }
   }

   /**
    * Fills the bar up to fillWidth, then outlines its full width in black.
    */
   private static void drawEnergyBar(Graphics graphics, int fillWidth, int frameX, int frameY) {
      graphics.setClip(energyBarX, energyBarY, fillWidth, energyBarHeight);
      graphics.setColor(255);
      graphics.fillRect(energyBarX, energyBarY - 0 * energyBarHeight, fillWidth, energyBarHeight);
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(0);
      graphics.drawRect(energyBarX, energyBarY, energyBarWidth, energyBarHeight);
   }

   /**
    * The fill is proportional: energy 1000 of 6000 on a 97 px bar fills 16 px. Exceptions while
    * drawing are ignored.
    */
   private void drawEnergyGauge(Graphics graphics) {
      try {
         if(energy == 0) {
            drawEnergyBar(graphics, 0, 0, 0);
            return;
         }

         drawEnergyBar(graphics, energyBarWidth * energy / maxEnergy, 0, 0);
      } catch (Exception e) {
      }
   }

   /**
    * Shares warningTimer with render, so both warnings blink in step.
    */
   private static void drawWarningPrompt(Graphics graphics) {
      if((warningTimer -= frameDelta) <= 0) {
         warningTimer = 500;
      }

      if(warningTimer <= 100) {
         return;
      }

      graphics.setClip(0, 0, 128, 160);
      graphics.drawImage(warningImage, 64, 80, 33);
   }

   /**
    * Stages 0 and 1 show elapsed time as minutes:seconds, so 65000 ms reads 1:05. Later stages
    * show the distance. The ring count is right-aligned with its icon just left of the text.
    */
   private void drawHud(Graphics graphics) {
      switch(stageIndex) {
      case 0:
      case 1: {
         int totalSeconds = elapsedMs / 1000;
         int seconds = totalSeconds % 60;
         int minutes = totalSeconds / 60;
         this.drawLabel(graphics, 1, (new StringBuffer()).append(GameCanvas.strings[51]).append(": ").append(minutes).append(seconds < 10 ? ":0" : ":").append(seconds).toString(), 2, 1, 0);
         break;
      }
      case 2:
      case 3:
      case 4:
         this.drawLabel(graphics, 1, (new StringBuffer()).append(GameCanvas.strings[52]).append(overdrive >> 9).toString(), 2, 1, 0);
         break;
      default:
         break;
      }

      this.drawLabel(graphics, 1, (new StringBuffer()).append("").append(bonusRings).toString(), 126, 1, 2);
      graphics.setClip(0, 0, 128, 160);
      String ringText = (new StringBuffer()).append("").append(bonusRings).toString();
      graphics.drawImage(ringCounterImage, 124 - this.host.font.measure(ringText), this.getLabelHeight(1) / 2, 10);
   }

   /**
    * Tests one point, or the javelin's box in stage 4, against rings from renderStartIndex onward
    * and collects any that touch.
    */
   private void collectRingsInRange(int x, int y, int[][] rings) {
      if(stageIndex == 0) {
         int length = ((Object[]) null).length;
         int wrap = 0;
         x %= (wrap << 8) / 8;
      }

      int width = 2 * javelinHalfWidth;
      int height = 2 * javelinHalfHeight;

      for(int index = renderStartIndex; index < rings.length; ++index) {
         try {
            // Rings are in ascending x, so the scan stops at the first ring past the right edge.
            if(stageIndex != 0 && rings[index][0] << 3 >> 8 > cameraX + 128) {
               return;
            }

            // A still-present ring more than 64 px behind the camera becomes the new start of
            // later scans.
            if(stageIndex != 0 && rings[index][0] << 3 >> 8 < cameraX - 64 && rings[index][2] != 0 && renderStartIndex != index) {
               renderStartIndex = index;
            } else if(stageIndex == 4) {
               // the javelin is tested as a diagonal box split into smaller boxes
               if(rings[index][2] != 0) {
                  // Level javelin: the ring must lie within its height span and the box must reach
                  // the ring's x.
                  if(throwAngle == 4) {
                     if(y <= rings[index][1] && y + 2 * javelinHalfHeight >= rings[index][1] + 2 * ringHalfHeight && x + width >= rings[index][0]) {
                        this.collectRing(index, rings);
                     }
                  } else if(overlapsRing(x, y, width, height, index, rings)) {
                     // Nose up: the box is checked along its rising diagonal, in the top-right and
                     // bottom-left quarters and then in smaller squares inside them.
                     if(throwAngle < 4) {
                        if(overlapsRing(x + (width >> 1), y, width >> 1, height >> 1, index, rings)) {
                           if(overlapsRing(x + (width >> 1) + (width >> 2), y, width >> 2, height >> 2, index, rings)) {
                              this.collectRing(index, rings);
                           } else if(overlapsRing(x + (width >> 1), y + (height >> 2), width >> 2, height >> 2, index, rings)) {
                              this.collectRing(index, rings);
                           }
                        }

                        if(overlapsRing(x, y + (height >> 1), width >> 1, height >> 1, index, rings)) {
                           if(overlapsRing(x + (width >> 2), y + (height >> 1), width >> 2, height >> 2, index, rings)) {
                              this.collectRing(index, rings);
                           } else if(overlapsRing(x, y + (height >> 1) + (height >> 2), width >> 2, height >> 2, index, rings)) {
                              this.collectRing(index, rings);
                           }
                        }
                     } else if(throwAngle > 4) {
                        if(overlapsRing(x, y, width >> 1, height >> 1, index, rings)) {
                           if(overlapsRing(x, y, width >> 2, height >> 2, index, rings)) {
                              this.collectRing(index, rings);
                           } else if(overlapsRing(x + (width >> 2), y + (height >> 2), width >> 2, height >> 2, index, rings)) {
                              this.collectRing(index, rings);
                           }
                        }

                        if(overlapsRing(x + (width >> 1), y + (height >> 1), width >> 1, height >> 1, index, rings)) {
                           if(overlapsRing(x + (width >> 1), y + (height >> 1), width >> 2, height >> 2, index, rings)) {
                              this.collectRing(index, rings);
                           } else if(overlapsRing(x + (width >> 1) + (width >> 2), y + (height >> 1) + (height >> 2), width >> 2, height >> 2, index, rings)) {
                              this.collectRing(index, rings);
                           }
                        }
                     }
                  }
               }
            } else {
               // Other stages use a circle test against ringRadiusSq.
               long dx;
               long dy;
               if((dx = rings[index][0] - x) * dx + (dy = rings[index][1] - y) * dy <= ringRadiusSq) {
                  this.collectRing(index, rings);
               }
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Applies the ring's kind (1 adds a ring, 4 ten rings, 8 energy, 1500 in stage 3 and 500
    * elsewhere), then sets it to 0 so it is neither drawn nor collected again.
    */
   private void collectRing(int index, int[][] rings) {
      int kind;
      if((kind = rings[index][2]) == 4) {
         bonusRings += 10;
         this.playSound(1);
      } else if(kind == 8) {
         if(stageIndex == 3) {
            energy += 1500;
         } else {
            energy += 500;
         }

         this.playSound(1);
      } else if(kind == 1) {
         ++bonusRings;
         this.playSound(1);
      }

      rings[index][2] = 0;
   }

   /**
    * Horizontal overlap uses the ring's half width. Vertically it accepts the box's top inside the
    * ring span, the box covering the span, or the box's bottom inside it.
    */
   private static boolean overlapsRing(int x, int y, int width, int height, int index, int[][] rings) {
      boolean overlaps = false;
      if(x + width > rings[index][0] && x < rings[index][0] + ringHalfWidth) {
         if(y >= rings[index][1] && y < rings[index][1] + 2 * ringHalfHeight) {
            overlaps = true;
         } else if(y <= rings[index][1] && y + height >= rings[index][1] + 2 * ringHalfHeight) {
            overlaps = true;
         } else if(y + height > rings[index][1] && y + height <= rings[index][1] + 2 * ringHalfHeight) {
            overlaps = true;
         }
      }

      return overlaps;
   }

   /**
    * While the countdown runs, each threshold it crosses beeps once and the matching banner shows.
    * Before that, the start prompt blinks while the looping timer is positive.
    */
   private void drawStatus(Graphics graphics) {
      if(countdownRunning) {
         switch(countdownStep) {
         case 1:
            if(countdownTimer <= 0) {
               countdownStep = 0;
               this.playSound(6);
            }
            break;
         case 2:
            if(countdownTimer <= 1000) {
               countdownStep = 1;
               this.playSound(6);
            }
            break;
         case 3:
            if(countdownTimer <= 2000) {
               countdownStep = 2;
               this.playSound(6);
            }
            break;
         case 4:
            if(countdownTimer <= 3000) {
               countdownStep = 3;
               this.playSound(6);
            }
            break;
         default:
            break;
         }

         int textIndex = -1;
         if(countdownTimer <= 0) {
            textIndex = 84;
         } else if(countdownTimer <= 1000 && countdownTimer > 0) {
            textIndex = 83;
         } else if(countdownTimer <= 2000 && countdownTimer > 0) {
            textIndex = 82;
         } else if(countdownTimer <= 3000 && countdownTimer > 0) {
            textIndex = 81;
         }

         if(textIndex >= 0) {
            this.drawBanner(graphics, GameCanvas.strings[textIndex], 64, 80);
         }
         return;
      }

      if(countdownTimer > 0) {
         this.drawLabel(graphics, 1, GameCanvas.strings[53], 64, 80, 5);
      }
   }

   /**
    * Advances the run frame once frameTimerMs runs out, every 100 ms in row 0 and every 80 ms in
    * row 1, wrapping after four frames.
    */
   private static void advanceRunFrame() {
      if((frameTimerMs -= frameDelta) <= 0L) {
         switch(runSpeedMode) {
         case 0:
            ++animFrame;
            frameTimerMs += 100L;
            break;
         case 1:
            ++animFrame;
            frameTimerMs += 80L;
            if(characterIndex == 1 && animFrame >= 6) {
               animFrame = 0;
            }
            break;
         default:
            break;
         }

         if(animFrame >= 4) {
            animFrame = 0;
         }
      }
   }

   /**
    * Clips to the top three quarters of the second frame, set just below the track top.
    */
   private static void drawJavelin(Graphics graphics) {
      int x = bounceX << 3 >> 8;
      Image frames = javelinTiltedImage;
      int frameHeight = frames.getHeight() / 4;
      graphics.setClip(x - cameraX, trackTop - (frameHeight >> 2) - cameraY, frames.getWidth(), 3 * (frameHeight >> 2));
      graphics.drawImage(frames, x - cameraX, trackTop - (frameHeight >> 2) - cameraY - frameHeight, 20);
   }

   /**
    * Only kind-1 entries are drawn; collected ones have kind 0.
    */
   private void drawRings(Graphics graphics) {
      int screenX;
      for(int index = Math.max(0, renderStartIndex - 2); index < this.ringPlacements.length && (screenX = (this.ringPlacements[index][0] << 3 >> 8) - cameraX) <= 128; ++index) {
         int screenY = trackTop + (this.ringPlacements[index][1] << 3 >> 8) - cameraY;
         if(screenX >= -64 && screenY >= -80 && screenY <= 160) {
            switch(this.ringPlacements[index][2]) {
            case 1:
               drawTiledImage(graphics, screenX, screenY, 6, 1, ringFrame, 0, ringImage);
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * The run frame's bottom rests on the lane, lifted by the jump height.
    */
   private static void drawPlayer(Graphics graphics) {
      drawTiledImage(graphics, (playerX << 3 >> 8) - cameraX, 0 + laneY - runFrameHeight - cameraY + (playerY << 3 >> 8), 4, 2, animFrame, runSpeedMode, runImage);
   }

   private static void drawLandingSprite(Graphics graphics) {
      int x = playerX << 3 >> 8;
      graphics.drawImage(landingImage, x - cameraX, 0 + laneY - landingImage.getHeight() * 6 / 7 - cameraY + (playerY << 3 >> 8), 20);
   }

   private static void drawStationarySprite(Graphics graphics) {
      int x = playerX << 3 >> 8;
      graphics.drawImage(stationaryImage, x - cameraX, 0 + laneY - stationaryImage.getHeight() - cameraY + (playerY << 3 >> 8), 20);
   }

   /**
    * Draws one cell of a sheet by shifting the whole image and clipping to the cell. A 128x64
    * sheet of 4x2 gives 32x32 cells, and cell (2, 1) draws at x-64, y-32. The clip stays narrowed.
    */
   private static void drawTiledImage(Graphics graphics, int x, int y, int columns, int rows, int column, int row, Image image) {
      int frameWidth = image.getWidth() / columns;
      int frameHeight = image.getHeight() / rows;
      graphics.setClip(x, y, frameWidth, frameHeight);
      graphics.drawImage(image, x - column * frameWidth, y - row * frameHeight, 20);
   }

   private void drawLabel(Graphics graphics, int fontIndex, String text, int x, int y, int anchor) {
      this.host.font.drawAligned(graphics, text, x, y, anchor);
   }

   private int getLabelHeight(int fontIndex) {
      return this.host.font.lineHeight;
   }

   /**
    * Returns min when value is at or below it and max when at or above it.
    */
   private static int clamp(int min, int value, int max) {
      if(min >= value) {
         return min;
      }

      if(max <= value) {
         return max;
      }

      return value;
   }

   private void drawPrompt(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
      this.drawBanner(graphics, GameCanvas.strings[85], 64, 80);
      // The hint line shows during alternate 512 ms halves.
      if((System.currentTimeMillis() >> 9 & 1L) == 0L) {
         this.drawLabel(graphics, 1, GameCanvas.strings[54], 64, 80 + (this.getLabelHeight(1) >> 1), 1);
      }
   }

   /**
    * Draws a coloured band 1.5 label heights tall, centred at 80 - labelHeight, with the text in
    * it.
    */
   private void drawBanner(Graphics graphics, String text, int x, int y) {
      graphics.setClip(0, 0, 128, 160);
      int labelHeight = this.getLabelHeight(1);
      int centerY = 80 - labelHeight;
      graphics.setColor(8331296);
      graphics.fillRect(0, centerY - labelHeight * 3 / 4, 128, labelHeight * 3 / 2);
      this.drawLabel(graphics, 1, text, 64, centerY, 5);
   }

   /**
    * Alternates every 512 ms between the distance number on the popup and the prompt line.
    */
   private void drawPopupScore(Graphics graphics, int x, int y) {
      int blinkOn = (System.currentTimeMillis() >> 9 & 1L) == 0L ? 1 : 0;
      graphics.setClip(0, 0, 128, 160);
      if(popupImage != null) {
         int popupX = x - cameraX;
         int popupY = y - cameraY + trackTop - popupImage.getHeight();
         graphics.drawImage(popupImage, popupX, popupY, 20);
         if(blinkOn != 0) {
            this.drawLabel(graphics, 1, (new StringBuffer()).append("").append(overdrive >> 9).toString(), popupX + popupImage.getWidth() / 2, popupY + popupImage.getHeight() / 4 + Math.min(2, 1), 5);
         }
      }

      if(blinkOn == 0) {
         this.drawLabel(graphics, 1, GameCanvas.strings[54], 64, 80 + (this.getLabelHeight(1) >> 1), 5);
      }
   }

   /**
    * Clears the record event before leaving for host state 21.
    */
   private void finishStage() {
      if(GameCanvas.hasSlot(this.host.eventQueue, 16)) {
         GameCanvas.removeSlot(this.host.eventQueue, 16);
      }

      this.host.changeState(21, 0);
   }

   /**
    * While the tally runs and nothing is recorded, slot 17 is posted; once recorded, slot 16
    * replaces it. Both enable the right soft key. Other end phases only mark the round as ending.
    */
   final void updateResultState() {
      if(finishState == 1 && !recordPending) {
         if(!GameCanvas.hasSlot(this.host.eventQueue, 17)) {
            GameCanvas.putSlot(this.host.eventQueue, 17, 0);
         }

         this.host.setRightAction(0);
         roundEnding = true;
      } else if(recordPending) {
         if(GameCanvas.hasSlot(this.host.eventQueue, 17)) {
            GameCanvas.removeSlot(this.host.eventQueue, 17);
         }

         if(!GameCanvas.hasSlot(this.host.eventQueue, 16)) {
            GameCanvas.putSlot(this.host.eventQueue, 16, 0);
         }

         this.host.setRightAction(0);
         roundEnding = true;
      } else if(stageIndex == 4 && (phase == 5 || phase == 4 || phase == 6) || stageIndex == 1 && (phase == 5 || phase == 4 || phase == 6) || stageIndex == 2 && (phase == 6 || phase == 5 || phase == 7)) {
         roundEnding = true;
      } else {
         roundEnding = false;
      }

      // The left soft key is withdrawn whenever the round is ending, and restored otherwise.
      if(roundEnding) {
         this.host.setLeftAction(-1);
         return;
      }

      this.host.setLeftAction(2);
   }

   /**
    * Builds "<character>_<asset>", for example the run sheet name of the chosen character.
    */
   private static String characterAssetName(String name) {
      return (new StringBuffer()).append(characterNames[characterIndex]).append("_").append(name).toString();
   }

   /**
    * Loads only when nothing is held, so images persist until a release method clears them.
    */
   private static Image loadImage(String name, Image image) {
      if(image == null) {
         image = ResourceUtils.loadImage(name);
      }

      return image;
   }

   private void playSound(int sound) {
      this.host.playSound(sound);
   }

   /**
    * Folds any angle into 0..90 for the table: sin(-30) = -63, sin(200) = -43, and sin(142) reads
    * entry 38.
    */
   private static int sin(int degrees) {
      boolean negative = false;
      if(degrees < 0) {
         degrees = -degrees;
         negative = true;
      }

      if(degrees >= 360) {
         degrees %= 360;
      }

      if(degrees >= 180) {
         negative = !negative;
         degrees -= 180;
      }

      if(degrees > 90) {
         degrees = 180 - degrees;
      }

      return negative ? -sinTable[degrees] : sinTable[degrees];
   }

   /**
    * Scales a value by the per-stage, per-character percentage byte at stage*4 + character; a byte
    * of 90 turns 6000 into 5400.
    */
   private int scaleSkill(int value) {
      if(this.skillTable == null) {
         this.skillTable = ResourceUtils.readResourceBytes("skills.bin");
      }

      return (this.skillTable[(stageIndex << 2) + characterIndex] & 255) * value / 100;
   }

   /**
    * Reads janim.bin once: per character eight signed bytes of run-frame offsets, then the
    * standing x and y. Read errors are ignored.
    */
   private void loadJavelinAnim() {
      if(animTable != null) {
         return;
      }

      DataInputStream stream = ResourceUtils.openResourceStream("janim.bin");
      animTable = new int[4][];

      try {
         for(int character = 0; character < 4; ++character) {
            animTable[character] = new int[8];

            for(int index = 0; index < animTable[character].length; ++index) {
               animTable[character][index] = stream.readByte();
            }

            this.janimX[character] = stream.readByte();
            this.janimY[character] = stream.readByte();
         }
      } catch (Exception e) {
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
            }
         }
      }
   }
}
