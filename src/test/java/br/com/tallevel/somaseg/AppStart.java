/*
 * Opens the app from its launcher under the Device rule and writes a picture of the first screen
 * to target/screen.png. It then prints that screen's text followed by the picture's absolute path.
 */
package br.com.tallevel.somaseg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: opens the app through its launcher Activity on Robolectric, the Device playing the
 * device's part, prints the screen the app shows and draws it into target/screen.png.
 * Run by the README's start command (mvn test -Dtest=AppStart); not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Device is a JUnit rule, so its setup and teardown wrap start() and launch() can run straight
     * away.
     */
    @Rule
    public Device device = new Device();

    @Test
    public void start() throws Exception {
        device.launch();
        File png = new File("target/screen.png");
        device.screenshot(png);
        System.out.println("\n" + device.screen() + "(imagem: " + png.getAbsolutePath() + ")\n");
    }
}
