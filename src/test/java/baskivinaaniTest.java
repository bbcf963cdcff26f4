/*
 * Runs the baskivinaani sketch once, full-screen, for the whole test class, and checks its timing,
 * sound, dots, captions and flashes by steering its clock. The Sketch subclass hooks Processing's
 * pre and post events around each frame. Before a frame, pre rewinds startTime to hold the clock
 * and snapshots parts. After it, post diffs parts to find new dots, samples the buffer where a
 * watched dot vanished, copies the screen on request, and then counts the frame. Tests set hold,
 * watched or capture and then wait on the frame counter.
 */
import static org.junit.Assert.*;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.opengl.PGraphics2D;

public class baskivinaaniTest {

  // The sketch itself, but exit() is only recorded; the timeline can be held at a moment, and what
  // each frame spawned and drew is read after it.
  public static class Sketch extends baskivinaani {
    /**
     * A value of -1 leaves the clock running; any value from 0 up freezes elapsed time there.
     */
    volatile int hold = -1;
    volatile int frames;
    volatile boolean exitCalled;
    volatile boolean capture;
    volatile int[] screen;
    volatile List<Part> spawned;
    volatile Part watched;
    volatile int landedColour;
    Set<Part> before;
    public Sketch() {
      registerMethod("pre", this);
      registerMethod("post", this);
    }

    public void pre() {
      if(hold >= 0) {
        // This runs before every frame, so millis() - startTime reads as hold each frame rather
        // than drifting onward.
        startTime = millis() - hold;
      }
      // This is copied before draw so that post can subtract it and keep only the parts that the
      // frame added.
      before = new HashSet<Part>(parts);
    }

    public void post() {
      List<Part> added = new ArrayList<Part>(parts);
      added.removeAll(before);
      spawned = added;
      if(watched != null && !parts.contains(watched)) {
        buffer.loadPixels();
        // This reads the pixel at the dot's truncated destination, indexed as x + y*width.
        landedColour = buffer.pixels[(int)watched.dex + (int)watched.dey*width];
        watched = null;
      }
      if(capture) {
        loadPixels();
        screen = pixels.clone();
        capture = false;
      }
      // The counter goes up last, so a waiter never sees a new count before spawned, landedColour
      // and screen are set.
      frames++;
    }

    /**
     * Only recording the call keeps the sketch running for the remaining tests after the 140 s
     * check.
     */
    public void exit() {
      exitCalled = true;
    }
  }

  static Sketch sketch;

  @BeforeClass
  public static void start() throws InterruptedException {
    sketch = new Sketch();
    PApplet.runSketch(new String[] { "--full-screen", "--bgcolor=#666666", "--hide-stop", "baskivinaani" }, sketch);
    waitFrames(3);
  }

  static void waitFrames(int count) throws InterruptedException {
    // The count is relative to the current frame, and the deadline turns a stalled sketch into a
    // failure after 120 s.
    int end = sketch.frames + count;
    long deadline = System.currentTimeMillis() + 120000;
    while(sketch.frames < end) {
      assertTrue("the sketch stopped drawing", System.currentTimeMillis() < deadline);
      Thread.sleep(5);
    }
  }

  // Holds the timeline at elapsed ms and waits until a whole frame has been drawn there.
  static void at(int elapsed) throws InterruptedException {
    sketch.hold = elapsed;
    // The first frame may already be under way when hold changes, so only the second is surely
    // drawn at the held time.
    waitFrames(2);
  }

  static int[] screenAt(int elapsed) throws InterruptedException {
    at(elapsed);
    sketch.capture = true;
    waitFrames(1);
    return sketch.screen;
  }

  @Test
  public void startsFullScreenAndEndsAfter140Seconds() throws InterruptedException {
    assertEquals(1920, sketch.width);
    assertEquals(1080, sketch.height);
    assertTrue(sketch.g instanceof PGraphics2D);
    assertTrue(sketch.frame.isUndecorated());
    assertEquals(Cursor.CUSTOM_CURSOR, sketch.getCursor().getType());
    at(139900);
    assertFalse(sketch.exitCalled);
    at(140100);
    assertTrue(sketch.exitCalled);
  }

  @Test
  public void playsTheSoundtrack() {
    assertTrue(sketch.player.getMetaData().fileName().endsWith("sammalta_katolla.mp3"));
    assertTrue(sketch.player.position() > 0);
  }

  @Test
  public void dotsFlyFromTheWanderingCentreToThePictureAndLand() throws InterruptedException {
    PImage picture = new PImage(1920, 1080);
    for(int i = 0; i < picture.pixels.length; i++) {
      // Each pixel's colour is its own index, so a dot's colour reveals its target; for example,
      // x=5, y=2 is 5+2*1920=3845.
      picture.pixels[i] = 0xFF000000 | i;
    }
    sketch.img = picture;
    at(30500);
    assertEquals(1, sketch.spawned.size());
    baskivinaani.Part dot = sketch.spawned.get(0);
    // The dot starts one step before the wandering centre.
    assertEquals(960 + Math.sin(30500 * 0.0003) * 900, dot.x - dot.dx, 1);
    assertEquals(540 + Math.cos(30500 * 0.0004) * 600, dot.y - dot.dy, 1);
    // Another 79 steps carry the dot onto its destination.
    assertEquals(dot.dex, dot.x + 79 * dot.dx, 0.5);
    assertEquals(0xF0000000 | ((int)dot.dex + (int)dot.dey*1920), dot.c);
    assertEquals(55, dot.r, 0);
    sketch.watched = dot;
    // 85 frames give the dot room to finish its flight and be removed.
    waitFrames(85);
    assertNull(sketch.watched);
    for(int shift = 0; shift < 24; shift += 8) {
      assertEquals(dot.c >> shift & 0xFF, sketch.landedColour >> shift & 0xFF, 17);
    }
    at(120500);
    assertEquals(11, sketch.spawned.size());
    assertEquals(9, sketch.spawned.get(0).r, 0);
    at(134500);
    assertEquals(0, sketch.spawned.size());
  }

  // Left and right ends of the lit pixels on the caption bar.
  static int[] captionEnds(int elapsed) throws InterruptedException {
    int[] screen = screenAt(elapsed);
    int[] ends = { 1920, -1 };
    for(int y = 905; y < 960; y++) {
      for(int x = 0; x < 1920; x++) {
        // A pixel counts as lit when its green channel is above 0x80.
        if((screen[x + y*1920] & 0xFF00) > 0x8000) {
          ends[0] = Math.min(ends[0], x);
          ends[1] = Math.max(ends[1], x);
        }
      }
    }
    return ends;
  }

  @Test
  public void typesEachCaptionOnTheBarAndSlidesItOffByTurns() throws InterruptedException {
    float typed = sketch.textWidth("The Sa");
    int[] ends = captionEnds(21000);
    assertEquals(960 - typed / 2, ends[0], 6);
    assertEquals(960 + typed / 2, ends[1], 6);
    // The caption slides 1000 px per second, right edge leftward at 27–28 s and left edge
    // rightward at 17–18 s.
    assertEquals(captionEnds(27000)[1] - 1000, captionEnds(28000)[1], 3);
    assertEquals(captionEnds(17000)[0] + 1000, captionEnds(18000)[0], 3);
  }

  @Test
  public void flashesInvertedJustAfterEach4800MsUntil134Seconds() throws InterruptedException {
    // This pixel at x=5, y=930 lies inside the caption bar rows scanned above.
    int bar = 5 + 930*1920;
    assertEquals(0xFFFFFF, screenAt(14575)[bar] & 0xFFFFFF);
    assertEquals(0, screenAt(14450)[bar] & 0xFFFFFF);
    assertEquals(0, screenAt(14700)[bar] & 0xFFFFFF);
    assertEquals(0, screenAt(134575)[bar] & 0xFFFFFF);
  }
}
