/*
 * A timed colour-and-letter memory game on a single Android activity, switching between a home
 * screen, a play area and a result screen by toggling view visibility. A round shows a row of
 * letters and draws that many coloured, non-overlapping circles, and the player must tap the
 * circles in the order of the letters, each letter being the initial of its colour's name in the
 * chosen language. Clearing a level adds a circle, up to ten. A wrong tap drops back to one
 * circle. One 60-second countdown runs across all levels, and the best finishing time is kept in
 * the activity's preferences. Layout-dependent work waits for one-shot global-layout listeners,
 * because the containers have no size until they become visible and are measured.
 */
package com.k0.lettersandcolors;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shared state ties the flow together. circlesNum, mainSequence and coordinatesArr describe the
 * current level. clickedCircles tracks progress within it. ColorLetterArr_Current must be set by
 * changeLang before any level starts.
 */
public class MainActivity extends Activity {


    /**
     * Static, so the analytics instance and its tracker outlive a single activity instance and can
     * be reached from anywhere in the app.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    private static int _MIN_NUM_CIRCLES = 1;
    private static int _MAX_NUM_CIRCLES = 10;
    /**
     * Cap on random placement attempts per layout in startStuff. If it is reached, no circles are
     * added for that layout.
     */
    private static int _MAX_NUM_ITER = 100000;
    private static int _MY_VIBRATOR_SHORT = 25;
    private static int _MY_VIBRATOR_LONG = 200;
    /**
     * Total time for the whole run of levels, not per level. Passed to localCounter as its length
     * in milliseconds.
     */
    private static int _MSECONDS_AVAILABLE = 60000;

    /**
     * When true, each correct tap re-places the circles still on screen, instead of leaving them
     * where they were.
     */
    private boolean _HARD = true;

    /**
     * Number of circles in the current level, from 1 to 10. It is set from the seek bar at game
     * start, incremented on each cleared level and reset to 1 after a wrong tap.
     */
    private int circlesNum = _MIN_NUM_CIRCLES;

    /**
     * One row per circle, in tap order: row idx-1 holds x, y, radius and colour of circle idx, in
     * the circles container's pixel coordinates. touchedCC hit-tests against these rows.
     */
    private int[][] coordinatesArr = new int[_MAX_NUM_CIRCLES][4];

    /**
     * Indices into the current ColorLetter array, distinct and in tap order. Entry i gives the
     * letter shown at position i and the colour of circle i+1.
     */
    private int[] mainSequence;

    /**
     * Ten colour/letter pairs per language, filled by initLetterColorsArrays. Within each
     * language, all ten letters differ, so a displayed letter names exactly one circle.
     */
    private ColorLetter[] ColorLetterArr_Eng = new ColorLetter[_MAX_NUM_CIRCLES];
    private ColorLetter[] ColorLetterArr_Fra = new ColorLetter[_MAX_NUM_CIRCLES];
    private ColorLetter[] ColorLetterArr_Spa = new ColorLetter[_MAX_NUM_CIRCLES];
    private ColorLetter[] ColorLetterArr_Ita = new ColorLetter[_MAX_NUM_CIRCLES];
    /**
     * Points at one of the four language arrays. It is chosen in changeLang from selectedLang (0
     * English, 1 French, 2 Spanish, 3 Italian).
     */
    private ColorLetter[] ColorLetterArr_Current;

    /**
     * Static, so the static nested TouchableCircle can use it in onDraw. It is created in
     * onCreate.
     */
    private static Random localRandom;
    private RelativeLayout rootLayoutRL;
    private LinearLayout homeLL;
    private LinearLayout youWinLayoutLL;
    private Typeface lettersTVFont;
    private TextView lettersTV;
    private TextView youWinMainTV;
    private TextView timeTV;
    private TextView circlesNumTB;
    private ImageButton volumeBT;
    private ImageView youWinMainIV;
    private SeekBar circlesNumSB;
    private LinearLayout footerLL;
    private RelativeLayout circlesContainerRL;
    /**
     * Cached ringer mode, read again by playAudio before each sound.
     */
    private int localRM;
    private Vibrator localVibrator;

    /**
     * How many circles of the current level have been tapped correctly. The next expected circle
     * is clickedCircles + 1.
     */
    private int clickedCircles=0;

    private MediaPlayer ticMP;
    private MediaPlayer introMP;
    private MediaPlayer balloonPopMP;
    private MediaPlayer changeLangMP;
    private MediaPlayer wrongMP;
    private MediaPlayer completedMP;
    private MediaPlayer gameoverMP;
    private MediaPlayer levelCompletedMP;

    private Intent sharingIntent;

    private ImageButton exitIB;
    private ImageButton shareIB;
    private ImageButton shareLiveIB;
    private ImageButton replayIB;
    private ImageButton replayLiveIB;
    private ImageButton homeIB;
    private ImageButton homeLiveIB;
    private ImageButton playHomeIB;
    private ImageButton flagIB;

    private CountDownTimer localCounter;
    private CountDownTimer hideActivityCounter;

    private TextView faqTV;
    private TextView recordTV;

    /**
     * Index into faqStrH/faqStrV and the flag switch. It is kept in 0..maxLang-1 by the modulo in
     * changeLang. goHome may set it to -1 just before changeLang moves it back into range.
     */
    private int selectedLang = 0;
    private int maxLang = 4;
    private int savedLang;

    /**
     * In-app sound switch. playAudio also requires the device ringer to be in normal mode.
     */
    private Boolean volumeOnBool =true;

    private ViewTreeObserver rootLayoutRLTreeObserver;
    private ViewTreeObserver circlesContainerRLTreeObserver;
    private ViewTreeObserver homeLLTreeObserver;

    private SharedPreferences.Editor editorLang;

    private SharedPreferences defaultLangPref;

    private AudioManager localAM=null;

    private View decorView;

    /**
     * Flags applied by hideActivityBar on Jelly Bean and later. They hide the status bar and let
     * content lay out as if it were absent.
     */
    private int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * Home-screen help text per language, indexed by selectedLang, for a landscape home container.
     * Each colour word is wrapped in a font tag with its colour, and Html.fromHtml renders it.
     */
    private static String[] faqStrH = {"<font color='#00FFFF'>Aqua</font> <font color='#000000'>Black</font> <font color='#00FF00'>Green</font> <font color='#FFA500'>Orange</font> <font color='#00008C'>Navy</font><br><font color='#800080'>Purple</font> <font color='#FF0000'>Red</font> <font color='#FF96FF'>Violet</font> <font color='#FFFFFF'>White</font> <font color='#FFFF00'>Yellow</font> <br>... just complete the 10 levels<br>in a minute ! ...",
            "<font color='#50D0FF'>Azur</font> <font color='#FFFFFF'>Blanc</font> <font color='#A0A0A0'>Gris</font> <font color='#E9FF00'>Jaune</font> <font color='#3C1CF8'>Indigo</font><br><font color='#6C3D14'>Marron</font> <font color='#000000'>Noir</font> <font color='#FF8000'>Orange</font> <font color='#FF0000'>Rouge</font> <font color='#149434'>Vert</font><br>... complète les 10 niveaux<br>en une minute ! ...",
            "<font color='#E9FF00'>Amarillo</font> <font color='#FFFFFF'>Blanco</font> <font color='#0CB7F2'>Celeste</font> <font color='#A0A0A0'>Gris</font> <font color='#71431A'>Marrón</font><br><font color='#FA7314'>Naranja</font> <font color='#CDA76E'>Ocre</font> <font color='#7D2181'>Púrpura</font> <font color='#D20A12'>Rojo</font> <font color='#009150'>Verde</font> <br>... tan sólo tienes que completar los 10<br>niveles en un minuto ! ...",
            "<font color='#FF9B00'>Arancione</font> <font color='#FFFFFF'>Bianco</font> <font color='#85B7FF'>Celeste</font> <font color='#F400A1'>Fucsia</font> <font color='#FFFF00'>Giallo</font><br><font color='#C8A2C8'>Lilla</font> <font color='#AF6721'>Marrone</font> <font color='#000000'>Nero</font> <font color='#FF0000'>Rosso</font> <font color='#00FF00'>Verde</font> <br>... completa i 10 livelli in meno<br>di un minuto ! ..."};

    /**
     * Same texts as faqStrH, broken into more, shorter lines for a portrait home container.
     * changeLang picks between the two by comparing homeLL width and height.
     */
    private static String[] faqStrV = {"<font color='#00FFFF'>Aqua</font> <font color='#000000'>Black</font> <font color='#00FF00'>Green</font><br><font color='#FFA500'>Orange</font> <font color='#00008C'>Navy</font> <font color='#800080'>Purple</font><br><font color='#FF0000'>Red</font> <font color='#FF96FF'>Violet</font> <font color='#FFFFFF'>White</font> <font color='#FFFF00'>Yellow</font><br>... just complete<br>the 10 levels<br>in a minute ! ...",
            "<font color='#50D0FF'>Azur</font> <font color='#FFFFFF'>Blanc</font> <font color='#A0A0A0'>Gris</font><br><font color='#E9FF00'>Jaune</font> <font color='#3C1CF8'>Indigo</font> <font color='#6C3D14'>Marron</font><br><font color='#000000'>Noir</font> <font color='#FF8000'>Orange</font> <font color='#FF0000'>Rouge</font> <font color='#149434'>Vert</font><br>... complète les<br>10 niveaux en<br>une minute ! ...",
            "<font color='#E9FF00'>Amarillo</font> <font color='#FFFFFF'>Blanco</font> <font color='#0CB7F2'>Celeste</font><br><font color='#A0A0A0'>Gris</font> <font color='#71431A'>Marrón</font> <font color='#FA7314'>Naranja</font><br><font color='#CDA76E'>Ocre</font> <font color='#7D2181'>Púrpura</font> <font color='#D20A12'>Rojo</font> <font color='#009150'>Verde</font><br>... tan sólo tienes que<br>completar los 10 niveles<br>en un minuto ! ...",
            "<font color='#FF9B00'>Arancione</font> <font color='#FFFFFF'>Bianco</font> <font color='#85B7FF'>Celeste</font><br><font color='#F400A1'>Fucsia</font> <font color='#FFFF00'>Giallo</font> <font color='#C8A2C8'>Lilla</font><br><font color='#AF6721'>Marrone</font> <font color='#000000'>Nero</font> <font color='#FF0000'>Rosso</font> <font color='#00FF00'>Verde</font><br>... completa i 10<br>livelli in meno<br>di un minuto ! ..."};


    /**
     * 999 means no record yet. Both reads of the stored score use 999 as the default, and
     * changeLang shows a record only below it.
     */
    private float savedScore = 999f;
    /**
     * Set when the play area is first laid out in initStuff. The final score is measured from here
     * to the last correct tap, across all levels and any failed attempts.
     */
    private long startTime;

    private String shareBody="Letters and Colors ! https://play.google.com/store/apps/details?id=com.k0.lettersandcolors";
    private String shareSubject=":-)";


    /**
     * Cancels both countdowns and the vibrator, stops and frees every media player, then drops
     * view references. Callbacks that test their fields for null then do nothing if they run late.
     */
    protected void onDestroy() {

        sharingIntent = null;

        localRandom = null;

        localAM = null;

        if (localVibrator != null) localVibrator.cancel();

        localVibrator = null;

        youWinMainIV = null;

        if (hideActivityCounter != null) hideActivityCounter.cancel();

        hideActivityCounter = null;

        if (localCounter != null) localCounter.cancel();

        localCounter = null;

        // stop() comes before release() for each player, and every player is created in onCreate
        // but may be null if its creation failed.
        if (ticMP != null) {
            ticMP.stop();
            ticMP.release();
        }
        ticMP = null;

        if (introMP != null) {
            introMP.stop();
            introMP.release();
        }
        introMP = null;

        if (balloonPopMP != null) {
            balloonPopMP.stop();
            balloonPopMP.release();
        }
        balloonPopMP = null;

        if (changeLangMP != null) {
            changeLangMP.stop();
            changeLangMP.release();
        }
        changeLangMP = null;

        if (wrongMP != null) {
            wrongMP.stop();
            wrongMP.release();
        }
        wrongMP = null;

        if (completedMP != null) {
            completedMP.stop();
            completedMP.release();
        }
        completedMP = null;

        if (gameoverMP != null) {
            gameoverMP.stop();
            gameoverMP.release();
        }
        gameoverMP = null;


        if (levelCompletedMP != null) {
            levelCompletedMP.stop();
            levelCompletedMP.release();
        }
        levelCompletedMP = null;

        lettersTVFont = null;
        lettersTV = null;
        timeTV = null;
        volumeBT = null;
        circlesNumTB = null;
        footerLL = null;
        circlesContainerRL = null;

        rootLayoutRLTreeObserver = null;
        homeLLTreeObserver = null;
        circlesContainerRLTreeObserver = null;

        rootLayoutRL = null;
        homeLL = null;
        replayIB = null;
        playHomeIB = null;
        homeIB = null;
        homeLiveIB = null;
        replayLiveIB = null;
        shareIB = null;
        shareLiveIB = null;
        exitIB = null;
        flagIB = null;

        super.onDestroy();
    }


    /**
     * Opens the system chooser for the plain-text share intent built in onCreate. It does nothing
     * if onDestroy has already cleared that intent.
     */
    private void shareAction(){

        if (sharingIntent != null) {
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }

    }


    /**
     * Sound plays only in normal ringer mode (above vibrate) with the in-app volume on. The
     * ringer mode is read again on every call because the volume button changes it. seekTo(0)
     * restarts a sound that is still playing or has already finished.
     */
    protected void playAudio(MediaPlayer ptrMP) {
        if (localAM != null) localRM = localAM.getRingerMode();
        if ((ptrMP != null) & (localRM > AudioManager.RINGER_MODE_VIBRATE) & volumeOnBool) {
            ptrMP.seekTo(0);
            ptrMP.start();
        }
    }




    /**
     * Below Jelly Bean, the window's fullscreen flag is used. Otherwise the UI flags go on
     * decorView, which stays null until the root layout's first global layout, so earlier calls do
     * nothing.
     */
    protected void hideActivityBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        } else {
            if (decorView != null) {
                decorView.setSystemUiVisibility(uiOptions);
            }
        }
    }

    /**
     * Restarts the bar-hiding countdown when the activity returns, so the first tick hides the
     * system bars again right away.
     */
    @Override
    protected void onResume(){
        super.onResume();
        if (hideActivityCounter != null) {
            hideActivityCounter.cancel();
            hideActivityCounter.start();
        }
    }


    /**
     * Builds all resources and listeners, then waits for the root layout's first measurement
     * before hiding the bars and showing the home screen. goHome needs real container sizes to
     * size its text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        analytics = GoogleAnalytics.getInstance(this);
        // Queued hits are sent every 1800 seconds.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-00000000-0");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);


        localRandom=new Random();
        setContentView(R.layout.activity_main);

        // Must run before any level is built, because startStuff and changeLang read these arrays.
        initLetterColorsArrays();

        localAM = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (localAM != null) localRM = localAM.getRingerMode();

        // MediaPlayer.create returns null when a player cannot be made. Each volume call and
        // playAudio therefore test for null first.
        ticMP = MediaPlayer.create(this, R.raw.tic);
        if (ticMP != null) ticMP.setVolume(0.15f, 0.15f);

        introMP = MediaPlayer.create(this, R.raw.intro_1);
        if (introMP != null) introMP.setVolume(0.3f, 0.3f);

        balloonPopMP = MediaPlayer.create(this, R.raw.balloon_pop_1);
        if (balloonPopMP != null) balloonPopMP.setVolume(0.6f, 0.6f);

        changeLangMP = MediaPlayer.create(this, R.raw.balloon_pop_2);
        if (changeLangMP != null) changeLangMP.setVolume(1f, 1f);

        wrongMP = MediaPlayer.create(this, R.raw.end_2);
        if (wrongMP != null) wrongMP.setVolume(0.75f, 0.75f);

        levelCompletedMP = MediaPlayer.create(this, R.raw.level_completed_1);
        if (levelCompletedMP != null) levelCompletedMP.setVolume(0.3f, 0.3f);

        completedMP = MediaPlayer.create(this, R.raw.level_completed_2);
        if (completedMP != null) completedMP.setVolume(0.45f, 0.45f);


        gameoverMP = MediaPlayer.create(this, R.raw.end_1);
        if (gameoverMP != null) gameoverMP.setVolume(0.95f, 0.95f);


        // Built once and reused by every share button through shareAction.
        sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);



        localVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        rootLayoutRL = (RelativeLayout) findViewById(R.id.myRootLayout);

        youWinLayoutLL = (LinearLayout) findViewById(R.id.youWinContainer);
        homeLL = (LinearLayout) findViewById(R.id.homeContainer);


        circlesContainerRL = (RelativeLayout) findViewById(R.id.circlesContainer);
        // Taps are judged only on ACTION_DOWN and against coordinatesArr, not against the circle
        // views. Returning true keeps the gesture stream coming to this listener.
        circlesContainerRL.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {touchedCC(event);}
                return true;
            }
        });


        lettersTVFont = Typeface.createFromAsset(getAssets(), "fonts/CURLZ___.TTF");
        lettersTV = (TextView) findViewById(R.id.lettersTV);
        if (lettersTV != null) lettersTV.setTypeface(lettersTVFont);


        youWinMainTV = (TextView) findViewById(R.id.youWinMainTV);
        if (youWinMainTV != null) youWinMainTV.setTypeface(lettersTVFont);

        timeTV = (TextView) findViewById(R.id.timeTV);
        if (timeTV != null) timeTV.setTypeface(lettersTVFont);

        faqTV = (TextView) findViewById(R.id.faqTV);
        if (faqTV != null) faqTV.setTypeface(lettersTVFont);


        recordTV = (TextView) findViewById(R.id.recordTV);
        if (recordTV != null) recordTV.setTypeface(lettersTVFont);

        footerLL = (LinearLayout) findViewById(R.id.footerLL);
        volumeBT = (ImageButton) findViewById(R.id.volumeBT);

        // Starts muted when the device is in silent or vibrate mode at launch, so the button icon
        // matches the sound state.
        if (localRM < AudioManager.RINGER_MODE_NORMAL) {
            volumeOnBool = false;
            if (volumeBT != null) volumeBT.setImageResource(R.drawable.ic_volume_off_black_24dp);
        }





        youWinMainIV = (ImageView) findViewById(R.id.youWinMainIV);


        // The button changes the device ringer mode as well as volumeOnBool. It does nothing when
        // localAM is null, so icon and flag stay in step.
        if (volumeBT != null) volumeBT.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if ((volumeBT != null) && (localAM != null)) {
                    if (volumeOnBool) {
                        volumeBT.setImageResource(R.drawable.ic_volume_off_black_24dp);
                        localAM.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    } else {
                        volumeBT.setImageResource(R.drawable.ic_volume_up_black_24dp);
                        localAM.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                    volumeOnBool = !volumeOnBool;
                }
            }
        });


        // One-minute countdown with one-second ticks. initStuff cancels and restarts it, and
        // goHome and a win cancel it.
        localCounter = new CountDownTimer(_MSECONDS_AVAILABLE, 1000) {

            public void onTick(long millisUntilFinished) {
                if (timeTV != null) {
                    // Shows level and whole seconds left, e.g. "3 - 42" for three circles with 42
                    // s remaining.
                    timeTV.setText("" + circlesNum + " - " + millisUntilFinished / 1000);
                    playAudio(ticMP);
                }
            }

            // Time ran out: plays the game-over sound, shows the game-over image on the result
            // screen and hides the play area and the record line. It runs only if every view it
            // touches still exists.
            public void onFinish() {
                if (timeTV != null) {
                    if ((lettersTV != null) && (youWinMainIV != null) && (circlesContainerRL != null) && (footerLL != null) && (youWinLayoutLL != null)) {
                        playAudio(gameoverMP);
                        timeTV.setText("done!");

                        youWinMainIV.setImageResource(R.drawable.game_over_last);

                        timeTV.setText("");
                        lettersTV.setText("");
                        lettersTV.setVisibility(View.GONE);
                        circlesContainerRL.setVisibility(View.GONE);
                        footerLL.setVisibility(View.GONE);
                        youWinLayoutLL.setVisibility(View.VISIBLE);
                        if (recordTV != null) recordTV.setVisibility(View.GONE);
                    }

                }

            }
        };


        // 864000000 ms is ten days, so in practice this ticks every 5 s for the app's lifetime and
        // keeps re-hiding the system bars if the user reveals them.
        hideActivityCounter = new CountDownTimer(864000000, 5000) {

            public void onTick(long millisUntilFinished) {
                hideActivityBar();
            }

            public void onFinish() {
                hideActivityBar();

            }
        }.start();


        exitIB = (ImageButton) findViewById(R.id.exitIB);
        if (exitIB != null)  exitIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Without the root layout there is nothing to dim, so the app exits at once.
                if (rootLayoutRL == null) System.exit(0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) rootLayoutRL.setAlpha(0.15f);
                Toast toastOff = new Toast(view.getContext());
                ImageView offIV = new ImageView(view.getContext());
                offIV.setImageResource(R.drawable.ic_mood_black_48dp);
                toastOff.setGravity(Gravity.CENTER, 0, 0);
                toastOff.setDuration(Toast.LENGTH_LONG);
                toastOff.setView(offIV);
                toastOff.show();
                // java.util.Timer runs its task on a background thread after 3 s, roughly while
                // the long toast is still showing, then finishes the activity and ends the
                // process.
                Timer timerOff = new Timer();
                timerOff.schedule(new TimerTask() {
                    public void run() {
                        finish();
                        System.exit(0);
                    }
                }, 3000);
            }
        });

        replayIB=(ImageButton) findViewById(R.id.replayIB);
        if (replayIB != null)  replayIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {initStuff();}
        });




        flagIB=(ImageButton) findViewById(R.id.flagIB);
        flagIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {changeLang();}
        });


        playHomeIB=(ImageButton) findViewById(R.id.playHomeIB);
        playHomeIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {initStuff();}
        });


        homeIB=(ImageButton) findViewById(R.id.homeIB);
        homeIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {goHome();}
        });

        homeLiveIB=(ImageButton) findViewById(R.id.homeLiveIB);
        homeLiveIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {goHome();}
        });

        replayLiveIB = (ImageButton) findViewById(R.id.replayLiveIB);
        if (replayLiveIB != null)
        replayLiveIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                initStuff();
            }
        });



        shareIB = (ImageButton) findViewById(R.id.shareIB);
        if (shareIB != null) shareIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {shareAction();}
        });


        shareLiveIB = (ImageButton) findViewById(R.id.shareLiveIB);
        if (shareLiveIB != null) shareLiveIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {shareAction();}
        });




        circlesNumTB=(TextView) findViewById(R.id.circlesNumTB);
        if (circlesNumTB != null) circlesNumTB.setText(String.valueOf(_MIN_NUM_CIRCLES));

        circlesNumSB=(SeekBar) findViewById(R.id.circlesNumSB);
        // Seek bar progress runs 0..9, and onProgressChanged adds _MIN_NUM_CIRCLES, so the player
        // picks 1..10 starting circles.
        if (circlesNumSB != null) circlesNumSB.setMax(_MAX_NUM_CIRCLES - _MIN_NUM_CIRCLES);
        if (circlesNumSB != null) circlesNumSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                circlesNumTB.setText(String.valueOf(_MIN_NUM_CIRCLES + progressValue));
                circlesNum = _MIN_NUM_CIRCLES + progressValue;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}

        });


        // Private preferences of this activity. They hold the saved language index and the best
        // score under keys from string resources.
        defaultLangPref = getPreferences(Context.MODE_PRIVATE);



        if (rootLayoutRL != null)  rootLayoutRLTreeObserver=rootLayoutRL.getViewTreeObserver();
        // One-shot listener. It removes itself first so later layouts do not call goHome again.
        // decorView is captured here because the window is fully set up by now.
        if (rootLayoutRLTreeObserver != null) rootLayoutRLTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rootLayoutRL.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    rootLayoutRL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                decorView = getWindow().getDecorView();
                hideActivityBar();
                goHome();
            }
        });

    }


    /**
     * Entry point for a click handler named in the layout, with the same effect as the replay
     * buttons.
     */
    public void drawCirclesBT_Click(View view) {initStuff();}


    /**
     * Advances to the next language and refreshes the home screen for it. It redraws the help text
     * with the stored record, swaps the flag and the active colour-letter array, and saves the new
     * index synchronously with commit.
     */
    public void changeLang() {
        playAudio(changeLangMP);
        // Example: from 3 (Italian), the increment gives 4, and 4 % 4 wraps to 0 (English). From
        // -1 set by goHome, the result is 0.
        selectedLang++;
        selectedLang %= maxLang;

        String faqTrailerTmpS="";
        if (defaultLangPref != null) {
            // The record is read again on each call, so a new best score saved by touchedCC shows
            // up on the next visit home.
            savedScore = defaultLangPref.getFloat(getString(R.string.saved_score), 999);
            if (savedScore < 999f) faqTrailerTmpS="record: <font color='#224099'>"+String.format("%.1f", savedScore)+"s</font>";
        }

        if ((faqTV != null) && (homeLL != null) && (selectedLang < faqStrH.length)) {
            // Landscape containers get the two-line text with the record on the same line.
            // Portrait containers get the narrower text with the record on its own line.
            if (homeLL.getWidth() > homeLL.getHeight()) {
                String faqTmpS = faqStrH[selectedLang] + " " + faqTrailerTmpS;
               faqTV.setText(Html.fromHtml(faqTmpS));
            } else {
                String faqTmpS = faqStrV[selectedLang] + "<br>" + faqTrailerTmpS;
                faqTV.setText(Html.fromHtml(faqTmpS));
            }

        }

        // Flag and active array change only when the flag button exists, and the language is saved
        // only in that case too.
        if (flagIB != null) {
            switch (selectedLang) {
                case 0:
                    flagIB.setImageResource(R.drawable.united_kingdom_640);
                    ColorLetterArr_Current = ColorLetterArr_Eng;
                    break;
                case 1:
                    flagIB.setImageResource(R.drawable.france_640);
                    ColorLetterArr_Current = ColorLetterArr_Fra;
                    break;
                case 2:
                    flagIB.setImageResource(R.drawable.spain_640);
                    ColorLetterArr_Current = ColorLetterArr_Spa;
                    break;
                case 3:
                    flagIB.setImageResource(R.drawable.italy_640);
                    ColorLetterArr_Current = ColorLetterArr_Ita;
                    break;
                default:
                    break;
            }
            if (defaultLangPref != null) {
                editorLang = defaultLangPref.edit();
                editorLang.putInt(getString(R.string.saved_lang), selectedLang);
                editorLang.commit();
            }
        }
    }


    /**
     * Stops the countdown, shows only the home container, and reloads the saved language. The help
     * text and its size are then set after homeLL is measured, since its width and height pick the
     * text variant.
     */
    public void goHome() {
        if ((lettersTV != null) && (circlesContainerRL != null) && (footerLL != null) && (youWinLayoutLL != null) && (homeLL != null)) {
            if (localCounter != null) localCounter.cancel();
            lettersTV.setVisibility(View.GONE);
            circlesContainerRL.setVisibility(View.GONE);
            footerLL.setVisibility(View.GONE);
            youWinLayoutLL.setVisibility(View.GONE);
            homeLL.setVisibility(View.VISIBLE);

        savedLang = defaultLangPref.getInt(getString(R.string.saved_lang), 0);
        // changeLang() increments before use, so step back one
        selectedLang=savedLang-1;

            if (homeLL != null) homeLLTreeObserver=homeLL.getViewTreeObserver();
            // Each call adds a new one-shot listener that removes itself on first layout, so
            // visits home do not pile up listeners.
            if (homeLLTreeObserver != null) homeLLTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        homeLL.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        homeLL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    changeLang();
                    // Font size follows the smaller side of the home container. For example, a
                    // 1040 x 600 px container gets 600/13 ≈ 46 px text.
                    faqTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(homeLL.getWidth(), homeLL.getHeight()) / 13f);


                }
            });
        }

    }

    /**
     * Starts a new game. It registers a one-shot listener so the first level is built only after
     * the circles container has been measured, then makes the play area visible, takes the
     * starting circle count from the seek bar, restarts the countdown and plays the intro.
     */
    public void initStuff(){

        if (circlesContainerRL != null) {

            circlesContainerRLTreeObserver=circlesContainerRL.getViewTreeObserver();
            // The container is hidden beforehand and has zero size, so startStuff must wait for
            // this layout to get real width and height for circle placement.
            if (circlesContainerRLTreeObserver != null) circlesContainerRLTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        circlesContainerRL.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        circlesContainerRL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    startTime=System.currentTimeMillis();
                    startStuff();

                }
            });

            if ((homeLL != null) && (youWinLayoutLL != null) && (lettersTV != null) && (circlesContainerRL != null) && (footerLL != null) && (circlesNumSB != null) && (localCounter != null)) {
                homeLL.setVisibility(View.GONE);
                youWinLayoutLL.setVisibility(View.GONE);

                lettersTV.setVisibility(View.VISIBLE);
                circlesContainerRL.setVisibility(View.VISIBLE);
                footerLL.setVisibility(View.VISIBLE);

                // Read here rather than trusting the listener's value, because circlesNum may have
                // been changed by the previous game.
                circlesNum=circlesNumSB.getProgress() + _MIN_NUM_CIRCLES;
                localCounter.cancel();
                localCounter.start();
                playAudio(introMP);
            }
        }

    }


    /**
     * Builds a fresh level: new letter sequence, all circles re-placed from circle 1.
     */
    public void startStuff(){startStuff(false,1);}


    /**
     * With hardGame false, it draws a new random sequence, resets progress, shows the letters and
     * places all circles. With hardGame true, it keeps the sequence and only re-places circles
     * startFrom..circlesNum, which are the ones not yet tapped. Container size is read on each
     * call.
     */
    public void startStuff(Boolean hardGame, int startFrom) {


        if (circlesContainerRL != null) {
        int localCCwidth=circlesContainerRL.getWidth();
        int localCCheight=circlesContainerRL.getHeight();

        // Every circle view is removed, including those still to be tapped. Only circles from
        // startFrom on are added back below.
        circlesContainerRL.removeAllViews();



        if (!hardGame) {

            startFrom = 1;

           clickedCircles = 0;

            // circlesNum distinct indices out of the ten, so no colour or letter repeats within a
            // level.
            mainSequence = getRandomSeq(circlesNum);


             String randomString = "";

            for (int i = 0; i < circlesNum; i++) {
                randomString = randomString + ColorLetterArr_Current[mainSequence[i]].getLetter();
                if (i < circlesNum-1) randomString = randomString + " ";
            }

            if (lettersTV == null) return;

            // Longer strings get slightly smaller text. Ten circles give 19 characters and a
            // factor of 1.3 - 0.285 = 1.015, so a 1000 px container gets 1000*1.015/13 ≈ 78 px.
            // One circle gives 1.285, about 99 px.
            lettersTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,Math.min(circlesContainerRL.getWidth(),circlesContainerRL.getHeight())*(1.3f - 0.015f*randomString.length()) /13f);

            lettersTV.setText(randomString);

        }

        // try random layouts until all circles fit inside the container without overlapping
        int attempt = 0;
        // Kept outside the loops because the add loop below reuses it as the circle index.
        int idx;
        while (attempt<_MAX_NUM_ITER)

        {


            int tmpR, tmpX, tmpY, tmpColor;
            Boolean localFlag = true;

            placing:
            for (idx = startFrom; idx <= circlesNum; idx++) {

                // The radius is a base size times one of 0.5, 0.6, ... 1.5. The base is the
                // smaller container side over 1.8 + 0.7n. With a 1000 px side and n = 10, the base
                // is 1000/8.8 ≈ 114, so radii run about 57..170 px. With n = 1, the base is 400,
                // so radii run 200..600.
                tmpR=(int)Math.round((0.5 + (localRandom.nextInt(11)/10d)) * Math.min(localCCwidth, localCCheight)/(1.8+circlesNum*0.7d));
                // This keeps the centre in r+1 .. width-r-2. Math.max(1, ...) keeps nextInt's
                // bound positive when the circle is wider than the container. For example, r = 600
                // in a 1000 px width gives bound 1 and x = 601, which the check below rejects.
                tmpX=localRandom.nextInt(Math.max(1,localCCwidth-((tmpR+1)*2)))+tmpR+1;
                tmpY=localRandom.nextInt(Math.max(1,localCCheight-((tmpR+1)*2)))+tmpR+1;
                // Circle idx takes the colour of the idx-th letter, so tapping in letter order
                // means tapping these circles in index order.
                tmpColor = ColorLetterArr_Current[mainSequence[(idx - 1)]].getColor();


                // Rejects circles that stick out of the container, mainly the oversized ones from
                // the clamped range above.
                if (((tmpX - tmpR) < 0) || ((tmpX + tmpR) > localCCwidth) || ((tmpY - tmpR) < 0) || ((tmpY + tmpR) > localCCheight))
                    localFlag = false;

                // The first circle of the attempt has nothing to compare against. Later ones are
                // checked only against circles placed earlier in this same attempt. Circles below
                // startFrom are not on screen and are not checked.
                if (idx > startFrom) {
                    for (int k = startFrom; k < idx; k++) {
                        if (localFlag == false) break placing; //abandon this attempt as soon as a circle fails

                        int tmpPrevX = coordinatesArr[k - 1][0];
                        int tmpPrevY = coordinatesArr[k - 1][1];
                        int tmpPrevR = coordinatesArr[k - 1][2];
                        double localDistance = Math.sqrt(Math.pow((tmpX - tmpPrevX), 2) + Math.pow((tmpY - tmpPrevY), 2));

                        if (localDistance < tmpR + tmpPrevR) localFlag = false;

                    }

                    // The row is stored even when the circle overlaps. The failed flag stops the
                    // attempt at the next circle's check, or ends it if this was the last circle.
                    coordinatesArr[idx - 1][0] = tmpX;
                    coordinatesArr[idx - 1][1] = tmpY;
                    coordinatesArr[idx - 1][2] = tmpR;
                    coordinatesArr[idx - 1][3] = tmpColor;

                } else {
                    coordinatesArr[idx - 1][0] = tmpX;
                    coordinatesArr[idx - 1][1] = tmpY;
                    coordinatesArr[idx - 1][2] = tmpR;
                    coordinatesArr[idx - 1][3] = tmpColor;

                }

            }

            // A failure on any circle leaves localFlag false, so the whole set from startFrom is
            // drawn again in the next attempt.
            if (localFlag) break;
            attempt++;
        } //while

        // Only a complete, valid layout is added. Each view gets the 1-based circle index as its
        // id, so touchedCC can find and remove it.
        if (attempt!=_MAX_NUM_ITER){
            for (idx=startFrom;idx<=circlesNum; idx++) {
                if (circlesContainerRL != null) {
                    circlesContainerRL.addView(new TouchableCircle(this, coordinatesArr[idx - 1][0], coordinatesArr[idx - 1][1], coordinatesArr[idx - 1][2], coordinatesArr[idx - 1][3], idx));
                }
            }
        }

    }

    }

    /**
     * Checks a tap against the circles still on screen in order. A hit on the expected circle pops
     * it and either finishes the level, finishes the game, or re-places the rest. A hit on a later
     * circle resets to a one-circle level. Taps on empty space do nothing.
     */
    protected void touchedCC(MotionEvent event) {
        int tmpX = Math.round(event.getX());
        int tmpY = Math.round(event.getY());

        // Already-popped circles are skipped by starting after clickedCircles, so their rows in
        // coordinatesArr are ignored.
        for (int idx = clickedCircles + 1; idx <= circlesNum; idx++) {
            // The point counts as inside when its distance from the centre is at most the radius.
            // Example: a tap at (130, 100) hits a circle at (100, 100) with r = 30 exactly on its
            // edge.
            if (Math.sqrt(Math.pow((tmpX - coordinatesArr[idx - 1][0]), 2) + Math.pow((tmpY - coordinatesArr[idx - 1][1]), 2)) <= coordinatesArr[idx - 1][2]) {
                // Hitting a circle other than the next one in sequence is a mistake. The countdown
                // and startTime keep running while the level restarts at one circle.
                if (clickedCircles + 1 != idx) {
                    if (localVibrator != null) localVibrator.vibrate(_MY_VIBRATOR_LONG);
                    playAudio(wrongMP);
                    circlesNum = _MIN_NUM_CIRCLES;
                    startStuff();

                    break;
                }
                // Circle ids equal their indices, so the view for circle idx is found by that id.
                View tmpView=circlesContainerRL.findViewById(idx);
                if (tmpView != null) {
                    circlesContainerRL.removeView(tmpView);


                    playAudio(balloonPopMP);
                    if (localVibrator != null) localVibrator.vibrate(_MY_VIBRATOR_SHORT);
                    clickedCircles++;

                    // After the last circle: levels below ten add one circle and build a fresh
                    // level. Clearing the ten-circle level ends the game with a win.
                    if (clickedCircles == circlesNum) {
                        if (circlesNum<_MAX_NUM_CIRCLES){
                            playAudio(levelCompletedMP);
                            circlesNum++;
                            startStuff();
                        } else {
                            playAudio(completedMP);
                            youWinMainIV.setImageResource(R.drawable.winner_logo_last);
                            if (localCounter != null) localCounter.cancel();
                            if (timeTV != null) timeTV.setText("");
                            if (lettersTV != null) lettersTV.setText("");
                            if (lettersTV != null) lettersTV.setVisibility(View.GONE);
                            if (circlesContainerRL != null) circlesContainerRL.setVisibility(View.GONE);
                            if (footerLL != null) footerLL.setVisibility(View.GONE);
                            if (youWinLayoutLL != null) youWinLayoutLL.setVisibility(View.VISIBLE);
                            if (recordTV != null) recordTV.setVisibility(View.VISIBLE);

                            // Elapsed seconds since the first level was laid out. For example, 47
                            // 350 ms becomes 47.35, shown with one decimal as 47.4s.
                            float actualScore = (System.currentTimeMillis() - startTime)/1000f;

                            if (defaultLangPref != null) savedScore = defaultLangPref.getFloat(getString(R.string.saved_score), 999);
                            String secsOut=String.format("%.1f", actualScore) + "s";

                            // Only a strictly lower time replaces the stored record, which starts
                            // at 999 when none is stored.
                            if (actualScore < savedScore)
                            {
                                editorLang = defaultLangPref.edit();
                                editorLang.putFloat(getString(R.string.saved_score), actualScore);
                                editorLang.commit();
                                secsOut+= " <font color='#f726e1'>record!</font>";


                            }
                            if (recordTV != null)  recordTV.setText(Html.fromHtml(secsOut));
                        }
                    } else if (_HARD) {
                        // Re-places only the circles after the one just popped, in positions free
                        // of each other.
                        startStuff(true, idx + 1);
                    }
                    break;
                }
            }

        }

    }


    /**
     * Fills the four language arrays with ten colour/letter pairs each. Each letter is the initial
     * of one of the colour words listed in that language's help text. For example, English entry 0
     * is rgb(0,0,0) with "B".
     */
    protected void initLetterColorsArrays() {

        for (int i=0; i<_MAX_NUM_CIRCLES; i++) {
            switch (i){
                case 0: ColorLetterArr_Eng[i]=new ColorLetter(Color.rgb(  0,  0  ,  0  ) , "B"); break;
                case 1: ColorLetterArr_Eng[i]=new ColorLetter(Color.rgb(  0,  255,  255) , "A"); break;
                case 2: ColorLetterArr_Eng[i]=new ColorLetter(Color.rgb(  0,  255,  0  ) , "G"); break;
                case 3: ColorLetterArr_Eng[i]=new ColorLetter(Color.rgb(  255,255 , 255) , "W"); break;
                case 4: ColorLetterArr_Eng[i]=new ColorLetter(Color.rgb(  0,  0  ,  140) , "N"); break;
                case 5: ColorLetterArr_Eng[i]=new ColorLetter(Color.rgb(  255,  165,  0) , "O"); break;
                case 6: ColorLetterArr_Eng[i]=new ColorLetter(Color.rgb(  128,  0  ,  128) , "P"); break;
                case 7: ColorLetterArr_Eng[i]=new ColorLetter(Color.rgb(  255,  0  ,  0) , "R"); break;
                case 8: ColorLetterArr_Eng[i]=new ColorLetter(Color.rgb(  255,  150  ,  255) , "V"); break;
                case 9: ColorLetterArr_Eng[i]=new ColorLetter(Color.rgb(  255,  255  ,  0) , "Y"); break;
            }


            switch (i){
                case 0: ColorLetterArr_Fra[i]=new ColorLetter(Color.rgb(  255,  0  ,  0  ) , "R"); break;
                case 1: ColorLetterArr_Fra[i]=new ColorLetter(Color.rgb(  255,  127,  0) , "O"); break;
                case 2: ColorLetterArr_Fra[i]=new ColorLetter(Color.rgb(  233,  255,  0  ) , "J"); break;
                case 3: ColorLetterArr_Fra[i]=new ColorLetter(Color.rgb(  20,148 , 52) , "V"); break;
                case 4: ColorLetterArr_Fra[i]=new ColorLetter(Color.rgb(  80,  208  ,  255) , "A"); break;
                case 5: ColorLetterArr_Fra[i]=new ColorLetter(Color.rgb(  108,  61  ,  20) , "M"); break;
                case 6: ColorLetterArr_Fra[i]=new ColorLetter(Color.rgb(  0,  0  ,  0) , "N"); break;
                case 7: ColorLetterArr_Fra[i]=new ColorLetter(Color.rgb(  160,  160  ,  160) , "G"); break;
                case 8: ColorLetterArr_Fra[i]=new ColorLetter(Color.rgb(  255,  255  ,  255) , "B"); break;
                case 9: ColorLetterArr_Fra[i]=new ColorLetter(Color.rgb(  60,  28  ,  248) , "I"); break;
            }


            switch (i){
                case 0: ColorLetterArr_Spa[i]=new ColorLetter(Color.rgb(  255,  255  ,  255  ) , "B"); break;
                case 1: ColorLetterArr_Spa[i]=new ColorLetter(Color.rgb(  233,  255,  0) , "A"); break;
                case 2: ColorLetterArr_Spa[i]=new ColorLetter(Color.rgb(  12,  183,  242  ) , "C"); break;
                case 3: ColorLetterArr_Spa[i]=new ColorLetter(Color.rgb(  160,160 , 160) , "G"); break;
                case 4: ColorLetterArr_Spa[i]=new ColorLetter(Color.rgb(  113,  67  ,  26) , "M"); break;
                case 5: ColorLetterArr_Spa[i]=new ColorLetter(Color.rgb(  250,  115,  20) , "N"); break;
                case 6: ColorLetterArr_Spa[i]=new ColorLetter(Color.rgb(  205,  167  ,  110) , "O"); break;
                case 7: ColorLetterArr_Spa[i]=new ColorLetter(Color.rgb(  125,  33  ,  129) , "P"); break;
                case 8: ColorLetterArr_Spa[i]=new ColorLetter(Color.rgb(  210,  0  ,  18) , "R"); break;
                case 9: ColorLetterArr_Spa[i]=new ColorLetter(Color.rgb(  0,  145  ,  80) , "V"); break;
            }


            switch (i){
                case 0: ColorLetterArr_Ita[i]=new ColorLetter(Color.rgb(  255,  155  ,  0  ) , "A"); break;
                case 1: ColorLetterArr_Ita[i]=new ColorLetter(Color.rgb(  255,  255,  255) , "B"); break;
                case 2: ColorLetterArr_Ita[i]=new ColorLetter(Color.rgb(  133,  183,  255  ) , "C"); break;
                case 3: ColorLetterArr_Ita[i]=new ColorLetter(Color.rgb(  244,0 , 161) , "F"); break;
                case 4: ColorLetterArr_Ita[i]=new ColorLetter(Color.rgb(  255,  255  ,  0) , "G"); break;
                case 5: ColorLetterArr_Ita[i]=new ColorLetter(Color.rgb(  200,  162  ,  200) , "L"); break;
                case 6: ColorLetterArr_Ita[i]=new ColorLetter(Color.rgb(  175,  103  ,  33) , "M"); break;
                case 7: ColorLetterArr_Ita[i]=new ColorLetter(Color.rgb(  0,  0  ,  0) , "N"); break;
                case 8: ColorLetterArr_Ita[i]=new ColorLetter(Color.rgb(  255,  0  ,  0) , "R"); break;
                case 9: ColorLetterArr_Ita[i]=new ColorLetter(Color.rgb(  0,  255  ,  0) , "V"); break;
            }

        }

    }


    /**
     * Shuffles the indices 0..9 and returns the first n, giving n distinct indices in random
     * order. n must not exceed _MAX_NUM_CIRCLES, or the list read goes out of range.
     */
    protected int[] getRandomSeq(int n) {
        int[] out=new int[n];
        ArrayList<Integer> localList=new ArrayList<Integer>();
        for (int i=0;i<_MAX_NUM_CIRCLES; i++) localList.add(i);
        Collections.shuffle(localList);
        for (int i=0;i<n; i++) out[i]=localList.get(i);
        return out;
    }




    /**
     * A colour (packed ARGB int from Color.rgb) paired with the letter shown for it.
     */
    private static class ColorLetter {

        private int localColor=0;
        private String localLetter="";

        public ColorLetter(int color,String letter){
            localColor=color;
            localLetter=letter;
        }


        public int getColor (){
            return localColor;
        }

        public String getLetter (){
            return localLetter;
        }

        public void  setColor (int color){
            localColor = color;
        }

        public void  setLetter (String letter){
            localLetter = letter;
        }

    }


    /**
     * Draws one circle with a faint face at a fixed position in the container's coordinates.
     * Hit-testing is done by the container's touch listener against coordinatesArr, not by this
     * view.
     */
    private static class TouchableCircle extends View {


        RectF localOval;

        private Paint localPaint;
        private Paint localSmilePaint;

        private int localColor;
        private int localY,localX,localR;

        public TouchableCircle(Context context, int rX, int rY, int rR, int rColor, int rId) {

            super(context);
            setFocusable(true);
            // The id is the circle's 1-based tap order, which touchedCC uses with findViewById to
            // remove it.
            setId(rId);

            localOval=new RectF();

            localColor=rColor;
            localY=rY;
            localX=rX;
            localR=rR;
            localPaint = new Paint();
            localSmilePaint = new Paint();
            localPaint.setAntiAlias(true);
            localPaint.setColor(localColor);
            localPaint.setStyle(Paint.Style.FILL);
            // The face colour is gray or white, depending on how light the circle is, so the face
            // stays visible on it.
            localSmilePaint.setColor(getContrastColor(localColor));
            // setAlpha comes after setColor because setColor also sets alpha, and would otherwise
            // make the face fully opaque.
            localSmilePaint.setAlpha(60);
            localSmilePaint.setStrokeWidth(localR / 12);
            // The smile's arc is drawn in a square of half-size r/1.5 around the centre. For r =
            // 90, that is 60 px each way.
            localOval.set(localX - localR/1.5f, localY - localR/1.5f, localX + localR/1.5f, localY + localR/1.5f);
        }

        protected void onDraw(Canvas canvas) {


            canvas.drawCircle(localX, localY, localR, localPaint);


            // A new random angle of 0..365 degrees on every redraw, so the face's orientation
            // changes whenever the view is drawn again.
            canvas.rotate(localRandom.nextInt(366), localX, localY);

            canvas.drawCircle(localX - localR / 4, localY - localR / 4, localR / 8, localSmilePaint);
            canvas.drawCircle(localX + localR / 4, localY - localR / 4, localR / 8, localSmilePaint);
            // Eyes use the paint's fill style and the mouth needs stroke. The style is set back to
            // FILL afterwards so the next draw's eyes fill again.
            localSmilePaint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(localOval, 45f, 135f, false, localSmilePaint);
            localSmilePaint.setStyle(Paint.Style.FILL);

        }

        /**
         * Picks the face colour from the circle's luma. Lighter circles get gray and darker ones
         * get white.
         */
        public static int getContrastColor(int color) {
            // Weighted sum 0.299R + 0.587G + 0.114B with integer division before the compare.
            // Yellow (255,255,0) gives 225930/1000 = 225, which is 128 or more, so gray. Navy
            // (0,0,140) gives 15, so white.
            double y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
            return y >= 128 ? Color.GRAY : Color.WHITE;
        }
    }

}
