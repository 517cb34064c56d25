package com.k0.lettersandcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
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
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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

    private void click(int id) {
        assertTrue(view(id).performClick());
        idle();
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

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(activity);
    }

    private int[][] circles() throws Exception {
        return field("coordinatesArr");
    }

    /** The colour of each word's initial in the help text, as the player reads it. */
    private Map<Character, Integer> helpColours() {
        Spanned help = (Spanned) ((TextView) view(R.id.faqTV)).getText();
        Map<Character, Integer> colours = new HashMap<>();
        for (ForegroundColorSpan span : help.getSpans(0, help.length(), ForegroundColorSpan.class)) {
            colours.put(help.charAt(help.getSpanStart(span)), span.getForegroundColor());
        }
        return colours;
    }

    private void touch(float x, float y) {
        view(R.id.circlesContainer).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
    }

    private void pop(int idx) throws Exception {
        int[] circle = circles()[idx - 1];
        touch(circle[0], circle[1]);
    }

    private void play(int circlesNum) {
        ((SeekBar) view(R.id.circlesNumSB)).setProgress(circlesNum - 1);
        click(R.id.playHomeIB);
    }

    private void clear(int circlesNum) throws Exception {
        for (int idx = 1; idx <= circlesNum; idx++) pop(idx);
    }

    private long vibrated() {
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /** N letters and N circles inside the container, none overlapping, circle i in the colour of letter i. */
    private void assertGame(int n) throws Exception {
        assertShown(R.id.circlesContainer, R.id.homeContainer, R.id.youWinContainer);
        String letters = text(R.id.lettersTV);
        assertEquals(2 * n - 1, letters.length());
        ViewGroup container = (ViewGroup) view(R.id.circlesContainer);
        assertEquals(n, container.getChildCount());
        int[][] c = circles();
        Map<Character, Integer> colours = helpColours();
        for (int i = 0; i < n; i++) {
            assertTrue(c[i][0] - c[i][2] >= 0 && c[i][0] + c[i][2] <= container.getWidth());
            assertTrue(c[i][1] - c[i][2] >= 0 && c[i][1] + c[i][2] <= container.getHeight());
            assertEquals((int) colours.get(letters.charAt(2 * i)), c[i][3]);
            for (int k = 0; k < i; k++) {
                assertTrue(Math.hypot(c[i][0] - c[k][0], c[i][1] - c[k][1]) >= c[i][2] + c[k][2]);
            }
        }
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

    @Test
    public void flagCyclesLanguagesAndIsRestored() throws Exception {
        start();
        int[] flags = {R.drawable.france_640, R.drawable.spain_640, R.drawable.italy_640, R.drawable.united_kingdom_640};
        String[] firstWords = {"Azur", "Amarillo", "Arancione", "Aqua"};
        for (int i = 0; i < 4; i++) {
            click(R.id.flagIB);
            assertEquals(flags[i], imageOf(R.id.flagIB));
            assertTrue(text(R.id.faqTV).startsWith(firstWords[i] + " "));
        }
        click(R.id.flagIB);
        controller.pause().stop().destroy();
        start();
        assertEquals(R.drawable.france_640, imageOf(R.id.flagIB));
        assertTrue(text(R.id.faqTV).startsWith("Azur "));

        play(10);
        Set<Character> letters = new HashSet<>();
        for (char letter : text(R.id.lettersTV).replace(" ", "").toCharArray()) letters.add(letter);
        assertEquals(helpColours().keySet(), letters);
    }

    @Test
    public void seekBarPicksCircleCount() throws Exception {
        start();
        ((SeekBar) view(R.id.circlesNumSB)).setProgress(4);
        assertEquals("5", text(R.id.circlesNumTB));
        click(R.id.playHomeIB);
        assertGame(5);
    }

    @Test
    public void eachWayInStartsAGame() throws Exception {
        start();
        ((SeekBar) view(R.id.circlesNumSB)).setProgress(2);
        click(R.id.drawCirclesBT);
        assertGame(3);
        assertEquals("3 - 59", text(R.id.timeTV));
        wait(1);
        assertEquals("3 - 58", text(R.id.timeTV));

        View first = ((ViewGroup) view(R.id.circlesContainer)).getChildAt(0);
        click(R.id.replayLiveIB);
        assertGame(3);
        assertNotEquals(first, ((ViewGroup) view(R.id.circlesContainer)).getChildAt(0));

        click(R.id.homeLiveIB);
        click(R.id.playHomeIB);
        assertGame(3);

        wait(60);
        click(R.id.replayIB);
        assertGame(3);
        assertEquals("3 - 59", text(R.id.timeTV));
    }

    @Test
    public void rightCirclePopsAndHardModeMovesTheRest() throws Exception {
        start();
        play(3);
        String letters = text(R.id.lettersTV);
        int[][] before = circles().clone();
        for (int i = 0; i < 3; i++) before[i] = before[i].clone();
        pop(1);
        ViewGroup container = (ViewGroup) view(R.id.circlesContainer);
        assertEquals(2, container.getChildCount());
        assertNull(container.findViewById(1));
        assertEquals(25, vibrated());
        assertEquals(letters, text(R.id.lettersTV));
        assertFalse(Arrays.equals(before[1], circles()[1]) && Arrays.equals(before[2], circles()[2]));
    }

    @Test
    public void wrongCircleRestartsFromOneWhileClockRunsOn() throws Exception {
        start();
        play(4);
        wait(10);
        pop(3);
        assertEquals(200, vibrated());
        assertGame(1);
        wait(1);
        assertTrue(text(R.id.timeTV).matches("1 - [45]\\d"));
    }

    @Test
    public void touchOnNoCircleChangesNothing() throws Exception {
        start();
        play(3);
        String letters = text(R.id.lettersTV);
        touch(0, 0); // a corner lies outside every circle that fits in the container
        assertEquals(3, ((ViewGroup) view(R.id.circlesContainer)).getChildCount());
        assertEquals(letters, text(R.id.lettersTV));
        assertEquals(0, vibrated());
    }

    @Test
    public void clearingALevelStartsTheNext() throws Exception {
        start();
        play(2);
        clear(2);
        assertGame(3);
        wait(1);
        assertTrue(text(R.id.timeTV).startsWith("3 - "));
    }

    @Test
    public void winShowsTimeAndRecordOnlyWhenBeaten() throws Exception {
        start();
        play(10);
        clear(10);
        assertShown(R.id.youWinContainer, R.id.circlesContainer, R.id.footerLL, R.id.homeContainer);
        assertEquals(R.drawable.winner_logo_last, imageOf(R.id.youWinMainIV));
        String record = text(R.id.recordTV);
        assertTrue(record, record.matches("\\d+\\.\\ds record!"));

        click(R.id.homeIB);
        assertTrue(text(R.id.faqTV).endsWith("record: " + record.replace(" record!", "")));

        play(10);
        Thread.sleep(1000); // the score is wall-clock time, as on a phone
        clear(10);
        assertTrue(text(R.id.recordTV).matches("\\d+\\.\\ds"));
    }

    @Test
    public void timeOutShowsGameOver() throws Exception {
        start();
        play(5);
        wait(60);
        assertShown(R.id.youWinContainer, R.id.circlesContainer, R.id.footerLL, R.id.recordTV);
        assertEquals(R.drawable.game_over_last, imageOf(R.id.youWinMainIV));
    }
}
