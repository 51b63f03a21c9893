/*
 * Runs the app once under Robolectric outside a normal test run: main starts the server, puts the
 * settings that the test and the app read into system properties, runs this class's single test
 * through JUnitCore and turns any failure into a printed trace and exit code 1. The test takes one
 * of two paths, picked by run.entry: the messenger path reports the result code and the returned
 * image, and the main path prints the visible view tree and writes a PNG of the whole window.
 */
package com.galrivia.emojidom;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrivia.emojidom.activities.ActivityStartupImFlow;
import com.galrivia.emojidom.consts.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.EmojidomServer;

/**
 * Starts the app in Robolectric, its host, against the server stand-in: `mvn -q test-compile exec:exec@run-app`
 * launches it as its users do and prints the main screen's views and a screenshot (-Dscreenshot=file.png, default
 * target/run/screen.png); with -Dentry=im a messenger asks it for an emoji instead, and what the messenger gets back
 * is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.RealTabHost.class, Host.RealTabSpec.class})
public class RunApp {

    public static void main(String[] args) throws Exception {
        // The address returned for port 0 becomes emojidom.server, the same setting TestServer
        // parses for its port, so the app reaches this server instance.
        System.setProperty("emojidom.server", EmojidomServer.start(0));
        // Set before JUnitCore.runClasses, because Robolectric reads it when the test runner is
        // created.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Defaults to "main"; any value other than "im" takes the main-screen path in run().
        System.setProperty("run.entry", args.length > 0 ? args[0] : "main");
        boolean ok = true;
        // Every failure is printed, not just the first, and any one of them makes the exit code 1.
        for (Failure failure : JUnitCore.runClasses(RunApp.class).getFailures()) {
            System.err.println(failure.getTrace());
            ok = false;
        }
        // Robolectric leaves a non-daemon thread behind
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Messenger path: a WhatsApp pick is simulated and the first emoji chosen, then the
        // activity's result is inspected.
        if ("im".equals(System.getProperty("run.entry"))) {
            ActivityStartupImFlow startup = Host.pickFirstEmoji(Host.messengersPick(Constants.IM.WHATSAPP));
            Intent answer = shadowOf(startup).getResultIntent();
            System.out.println("Result code: " + shadowOf(startup).getResultCode());
            // A missing result intent or an intent without data ends the run after the result code
            // line.
            Uri image = answer == null ? null : answer.getData();
            if (image != null) {
                // The image is read back through the content resolver and decoded, so the report
                // gives pixel size next to byte count.
                try (InputStream in = startup.getContentResolver().openInputStream(image)) {
                    byte[] png = IOUtils.toByteArray(in);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                    System.out.println("Image: " + image + ", " + bitmap.getWidth() + "x" + bitmap.getHeight() + " px, " + png.length + " bytes");
                }
            }
            return;
        }
        View screen = Host.launch().getWindow().getDecorView();
        // the emoji images load in the background, then fade in
        Thread.sleep(1000);
        // The real sleep lets background loading finish; idling then runs the main-looper tasks
        // due within one second of Robolectric's clock, such as the fade-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print(screen, "");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/run/screen.png")).getAbsoluteFile();
        // Creates target/run, or the directory of the given file, when it does not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    // Depth-first dump: each visible view prints its simple class name, resource id name, quoted
    // text when it is a non-empty TextView, and window position and size, with children indented
    // two more spaces; a view that is not VISIBLE is skipped together with its whole subtree.
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        String id = "";
        try {
            // Ids assigned at runtime name no resource, so lookup throws and the id is left blank.
            id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException generatedId) {
            // an id that no resource names
        }
        String text = view instanceof TextView && ((TextView) view).length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " [" + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
