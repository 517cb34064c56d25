package com.k0.lettersandcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int imageOf(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertShown(int shown, int... hidden) {
        assertEquals(View.VISIBLE, view(shown).getVisibility());
        for (int id : hidden) assertEquals(View.GONE, view(id).getVisibility());
    }

    /** Job 1; run alone, it is the app's start: it prints the help text and writes target/home.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsHomeScreen() throws Exception {
        start();
        System.out.println(text(R.id.faqTV));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "home.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertShown(R.id.homeContainer, R.id.lettersTV, R.id.circlesContainer, R.id.footerLL, R.id.youWinContainer);
        assertTrue(text(R.id.faqTV).startsWith("Aqua Black Green\nOrange"));
        assertFalse(text(R.id.faqTV).contains("record"));
        assertEquals(R.drawable.united_kingdom_640, imageOf(R.id.flagIB));
        assertNotEquals(((TextView) view(R.id.faqTV)).getTypeface(), android.graphics.Typeface.DEFAULT);
        assertTrue(MainActivity.tracker != null);

        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(hidden, root.getSystemUiVisibility() & hidden);
        root.setSystemUiVisibility(0);
        wait(5);
        assertEquals(hidden, root.getSystemUiVisibility() & hidden);
        root.setSystemUiVisibility(0);
        controller.pause().resume();
        idle();
        assertEquals(hidden, root.getSystemUiVisibility() & hidden);
    }

    @Test
    @Config(qualifiers = "land")
    public void wideHomeScreenGetsWideHelpText() {
        start();
        assertTrue(text(R.id.faqTV).startsWith("Aqua Black Green Orange Navy\n"));
    }
}
