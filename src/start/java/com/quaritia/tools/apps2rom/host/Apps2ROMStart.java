/*
 * Starts the app under Robolectric the way the launcher would, then prints what the main screen
 * shows and saves a PNG of it. DeviceHost.boot must run before the first activity is built, so
 * that the package manager and StatFs already answer when the list loads. follow walks the chain
 * of started activities down to the one that stays on screen. The list is then read through its
 * adapter, and the screen is drawn into a bitmap.
 */
package com.quaritia.tools.apps2rom.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaritia.tools.apps2rom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does, on the device stand-in: the launcher activity, then the activity
 * that its intent resolves to through the manifest. Once the list is loaded it prints what the main
 * screen shows and writes a screenshot of it to target/apps2rom-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Apps2ROMStart {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Registers the APKs and partition figures first, because the main screen reads them as
        // soon as it is set up.
        DeviceHost.boot(application);

        // The launch intent points at the launcher activity, which starts the screen matching the
        // Android version; follow ends on that screen.
        Activity main = follow(application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName()));
        final ListView list = (ListView) main.findViewById(android.R.id.list);
        // The list is filled off the main thread, and the adapter is set only when its results are
        // posted back, so the loop waits for it.
        DeviceHost.runUntil(() -> list.getAdapter() != null);

        System.out.println("Apps2ROM main screen");
        // Each pair holds a label string id and the id of the TextView that shows the value for
        // that label.
        for (int[] field : new int[][] { { R.string.LabelROMFreeSpace, R.id.romFreeSpace },
                { R.string.LabelROMEstimatedFreeSpace, R.id.romEstimatedFreeSpace },
                { R.string.LabelUserFreeSpace, R.id.userFreeSpace },
                { R.string.LabelUserEstimatedFreeSpace, R.id.userEstimatedFreeSpace } }) {
            System.out.println(main.getString(field[0]) + text(main, field[1]));
        }
        View warning = main.findViewById(R.id.warningMessage);
        // isShown is false when the warning view or one of its parents is not visible, so a hidden
        // warning prints as "none".
        System.out.println("Warning: " + (warning.isShown() ? text(main, R.id.warningMessage) : "none"));
        Button moveNow = (Button) main.findViewById(R.id.moveNowButton);
        Button bootMove = (Button) main.findViewById(R.id.app2ROMEnable);
        System.out.println("[" + moveNow.getText() + "] " + (moveNow.isEnabled() ? "enabled" : "disabled"));
        System.out.println("[" + bootMove.getText() + "] " + (bootMove.isEnabled() ? "enabled" : "disabled"));

        ListAdapter rows = list.getAdapter();
        System.out.println(rows.getCount() + " applications (name | ROM light | user light | checkbox)");
        for (int i = 0; i < rows.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, whether or
            // not the ListView has laid it out.
            View row = rows.getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.label)).getText()
                    + " | " + light(row, R.id.inSystemIcon) + " | " + light(row, R.id.inMemoryIcon)
                    + " | " + (((CheckBox) row.findViewById(R.id.appCkeckBox)).isChecked() ? "ticked" : "unticked"));
        }

        View screen = main.getWindow().getDecorView();
        // With the configured qualifiers of 360 by 640 dp at hdpi, which is 1.5 pixels per dp, the
        // decor view is about 540 by 960 pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/apps2rom-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Starts the activity that the intent resolves to, as Android does, and returns it once it
     * shows; the activity that started it is paused.
     */
    private static Activity follow(Intent intent) throws ClassNotFoundException {
        // Resolves the intent through the manifest, as Android does, so the implicit or explicit
        // target gives the activity's class name.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        System.out.println("Starting " + name);
        // setup takes the activity through create, start and resume, so anything it starts while
        // starting up is recorded.
        ActivityController<? extends Activity> controller = Robolectric
                .buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        if (next != null) {
            // Pauses the activity that handed over control before following its intent. The
            // launcher finishes on pause.
            controller.pause();
            return follow(next);
        }
        // Reached once an activity starts nothing more, which is the screen that stays up.
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String light(View row, int id) {
        // Reads which drawable resource the light was built from. Any id that is neither green nor
        // yellow, including a drawable made without a resource, prints as red.
        int light = shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
        return light == R.drawable.ic_green_light ? "green" : light == R.drawable.ic_yellow_light ? "yellow" : "red";
    }
}
