package com.cx.droid.xgg.start;

import android.view.KeyEvent;

import com.cx.droid.xgg.platform.PlatformStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start: runs the platform stand-in, opens the app from its launcher under Robolectric
 * and carries out the user's actions, one a line, from the file that -Dactions names:
 * type ID TEXT, click ID, key BACK|VOLUME_UP|VOLUME_DOWN, wait SECONDS, print, png FILE,
 * platform stop, network off, screen off|on. It ends when the actions end or the app exits.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        PlatformStandIn platform = new PlatformStandIn(Integer.getInteger("http.proxyPort"),
                Paths.get(System.getProperty("platform.data", "stubs/platform/data.json")).toAbsolutePath(),
                Paths.get("stubs/platform/files").toAbsolutePath());
        platform.start();
        Device device = new Device();
        device.launch();
        device.pass(500);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("actions")))) {
            String[] w = line.trim().split("\\s+", 3);
            if (device.hasExited() || w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (w[0]) {
                case "type":
                    device.type(w[1], w.length > 2 ? w[2] : "");
                    break;
                case "click":
                    device.click(w[1]);
                    break;
                case "key":
                    device.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]));
                    break;
                case "wait":
                    device.pass((long) (Double.parseDouble(w[1]) * 1000));
                    break;
                case "print":
                    System.out.print(device.screen());
                    break;
                case "png":
                    device.savePng(w[1]);
                    break;
                case "platform":
                    platform.stop();
                    break;
                case "network":
                    device.networkOff();
                    break;
                case "screen":
                    device.setScreenOn(w[1].equals("on"));
                    break;
                default:
                    throw new IllegalArgumentException("unknown action: " + line);
            }
        }
        if (device.hasExited()) {
            System.out.println("the app has exited");
        }
        device.close();
        platform.stop();
    }
}
