/*
 * Runs the app under Robolectric from the command line. After one second it saves screen-0, then
 * plays each step of the steps property, split on whitespace. After each step it runs half a
 * second and saves the next numbered screenshot.
 */
package jp.garrerix.sorceryjokers;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command: plays the steps of -Dsteps ("tap:X,Y", "down:X,Y", "up:X,Y", "back",
 * "wait:MILLIS") and
 * writes target/screen-N.png after each, N from 0 for the screen at start.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    @Test
    public void play() throws Exception {
        Host host = new Host();
        host.run(1000);
        host.png("target/screen-0.png");
        int n = 1;
        // With steps unset this yields one empty step, which matches no prefix and is skipped, so
        // only screen-0 is written.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            String[] xy = step.substring(step.indexOf(':') + 1).split(",");
            if (step.startsWith("tap:")) {
                host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
            } else if (step.startsWith("down:")) {
                host.touch(MotionEvent.ACTION_DOWN, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
            } else if (step.startsWith("up:")) {
                host.touch(MotionEvent.ACTION_UP, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
            } else if (step.equals("back")) {
                host.back();
            } else if (step.startsWith("wait:")) {
                host.run(Integer.parseInt(xy[0]));
            } else {
                // An unknown step writes no screenshot and uses up no number.
                continue;
            }
            host.run(500);
            host.png("target/screen-" + n++ + ".png");
            System.out.println("step " + step + ": target/screen-" + (n - 1) + ".png");
        }
        host.close();
    }
}
