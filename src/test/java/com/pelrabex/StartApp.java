/*
 * Resolves the launcher activity through the package manager, builds it with that same intent,
 * then walks the decor view tree into a text listing and draws it into a PNG. The layout done by
 * setup gives the decor view its size. GraphicsMode NATIVE makes the drawing produce real pixels.
 */
package com.pelrabex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start, not a test: brings the stand-in server up, launches the manifest's launcher activity as
 * the host would, prints its screen (texts and buttons) and saves it as target/pelrabex-start.png.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LocalServer.get();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // The first launcher match is used; if the manifest declares none, get(0) throws.
        String name = found.get(0).activityInfo.name;
        // Making the intent explicit gives the activity the same intent a launcher would hand it.
        launch.setClassName(RuntimeEnvironment.getApplication(), name);
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), launch);
        LocalServer.runTask(controller::setup);
        Activity activity = controller.get();

        View root = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("Started " + name + " (application " + activity.getApplication().getClass().getName() + ")\n");
        describe(root, out);
        // Width and height come from the layout done during setup; createBitmap throws if either
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist or
        // FileOutputStream throws.
        File png = new File("target/pelrabex-start.png");
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        out.append("Screen saved as ").append(png.getPath()).append(" (").append(root.getWidth()).append("x").append(root.getHeight()).append(")");
        System.out.println(out);
    }

    private static void describe(View view, StringBuilder out) {
        // Returning here skips the whole subtree of a hidden view, not just the view itself.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up; a view without an id has -1 and gets no name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        // Buttons are TextViews, so a button with a label lands here and is tagged by whether it
        // is clickable.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.isClickable() ? "  [button] " : "  [text]   ").append(((TextView) view).getText())
                    .append(id == null ? "" : "  (" + id + ")").append('\n');
        } else if (view.isClickable() && id != null) {
            // Clickable views without text, such as image buttons, are listed by their content
            // description, or blank if they have none.
            CharSequence label = view.getContentDescription();
            out.append("  [button] ").append(label == null ? "" : label).append("  (").append(id).append(")\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
