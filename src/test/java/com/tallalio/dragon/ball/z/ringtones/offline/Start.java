package com.tallalio.dragon.ball.z.ringtones.offline;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts one section as the launcher would, under Robolectric, and writes a PNG of its window:
 *
 *     mvn -q test -Dtest=Start -Dsection=Audio322598 -Dshot=target/Audio322598.png
 *
 * The normal test run leaves it out (pom.xml); -Dtest=Start brings it in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /** Creates the section, brings it to resumed and does the host's part until it settles. */
    static <T extends Activity> ActivityController<T> launch(Class<T> section) {
        Host.bind(AudioService.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(section.getPackage().getName(), section.getName());
        ActivityController<T> controller = Robolectric.buildActivity(section, launcher).setup();
        Host.runStartedServices();
        Host.idle();
        return controller;
    }

    /** Lays the window out at the screen's size and draws it into a PNG file. */
    static void shoot(Activity activity, File file) throws Exception {
        View window = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    @Test
    public void start() throws Exception {
        String section = System.getProperty("section");
        assertNotNull("Name the section: -Dsection=Audio322598", section);
        Class<? extends Activity> sectionClass =
                Class.forName(Start.class.getPackage().getName() + "." + section).asSubclass(Activity.class);
        Activity activity = launch(sectionClass).get();
        shoot(activity, new File(System.getProperty("shot", "target/" + section + ".png")));
    }
}
