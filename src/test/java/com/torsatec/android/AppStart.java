package com.torsatec.android;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: opens the app against the backend stand-in, signs in when -Demail and
 * -Dpassword are given, saves the screen to target/screen.png and prints the texts on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends Harness {
    @Test public void start() throws Exception {
        MainActivity activity = System.getProperty("email") == null ? launch()
                : signIn(System.getProperty("email"), System.getProperty("password", ""));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screen saved to target/screen.png. Texts on it:");
        for (String text : texts(activity)) System.out.println("  " + text);
    }
}
