/*
 * Launcher for the README's run command: it starts the app under Robolectric as its host, with
 * HeadUnit and the shell stand-ins playing the car's head unit. It builds MainActivity (which
 * starts ProbeService), runs the main looper for a few seconds while the head unit reports some car
 * data, prints ProbeStore.stateJson() and writes a PNG of the activity's window to
 * target/probe-run.png. Not a test: only that command runs it.
 */
package gr.a33.tiguanmfaprobe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.car.HeadUnit;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProbeRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HeadUnit unit = new HeadUnit(app);
        unit.set("main.mcuAccState", 1);
        unit.set("canbus.id", 2);
        unit.set("canbus.tempOut", 185 << 16);
        HeadUnit.showForeground("com.zonewalker.acar/.MainActivity");

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<ProbeService> service = Robolectric.buildService(ProbeService.class, started).create();
        HeadUnit.idleUntil(() -> false, 1000);
        unit.set("canbus.11", 8740);
        unit.set("radio.power", 1);
        unit.set("radio.band", 0x00010000);
        unit.set("radio.freq", 9580);
        HeadUnit.idleUntil(() -> false, 4000);

        System.out.println(ProbeStore.get().stateJson().toString(2));
        View window = activity.get().getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1024, 600);
        Bitmap picture = Bitmap.createBitmap(1024, 600, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/probe-run.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        service.destroy();
        activity.pause().stop().destroy();
    }
}
