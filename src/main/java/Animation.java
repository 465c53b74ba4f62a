/*
 * Combines three jobs. Each instance is a timed sprite animation: setAnim picks a sequence and
 * repeat count, advance spends accumulated ticks on per-frame durations, and draw renders the
 * current frame to GameCanvas.graphics. The static sound part keeps five player slots, each with a
 * ten-entry ring queue of events; callers post events, and a background thread started by
 * initAudio drains the queues every 66 ms, moving MMAPI Players through closed, prefetched,
 * started and paused states. The static layer part keeps up to four tile layers whose offscreen
 * buffers wrap around at their edges; drawLayer repaints only newly exposed tiles or strips and
 * then blits up to four pieces, recording the repainted rectangles for computeCells and
 * drawLayerCells. initAudio must run before the sound calls, and initLayers before any layer call.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Animation implements Runnable {
   /**
    * Position and anchor handed unchanged to SpriteFont.drawFrameTransformed when drawing.
    */
   int x;
   int y;
   int anchor;
   SpriteFont sheet;
   /**
    * Selected animation sequence within sheet; -1 means none, and draw, advance and isFinished
    * then treat the animation as empty.
    */
   int anim;
   /**
    * Index of the current frame inside the selected sequence, from 0 to getFrameCount(anim)
    * - 1.
    */
   int frame;
   /**
    * Ticks gathered by advance and not yet spent on frame changes.
    */
   private int tickRemainder;
   /**
    * Multiplier for each frame's duration value from SpriteFont.getFrameDuration; set from
    * defaultFrameTicks whenever a sequence is chosen.
    */
   private int ticksPerUnit;
   /**
    * Extra passes left after the current one. 0 ends after this pass, a positive value counts
    * down, and a negative value never changes, so the sequence loops for good.
    */
   int repeatsLeft;
   private boolean finished;
   /**
    * Ticks per duration unit; a frame whose duration value is 2 lasts 80 ticks.
    */
   private static int defaultFrameTicks = 40;
   /**
    * Palette index applied to the shared SpriteFont only while this animation draws; -1 keeps the
    * sprite's own palette.
    */
   int paletteOverride;
   private static final int PLAYER_SLOTS = 5;
   /**
    * Last level passed to setVolume; also set to 100 by initAudio.
    */
   static int volume;
   private static int soundCount;
   private static boolean audioEnabled;
   /**
    * Encoded sound bytes indexed by sound id; a null entry means not loaded, and openPlayer then
    * skips that id.
    */
   private static byte[][] soundData;
   /**
    * Holds the type code given to loadSound, which openPlayer turns into a content type through
    * GameCanvas.getContentType.
    */
   private static int[] soundTypes;
   private static boolean ready;
   private static Player[] players;
   /**
    * Sound id currently open in each slot, or -1 when the slot is closed.
    */
   private static int[] playingSounds;
   /**
    * Priority of the sound started in each slot; openPlayer compares it with an incoming request.
    */
   private static int[] priorities;
   /**
    * Player state per slot, using the codes listed above processEvents.
    */
   private static int[] states;
   private static int[] volumes;
   private static int[] loopCounts;
   /**
    * Background dispatcher; run keeps looping while this field is non-null.
    */
   private static Thread playerThread;
   private static Animation instance;
   /**
    * Flat store of 5 slots x 10 cells x 5 ints (250). Each cell holds type, sound id, priority,
    * level and loop count; type 0 is a cleared cell that dispatch ignores.
    */
   private static int[] eventData;
   private static int[] queueHead;
   /**
    * Number of pending cells per slot, counted from queueHead.
    */
   static int[] queueSize;
   /**
    * Guards processEvents against re-entry while a pass is already running.
    */
   private static boolean dispatching;
   /**
    * Scratch event for dispatch: entries 0 to 4 are the copied cell, and entry 5 is the queue size
    * seen before the dequeue, so a value above 0 means a cell was taken.
    */
   private static int[] currentEvent;
   private static boolean layersInitialized = false;
   private static int LAYER_COUNT = 4;
   private static int pendingX = -1;
   private static int pendingY = -1;
   private static int tickCounter = 0;
   private static final int LAYER_PARAMS = 20;
   private static final int CONFIG_SIZE = 8;
   /**
    * Global layer config: [0] and [1] are the view width and height (128 by 160), [2] the tile
    * width and [5] the tile height.
    */
   static int[] screenConfig;
   /**
    * Per-layer parameters: 0 and 1 must both be 1 to draw; 2 and 3 are map columns and rows (cell
    * size in flag-256 mode); 4 is the fill colour; 5 and 6 are the map pixel size (buffer origin
    * in flag-256 mode); 7 and 8 are the buffer size; 9 to 12 are the cached first column, first
    * row, last column and last row (-1 means none); 13 and 14 are the scroll offset; 15 holds
    * flags; 16 and 17 add to the scroll; 18 and 19 are the view size.
    */
   static int[][] layerParams;
   /**
    * Per layer, [0] is the tile index plane and [1] the attribute plane, which may be null; both
    * are row-major, one byte per cell.
    */
   private static byte[][][] layerData;
   private static OffscreenImage[][] layerImages;
   private static Graphics[][] layerGraphics;
   /**
    * Rectangles recorded in buffer coordinates (x, y, width, height), eight per layer.
    */
   private static int[][][] layerRegions;
   /**
    * One shared count used as the next index into whichever layer's region list addCell writes.
    * drawLayer resets it for layers with flag 128, and callers must keep it at eight or fewer
    * between resets.
    */
   private static int regionCount;
   private static SpriteFont[] layerTiles;

   /**
    * The no-argument instance serves only as the audio thread's Runnable.
    */
   Animation() {
      super();
      this.reset();
   }

   /**
    * Ends with the sprite attached but no sequence selected (anim -1), so isFinished returns
    * true until setAnim picks one.
    */
   Animation(SpriteFont sprite, int x, int y) {
      super();
      this.reset();
      this.x = x;
      this.y = y;
      this.setImage(sprite);
   }

   /**
    * Defaults: no sprite, no sequence, one pass, no palette override, marked finished so the next
    * setAnim always takes effect.
    */
   private void reset() {
      this.x = 0;
      this.y = 0;
      this.anim = -1;
      this.frame = 0;
      this.sheet = null;
      this.anchor = 0;
      this.tickRemainder = 0;
      this.repeatsLeft = 1;
      this.paletteOverride = -1;
      this.finished = true;
   }

   /**
    * A non-null sprite goes through setAnim(-1, -1), which also clears the step and the tick
    * remainder state; a null sprite just drops the sequence.
    */
   final void setImage(SpriteFont sprite) {
      this.sheet = sprite;
      if(sprite != null) {
         this.setAnim(-1, -1);
      } else {
         this.anim = -1;
      }

   }

   /**
    * GameCanvas.reportError flags a missing sprite, an out-of-range sequence or a zero repeat count, and
    * execution then continues. A call that names the sequence already running is ignored, so
    * calling it every frame does not restart the animation; the selection only restarts once the
    * running one has finished.
    */
   final void setAnim(int animation, int repeats) {
      if(this.sheet == null) {
         GameCanvas.reportError();
      }

      if(animation >= this.sheet.getAnimationCount()) {
         GameCanvas.reportError();
      }

      if(repeats == 0) {
         GameCanvas.reportError();
      }

      if(this.finished || animation != this.anim) {
         this.anim = animation;
         this.ticksPerUnit = defaultFrameTicks;
         // step starts at 0, so the wrap loop below never runs when the length is at least 0, and
         // a new sequence always starts on its first frame.
         int step = 0;
         if(this.anim >= 0) {
            boolean countFrames = true;
            int length;
            if(this.sheet == null) {
               GameCanvas.reportError();
            }

            if(this.anim >= 0) {
               int total;
               if(countFrames) {
                  total = this.sheet.getFrameCount(this.anim);
               } else {
                  total = 0;

                  for(int i = 0; i < this.sheet.getFrameCount(this.anim); ++i) {
                     total += this.sheet.getFrameDuration(this.anim, i);
                  }
               }

               length = total;
            } else {
               length = -1;
            }

            int wrapped;
            for(wrapped = step; wrapped > length; wrapped -= length) {
               ;
            }

            this.frame = wrapped;
            this.tickRemainder = 0;
         }

         // repeats 1 gives 0 (play once), repeats 3 gives 2 extra passes, and -1 gives -2, which
         // advance never counts down, so it loops forever.
         this.repeatsLeft = repeats - 1;
         this.finished = false;
      }

   }

   /**
    * Current frame's length in ticks: its duration value from getFrameDuration times ticksPerUnit, or 0
    * when no sequence is selected.
    */
   private int frameTicks() {
      return this.anim >= 0?this.sheet.getFrameDuration(this.anim, this.frame) * this.ticksPerUnit:0;
   }

   /**
    * A looping animation (repeatsLeft below 0) never reports finished.
    */
   final boolean isFinished() {
      if(this.anim < 0) {
         return true;
      } else if(this.repeatsLeft < 0) {
         return false;
      } else {
         return this.finished;
      }
   }

   final void draw() {
      if(this.anim < 0) {
         return;
      }

      if(this.paletteOverride != -1) {
         // The palette is restored after drawing so the shared SpriteFont is not left recolored
         // for other users.
         int palette = this.sheet.getPaletteIndex();
         this.sheet.setPaletteIndex(this.paletteOverride);
         this.sheet.drawFrameTransformed(GameCanvas.graphics, this.anim, this.frame, this.x, this.y, this.anchor, 0, 0);
         this.sheet.setPaletteIndex(palette);
      } else {
         this.sheet.drawFrameTransformed(GameCanvas.graphics, this.anim, this.frame, this.x, this.y, this.anchor, 0, 0);
      }

   }

   /**
    * Frames are stepped with the ticks stored by earlier calls, and this call's ticks are added
    * only afterwards. With a duration of 40 and an empty remainder, advance(50) leaves 50 stored;
    * the next advance(10) steps one frame, keeps 10, then adds 10 to give 20.
    */
   final void advance(int ticks) {
      if(!this.finished && this.anim >= 0) {
         int duration;
         // A zero-length frame holds the animation still; no ticks are gathered while it shows.
         if((duration = this.frameTicks()) == 0) {
            return;
         }

         while(this.tickRemainder >= duration) {
            this.tickRemainder -= duration;
            if(this.frame < this.sheet.getFrameCount(this.anim) - 1) {
               ++this.frame;
            } else {
               // At the last frame with no passes left, the animation stops on that frame instead
               // of wrapping to 0.
               if(this.repeatsLeft == 0) {
                  this.finished = true;
                  break;
               }

               if(this.repeatsLeft > 0) {
                  --this.repeatsLeft;
               }

               this.frame = 0;
            }

            // A zero-length frame reached mid-loop stops stepping, and the leftover ticks stay
            // stored.
            if((duration = this.frameTicks()) == 0) {
               break;
            }
         }

         this.tickRemainder += ticks;
      }

   }

   /**
    * Brings a ring index into 0..9 by repeated steps, for example 12 becomes 2 and -1 becomes 9;
    * the inputs stay within a few rings.
    */
   private static final int wrapMod10(int value) {
      while(value >= 10) {
         value -= 10;
      }

      while(value < 0) {
         value += 10;
      }

      return value;
   }

   /**
    * Index of a cell's first int in eventData; slot 2, cell 3 gives 100 + 15 = 115.
    */
   private static final int cellOffset(int slot, int index) {
      return slot * 10 * 5 + index * 5;
   }

   /**
    * Appends an event at head + size in the slot's ring; a full ring drops its oldest cell. Nothing
    * is posted before initAudio, because audioEnabled is still false.
    */
   private static synchronized void enqueue(int slot, int type, int soundId, int priority, int level, int loops) {
      if(!audioEnabled) {
         return;
      } else {
         int head = queueHead[slot];
         int size = queueSize[slot];
         int tail = wrapMod10(head + size);

         // clear queued events of the same type that this one supersedes
         for(int i = 0; i < size; ++i) {
            // Walks the pending cells from newest to oldest.
            int index = wrapMod10(tail - i - 1);
            int offset = cellOffset(slot, index);
            // An older pending event of the same type is cleared to 0. For open (1) and play (3),
            // only those with a priority of at least the new one are cleared, so a play at
            // priority 0 erases a queued play at priority 0 but keeps one at -1. Cleared cells
            // still count in queueSize and are skipped on dispatch.
            if(eventData[offset] == type && (type != 3 && type != 1 || eventData[offset + 2] >= priority)) {
               eventData[offset] = 0;
            }
         }

         int cell = cellOffset(slot, tail);
         eventData[cell] = type;
         eventData[cell + 1] = soundId;
         eventData[cell + 2] = priority;
         eventData[cell + 3] = level;
         eventData[cell + 4] = loops;
         if(size < 10) {
            ++queueSize[slot];
         } else {
            queueHead[slot] = wrapMod10(head + 1);
         }
      }
   }

   private static void postEvent(int slot, int type, int soundId, int priority, int level, int loops) {
      enqueue(slot, type, soundId, priority, level, loops);
   }

   /**
    * Commands carry no sound data, so the other fields are -1.
    */
   private static final void postCommand(int slot, int type) {
      postEvent(slot, type, -1, -1, -1, -1);
   }

   /**
    * When the queue is empty, entries 0 to 4 of event keep stale values, so callers must test
    * event[5] first.
    */
   private static synchronized void dequeue(int slot, int[] event) {
      event[5] = queueSize[slot];
      if(queueSize[slot] > 0) {
         int offset = cellOffset(slot, queueHead[slot]);
         System.arraycopy(eventData, offset, event, 0, 5);
         queueHead[slot] = wrapMod10(queueHead[slot] + 1);
         --queueSize[slot];
      }

   }

   /**
    * The argument is not read; the table is always sized for 82 sound ids. The same Animation
    * object built here is the Runnable, so run serves all slots.
    */
   static void initAudio(int requestedCount) {
      players = new Player[PLAYER_SLOTS];
      playingSounds = new int[PLAYER_SLOTS];
      priorities = new int[PLAYER_SLOTS];
      states = new int[PLAYER_SLOTS];
      volumes = new int[PLAYER_SLOTS];
      loopCounts = new int[PLAYER_SLOTS];
      eventData = new int[250];
      queueHead = new int[5];
      queueSize = new int[5];
      currentEvent = new int[6];

      for(int slot = 0; slot < PLAYER_SLOTS; ++slot) {
         playingSounds[slot] = -1;
         queueHead[slot] = 0;
         queueSize[slot] = 0;
      }

      soundCount = 82;
      soundData = new byte[82][];
      soundTypes = new int[soundCount];
      volume = 100;
      audioEnabled = true;
      (playerThread = new Thread(instance = new Animation())).start();
   }

   /**
    * Keeps a reference to data under index and stores type for content-type lookup; null or empty
    * data leaves the entry as it was. flag and option are not read.
    */
   static void loadSound(byte[] data, int type, int index, boolean flag, int option) {
      if(!audioEnabled) {
         return;
      } else {
         if(data != null && data.length > 0) {
            soundData[index] = data;
            soundTypes[index] = type;
         }

      }
   }

   /**
    * Returns false before initAudio, since soundData is still null.
    */
   static boolean isLoaded(int index) {
      return soundData != null && index < soundData.length && soundData[index] != null;
   }

   /**
    * Only the stored bytes are dropped; System.gc is a collection hint.
    */
   static void unloadSound(int index) {
      if(!audioEnabled) {
         return;
      } else if(index < 0) {
         return;
      } else {
         soundData[index] = null;
         System.gc();
      }
   }

   /**
    * Queues a play event with priority 0 and level 100. In processEvents a loop count of 0 becomes
    * setLoopCount(-1), meaning endless, and any other value is passed through. The last two
    * arguments are not read.
    */
   static void playSound(int slot, int soundId, int loops, int unusedA, int unusedB) {
      if(soundId < 0) {
         return;
      } else {
         postEvent(slot, 3, soundId, 0, 100, loops);
      }
   }

   /**
    * Queues type 4, which stops the player but keeps it prefetched (state 1) so it can replay
    * without reloading.
    */
   static final void stopSlot(int slot, boolean flag) {
      postCommand(slot, 4);
   }

   /**
    * Queues type 5 on the queue of slot 0.
    */
   static final void pauseSlot(int slot) {
      postCommand(0, 5);
   }

   /**
    * Queues type 6 on the queue of slot 0; dispatch resumes only a slot in state 3.
    */
   static final void resumeSlot(int slot) {
      postCommand(0, 6);
   }

   /**
    * Makes sure the slot holds a prefetched Player for soundId. A started slot whose stored
    * priority is lower than the request keeps playing: with priority 0 playing, a request at 5
    * returns here, while a request at 0 goes on.
    */
   private static void openPlayer(int slot, int soundId, int priority) throws Exception {
      if(states[slot] == 2 && priorities[slot] < priority) {
         return;
      }

      // The same sound still open is reused, so a replay only rewinds instead of re-creating the
      // Player.
      if(playingSounds[slot] == soundId && states[slot] != 0) {
         return;
      }

      // closePlayer always nulls the slot, so a fresh Player is built from the stored bytes below.
      closePlayer(slot);
      if(players[slot] == null) {
         if(soundData[soundId] == null) {
            return;
         }

         // A fresh ByteArrayInputStream over the stored bytes is given to each new Player.
         players[slot] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), GameCanvas.getContentType(soundTypes[soundId]));
      }

      if(players[slot] == null) {
         return;
      }

      // realize and prefetch block until the media is ready; only then is the slot marked
      // prefetched.
      players[slot].realize();
      players[slot].prefetch();
      states[slot] = 1;
      playingSounds[slot] = soundId;
   }

   static void setVolume(int level) {
      if(!audioEnabled) {
         return;
      } else {
         // the level is only stored; players are left unchanged
         volume = level;

         try {
            for(int slot = 0; slot < PLAYER_SLOTS; ++slot) {
               int current = volumes[slot];
               if(audioEnabled && players[slot] != null) {
                  try {
                     Player[] list = players;
                  } catch (Exception ignored) {
                     ;
                  }
               }
            }

         } catch (Exception ignored) {
            ;
         }
      }
   }

   /**
    * Starts the dispatcher thread when isAlive reports false.
    */
   static void ensureThreadRunning() {
      if(playerThread != null && !playerThread.isAlive()) {
         playerThread.start();
      }
   }

   // player states: 0 closed, 1 prefetched, 2 started, 3 paused
   private static void processEvents() {
      // Nothing runs before initAudio, or while another pass is active.
      if(!audioEnabled) {
         return;
      } else if(dispatching) {
         return;
      } else {
         dispatching = true;

         for(int slot = 0; slot < PLAYER_SLOTS; ++slot) {
            dequeue(slot, currentEvent);
            if(currentEvent[5] > 0) {
               // A slot marked started whose Player has stopped on its own, such as a clip that
               // played out, drops back to state 1 so openPlayer's priority guard no longer blocks
               // new sounds.
               if(states[slot] == 2) {
                  boolean playing;
                  try {
                     playing = isPlaying(slot);
                  } catch (Exception ignored) {
                     playing = false;
                  }

                  if(!playing) {
                     states[slot] = 1;
                  }
               }

               // All pending events for the slot are handled in order within one pass; an
               // exception ends only the current event.
               while(currentEvent[5] > 0) {
                  try {
                     switch(currentEvent[0]) {
                     case 1:
                        openPlayer(slot, currentEvent[1], currentEvent[2]);
                        break;
                     case 2:
                        closePlayer(slot);
                        break;
                     case 3: {
                        int soundId = currentEvent[1];
                        int priority = currentEvent[2];
                        int loops = currentEvent[4];
                        int level = currentEvent[3];
                        // While muted, play events are consumed without opening or starting
                        // anything.
                        if(!GameCanvas.soundMuted) {
                           openPlayer(slot, soundId, priority);
                           if(!GameCanvas.soundMuted && states[slot] == 1 && players[slot] != null) {
                              // In MMAPI setLoopCount, -1 means repeat indefinitely; a 0 loop
                              // count from callers is mapped to it.
                              if(loops == 0) {
                                 players[slot].setLoopCount(-1);
                              } else {
                                 players[slot].setLoopCount(loops);
                              }

                              // Rewinds so a reused Player starts from the beginning.
                              players[slot].setMediaTime(0L);
                              players[slot].start();
                              states[slot] = 2;
                              volumes[slot] = level;
                              loopCounts[slot] = loops;
                              priorities[slot] = priority;
                              playingSounds[slot] = soundId;
                           }
                        }
                        break;
                     }
                     case 4:
                        if(players[slot] != null) {
                           players[slot].stop();
                           states[slot] = 1;
                        }
                        break;
                     case 5:
                        if(states[slot] == 2 && players[slot] != null) {
                           players[slot].stop();
                           states[slot] = 3;
                        }
                        break;
                     case 6:
                        if(states[slot] == 3 && players[slot] != null) {
                           players[slot].start();
                           states[slot] = 2;
                        }
                        break;
                     default:
                        break;
                     }
                  } catch (Exception ignored) {
                     ;
                  }

                  // Fetches the next cell; event[5] reaching 0 ends the loop for this slot.
                  dequeue(slot, currentEvent);
               }
            }
         }

         dispatching = false;
      }
   }

   /**
    * Polls the queues about fifteen times a second until playerThread is set to null.
    */
   public final void run() {
      while(playerThread != null) {
         processEvents();

         try {
            Thread.sleep(66L);
         } catch (Exception ignored) {
            ;
         }
      }

   }

   /**
    * 400 is the MMAPI Player.STARTED state; a slot number of 5 or more, or an empty slot, reads as
    * not playing.
    */
   protected static boolean isPlaying(int slot) {
      if(!audioEnabled) {
         return false;
      } else {
         return slot < PLAYER_SLOTS && players[slot] != null?players[slot].getState() == Player.STARTED:false;
      }
   }

   /**
    * Stop, deallocate and close run in that order to release the media. State and id are reset
    * even when the slot had no Player.
    */
   private static void closePlayer(int slot) throws Exception {
      if(!audioEnabled) {
         return;
      } else {
         if(players[slot] != null) {
            players[slot].stop();
            players[slot].deallocate();
            players[slot].close();
            players[slot] = null;
         }

         states[slot] = 0;
         playingSounds[slot] = -1;
      }
   }

   static int getPlayingSound(int slot) {
      if(!audioEnabled) {
         return -1;
      } else {
         return playingSounds != null?playingSounds[slot]:-1;
      }
   }

   static void placeholder() {
   }

   /**
    * The first two arguments are not read; the view is always 128 by 160. Tile storage is made
    * only when both tile sizes are positive; otherwise layerData and layerTiles stay null, which
    * allocLayer checks.
    */
   static void initLayers(int ignoredWidth, int ignoredHeight, int tileWidth, int tileHeight) {
      screenConfig = new int[CONFIG_SIZE];
      layerParams = new int[LAYER_COUNT][LAYER_PARAMS];
      layerImages = new OffscreenImage[LAYER_COUNT][1];
      layerGraphics = new Graphics[LAYER_COUNT][1];
      if(tileWidth > 0 && tileHeight > 0) {
         layerData = new byte[LAYER_COUNT][2][];
         layerTiles = new SpriteFont[LAYER_COUNT];
         screenConfig[2] = tileWidth;
         screenConfig[4] = 0;
         screenConfig[5] = tileHeight;
         screenConfig[7] = 0;
      }

      layerRegions = new int[LAYER_COUNT][8][4];
      screenConfig[0] = 128;
      screenConfig[1] = 160;
      layersInitialized = true;
   }

   /**
    * The buffer image is sized from params 7 and 8; if creation throws, the earlier image and
    * Graphics stay in place.
    */
   private static void createLayerImage(int layer) {
      try {
         layerImages[layer][0] = OffscreenImage.create(layerParams[layer][7], layerParams[layer][8]);
         layerGraphics[layer][0] = layerImages[layer][0].image.getGraphics();
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Flag bits in params[15]: 1 wrap X, 2 wrap Y, 4 buffered, 8 flip Y, 16 clamp X, 32 clamp Y, 64
    * owns image, 128 record regions, 256 cell-fill mode.
    */
   private static boolean hasFlag(int layer, int mask) {
      return (layerParams[layer][15] & mask) != 0;
   }

   private static void setFlag(int layer, int mask, boolean enabled) {
      if(enabled) {
         layerParams[layer][15] |= mask;
      } else {
         layerParams[layer][15] &= ~mask;
      }

   }

   /**
    * Always configures layer 1. Of the arguments, only header, tiles, attributes and tileset are
    * read, and the layer's existing image slot is kept.
    */
   static void setupLayer(int ignoredLayer, byte[] header, byte[] tiles, byte[] attributes, SpriteFont tileset, boolean ignoredFlag, int ignoredX, int ignoredY, int ignoredMode) {
      int wrapModeY = 0;
      int wrapModeX = 0;
      int orientation = 16;
      int sharedLayer = -1;
      int trackRegions = 0;
      int layer = 1;
      if(layersInitialized) {
         allocLayer(layer, false);
         layerParams[layer][18] = 0;
         layerParams[layer][19] = 0;
         layerParams[layer][18] = screenConfig[0];
         layerParams[layer][19] = screenConfig[1];
         layerData[layer][0] = tiles;
         layerData[layer][1] = attributes;
         // The header starts with two shorts, the map column and row counts, which give the map's
         // pixel size below; 40 by 30 tiles of 16 pixels make 640 by 480.
         layerParams[layer][2] = GameCanvas.readShort(header, 0);
         layerParams[layer][3] = GameCanvas.readShort(header, 2);
         layerParams[layer][5] = layerParams[layer][2] * screenConfig[2];
         layerParams[layer][6] = layerParams[layer][3] * screenConfig[5];
         layerTiles[layer] = tileset;
         if(sharedLayer >= 0) {
            int target = layer;
            int viewWidth = screenConfig[0];
            int viewHeight = screenConfig[1];
            if(target >= 0) {
               viewWidth = layerParams[target][18];
               viewHeight = layerParams[target][19];
            }

            int restX = viewWidth % screenConfig[2];
            layerParams[target][7] = viewWidth - restX + (1 + (restX != 0?1:0)) * screenConfig[2];
            int restY = viewHeight % screenConfig[5];
            layerParams[target][8] = viewHeight - restY + (1 + (restY != 0?1:0)) * screenConfig[5];
            if(sharedLayer == layer) {
               if(layerImages[layer][0] == null || layerImages[layer][0].image.getWidth() != layerParams[layer][7] || layerImages[layer][0].image.getHeight() != layerParams[layer][8]) {
                  createLayerImage(layer);
               }

               setFlag(layer, 64, true);
            } else {
               layerImages[layer][0] = layerImages[sharedLayer][0];
               layerGraphics[layer][0] = layerGraphics[sharedLayer][0];
            }

            setFlag(layer, 4, true);
            if(trackRegions != 0 || hasFlag(layer, 64)) {
               setFlag(layer, 128, true);
            }
         }

         // -1 marks no cached columns or rows.
         layerParams[layer][9] = -1;
         layerParams[layer][10] = -1;
         layerParams[layer][11] = -1;
         layerParams[layer][12] = -1;
         layerParams[layer][0] = 1;
         layerParams[layer][1] = 1;
         layerParams[layer][13] = 0;
         layerParams[layer][14] = 0;
         layerParams[layer][16] = 0;
         layerParams[layer][17] = 0;
         // With both wrap modes 0, the clamp flags 16 and 32 are set and the wrap flags cleared;
         // orientation 16 clears flip flag 8.
         setFlag(layer, 1, wrapModeX == 1);
         setFlag(layer, 16, wrapModeX == 0);
         setFlag(layer, 2, wrapModeY == 1);
         setFlag(layer, 32, wrapModeY == 0);
         setFlag(layer, 8, orientation == 32);
      }

   }

   /**
    * Unlike setupLayer's allocation, this also gives the layer new empty image and Graphics slots.
    */
   static void resetLayer(int layer) {
      allocLayer(layer, true);
   }

   /**
    * Wipes the layer's params and flags to zero and clears its tile data, so the layer is hidden
    * until its params 0 and 1 are set to 1 again.
    */
   private static void allocLayer(int layer, boolean withImage) {
      if(!layersInitialized) {
         return;
      } else {
         layerParams[layer] = new int[LAYER_PARAMS];
         if(withImage) {
            layerImages[layer] = new OffscreenImage[1];
            layerGraphics[layer] = new Graphics[1];
         }

         if(layerData != null) {
            layerData[layer] = new byte[2][];
            layerTiles[layer] = null;
         }

      }
   }

   /**
    * Layer -1 draws layers 0 to 3 in that order, so later layers land on top.
    */
   static void drawLayer(Graphics g, int x, int y, int layer) {
      if(!layersInitialized) {
         return;
      } else if(layer == -1) {
         for(int i = 0; i < LAYER_COUNT; ++i) {
            drawLayer(g, x, y, i);
         }

      } else {
         int viewWidth = layerParams[layer][18];
         int viewHeight = layerParams[layer][19];
         // An unset view size (0) falls back to the screen size and is stored for later frames.
         if(viewWidth == 0) {
            layerParams[layer][18] = screenConfig[0];
            viewWidth = layerParams[layer][18];
         }

         if(viewHeight == 0) {
            layerParams[layer][19] = screenConfig[1];
            viewHeight = layerParams[layer][19];
         }

         int[] params = layerParams[layer];
         if(params[0] == 1 && params[1] == 1) {
            // Effective scroll is the offset (13, 14) plus the extra shift (16, 17).
            int scrollX = params[13] + params[16];
            int scrollY = params[14] + params[17];
            // Buffered layers repaint into their buffer and then blit; unbuffered ones draw tiles
            // straight to g below.
            if(hasFlag(layer, 4)) {
               int clipX = 0;
               int clipY = 0;
               int clipWidth = 0;
               int clipHeight = 0;
               // The caller's clip is saved so it can be restored after every partial blit.
               if(GameCanvas.hasGraphics(g)) {
                  clipX = GameCanvas.getClipX(g, true);
                  clipY = GameCanvas.getClipY(g, true);
                  clipWidth = GameCanvas.getClipWidth(g, true);
                  clipHeight = GameCanvas.getClipHeight(g, true);
               }

               // Only areas repainted in this call are recorded for later sprite redraws.
               if(hasFlag(layer, 128)) {
                  regionCount = 0;
               }

               if(hasFlag(layer, 256)) {
                  int originX = params[13];
                  int originY = params[14];
                  int screenWidth = screenConfig[0];
                  int screenHeight = screenConfig[1];
                  int bufferLeft = params[5];
                  int bufferTop = params[6];
                  int bufferRight = bufferLeft + params[7];
                  int bufferBottom = bufferTop + params[8];
                  int cellWidth = params[2];
                  int cellHeight = params[3];
                  // params[9] above 0 forces a full refill; createBackLayer sets it to 1 so the
                  // first draw fills the whole buffer.
                  boolean dirty = params[9] > 0;

                  // Negative origins are pushed down before the division, so -5 with 32-pixel
                  // cells gives -36 / 32 = -1, aligned to -32 instead of 0.
                  int alignX = originX;
                  if(originX < 0) {
                     alignX = originX - (cellWidth - 1);
                  }

                  int alignY = originY;
                  if(originY < 0) {
                     alignY = originY - (cellHeight - 1);
                  }

                  if(!dirty && GameCanvas.intersects(bufferLeft, bufferTop, bufferRight - 1, bufferBottom - 1, originX, originY, originX + screenWidth - 1, originY + screenHeight - 1)) {
                     // the buffer still overlaps the view: fill only the uncovered strips
                     int leftStrip = 0;
                     int stripWidth = 0;
                     // The view moved left past the buffer: the new strip runs from the aligned
                     // view edge up to the old left edge, and the buffer origin moves to that
                     // edge.
                     if(originX < bufferLeft) {
                        int left = alignX / cellWidth * cellWidth;
                        int top = alignY / cellHeight * cellHeight;
                        int width = bufferLeft - left;
                        int height = params[8];
                        leftStrip = width;
                        stripWidth = width;
                        params[5] = left;
                        fillRect(layer, left, top, width, height);
                     } else if(originX + screenWidth >= bufferRight) {
                        int top = alignY / cellHeight * cellHeight;
                        int width = ((originX + screenWidth - bufferRight) / cellWidth + 1) * cellWidth;
                        int height = params[8];
                        stripWidth = width;
                        params[5] = alignX / cellWidth * cellWidth;
                        fillRect(layer, bufferRight, top, stripWidth, height);
                     }

                     // Vertical strips skip the columns just filled, through leftStrip and
                     // stripWidth, so corners are not filled twice.
                     if(originY < bufferTop) {
                        int left = alignX / cellWidth * cellWidth + leftStrip;
                        int top = alignY / cellHeight * cellHeight;
                        int width = params[7] - stripWidth;
                        int height = bufferTop - top;
                        params[6] = top;
                        fillRect(layer, left, top, width, height);
                     } else if(originY + screenHeight >= bufferBottom) {
                        int left = alignX / cellWidth * cellWidth + leftStrip;
                        int width = params[7] - stripWidth;
                        int height = ((originY + screenHeight - bufferBottom) / cellHeight + 1) * cellHeight;
                        params[6] = alignY / cellHeight * cellHeight;
                        fillRect(layer, left, bufferBottom, width, height);
                     }

                     // params[10] is 0 after a partial strip update and 1 after a full refill.
                     params[10] = 0;
                  } else {
                     // No overlap, or a forced refill: the whole buffer is cleared at the aligned
                     // origin.
                     int left = alignX / cellWidth * cellWidth;
                     int top = alignY / cellHeight * cellHeight;
                     fillRect(layer, left, top, params[7], params[8]);
                     params[5] = left;
                     params[6] = top;
                     if(dirty) {
                        params[9] = 0;
                     }

                     params[10] = 1;
                  }
               } else {
                  // Turns the scroll into a tile index; negative values are shifted by one tile
                  // first, so -5 with 16-pixel tiles gives -21 / 16 = -1.
                  int cellX = scrollX;
                  int cellY = scrollY;
                  if(cellX < 0) {
                     cellX -= screenConfig[2];
                  }

                  if(cellY < 0) {
                     cellY -= screenConfig[5];
                  }

                  int firstCol = cellX / screenConfig[2];
                  int firstRow = cellY / screenConfig[5];
                  // The buffer holds params[7] / tile width columns; lastCol is inclusive.
                  int lastCol = firstCol + params[7] / screenConfig[2] - 1;
                  int lastRow = firstRow + params[8] / screenConfig[5] - 1;
                  int rowFrom = 0;
                  int rowTo = 0;
                  // Compares the wanted rows with the cached range 10..12 to find only the new
                  // band. With cached 0..10 and wanted 1..11, the last branch gives rows 11..11;
                  // with cached 1..11 and wanted 0..10, the first gives rows 0..0; with no
                  // overlap, every row is redrawn.
                  if(params[10] != firstRow || params[12] != lastRow) {
                     if(params[10] >= firstRow && params[12] >= lastRow) {
                        if(params[10] > lastRow) {
                           rowFrom = firstRow;
                           rowTo = lastRow;
                        } else {
                           rowFrom = firstRow;
                           rowTo = params[10] - 1;
                        }
                     } else if(params[12] < firstRow) {
                        rowFrom = firstRow;
                        rowTo = lastRow;
                     } else {
                        rowFrom = params[12] + 1;
                        rowTo = lastRow;
                     }
                  }

                  // Same rule for columns, using the cached range 9..11.
                  if(params[9] != firstCol || params[11] != lastCol) {
                     int colFrom;
                     int colTo;
                     if(params[9] >= firstCol && params[11] >= lastCol) {
                        if(params[9] > lastCol) {
                           colFrom = firstCol;
                           colTo = lastCol;
                        } else {
                           colFrom = firstCol;
                           colTo = params[9] - 1;
                        }
                     } else if(params[11] < firstCol) {
                        colFrom = firstCol;
                        colTo = lastCol;
                     } else {
                        colFrom = params[11] + 1;
                        colTo = lastCol;
                     }

                     // New columns are drawn only across rows outside the new row band, since that
                     // band is drawn in full below; counts are inclusive, last minus first.
                     int rowCount = lastRow - firstRow;
                     int rowStart = firstRow;
                     if(params[10] != firstRow || params[12] != lastRow) {
                        if(params[10] >= firstRow && params[12] >= lastRow) {
                           rowCount -= rowTo - rowFrom + 1;
                           rowStart += rowTo - rowFrom + 1;
                        } else {
                           rowCount -= rowTo - rowFrom + 1;
                        }
                     }

                     if(rowCount >= 0) {
                        // Positions are derived from the tile indexes inside drawRegion, so the
                        // offset passed is 0, 0.
                        drawRegion(layerGraphics[layer][0], layer, colFrom, rowStart, colTo - colFrom, rowCount, 0, 0);
                     }

                     params[9] = firstCol;
                     params[11] = lastCol;
                  }

                  // Draws the new row band across the full new column range, then stores the new
                  // rows as cached.
                  if(params[10] != firstRow || params[12] != lastRow) {
                     drawRegion(layerGraphics[layer][0], layer, firstCol, rowFrom, lastCol - firstCol, rowTo - rowFrom, 0, 0);
                     params[10] = firstRow;
                     params[12] = lastRow;
                  }
               }

               if(g != null) {
                  // Without wrap or cell-fill bits (mask 273 = 256|16|1), the scroll is held
                  // inside the map and the layer is shifted on screen instead: scrollX -8 moves x
                  // right by 8 and uses scroll 0.
                  if(!hasFlag(layer, 273)) {
                     if(scrollX < 0) {
                        x -= scrollX;
                        scrollX = 0;
                     } else if(scrollX > params[5] - viewWidth) {
                        x -= scrollX - (params[5] - viewWidth);
                        scrollX = params[5] - viewWidth;
                     }
                  } else {
                     // Wrapping layers are brought non-negative so the modulo below stays within
                     // the buffer.
                     while(scrollX < 0) {
                        scrollX += params[7];
                     }
                  }

                  if(!hasFlag(layer, 290)) {
                     if(scrollY < 0) {
                        y -= scrollY;
                        scrollY = 0;
                     } else if(scrollY > params[6] - viewHeight) {
                        y -= scrollY - (params[6] - viewHeight);
                        scrollY = params[6] - viewHeight;
                     }
                  } else {
                     while(scrollY < 0) {
                        scrollY += params[8];
                     }
                  }

                  // Where the view starts and ends inside the wrapping buffer. With a 160-pixel
                  // buffer, a 128-pixel view and scroll 100, srcX is 100 and endX is 68, so the
                  // view splits into a 60-pixel piece and a 68-pixel piece.
                  int srcX = scrollX % params[7];
                  int srcY = scrollY % params[8];
                  int endX = (scrollX + viewWidth) % params[7];
                  int endY = (scrollY + viewHeight) % params[8];
                  GameCanvas.setClip(g, clipX, clipY, clipWidth, clipHeight, true);
                  // the buffer wraps around, so the view may need up to four blits
                  if(endX > srcX) {
                     // No wrap in either axis needs a single blit; a wrap in one axis needs two; a
                     // wrap in both needs four.
                     if(endY > srcY) {
                        drawCellAt(g, layer, srcX, srcY, viewWidth, viewHeight, x + 0, y + 0, clipX, clipY, clipWidth, clipHeight);
                     } else {
                        drawCellAt(g, layer, srcX, srcY, viewWidth, viewHeight - endY, x + 0, y + 0, clipX, clipY, clipWidth, clipHeight);
                        GameCanvas.setClip(g, clipX, clipY, clipWidth, clipHeight, true);
                        drawCellAt(g, layer, srcX, 0, viewWidth, endY, x + 0, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                     }
                  } else if(endY > srcY) {
                     drawCellAt(g, layer, srcX, srcY, viewWidth - endX, viewHeight, x + 0, y + 0, clipX, clipY, clipWidth, clipHeight);
                     GameCanvas.setClip(g, clipX, clipY, clipWidth, clipHeight, true);
                     drawCellAt(g, layer, 0, srcY, endX, viewHeight, viewWidth - endX + x, y + 0, clipX, clipY, clipWidth, clipHeight);
                  } else {
                     drawCellAt(g, layer, srcX, srcY, viewWidth - endX, viewHeight - endY, x + 0, y + 0, clipX, clipY, clipWidth, clipHeight);
                     GameCanvas.setClip(g, clipX, clipY, clipWidth, clipHeight, true);
                     drawCellAt(g, layer, srcX, 0, viewWidth - endX, endY, x + 0, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                     GameCanvas.setClip(g, clipX, clipY, clipWidth, clipHeight, true);
                     drawCellAt(g, layer, 0, srcY, endX, viewHeight - endY, viewWidth - endX + x, y + 0, clipX, clipY, clipWidth, clipHeight);
                     GameCanvas.setClip(g, clipX, clipY, clipWidth, clipHeight, true);
                     drawCellAt(g, layer, 0, 0, endX, endY, viewWidth - endX + x, viewHeight - endY + y, clipX, clipY, clipWidth, clipHeight);
                  }

                  // Leaves g with the caller's clip.
                  GameCanvas.setClip(g, clipX, clipY, clipWidth, clipHeight, true);
               }

            } else if(g != null) {
               // Unbuffered layers draw every visible tile each frame. Rows and columns round up,
               // and drawRegion's inclusive counts add one more to cover a partial tile: scroll 20
               // with 16-pixel tiles starts at column 1, drawn 4 pixels left of x.
               int cellX = scrollX;
               int cellY = scrollY;
               if(cellX < 0) {
                  cellX -= screenConfig[2];
               }

               if(cellY < 0) {
                  cellY -= screenConfig[5];
               }

               int firstCol = cellX / screenConfig[2];
               int firstRow = cellY / screenConfig[5];
               int cols = viewWidth / screenConfig[2];
               if(cols * screenConfig[2] < viewWidth) {
                  ++cols;
               }

               int rows = viewHeight / screenConfig[5];
               if(rows * screenConfig[5] < viewHeight) {
                  ++rows;
               }

               drawRegion(g, layer, firstCol, firstRow, cols, rows, firstCol * screenConfig[2] - scrollX + x, firstRow * screenConfig[5] - scrollY + y);
            }
         }
      }
   }

   /**
    * Skips pieces wholly outside the saved clip. Otherwise it narrows the clip to the destination
    * piece and draws the buffer offset by the source position, so only that window shows. Anchor
    * 20 is Graphics.TOP | Graphics.LEFT. clipRect only narrows, so callers reset the clip before
    * each piece.
    */
   private static void drawCellAt(Graphics g, int layer, int srcX, int srcY, int width, int height, int destX, int destY, int clipX, int clipY, int clipWidth, int clipHeight) {
      if(destX <= clipX + clipWidth && destY <= clipY + clipHeight && destX + width >= clipX && destY + height >= clipY) {
         GameCanvas.clipRect(g, destX, destY, width, height, true);
         GameCanvas.drawImage(g, layerImages[layer][0], destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT, true);
      }
   }

   /**
    * Draws tiles col..col+cols and row..row+rows, both inclusive, at x, y. For buffered layers the
    * start is the tile's pixel position modulo the buffer size, so column -1 of 16-pixel tiles in
    * a 160-pixel buffer lands at 144.
    */
   private static void drawRegion(Graphics g, int layer, int col, int row, int cols, int rows, int x, int y) {
      boolean buffered = hasFlag(layer, 4);
      boolean wrapX = hasFlag(layer, 1);
      boolean wrapY = hasFlag(layer, 2);
      int mapCols = layerParams[layer][2];
      int mapRows = layerParams[layer][3];
      int tileWidth = screenConfig[2];
      int tileHeight = screenConfig[5];
      int tileCount = mapCols * mapRows;
      int startX = x;
      int startY = y;
      if(buffered) {
         startX = x + col * screenConfig[2] % layerParams[layer][7];
         startY = y + row * screenConfig[5] % layerParams[layer][8];
         if(startX < 0) {
            startX += layerParams[layer][7];
         }

         if(startY < 0) {
            startY += layerParams[layer][8];
         }
      }

      // Wrapping maps bring indexes into range; for example column -1 of 20 becomes 19.
      if(wrapX) {
         while(col < 0) {
            col += mapCols;
         }

         while(col >= mapCols) {
            col -= mapCols;
         }
      } else if(!hasFlag(layer, 16)) {
         if(col < 0) {
            startX -= col * tileWidth;
            cols += col;
            col = 0;
            if(buffered && startX >= layerParams[layer][7]) {
               startX = 0;
            }
         }

         if(col + cols >= mapCols) {
            cols = mapCols - col - 1;
         }

         if(cols < 0) {
            return;
         }
      }

      if(wrapY) {
         while(row < 0) {
            row += mapRows;
         }

         while(row >= mapRows) {
            row -= mapRows;
         }
      } else if(!hasFlag(layer, 32)) {
         if(row < 0) {
            startY -= row * tileHeight;
            rows += row;
            row = 0;
            if(buffered && startY >= layerParams[layer][8]) {
               startY = 0;
            }
         }

         if(row + rows >= mapRows) {
            rows = mapRows - row - 1;
         }

         if(rows < 0) {
            return;
         }
      }

      int drawX = startX;
      int drawY = startY;

      while(rows-- >= 0) {
         drawX = startX;
         int colsLeft = cols;
         int mapCol = col;

         while(colsLeft-- >= 0) {
            int cell;
            // Cells past the end of the map are skipped, but the drawing position still moves on.
            if((cell = mapCol + row * mapCols) < tileCount) {
               int tile = readLayerByte(layer, 0, cell, false);
               // 255 marks an empty cell
               if(tile != 255) {
                  int attributes;
                  if(layerData[layer][1] == null) {
                     attributes = 0;
                  } else {
                     attributes = readLayerByte(layer, 1, cell, false);
                  }

                  // Type-0 tile sets draw frames with the attribute bits. Other types draw glyphs
                  // placed from a shifted corner: bit 1 adds a tile width, bit 2 a tile height,
                  // and bit 4 shifts x by a tile height, back when bit 1 is set.
                  if(layerTiles[layer].getType() == 0) {
                     layerTiles[layer].drawFrame(g, tile, drawX, drawY, attributes, tileWidth, tileHeight);
                  } else {
                     int glyphX = drawX;
                     int glyphY = drawY;
                     if((attributes & 1) != 0) {
                        glyphX += tileWidth;
                     }

                     if((attributes & 2) != 0) {
                        glyphY += tileHeight;
                     }

                     if((attributes & 4) != 0) {
                        if((attributes & 1) != 0) {
                           glyphX -= tileHeight;
                        } else {
                           glyphX += tileHeight;
                        }
                     }

                     layerTiles[layer].drawGlyph(g, tile, glyphX, glyphY, attributes, 0, 0);
                  }
               }
            }

            drawX += tileWidth;
            // Non-wrapping maps stop the row at the last column.
            if(++mapCol >= mapCols) {
               if(!wrapX) {
                  break;
               }

               mapCol = 0;
            }

            // Buffered drawing wraps to the buffer's left edge, matching the wrap drawLayer uses
            // when blitting.
            if(buffered && drawX >= layerParams[layer][7]) {
               drawX = 0;
            }
         }

         drawY += tileHeight;
         if(++row >= mapRows) {
            if(!wrapY) {
               break;
            }

            row = 0;
         }

         if(buffered && drawY >= layerParams[layer][8]) {
            drawY = 0;
         }
      }

      // drawX and drawY now sit one tile past the last tile drawn. If they did not wrap, one
      // rectangle covers the area. If they wrapped, the area splits at the buffer edge: part 0 is
      // the main block, 1 the piece wrapped in x at column 0, 2 the piece wrapped in y at row 0,
      // and 3 the corner.
      if(hasFlag(layer, 128)) {
         int right;
         int wrappedWidth;
         if(drawX > startX) {
            right = drawX;
            wrappedWidth = 0;
         } else {
            right = layerParams[layer][7];
            wrappedWidth = drawX;
         }

         int bottom;
         int wrappedHeight;
         if(drawY > startY) {
            bottom = drawY;
            wrappedHeight = 0;
         } else {
            bottom = layerParams[layer][8];
            wrappedHeight = drawY;
         }

         // record up to four rectangles where the drawn area wraps around the buffer
         for(int part = 0; part < 4; ++part) {
            // Pieces 1 and 3 need a horizontal wrap, and pieces 2 and 3 a vertical one.
            if((part != 1 && part != 3 || wrappedWidth != 0) && (part != 2 && part != 3 || wrappedHeight != 0)) {
               addCell(layer, part != 0 && part != 2?0:startX, part != 0 && part != 1?0:startY, part != 0 && part != 2?wrappedWidth:right - startX, part != 0 && part != 1?wrappedHeight:bottom - startY);
            }
         }
      }

   }

   /**
    * Writes into this layer's list at the shared count, which drawLayer resets.
    */
   private static final void addCell(int layer, int x, int y, int width, int height) {
      int[] region = layerRegions[layer][regionCount];
      region[0] = x;
      region[1] = y;
      region[2] = width;
      region[3] = height;
      ++regionCount;
   }

   /**
    * Converts the recorded buffer rectangles to map coordinates and unions them into bounds as
    * left, top, right, bottom. bounds is written only when at least one region exists. With a
    * 160-pixel buffer and alignedX 224, bufferX is 64: region x 96 maps to 256, and region x 16,
    * being before bufferX, maps to 16 + 224 - 64 + 160 = 336.
    */
   static void computeCells(int layer, int[] bounds) {
      int count = regionCount;
      if(count > 0) {
         int bufferWidth = layerParams[layer][7];
         int bufferHeight = layerParams[layer][8];
         int[] params = layerParams[layer];
         int originX = params[13];
         int originY = params[14];
         int cellWidth;
         int cellHeight;
         if(hasFlag(layer, 256)) {
            cellWidth = params[2];
            cellHeight = params[3];
         } else {
            cellWidth = screenConfig[2];
            cellHeight = screenConfig[5];
         }

         int modX = originX % cellWidth;
         int modY = originY % cellHeight;
         if(modX < 0) {
            modX = cellWidth + modX;
         }

         if(modY < 0) {
            modY = cellHeight + modY;
         }

         int alignedX = originX - modX;
         int alignedY = originY - modY;
         int bufferX;
         // For wrapping layers a negative aligned origin is taken modulo the buffer and made
         // positive.
         if(hasFlag(layer, 273) && alignedX < 0) {
            bufferX = params[7] + alignedX % params[7];
         } else {
            bufferX = alignedX % params[7];
         }

         int bufferY;
         if(hasFlag(layer, 290) && alignedY < 0) {
            bufferY = params[8] + alignedY % params[8];
         } else {
            bufferY = alignedY % params[8];
         }

         int[][] regions = layerRegions[layer];
         int[] first = regions[0];
         bounds[0] = first[0] + alignedX - bufferX;
         if(first[0] < bufferX) {
            bounds[0] += bufferWidth;
         }

         bounds[1] = first[1] + alignedY - bufferY;
         if(first[1] < bufferY) {
            bounds[1] += bufferHeight;
         }

         bounds[2] = bounds[0] + first[2];
         bounds[3] = bounds[1] + first[3];

         for(int i = 1; i < count; ++i) {
            int[] region = regions[i];
            int left = region[0] + alignedX - bufferX;
            if(region[0] < bufferX) {
               left += bufferWidth;
            }

            int top = region[1] + alignedY - bufferY;
            if(region[1] < bufferY) {
               top += bufferHeight;
            }

            GameCanvas.unionRect(bounds, left, top, left + region[2], top + region[3]);
         }

      }
   }

   /**
    * With flip flag 8, y is measured from the bottom: map height 480, view 160 and y 0 give 320.
    */
   private static final int flipY(int layer, int y) {
      if(hasFlag(layer, 8)) {
         y = layerParams[layer][6] - screenConfig[1] - y;
      }

      return y;
   }

   /**
    * Always sets layer 0's scroll. Clamped axes keep the view inside the map: width 512 and view
    * 128 clamp an x of 400 to 383.
    */
   static final void setLayerOffset(int ignoredLayer, int x, int y) {
      layerParams[0][13] = x;
      layerParams[0][14] = flipY(0, y);
      if(hasFlag(0, 16)) {
         if(layerParams[0][13] < 0) {
            layerParams[0][13] = 0;
         } else if(layerParams[0][13] + screenConfig[0] >= layerParams[0][5]) {
            layerParams[0][13] = layerParams[0][5] - screenConfig[0] - 1;
         }
      }

      if(hasFlag(0, 32)) {
         if(layerParams[0][14] < 0) {
            layerParams[0][14] = 0;
         } else if(layerParams[0][14] + screenConfig[1] >= layerParams[0][6]) {
            layerParams[0][14] = layerParams[0][6] - screenConfig[1] - 1;
         }
      }

   }

   /**
    * Undoes flipY, so callers get back the y they passed to setLayerOffset, unless clamping
    * changed it.
    */
   static final int getOffsetY(int layer) {
      if(hasFlag(layer, 8)) {
         return layerParams[layer][6] - screenConfig[1] - layerParams[layer][14];
      } else {
         return layerParams[layer][14];
      }
   }

   /**
    * Reads the tile plane at col, row after the flip; the indexes are not checked against the map
    * size.
    */
   static final int getTile(int layer, int col, int row) {
      return tileAt(layer, 0, col, flipY(layer, row));
   }

   /**
    * Layers without an attribute plane report 0.
    */
   static final int getTileAttr(int layer, int col, int row) {
      row = flipY(layer, row);
      return layerData[layer][1] == null?0:tileAt(layer, 1, col, row);
   }

   /**
    * Draws a sprite frame into a layer's buffer; force draws it whole, and otherwise only inside
    * the regions recorded since the last reset.
    */
   static final void drawSpriteToLayer(int layer, SpriteFont sprite, int frame, int x, int y, int transform, boolean force) {
      drawLayerCells(0, layer, sprite, 0, frame, x, y, 0, 0, transform, force);
   }

   /**
    * Does nothing unless some region is recorded or force is set. kind is always 0, so source is a
    * SpriteFont and the width and height arguments pass only to the glyph draw.
    */
   private static void drawLayerCells(int unusedGroup, int layer, Object source, int unusedOrder, int frame, int x, int y, int width, int height, int transform, boolean force) {
      int kind = 0;
      if(regionCount != 0 || force) {
         int[] params = layerParams[layer];
         int offsetX = 0;
         int offsetY = 0;
         int spriteWidth = 0;
         int spriteHeight = 0;
         if(kind == 0) {
            offsetX = ((SpriteFont)source).getOffsetX(frame);
            offsetY = ((SpriteFont)source).getOffsetY(frame);
            spriteWidth = ((SpriteFont)source).getBoundsWidth(frame);
            spriteHeight = ((SpriteFont)source).getBoundsHeight(frame);
         } else if(kind == 1 || kind == 2 || kind == 3 || kind == 4) {
            spriteWidth = width;
            spriteHeight = height;
         }

         // Transform bit 1 mirrors the offset in x, bit 2 in y, and bit 4 swaps the axes along
         // with the sprite size, so the box matches the drawn image.
         if((transform & 1) != 0) {
            offsetX = -offsetX - spriteWidth;
         }

         if((transform & 2) != 0) {
            offsetY = -offsetY - spriteHeight;
         }

         if((transform & 4) != 0) {
            int oldX = offsetX;
            offsetX = -offsetY - spriteHeight;
            offsetY = oldX;
            int oldWidth = spriteWidth;
            spriteWidth = spriteHeight;
            spriteHeight = oldWidth;
         }

         int localY = flipY(layer, y);
         int originX = params[13];
         int originY = params[14];
         int cellWidth;
         int cellHeight;
         if(hasFlag(layer, 256)) {
            cellWidth = params[2];
            cellHeight = params[3];
         } else {
            cellWidth = screenConfig[2];
            cellHeight = screenConfig[5];
         }

         int modX = originX % cellWidth;
         int modY = originY % cellHeight;
         if(modX < 0) {
            modX = cellWidth + modX;
         }

         if(modY < 0) {
            modY = cellHeight + modY;
         }

         int alignedX = originX - modX;
         int alignedY = originY - modY;
         // Sprite position relative to the cell-aligned origin, which sits at bufferX, bufferY
         // inside the buffer.
         int relX = x - alignedX;
         int relY = localY - alignedY;
         if(hasFlag(layer, 273) && alignedX < 0) {
            alignedX = params[7] + alignedX % params[7];
         }

         if(hasFlag(layer, 290) && alignedY < 0) {
            alignedY = params[8] + alignedY % params[8];
         }

         // splitX and splitY are the distances from that point to the buffer's right and bottom
         // edges; relative positions at or past them wrap to the buffer's start.
         int bufferX = alignedX % params[7];
         int bufferY = alignedY % params[8];
         int splitX = params[7] - bufferX;
         int splitY = params[8] - bufferY;
         Graphics bufferGraphics = layerGraphics[layer][0];
         int clipX = GameCanvas.getClipX(bufferGraphics, true);
         int clipY = GameCanvas.getClipY(bufferGraphics, true);
         int clipWidth = GameCanvas.getClipWidth(bufferGraphics, true);
         int clipHeight = GameCanvas.getClipHeight(bufferGraphics, true);
         // With force, a single pass runs with no region test.
         int count = 1;
         if(!force) {
            count = regionCount;
         }

         int bufferWidth = params[7];
         int bufferHeight = params[8];
         int savedWidth = SpriteFont.boundsWidth;
         int savedHeight = SpriteFont.boundsHeight;
         // Sprite bounds are set to the buffer size while drawing and restored at the end, since
         // other users share these statics.
         SpriteFont.boundsWidth = bufferWidth;
         SpriteFont.boundsHeight = bufferHeight;
         int left = relX + offsetX;
         int top = relY + offsetY;
         int right = left + spriteWidth;
         int bottom = top + spriteHeight;

         for(int i = 0; i <= 0; ++i) {
            for(int j = 0; j <= 0; ++j) {
               // Sprites wholly outside the buffer span are skipped.
               if(left <= bufferWidth && bottom >= 0 && right >= 0 && top <= bufferHeight) {
                  int n = count;
                  while(--n >= 0) {
                     int[] region = null;
                     if(!force) {
                        region = layerRegions[layer][n];
                        // Each region is moved into coordinates relative to the aligned origin,
                        // the same way computeCells does, and tested for overlap with the sprite
                        // box.
                        int regionX = region[0] - bufferX;
                        if(region[0] < bufferX) {
                           regionX += params[7];
                        }

                        if(left >= regionX + region[2] || right < regionX) {
                           continue;
                        }

                        int regionY = region[1] - bufferY;
                        if(region[1] < bufferY) {
                           regionY += params[8];
                        }

                        if(top >= regionY + region[3] || bottom < regionY) {
                           continue;
                        }
                     }

                     // the sprite may straddle the buffer's wrap edges
                     if(left < splitX) {
                        // Top-left piece: relative coordinates below both splits land at bufferX
                        // plus the offset. Drawing coordinates add back the offset so the frame's
                        // own anchor lines up.
                        if(top < splitY) {
                           drawCellPiece(bufferGraphics, source, frame, transform, bufferX, bufferY, splitX, splitY, bufferX + left - offsetX, bufferY + top - offsetY, width, height, kind, clipX, clipY, clipWidth, clipHeight, region, force);
                        }

                        // A sprite crossing the bottom split is drawn again shifted up by splitY
                        // into the strip that starts at row 0; bufferY 0 means no such strip.
                        if(bottom >= splitY && bufferY != 0) {
                           drawCellPiece(bufferGraphics, source, frame, transform, bufferX, 0, splitX, bufferY, bufferX + left - offsetX, top - offsetY - splitY, width, height, kind, clipX, clipY, clipWidth, clipHeight, region, force);
                        }
                     }

                     // Same for the right split, into the strip that starts at column 0.
                     if(right >= splitX && bufferX != 0) {
                        if(top < splitY) {
                           drawCellPiece(bufferGraphics, source, frame, transform, 0, bufferY, bufferX, splitY, left - offsetX - splitX, bufferY + top - offsetY, width, height, kind, clipX, clipY, clipWidth, clipHeight, region, force);
                        }

                        if(bottom >= splitY && bufferY != 0) {
                           drawCellPiece(bufferGraphics, source, frame, transform, 0, 0, bufferX, bufferY, left - offsetX - splitX, top - offsetY - splitY, width, height, kind, clipX, clipY, clipWidth, clipHeight, region, force);
                        }
                     }
                  }
               }
            }
         }

         // Restores the buffer's clip, which each piece narrowed.
         GameCanvas.setClip(bufferGraphics, clipX, clipY, clipWidth, clipHeight, true);
         SpriteFont.boundsWidth = savedWidth;
         SpriteFont.boundsHeight = savedHeight;
      }

   }

   /**
    * Resets the clip to the saved one, narrows it to the buffer quadrant and, unless forced, to
    * the region, then draws with the given kind.
    */
   private static void drawCellPiece(Graphics g, Object source, int frame, int transform, int clipLeft, int clipTop, int clipW, int clipH, int drawX, int drawY, int width, int height, int kind, int savedX, int savedY, int savedWidth, int savedHeight, int[] region, boolean force) {
      GameCanvas.setClip(g, savedX, savedY, savedWidth, savedHeight, true);
      GameCanvas.clipRect(g, clipLeft, clipTop, clipW, clipH, true);
      if(!force) {
         GameCanvas.clipRect(g, region[0], region[1], region[2], region[3], true);
      }

      if(kind == 0) {
         ((SpriteFont)source).drawGlyphLayer(g, frame, drawX, drawY, transform, width, height);
      } else if(kind == 4) {
         GameCanvas.drawImage(g, (OffscreenImage)source, drawX, drawY, Graphics.TOP | Graphics.LEFT, true);
      } else if(kind == 1) {
         GameCanvas.drawRect(g, drawX, drawY, width, height, true);
      } else if(kind == 2) {
         GameCanvas.fillRect(g, drawX, drawY, width, height, true);
      } else if(kind == 3) {
         GameCanvas.drawShape(g, drawX, drawY, width, height);
      }

   }

   /**
    * Marks a map-coordinate rectangle for repaint on a buffered layer. In cell-fill mode it is
    * clipped to the buffer's map extent and cleared with fillRect, which also records it. In tile
    * mode it becomes a tile range clamped to the cached columns and rows and redrawn into the
    * buffer.
    */
   static void invalidateRect(int layer, int x, int y, int width, int height) {
      if(hasFlag(layer, 4)) {
         if(hasFlag(layer, 256)) {
            int[] params = layerParams[layer];
            int left = params[5];
            int top = params[6];
            int right = left + params[7];
            int bottom = top + params[8];
            int endX = x + width;
            int endY = y + height;
            // Only rectangles overlapping the buffer's map extent (left, top, right, bottom) are
            // cleared.
            if(endY > top && bottom > y && endX > left && right > x) {
               if(x < left) {
                  width -= left - x;
                  x = left;
               }

               if(y < top) {
                  height -= top - y;
                  y = top;
               }

               if(endX > right) {
                  width = right - x;
               }

               if(endY > bottom) {
                  height = bottom - y;
               }

               fillRect(layer, x, y, width, height);
            }

         } else {
            int[] params = layerParams[layer];
            int left = params[9] * screenConfig[2];
            int top = params[10] * screenConfig[5];
            int right = left + params[7];
            int bottom = top + params[8];
            int endY = y + height;
            if(endY > top && bottom > y && x + width > left && right > x) {
               int cellX = x;
               int cellY = y;
               // Negative positions are shifted by one tile before dividing, as in drawLayer.
               if(x < 0) {
                  cellX = x - screenConfig[2];
               }

               if(y < 0) {
                  cellY = y - screenConfig[5];
               }

               int firstCol = cellX / screenConfig[2];
               int firstRow = cellY / screenConfig[5];
               int lastCol = (cellX + width - 1) / screenConfig[2];
               int lastRow = (cellY + height - 1) / screenConfig[5];
               if(firstCol < params[9]) {
                  firstCol = params[9];
               }

               if(firstRow < params[10]) {
                  firstRow = params[10];
               }

               if(lastCol > params[11]) {
                  lastCol = params[11];
               }

               if(lastRow > params[12]) {
                  lastRow = params[12];
               }

               drawRegion(layerGraphics[layer][0], layer, firstCol, firstRow, lastCol - firstCol, lastRow - firstRow, 0, 0);
            }
         }
      }

   }

   /**
    * Reads one cell as an unsigned byte (0..255) or, when wide, as a 16-bit value at byte offset
    * index * 2 masked to 0..65535.
    */
   private static int readLayerByte(int layer, int plane, int index, boolean wide) {
      return wide?GameCanvas.readShort(layerData[layer][plane], index << 1) & '\uffff':layerData[layer][plane][index] & 255;
   }

   /**
    * Cells are row-major, row times map columns plus column.
    */
   private static final int tileAt(int layer, int plane, int col, int row) {
      return readLayerByte(layer, plane, row * layerParams[layer][2] + col, false);
   }

   /**
    * Sets layer 0 up in cell-fill mode with 32-pixel cells and fill colour 0. The buffer is one
    * cell larger than the view each way, 160 by 192, and the image is at least 128 by 160.
    * params[9] is set to 1 so the first drawLayer clears the whole buffer. The arguments are not
    * read.
    */
   static void createBackLayer(int unusedLayer, int unusedX, int unusedY, int unusedWidth, int unusedHeight, int unusedColor) {
      if(!layersInitialized) {
         return;
      } else {
         allocLayer(0, false);
         layerParams[0][2] = 32;
         layerParams[0][3] = 32;
         layerParams[0][4] = 0;
         layerParams[0][7] = screenConfig[0] + 32;
         layerParams[0][8] = screenConfig[1] + 32;
         int width = layerParams[0][7];
         int height = layerParams[0][8];
         if(width < 128) {
            width = 128;
         }

         if(height < 160) {
            height = 160;
         }

         layerImages[0][0] = OffscreenImage.create(width, height);
         layerGraphics[0][0] = layerImages[0][0].image.getGraphics();
         setFlag(0, 64, true);
         setFlag(0, 128, true);
         setFlag(0, 4, true);
         setFlag(0, 256, true);
         layerParams[0][9] = 1;
         layerParams[0][10] = 0;
         layerParams[0][5] = 0;
         layerParams[0][6] = 0;
         layerParams[0][0] = 1;
         layerParams[0][1] = 1;
         layerParams[0][13] = 0;
         layerParams[0][14] = 0;
      }
   }

   /**
    * Clears a rectangle in the layer colour at its position modulo the buffer size, splitting it
    * where it crosses the right or bottom edge and recording each piece. In a 160 by 192 buffer, x
    * 150 and width 32 give a 22-pixel piece at x 0 and a 10-pixel piece at x 150.
    */
   private static void fillRect(int layer, int x, int y, int width, int height) {
      Graphics g = layerGraphics[layer][0];
      g.setColor(layerParams[layer][4]);
      int bufferWidth = layerParams[layer][7];
      int bufferHeight = layerParams[layer][8];
      int left = x % bufferWidth;
      if(left < 0) {
         left += bufferWidth;
      }

      int top = y % bufferHeight;
      if(top < 0) {
         top += bufferHeight;
      }

      // split the rectangle where it wraps around the buffer edges
      if(left + width > bufferWidth) {
         // When both edges are crossed, the corner piece at 0, 0 is filled first and the
         // right-side piece is cut down to the rows above the bottom edge.
         int wrappedHeight = height;
         if(top + height > bufferHeight) {
            GameCanvas.fillRect(g, 0, 0, left + width - bufferWidth, top + height - bufferHeight, true);
            addCell(layer, 0, 0, left + width - bufferWidth, top + height - bufferHeight);
            wrappedHeight = bufferHeight - top;
         }

         GameCanvas.fillRect(g, 0, top, left + width - bufferWidth, wrappedHeight, true);
         addCell(layer, 0, top, left + width - bufferWidth, wrappedHeight);
         width = bufferWidth - left;
      }

      // The part below the bottom edge wraps to row 0 over the columns left after the horizontal
      // split.
      if(top + height > bufferHeight) {
         GameCanvas.fillRect(g, left, 0, width, top + height - bufferHeight, true);
         addCell(layer, left, 0, width, top + height - bufferHeight);
         height = bufferHeight - top;
      }

      GameCanvas.fillRect(g, left, top, width, height, true);
      addCell(layer, left, top, width, height);
   }
}
