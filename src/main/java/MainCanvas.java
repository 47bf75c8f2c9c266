/*
 * Runs the game's shell around AthleticsScene: the thread in run() loads resources in stages
 * behind timed splash screens, then drains a small message queue each pass and sends queued key
 * codes to the handler for menus, text pages, character choice, confirmations, score tables or the
 * running game. Handlers change state mostly through dispatchAction, which rebuilds two packed int
 * queues: messageQueue, read by run(), and pendingScreens, drawn in order by paint() on a 240x300
 * layout. It also rebuilds the option list, the soft-key actions and a four-deep screen history.
 * run() and paint() hand off through the painting flag, so state is changed and drawn in turn.
 * Settings, per-event progress and high scores are kept as records 1, 2 and 3 of the record store
 * "sog" and are written back after each change.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * A GameCanvas whose own run() loop drives the game; it is meant to run on a separate thread, and
 * keyPressed/keyReleased, hideNotify and paint arrive on the UI thread.
 */
final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * Set only by action 3; ends the main loop in run(), after which the MIDlet is destroyed.
     */
    private boolean exitRequested;

    // screens drawn by paint(), and messages handled by run(); each entry is type << 16 | param
    public int[] pendingScreens = new int[ 16 ];
    /**
     * Six entries only; addEntry drops a seventh without notice. An entry of 0 is empty, and run()
     * handles every non-zero entry in array order, so the front entry is handled first.
     */
    private int[] messageQueue  = new int[ 6 ];

    /**
     * Set when a handler rebuilds the queues or needs a fresh frame; run() and paint() stop
     * walking their queue after the current entry once it is true, so a rebuilt queue is not
     * walked with an index from the old one.
     */
    private boolean needsRedraw;

    /**
     * Text ids of language names, where index i is language code i + 1; the zero entries are never
     * listed because the 0xbe mask in menu 7 keeps codes 8 to 10 out.
     */
    private int[] languageNameIds = {
        58, 59, 60, 61, 62, 63, 64, 0, 0, 0
    };

    /**
     * Package visible; run() waits in its start loop and after a reload while this is true.
     */
    boolean suspended;
    /**
     * Cleared by showNotify and set by hideNotify; run() waits while it is true.
     */
    private boolean hidden;
    /**
     * Set by hideNotify and by a stall of over three seconds during a game; the next loop pass
     * stops sound, clears queued keys, waits until the canvas is neither hidden nor suspended, and
     * restarts the splash timer instead of painting.
     */
    boolean reloadRequested;
    /**
     * Set for one loop pass after a stall during a game so the game message pauses instead of
     * advancing; cleared at the end of every pass.
     */
    private boolean stalled;

    private volatile boolean running = true;
    /**
     * Handshake with paint(): run() sets it, asks for a repaint and spins until paint() clears it
     * in its last line, so game state is not changed while a frame is drawn.
     */
    private boolean painting;

    /**
     * Drawn by screen type 1, tiled when narrower than 240.
     */
    private Image menuBackground;

    /**
     * Image of the current splash step; cleared when the last step hands over to the main menu.
     */
    private Image splashImage;

    /**
     * Full-screen map drawn behind slot and character screens (screen type 12).
     */
    private Image hubImage;
    /**
     * May be null; every layout that uses it checks, and then starts its text just below the top
     * margin.
     */
    private Image logoImage;

    /**
     * Two frames picked by setFrame(0,0) and setFrame(1,0), drawn on each side of the selected
     * line.
     */
    private SpriteSheet cursorSprite =
            new SpriteSheet();
    /**
     * Frame (0,1) is drawn above a list and (0,0) below it, as scroll hints.
     */
    private SpriteSheet arrowsSprite =
            new SpriteSheet();
    /**
     * Soft-key icons picked by softKeyIcons; its frameHeight also sets how much of the 300-pixel
     * height the lists and panels leave free at the bottom.
     */
    SpriteSheet         iconsSprite  =
            new SpriteSheet();
    /**
     * One frame per event card; paint case 13 maps event types to frames and blinks the card on
     * the map.
     */
    private SpriteSheet eventsSprite =
            new SpriteSheet();

    /**
     * One frame per entry of characterOrder; the file loaded depends on demo mode.
     */
    private SpriteSheet charactersSprite =
            new SpriteSheet();

    /**
     * The three border sheets of drawSlotPanel; a frameWidth of 0 tells loadStage that the sheet,
     * and the stage that loads it, has not been loaded yet.
     */
    private SpriteSheet cornerSprite     =
            new SpriteSheet();
    private SpriteSheet topEdgeSprite    =
            new SpriteSheet();
    private SpriteSheet sideEdgeSprite   =
            new SpriteSheet();

    /**
     * Three frames, one per medal rank 0 to 2; paint case 18 draws one only when frameWidth is
     * non-zero.
     */
    private SpriteSheet medalsSprite      =
            new SpriteSheet();

    /**
     * Body font; its lineHeight sets the line step of nearly every list, page and panel.
     */
    public  BitmapFont  font;
    /**
     * Title font, drawn with letterSpacing -4 as set in loadStage 0.
     */
    public BitmapFont   titleFont;

    /**
     * Frame index of the left ([0]) and right ([1]) soft-key icon; -1 hides that icon.
     */
    private int[]       softKeyIcons = new int[ 2 ];

    /**
     * All UI strings of the current language, indexed by text id; replaced as a whole by
     * loadLanguage.
     */
    public static String[] texts;

    /**
     * Counts handled messages; run() calls System.gc() on passes where the count is a multiple of
     * 100.
     */
    private int         frameCount;
    /**
     * Time until which the current splash step stays; run() uses the wait to load the next
     * resource stage.
     */
    private long        splashUntil;
    /**
     * Time at which the event card on the map toggles between shown (800 ms) and hidden (200 ms).
     */
    private long        blinkDeadline;

    /**
     * Last scroll time on a text page; a held up or down key repeats the scroll once 250 ms have
     * passed.
     */
    private long        lastKeyRepeatTime = System.currentTimeMillis();

    private String      appVersion;

    private boolean     soundEnabled = true;

    private boolean     vibrationEnabled = true;

    private int         languageId = 0;
    /**
     * Only read and written with the settings record, so it survives a save unchanged.
     */
    private long        totalPlayTime;

    /**
     * True only when the app property is exactly "true" after trimming and a URL property is
     * present.
     */
    private boolean     upsellEnabled;
    private String      upsellUrl;

    /**
     * Counts menu passes from 0 to 75 while the upsell option is shown; labels starting with
     * texts[89] are hidden while it is below 7, so that option blinks.
     */
    private int         textBlinkTick = 0;

    /**
     * Set in loadStage 0 from app properties; it then limits play by time or by allowed events and
     * characters.
     */
    boolean     demoMode;
    private String      demoUrl;
    /**
     * Milliseconds of game time played in demo mode; reset when the limit is reached.
     */
    private long        demoElapsed   = 0L;
    /**
     * Demo time limit in seconds, compared against demoElapsed in milliseconds; -1 means no time
     * limit.
     */
    long      demoDuration  = -1L;
    /**
     * Count put into the demo text in place of '@'; -1 means unset, and demo mode without either
     * property uses 1.
     */
    private int         demoLevels    = -1;

    /**
     * Index into activeSlots and into the per-slot arrays; slotStats and slotHighScores keep four
     * ints per slot, so slot s starts at s << 2.
     */
    private int         selectedSlot;

    /**
     * Index into characterOrder on the character screen, wrapping at both ends.
     */
    private int         cursorIndex;

    /**
     * Result values shown by paint case 17; all are set to zero when a game starts, and score
     * decides ranking and qualification in action 21.
     */
    int         ringBonus;
    int         timeScore;
    int         ringsCollected;
    int         pointsPerRing;
    int         distanceScore;
    int         distance;
    int         elapsedSeconds;
    int         score;

    /**
     * Width of the slot panel; text inside it is wrapped to panelWidth - 20 to leave a 10-pixel
     * margin each side.
     */
    private int         panelWidth = 220;
    /**
     * Set to 250 by each screen that draws the panel, before drawSlotPanel reads it.
     */
    private int         panelHeight;

    /**
     * Shows texts[72] at the bottom of the ranking screen after a game that missed the lowest
     * target.
     */
    private boolean     showHint;

    /**
     * Blink state of the event card on the map, flipped by paint case 13.
     */
    private boolean     cursorVisible = true;

    /**
     * Halves the top offset of the title and option list; set for the language list shown at first
     * launch and cleared after the sound question.
     */
    private boolean     compactLayout;

    /**
     * Makes the main menu play sound 0 only the first time it opens.
     */
    private boolean     initialized;

    /**
     * Set by writeRecord when the record store is full; run() turns it into the storage popup
     * after the current pass.
     */
    private boolean     storageFull;
    /**
     * Keeps the storage popup to one showing per run of the application.
     */
    private boolean     storageFullReported;

    /**
     * Wrapped line data of the help pages, element [0] of wrapText, each read against the text it
     * was wrapped from.
     */
    private int[]       aboutLines, sprintHelpLines, longJumpHelpLines, hurdlesHelpLines, javelinHelpLines;
    /**
     * currentArt holds the lines of the text shown now; demoArt and promoArt are built only in
     * demo mode.
     */
    private int[]       discusHelpLines, controlsLines, scoringLines, currentArt, demoArt, promoArt;

    /**
     * Text that currentArt lines refer to; every drawTextRange call passes both together.
     */
    private String      headerText;
    /**
     * Y of the first text line on a text page; 50 is the top of the clip area, and scrolling down
     * lowers it towards scrollMin.
     */
    private int         scrollY = 0;
    private int         scrollMin;
    /**
     * Title shown above a scrolling text page.
     */
    private String      subtitle;

    /**
     * Makes the next game frame use a frameTime of 0, so time spent in menus or paused is not fed
     * to the scene.
     */
    private static boolean justResumed;
    /**
     * Time of the previous game frame, the base for frameTime.
     */
    private static long     lastFrameTime;

    private AthleticsScene board;

    /**
     * Text id of each event type's name, indexed by the value stored in activeSlots.
     */
    private static int[] menuLabelIds;

    /**
     * Event types in use, built in loadStage 2 from the mask 0x1f, which sets all five bits, so it
     * holds 0 to 4 in order.
     */
    private int[] activeSlots;
    /**
     * Help page id for each event type, passed as arg0 to action 11: type 0 opens page 13, type 1
     * page 9, and so on.
     */
    private int[] slotMenuIds = {
            13, 9, 10, 11, 12
    };

    /**
     * Four entries per slot, each with a character id in the top byte and a score in the low 24
     * bits; entries 0 to 2 are the targets, in falling order, and entry 3 the player's score when
     * it ranked last.
     */
    private int[] slotStats;

    /**
     * Text id of each character's name, by character id 0 to 3.
     */
    private static int[] characterLabelIds;

    /**
     * Maps the cursor position to a character id; filled as 0 to 3 in order.
     */
    private int[] characterOrder;

    /**
     * Text ids of the rank labels; -1 for the fourth row means that row has no label.
     */
    private static int[] medalLabelIds;

    /**
     * Top-left x,y of each event card on the hub image, by event type.
     */
    private static final int[][] cardPositions;

    /**
     * Indexed by AthleticsScene.tier (0 to 2): tier name, header band colour and body colour of
     * the slot panel.
     */
    private static int[] tierLabelIds;

    private static int[] tierBackgroundColors;

    private static int[] tierForegroundColors;

    /**
     * Tier of each slot; qualifying in a slot raises it by one, wrapping 2 back to 0.
     */
    private short[]     slotLevels;
    /**
     * Bytes of records.bin; each event type owns 11 bytes from type * 11, holding its scoring
     * values and three target bytes per tier.
     */
    private byte[]      savedRecords;
    /**
     * Rank of the last game in its slot's list, 0 to 3, from rankSlotScore.
     */
    private int         selectedSlotRank;
    /**
     * Character active before the last confirmation; a change forces new targets.
     */
    private int         savedCharacter;
    /**
     * True when the last game in a slot placed in the top three; the slot's tier advances the next
     * time it is entered.
     */
    private boolean[]   slotQualified;
    /**
     * Forces new targets on the next confirmation; set on the hub screen and by action 23.
     */
    private boolean     recordsDirty;
    /**
     * Four entries per slot with a character id in the top byte and score below it, best first; a
     * character id of 15 ends the used part of a slot's list.
     */
    private int[]       slotHighScores;
    /**
     * Last chosen cursorIndex per slot, stored with the slot state so the character screen reopens
     * on it.
     */
    private int[]       slotLastValues;

    /**
     * Holds the splash step run() last reached; paint draws the splash image unless it is 5 and
     * adds the demo text over step 2.
     */
    private int lastSoftKey;
    /**
     * Packed type << 16 | param, run by the soft keys via dispatchAction; -1 means the key does
     * nothing.
     */
    private int rightKeyAction;
    private int leftKeyAction;

    /**
     * Stack of visited menu screens and the cursor row each had; historyDepth indexes the top, and
     * the back actions pop it and reopen the screen below.
     */
    private int[] screenHistory = new int[ 4 ];
    private int[] cursorHistory = new int[ 4 ];
    private int   historyDepth  = 0;

    /**
     * Copy of the screen state under the storage popup; only the first two options are kept
     * because the popup itself adds just two.
     */
    private int savedOptionCount;
    private String savedOptionA, savedOptionB, savedHeader;
    private int[]  savedArt;
    private int savedLeftAction, savedRightAction;
    private int savedLeftIcon, savedRightIcon;
    private int savedValueA, savedValueB;

    private static Random random;

    /**
     * Current option list, at most eight entries; each value packs an action and its param, run
     * when that option is chosen.
     */
    private String[] optionLabels = new String[ 8 ];
    private int[]    optionValues = new int[ 8 ];
    private int optionCount;

    /**
     * Row of the option list under the cursor; some screens treat it as the slot index.
     */
    private int selectedOption;
    /**
     * First visible row of the option list, moved by paint to keep selectedOption in view.
     */
    private int scrollTop;

    /**
     * Four-slot ring of key codes written by keyPressed and read by run(); head equal to tail
     * means empty, so at most three unread keys can be told apart from an empty ring.
     */
    private int[] keyQueue = new int[ 4 ];
    private int keyQueueTail = 0;
    private int keyQueueHead = 0;

    /**
     * Keys held down, set and cleared by keyPressed/keyReleased: [0] up, [1] down, [4] select;
     * these are the only indexes ever set.
     */
    private boolean[] keysHeld = new boolean[ 5 ];

    /**
     * Plays, stops and resets the music; playSound checks soundEnabled first.
     */
    MidiPlayer soundPlayer = new MidiPlayer();

    static {
        new Integer( 0 );
        new Integer( 1 );
        new Integer( 2 );
        new Integer( 3 );
        new Integer( 4 );
        new Integer( 5 );
        new Integer( 6 );
        new Integer( 7 );
        new Integer( 8 );
        new Integer( 9 );
        new Integer( 10 );
        new Integer( 11 );
        new Integer( 12 );
        new Integer( 13 );
        new Integer( 14 );
        new Integer( 15 );
        new Integer( 16 );
        new Integer( 17 );
        new Integer( 18 );
        new Integer( 19 );
        new Integer( 20 );
        new Integer( 21 );
        new Integer( 22 );
        new Integer( 23 );
        new Integer( 24 );
        new Integer( 25 );
        new Integer( 26 );
        new Integer( 27 );
        new Integer( 28 );
        new Integer( 29 );
        new Integer( 30 );
        new Integer( 31 );
        // Label and layout tables read by index in dispatchAction and paint.
        menuLabelIds = new int[] { 26, 22, 24, 23, 25 };
        characterLabelIds = new int[] { 28, 29, 30, 31 };
        medalLabelIds = new int[] { 32, 33, 34, -1 };
        cardPositions = new int[][] {
            { 90, 61 },
            { 7, 80 },
            { 43, 127 },
            { 190, 183 },
            { 90, 241 }
        };
        tierLabelIds = new int[] { 35, 37, 38 };
        // Panel colours in 0xRRGGBB form as used by Graphics.setColor, one per tier.
        tierBackgroundColors = new int[] { 6800943, 15190310, 16617594 };
        tierForegroundColors = new int[] { 11057784, 13688432, 14854327 };
        new Integer( 0 );
        // Shared by every rollSlotStats call to shuffle which other characters hold which target.
        random = new Random();
    }

    /**
     * A zero entry counts as empty in every queue helper below, so clearing to 0 empties the
     * queue.
     */
    private static void clearIntSlots( int[] slots ) {
        for ( int i = 0; i < slots.length; i++ ) {
            slots[ i ] = 0;
        }
    }

    /**
     * Packs type into the high 16 bits and value into the low 16 bits at the first empty entry;
     * when no entry is empty the new one is dropped. For example addEntry(q, 9, 57) stores 9 << 16
     * | 57 = 589881.
     */
    public static void addEntry( int[] slots, int type, int value ) {
        for ( int i = 0; i < slots.length; i++ ) {
            if ( slots[ i ] == 0 ) {
                slots[ i ] = type << 16 | value & 0xFFFF;
                return;
            }
        }
    }

    /**
     * Puts the new entry at index 0 and shifts the rest up by one, stopping at the first empty
     * entry; on a full array the last entry falls off. Used so a popup's entries are handled and
     * drawn before those of the screen under it.
     */
    private static void insertEntry( int[] slots, int type, int value ) {
        int displaced = slots[ 0 ];
        slots[ 0 ] = type << 16 | value & 0xFFFF;
        for ( int i = 1; i < slots.length; i++ ) {
            if ( slots[ i ] == 0 ) {
                slots[ i ] = displaced;
                return;
            }
            int next = slots[ i ];
            slots[ i ] = displaced;
            displaced = next;
        }
    }

    /**
     * Clears only the first entry of the given type, which for entries added by insertEntry is the
     * one at the front.
     */
    public static boolean removeEntry( int[] slots, int type ) {
        for ( int i = 0; i < slots.length; i++ ) {
            if ( slots[ i ] != 0 && slots[ i ] >> 16 == type ) {
                slots[ i ] = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the first entry of type 2, keeps its type and writes the new value, returning the old
     * value as a sign-extended short; returns 0 when none is found.
     */
    private static int swapType2Entry( int[] slots, int type, int value ) {
        for ( int i = 0; i < slots.length; i++ ) {
            if ( slots[ i ] != 0 && slots[ i ] >> 16 == 2 ) {
                short old = (short) slots[ i ];
                slots[ i ] = 2 << 16 | value & 0xFFFF;
                return old;
            }
        }
        return 0;
    }

    /**
     * Checks the top 16 bits of every entry; paint uses it to see whether a title (type 9) will be
     * drawn above the option list.
     */
    public static boolean hasEntryType( int[] slots, int type ) {
        for ( int i = 0; i < slots.length; i++ ) {
            if ( slots[ i ] >> 16 == type ) return true;
        }
        return false;
    }

    /**
     * Same packing as addEntry; readers take the action with >> 16 and the param with a (short)
     * cast, so a param above 32767 comes back negative. For example packEntry(1, 6) is 65542.
     */
    static int packEntry( int type, int value ) {
        return type << 16 | value & 0xFFFF;
    }

    /**
     * Reads "<id>.lng", a short string count followed by that many UTF strings, into texts, then
     * rebuilds every wrapped help page from the new strings. A failed read is ignored, leaving
     * texts as it was, and the wrapping below then uses those strings.
     */
    private void loadLanguage( int langId )
    {
        int i;
        // Example: language 3 is read from the resource "3.lng".
        String path = new StringBuffer().append( Integer.toString( langId ) ).append( ".lng" ).toString();

        try {
            DataInputStream in = ResourceUtils.openResourceStream( path );
            texts = new String[ i = in.readShort() ];

            for ( int j = 0; j < i; j++ ) {
                texts[ j ] = in.readUTF();
            }

            in.close();
        } catch ( Exception e ) {
            // ignore
        }

        // Each page is wrapped at width 220 with the same arguments, and only element [0] of the
        // result is kept as its line data.
        sprintHelpLines = ResourceUtils.wrapText( texts[ 73 ], 220, 100, font )[ 0 ];

        longJumpHelpLines = ResourceUtils.wrapText( texts[ 74 ], 220, 100, font )[ 0 ];

        hurdlesHelpLines = ResourceUtils.wrapText( texts[ 75 ], 220, 100, font )[ 0 ];

        javelinHelpLines = ResourceUtils.wrapText( texts[ 76 ], 220, 100, font )[ 0 ];

        discusHelpLines = ResourceUtils.wrapText( texts[ 77 ], 220, 100, font )[ 0 ];

        controlsLines = ResourceUtils.wrapText( texts[ 78 ], 220, 100, font )[ 0 ];

        scoringLines = ResourceUtils.wrapText( texts[ 79 ], 220, 100, font )[ 0 ];

        // '@' in the text is replaced by the application version
        String ver = texts[ 80 ];
        // The '@' is replaced only when found past index 0, so a text starting with '@' is left as
        // is; "v@" with appVersion 1.0.0 becomes "v1.0.0".
        if ( (i = ver.indexOf( 64 )) > 0 ) {
            texts[ 80 ] = new StringBuffer().append( ver.substring( 0, i ) ).append( appVersion ).append( ver.substring( i + 1 ) ).toString();
        }
        aboutLines = ResourceUtils.wrapText( texts[ 80 ], 220, 100, font )[ 0 ];

        // A time limit takes precedence: texts[95] gets the duration in seconds, and only
        // otherwise texts[94] gets the level count; the changed text is what demoArt is wrapped
        // from.
        if ( demoMode ) {
            String demoTemplate = texts[ 95 ];

            if ( demoLevels > -1 ) demoTemplate = texts[ 94 ];

            i = demoTemplate.indexOf( 64 );

            if ( demoDuration > -1L ) {
                if ( i > 0 ) {
                    texts[ 95 ] = new StringBuffer().append( demoTemplate.substring( 0, i ) ).append( demoDuration ).append( demoTemplate.substring( i + 1 ) ).toString();
                }
                demoArt = ResourceUtils.wrapText( texts[ 95 ], 220, 100, font )[ 0 ];
            } else if ( demoLevels > -1 ) {
                if ( i > 0 ) {
                    texts[ 94 ] = new StringBuffer().append( demoTemplate.substring( 0, i ) ).append( demoLevels ).append( demoTemplate.substring( i + 1 ) ).toString();
                }
                demoArt = ResourceUtils.wrapText( texts[ 94 ], 220, 100, font )[ 0 ];
            }

            promoArt = ResourceUtils.wrapText( texts[ 93 ], 220, 100, font )[ 0 ];
        }
    }

    /**
     * Clears the scene's held, pressed and released flags for keys 0 to 3 so no key state carries
     * into a started, paused or resumed game.
     */
    private static void resetFlags()
    {
        for ( int j = 0; j < 4; j++ )
        {
            AthleticsScene.keysHeld[ j ] = AthleticsScene.keysPressed[ j ] = AthleticsScene.keysReleased[ j ] = false;
        }
    }

    /**
     * Sets both icons and both packed soft-key actions in one call; an action of -1 disables that
     * key in run().
     */
    public final void setKeyActions( int leftIcon, int leftAction, int rightIcon, int rightAction )
    {
        setRightSoftKeyIcon( rightIcon );
        setLeftSoftKeyIcon( leftIcon );
        leftKeyAction = leftAction;
        rightKeyAction = rightAction;
    }

    /**
     * The right key's icon is slot [1], drawn at the right edge by paint case 6.
     */
    public final void setRightSoftKeyIcon( int icon ) {
        if ( softKeyIcons[ 1 ] != icon ) {
            softKeyIcons[ 1 ] = icon;
        }
    }

    public final void setLeftSoftKeyIcon( int icon ) {
        if ( softKeyIcons[ 0 ] != icon ) {
            softKeyIcons[ 0 ] = icon;
        }
    }

    /**
     * Central state machine: action selects a case and arg0 is its parameter, and option values
     * and soft-key actions store the same pair packed, so choosing an option calls
     * dispatchAction(value >> 16, (short) value). Screen cases rebuild both queues and the option
     * list from scratch; back and confirm actions call it again recursively with the screen to
     * show.
     */
    final void dispatchAction( int action, int arg0 )
    {
        switch ( action )
        {
            case 1:
                // open the menu screen given by arg0
                resetInput();
                // Screen type 1 draws the menu background; the hub screen (arg0 2) draws the map
                // instead, so the background is left out for it.
                clearIntSlots( pendingScreens );
                if ( arg0 != 2 ) {
                    addEntry( pendingScreens, 1, 0 );
                }

                // Music keeps playing only when the main menu (arg0 1) is opened.
                if ( arg0 != 1 ) {
                    soundPlayer.stopPlayback();
                }

                clearIntSlots( messageQueue );
                needsRedraw = true;

                // The option list starts empty for every menu; each case below adds its own rows.
                optionCount = 0;

                scrollTop = 0;

                addEntry( messageQueue, 1, arg0 );

                // arg0 picks the menu; every case pushes itself onto the history unless it is
                // already on top, restores or sets the cursor row and queues its own screens.
                switch ( arg0 ) {
                    case 1:
                        // In demo mode a promotional row and a demo-info row replace the normal
                        // play row.
                        if ( demoMode ) {
                            addOption( texts[ 99 ], 27, 27 );
                        }
                        if ( demoMode ) {
                            addOption( texts[ 98 ], 30, 35 );
                        } else {
                            addOption( texts[ 8 ], 1, 2 );
                        }
                        if ( upsellEnabled ) {
                            addOption( texts[ 89 ], 26, 33 );
                        }
                        addOption( texts[ 14 ], 1, 4 );
                        addOption( texts[ 9 ], 1, 3 );
                        addOption( texts[ 10 ], 1, 5 );
                        addOption( texts[ 11 ], 11, 16 );
                        addOption( texts[ 7 ], 1, 6 );

                        // Left soft key (icon 3) opens the exit question, menu 6; the right key
                        // runs the selected row through action 5.
                        setKeyActions( 3, packEntry( 1, 6 ), 0, packEntry( 5, 0 ) );

                        // The main menu is always the bottom of the history, so back from any menu
                        // opened from here returns to it.
                        historyDepth = 0;

                        screenHistory[ historyDepth ] = 1;

                        selectedOption = cursorHistory[ historyDepth ];

                        // The saved row may come from a list of another length, so an out-of-range
                        // row falls back to the first.
                        if ( selectedOption < 0 || selectedOption >= optionCount ) {
                            selectedOption = 0;
                        }

                        addEntry( pendingScreens, 3, 0 );
                        addEntry( pendingScreens, 14, 0 );
                        if ( !initialized ) {
                            playSound( 0 );
                            initialized = true;
                        }
                        break;
                    // Hub map: one row per event type, each running action 14 with the row index
                    // as the slot.
                    case 2:
                        board.releaseStateImages();

                        for ( int i = 0; i < activeSlots.length; i++ ) {
                            addOption( texts[ menuLabelIds[ activeSlots[ i ] ] ], 14, i );
                        }

                        // The map opens on the last chosen slot rather than on the saved history
                        // row.
                        selectedOption = selectedSlot;

                        // Only pushed when not already on top, so coming back to the hub does not
                        // grow the four-deep history.
                        if ( screenHistory[ historyDepth ] != 2 ) {
                            screenHistory[ ++historyDepth ] = 2;
                        }

                        setKeyActions( 1, packEntry( 4, 0 ), 0, packEntry( 5, 0 ) );

                        addEntry( pendingScreens, 12, 0 );
                        addEntry( pendingScreens, 13, 0 );

                        cursorVisible = true;

                        // The event card starts shown and first toggles after 800 ms.
                        blinkDeadline = System.currentTimeMillis() + 800L;

                        // Makes the next confirmation roll fresh targets, so each visit to the map
                        // gives new opponents.
                        recordsDirty = true;
                        break;
                    // Settings menu: sound and vibration rows run action 9 and relabel themselves
                    // in place, the language row opens menu 7 and the last row opens the reset
                    // question, menu 27.
                    case 3:
                        addOption( new StringBuffer().append( texts[ 19 ] ).append( soundEnabled ? texts[ 4 ] : texts[ 5 ] ).toString(), 9, 30 );

                        addOption( new StringBuffer().append( texts[ 20 ] ).append( vibrationEnabled ? texts[ 4 ] : texts[ 5 ] ).toString(), 9, 31 );

                        addOption( texts[ 57 ], 1, 7 );

                        addOption( texts[ 21 ], 1, 27 );

                        if ( screenHistory[ historyDepth ] != 3 ) {
                            screenHistory[ ++historyDepth ] = 3;
                        }

                        selectedOption = cursorHistory[ historyDepth ];

                        setKeyActions( 1, packEntry( 8, 0 ), 0, packEntry( 5, 0 ) );

                        addEntry( pendingScreens, 3, 0 );
                        addEntry( pendingScreens, 14, 0 );

                        // Type 9 draws texts[9] as the screen title above the list.
                        addEntry( pendingScreens, 9, 9 );
                        break;
                    // High score menu: each event row runs action 12 with its slot index.
                    case 4:
                        for ( int i = 0; i < activeSlots.length; i++ ) {
                            addOption( texts[ menuLabelIds[ activeSlots[ i ] ] ], 12, i );
                        }
                        setKeyActions( 1, packEntry( 4, 0 ), 0, packEntry( 5, 0 ) );

                        if ( screenHistory[ historyDepth ] != 4 ) {
                            screenHistory[ ++historyDepth ] = 4;
                        }

                        selectedOption = cursorHistory[ historyDepth ];

                        addEntry( pendingScreens, 3, 0 );
                        addEntry( pendingScreens, 14, 0 );
                        addEntry( pendingScreens, 9, 14 );
                        break;
                    // Help menu: one page per event, whose page id comes from slotMenuIds, then
                    // the controls page (14) and the scoring page (15).
                    case 5:
                        System.out.println( "help" );
                        for ( int i = 0; i < activeSlots.length; i++ ) {
                            addOption( texts[ menuLabelIds[ activeSlots[ i ] ] ], 11, slotMenuIds[ activeSlots[ i ] ] );
                        }

                        addOption( texts[ 15 ], 11, 14 );

                        addOption( texts[ 16 ], 11, 15 );

                        setKeyActions( 1, packEntry( 4, 0 ), 0, packEntry( 5, 0 ) );

                        if ( screenHistory[ historyDepth ] != 5 ) {
                            screenHistory[ ++historyDepth ] = 5;
                        }

                        selectedOption = cursorHistory[ historyDepth ];

                        addEntry( pendingScreens, 3, 0 );
                        addEntry( pendingScreens, 14, 0 );
                        addEntry( pendingScreens, 9, 10 );
                        break;
                    // Exit question: "yes" runs action 3, "no" runs the back action 4; the cursor
                    // starts on "no" (row 1).
                    case 6:
                        setKeyActions( 1, packEntry( 4, 0 ), 0, packEntry( 5, 0 ) );

                        addOption( texts[ 1 ], 3, 0 );
                        addOption( texts[ 2 ], 4, 0 );

                        selectedOption = 1;

                        // Pushed without the top check because the question is only opened from
                        // other screens.
                        historyDepth++;

                        screenHistory[ historyDepth ] = 6;

                        // currentArt is wrapped from headerText, and paint case 7 draws both above
                        // the two answers.
                        headerText = texts[ 0 ];
                        currentArt = ResourceUtils.wrapText( headerText, 220, 100, font )[ 0 ];

                        addEntry( pendingScreens, 14, 0 );
                        addEntry( pendingScreens, 7, 0 );
                        break;
                    // Language list: code 1 is always the first row and the loop adds the other
                    // codes allowed by the mask.
                    case 7:
                        selectedOption = 0;

                        addOption( texts[ languageNameIds[ 0 ] ], 2, 1 );
                        if ( 1 == languageId ) {
                            selectedOption = 0;
                        }

                        for ( int i = 0; i < languageNameIds.length; i++ ) {
                            int langCode = i + 1;

                            // 0xbe sets bits 1 to 5 and 7, so the loop adds codes 2, 3, 4, 5 and
                            // 7; code 1 is skipped because it was added above.
                            if ( langCode != 1 && ( 0xbe & 1 << langCode ) != 0 ) {
                                addOption( texts[ languageNameIds[ i ] ], 2, langCode );
                                // The cursor starts on the current language; optionCount - 1 is
                                // the row just added.
                                if ( langCode == languageId ) {
                                    selectedOption = optionCount - 1;
                                }
                            }
                        }

                        if ( selectedOption < 0 || selectedOption >= optionCount ) {
                            selectedOption = 0;
                        }

                        screenHistory[ ++historyDepth ] = 7;

                        // Depth 1 means the list was opened at first launch with an empty history,
                        // so there is no back key and the layout is compacted.
                        if ( historyDepth > 1 ) {
                            setKeyActions( 1, packEntry( 4, 0 ), 0, packEntry( 5, 0 ) );
                            addEntry( pendingScreens, 14, 0 );
                        } else {
                            setKeyActions( -1, -1, 0, packEntry( 5, 0 ) );
                            compactLayout = true;
                        }

                        addEntry( pendingScreens, 3, 0 );
                        addEntry( pendingScreens, 9, 57 );
                        break;
                    // Sound question at first launch: each row runs action 7 with 1 or 0, and the
                    // cursor starts on "no".
                    case 8:
                        addOption( texts[ 4 ], 7, 1 );
                        addOption( texts[ 5 ], 7, 0 );
                        selectedOption = 1;
                        setKeyActions( -1, -1, 0, packEntry( 5, 0 ) );
                        addEntry( pendingScreens, 3, 0 );
                        addEntry( pendingScreens, 9, 18 );
                        break;
                    // Reset question: "yes" runs action 16, which clears the high scores.
                    case 27:
                        setKeyActions( 1, packEntry( 4, 0 ), 0, packEntry( 5, 0 ) );
                        addOption( texts[ 1 ], 16, 0 );
                        addOption( texts[ 2 ], 4, 0 );

                        selectedOption = 1;
                        historyDepth++;
                        screenHistory[ historyDepth ] = 27;

                        headerText = texts[ 48 ];
                        currentArt = ResourceUtils.wrapText( headerText, 220, 100, font )[ 0 ];

                        addEntry( pendingScreens, 14, 0 );
                        addEntry( pendingScreens, 7, 0 );
                        break;
                    // Pause menu, which replaces the whole history; its first row and the left
                    // soft key both resume via action 19.
                    case 28:
                        // pause menu
                        addOption( texts[ 13 ], 19, 0 );
                        addOption( texts[ 14 ], 1, 4 );
                        addOption( texts[ 9 ], 1, 3 );
                        addOption( texts[ 10 ], 1, 5 );
                        addOption( texts[ 11 ], 11, 16 );
                        addOption( texts[ 17 ], 1, 29 );
                        setKeyActions( 1, packEntry( 19, 0 ), 0, packEntry( 5, 0 ) );
                        historyDepth = 0;
                        screenHistory[ historyDepth ] = 28;
                        selectedOption = cursorHistory[ historyDepth ];
                        addEntry( pendingScreens, 3, 0 );
                        addEntry( pendingScreens, 14, 0 );
                        break;
                    // Quit question during a game: "yes" returns to the main menu via action 18,
                    // or in demo mode shows the demo-over page via action 29.
                    case 29:
                        if ( demoMode ) {
                            addOption( texts[ 1 ], 29, 0 );
                        } else {
                            addOption( texts[ 1 ], 18, 0 );
                        }
                        addOption( texts[ 2 ], 4, 0 );
                        selectedOption = 1;
                        screenHistory[ ++historyDepth ] = 29;
                        headerText = texts[ 49 ];
                        currentArt = ResourceUtils.wrapText( headerText, 220, 100, font )[ 0 ];
                        addEntry( pendingScreens, 14, 0 );
                        addEntry( pendingScreens, 7, 0 );
                        setKeyActions( 1, packEntry( 4, 0 ), 0, packEntry( 5, 0 ) );
                        break;
                }

                // Soft-key icons are queued last so they are drawn over every other screen part.
                addEntry( pendingScreens, 6, 0 );
                return;
            case 2:
                // language chosen
                if ( languageId != arg0 ) {
                    // The language file is reloaded only when the code changes, which also
                    // rebuilds every wrapped page.
                    loadLanguage( arg0 );
                    languageId = arg0;
                }

                // At first launch the history is at most one deep, so the choice is saved and the
                // sound question follows; otherwise action 8 saves and goes back.
                if ( historyDepth <= 1 ) {
                    saveSettings();
                    dispatchAction( 1, 8 );
                    return;
                }
                dispatchAction( 8, 0 );
                return;
            case 3:
                // Only sets exitRequested; the main loop finishes its current pass before it
                // exits.
                soundPlayer.stopAndReset();
                exitRequested = true;
                return;
            case 4:
                // back to the previous screen
                cursorHistory[ historyDepth ] = 0;

                // The cursor of the screen being left is forgotten, so that screen opens on row 0
                // next time.
                historyDepth--;

                dispatchAction( 1, screenHistory[ historyDepth ] );
                return;
            case 5:
                // Runs the option under the cursor; the right soft key of most menus is
                // packEntry(5, 0), which lands here.
                dispatchAction( optionValues[ selectedOption ] >> 16, (short) optionValues[ selectedOption ] );
                return;
            case 6:
                return;
            case 7:
                // arg0 1 turns sound on and 0 turns it off; the choice is saved and the splash
                // sequence starts at step 1, as on a normal launch.
                soundEnabled = (byte) arg0 == 1;

                saveSettings();
                clearIntSlots( messageQueue );
                needsRedraw = true;
                splashImage = ResourceUtils.loadImage( "Pub" );
                addEntry( messageQueue, 2, 1 );
                clearIntSlots( pendingScreens );
                addEntry( pendingScreens, 4, 0 );
                // The first splash step lasts two seconds before run() moves to the next.
                splashUntil = System.currentTimeMillis() + 2000L;
                compactLayout = false;
                return;
            case 8:
                saveSettings();
                // Same as action 4 but saves the settings first; the settings and language menus
                // return through it.
                cursorHistory[ historyDepth ] = 0;
                historyDepth--;
                dispatchAction( 1, screenHistory[ historyDepth ] );
                return;
            case 9:
                // Toggles flip the flag and swap the row's label to texts[4] or texts[5] without
                // rebuilding the menu.
                switch ( arg0 ) {
                    case 30:
                        if ( soundEnabled ) {
                            optionLabels[ selectedOption ] = new StringBuffer().
                                append( texts[ 19 ] ).append( texts[ 5 ] ).toString();
                            soundEnabled = false;
                            soundPlayer.stopPlayback();
                        } else {
                            optionLabels[ selectedOption ] = new StringBuffer().
                                append( texts[ 19 ] ).append( texts[ 4 ] ).toString();
                            soundEnabled = true;
                            // Turning sound on plays track 2 at once as feedback, and turning
                            // vibration on vibrates for 500 ms.
                            playSound( 2 );
                        }
                        break;
                    case 31:
                        if ( vibrationEnabled ) {
                            optionLabels[ selectedOption ] = new StringBuffer().
                                append( texts[ 20 ] ).append( texts[ 5 ] ).toString();
                            vibrationEnabled = false;
                        } else {
                            optionLabels[ selectedOption ] = new StringBuffer().
                                append( texts[ 20 ] ).append( texts[ 4 ] ).toString();
                            vibrationEnabled = true;
                            vibrate( 500 );
                        }
                        break;
                }
                return;
            case 10: {
                // scroll the text page
                int step = font.lineHeight - 3;
                // arg0 0 moves the text down (towards the top of the page) and arg0 1 moves it up;
                // scrollY is clamped to the range scrollMin to 50. With lineHeight 15 the step is
                // 12, so from 50 an arg0 of 0 gives 62, clamped back to 50.
                if ( arg0 == 0 ) {
                    scrollY += step;
                    if ( scrollY > 50 ) {
                        scrollY = 50;
                    }
                }
                if ( arg0 == 1 ) {
                    scrollY -= step;
                    if ( scrollY < scrollMin ) {
                        scrollY = scrollMin;
                    }
                }
                return;
            }
            case 11:
                // show a text page
                resetInput();
                // arg0 picks the page: 9 to 13 are the event help pages, 14 controls, 15 scoring
                // and 16 about. Paint case 8 recomputes scrollMin from the page length on each
                // frame, so -300 only holds until the first draw.
                clearIntSlots( pendingScreens );
                addEntry( pendingScreens, 1, 0 );
                clearIntSlots( messageQueue );
                needsRedraw = true;
                addEntry( messageQueue, 4, arg0 );
                setKeyActions( 1, packEntry( 4, 0 ), -1, -1 );
                screenHistory[ ++historyDepth ] = 11;
                scrollMin = -300;
                switch ( arg0 ) {
                    case 9:
                        subtitle = texts[ 22 ];
                        currentArt = sprintHelpLines;
                        headerText = texts[ 73 ];
                        break;
                    case 10:
                        subtitle = texts[ 24 ];
                        currentArt = longJumpHelpLines;
                        headerText = texts[ 74 ];
                        break;
                    case 11:
                        subtitle = texts[ 23 ];
                        currentArt = hurdlesHelpLines;
                        headerText = texts[ 75 ];
                        break;
                    case 12:
                        subtitle = texts[ 25 ];
                        currentArt = javelinHelpLines;
                        headerText = texts[ 76 ];
                        break;
                    case 13:
                        subtitle = texts[ 26 ];
                        currentArt = discusHelpLines;
                        headerText = texts[ 77 ];
                        break;
                    case 14:
                        subtitle = texts[ 15 ];
                        currentArt = controlsLines;
                        headerText = texts[ 78 ];
                        break;
                    case 15:
                        subtitle = texts[ 16 ];
                        currentArt = scoringLines;
                        headerText = texts[ 79 ];
                        // The scoring page sets scrollMin to 0, as its start limit before the
                        // first draw.
                        scrollMin = 0;
                        break;
                    case 16:
                        // Opening the about page stops the music.
                        soundPlayer.stopPlayback();
                        subtitle = texts[ 11 ];
                        currentArt = aboutLines;
                        headerText = texts[ 80 ];
                        break;
                }
                // Every page opens scrolled to its top.
                scrollY = 50;
                addEntry( pendingScreens, 8, 0 );
                addEntry( pendingScreens, 6, 0 );
                return;
            case 12:
                // high score table of one slot
                resetInput();
                // One event's high score table; arg0 is the slot, and paint case 10 draws it.
                clearIntSlots( pendingScreens );
                addEntry( pendingScreens, 1, 0 );
                clearIntSlots( messageQueue );
                needsRedraw = true;
                // Message 7 lets left and right step through the option list left by menu 4,
                // opening each slot's table in turn.
                addEntry( messageQueue, 7, arg0 );
                setKeyActions( 1, packEntry( 4, 0 ), -1, -1 );
                // The depth only grows when coming from another screen, so moving sideways between
                // tables replaces the top entry instead of filling the history.
                if ( screenHistory[ historyDepth ] != 12 ) {
                    historyDepth++;
                }
                screenHistory[ historyDepth ] = 12;
                addEntry( pendingScreens, 10, arg0 );
                addEntry( pendingScreens, 6, 0 );
                addEntry( pendingScreens, 14, 0 );
                return;
            case 13:
                // character confirmed: show the slot's targets
                soundPlayer.stopPlayback();

                // Character chosen on the character screen; the previous character is kept so a
                // change can force new targets.
                savedCharacter = AthleticsScene.character;
                AthleticsScene.character = characterOrder[ cursorIndex ];

                // The choice is stored per slot only when it changed, saving a record write.
                if ( cursorIndex != slotLastValues[ selectedSlot ] ) {
                    slotLastValues[ selectedSlot ] = cursorIndex;
                    saveSlotState();
                }

                resetInput();
                clearIntSlots( pendingScreens );
                addEntry( pendingScreens, 12, 0 );
                clearIntSlots( messageQueue );
                needsRedraw = true;
                addEntry( messageQueue, 6, 15 );
                // Left soft key goes back to character choice; right key and select start the game
                // via action 15.
                setKeyActions( 1, packEntry( 14, selectedSlot ), 0, packEntry( 15, 0 ) );
                AthleticsScene.tier = slotLevels[ selectedSlot ];
                // After a qualifying game the tier advances 0 to 1 to 2 and back to 0, new targets
                // are rolled for it, and the slot state is saved.
                if ( slotQualified[ selectedSlot ] )
                {
                    if ( AthleticsScene.tier < 2 ) {
                        ++AthleticsScene.tier;
                    } else {
                        AthleticsScene.tier = 0;
                    }

                    slotLevels[ selectedSlot ] = (short) AthleticsScene.tier;

                    rollSlotStats();

                    slotQualified[ selectedSlot ] = false;

                    recordsDirty = false;

                    saveSlotState();
                } else if ( slotStats[ 0 + (selectedSlot << 2) ] == 0 || savedCharacter != AthleticsScene.character || recordsDirty ) {
                    rollSlotStats();

                    recordsDirty = false;
                }

                // At tier 2 the panel lists all three targets (panel 0); at lower tiers it shows
                // one target row (panel 1).
                if ( AthleticsScene.tier == 2 ) {
                    currentArt = ResourceUtils.wrapText( texts[ 41 ], panelWidth - 20, 100, font )[ 0 ];
                    headerText = texts[ 41 ];
                    addEntry( pendingScreens, 11, 0 );
                } else {
                    currentArt = ResourceUtils.wrapText( texts[ 40 ], panelWidth - 20, 100, font )[ 0 ];
                    headerText = texts[ 40 ];
                    addEntry( pendingScreens, 11, 1 );
                }

                addEntry( pendingScreens, 6, 0 );

                // Maps the event type to AthleticsScene.mode: type 0 uses mode 3, 1 mode 0, 2 mode
                // 2, 3 mode 1 and 4 mode 4.
                switch ( activeSlots[ selectedSlot ] ) {
                    case 0:
                        AthleticsScene.mode = 3;
                        break;
                    case 1:
                        AthleticsScene.mode = 0;
                        break;
                    case 2:
                        AthleticsScene.mode = 2;
                        break;
                    case 3:
                        AthleticsScene.mode = 1;
                        break;
                    case 4:
                        AthleticsScene.mode = 4;
                        break;
                }
                return;
            case 14:
                // slot chosen: character selection
                selectedSlot = arg0;
                // The character screen opens on the character last used in this slot.
                cursorIndex = slotLastValues[ selectedSlot ];

                AthleticsScene.tier = slotLevels[ selectedSlot ];

                // Same tier advance as in action 13, so a pending qualification is applied as soon
                // as the slot is entered.
                if ( slotQualified[ selectedSlot ] )
                {
                    if ( AthleticsScene.tier < 2 ) {
                        ++AthleticsScene.tier;
                    } else {
                        AthleticsScene.tier = 0;
                    }

                    slotLevels[ selectedSlot ] = (short) AthleticsScene.tier;

                    rollSlotStats();

                    slotQualified[ selectedSlot ] = false;

                    saveSlotState();
                }

                resetInput();
                // Left soft key returns to the hub (menu 2); the right key confirms via action 22
                // with this slot.
                setKeyActions( 1, packEntry( 1, 2 ), 0, packEntry( 22, selectedSlot ) );
                clearIntSlots( pendingScreens );
                addEntry( pendingScreens, 12, 0 );
                clearIntSlots( messageQueue );
                needsRedraw = true;
                // Message 5 with param 22 makes the select key run action 22 as well.
                addEntry( messageQueue, 5, 22 );
                addEntry( pendingScreens, 15, 0 );
                addEntry( pendingScreens, 6, 0 );
                return;
            case 15:
                // start the game
                timeScore = 0;
                // All result values start at zero for the new game before the scene is
                // initialised.
                distanceScore = 0;
                ringsCollected = 0;
                ringBonus = 0;
                elapsedSeconds = 0;
                distance = 0;
                score = 0;
                resetInput();
                resetFlags();
                board.initScene();
                // The first frame gets frameTime 0, so menu time is not counted.
                justResumed = true;
                // In a game only the right soft key (icon 2) is active, and it pauses via action
                // 17.
                setKeyActions( -1, -1, 2, packEntry( 17, 0 ) );
                clearIntSlots( messageQueue );
                needsRedraw = true;
                addEntry( messageQueue, 3, 0 );
                clearIntSlots( pendingScreens );
                addEntry( pendingScreens, 5, 0 );
                addEntry( pendingScreens, 6, 0 );

                // The next menus open on their first rows after a game.
                for ( int i = 0; i < cursorHistory.length; i++ ) {
                    cursorHistory[ i ] = 0;
                }
                return;
            case 16:
                // Pops the reset question before clearing every slot's high scores and saving
                // them.
                historyDepth--;

                resetHighScores();
                saveHighScores();

                dispatchAction( 1, screenHistory[ historyDepth ] );
                return;
            case 17:
                // pause
                justResumed = true;
                // Sets justResumed and clears key flags so time and keys from the pause are not
                // fed to the scene.
                resetFlags();
                dispatchAction( 1, 28 );
                return;
            case 18:
                // Quitting a game drops the scene's images and the saved cursor rows, then opens
                // the main menu.
                board.releaseStateImages();
                for ( int i = 0; i < cursorHistory.length; i++ ) {
                    cursorHistory[ i ] = 0;
                }
                dispatchAction( 1, 1 );
                return;
            case 19:
                // resume
                resetInput();
                // Returns to the running game from the pause menu with the history reset to its
                // bottom.
                resetFlags();
                justResumed = true;
                setKeyActions( -1, -1, 2, packEntry( 17, 0 ) );
                clearIntSlots( messageQueue );
                needsRedraw = true;
                addEntry( messageQueue, 3, 0 );
                historyDepth = 0;
                clearIntSlots( pendingScreens );
                addEntry( pendingScreens, 5, 0 );
                addEntry( pendingScreens, 6, 0 );
                board.updateResultPanels();
                return;
            case 21: {
                // game over
                selectedSlotRank = rankSlotScore( score );

                // Qualifies when the score reached one of the three targets; the tier then
                // advances on the next visit to the slot.
                slotQualified[ selectedSlot ] = selectedSlotRank < 3;
                saveSlotState();
                resetInput();
                // Whatever history the game had, the main menu is now the bottom screen.
                screenHistory[ 0 ] = 1;
                clearIntSlots( pendingScreens );
                addEntry( pendingScreens, 1, 0 );
                clearIntSlots( messageQueue );
                addEntry( messageQueue, 8, 0 );
                needsRedraw = true;
                showHint = false;
                // Read after rankSlotScore has shifted the list: with a rank of 2 entry 2 holds
                // the player's own score, and with rank 0 or 1 it holds a shifted target no higher
                // than the score, so the test passes in those cases.
                int packedScore = slotStats[ 2 + (selectedSlot << 2) ] & 0x00FFFFFF;
                if ( score >= packedScore )
                {
                    // At tier 2 a met target shows the ranking with medals (param 0) and the right
                    // key returns to the hub; at lower tiers param 1 is shown and the right key
                    // replays the slot via action 13.
                    if ( AthleticsScene.tier == 2 ) {
                        // tryRecordScore decides between the new-record text (67 or 68) and the
                        // plain text (66 or 69); the high scores are saved only when it stored the
                        // score.
                        if ( tryRecordScore( score ) ) {
                            currentArt = ResourceUtils.wrapText( texts[ 67 ], 220, 100, font )[ 0 ];

                            headerText = texts[ 67 ];
                            saveHighScores();
                        } else {
                            currentArt = ResourceUtils.wrapText( texts[ 66 ], 220, 100, font )[ 0 ];
                            headerText = texts[ 66 ];
                        }

                        addEntry( pendingScreens, 18, 0 );
                        setKeyActions( -1, -1, 0, packEntry( 1, 2 ) );
                    } else {
                        if ( tryRecordScore( score ) ) {
                            currentArt = ResourceUtils.wrapText( texts[ 68 ], 220, 100, font )[ 0 ];

                            headerText = texts[ 68 ];
                            saveHighScores();
                        } else {
                            currentArt = ResourceUtils.wrapText( texts[ 69 ], 220, 100, font )[ 0 ];

                            headerText = texts[ 69 ];
                        }

                        addEntry( pendingScreens, 18, 1 );
                        setKeyActions( -1, -1, 0, packEntry( 13, selectedSlot ) );
                    }

                    playSound( 3 );
                } else {
                    if ( AthleticsScene.tier == 2 ) {
                        currentArt = ResourceUtils.wrapText( texts[ 70 ], 220, 100, font )[ 0 ];
                        headerText = texts[ 70 ];
                    } else {
                        currentArt = ResourceUtils.wrapText( texts[ 71 ], 220, 100, font )[ 0 ];

                        headerText = texts[ 71 ];
                    }

                    showHint = true;

                    setKeyActions( 3, packEntry( 1, 2 ), 0, packEntry( 13, selectedSlot ) );

                    addEntry( pendingScreens, 18, 1 );
                    playSound( 4 );
                }

                addEntry( pendingScreens, 6, 0 );
                return;
            }
            case 22:
                // changing the character of a slot above the first tier asks for confirmation
                if ( cursorIndex != slotLastValues[ selectedSlot ] && AthleticsScene.tier != 0 ) {
                    // The question shows only when the cursor moved away from the slot's stored
                    // character and the slot is above tier 0, where confirming would reset the
                    // slot's progress.
                    resetInput();
                    setKeyActions( 1, packEntry( 14, selectedSlot ), 0, packEntry( 23, 0 ) );
                    clearIntSlots( pendingScreens );
                    addEntry( pendingScreens, 12, 0 );
                    clearIntSlots( messageQueue );
                    needsRedraw = true;
                    String replacementTemplate = texts[ 87 ];
                    // The '@' in texts[87] is replaced by the name of the character stored for
                    // this slot; with no '@' past index 0 the text is used as is.
                    int atSign = replacementTemplate.indexOf( 64 );

                    if ( atSign > 0 ) {
                        String replacementText =
                            new StringBuffer()
                                .append( replacementTemplate.substring( 0, atSign ) )
                                .append( texts[ characterLabelIds[ characterOrder[ slotLastValues[ selectedSlot ] ] ] ] )
                                .append( replacementTemplate.substring( atSign + 1 ) )
                                .toString();
                        currentArt = ResourceUtils.wrapText(
                            replacementText, panelWidth - 20, 100, font )[ 0 ];
                        headerText = replacementText;
                    } else {
                        currentArt = ResourceUtils.wrapText(
                            texts[ 87 ], panelWidth - 20, 100, font )[ 0 ];
                        headerText = texts[ 87 ];
                    }
                    // Message 6 with param 13 makes the select key keep the stored character; the
                    // right soft key runs action 23.
                    addEntry( messageQueue, 6, 13 );
                    addEntry( pendingScreens, 19, 0 );
                    addEntry( pendingScreens, 6, 0 );
                    return;
                }
                dispatchAction( 13, selectedSlot );
                return;
            case 23:
                // Accepting the new character drops the slot back to tier 0, clears its
                // qualification and forces new targets, then continues as a normal confirmation.
                slotLevels[ selectedSlot ] = 0;
                slotQualified[ selectedSlot ] = false;
                recordsDirty = true;
                saveSlotState();
                dispatchAction( 13, selectedSlot );
                return;
            case 24:
                // storage full: show a popup over the current screen
                resetInput();
                // The current soft keys, first two options and text are kept so action 25 can
                // restore the screen under the popup.
                savedLeftAction = leftKeyAction;
                savedRightAction = rightKeyAction;
                savedRightIcon = softKeyIcons[ 1 ];
                savedLeftIcon = softKeyIcons[ 0 ];
                setKeyActions( -1, 0, 0, packEntry( 5, 0 ) );
                savedOptionCount = optionCount;
                savedOptionA = optionLabels[ 0 ];
                savedOptionB = optionLabels[ 1 ];
                savedValueA = optionValues[ 0 ];
                savedValueB = optionValues[ 1 ];
                optionCount = 0;
                // The popup offers exit (action 3) and continue (action 25), with the cursor on
                // continue.
                addOption( texts[ 7 ], 3, 0 );
                addOption( texts[ 13 ], 25, 0 );
                savedHeader = headerText;
                savedArt = currentArt;
                selectedOption = 1;
                headerText = texts[ 88 ];
                currentArt = ResourceUtils.wrapText( headerText, 220, 100, font )[ 0 ];
                // Inserted at the front so the popup's menu message is handled first; its param 32
                // makes run() stop after it, so the screen's own message is held back. The inserts
                // leave pendingScreens starting with background, soft keys and message param 1,
                // whose needsRedraw stops paint before the screen beneath.
                insertEntry( messageQueue, 1, 32 );
                insertEntry( pendingScreens, 7, 1 );
                insertEntry( pendingScreens, 6, 0 );
                insertEntry( pendingScreens, 1, 0 );
                return;
            case 25:
                // close the storage popup
                optionCount = savedOptionCount;
                // Only two options are restored because the popup only replaced the first two.
                optionLabels[ 0 ] = savedOptionA;
                optionLabels[ 1 ] = savedOptionB;
                optionValues[ 0 ] = savedValueA;
                optionValues[ 1 ] = savedValueB;
                setKeyActions( savedLeftIcon, savedLeftAction, savedRightIcon, savedRightAction );
                headerText = savedHeader;
                currentArt = savedArt;
                savedArt = null;
                // The popup's entries were inserted at the front, so removeEntry, which takes the
                // first match, removes them and not the screen's own entries of the same types.
                removeEntry( messageQueue, 1 );
                removeEntry( pendingScreens, 1 );
                removeEntry( pendingScreens, 7 );
                removeEntry( pendingScreens, 6 );
                return;
            case 26:
                // Opens the upsell URL, then ends the MIDlet.
                if ( upsellEnabled ) {
                    openUrl( upsellUrl );
                    ((MIDlet) MIDletBasic.instance).notifyDestroyed();
                    return;
                }
                break;
            case 27:
                // Demo mode only: opens the demo URL and ends the MIDlet after queuing the
                // promotional page.
                if ( demoMode ) {
                    resetInput();
                    clearIntSlots( pendingScreens );
                    addEntry( pendingScreens, 1, 0 );
                    clearIntSlots( messageQueue );
                    needsRedraw = true;
                    addEntry( messageQueue, 4, arg0 );
                    screenHistory[ ++historyDepth ] = 27;
                    scrollMin = -300;
                    subtitle = texts[ 99 ];
                    currentArt = promoArt;
                    openUrl( demoUrl );
                    ((MIDlet) MIDletBasic.instance).notifyDestroyed();
                    scrollY = 50;
                    addEntry( pendingScreens, 8, 0 );
                    addEntry( pendingScreens, 6, 0 );
                    return;
                }
                break;
            case 28:
                // Demo mode only: opens the demo URL from the demo-over page and ends the MIDlet.
                if ( demoMode ) {
                    resetInput();
                    clearIntSlots( pendingScreens );
                    addEntry( pendingScreens, 1, 0 );
                    clearIntSlots( messageQueue );
                    needsRedraw = true;
                    openUrl( demoUrl );
                    ((MIDlet) MIDletBasic.instance).notifyDestroyed();
                    return;
                }
                break;
            case 29:
                // demo time is over
                if ( demoMode ) {
                    // Shows the promotional page: the left soft key returns to the main menu and
                    // the right key opens the URL via action 28.
                    resetInput();
                    clearIntSlots( pendingScreens );
                    addEntry( pendingScreens, 1, 0 );
                    clearIntSlots( messageQueue );
                    needsRedraw = true;
                    addEntry( messageQueue, 4, arg0 );
                    // Recorded as screen 27 in the history, like the promotional page of action
                    // 27.
                    screenHistory[ ++historyDepth ] = 27;
                    scrollMin = -300;
                    subtitle = texts[ 99 ];
                    currentArt = promoArt;
                    setKeyActions( 1, packEntry( 1, 1 ), 0, packEntry( 28, 0 ) );
                    headerText = texts[ 93 ];
                    scrollY = 50;
                    addEntry( pendingScreens, 8, 0 );
                    addEntry( pendingScreens, 6, 0 );
                    return;
                }
                break;
            case 30:
                if ( demoMode ) {
                    // Demo info page, opened from the main menu in demo mode: the left key goes
                    // back and the right key opens the hub via menu 2.
                    resetInput();
                    clearIntSlots( pendingScreens );
                    addEntry( pendingScreens, 1, 0 );
                    clearIntSlots( messageQueue );
                    needsRedraw = true;
                    addEntry( messageQueue, 4, arg0 );
                    screenHistory[ ++historyDepth ] = 1;
                    scrollMin = -300;
                    subtitle = texts[ 97 ];
                    currentArt = demoArt;
                    // The header matches the text demoArt was wrapped from in loadLanguage: the
                    // time text when a duration is set, the level text otherwise.
                    if ( demoDuration > -1L ) {
                        headerText = texts[ 95 ];
                    } else if ( demoLevels > -1 ) {
                        headerText = texts[ 94 ];
                    }
                    setKeyActions( 1, packEntry( 1, 1 ), 0, packEntry( 1, 2 ) );
                    scrollY = 50;
                    addEntry( pendingScreens, 8, 0 );
                    addEntry( pendingScreens, 6, 0 );
                }
                break;
        }
    }

    /**
     * Hands the URL to the platform; any exception is ignored, and callers end the MIDlet
     * afterwards either way.
     */
    private static void openUrl( String url ) {
        String u = url;
        try {
            ((MIDlet) MIDletBasic.instance).platformRequest( u );
        } catch ( Exception e ) {
            // ignore
        }
    }

    /**
     * Loads resources in four stages so each splash screen covers one. Stage 0 runs once from
     * run(); stages 1 to 3 are called on every pass while their splash is shown and again when it
     * ends, so each checks whether its first sheet is still unloaded and does nothing otherwise.
     */
    private void loadStage( int stage )
    {
        switch ( stage ) {
            case 0: {
                // Settings come first so languageId and the sound flag are known before anything
                // is shown.
                loadSettings();

                // The version from the application descriptor goes into the about text; "1.0.0" is
                // used when it is missing.
                appVersion = ResourceUtils.getAppProperty( "MIDlet-Version" );
                if ( appVersion == null ) {
                    appVersion = "1.0.0";
                }

                menuBackground = ResourceUtils.loadImage( "MenuBG" );

                logoImage      = ResourceUtils.loadImage( "Logo" );

                cursorSprite.load( "Cursor", 2, 1 );

                iconsSprite.load( "Icons", 4, 1 );

                arrowsSprite.load( "arrows", 1, 2 );

                titleFont = new BitmapFont( "F1", " ~\u00a1\u00a1\u00a9\u00a9\u00ae\u00ae\u00bf\u00bf\u00b0\u00b0\u00c0\u00ff\u0410\u042f\u0401\u0401\u0430\u044f\u0451\u0451", null, null );

                font = new BitmapFont( "F2", " ~\u00a1\u00a1\u00a9\u00a9\u00ae\u00ae\u00bf\u00bf\u00b0\u00b0\u00c0\u00ff\u0410\u042f\u0401\u0401\u0430\u044f\u0451\u0451", null, null );

                // give all digits the width of the widest one, centring the narrower glyphs
                int firstDigit = 48;
                // Character codes 48 to 57 are the digits 0 to 9.
                int lastDigit  = 57;

                // First pass finds the widest digit advance. Example: with widths 7 and 9,
                // maxWidth is 9 and a 7-wide digit gets adjust (9 - 7 + 1) >> 1 = 1, shifting its
                // glyph parts right by one pixel.
                byte maxWidth = 0;

                for ( int i = firstDigit; i <= lastDigit; i++ ) {
                    if ( maxWidth < font.advances[ font.charIndex[ i ] & 0xFF ] ) {
                        maxWidth = font.advances[ font.charIndex[ i ] & 0xFF ];
                    }
                }

                for ( int i = firstDigit; i <= lastDigit; i++ ) {
                    int offset = font.charIndex[ i ] & 0xFF;

                    int adjust;
                    if ( (adjust = (maxWidth - font.advances[ offset ] + 1) >> 1) > 0 ) {
                        // Each character has up to two glyph parts at (offset << 1) + j; parts
                        // with zero height are left unshifted.
                        for ( int j = 0; j < font.glyphCounts[ offset ]; j++ ) {
                            short k = font.glyphIds[ (offset << 1) + j ];
                            if ( font.glyphHeights[ k ] != 0 ) {
                                font.glyphXOffsets[ (offset << 1) + j ] += adjust;
                            }
                        }
                    }

                    // Every digit then advances by the same width, so numbers keep their columns
                    // as they change.
                    font.advances[ offset ] = maxWidth;
                }

                titleFont.letterSpacing = -4;

                String upsellEnabledStr = ResourceUtils.getAppProperty( "Glu-Upsell-Enabled" );

                upsellEnabled = false;

                String v;
                // Upsell is turned on only when the flag is exactly "true" after trimming and a
                // URL property is also present.
                if ( upsellEnabledStr != null && (v = upsellEnabledStr.trim()).equals( "true" ) ) {
                    String upsellUrlStr = ResourceUtils.getAppProperty( "Glu-Upsell-Url" );
                    if ( upsellUrlStr != null ) {
                        upsellUrl = upsellUrlStr.trim();
                        upsellEnabled = true;
                    }
                }

                String demoEnabledStr = ResourceUtils.getAppProperty( "Glu-Demo-Enabled" );

                demoMode = false;

                String demoUrlStr;
                // Demo mode needs the same pair: an exact "true" flag and a URL.
                if ( demoEnabledStr != null && (demoEnabledStr = demoEnabledStr.trim()).equals( "true" ) ) {
                    demoUrlStr = ResourceUtils.getAppProperty( "Glu-Demo-Url" );
                    if ( demoUrlStr != null ) {
                        demoUrl = demoUrlStr.trim();
                        demoMode = true;
                    }
                }

                // A duration property gives a time limit; otherwise a level property, or by
                // default 1, gives the count shown in the demo text.
                if ( demoMode ) {
                    demoUrlStr = ResourceUtils.getAppProperty( "ms-demoDuration" );
                    if ( demoUrlStr != null ) {
                        demoDuration = Integer.valueOf( demoUrlStr ).intValue();
                    } else if ( (demoUrlStr = ResourceUtils.getAppProperty( "ms-demoLevels" )) != null ) {
                        demoLevels = Integer.valueOf( demoUrlStr ).intValue();
                    } else {
                        demoLevels = 1;
                    }
                }

                // Language 0 means none was chosen yet; language 1 is loaded so the language list
                // at first launch has its texts.
                loadLanguage( ( languageId != 0 ) ? languageId : 1 );
                return;
            }

            case 1: {
                // Stage 1 is the top edge sheet and the scene.
                if ( topEdgeSprite.frameWidth == 0 ) {
                    topEdgeSprite.load( "h", 1, 2 );
                    board = new AthleticsScene( this );
                    return;
                }
                break;
            }

            case 2: {
                // Stage 2 builds the per-slot arrays, the characters and the sounds.
                if ( cornerSprite.frameWidth == 0 ) {
                    cornerSprite.load( "c", 2, 2 );

                    int n = 0;
                    // Counts the event types enabled in the mask; 0x1f enables all five, so n is
                    // 5.
                    for ( int i = 0; i < 5; i++ ) {
                        if ( (0x1f & 1 << i) != 0 ) {
                            n++;
                        }
                    }

                    activeSlots = new int[ n ];
                    int k = 0;
                    for ( int i = 0; i < 5; i++ ) {
                        if ( (0x1f & 1 << i) != 0 ) {
                            activeSlots[ k++ ] = i;
                        }
                    }

                    slotQualified = new boolean[ n ];
                    slotLevels    = new short[ n ];
                    slotStats     = new int[ n * 4 ];
                    slotLastValues= new int[ n ];

                    for ( int i = 0; i < activeSlots.length; i++ ) {
                        for ( int j = 0; j < 4; j++ ) {
                            // Each entry gets character j and score 0, so entry 0 of every slot is
                            // 0 and reads as "no targets yet" in actions 13 and 21.
                            slotStats[ j + (i << 2) ] = j << 24;
                        }
                        slotLevels[ i ] = 0;
                        slotQualified[ i ] = false;
                        slotLastValues[ i ] = 0;
                    }

                    // a character id of 15 marks an empty high score entry
                    if ( slotHighScores == null ) {
                        // High scores may already be present, so they are only filled when still
                        // null; a character id of 15 marks an empty entry.
                        slotHighScores = new int[ n * 4 ];

                        for ( int i = 0; i < activeSlots.length << 2; i++ ) {
                            slotHighScores[ i ] = 15 << 24;
                        }
                    }

                    selectedSlot = 0;

                    characterOrder = new int[ 4 ];
                    int idx = 0;

                    for ( int j = 0; j < 4; j++ ) {
                        characterOrder[ idx++ ] = j;
                    }

                    // Demo mode without a time limit loads the demo character sheet; only the
                    // first character can be chosen then.
                    if ( demoMode && demoDuration == -1L ) {
                        charactersSprite.load( "Characters_demo", characterOrder.length, 1 );
                    } else {
                        charactersSprite.load( "Characters", characterOrder.length, 1 );
                    }

                    medalsSprite.load( "medals", 3, 1 );
                    soundPlayer.loadAll();
                    return;
                }
                break;
            }

            case 3: {
                // Stage 3 loads the scoring data, the map and the saved high scores and slot
                // state.
                if ( sideEdgeSprite.frameWidth == 0 ) {
                    sideEdgeSprite.load( "v", 2, 1 );

                    savedRecords = ResourceUtils.readResourceBytes( "records.bin" );

                    // The per-event byte at type * 11 + 1 goes into the multiplier at the index of
                    // that type's scene mode (type 0 to index 3, type 1 to 0, type 2 to 2, type 3
                    // to 1, type 4 to 4), matching the mode mapping of action 13.
                    AthleticsScene.pointMultipliers[ 3 ] = savedRecords[ 1 ] & 0xFF;
                    AthleticsScene.baseScoreTable[ 0 ] = ( savedRecords[ 11 ] & 0xFF ) * 10;
                    AthleticsScene.pointMultipliers[ 0 ] = savedRecords[ 12 ] & 0xFF;
                    AthleticsScene.pointMultipliers[ 2 ] = savedRecords[ 23 ] & 0xFF;
                    AthleticsScene.baseScoreTable[ 1 ] = ( savedRecords[ 33 ] & 0xFF ) * 10;
                    AthleticsScene.pointMultipliers[ 1 ] = savedRecords[ 34 ] & 0xFF;
                    AthleticsScene.pointMultipliers[ 4 ] = savedRecords[ 45 ] & 0xFF;

                    hubImage = ResourceUtils.loadImage( "Hub" );

                    eventsSprite.load( "events", 4, 1 );

                    // Record 2 holds four ints per slot; when it is missing the empty tables from
                    // stage 2 stay.
                    byte[] highScoreData = readRecord( "sog", 2 );

                    if ( highScoreData != null ) {
                        int n = 0;
                        for ( int i = 0; i < 5; i++ ) {
                            if ( (0x1f & 1 << i) != 0 ) {
                                n++;
                            }
                        }
                        if ( activeSlots == null ) {
                            activeSlots = new int[ n ];
                        }
                        ByteArrayInputStream bis = new ByteArrayInputStream( highScoreData );
                        DataInputStream dis = new DataInputStream( bis );
                        try {
                            if ( slotHighScores == null ) {
                                slotHighScores = new int[ n * 4 ];
                            }

                            // A short record stops at the first failed read; the entries read
                            // before it are kept.
                            for ( int i = 0; i < activeSlots.length << 2; i++ ) {
                                slotHighScores[ i ] = dis.readInt();
                            }
                        } catch ( Exception ex ) {
                            ex.printStackTrace();
                        }
                        try {
                            dis.close();
                        } catch ( Exception exception ) {}
                    }

                    // Record 3 holds tiers, last characters and qualification flags, written by
                    // saveSlotState.
                    loadRecords();
                }
                break;
            }
        }
    }

    /**
     * Marks every high score entry of every slot as empty (character 15, score 0).
     */
    private void resetHighScores() {
        for ( int i = 0; i < activeSlots.length << 2; i++ ) {
            slotHighScores[ i ] = 15 << 24;
        }
    }

    // fills the slot's three target scores with the other characters in random order
    private void rollSlotStats()
    {
        // The three other characters, in rising id order; for character 1 they are 0, 2 and 3.
        int character = AthleticsScene.character;
        int v0       = character > 0 ? 0 : 1;
        int v1       = character > 1 ? 1 : 2;
        int v2       = character > 2 ? 2 : 3;

        // Three swaps chosen by the low three bits of one random int reorder which character holds
        // which target.
        int rnd = random.nextInt();

        if ( (rnd & 0x01) != 0 ) {
            int tmp = v0; v0 = v2; v2 = tmp;
        }
        if ( (rnd & 0x02) != 0 ) {
            int tmp = v0; v0 = v1; v1 = tmp;
        }
        if ( (rnd & 0x04) != 0 ) {
            int tmp = v1; v1 = v2; v2 = tmp;
        }

        // Targets for the slot's event and tier start at type * 11 + 2 + tier * 3; for event type
        // 3 at tier 1 that is byte 38, and a byte of 200 gives a target of 20000.
        int base = activeSlots[ selectedSlot ] * 11 + 2 + AthleticsScene.tier * 3;

        int sv0 = ( savedRecords[ base ] & 0xFF ) * 100;

        slotStats[ 0 + (selectedSlot << 2) ] = v0 << 24 | sv0;

        int sv1 = ( savedRecords[ base + 1 ] & 0xFF ) * 100;

        slotStats[ 1 + (selectedSlot << 2) ] = v1 << 24 | sv1;

        int sv2 = ( savedRecords[ base + 2 ] & 0xFF ) * 100;

        slotStats[ 2 + (selectedSlot << 2) ] = v2 << 24 | sv2;

        // Entry 3 holds the current character with score 0 until a game is ranked.
        slotStats[ 3 + (selectedSlot << 2) ] = AthleticsScene.character << 24;
    }

    /**
     * Inserts the score into the slot's falling list of targets and returns its rank. With targets
     * 3000, 2000, 1000, a score of 2500 returns 1 and leaves 3000, 2500, 2000, 1000; a tie goes to
     * the player because the test is >=, and a score below all three only overwrites entry 3 and
     * returns 3.
     */
    private int rankSlotScore( int scr )
    {
        // Targets are rolled here when the slot has none yet; a failure while rolling is ignored.
        if ( slotStats[ 0 + (selectedSlot << 2) ] == 0 ) {
            try {
                rollSlotStats();
            } catch ( Exception exception ) {}
        }

        for ( int i = 0; i < 3; i++ ) {
            if ( scr >= ( slotStats[ i + (selectedSlot << 2) ] & 0xFFFFFF ) ) {
                for ( int j = 3; j > i; j-- ) {
                    slotStats[ j + (selectedSlot << 2) ] = slotStats[ j - 1 + (selectedSlot << 2) ];
                }
                slotStats[ i + (selectedSlot << 2) ] = AthleticsScene.character << 24 | scr;

                return i;
            }
        }

        slotStats[ 3 + (selectedSlot << 2) ] = AthleticsScene.character << 24 | scr;

        return 3;
    }

    /**
     * Stores the score in the slot's high score table and reports whether it was stored. Each
     * character keeps one entry: a better score replaces its own entry and is moved up past lower
     * ones, and a worse score is refused. A new character is inserted in falling order before the
     * first empty marker; for A 5000, B 3000 and a score of 4000 by C the table becomes A 5000, C
     * 4000, B 3000.
     */
    private boolean tryRecordScore( int scr )
    {
        int existingIdx;
        for ( existingIdx = 0; slotHighScores[ existingIdx + (selectedSlot << 2) ] >> 24 != 15; existingIdx++ ) {
            if ( slotHighScores[ existingIdx + (selectedSlot << 2) ] >> 24 == AthleticsScene.character ) {
                if ( scr > ( slotHighScores[ existingIdx + (selectedSlot << 2) ] & 0xFFFFFF ) ) {
                    slotHighScores[ existingIdx + (selectedSlot << 2) ] = AthleticsScene.character << 24 | scr;

                    // Walks up from the character's old position, swapping with every entry above
                    // that scored less, so the table stays in falling order.
                    for ( int i = existingIdx - 1; i >= 0; i-- ) {
                        if ( scr > ( slotHighScores[ i + (selectedSlot << 2) ] & 0xFFFFFF ) ) {
                            slotHighScores[ i + 1 + (selectedSlot << 2) ] = slotHighScores[ i + (selectedSlot << 2) ];
                            slotHighScores[ i + (selectedSlot << 2) ] = AthleticsScene.character << 24 | scr;
                        }
                    }

                    return true;
                }

                return false;
            }
        }

        // A new character is placed before the first entry it beats, shifting the rest down by one
        // into the empty entry.
        for ( int i = 0; i < existingIdx; i++ ) {
            if ( scr > ( slotHighScores[ i + (selectedSlot << 2) ] & 0xFFFFFF ) ) {
                for ( int j = existingIdx; j > i; j-- ) {
                    slotHighScores[ j + (selectedSlot << 2) ] = slotHighScores[ j - 1 + (selectedSlot << 2) ];
                }
                slotHighScores[ i + (selectedSlot << 2) ] = AthleticsScene.character << 24 | scr;
                return true;
            }
        }

        // Beats no one, so it takes the first empty entry at the end.
        slotHighScores[ existingIdx + (selectedSlot << 2) ] = AthleticsScene.character << 24 | scr;

        return true;
    }

    /**
     * Draws the two cursors on either side of a line whose text starts at xLeft and is centred on
     * the 240-wide screen, so the right cursor mirrors the left one at 240 - xLeft. leftActive
     * swaps which frame goes on which side.
     */
    private void drawMenuCursors( Graphics g, int xLeft, int y, boolean leftActive )
    {
        int i;
        // Bob offset from the clock: (time >> 6) & 7 runs 0 to 7 every 64 ms, minus 4 and made
        // positive gives 4, 3, 2, 1, 0, 1, 2, 3, so the cursors move in and out by up to four
        // pixels.
        if ( (i = ( (int) System.currentTimeMillis() >> 6 & 0x7 ) - 4) < 0 ) {
            i = -i;
        }

        // Keeps one letter's width of space between the text and each cursor.
        int dx = font.measure( "a" );

        if ( leftActive ) {
            cursorSprite.setFrame( 0, 0 );
        } else {
            cursorSprite.setFrame( 1, 0 );
        }

        cursorSprite.draw( g, xLeft - cursorSprite.frameWidth - dx - i, y +
                ( font.lineHeight - cursorSprite.frameHeight >> 1 ) );

        if ( leftActive ) {
            cursorSprite.setFrame( 1, 0 );
        } else {
            cursorSprite.setFrame( 0, 0 );
        }

        cursorSprite.draw( g, 240 - xLeft + dx + i, y +
                ( font.lineHeight - cursorSprite.frameHeight >> 1 ) );
    }

    /**
     * Draws the framed slot panel at (x, y): the top 2 * titleHeight in the tier's header colour,
     * the rest in the body colour, tiled edges and four corners, then the tier name and event name
     * on two centred lines. Returns the y just below those two lines, where callers put their own
     * content.
     */
    private int drawSlotPanel( Graphics g, int x, int y, int titleHeight )
    {
        int i, j;

        g.setColor( tierBackgroundColors[ AthleticsScene.tier ] );
        g.fillRect( x, y, panelWidth, titleHeight << 1 );

        g.setColor( tierForegroundColors[ AthleticsScene.tier ] );
        g.fillRect( x, y + (titleHeight << 1), panelWidth, panelHeight - (titleHeight << 1) );

        SpriteSheet   hEdge   = topEdgeSprite;
        SpriteSheet   vEdge   = sideEdgeSprite;
        SpriteSheet   corner  = cornerSprite;
        int cornerLeft = x - vEdge.frameWidth + corner.frameWidth;
        int cornerRight = x + panelWidth + vEdge.frameWidth - corner.frameWidth;

        hEdge.setFrame( 0, 0 );

        // Tiles run between the corners; a tile that would overrun is drawn flush with the end
        // instead, overlapping the one before. For a 50-pixel run and 16-pixel tiles the tiles go
        // at 0, 16, 32 and then 34.
        for ( i = cornerLeft; i < cornerRight; i += hEdge.frameWidth ) {
            if ( i + hEdge.frameWidth <= cornerRight ) {
                hEdge.draw( g, i, y - hEdge.frameHeight );
            } else {
                hEdge.draw( g, cornerRight - hEdge.frameWidth, y - hEdge.frameHeight );
            }
        }

        hEdge.setFrame( 0, 1 );

        for ( i = cornerLeft; i < cornerRight; i += hEdge.frameWidth ) {
            if ( i + hEdge.frameWidth <= cornerRight ) {
                hEdge.draw( g, i, y + panelHeight );
            } else {
                hEdge.draw( g, cornerRight - hEdge.frameWidth, y + panelHeight );
            }
        }

        // The side edges overlap the top and bottom edges by their frame height and stop where the
        // corners begin.
        int cornerTop = y - hEdge.frameHeight + corner.frameHeight;
        int cornerBottom = y + panelHeight + hEdge.frameHeight - corner.frameHeight;

        vEdge.setFrame( 0, 0 );

        for ( j = cornerTop; j < cornerBottom; j += vEdge.frameHeight ) {
            if ( (i = j + vEdge.frameHeight) <= cornerBottom ) {
                vEdge.draw( g, x - vEdge.frameWidth, j );
            } else {
                vEdge.draw( g, x - vEdge.frameWidth, cornerBottom - vEdge.frameHeight );
            }
        }

        vEdge.setFrame( 1, 0 );

        for ( j = cornerTop; j < cornerBottom; j += vEdge.frameHeight ) {
            if ( (i = j + vEdge.frameHeight) <= cornerBottom ) {
                vEdge.draw( g, x + panelWidth, j );
            } else {
                vEdge.draw( g, x + panelWidth, cornerBottom - vEdge.frameHeight );
            }
        }

        // Corners are drawn last so they cover the ends of all four edges.
        corner.setFrame( 0, 0 );
        corner.draw( g, x - vEdge.frameWidth, y - hEdge.frameHeight );

        corner.setFrame( 1, 0 );
        corner.draw( g, x + panelWidth + vEdge.frameWidth - corner.frameWidth, y - hEdge.frameHeight );

        corner.setFrame( 0, 1 );
        corner.draw( g, x - vEdge.frameWidth, y + panelHeight + hEdge.frameHeight - corner.frameHeight );

        corner.setFrame( 1, 1 );
        corner.draw( g, x + panelWidth + vEdge.frameWidth - corner.frameWidth, y + panelHeight + hEdge.frameHeight - corner.frameHeight );

        int textX   = x + (panelWidth >> 1);
        int labelY  = y;
        String label2 = texts[ tierLabelIds[ AthleticsScene.tier ] ];

        font.drawText( g, label2, textX - (font.measure( label2 ) >> 1), labelY );

        labelY += titleHeight;

        String label3 = texts[ menuLabelIds[ activeSlots[ selectedSlot ] ] ];

        font.drawText( g, label3, textX - (font.measure( label3 ) >> 1), labelY );

        return labelY + titleHeight;
    }

    /**
     * Appends a row; the value packs action and param the same way as packEntry, for action 5 and
     * the key handlers to decode. Rows past the eighth do not fit the arrays.
     */
    private void addOption( String label, int action, int param ) {
        optionLabels[ optionCount ] = label;
        optionValues[ optionCount ] = action << 16 | param & 0xFFFF;
        optionCount++;
    }

    /**
     * false keeps key events flowing to keyPressed and keyReleased, which the key queue depends
     * on.
     */
    public MainCanvas()
    {
        super( false );
        setFullScreenMode( true );
    }

    public final void stopSound() {
        soundPlayer.stopAndReset();
    }

    /**
     * Requests a reload so run() stops sound, clears keys and waits until the canvas is shown
     * again.
     */
    public final void hideNotify() {
        hidden = true;
        reloadRequested = true;
        soundPlayer.stopAndReset();
    }

    public final void showNotify() {
        hidden = false;
    }

    /**
     * Main loop of the game thread. It waits until the canvas is shown, loads stage 0, and starts
     * either the language list (first launch) or the splash chain. Each pass then draws a frame
     * and waits for it, handles every queued message in order, and shows the storage popup if a
     * save failed, until exitRequested is set.
     */
    public final void run()
    {
        while ( !isShown() || suspended || hidden ) {
            ResourceUtils.sleep( 16 );
        }

        clearIntSlots( messageQueue );

        needsRedraw = true;

        loadStage( 0 );

        // A language id of 0 means the settings record had none, so the first screen is the
        // language list.
        if ( languageId == 0 ) {
            dispatchAction( 1, 7 );
        } else {
            splashImage = ResourceUtils.loadImage( "Pub" );

            addEntry( messageQueue, 2, 1 );

            clearIntSlots( pendingScreens );
            addEntry( pendingScreens, 4, 0 );

            splashUntil = System.currentTimeMillis() + 2000L;
        }

        long lastLoopTime = System.currentTimeMillis();

        while ( !exitRequested ) {
            // Each pass measures the gap since the previous one to detect the application being
            // frozen.
            long now = System.currentTimeMillis();
            if ( now - lastLoopTime > 3000L ) {
                // a long gap during a running game pauses it
                boolean found = false;
                // The running game's message is exactly 3 << 16 (param 0); only then does a long
                // gap pause.
                for ( int i = 0; i < messageQueue.length; i++ ) {
                    if ( messageQueue[ i ] == 3 << 16 ) {
                        found = true;

                        break;
                    }
                }

                if ( found ) {
                    stalled         = true;
                    reloadRequested = true;
                }
            }

            lastLoopTime = now;

            // A reload replaces the frame for this pass; the messages are still handled after it,
            // and the splash timer restarts in case a splash was showing.
            if ( reloadRequested ) {
                reloadRequested = false;

                soundPlayer.stopPlayback();
                resetInput();

                do {
                    ResourceUtils.sleep( 16 );
                } while ( suspended || hidden );

                splashUntil = System.currentTimeMillis() + 2000L;
            } else {
                if ( frameCount % 100 == 0 ) {
                    System.gc();
                }

                // Waits for paint() to clear painting, so the handlers below never change state
                // that a frame in progress is reading.
                painting = true;
                repaint();

                while ( painting ) {
                    ResourceUtils.sleep( 1 );
                }

                serviceRepaints();
            }

            try {
                needsRedraw     = false;

                // Each non-zero entry is one screen's input handler, run in array order; the walk
                // stops early once a handler sets needsRedraw.
                for ( int i = 0; i < messageQueue.length; i++ ) {
                    if ( messageQueue[ i ] != 0 ) {
                        int msgType = messageQueue[ i ] >> 16;
                        short msgParam = (short) messageQueue[ i ];
                        frameCount++;

                        switch ( msgType )    {
                            case 1:
                                // menu navigation
                                while ( keyQueueHead != keyQueueTail )   {
                                    // Menu keys: -22 runs the right soft key, -21 and -11 the
                                    // left, -20 or 5 the selected row, and -6/8 and -1/2 move down
                                    // and up with wraparound. The cursor row is saved first so
                                    // back navigation can restore it.
                                    int key = keyQueue[ keyQueueHead ];
                                    keyQueueHead = keyQueueHead + 1 & 3;

                                    switch ( key ) {
                                        case -22:
                                            cursorHistory[ historyDepth ] = selectedOption;
                                            if ( rightKeyAction != -1 ) {
                                                dispatchAction( rightKeyAction >> 16, (short) rightKeyAction );
                                            }
                                            break;
                                        case -21:
                                        case -11:
                                            cursorHistory[ historyDepth ] = selectedOption;
                                            if ( leftKeyAction != -1 ) {
                                                dispatchAction( leftKeyAction >> 16, (short) leftKeyAction );
                                            }
                                            break;
                                        case -20:
                                        case KEY_NUM5:
                                            cursorHistory[ historyDepth ] = selectedOption;
                                            // The select key only works while a right action is
                                            // set, so screens that remove it also block selecting
                                            // rows.
                                            if ( rightKeyAction != -1 && selectedOption != -1 ) {
                                                dispatchAction( optionValues[ selectedOption ] >> 16, (short) optionValues[ selectedOption ] );
                                            }
                                            break;
                                        case -6:
                                        case KEY_NUM8:
                                            if ( selectedOption < optionCount - 1 ) {
                                                selectedOption++;
                                            } else {
                                                selectedOption = 0;
                                            }
                                            break;
                                        case -1:
                                        case KEY_NUM2:
                                            if ( selectedOption > 0 ) {
                                                selectedOption--;
                                            } else {
                                                selectedOption = optionCount - 1;
                                            }
                                            break;
                                    }
                                }

                                // Drives the upsell row blink seen in paint case 3, counting 0 to
                                // 75 and wrapping.
                                if ( upsellEnabled && ++textBlinkTick > 75 ) {
                                    textBlinkTick = 0;
                                }

                                // Param 32 belongs to the storage popup; stopping the walk here
                                // keeps the screen under it from reacting to input.
                                if ( msgParam == 32 ) {
                                    needsRedraw = true;
                                }
                                break;

                            case 2:
                                // splash screens, loading a stage of resources each
                                if ( System.currentTimeMillis() < splashUntil ) {
                                    // While the splash time runs, the stage matching the next step
                                    // is preloaded; the stage guard makes repeats do nothing.
                                    switch ( msgParam ) {
                                        case 1:
                                            loadStage( 1 );
                                            break;
                                        case 2:
                                            loadStage( 2 );
                                            break;
                                        case 3:
                                            loadStage( 3 );
                                            break;
                                    }
                                    break;
                                }
                                // Once time is up the step advances 1, then 4, then 2, then 3,
                                // each showing a new image for two seconds by rewriting this
                                // message's param; step 3 ends in the main menu.
                                lastSoftKey = msgParam;
                                switch ( msgParam ) {
                                    case 1:
                                        loadStage( 1 );

                                        splashImage = ResourceUtils.loadImage( "samsung" );

                                        // Step 1 falls through to step 4 at once when its image
                                        // cannot be loaded.
                                        if ( splashImage != null ) {
                                            splashUntil = System.currentTimeMillis() + 2000L;

                                            needsRedraw = true;

                                            swapType2Entry( messageQueue, 2, 4 );
                                            break;
                                        }
                                        // without that image go straight to the next logo
                                    case 4:
                                        splashImage = ResourceUtils.loadImage( "Dev" );
                                        splashUntil = System.currentTimeMillis() + 2000L;
                                        needsRedraw = true;
                                        swapType2Entry( messageQueue, 2, 2 );
                                        break;
                                    case 2:
                                        loadStage( 2 );

                                        splashImage = ResourceUtils.loadImage( "Title" );

                                        needsRedraw = true;

                                        splashUntil = System.currentTimeMillis() + 2000L;

                                        swapType2Entry( messageQueue, 2, 3 );
                                        break;
                                    case 3:
                                        // Last step: the remaining resources are loaded and both
                                        // queues are cleared before the main menu is built.
                                        loadStage( 3 );

                                        splashImage  = null;

                                        clearIntSlots( pendingScreens );
                                        clearIntSlots( messageQueue );
                                        needsRedraw = true;

                                        dispatchAction( 1, 1 );
                                        break;
                                }
                                break;

                            case 3: {
                                // game running
                                if ( !reloadRequested && !suspended && !hidden && !stalled || AthleticsScene.attemptOver ) {
                                    // Advances the game only when nothing interrupts it, or when
                                    // the attempt is over regardless of interruptions; otherwise
                                    // it pauses via action 17.
                                    long currentTime = System.currentTimeMillis();

                                    // frameTime is the milliseconds since the last frame, clamped
                                    // to 200; a 350 ms gap gives 200, and the first frame after a
                                    // start or resume gives 0.
                                    if ( justResumed ) {
                                        AthleticsScene.frameTime = 0;
                                        justResumed = false;
                                    } else if ( (AthleticsScene.frameTime = (int) ( currentTime - lastFrameTime )) > 200 ) {
                                        AthleticsScene.frameTime = 200;
                                    }

                                    lastFrameTime = currentTime;

                                    // Demo time counts only game frames; reaching the limit in
                                    // seconds shows the demo-over page instead of updating the
                                    // scene.
                                    if ( demoMode && demoDuration > -1L ) {
                                        demoElapsed += (long) AthleticsScene.frameTime;

                                        if ( demoElapsed >= demoDuration * 1000L ) {
                                            demoElapsed = 0L;
                                            dispatchAction( 29, 0 );
                                            break;
                                        }
                                    }

                                    // Cleared when the pause key is handled, so the scene is not
                                    // updated in the frame that pauses.
                                    int allowMove = 1;

                                    while ( keyQueueHead != keyQueueTail ) {
                                        int key = keyQueue[ keyQueueHead ];
                                        keyQueueHead = keyQueueHead + 1 & 3;

                                        // Key codes map to the scene's key index: -20/5 to 2, -6/8
                                        // to 1, -1/2 to 0; the right soft key sets index 3 and
                                        // pauses unless the attempt is over.
                                        switch ( key ) {
                                            case -22:
                                                if ( !AthleticsScene.attemptOver ) {
                                                    allowMove = 0;

                                                    dispatchAction( 17, 0 );
                                                }

                                                AthleticsScene.keysPressed[ 3 ] = true;
                                                break;
                                            case -20:
                                            case KEY_NUM5:
                                                AthleticsScene.keysHeld[ 2 ] = AthleticsScene.keysPressed[ 2 ] = true;
                                                break;
                                            case -6:
                                            case KEY_NUM8:
                                                AthleticsScene.keysHeld[ 1 ] = AthleticsScene.keysPressed[ 1 ] = true;
                                                break;
                                            case -1:
                                            case KEY_NUM2:
                                                AthleticsScene.keysHeld[ 0 ] = AthleticsScene.keysPressed[ 0 ] = true;
                                                break;
                                        }
                                    }

                                    // A key the scene still holds but the canvas no longer sees
                                    // held is marked released for this frame; canvas key 4 maps to
                                    // scene key 2.
                                    if ( AthleticsScene.keysHeld[ 2 ] && !keysHeld[ 4 ] ) {
                                        AthleticsScene.keysReleased[ 2 ] = true;
                                    }
                                    if ( AthleticsScene.keysHeld[ 0 ] && !keysHeld[ 0 ] ) {
                                        AthleticsScene.keysReleased[ 0 ] = true;
                                    }
                                    if ( AthleticsScene.keysHeld[ 1 ] && !keysHeld[ 1 ] ) {
                                        AthleticsScene.keysReleased[ 1 ] = true;
                                    }

                                    if ( allowMove != 0 ) {
                                        board.update();
                                    }

                                    // After the update, released keys drop their held flag and
                                    // every pressed flag lasts only one frame.
                                    for ( int j = 0; j < 4; j++ ) {
                                        if ( AthleticsScene.keysReleased[ j ] ) {
                                            AthleticsScene.keysHeld[ j ] = AthleticsScene.keysReleased[ j ] = false;
                                        }

                                        AthleticsScene.keysPressed[ j ] = false;
                                    }
                                    break;
                                }

                                dispatchAction( 17, 0 );
                                break;
                            }

                            case 4: {
                                // scrolling text page, with key repeat
                                while ( keyQueueHead != keyQueueTail ) {
                                    // Text pages: soft keys run their actions, down and up scroll
                                    // by one step and restart the repeat timer.
                                    int key = keyQueue[ keyQueueHead ];
                                    keyQueueHead = keyQueueHead + 1 & 3;

                                    switch ( key ) {
                                        case -22:
                                            if ( rightKeyAction != -1 ) {
                                                dispatchAction( rightKeyAction >> 16, (short) rightKeyAction );
                                            }
                                            break;
                                        case -21:
                                        case -11:
                                            if ( leftKeyAction != -1 ) {
                                                dispatchAction( leftKeyAction >> 16, (short) leftKeyAction );
                                            }
                                            break;
                                        case -6:
                                        case KEY_NUM8:
                                            dispatchAction( 10, 1 );
                                            lastKeyRepeatTime = System.currentTimeMillis();
                                            break;
                                        case -1:
                                        case KEY_NUM2:
                                            dispatchAction( 10, 0 );
                                            lastKeyRepeatTime = System.currentTimeMillis();
                                            break;
                                    }
                                }

                                long repeatTime;
                                // A held down or up key repeats the scroll every 250 ms after the
                                // last one.
                                if ( !keysHeld[ 1 ] && !keysHeld[ 0 ]
                                        || (repeatTime = System.currentTimeMillis()) - lastKeyRepeatTime <= 250L ) {
                                    break;
                                }

                                lastKeyRepeatTime = repeatTime;

                                if ( keysHeld[ 1 ] ) {
                                    dispatchAction( 10, 1 );
                                }

                                if ( keysHeld[ 0 ] ) {
                                    dispatchAction( 10, 0 );
                                }
                                break;
                            }

                            case 5:
                                // character selection
                                while ( keyQueueHead != keyQueueTail ) {
                                    // Character screen: the select key runs the action in this
                                    // message's param (22); left and right move the cursor with
                                    // wraparound.
                                    int key = keyQueue[ keyQueueHead ];
                                    keyQueueHead = keyQueueHead + 1 & 3;

                                    switch ( key ) {
                                        case -22:
                                            if ( rightKeyAction != -1 ) {
                                                dispatchAction( rightKeyAction >> 16, (short) rightKeyAction );
                                            }
                                            break;
                                        case -21:
                                        case -11:
                                            if ( leftKeyAction != -1 ) {
                                                dispatchAction( leftKeyAction >> 16, (short) leftKeyAction );
                                            }
                                            break;
                                        case -20:
                                        case KEY_NUM5:
                                            // In demo mode without a time limit only the first
                                            // character can be confirmed.
                                            if ( demoMode && demoDuration == -1L && cursorIndex != 0 ) {
                                                break;
                                            }

                                            dispatchAction( msgParam, 0 );
                                            break;
                                        case -5:
                                        case KEY_NUM6:
                                            if ( cursorIndex < characterOrder.length - 1 ) {
                                                cursorIndex++;
                                            } else {
                                                cursorIndex = 0;
                                            }
                                            break;
                                        case -2:
                                        case KEY_NUM4:
                                            if ( cursorIndex > 0 ) {
                                                cursorIndex--;
                                            } else {
                                                cursorIndex = characterOrder.length - 1;
                                            }
                                            break;
                                    }
                                }
                                break;

                            case 6:
                                // confirmation screens
                                while ( keyQueueHead != keyQueueTail ) {
                                    // Confirmation screens: select runs the action in the param,
                                    // 13 or 15 as queued by the action that built the screen.
                                    int key = keyQueue[ keyQueueHead ];
                                    keyQueueHead = keyQueueHead + 1 & 3;

                                    switch ( key ) {
                                        case -22:
                                            if ( rightKeyAction != -1 ) {
                                                dispatchAction( rightKeyAction >> 16, (short) rightKeyAction );
                                            }
                                            break;
                                        case -21:
                                        case -11:
                                            if ( leftKeyAction != -1 ) {
                                                dispatchAction( leftKeyAction >> 16, (short) leftKeyAction );
                                            }
                                            break;
                                        case -20:
                                        case KEY_NUM5:
                                            dispatchAction( msgParam, 0 );
                                            break;
                                    }
                                }
                                break;

                            case 7:
                                // high score tables, browsed sideways
                                while ( keyQueueHead != keyQueueTail ) {
                                    // High score tables: the left key goes back, saving the row in
                                    // the menu below; left and right switch to the previous or
                                    // next slot's table at once through its option.
                                    int key = keyQueue[ keyQueueHead ];
                                    keyQueueHead = keyQueueHead + 1 & 3;

                                    switch ( key ) {
                                        case -21:
                                        case -11:
                                            cursorHistory[ historyDepth - 1 ] = selectedOption;
                                            if ( leftKeyAction != -1 ) {
                                                dispatchAction( leftKeyAction >> 16, (short) leftKeyAction );
                                            }
                                            break;
                                        case -5:
                                        case KEY_NUM6:
                                            if ( selectedOption < optionCount - 1 ) {
                                                selectedOption++;
                                            } else {
                                                selectedOption = 0;
                                            }

                                            if ( selectedOption != -1 ) {
                                                dispatchAction( optionValues[ selectedOption ] >> 16, (short) optionValues[ selectedOption ] );
                                            }
                                            break;
                                        case -2:
                                        case KEY_NUM4:
                                            if ( selectedOption > 0 ) {
                                                selectedOption--;
                                            } else {
                                                selectedOption = optionCount - 1;
                                            }

                                            if ( selectedOption != -1 ) {
                                                dispatchAction( optionValues[ selectedOption ] >> 16, (short) optionValues[ selectedOption ] );
                                            }
                                            break;
                                    }
                                }
                                break;

                            case 8:
                                // results screen
                                while ( keyQueueHead != keyQueueTail ) {
                                    // Results screen: the right soft key and select both run the
                                    // right action, the left key the left one.
                                    int key = keyQueue[ keyQueueHead ];
                                    keyQueueHead = keyQueueHead + 1 & 3;

                                    switch ( key ) {
                                        case -22:
                                        case -20:
                                        case KEY_NUM5:
                                            if ( rightKeyAction != -1 ) {
                                                dispatchAction( rightKeyAction >> 16, (short) rightKeyAction );
                                            }
                                            break;
                                        case -21:
                                        case -11:
                                            if ( leftKeyAction != -1 ) {
                                                dispatchAction( leftKeyAction >> 16, (short) leftKeyAction );
                                            }
                                            break;
                                    }
                                }
                                break;
                        }

                        // A handler that rebuilt the queues stops the walk, so the new messages
                        // start on the next pass.
                        if ( needsRedraw ) {
                            break;
                        }
                    }
                }

                // Raised by writeRecord during this pass; the popup is inserted in front of the
                // current screen.
                if ( storageFull ) {
                    storageFull = false;
                    dispatchAction( 24, 0 );
                }
            } catch ( Throwable e ) {
                // ignore
            }

            // The stall only lasts one pass; the next pass measures its gap afresh.
            stalled = false;
        }

        MIDletBasic.instance.notifyDestroyed();
    }

    /**
     * Draws every pendingScreens entry in array order, each entry a screen part of type << 16 |
     * param, so later parts cover earlier ones. Any exception is swallowed so painting always ends
     * by clearing painting, which run() waits on.
     */
    public final void paint( Graphics g ) {
        painting = true;

        try {
            needsRedraw     = false;

            // Stops after the entry that set needsRedraw; the popup's message text uses this to
            // hide the screen beneath it.
            for ( int i = 0; i < pendingScreens.length; i++ ) {
                if ( pendingScreens[ i ] != 0 ) {
                    int msgType = pendingScreens[ i ] >> 16;

                    short msgParam = (short) pendingScreens[ i ];

                    switch ( msgType ) {
                        case 1: {
                            // menu background, tiled when narrower than the screen
                            int imgWidth;

                            // Narrower backgrounds are drawn numLoops times side by side, each
                            // copy lower by dy. An image 120 wide and 340 high gives numLoops (120
                            // + 239) / 120 = 2, dy 20 and copies at y -40 and -20.
                            if ( ( imgWidth = menuBackground.getWidth() ) < 240 ) {
                                int imgHeight = menuBackground.getHeight();
                                int numLoops = ( imgWidth + 240 - 1 ) / imgWidth;
                                int dy = ( imgHeight - 300 ) / numLoops;
                                int xPos = 0;
                                int yPos = 300 - imgHeight;

                                for ( int j = 0; j < numLoops; j++ ) {
                                    g.drawImage( menuBackground, xPos, yPos, Graphics.TOP | Graphics.LEFT );
                                    xPos += imgWidth;
                                    yPos += dy;
                                }
                                break;
                            }
                            g.drawImage( menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT );
                            break;
                        }
                        case 3: {
                            // option list
                            int startY = 2 + ( ( logoImage != null ) ? logoImage.getHeight() : 0 );

                            // The first-launch layout halves the offset below the logo to fit more
                            // rows.
                            if ( compactLayout && logoImage != null ) {
                                startY >>= 1;
                            }

                            // With a title (type 9) queued, the list starts below the title's
                            // line; otherwise half a body line below the top offset.
                            int listTop;
                            if ( hasEntryType( pendingScreens, 9 ) ) {
                                listTop = startY + titleFont.lineHeight + ( font.lineHeight >> 2 );
                            } else {
                                listTop = startY + ( font.lineHeight >> 1 );
                            }

                            int lineY = listTop;

                            boolean lastVisible = false;

                            // Rows that fit above the soft-key icons; with listTop 80, icons 20
                            // high and lineHeight 20 that is 10 rows.
                            int maxVisible = ( 300 - listTop - iconsSprite.frameHeight ) / font.lineHeight;

                            // scrollTop follows the cursor so it always stays in view, moving just
                            // far enough each way.
                            if ( selectedOption < scrollTop ) {
                                scrollTop = selectedOption;
                            }

                            if ( selectedOption >= scrollTop + maxVisible ) {
                                scrollTop = selectedOption - maxVisible + 1;
                            }

                            for ( int j = scrollTop; j < optionCount; j++ ) {
                                if ( j >= scrollTop + maxVisible ) {
                                    lastVisible = true;

                                    break;
                                }

                                // Each row is centred on the 240-wide screen.
                                int x = 240 - font.measure( optionLabels[ j ] ) >> 1;

                                boolean blinkActive = false;

                                // The upsell row disappears while textBlinkTick is below 7, making
                                // it blink.
                                if ( optionLabels[ j ].startsWith( texts[ 89 ] ) && textBlinkTick < 7 ) {
                                    blinkActive = true;
                                }

                                // A one-row list gets no cursors since there is nothing to choose
                                // between.
                                if ( j == selectedOption && optionCount != 1 ) {
                                    if ( !blinkActive ) {
                                        font.drawText( g, optionLabels[ j ], x, lineY );
                                    }
                                    drawMenuCursors( g, x, lineY, true );
                                } else if ( !blinkActive ) {
                                    font.drawText( g, optionLabels[ j ], x, lineY );
                                }

                                lineY += font.lineHeight;
                            }

                            // Same 0 to 4 bob as drawMenuCursors, applied to the scroll arrows.
                            int dy = ( (int) System.currentTimeMillis() >> 6 & 0x7 ) - 4;
                            if ( dy < 0 ) {
                                dy = -dy;
                            }

                            if ( scrollTop != 0 ) {
                                arrowsSprite.setFrame( 0, 1 );
                                arrowsSprite.draw( g, 240 - arrowsSprite.frameWidth >> 1, listTop - arrowsSprite.frameHeight - dy );
                            }

                            if ( lastVisible ) {
                                arrowsSprite.setFrame( 0, 0 );
                                arrowsSprite.draw( g, 240 - arrowsSprite.frameWidth >> 1, lineY + dy );
                            }
                            break;
                        }
                        case 4:
                            // splash image
                            if ( splashImage != null ) {
                                // Splash images are centred on a white background.
                                g.setColor( 16777215 );
                                g.fillRect( 0, 0, 240, 300 );
                                switch ( lastSoftKey ) {
                                    case 5:
                                        break;
                                    default:
                                        g.drawImage( splashImage, 240 - splashImage.getWidth() >> 1,
                                                300 - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT );
                                        // In demo mode the title splash (step 2) also shows
                                        // texts[97] centred near the top.
                                        if ( demoMode && lastSoftKey == 2 ) {
                                            g.setColor( 16777215 );
                                            font.drawAligned( g, texts[ 97 ], 120, 18, 17 );
                                        }
                                        break;
                                }
                            }
                            break;
                        case 5:
                            // the 176x204 scene in the middle of the screen; its sprites set their own
                            // clips, so the plain surround is painted after it
                            g.translate( 32, 58 );
                            // The scene is drawn with its origin moved to the playfield corner and
                            // the translation undone after.
                            board.paint( g );
                            g.translate( -32, -58 );
                            g.setClip( 0, 0, 240, 320 );
                            g.setColor( 0 );
                            g.fillRect( 0, 0, 240, 58 );
                            g.fillRect( 0, 262, 240, 58 );
                            g.fillRect( 0, 58, 32, 204 );
                            g.fillRect( 208, 58, 32, 204 );
                            break;
                        case 6: {
                            // soft key icons
                            int rightX = 233 - iconsSprite.frameWidth;
                            // Both icons sit 3 pixels above the bottom of the 300-pixel layout,
                            // the right one 7 pixels from the right edge and the left one 7 from
                            // the left.
                            if ( softKeyIcons[ 1 ] != -1 ) {
                                iconsSprite.setFrame( softKeyIcons[ 1 ], 0 );
                                iconsSprite.draw( g, rightX, 297 - iconsSprite.frameHeight );
                            }

                            if ( softKeyIcons[ 0 ] != -1 ) {
                                iconsSprite.setFrame( softKeyIcons[ 0 ], 0 );
                                iconsSprite.draw( g, 7, 297 - iconsSprite.frameHeight );
                            }
                            break;
                        }
                        case 7: {
                            // message text followed by options
                            int lineStep = font.lineHeight;

                            // Param 1 (the storage popup) skips the logo offset and starts at the
                            // top.
                            int lineY = 2 + ( ( logoImage != null && msgParam != 1 ) ? logoImage.getHeight() : 0 ) + ( font.lineHeight >> 1 );

                            // Each wrapped line is centred by measuring its range of headerText.
                            for ( int j = 0; j < currentArt.length; j++ ) {
                                font.drawTextRange( g, currentArt[ j ], headerText, 240 - font.measureRange( headerText, currentArt[ j ] ) >> 1, lineY );
                                lineY += lineStep;
                            }

                            font.measure( "a" );

                            // A blank line separates the text from the option rows.
                            for ( int j = 0; j < optionCount; j++ ) {
                                lineY += lineStep;

                                int x = 240 - font.measure( optionLabels[ j ] ) >> 1;
                                if ( j == selectedOption && optionCount != 1 ) {
                                    font.drawText( g, optionLabels[ j ], x, lineY );
                                    drawMenuCursors( g, x, lineY, true );
                                } else {
                                    font.drawText( g, optionLabels[ j ], x, lineY );
                                }
                            }

                            // Stops paint after this part so nothing queued after the popup shows
                            // through.
                            if ( msgParam == 1 ) {
                                needsRedraw = true;
                            }
                            break;
                        }
                        case 8: {
                            // scrolling text page
                            int artTextX = 240 - titleFont.measure( subtitle ) >> 1;

                            // Page title at the top; the body is drawn in a 220x220 clip from (10,
                            // 50) and the previous clip restored after.
                            titleFont.drawText( g, subtitle, artTextX, 5 );

                            int px = g.getClipX();
                            int py = g.getClipY();
                            int cw = g.getClipWidth();
                            int ch = g.getClipHeight();

                            g.setClip( 10, 50, 220, 220 );

                            // The line step matches the scroll step of action 10, so one key press
                            // moves exactly one line.
                            int step = font.lineHeight - 3;

                            int yy = scrollY;
                            int topMargin = font.lineHeight >> 2;
                            int bottomMargin = font.lineHeight * 3 / 4;

                            for ( int j = 0; j < currentArt.length; j++ ) {
                                // Lines wholly outside the clip, allowing small margins, are
                                // skipped.
                                if ( yy + step > topMargin + 50 && yy < 270 - bottomMargin ) {
                                    font.drawRange( g, currentArt[ j ], headerText, 10, yy, true );
                                }
                                yy += step;
                            }

                            g.setClip( px, py, cw, ch );

                            // Recomputed each frame from the page's height: the lowest scrollY
                            // that still shows the last line. With step 12, 220 / 12 * 12 is 216,
                            // and 30 lines (360 pixels) give 50 + 216 - 360 = -94; a short page is
                            // clamped to 50 and cannot scroll.
                            scrollMin = 50 + 220 / step * step - ( yy - scrollY );

                            if ( scrollMin > 50 ) {
                                scrollMin = 50;
                            }

                            // Up arrow while content is above the clip, down arrow while content
                            // is below it.
                            if ( scrollY < 50 ) {
                                arrowsSprite.setFrame( 0, 1 );
                                arrowsSprite.draw( g, 240 - arrowsSprite.frameWidth >> 1, 50 - arrowsSprite.frameHeight - ( font.lineHeight >> 3 ) );
                            }

                            if ( scrollY > scrollMin ) {
                                arrowsSprite.setFrame( 0, 0 );
                                arrowsSprite.draw( g, 240 - arrowsSprite.frameWidth >> 1, 270 + ( font.lineHeight >> 3 ) );
                            }
                            break;
                        }
                        case 9: {
                            // screen title
                            int startY = 2 + ( ( logoImage != null ) ? logoImage.getHeight() : 0 );

                            // Title text id is the entry's param, centred below the logo and
                            // halved in the compact layout like the list.
                            if ( compactLayout && logoImage != null ) {
                                startY >>= 1;
                            }

                            titleFont.drawText( g, texts[ msgParam ], 240 - titleFont.measure( texts[ msgParam ] ) >> 1, startY );
                            break;
                        }
                        case 10: {
                            // high score table of the slot msgParam
                            int idx = msgParam;

                            // Slot msgParam's table: event name with cursors around it at the top,
                            // then up to four rows of character and score, centred in the space
                            // above the icons.
                            int step = font.lineHeight;

                            int dyTop = ( ( logoImage != null ) ? logoImage.getHeight() : 0 ) + 10;

                            int xx = 240 - font.measure( texts[ menuLabelIds[ activeSlots[ idx ] ] ] ) >> 1;

                            font.drawText( g, texts[ menuLabelIds[ activeSlots[ idx ] ] ], xx, dyTop );

                            drawMenuCursors( g, xx, dyTop, false );

                            int center2 = dyTop + font.lineHeight;

                            int yy = center2 + ( 300 - center2 - iconsSprite.frameHeight - 3 - characterOrder.length * step >> 1 );

                            // Stops at the first empty marker (character 15), so only used entries
                            // are listed.
                            for ( int j = 0; j < 4 && slotHighScores[ j + (idx << 2) ] >> 24 != 15; j++ ) {
                                font.drawText( g, texts[ characterLabelIds[ slotHighScores[ j + (idx << 2) ] >> 24 ] ], 10, yy );
                                int packedScore = slotHighScores[ j + (idx << 2) ] & 0xFFFFFF;
                                font.drawAligned( g, String.valueOf( packedScore ), 230, yy, 2 );
                                yy += step;
                            }
                            break;
                        }
                        case 11: {
                            // slot targets before a game
                            int step = font.lineHeight;
                            // Param 0 lists all three targets with rank labels; param 1 shows one
                            // row with the third target.
                            switch ( msgParam ) {
                                case 0: {
                                    panelHeight = 250;

                                    int panelX = 240 - panelWidth >> 1;
                                    int panelY = 300 - iconsSprite.frameHeight - panelHeight >> 1;
                                    int panelBottom = panelY + panelHeight;

                                    // By default the rows sit halfway down the panel body.
                                    int rowY = panelY + (step << 1) + (panelHeight - (step << 1) >> 1);

                                    int rightEdge = panelX + panelWidth - 10;

                                    int yy = drawSlotPanel( g, panelX, panelY, step );

                                    yy += 16;

                                    for ( int j = 0; j < currentArt.length; j++ ) {
                                        font.drawTextRange( g, currentArt[ j ], headerText, panelX + 10, yy );
                                        yy += step;
                                    }

                                    // Rows move below the text when the text reaches them or three
                                    // rows would run past the panel's bottom edge.
                                    if ( rowY < yy || rowY + step * 3 > panelBottom ) {
                                        rowY = yy;
                                    }

                                    for ( int j = 0; j < 3; j++ ) {
                                        font.drawText( g, texts[ medalLabelIds[ j ] ], panelX + 10, rowY );

                                        int statScore = slotStats[ j + (selectedSlot << 2) ] & 0xFFFFFF;

                                        font.drawAligned( g, String.valueOf( statScore ), rightEdge, rowY, 2 );
                                        rowY += step;
                                    }
                                    break;
                                }
                                case 1: {
                                    panelHeight = 250;

                                    int panelX = 240 - panelWidth >> 1;

                                    int panelY = 300 - iconsSprite.frameHeight - panelHeight >> 1;

                                    int rowY = panelY + (step << 1) + (panelHeight - (step << 1) >> 1);

                                    int rightEdge = panelX + panelWidth - 10;

                                    int yy = drawSlotPanel( g, panelX, panelY, step ) + (step >> 1);

                                    for ( int j = 0; j < currentArt.length; j++ ) {
                                        font.drawTextRange( g, currentArt[ j ], headerText, panelX + 10, yy );
                                        yy += step;
                                    }

                                    // The single target row moves below the text when the text
                                    // reaches it.
                                    if ( rowY < yy ) {
                                        rowY = yy;
                                    }

                                    font.drawText( g, texts[ 39 ], panelX + 10, rowY );

                                    int gameScore  = slotStats[ 2 + (selectedSlot << 2) ] & 0xFFFFFF;

                                    font.drawAligned( g, String.valueOf( gameScore ), rightEdge, rowY, 2 );
                                    break;
                                }
                            }
                            break;
                        }
                        case 12:
                            // Map at the screen origin, covering the screen as the background of
                            // the slot and character screens.
                            g.drawImage( hubImage, 0, 0, Graphics.TOP | Graphics.LEFT );
                            break;
                        case 13: {
                            // slot selection on the map
                            if ( demoMode && demoDuration == -1L ) {
                                // Soft keys are set while drawing: in demo mode without a time
                                // limit only event types 0 and 3 can be entered, so other slots
                                // lose their right action.
                                if ( activeSlots[ selectedOption ] != 3 && activeSlots[ selectedOption ] != 0 ) {
                                    setKeyActions( 1, packEntry( 4, 0 ), -1, -1 );
                                } else {
                                    setKeyActions( 1, packEntry( 4, 0 ), 0, packEntry( 5, 0 ) );
                                }
                            } else {
                                setKeyActions( 1, packEntry( 4, 0 ), 0, packEntry( 5, 0 ) );
                            }

                            // The selected event's name is centred at the top, with bobbing arrows
                            // above and below it as up/down hints.
                            int artX = 240 - titleFont.measure( optionLabels[ selectedOption ] ) >> 1;

                            titleFont.drawText( g, optionLabels[ selectedOption ], artX, 5 );

                            int dy      = ( (int) System.currentTimeMillis() >> 6 & 0x7 ) - 4;
                            if ( dy < 0 ) {
                                dy = -dy;
                            }

                            int arrowX      = artX + ( titleFont.measure( optionLabels[ selectedOption ] ) - arrowsSprite.frameWidth >> 1 );
                            int arrowY      = 5 + titleFont.lineHeight / 4;
                            arrowsSprite.setFrame( 0, 1 );
                            arrowsSprite.draw( g, arrowX, arrowY - arrowsSprite.frameHeight - dy );

                            arrowsSprite.setFrame( 0, 0 );
                            arrowsSprite.draw( g, arrowX, arrowY + titleFont.lineHeight * 7 / 10 + dy );

                            // Event types 1 and 3 share frame 1 of the events sheet.
                            switch ( activeSlots[ selectedOption ] ) {
                                case 0:
                                    eventsSprite.setFrame( 2, 0 );
                                    break;
                                case 1:
                                    eventsSprite.setFrame( 1, 0 );
                                    break;
                                case 2:
                                    eventsSprite.setFrame( 0, 0 );
                                    break;
                                case 3:
                                    eventsSprite.setFrame( 1, 0 );
                                    break;
                                case 4:
                                    eventsSprite.setFrame( 3, 0 );
                                    break;
                            }

                            // The card is drawn for 800 ms and hidden for 200 ms in turn.
                            if ( System.currentTimeMillis() > blinkDeadline ) {
                                cursorVisible     = !cursorVisible;
                                blinkDeadline = System.currentTimeMillis() + (cursorVisible ? 800 : 200);
                            }

                            if ( cursorVisible ) {
                                eventsSprite.draw( g, cardPositions[ activeSlots[ selectedOption ] ][ 0 ], cardPositions[ activeSlots[ selectedOption ] ][ 1 ] );
                            }
                            break;
                        }
                        case 14:
                            // Logo centred 2 pixels from the top; every layout offset above allows
                            // for its height.
                            if ( logoImage != null ) {
                                g.drawImage( logoImage, 240 - logoImage.getWidth() >> 1, 2, Graphics.TOP | Graphics.LEFT );
                            }
                            break;
                        case 15: {
                            // character selection
                            if ( demoMode && demoDuration == -1L && cursorIndex != 0 ) {
                                // Soft keys are set while drawing: in time-unlimited demo mode
                                // only the first character keeps the confirm action.
                                setKeyActions( 1, packEntry( 1, 2 ), -1, -1 );
                            } else {
                                setKeyActions( 1, packEntry( 1, 2 ), 0, packEntry( 22, selectedSlot ) );
                            }

                            panelHeight = 250;

                            int step = font.lineHeight;

                            int panelX = 240 - panelWidth >> 1;

                            int panelY = 300 - iconsSprite.frameHeight - panelHeight >> 1;

                            int yy      = drawSlotPanel( g, panelX, panelY, step );

                            // The prompt, then the character picture, are centred in the panel
                            // under its two label lines.
                            int xx = panelWidth - font.measure( texts[ 47 ] ) >> 1;

                            int dyTop = yy + (step >> 1);
                            font.drawText( g, texts[ 47 ], panelX + xx, dyTop );

                            dyTop += step + (step >> 1);

                            charactersSprite.setFrame( cursorIndex, 0 );

                            xx = panelWidth - charactersSprite.frameWidth >> 1;

                            charactersSprite.draw( g, panelX + xx, dyTop );

                            int dy = ( (int) System.currentTimeMillis() >> 6 & 0x7 ) - 4;
                            if ( dy < 0 ) {
                                dy = -dy;
                            }

                            cursorSprite.setFrame( 1, 0 );
                            // Bobbing cursors sit halfway into the margins either side of the
                            // picture, moving outward by the 0 to 4 bob.
                            cursorSprite.draw( g, panelX + (xx >> 1) - dy, dyTop + (charactersSprite.frameHeight >> 1) );

                            cursorSprite.setFrame( 0, 0 );
                            cursorSprite.draw( g, panelX + xx + charactersSprite.frameWidth + (xx >> 1) - cursorSprite.frameWidth + dy, dyTop + (charactersSprite.frameHeight >> 1) );

                            dyTop += charactersSprite.frameHeight;
                            font.drawText( g, texts[ characterLabelIds[ characterOrder[ cursorIndex ] ] ], panelX + (panelWidth - font.measure( texts[ characterLabelIds[ characterOrder[ cursorIndex ] ] ] ) >> 1), dyTop );
                            break;
                        }
                        // Draws the panel with three attempt rows; only param 0 is handled.
                        case 16: {
                            panelHeight = 250;

                            int step = font.lineHeight;

                            int panelX = 240 - panelWidth >> 1;

                            int dyTop      = drawSlotPanel( g, panelX, 300 - panelHeight >> 1, step );

                            int rightEdge = panelX + panelWidth - 10;

                            // Splits the space left after the two label lines and three rows into
                            // four equal gaps between them.
                            int gap = (panelHeight - (step << 1) - step * 3) / 4;

                            switch ( msgParam ) {
                                case 0: {
                                    int rowY = dyTop + gap;
                                    font.drawText( g, new StringBuffer().append( texts[ 46 ] ).append( " 1:" ).toString(), panelX + 10, rowY );
                                    font.drawAligned( g, AthleticsScene.attemptScores[ 0 ], rightEdge, rowY, 2 );

                                    rowY += step + gap;
                                    font.drawText( g, new StringBuffer().append( texts[ 46 ] ).append( " 2:" ).toString(), panelX + 10, rowY );
                                    font.drawAligned( g, AthleticsScene.attemptScores[ 1 ], rightEdge, rowY, 2 );

                                    rowY += step + gap;
                                    font.drawText( g, new StringBuffer().append( texts[ 46 ] ).append( " 3:" ).toString(), panelX + 10, rowY );
                                    font.drawAligned( g, AthleticsScene.attemptScores[ 2 ], rightEdge, rowY, 2 );
                                    break;
                                }
                            }
                            break;
                        }
                        case 17: {
                            // results of the finished game
                            panelHeight = 250;

                            // Results panel: ring bonus, time or distance, then total score, each
                            // with its points right-aligned.
                            int step = font.lineHeight;

                            // The margin narrows to 5 when three-digit ring counts need the room.
                            int margin = ringsCollected > 99 ? 5 : 10;

                            int panelX = 240 - panelWidth >> 1;

                            int yy      = drawSlotPanel( g, panelX, 300 - panelHeight >> 1, step );

                            int rightEdge = panelX + panelWidth - margin;

                            int gap = (panelHeight - (step << 1) - step * 3) / 4;

                            int dyTop = yy + gap;
                            font.drawText( g, texts[ 55 ], panelX + margin, dyTop );

                            font.drawText( g, new StringBuffer().append( String.valueOf( ringsCollected ) )
                                    .append( ringsCollected > 99 ? "x" : " x " ).append( String.valueOf( pointsPerRing ) ).toString(),
                                    panelX + margin + font.measure( texts[ 55 ] ) + ( ( ringsCollected > 99 ) ? ( font.spaceWidth >> 1 ) : font.spaceWidth ), dyTop );

                            // The ring bonus is computed here, so it is only set after the results
                            // panel is first drawn.
                            ringBonus = ringsCollected * pointsPerRing;

                            font.drawAligned( g, String.valueOf( ringBonus ), rightEdge, dyTop, 2 );

                            dyTop += step + gap;

                            int type = activeSlots[ selectedSlot ];

                            // Event types 0, 2 and 4 show distance in metres; the others show time
                            // as m:ss, so 75 seconds is "1:15".
                            if ( type != 4 && type != 0 && type != 2 ) {
                                font.drawText( g, texts[ 51 ], panelX + margin, dyTop );

                                String seconds = String.valueOf( elapsedSeconds % 60 );

                                if ( seconds.length() == 1 ) {
                                    seconds = new StringBuffer().append( "0" ).append( seconds ).toString();
                                }

                                seconds = new StringBuffer().append( String.valueOf( elapsedSeconds / 60 ) ).append( ":" ).append( seconds ).toString();

                                font.drawText( g, seconds, panelX + margin + font.measure( texts[ 51 ] ) + font.spaceWidth, dyTop );

                                font.drawAligned( g, String.valueOf( timeScore ), rightEdge, dyTop, 2 );
                            } else {
                                font.drawText( g, texts[ 52 ], panelX + margin, dyTop );

                                font.drawText( g, new StringBuffer().append( String.valueOf( distance ) ).append( "m" ).toString(), panelX + margin + font.measure( texts[ 52 ] ) + font.spaceWidth, dyTop );

                                font.drawAligned( g, String.valueOf( distanceScore ), rightEdge, dyTop, 2 );
                            }

                            dyTop += step + gap;
                            font.drawText( g, texts[ 56 ], panelX + margin, dyTop );

                            font.drawAligned( g, String.valueOf( score ), rightEdge, dyTop, 2 );
                            break;
                        }
                        case 18: {
                            // ranking after a game
                            int step = font.lineHeight;

                            // Left column wide enough for a "*" plus 2 pixels, at least 10; the
                            // "*" marks the player's row.
                            int fixedW = Math.max( 2 + font.measure( "*" ), 10 );

                            // Heading at the top, then the slot's four rows from slotStats as left
                            // by rankSlotScore.
                            titleFont.drawText( g, texts[ 65 ], 240 - titleFont.measure( texts[ 65 ] ) >> 1, 0 );

                            int dyTop = 0 + titleFont.lineHeight;

                            switch ( msgParam ) {
                                case 0: {
                                    int nameW = font.measure( texts[ 30 ] );

                                    int labelW = font.measure( texts[ 33 ] );

                                    // Rank labels are centred in the space left between a name
                                    // column, measured with texts[30], and a five-digit score plus
                                    // label, measured with "00000" and texts[33].
                                    int medalX = fixedW + nameW + ( 230 - fixedW - nameW - font.measure( "00000" ) - labelW >> 1 );

                                    for ( int j = 0; j < 4; j++ ) {
                                        if ( j == selectedSlotRank ) {
                                            font.drawText( g, "*", 1, dyTop );
                                        }

                                        font.drawText( g, texts[ characterLabelIds[ slotStats[ j + (selectedSlot << 2) ] >> 24 ] ], fixedW, dyTop );

                                        if ( medalLabelIds[ j ] == -1 ) {
                                            font.drawText( g, "", medalX, dyTop );
                                        } else {
                                            font.drawText( g, texts[ medalLabelIds[ j ] ], medalX, dyTop );
                                        }

                                        font.drawAligned( g, String.valueOf( slotStats[ j + (selectedSlot << 2) ] & 0xFFFFFF ), 230, dyTop, 2 );

                                        dyTop += step;
                                    }

                                    // The medal of the player's rank is drawn under the list when
                                    // the rank is 0 to 2 and the medal sheet loaded.
                                    if ( selectedSlotRank < 3 && medalsSprite.frameWidth != 0 ) {
                                        medalsSprite.setFrame( selectedSlotRank, 0 );

                                        medalsSprite.draw( g, 240 - medalsSprite.frameWidth >> 1, dyTop );
                                    }
                                    break;
                                }
                                case 1:
                                    for ( int j = 0; j < 4; j++ ) {
                                        if ( j == selectedSlotRank ) {
                                            font.drawText( g, "*", 1, dyTop );
                                        }

                                        font.drawText( g, texts[ characterLabelIds[ slotStats[ j + (selectedSlot << 2) ] >> 24 ] ], fixedW, dyTop );

                                        font.drawAligned( g, String.valueOf( slotStats[ j + (selectedSlot << 2) ] & 0xFFFFFF ), 230, dyTop, 2 );

                                        dyTop += step;
                                    }
                                    break;
                            }

                            // Half a line of space precedes the message text, except for language
                            // 6.
                            if ( languageId != 6 ) {
                                dyTop += step >> 1;
                            }

                            for ( int j = 0; j < currentArt.length; j++ ) {
                                font.drawTextRange( g, currentArt[ j ], headerText, 10, dyTop );
                                dyTop += step;
                            }

                            // The hint sits one line above the soft-key icons.
                            if ( showHint ) {
                                font.drawText( g, texts[ 72 ], 240 - font.measure( texts[ 72 ] ) >> 1, 300 - iconsSprite.frameHeight - step );
                            }
                            break;
                        }
                        case 19: {
                            // message inside the slot panel
                            int step = font.lineHeight;

                            // Message text inside the slot panel, as used by the character change
                            // question of action 22.
                            panelHeight = 250;

                            int panelX = 240 - panelWidth >> 1;

                            int panelY = 300 - iconsSprite.frameHeight - panelHeight >> 1;

                            int dyTop = drawSlotPanel( g, panelX, panelY, step ) + (step >> 1);

                            for ( int j = 0; j < currentArt.length; j++ ) {
                                font.drawTextRange( g, currentArt[ j ], headerText, panelX + 10, dyTop );
                                dyTop += step;
                            }
                            break;
                        }
                    }
                }
                // Set by a part that hides what comes after it.
                if ( needsRedraw ) {
                    break;
                }
            }
        } catch ( Throwable e ) {}

        painting = false;
    }

    /**
     * Appends to the key ring and marks held keys; synchronized with resetInput so a reset cannot
     * interleave with a write.
     */
    public final synchronized void keyPressed( int keyCode ) {
        keyQueue[ keyQueueTail ] = keyCode;
        // The & 3 wraps the index of the four-slot ring.
        keyQueueTail = keyQueueTail + 1 & 3;

        switch ( keyCode ) {
            case KEY_NUM5:
            case -20:
                keysHeld[ 4 ] = true;
                break;

            case KEY_NUM8:
            case -6:
                keysHeld[ 1 ] = true;
                break;

            case KEY_NUM2:
            case -1:
                keysHeld[ 0 ] = true;
                break;
        }
    }

    /**
     * Clears the held flag of the key; key codes not listed are only ever queued, never held.
     */
    public final void keyReleased( int keyCode ) {
        switch ( keyCode ) {
            case KEY_NUM5:
            case -20:
                keysHeld[ 4 ] = false;
                break;

            case KEY_NUM8:
            case -6:
                keysHeld[ 1 ] = false;
                break;

            case KEY_NUM2:
            case -1:
                keysHeld[ 0 ] = false;
                break;
        }
    }

    public final void pointerPressed( int x, int y ) {}

    public final void pointerReleased( int x, int y ) {}

    public final void pointerDragged( int x, int y ) {}

    /**
     * Empties the key ring by setting both indexes to 0 and clears every held flag; called before
     * each new screen so stale input does not act on it.
     */
    private synchronized void resetInput()
    {
        keyQueueHead = 0;
        keyQueueTail = 0;

        for ( int i = 0; i < keysHeld.length; i++ ) {
            keysHeld[ i ] = false;
        }
    }

    /**
     * Reads record 1 of "sog" as byte language, boolean sound, boolean vibration, long play time.
     * Returns false only when the record is missing; a short record keeps the defaults for the
     * fields it lacks.
     */
    private boolean loadSettings()
    {
        byte[] data;

        if ( (data = readRecord( "sog", 1 )) == null ) {
            return false;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream( data );
        DataInputStream dis = new DataInputStream( bis );

        try {
            languageId          = dis.readByte();
            soundEnabled          = dis.readBoolean();
            vibrationEnabled        = dis.readBoolean();
            totalPlayTime        = dis.readLong();
        } catch ( Exception e ) {
            // ignore
        }

        try {
            dis.close();
        } catch ( Exception e ) {
            // ignore
        }

        return true;
    }

    /**
     * Reads record 3 in the layout of saveSlotState: one short tier per slot, one int character
     * per slot, one boolean per slot. Returns false only when the record is missing.
     */
    private boolean loadRecords()
    {
        byte[] b;

        if ( (b = readRecord( "sog", 3 )) == null ) {
            return false;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream( b );

        DataInputStream dis = new DataInputStream( bis );

        try {
            for ( int i = 0; i < activeSlots.length; i++ ) {
                slotLevels[ i ] = dis.readShort();
            }

            for ( int i = 0; i < activeSlots.length; i++ ) {
                slotLastValues[ i ] = dis.readInt();
            }

            for ( int i = 0; i < activeSlots.length; i++ ) {
                slotQualified[ i ] = dis.readBoolean();
            }
        } catch ( Exception exception ) {
            // ignore
        }
        try {
            dis.close();
        } catch ( Exception exception ) {}

        return true;
    }

    /**
     * Writes the fields in the order loadSettings reads them; failures are ignored.
     */
    private void saveSettings()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        DataOutputStream dos = new DataOutputStream( bos );

        try {
            dos.writeByte( languageId );

            dos.writeBoolean( soundEnabled );

            dos.writeBoolean( vibrationEnabled );

            dos.writeLong( totalPlayTime );

            writeRecord( "sog", bos.toByteArray(), 1 );
        } catch ( Exception e ) {
            // ignore
        }
    }

    /**
     * Writes the 20 high score ints (four per slot) as record 2.
     */
    private void saveHighScores()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        DataOutputStream dos = new DataOutputStream( bos );

        try {
            for ( int i = 0; i < activeSlots.length << 2; i++ ) {
                dos.writeInt( slotHighScores[ i ] );
            }
            writeRecord( "sog", bos.toByteArray(), 2 );
        } catch ( Exception exception ) {}
    }

    /**
     * Writes tiers, last characters and qualification flags as record 3; the field order must
     * match loadRecords.
     */
    private void saveSlotState()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        DataOutputStream dos = new DataOutputStream( bos );

        try {
            for ( int i = 0; i < activeSlots.length; i++ ) {
                dos.writeShort( slotLevels[ i ] );
            }

            for ( int i = 0; i < activeSlots.length; i++ ) {
                dos.writeInt( slotLastValues[ i ] );
            }

            for ( int i = 0; i < activeSlots.length; i++ ) {
                dos.writeBoolean( slotQualified[ i ] );
            }

            writeRecord( "sog", bos.toByteArray(), 3 );
        } catch ( Exception exception ) {}
    }

    /**
     * Opens the store without creating it and returns the record, or null when the store or record
     * is missing.
     */
    private static byte[] readRecord( String storeName, int recordNum ) {
        RecordStore store = null;
        byte[] record = null;

        try {
            store = RecordStore.openRecordStore( storeName, false );

            record = store.getRecord( recordNum );
        } catch ( Exception e ) {
            // no store or no such record: null, and an opened store is still closed below
        }

        if ( store != null ) {
            try {
                store.closeRecordStore();
            } catch ( RecordStoreException e ) {
                // ignore
            }
        }

        return record;
    }

    /**
     * Writes data as record recordNum of the store, creating the store when needed. A full store
     * sets storageFull once per run; other failures are ignored and the store is always closed.
     */
    private void writeRecord( String storeName, byte[] data, int recordNum ) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore( storeName, true );

            // empty records keep each one at its own id when a later one is written first
            while ( store.getNumRecords() < recordNum - 1 ) {
                // Record ids are handed out in order from 1, so empty records are added until the
                // next added one gets recordNum. On an empty store, writing record 3 first adds
                // ids 1 and 2 empty, then the data as id 3.
                store.addRecord( null, 0, 0 );
            }
            // A record that already exists is overwritten in place.
            if ( store.getNumRecords() < recordNum ) {
                store.addRecord( data, 0, data.length );
            } else {
                try {
                    store.setRecord( recordNum, data, 0, data.length );
                } catch ( InvalidRecordIDException e ) {
                    // ignore
                }
            }
        } catch ( RecordStoreFullException e ) {
            // reported once, by a popup shown from the main loop
            if ( !storageFullReported ) {
                storageFull = true;
                storageFullReported = true;
            }
        } catch ( Exception e ) {
            // ignore
        }

        if ( store != null ) {
            try {
                store.closeRecordStore();
            } catch ( RecordStoreException e ) {
                // ignore
            }
        }
    }

    /**
     * Plays the track only while sound is on.
     */
    final void playSound( int trackId ) {
        if ( soundEnabled ) {
            soundPlayer.play( trackId );
        }
    }

    /**
     * Vibrates only while vibration is on, through the MIDlet's Display.
     */
    final void vibrate( int durationMs ) {
        if ( vibrationEnabled ) Display.getDisplay( MIDletBasic.instance ).vibrate( durationMs );
    }
}
