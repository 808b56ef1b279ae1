/*
 * The start: a Robolectric run that does the host's part (Bluetooth on, a paired player stand-in,
 * see Host), opens the app's launcher screen and saves a picture of it to target/appstart.png.
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Options: -Ddevice=<paired device name> (IXVONIA-HM1000), -Dcard=<card folder> (stubs/host/card),
 * -Dplayer=<player properties file> (stubs/host/player.properties).
 * Surefire's default name patterns skip this class, so a plain "mvn test" does not run it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixvonia.hifimanremote.activities.DeviceDiscoveryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = Host.start(System.getProperty("device", "IXVONIA-HM1000"), "00:1A:7D:DA:71:13",
                new File(System.getProperty("card", "stubs/host/card")),
                Host.properties(new File(System.getProperty("player", "stubs/host/player.properties"))));
        try {
            Activity activity = Robolectric.buildActivity(DeviceDiscoveryActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            host.settle();

            View view = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File png = new File("target/appstart.png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            host.cleanup();
        }
    }
}
