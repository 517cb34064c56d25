/*
 * Robolectric tests drive MainActivity as a player would: they launch it from its launcher intent,
 * click views by id, and send touches to the circle centres read by reflection from the activity's
 * private fields. Time only moves when a test advances the paused main looper, so clocks,
 * countdowns and delayed tasks run on demand. Each test calls start() first, which fills the
 * shared controller and activity fields that every helper reads. Sounds exist only when
 * withPlayers() registers media info before start(). Results are checked through visibility, text,
 * drawable resource ids, vibration length, started intents and shadow player states.
 */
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
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Names of MediaPlayer fields read reflectively from MainActivity; each must be declared there
     * or field() throws NoSuchFieldException.
     */
    private static final String[] PLAYERS = {"ticMP", "introMP", "balloonPopMP", "changeLangMP", "wrongMP",
            "completedMP", "gameoverMP", "levelCompletedMP"};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Launches through the package's launcher intent, as a home screen would, then setup() runs
     * create, start and resume before idle() drains what they posted.
     */
    private void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        idle();
    }

    /** Gives the sounds media info, so that MediaPlayer.create returns players. */
    private static void withPlayers() {
        // Tests call this before start(), so the media info is registered before the activity is
        // built.
        for (int id : new int[]{R.raw.tic, R.raw.intro_1, R.raw.balloon_pop_1, R.raw.balloon_pop_2, R.raw.end_1,
                R.raw.end_2, R.raw.level_completed_1, R.raw.level_completed_2}) {
            // The URI pairs the package name with a raw resource id; MediaInfo(100, 0) gives each
            // sound a 100 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.k0.lettersandcolors/" + id),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    private void idle() {
        // Runs every main-looper task already due without moving the fake clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wait(int seconds) {
        // Advances the fake clock and runs each task that falls due on the way; countdown ticks
        // and the 60-second timeout fire only through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        // performClick() returns true only when a click listener is attached, so the assertion
        // also checks that the button is wired.
        assertTrue(view(id).performClick());
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int imageOf(int id) {
        // Compares by the resource id the drawable was loaded from, so tests match R.drawable
        // constants rather than pixels.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertShown(int shown, int... hidden) {
        assertEquals(View.VISIBLE, view(shown).getVisibility());
        // Hidden views must be GONE; an INVISIBLE view fails this check.
        for (int id : hidden) assertEquals(View.GONE, view(id).getVisibility());
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        // getDeclaredField finds only fields declared on MainActivity itself, not inherited ones.
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(activity);
    }

    private int[][] circles() throws Exception {
        // assertGame reads each row as x, y, radius, colour, and row i belongs to circle i + 1.
        return field("coordinatesArr");
    }

    /** The colour of each word's initial in the help text, as the player reads it. */
    private Map<Character, Integer> helpColours() {
        // The cast fails with ClassCastException unless the help text carries spans.
        Spanned help = (Spanned) ((TextView) view(R.id.faqTV)).getText();
        Map<Character, Integer> colours = new HashMap<>();
        for (ForegroundColorSpan span : help.getSpans(0, help.length(), ForegroundColorSpan.class)) {
            // The key is the character where a span starts. A span over "Aqua" maps 'A' to its
            // colour, and a later span starting with the same letter overwrites it.
            colours.put(help.charAt(help.getSpanStart(span)), span.getForegroundColor());
        }
        return colours;
    }

    private void touch(float x, float y) {
        // Sends only ACTION_DOWN, in container coordinates; no matching UP event follows.
        view(R.id.circlesContainer).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
    }

    private void pop(int idx) throws Exception {
        // idx is 1-based, so pop(1) touches the centre stored in row 0.
        int[] circle = circles()[idx - 1];
        touch(circle[0], circle[1]);
    }

    private void play(int circlesNum) {
        ((SeekBar) view(R.id.circlesNumSB)).setProgress(circlesNum - 1);
        click(R.id.playHomeIB);
    }

    private void clear(int circlesNum) throws Exception {
        // Pops in order 1..n, which the game treats as the correct sequence.
        for (int idx = 1; idx <= circlesNum; idx++) pop(idx);
    }

    private long vibrated() {
        // Reports the length of the last vibration, or 0 if none happened.
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /** N letters and N circles inside the container, none overlapping, circle i in the colour of letter i. */
    private void assertGame(int n) throws Exception {
        assertShown(R.id.circlesContainer, R.id.homeContainer, R.id.youWinContainer);
        String letters = text(R.id.lettersTV);
        // Letters are separated by single spaces. For n = 3, "A B C" has length 5 = 2·3 − 1, and
        // letter i sits at index 2·i.
        assertEquals(2 * n - 1, letters.length());
        ViewGroup container = (ViewGroup) view(R.id.circlesContainer);
        assertEquals(n, container.getChildCount());
        int[][] c = circles();
        Map<Character, Integer> colours = helpColours();
        for (int i = 0; i < n; i++) {
            // A circle fits when its centre minus its radius is at least 0 and its centre plus its
            // radius is at most the container's size, on each axis.
            assertTrue(c[i][0] - c[i][2] >= 0 && c[i][0] + c[i][2] <= container.getWidth());
            assertTrue(c[i][1] - c[i][2] >= 0 && c[i][1] + c[i][2] <= container.getHeight());
            // Unboxing throws NullPointerException if the letter has no colour in the help text.
            assertEquals((int) colours.get(letters.charAt(2 * i)), c[i][3]);
            for (int k = 0; k < i; k++) {
                // Centres at least as far apart as the sum of their radii means no overlap;
                // touching is allowed.
                assertTrue(Math.hypot(c[i][0] - c[k][0], c[i][1] - c[k][1]) >= c[i][2] + c[k][2]);
            }
        }
    }

    /** Run alone, this is the app's start: it prints the help text and writes target/home.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsHomeScreen() throws Exception {
        start();
        System.out.println(text(R.id.faqTV));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The PNG goes to a relative "target" folder, which must already exist or FileOutputStream
        // throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "home.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertShown(R.id.homeContainer, R.id.lettersTV, R.id.circlesContainer, R.id.footerLL, R.id.youWinContainer);
        // In portrait the help text breaks after three colour words; the landscape test expects
        // five.
        assertTrue(text(R.id.faqTV).startsWith("Aqua Black Green\nOrange"));
        // No record has been set before any win, so none is listed.
        assertFalse(text(R.id.faqTV).contains("record"));
        assertEquals(R.drawable.united_kingdom_640, imageOf(R.id.flagIB));
        assertNotEquals(((TextView) view(R.id.faqTV)).getTypeface(), android.graphics.Typeface.DEFAULT);
        assertTrue(MainActivity.tracker != null);

        // Clearing the visibility stands for the system showing its bars. The flag must come back
        // both after five seconds and after a pause and resume.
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
        // Starting from English, clicks cycle France, Spain, Italy and back to the United Kingdom;
        // a fifth click lands on France again.
        int[] flags = {R.drawable.france_640, R.drawable.spain_640, R.drawable.italy_640, R.drawable.united_kingdom_640};
        String[] firstWords = {"Azur", "Amarillo", "Arancione", "Aqua"};
        for (int i = 0; i < 4; i++) {
            click(R.id.flagIB);
            assertEquals(flags[i], imageOf(R.id.flagIB));
            assertTrue(text(R.id.faqTV).startsWith(firstWords[i] + " "));
        }
        click(R.id.flagIB);
        // A fresh activity still shows French, so the chosen language outlives the activity.
        controller.pause().stop().destroy();
        start();
        assertEquals(R.drawable.france_640, imageOf(R.id.flagIB));
        assertTrue(text(R.id.faqTV).startsWith("Azur "));

        play(10);
        Set<Character> letters = new HashSet<>();
        // With 10 circles, the letters shown must be exactly the initials coloured in the current
        // language's help text.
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
        // The clock reads "circle count - seconds left" and starts at 59: one second later it
        // shows 58.
        assertEquals("3 - 59", text(R.id.timeTV));
        wait(1);
        assertEquals("3 - 58", text(R.id.timeTV));

        View first = ((ViewGroup) view(R.id.circlesContainer)).getChildAt(0);
        click(R.id.replayLiveIB);
        assertGame(3);
        // Replay builds new circle views, so the first child is a different object.
        assertNotEquals(first, ((ViewGroup) view(R.id.circlesContainer)).getChildAt(0));

        click(R.id.homeLiveIB);
        click(R.id.playHomeIB);
        assertGame(3);

        // Sixty seconds ends the round, which exposes replayIB; replaying restarts the clock at
        // 59.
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
        // Rows are cloned one by one because clone() on the outer array still shares the rows,
        // which the activity may change in place.
        int[][] before = circles().clone();
        for (int i = 0; i < 3; i++) before[i] = before[i].clone();
        pop(1);
        ViewGroup container = (ViewGroup) view(R.id.circlesContainer);
        assertEquals(2, container.getChildCount());
        // Circle views use their 1-based index as their id, so the popped circle 1 is gone.
        assertNull(container.findViewById(1));
        // A right pop vibrates for 25 ms; a wrong one vibrates for 200 ms.
        assertEquals(25, vibrated());
        assertEquals(letters, text(R.id.lettersTV));
        // At least one of the two remaining circles changed position or size.
        assertFalse(Arrays.equals(before[1], circles()[1]) && Arrays.equals(before[2], circles()[2]));
    }

    @Test
    public void wrongCircleRestartsFromOneWhileClockRunsOn() throws Exception {
        start();
        play(4);
        wait(10);
        // Circle 1 was due, so popping 3 is wrong and the game drops to a single circle. The clock
        // keeps running: about 11 seconds have passed, so the regex accepts 40 to 59.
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
        // No vibration means the touch counted neither as a right pop nor a wrong one.
        assertEquals(0, vibrated());
    }

    @Test
    public void clearingALevelStartsTheNext() throws Exception {
        start();
        play(2);
        // Clearing two circles moves straight to a three-circle round with a running clock.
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
        // Ten circles is the last level, so clearing it shows the winner image.
        assertEquals(R.drawable.winner_logo_last, imageOf(R.id.youWinMainIV));
        String record = text(R.id.recordTV);
        // Example record: "12.3s record!". The message is the failure text.
        assertTrue(record, record.matches("\\d+\\.\\ds record!"));

        click(R.id.homeIB);
        // The home help text then ends with "record: 12.3s".
        assertTrue(text(R.id.faqTV).endsWith("record: " + record.replace(" record!", "")));

        play(10);
        Thread.sleep(1000); // the score is wall-clock time, as on a phone
        clear(10);
        // The second run takes at least a second longer, so the time is shown without " record!".
        assertTrue(text(R.id.recordTV).matches("\\d+\\.\\ds"));
    }

    @Test
    public void timeOutShowsGameOver() throws Exception {
        start();
        play(5);
        wait(60);
        // On game over the record line stays hidden.
        assertShown(R.id.youWinContainer, R.id.circlesContainer, R.id.footerLL, R.id.recordTV);
        assertEquals(R.drawable.game_over_last, imageOf(R.id.youWinMainIV));
    }

    @Test
    public void homeButtonsGoHomeAndStopTheClock() throws Exception {
        start();
        play(2);
        wait(60);
        // homeIB leaves the end screen; homeLiveIB leaves a running game.
        click(R.id.homeIB);
        assertShown(R.id.homeContainer, R.id.youWinContainer, R.id.circlesContainer);

        play(2);
        wait(5);
        click(R.id.homeLiveIB);
        assertShown(R.id.homeContainer, R.id.youWinContainer, R.id.circlesContainer, R.id.footerLL);
        String clock = text(R.id.timeTV);
        // Sixty more seconds change neither the clock nor the screen, so leaving a game stops the
        // countdown and its timeout.
        wait(60);
        assertEquals(clock, text(R.id.timeTV));
        assertShown(R.id.homeContainer, R.id.youWinContainer);
    }

    private void assertShared(int button) {
        click(button);
        // The next started intent is taken off the queue; if nothing was started it is null and
        // the next line throws.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(":-)", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Letters and Colors !"));
    }

    @Test
    public void shareButtonsOpenChooser() {
        start();
        play(1);
        // shareLiveIB is used during play; shareIB is used on the end screen after the timeout.
        assertShared(R.id.shareLiveIB);
        wait(60);
        assertShared(R.id.shareIB);
    }

    @Test
    public void volumeButtonSwitchesIconRingerAndSound() throws Exception {
        withPlayers();
        start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        MediaPlayer langSound = field("changeLangMP");
        wait(1);
        click(R.id.volumeBT);
        assertEquals(R.drawable.ic_volume_off_black_24dp, imageOf(R.id.volumeBT));
        // Muting switches the device's ringer mode, not just an app setting.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        click(R.id.flagIB);
        // While muted, a language change plays no sound.
        assertFalse(langSound.isPlaying());

        click(R.id.volumeBT);
        assertEquals(R.drawable.ic_volume_up_black_24dp, imageOf(R.id.volumeBT));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        click(R.id.flagIB);
        assertTrue(langSound.isPlaying());
    }

    @Test
    public void silentPhoneStartsMuted() throws Exception {
        withPlayers();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Vibrate mode counts as silent at launch; setting the ringer back to normal afterwards
        // does not unmute the app.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        start();
        assertEquals(R.drawable.ic_volume_off_black_24dp, imageOf(R.id.volumeBT));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        click(R.id.flagIB);
        assertFalse(((MediaPlayer) field("changeLangMP")).isPlaying());
    }

    @Test
    public void exitDimsShowsMoodAndEndsProcess() throws Exception {
        start();
        CountDownLatch exited = new CountDownLatch(1);
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so only exit is intercepted. checkExit counts down
        // the latch and throws, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exited.countDown();
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(R.id.exitIB);
            // The exit button dims the root layout to 15% opacity and shows a mood icon as a
            // toast.
            assertEquals(0.15f, view(R.id.myRootLayout).getAlpha(), 0.001f);
            ImageView mood = (ImageView) ShadowToast.getLatestToast().getView();
            assertEquals(R.drawable.ic_mood_black_48dp, shadowOf(mood.getDrawable()).getCreatedFromResId());
            assertFalse(activity.isFinishing());
            // await blocks the test thread, which also drives the main looper, so the exit call
            // has to come from another thread within ten seconds; by then the activity is
            // finishing.
            assertTrue(exited.await(10, TimeUnit.SECONDS));
            assertTrue(activity.isFinishing());
        } finally {
            // Restored in finally, so later code can exit the JVM normally.
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void destroyReleasesPlayersAndCancelsTimers() throws Exception {
        withPlayers();
        start();
        play(3);
        MediaPlayer[] players = new MediaPlayer[PLAYERS.length];
        // References are taken before destroy, so the players can still be checked afterwards.
        for (int i = 0; i < PLAYERS.length; i++) players[i] = field(PLAYERS[i]);
        controller.pause().stop().destroy();
        // The END state means release() was called on every player.
        for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        wait(1);
        // Duration.ZERO means no task is left on the main looper, so every timer was cancelled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
