/*
 * Drives the application from one full-screen canvas: run waits until it is shown, loads resources
 * in stages behind a timed splash sequence, then loops, repainting and feeding queued keys to the
 * active handlers. Each screen is two arrays of packed entries, type in the high 16 bits and
 * parameter in the low 16: menuQueue picks the handlers run drains, and eventQueue the layers
 * paint draws in order. changeState rebuilds both, plus the labels and soft keys, whose packed
 * state pairs feed back into it. Rounds go to RunGame through shared static fields; settings, slot
 * progress and high scores persist as three records.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Key events only enqueue into a four-entry ring buffer, and run drains it on its own loop, so
 * every state change happens there. paint reads the same queues and fields to draw.
 */
final class GameCanvas extends FullCanvas implements Runnable {
   /**
    * Set only by state 3; the loop in run ends after the current pass and then asks the
    * application to be destroyed.
    */
   private boolean exitRequested;
   /**
    * Static so it survives menu rebuilds: building the options menu (state 1, subState 3) sets it
    * and building the main menu clears it. While it is set, layer 3 draws the highlighted label in
    * the regular font rather than titleFont.
    */
   private static boolean useAltLayout = false;
   /**
    * Up to sixteen packed paint layers, drawn by paint in array order so later entries cover
    * earlier ones; a zero entry is free and skipped. Most screens clear it, add the background
    * (type 1) first and add the soft-key icons (type 6) last.
    */
   public int[] eventQueue = new int[16];
   /**
    * Up to six packed input handlers that run walks in array order on every pass; handler type 3
    * with parameter 0 marks a running round, and it is what the stall check looks for.
    */
   private int[] menuQueue = new int[6];
   /**
    * Raised whenever a handler or layer replaces the queues; run and paint both stop walking their
    * queue at the next check, because the remaining entries belong to the screen just replaced.
    */
   private boolean repaintNeeded;
   /**
    * String ids of the language names, indexed by language number minus one; the trailing zeros
    * are never reached because mask 190 has no bit above 7.
    */
   private int[] languageNameIds = new int[]{58, 59, 60, 61, 62, 63, 64, 0, 0, 0};
   /**
    * Read by run: the startup wait, the reload wait and the round handler all hold off while it is
    * true.
    */
   boolean paused;
   /**
    * Set by hideNotify and cleared by showNotify; while it is true, run waits and a running round
    * opens the pause menu.
    */
   private boolean hidden;
   /**
    * Set by hideNotify and by the stall check; run then stops sound, drops pending keys, sleeps
    * until the canvas is visible and unpaused, and pushes deadline two seconds out.
    */
   boolean reloadRequested;
   /**
    * True for the rest of a pass in which more than three seconds passed during a round, which
    * makes the round handler open the pause menu; it is cleared at the end of every loop pass.
    */
   private boolean slowFrame;
   private volatile boolean running = true;
   /**
    * Drawn by layer 1, which reloads it when it is null.
    */
   private Image menuBackground;
   /**
    * The image of the current splash step, drawn centred on white by layer 4; the splash handler
    * swaps it at each step and clears it when the menu starts.
    */
   private Image publisherImage;
   /**
    * Drawn at the top by layer 14; layers 3, 9 and 10 use its height to place text below it, so a
    * missing logo moves that text up.
    */
   private Image logoImage;
   private SpriteSheet cursorSprite = new SpriteSheet();
   private SpriteSheet arrowSprite = new SpriteSheet();
   SpriteSheet iconSprite = new SpriteSheet();
   private SpriteSheet optionSprite = new SpriteSheet();
   private SpriteSheet indicatorSprite = new SpriteSheet();
   private SpriteSheet medalSprite = new SpriteSheet();
   public BitmapFont font;
   public BitmapFont titleFont;
   /**
    * Icon frame indexes for layer 6: entry 1 is drawn at the bottom left, entry 0 at the bottom
    * right, and -1 hides that icon. These are separate from leftSoftKey and rightSoftKey, which
    * hold the actions.
    */
   private int[] softKeyActions = new int[2];
   /**
    * The language table loaded by loadText; every screen reads it by fixed index, so it must be
    * loaded before any menu is built.
    */
   public static String[] strings;
   private int tickCount;
   /**
    * Time at which the current splash step ends; handler 2 keeps loading for that step until it
    * passes.
    */
   private long deadline;
   /**
    * Time of the next blink toggle in layer 13.
    */
   private long blinkTime;
   /**
    * Time of the last scroll step of handler 4, used for the 250 ms auto-repeat.
    */
   private long lastRepeatTime = System.currentTimeMillis();
   /**
    * Text from the application property, inserted into the about text at its '@'; it defaults to
    * 1.0.0 when the property is absent.
    */
   private String version;
   private boolean soundEnabled = true;
   private boolean vibraEnabled = true;
   /**
    * Language number from record 1, or 0 when no settings record exists; run uses 0 to show the
    * language menu before the splash.
    */
   private int savedLanguage = 0;
   /**
    * Read from record 1 and written back to it unchanged by the code here.
    */
   private long playTime;
   /**
    * Index of the selected mode in activeIndexes. slotScores and highScores use it as slot << 2,
    * and the per-slot arrays use it directly.
    */
   private int slot;
   /**
    * Index into characterChoices of the row shown on the character screen.
    */
   private int slotRow;
   int score;
   int correctCount;
   int stackCount;
   int multiplier;
   int errorCount;
   int streakCount;
   int elapsedSeconds;
   /**
    * The round result that state 21 ranks and records; layer 17 shows it.
    */
   int pendingScore;
   /**
    * Box width for layers 11, 15, 16, 17 and 19, centred on the 128-pixel screen: (128 - 120) >> 1
    * gives a 4-pixel margin.
    */
   private int menuWidth = 120;
   /**
    * Set to 114 by each box layer just before it calls drawMenuBox.
    */
   private int menuHeight;
   /**
    * Set when a round misses its target; layer 18 then reserves a line above the icons for a hint
    * text.
    */
   private boolean showHint = false;
   private boolean blinkOn = true;
   /**
    * Set when the language menu is the first screen, which has no logo layer; layers 3 and 9 then
    * halve the logo height they use as a top offset. State 7 clears it.
    */
   private boolean compactLayout = false;
   /**
    * Raised by writeRecord when the store is full; run checks it after its handlers and opens the
    * state 24 dialog.
    */
   private boolean storageFull;
   /**
    * Once set it is never cleared here, so the full-store dialog appears at most once.
    */
   private boolean storageFullReported;
   /**
    * Wrapped help and about texts, one per page. Each entry describes one line of the matching
    * source string and must be drawn with that same string, which is why currentLines always
    * changes together with currentTitle.
    */
   private int[] levelEightLines;
   private int[] levelOneLines;
   private int[] levelTwoLines;
   private int[] levelThreeLines;
   private int[] levelFourLines;
   private int[] levelFiveLines;
   private int[] levelSixLines;
   private int[] levelSevenLines;
   /**
    * Line ranges of currentTitle for the dialog and box layers; the pair must always be set
    * together.
    */
   private int[] currentLines;
   private String currentTitle;
   /**
    * Y of the first help line in layer 8. 26 is the top of its clip window, and smaller values
    * scroll the text up.
    */
   private int scrollOffset = 0;
   /**
    * Lowest allowed scrollOffset, recomputed by layer 8 on every draw from the text height.
    */
   private int scrollLimit;
   /**
    * Heading drawn above the help text by layer 8.
    */
   private String subtitle;
   /**
    * When true, the next round frame gets a frameDelta of 0, so time spent in menus or while
    * paused is not counted.
    */
   private static boolean firstRun;
   private static long lastFrameTime;
   private RunGame gameState;
   /**
    * Mode name string ids, indexed by mode number 0 to 4.
    */
   private static int[] menuLabelIds = new int[]{26, 22, 24, 23, 25};
   /**
    * Mode numbers whose bit is set in mask 28, in ascending order: {2, 3, 4}. A slot is an index
    * into this array.
    */
   private int[] activeIndexes;
   /**
    * State 11 subStates of each mode's help page, indexed by mode number.
    */
   private int[] helpPageIds = new int[]{13, 9, 10, 11, 12};
   /**
    * Four entries per slot, each a character in the top byte and a score in the low 24 bits.
    * Entries 0 to 2 are the targets from records.bin, and entry 3 is the lowest row of the result
    * table.
    */
   private int[] slotScores;
   /**
    * Character name string ids, indexed by the character number stored in the top byte of an
    * entry.
    */
   private static int[] characterNameIds = new int[]{28, 29, 30, 31};
   private int[] characterChoices;
   /**
    * Row captions for the result table; -1 on the fourth row leaves it without a caption.
    */
   private static int[] labelIds = new int[]{32, 33, 34, -1};
   /**
    * Screen x and y of the blinking optionSprite for each mode number, used by layer 13.
    */
   private static final int[][] spotPositions = new int[][]{{90, 55}, {7, 75}, {43, 125}, {190, 185}, {90, 247}};
   /**
    * Tier title string ids, indexed by tier 0 to 2 like the two colour tables below.
    */
   private static int[] titleIds = new int[]{35, 37, 38};
   private static int[] menuColorsA = new int[]{6800943, 15190310, 16617594};
   private static int[] menuColorsB = new int[]{11057784, 13688432, 14854327};
   /**
    * Tier of each slot, 0 to 2, stored as a short in record 3.
    */
   private short[] slotStars;
   /**
    * Raw records.bin bytes, 11 per mode, kept so randomizeSlots can read the target scores.
    */
   private byte[] slotData;
   /**
    * Return value of the last recordScore: 0 to 2 for the target row the score entered, or 3 when
    * it beat none. Layer 18 stars that row and picks the medal frame from it.
    */
   private int rank;
   /**
    * Character in use before state 13 switched; state 13 compares it to decide whether to draw new
    * targets.
    */
   private int previousCharacter;
   /**
    * Set by state 21 when the score ranked in the top three; the next state 13 or 14 for that slot
    * advances its tier once and clears it.
    */
   private boolean[] slotPending;
   /**
    * Forces state 13 to draw fresh targets; it is set on entering the mode list and by state 23.
    */
   private boolean dirty;
   /**
    * Personal best table, four entries per slot laid out like slotScores; an entry whose top byte
    * is 15 is empty and ends the filled part.
    */
   private int[] highScores;
   /**
    * Character row chosen for each slot, stored in record 3.
    */
   private int[] slotCharacterRows;
   /**
    * Growing text of the loading layer: one dot more on each paint, back to one dot after six.
    */
   private String dots = ".";
   /**
    * Packed state pairs run by the soft keys, or -1 for none; every handler decodes them as state
    * = value >> 16 and subState = (short) value.
    */
   private int rightSoftKey;
   private int leftSoftKey;
   /**
    * Menu ids from the base screen upward, with stackTop as the current level; state 4 pops a
    * level and rebuilds the one below from its id. Example: main menu, options and language use
    * three of the four levels.
    */
   private int[] menuStack = new int[4];
   /**
    * Cursor remembered for each stack level; handler 1 stores it before acting, and the menu
    * builders restore it.
    */
   private int[] menuSelection = new int[4];
   private int stackTop = 0;
   /**
    * Snapshot of the screen under the full-store dialog, taken by state 24 and restored by state
    * 25. Only labels 0 and 1 are saved because the dialog overwrites just those two.
    */
   private int savedLabelCount;
   private String savedLabelA;
   private String savedLabelB;
   private String savedTitle;
   private int[] savedLines;
   private int savedLeftKey;
   private int savedRightKey;
   private int savedLeftAction;
   private int savedRightAction;
   private int savedActionA;
   private int savedActionB;
   /**
    * Limits the main-menu sound to the first time the menu is built.
    */
   private boolean initialized;
   /**
    * Highest stage that loadStage has finished, or -1 before any.
    */
   private int loadedStage = -1;
   private static Random random = new Random();
   /**
    * Labels of the current menu and their packed state pairs, filled by addLabel from index 0; a
    * screen adds at most eight, and the main menu uses six.
    */
   private String[] labels = new String[8];
   private int[] labelActions = new int[8];
   private int labelCount;
   /**
    * Index of the highlighted label; the handlers wrap it at both ends of the list.
    */
   private int cursor;
   /**
    * First label shown by layer 3, moved so that the cursor stays within the visible rows.
    */
   private int scrollTop;
   private boolean pendingReset = false;
   /**
    * Ring buffer of raw key codes: keyPressed writes at keyTail, run reads at keyHead, and both
    * wrap with & 3, e.g. (3 + 1) & 3 = 0. Head equal to tail means empty.
    */
   private int[] keyQueue = new int[4];
   private int keyTail = 0;
   private int keyHead = 0;
   /**
    * Held state written by the key handlers: index 0 is up, 1 down and 4 select. Handler 4 reads
    * them for auto-repeat, and handler 3 reads them to detect releases.
    */
   private boolean[] keysDown = new boolean[5];
   /**
    * Created in stage 3, so hideNotify, run and the menu builder check it for null.
    */
   SoundPlayer soundPlayer;

   /**
    * Zero marks a free entry, so this empties every slot.
    */
   private static void clearSlots(int[] slots) {
      for(int i = 0; i < slots.length; ++i) {
         slots[i] = 0;
      }
   }

   // Slot entries pack a type in the high 16 bits and a parameter in the low 16 bits; 0 marks a free slot.
   public static void putSlot(int[] slots, int type, int value) {
      // Fills the first free entry; when all entries are taken the new one is dropped. Example:
      // type 9 with value 57 packs to 9 << 16 | 57 = 589881. A negative type such as -200
      // survives, because the readers decode it with the sign-keeping >> 16.
      for(int i = 0; i < slots.length; ++i) {
         if(slots[i] == 0) {
            slots[i] = type << 16 | value & '\uffff';
            return;
         }
      }
   }

   // Puts the entry in front and shifts the others back up to the first free slot.
   private static void insertSlot(int[] slots, int type, int value) {
      // Example: [A, B, 0, ...] with X inserted becomes [X, A, B, 0, ...]; when no entry is free,
      // the last one drops off the end.
      int temp = slots[0];
      slots[0] = type << 16 | value & '\uffff';

      for(int i = 1; i < slots.length; ++i) {
         if(slots[i] == 0) {
            slots[i] = temp;
            return;
         }

         int next = slots[i];
         slots[i] = temp;
         temp = next;
      }
   }

   /**
    * Clears only the first entry of that type and leaves a zero gap, which every queue walker
    * skips.
    */
   public static boolean removeSlot(int[] slots, int type) {
      for(int i = 0; i < slots.length; ++i) {
         if(slots[i] != 0 && slots[i] >> 16 == type) {
            slots[i] = 0;
            return true;
         }
      }

      return false;
   }

   /**
    * Looks only at type-2 entries, the splash handler. It rewrites the first one's parameter and
    * returns the old parameter, or 0 when there is none.
    */
   private static int replaceShortSlot(int[] slots, int type, int value) {
      for(int i = 0; i < slots.length; ++i) {
         if(slots[i] != 0 && slots[i] >> 16 == 2) {
            short oldValue = (short)slots[i];
            slots[i] = 2 << 16 | value & '\uffff';
            return oldValue;
         }
      }

      return 0;
   }

   /**
    * Unlike removeSlot, it does not skip free entries, which decode as type 0.
    */
   public static boolean hasSlot(int[] slots, int type) {
      for(int i = 0; i < slots.length; ++i) {
         if(slots[i] >> 16 == type) {
            return true;
         }
      }

      return false;
   }

   /**
    * Same packing as putSlot, for the values stored in soft keys and labels.
    */
   private static int packSlot(int type, int value) {
      return type << 16 | value & '\uffff';
   }

   /**
    * Reads "<language>.lng", for example 3.lng: a short count followed by that many UTF strings. A
    * read failure is swallowed and leaves strings as the failed read left it, and the wrapping
    * below uses that table.
    */
   private void loadText(int language) {
      String fileName = (new StringBuffer()).append(Integer.toString(language)).append(".lng").toString();

      try {
         DataInputStream stream = ResourceUtils.openResourceStream(fileName);
         short count = stream.readShort();
         strings = new String[count];

         for(int i = 0; i < count; ++i) {
            strings[i] = stream.readUTF();
         }

         stream.close();
      } catch (Exception e) {
      }

      // Wrapped to 126 pixels, the width of the help clip window in layer 8; the first element of
      // the result holds the line ranges.
      levelOneLines = ResourceUtils.wrapText(strings[73], 126, 100, this.font)[0];
      levelTwoLines = ResourceUtils.wrapText(strings[74], 126, 100, this.font)[0];
      levelThreeLines = ResourceUtils.wrapText(strings[75], 126, 100, this.font)[0];
      levelFourLines = ResourceUtils.wrapText(strings[76], 126, 100, this.font)[0];
      levelFiveLines = ResourceUtils.wrapText(strings[77], 126, 100, this.font)[0];
      levelSixLines = ResourceUtils.wrapText(strings[78], 126, 100, this.font)[0];
      levelSevenLines = ResourceUtils.wrapText(strings[79], 126, 100, this.font)[0];
      String line = strings[80];
      // '@' in this text is replaced by the application version
      int marker = line.indexOf(64);
      // marker > 0 means an '@' at index 0 is left as it is. Example: "v@" becomes "v1.0.0" with
      // the default version.
      if(marker > 0) {
         strings[80] = (new StringBuffer()).append(line.substring(0, marker)).append(this.version).append(line.substring(marker + 1)).toString();
      }

      levelEightLines = ResourceUtils.wrapText(strings[80], 126, 100, this.font)[0];
   }

   /**
    * Clears the first four entries of RunGame's down, pressed and released flags, so a new or
    * resumed round does not see keys held in the menus.
    */
   private static void clearInputFlags() {
      for(int i = 0; i < 4; ++i) {
         boolean[] keysDown = RunGame.keysDown;
         boolean[] keysPressed = RunGame.keysPressed;
         RunGame.keysReleased[i] = false;
         keysPressed[i] = false;
         keysDown[i] = false;
      }
   }

   /**
    * The left arguments fill entry 0 of softKeyActions and leftSoftKey. A key of -1 means the key
    * does nothing, and an icon of -1 hides it.
    */
   private void setSoftKeyActions(int leftAction, int leftKey, int rightAction, int rightKey) {
      this.softKeyActions[1] = rightAction;
      this.softKeyActions[0] = leftAction;
      this.leftSoftKey = leftKey;
      this.rightSoftKey = rightKey;
   }

   public final void setRightAction(int action) {
      this.softKeyActions[1] = action;
   }

   public final void setLeftAction(int action) {
      this.softKeyActions[0] = action;
   }

   /**
    * State 1 rebuilds a menu screen named by subState; the other states are actions, many of them
    * ending in a state 1 rebuild. Labels and soft keys hold packed pairs that are decoded back
    * into these two arguments.
    */
   final void changeState(int state, int subState) {
      switch(state) {
      case 1:
         // Pending keys are dropped so that a key pressed for the old screen does not act on the
         // new one.
         this.clearKeys();
         clearSlots(this.eventQueue);
         // The background layer goes in first so it is drawn under everything. SubState 2 adds it
         // after its label loop instead, which still lands in the first entry because the queue
         // was just cleared.
         if(subState != 2) {
            putSlot(this.eventQueue, 1, 0);
         }

         // Only the main menu keeps the current sound playing.
         if(subState != 1 && this.soundPlayer != null) {
            this.soundPlayer.stopSound();
         }

         clearSlots(this.menuQueue);
         this.repaintNeeded = true;
         this.labelCount = 0;
         this.scrollTop = 0;
         // Handler 1 drives every list menu; its parameter only matters when it is 32.
         putSlot(this.menuQueue, 1, subState);
         switch(subState) {
         case 1:
            if(useAltLayout) {
               useAltLayout = false;
            }

            this.addLabel(strings[8], 1, 2);
            this.addLabel(strings[14], 1, 4);
            this.addLabel(strings[9], 1, 3);
            this.addLabel(strings[10], 1, 5);
            this.addLabel(strings[11], 11, 16);
            this.addLabel(strings[7], 1, 6);
            // The left key packs state 1 subState 6, the exit prompt; the right key packs state 5,
            // which runs the label under the cursor.
            this.setSoftKeyActions(3, packSlot(1, 6), 0, packSlot(5, 0));
            // The main menu is always the base of the stack. Its cursor is restored and clamped,
            // because labelCount can be smaller than the saved index.
            this.stackTop = 0;
            this.menuStack[this.stackTop] = 1;
            this.cursor = this.menuSelection[this.stackTop];
            if(this.cursor < 0 || this.cursor >= this.labelCount) {
               this.cursor = 0;
            }

            // Layer 3 is the label list and layer 14 the logo.
            putSlot(this.eventQueue, 3, 0);
            putSlot(this.eventQueue, 14, 0);
            if(!this.initialized) {
               this.playSound(0);
               this.initialized = true;
            }
            break;
         // Mode list for playing: each label packs state 13 with its slot index.
         case 2:
            // Game resources are released whenever this list is built.
            this.gameState.releaseResources();

            for(int type = 0; type < this.activeIndexes.length; ++type) {
               this.addLabel(strings[menuLabelIds[this.activeIndexes[type]]], 13, type);
            }

            // The last played slot stays highlighted.
            this.cursor = this.slot;
            // The level is pushed only if it is not already on top, so coming back from state 13
            // through packSlot(1, 2) keeps the stack depth.
            if(this.menuStack[this.stackTop] != 2) {
               this.menuStack[++this.stackTop] = 2;
            }

            this.setSoftKeyActions(1, packSlot(4, 0), 0, packSlot(5, 0));
            putSlot(this.eventQueue, 1, 0);
            putSlot(this.eventQueue, 3, 0);
            putSlot(this.eventQueue, 14, 0);
            // Layer 9 draws heading string 8 above the list.
            putSlot(this.eventQueue, 9, 8);
            // Forces new targets at the next state 13.
            this.dirty = true;
            break;
         // Options menu. The sound label is built from a caption and the current on or off text;
         // its action, state 9 subState 30, toggles the value and rewrites the label in place.
         case 3:
            useAltLayout = true;
            this.addLabel((new StringBuffer()).append(strings[19]).append(this.soundEnabled?strings[4]:strings[5]).toString(), 9, 30);
            this.addLabel(strings[57], 1, 7);
            this.addLabel(strings[21], 1, 27);
            if(this.menuStack[this.stackTop] != 3) {
               this.menuStack[++this.stackTop] = 3;
            }

            this.cursor = this.menuSelection[this.stackTop];
            // Leaving through the left key runs state 8, which saves settings before popping back.
            this.setSoftKeyActions(1, packSlot(8, 0), 0, packSlot(5, 0));
            putSlot(this.eventQueue, 3, 0);
            putSlot(this.eventQueue, 14, 0);
            putSlot(this.eventQueue, 9, 9);
            break;
         // High-score list: each label packs state 12 with its slot index.
         case 4:
            for(int type = 0; type < this.activeIndexes.length; ++type) {
               this.addLabel(strings[menuLabelIds[this.activeIndexes[type]]], 12, type);
            }

            this.setSoftKeyActions(1, packSlot(4, 0), 0, packSlot(5, 0));
            if(this.menuStack[this.stackTop] != 4) {
               this.menuStack[++this.stackTop] = 4;
            }

            this.cursor = this.menuSelection[this.stackTop];
            putSlot(this.eventQueue, 3, 0);
            putSlot(this.eventQueue, 14, 0);
            putSlot(this.eventQueue, 9, 14);
            break;
         // Help list: each mode maps through helpPageIds, e.g. mode 2 gives state 11 subState 10,
         // and pages 14 and 15 follow.
         case 5:
            for(int type = 0; type < this.activeIndexes.length; ++type) {
               this.addLabel(strings[menuLabelIds[this.activeIndexes[type]]], 11, this.helpPageIds[this.activeIndexes[type]]);
            }

            this.addLabel(strings[15], 11, 14);
            this.addLabel(strings[16], 11, 15);
            this.setSoftKeyActions(1, packSlot(4, 0), 0, packSlot(5, 0));
            if(this.menuStack[this.stackTop] != 5) {
               this.menuStack[++this.stackTop] = 5;
            }

            this.cursor = this.menuSelection[this.stackTop];
            putSlot(this.eventQueue, 3, 0);
            putSlot(this.eventQueue, 14, 0);
            putSlot(this.eventQueue, 9, 10);
            break;
         // Exit prompt: the first label runs state 3, which ends the application, and the second
         // pops back; the cursor starts on the second.
         case 6:
            this.setSoftKeyActions(1, packSlot(4, 0), 0, packSlot(5, 0));
            this.addLabel(strings[1], 3, 0);
            this.addLabel(strings[2], 4, 0);
            this.cursor = 1;
            // The prompt is pushed without a check, since state 4 pops it on the way back.
            ++this.stackTop;
            this.menuStack[this.stackTop] = 6;
            this.currentTitle = strings[0];
            this.currentLines = ResourceUtils.wrapText(this.currentTitle, 126, 100, this.font)[0];
            // Layer 7 draws currentLines centred above the two labels.
            putSlot(this.eventQueue, 7, 0);
            break;
         // Language menu.
         case 7:
            // The loading layer only shows while loadStage(3) below runs, since that call repaints
            // between its steps; the queue is cleared right afterwards.
            putSlot(this.eventQueue, -200, 0);
            this.cursor = 0;
            if(strings == null) {
               this.loadStage(3);
            }

            clearSlots(this.eventQueue);
            putSlot(this.eventQueue, 1, 0);
            // Language 1 is always the first label.
            this.addLabel(strings[this.languageNameIds[0]], 2, 1);
            if(1 == this.savedLanguage) {
               this.cursor = 0;
            }

            // Type 0 to 9 gives languages 1 to 10. Mask 190 has bits 1 to 5 and 7 set, so this
            // adds languages 2, 3, 4, 5 and 7 after language 1, and the cursor follows the saved
            // language.
            for(int type = 0; type < this.languageNameIds.length; ++type) {
               int language;
               // 190 is the bit mask of the available languages
               if((language = type + 1) != 1 && (190 & 1 << language) != 0) {
                  this.addLabel(strings[this.languageNameIds[type]], 2, language);
                  if(language == this.savedLanguage) {
                     this.cursor = this.labelCount - 1;
                  }
               }
            }

            if(this.cursor < 0 || this.cursor >= this.labelCount) {
               this.cursor = 0;
            }

            // From options the stack is main, options, language, so stackTop 2 gets a back key and
            // the logo. At startup from run, stackTop becomes 1, which gives no back key, no logo
            // and the compact layout.
            this.menuStack[++this.stackTop] = 7;
            if(this.stackTop > 1) {
               this.setSoftKeyActions(1, packSlot(4, 0), 0, packSlot(5, 0));
               putSlot(this.eventQueue, 14, 0);
            } else {
               this.setSoftKeyActions(-1, -1, 0, packSlot(5, 0));
               this.compactLayout = true;
            }

            putSlot(this.eventQueue, 3, 0);
            putSlot(this.eventQueue, 9, 57);
            break;
         // Sound prompt, shown after the language choice on the startup path: the labels pack
         // state 7 with 1 or 0, and the cursor starts on the second.
         case 8:
            this.addLabel(strings[4], 7, 1);
            this.addLabel(strings[5], 7, 0);
            this.cursor = 1;
            this.setSoftKeyActions(-1, -1, 0, packSlot(5, 0));
            putSlot(this.eventQueue, 3, 0);
            putSlot(this.eventQueue, 9, 18);
            break;
         // Confirmation for clearing the personal high scores; the first label runs state 16.
         case 27:
            this.setSoftKeyActions(1, packSlot(4, 0), 0, packSlot(5, 0));
            this.addLabel(strings[1], 16, 0);
            this.addLabel(strings[2], 4, 0);
            this.cursor = 1;
            ++this.stackTop;
            this.menuStack[this.stackTop] = 27;
            this.currentTitle = strings[48];
            this.currentLines = ResourceUtils.wrapText(this.currentTitle, 126, 100, this.font)[0];
            putSlot(this.eventQueue, 7, 0);
            break;
         // Pause menu, the stack base while a round is suspended. The first label and the left key
         // resume through state 19, and the last label asks through state 29 whether to quit.
         case 28:
            this.addLabel(strings[13], 19, 0);
            this.addLabel(strings[14], 1, 4);
            this.addLabel(strings[9], 1, 3);
            this.addLabel(strings[10], 1, 5);
            this.addLabel(strings[11], 11, 16);
            this.addLabel(strings[17], 1, 29);
            this.setSoftKeyActions(1, packSlot(19, 0), 0, packSlot(5, 0));
            this.stackTop = 0;
            this.menuStack[this.stackTop] = 28;
            this.cursor = this.menuSelection[this.stackTop];
            putSlot(this.eventQueue, 3, 0);
            putSlot(this.eventQueue, 14, 0);
            break;
         // Quit prompt: the first label runs state 18, which ends the round and returns to the
         // main menu.
         case 29:
            this.setSoftKeyActions(1, packSlot(4, 0), 0, packSlot(5, 0));
            this.addLabel(strings[1], 18, 0);
            this.addLabel(strings[2], 4, 0);
            this.cursor = 1;
            this.menuStack[++this.stackTop] = 29;
            this.currentTitle = strings[49];
            this.currentLines = ResourceUtils.wrapText(this.currentTitle, 126, 100, this.font)[0];
            putSlot(this.eventQueue, 7, 0);
            break;
         default:
            break;
         }

         // Soft-key icons are added last so they are drawn over the menu.
         putSlot(this.eventQueue, 6, 0);
         return;
      case 2:
         // Text is reloaded only when the language changes.
         if(this.savedLanguage != subState) {
            this.loadText(subState);
            this.savedLanguage = subState;
         }

         // A stackTop of 1 or less means the startup path: save, then ask about sound without
         // pushing a level. Otherwise state 8 saves and pops back to options.
         if(this.stackTop <= 1) {
            this.saveSettings();
            this.changeState(1, 8);
            return;
         }

         this.changeState(8, 0);
         return;
      case 3:
         // Playback stops first; the loop in run sees exitRequested at the end of this pass.
         this.soundPlayer.stopPlayback();
         this.exitRequested = true;
         return;
      case 4:
         // The popped level's cursor is reset so it opens at the top next time; the parent gets
         // its remembered cursor.
         this.menuSelection[this.stackTop] = 0;
         --this.stackTop;
         this.changeState(1, this.menuStack[this.stackTop]);
         return;
      case 5:
         // Runs the label under the cursor, as the right soft key does on menus.
         this.changeState(this.labelActions[this.cursor] >> 16, (short)this.labelActions[this.cursor]);
         return;
      case 6:
         return;
      case 7:
         // Only the low byte of subState is compared: 1 turns sound on, and any other value turns
         // it off.
         if((byte)subState == 1) {
            this.soundEnabled = true;
         } else {
            this.soundEnabled = false;
         }

         // After saving, the splash sequence starts exactly as run starts it when settings already
         // exist: handler 2 at step 1, the splash image layer and a two-second deadline.
         this.saveSettings();
         clearSlots(this.menuQueue);
         this.repaintNeeded = true;
         this.compactLayout = false;
         putSlot(this.menuQueue, 2, 1);
         clearSlots(this.eventQueue);
         putSlot(this.eventQueue, 4, 0);
         this.deadline = System.currentTimeMillis() + 2000L;
         return;
      case 8:
         this.saveSettings();
         this.menuSelection[this.stackTop] = 0;
         --this.stackTop;
         this.changeState(1, this.menuStack[this.stackTop]);
         return;
      case 9:
         switch(subState) {
         // The label under the cursor is the toggle row, so it is rewritten directly and no
         // rebuild is needed; turning sound on plays sound 1.
         case 30:
            if(this.soundEnabled) {
               this.labels[this.cursor] = (new StringBuffer()).append(strings[19]).append(strings[5]).toString();
               this.soundEnabled = false;
               this.soundPlayer.stopSound();
            } else {
               this.labels[this.cursor] = (new StringBuffer()).append(strings[19]).append(strings[4]).toString();
               this.soundEnabled = true;
               this.playSound(1);
            }
            break;
         case 31:
            if(this.vibraEnabled) {
               this.labels[this.cursor] = (new StringBuffer()).append(strings[20]).append(strings[5]).toString();
               this.vibraEnabled = false;
            } else {
               this.labels[this.cursor] = (new StringBuffer()).append(strings[20]).append(strings[4]).toString();
               this.vibraEnabled = true;
            }
            break;
         default:
            break;
         }
         return;
      case 10:
         // SubState 0 scrolls toward the top, capped at 26; subState 1 scrolls toward the bottom,
         // capped at scrollLimit. Example: lineHeight 8 gives a 10-pixel step, so one downward
         // step from 26 gives 16.
         int step = this.font.lineHeight + 2;
         if(subState == 0) {
            this.scrollOffset += step;
            if(this.scrollOffset > 26) {
               this.scrollOffset = 26;
            }
         }

         if(subState == 1) {
            this.scrollOffset -= step;
            if(this.scrollOffset < this.scrollLimit) {
               this.scrollOffset = this.scrollLimit;
               return;
            }
         }
         break;
      // Help or about page: handler 4 scrolls it, layer 8 draws it, and only a back key is
      // offered.
      case 11:
         this.clearKeys();
         clearSlots(this.eventQueue);
         putSlot(this.eventQueue, 1, 0);
         clearSlots(this.menuQueue);
         this.repaintNeeded = true;
         putSlot(this.menuQueue, 4, subState);
         this.setSoftKeyActions(1, packSlot(4, 0), -1, -1);
         this.menuStack[++this.stackTop] = 11;
         // Provisional bound; layer 8 recomputes it on the first draw.
         this.scrollLimit = -160;
         switch(subState) {
         case 9:
            this.subtitle = strings[22];
            this.currentLines = this.levelOneLines;
            this.currentTitle = strings[73];
            break;
         case 10:
            this.subtitle = strings[24];
            this.currentLines = this.levelTwoLines;
            this.currentTitle = strings[74];
            break;
         case 11:
            this.subtitle = strings[23];
            this.currentLines = this.levelThreeLines;
            this.currentTitle = strings[75];
            break;
         case 12:
            this.subtitle = strings[25];
            this.currentLines = this.levelFourLines;
            this.currentTitle = strings[76];
            break;
         case 13:
            this.subtitle = strings[26];
            this.currentLines = this.levelFiveLines;
            this.currentTitle = strings[77];
            break;
         case 14:
            this.subtitle = strings[15];
            this.currentLines = this.levelSixLines;
            this.currentTitle = strings[78];
            break;
         case 15:
            this.subtitle = strings[16];
            this.currentLines = this.levelSevenLines;
            this.currentTitle = strings[79];
            this.scrollLimit = 0;
            break;
         // The about page also stops any sound.
         case 16:
            this.soundPlayer.stopSound();
            this.subtitle = strings[11];
            this.currentLines = this.levelEightLines;
            this.currentTitle = strings[80];
            break;
         default:
            break;
         }

         // Every page starts at the top of the clip window.
         this.scrollOffset = 26;
         putSlot(this.eventQueue, 8, 0);
         putSlot(this.eventQueue, 6, 0);
         return;
      // High-score page of the slot in subState: handler 7 cycles slots with left and right, and
      // layer 10 draws the table.
      case 12:
         this.clearKeys();
         clearSlots(this.eventQueue);
         putSlot(this.eventQueue, 1, 0);
         clearSlots(this.menuQueue);
         this.repaintNeeded = true;
         putSlot(this.menuQueue, 7, subState);
         this.setSoftKeyActions(1, packSlot(4, 0), -1, -1);
         // Cycling between pages re-enters this state, so the level is pushed only once.
         if(this.menuStack[this.stackTop] != 12) {
            ++this.stackTop;
         }

         this.menuStack[this.stackTop] = 12;
         putSlot(this.eventQueue, 10, subState);
         putSlot(this.eventQueue, 6, 0);
         putSlot(this.eventQueue, 14, 0);
         return;
      // Opens a mode's target box before a round; it is reached from the mode list, from the
      // replay key of the result screen and from the character screens.
      case 13:
         this.soundPlayer.stopSound();
         // previousCharacter keeps the character of the current targets, so another choice forces
         // new targets below.
         this.previousCharacter = RunGame.characterIndex;
         RunGame.characterIndex = this.characterChoices[this.slotRow];
         // The chosen character row is stored per slot, and saved only when it changed.
         if(this.slotRow != this.slotCharacterRows[this.slot]) {
            this.slotCharacterRows[this.slot] = this.slotRow;
            this.saveSlots();
         }

         this.clearKeys();
         clearSlots(this.eventQueue);
         putSlot(this.eventQueue, 1, 0);
         clearSlots(this.menuQueue);
         this.repaintNeeded = true;
         putSlot(this.menuQueue, 6, 15);
         // Only the mode list passes the slot in subState; the other callers have already set
         // slot.
         if(this.menuStack[this.stackTop] == 2) {
            this.slot = subState;
         }

         // Left goes back to the mode list; right, and select through handler 6 with parameter 15,
         // start the round.
         this.setSoftKeyActions(1, packSlot(1, 2), 0, packSlot(15, 0));
         // RunGame.tier is the slot's tier, 0 to 2. A pending slot advances one tier, wrapping from 2
         // back to 0, and then gets fresh targets. The value indexes menuColorsA, menuColorsB and
         // titleIds, so it must stay in 0..2.
         RunGame.tier = this.slotStars[this.slot];
         if(this.slotPending[this.slot]) {
            if(RunGame.tier < 2) {
               ++RunGame.tier;
            } else {
               RunGame.tier = 0;
            }

            this.slotStars[this.slot] = (short)RunGame.tier;
            this.randomizeSlots();
            this.slotPending[this.slot] = false;
            this.dirty = false;
            this.saveSlots();
         } else if(this.slotScores[0 + (this.slot << 2)] == 0 || this.previousCharacter != RunGame.characterIndex || this.dirty) {
            this.randomizeSlots();
            this.dirty = false;
         }

         // Tier 2 uses layer 11 variant 0, which shows all three targets; lower tiers use variant
         // 1, which shows only target entry 2.
         if(RunGame.tier == 2) {
            this.currentLines = ResourceUtils.wrapText(strings[41], this.menuWidth - 2, 100, this.font)[0];
            this.currentTitle = strings[41];
            putSlot(this.eventQueue, 11, 0);
         } else {
            this.currentLines = ResourceUtils.wrapText(strings[40], this.menuWidth - 2, 100, this.font)[0];
            this.currentTitle = strings[40];
            putSlot(this.eventQueue, 11, 1);
         }

         putSlot(this.eventQueue, 6, 0);
         // Maps the mode index to RunGame.stageIndex. The same pairs decide which records.bin byte
         // fills each stageUnitPoints entry in loadStage.
         switch(this.activeIndexes[this.slot]) {
         case 0:
            RunGame.stageIndex = 3;
            break;
         case 1:
            RunGame.stageIndex = 0;
            break;
         case 2:
            RunGame.stageIndex = 2;
            break;
         case 3:
            RunGame.stageIndex = 1;
            break;
         case 4:
            RunGame.stageIndex = 4;
            break;
         default:
            break;
         }
         return;
      // Character screen for the slot in subState; it applies any pending tier advance the same
      // way as state 13.
      case 14:
         this.slot = subState;
         // slotRow starts at the character stored for the slot, and state 22 compares the final choice
         // against it.
         this.slotRow = this.slotCharacterRows[this.slot];
         RunGame.tier = this.slotStars[this.slot];
         if(this.slotPending[this.slot]) {
            if(RunGame.tier < 2) {
               ++RunGame.tier;
            } else {
               RunGame.tier = 0;
            }

            this.slotStars[this.slot] = (short)RunGame.tier;
            this.randomizeSlots();
            this.slotPending[this.slot] = false;
            this.saveSlots();
         }

         this.clearKeys();
         // The right soft key and select, through handler 5 with parameter 22, both confirm
         // through state 22.
         this.setSoftKeyActions(1, packSlot(1, 2), 0, packSlot(22, this.slot));
         clearSlots(this.eventQueue);
         putSlot(this.eventQueue, 1, 0);
         clearSlots(this.menuQueue);
         this.repaintNeeded = true;
         putSlot(this.menuQueue, 5, 22);
         putSlot(this.eventQueue, 15, 0);
         putSlot(this.eventQueue, 6, 0);
         return;
      // Starts a round: the counters and RunGame's input flags are reset, game resources are
      // loaded, and the game handler and game layer are installed; the left key pauses through
      // state 17.
      case 15:
         this.correctCount = 0;
         this.errorCount = 0;
         this.stackCount = 0;
         this.score = 0;
         this.elapsedSeconds = 0;
         this.streakCount = 0;
         this.pendingScore = 0;
         this.clearKeys();
         clearInputFlags();
         this.gameState.loadResources();
         firstRun = true;
         this.setSoftKeyActions(2, packSlot(17, 0), -1, -1);
         clearSlots(this.menuQueue);
         this.repaintNeeded = true;
         putSlot(this.menuQueue, 3, 0);
         clearSlots(this.eventQueue);
         putSlot(this.eventQueue, 5, 0);
         putSlot(this.eventQueue, 6, 0);

         // Menu cursors are forgotten so menus reopen at the top after the round.
         for(int i = 0; i < this.menuSelection.length; ++i) {
            this.menuSelection[i] = 0;
         }
         return;
      // Confirmed clearing of personal scores: drop the prompt level, reset, save and rebuild the
      // options menu.
      case 16:
         --this.stackTop;
         this.resetHighScores();
         this.saveHighScores();
         this.changeState(1, this.menuStack[this.stackTop]);
         return;
      // firstRun makes the first frame after resuming start with zero elapsed time.
      case 17:
         firstRun = true;
         clearInputFlags();
         this.changeState(1, 28);
         return;
      case 18:
         // Quits a round: resources are released, cursors forgotten, and the main menu rebuilt
         // with its stack reset.
         this.gameState.releaseResources();

         for(int i = 0; i < this.menuSelection.length; ++i) {
            this.menuSelection[i] = 0;
         }

         this.changeState(1, 1);
         return;
      // Resumes a paused round with the same handler and layer as state 15, but keeps the counters
      // and resources; the stack goes back to the base.
      case 19:
         this.clearKeys();
         clearInputFlags();
         firstRun = true;
         this.setSoftKeyActions(2, packSlot(17, 0), -1, -1);
         clearSlots(this.menuQueue);
         this.repaintNeeded = true;
         putSlot(this.menuQueue, 3, 0);
         this.stackTop = 0;
         clearSlots(this.eventQueue);
         putSlot(this.eventQueue, 5, 0);
         putSlot(this.eventQueue, 6, 0);
         this.gameState.updateResultState();
         return;
      // Round end. recordScore ranks the score among the slot's entries, and a top-three rank
      // marks the slot for a tier advance at its next start.
      case 21:
         this.rank = this.recordScore(this.pendingScore);
         this.slotPending[this.slot] = this.rank < 3;
         this.saveSlots();
         this.clearKeys();
         // The main menu becomes the stack base again, since the pause menu had made itself the
         // base.
         this.menuStack[0] = 1;
         clearSlots(this.eventQueue);
         putSlot(this.eventQueue, 1, 0);
         clearSlots(this.menuQueue);
         putSlot(this.menuQueue, 8, 0);
         this.repaintNeeded = true;
         this.showHint = false;
         // Read after recordScore shifted the entries. Example: targets 500, 300, 100 and a score
         // of 150 give rank 2 and entries 500, 300, 150, 100, so the threshold 150 is met. A score
         // of 50 gives rank 3 and threshold 100, a miss.
         int threshold = this.slotScores[2 + (this.slot << 2)] & 16777215;
         if(this.pendingScore >= threshold) {
            // At tier 2 the score also goes to the personal table; the result screen uses layer
            // variant 0 with medals, and its right key returns to the mode list.
            if(RunGame.tier == 2) {
               if(this.recordHighScore(this.pendingScore)) {
                  this.currentLines = ResourceUtils.wrapText(strings[67], 126, 100, this.font)[0];
                  this.currentTitle = strings[67];
                  this.saveHighScores();
               } else {
                  this.currentLines = ResourceUtils.wrapText(strings[66], 126, 100, this.font)[0];
                  this.currentTitle = strings[66];
               }

               putSlot(this.eventQueue, 18, 0);
               this.setSoftKeyActions(-1, -1, 0, packSlot(1, 2));
            } else {
               // Below tier 2, the right key replays the slot through state 13.
               if(this.recordHighScore(this.pendingScore)) {
                  this.currentLines = ResourceUtils.wrapText(strings[68], 126, 100, this.font)[0];
                  this.currentTitle = strings[68];
                  this.saveHighScores();
               } else {
                  this.currentLines = ResourceUtils.wrapText(strings[69], 126, 100, this.font)[0];
                  this.currentTitle = strings[69];
               }

               putSlot(this.eventQueue, 18, 1);
               this.setSoftKeyActions(-1, -1, 0, packSlot(13, this.slot));
            }

            this.playSound(3);
         } else {
            // A miss shows a hint line and offers both going back and replaying.
            if(RunGame.tier == 2) {
               this.currentLines = ResourceUtils.wrapText(strings[70], 126, 100, this.font)[0];
               this.currentTitle = strings[70];
            } else {
               this.currentLines = ResourceUtils.wrapText(strings[71], 126, 100, this.font)[0];
               this.currentTitle = strings[71];
            }

            this.showHint = true;
            this.setSoftKeyActions(3, packSlot(1, 2), 0, packSlot(13, this.slot));
            putSlot(this.eventQueue, 18, 1);
            this.playSound(4);
         }

         putSlot(this.eventQueue, 6, 0);
         return;
      case 22:
         // A character change asks for confirmation only when the slot has earned a tier, because
         // confirming resets the tier to 0 in state 23.
         if(this.slotRow != this.slotCharacterRows[this.slot] && RunGame.tier != 0) {
            this.clearKeys();
            this.setSoftKeyActions(1, packSlot(14, this.slot), 0, packSlot(23, 0));
            clearSlots(this.eventQueue);
            putSlot(this.eventQueue, 1, 0);
            clearSlots(this.menuQueue);
            this.repaintNeeded = true;
            String text = strings[87];
            // '@' in this text is replaced by the name of the character stored for the slot
            int marker = text.indexOf(64);
            if(marker > 0) {
               String line = (new StringBuffer()).append(text.substring(0, marker)).append(strings[characterNameIds[this.characterChoices[this.slotCharacterRows[this.slot]]]]).append(text.substring(marker + 1)).toString();
               this.currentLines = ResourceUtils.wrapText(line, this.menuWidth - 2, 100, this.font)[0];
               this.currentTitle = line;
            } else {
               this.currentLines = ResourceUtils.wrapText(strings[87], this.menuWidth - 2, 100, this.font)[0];
               this.currentTitle = strings[87];
            }

            putSlot(this.menuQueue, 6, 13);
            putSlot(this.eventQueue, 19, 0);
            putSlot(this.eventQueue, 6, 0);
            return;
         }

         this.changeState(13, this.slot);
         return;
      // Confirmed character change: the slot restarts at tier 0 with no pending advance, and dirty
      // forces new targets in state 13.
      case 23:
         this.slotStars[this.slot] = 0;
         this.slotPending[this.slot] = false;
         this.dirty = true;
         this.saveSlots();
         this.changeState(13, this.slot);
         return;
      // Full-store dialog laid over whatever is showing, without clearing the queues: the soft
      // keys, the first two labels and the text are saved, then new entries go in front.
      case 24:
         this.clearKeys();
         this.savedLeftKey = this.leftSoftKey;
         this.savedRightKey = this.rightSoftKey;
         this.savedRightAction = this.softKeyActions[1];
         this.savedLeftAction = this.softKeyActions[0];
         this.setSoftKeyActions(-1, 0, 0, packSlot(5, 0));
         this.savedLabelCount = this.labelCount;
         this.savedLabelA = this.labels[0];
         this.savedLabelB = this.labels[1];
         this.savedActionA = this.labelActions[0];
         this.savedActionB = this.labelActions[1];
         this.labelCount = 0;
         this.addLabel(strings[7], 3, 0);
         this.addLabel(strings[13], 25, 0);
         this.savedTitle = this.currentTitle;
         this.savedLines = this.currentLines;
         this.cursor = 1;
         this.currentTitle = strings[88];
         this.currentLines = ResourceUtils.wrapText(this.currentTitle, 126, 100, this.font)[0];
         // Handler 1 with parameter 32 stops run after it, so the handlers behind it, including a
         // running round, stay frozen.
         insertSlot(this.menuQueue, 1, 32);
         // Inserted in reverse, so the layers end as background, icons, dialog: [1, 6, 7, ...].
         // Layer 7 with parameter 1 makes paint stop after it, which hides the screen beneath.
         insertSlot(this.eventQueue, 7, 1);
         insertSlot(this.eventQueue, 6, 0);
         insertSlot(this.eventQueue, 1, 0);
         return;
      // Closing the dialog restores the snapshot. removeSlot takes the first entry of each type,
      // which is the inserted one because the insertions went in front.
      case 25:
         this.labelCount = this.savedLabelCount;
         this.labels[0] = this.savedLabelA;
         this.labels[1] = this.savedLabelB;
         this.labelActions[0] = this.savedActionA;
         this.labelActions[1] = this.savedActionB;
         this.setSoftKeyActions(this.savedLeftAction, this.savedLeftKey, this.savedRightAction, this.savedRightKey);
         this.currentTitle = this.savedTitle;
         this.currentLines = this.savedLines;
         this.savedLines = null;
         removeSlot(this.menuQueue, 1);
         removeSlot(this.eventQueue, 1);
         removeSlot(this.eventQueue, 7);
         removeSlot(this.eventQueue, 6);
         break;
      default:
         break;
      }
   }

   /**
    * Stages must be requested in rising order: a request at or below loadedStage returns at once,
    * so repeated calls from the splash handler cost nothing after the first.
    */
   private void loadStage(int stage) {
      if(this.loadedStage >= stage) {
         return;
      }

      switch(stage) {
      case 0:
         // Settings come first because savedLanguage decides whether the language menu is shown.
         this.loadSettings();
         this.version = ResourceUtils.getAppProperty("MIDlet-Version");
         if(this.version == null) {
            this.version = "1.0.0";
         }

         this.menuBackground = ResourceUtils.loadImage("MenuBG");
         this.logoImage = ResourceUtils.loadImage("Logo");
         this.loadedStage = 0;
         return;
      // Stage 2 loads nothing and only advances loadedStage. Stage 1 has no case and leaves
      // loadedStage unchanged.
      case 2:
         this.loadedStage = 2;
         return;
      case 3:
         // The repaint calls between steps let the loading and splash layers update while this
         // runs on the loop thread.
         this.cursorSprite.load("Cursor", 2, 1);
         this.repaint();
         this.iconSprite.load("Icons", 4, 1);
         this.arrowSprite.load("arrows", 1, 2);
         this.repaint();
         this.titleFont = new BitmapFont("F1", " ~\u00a1\u00a1\u00a9\u00a9\u00ae\u00ae\u00bf\u00bf\u00b0\u00b0\u00c0\u00ff\u0410\u042f\u0401\u0401\u0430\u044f\u0451\u0451", null, null);
         this.repaint();
         this.font = new BitmapFont("F2", " ~\u00a1\u00a1\u00a9\u00a9\u00ae\u00ae\u00bf\u00bf\u00b0\u00b0\u00c0\u00ff\u0410\u042f\u0401\u0401\u0430\u044f\u0451\u0451", null, null);
         this.repaint();
         BitmapFont font = this.font;
         byte maxAdvance = 0;

         // give all digit glyphs the same advance so numbers line up
         int digit;
         // The first pass finds the widest digit advance.
         for(digit = 48; digit <= 57; ++digit) {
            if(maxAdvance < font.advances[font.charIndex[digit] & 255]) {
               maxAdvance = font.advances[font.charIndex[digit] & 255];
            }
         }

         for(digit = 48; digit <= 57; ++digit) {
            int glyph = font.charIndex[digit] & 255;
            int shift;
            // Shift by half the gap, rounded up. Example: maxAdvance 5 and an advance of 2 give (5 -
            // 2 + 1) >> 1 = 2.
            if((shift = maxAdvance - font.advances[glyph] + 1 >> 1) > 0) {
               // A glyph has up to two parts, at index (glyph << 1) + k; only parts with a
               // non-zero height are moved.
               for(int k = 0; k < font.glyphCounts[glyph]; ++k) {
                  short glyphPart = font.glyphIds[(glyph << 1) + k];
                  if(font.glyphHeights[glyphPart] != 0) {
                     font.glyphXOffsets[(glyph << 1) + k] += shift;
                  }
               }
            }

            font.advances[glyph] = maxAdvance;
         }

         this.titleFont.letterSpacing = 0;
         // Language 1 is used when no language was saved.
         this.loadText(this.savedLanguage != 0?this.savedLanguage:1);
         this.repaint();
         this.gameState = new RunGame(this);
         int activeCount = 0;

         // 28 is the bit mask of the enabled modes
         int index;
         // Mask 28 has bits 2, 3 and 4 set, so activeCount is 3 and activeIndexes becomes {2, 3,
         // 4}.
         for(index = 0; index < 5; ++index) {
            if((28 & 1 << index) != 0) {
               ++activeCount;
            }
         }

         this.activeIndexes = new int[activeCount];
         index = 0;

         for(int mode = 0; mode < 5; ++mode) {
            if((28 & 1 << mode) != 0) {
               this.activeIndexes[index++] = mode;
            }
         }

         // The per-slot arrays share activeCount. slotScores and highScores hold four packed
         // entries per slot, at index entry + slot * 4.
         this.slotPending = new boolean[activeCount];
         this.slotStars = new short[activeCount];
         this.slotScores = new int[activeCount * 4];
         this.slotCharacterRows = new int[activeCount];

         for(int s = 0; s < this.activeIndexes.length; ++s) {
            for(int m = 0; m < 4; ++m) {
               // Entry m starts as m << 24 with a zero score, so entry 0 is exactly 0, which state
               // 13 and recordScore read as targets not yet drawn.
               this.slotScores[m + (s << 2)] = m << 24;
            }

            this.slotStars[s] = 0;
            this.slotPending[s] = false;
            this.slotCharacterRows[s] = 0;
         }

         this.highScores = new int[activeCount * 4];

         // entries hold the character in the top byte and the value in the low 24 bits; 15 marks an empty entry
         for(int id = 0; id < this.activeIndexes.length << 2; ++id) {
            // 251658240 is 15 << 24, the empty marker with a zero score.
            this.highScores[id] = 251658240;
         }

         this.slot = 0;
         this.repaint();
         index = 0;
         // The length must equal the number of set bits in the mask below. Mask 1 yields a single
         // choice, character 0.
         this.characterChoices = new int[1];

         for(int m = 0; m < 4; ++m) {
            if((1 & 1 << m) != 0) {
               this.characterChoices[index++] = 0;
            }
         }

         this.repaint();
         this.medalSprite.load("medals", 3, 1);
         this.repaint();
         this.soundPlayer = new SoundPlayer();
         this.repaint();
         this.soundPlayer.loadSounds();
         // records.bin holds 11 bytes per mode. Byte mode * 11 + 1 goes to stageUnitPoints. Byte mode
         // * 11 + 0, times 10, goes to stageBaseUnits for modes 1 and 3. Bytes 2 to 10 are three
         // tiers of three target scores. The stage indexes follow the switch in state 13: mode 0
         // to 3, 1 to 0, 2 to 2, 3 to 1, 4 to 4.
         this.slotData = ResourceUtils.readResourceBytes("records.bin");
         RunGame.stageUnitPoints[3] = this.slotData[1] & 255;
         RunGame.stageBaseUnits[0] = (this.slotData[11] & 255) * 10;
         RunGame.stageUnitPoints[0] = this.slotData[12] & 255;
         RunGame.stageUnitPoints[2] = this.slotData[23] & 255;
         RunGame.stageBaseUnits[1] = (this.slotData[33] & 255) * 10;
         RunGame.stageUnitPoints[1] = this.slotData[34] & 255;
         RunGame.stageUnitPoints[4] = this.slotData[45] & 255;
         this.repaint();
         byte[] data;
         // Record 2 holds four high-score ints per slot. Entries a short record does not reach keep
         // the empty marker.
         if((data = readRecord("sog", 2)) != null) {
            int count = 0;

            for(int i = 0; i < 5; ++i) {
               if((28 & 1 << i) != 0) {
                  ++count;
               }
            }

            if(this.activeIndexes == null) {
               this.activeIndexes = new int[count];
            }

            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);

            try {
               if(this.highScores == null) {
                  this.highScores = new int[count * 4];
               }

               for(int i = 0; i < this.activeIndexes.length << 2; ++i) {
                  this.highScores[i] = input.readInt();
               }
            } catch (Exception e) {
            }

            try {
               input.close();
            } catch (Exception e) {
            }
         }

         this.repaint();
         // Slot progress is read last because it fills the per-slot arrays allocated above.
         this.loadSlots();
         this.loadedStage = 3;
         break;
      default:
         break;
      }
   }

   /**
    * Marks every high-score entry of every slot as empty.
    */
   private void resetHighScores() {
      // Four entries per slot, e.g. 12 entries for three slots.
      for(int i = 0; i < this.activeIndexes.length << 2; ++i) {
         this.highScores[i] = 251658240;
      }
   }

   /**
    * Draws new targets for the current slot and tier: the three characters other than the current
    * one, shuffled, with scores from records.bin.
    */
   private void randomizeSlots() {
      int character;
      // Each value skips the current character: character 0 gives 1, 2, 3, and character 2 gives
      // 0, 1, 3. All values stay within the four character names.
      int value0 = (character = RunGame.characterIndex) > 0?0:1;
      int value1 = character > 1?1:2;
      int value2 = character > 2?2:3;
      int nextInt;
      // Three random bits each swap one pair, reordering the three characters.
      if(((nextInt = random.nextInt()) & 1) != 0) {
         int temp = value0;
         value0 = value2;
         value2 = temp;
      }

      if((nextInt & 2) != 0) {
         int temp = value0;
         value0 = value1;
         value1 = temp;
      }

      if((nextInt & 4) != 0) {
         int temp = value1;
         value1 = value2;
         value2 = temp;
      }

      // Uses byte mode * 11 + 2 + tier * 3 + k, times 100. Example: mode 2 at tier 1 reads bytes
      // 27, 28 and 29, so a byte of 15 becomes a target of 1500.
      int score0 = (this.slotData[this.activeIndexes[this.slot] * 11 + 2 + RunGame.tier * 3] & 255) * 100;
      this.slotScores[0 + (this.slot << 2)] = value0 << 24 | score0;
      int score1 = (this.slotData[this.activeIndexes[this.slot] * 11 + 2 + RunGame.tier * 3 + 1] & 255) * 100;
      this.slotScores[1 + (this.slot << 2)] = value1 << 24 | score1;
      int score2 = (this.slotData[this.activeIndexes[this.slot] * 11 + 2 + RunGame.tier * 3 + 2] & 255) * 100;
      this.slotScores[2 + (this.slot << 2)] = value2 << 24 | score2;
      // Entry 3 holds the current character with a zero score.
      this.slotScores[3 + (this.slot << 2)] = RunGame.characterIndex << 24;
   }

   /**
    * Ranks value against the slot's first three entries and returns the rank.
    */
   private int recordScore(int value) {
      // Targets are drawn here if they never were; any failure while doing so is ignored.
      if(this.slotScores[0 + (this.slot << 2)] == 0) {
         try {
            this.randomizeSlots();
         } catch (Exception e) {
         }
      }

      // The first entry the value reaches takes it, the lower entries shift down one place, and
      // entry 3 drops. Example: 500, 300, 100 with 350 gives rank 1 and 500, 350, 300, 100.
      for(int rank = 0; rank < 3; ++rank) {
         if(value >= (this.slotScores[rank + (this.slot << 2)] & 16777215)) {
            for(int i = 3; i > rank; --i) {
               this.slotScores[i + (this.slot << 2)] = this.slotScores[i - 1 + (this.slot << 2)];
            }

            this.slotScores[rank + (this.slot << 2)] = RunGame.characterIndex << 24 | value;
            return rank;
         }
      }

      // Beating no target only replaces entry 3, and the method returns 3.
      this.slotScores[3 + (this.slot << 2)] = RunGame.characterIndex << 24 | value;
      return 3;
   }

   /**
    * Enters value in the slot's personal table and returns whether the table changed.
    */
   private boolean recordHighScore(int value) {
      int rank;
      // Walks the filled entries, those before the first empty marker, looking for one of the
      // current character.
      for(rank = 0; this.highScores[rank + (this.slot << 2)] >> 24 != 15; ++rank) {
         if(this.highScores[rank + (this.slot << 2)] >> 24 == RunGame.characterIndex) {
            // A character keeps one entry: a better score replaces it and then moves up past lower
            // entries. Example: 900 for character 1 above 400 for character 0; character 0 scoring
            // 1000 ends as 1000, then 900.
            if(value > (this.highScores[rank + (this.slot << 2)] & 16777215)) {
               this.highScores[rank + (this.slot << 2)] = RunGame.characterIndex << 24 | value;

               for(int i = rank - 1; i >= 0; --i) {
                  if(value > (this.highScores[i + (this.slot << 2)] & 16777215)) {
                     this.highScores[i + 1 + (this.slot << 2)] = this.highScores[i + (this.slot << 2)];
                     this.highScores[i + (this.slot << 2)] = RunGame.characterIndex << 24 | value;
                  }
               }

               return true;
            }

            // The score is not better than the stored one, so the table is left as it is.
            return false;
         }
      }

      // A new character is inserted before the first lower entry, shifting the rest down into the
      // first empty place; when no entry is lower, it is appended there.
      for(int i = 0; i < rank; ++i) {
         if(value > (this.highScores[i + (this.slot << 2)] & 16777215)) {
            for(int j = rank; j > i; --j) {
               this.highScores[j + (this.slot << 2)] = this.highScores[j - 1 + (this.slot << 2)];
            }

            this.highScores[i + (this.slot << 2)] = RunGame.characterIndex << 24 | value;
            return true;
         }
      }

      this.highScores[rank + (this.slot << 2)] = RunGame.characterIndex << 24 | value;
      return true;
   }

   /**
    * Draws the framed box in tier colours (tier 0 to 2), with the tier title and the mode name in
    * the first two rows. Returns the y just below those rows.
    */
   private int drawMenuBox(Graphics graphics, int x, int y, int rowHeight) {
      // The upper two rows and the rest of the box use the two tier colours.
      graphics.setColor(menuColorsA[RunGame.tier]);
      graphics.fillRect(x, y, this.menuWidth, rowHeight << 1);
      graphics.setColor(menuColorsB[RunGame.tier]);
      graphics.fillRect(x, y + (rowHeight << 1), this.menuWidth, this.menuHeight - (rowHeight << 1));
      graphics.setColor(16777215);
      // The white rounded frame sits one pixel outside the filled area.
      graphics.drawRoundRect(x - 1, y - 1, this.menuWidth + 1, this.menuHeight + 1, 4, 4);
      int centerX = x + (this.menuWidth >> 1);
      String label = strings[titleIds[RunGame.tier]];
      this.font.drawText(graphics, label, centerX - (this.font.measure(label) >> 1), y);
      int rowY = y + rowHeight;
      String label2 = strings[menuLabelIds[this.activeIndexes[this.slot]]];
      this.font.drawText(graphics, label2, centerX - (this.font.measure(label2) >> 1), rowY);
      rowY += rowHeight;
      return rowY;
   }

   /**
    * Appends at labelCount with the same packing as putSlot; callers add at most eight labels per
    * screen.
    */
   private void addLabel(String label, int type, int value) {
      this.labels[this.labelCount] = label;
      this.labelActions[this.labelCount] = type << 16 | value & '\uffff';
      ++this.labelCount;
   }

   /**
    * Only the first splash image is loaded here; everything else waits for run.
    */
   public GameCanvas() {
      this.publisherImage = ResourceUtils.loadImage("Pub");
   }

   public final void stopSound() {
      this.soundPlayer.stopPlayback();
   }

   /**
    * Flags a reload, so on its next pass run waits for the canvas to return.
    */
   public final void hideNotify() {
      this.hidden = true;
      this.reloadRequested = true;
      if(this.soundPlayer != null) {
         this.soundPlayer.stopPlayback();
      }
   }

   public final void showNotify() {
      this.hidden = false;
   }

   public final void run() {
      // Nothing loads until the canvas is visible and not paused.
      while(!this.isShown() || this.paused || this.hidden) {
         ResourceUtils.sleep(16);
      }

      // The handlers are emptied before the first repaint.
      clearSlots(this.menuQueue);
      this.repaintNeeded = true;
      this.repaint();
      this.pendingReset = false;
      this.loadStage(0);
      // savedLanguage 0 means no settings were read, so the language menu comes first. Otherwise the
      // splash sequence starts.
      if(this.savedLanguage == 0) {
         this.changeState(1, 7);
      } else {
         // Splash step 1 with the splash image layer; the handler moves on when the deadline
         // passes.
         putSlot(this.menuQueue, 2, 1);
         clearSlots(this.eventQueue);
         putSlot(this.eventQueue, 4, 0);
         this.deadline = System.currentTimeMillis() + 2000L;
      }

      long lastTime = System.currentTimeMillis();

      while(!this.exitRequested) {
         long now = System.currentTimeMillis();
         // the running game is queued as type 3 with a zero parameter
         boolean inGame = false;
         // A running round is a menuQueue entry of exactly 3 << 16.
         for(int i = 0; i < this.menuQueue.length; ++i) {
            if(this.menuQueue[i] == 3 << 16) {
               inGame = true;
               break;
            }
         }

         // A gap of more than three seconds between passes during a round counts as a stall: sound
         // stops and the round handler opens the pause menu.
         if(inGame && now - lastTime > 3000L) {
            this.slowFrame = true;
            this.reloadRequested = true;
         }

         lastTime = now;
         // The reload pass does not repaint; it waits in 16 ms sleeps until the canvas is visible
         // and unpaused.
         if(this.reloadRequested) {
            this.reloadRequested = false;
            if(this.soundPlayer != null) {
               this.soundPlayer.stopSound();
            }

            this.clearKeys();

            do {
               ResourceUtils.sleep(16);
            } while(this.paused || this.hidden);

            this.deadline = System.currentTimeMillis() + 2000L;
         } else {
            // serviceRepaints makes paint finish before the handlers change the queues it reads.
            this.repaint();
            this.serviceRepaints();
         }

         try {
            this.repaintNeeded = false;

            for(int n = 0; n < this.menuQueue.length; ++n) {
               if(this.menuQueue[n] != 0) {
                  int event = this.menuQueue[n] >> 16;
                  short eventParam = (short)this.menuQueue[n];
                  int keyCode;
                  ++this.tickCount;
                  switch(event) {
                  case 1:
                     // List menus: every queued key is drained.
                     while(this.keyHead != this.keyTail) {
                        keyCode = this.keyQueue[this.keyHead];
                        this.keyHead = this.keyHead + 1 & 3;
                        switch(keyCode) {
                        // Soft keys and select store the cursor first, so the menu reopens at the
                        // same row.
                        case -11:
                        case -6:
                           this.menuSelection[this.stackTop] = this.cursor;
                           if(this.leftSoftKey != -1) {
                              this.changeState(this.leftSoftKey >> 16, (short)this.leftSoftKey);
                           }
                           break;
                        case -7:
                           this.menuSelection[this.stackTop] = this.cursor;
                           if(this.rightSoftKey != -1) {
                              this.changeState(this.rightSoftKey >> 16, (short)this.rightSoftKey);
                           }
                           break;
                        case -5:
                        case 53:
                           this.menuSelection[this.stackTop] = this.cursor;
                           if(this.cursor != -1) {
                              this.changeState(this.labelActions[this.cursor] >> 16, (short)this.labelActions[this.cursor]);
                           }
                           break;
                        case -2:
                        case 56:
                           // Down moves to the next label and wraps to the first; up wraps the
                           // other way.
                           if(this.cursor < this.labelCount - 1) {
                              ++this.cursor;
                           } else {
                              this.cursor = 0;
                           }
                           break;
                        case -1:
                        case 50:
                           if(this.cursor > 0) {
                              --this.cursor;
                           } else {
                              this.cursor = this.labelCount - 1;
                           }
                           break;
                        default:
                           break;
                        }
                     }

                     // Parameter 32 is the full-store dialog; raising repaintNeeded stops the
                     // handlers behind it.
                     if(eventParam == 32) {
                        this.repaintNeeded = true;
                     }
                     break;
                  case 2:
                     // Before the deadline, the loading for the current step runs; later calls
                     // return at once.
                     if(System.currentTimeMillis() < this.deadline) {
                        switch(eventParam) {
                        case 1:
                           this.loadStage(1);
                           break;
                        case 2:
                           this.loadStage(2);
                           break;
                        case 3:
                           this.loadStage(3);
                           break;
                        default:
                           break;
                        }
                        break;
                     }

                     // Step order: step 1 tries a second image and shows it as step 4 when it
                     // loads. Step 1 without that image and step 4 both fall through to the "Dev"
                     // image as step 2. Step 2 shows "Title" as step 3, and step 3 finishes
                     // loading and builds the main menu.
                     splash: {
                        switch(eventParam) {
                        case 1:
                           this.loadStage(1);
                           this.publisherImage = ResourceUtils.loadImage("samsung");
                           if(this.publisherImage != null) {
                              this.deadline = System.currentTimeMillis() + 2000L;
                              this.repaintNeeded = true;
                              replaceShortSlot(this.menuQueue, 2, 4);
                              break splash;
                           }
                           break;
                        case 2:
                           this.loadStage(2);
                           this.publisherImage = ResourceUtils.loadImage("Title");
                           this.repaintNeeded = true;
                           this.deadline = System.currentTimeMillis() + 2000L;
                           replaceShortSlot(this.menuQueue, 2, 3);
                           break splash;
                        case 3:
                           this.loadStage(3);
                           this.publisherImage = null;
                           clearSlots(this.eventQueue);
                           clearSlots(this.menuQueue);
                           this.repaintNeeded = true;
                           // Both queues are cleared before the menu is built, so no splash entry
                           // survives.
                           this.changeState(1, 1);
                           break splash;
                        case 4:
                           break;
                        default:
                           break splash;
                        }

                        this.publisherImage = ResourceUtils.loadImage("Dev");
                        this.deadline = System.currentTimeMillis() + 2000L;
                        this.repaintNeeded = true;
                        replaceShortSlot(this.menuQueue, 2, 2);
                     }
                     break;
                  case 3:
                     // The round ticks only while visible, unpaused and not recovering from a
                     // stall; RunGame.roundEnding keeps it ticking regardless. In every other
                     // case the pause menu opens.
                     if(!this.reloadRequested && !this.paused && !this.hidden && !this.slowFrame || RunGame.roundEnding) {
                        // frameDelta is capped at 200, so one update never sees more than 200 ms.
                        long currentTime = System.currentTimeMillis();
                        if(firstRun) {
                           RunGame.frameDelta = 0;
                           firstRun = false;
                        } else if((RunGame.frameDelta = (int)(currentTime - lastFrameTime)) > 200) {
                           RunGame.frameDelta = 200;
                        }

                        lastFrameTime = currentTime;
                        boolean runUpdate = true;

                        while(this.keyHead != this.keyTail) {
                           keyCode = this.keyQueue[this.keyHead];
                           this.keyHead = this.keyHead + 1 & 3;
                           switch(keyCode) {
                           case -11:
                           case -6:
                              // While the round is ending, the soft key is ignored; otherwise it
                              // pauses the round, and this frame's update is skipped.
                              if(!RunGame.roundEnding) {
                                 runUpdate = false;
                                 this.changeState(17, 0);
                              }
                              break;
                           case -7:
                              // The other soft key only raises RunGame's flag 3 for one frame.
                              RunGame.keysPressed[3] = true;
                              break;
                           case -5:
                           case 53:
                              // Keys are set down and pressed; the released flags below mark which
                              // downs end this frame.
                              RunGame.keysDown[2] = true;
                              RunGame.keysPressed[2] = true;
                              break;
                           case -2:
                           case 56:
                              RunGame.keysDown[1] = true;
                              RunGame.keysPressed[1] = true;
                              break;
                           case -1:
                           case 50:
                              RunGame.keysDown[0] = true;
                              RunGame.keysPressed[0] = true;
                              break;
                           default:
                              break;
                           }
                        }

                        // keys let go before this frame count as a single press
                        if(RunGame.keysDown[2] && !this.keysDown[4]) {
                           RunGame.keysReleased[2] = true;
                        }

                        if(RunGame.keysDown[0] && !this.keysDown[0]) {
                           RunGame.keysReleased[0] = true;
                        }

                        if(RunGame.keysDown[1] && !this.keysDown[1]) {
                           RunGame.keysReleased[1] = true;
                        }

                        if(runUpdate) {
                           this.gameState.update();
                        }

                        // Released keys are cleared together with their down flags, so one update
                        // sees each release. Pressed flags last a single frame.
                        for(int key = 0; key < 4; ++key) {
                           if(RunGame.keysReleased[key]) {
                              RunGame.keysDown[key] = false;
                              RunGame.keysReleased[key] = false;
                           }

                           RunGame.keysPressed[key] = false;
                        }
                        break;
                     }

                     // Stalled, paused or hidden: the round is suspended behind the pause menu.
                     this.changeState(17, 0);
                     break;
                  case 4:
                     // Help pages: the soft keys run their actions, and up and down scroll one
                     // step per press.
                     while(this.keyHead != this.keyTail) {
                        keyCode = this.keyQueue[this.keyHead];
                        this.keyHead = this.keyHead + 1 & 3;
                        switch(keyCode) {
                        case -11:
                        case -6:
                           if(this.leftSoftKey != -1) {
                              this.changeState(this.leftSoftKey >> 16, (short)this.leftSoftKey);
                           }
                           break;
                        case -7:
                           if(this.rightSoftKey != -1) {
                              this.changeState(this.rightSoftKey >> 16, (short)this.rightSoftKey);
                           }
                           break;
                        case -2:
                        case 56:
                           this.changeState(10, 1);
                           this.lastRepeatTime = System.currentTimeMillis();
                           break;
                        case -1:
                        case 50:
                           this.changeState(10, 0);
                           this.lastRepeatTime = System.currentTimeMillis();
                           break;
                        default:
                           break;
                        }
                     }

                     // held up/down keys scroll again every 250 ms
                     long repeatTime;
                     // Auto-repeat runs only while up or down is held and more than 250 ms have
                     // passed since the last step.
                     if(!this.keysDown[1] && !this.keysDown[0] || (repeatTime = System.currentTimeMillis()) - this.lastRepeatTime <= 250L) {
                        break;
                     }

                     this.lastRepeatTime = repeatTime;
                     if(this.keysDown[1]) {
                        this.changeState(10, 1);
                     }

                     if(this.keysDown[0]) {
                        this.changeState(10, 0);
                     }
                     break;
                  case 5:
                     // Character screen: select runs the state in the handler's parameter, and
                     // left and right change the row.
                     while(this.keyHead != this.keyTail) {
                        keyCode = this.keyQueue[this.keyHead];
                        this.keyHead = this.keyHead + 1 & 3;
                        switch(keyCode) {
                        case -11:
                        case -6:
                           if(this.leftSoftKey != -1) {
                              this.changeState(this.leftSoftKey >> 16, (short)this.leftSoftKey);
                           }
                           break;
                        case -7:
                           if(this.rightSoftKey != -1) {
                              this.changeState(this.rightSoftKey >> 16, (short)this.rightSoftKey);
                           }
                           break;
                        case -5:
                        case 53:
                           // Parameter 22 from state 14 runs the confirmation check with the
                           // current slot.
                           this.changeState(eventParam, 0);
                           break;
                        case -4:
                        case 54:
                           // Left and right cycle through the character rows, wrapping at both ends.
                           if(this.slotRow < this.characterChoices.length - 1) {
                              ++this.slotRow;
                           } else {
                              this.slotRow = 0;
                           }
                           break;
                        case -3:
                        case 52:
                           if(this.slotRow > 0) {
                              --this.slotRow;
                           } else {
                              this.slotRow = this.characterChoices.length - 1;
                           }
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  case 6:
                     // Box screens: select runs the state in the parameter, e.g. 15 to start a
                     // round or 13 from the character warning.
                     while(this.keyHead != this.keyTail) {
                        keyCode = this.keyQueue[this.keyHead];
                        this.keyHead = this.keyHead + 1 & 3;
                        switch(keyCode) {
                        case -11:
                        case -6:
                           if(this.leftSoftKey != -1) {
                              this.changeState(this.leftSoftKey >> 16, (short)this.leftSoftKey);
                           }
                           break;
                        case -7:
                           if(this.rightSoftKey != -1) {
                              this.changeState(this.rightSoftKey >> 16, (short)this.rightSoftKey);
                           }
                           break;
                        case -5:
                        case 53:
                           this.changeState(eventParam, 0);
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  // High-score pages: left and right move the cursor of the mode list behind this
                  // page and open that slot's page through state 12 at once.
                  case 7:
                     while(this.keyHead != this.keyTail) {
                        keyCode = this.keyQueue[this.keyHead];
                        this.keyHead = this.keyHead + 1 & 3;
                        switch(keyCode) {
                        case -11:
                        case -6:
                           // The list's level is one below, since state 12 pushed this page.
                           this.menuSelection[this.stackTop - 1] = this.cursor;
                           if(this.leftSoftKey != -1) {
                              this.changeState(this.leftSoftKey >> 16, (short)this.leftSoftKey);
                           }
                           break;
                        case -4:
                        case 54:
                           if(this.cursor < this.labelCount - 1) {
                              ++this.cursor;
                           } else {
                              this.cursor = 0;
                           }

                           if(this.cursor != -1) {
                              this.changeState(this.labelActions[this.cursor] >> 16, (short)this.labelActions[this.cursor]);
                           }
                           break;
                        case -3:
                        case 52:
                           if(this.cursor > 0) {
                              --this.cursor;
                           } else {
                              this.cursor = this.labelCount - 1;
                           }

                           if(this.cursor != -1) {
                              this.changeState(this.labelActions[this.cursor] >> 16, (short)this.labelActions[this.cursor]);
                           }
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  case 8:
                     // Result screen: select acts like the right soft key.
                     while(this.keyHead != this.keyTail) {
                        keyCode = this.keyQueue[this.keyHead];
                        this.keyHead = this.keyHead + 1 & 3;
                        switch(keyCode) {
                        case -11:
                        case -6:
                           if(this.leftSoftKey != -1) {
                              this.changeState(this.leftSoftKey >> 16, (short)this.leftSoftKey);
                           }
                           break;
                        case -7:
                        case -5:
                        case 53:
                           if(this.rightSoftKey != -1) {
                              this.changeState(this.rightSoftKey >> 16, (short)this.rightSoftKey);
                           }
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  default:
                     break;
                  }

                  // The handler replaced the queue, so the rest of it is skipped until the next
                  // pass.
                  if(this.repaintNeeded) {
                     break;
                  }
               }
            }

            // The full-store dialog opens after the handlers, so it is laid over the screen they
            // just built.
            if(this.storageFull) {
               this.storageFull = false;
               this.changeState(24, 0);
            }
         } catch (Throwable e) {
         }

         // Cleared on every pass, so a stall affects only the pass that found it.
         this.slowFrame = false;
      }

      MIDletBasic.instance.notifyDestroyed();
   }

   /**
    * Draws the layers in eventQueue order; any Throwable ends the frame silently.
    */
   public final void paint(Graphics graphics) {
      try {
         this.repaintNeeded = false;

         for(int i = 0; i < this.eventQueue.length; ++i) {
            if(this.eventQueue[i] != 0) {
               int event = this.eventQueue[i] >> 16;
               short eventParam = (short)this.eventQueue[i];
               switch(event) {
               // Loading indicator: a white screen and a row of dots that grows by one on each
               // paint.
               case -200:
                  graphics.setColor(16777215);
                  graphics.fillRect(0, 0, 128, 160);
                  graphics.setColor(0);
                  graphics.drawString(this.dots, 64, 80, Graphics.TOP | Graphics.HCENTER);
                  this.dots = (new StringBuffer()).append(this.dots).append(".").toString();
                  if(this.dots.length() > 6) {
                     this.dots = ".";
                  }
                  break;
               case 1: {
                  graphics.setColor(16724753);
                  graphics.fillRect(0, 0, 128, 160);
                  if(this.menuBackground == null) {
                     this.menuBackground = ResourceUtils.loadImage("MenuBG");
                  }

                  int width;
                  // A background narrower than the screen is tiled side by side, each tile stepped
                  // in y. Example: width 64 needs (64 + 127) / 64 = 2 tiles, and a 200-pixel
                  // height gives a step of (200 - 160) / 2 = 20, starting at y -40.
                  if((width = this.menuBackground.getWidth()) < 128) {
                     // tile a narrow background across the screen
                     int height = this.menuBackground.getHeight();
                     int tiles = (width + 128 - 1) / width;
                     int yStep = (height - 160) / tiles;
                     int x = 0;
                     int y = 160 - height;

                     for(int tile = 0; tile < tiles; ++tile) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, 16 + 4.
                        graphics.drawImage(this.menuBackground, x, y, 20);
                        x += width;
                        y += yStep;
                     }
                     break;
                  }

                  graphics.drawImage(this.menuBackground, 0, 0, 20);
                  break;
               }
               case 3: {
                  // Top of the list area below the logo, halved in the compact layout.
                  int logoBottom = 1 + (this.logoImage != null?this.logoImage.getHeight():0);
                  if(this.compactLayout && this.logoImage != null) {
                     logoBottom >>= 1;
                  }

                  int listTop;
                  // With a heading layer, the list starts below the heading line.
                  if(hasSlot(this.eventQueue, 9)) {
                     listTop = logoBottom + this.titleFont.lineHeight + (this.font.lineHeight >> 2);
                  } else {
                     listTop = logoBottom + (this.font.lineHeight >> 1);
                  }

                  int y = listTop;
                  boolean showDown = false;
                  // Rows that fit above the soft-key icons. Example: listTop 40, icons 10 high and
                  // an 8-pixel line give (160 - 40 - 10) / 9 = 12 rows.
                  int visibleCount = (160 - listTop - this.iconSprite.frameHeight) / (this.font.lineHeight + 1);
                  // The window scrolls only as far as needed to keep the cursor inside it.
                  if(this.cursor < this.scrollTop) {
                     this.scrollTop = this.cursor;
                  }

                  if(this.cursor >= this.scrollTop + visibleCount) {
                     this.scrollTop = this.cursor - visibleCount + 1;
                  }

                  for(int index = this.scrollTop; index < this.labelCount; ++index) {
                     if(index >= this.scrollTop + visibleCount) {
                        showDown = true;
                        break;
                     }

                     int x = 128 - this.font.measure(this.labels[index]) >> 1;
                     // The highlighted row gets a white bar; a single label is never highlighted.
                     if(index == this.cursor && this.labelCount != 1) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, y - 1 - 1, 128, this.font.lineHeight + 1);
                        if(useAltLayout) {
                           this.font.drawText(graphics, this.labels[index], 128 - this.font.measure(this.labels[index]) >> 1, y);
                        } else {
                           this.titleFont.drawText(graphics, this.labels[index], 128 - this.titleFont.measure(this.labels[index]) >> 1, y);
                        }
                     } else {
                        this.font.drawText(graphics, this.labels[index], x, y);
                     }

                     y += this.font.lineHeight + 1;
                  }

                  int animOffset;
                  // Bounce offset from the clock: (millis >> 6 & 3) - 2, made positive, runs 2, 1,
                  // 0, 1 and changes every 64 ms.
                  if((animOffset = ((int)System.currentTimeMillis() >> 6 & 3) - 2) < 0) {
                     animOffset = -animOffset;
                  }

                  // An up arrow goes above the list when rows are hidden above, and a down arrow
                  // below it when rows are cut off.
                  if(this.scrollTop != 0) {
                     this.arrowSprite.setFrame(0, 1);
                     this.arrowSprite.draw(graphics, 128 - this.arrowSprite.frameWidth >> 1, listTop - this.arrowSprite.frameHeight - animOffset);
                  }

                  if(showDown) {
                     this.arrowSprite.setFrame(0, 0);
                     this.arrowSprite.draw(graphics, 128 - this.arrowSprite.frameWidth >> 1, y + animOffset);
                  }
                  break;
               }
               case 4:
                  if(this.publisherImage != null) {
                     graphics.setColor(16777215);
                     graphics.fillRect(0, 0, 128, 160);
                     graphics.drawImage(this.publisherImage, 128 - this.publisherImage.getWidth() >> 1, 160 - this.publisherImage.getHeight() >> 1, 20);
                  }
                  break;
               case 5:
                  this.gameState.render(graphics);
                  break;
               case 6: {
                  // The icons sit 4 pixels from each side and one pixel above the bottom edge.
                  int rightX = 124 - this.iconSprite.frameWidth;
                  if(this.softKeyActions[1] != -1) {
                     this.iconSprite.setFrame(this.softKeyActions[1], 0);
                     this.iconSprite.draw(graphics, 4, 159 - this.iconSprite.frameHeight);
                  }

                  if(this.softKeyActions[0] != -1) {
                     this.iconSprite.setFrame(this.softKeyActions[0], 0);
                     this.iconSprite.draw(graphics, rightX, 159 - this.iconSprite.frameHeight);
                  }
                  break;
               }
               case 7: {
                  // Text is placed as if it were five lines tall, then each label follows on its
                  // own row.
                  int y = 1 + (160 - this.font.lineHeight * 5) / 2;

                  for(int line = 0; line < this.currentLines.length; ++line) {
                     this.font.drawTextRange(graphics, this.currentLines[line], this.currentTitle, 128 - this.font.measureRange(this.currentTitle, this.currentLines[line]) >> 1, y);
                     y += this.font.lineHeight;
                  }

                  this.font.measure("a");

                  for(int index = 0; index < this.labelCount; ++index) {
                     y += this.font.lineHeight + 1;
                     int center = 128 - this.font.measure(this.labels[index]) >> 1;
                     if(index == this.cursor && this.labelCount != 1) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, y - 1 - 1, 128, this.font.lineHeight + 1);
                        this.titleFont.drawText(graphics, this.labels[index], center, y);
                     } else {
                        this.font.drawText(graphics, this.labels[index], center, y);
                     }
                  }

                  // Parameter 1, used by the full-store dialog, stops paint after this layer, so
                  // the old screen's layers are not drawn over it.
                  if(eventParam == 1) {
                     this.repaintNeeded = true;
                  }
                  break;
               }
               case 8: {
                  int titleX = 128 - this.titleFont.measure(this.subtitle) >> 1;
                  this.titleFont.drawText(graphics, this.subtitle, titleX, 2);
                  int clipX = graphics.getClipX();
                  int clipY = graphics.getClipY();
                  int clipWidth = graphics.getClipWidth();
                  int clipHeight = graphics.getClipHeight();
                  // Text is clipped to y 26 to 144 and x 1 to 127; the old clip is restored
                  // afterwards.
                  graphics.setClip(1, 26, 126, 118);
                  int dy = this.font.lineHeight + 2;
                  int y = this.scrollOffset;
                  int topMargin = this.font.lineHeight >> 2;
                  int bottomMargin = this.font.lineHeight * 3 / 4;

                  for(int line = 0; line < this.currentLines.length; ++line) {
                     // Only lines that reach into the window, less small top and bottom margins,
                     // are drawn.
                     if(y + dy > topMargin + 26 && y < 144 - bottomMargin) {
                        this.font.drawRange(graphics, this.currentLines[line], this.currentTitle, 1, y, true);
                     }

                     y += dy;
                  }

                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  // Lowest offset that still shows the last line: 26 plus the whole rows that fit,
                  // less the text height. Example: 30 lines of 10 pixels give 26 + 110 - 300 =
                  // -164; text shorter than the window is clamped to 26.
                  this.scrollLimit = 26 + 118 / dy * dy - (y - this.scrollOffset);
                  if(this.scrollLimit > 26) {
                     this.scrollLimit = 26;
                  }

                  if(this.scrollOffset < 26) {
                     this.arrowSprite.setFrame(0, 1);
                     this.arrowSprite.draw(graphics, 128 - this.arrowSprite.frameWidth >> 1, 26 - this.arrowSprite.frameHeight - (this.font.lineHeight >> 3));
                  }

                  if(this.scrollOffset > this.scrollLimit) {
                     this.arrowSprite.setFrame(0, 0);
                     this.arrowSprite.draw(graphics, 128 - this.arrowSprite.frameWidth >> 1, 144 + (this.font.lineHeight >> 3));
                  }
                  break;
               }
               case 9: {
                  int y = 1 + (this.logoImage != null?this.logoImage.getHeight():0);
                  if(this.compactLayout && this.logoImage != null) {
                     y >>= 1;
                  }

                  this.titleFont.drawText(graphics, strings[eventParam], 128 - this.titleFont.measure(strings[eventParam]) >> 1, y);
                  break;
               }
               case 10: {
                  // High-score page of the slot in the parameter.
                  short slotIndex = eventParam;
                  int lineHeight = this.font.lineHeight;
                  int nameY = this.logoImage != null?this.logoImage.getHeight():0;
                  int nameX = 128 - this.font.measure(strings[menuLabelIds[this.activeIndexes[slotIndex]]]) >> 1;
                  this.font.drawText(graphics, strings[menuLabelIds[this.activeIndexes[slotIndex]]], nameX, nameY);
                  int animOffset;
                  if((animOffset = ((int)System.currentTimeMillis() >> 6 & 3) - 2) < 0) {
                     animOffset = -animOffset;
                  }

                  int gap = this.font.measure("a");
                  this.cursorSprite.setFrame(1, 0);
                  // Cursor arrows bounce outward on both sides of the name; 128 - nameX mirrors
                  // the name's left edge to its right edge.
                  this.cursorSprite.draw(graphics, nameX - this.cursorSprite.frameWidth - gap - animOffset, nameY + (this.font.lineHeight - this.cursorSprite.frameHeight >> 1));
                  this.cursorSprite.setFrame(0, 0);
                  this.cursorSprite.draw(graphics, 128 - nameX + gap + animOffset, nameY + (this.font.lineHeight - this.cursorSprite.frameHeight >> 1));
                  int listTop = nameY + this.font.lineHeight;
                  // Rows are centred in the space above the icons, sized as
                  // characterChoices.length rows.
                  int y = listTop + (160 - listTop - this.iconSprite.frameHeight - 1 - this.characterChoices.length * lineHeight >> 1);

                  // Rows stop after four or at the first empty marker.
                  for(int row = 0; row < 4 && this.highScores[row + (slotIndex << 2)] >> 24 != 15; ++row) {
                     this.font.drawText(graphics, strings[characterNameIds[this.highScores[row + (slotIndex << 2)] >> 24]], 1, y);
                     int value = this.highScores[row + (slotIndex << 2)] & 16777215;
                     this.font.drawAligned(graphics, String.valueOf(value), 127, y, 2);
                     y += lineHeight;
                  }
                  break;
               }
               case 11: {
                  int lineGap = this.font.lineHeight - 1;
                  switch(eventParam) {
                  case 0: {
                     // Variant 0 shows three labelled targets; the score rows sit halfway down the
                     // box below the title rows, unless the text pushes them down or they would
                     // overflow the box.
                     this.menuHeight = 114;
                     int leftX = 128 - this.menuWidth >> 1;
                     int topY = 160 - this.iconSprite.frameHeight - this.menuHeight >> 1;
                     int bottomY = topY + this.menuHeight;
                     int scoresY = topY + (lineGap << 1) + (this.menuHeight - (lineGap << 1) >> 1);
                     int rightX = leftX + this.menuWidth - 1;
                     int rowY = this.drawMenuBox(graphics, leftX, topY, lineGap);

                     for(int line = 0; line < this.currentLines.length; ++line) {
                        this.font.drawTextRange(graphics, this.currentLines[line], this.currentTitle, leftX + 1, rowY);
                        rowY += lineGap;
                     }

                     if(scoresY < rowY || scoresY + lineGap * 3 > bottomY) {
                        scoresY = rowY;
                     }

                     for(int row = 0; row < 3; ++row) {
                        this.font.drawText(graphics, strings[labelIds[row]], leftX + 1, scoresY);
                        int value = this.slotScores[row + (this.slot << 2)] & 16777215;
                        this.font.drawAligned(graphics, String.valueOf(value), rightX, scoresY, 2);
                        scoresY += lineGap;
                     }
                     break;
                  }
                  // Variant 1 shows only target entry 2, centred, below the text.
                  case 1: {
                     this.menuHeight = 114;
                     int leftX = 128 - this.menuWidth >> 1;
                     int topY = 160 - this.iconSprite.frameHeight - this.menuHeight >> 1;
                     int scoreY = topY + (lineGap << 1) + (this.menuHeight - (lineGap << 1) >> 1);
                     int rowY = this.drawMenuBox(graphics, leftX, topY, lineGap);
                     int lineHeight = this.font.lineHeight;
                     int y = rowY + (lineHeight >> 1);

                     for(int line = 0; line < this.currentLines.length; ++line) {
                        this.font.drawTextRange(graphics, this.currentLines[line], this.currentTitle, leftX + 1, y);
                        y += lineHeight;
                     }

                     if(scoreY < y) {
                        scoreY = y;
                     }

                     this.font.drawAligned(graphics, strings[39], 64, scoreY, 1);
                     int valueY = scoreY + lineHeight;
                     int value = this.slotScores[2 + (this.slot << 2)] & 16777215;
                     this.font.drawAligned(graphics, String.valueOf(value), 64, valueY, 1);
                     break;
                  }
                  default:
                     break;
                  }
                  break;
               }
               case 12:
                  graphics.drawImage(null, 0, 0, 20);
                  break;
               case 13: {
                  int titleX = 128 - this.titleFont.measure(this.labels[this.cursor]) >> 1;
                  this.titleFont.drawText(graphics, this.labels[this.cursor], titleX, 5);
                  int animOffset;
                  if((animOffset = ((int)System.currentTimeMillis() >> 6 & 3) - 2) < 0) {
                     animOffset = -animOffset;
                  }

                  int arrowX = titleX + (this.titleFont.measure(this.labels[this.cursor]) - this.arrowSprite.frameWidth >> 1);
                  int arrowY = 5 + this.titleFont.lineHeight / 4;
                  this.arrowSprite.setFrame(0, 1);
                  this.arrowSprite.draw(graphics, arrowX, arrowY - this.arrowSprite.frameHeight - animOffset);
                  this.arrowSprite.setFrame(0, 0);
                  this.arrowSprite.draw(graphics, arrowX, arrowY + this.titleFont.lineHeight * 7 / 10 + animOffset);
                  // The mode picks the option frame; modes 1 and 3 share frame 1.
                  switch(this.activeIndexes[this.cursor]) {
                  case 0:
                     this.optionSprite.setFrame(2, 0);
                     break;
                  case 1:
                     this.optionSprite.setFrame(1, 0);
                     break;
                  case 2:
                     this.optionSprite.setFrame(0, 0);
                     break;
                  case 3:
                     this.optionSprite.setFrame(1, 0);
                     break;
                  case 4:
                     this.optionSprite.setFrame(3, 0);
                     break;
                  default:
                     break;
                  }

                  // On for 800 ms, off for 200 ms.
                  if(System.currentTimeMillis() > this.blinkTime) {
                     this.blinkOn = !this.blinkOn;
                     this.blinkTime = System.currentTimeMillis() + (this.blinkOn?800:200);
                  }

                  if(this.blinkOn) {
                     this.optionSprite.draw(graphics, spotPositions[this.activeIndexes[this.cursor]][0], spotPositions[this.activeIndexes[this.cursor]][1]);
                  }
                  break;
               }
               case 14:
                  if(this.logoImage != null) {
                     graphics.drawImage(this.logoImage, 128 - this.logoImage.getWidth() >> 1, 1, 20);
                  }
                  break;
               case 15: {
                  // Character box: a title, the selected row's picture with bouncing arrows on
                  // either side, and the character's name.
                  this.menuHeight = 114;
                  int lineHeight = this.font.lineHeight;
                  int leftX = 128 - this.menuWidth >> 1;
                  int topY = 160 - this.iconSprite.frameHeight - this.menuHeight >> 1;
                  int rowY = this.drawMenuBox(graphics, leftX, topY, lineHeight);
                  int titleOffset = this.menuWidth - this.font.measure(strings[47]) >> 1;
                  int y = rowY + (lineHeight >> 1);
                  this.font.drawText(graphics, strings[47], leftX + titleOffset, y);
                  y += lineHeight + (lineHeight >> 1);
                  this.indicatorSprite.setFrame(this.slotRow, 0);
                  int indicatorOffset = this.menuWidth - this.indicatorSprite.frameWidth >> 1;
                  this.indicatorSprite.draw(graphics, leftX + indicatorOffset, y);
                  int animOffset;
                  if((animOffset = ((int)System.currentTimeMillis() >> 6 & 3) - 2) < 0) {
                     animOffset = -animOffset;
                  }

                  this.cursorSprite.setFrame(1, 0);
                  this.cursorSprite.draw(graphics, leftX + (indicatorOffset >> 1) - animOffset, y + (this.indicatorSprite.frameHeight >> 1));
                  this.cursorSprite.setFrame(0, 0);
                  this.cursorSprite.draw(graphics, leftX + indicatorOffset + this.indicatorSprite.frameWidth + (indicatorOffset >> 1) - this.cursorSprite.frameWidth + animOffset, y + (this.indicatorSprite.frameHeight >> 1));
                  y += this.indicatorSprite.frameHeight;
                  this.font.drawText(graphics, strings[characterNameIds[this.characterChoices[this.slotRow]]], leftX + (this.menuWidth - this.font.measure(strings[characterNameIds[this.characterChoices[this.slotRow]]]) >> 1), y);
                  break;
               }
               case 16: {
                  this.menuHeight = 114;
                  int lineHeight = this.font.lineHeight;
                  int leftX = 128 - this.menuWidth >> 1;
                  int rowY = this.drawMenuBox(graphics, leftX, 160 - this.menuHeight >> 1, lineHeight);
                  int rightX = leftX + this.menuWidth - 1;
                  // The free height is split into four equal gaps around three rows. Example:
                  // lineHeight 8 gives (114 - 16 - 24) / 4 = 18.
                  int gap = (this.menuHeight - (lineHeight << 1) - lineHeight * 3) / 4;
                  switch(eventParam) {
                  case 0: {
                     int y = rowY + gap;
                     this.font.drawText(graphics, (new StringBuffer()).append(strings[46]).append(" 1:").toString(), leftX + 1, y);
                     this.font.drawAligned(graphics, RunGame.scoreTexts[0], rightX, y, 2);
                     y += lineHeight + gap;
                     this.font.drawText(graphics, (new StringBuffer()).append(strings[46]).append(" 2:").toString(), leftX + 1, y);
                     this.font.drawAligned(graphics, RunGame.scoreTexts[1], rightX, y, 2);
                     y += lineHeight + gap;
                     this.font.drawText(graphics, (new StringBuffer()).append(strings[46]).append(" 3:").toString(), leftX + 1, y);
                     this.font.drawAligned(graphics, RunGame.scoreTexts[2], rightX, y, 2);
                     break;
                  }
                  default:
                     break;
                  }
                  break;
               }
               case 17: {
                  this.menuHeight = 114;
                  int lineHeight = this.font.lineHeight;
                  // With a stack count over 99, the row drops its one-pixel inset and its spaces
                  // so the longer text fits.
                  int extraSpacing = this.stackCount > 99?0:1;
                  int leftX = 128 - this.menuWidth >> 1;
                  int rowY = this.drawMenuBox(graphics, leftX, 160 - this.menuHeight >> 1, lineHeight);
                  int rightX = leftX + this.menuWidth - extraSpacing;
                  int gap = (this.menuHeight - (lineHeight << 1) - lineHeight * 3) / 4;
                  int y = rowY + gap;
                  this.font.drawText(graphics, strings[55], leftX + extraSpacing, y);
                  this.font.drawText(graphics, (new StringBuffer()).append(String.valueOf(this.stackCount)).append(this.stackCount > 99?"x":" x ").append(String.valueOf(this.multiplier)).toString(), leftX + extraSpacing + this.font.measure(strings[55]) + (this.stackCount > 99?this.font.spaceWidth >> 1:this.font.spaceWidth), y);
                  // score is recomputed here on every draw from stackCount and multiplier.
                  this.score = this.stackCount * this.multiplier;
                  this.font.drawAligned(graphics, String.valueOf(this.score), rightX, y, 2);
                  y += lineHeight + gap;
                  int mode;
                  // Modes 0, 2 and 4 show a count with an "m" suffix and the error count; the
                  // others show a time and the correct count.
                  if((mode = this.activeIndexes[this.slot]) != 4 && mode != 0 && mode != 2) {
                     this.font.drawText(graphics, strings[51], leftX + extraSpacing, y);
                     String seconds;
                     // Seconds are padded to two digits: 75 seconds shows as 1:15, and 5 seconds
                     // as 0:05.
                     if((seconds = String.valueOf(this.elapsedSeconds % 60)).length() == 1) {
                        seconds = (new StringBuffer()).append("0").append(seconds).toString();
                     }

                     String timeText = (new StringBuffer()).append(String.valueOf(this.elapsedSeconds / 60)).append(":").append(seconds).toString();
                     this.font.drawText(graphics, timeText, leftX + extraSpacing + this.font.measure(strings[51]) + this.font.spaceWidth, y);
                     this.font.drawAligned(graphics, String.valueOf(this.correctCount), rightX, y, 2);
                  } else {
                     this.font.drawText(graphics, strings[52], leftX + extraSpacing, y);
                     this.font.drawText(graphics, (new StringBuffer()).append(String.valueOf(this.streakCount)).append("m").toString(), leftX + extraSpacing + this.font.measure(strings[52]) + this.font.spaceWidth, y);
                     this.font.drawAligned(graphics, String.valueOf(this.errorCount), rightX, y, 2);
                  }

                  y += lineHeight + gap;
                  this.font.drawText(graphics, strings[56], leftX + extraSpacing, y);
                  this.font.drawAligned(graphics, String.valueOf(this.pendingScore), rightX, y, 2);
                  break;
               }
               // Result screen: a heading, the slot's four rows with a star on the new score's
               // rank, and the message text.
               case 18: {
                  int rowHeight = this.font.lineHeight + 1;
                  int markerWidth = Math.max(2 + this.font.measure("*"), 1);
                  this.titleFont.drawText(graphics, strings[65], 128 - this.titleFont.measure(strings[65]) >> 1, 0);
                  int rowY = 0 + this.titleFont.lineHeight;
                  switch(eventParam) {
                  case 0: {
                     int nameWidth = this.font.measure(strings[30]);
                     int labelWidth = this.font.measure(strings[33]);
                     // The caption column is centred in the space left after the marker, the name,
                     // a five-digit score and the caption itself.
                     int labelX = markerWidth + nameWidth + (127 - markerWidth - nameWidth - this.font.measure("00000") - labelWidth >> 1);

                     for(int row = 0; row < 4; ++row) {
                        if(row == this.rank) {
                           this.font.drawText(graphics, "*", 1, rowY);
                        }

                        this.font.drawText(graphics, strings[characterNameIds[this.slotScores[row + (this.slot << 2)] >> 24]], markerWidth, rowY);
                        if(labelIds[row] == -1) {
                           this.font.drawText(graphics, "", labelX, rowY);
                        } else {
                           this.font.drawText(graphics, strings[labelIds[row]], labelX, rowY);
                        }

                        this.font.drawAligned(graphics, String.valueOf(this.slotScores[row + (this.slot << 2)] & 16777215), 127, rowY, 2);
                        rowY += rowHeight;
                     }

                     // A medal is drawn only for ranks 0 to 2, and only when the medals loaded.
                     if(this.rank < 3 && this.medalSprite.frameWidth != 0) {
                        this.medalSprite.setFrame(this.rank, 0);
                        this.medalSprite.draw(graphics, 128 - this.medalSprite.frameWidth >> 1, rowY);
                     }
                     break;
                  }
                  case 1:
                     for(int row = 0; row < 4; ++row) {
                        if(row == this.rank) {
                           this.font.drawText(graphics, "*", 1, rowY);
                        }

                        this.font.drawText(graphics, strings[characterNameIds[this.slotScores[row + (this.slot << 2)] >> 24]], markerWidth, rowY);
                        this.font.drawAligned(graphics, String.valueOf(this.slotScores[row + (this.slot << 2)] & 16777215), 127, rowY, 2);
                        rowY += rowHeight;
                     }
                     break;
                  default:
                     break;
                  }

                  int lineHeight = this.font.lineHeight;
                  // The message is centred in the space below the table and above the icons, plus
                  // one line for the hint when it is shown.
                  int y = rowY + (160 - rowY - (this.currentLines.length * lineHeight + this.iconSprite.frameHeight + (this.showHint?lineHeight:0))) / 2;

                  for(int line = 0; line < this.currentLines.length; ++line) {
                     this.font.drawTextRange(graphics, this.currentLines[line], this.currentTitle, 64 - (this.font.measureRange(this.currentTitle, this.currentLines[line]) >> 1), y);
                     y += lineHeight;
                  }

                  if(this.showHint) {
                     this.font.drawText(graphics, strings[72], 128 - this.font.measure(strings[72]) >> 1, 160 - this.iconSprite.frameHeight - lineHeight);
                  }
                  break;
               }
               case 19: {
                  int lineHeight = this.font.lineHeight;
                  this.menuHeight = 114;
                  int leftX = 128 - this.menuWidth >> 1;
                  int topY = 160 - this.iconSprite.frameHeight - this.menuHeight >> 1;
                  int y = this.drawMenuBox(graphics, leftX, topY, lineHeight) + (lineHeight >> 1);

                  for(int line = 0; line < this.currentLines.length; ++line) {
                     this.font.drawTextRange(graphics, this.currentLines[line], this.currentTitle, leftX + 1, y);
                     y += lineHeight;
                  }
                  break;
               }
               default:
                  break;
               }
            }

            if(this.repaintNeeded) {
               return;
            }
         }
      } catch (Throwable e) {
      }
   }

   /**
    * Runs on the event thread; it is synchronized with clearKeys, so a reset never interleaves
    * with an enqueue.
    */
   public final synchronized void keyPressed(int key) {
      // the two soft keys are swapped
      if(key == -6) {
         key = -7;
      } else if(key == -7) {
         key = -6;
      }

      // run, not this method, acts on the key; the held flags below feed auto-repeat and release
      // detection.
      this.keyQueue[this.keyTail] = key;
      this.keyTail = this.keyTail + 1 & 3;
      switch(key) {
      case -5:
      case 53:
         this.keysDown[4] = true;
         return;
      case -2:
      case 56:
         this.keysDown[1] = true;
         break;
      case -1:
      case 50:
         this.keysDown[0] = true;
         return;
      default:
         break;
      }
   }

   /**
    * Only clears the held flags; nothing is enqueued on release.
    */
   public final void keyReleased(int key) {
      switch(key) {
      case -5:
      case 53:
         this.keysDown[4] = false;
         return;
      case -2:
      case 56:
         this.keysDown[1] = false;
         break;
      case -1:
      case 50:
         this.keysDown[0] = false;
         return;
      default:
         break;
      }
   }

   /**
    * Drops queued keys and all held flags.
    */
   private synchronized void clearKeys() {
      this.keyHead = 0;
      this.keyTail = 0;

      for(int i = 0; i < this.keysDown.length; ++i) {
         this.keysDown[i] = false;
      }
   }

   /**
    * Record 1 holds a language byte, sound and vibration booleans and a long, 11 bytes written by
    * saveSettings in the same order. Returns true whenever the record exists, even if reading
    * stopped early.
    */
   private boolean loadSettings() {
      byte[] data;
      if((data = readRecord("sog", 1)) == null) {
         return false;
      }

      ByteArrayInputStream stream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(stream);

      try {
         this.savedLanguage = input.readByte();
         this.soundEnabled = input.readBoolean();
         this.vibraEnabled = input.readBoolean();
         this.playTime = input.readLong();
      } catch (Exception e) {
      }

      try {
         input.close();
      } catch (Exception e) {
      }

      return true;
   }

   /**
    * Record 3 holds every tier as a short, then every character row as an int, then every pending
    * flag, one of each per slot; this must match saveSlots. Example: three slots take 6 + 12 + 3 =
    * 21 bytes.
    */
   private boolean loadSlots() {
      byte[] data;
      if((data = readRecord("sog", 3)) == null) {
         return false;
      }

      ByteArrayInputStream stream = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(stream);

      try {
         int i;
         for(i = 0; i < this.activeIndexes.length; ++i) {
            this.slotStars[i] = input.readShort();
         }

         for(i = 0; i < this.activeIndexes.length; ++i) {
            this.slotCharacterRows[i] = input.readInt();
         }

         for(i = 0; i < this.activeIndexes.length; ++i) {
            this.slotPending[i] = input.readBoolean();
         }
      } catch (Exception e) {
      }

      try {
         input.close();
      } catch (Exception e) {
      }

      return true;
   }

   /**
    * On any error, including a full store reported by writeRecord, the old record stays.
    */
   private void saveSettings() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);

      try {
         out.writeByte(this.savedLanguage);
         out.writeBoolean(this.soundEnabled);
         out.writeBoolean(this.vibraEnabled);
         out.writeLong(this.playTime);
         this.writeRecord("sog", stream.toByteArray(), 1);
      } catch (Exception e) {
      }
   }

   /**
    * Four ints per slot in slot order, 48 bytes for three slots, read back by loadStage.
    */
   private void saveHighScores() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);

      try {
         for(int i = 0; i < this.activeIndexes.length << 2; ++i) {
            out.writeInt(this.highScores[i]);
         }

         this.writeRecord("sog", stream.toByteArray(), 2);
      } catch (Exception e) {
      }
   }

   /**
    * The layout matches loadSlots: every tier, then every character row, then every pending flag.
    */
   private void saveSlots() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);

      try {
         int i;
         for(i = 0; i < this.activeIndexes.length; ++i) {
            out.writeShort(this.slotStars[i]);
         }

         for(i = 0; i < this.activeIndexes.length; ++i) {
            out.writeInt(this.slotCharacterRows[i]);
         }

         for(i = 0; i < this.activeIndexes.length; ++i) {
            out.writeBoolean(this.slotPending[i]);
         }

         this.writeRecord("sog", stream.toByteArray(), 3);
      } catch (Exception e) {
      }
   }

   /**
    * Opens without creating, so a missing store or record yields null; the store is closed either
    * way.
    */
   private static byte[] readRecord(String name, int id) {
      RecordStore store = null;
      byte[] record;
      try {
         store = RecordStore.openRecordStore(name, false);
         record = store.getRecord(id);
      } catch (Exception e) {
         record = null;
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (RecordStoreException e) {
         }
      }

      return record;
   }

   /**
    * Updates record id in place when the store already holds at least id records. Otherwise any
    * missing lower ids are first added as empty records, so the appended data receives id itself.
    * Failures other than a full store are dropped.
    */
   private void writeRecord(String name, byte[] data, int id) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, true);
         // empty records keep each one at its own id when a later one is written first
         while(store.getNumRecords() < id - 1) {
            store.addRecord(null, 0, 0);
         }
         // Example: an empty store asked for id 3 gets two empty records, ids 1 and 2, and then
         // the data as id 3, since record ids rise from 1.
         if(store.getNumRecords() < id) {
            store.addRecord(data, 0, data.length);
         } else {
            try {
               store.setRecord(id, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
            }
         }
      } catch (RecordStoreFullException e) {
         // report a full store only once
         if(!this.storageFullReported) {
            this.storageFull = true;
            this.storageFullReported = true;
         }
      } catch (Exception e) {
      }

      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (RecordStoreException e) {
         }
      }
   }

   /**
    * Does nothing when sound is off.
    */
   final void playSound(int i) {
      if(this.soundEnabled) {
         this.soundPlayer.play(i);
      }
   }

   /**
    * Vibrates only when enabled; any Throwable from the vibration call is ignored.
    */
   final void vibrate(int duration) {
      if(this.vibraEnabled) {
         try {
            DeviceControl.startVibra(100, duration);
         } catch (Throwable e) {
         }
      }
   }
}
