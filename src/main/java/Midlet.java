/*
 * Starts the game: the first startApp clears the image slots, loads image group 6 and runs the
 * GameScreen canvas on its own thread. Pause and resume only flip GameScreen.active.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
   private Display display;
   private GameScreen canvas;
   private boolean started = true;
   public Thread gameThread;

   public Midlet() {
      this.display = Display.getDisplay(this);
      this.canvas = GameScreen.getInstance(this);
   }

   protected void startApp() {
      // started is true only before the first start, so a resume does not load images or start a
      // second thread.
      if (this.started) {
         Images.clearAll();
         Images.loadGroup(6);
         this.gameThread = new Thread(this.canvas);
         this.canvas.running = true;
         this.gameThread.start();
         this.started = false;
      }

      GameScreen.active = true;
      this.display.setCurrent(this.canvas);
   }

   protected void pauseApp() {
      GameScreen.active = false;
   }

   protected void destroyApp(boolean unconditional) {
      this.canvas.running = false;
   }
}
