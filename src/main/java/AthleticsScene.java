/*
 * Runs four athletics events as one scene: hurdles, long jump, discus and javelin. update() moves
 * a per-mode phase state machine forward each frame, reading frameTime and the key arrays, and
 * paint() draws that same state. Positions are kept in world units and turned into pixels on the
 * 176×204 screen with x*11>>8. The camera, speed, energy and ring state are static fields shared
 * by both sides. initScene() must run before the first update or paint of an event, and
 * resetState() runs again between attempts; the score is counted into fields of the host object
 * and endScene() hands control back.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so only one set of event values exists at a time, and a new instance
 * sees whatever the last one left until initScene() resets it.
 */
public final class AthleticsScene {

    /**
     * Game object that supplies the active item list, font, panel image, scores, sound, vibration,
     * soft-key icons and state changes.
     */
    private MainCanvas host;

    /**
     * Event selector: 1 hurdles, 2 long jump, 3 discus, 4 javelin; it also indexes baseScoreTable,
     * pointMultipliers, the skill bytes and the ring tables, while mode 0 has branches in helpers
     * but no case in paint or update.
     */
    public static int mode;

    /**
     * Step within the current event's state machine; the same number means different steps in each
     * mode, as listed at each mode's switch.
     */
    private static int phase;

    public static int tier;

    /**
     * Index of the current attempt, 0 to 2, used to fill attemptScores; the field events end after
     * the third, the hurdles after the second false start.
     */
    private static int attempt;

    /**
     * Milliseconds since the previous frame; it is never assigned in this class, and update caps
     * its own step at 200.
     */
    public static int frameTime;

    /**
     * Per-key flags indexed 0 to 3, filled outside this class: key 2 is the main action (start,
     * run spots, glide, confirm), key 0 jumps, bounces and boosts, key 1 dives the javelin and key
     * 3 is a second confirm key.
     */
    protected final static boolean[] keysHeld = new boolean[4];
    protected final static boolean[] keysPressed = new boolean[4];
    protected final static boolean[] keysReleased = new boolean[4];

    private static String[] athleteNames = {"Sonic", "Tails", "Knuckles", "Amy"};

    /**
     * Set by updateResultPanels; true once the attempt is over (finish, landing, foul, tally and
     * result phases). MainCanvas then keeps updating the scene while it is hidden or stalled, and
     * the right soft key confirms instead of pausing; updateResultPanels also calls
     * host.setLeftSoftKeyIcon(-1) instead of setRightSoftKeyIcon(2).
     */
    public static boolean attemptOver;

    /**
     * Per-mode score rates and base scores, never written in this class; updateScore multiplies
     * them for the base score and uses the multiplier for each second and distance unit.
     */
    static int[] pointMultipliers = new int[5];

    static int[] baseScoreTable = new int[5];

    /**
     * Copies of last frame's pressed flags, so a single press is still seen by the spot checks on
     * the following frame.
     */
    private boolean prevActionHeld;

    private boolean prevButton0Held;

    /**
     * Javelin hand offsets per character, 16 bytes each as (x, y) pairs for the eight run frames;
     * read from janim.bin only while null.
     */
    private static int[][] javelinHandOffsets;

    /**
     * totalScore is base + distance + ring bonus; the max fields hold the final values that a key
     * press jumps to, and timeCounted is the race time already counted, in milliseconds.
     */
    private static int totalScore;
    private static int bonusScore;
    private static int baseScore;
    private static int timeCounted;
    private static int distanceScore;
    private static int maxBaseScore;
    private static int maxRingScore;
    private static int maxDistanceScore;
    /**
     * Best total over the attempts of the current event.
     */
    private static int bestScore;

    /**
     * Display strings per attempt: "-----" before it runs, the score after confirmation, "XXXXX"
     * after a foul.
     */
    protected static String[] attemptScores = new String[3];

    /**
     * Camera position in screen pixels; cameraY is 0 at ground level and negative when the view is
     * raised to follow something in the air.
     */
    private static int cameraX = 0;

    private static int cameraY = 0;

    /**
     * Added to the followed object's screen x to get cameraX; resetState sets it to minus half the
     * actor width.
     */
    private static int cameraOffset;

    /**
     * Runner position in world units; screen x is runnerX*11>>8, and runnerY is 0 on the lane and
     * negative above it.
     */
    private static int runnerX = 0;

    private static int runnerY = 0;

    private static int distanceTravelled = 0;

    // vertical position of the running lane
    private static int laneY;

    /**
     * Size in pixels of one athlete frame; fixed at 44×48 for discus.
     */
    private static int actorWidth = 0;

    private static int actorHeight = 0;

    /**
     * Half the actor size in world units, from ((pixels/2)<<8)/11, the inverse of the *11>>8
     * screen conversion.
     */
    private static int halfWidthScaled;

    private static int halfHeightScaled;

    /**
     * Rings held; updateScore counts it down to zero while turning it into bonus points.
     */
    private static int ringCount = 0;

    /**
     * Ring animation frame, 0 to 3, moved on every ringFramePeriod milliseconds at the end of update.
     */
    private static int ringFrame = 0;

    /**
     * Half the ring image size in world units, used to line up ring positions with ring centres.
     */
    private static int centerOffsetX;

    private static int centerOffsetY;

    /**
     * Squared pickup distance in world units, compared against dx²+dy² in collectRings.
     */
    private static long hitRadiusSq;

    private static Image ringImage;

    private static Image ringsIcon;

    private static Image eggmanImage;

    /**
     * Half of one frame of the five-frame obstacle sheet, in world units.
     */
    private static int eggmanHalfWidth;

    /**
     * Shared state for updatePhysics; whichever object is flying copies its position in and out
     * around each step.
     */
    private static int posX;
    private static int posY;
    private static int velX;
    private static int velY;
    private static int accelX;
    private static int accelY;

    /**
     * Degrees between the javelin's flight direction and the angle its current frame points at.
     */
    private static int angleError;

    /**
     * Current flight angle of the javelin in degrees, recomputed every steered-flight frame, not
     * only at release.
     */
    private static int launchAngle;

    /**
     * Drag accelerations derived from velocity and angleError in javelin flight.
     */
    private static long dragX;
    private static long dragY;

    private static long liftAccel;

    private static Image runSpotsImage;

    /**
     * Height of one frame of the four-row run-spot sheet (a quarter of the image).
     */
    private static int runSpotFrameHeight;

    /**
     * One column of the two-column action-spot sheet, in world units; added to the board position
     * to give targetDistance.
     */
    private static int actionSpotWorldWidth;

    private static Image actionSpotsImage;

    /**
     * One frame width and one row height of the action-spot sheet, in pixels.
     */
    private static int actionSpotFrameWidth;

    private static int actionSpotFrameHeight;

    /**
     * Index of the next run spot for getSpotX; it grows as spots are graded or missed.
     */
    private static int spotsPassed;

    /**
     * Only [0][0] is used: the grade row of the last resolved run spot, 0 miss, 1 good, 2 perfect,
     * 3 untouched.
     */
    private static int[][] spotStates;

    /**
     * Grade row of the take-off board or bounce marker, with the same 0 to 3 meanings as
     * spotStates.
     */
    private static int spotType;

    /**
     * While true updateSpeed skips drag, so speed is held as a hurdle approaches.
     */
    private static boolean skipDeceleration = false;

    /**
     * Whether the bounce press has been used in the current long-jump landing window.
     */
    private static boolean jumpUsed;

    /**
     * Take-offs made in a long jump or javelin run; the long jump allows three bounces after the
     * take-off.
     */
    private static int jumpCount;

    /**
     * Distance past the line, kept 512 times finer than the displayed value; drawHud, drawPopup
     * and updateScore use fineDistance>>9.
     */
    private static int fineDistance;

    /**
     * World x of the line that distances are measured from.
     */
    private static int targetDistance;

    /**
     * Screen x from which drawBackground swaps the track tile for the sand or grass image.
     */
    private static int trackEndX;

    private static Image powerBarImage;

    /**
     * Boost energy, clamped to [0, maxEnergy] at each update; energyRate is the gain for a perfect
     * spot.
     */
    private static int energy;
    private static int maxEnergy;
    private static int energyRate;

    /**
     * lapNumber counts discus laps of the power meter from 1; meterPerSpinFrame is the meter
     * value per spin frame.
     */
    private static int lapNumber;
    private static int meterPerSpinFrame;

    /**
     * Position of the thrown discus object in world units, relative to the launch point.
     */
    private static int saucerX;
    private static int saucerY;

    /**
     * Number of obstacles activated so far; the obstacle loops walk backwards from it.
     */
    private static int eggmanCount;

    /**
     * Per obstacle [state, vertical drift]; the states are listed at updateEggmen.
     */
    private static int[][] eggmanStates;

    /**
     * Flat list of (x, y) pairs in world units for the current event's obstacles.
     */
    private static int[] eggmanPositions;

    /**
     * Obstacle (x, y) pairs for discus; they must be sorted by x for updateEggmen.
     */
    private static int[] discusObstacles = {8000, -2300, 15000, -2000, 24000, -2000, 30000, -2000, 40000, -3500, 42000, -3000,
            50000, -1000};

    /**
     * Obstacle (x, y) pairs for javelin, also sorted by x.
     */
    private static int[] javelinObstacles = {44000, -5500, 46000, -5500, 48000, -5500, 50000, -5500, 52000, -5500, 75000, -2000,
            94000, -1000, 104000, -3000, 106000, -2000, 108000, -1000};

    /**
     * Javelin position in world units once released.
     */
    private static int dartX;
    private static int dartY;

    /**
     * Horizontal offset that centres the shadow under whatever is drawn; recomputed before each
     * use.
     */
    private static int shadowX;

    private static int shadowHalfHeight;

    private static Image shadowImage;

    private static byte[][] cachedData = null;

    /**
     * World x of each hurdle, sorted; each take-off board lies 2150 units before its hurdle and
     * the finish is at 304000.
     */
    private static int[] hurdlePositions = {26150, 54150, 86150, 87150, 114150, 138150, 174150, 175150, 202150, 234150, 235150, 262150, 286150};

    /**
     * Run-spot positions for the hurdles, returned in order by getSpotX.
     */
    private static int[] runSpotPositions = {4000, 8000, 12000, 16000,
    36000, 40000, 44000,
    64000, 68000, 72000, 76000,
    96000, 100000, 104000,
    124000, 128000,
    148000, 152000, 156000, 160000, 164000,
    184000, 188000, 192000,
    212000, 216000, 220000, 224000,
    244000, 248000, 252000,
    272000, 276000,
    296000, 300000};

    /**
     * Per hurdle part (x, y) offsets in pixels for the top, two legs and two feet.
     */
    private static int[] hurdleOffsets = {0, 0, 1, 6, 14, 12, -12, 39, 1, 45};

    /**
     * Full height of a standing hurdle in pixels: top plus right leg plus right foot.
     */
    private static int hurdleHeight;

    /**
     * First hurdle index the paint loop starts from.
     */
    private static int firstVisibleHurdle;

    /**
     * Index of the current hurdle, moved on once the runner is well past it and clamped to the
     * last one.
     */
    private static int spotIndex;

    /**
     * Half the hurdle top width in world units; a runner is inside the hurdle for two half widths
     * past its x.
     */
    private static int hurdleHalfWidth;

    /**
     * 1 once a hurdle has been knocked over; cleared by resetState.
     */
    private static int[] hurdleHit = new int[hurdlePositions.length];

    /**
     * hitFlash stays true for hitTimer milliseconds after a hurdle is hit and blocks ring pickup.
     */
    private static int hitTimer = 0;

    private static boolean hitFlash = false;

    private static Image javelinSmallImage;

    private static Image javelinImage1;

    private static Image javelinImage2;

    /**
     * Javelin frame sizes: quarter height of J2 in pixels, and half the J1 width and half a
     * quarter height in world units.
     */
    private static int javelinQuarterHeight;

    private static int javelinHalfWidth;

    private static int javelinHalfHeight;

    /**
     * Pointing angle in degrees for each of the nine javelin frames; negative angles point up
     * because screen y grows downward.
     */
    private static byte launchAngles[] = {-30, -23, -15, -8, 0, 8, 15, 23, 30};

    /**
     * Which of the nine launchAngles the javelin is drawn at; follows the flight angle each frame.
     */
    private static int javelinAngleIndex;

    private static int javelinPowerStep;

    /**
     * Which boost key started the current javelin boost, so that releasing that key ends it.
     */
    private static boolean boostLeft2Active;
    private static boolean boostRight2Active;

    private static boolean boostActive;

    /**
     * True while a thrown object is inside a band just above the ground where boosting is blocked
     * and gravity is doubled.
     */
    private static boolean lowAltitude;

    /**
     * meterBlink makes paint blink the energy meter, using glowTimer as the clock.
     */
    private static boolean meterBlink;

    private static int glowTimer;

    private static Image groundTrackImage;

    private static Image groundSandImage;

    /**
     * Track tile width and height in pixels; groundBaseY is the screen y of the track top at
     * cameraY 0.
     */
    private static int trackTileWidth;

    private static int trackHeight;

    private static int groundBaseY;

    /**
     * Displayed race time, kept as the raw elapsed milliseconds × 79/100.
     */
    private static int raceTime;

    private static int rawRaceTime;

    /**
     * Makes the first updateScore call of an attempt set up the maximum values.
     */
    private static boolean firstFrame;

    private static boolean scrollingBack = false;

    private static boolean flagTwo = false;

    /**
     * Chooses between the two parallax step and direction sets in drawBackground.
     */
    private static boolean scrollForward = true;

    /**
     * False until the first press of a long jump or javelin attempt; until then only the start
     * prompt runs.
     */
    private static boolean started = false;

    /**
     * Hurdle parallax: the direction set switches each time runnerX crosses another multiple of
     * scrollPeriod.
     */
    private static int scrollCount;

    private static int scrollPeriod;

    /**
     * Index the ring scans start from; collectRings moves it forward past rings left behind.
     */
    private static int firstRing;

    private static Image playerSprite;

    private static Image stationarySprite2;

    private static Image landingSprite;

    private static Image fallSprite;

    /**
     * Athlete index 0 to 3; selects the sprite name prefix, the skill byte and the javelin
     * offsets.
     */
    protected static int character = 0;

    /**
     * Character whose sprites are currently cached; initScene clears them when it differs.
     */
    private static int lastCharacter = -1;

    private static Image spinSprite = null;
    private static Image discusPad = null;
    private static Image discusGrass = null;
    private static Image saucerImage = null;
    private static Image saucerLandingImage = null;
    private static Image saucerGlowImage = null;

    /**
     * Half a saucer frame (the image holds two) in world units, its frame index and the
     * milliseconds until the next frame.
     */
    private static int saucerHalfWidth;
    private static int saucerHalfHeight;
    private static int saucerFrame;
    private static int saucerFrameTimer;

    private static Image saucerSmallImage = null;

    /**
     * Milliseconds per ring animation frame; elapsedTicks builds up frameTime toward it.
     */
    private static int ringFramePeriod = 150;

    private static int elapsedTicks = 0;

    private static int spareTimer = 0;

    /**
     * resultShown is set when the tally is finished; resultConfirmed after the next press stores
     * the attempt string.
     */
    private static boolean resultShown;

    private static boolean resultConfirmed;

    private static int spareCount = 0;

    /**
     * Column of the run sheet; animMode is its row, 0 slow and 1 fast.
     */
    private static int animFrame = -1;

    private static int animMode = -1;

    /**
     * Milliseconds until the next animation frame; also used as the clock for the fall animation.
     */
    private static long animTimerLong = -1L;

    /**
     * Frame of the nine-frame fall sheet, advanced to 8 during a foul.
     */
    private static int fallFrame = -1;

    /**
     * -1 when idle; after a failed long-jump landing it counts 300 ms down to the fall.
     */
    private static int pauseTimer;

    private static Image warningImage;

    /**
     * Blink clock shared by drawWarning and the long-jump paint: counts down from 500 and shows
     * the image above 100.
     */
    private static int warningBlink;

    /**
     * Shows the warning image; set as a board or lap end comes close and cleared once it is dealt
     * with.
     */
    private static boolean hurdleAlert;

    /**
     * One third of the host panel width and its height; the power bar is laid out to the left of
     * that area.
     */
    private static int softKeyWidth;

    private static int softKeyHeight;

    /**
     * Countdown in milliseconds before a start; countdownActive tells the idle prompt loop from
     * the real count.
     */
    private static int countdown = 0;

    private static int countdownStage = 0;

    private static boolean countdownActive;

    /**
     * Milliseconds left of the bounce marker animation after a long-jump bounce.
     */
    private static int stumbleTimer = 0;

    /**
     * Rings for the current event: [x, y, type] in world units, type 0 meaning collected.
     */
    private int[][] ringData;

    /**
     * The three grass rows of the background with their sizes in pixels.
     */
    private static Image[] groundTiles = new Image[3];

    private static int[] groundTileHeights = new int[3];

    private static int[] groundTileWidths = new int[3];

    // wrap widths of the parallax layers
    private static int[] layerWrapWidths;

    private static Image stadiumPillar = null;

    private static Image stadiumBanner = null;

    private static Image stadiumBoard2 = null;

    /**
     * Height of one stand pillar, and the width of a stand segment of three pillars.
     */
    private static int pillarHeight;

    private static int standSegmentWidth;

    private static Image adboardImage = null;

    private static int adWidth;

    private static Image cloudImage = null;

    /**
     * Clouds drift left by this many pixels in addition to the parallax.
     */
    private static int cloudOffset = 0;

    /**
     * Per cloud (x offset, height above the stand tops) within one repeat of the cloud layer.
     */
    private static int[][] cloudOffsets = {{0, 50}, {50, 300}, {100, 180}, {150, 200}, {200, 120}, {90, 340}, {0, 450}, {150, 400}};

    /**
     * -1 until the player confirms the finish; 1 while the score is being counted.
     */
    private static int finishTrigger = -1;

    /**
     * Hurdle debris: entries 0 to 4 move the five hurdle parts, 5 to 14 the smoke puffs;
     * particleGravity holds each one's downward acceleration.
     */
    private static boolean[] particleAlive;

    private static Image[] hurdleParts;

    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVelX;
    private static int[] particleVelY;
    private static int[] particleGravity;

    /**
     * [0] top speed for field events before skill scaling, [1] the catch-up factor out of 256 in
     * computeLagSpeed, [2] top speed for the hurdles.
     */
    private static int[] paramTable = {8000, 70, 6000};

    /**
     * Run or spin speed in world units per second, kept between minSpeed (6/16 of the top) and
     * maxSpeed.
     */
    private static int speed;

    private static int minSpeed;

    private static int maxSpeed;

    /**
     * Discus power meter, rising with speed to maxPower once per lap; lastPowerGain is the value
     * locked by the press in that lap.
     */
    private static int powerMeter;

    private static int maxPower;

    private static int lastPowerGain;

    /**
     * Power bar layout in pixels; the bar image holds three rows of barHeight.
     */
    private static int barWidth;
    private static int barHeight;
    private static int barX;
    private static int barY;

    private static int barOffset;

    /**
     * True once a press has locked a value in the current discus lap.
     */
    private static boolean powerPending = false;

    /**
     * Read only by discus phase 1, where the meter runs while it is false; it is set true at each
     * launch.
     */
    private static boolean velocityReset = false;

    /**
     * Per layer: pixels of camera movement per pixel of layer movement, and the direction, for
     * forward and for the other set.
     */
    private static int[] parallaxStepsA = {2, 3, 4, 5, 6, 7};
    private static int[] parallaxStepsB = {2, 10, 6, 4, 3, 2};
    private static int[] parallaxDirA = {-1, -1, -1, -1, -1, -1};
    private static int[] parallaxDirB = {-1, 1, 1, 1, 1, 1};

    /**
     * Per layer leftover camera movement and the layer's current pixel offset, wrapped to the
     * layerWrapWidths width.
     */
    private static int[] scrollFraction = new int[5];
    private static int[] scrollCounter = new int[5];

    /**
     * Camera x at the previous paint, so drawBackground can move the layers by the difference.
     */
    private static int lastCameraX;

    /**
     * Colours of the six sky bands, top to bottom.
     */
    private static int[] skyColors = {1016299, 2199025, 2988541, 4300541, 5875454, 6402559};

    private static Image popupImage;

    private static Random random = new Random();

    // sine of 0..90 degrees, scaled to 127
    private static byte[] sinTable = {0, 2, 4, 6, 8, 11, 13, 15, 17, 19, 22, 24, 26, 28, 30, 32, 35, 37, 39, 41, 43, 45, 47,
            49, 51, 53, 55, 57, 59, 61, 63, 65, 67, 69, 71, 72, 74, 76, 78, 79, 81, 83, 84, 86, 88, 89, 91, 92, 94, 95,
            97, 98, 100, 101, 102, 104, 105, 106, 107, 108, 109, 111, 112, 113, 114, 115, 116, 116, 117, 118, 119, 120,
            120, 121, 122, 122, 123, 123, 124, 124, 125, 125, 125, 126, 126, 126, 126, 126, 126, 126, 127};

    /**
     * Skill percentages loaded once from skills.bin, four per mode.
     */
    private byte[] skillData;

    /**
     * Per character resting javelin offset, used before the run starts.
     */
    private int[] animOffsetX = new int[4];
    private int[] animOffsetY = new int[4];

    /**
     * Loads only the track tile here, because its height sets groundBaseY and laneY, which
     * all drawing is placed against; for example a 40 px tile gives groundBaseY 164 and
     * laneY 164 + (280>>5) = 172.
     */
    public AthleticsScene(MainCanvas host) {
        this.host = host;
        groundTrackImage = loadImage("Ground_Track", null);
        trackTileWidth = groundTrackImage.getWidth();
        trackHeight = groundTrackImage.getHeight();
        groundBaseY = 204 - groundTrackImage.getHeight();
        laneY = groundBaseY + (trackHeight * 7 >> 5);
    }

    /**
     * Draws the frame for the current mode and phase. It also moves some state forward (warning
     * blink, parallax counters, obstacle hit frames, firstVisibleHurdle), so painting more or less
     * often than updating changes those animations.
     */
    public final void paint(Graphics g) {
        switch (mode) {
            case 0: // the sprint: the hurdles' drawing with no hurdle
            case 1: { // hurdles
                drawBackground(g);
                drawRunSpots(g);
                drawActionSpot(g);
                g.setClip(0, 0, 176, 204);
                int screenX;
                // Walks the hurdles from firstVisibleHurdle and stops at the first one past the
                // right edge; hurdlePositions is sorted, so no later hurdle can be visible. For
                // example 26150*11>>8 gives screen x 1123.
                for (int idx = firstVisibleHurdle; mode == 1 && idx < hurdlePositions.length
                        && (screenX = hurdlePositions[idx] * 11 >> 8) <= cameraX + 176; idx++) {
                    if (screenX - 176 > cameraX + 176) {
                        firstVisibleHurdle = idx;
                    } else if (screenX + 176 >= cameraX) {
                        // Places the hurdle's feet as far below the lane line as the lane lies
                        // below groundBaseY.
                        int hurdleY = laneY + 2 - hurdleHeight + (laneY - groundBaseY);
                        // A knocked hurdle is drawn scattered by the particle offsets only while
                        // it is the current or previous hurdle; older knocked ones are no longer
                        // drawn.
                        if (hurdleHit[idx] == 1) {
                            if (idx >= spotIndex - 1) {
                                drawHurdle(g, screenX - cameraX, hurdleY - cameraY, true);
                            }
                        } else {
                            drawHurdle(g, screenX - cameraX, hurdleY - cameraY, false);
                        }
                    }
                }
                drawRings(g);
                g.setClip(0, 0, 176, 204);
                g.setColor(255, 255, 255);
                // finish line
                g.fillRect((304000 * 11 >> 8) - cameraX, groundBaseY, 4, trackHeight);
                drawHud(g);
                // Hurdle phases: 0 idle and counting down, 1 waiting for the reaction press, 2
                // running, 3 in the air over a hurdle, 4 past the finish, 5 counting the score, 6
                // false start.
                switch (phase) {
                    case 0:
                    case 1:
                        drawStationarySprite(g);
                        drawCountdown(g);
                        break;
                    case 2:
                        drawRunningSprite(g);
                        if (hurdleAlert) {
                            drawWarning(g);
                        }
                        break;
                    case 3:
                        drawRunningSprite(g);
                        break;
                    case 4:
                        drawRunningSprite(g);
                        drawBanner(g, MainCanvas.texts[86], 8333344);
                        // The -176, -204 position puts any popup box off screen once the camera
                        // and ground offsets are added, so only its blinking prompt text shows.
                        drawPopup(g, -176, -204);
                        break;
                    case 5:
                        drawRunningSprite(g);
                        break;
                    case 6:
                        drawFoulBanner(g);
                        drawRunningSprite(g);
                        if (hurdleAlert) {
                            drawWarning(g);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }

            case 2: { // long jump
                drawBackground(g);
                drawRunSpots(g);
                drawActionSpot(g);
                drawRings(g);
                g.setClip(0, 0, 176, 204);
                g.setColor(255, 255, 255);
                // Marks the take-off line in screen space.
                g.fillRect((targetDistance * 11 >> 8) - cameraX, groundBaseY, 4, trackHeight);

                // While a bounce is still available in the landing window, the warning is shown
                // steadily at the screen centre.
                if (phase == 3 && !jumpUsed && jumpCount < 3) {
                    g.drawImage(warningImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                }

                // While descending the warning blinks: the clock counts down from 500 ms and the
                // image shows above 100, about 400 ms on and 100 ms off, anchored at its
                // BOTTOM|HCENTER.
                if (phase == 2) {
                    if ((warningBlink -= frameTime) <= 0) {
                        warningBlink = 500;
                    }

                    if (warningBlink > 100) {
                        g.setClip(0, 0, 176, 204);
                        g.drawImage(warningImage, 88, 51, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }

                if (phase == 1 || phase == 2 || phase == 3 || phase == 4) {
                    g.setClip(0, 0, 176, 204);
                    shadowX = actorWidth - shadowImage.getWidth() >> 1;
                    g.drawImage(shadowImage, (runnerX * 11 >> 8) + shadowX - cameraX,
                            laneY - shadowHalfHeight - cameraY, Graphics.TOP | Graphics.LEFT);
                }

                // Draws the graded bounce marker at the runner's feet; after a bounce stumbleTimer
                // runs from 800 down, and shakeX grows from 0 toward 25 px, for example 25 - 12 =
                // 13 at 400 ms.
                if (phase == 3 && jumpCount < 3 || phase == 4 || phase == 1 && stumbleTimer > 0) {
                    int shakeX = 0;
                    if (stumbleTimer > 0) {
                        shakeX = 25 - stumbleTimer * 25 / 800;
                    }
                    drawSprite(g, (runnerX * 11 >> 8) - cameraX - (actionSpotFrameWidth - actorWidth >> 1) - shakeX,
                            laneY - cameraY - (actionSpotFrameHeight >> 1), 2, 4, 1, spotType, actionSpotsImage);
                }

                // The landing sprite is used from the final descent on; 6/7 of its height stands
                // above the lane so the rest overlaps it.
                if (phase == 3 && jumpCount == 3 || phase == 6 || phase == 5) {
                    int landingY = laneY - landingSprite.getHeight() * 6 / 7 + 2 - cameraY
                            + (runnerY * 11 >> 8);
                    g.setClip(0, 0, 176, 204);
                    g.drawImage(landingSprite, (runnerX * 11 >> 8) - cameraX, landingY, Graphics.TOP | Graphics.LEFT);
                } else if (!started) {
                    drawStationarySprite(g);
                } else if (phase == 7) {
                    drawFallSprite(g);
                } else {
                    drawRunningSprite(g);
                }

                drawHud(g);
                if (phase == 0 && hurdleAlert) {
                    drawWarning(g);
                }

                // The energy meter is hidden on the score, landing and fall screens.
                if (phase != 6 && phase != 5 && phase != 7) {
                    drawPowerMeter(g);
                }

                if (phase == 5) {
                    drawPopup(g, -176, -204);
                }

                if (phase == 7) {
                    drawFoulBanner(g);
                }

                if (!started) {
                    drawCountdown(g);
                }
                break;
            }

            case 3: // discus
                drawBackground(g);
                // Discus phases: 0 idle, 1 spinning with the power meter, 2 release flight until
                // off screen, 3 steered flight, 4 landed, 5 counting the score, 6 foul.
                switch (phase) {
                    case 0:
                        // Grass starts from -cameraX modulo the grass width, shifted by
                        // trackTileWidth less half the pad, so the row lines up with the pad drawn
                        // by drawDiscusPad.
                        drawGrassRow(g, -cameraX % discusGrass.getWidth() + trackTileWidth - (discusPad.getWidth() >> 1));
                        drawDiscusPad(g);
                        drawStationarySprite(g);
                        try {
                            // Before the spin the raised bar shows minSpeed as a share of
                            // maxPower, the lowest value a press can lock; for example 3000 of
                            // 8000 fills 3/8 of barWidth.
                            drawPowerBar(g, barWidth * minSpeed / maxPower, barOffset, 1);
                            drawPowerMeter(g);
                        } catch (Exception e) {
                        }
                        drawCountdown(g);
                        break;
                    case 1:
                        drawGrassRow(g, -cameraX % discusGrass.getWidth() + trackTileWidth - (discusPad.getWidth() >> 1));
                        drawDiscusPad(g);
                        drawSpinSprite(g);
                        drawPowerMeter(g);
                        // The bar shows the live meter once it has reached minSpeed and nothing is
                        // locked, the live meter again when no value was locked this lap,
                        // otherwise the locked lastPowerGain.
                        if (!powerPending && powerMeter >= minSpeed) {
                            drawPowerBar(g, barWidth * powerMeter / maxPower, barOffset, 1);
                        } else if (lastPowerGain == 0) {
                            drawPowerBar(g, barWidth * powerMeter / maxPower, barOffset, 1);
                        } else {
                            drawPowerBar(g, barWidth * lastPowerGain / maxPower, barOffset, 1);
                        }
                        if (hurdleAlert) {
                            drawWarning(g);
                        }
                        break;
                    case 2: {
                        drawGrassRow(g, -cameraX % discusGrass.getWidth() + trackTileWidth - (discusPad.getWidth() >> 1));
                        drawDiscusPad(g);
                        drawSpinSprite(g);
                        // The small thrown sprite starts three quarters of an actor width to the
                        // right of its world x.
                        int smallX = (saucerX * 11 >> 8) + (3 * actorWidth >> 2);
                        g.setClip(0, 0, 176, 204);
                        g.drawImage(saucerSmallImage, smallX - cameraX,
                                laneY - actorHeight + 2 - cameraY + (saucerY * 11 >> 8), Graphics.TOP | Graphics.LEFT);
                        drawPowerMeter(g);
                        drawPowerBar(g, barWidth * lastPowerGain / maxPower, barOffset, 1);
                        break;
                    }
                    case 3:
                        drawGrassRow(g, -cameraX % discusGrass.getWidth());
                        drawEggmen(g);
                        drawRings(g);
                        g.setClip(0, 0, 176, 204);
                        // centre the shadow under one saucer frame
                        shadowX = (saucerImage.getWidth() >> 1) - shadowImage.getWidth() >> 1;
                        g.drawImage(shadowImage, (saucerX * 11 >> 8) + shadowX - cameraX,
                                groundBaseY + shadowHalfHeight - cameraY, Graphics.TOP | Graphics.LEFT);
                        drawSaucer(g, false);
                        // In the low band the meter blinks: glowTimer cycles from 200 down to -100
                        // and the meter shows while it is positive.
                        if (meterBlink) {
                            if (glowTimer > 0) {
                                drawPowerMeter(g);
                            }
                            break;
                        }
                        drawPowerMeter(g);
                        break;
                    case 4:
                        drawGrassRow(g, -cameraX % discusGrass.getWidth());
                        drawEggmen(g);
                        drawRings(g);
                        drawSaucer(g, true);
                        drawPopup(g, (saucerX * 11 >> 8) + saucerLandingImage.getWidth(),
                                (saucerY * 11 >> 8) + saucerLandingImage.getHeight());
                        break;
                    case 5:
                        drawGrassRow(g, -cameraX % discusGrass.getWidth());
                        drawEggmen(g);
                        drawSaucer(g, true);
                        break;
                    case 6:
                        drawGrassRow(g, -cameraX % discusGrass.getWidth() + trackTileWidth - (discusPad.getWidth() >> 1));
                        drawDiscusPad(g);
                        drawSpinSprite(g);
                        drawFoulBanner(g);
                        break;
                    default:
                        break;
                }
                drawHud(g);
                break;

            case 4: // javelin
                drawBackground(g);
                drawRunSpots(g);
                drawActionSpot(g);
                // Javelin phases: 0 run-up, 1 javelin flying off while the camera stays on the
                // runner, 3 steered flight, 4 landed, 5 counting the score, 6 foul; phases 0 and 6
                // share drawing by falling through.
                switch (phase) {
                    case 0:
                        drawPowerMeter(g);
                        // fall through
                    case 6: {
                        g.setClip(0, 0, 176, 204);
                        g.setColor(255, 255, 255);
                        g.fillRect((targetDistance * 11 >> 8) - cameraX, groundBaseY, 4, trackHeight);

                        if (!started) {
                            drawStationarySprite(g);
                        } else if (phase == 6) {
                            drawFallSprite(g);
                        } else {
                            drawRunningSprite(g);
                        }

                        // javelinHandOffsets holds one (x, y) pair per run frame, so frame f uses entries
                        // 2f and 2f+1 to put the javelin in the hand; before the start the
                        // per-character rest offsets are used.
                        int javelinOffX = javelinHandOffsets[character][animFrame << 1];
                        int javelinOffY = javelinHandOffsets[character][(animFrame << 1) + 1];
                        if (!started) {
                            javelinOffX = animOffsetX[character];
                            javelinOffY = animOffsetY[character];
                        }
                        int javelinRow = 0;
                        int javelinX = runnerX;
                        // On a foul the javelin is drawn from its second row at the line, lowered
                        // by a quarter of its image height.
                        if (phase == 6) {
                            javelinRow = 1;
                            javelinX = targetDistance;
                            javelinOffY += javelinSmallImage.getHeight() >> 2;
                        }
                        drawSprite(g, (javelinX * 11 >> 8) - cameraX + javelinOffX,
                                laneY - actorHeight + 2 - cameraY + (runnerY * 11 >> 8) + javelinOffY,
                                1, 2, 0, javelinRow, javelinSmallImage);

                        if (phase == 0) {
                            if (hurdleAlert) {
                                drawWarning(g);
                            }
                        } else {
                            drawFoulBanner(g);
                        }

                        if (!started) {
                            drawCountdown(g);
                        }
                    }
                        // fall through
                    case 5:
                        if (phase == 5) {
                            drawLandedJavelin(g);
                        }
                        if (phase != 0 && finishTrigger != -1) {
                        }
                        break;

                    case 1: {
                        drawPowerMeter(g);
                        g.setClip(0, 0, 176, 204);
                        g.setColor(255, 255, 255);
                        g.fillRect((targetDistance * 11 >> 8) - cameraX, groundBaseY, 4, trackHeight);
                        drawRunningSprite(g);
                        int javelinRow = 0;
                        if (phase == 6) {
                            javelinRow = 1;
                        }
                        drawSprite(g, (dartX * 11 >> 8) - cameraX,
                                laneY - actorHeight + 2 - cameraY + (dartY * 11 >> 8),
                                1, 2, 0, javelinRow, javelinSmallImage);
                        break;
                    }

                    case 3: {
                        // Only a centred slice of the shadow is drawn: sliceHeight rounds height/4
                        // up, so a 10 px shadow gives a 3 px slice starting 3 px down.
                        shadowX = javelinImage1.getWidth() - shadowImage.getWidth() >> 1;
                        int shadowY = groundBaseY + shadowHalfHeight - cameraY;
                        int sliceHeight = (shadowImage.getHeight() + 4 - 1) / 4;
                        g.setClip(0, shadowY + (shadowImage.getHeight() - sliceHeight) / 2, 176, sliceHeight);
                        g.drawImage(shadowImage, (dartX * 11 >> 8) + shadowX - cameraX, shadowY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, 176, 204);
                        int javelinX = dartX * 11 >> 8;
                        g.setClip(0, 0, 176, 204);
                        Image frameImage = javelinImage2;
                        int mirror = 0;
                        int row = 0;
                        // Frame choice by angle: indices 0 and 1 use J2 row 1, 2 uses J2 row 0, 3
                        // uses J1 row 1, all with flag 1 passed to drawFrame; 4 uses J1 row 0, 5
                        // J1 row 1, 6 J2 row 0 and 7 and 8 J2 row 1, all with flag 0.
                        switch (javelinAngleIndex) {
                            case 0:
                            case 1:
                                mirror = 1;
                                // fall through
                            case 7:
                            case 8:
                                row = 1;
                                break;
                            case 2:
                                mirror = 1;
                                break;
                            case 3:
                                frameImage = javelinImage1;
                                row = 1;
                                mirror = 1;
                                break;
                            case 4:
                                frameImage = javelinImage1;
                                break;
                            case 5:
                                row = 1;
                                frameImage = javelinImage1;
                                break;
                            default:
                                break;
                        }
                        // Shifts a J1 frame down by half the difference of the two images' frame
                        // heights so both share a vertical centre; for J2 the shift is 0.
                        int centerY = (javelinImage2.getHeight() / 4 - frameImage.getHeight() / 4) / 2;
                        SpriteSheet.drawStrip(g, javelinX - cameraX, groundBaseY - cameraY + (dartY * 11 >> 8) + centerY,
                                1, 4, 0, row, frameImage, mirror);
                        // Rows 2 and 3 of the chosen image are drawn on top while a boost runs and
                        // energy is left.
                        if (boostActive && energy > 0) {
                            SpriteSheet.drawStrip(g, javelinX - cameraX, groundBaseY - cameraY + (dartY * 11 >> 8) + centerY,
                                    1, 4, 0, row + 2, frameImage, mirror);
                        }
                        drawRings(g);
                        drawEggmen(g);
                        // In the low band the meter shows only while glowTimer is positive.
                        if (meterBlink && glowTimer <= 0) {
                            break;
                        }
                        drawPowerMeter(g);
                        break;
                    }

                    case 4:
                        drawLandedJavelin(g);
                        drawRings(g);
                        drawEggmen(g);
                        // Puts the distance popup just behind the javelin's point at its landing
                        // spot.
                        drawPopup(g, (dartX * 11 >> 8) + javelinImage1.getWidth() - 14, javelinQuarterHeight >> 1);
                        break;

                    default:
                        break;
                }
                drawHud(g);
                break;

            default:
                break;
        }

        g.setClip(0, 0, 176, 204);
    }

    /**
     * Drops the references to every event image and to the particle and obstacle arrays, with
     * System.gc() between groups. Afterwards groundTiles, javelinHandOffsets and eggmanStates are null, so
     * initScene must run before the next paint: it reallocates groundTiles, and loadImage reloads
     * any null image.
     */
    public static void releaseImages() {
        System.gc();
        groundSandImage = null;
        groundTrackImage = null;
        ringImage = null;
        ringsIcon = null;
        warningImage = null;
        actionSpotsImage = null;
        runSpotsImage = null;
        shadowImage = null;
        groundTiles = null;
        adboardImage = null;
        cloudImage = null;
        stadiumBanner = null;
        stadiumBoard2 = null;
        stadiumPillar = null;
        playerSprite = null;
        powerBarImage = null;
        System.gc();
        stationarySprite2 = null;
        particleAlive = null;
        particleAlive = null;
        particleX = null;
        particleY = null;
        particleVelX = null;
        particleVelY = null;
        particleGravity = null;
        hurdleParts = null;
        System.gc();
        stationarySprite2 = null;
        landingSprite = null;
        fallSprite = null;
        groundSandImage = null;
        System.gc();
        popupImage = null;
        stationarySprite2 = null;
        spinSprite = null;
        discusPad = null;
        discusGrass = null;
        saucerImage = null;
        saucerLandingImage = null;
        saucerGlowImage = null;
        saucerSmallImage = null;
        eggmanStates = null;
        eggmanImage = null;
        System.gc();
        javelinHandOffsets = null;
        popupImage = null;
        stationarySprite2 = null;
        landingSprite = null;
        javelinSmallImage = null;
        javelinImage1 = null;
        javelinImage2 = null;
        groundSandImage = null;
        eggmanStates = null;
        eggmanImage = null;
        System.gc();
    }

    // character-specific artwork
    private static void clearCachedImages() {
        spinSprite = null;
        fallSprite = null;
        landingSprite = null;
        stationarySprite2 = null;
        playerSprite = null;
    }

    /**
     * Releases the character artwork, the stand images and the current mode's own images, and
     * keeps the shared ring, warning and ground images. Since loadImage loads only when its
     * reference is null, the next initScene reloads exactly what was cleared.
     */
    public final void releaseStateImages() {
        clearCachedImages();
        stadiumPillar = null;
        stadiumBoard2 = null;
        switch (mode) {
            case 0:
            case 1:
                hurdleParts = null;
                break;
            case 2:
                groundSandImage = null;
                break;
            case 3:
                saucerSmallImage = null;
                saucerGlowImage = null;
                saucerLandingImage = null;
                saucerImage = null;
                discusGrass = null;
                discusPad = null;
                popupImage = null;
                break;
            case 4:
                groundSandImage = null;
                javelinImage2 = null;
                javelinImage1 = null;
                javelinSmallImage = null;
                popupImage = null;
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Prepares a new event for the current mode and character: clears the attempt record, loads
     * the shared images and sets their derived sizes, then calls resetState for the first attempt.
     */
    public final void initScene() {
        attempt = 0;
        bestScore = 0;
        // Each of the three attempt slots starts as a dash placeholder; update later puts a score
        // or a foul marker in it.
        for (int i = 0; i < attemptScores.length; i++) {
            attemptScores[i] = "-----";
        }
        // loadImage keeps any image that is not null, so the previous character's prefixed sprites
        // must be cleared when the character changes or they would be reused.
        if (lastCharacter != character) {
            lastCharacter = character;
            clearCachedImages();
        }
        ringImage = loadImage("Ring", ringImage);
        // Half the ring size in world units, the inverse of *11>>8: a 16 px ring gives (8<<8)/11 =
        // 186.
        centerOffsetX = ((ringImage.getWidth() >> 1) << 8) / 11;
        centerOffsetY = ((ringImage.getHeight() >> 1) << 8) / 11;
        ringsIcon = loadImage("RingsCollected", ringsIcon);
        warningImage = loadImage("Warning", warningImage);
        actionSpotsImage = loadImage("ActionSpots_Ground", actionSpotsImage);
        actionSpotFrameWidth = actionSpotsImage.getWidth() / 2;
        actionSpotFrameHeight = actionSpotsImage.getHeight() / 4;
        actionSpotWorldWidth = ((actionSpotsImage.getWidth() / 2) << 8) / 11;
        runSpotsImage = loadImage("RunSpots_Ground", runSpotsImage);
        runSpotFrameHeight = runSpotsImage.getHeight() / 4;
        shadowImage = loadImage("Shadow", shadowImage);
        shadowHalfHeight = shadowImage.getHeight() >> 1;
        // A new array is needed because releaseImages sets groundTiles to null.
        groundTiles = new Image[3];
        for (int i = 0; i < 3; i++) {
            groundTiles[i] = loadImage("Grass_" + (i + 1), groundTiles[i]);
            groundTileWidths[i] = groundTiles[i].getWidth();
            groundTileHeights[i] = groundTiles[i].getHeight();
        }
        adboardImage = loadImage("Adboard", adboardImage);
        adWidth = adboardImage.getWidth();
        cloudImage = loadImage("Cloud", cloudImage);
        stadiumBanner = loadImage("S2", stadiumBanner);
        stadiumBoard2 = loadImage("S2008", stadiumBoard2);
        stadiumPillar = loadImage("S1", stadiumPillar);
        pillarHeight = stadiumPillar.getHeight();
        standSegmentWidth = stadiumPillar.getWidth() * 3;
        // The sheets are eight frames wide; the run sheet has a slow and a fast row while the
        // javelin sheet has one, hence the different height divisors. Discus has no run sheet and
        // uses a fixed 44×48 frame.
        if (mode == 4) {
            playerSprite = loadImage(prefixedImageName("Javelin"), playerSprite);
            actorWidth = playerSprite.getWidth() / 8;
            actorHeight = playerSprite.getHeight();
        } else if (mode != 3) {
            playerSprite = loadImage(prefixedImageName("Run"), playerSprite);
            actorWidth = playerSprite.getWidth() / 8;
            actorHeight = playerSprite.getHeight() / 2;
        } else {
            actorWidth = 44;
            actorHeight = 48;
        }
        halfWidthScaled = ((actorWidth >> 1) << 8) / 11;
        halfHeightScaled = ((actorHeight >> 1) << 8) / 11;
        resetState();
    }

    /**
     * Puts all per-attempt state back to its start values and loads the mode's images. It is
     * called by initScene and again after each confirmed attempt, so it leaves attempt, bestScore
     * and attemptScores alone.
     */
    private void resetState() {
        prevActionHeld = false;
        prevButton0Held = false;
        countdownActive = false;
        skipDeceleration = false;
        resultShown = false;
        resultConfirmed = false;
        firstFrame = true;
        totalScore = 0;
        bonusScore = 0;
        baseScore = 0;
        distanceScore = 0;
        finishTrigger = -1;
        // Items 16 and 17 of host.pendingScreens are removed and item 17 is shown again; updateResultPanels
        // and endScene add and remove the same ids.
        if (MainCanvas.hasEntryType(host.pendingScreens, 16)) {
            MainCanvas.removeEntry(host.pendingScreens, 16);
        }
        if (MainCanvas.hasEntryType(host.pendingScreens, 17)) {
            MainCanvas.removeEntry(host.pendingScreens, 17);
        }
        host.setKeyActions(-1, -1, 2, MainCanvas.packEntry(17, 0));
        cloudOffset = 0;
        cameraOffset = -(actorWidth >> 1);
        animFrame = 0;
        scrollingBack = false;
        ringCount = 0;
        firstRing = 0;
        stumbleTimer = 0;
        // Bar layout: a 132 px panel image (softKeyWidth 44) and a 60 px bar give barX =
        // (176-44-60)/3 = 24 and barY = 204 - barHeight - 24, the same gap from the bottom as from
        // the left.
        softKeyWidth = host.iconsSprite.image.getWidth() / 3;
        softKeyHeight = host.iconsSprite.image.getHeight();
        powerBarImage = loadImage("PowerBar", powerBarImage);
        barWidth = powerBarImage.getWidth();
        barX = (176 - softKeyWidth - barWidth) / 3;
        barHeight = powerBarImage.getHeight() / 3;
        barY = 204 - barHeight - barX;
        barOffset = 3 * barHeight >> 1;
        // Field events scale paramTable[0] and the hurdles paramTable[2] by the character's skill
        // percentage; minSpeed is 6/16 of the top speed, for example 3000 for 8000.
        if (mode != 0 && mode != 1) {
            maxSpeed = skillScaled(paramTable[0]);
        } else {
            maxSpeed = skillScaled(paramTable[2]);
        }
        speed = minSpeed = maxSpeed * 6 >> 4;
        maxPower = maxSpeed;
        powerMeter = minSpeed;
        lastPowerGain = 0;
        velocityReset = true;
        started = false;
        powerPending = false;
        animMode = 0;
        fallFrame = 0;
        pauseTimer = -1;
        scrollForward = true;
        // With Integer.MAX_VALUE every tile is drawn as track until a mode moves the limit.
        trackEndX = Integer.MAX_VALUE;
        hurdleAlert = false;
        cameraX = cameraOffset;
        boostActive = false;
        maxBaseScore = 8000;
        maxRingScore = 0;
        maxDistanceScore = 0;
        raceTime = 0;
        rawRaceTime = 0;
        runnerX = 0;
        runnerY = 0;
        lowAltitude = false;
        meterBlink = false;
        glowTimer = 200;
        // drawCountdown moves this stage down at 3000, 2000, 1000 and 0 ms, playing sound 6 once
        // at each.
        countdownStage = 4;
        // Layers 0 to 2 wrap at the widths of grass rows 2, 1 and 0 (the row each one moves in
        // drawBackground), layer 3 at one stand segment and layer 4 at one cloud repeat.
        layerWrapWidths = new int[]{groundTileWidths[2], groundTileWidths[1],
            groundTileWidths[0], standSegmentWidth, cloudImage.getWidth()
            + 350};
        switch (mode) {
            // The sprint takes the hurdles' state; it never draws or reaches a hurdle.
            case 0:
            case 1: {
                stationarySprite2 = loadImage(prefixedImageName("Starting"), stationarySprite2);
                distanceTravelled = 0;
                countdown = 500;
                countdownActive = false;
                phase = 0;
                animFrame = 0;
                cameraY = 0;
                firstVisibleHurdle = 0;
                spotIndex = 0;
                energy = 0;
                maxEnergy = maxPower;
                // A perfect run spot or board adds one sixth of maxEnergy, a good one half that.
                energyRate = maxEnergy / 6;
                // Particles 0 to 4 carry the five hurdle parts and 5 to 14 the smoke; hurdleParts
                // is sized to match, with the smoke image in slot 5.
                int partCount = 15;
                particleAlive = new boolean[partCount];
                particleX = new int[partCount];
                particleY = new int[partCount];
                particleVelX = new int[partCount];
                particleVelY = new int[partCount];
                particleGravity = new int[partCount];
                if (hurdleParts == null) {
                    hurdleParts = new Image[partCount];
                }
                hurdleParts[0] = loadImage("Hurdle_Top", hurdleParts[0]);
                hurdleParts[1] = loadImage("Hurdle_LegL", hurdleParts[1]);
                hurdleParts[2] = loadImage("Hurdle_LegR", hurdleParts[2]);
                hurdleParts[3] = loadImage("Hurdle_FootL", hurdleParts[3]);
                hurdleParts[4] = loadImage("Hurdle_FootR", hurdleParts[4]);
                hurdleParts[5] = loadImage("Smoke", hurdleParts[5]);
                hurdleHalfWidth = ((hurdleParts[0].getWidth() >> 1) << 8) / 11;
                hurdleHeight = hurdleParts[0].getHeight()
                        + hurdleParts[2].getHeight()
                        + hurdleParts[4].getHeight();
                loadRingData();
                // Rings are picked up when the runner point is within the sum of the runner's and
                // the ring's half heights; the square is kept so no square root is needed.
                hitRadiusSq = halfHeightScaled + centerOffsetY;
                hitRadiusSq *= hitRadiusSq;
                spotsPassed = 0;
                spotType = 3;
                spotStates = new int[1][1];
                for (int i = 0; i < hurdleHit.length; i++) {
                    hurdleHit[i] = 0;
                }
                scrollCount = 0;
                // One third of the 304000 finish: the parallax runs in its second direction set
                // while runnerX is between 101333 and 202666.
                scrollPeriod = 101333;
                return;
            }

            case 2:
                countdown = 500;
                countdownActive = false;
                stationarySprite2 = loadImage(prefixedImageName("Stationary"), stationarySprite2);
                distanceTravelled = 0;
                animFrame = 0;
                jumpCount = 0;
                cameraY = 0;
                fineDistance = 0;
                phase = 0;
                landingSprite = loadImage(prefixedImageName("Landing"), landingSprite);
                fallSprite = loadImage(prefixedImageName("Fall"), fallSprite);
                groundSandImage = loadImage("Ground_Sand", groundSandImage);
                spotsPassed = 0;
                energy = 0;
                maxEnergy = maxPower;
                energyRate = maxEnergy / 7;
                spotStates = new int[1][1];
                spotType = 3;
                loadRingData();
                hitRadiusSq = halfHeightScaled + centerOffsetY;
                hitRadiusSq *= hitRadiusSq;
                // Distances are measured from the far edge of the board: its x plus one board
                // frame width.
                targetDistance = 32000 + actionSpotWorldWidth;
                return;

            case 3:
                popupImage = loadImage("PopupDistance", popupImage);
                countdown = 500;
                countdownActive = false;
                stationarySprite2 = loadImage(prefixedImageName("Stationary"), stationarySprite2);
                spinSprite = loadImage(prefixedImageName("Spin_Rotations"), spinSprite);
                discusPad = loadImage("Discus_Pad", discusPad);
                discusGrass = loadImage("Discus_Grass", discusGrass);
                saucerImage = loadImage("Saucer", saucerImage);
                saucerLandingImage = loadImage("SaucerLanding", saucerLandingImage);
                saucerGlowImage = loadImage("Saucer_Glow", saucerGlowImage);
                saucerHalfWidth = ((saucerImage.getWidth() >> 2) << 8) / 11;
                saucerHalfHeight = ((saucerImage.getHeight() >> 1) << 8) / 11;
                saucerSmallImage = loadImage("Saucer_Small", saucerSmallImage);
                // Puts the athlete a quarter of the pad width into the pad.
                runnerX = ((discusPad.getWidth() >> 2) << 8) / 11;
                saucerX = 0;
                saucerY = 0;
                distanceTravelled = 0;
                animFrame = 0;
                fineDistance = 0;
                cameraY = 0;
                energy = 0;
                // Each lap's press adds the locked meter value (at most maxPower) to energy, so
                // three laps can fill three times maxPower.
                maxEnergy = 3 * maxPower;
                // meterPerSpinFrame = 8000/14 = 571 meter units per spin frame.
                lapNumber = 1;
                meterPerSpinFrame = paramTable[0] / 14;
                phase = 0;
                loadRingData();
                hitRadiusSq = saucerHalfHeight + centerOffsetY;
                hitRadiusSq *= hitRadiusSq;
                saucerFrame = 0;
                saucerFrameTimer = 200;
                setObstacles(discusObstacles);
                return;

            case 4: {
                // Offsets are read only while javelinHandOffsets is null: per character 16 signed bytes
                // for the run frames, then one rest (x, y) pair. Read errors are swallowed and the
                // stream is always closed.
                if (javelinHandOffsets == null) {
                    DataInputStream stream = ResourceUtils.openResourceStream("janim.bin");
                    javelinHandOffsets = new int[4][];
                    try {
                        for (int j = 0; j < 4; j++) {
                            javelinHandOffsets[j] = new int[16];
                            for (int i = 0; i < javelinHandOffsets[j].length; i++) {
                                javelinHandOffsets[j][i] = stream.readByte();
                            }
                            animOffsetX[j] = stream.readByte();
                            animOffsetY[j] = stream.readByte();
                        }
                    } catch (Exception e) {
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
                popupImage = loadImage("PopupDistance", popupImage);
                countdown = 500;
                countdownActive = false;
                stationarySprite2 = loadImage(prefixedImageName("Stationary"), stationarySprite2);
                fallSprite = loadImage(prefixedImageName("Fall"), fallSprite);
                javelinSmallImage = loadImage("Javelin_Small", javelinSmallImage);
                javelinImage1 = loadImage("J1", javelinImage1);
                javelinImage2 = loadImage("J2", javelinImage2);
                javelinQuarterHeight = javelinImage2.getHeight() / 4;
                javelinHalfWidth = ((javelinImage1.getWidth() >> 1) << 8) / 11;
                javelinHalfHeight = ((javelinQuarterHeight >> 1) << 8) / 11;
                javelinAngleIndex = 1;
                boostLeft2Active = false;
                boostRight2Active = false;
                dartX = 0;
                dartY = 0;
                distanceTravelled = 0;
                animFrame = 0;
                jumpCount = 0;
                lowAltitude = false;
                energy = 0;
                maxEnergy = maxPower;
                energyRate = maxEnergy / 7;
                cameraY = 0;
                fineDistance = 0;
                phase = 0;
                loadRingData();
                hitRadiusSq = javelinHalfHeight + centerOffsetY;
                hitRadiusSq *= hitRadiusSq;
                boostActive = false;
                spotsPassed = 0;
                spotStates = new int[1][1];
                spotType = 3;
                // For javelin the ground past trackEndX is the Discus_Grass image stored in
                // groundSandImage, so the track changes to grass at the line.
                groundSandImage = loadImage("Discus_Grass", groundSandImage);
                targetDistance = 32000 + actionSpotWorldWidth;
                trackEndX = targetDistance * 11 >> 8;
                setObstacles(javelinObstacles);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Installs a list of (x, y) pairs as the obstacle positions, each one waiting (state 1) with
     * no drift, and loads the five-frame sheet; the array is kept by reference, not copied.
     */
    private void setObstacles(int[] markers) {
        eggmanPositions = markers;
        eggmanCount = 0;
        eggmanStates = new int[eggmanPositions.length >> 1][2];
        for (int i = 0; i < eggmanStates.length; i++) {
            eggmanStates[i][0] = 1;
            eggmanStates[i][1] = 0;
        }
        eggmanImage = loadImage("Eggman", eggmanImage);
        eggmanHalfWidth = ((eggmanImage.getWidth() / 5 >> 1) << 8) / 11;
    }

    // eggman states: 0 gone, 1 waiting, 2 active, 3 and 4 hit frames, 5 hit and hidden
    private static void updateEggmen() {
        int eggHalf = eggmanImage.getWidth() / 5 / 2;
        // Activates obstacles in list order while the next one's left edge is within the right
        // screen edge; the first test keeps eggmanCount<<1 inside eggmanPositions for the second.
        while ((eggmanCount << 1) < eggmanPositions.length
                && cameraX + 176 >= (eggmanPositions[eggmanCount << 1] * 11 >> 8) - eggHalf) {
            eggmanStates[eggmanCount][0] = 2;
            eggmanCount++;
        }
        // Walks back from the newest activated obstacle and stops at the first one that is gone;
        // obstacles leave the screen in x order, so all older ones are gone as well.
        int idx = eggmanCount;
        while (--idx >= 0 && eggmanStates[idx][0] != 0) {
            if (eggmanStates[idx][0] == 2) {
                if (cameraX > (eggmanPositions[idx << 1] * 11 >> 8) + eggHalf) {
                    eggmanStates[idx][0] = 0;
                    continue;
                }
                // Active obstacles rise by about 1600 world units per second; frameTime 100 gives
                // -160000>>10 = -157, because the shift rounds toward minus infinity.
                eggmanStates[idx][1] += -1600 * frameTime >> 10;
            }
        }
    }

    /**
     * Tests the point (x, y) against each active obstacle, all in world units. A hit vibrates,
     * starts the hit frames (state 3) and removes 30% of each velocity part, so velX 5000 becomes
     * 3500; an obstacle counts only once because its state leaves 2.
     */
    private void collideEggmen(int x, int y, int radius) {
        int radiusSq = radius * radius;
        int idx = eggmanCount;
        while (--idx >= 0 && eggmanStates[idx][0] != 0) {
            if (eggmanStates[idx][0] == 2) {
                long dx = eggmanPositions[idx << 1] - x;
                long dy = eggmanPositions[(idx << 1) + 1] + eggmanStates[idx][1] - y;
                if (dx * dx + dy * dy <= radiusSq) {
                    host.vibrate(300);
                    eggmanStates[idx][0] = 3;
                    velX -= velX * 30 / 100;
                    velY -= velY * 30 / 100;
                }
            }
        }
    }

    /**
     * Active obstacles cycle frames 0 to 2 every 512 ms of wall-clock time. A hit shows frame 3,
     * then frame 4 on the next paint, then nothing, so the hit animation moves per paint rather
     * than per update; waiting obstacles (state 1) are not drawn.
     */
    private static void drawEggmen(Graphics g) {
        int eggHalf = eggmanImage.getWidth() / 5 / 2;
        int eggFrameH = eggmanImage.getHeight() / 3;
        int idx = eggmanCount;
        int state;
        while (--idx >= 0 && (state = eggmanStates[idx][0]) != 0) {
            if (state != 1) {
                int eggFrame = ((int) (System.currentTimeMillis() >> 9) & 0xff) % 3;
                if (state == 3) {
                    eggFrame = 3;
                    eggmanStates[idx][0] = 4;
                } else if (state == 4) {
                    eggFrame = 4;
                    eggmanStates[idx][0] = 5;
                } else if (state == 5) {
                    continue;
                }
                // The frame's bottom sits at the ground line plus the obstacle's y and drift in
                // pixels.
                drawSprite(g, (eggmanPositions[idx << 1] * 11 >> 8) - cameraX - eggHalf,
                        groundBaseY + ((eggmanPositions[(idx << 1) + 1] + eggmanStates[idx][1]) * 11 >> 8) - cameraY - eggFrameH,
                        5, 1, eggFrame, 0, eggmanImage);
            }
        }
    }

    /**
     * Picks the run-sheet row from speed: step is 1/32 of the speed range and the fast row starts
     * at 16 steps, so min 3000 and max 8000 give step 156 and a threshold of 5496. Javelin always
     * uses row 1. Character 1's fast row has only six frames, so its frame goes back to 0 when it
     * would be out of range.
     */
    private static void updateRunRow() {
        int step = maxSpeed - minSpeed >> 5;
        if (speed - minSpeed < step * 16) {
            animMode = 0;
            cameraOffset = -(actorWidth >> 1);
        } else {
            animMode = 1;
            cameraOffset = -(actorWidth >> 1);
        }

        if (mode == 4) {
            animMode = 1;
        }

        if (animMode == 1 && character == 1 && animFrame >= 6) {
            animFrame = 0;
        }
    }

    /**
     * Returns 70/256 (about 27%) of the gap between value and the current speed; value 8000 and
     * speed 3000 give 5000*70>>8 = 1367.
     */
    private static int computeLagSpeed(int value) {
        return (value - speed) * paramTable[1] >> 8;
    }

    /**
     * Clamps speed to maxSpeed, takes off drag that grows with speed² while above minSpeed (unless
     * skipDeceleration holds it), climbs back toward minSpeed at 1500 per second, and moves
     * runnerX by speed × dt / 1024.
     */
    private static void updateSpeed(long dt) {
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }
        if (!skipDeceleration && speed > minSpeed) {
            // For example speed 6000 and dt 100 lose (36000000>>15)*100>>10 = 1098*100>>10 = 107.
            speed = (int) (speed - ((speed * speed >> 15) * dt >> 10));
            if (speed < 0) {
                speed = 0;
            }
        }

        if (speed < minSpeed) {
            // Below the minimum the runner gains 1500 units per second, 146 per 100 ms step, and
            // never goes past minSpeed.
            speed = (int) (speed + (1500L * dt >> 10));
            if (speed > minSpeed) {
                speed = minSpeed;
            }
        }

        runnerX = (int) (runnerX + (speed * dt >> 10));
    }

    /**
     * One semi-implicit Euler step on the shared fields, with rates per 1024 ms: velocity first,
     * then position using the new velocity; accelY 1200 over 50 ms adds 58 to velY. Callers copy
     * their object's position into posX and posY and back, so only one object moves per call.
     */
    private static void updatePhysics(long dt) {
        velX = (int) (velX + (accelX * dt >> 10));
        velY = (int) (velY + (accelY * dt >> 10));
        posX = (int) (posX + (velX * dt >> 10));
        posY = (int) (posY + (velY * dt >> 10));
    }

    /**
     * Grades a key-2 press at the next run spot, measured from the runner's centre. Within 400
     * units is perfect (row 2, +1500 speed, full energyRate, sound 5), within 800 good (row 1,
     * +750, half energy). Reaching 800 past the spot with no press is a miss (row 0, -1500); a
     * press outside 800 leaves the spot waiting.
     */
    private void checkSpotCollision() {
        int spotX;
        // getSpotX gives -1 once this mode has no more spots.
        if ((spotX = getSpotX(spotsPassed)) == -1) {
            return;
        }

        // In mode 0 a spot is graded only while it is still untouched (state 3); each one opens
        // untouched within 800 units of the runner's centre.
        if (mode == 0 && runnerX + halfWidthScaled > spotX - 800) {
            spotStates[0][0] = 3;
        }
        if (mode == 0 && spotStates[0][0] != 3) {
            return;
        }

        // For example with a spot at 8000: a press with the centre at 7700 is perfect, at 8500
        // good, and reaching 8800 with no press is a miss.
        if (runnerX + halfWidthScaled >= spotX + 800) {
            spotStates[0][0] = 0;
            if ((speed -= 1500) < 0) {
                speed = 0;
            }
            spotsPassed++;
        } else if (keysPressed[2] || prevActionHeld) {
            if (runnerX + halfWidthScaled > spotX - 400 && runnerX + halfWidthScaled < spotX + 400) {
                spotStates[0][0] = 2;
                notifyHost(5);
                speed += 1500;
                energy += energyRate;
                spotsPassed++;
            } else if (runnerX + halfWidthScaled > spotX - 800 && runnerX + halfWidthScaled < spotX + 800) {
                spotStates[0][0] = 1;
                speed += 750;
                energy += energyRate >> 1;
                spotsPassed++;
            }
        }

        updateRunRow();
    }

    /**
     * Grades the take-off at the board from currentSpotX with wider windows than run spots: ±600
     * perfect and ±1400 good, with the same speed and energy gains; going 1400 past it is a miss.
     * After grading, the mode starts the hurdle jump, the long jump or the javelin release.
     */
    private void checkActionSpot() {
        if (mode == 0 && spotStates[0][0] != 3) {
            return;
        }

        int spotX;
        if ((spotX = currentSpotX()) != -1 && spotType == 3) {
            // Going 1400 past the board: long jump and javelin count a foul and start the fall
            // (phases 7 and 6), while the hurdles only lose 1500 speed and the board shows the
            // miss row.
            if (runnerX + halfWidthScaled >= spotX + 1400) {
                if (mode == 0) {
                    spotStates[0][0] = 0;
                } else {
                    spotType = 0;
                }

                if ((speed -= 1500) < 0) {
                    speed = 0;
                }

                hurdleAlert = false;
                switch (mode) {
                    case 0:
                        spotStates[0][0] = 0;
                        break;
                    case 2:
                        phase = 7;
                        host.vibrate(500);
                        animTimerLong = 100L;
                        break;
                    case 4:
                        phase = 6;
                        host.vibrate(500);
                        animTimerLong = 100L;
                        break;
                    default:
                        break;
                }
            } else if (keysPressed[0] || prevButton0Held || keysPressed[1]) {
                // In hurdles, long jump and javelin a key-1 press, or any press more than 1400
                // units before the board, is ignored, so only key 0 (or last frame's key 0) takes
                // off.
                if ((mode == 2 || mode == 4 || mode == 1)
                        && (keysPressed[1] || runnerX + halfWidthScaled < spotX - 1400)) {
                    return;
                }

                if (mode == 1 && runnerX + halfWidthScaled < spotX - 1400) {
                    return;
                }

                if (runnerX + halfWidthScaled > spotX - 600 && runnerX + halfWidthScaled < spotX + 600) {
                    if (mode == 0) {
                        spotStates[0][0] = 2;
                    } else {
                        spotType = 2;
                    }

                    notifyHost(5);
                    speed += 1500;
                    energy += energyRate;
                } else if (runnerX + halfWidthScaled > spotX - 1400 && runnerX + halfWidthScaled < spotX + 1400) {
                    if (mode == 0) {
                        spotStates[0][0] = 1;
                    } else {
                        spotType = 1;
                    }

                    speed += 750;
                    energy += energyRate >> 1;
                }

                hurdleAlert = false;
                switch (mode) {
                    // Hurdle jump on key 0: launch speeds come from the run row and the grade, for
                    // example fast and perfect gives 8500 up and 7500 forward, both projected at
                    // 52°. velX uses sinLookup(142), which folds to the entry for 38; velY uses
                    // the entry for 52, negated because up is negative.
                    case 1: {
                        if (!keysPressed[0] && !prevButton0Held) {
                            break;
                        }
                        posX = runnerX;
                        posY = runnerY;
                        int launchUp;
                        int launchForward;
                        if (animMode == 1) {
                            if (spotType == 2) {
                                launchUp = 8500;
                                launchForward = 7500;
                            } else {
                                launchUp = 7000;
                                launchForward = 7000;
                            }
                        } else if (spotType == 2) {
                            launchUp = 7000;
                            launchForward = 7000;
                        } else {
                            launchUp = 6500;
                            launchForward = 6500;
                        }

                        int angle = 52;
                        velX = launchForward * sinLookup(angle + 90) >> 7;
                        velY = -(launchUp * sinLookup(angle)) >> 7;
                        accelX = 0;
                        phase = 3;
                        break;
                    }

                    // Long jump take-off at 22° with the current run speed, so a faster run-up
                    // flies further; jumpCount counts it toward the limit of three bounces.
                    case 2: {
                        posX = runnerX;
                        posY = runnerY;
                        int angle = 22;
                        velX = speed * sinLookup(angle + 90) >> 7;
                        velY = -(speed * sinLookup(angle)) >> 7;
                        accelX = 0;
                        velocityReset = true;
                        phase = 1;
                        jumpCount++;
                        hurdleAlert = false;
                        spotsPassed = -1;
                        break;
                    }

                    // Javelin release at 33° from the runner. javelinPowerStep counts quarters of
                    // the speed range above minSpeed: a range of 5000 (step 1250) and speed 5600,
                    // which is 2600 above, gives 3.
                    case 4: {
                        dartX = runnerX;
                        dartY = runnerY;
                        posX = dartX;
                        posY = dartY;
                        int angle = 33;
                        velX = speed * sinLookup(angle + 90) >> 7;
                        velY = -(speed * sinLookup(angle)) >> 7;
                        accelX = 0;
                        velocityReset = true;
                        phase = 1;
                        int stepSize = (maxSpeed - minSpeed) / 4;
                        javelinPowerStep = 1;
                        while (speed - minSpeed > javelinPowerStep * stepSize) {
                            javelinPowerStep++;
                        }
                        spotsPassed = -1;
                        break;
                    }

                    default:
                        break;
                }
            }
            updateRunRow();
        }
    }

    /**
     * The hurdle board lies 2150 units before the current hurdle; long jump and javelin share a
     * fixed board at 32000; other modes have none (-1).
     */
    private static int currentSpotX() {
        switch (mode) {
            case 0:
            case 1:
                return hurdlePositions[spotIndex] - 2150;
            case 2:
            case 4:
                return 32000;
            default:
                return -1;
        }
    }

    /**
     * Only the right edge is tested; the sprite row is spotType, so the board shows untouched,
     * graded or missed.
     */
    private void drawActionSpot(Graphics g) {
        int drawSpotX = currentSpotX() * 11 >> 8;
        switch (mode) {
            case 1:
            case 2:
            case 4:
                if (cameraX + 176 >= drawSpotX) {
                    drawSprite(g, drawSpotX - cameraX, laneY - cameraY - (actionSpotFrameHeight >> 1),
                            2, 4, 1, spotType, actionSpotsImage);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the event forward one frame. The step is capped at 200 ms so a long pause cannot carry
     * the athlete past a board or hurdle in one frame; energy is clamped, updateResultPanels refreshes
     * the items and soft key icons, then the mode's phase runs. The ring clock and the key snapshots
     * are updated last, so this frame's checks still see last frame's presses.
     */
    public final void update() {
        int step = Math.min(frameTime, 200);
        energy = clampValue(0, energy, maxEnergy);
        updateResultPanels();
        switch (mode) {
            case 0: // the sprint runs the hurdles' phases with no board, hurdle or ring
            case 1: { // hurdles
                // Checked before the phase switch, so a take-off turns phase 2 into 3 before the
                // running code moves the runner.
                if (phase == 2 && mode == 1) {
                    checkActionSpot();
                }

                switch (phase) {
                    case 0:
                        // Before the first press the countdown loops from 500 to -100, which makes
                        // drawCountdown blink the prompt while it is positive; a press starts the
                        // real count at 3100.
                        if (!countdownActive) {
                            if ((countdown -= step) < -100) {
                                countdown = 500;
                            }
                            if (keysPressed[2]) {
                                countdown = 3100;
                                countdownActive = true;
                            }
                            break;
                        }
                        // During the count, a press at or below 3000 ms (that is, after its first
                        // 100 ms) is a false start and uses up an attempt.
                        if (countdown > 0) {
                            countdown -= step;
                            // false start
                            if (keysPressed[2] && countdown <= 3000) {
                                attempt++;
                                phase = 6;
                            }
                            break;
                        }
                        // The countdown keeps falling below zero in phase 1, so -countdown is the
                        // reaction time.
                        phase = 1;
                        raceTime = 0;
                        rawRaceTime = 0;
                        break;

                    case 1: {
                        // raceTime is the raw time × 79/100, so 10000 ms raw shows as 7900.
                        raceTime = (rawRaceTime += step) * 79 / 100;
                        countdown -= step;
                        // With no press the start comes anyway once raceTime reaches 5000, with
                        // the slowest start.
                        if (!keysPressed[2] && raceTime < 5000) {
                            break;
                        }
                        // faster reaction gives a faster start
                        int reaction = -countdown;
                        int speedStep = maxSpeed - minSpeed >> 5;
                        // With max 6000 and min 2250, speedStep is 117, so a reaction under 250 ms
                        // starts at 2250 + 2340 = 4590 and one under 500 ms at 3888.
                        if (reaction < 250) {
                            speed = minSpeed + speedStep * 20;
                        } else if (reaction < 500) {
                            speed = minSpeed + speedStep * 14;
                        } else {
                            speed = minSpeed;
                        }
                        updateRunRow();
                        phase = 2;
                        velocityReset = false;
                        break;
                    }

                    case 2: {
                        raceTime = (rawRaceTime += step) * 79 / 100;
                        updateAnimation();
                        checkSpotCollision();
                        // Skips ahead to the first hurdle less than 1000 units behind the runner;
                        // each skip releases the speed hold and resets the board grade, and the
                        // index stays on the last hurdle. The alert and the speed hold apply while
                        // the board is at most 8000 units ahead.
                        while (mode == 1) {
                            if (hurdlePositions[spotIndex] - runnerX > -1000) {
                                if (runnerX + 8000 > hurdlePositions[spotIndex] - 2150
                                        && runnerX < hurdlePositions[spotIndex] - 2150) {
                                    hurdleAlert = true;
                                    skipDeceleration = true;
                                } else {
                                    hurdleAlert = false;
                                }
                                break;
                            }
                            spotIndex++;
                            skipDeceleration = false;
                            if (spotIndex >= hurdlePositions.length) {
                                spotIndex--;
                                break;
                            }
                            spotType = 3;
                        }

                        long stepL = step;
                        // particleGravity is added to velY per second, so it acts as each particle's
                        // gravity; a particle stops once it has fallen 102 px below the hurdle.
                        if (particleAlive != null) {
                            for (int i = 0; i < particleAlive.length; i++) {
                                if (particleAlive[i]) {
                                    particleVelY[i] = (int) (particleVelY[i] + (stepL * particleGravity[i] >> 10));
                                    particleX[i] = (int) (particleX[i] + (stepL * particleVelX[i] >> 10));
                                    particleY[i] = (int) (particleY[i] + (stepL * particleVelY[i] >> 10));
                                    if (particleY[i] > 102) {
                                        particleAlive[i] = false;
                                    }
                                }
                            }
                        }

                        updateSpeed(step);
                        cameraX = (runnerX * 11 >> 8) + cameraOffset;
                        // Crossing the finish at 304000 ends the running phase; the line is drawn
                        // at the same x in paint.
                        if (runnerX > 304000) {
                            phase = 4;
                        }
                        break;
                    }

                    case 3: { // jumping a hurdle
                        raceTime = (rawRaceTime += step) * 79 / 100;
                        // Falls under 7500 units/s²; runnerY is negative in the air, and once it
                        // turns positive the runner goes back on the lane with at least minSpeed
                        // and running resumes.
                        accelY = 7500;
                        posX = runnerX;
                        posY = runnerY;
                        updatePhysics(step);
                        runnerX = posX;
                        if ((runnerY = posY) > 0) {
                            speed = Math.max(minSpeed, speed);
                            phase = 2;
                            runnerY = 0;
                        }
                        cameraX = (runnerX * 11 >> 8) + cameraOffset;
                        // The camera follows up only once the runner is more than 51 px above the
                        // lane: runnerY -2000 is -86 px, giving cameraY -35, and anything lower
                        // clamps to 0.
                        if ((cameraY = 51 + (runnerY * 11 >> 8)) >= 0) {
                            cameraY = 0;
                        }
                        break;
                    }

                    case 4:
                        if (keysPressed[2]) {
                            finishTrigger = 1;
                            phase = 5;
                        }
                        // After the finish the runner keeps coasting and animating until it leaves
                        // the right edge.
                        if ((runnerX * 11 >> 8) < cameraX + 176) {
                            updateSpeed(step);
                            updateAnimation();
                        }
                        break;

                    case 5:
                        // The hurdles have a single scored run: the first press after the tally
                        // records the total in host.score if it is higher and ends the scene.
                        if (resultShown) {
                            if (keysPressed[2] || keysPressed[3]) {
                                if ((bestScore = totalScore) > host.score) {
                                    host.score = bestScore;
                                }
                                endScene();
                            }
                        } else if (finishTrigger == 1) {
                            updateScore();
                        }

                        if ((runnerX * 11 >> 8) < cameraX + 176) {
                            updateSpeed(step);
                            updateAnimation();
                        }
                        break;

                    // False start: a press restarts the countdown with a random extra 0 to 1549
                    // ms; after two false starts the next press ends the event.
                    case 6:
                        if (keysPressed[2]) {
                            if (attempt >= 2) {
                                endScene();
                                break;
                            }
                            phase = 0;
                            countdown = 3100 + randomInt(1550);
                        }
                        break;

                    default:
                        break;
                }

                if (runnerX > hurdlePositions[spotIndex]) {
                    hurdleAlert = false;
                }

                // Moves scrollCount on at each multiple of scrollPeriod; only the first crossing
                // selects the second direction set.
                if (runnerX >= (scrollCount + 1) * scrollPeriod) {
                    if (++scrollCount != 1) {
                        scrollForward = true;
                    } else {
                        scrollForward = false;
                    }
                }

                // running into a hurdle knocks it over
                if (mode == 1 && phase != 3 && runnerX + halfWidthScaled > hurdlePositions[spotIndex] && hurdleHit[spotIndex] != 1
                        && runnerX < hurdlePositions[spotIndex] + 2 * hurdleHalfWidth) {
                    // Hitting a hurdle costs 1500 speed, vibrates and starts a 2000 ms hitFlash
                    // with no ring pickup. The five parts get velocities of -500..499 across and
                    // -800..199 up with gravity 1200; the smoke gets -50..49 and -80..19 with
                    // gravity 300.
                    hurdleHit[spotIndex] = 1;
                    if ((speed -= 1500) < 0) {
                        speed = 0;
                    }

                    hitFlash = true;
                    hitTimer = 2000;
                    host.vibrate(500);
                    for (int i = 0; i < 5; i++) {
                        particleAlive[i] = true;
                        particleX[i] = 0;
                        particleY[i] = 0;
                        particleGravity[i] = 1200;
                        particleVelX[i] = randomInt(1000) - 500;
                        particleVelY[i] = randomInt(1000) - 800;
                    }

                    for (int i = 5; i < particleAlive.length; i++) {
                        particleAlive[i] = true;
                        particleX[i] = 0;
                        particleY[i] = 0;
                        particleGravity[i] = 300;
                        particleVelX[i] = randomInt(100) - 50;
                        particleVelY[i] = randomInt(100) - 80;
                    }

                    // Moves on to the next hurdle with an untouched board, staying on the last one
                    // at the end.
                    if (++spotIndex >= hurdlePositions.length) {
                        spotIndex--;
                    } else {
                        spotType = 3;
                    }
                }

                if (!hitFlash && mode == 1) {
                    // The point tested is the runner's front edge less the ring half size, lined
                    // up with rings stored by their corner.
                    collectRings(runnerX + 2 * halfWidthScaled - centerOffsetX, runnerY - centerOffsetY, ringData);
                }

                if ((hitTimer -= step) <= 0 && hitFlash) {
                    hitFlash = false;
                }
                break;
            }

            case 2: // long jump
                // The bounce marker animation runs down even before the start.
                if (stumbleTimer > 0) {
                    stumbleTimer -= step;
                }
                // Until the first press the prompt blinks; the press sets the run-up at minSpeed.
                if (!started) {
                    if ((countdown -= step) < -100) {
                        countdown = 500;
                    }
                    if (keysPressed[2]) {
                        started = true;
                        velocityReset = false;
                        speed = minSpeed;
                    }
                } else {
                    switch (phase) {
                        case 0:
                            // pauseTimer is -1 during a normal run-up; after a failed bounce it is
                            // 300, the spot checks stop, and the fall begins when it runs out.
                            if (pauseTimer == -1) {
                                checkSpotCollision();
                                checkActionSpot();
                            }

                            updateSpeed(step);
                            updateAnimation();
                            if (pauseTimer > 0 && (pauseTimer -= step) <= 0) {
                                phase = 7;
                                host.vibrate(500);
                                animTimerLong = 100L;
                            }

                            // All six run spots passed: the board comes next, so the warning
                            // shows.
                            if (spotsPassed == 6) {
                                hurdleAlert = true;
                            }
                            break;

                        case 1:
                            // Rises under 1200 units/s² of gravity; at the top (velY turning
                            // positive) the descent begins, and on the third bounce the ground
                            // from one screen past the runner becomes sand.
                            accelY = 1200;
                            updatePhysics(step);
                            runnerX = posX;
                            runnerY = posY;
                            if (velY > 0) {
                                velocityReset = false;
                                phase = 2;
                                if (jumpCount == 3) {
                                    trackEndX = (runnerX * 11 >> 8) + 176;
                                }
                            }
                            break;

                        case 2:
                            accelY = 1200;
                            // Holding key 2 with energy turns gravity into a net push of 800
                            // upward and drains 5000 energy per second, 244 in a 50 ms step.
                            if (keysHeld[2] && energy > 0) {
                                accelY -= 2000;
                                energy -= step * 5000 >> 10;
                                updateAnimation();
                            }

                            updatePhysics(step);
                            runnerX = posX;
                            // Within 800 units of the ground the landing window opens: the bounce
                            // is available again and the marker resets.
                            if ((runnerY = posY) > -800) {
                                jumpUsed = false;
                                spotType = 3;
                                phase = 3;
                            }
                            break;

                        case 3:
                            accelY = 1200;
                            updatePhysics(step);
                            runnerX = posX;
                            runnerY = posY;
                            // One bounce press per window: within 266 units of the ground it
                            // grades perfect, higher up good; a press made already on the ground
                            // also multiplies speed by 9/8.
                            if (!jumpUsed && jumpCount < 3 && keysPressed[0]) {
                                jumpUsed = true;
                                if (runnerY >= -266) {
                                    spotType = 2;
                                } else {
                                    spotType = 1;
                                }

                                if (runnerY >= 0) {
                                    speed = speed * 9 >> 3;
                                }
                            }

                            // At touchdown the third jump ends the event; a used bounce leads to
                            // phase 4 to take off again.
                            if (runnerY >= 0) {
                                if (jumpCount == 3) {
                                    phase = 5;
                                    host.vibrate(500);
                                    break;
                                }
                                if (jumpUsed) {
                                    runnerY = 0;
                                    phase = 4;
                                    break;
                                }
                                // With no press, a fast runner (over 1.5 × minSpeed) still bounces
                                // with the miss grade and speed cut to two thirds, 6000 becoming
                                // 4000; a slower one stops and falls after 300 ms.
                                if (speed > minSpeed * 3 / 2) {
                                    runnerY = 0;
                                    phase = 4;
                                    spotType = 0;
                                    speed = Math.max(minSpeed, (speed << 1) / 3);
                                    break;
                                }
                                runnerY = 0;
                                pauseTimer = 300;
                                phase = 0;
                            }
                            break;

                        case 4: {
                            // A one-frame phase: relaunches at 22° from the current speed, counts
                            // the jump and starts the 800 ms marker animation.
                            stumbleTimer = 800;
                            posX = runnerX;
                            posY = runnerY;
                            int angle = 22;
                            velX = speed * sinLookup(angle + 90) >> 7;
                            velY = -(speed * sinLookup(angle)) >> 7;
                            velocityReset = true;
                            jumpCount++;
                            phase = 1;
                            break;
                        }

                        case 5:
                            if (keysPressed[2]) {
                                phase = 6;
                                finishTrigger = 1;
                            }
                            break;

                        case 6:
                            // The first press after the tally stores this attempt's score text.
                            // The next press keeps the best score; after the third attempt it
                            // saves it to host.score and ends the scene, otherwise it resets
                            // for the next attempt.
                            if (resultShown) {
                                if (!keysPressed[2] && !keysPressed[3]) {
                                    break;
                                }
                                if (resultConfirmed) {
                                    attempt++;
                                    if (bestScore < totalScore) {
                                        bestScore = totalScore;
                                    }
                                    if (attempt >= 3) {
                                        if (bestScore > host.score) {
                                            host.score = bestScore;
                                        }
                                        endScene();
                                        break;
                                    }
                                    resetState();
                                    phase = 0;
                                    break;
                                }
                                attemptScores[attempt] = new StringBuffer().append("").append(totalScore).toString();
                                resultConfirmed = true;
                                break;
                            }
                            if (finishTrigger == 1) {
                                updateScore();
                            }
                            break;

                        case 7:
                            // Foul: plays the nine-frame fall at 100 ms per frame while sliding
                            // forward 2000 units per second, then a press records the foul and
                            // goes straight to the confirmed result, so the next press moves on.
                            if (fallFrame < 8) {
                                runnerX += step * 2000 >> 10;
                                if ((animTimerLong -= step) <= 0L) {
                                    animTimerLong += 100L;
                                    fallFrame++;
                                }
                                break;
                            }
                            if (keysPressed[2]) {
                                attemptScores[attempt] = "XXXXX";
                                resultConfirmed = true;
                                resultShown = true;
                                phase = 6;
                            }
                            break;

                        default:
                            break;
                    }

                    collectRings(runnerX + 2 * halfWidthScaled - centerOffsetX, runnerY - centerOffsetY, ringData);
                    cameraX = (runnerX * 11 >> 8) + cameraOffset;
                }
                // fineDistance is 9% of the distance past the line: 56889 units gives 5120, shown
                // as 5120>>9 = 10.
                if (phase != 6 && phase != 7 && runnerX > targetDistance) {
                    fineDistance = (runnerX - targetDistance) * 9 / 100;
                }
                break;

            case 3: // discus
                switch (phase) {
                    case 0:
                        // Idle prompt loop as in the hurdles; the press starts the spin at
                        // minSpeed.
                        if ((countdown -= step) < -100) {
                            countdown = 500;
                        }
                        if (keysPressed[2]) {
                            phase = 1;
                            velocityReset = false;
                            speed = minSpeed;
                        }
                        break;

                    case 1:
                        if (!velocityReset) {
                            // A press locks the meter once it is at least minSpeed: speed moves
                            // 27% of the way toward the meter value and is clamped to [minSpeed,
                            // maxSpeed], and the meter value is added to energy.
                            if (!powerPending && keysPressed[2] && powerMeter >= minSpeed) {
                                lastPowerGain = powerMeter;
                                if ((speed += computeLagSpeed(powerMeter)) < minSpeed) {
                                    speed = minSpeed;
                                }
                                if (speed > maxSpeed) {
                                    speed = maxSpeed;
                                }
                                powerPending = true;
                                if (mode == 3) {
                                    energy += powerMeter;
                                }
                            }

                            // The meter has reached the top: a lap with no press pulls speed
                            // toward minSpeed and clears the locked value.
                            if (powerMeter == maxPower) {
                                if (!powerPending) {
                                    speed += computeLagSpeed(minSpeed);
                                    lastPowerGain = 0;
                                }

                                // lapNumber counts laps from 1, so the throw comes at the end of the
                                // third lap: a release at 35° if that lap had a press, a foul
                                // otherwise.
                                if (mode == 3 && ++lapNumber > 3) {
                                    if (!powerPending) {
                                        phase = 6;
                                        host.vibrate(300);
                                    } else {
                                        posX = saucerX;
                                        posY = saucerY;
                                        int angle = 35;
                                        velX = speed * sinLookup(angle + 90) >> 7;
                                        velY = -(speed * sinLookup(angle)) >> 7;
                                        accelX = 0;
                                        velocityReset = true;
                                        phase = 2;
                                    }
                                }
                                powerMeter = 0;
                                powerPending = false;
                            }

                            // The meter rises by speed per second, so speed 4000 adds 195 in a 50
                            // ms step; it is clamped to exactly maxPower so the next frame's
                            // equality test ends the lap.
                            powerMeter += speed * step >> 10;
                            if (lapNumber == 3 && powerMeter > minSpeed) {
                                hurdleAlert = true;
                            }

                            if (powerMeter > maxPower) {
                                powerMeter = maxPower;
                            }

                            updateRunRow();
                        }
                        break;

                    case 2:
                        // The release flight goes on until the throw passes screen x 176 measured
                        // from the world origin, not from the camera; then steering starts.
                        if ((saucerX * 11 >> 8) >= 176) {
                            phase = 3;
                        }
                        accelY = 1200;
                        updatePhysics(step);
                        saucerX = posX;
                        saucerY = posY;
                        break;

                    case 3:
                        accelY = 1200;
                        if (lowAltitude) {
                            accelY = 2400;
                        }
                        // Holding key 2 with energy outside the low band gives a net 3000 upward
                        // and drains 8000 energy per second.
                        if (keysHeld[2] && energy > 0 && !lowAltitude) {
                            boostActive = true;
                            accelY = -3000;
                            energy -= step * 8000 >> 10;
                        } else if (lowAltitude) {
                            meterBlink = true;
                            boostActive = false;
                            if ((glowTimer -= step) <= -100) {
                                glowTimer = 200;
                            }
                        } else {
                            boostActive = false;
                            meterBlink = false;
                            if (lowAltitude && saucerY > -7000) {
                                lowAltitude = false;
                            }
                            glowTimer = 200;
                        }

                        updateEggmen();
                        collideEggmen(saucerX + saucerHalfWidth * 3 / 2, saucerY + saucerHalfHeight,
                                eggmanHalfWidth + saucerHalfWidth / 2);
                        updatePhysics(step);
                        saucerX = posX;
                        // The low band is between 11000 and 7000 units above the ground, tested
                        // after the move: inside it boosting is blocked, gravity doubles and the
                        // meter blinks; below 7000 the flag clears again.
                        if ((saucerY = posY) >= -11000) {
                            lowAltitude = true;
                        }

                        if (lowAltitude && saucerY >= -7000) {
                            lowAltitude = false;
                        }

                        // Touchdown ends the flight, vibrates and sets the right soft-key icon to 0.
                        if (saucerY >= 0) {
                            phase = 4;
                            host.vibrate(300);
                            host.setRightSoftKeyIcon(0);
                        }

                        // Half the horizontal distance counts: saucerX 102400 gives 51200, shown
                        // as 100.
                        fineDistance = saucerX * 50 / 100;
                        cameraX = (saucerX * 11 >> 8) + cameraOffset;
                        // Keeps the saucer at mid-screen once it is more than 102 px up; otherwise
                        // the view stays at ground level.
                        if ((cameraY = (saucerY * 11 >> 8) + 102) >= 0) {
                            cameraY = 0;
                        }

                        collectRings(saucerX + saucerHalfWidth - centerOffsetX, saucerY + saucerHalfHeight - centerOffsetY,
                                ringData);
                        // Two saucer frames alternating every 200 ms.
                        if ((saucerFrameTimer -= step) <= 0) {
                            saucerFrame++;
                            saucerFrameTimer = 200;
                            if (saucerFrame >= 2) {
                                saucerFrame = 0;
                            }
                        }
                        break;

                    case 4:
                        if (!keysPressed[2] && !keysPressed[3]) {
                            break;
                        }
                        phase = 5;
                        finishTrigger = 1;
                        break;

                    case 5:
                        if (resultShown) {
                            if (!keysPressed[2] && !keysPressed[3]) {
                                break;
                            }
                            if (resultConfirmed) {
                                attempt++;
                                if (bestScore < totalScore) {
                                    bestScore = totalScore;
                                }
                                if (attempt >= 3) {
                                    if (bestScore > host.score) {
                                        host.score = bestScore;
                                    }
                                    endScene();
                                    break;
                                }
                                resetState();
                                phase = 0;
                                break;
                            }
                            attemptScores[attempt] = new StringBuffer().append("").append(totalScore).toString();
                            resultConfirmed = true;
                            break;
                        }
                        if (finishTrigger == 1) {
                            updateScore();
                        }
                        break;

                    case 6:
                        // Foul: a press records it and goes to the confirmed result, so the next
                        // press moves on.
                        if (keysPressed[2]) {
                            attemptScores[attempt] = "XXXXX";
                            resultConfirmed = true;
                            resultShown = true;
                            phase = 5;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 4: // javelin
                // Idle prompt loop; the press starts the run-up at minSpeed.
                if (!started) {
                    if ((countdown -= step) < -100) {
                        countdown = 500;
                    }

                    if (keysPressed[2]) {
                        started = true;
                        velocityReset = false;
                        speed = minSpeed;
                    }
                } else {
                    switch (phase) {
                        case 0:
                            checkSpotCollision();
                            checkActionSpot();
                            updateSpeed(step);
                            updateAnimation();
                            if (spotsPassed == 6) {
                                hurdleAlert = true;
                            }
                            cameraX = (runnerX * 11 >> 8) + cameraOffset;
                            break;

                        case 1:
                            // The javelin flies on its own until it is one screen width ahead of
                            // the runner, then steered flight starts and the camera follows it.
                            if ((dartX * 11 >> 8) >= (runnerX * 11 >> 8) + 176) {
                                phase = 3;
                            }
                            accelX = 0;
                            accelY = 900;
                            updatePhysics(step);
                            dartX = posX;
                            dartY = posY;
                            break;

                        case 3: {
                            // Same low-band scheme as the discus but between 9000 and 7000 units
                            // up, with gravity doubled to 1800.
                            if (dartY >= -9000) {
                                lowAltitude = true;
                            }
                            if (lowAltitude && dartY >= -7000) {
                                lowAltitude = false;
                            }
                            if ((glowTimer -= step) <= -100) {
                                glowTimer = 200;
                            }

                            accelX = 0;
                            accelY = 900;
                            if (lowAltitude) {
                                accelY = 1800;
                            }

                            meterBlink = lowAltitude;
                            // flight angle from the velocity vector
                            int fixedX = FixedMath.toFixed(velX);
                            int fixedY = FixedMath.toFixed(velY);
                            launchAngle = FixedMath.round(FixedMath.toDegrees(FixedMath.atan(fixedY, fixedX)));
                            // angleError is how far the flight direction is from the angle the
                            // javelin is drawn at; drag on each axis is v² × sinLookup(angleError)
                            // >> 19, so a javelin pointing along its path feels none.
                            angleError = Math.abs(launchAngle - launchAngles[javelinAngleIndex]);
                            dragX = (long) (velX * velX) * sinLookup(angleError) >> 19;
                            dragY = (long) (velY * velY) * sinLookup(angleError) >> 19;
                            // Vertical drag is turned against the motion: while rising (velY ≤ 0)
                            // it is negated, so subtracting it pushes down.
                            if (velY <= 0) {
                                dragY = -dragY;
                            }

                            accelX = (int) (accelX - dragX);
                            accelY = (int) (accelY - dragY);
                            // Key 0 pushes along launchAngles[0] (-30°): forward by 4000 and up by
                            // 10000, each times the sine over 127, draining 1500 energy per
                            // second; it is blocked in the low band. Key 1 pushes along +30°,
                            // forward and down, at any height.
                            if (keysHeld[0] && energy > 0 && !lowAltitude) {
                                boostActive = true;
                                boostLeft2Active = true;
                                accelX += 4000 * sinLookup(launchAngles[0] + 90) >> 7;
                                accelY += 10000 * sinLookup(launchAngles[0]) >> 7;
                                energy -= step * 1500 >> 10;
                            }

                            if (keysHeld[1] && energy > 0) {
                                boostActive = true;
                                boostRight2Active = true;
                                accelX += 4000 * sinLookup(launchAngles[8] + 90) >> 7;
                                accelY += 10000 * sinLookup(launchAngles[8]) >> 7;
                                energy -= step * 1500 >> 10;
                            }

                            // Releasing the key that started a boost ends both boost flags.
                            if (keysReleased[1] && boostRight2Active || keysReleased[0] && boostLeft2Active) {
                                boostLeft2Active = false;
                                boostRight2Active = false;
                                boostActive = false;
                            }

                            // Adds velX × sinLookup(pointing angle) >> 12 to the vertical
                            // acceleration: a nose-up javelin (negative angle) gets lift, a
                            // nose-down one is pulled down.
                            liftAccel = velX * sinLookup(launchAngles[javelinAngleIndex]) >> 7 >> 5;
                            accelY = (int) (accelY + liftAccel);
                            updateEggmen();
                            // Obstacle hits are tested 6/7 of the way along the javelin, shifted
                            // up or down with the flight angle by at most javelinHalfHeight,
                            // reached at ±25°.
                            collideEggmen(dartX + (javelinHalfWidth << 1) * 6 / 7,
                                    dartY + javelinHalfHeight
                                            + clampValue(-javelinHalfHeight, launchAngle * javelinHalfHeight / 25, javelinHalfHeight),
                                    eggmanHalfWidth);
                            updatePhysics(step);
                            dartX = posX;
                            dartY = posY;
                            // Chooses the frame whose angle range holds the new flight angle, for
                            // example -10° falls in [-15, -8) and gives index 2, so the javelin
                            // turns to follow its path one frame behind.
                            if (launchAngle < -23) {
                                javelinAngleIndex = 0;
                            } else if (launchAngle < -15) {
                                javelinAngleIndex = 1;
                            } else if (launchAngle < -8) {
                                javelinAngleIndex = 2;
                            } else if (launchAngle < 0) {
                                javelinAngleIndex = 3;
                            } else if (launchAngle < 8) {
                                javelinAngleIndex = 4;
                            } else if (launchAngle < 15) {
                                javelinAngleIndex = 5;
                            } else if (launchAngle < 23) {
                                javelinAngleIndex = 6;
                            } else if (launchAngle < 30) {
                                javelinAngleIndex = 7;
                            } else {
                                javelinAngleIndex = 8;
                            }

                            // Lands when the middle of a quarter-height frame reaches the ground
                            // line.
                            if ((dartY * 11 >> 8) + (javelinQuarterHeight >> 1) >= 0) {
                                phase = 4;
                                host.vibrate(300);
                                host.setRightSoftKeyIcon(0);
                            }

                            cameraX = (dartX * 11 >> 8) + cameraOffset;
                            if ((cameraY = (dartY * 11 >> 8) + 102) >= 0) {
                                cameraY = 0;
                            }

                            // A quarter of the distance past the line counts toward the displayed
                            // distance.
                            if (dartX > targetDistance) {
                                fineDistance = (dartX - targetDistance) * 25 / 100;
                            }
                            break;
                        }

                        case 4:
                            if (!keysPressed[2] && !keysPressed[3]) {
                                break;
                            }
                            phase = 5;
                            finishTrigger = 1;
                            break;

                        case 5:
                            if (resultShown) {
                                if (!keysPressed[2] && !keysPressed[3]) {
                                    break;
                                }
                                if (resultConfirmed) {
                                    attempt++;
                                    if (bestScore < totalScore) {
                                        bestScore = totalScore;
                                    }
                                    if (attempt >= 3) {
                                        if (bestScore > host.score) {
                                            host.score = bestScore;
                                        }
                                        endScene();
                                        break;
                                    }
                                    resetState();
                                    phase = 0;
                                    break;
                                }
                                attemptScores[attempt] = new StringBuffer().append("").append(totalScore).toString();
                                resultConfirmed = true;
                                break;
                            }
                            if (finishTrigger == 1) {
                                updateScore();
                            }
                            break;

                        case 6:
                            if (fallFrame < 8) {
                                runnerX += step * 2000 >> 10;
                                if ((animTimerLong -= step) <= 0L) {
                                    animTimerLong += 100L;
                                    fallFrame++;
                                }
                                break;
                            }
                            if (keysPressed[2]) {
                                attemptScores[attempt] = "XXXXX";
                                resultConfirmed = true;
                                resultShown = true;
                                phase = 5;
                            }
                            break;

                        default:
                            break;
                    }
                }

                // Javelin picks up rings in every phase at the dart position, which stays at the
                // release point until the next throw.
                collectRings(dartX, dartY, ringData);
                break;

            default:
                break;
        }

        // The ring frame moves on every ringFramePeriod milliseconds; the leftover time carries over.
        if ((elapsedTicks += frameTime) >= ringFramePeriod) {
            elapsedTicks -= ringFramePeriod;
            if (++ringFrame >= 4) {
                ringFrame = 0;
            }
        }

        // Snapshot for the next frame's spot checks.
        prevActionHeld = keysPressed[2];
        prevButton0Held = keysPressed[0];
    }

    /**
     * rings.bin holds one leading byte, then one table per mode in mode order, each a short count
     * followed by 5-byte records; the tables before the current mode are skipped. Read errors are
     * swallowed and the stream is always closed.
     */
    private void loadRingData() {
        DataInputStream stream = ResourceUtils.openResourceStream("rings.bin");
        try {
            // The leading byte is read and ignored.
            stream.readByte();
            // skip the ring tables of the earlier events
            for (int s = 0; s < mode; s++) {
                short stageCount = stream.readShort();
                for (int j = 0; j < stageCount * 5; j++) {
                    stream.readByte();
                }
            }
            short count = stream.readShort();
            ringData = new int[count][3];
            for (int i = 0; i < count; i++) {
                int high = stream.readByte() & 0xff;
                int mid = stream.readByte() & 0xff;
                int low = stream.readByte() & 0xff;
                short yPos = stream.readShort();
                // A record packs a 20-bit x from the first byte's low nibble and the next two
                // bytes, with the type in the high nibble: bytes 0x13 0x02 0x40 give x 0x30240 =
                // 197184 and type 1, followed by a signed short y.
                ringData[i][0] = (high & 0xf) << 16 | mid << 8 | low;
                ringData[i][1] = yPos;
                ringData[i][2] = high >> 4 & 0xf;
            }
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    // counts the score up step by step; a key press finishes it at once
    private void updateScore() {
        // Counts the score up one tick per call while the tally runs, and copies the parts into
        // the host fields for the result screen.
        int baseLimit = baseScoreTable[mode];
        int multiplier = pointMultipliers[mode];
        // Setup on the first call of each attempt: host fields cleared, the base set to
        // baseScoreTable × multiplier, and the final values kept for a skip.
        if (firstFrame) {
            host.timeScore = 0;
            host.distanceScore = 0;
            host.ringsCollected = 0;
            host.pointsPerRing = 10;
            host.ringBonus = 0;
            host.elapsedSeconds = 0;
            host.distance = 0;
            host.score = 0;
            timeCounted = 0;
            baseScore = maxBaseScore = baseLimit * multiplier;
            maxDistanceScore = 0;
            switch (mode) {
                case 0:
                case 1: {
                    // Hurdles lose one multiplier for each full second over the first: raceTime
                    // 12500 takes off 12 multipliers.
                    int remaining = raceTime;
                    while (remaining > 1000) {
                        remaining -= 1000;
                        maxBaseScore -= multiplier;
                    }
                    break;
                }
                case 2:
                case 3:
                case 4:
                    maxDistanceScore = (fineDistance >> 9) * multiplier;
                    break;
                default:
                    break;
            }
            maxRingScore = ringCount * 10;
            firstFrame = false;
        }

        // One tick per call, largest first: rings by hundreds, tens and ones at 10 points each,
        // then race time by 100 s, 10 s and 1 s at one multiplier per second (the last second
        // or part of one is free, as in the skip value), then distance by
        // 100, 10 and 1 displayed units; when nothing is left the result is shown.
        if (ringCount > 100) {
            ringCount -= 100;
            bonusScore += 1000;
        } else if (ringCount > 10) {
            ringCount -= 10;
            bonusScore += 100;
        } else if (ringCount > 0) {
            ringCount--;
            bonusScore += 10;
        } else if (raceTime > 100000) {
            timeCounted += 100000;
            raceTime -= 100000;
            baseScore -= multiplier * 100;
        } else if (raceTime > 10000) {
            timeCounted += 10000;
            raceTime -= 10000;
            baseScore -= multiplier * 10;
        } else if (raceTime > 1000) {
            timeCounted += 1000;
            raceTime -= 1000;
            baseScore -= multiplier;
        } else if (raceTime > 0) {
            timeCounted += raceTime;
            raceTime = 0;
        } else if (fineDistance >> 9 > 100) {
            fineDistance -= 100 << 9;
            distanceScore += multiplier * 100;
        } else if (fineDistance >> 9 > 10) {
            fineDistance -= 10 << 9;
            distanceScore += multiplier * 10;
        } else if (fineDistance >> 9 > 0) {
            fineDistance -= 1 << 9;
            distanceScore += multiplier;
        } else {
            resultShown = true;
        }

        // Each tick plays sound 2 and calls ResourceUtils.sleep(32).
        if (!resultShown) {
            notifyHost(2);
            ResourceUtils.sleep(32);
        }

        // Key 2 or 3 jumps straight to the final values.
        if (keysPressed[2] || keysPressed[3]) {
            baseScore = maxBaseScore;
            timeCounted += raceTime;
            raceTime = 0;
            distanceScore = maxDistanceScore;
            fineDistance = 0;
            bonusScore = maxRingScore;
            ringCount = 0;
            resultShown = true;
        }

        // Time penalties cannot make the base score negative.
        if (baseScore < 0) {
            baseScore = 0;
        }

        totalScore = baseScore + distanceScore + bonusScore;
        host.timeScore = baseScore;
        host.distanceScore = distanceScore;
        host.ringsCollected = bonusScore / 10;
        host.pointsPerRing = 10;
        host.ringBonus = bonusScore;
        // The per-unit host fields are only computed when the multiplier is positive, which avoids
        // a division by zero.
        if (multiplier > 0) {
            host.elapsedSeconds = timeCounted / 1000;
        }

        if (multiplier > 0) {
            host.distance = host.distanceScore / multiplier;
        }

        host.score = totalScore;
    }

    /**
     * Draws sky bands, track tiles, three parallax grass rows, the stands, the ad boards and the
     * clouds. It also moves the parallax layers by the camera movement since the last paint.
     */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, 176, 204);
        // Fills 35 px sky bands from the top down to the top of the stands; each band is 36 px
        // tall, so neighbours overlap by one pixel and leave no gap.
        int skyBottom = groundBaseY - cameraY - groundTileHeights[0] - groundTileHeights[1] - groundTileHeights[2]
                - stadiumPillar.getHeight() * 7 / 10;
        int bandY;
        for (int band = 0; band < 6 && (bandY = band * 35) < skyBottom; band++) {
            g.setColor(skyColors[band]);
            g.fillRect(0, bandY, 176, 36);
        }

        g.setClip(0, 0, 176, 204);
        // Tiles start at the tile edge at or left of cameraX; tiles at or past trackEndX use the
        // sand image, which is reloaded if it was released.
        int firstTile = cameraX / trackTileWidth;
        for (int tileX = firstTile * trackTileWidth; tileX < firstTile * trackTileWidth + 176 + trackTileWidth - cameraOffset;
                tileX += trackTileWidth) {
            if (tileX < trackEndX) {
                if (groundTrackImage == null) {
                    groundTrackImage = loadImage("Ground_Track", null);
                }
                g.drawImage(groundTrackImage, tileX - cameraX + cameraOffset, groundBaseY - cameraY, Graphics.TOP | Graphics.LEFT);
            } else {
                if (groundSandImage == null) {
                    groundSandImage = loadImage("Ground_Sand", groundSandImage);
                }
                g.drawImage(groundSandImage, tileX - cameraX + cameraOffset, groundBaseY - cameraY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Camera movement since the last paint in pixels; each layer moves one pixel for every
        // stepsNeeded pixels of camera movement.
        int scrolled = cameraX - lastCameraX;
        lastCameraX = cameraX;

        for (int layer = 0; layer < 5; layer++) {
            int stepsNeeded;
            if (scrollForward) {
                scrollFraction[layer] += scrolled * parallaxDirA[layer];
                stepsNeeded = parallaxStepsA[layer];
            } else {
                scrollFraction[layer] += scrolled * parallaxDirB[layer];
                stepsNeeded = parallaxStepsB[layer];
            }

            // For example layer 0 going forward has direction -1 and 2 steps: a camera move of +10
            // gives five negative carries, moving the layer 5 px left.
            while (scrollFraction[layer] >= stepsNeeded) {
                scrollFraction[layer] -= stepsNeeded;
                scrollCounter[layer]++;
                // Layer offsets stay in (-width, 0], so each tiling loop starts at or left of the
                // screen edge.
                if (scrollCounter[layer] > 0) {
                    scrollCounter[layer] -= layerWrapWidths[layer];
                }
            }

            while (scrollFraction[layer] < 0) {
                scrollFraction[layer] += stepsNeeded;
                scrollCounter[layer]--;
                if (scrollCounter[layer] <= -layerWrapWidths[layer]) {
                    scrollCounter[layer] += layerWrapWidths[layer];
                }
            }
        }

        g.setClip(0, 0, 176, 204);
        // Grass row 0 sits on top of rows 1 and 2 and moves with layer 2, anchored at its
        // BOTTOM|LEFT.
        for (int x = scrollCounter[2]; x < 176 - cameraOffset; x += groundTileWidths[0]) {
            g.drawImage(groundTiles[0], x + cameraOffset,
                    groundBaseY - groundTileHeights[1] - groundTileHeights[2] - cameraY, Graphics.BOTTOM | Graphics.LEFT);
        }
        for (int x = scrollCounter[1]; x < 176 - cameraOffset; x += groundTileWidths[1]) {
            g.drawImage(groundTiles[1], x + cameraOffset, groundBaseY - groundTileHeights[2] - cameraY, Graphics.BOTTOM | Graphics.LEFT);
        }
        for (int x = scrollCounter[0]; x < 176 - cameraOffset; x += groundTileWidths[2]) {
            g.drawImage(groundTiles[2], x + cameraOffset, groundBaseY - cameraY, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.setClip(0, 0, 176, 204);
        // Each stand segment has three pillars, a banner on the middle one and four boards at
        // fixed offsets above the pillar line.
        for (int x = scrollCounter[3]; x < 176 - cameraOffset; x += standSegmentWidth) {
            int standX = x + cameraOffset;
            int standY = groundBaseY - cameraY - groundTileHeights[0] - groundTileHeights[1] - groundTileHeights[2];
            for (int part = 0; part < 3; part++) {
                int partX = standX + standSegmentWidth / 3 * part;
                g.drawImage(stadiumPillar, partX, standY, Graphics.BOTTOM | Graphics.LEFT);
                if (part == 1) {
                    g.drawImage(stadiumBanner, partX + 24, standY - 124, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            g.drawImage(stadiumBoard2, standX, standY - 42, Graphics.TOP | Graphics.LEFT);
            g.drawImage(stadiumBoard2, standX - standSegmentWidth / 2, standY - 90, Graphics.TOP | Graphics.LEFT);
            g.drawImage(stadiumBoard2, standX + standSegmentWidth / 2, standY - 90, Graphics.TOP | Graphics.LEFT);
            g.drawImage(stadiumBoard2, standX, standY - 137, Graphics.TOP | Graphics.LEFT);
        }

        // Ad boards move 1:1 with the camera; Java's % keeps the sign, so a negative cameraX gives
        // a positive remainder that is moved back by one width, -22 with width 100 giving 22 and
        // then -78.
        int adX = -cameraX % adWidth;
        g.setClip(0, 0, 176, 204);
        if (adX > 0) {
            adX -= adWidth;
        }
        for (int x = adX; x < 176; x += adWidth) {
            g.drawImage(adboardImage, x, groundBaseY - cameraY, Graphics.BOTTOM | Graphics.LEFT);
        }

        int cloudBase = scrollCounter[4];
        // Clouds drift 50 px per second on top of their parallax layer; each repeat of cloud width
        // + 350 draws all eight clouds.
        cloudOffset += 50 * frameTime >> 10;
        g.setClip(0, 0, 176, 204);
        int cloudY = groundBaseY - cameraY - groundTileHeights[0] - groundTileHeights[1] - groundTileHeights[2] - pillarHeight;
        for (int x = cloudBase - cloudOffset; x < 176; x += cloudImage.getWidth() + 350) {
            for (int c = 0; c < cloudOffsets.length; c++) {
                g.drawImage(cloudImage, x + cloudOffsets[c][0], cloudY - cloudOffsets[c][1], Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * Hurdles return the listed marker positions; long jump and javelin have six spots every 4000
     * units from 4000 to 24000; -1 means none left.
     */
    private static int getSpotX(int n) {
        switch (mode) {
            case 0:
            case 1:
                if (n < runSpotPositions.length) {
                    return runSpotPositions[n];
                }
                return -1;
            case 2:
            case 4:
                if (n < 6) {
                    return n * 4000 + 4000;
                }
                return -1;
            default:
                return -1;
        }
    }

    /**
     * Draws the spot just resolved with its grade row and the next spot as untouched (row 3).
     */
    private void drawRunSpots(Graphics g) {
        g.setClip(0, 0, 176, 204);
        int spotX;
        if (spotsPassed > 0 && (spotX = getSpotX(spotsPassed - 1)) != -1) {
            drawSprite(g, (spotX * 11 >> 8) - runSpotsImage.getWidth() / 2 - cameraX,
                    laneY - cameraY - runSpotFrameHeight / 2,
                    1, 4, 0, spotStates[0][0], runSpotsImage);
        }

        if ((spotX = getSpotX(spotsPassed)) != -1) {
            drawSprite(g, (spotX * 11 >> 8) - runSpotsImage.getWidth() / 2 - cameraX,
                    laneY - cameraY - runSpotFrameHeight / 2,
                    1, 4, 0, 3, runSpotsImage);
        }
    }

    /**
     * Draws the five hurdle parts at their offsets; a knocked hurdle adds each part's particle
     * displacement and draws the smoke image at particles 5 to 14.
     */
    private static void drawHurdle(Graphics g, int x, int y, boolean broken) {
        for (int h = 0; h < 5; h++) {
            if (broken) {
                g.drawImage(hurdleParts[h], x + hurdleOffsets[h << 1] + particleX[h],
                        y + hurdleOffsets[(h << 1) + 1] + particleY[h], Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(hurdleParts[h], x + hurdleOffsets[h << 1], y + hurdleOffsets[(h << 1) + 1], Graphics.TOP | Graphics.LEFT);
            }
        }

        if (broken) {
            for (int h = 5; h < hurdleParts.length; h++) {
                g.drawImage(hurdleParts[5], x + particleX[h], y + particleY[h], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The pad's right edge lies at trackTileWidth in world pixels.
     */
    private static void drawDiscusPad(Graphics g) {
        g.setClip(0, 0, 176, 204);
        g.drawImage(discusPad, trackTileWidth - discusPad.getWidth() - cameraX, groundBaseY - cameraY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Tiles the grass image from x to the right screen edge.
     */
    private static void drawGrassRow(Graphics g, int x) {
        g.setClip(0, 0, 176, 204);
        for (int px = x; px < 176; px += discusGrass.getWidth()) {
            g.drawImage(discusGrass, px, groundBaseY - cameraY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the bar background (image row 2, moved up two rows) over the full width, then row
     * `row` clipped to `fill` pixels; `lift` raises the bar by that many pixels.
     */
    private static void drawPowerBar(Graphics g, int fill, int lift, int row) {
        g.setClip(barX, barY - lift, barWidth, barHeight);
        g.drawImage(powerBarImage, barX, barY - 2 * barHeight - lift, Graphics.TOP | Graphics.LEFT);
        g.setClip(barX, barY - lift, fill, barHeight);
        g.drawImage(powerBarImage, barX, barY - row * barHeight - lift, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Zero energy draws the empty bar directly; otherwise the fill is the energy share of
     * barWidth.
     */
    private void drawPowerMeter(Graphics g) {
        try {
            if (energy == 0) {
                drawPowerBar(g, 0, 0, 0);
                return;
            }
            drawPowerBar(g, barWidth * energy / maxEnergy, 0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Blinks the warning near mid-screen: the shared clock restarts at 500 and the image shows
     * above 100 ms.
     */
    private static void drawWarning(Graphics g) {
        if ((warningBlink -= frameTime) <= 0) {
            warningBlink = 500;
        }

        if (warningBlink <= 100) {
            return;
        }
        g.setClip(0, 0, 176, 204);
        g.drawImage(warningImage, 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Shows race time as minutes:seconds for the hurdles (75300 ms gives 1:15) or the distance
     * (fineDistance>>9) for field events, and the ring count at the top right.
     */
    private void drawHud(Graphics g) {
        switch (mode) {
            case 0:
            case 1: {
                int seconds = raceTime / 1000;
                int sec = seconds % 60;
                int min = seconds / 60;
                drawText(g, 1, MainCanvas.texts[51] + ": " + min
                        + (sec < 10 ? ":0" : ":") + sec, 2, 0, 0);
                break;
            }
            case 2:
            case 3:
            case 4:
                drawText(g, 1, MainCanvas.texts[52] + (fineDistance >> 9), 2, 0, 0);
                break;
            default:
                break;
        }

        drawText(g, 1, "" + ringCount, 174, 0, 2);
        g.setClip(0, 0, 176, 204);
        String ringText = "" + ringCount;
        // The ring icon goes left of the count text, vertically centred on the first text line;
        // anchored at its VCENTER|RIGHT.
        g.drawImage(ringsIcon, 174 - host.font.measure(ringText), getTextHeight(1) / 2, Graphics.VCENTER | Graphics.RIGHT);
    }

    /**
     * Picks up rings near the given world point. Javelin uses a box the size of its frame, cut
     * into halves and quarters along the pointing direction; the other events use the hitRadiusSq
     * circle.
     */
    private void collectRings(int x, int y, int[][] rings) {
        if (rings == null) {
            return;
        }
        int boxWidth = 2 * javelinHalfWidth;
        int boxHeight = 2 * javelinHalfHeight;
        // Ring data must be sorted by x: the scan stops at the first ring past the right edge.
        for (int idx = firstRing; idx < rings.length; idx++) {
            try {
                if (mode != 0 && rings[idx][0] * 11 >> 8 > cameraX + 176) {
                    return;
                }
                // An uncollected ring more than 88 px left of the camera becomes the new scan
                // start.
                if (mode != 0 && rings[idx][0] * 11 >> 8 < cameraX - 88 && rings[idx][2] != 0 && firstRing != idx) {
                    firstRing = idx;
                } else if (mode == 4) {
                    // the javelin's box is tested in halves and quarters along its angle
                    if (rings[idx][2] != 0) {
                        // Level javelin: the box must span the ring vertically and its right edge
                        // must reach the ring's x.
                        if (javelinAngleIndex == 4) {
                            if (y <= rings[idx][1] && y + 2 * javelinHalfHeight >= rings[idx][1] + 2 * centerOffsetY
                                    && x + boxWidth >= rings[idx][0]) {
                                collectRing(idx, rings);
                            }
                        } else if (overlapsRing(x, y, boxWidth, boxHeight, idx, rings)) {
                            // Nose up (index below 4): the javelin lies along the rising diagonal,
                            // so only the upper-right and lower-left halves are tested, each
                            // narrowed to two quarter boxes on that diagonal.
                            if (javelinAngleIndex < 4) {
                                if (overlapsRing(x + (boxWidth >> 1), y, boxWidth >> 1, boxHeight >> 1, idx, rings)) {
                                    if (overlapsRing(x + (boxWidth >> 1) + (boxWidth >> 2), y, boxWidth >> 2, boxHeight >> 2, idx, rings)) {
                                        collectRing(idx, rings);
                                    } else if (overlapsRing(x + (boxWidth >> 1), y + (boxHeight >> 2), boxWidth >> 2, boxHeight >> 2, idx, rings)) {
                                        collectRing(idx, rings);
                                    }
                                }
                                if (overlapsRing(x, y + (boxHeight >> 1), boxWidth >> 1, boxHeight >> 1, idx, rings)) {
                                    if (overlapsRing(x + (boxWidth >> 2), y + (boxHeight >> 1), boxWidth >> 2, boxHeight >> 2, idx, rings)) {
                                        collectRing(idx, rings);
                                    } else if (overlapsRing(x, y + (boxHeight >> 1) + (boxHeight >> 2), boxWidth >> 2, boxHeight >> 2, idx, rings)) {
                                        collectRing(idx, rings);
                                    }
                                }
                            } else if (javelinAngleIndex > 4) {
                                // Nose down: the upper-left and lower-right halves, each narrowed
                                // to two quarter boxes on the falling diagonal.
                                if (overlapsRing(x, y, boxWidth >> 1, boxHeight >> 1, idx, rings)) {
                                    if (overlapsRing(x, y, boxWidth >> 2, boxHeight >> 2, idx, rings)) {
                                        collectRing(idx, rings);
                                    } else if (overlapsRing(x + (boxWidth >> 2), y + (boxHeight >> 2), boxWidth >> 2, boxHeight >> 2, idx, rings)) {
                                        collectRing(idx, rings);
                                    }
                                }
                                if (overlapsRing(x + (boxWidth >> 1), y + (boxHeight >> 1), boxWidth >> 1, boxHeight >> 1, idx, rings)) {
                                    if (overlapsRing(x + (boxWidth >> 1), y + (boxHeight >> 1), boxWidth >> 2, boxHeight >> 2, idx, rings)) {
                                        collectRing(idx, rings);
                                    } else if (overlapsRing(x + (boxWidth >> 1) + (boxWidth >> 2), y + (boxHeight >> 1) + (boxHeight >> 2),
                                            boxWidth >> 2, boxHeight >> 2, idx, rings)) {
                                        collectRing(idx, rings);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Circle test: squared distance from the point to the ring within hitRadiusSq.
                    long dx = rings[idx][0] - x;
                    long dy = rings[idx][1] - y;
                    if (dx * dx + dy * dy <= hitRadiusSq) {
                        collectRing(idx, rings);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Type 4 gives ten rings, type 8 gives energy (1500 for discus, 500 otherwise) and type 1 one
     * ring; the entry is then set to 0 so it is neither drawn nor picked up again.
     */
    private void collectRing(int idx, int[][] rings) {
        int type = rings[idx][2];
        if (type == 4) {
            ringCount += 10;
            notifyHost(1);
        } else if (type == 8) {
            if (mode == 3) {
                energy += 1500;
            } else {
                energy += 500;
            }
            notifyHost(1);
        } else if (type == 1) {
            ringCount++;
            notifyHost(1);
        }
        rings[idx][2] = 0;
    }

    /**
     * The ring's box runs from its stored x for centerOffsetX and from its y for 2*centerOffsetY;
     * the three vertical cases are the box top inside the ring, the box spanning it, and the box
     * bottom inside it.
     */
    private static boolean overlapsRing(int x, int y, int width, int height, int idx, int[][] rings) {
        boolean hit = false;
        if (x + width > rings[idx][0] && x < rings[idx][0] + centerOffsetX) {
            if (y >= rings[idx][1] && y < rings[idx][1] + 2 * centerOffsetY) {
                hit = true;
            } else if (y <= rings[idx][1] && y + height >= rings[idx][1] + 2 * centerOffsetY) {
                hit = true;
            } else if (y + height > rings[idx][1] && y + height <= rings[idx][1] + 2 * centerOffsetY) {
                hit = true;
            }
        }
        return hit;
    }

    /**
     * During the real count, each threshold at 3000, 2000, 1000 and 0 ms lowers countdownStage
     * once and plays sound 6; the matching banner text and colour are chosen from the remaining
     * time. Outside the count the prompt text shows while countdown is positive.
     */
    private void drawCountdown(Graphics g) {
        if (countdownActive) {
            switch (countdownStage) {
                case 1:
                    if (countdown <= 0) {
                        countdownStage = 0;
                        notifyHost(6);
                    }
                    break;
                case 2:
                    if (countdown <= 1000) {
                        countdownStage = 1;
                        notifyHost(6);
                    }
                    break;
                case 3:
                    if (countdown <= 2000) {
                        countdownStage = 2;
                        notifyHost(6);
                    }
                    break;
                case 4:
                    if (countdown <= 3000) {
                        countdownStage = 3;
                        notifyHost(6);
                    }
                    break;
                default:
                    break;
            }
            int textIndex = -1;
            int color = 8333344;
            if (countdown <= 0) {
                textIndex = 84;
                color += 2097152;
            } else if (countdown <= 1000 && countdown > 0) {
                textIndex = 83;
                color += 1048576;
            } else if (countdown <= 2000 && countdown > 0) {
                textIndex = 82;
            } else if (countdown <= 3000 && countdown > 0) {
                textIndex = 81;
                color -= 1048576;
            }
            if (textIndex >= 0) {
                drawBanner(g, MainCanvas.texts[textIndex], color);
            }
            return;
        }
        if (countdown > 0) {
            drawText(g, 1, MainCanvas.texts[53], 88, 102, 5);
        }
    }

    /**
     * Moves the frame on when its timer runs out: 100 ms per frame for the slow row and 80 ms for
     * the fast one, wrapping after eight frames (six for character 1's fast row).
     */
    private static void updateAnimation() {
        if ((animTimerLong -= frameTime) <= 0L) {
            switch (animMode) {
                case 0:
                    animFrame++;
                    animTimerLong += 100L;
                    break;
                case 1:
                    animFrame++;
                    animTimerLong += 80L;
                    if (character == 1 && animFrame >= 6) {
                        animFrame = 0;
                    }
                    break;
                default:
                    break;
            }
            if (animFrame >= 8) {
                animFrame = 0;
            }
        }
    }

    /**
     * The spin frame follows the meter: powerMeter / 571 with one wrap past 8, so 5000 gives 8 and
     * then frame 0; at release the last frame is held.
     */
    private static void drawSpinSprite(Graphics g) {
        int screenX = runnerX * 11 >> 8;
        int frame;
        if (phase == 2) {
            frame = 7;
        } else if ((frame = powerMeter / meterPerSpinFrame) >= 8) {
            frame -= 8;
        }
        drawSprite(g, screenX - cameraX - (actorWidth >> 1), laneY - actorHeight + 2 - cameraY,
                8, 1, frame, 0, spinSprite);
    }

    /**
     * Draws the flying saucer frame, with the glow image on top while boosting, or the landing
     * image once down.
     */
    private static void drawSaucer(Graphics g, boolean landed) {
        int screenX = saucerX * 11 >> 8;
        int offsetY = saucerY * 11 >> 8;
        g.setClip(0, 0, 176, 204);
        if (!landed) {
            drawSprite(g, screenX - cameraX, groundBaseY - cameraY + offsetY, 2, 1, saucerFrame, 0, saucerImage);
            if (boostActive) {
                g.drawImage(saucerGlowImage, screenX - cameraX, groundBaseY - cameraY + offsetY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.drawImage(saucerLandingImage, screenX - cameraX, groundBaseY - cameraY + offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // javelin stuck in the ground
    private static void drawLandedJavelin(Graphics g) {
        // Shows the top three quarters of J2's row 1 with its top a quarter frame above the ground
        // line, the rest clipped away below.
        int screenX = dartX * 11 >> 8;
        int frameHeight = javelinImage2.getHeight() / 4;
        g.setClip(screenX - cameraX, groundBaseY - (frameHeight >> 2) - cameraY, javelinImage2.getWidth(),
                3 * (frameHeight >> 2));
        g.drawImage(javelinImage2, screenX - cameraX, groundBaseY - (frameHeight >> 2) - cameraY - frameHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws visible rings from two before firstRing until the first one past the right edge; only
     * type-1 rings are drawn, so collected entries (type 0) vanish.
     */
    private void drawRings(Graphics g) {
        int ringDX;
        for (int idx = Math.max(0, firstRing - 2); idx < ringData.length
                && (ringDX = (ringData[idx][0] * 11 >> 8) - cameraX) <= 176; idx++) {
            int realRingY = groundBaseY + (ringData[idx][1] * 11 >> 8) - cameraY;
            if (ringDX >= -88 && realRingY >= -102 && realRingY <= 204) {
                switch (ringData[idx][2]) {
                    case 1:
                        drawSprite(g, ringDX, realRingY, 6, 1, ringFrame, 0, ringImage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Javelin uses the one-row sheet; other events take the row from animMode.
     */
    private static void drawRunningSprite(Graphics g) {
        int screenX = runnerX * 11 >> 8;
        if (mode == 4) {
            drawSprite(g, screenX - cameraX, laneY - actorHeight + 2 - cameraY + (runnerY * 11 >> 8),
                    8, 1, animFrame, 0, playerSprite);
            return;
        }
        drawSprite(g, screenX - cameraX, laneY - actorHeight + 2 - cameraY + (runnerY * 11 >> 8),
                8, 2, animFrame, animMode, playerSprite);
    }

    /**
     * The fall sheet has nine frames, stepped by fallFrame.
     */
    private static void drawFallSprite(Graphics g) {
        drawSprite(g, (runnerX * 11 >> 8) - cameraX, laneY - actorHeight + 2 - cameraY + (runnerY * 11 >> 8),
                9, 1, fallFrame, 0, fallSprite);
    }

    /**
     * Discus shows the first spin frame; the other events use the standing image with its bottom
     * on the lane.
     */
    private static void drawStationarySprite(Graphics g) {
        int screenX = runnerX * 11 >> 8;
        if (mode == 3) {
            drawSprite(g, screenX - cameraX - (actorWidth >> 1), laneY - actorHeight + 2 - cameraY,
                    8, 1, 0, 0, spinSprite);
            return;
        }
        g.drawImage(stationarySprite2, screenX - cameraX,
                laneY - stationarySprite2.getHeight() + 2 - cameraY + (runnerY * 11 >> 8), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clips to one frame and moves the whole sheet so frame (col, row) lands at (x, y): a 352 px
     * sheet with 8 columns gives 44 px frames, and column 3 is drawn at x - 132.
     */
    private static void drawSprite(Graphics g, int x, int y, int cols, int rows, int col, int row, Image img) {
        int frameWidth = img.getWidth() / cols;
        int frameHeight = img.getHeight() / rows;
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(img, x - col * frameWidth, y - row * frameHeight, Graphics.TOP | Graphics.LEFT);
    }

    private void drawText(Graphics g, int fontId, String text, int x, int y, int anchor) {
        host.font.drawAligned(g, text, x, y, anchor);
    }

    private int getTextHeight(int fontId) {
        return host.font.lineHeight;
    }

    /**
     * Returns min when value ≤ min, max when value ≥ max, otherwise value.
     */
    private static int clampValue(int min, int value, int max) {
        if (min >= value) {
            return min;
        }
        if (max <= value) {
            return max;
        }
        return value;
    }

    /**
     * Draws the banner of text 85 with text 54 blinking below it, on for 512 ms and off for 512
     * ms.
     */
    private void drawFoulBanner(Graphics g) {
        g.setClip(0, 0, 176, 204);
        drawBanner(g, MainCanvas.texts[85], 8333344);
        if ((System.currentTimeMillis() >> 9 & 1L) == 0L) {
            drawText(g, 1, MainCanvas.texts[54], 88, 102 + (getTextHeight(1) >> 1), 1);
        }
    }

    /**
     * Fills a band 1.5 text heights tall centred on a text line one text height above mid-screen.
     */
    private void drawBanner(Graphics g, String text, int color) {
        g.setClip(0, 0, 176, 204);
        int textH = getTextHeight(1);
        int textY = 102 - textH;
        g.setColor(color);
        g.fillRect(0, textY - textH * 3 / 4, 176, textH * 3 / 2);
        drawText(g, 1, text, 88, textY, 5);
    }

    /**
     * Draws the popup box with its bottom at ground level near the given world x and y, blinking
     * its distance number and the prompt in turn every 512 ms.
     */
    private void drawPopup(Graphics g, int x, int y) {
        boolean visible = (System.currentTimeMillis() >> 9 & 1L) == 0L;
        g.setClip(0, 0, 176, 204);
        if (popupImage != null) {
            int popupX = x - cameraX;
            int popupY = y - cameraY + groundBaseY - popupImage.getHeight();
            g.drawImage(popupImage, popupX, popupY, Graphics.TOP | Graphics.LEFT);
            if (visible) {
                drawText(g, 1, "" + (fineDistance >> 9), popupX + popupImage.getWidth() / 2,
                        popupY + popupImage.getHeight() / 4 - 1, 5);
            }
        }
        if (!visible) {
            drawText(g, 1, MainCanvas.texts[54], 88, 102 + (getTextHeight(1) >> 1), 5);
        }
    }

    /**
     * Clears the sign bit so the modulo gives 0 to range-1; range must be positive.
     */
    private static int randomInt(int range) {
        return (random.nextInt() & 0x7FFFFFFF) % range;
    }

    /**
     * Removes item 16 and changes host state: 29 when host.demoMode is set and host.demoDuration
     * is -1, 21 otherwise.
     */
    private void endScene() {
        if (MainCanvas.hasEntryType(host.pendingScreens, 16)) {
            MainCanvas.removeEntry(host.pendingScreens, 16);
        }
        if (host.demoMode && host.demoDuration == -1L) {
            host.dispatchAction(29, 0);
            return;
        }
        host.dispatchAction(21, 0);
    }

    /**
     * Keeps host items and soft key icons in line with the phase: during the tally item 17 is present;
     * after confirmation item 17 is swapped for 16; once the attempt is over attemptOver is set
     * and setLeftSoftKeyIcon(-1) called, otherwise setRightSoftKeyIcon(2) is called.
     */
    final void updateResultPanels() {
        if (finishTrigger == 1 && !resultConfirmed) {
            if (!MainCanvas.hasEntryType(host.pendingScreens, 17)) {
                MainCanvas.addEntry(host.pendingScreens, 17, 0);
            }
            host.setRightSoftKeyIcon(0);
            attemptOver = true;
        } else if (resultConfirmed) {
            if (MainCanvas.hasEntryType(host.pendingScreens, 17)) {
                MainCanvas.removeEntry(host.pendingScreens, 17);
            }
            if (!MainCanvas.hasEntryType(host.pendingScreens, 16)) {
                MainCanvas.addEntry(host.pendingScreens, 16, 0);
            }
            host.setRightSoftKeyIcon(0);
            attemptOver = true;
        } else if (mode == 4 && (phase == 5 || phase == 4 || phase == 6) || mode == 3 && (phase == 5 || phase == 4 || phase == 6)
                || mode <= 1 && (phase == 5 || phase == 4 || phase == 6) || mode == 2 && (phase == 6 || phase == 5 || phase == 7)) {
            attemptOver = true;
        } else {
            attemptOver = false;
        }

        if (attemptOver) {
            host.setLeftSoftKeyIcon(-1);
            return;
        }
        host.setRightSoftKeyIcon(2);
    }

    /**
     * Builds the character-specific resource name: the athlete prefix, an underscore, then name.
     */
    private static String prefixedImageName(String name) {
        return new StringBuffer().append(athleteNames[character]).append("_").append(name).toString();
    }

    /**
     * Loads only when the cached reference is null, so callers must set a field to null to force a
     * reload.
     */
    private static Image loadImage(String name, Image cached) {
        if (cached == null) {
            cached = ResourceUtils.loadImage(name);
        }
        return cached;
    }

    private void notifyHost(int sound) {
        host.playSound(sound);
    }

    // sine of an angle in degrees, scaled to 127
    private static int sinLookup(int n) {
        boolean negative = false;
        if (n < 0) {
            n = -n;
            negative = true;
        }

        if (n >= 360) {
            n %= 360;
        }

        if (n >= 180) {
            negative = !negative;
            n -= 180;
        }

        if (n > 90) {
            n = 180 - n;
        }

        if (negative) {
            return -sinTable[n];
        }
        return sinTable[n];
    }

    /**
     * Scales base by the character's percentage for this mode from skills.bin, read once at index
     * mode*4 + character: a byte of 110 turns 8000 into 8800.
     */
    private int skillScaled(int base) {
        if (skillData == null) {
            skillData = ResourceUtils.readResourceBytes("skills.bin");
        }
        return (skillData[(mode << 2) + character] & 0xFF) * base / 100;
    }
}
