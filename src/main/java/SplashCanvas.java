/*
 * Draws a white 128x160 area with the image /splashN.png centred, where N is splashIndex, and uses
 * paint to start what follows: index 2 schedules a SplashTask at stage 2 after 1.5 s; index 1
 * compares two application properties and either schedules stage 1 after 3.5 s or paints a red
 * notice; any other index only draws.
 */
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas {

    private ArtOfWar midlet;
    /**
     * Package-visible; picks both the image and the branch taken in paint, and at its default of 0
     * paint only draws.
     */
    byte splashIndex = 0;

    public SplashCanvas(ArtOfWar midlet) {
        // Passing false leaves key events delivered to the canvas instead of suppressing them.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;

    }
    public final void paint(Graphics g) {
        try {
            g.setColor(0x00ffffff);
            g.fillRect(0, 0, 128, 160);
            try {
                Image splashImg = Image.createImage("/splash" + (splashIndex) + ".png");
                // Centring example: a 100x120 image lands at (14, 20). A missing image throws and
                // is ignored, which leaves the area plain white.
                g.drawImage(splashImg, (128 - splashImg.getWidth()) / 2, (160 - splashImg.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            } catch (Exception exc) {
            }


            if (splashIndex != 1) {
                // Splash 2 is only shown behind the check below; its paint creates the game.
                if (splashIndex == 2) {
                    SplashTask start = new SplashTask(midlet);
                    start.stage = 2;
                    // Each repaint of splash 2 makes a new Timer and schedules one more task.
                    new Timer().schedule(start, 1500);
                }
                return;
            }
            /** Do it only for splash 1 */
            String demo = "";
            String infoUrl = "";
            try {


                demo = midlet.getAppProperty("MIDlet-Demo");
                infoUrl = midlet.getAppProperty("MIDlet-Info-URL");


            } catch (Exception exc) {
            }
            // getAppProperty gives null for an absent property, and a thrown exception leaves the
            // empty strings, so both cases take the red branch.
            boolean show = demo != null && infoUrl != null
                    && demo.equals("false_1")
                    && infoUrl.equals("http://www.publisher.example");
            if (show) {

                // Every repaint of splash 1 creates another Timer and schedules another
                // SplashTask with stage 1, 3.5 s later.
                Timer t = new Timer();
                SplashTask dst = new SplashTask(midlet);
                dst.stage = 1;
                t.schedule(dst, 3500);
            } else {

                // Paints over the splash image drawn above, and no task is scheduled in this
                // branch.
                g.setColor(0x00ff0000);
                g.fillRect(0, 0, 128, 160);
                g.setColor(0);
                g.drawString("Illegally licence!!!", 10, 20 ,0);

            }
        } catch (Exception exc) {
        }
    }
}
