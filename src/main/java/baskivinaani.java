/*
 * Plays a timed music demo: each frame spawns dots at a point that drifts around the screen, and
 * each dot glides over about 80 frames to a random pixel, coloured from the same pixel of the
 * image. Arrived dots are stamped into an offscreen buffer that is redrawn first every frame, so
 * the picture builds up. A caption bar types out lines, the screen flashes inverted, and the
 * sketch exits after 140 seconds.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;

public class baskivinaani extends PApplet {

  Minim minim;         // variable for minim library
  AudioPlayer player;  // audio player object from minim library

  final int scale = 1;
 
  PImage img;
  PGraphics buffer;
  PFont font;
  
  String[] txt = new String[] {
    " ",
    "Ai ko tulikin hiano!",
    "The Sample Squad lahjoittaa",
    "Baskivinaani",
    "Koskivinaanibala?",
    "Kaskibanaanivola...",
    "Vaskibonaanikila!",
    "Ja ihan vaan tiedoksi,",
    "että meitsi ei tod. halua",
    "Kootikelminä touhusi Zorb",
    "Mussiikkit mäjjäytti Quill",
    "Ja sitte vielä:",
    "Greetings to Pantso!",
    " ",
    };
    
    
    class Part {
      float x, y, dx, dy, dex, dey; // current position, delta of movement, destination
      float r;
      int c;
      Part(
        float x, float y, 
        float dex, float dey, int c, int size) 
      {
        this.x = x; this.y = y;
        this.dex = dex; this.dey = dey;
        this.c = c; 
        r = size / scale;
        // The step covers one eightieth of the distance, e.g. from x 960 to 1760 gives 10 pixels
        // per frame.
        dx = (dex - x) / 80; // movement delta
        dy = (dey - y) / 80;
      }
      /**
       * Returns false once the dot has arrived, after stamping it into the buffer, so it must run
       * between buffer.beginDraw and endDraw.
       */
      public boolean update() 
      {
        x += dx; y += dy;
        fill(c); ellipse(x,y,r,r);
        if(abs(x-dex) < 1 && abs(y-dey) < 1) {
          buffer.fill(c);
          buffer.ellipse(dex,dey,r,r);   
          return false;
        }
        return true;
      }
    }
    
    ArrayList<Part> parts = new ArrayList<Part>();

    int startTime = -1;
    public void setup() {
      
      frameRate(60);
      size(1920,1080,P2D);
      background(30); noStroke(); noCursor();
      buffer = createGraphics(width,height,P2D);
      buffer.beginDraw();
      buffer.background(30);
      buffer.noStroke();
      buffer.endDraw();
      
      img = loadImage("viskibanaani.png");
      img.loadPixels();
      font = loadFont("vuonti.vlw");
      textFont(font, 40);
      textAlign(CENTER);
      
      minim = new Minim(this);
      player = minim.loadFile("sammalta_katolla.mp3");
      player.play();
      startTime = millis();
    }
    
    int dotSize = 0;
    public void draw() 
    {  
      int elapsed = millis() - startTime;
      image(buffer,0,0);
      // The point swings up to 900 pixels either side of centre; the x and y periods differ, so
      // the path does not simply repeat as a circle.
      float cx = width / 2 + sin(elapsed*0.00030f) * 900 / scale; // center point of movement
      float cy = height / 2 + cos(elapsed*0.00040f) * 600 / scale;
      // Shrinks by one per second from 85 and stops at 9 after 76 seconds.
      dotSize = 85-elapsed / 1000;
      if(dotSize < 9) {
        dotSize = 9;
      }
      int k = elapsed / 120;
      // The spawn rate grows with the square of time: at 60 s, k is 500 and 3 dots spawn per
      // frame; at 120 s, 11 do. Spawning stops at 134 s.
      int maxNew = 1 + k * k / 100000;
      for(int i = 0; (elapsed < 134000) && (i < maxNew); i++) { 
        int randX = (int)random(width);
        int randY = (int)random(height);
        // The image is read at scale times the window size, so it must be at least that large. The
        // mask clears the low alpha nibble: alpha 0xFF becomes 0xF0.
        Part part = new Part(cx, cy, randX, randY, img.pixels[randX*scale + randY*scale*width*scale] & 0xf0ffffff, dotSize);
        parts.add(part);
      }
      buffer.beginDraw();
      for(int i = 0; i < parts.size(); i++) {
        if(!parts.get(i).update()) {
            parts.remove(i);
            // Steps back so the element shifted into slot i is not skipped.
            i--; 
        }
      }
      buffer.endDraw();
      // cross
      stroke(0); strokeWeight(2);
      line(cx, 0, cx, height);
      line(0, cy, width, cy);
      noStroke();
      
      fill(0);
      rect(0,900,width,64);
      fill(255,255,240);
      int textIndex = elapsed / 10000;
      if(textIndex >= txt.length) {
        textIndex = txt.length-1;
      } 
      // One character every 150 ms; each line holds for 10 seconds.
      int charCount = (elapsed % 10000) / 150;
      if(charCount >= txt[textIndex].length()) {
        charCount = txt[textIndex].length();
      }
      int shift = 0;
      // After 7 seconds the line slides out at one pixel per ms, left on even lines and right on
      // odd ones.
      if((elapsed % 10000) > 7000) {
        shift = (elapsed % 10000) - 7000;
        if(((elapsed / 10000) % 2) == 0) {
          shift = -shift;
        }
      }
      int offset = shift / scale;
      text(txt[textIndex].substring(0,charCount), width/2 + offset,945);
      
      // briefly invert the screen colours
      if((elapsed < 134000 ) && ((elapsed % 4800) > 100) && ((elapsed % 4800) < 250)) {
        loadPixels();
        for (int i = 0; i < width*height;i++) {
          // Inverts the RGB bits; subtracting 0x1000000 wraps the result so alpha becomes 0xFF.
          pixels[i] = (0xFFFFFF - (pixels[i] & 0xFFFFFF)) - 0x1000000;
        }    
        updatePixels();
      }
      
      if(elapsed > 140000) {
        exit();
      }
    }
    
    
    /**
     * Any command-line arguments are appended after the full-screen defaults.
     */
    static public void main(String args[]) {
    String[] argsWithDefaults = new String[] { "--full-screen", "--bgcolor=#666666", "--hide-stop", "baskivinaani" };
    if(args != null) {
      PApplet.main(concat(argsWithDefaults,args));
    } else {
      PApplet.main(argsWithDefaults);
    }
  }

}
