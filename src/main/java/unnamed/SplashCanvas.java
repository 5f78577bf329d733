/*
 * Shows a splash screen: a solid background with an image centered on it, chosen by screen width,
 * until about three seconds pass or the user presses a key or taps. The constructor loads the
 * image and starts a thread whose run loop adds 100 to elapsed for each 100 ms sleep. The input
 * handlers push elapsed past the limit under the same lock, and the loop then calls
 * owner.exitSplash().
 */
package unnamed;

import lanvirel.PSFX;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {

   private PSFX owner;

   private int backgroundColor;
   private int foregroundColor;

   private Image splashImage;

   private Font font;

   private int width;
   private int height;

   private int centerX;
   private int centerY;

   private Thread thread;

   private volatile int elapsed;

   public SplashCanvas(PSFX owner, int backgroundColor, int foregroundColor) {
      this.owner = owner;
      this.backgroundColor = backgroundColor;
      this.foregroundColor = foregroundColor;
      font = Font.getDefaultFont();
      width = getWidth();
      height = getHeight();
      elapsed = 0;
      loadSplashImage();
      thread = new Thread(this);
      thread.start();
   }

   private void loadSplashImage() {
      // A color of -1 selects the default: black background, white foreground.
      if(backgroundColor == -1)
         backgroundColor = 0x00000000;
      if(foregroundColor == -1)
         foregroundColor = 0x00ffffff;

      try {
         // A width of 176 gives the medium image; above 180 gives large, and 140 or less gives
         // small.
         if (width > 180)
            splashImage = Image.createImage("/splash_large.png");
         else if (width > 140)
            splashImage = Image.createImage("/splash_medium.png");
         else
            splashImage = Image.createImage("/splash_small.png");

      } catch(IOException ioe) {
         // With no image, paint draws only the background.
         splashImage = null;
         owner.addLogEntry("Error loading image: " + ioe.getMessage());
      } catch(OutOfMemoryError oome) {
         splashImage = null;
         owner.addLogEntry("Error loading image: " + oome.toString());
      }
   }

   // Any key press ends the splash on the next tick.
   protected synchronized void keyPressed(int key) {
      // 3100 is past the 3000 limit in run, so the loop exits after its current sleep.
      elapsed = 3100;
   }

   public void paint(Graphics g) {
      // Sizes are read again here because full-screen mode can change them after construction.
      this.setFullScreenMode(true);
      width = getWidth();
      height = getHeight();
      centerX = width / 2;
      centerY = height / 2;

      // Clear the background.
      g.setColor(backgroundColor);
      g.fillRect(0, 0, width, height);
      g.setColor(foregroundColor);
      g.setFont(font);

      if(splashImage != null)
         g.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
   }

   // A tap ends the splash on the next tick.
   protected synchronized void pointerPressed(int x, int y) {
      elapsed = 3100;
   }

   public void run() {
      // Show the splash for about three seconds unless dismissed earlier.
      elapsed = 0;
      // Starting from 0, this takes 31 ticks, about 3.1 seconds without input.
      while(elapsed <= 3000) {
         try {
            Thread.sleep(100);
         } catch(InterruptedException ie) {
            owner.addLogEntry("run() interrupted: " + ie.getMessage());
         }
         // Locked, so a key press or tap that comes in meanwhile is not overwritten.
         synchronized(this) {
            elapsed += 100;
         }
      }

      // Runs on the splash thread, not the UI event thread.
      owner.exitSplash();
   }

}
