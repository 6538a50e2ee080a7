/*
 * Provides a MIDP canvas that games draw on through an off-screen back buffer. Draw helpers write
 * to graphics only while drawEnabled is true, flushFrame asks for a repaint and spins until paint
 * copies the buffer to the screen, and throttleFrame paces the loop and turns drawEnabled off for
 * a frame when time runs behind. Key events set flags in two boolean tables that polling helpers
 * read and clear. A byte-buffered reader (openFile, readByte, readLine, closeFile) loads resource
 * text, which readWrappedText splits into line arrays for the language menu and scrolling
 * messages. init must run before any drawing, because it creates the back buffer, its Graphics,
 * the font and the trig tables.
 */
package air;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas {
   /**
    * Image slots indexed by image ID. loadImage fills them and every draw helper reads them, so
    * IDs must stay below 50.
    */
   Image[] images;
   int tileHalfHeight;
   int stripHeight;
   /**
    * For each image ID, the first index into the four frame tables, set by loadSprites once a
    * frame table has loaded.
    */
   int[] frameBase;
   /**
    * Source rectangles of sprite frames inside their sheet images, 256 entries shared by all
    * sheets.
    */
   int[] frameHeights;
   int[] frameWidths;
   int[] frameXs;
   int[] frameYs;
   int tileHalfWidth;
   int bufferSize;
   /**
    * Bytes read before the current block plus bufferSize; readByte subtracts it from readPosition
    * to find the index inside readBuffer.
    */
   int bufferOffset;
   /**
    * Running total of bytes read from the open stream, across all refills.
    */
   int bytesRead;
   /**
    * Milliseconds the frame loop is ahead (positive) or behind (negative); throttleFrame adds to
    * it each frame.
    */
   long timeBalance;
   /**
    * Cosine scaled by 128 for every whole degree from 0 to 360; entry 360 repeats entry 0.
    */
   int[] cosTable;
   /**
    * Slot of the sound treated as playing; 0 also serves as the no-sound value in several checks.
    */
   int currentSound;
   int readerLine;
   int selectedLanguage;
   int currentLoops;
   Player[] players;
   /**
    * Per-slot priority that playSound compares; all entries start at 0, so by default any new
    * sound may interrupt the current one.
    */
   int[] soundPriority;
   /**
    * A non-null stream marks the slot as loaded; loadSound and unloadSound test it.
    */
   InputStream[] soundStreams;
   byte[] readBuffer;
   int difficulty;
   /**
    * Set by readLine when readByte reports end of stream or a read error; readWrappedText loops
    * until it is true.
    */
   boolean endOfFile;
   /**
    * Cycles from 0 to FRAME_LIMIT, advanced once per menu frame.
    */
   int frameCounter;
   /**
    * Handshake flag: flushFrame sets it and waits, paint clears it after copying the back buffer.
    */
   boolean repaintPending;
   /**
    * Parallel arrays holding one queued string per index when deferText is on, each with the
    * colour, clip and font current when it was queued.
    */
   int[] textAnchors;
   Font[] textFonts;
   int[] textClipHeights;
   int[] textClipWidths;
   int[] textClipXs;
   int[] textClipYs;
   int[] textColors;
   int[] textXs;
   int[] textYs;
   int[] textShadows;
   String[] textStrings;
   InputStream inputStream;
   int keyDown;
   int keyLeft;
   int keyFire;
   int keyAltFire;
   int keyRight;
   int keyUp;
   /**
    * Held flags for negative key codes, indexed by the code's magnitude; positiveKeys does the
    * same for codes of zero or more.
    */
   boolean[] negativeKeys;
   boolean[] positiveKeys;
   /**
    * Index after the last line stored by the most recent readWrappedText call.
    */
   int lineCount;
   Font font;
   int queuedTextCount;
   static final short FRAME_LIMIT = 10;
   int screenWidth;
   int centerX;
   int screenHeight;
   int centerY;
   String[] strings;
   int languageCount;
   /**
    * When true, strings are queued and drawn on the screen Graphics in paint instead of onto the
    * back buffer.
    */
   boolean deferText;
   int[] sinTable;
   /**
    * Level passed to setVolume when setSoundPlaying starts a sound; 0 mutes all playback in
    * playSound.
    */
   int volume;
   long lastFrameTime;
   int gridDivisions;
   int frameDelay;
   int menuFrameDelay;
   /**
    * Pixels still covered by a running wipe; transition scenes 2 and 3 draw while it is positive
    * and shrink it each step.
    */
   int wipeOffset;
   /**
    * One-based count of bytes handed out by readByte since the file was opened.
    */
   int readPosition;
   int fileLength;
   VolumeControl[] volumeControls;
   /**
    * Camera position and projection settings used by projectPoint, which writes its result into
    * projectedX and projectedY.
    */
   int cameraX;
   int projectedX;
   int relativeX;
   int cameraY;
   int projectedY;
   int relativeY;
   int cameraZ;
   int relativeZ;
   int projectionDistance;
   /**
    * Components written by decodeColor.
    */
   int blue;
   int projectionCenterX;
   int projectionCenterY;
   int green;
   int gridOffsetX;
   int gridOffsetY;
   int red;
   int projectionScaleX;
   int projectionScaleY;
   int depthScale;
   int gridStepX;
   int gridStepY;
   /**
    * Master switch for drawing: when false, every draw helper, flushFrame and paint do nothing.
    */
   boolean drawEnabled;
   /**
    * Scratch state shared by the drawing helpers below; each helper sets the fields it uses before
    * reading them.
    */
   int trailDx;
   int scaledWidth;
   int imageWidth;
   int trailDy;
   int visibleHeight;
   int imageHeight;
   int gridStartY;
   Graphics graphics;
   int cellWidth;
   int fullCellWidth;
   int cellHeight;
   int fullCellHeight;
   String textSuffix;
   String languagePrefix;
   int readerColumn;
   int maxTexts;
   /**
    * Off-screen image every helper draws into; paint copies it to the screen.
    */
   Image backBuffer;
   Random random = new Random();
   RecordStore recordStore;
   int trailX;
   int trailY;
   int trailPhase;
   int deltaX;
   int scrollOffset;
   int gridClipX;
   int gridImageX;
   int deltaY;
   int slopeDirection;
   int animFrame;
   int lineY;
   int slope;
   int gridClipY;
   int gridImageY;

   /**
    * Allocates all tables and sets defaults. Key codes come from getKeyCode for the game actions,
    * and the alternative fire key starts as KEY_STAR until init checks it against fire. Graphics
    * and font stay unset until init runs.
    */
   GameCanvas() {
      this.images = new Image[50];
      this.font = null;
      this.repaintPending = true;
      // Key tables cover codes of magnitude below 100; keyPressed and keyReleased ignore any other
      // code.
      this.positiveKeys = new boolean[100];
      this.negativeKeys = new boolean[100];
      this.cosTable = new int[361];
      this.sinTable = new int[361];
      this.strings = new String[110];
      this.keyUp = this.getKeyCode(UP);
      this.keyDown = this.getKeyCode(DOWN);
      this.keyLeft = this.getKeyCode(LEFT);
      this.keyRight = this.getKeyCode(RIGHT);
      this.keyFire = this.getKeyCode(FIRE);
      this.keyAltFire = KEY_STAR;
      this.difficulty = 2;
      this.frameDelay = 50;
      this.menuFrameDelay = 50;
      this.wipeOffset = 0;
      this.maxTexts = 40;
      this.queuedTextCount = 0;
      this.deferText = false;
      this.textStrings = new String[this.maxTexts];
      this.textAnchors = new int[this.maxTexts];
      this.textColors = new int[this.maxTexts];
      this.textXs = new int[this.maxTexts];
      this.textYs = new int[this.maxTexts];
      this.textShadows = new int[this.maxTexts];
      this.textClipXs = new int[this.maxTexts];
      this.textClipYs = new int[this.maxTexts];
      this.textClipWidths = new int[this.maxTexts];
      this.textClipHeights = new int[this.maxTexts];
      this.textFonts = new Font[this.maxTexts];
      this.bufferSize = 1024;
      this.frameXs = new int[256];
      this.frameYs = new int[256];
      this.frameWidths = new int[256];
      this.frameHeights = new int[256];
      this.frameBase = new int[100];
      this.readBuffer = null;
      this.languageCount = 0;
      this.selectedLanguage = 1;
      this.frameCounter = 0;
      this.textSuffix = ".txt";
      this.languagePrefix = "/dat/l";
      this.endOfFile = false;
      this.readerColumn = 0;
      this.readerLine = 0;
      this.readPosition = 0;
      this.fileLength = 0;
      this.bytesRead = 0;
      this.bufferOffset = 0;
      this.scrollOffset = 0;
      this.animFrame = 0;
      this.cameraX = 0;
      this.cameraY = 0;
      this.cameraZ = 0;
      this.projectionScaleX = 1000;
      this.projectionScaleY = 1000;
      this.depthScale = 48;
      this.projectionDistance = 9500;
      this.soundPriority = new int[10];
      this.soundStreams = new InputStream[10];
      this.volumeControls = new VolumeControl[10];
      this.players = new Player[10];
      this.volume = 50;
      this.currentSound = 0;
      this.currentLoops = 1;
   }

   int abs(int value) {
      return value > 0?value:-value;
   }

   /**
    * Appends the string's bytes in the platform default encoding as a new record. Any failure,
    * including a store that was never opened, is swallowed, so the caller gets no signal.
    */
   void saveRecord(String name) {
      byte[] bytes = name.getBytes();

      try {
         this.recordStore.addRecord(bytes, 0, bytes.length);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Reports false without asking any player when currentSound is 0; otherwise it defers to
    * isPlaying.
    */
   boolean isSoundPlaying() {
      return this.currentSound != 0?this.isPlaying(this.currentSound):false;
   }

   int getImageHeight(int imgID) {
      return this.images[imgID].getHeight();
   }

   int getImageWidth(int imgID) {
      return this.images[imgID].getWidth();
   }

   boolean isActionKeyHeld() {
      // The non-short-circuit OR looks up both keys; either one held counts as the action.
      return this.isKeyHeld(this.keyFire) | this.isKeyHeld(this.keyAltFire);
   }

   void clearScreen() {
      if(this.drawEnabled) {
         // Clearing the clip first keeps a clip left over from an earlier draw from limiting the
         // black fill.
         this.resetClip();
         this.graphics.setColor(0);
         this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      }

   }

   void resetClip() {
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   void closeRecordStore() {
      try {
         this.recordStore.closeRecordStore();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Resets every reader field whether or not close throws, so the next openFile starts from zero;
    * a close error, including no open stream, is ignored.
    */
   void closeFile() {
      try {
         this.inputStream.close();
         this.endOfFile = false;
      } catch (Exception e) {
         ;
      }

      this.endOfFile = false;
      this.readBuffer = null;
      this.readerColumn = 0;
      this.readerLine = 0;
      this.readPosition = 0;
      this.bytesRead = 0;
      this.bufferOffset = 0;
      System.gc();
   }

   /**
    * Angles above 360 are reduced with %, negative ones with mod, and 360 itself indexes the last
    * table entry, which equals entry 0. For example, cos(450) reads entry 90, giving 0, and
    * cos(-90) reads entry 270, also 0.
    */
   int cos(int angle) {
      if(angle > 360) {
         angle %= 360;
      } else if(angle < 0) {
         angle = this.mod(angle, 360);
      }

      return this.cosTable[angle];
   }

   /**
    * Static call that removes a whole named store; a failure such as a missing or still-open store
    * is ignored.
    */
   void deleteRecordStore(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Returns 0 when the record is removed and -1 on any failure, including an unopened store.
    */
   int deleteRecord(int index) {
      try {
         this.recordStore.deleteRecord(index);
         return 0;
      } catch (Exception e) {
         return -1;
      }
   }

   // Scene 0 and 1 wipe the screen right away; 2 and 3 advance a running wipe by one step.
   void transition(int scene) {
      int i;
      if(scene == 0) {
         this.graphics.setColor(0);

         // The wipe advances by a sixteenth of the width per frame; a 176-pixel screen gives
         // 11-pixel steps and 17 frames, each one a blocking flush paced by menuFrameDelay.
         for(i = 0; i <= this.screenWidth; i += this.screenWidth >> 4) {
            this.drawShape(2, 0, 0, i, this.screenHeight);
            // Images 8 and 9 alternate with the parity of the wipe position, drawn right-and-top
            // anchored (8 | 16) just ahead of the black edge.
            int edgeImage = 8 + this.mod(i, 2);
            this.drawImageAnchored(edgeImage, i + 10, 0, 8 | 16);
            this.flushFrame();
            this.throttleFrame(this.menuFrameDelay);
         }

      } else if(scene == 1) {
         this.graphics.setColor(0);

         for(i = 0; i <= this.screenHeight; i += this.screenHeight >> 4) {
            this.drawShape(2, 0, 0, this.screenWidth, i);
            this.flushFrame();
            this.throttleFrame(this.menuFrameDelay);
         }

      } else {
         // Scenes 2 and 3 act only while a caller has primed wipeOffset, as showMessage does with
         // the screen width. Each call draws the band still covered and shrinks it.
         if(this.wipeOffset > 0) {
            if(scene == 2) {
               this.graphics.setColor(0);
               // The black band hugs the right edge and narrows each step, so the picture is
               // uncovered from left to right.
               this.drawShape(2, this.screenWidth - this.wipeOffset, 0, this.wipeOffset, this.screenHeight);
               int edgeImage = 8 + this.mod(this.wipeOffset, 2);
               this.drawImageAnchored(edgeImage, this.screenWidth - this.wipeOffset + 10, 0, 8 | 16);
               // With a width of 176 the offset runs 176, 165, and so on, reaching 0 after 16
               // calls, after which the wipe stops.
               this.wipeOffset -= this.screenWidth >> 4;
            } else if(scene == 3) {
               this.graphics.setColor(0);
               this.drawShape(2, 0, this.screenHeight - this.wipeOffset, this.screenWidth, this.wipeOffset);
               this.wipeOffset -= this.screenHeight >> 4;
            }
         }

      }
   }

   // Reads the whole resource once and returns its length in bytes.
   int measureFile(String filename) {
      // len starts at -2 so the loop runs at least once; it ends on end of stream (-1) or a read
      // that returns 0 bytes.
      int len = -2;
      int tot = 0;
      this.readBuffer = null;
      this.inputStream = null;
      System.gc();
      this.readBuffer = new byte[this.bufferSize];
      // Resource paths are always lowercased here. This matches loadImage, loadSound and
      // loadSprites.
      this.inputStream = this.getClass().getResourceAsStream(filename.toLowerCase());
      // A missing resource returns 0, the same as an empty file; openFile treats both as failure.
      if(this.inputStream == null) {
         return 0;
      } else {
         try {
            while(len != -1 & len != 0) {
               len = this.inputStream.read(this.readBuffer);
               if(len != -1) {
                  tot += len;
               }
            }

            // The stream is closed after measuring, so openFile must open the resource again
            // before reading it.
            this.inputStream.close();
            return tot;
         } catch (IOException e) {
            this.inputStream = null;
            return 0;
         }
      }
   }

   /**
    * Without deferText the string is drawn at once and shadow is ignored. With deferText it is
    * queued for flushText, and only strings with y from -14 to screenHeight - 1 are kept.
    */
   void queueDrawString(int shadow, int x, int y, String text, int anchor) {
      if(!this.drawEnabled) {
         ;
      } else {
         if(!this.deferText) {
            this.graphics.drawString(text, x, y, anchor);
         } else if(y < this.screenHeight & y > -15) {
            this.textShadows[this.queuedTextCount] = shadow;
            this.textXs[this.queuedTextCount] = x;
            this.textYs[this.queuedTextCount] = y;
            this.textStrings[this.queuedTextCount] = text;
            this.textAnchors[this.queuedTextCount] = anchor;
            this.textColors[this.queuedTextCount] = this.graphics.getColor();
            this.textClipXs[this.queuedTextCount] = this.graphics.getClipX();
            this.textClipYs[this.queuedTextCount] = this.graphics.getClipY();
            this.textClipWidths[this.queuedTextCount] = this.graphics.getClipWidth();
            this.textClipHeights[this.queuedTextCount] = this.graphics.getClipHeight();
            this.textFonts[this.queuedTextCount] = this.font;
            ++this.queuedTextCount;
            // Once the queue is full, each further string overwrites the last slot, so at most
            // maxTexts strings are replayed.
            if(this.queuedTextCount >= this.maxTexts) {
               this.queuedTextCount = this.maxTexts - 1;
            }
         }

      }
   }

   // Linear interpolation of both trig tables between two known angles.
   void interpolateTables(int from, int to) {
      int cosFrom = this.cosTable[from];
      int cosTo = this.cosTable[to];
      int sinFrom = this.sinTable[from];
      int sinTo = this.sinTable[to];
      int span = to - from;

      for(int angle = from + 1; angle < to; ++angle) {
         this.cosTable[angle] = cosFrom + (cosTo - cosFrom) * (angle - from) / span;
         this.sinTable[angle] = sinFrom + (sinTo - sinFrom) * (angle - from) / span;
      }

   }

   /**
    * Fields are numbered from 1 and separated by delimiter; the last field runs to the end of the
    * string and keeps its final character. A fieldNum of -1 returns the whole source, and a field
    * past the end, or any field of an empty string, returns "". For example, field 2 of "Name#3"
    * is "3".
    */
   String getField(String source, int fieldNum, char delimiter) {
      int fieldCnt = 0;
      int start = 0;
      if(fieldNum == -1) {
         return source;
      } else {
         for(int i = 0; i < source.length(); ++i) {
            if(source.charAt(i) == delimiter | i == source.length() - 1) {
               ++fieldCnt;
               if(fieldNum == fieldCnt) {
                  if(i == source.length() - 1) {
                     return source.substring(start, i + 1);
                  }

                  return source.substring(start, i);
               }

               start = i + 1;
            }
         }

         return "";
      }
   }

   /**
    * Splits a 0xRRGGBB value into red, green and blue. For example, 0x123456 gives
    * 0x12, 0x34 and 0x56. This only holds for non-negative colours of 24 bits or fewer.
    */
   void decodeColor(int inColor) {
      this.red = inColor >> 8 >> 8;
      int rest = inColor - (this.red << 8 << 8);
      this.green = rest >> 8;
      this.blue = rest - (this.green << 8);
   }

   /**
    * Replays the queue onto the screen Graphics after paint has copied the back buffer. A shadow
    * value of 1 adds a black copy one pixel down and right before the coloured copy, and the clip
    * is reset to the full screen at the end.
    */
   void flushText(Graphics g) {
      for(int i = 0; i < this.queuedTextCount; ++i) {
         g.setFont(this.textFonts[i]);
         g.setClip(this.textClipXs[i], this.textClipYs[i], this.textClipWidths[i], this.textClipHeights[i]);
         if(this.textShadows[i] == 1) {
            g.setColor(0);
            g.drawString(this.textStrings[i], this.textXs[i] + 1, this.textYs[i] + 1, this.textAnchors[i]);
         }

         g.setColor(this.textColors[i]);
         g.drawString(this.textStrings[i], this.textXs[i], this.textYs[i], this.textAnchors[i]);
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   void init(int w, int h) {
      this.screenWidth = w;
      this.screenHeight = h;
      // Deferred text is switched on only for an exact 176 by 208 screen; every other size draws
      // text straight into the back buffer.
      if(this.screenWidth == 176 && this.screenHeight == 208) {
         this.deferText = true;
      }

      this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
      this.graphics = this.backBuffer.getGraphics();
      this.setFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // Seeding from the clock makes randomScale differ between runs.
      this.random.setSeed(System.currentTimeMillis());
      this.centerX = this.screenWidth >> 1;
      this.centerY = this.screenHeight >> 1;
      this.repaintPending = true;
      // Tables must be built before any cos, sin or showSplash call reads them.
      this.buildTrigTables();
      this.projectionCenterX = -1 + this.centerX;
      this.projectionCenterY = -5 + this.centerY;
      // If the device reports the same code for FIRE and KEY_STAR, the alternative fire key moves to
      // KEY_NUM5, so the two stay distinct.
      if(this.keyAltFire == this.keyFire) {
         this.keyAltFire = KEY_NUM5;
      }

   }

   // Fixed-point tables scaled by 128, filled from key angles.
   void buildTrigTables() {
      // Key angles are spaced 22 or 23 degrees apart, and the interpolation passes below fill
      // every angle between them. Each pass reads only its two ends, so the passes can run in any
      // order.
      this.cosTable[0] = 128;
      this.cosTable[22] = 117;
      this.cosTable[45] = 89;
      this.cosTable[68] = 47;
      this.cosTable[90] = 0;
      this.cosTable[112] = -47;
      this.cosTable[135] = -89;
      this.cosTable[158] = -117;
      this.cosTable[180] = -128;
      this.cosTable[202] = -117;
      this.cosTable[225] = -89;
      this.cosTable[248] = -47;
      this.cosTable[270] = 0;
      this.cosTable[292] = 47;
      this.cosTable[315] = 89;
      this.cosTable[338] = 117;
      this.cosTable[360] = 128;
      this.sinTable[0] = 0;
      this.sinTable[22] = 47;
      this.sinTable[45] = 89;
      this.sinTable[68] = 117;
      this.sinTable[90] = 128;
      this.sinTable[112] = 117;
      this.sinTable[135] = 89;
      this.sinTable[158] = 47;
      this.sinTable[180] = 0;
      this.sinTable[202] = -47;
      this.sinTable[225] = -89;
      this.sinTable[248] = -117;
      this.sinTable[270] = -128;
      this.sinTable[292] = -117;
      this.sinTable[315] = -89;
      this.sinTable[338] = -47;
      this.sinTable[360] = 0;
      this.interpolateTables(0, 22);
      this.interpolateTables(22, 45);
      this.interpolateTables(45, 68);
      this.interpolateTables(68, 90);
      this.interpolateTables(90, 112);
      this.interpolateTables(112, 135);
      this.interpolateTables(135, 158);
      this.interpolateTables(158, 180);
      this.interpolateTables(180, 202);
      this.interpolateTables(202, 225);
      this.interpolateTables(225, 248);
      this.interpolateTables(248, 270);
      this.interpolateTables(270, 292);
      this.interpolateTables(292, 315);
      this.interpolateTables(315, 338);
      this.interpolateTables(338, 360);
   }

   // Reads a text file into lines, wrapping lines to the given width; returns a '#' field of line findIndex.
   String readWrappedText(String filePath, int findIndex, int entryNum, String[] lines, int firstLine, int width) {
      // Lines are stored from firstLine onward. A line wider than width is split by wrapLine into
      // several entries, and each entry counts toward findIndex. A findIndex of -1 never matches,
      // so the whole file is stored and lineCount ends at the first free index. With findIndex 0
      // and firstLine 0, the call returns a field of the first line only.
      int line = firstLine;
      this.openFile(filePath);

      while(!this.endOfFile) {
         String inline = this.readLine();
         // The read that hits end of stream is dropped, so each line, the last one included, must
         // end with a line break to be stored.
         if(!this.endOfFile) {
            while(this.stringWidth(inline) > width) {
               lines[line] = this.wrapLine(inline, width);
               // wrapLine's result includes the space or period it broke at, so the remainder
               // starts just after it.
               inline = inline.substring(lines[line].length(), inline.length());
               ++line;
            }

            lines[line] = inline;
            if(findIndex == line) {
               this.closeFile();
               this.lineCount = line;
               return this.getField(lines[line], entryNum, '#');
            }

            ++line;
         }
      }

      this.closeFile();
      this.lineCount = line;
      return "";
   }

   /**
    * Starts pacing from now with no carried balance and turns drawing on, so the first
    * throttleFrame measures only the first frame.
    */
   void resetTimer() {
      this.lastFrameTime = System.currentTimeMillis();
      this.timeBalance = 0L;
      this.drawEnabled = true;
   }

   /**
    * The image opens from its centre line. progress tracks elapsed milliseconds, capped at 1000,
    * and openRows = height * progress / 1024. For example, a height of 64 at 512 ms opens 32 rows
    * above centre. The loop then mirrors every second row below, shifted by a cosine wave that
    * moves over time.
    */
   void showSplash(String prefix, int duration) {
      Image image = null;

      try {
         // Unlike loadImage, the name is used as given without lowercasing.
         image = Image.createImage(prefix + ".png");
      } catch (Exception e) {
         ;
      }

      long startTime = System.currentTimeMillis();
      int sx = this.centerX - image.getWidth() / 2;
      int sy = this.centerY;
      this.graphics.setColor(0, 0, 0);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

      do {
         int elapsed = (int)(System.currentTimeMillis() - startTime);
         // The paired shifts leave elapsed unchanged for any run shorter than 2 to the power 21
         // milliseconds.
         int progress = elapsed << 10 >> 10;
         if(progress > 1000) {
            progress = 1000;
         }

         int openRows = image.getHeight() * progress >> 10;
         // The black band wipes both the image area and the reflection area of the previous frame,
         // 2 * openRows + 2 rows tall.
         this.graphics.fillRect(0, sy - openRows, this.screenWidth, (openRows << 1) + 2);
         this.graphics.setClip(0, sy - openRows, this.screenWidth, openRows);
         this.graphics.drawImage(image, sx, sy - openRows, 20);

         // Wavy mirrored reflection below the image.
         for(int i = 0; i < openRows; i += 2) {
            this.graphics.setClip(0, sy + i, this.screenWidth, 1);
            // Each reflected row is clipped to row sy + i while the image is drawn so that source
            // row openRows - i - 1 lands there, which mirrors it. The divisor falls from 20 toward
            // 5 down the reflection, so the sideways wave grows from about 6 to about 25 pixels.
            this.graphics.drawImage(image, sx + this.cos(((elapsed >> 2) + (i << 7)) % 360) / (20 - (i << 4) / openRows), sy - openRows + (i << 1) + 1, 20);
         }

         this.resetClip();
         this.flushFrame();
      } while(System.currentTimeMillis() - startTime < duration);

      image = null;
      System.gc();
   }

   /**
    * The sign of the code picks the table and its magnitude indexes it, so a code of magnitude 100
    * or more throws.
    */
   boolean isKeyHeld(int keyCode) {
      return keyCode >= 0?this.positiveKeys[keyCode]:this.negativeKeys[-keyCode];
   }

   /**
    * Stops the slot, releases and closes its player, then closes its stream so the slot counts as
    * unloaded; an IOException while closing is ignored.
    */
   void unloadSound(int index) {
      if(this.soundStreams[index] != null) {
         try {
            this.stopSound(index);
            this.players[index].deallocate();
            this.players[index].close();
            this.players[index] = null;
            this.soundStreams[index].close();
            this.soundStreams[index] = null;
         } catch (IOException e) {
            ;
         }

      }
   }

   /**
    * Collects bytes until CR, LF, end of stream or a read error, with room for at most 512 bytes
    * per line. Because readByte returns signed bytes, a 0x00 or 0xFF byte in the file reads the
    * same as end of stream and stops reading. The bytes are turned into a String with the platform
    * default encoding.
    */
   String readLine() {
      byte[] acc = new byte[512];
      int length = 0;
      char c = 0;
      int inb = -2;

      while(c != '\n' && c != '\r' && inb != -1 && inb != 0) {
         inb = this.readByte();
         if(inb == -1 | inb == 0) {
            this.endOfFile = true;
         }

         c = (char)inb;
         if(c != '\n' && c != '\r' && inb != -1 && inb != 0) {
            acc[length] = (byte)inb;
            ++length;
         }
      }

      // Skips the second byte of the line break.
      this.readByte();
      return new String(acc, 0, length);
   }

   /**
    * Lowercases the name and adds ".png". On failure it prints a message and leaves the slot's
    * previous image in place.
    */
   void loadImage(int target, String fileName) {
      try {
         this.images[target] = Image.createImage(fileName.toLowerCase() + ".png");
      } catch (IOException e) {
         System.out.println("Errore LoadBob (" + target + ")");
      }

   }

   /**
    * Any sound already in the slot is unloaded first. The extension argument is passed to
    * Manager.createPlayer as the content type. The player is realized, its volume control fetched
    * and it is prefetched; it is then started and stopped once to prime it. That start and stop go
    * through playSound, so they follow its mute and priority rules and can stop the sound playing
    * at the time.
    */
   void loadSound(int target, String fileName, String extension) {
      if(this.soundStreams[target] != null) {
         this.unloadSound(target);
      }

      try {
         this.soundStreams[target] = this.getClass().getResourceAsStream(fileName.toLowerCase());
         this.players[target] = Manager.createPlayer(this.soundStreams[target], extension);
         this.players[target].realize();
         this.volumeControls[target] = (VolumeControl)this.players[target].getControl("VolumeControl");
         this.players[target].prefetch();
         this.playSound(target, 1, 1);
         this.stopSound(target);
      } catch (Exception e) {
         System.out.println("NoSound " + fileName + " " + e.toString() + " >> " + this.players[target]);
      }

   }

   // Loads an image and its .stb table of frames (four big-endian 16-bit values each: x, y, width, height).
   void loadSprites(int frameIndex, String fileName, int storeStart) {
      this.loadImage(frameIndex, fileName);
      this.inputStream = null;
      // The entry count is size / 8, so trailing bytes that do not fill a whole entry are ignored.
      int size = this.measureFile(fileName.toLowerCase() + ".stb");
      if(size != 0) {
         this.readBuffer = null;
         System.gc();
         this.readBuffer = new byte[size];
         int count = size / 8;
         this.inputStream = this.getClass().getResourceAsStream(fileName.toLowerCase() + ".stb");

         try {
            new DataInputStream(this.inputStream).readFully(this.readBuffer);
            this.inputStream.close();

            for(int n = 0; n < count; ++n) {
               // Bytes are signed, so adding 256 makes them 0 to 255; for example, bytes 0x01 and
               // 0x2C give 256 + 44 = 300.
               int high = this.readBuffer[(n << 3) + 0];
               if(high < 0) {
                  high += 256;
               }

               int low = this.readBuffer[(n << 3) + 1];
               if(low < 0) {
                  low += 256;
               }

               int x = (high << 8) + low;
               high = this.readBuffer[(n << 3) + 2];
               if(high < 0) {
                  high += 256;
               }

               low = this.readBuffer[(n << 3) + 3];
               if(low < 0) {
                  low += 256;
               }

               int y = (high << 8) + low;
               high = this.readBuffer[(n << 3) + 4];
               if(high < 0) {
                  high += 256;
               }

               low = this.readBuffer[(n << 3) + 5];
               if(low < 0) {
                  low += 256;
               }

               int width = (high << 8) + low;
               high = this.readBuffer[(n << 3) + 6];
               if(high < 0) {
                  high += 256;
               }

               low = this.readBuffer[(n << 3) + 7];
               if(low < 0) {
                  low += 256;
               }

               int height = (high << 8) + low;
               // Frames are stored from storeStart, so storeStart plus the entry count must stay
               // within the 256-entry tables.
               this.frameXs[n + storeStart] = x;
               this.frameYs[n + storeStart] = y;
               this.frameWidths[n + storeStart] = width;
               this.frameHeights[n + storeStart] = height;
            }

            // frameIndex serves both as the image slot and as the frameBase index; a read error
            // leaves frameBase unchanged.
            this.frameBase[frameIndex] = storeStart;
         } catch (IOException e) {
            this.inputStream = null;
         }

      }
   }

   /**
    * For a positive denominator the result lies from 0 to denominator - 1, even for a negative
    * numerator: mod(-30, 360) is -30 - 0 + 360 = 330. A denominator of 0 returns 0.
    */
   int mod(int numerator, int denominator) {
      if(denominator == 0) {
         return 0;
      } else {
         int rest = numerator - numerator / denominator * denominator;
         if(rest < 0) {
            rest += denominator;
         }

         return rest;
      }
   }

   /**
    * Overwrites the record with the given ID and reports success; the string's bytes use the
    * platform default encoding.
    */
   boolean setRecord(String record, int index) {
      byte[] bytes = record.getBytes();

      try {
         this.recordStore.setRecord(index, bytes, 0, bytes.length);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Opens the named store, creating it if missing; on failure recordStore keeps its previous
    * value.
    */
   void openRecordStore(String name) {
      try {
         this.recordStore = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Resets the reader, measures the resource in a full first pass, then opens a fresh stream for
    * reading. An empty or missing resource returns false, and the name is lowercased for both
    * passes.
    */
   boolean openFile(String fileName) {
      this.endOfFile = false;
      this.readerColumn = 0;
      this.readerLine = 0;
      this.bytesRead = 0;
      this.readPosition = 0;
      this.bufferOffset = 0;
      this.inputStream = null;
      this.fileLength = this.measureFile(fileName.toLowerCase());
      if(this.fileLength == 0) {
         return false;
      } else {
         this.inputStream = this.getClass().getResourceAsStream(fileName.toLowerCase());
         if(this.inputStream == null) {
            return false;
         } else {
            this.readBuffer = new byte[this.bufferSize];
            if(this.inputStream == null) {
               return false;
            } else {
               return true;
            }
         }
      }
   }

   /**
    * Does nothing for an unloaded slot. It starts the slot at the shared volume with one loop only
    * if isPlaying says it is not already the current playing sound, and stops it only if it is.
    */
   void setSoundPlaying(int slot, boolean playing) {
      if(this.players[slot] != null) {
         if(playing) {
            if(!this.isPlaying(slot)) {
               this.playSound(slot, this.volume, 1);
            }
         } else if(this.isPlaying(slot)) {
            this.stopSound(slot);
         }

      }
   }

   // A sound only interrupts the current one if its priority is not lower.
   boolean playSound(int slot, int level, int loops) {
      if(this.players[slot] == null) {
         return false;
      }

      // A volume of 0 stops both the current sound and the requested slot, clears the current slot
      // and reports false.
      if(this.volume == 0) {
         if(this.currentSound != 0 && this.players[this.currentSound] != null && this.isPlaying(this.currentSound)) {
            this.stopSound(this.currentSound);
         }

         this.stopSound(slot);
         this.currentSound = 0;
         this.currentLoops = 1;
         return false;
      }

      // Only a different slot that is actually playing is checked; a strictly higher current
      // priority keeps it and rejects the request, while equal priority lets the new sound
      // interrupt.
      if(this.currentSound > 0 && this.currentSound != slot && this.players[this.currentSound] != null && this.isPlaying(this.currentSound)) {
         if(this.soundPriority[this.currentSound] > this.soundPriority[slot]) {
            return false;
         }

         this.stopSound(this.currentSound);
         this.currentSound = 0;
      }

      try {
         if(slot == this.currentSound && this.players[slot] != null) {
            // The player must be stopped before setLoopCount, which MIDP rejects on a started
            // player.
            this.stopSound(slot);
         }

         this.setVolume(slot, level);
         this.players[slot].setLoopCount(loops);
         this.players[slot].start();
         this.currentLoops = loops;
         this.currentSound = slot;
         return true;
      } catch (Exception e) {
         this.currentSound = 0;
         return false;
      }
   }

   /**
    * A started player counts only if it is the current slot, so a started non-current slot reports
    * false. The slot must be loaded, since its player is queried directly.
    */
   boolean isPlaying(int slot) {
      int state = this.players[slot].getState();
      return state == Player.STARTED & slot == this.currentSound;
   }

   /**
    * Errors while drawing, such as an empty image slot, are swallowed.
    */
   void drawImageAnchored(int imgID, int xPos, int yPos, int flag) {
      if(!this.drawEnabled) {
         ;
      } else {
         try {
            this.graphics.drawImage(this.images[imgID], xPos, yPos, flag);
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * alignX and alignY of 0, 1 and 2 move the frame by minus one, zero or plus one half-size from
    * (x, y). For a frame 20 wide the half is (20 + 1) >> 1 = 10, so alignX 0 puts the left edge at
    * x - 10 and centres the frame. The clip is narrowed to the frame and the sheet is drawn
    * top-left anchored so the frame's source corner lands at (left, top). Frames starting past the
    * right or bottom edge are skipped.
    */
   void drawSpriteFrame(int image, int frameIndex, int x, int y, int alignX, int alignY) {
      if(this.drawEnabled) {
         try {
            int left = x + (alignX - 1) * (this.frameWidths[frameIndex] + 1 >> 1);
            int top = y + (alignY - 1) * (this.frameHeights[frameIndex] + 1 >> 1);
            if(top > this.screenHeight) {
               return;
            }

            if(left > this.screenWidth) {
               return;
            }

            this.graphics.clipRect(left, top, this.frameWidths[frameIndex], this.frameHeights[frameIndex]);
            this.graphics.drawImage(this.images[image], left - this.frameXs[frameIndex], top - this.frameYs[frameIndex], 4 | 16);
         } catch (Exception e) {
            ;
         }

         this.resetClip();
      }

   }

   // Draws the image in horizontal strips, each shifted by one pixel, to slant it.
   void drawSkewed(int imageTile, int x, int y, int count) {
      if(this.drawEnabled) {
         int xc = x - (count >> 1);
         this.tileHalfWidth = this.getImageWidth(imageTile) >> 1;
         this.tileHalfHeight = this.getImageHeight(imageTile) >> 1;
         this.stripHeight = this.getImageHeight(imageTile) / this.abs(count) + 1;

         for(int i = 0; i < this.abs(count); ++i) {
            this.graphics.setClip(xc - this.tileHalfWidth + i * this.sign(count), y - this.tileHalfHeight + i * this.stripHeight, this.getImageWidth(imageTile), this.stripHeight);
            this.graphics.drawImage(this.images[imageTile], xc + i * this.sign(count), y, 1 | 2);
         }

         this.resetClip();
      }

   }

   /**
    * Types 1 to 5 build different 15 by 10 flags from filled rectangles and lines; any other type
    * draws only the shadow. A nonzero shadow adds a grey copy offset by that many pixels, and the
    * caller's colour is restored at the end.
    */
   void drawFlag(int type, int x, int y, int shadow) {
      if(!this.drawEnabled) {
         ;
      } else {
         int color = this.graphics.getColor();
         if(shadow != 0) {
            this.graphics.setColor(100, 100, 100);
            this.drawShape(2, x + shadow, y + shadow, 15, 10);
         }

         if(type == 1) {
            this.graphics.setColor(0, 0, 190);
            this.drawShape(2, x, y, 15, 10);
            this.graphics.setColor(230, 230, 230);
            this.drawShape(0, x + 1, y, x + 15, y + 9);
            this.drawShape(0, x + 14, y, x, y + 9);
            this.graphics.setColor(190, 0, 0);
            this.drawShape(2, x + 7, y, 2, 10);
            this.drawShape(2, x, y + 4, 15, 2);
         } else if(type == 2) {
            this.graphics.setColor(0, 190, 0);
            this.drawShape(2, x, y, 5, 10);
            this.graphics.setColor(230, 230, 230);
            this.drawShape(2, x + 5, y, 5, 10);
            this.graphics.setColor(255, 0, 0);
            this.drawShape(2, x + 10, y, 5, 10);
         } else if(type == 3) {
            this.graphics.setColor(0, 0, 230);
            this.drawShape(2, x, y, 5, 10);
            this.graphics.setColor(230, 230, 230);
            this.drawShape(2, x + 5, y, 5, 10);
            this.graphics.setColor(190, 0, 0);
            this.drawShape(2, x + 10, y, 5, 10);
         } else if(type == 4) {
            this.graphics.setColor(0, 0, 0);
            this.drawShape(2, x, y, 15, 3);
            this.graphics.setColor(190, 0, 0);
            this.drawShape(2, x, y + 3, 15, 4);
            this.graphics.setColor(190, 190, 0);
            this.drawShape(2, x, y + 7, 15, 3);
         } else if(type == 5) {
            this.graphics.setColor(190, 0, 0);
            this.drawShape(2, x, y, 15, 3);
            this.graphics.setColor(230, 230, 0);
            this.drawShape(2, x, y + 3, 15, 4);
            this.graphics.setColor(190, 0, 0);
            this.drawShape(2, x, y + 7, 15, 3);
         }

         this.graphics.setColor(color);
      }
   }

   // Kind 0: line, 1: rectangle, 2: filled rectangle, 5: line given by start and offset.
   void drawShape(int kind, int x, int y, int w, int h) {
      if(!this.drawEnabled) {
         ;
      } else {
         if(kind == 0) {
            // For kind 0, w and h are the end point of the line rather than a size.
            this.graphics.drawLine(x, y, w, h);
         }

         if(kind == 1) {
            this.graphics.drawRect(x, y, w, h);
         }

         if(kind == 2) {
            this.graphics.fillRect(x, y, w, h);
         }

         if(kind == 5) {
            this.graphics.drawLine(x, y, x + w, y + h);
         }

      }
   }

   /**
    * Kind 3 draws a rounded outline and kind 4 a filled rounded rectangle; any other kind draws
    * nothing.
    */
   void drawRoundShape(int kind, int x, int y, int w, int h, int arcW, int arcH) {
      if(!this.drawEnabled) {
         ;
      } else {
         if(kind == 3) {
            this.graphics.drawRoundRect(x, y, w, h, arcW, arcH);
         }

         if(kind == 4) {
            this.graphics.fillRoundRect(x, y, w, h, arcW, arcH);
         }

      }
   }

   void drawLineAt(int x1, int y1, int x2, int y2) {
      if(!this.drawEnabled) {
         ;
      } else {
         this.graphics.drawLine(x1, y1, x2, y2);
      }
   }

   // Draws the image squeezed to the given height, as a grid of clipped cells.
   void drawScaledImage(int image, int x, int y, int height) {
      if(!this.drawEnabled) {
         ;
      } else {
         int bottom = height + y;
         // Nothing is drawn when the image would start below the screen or end above it.
         if(y > this.screenHeight | bottom < 0) {
            ;
         } else {
            // visibleHeight is height + 1, and scaledWidth keeps the image's aspect ratio at that
            // height.
            this.visibleHeight = bottom - y + 1;
            this.scaledWidth = this.getImageWidth(image) * this.visibleHeight / this.getImageHeight(image);
            this.imageWidth = this.getImageWidth(image);
            // If the squeeze would remove fewer than 6 columns, the image is drawn unscaled,
            // centred at (x, y).
            if(this.imageWidth - this.scaledWidth < 6) {
               this.drawImageAnchored(image, x, y, 1 | 2);
            } else {
               this.imageHeight = this.getImageHeight(image);
               if(this.scaledWidth - this.imageWidth > 0) {
                  this.scaledWidth = this.imageWidth;
               }

               if(this.visibleHeight - this.imageHeight > 0) {
                  this.visibleHeight = this.imageHeight;
               }

               // Heavier squeezes, below half height, use a 4 by 4 grid instead of 5 by 5.
               if(this.visibleHeight < this.imageHeight >> 1) {
                  this.gridDivisions = 4;
               } else {
                  this.gridDivisions = 5;
               }

               this.fullCellWidth = this.imageWidth / this.gridDivisions;
               this.fullCellHeight = this.imageHeight / this.gridDivisions;
               this.cellWidth = this.scaledWidth / this.gridDivisions;
               this.cellHeight = this.visibleHeight / this.gridDivisions;
               // Each destination cell shows the middle of a full source cell. For a 50 by 50
               // image at height 24 there are 5 divisions, full cells of 10 and cells of 5, so
               // column i shows source columns 2 + 10i to 6 + 10i; rows work the same way.
               this.gridOffsetX = this.fullCellWidth - this.cellWidth >> 1;
               this.gridOffsetY = this.fullCellHeight - this.cellHeight >> 1;
               this.gridClipX = x - (this.scaledWidth >> 1);
               this.gridClipY = y;
               this.gridImageX = this.gridClipX - this.gridOffsetX;
               this.gridStartY = this.gridClipY - this.gridOffsetY;
               this.gridStepX = this.fullCellWidth - this.cellWidth;
               this.gridStepY = this.fullCellHeight - this.cellHeight;

               for(int i = 0; i < this.gridDivisions; ++i) {
                  this.gridClipY = y;
                  this.gridImageY = this.gridStartY;

                  for(int j = 0; j < this.gridDivisions; ++j) {
                     // The clip starts half the image height above y because the image is drawn
                     // vertically centred (4 | 2 is LEFT and VCENTER).
                     this.graphics.setClip(this.gridClipX, this.gridClipY - (this.getImageHeight(image) >> 1), this.cellWidth, this.cellHeight);
                     this.graphics.drawImage(this.images[image], this.gridImageX, this.gridImageY, 4 | 2);
                     this.gridImageY -= this.gridStepY;
                     this.gridClipY += this.cellHeight;
                  }

                  this.gridImageX -= this.gridStepX;
                  this.gridClipX += this.cellWidth;
               }

               this.resetClip();
            }
         }
      }
   }

   // Fills the area under a sloped line from (x1, y1) to (x2, y2) with an animated tile, or black if image < 0.
   void drawSlope(int image, int x1, int x2, int y1, int y2, int unusedParam, int step) {
      if(!this.drawEnabled) {
         ;
      } else {
         // x1 and x2 must differ, or slope is 0 and the division in the loop throws. The slope is
         // 128 * deltaX / deltaY in fixed point, or 128 * deltaX when the line is flat.
         this.deltaX = this.abs(x2 - x1);
         this.deltaY = this.abs(y2 - y1);
         // animFrame flips between 0 and 1 on each call, so the fill alternates between slots
         // image and image + 1, and both must be loaded.
         ++this.animFrame;
         if(this.animFrame > 1) {
            this.animFrame = 0;
         }

         if(image >= 0) {
            // A random offset of up to one tile width shifts where the tiles start on each call.
            this.scrollOffset = this.randomScale(this.getImageWidth(image));
         }

         if(y1 < y2) {
            this.slopeDirection = 1;
         } else {
            this.slopeDirection = -1;
         }

         if(this.deltaY != 0) {
            this.slope = (this.deltaX << 7) / this.deltaY;
         } else {
            this.slope = this.deltaX << 7;
         }

         for(int i = 0; i <= this.deltaX + this.scrollOffset; i += step) {
            // For deltaX 100 and deltaY 50 the slope is 256, so at i = 64 with no offset the edge
            // sits 8192 / 256 = 32 rows from y1, in the direction of slopeDirection.
            this.lineY = y1 + (i - this.scrollOffset << 7) / this.slope * this.slopeDirection;
            this.graphics.setClip(x1 + (i - this.scrollOffset), this.lineY, step, this.screenHeight + 64);
            if(image >= 0) {
               // The tile's x snaps to a multiple of its width, less the random offset, so
               // neighbouring columns line up.
               this.graphics.drawImage(this.images[image + this.animFrame], i / this.getImageWidth(image) * this.getImageWidth(image) - this.scrollOffset, this.lineY, 4 | 16);
            } else {
               this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }
         }

         this.resetClip();

         // step lines in the current colour mark the edge, running from the left to the right
         // screen edge between y1 - 3 and y2 - 3.
         for(int j = 0; j < step; ++j) {
            this.graphics.drawLine(0, y1 - 3 + j, this.screenWidth, y2 - 3 + j);
         }

      }
   }

   /**
    * Inverse of decodeColor. For example, packRgb(0x12, 0x34, 0x56) is 0x123456. Each component must be
    * 0 to 255, or it spills into its neighbour.
    */
   int packRgb(int red, int green, int blue) {
      return blue + (green << 8) + (red << 8 << 8);
   }

   // Random value from 0 to max.
   int randomScale(int max) {
      // The magnitude is taken as a long so Integer.MIN_VALUE stays positive, and the product max
      // * value is computed in long, which cannot overflow for an int max.
      long value = this.random.nextInt();
      if(value < 0L) {
         value = -value;
      }

      return (int)(max * value / Integer.MAX_VALUE);
   }

   /**
    * Returns the next byte of the open file, refilling readBuffer one block at a time.
    * readPosition counts bytes from 1, and each refill sets bufferOffset to the bytes read before
    * it plus bufferSize. For example, the first byte has readPosition 1 and bufferOffset 1024, so
    * it sits at index 1 - 1024 + 1024 - 1 = 0. Returns -1 at end of stream and 0 if the read
    * throws. Other values are sign-extended bytes, so bytes above 127 come back negative.
    */
   int readByte() {
      ++this.readPosition;
      // A refill runs whenever readPosition passes the bytes read so far; a short read still maps
      // correctly because bytesRead grows by rb.
      if(this.readPosition > this.bytesRead) {
         int rb;

         try {
            rb = this.inputStream.read(this.readBuffer);
            if(rb == -1 | rb == 0) {
               return -1;
            }
         } catch (Exception e) {
            return 0;
         }

         this.bufferOffset = this.bytesRead + this.bufferSize;
         this.bytesRead += rb;
      }

      return this.readBuffer[this.readPosition - this.bufferOffset + this.bufferSize - 1];
   }

   /**
    * Busy-waits on the calling thread, scanning codes from -99 to 99 until a key is held. It
    * returns the highest held code found in that pass, never 0, and leaves the key flagged.
    */
   int waitForKey() {
      int key = 0;

      while(key == 0) {
         for(int i = -this.negativeKeys.length + 1; i < this.positiveKeys.length; ++i) {
            if(this.isKeyHeld(i)) {
               key = i;
            }
         }
      }

      return key;
   }

   /**
    * Each stored byte becomes one char, and bytes above 127 sign-extend. Only single-byte text
    * survives a round trip with saveRecord or setRecord. Any failure returns the string "null".
    */
   String readRecord(int recnum) {
      String s = "";
      byte[] bytes;

      try {
         bytes = this.recordStore.getRecord(recnum);

         for(int i = 0; i < bytes.length; ++i) {
            s = s + (char)bytes[i];
         }

         return s;
      } catch (Exception e) {
         return "null";
      }
   }

   /**
    * Consumes a press so a held key counts only once; the code's magnitude must be below 100.
    */
   void clearKey(int code) {
      if(code >= 0) {
         this.positiveKeys[code] = false;
      } else {
         this.negativeKeys[-code] = false;
      }

   }

   void clearActionKeys() {
      this.clearKey(this.keyFire);
      this.clearKey(this.keyAltFire);
   }

   // Shows a rotating menu of the language files and returns the chosen language.
   int selectLanguage(int current, boolean show) {
      // When show is false, the current language is loaded without any menu and the method returns
      // selectedLanguage, not the argument.
      if(!show) {
         this.readWrappedText(this.languagePrefix + current + this.textSuffix, -1, -1, this.strings, 0, 1024);
         return this.selectedLanguage;
      } else {
         int done = 0;
         boolean found = true;
         // Counts consecutive language files from 1 upward and stops at the first one that is
         // missing or empty.
         this.languageCount = 1;

         while(found) {
            found = this.openFile(this.languagePrefix + this.languageCount + this.textSuffix);
            if(found) {
               this.closeFile();
               ++this.languageCount;
            }
         }

         --this.languageCount;
         // With no language file, 0 is returned and no text is loaded.
         if(this.languageCount < 1) {
            return this.languageCount;
         } else {
            int[] flags = new int[this.languageCount + 1];
            String[] names = new String[this.languageCount + 1];
            this.resetTimer();
            this.drawEnabled = true;
            this.selectedLanguage = current;
            // A current value beyond the number of files falls back to the first language.
            if(this.selectedLanguage > this.languageCount) {
               this.selectedLanguage = 1;
            }

            for(int language = 1; language <= this.languageCount; ++language) {
               // The first line of each language file holds the name as field 1 and the flag type
               // as field 2, which must parse as an int or parseInt throws. Each file is read
               // twice.
               names[language] = this.readWrappedText(this.languagePrefix + language + this.textSuffix, 0, 1, this.strings, 0, 1024);
               flags[language] = Integer.parseInt(this.readWrappedText(this.languagePrefix + language + this.textSuffix, 0, 2, this.strings, 0, 1024));
            }

            int rotation = 0;
            int wobble = 0;

            while(done == 0) {
               // The flags circle on the shorter screen side: for 176 pixels, cos * 176 / 300
               // places a flag up to 75 pixels from centre.
               int radius = this.screenWidth;
               if(this.screenHeight < this.screenWidth) {
                  radius = this.screenHeight;
               }

               ++this.frameCounter;
               if(this.frameCounter > FRAME_LIMIT) {
                  this.frameCounter = 0;
               }

               this.clearScreen();
               this.drawImageAnchored(0, this.screenWidth, this.centerY, 8 | 2);
               // Language k sits at 360 * (k - 1) / languageCount degrees, turned back a quarter circle.
               // For example, language 2 of 4 gives 0. rotation closes in by 10, then 5, then 1
               // degree per frame.
               int targetAngle = 360 * (this.selectedLanguage - 1) / this.languageCount - 90;
               if(this.abs(rotation - targetAngle) > 20) {
                  rotation -= 10 * this.sign(rotation - targetAngle);
               } else if(this.abs(rotation - targetAngle) > 10) {
                  rotation -= 5 * this.sign(rotation - targetAngle);
               } else if(this.abs(rotation - targetAngle) > 0) {
                  rotation -= this.sign(rotation - targetAngle);
               }

               wobble += 30;
               wobble = this.mod(wobble, 360);
               // The wobble turns 30 degrees per frame; cos and sin over 64 give offsets of -2 to
               // 2 pixels for the selected flag and its shadow.
               int wobbleX = this.cos(wobble) >> 6;
               int wobbleY = this.sin(wobble) >> 6;

               for(int language = 1; language <= this.languageCount; ++language) {
                  int angle = this.mod(-rotation + 360 * (language - 1) / this.languageCount, 360);
                  this.graphics.setColor(140, 140, 140);
                  if(language == this.selectedLanguage) {
                     this.drawFlag(flags[language], this.centerX + this.cos(angle) * radius / 300 - 7 + wobbleX, this.centerY + this.sin(angle) * radius / 300 + wobbleY - 3, 3 + (wobbleX >> 1));
                  } else {
                     this.drawFlag(flags[language], this.centerX + this.cos(angle) * radius / 300 - 7, this.centerY + this.sin(angle) * radius / 300 - 3, 3);
                  }
               }

               this.graphics.setColor(250, 250, 250);
               this.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
               this.drawImageAnchored(1, this.centerX, this.centerY, 1 | 2);
               this.queueDrawString(1, this.centerX, this.centerY + (this.font.getHeight() >> 1), names[this.selectedLanguage], 32 | 1);
               // Up or right steps to the previous language. Wrapping from the first to the last
               // adds 360 to rotation, so the ring keeps turning the same way instead of swinging
               // back.
               if(this.isKeyHeld(this.keyUp) | this.isKeyHeld(this.keyRight)) {
                  this.drawEnabled = true;
                  this.clearKey(this.keyUp);
                  this.clearKey(this.keyRight);
                  this.selectedLanguage--;
                  if(this.selectedLanguage < 1) {
                     this.selectedLanguage = this.languageCount;
                     targetAngle += 360;
                     rotation += 360;
                  }
               }

               // Down or left steps to the next language; wrapping to the first subtracts 360 from
               // rotation for the same reason.
               if(this.isKeyHeld(this.keyDown) | this.isKeyHeld(this.keyLeft)) {
                  this.drawEnabled = true;
                  this.clearKey(this.keyDown);
                  this.clearKey(this.keyLeft);
                  this.selectedLanguage++;
                  if(this.selectedLanguage > this.languageCount) {
                     this.selectedLanguage = 1;
                     rotation -= 360;
                  }
               }

               if(this.isActionKeyHeld()) {
                  this.drawEnabled = true;
                  this.clearActionKeys();
                  done = 1;
               }

               this.flushFrame();
               // The menu runs at 100 milliseconds per frame until the action key confirms the
               // choice.
               this.throttleFrame(100);
            }

            // Loads the chosen language's text into strings. showMessage later reads lines 13
            // and 15 from it.
            this.readWrappedText(this.languagePrefix + this.selectedLanguage + this.textSuffix, -1, -1, this.strings, 0, 1024);
            return this.selectedLanguage;
         }
      }
   }

   /**
    * Sets the slot's volume control; a missing control or an out-of-range slot prints a message
    * instead.
    */
   void setVolume(int slot, int level) {
      try {
         this.volumeControls[slot].setLevel(level);
      } catch (Exception e) {
         System.out.println("NoVolume " + slot);
      }

   }

   int sign(int value) {
      if(value > 0) {
         return 1;
      } else {
         return value < 0?-1:0;
      }
   }

   /**
    * Reduces the angle the same way cos does before reading the table.
    */
   int sin(int angle) {
      if(angle > 360) {
         angle %= 360;
      } else if(angle < 0) {
         angle = this.mod(angle, 360);
      }

      return this.sinTable[angle];
   }

   /**
    * Clears currentSound only if it is this slot, then stops the player and calls realize on it; a
    * MediaException is ignored.
    */
   void stopSound(int slot) {
      if(this.players[slot] != null) {
         if(this.currentSound == slot) {
            this.currentSound = 0;
            this.currentLoops = 1;
         }

         try {
            this.players[slot].stop();
            this.players[slot].realize();
         } catch (MediaException e) {
            ;
         }

      }
   }

   // Returns the longest leading part that fits in width, broken at a space or a period.
   String wrapLine(String text, int width) {
      // k remembers the last break that still fits; the text is measured up to each candidate
      // break. The result keeps the break character. For "ab cd ef", where "ab cd" fits but "ab cd
      // e" does not, it returns "ab cd ". If no break fits, k stays 0 and one character is
      // returned.
      int k = 0;

      for(int i = 0; i < text.length(); ++i) {
         if(text.charAt(i) == ' ' | text.charAt(i) == '.' | i == text.length() - 1) {
            if(this.stringWidth(text.substring(0, i)) > width) {
               return text.substring(0, k + 1);
            }

            k = i;
         }
      }

      return text;
   }

   // Keeps a steady frame time; when far behind, drawing is skipped for a frame.
   void throttleFrame(int frameTime) {
      long now = System.currentTimeMillis();
      long elapsed = now - this.lastFrameTime;
      // A frame faster than frameTime adds its surplus and a slower one subtracts its overrun.
      this.timeBalance += frameTime - elapsed;
      if(this.timeBalance > 0L) {
         if(this.drawEnabled) {
            long waited;

            // When ahead, the surplus is spent in a busy wait, but only if this frame drew; a
            // skipped frame just turns drawing back on.
            for(waited = 0L; this.timeBalance - waited > 0L; waited = System.currentTimeMillis() - now) {
               ;
            }

            this.timeBalance -= waited;
         }

         this.drawEnabled = true;
      } else {
         // When behind, the next frame skips drawing. For frameTime 50, a 70-millisecond frame
         // leaves -20 and skips; once the balance falls below -400, the debt is dropped and
         // drawing resumes.
         this.drawEnabled = false;
         if(this.timeBalance < -(frameTime << 3)) {
            this.drawEnabled = true;
            this.timeBalance = 0L;
         }
      }

      this.lastFrameTime = System.currentTimeMillis();
   }

   int getFontHeight() {
      return this.font.getHeight();
   }

   /**
    * Returns 0 and prints the error if the width cannot be measured, for example before init has
    * set a font.
    */
   int stringWidth(String str) {
      try {
         return this.font.stringWidth(str);
      } catch (Exception e) {
         System.out.println("Errore: " + e.toString());
         return 0;
      }
   }

   // Perspective projection of a world point relative to the camera.
   public void projectPoint(int lx, int ly, int lz) {
      // A point behind the camera is clamped to depth 0. The divisor is relativeZ * depthScale / 4
      // + projectionDistance, so with the defaults a point 1000 units right at depth 0 lands 1000
      // * 1000 / 9500 = 105 pixels right of projectionCenterX, and at depth 1000 the divisor is
      // 21500 and the offset 46. Y is negated so positive world Y goes up the screen.
      this.relativeX = lx - this.cameraX;
      this.relativeY = ly - this.cameraY;
      this.relativeZ = lz - this.cameraZ;
      if(this.relativeZ < 0) {
         this.relativeZ = 0;
      }

      this.projectedX = this.relativeX * this.projectionScaleX / ((this.relativeZ * this.depthScale >> 2) + this.projectionDistance) + this.projectionCenterX;
      this.projectedY = -(this.relativeY * this.projectionScaleY / ((this.relativeZ * this.depthScale >> 2) + this.projectionDistance)) + this.projectionCenterY;
   }

   /**
    * Runs one step of any wipe set up through wipeOffset (scene 2), then blocks until paint
    * clears repaintPending. Does nothing while drawEnabled is off.
    */
   void flushFrame() {
      if(!this.drawEnabled) {
         ;
      } else {
         // Every flush advances a primed wipe by one step, even when the caller did not ask for
         // it.
         this.transition(2);
         this.repaintPending = true;
         this.repaint(0, 0, this.screenWidth, this.screenHeight);
         this.serviceRepaints();

         // Spins until paint runs and clears the flag, which ties the game loop to the display's
         // paint.
         while(this.repaintPending) {
            ;
         }

      }
   }

   // Scrolls the wrapped message upward; align 1 left-aligns the lines, otherwise they are centred.
   void showMessage(String message, int align) {
      int done = 0;
      String[] lines = new String[100];
      this.resetTimer();
      // message is the path of a text resource; it is wrapped to the screen width minus 4 into at
      // most 100 lines.
      this.readWrappedText(message, -1, -1, lines, 0, this.screenWidth - 4);
      // first starts negative so the text scrolls in from below. On a 208-pixel screen with a
      // 13-pixel font it starts at -13.
      int first = -(this.screenHeight / this.font.getHeight()) + 3;
      int last = this.lineCount - 1;
      int scroll = 0;
      // Priming the wipe makes the first frames uncover the message through transition scene 2.
      this.wipeOffset = this.screenWidth;

      while(done == 0) {
         this.setSoundPlaying(0, true);
         this.graphics.setColor(240, 0, 0);
         this.drawShape(2, 0, 0, this.screenWidth, this.screenHeight);
         this.drawImageAnchored(0, this.screenWidth, this.centerY, 8 | 2);
         this.drawImageAnchored(1, this.centerX, 0, 16 | 1);
         this.drawImageAnchored(1, this.centerX, this.screenHeight, 32 | 1);
         // Rows are 13 pixels apart; at least 3 rows are drawn, plus two extra rows for the
         // scroll.
         int linesPerPage = (this.screenHeight - 40) / 13;
         boolean manyLines = linesPerPage > 2;
         if(linesPerPage < 3) {
            linesPerPage = 3;
         }

         this.graphics.setColor(255, 255, 255);
         // strings 15 and 13 must have been filled by an earlier language load.
         this.queueDrawString(1, this.centerX, 8 + (this.font.getHeight() >> 1), this.strings[15], 32 | 1);
         this.queueDrawString(1, this.centerX, this.screenHeight - 1, this.strings[13], 32 | 1);
         this.graphics.setClip(0, 16, this.screenWidth, this.screenHeight - 32);
         int row = 0;
         this.setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

         for(int i = first; i < first + linesPerPage + 2; ++i) {
            ++row;
            if(i >= 0 & i < this.lineCount) {
               this.graphics.setColor(0);
               if(align == 1) {
                  // Each line is drawn twice, first in black one pixel down and right, then in
                  // white, giving a shadow.
                  this.queueDrawString(0, 3, -4 + (10 + row * 13) - scroll + 1, lines[i], 16 | 4);
                  this.graphics.setColor(255, 255, 255);
                  this.queueDrawString(0, 2, -4 + (10 + row * 13) - scroll, lines[i], 16 | 4);
               } else {
                  this.queueDrawString(0, this.centerX + 1, -4 + (10 + row * 13) - scroll + 1, lines[i], 16 | 1);
                  this.graphics.setColor(255, 255, 255);
                  this.queueDrawString(0, this.centerX, -4 + (10 + row * 13) - scroll, lines[i], 16 | 1);
               }
            }
         }

         // The text moves up one pixel per frame; after 14 frames it advances a whole line, and it
         // ends once first reaches lineCount - linesPerPage + 2.
         if(++scroll > 13) {
            scroll = 0;
            ++first;
            if(first >= this.lineCount - linesPerPage + 2) {
               done = 1;
            }
         }

         // Down jumps straight to the end of the current scroll step; up restarts it and steps
         // back a line.
         if(this.isKeyHeld(this.keyDown)) {
            scroll = 13;
            this.clearKey(this.keyDown);
            if(first < this.lineCount - linesPerPage) {
               ++first;
            }
         }

         if(this.isKeyHeld(this.keyUp)) {
            scroll = 0;
            this.clearKey(this.keyUp);
            if(first > 0) {
               --first;
            }
         }

         // The action key closes the message with a full blocking wipe and primes the next wipe
         // for whatever is drawn next.
         if(this.isActionKeyHeld()) {
            done = 1;
            this.clearActionKeys();
            this.resetClip();
            this.transition(0);
            this.wipeOffset = this.screenWidth;
         }

         this.resetClip();
         // transition(2) runs here and again inside flushFrame, so the wipe advances two steps per
         // frame.
         this.transition(2);
         this.flushFrame();
         this.throttleFrame(120);
      }

      this.resetClip();
      this.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   }

   void drawSlopeLine(int x1, int y1, int x2, int y2) {
      if(!this.drawEnabled) {
         ;
      } else {
         this.deltaX = this.abs(x2 - x1);
         this.deltaY = this.abs(y2 - y1);
         // y2 must differ from y1, and x2 from x1, or the division throws.
         this.slope = (this.deltaX << 7) / this.deltaY;

         for(int i = 0; i < this.deltaX; ++i) {
            // Each column gets a single point at y1 + 128i / slope, always below y1. For deltaX 10
            // and deltaY 5 the slope is 256, so column 4 is 2 rows down.
            this.graphics.drawLine(x1 + i, y1 + (i << 7) / this.slope, x1 + i, y1 + (i << 7) / this.slope);
         }

      }
   }

   /**
    * Positive and negative key codes are kept in separate tables indexed by magnitude. Codes of
    * magnitude 100 or more are ignored. A key stays down until it is released or consumed with
    * clearKey.
    */
   protected void keyPressed(int keyCode) {
      if(keyCode >= this.positiveKeys.length || -keyCode >= this.negativeKeys.length) {
         return;
      }

      if(keyCode >= 0) {
         this.positiveKeys[keyCode] = true;
      } else {
         this.negativeKeys[-keyCode] = true;
      }
   }

   /**
    * Clears the flag for the released key, ignoring codes of magnitude 100 or more as keyPressed
    * does.
    */
   protected void keyReleased(int keyCode) {
      if(keyCode >= this.positiveKeys.length || -keyCode >= this.negativeKeys.length) {
         return;
      }

      if(keyCode >= 0) {
         this.positiveKeys[keyCode] = false;
      } else {
         this.negativeKeys[-keyCode] = false;
      }
   }

   protected void paint(Graphics g) {
      // Copies the buffer only for a repaint that flushFrame requested, then draws queued text on
      // top; the queue is emptied either way.
      if(this.drawEnabled && this.repaintPending) {
         this.repaintPending = false;
         g.drawImage(this.backBuffer, 0, 0, 16 | 4);
         if(this.deferText) {
            this.flushText(g);
         }

         this.queuedTextCount = 0;
      }
   }

   /**
    * Draws a 5-pixel-wide triangle with columns of 1, 3, 5, 7 and 9 pixels, its tip at x - 2 when
    * left is true and x + 2 otherwise.
    */
   void drawHorizontalArrow(int x, int y, boolean left) {
      if(this.drawEnabled) {
         if(left) {
            this.graphics.drawLine(x - 2, y, x - 2, y);
            this.graphics.drawLine(x - 1, y - 1, x - 1, y + 1);
            this.graphics.drawLine(x, y - 2, x, y + 2);
            this.graphics.drawLine(x + 1, y - 3, x + 1, y + 3);
            this.graphics.drawLine(x + 2, y - 4, x + 2, y + 4);
         } else {
            this.graphics.drawLine(x + 2, y, x + 2, y);
            this.graphics.drawLine(x + 1, y - 1, x + 1, y + 1);
            this.graphics.drawLine(x, y - 2, x, y + 2);
            this.graphics.drawLine(x - 1, y - 3, x - 1, y + 3);
            this.graphics.drawLine(x - 2, y - 4, x - 2, y + 4);
         }

      }
   }

   /**
    * The same triangle turned on its side, its tip at y - 2 when up is true and y + 2 otherwise.
    */
   void drawVerticalArrow(int x, int y, boolean up) {
      if(this.drawEnabled) {
         if(up) {
            this.graphics.drawLine(x, y - 2, x, y - 2);
            this.graphics.drawLine(x - 1, y - 1, x + 1, y - 1);
            this.graphics.drawLine(x - 2, y, x + 2, y);
            this.graphics.drawLine(x - 3, y + 1, x + 3, y + 1);
            this.graphics.drawLine(x - 4, y + 2, x + 4, y + 2);
         } else {
            this.graphics.drawLine(x, y + 2, x, y + 2);
            this.graphics.drawLine(x - 1, y + 1, x + 1, y + 1);
            this.graphics.drawLine(x - 2, y, x + 2, y);
            this.graphics.drawLine(x - 3, y - 1, x + 3, y - 1);
            this.graphics.drawLine(x - 4, y - 2, x + 4, y - 2);
         }

      }
   }

   /**
    * The arc's bounding box is centred on (cx, cy) rather than placed by its corner.
    */
   void drawArc(boolean fill, int cx, int cy, int width, int height, int startAngle, int arcAngle) {
      if(this.drawEnabled) {
         if(fill) {
            this.graphics.fillArc(cx - (width >> 1), cy - (height >> 1), width, height, startAngle, arcAngle);
         } else {
            this.graphics.drawArc(cx - (width >> 1), cy - (height >> 1), width, height, startAngle, arcAngle);
         }

      }
   }

   // Dotted line from (fromX, fromY) towards (toX, toY) whose start moves with time.
   public void drawDottedLine(int toX, int toY, int fromX, int fromY, int dots) {
      if(this.drawEnabled) {
         // Positions are kept in fixed point scaled by 128, so the dots can advance by fractions
         // of a pixel.
         this.trailDx = (toX << 7) - (fromX << 7);
         this.trailDy = (toY << 7) - (fromY << 7);
         // The phase advances every 32 milliseconds and repeats every 10 steps. The first dot sits
         // a quarter of the way along at phase 0, an eighth at phase 1, and so on.
         this.trailPhase = (int)((System.currentTimeMillis() >> 5) % 10);
         this.trailX = (fromX << 7) + (this.trailDx / (this.trailPhase + 1) >> 2);
         this.trailY = (fromY << 7) + (this.trailDy / (this.trailPhase + 1) >> 2);

         for(int i = 0; i < dots; ++i) {
            this.graphics.drawRect(this.trailX >> 7, this.trailY >> 7, 1, 1);
            // Dots are spaced by the whole distance divided by dots, measured from the shifted
            // start, so the last dots can pass (toX, toY).
            this.trailX += this.trailDx / dots;
            this.trailY += this.trailDy / dots;
         }

      }
   }

   /**
    * Updates both the font field and the back-buffer Graphics, so it needs init to have run.
    */
   void setFont(int face, int style, int size) {
      this.font = Font.getFont(face, style, size);
      this.graphics.setFont(this.font);
   }

   /**
    * Busy-waits for the given milliseconds, holding the calling thread.
    */
   void delay(int millis) {
      long start = System.currentTimeMillis();

      while(System.currentTimeMillis() - start < millis) {
         ;
      }

   }

   // Integer square root by Newton iteration.
   int sqrt(long val) {
      // Negative input returns 0, and 0 to 2 return 1.
      if(val < 0L) {
         return 0;
      } else if(val < 3L) {
         return 1;
      } else {
         long n = val - 1L;
         long old = n;

         // Newton steps on val - 1 with the average rounded up stop once a step repeats. For val
         // 10, n is 9 and the guesses run 9, 5, 3, 3, giving 3; for val 17 they run 16, 9, 5, 4,
         // 4, giving 4.
         for(long last = 0L; old != last; old = last + n / last + 1L >> 1) {
            last = old;
         }

         return (int)old;
      }
   }
}
