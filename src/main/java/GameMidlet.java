/*
 * The first startApp builds one KnightGameCanvas, makes it the current screen and starts it as a
 * Runnable. quit is the only path out, and the canvas calls it when the player exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows KnightGameCanvas and runs its loop in a thread of its own.
 */
public class GameMidlet extends MIDlet {
   KnightGameCanvas canvas;

   /**
    * Called again after a pause. The canvas and its thread are made only on the first call.
    */
   public void startApp() {
      if (this.canvas == null) {
         this.canvas = new KnightGameCanvas(this);
         Display.getDisplay(this).setCurrent(this.canvas);
         // The canvas is the thread's Runnable. Its run method returns once the player has chosen
         // Exit.
         new Thread(this.canvas).start();
      }
   }

   /**
    * The canvas pauses itself in hideNotify.
    */
   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }

   /**
    * Called by the canvas when the player picks Exit.
    */
   public void quit() {
      this.destroyApp(true);
      // notifyDestroyed tells the platform that the MIDlet has ended. The destroyApp call before
      // it does nothing.
      this.notifyDestroyed();
   }
}
