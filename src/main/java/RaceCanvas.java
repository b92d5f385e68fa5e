/*
 * Runs a pseudo-3D road race on a MIDP Canvas: it loads a track from a resource file and sprite
 * data, steps the simulation on its own thread and draws each frame. gameState drives everything.
 * loadTrack reads the track in state 1 and then builds sprites, road geometry and opponents in
 * state 2; updateGame advances the countdown, race, finish and result screens; renderFrame draws
 * whatever the current state needs. The run loop calls tick(null) to update, asks for a repaint
 * and waits until paint has drawn through tick(g), so updates and draws take turns, and tick's
 * lock keeps them from overlapping. Road data flows from four run-length tables into the ten-row
 * visibleSegments window, which is projected through cameraMatrix into screenPoints for drawing.
 * Most quantities are 22.10 fixed point, with 1024 standing for 1.0, and saveState and loadState
 * write and read the race fields in one fixed order.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Members such as app, texts, score, paused, appState, lastKey, listener, randomInt and drawText
 * come from GameCanvasBase. Runnable's run drives the race loop when appState is 2 and defers to
 * the base class otherwise.
 */
public final class RaceCanvas extends GameCanvasBase implements Runnable {

    /**
     * Thread that executes run. showNotify creates a new one only when none exists, or when the
     * last one has finished while neither running nor paused.
     */
    private Thread gameThread;

    /**
     * Loop flag for run. It is cleared by hideNotify and by key presses that leave a screen, which
     * ends the loop and hands over to the post-loop state handling.
     */
    private boolean running;

    /**
     * Opponent car sprites, one row per car sprite file. Column 0 is the full-size image and
     * columns 1–5 are smaller and smaller copies. The column is chosen from how far below the
     * horizon the car sits, with 0 nearest.
     */
    private Image[][] carFrames;
    /**
     * Roadside prop sprites laid out like carFrames: row 0 serves prop type 1 and row 1 serves
     * types 2 and up, each in six sizes.
     */
    private Image[][] treeFrames;
    /**
     * Twelve glyphs: digits 0–9 at their own index, ':' at 10 and 'R' at 11. They are used for the
     * HUD clock, the gear box, the pass counter and the countdown.
     */
    private Image[] digitImages;
    /**
     * Player car images for five steering positions. Index 2 is straight, 1 and 0 lean further
     * left, and 3 and 4 are mirrored copies of 1 and 0.
     */
    private Image[] steerImages;

    /**
     * Background strip tiled along the horizon and shifted by scrollOffset. If its file cannot be
     * read, it is replaced by a screen-sized image filled with the sky colour.
     */
    public Image hillImage;
    /**
     * dialFrame and dialBack are drawn at the lower left as the throttle dial, and dialFront at
     * the lower right as the speed dial; red needles are drawn over them.
     */
    public Image dialFrame;
    public Image dialBack;
    public Image dialFront;

    /**
     * Loaded from /ldr.png in the constructor; a failure there leaves it null.
     */
    public Image splashImage;
    /**
     * Slides across the screen during the finish state, with its x taken from animOffset.
     */
    public Image flagImage;
    /**
     * Soft-key highlight drawn in the bottom corner that matches lastKey. Its height is added to
     * both dial heights so the dials sit above it.
     */
    public Image optionsImage;

    /**
     * Canvas size and half size, refreshed by resizeView. loadSounds sets a 128 × 128 placeholder
     * before the canvas has been measured.
     */
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;

    /**
     * At most one of these is set per track. Each one enables its particle array and its update
     * and drawing passes.
     */
    private boolean snowTrack;
    private boolean rainTrack;
    /**
     * Weather particles in three layers of ten, stored flat as {x, y, horizontal step}; layer i,
     * particle j starts at i * 30 + j * 3. Layer 0 is drawn as single pixels and layer i as (i +
     * 1)-pixel squares. Rain falls (i + 1) * 4 pixels per update and snow i + 1 pixels.
     */
    private int[] snowFlakes;
    private int[] rainDrops;

    /**
     * Ten road cross-sections in world space, {left x, right x, height, depth}, with depth i *
     * segmentLength. They are built once per load and never change, because curves and hills are
     * added as offsets during projection.
     */
    private int[][] segmentCoords;
    /**
     * Camera-space coordinates of each row, {left x, right x, y, depth}, recomputed on every
     * racing update.
     */
    private int[][] projectedPoints;
    /**
     * Screen coordinates of each row, {left x, left y, right x, right y}, with both y values
     * equal. Row 9 is the farthest and sets the horizon.
     */
    private int[][] screenPoints;

    /**
     * Track tables read from the file, each row {value, length}. The lengths are multiplied by 10
     * when the race is set up, so each row then covers that many segments.
     */
    private int[][] curveSegments;
    private int[][] hillSegments;
    private int[][] leftSideSegments;
    private int[][] rightSideSegments;
    /**
     * Sliding window of the next ten segments, with row 0 under the car: {curve, hill, left prop,
     * right prop}. Prop 0 means none and 9 is the photo marker. Props appear only in every
     * obstacleSpacing-th row.
     */
    private int[][] visibleSegments;

    /**
     * One row of twelve ints per car: 0 lateral x, 1 distance into its segment, 2 segment index, 3
     * and 4 screen x and y, 5 the value column 6 is derived from (later set to elapsedTime at the
     * finish segment), 6 forward speed per second, 7 target lateral x, 8 lateral speed, 9 segments
     * between lane changes, 10 segments since the last change, 11 sprite row.
     */
    private int[][] opponents;

    /**
     * Indexed by carType as {difficultyFactor, accel, maxLateralOffset}. In 22.10 the rows are
     * {870, 76800, 3046}, {716, 102400, 2508} and {1024, 51200, 3584}, so a higher top speed comes
     * with slower throttle build-up and more steering range.
     */
    private int[][] difficultyPresets = { { parseFixed("0.85"), 76800, parseFixed("2.975") },
            { parseFixed("0.7"), 102400, parseFixed("2.45") }, { parseFixed("1.0"), 51200, parseFixed("3.5") } };

    /**
     * Row-vector transform: a point {x, y, z, 1} times this matrix gives camera space. Rows 0–2
     * rotate about the x axis by the tilt. Row 3 holds the translation, which updateGame rewrites
     * every racing update from playerX and segmentFraction.
     */
    private int[][] cameraMatrix;
    /**
     * Copy of cameraMatrix taken by updateCamera; afterwards only its x translation is kept in
     * step.
     */
    private int[][] projectionMatrix;

    /**
     * Reused vertex buffers for the road quads, filled in the point order fillQuad expects.
     */
    private int[] quadX = new int[4];
    private int[] quadY = new int[4];

    /**
     * Screen and phase selector: 1 track intro, 2 sprite loading, 3 countdown, 4 racing, 5 finish
     * flag, 6 score tally, 7 time-for-score exchange, 8 and 10 leave the loop for the menu or exit
     * command, 9 load-error screen, 12 post-race photo screen, 13 time-out result.
     */
    private int gameState;
    private int newOpponentFlag;

    /**
     * Projection scale for x and y: the screen size times the scale from updateCamera. Projected x
     * / depth is multiplied by this and shifted down 20 bits.
     */
    private int viewScaleX;
    private int viewScaleY;

    /**
     * Player's lateral position in road units; 0 is the centre and the road edges are at
     * ±roadHalfWidth.
     */
    private int playerX;
    /**
     * Distance travelled into the current segment, kept between 0 and segmentLength. updateGame
     * moves whole segments into segmentIndex.
     */
    private int segmentFraction;
    /**
     * Values from the start of the update. They show which side or direction a prop was hit from,
     * and they place the player's car when it is copied into opponents at the finish.
     */
    private int prevPlayerX;
    private int prevSegmentFraction;

    /**
     * Half the player car's width in road units, derived from the straight steering sprite. It is
     * also the margin used in the opponent overlap tests.
     */
    private int playerHalfWidth;
    /**
     * Half of playerHalfWidth, used as the car's length in the along-road overlap tests.
     */
    private int playerHitHalf;
    private int leadIndex;
    /**
     * Prop collision half-width in road units, derived from the nearest tree sprite's width.
     * obstacleHalfReach is half of it and serves as the prop's half-depth along the road.
     */
    private int obstacleHalfWidth;
    private int obstacleHalfReach;

    /**
     * Index of the segment the car is in. Reaching trackLength * 10 ends the race.
     */
    private int segmentIndex;
    private int prevSegmentIndex;

    /**
     * Read cursor into curveSegments: curveIndex is the current row and curveRemaining the
     * segments left in it. The hill and side cursors below work the same way, and the backward
     * branch of updateGame runs them in reverse.
     */
    private int curveIndex;
    private int curveRemaining;
    private int hillIndex;
    private int hillRemaining;
    private int leftSideIndex;
    private int leftSideRemaining;
    private int rightSideIndex;
    private int rightSideRemaining;
    /**
     * Counts segments modulo obstacleSpacing. Props are placed only in rows where it is 0, so with
     * spacing 4 every fourth segment can hold props.
     */
    private int obstacleCounter;
    private int obstacleSpacing = 4;

    /**
     * Sum of the curve lengths as read from the file, before the ×10 scaling. The finish segment
     * is therefore trackLength * 10.
     */
    private int trackLength;

    /**
     * Camera placement from updateCamera in road units; both feed the translation row of
     * cameraMatrix. cameraHeight is also the smallest depth allowed as a divisor when projecting.
     */
    private int cameraDistance;
    private int cameraHeight;

    /**
     * Pedal position in 22.10, from -maxThrottle << 10 (full reverse) to maxThrottle << 10. A
     * negative value shows 'R' in the gear box and makes speed negative.
     */
    private int throttle = 0;
    /**
     * Full throttle is maxThrottle << 10 = 102400, so throttle / maxThrottle gives 1024 at full
     * pedal.
     */
    private int maxThrottle = 100;

    /**
     * Road speed. Dividing it by difficultyFactor gives the fraction of top speed in 22.10, 1024
     * at top speed.
     */
    private int speed;
    /**
     * Top-speed factor from the car preset; each gear covers difficultyFactor / gearCount of it.
     */
    private int difficultyFactor;

    /**
     * Steering input, kept within ±maxLateralOffset << 10. It sets the sideways speed in
     * proportion to road speed and picks the steering sprite.
     */
    private int lateralOffset;
    private int maxLateralOffset;
    /**
     * Current gear, 1 to gearCount. It shifts up above 80% throttle and down when speed falls
     * below the lower gear's shift point.
     */
    private int gear;
    private int gearCount = 5;

    /**
     * Rates per second of simulated time, since each is multiplied by frameDelta >> 10. accel
     * comes from the car preset and is divided by the gear when applied. With maxThrottle 100,
     * brakeRate is 51200 and coastRate 12800. lateralAccel equals maxLateralOffset.
     */
    private int accel;
    private int brakeRate;
    private int lateralAccel;
    private int coastRate;

    /**
     * Tilt angle in 22.10 radians from updateCamera. Its sine and cosine are cached for building
     * and updating cameraMatrix.
     */
    private int cameraTilt;
    private int sinTilt;
    private int cosTilt;

    /**
     * Half road width in road units: playerHalfWidth times (6 - app.difficulty), so it shrinks
     * from 6 car half-widths to 4 as difficulty rises from 0 to 2.
     */
    private int roadHalfWidth;
    /**
     * Depth of one segment, 1024 / 9 = 113 in 22.10.
     */
    private int segmentLength;
    /**
     * 1331 in 22.10. Each farther row multiplies the accumulated curve offset by it, so bends grow
     * faster with distance.
     */
    private int curveFactor = parseFixed("1.3");

    /**
     * Horizontal scroll of the background in 22.10 pixels, changed by curve drift. It is shifted
     * down 10 bits to place hillImage and driverImage.
     */
    private int scrollOffset;

    /**
     * Percent adjustment from the track file, applied to the sky, ground, road shading and sprite
     * palettes. A stored 0 is read as -1.
     */
    private int brightness;
    /**
     * Packed 0xRRGGBB after the brightness adjustment. It fills the sky above the horizon and the
     * background of the snapshot.
     */
    private int skyColor;

    /**
     * Ground colour channels shifted up 10 bits; these are the colours at the bottom of the
     * screen.
     */
    private int colorStartR;
    private int colorStartG;
    private int colorStartB;
    /**
     * Ground channels with brightness applied, still shifted up 10 bits. The ground gradient
     * starts from these at the horizon.
     */
    private int gradientR;
    private int gradientG;
    private int gradientB;
    /**
     * Road colour channels, 0–255. Alternate segments use them directly or at 102/1024 of their
     * value.
     */
    private int roadR;
    private int roadG;
    private int roadB;

    private int optionsWidth;
    private int optionsHeight;

    /**
     * Speed dial geometry: width, height including the options band, needle length (3 pixels short
     * of the half width) and the needle's pivot within the image.
     */
    private int dialRightWidth;
    private int dialRightHeight;
    private int dialRightOffsetX;
    private int dialRightCenterX;
    private int dialRightCenterY;

    /**
     * Throttle dial geometry, laid out like the speed dial except that the width leaves out 6
     * pixels of dialFrame.
     */
    private int dialLeftWidth;
    private int dialLeftTop;
    private int dialLeftOffsetX;
    private int dialLeftCenterX;
    private int dialLeftCenterY;

    /**
     * Screen y of the road's far end, taken from row 9. Sky is filled above it and ground below
     * it.
     */
    private int horizonY;
    /**
     * Left edge of the 36-pixel photo frame, swept back and forth during the photo prompt.
     */
    private int photoFrameX = getWidth() / 2;
    /**
     * Background scroll and hill offset captured when the photo was taken, so loadState can draw
     * the same snapshot again.
     */
    private int resultX = 0;
    private int resultY = 0;

    /**
     * Image drawn just above the horizon and on the intro screen; it is the target of the photo.
     */
    private Image driverImage;
    /**
     * 36 × 36 copy of the framed view, made once when a photo is taken. Null means no photo this
     * race, which also selects the status icon and the tally values.
     */
    private Image snapshotImage;
    private Image cameraIcon;
    private Image rightSignIcon;
    private Image leftSignIcon;
    private Image signalImage;
    /**
     * Guard so the snapshot is built only on the first frame that shows the photo.
     */
    private boolean snapshotTaken = false;
    /**
     * Whether the frame centre was over the driver image. It decides between 1000 and 500 points
     * now, and between 10 and 5 hundreds on the tally screen.
     */
    private boolean photoHit = false;

    /**
     * Frame-time accumulator in 22.10 seconds. It blinks the warning icon on a two-second cycle
     * and, while the photo is shown, closes it once past 10000.
     */
    private int timerTick = 0;
    /**
     * Time-out delay in 22.10 seconds. It starts at 5000 and counts down in state 13 before the
     * result text appears and keys can leave.
     */
    private int resultDelay = 0;

    private boolean wasPaused = false;
    private boolean pendingExit = false;
    private int prevY;
    /**
     * Bottom y for hillImage, half the image height below the horizon. It is set once per camera
     * update and shifted in loadState when the screen height differs.
     */
    private int hillBaseY;
    /**
     * Set by updateCamera so the next frame recomputes hillBaseY from the current horizon.
     */
    private boolean needsRecompute = true;

    private int idleCounter;
    private int pendingCounter;
    private boolean gameWon = false;
    /**
     * True when the car is past a road edge that has no active warning. It forces the downshift
     * check even with the accelerator held.
     */
    private boolean edgeContact = false;

    /**
     * timeLeft at the moment the race ended; it is the baseline for the bonus rates in state 7.
     */
    private int maxTime;
    /**
     * Opponents passed, capped at 99. Leaving the tally screen pays them at 100 points each.
     */
    private int overtakenCount = 0;
    /**
     * Subtracted at 100 points each when leaving the tally screen, and reset there.
     */
    private int penaltyReset = 0;

    /**
     * When set, the dials are inset by 30 pixels, the player car is not drawn and the whole screen
     * is clipped instead of the view. It is cleared before any results screen.
     */
    public boolean wideLayout = false;

    /**
     * Visible area used for layout and clipping; resizeView sets it to the full canvas.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * HUD icons: overtakenIcon sits beside the pass count, timerIcon beside the clock, and
     * scoreIcon or penaltyIcon in the status box below the bar.
     */
    private Image timerIcon;
    private Image overtakenIcon;
    private Image penaltyIcon;
    private Image scoreIcon;

    public boolean showHud;

    /**
     * Three Sound objects built in loadSounds: index 0 plays on opponent hits, 1 at race end and 2
     * on each countdown step. A slot whose constructor fails stays null.
     */
    public Object[] soundEffects;

    private String trackName;

    /**
     * How far the current text screen can scroll, in pixels; it is recomputed every time that
     * screen is drawn.
     */
    public int scrollMax;

    /**
     * Set whenever a screen is entered or reset. The next draw clears it after sizing scrollMax.
     * While it is set, scrolling is frozen and keys cannot advance screens.
     */
    public boolean resetLayout;

    /**
     * Time since the previous update in 22.10 seconds (1024 = one second); every rate in
     * updateGame is scaled by it.
     */
    private int frameDelta;
    private int frameTime;
    /**
     * Last value from toCommandKey, or -1 when there is none. A pending value ends the race on the
     * next racing update.
     */
    private int pendingKey;

    /**
     * Vertical scroll of text screens: 0 at the top, down to -scrollMax. It changes by 100 pixels
     * per second while up or down is held.
     */
    public int scrollY;

    /**
     * Set after each update and cleared by paintFrame; run waits for it to clear, so each update
     * is drawn before the next one.
     */
    private boolean frameReady;
    /**
     * Makes run wait one second before its loop. showNotify sets it unless the countdown is on.
     */
    private boolean needsDelay;
    /**
     * Input flags from keyPressed and keyReleased. On text screens, accelerating and decelerating
     * scroll instead of driving, and in state 7 steerLeft and steerRight trade time for score.
     */
    private boolean accelerating;
    private boolean decelerating;
    private boolean steerLeft;
    private boolean steerRight;
    private boolean sprintHeld;
    private boolean boostHeld;

    /**
     * Set when the car stops past the edge beside a marker; while it is set, pressing accelerate
     * takes the photo.
     */
    private boolean photoPrompt = false;
    /**
     * Set when marker 9 is seen in row 1 on that side. It is cleared when a later non-zero,
     * non-marker prop reaches row 1, or after a photo.
     */
    private boolean leftWarning = false;
    private boolean rightWarning = false;
    /**
     * Set once the photo prompt has opened for a marker, so it opens only once. While it is set,
     * the red frame is drawn and the grey roadside is not.
     */
    private boolean warningDismissed = false;
    /**
     * The photo result covers the race; during it updateGame only scrolls and counts timerTick.
     */
    private boolean showingPhoto = false;
    /**
     * Current direction of the photo frame sweep.
     */
    private boolean movingRight = true;

    /**
     * Race clock in hundredths of a second since startTime, not counting paused time.
     */
    private int elapsedTime;
    /**
     * Wall-clock start of the race clock, 0 until the first racing update. It is moved forward by
     * the pause length on resume.
     */
    private long startTime;
    /**
     * Wall-clock time when hideNotify paused a running clock, 0 otherwise.
     */
    private long pauseTime;
    /**
     * Time budget in hundredths of a second: 72000 is 12:00. At the finish it becomes what is
     * left, which is negative after a time-out.
     */
    private int timeLeft;

    /**
     * Countdown digit: 3, 2, 1, then 0 shows the go image, and -1 starts the race.
     */
    private int countdownValue;
    /**
     * Horizontal position of the sliding countdown digit or finish flag, advancing one screen
     * width per second.
     */
    private int animOffset;

    /**
     * Indexes difficultyPresets and names the player's steering sprite files. It is also copied
     * into the player's finish row as its sprite row.
     */
    private int carType;
    /**
     * Track number. It selects the /trackN.trk file and the texts shown on the intro and result
     * screens.
     */
    private int trackIndex;

    /**
     * Number of opponent rows in use; it is one higher between the finish and leaving that race's
     * result.
     */
    private int opponentCount = 3;

    /**
     * Cell size of the HUD digits: 8 × 8 from the digit sheet, or the font glyph width and
     * app.fontHeight.
     */
    private int digitWidth = 8;
    private int digitHeight = 8;
    private int digitHalfWidth = 2;

    /**
     * Drawn over the signal image when the countdown reaches 0.
     */
    private Image goImage;

    /**
     * Starts with the HUD on, no pending command key and a fresh layout. A missing splash image is
     * ignored.
     */
    public RaceCanvas() {
        showHud = true;
        scrollMax = 0;
        resetLayout = true;
        pendingKey = -1;
        try {
            splashImage = Image.createImage("/ldr.png");
        } catch (Exception ex) {
        }
    }

    /**
     * First loading stage: a placeholder 128 × 128 view, preloaded assets and three sounds built
     * from inline byte arrays. Each sound is constructed and initialised in its own try block, so
     * one failing does not stop the others.
     */
    public final void loadSounds(Gauge progressGauge) {
        app.loadStage = 0;
        steerImages = new Image[5];
        screenWidth = 128;
        screenHeight = 128;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        preloadAsset("tracker");
        preloadAsset("3tracker");
        preloadAsset("4tracker");
        preloadAsset("5tracker");
        soundEffects = new Object[3];
        byte[][] audioData = { { 2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 32, 86, 0, 0 }, { 2, 74, 58, 81, -47,
                -107, -51, -48, 4, 0, 27, 24, 70, 4, -32, 86, 5, -96, 98, 0, 0 }, { 2, 74, 58, 81, -47, -107, -51, -48,
                        4, 0, 27, 20, -94, -84, 0, 0 } };

        for (int t = 0; t < soundEffects.length; t++) {
            try {
                soundEffects[t] = new Sound(audioData[t], 1);
                ((Sound) soundEffects[t]).init(audioData[t], 1);
            } catch (Exception ex) {
            }
        }
        progressGauge.setValue(90);
    }

    /**
     * Begins a new game unless loading is already at state 2. From any other state it resets the
     * clock, score and counters and sets state 1, so the next loadTrack reads the track file. In
     * state 2 the score and time are kept and loadTrack goes on to the sprite stage.
     */
    public final void startTrack(int trackSelection, Gauge progressGauge) {
        if (gameState != 2) {
            trackIndex = 0;
            gameState = 1;
            timeLeft = 72000;
            elapsedTime = 0;
            startTime = 0L;
            warningDismissed = false;
            leftWarning = false;
            rightWarning = false;
            resetLayout = true;
            scrollY = 0;
            accelerating = false;
            score = 0;
            overtakenCount = 0;
        }
        startLoad(progressGauge);
    }

    /**
     * Full load: the gauge is driven to 100 and, in state 2, one update runs so the first frame
     * has projected geometry.
     */
    public final void startLoad(Gauge progressGauge) {
        loadTrack(progressGauge, true);
    }

    /**
     * Does one stage per call, chosen by gameState. State 1 reads the track file and background
     * images, ending in state 9 if a read fails. State 2 loads sprites, scales the tables, fills
     * the segment window, places opponents and weather, and ends in countdown state 3. With
     * fullReset false, as loadState passes, the initial update and the final gauge value are
     * skipped.
     */
    public final void loadTrack(Gauge progressGauge, boolean fullReset) {
        if (gameState == 1) {
            try {
                resizeView(false);
                System.gc();
                showingPhoto = false;
                snapshotImage = null;

                gameWon = false;
                idleCounter = 0;
                pendingCounter = 0;
                resetLayout = true;

                // Opens /track<trackIndex>.trk, e.g. /track0.trk for index 0. A missing file gives
                // a null stream, so the first read throws and the catch below selects state 9.
                DataInputStream dataInput = new DataInputStream(getClass()
                        .getResourceAsStream(new StringBuffer().append("/track").append(trackIndex).append(".trk").toString()));

                progressGauge.setValue(10);
                // Track file layout: a type byte (1 rain, 2 snow), four colour ints (the last
                // one unused), a brightness byte, an unused string and three resource names. After
                // those come four tables (curve, hill, left roadside, right roadside), each an int
                // count followed by that many { value, length } byte pairs.
                byte trackTypeFlag = dataInput.readByte();
                rainTrack = false;
                snowTrack = false;
                if (trackTypeFlag == 1) {
                    rainTrack = true;
                } else if (trackTypeFlag == 2) {
                    snowTrack = true;
                }

                skyColor = dataInput.readInt();
                int groundColor = dataInput.readInt();
                int roadColor = dataInput.readInt();
                dataInput.readInt();
                brightness = dataInput.readByte();
                // Zero is treated as -1, a 1% darkening, so the code below always applies some
                // adjustment.
                if (brightness == 0) {
                    brightness = -1;
                }

                int skyR = skyColor >> 16 & 0xFF;
                int skyG = skyColor >> 8 & 0xFF;
                int skyB = skyColor & 0xFF;

                // Adds channel × brightness / 100, with the ratio held in 22.10. For R 200 and
                // brightness -20: (-20 << 10) / 100 = -204, and 200 × -204 >> 10 = -40, giving
                // 160.
                skyR += (skyR * ((brightness << 10) / 100) >> 10);
                skyG += (skyG * ((brightness << 10) / 100) >> 10);
                skyB += (skyB * ((brightness << 10) / 100) >> 10);

                if (skyR < 0) {
                    skyR = 0;
                }
                if (skyG < 0) {
                    skyG = 0;
                }
                if (skyB < 0) {
                    skyB = 0;
                }
                skyColor = skyR << 16 | skyG << 8 | skyB;

                // Kept shifted up 10 bits so the per-stripe gradient steps in renderFrame keep
                // their fractional part.
                colorStartR = (groundColor >> 16 & 0xFF) << 10;
                colorStartG = (groundColor >> 8 & 0xFF) << 10;
                colorStartB = (groundColor & 0xFF) << 10;
                // The same percentage in 22.10. For R 100 and brightness -20: 102400 + 100 × -204
                // = 82000, about 80 once shifted down.
                gradientR = colorStartR + (colorStartR >> 10) * ((brightness << 10) / 100);
                gradientG = colorStartG + (colorStartG >> 10) * ((brightness << 10) / 100);
                gradientB = colorStartB + (colorStartB >> 10) * ((brightness << 10) / 100);

                roadR = (roadColor >> 16 & 0xFF);
                roadG = (roadColor >> 8 & 0xFF);
                roadB = (roadColor & 0xFF);

                progressGauge.setValue(20);
                try {
                    dataInput.readUTF();
                    progressGauge.setValue(40);
                    try {
                        byte[] hillData;
                        // Background from /<name>.bsi with brightness applied to its palette.
                        // /ftm.bsi stands in when readBytes returns null for the named file, and
                        // any exception leaves a plain sky-coloured image instead.
                        if ((hillData = readBytes(
                                getClass().getResourceAsStream(new StringBuffer().append("/").append(dataInput.readUTF()).append(".bsi").toString()))) == null) {
                            hillData = readBytes(getClass().getResourceAsStream("/ftm.bsi"));
                        }

                        hillImage = toImage(adjustBrightness(hillData, brightness));
                        System.gc();
                    } catch (Exception hillLoadEx) {
                        hillImage = Image.createImage(screenWidth, screenHeight);

                        Graphics hillGfx = hillImage.getGraphics();
                        hillGfx.setColor(skyColor);
                        hillGfx.fillRect(0, 0, hillImage.getWidth(), hillImage.getHeight());
                    }

                    trackName = dataInput.readUTF();
                    if (trackName.equals("")) {
                        trackName = "ftm";
                    }

                    // Driver image name, with "chw" used when it is empty. Failures anywhere in
                    // this block are swallowed and reading goes on to the segment tables.
                    String driverImgName = dataInput.readUTF();
                    if (driverImgName.equals("")) {
                        driverImgName = "chw";
                    }
                    driverImage = toImage(readBytes(
                            getClass().getResourceAsStream(new StringBuffer().append("/").append(driverImgName).append(".bsi").toString())));
                    System.gc();
                } catch (Exception ex) {
                }

                progressGauge.setValue(60);
                // Each count is a 4-byte int but each value and length is a signed byte, so one
                // row covers at most 127 units before the ×10 scaling.
                curveSegments = new int[dataInput.readInt()][2];
                for (int i = 0; i < curveSegments.length; i++) {
                    curveSegments[i][0] = dataInput.readByte();
                    curveSegments[i][1] = dataInput.readByte();
                }

                hillSegments = new int[dataInput.readInt()][2];
                for (int i = 0; i < hillSegments.length; i++) {
                    hillSegments[i][0] = dataInput.readByte();
                    hillSegments[i][1] = dataInput.readByte();
                }

                leftSideSegments = new int[dataInput.readInt()][2];
                for (int i = 0; i < leftSideSegments.length; i++) {
                    leftSideSegments[i][0] = dataInput.readByte();
                    leftSideSegments[i][1] = dataInput.readByte();
                }

                rightSideSegments = new int[dataInput.readInt()][2];
                for (int i = 0; i < rightSideSegments.length; i++) {
                    rightSideSegments[i][0] = dataInput.readByte();
                    rightSideSegments[i][1] = dataInput.readByte();
                }

                dataInput.close();
            } catch (Exception dataErr) {
                // Any read failure leads to the error screen, state 9, which shows the score and
                // lets the player leave.
                resizeView(false);
                gameState = 9;
            }
            progressGauge.setValue(70);
            if (gameState != 9) {
                try {
                    resizeView(false);
                    // trackLength is the sum of the raw curve lengths; the state-2 stage
                    // multiplies the tables, not this sum.
                    trackLength = 0;
                    for (int i = 0; i < curveSegments.length; i++) {
                        trackLength += curveSegments[i][1];
                    }
                    System.gc();
                } catch (Exception overflow) {
                }
            }
            if (fullReset) {
                progressGauge.setValue(100);
            }
        } else if (gameState == 2) {
            // Sprite stage. The view is resized first because the sprite-to-road conversions below
            // depend on viewScaleX.
            resizeView(wideLayout);
            System.gc();
            try {
                treeFrames = new Image[2][6];
                for (int img = 0; img < (2); img++) {
                    byte[] treeData;
                    // The "s" sprite variant is used on snow tracks or when the ground is pure
                    // white. If the second tree file is missing, it reuses the first tree's
                    // frames.
                    if ((treeData = readBytes(getClass()
                            .getResourceAsStream(new StringBuffer().append("/tree").append(img + 1).append((!snowTrack && (colorStartR >> 10 != 255 || colorStartG >> 10 != 255
                                    || colorStartB >> 10 != 255)) ? "" : "s").append(".bsi").toString()))) != null) {
                        treeFrames[img][0] = toImage(treeData);
                        progressGauge.setValue(10);
                        // Frame 0 is the sprite as stored. Frames 5 down to 1 are scaled to 1/6 …
                        // 5/6 of it, with s as the scale in 22.10 (170 for i = 0, 853 for i = 4).
                        // Brightness starts at the track's full value for the smallest, farthest
                        // frame and drops by a sixth per step toward the nearer ones.
                        int frameW = treeFrames[img][0].getWidth();
                        int frameH = treeFrames[img][0].getHeight();
                        int bright = brightness;
                        int brightStep = -(bright) / (6);

                        for (int i = 0; i < 5; i++) {
                            int s = ((i + 1) << 10) / 6;
                            // scaleSprite returns a new array, so adjustBrightness changes only
                            // that copy and treeData stays intact for the next size.
                            treeFrames[img][5 - i] = toImage(adjustBrightness(scaleSprite(treeData, (frameW * s >> 10), (frameH * s >> 10)), bright));

                            bright += brightStep;
                            System.gc();
                            progressGauge.setValue(50);
                        }
                        System.gc();
                    } else {
                        for (int f = 0; f < (6); f++) {
                            treeFrames[img][f] = treeFrames[img - 1][f];
                        }
                    }
                }

                // /car0.bsi and /car1.bsi go through the same six-size and brightness process as
                // the trees.
                carFrames = new Image[2][6];
                for (int car = 0; car < (2); car++) {
                    byte[] carData = readBytes(getClass().getResourceAsStream(new StringBuffer().append("/car").append(car).append(".bsi").toString()));
                    carFrames[car][0] = toImage(carData);
                    int cW = carFrames[car][0].getWidth();
                    int cH = carFrames[car][0].getHeight();

                    int bright = brightness;
                    int brightStep = -(bright) / (6);

                    for (int i = 0; i < 5; i++) {
                        int s = ((i + 1) << 10) / 6;
                        carFrames[car][5 - i] = toImage(adjustBrightness(scaleSprite(carData, (cW * s >> 10), (cH * s >> 10)), bright));

                        bright += brightStep;
                        System.gc();
                        progressGauge.setValue(60);
                    }
                    System.gc();
                }

                // The straight frame is the full-size car of carType. For li = 1 and 2,
                // /carL<carType><li>.bsi fills left slot 2 - li, and mirroring the same bytes
                // fills 2 + li. The left image has to be made first because mirrorSprite rewrites
                // the array in place.
                steerImages = new Image[5];
                steerImages[2] = carFrames[carType][0];
                for (int li = 1; li < (3); li++) {
                    if (steerImages[2 - li] == null) {
                        byte[] steerData = readBytes(getClass().getResourceAsStream(
                                new StringBuffer().append("/carL").append(carType).append("").append(li).append(".bsi").toString()));

                        steerImages[2 - li] = toImage(steerData);
                        steerImages[2 + li] = toImage(mirrorSprite(steerData, new int[] { 1 }));
                    }
                    System.gc();
                }

                // Each image from here on is loaded only while it is null. releaseImages clears
                // the dials and the flag between tracks, so those are read again; the options
                // image, icons, signal and go images stay loaded.
                if (optionsImage == null) {
                    optionsImage = Image.createImage("/Options.png");
                }

                optionsWidth = optionsImage.getWidth();
                optionsHeight = optionsImage.getHeight();

                if (dialBack == null) {
                    // Cuts 19 × 19 cells from /dials.bsi: the back from x 0, and the frame and
                    // front both from x 19.
                    byte[] dialData = readBytes(getClass().getResourceAsStream("/dials.bsi"));
                    dialBack = toImage(cropSprite(dialData, 0, 0, 19, 19));
                    dialFrame = toImage(cropSprite(dialData, 19, 0, 19, 19));
                    dialFront = toImage(cropSprite(dialData, 19, 0, 19, 19));
                }

                // Dial heights include optionsHeight so both dials sit above the soft-key band.
                // The needle pivots at the image centre and is 3 pixels shorter than half the
                // width.
                dialLeftWidth = dialFrame.getWidth() - (6);
                dialLeftTop = dialFrame.getHeight() + optionsHeight;
                dialLeftOffsetX = dialLeftWidth / (2) - (3);
                dialLeftCenterX = dialLeftWidth / (2);
                dialLeftCenterY = (dialLeftTop - optionsHeight) / (2);

                dialRightWidth = dialFront.getWidth();
                dialRightHeight = dialFront.getHeight() + optionsHeight;
                dialRightOffsetX = dialRightWidth / (2) - (3);
                dialRightCenterX = dialRightWidth / (2);
                dialRightCenterY = (dialRightHeight - optionsHeight) / (2);

                System.gc();

                if (overtakenIcon == null) {
                    overtakenIcon = toImage(readBytes(getClass().getResourceAsStream("/ovt.bsi")));
                }
                System.gc();

                if (scoreIcon == null) {
                    // Three 10 × 10 cells from /status.bsi at x 0, 10 and 20.
                    byte[] statusData = readBytes(getClass().getResourceAsStream("/status.bsi"));
                    scoreIcon = toImage(cropSprite(statusData, 0, 0, 10, 10));
                    penaltyIcon = toImage(cropSprite(statusData, 10, 0, 10, 10));
                    timerIcon = toImage(cropSprite(statusData, 20, 0, 10, 10));
                }
                System.gc();

                progressGauge.setValue(90);
                if (flagImage == null) {
                    flagImage = toImage(readBytes(getClass().getResourceAsStream("/flg.bsi")));
                }
                System.gc();
                System.gc();

                if (cameraIcon == null) {
                    // The camera icon is the first 16 × 16 cell, the left sign the second, and the
                    // right sign a mirrored copy of the second.
                    byte[] camData = readBytes(getClass().getResourceAsStream("/cam.bsi"));
                    cameraIcon = toImage(cropSprite(camData, 0, 0, 16, 16));
                    leftSignIcon = toImage(cropSprite(camData, 16, 0, 16, 16));
                    rightSignIcon = toImage(mirrorSprite(cropSprite(camData, 16, 0, 16, 16), new int[] { 1 }));
                }
                System.gc();

                if (signalImage == null) {
                    signalImage = toImage(readBytes(getClass().getResourceAsStream("/tl.bsi")));
                    System.gc();
                }

                if (goImage == null) {
                    goImage = toImage(readBytes(getClass().getResourceAsStream("/go.bsi")));
                    System.gc();
                }

                // Either borrows the app's font glyphs for '0'–'9', ':' and 'R' through remapText,
                // or cuts twelve 8 × 8 cells in that order from /digits.bsi.
                if (!app.useDigitSheet) {
                    digitImages = new Image[12];
                    String[] digitLabels = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ":", "R" };
                    for (int i = 0; i < digitImages.length; i++) {
                        digitImages[i] = app.glyphs[remapText(digitLabels[i], app.glyphSet).charAt(0)];
                    }
                    digitWidth = app.glyphs[remapText("H", app.glyphSet).charAt(0)].getWidth();
                    digitHeight = app.fontHeight;
                    digitHalfWidth = digitWidth / (2);
                } else {
                    byte[] digitSheetData = readBytes(getClass().getResourceAsStream("/digits.bsi"));
                    digitImages = new Image[12];
                    for (int i = 0; i < digitImages.length; i++) {
                        digitWidth = 8;
                        digitHeight = 8;
                        digitImages[i] = toImage(cropSprite(digitSheetData, digitWidth * i, 0, digitWidth, digitHeight));
                        digitHalfWidth = digitWidth / (2);
                    }
                }
                System.gc();

            } catch (Exception allErr) {
            }

            System.gc();
            // Recomputes the projection for the current screen size before sizes in road units are
            // derived from it.
            updateCamera();
            difficultyFactor = difficultyPresets[carType][0];
            accel = difficultyPresets[carType][1];
            maxLateralOffset = difficultyPresets[carType][2];
            // For maxThrottle 100, brakeRate is 51200 and coastRate 12800 per second, so coasting
            // from full throttle to zero takes about 8 s and braking takes about 2 s.
            brakeRate = (maxThrottle << 10) / (2);
            lateralAccel = maxLateralOffset;
            coastRate = (maxThrottle << 10) / (8);
            // Converts the straight car sprite's pixel width into road units: it divides by
            // viewScaleX, the inverse of the projection scale, and multiplies by 0.1 (102 in
            // 22.10).
            playerHalfWidth = ((steerImages[2].getWidth() << 20) / viewScaleX) * parseFixed("0.1") >> 10;
            playerHitHalf = playerHalfWidth / (2);
            // Same conversion for the nearest tree sprite, with an extra factor of 0.15 (153),
            // giving the prop collision width.
            obstacleHalfWidth = (((treeFrames[0][0].getWidth() << 10) * parseFixed("0.15") / viewScaleX) * parseFixed("0.1") >> 10);
            obstacleHalfReach = obstacleHalfWidth / (2);

            segmentCoords = new int[10][4];
            projectedPoints = new int[10][4];
            screenPoints = new int[10][4];
            roadHalfWidth = playerHalfWidth * (6 - app.difficulty);
            segmentLength = parseFixed("1") / (9);
            // Flat, straight cross-sections. Curves and hills are added as offsets when
            // projecting, so these stay fixed for the whole race.
            for (int i = 0; i < 10; i++) {
                segmentCoords[i][0] = -roadHalfWidth;
                segmentCoords[i][1] = roadHalfWidth;
                segmentCoords[i][2] = 0;
                segmentCoords[i][3] = i * segmentLength;
            }

            // Scales every table length by 10, so one stored unit spans ten segments. This runs
            // once per load, because state 1 reads the tables fresh before it.
            for (int i = 0; i < curveSegments.length; i++) {
                curveSegments[i][1] *= (10);
            }
            for (int i = 0; i < hillSegments.length; i++) {
                hillSegments[i][1] *= (10);
            }
            for (int i = 0; i < leftSideSegments.length; i++) {
                leftSideSegments[i][1] *= (10);
            }
            for (int i = 0; i < rightSideSegments.length; i++) {
                rightSideSegments[i][1] *= (10);
            }
            // Cursor setup. The fill loop below uses up the first ten segments, so afterwards the
            // cursors point at the eleventh.
            curveIndex = 0;
            curveRemaining = curveSegments[curveIndex][1];
            hillIndex = 0;
            hillRemaining = hillSegments[hillIndex][1];
            leftSideIndex = 0;
            leftSideRemaining = leftSideSegments[leftSideIndex][1];
            rightSideIndex = 0;
            rightSideRemaining = rightSideSegments[rightSideIndex][1];
            obstacleCounter = 0;

            // Fills the ten-row window the same way updateGame appends rows, except that no
            // ramping is applied between curve or hill values here.
            visibleSegments = new int[(10)][4];
            for (int i = 0; i < (10); i++) {
                visibleSegments[i][0] = curveSegments[curveIndex][0];
                curveRemaining--;
                if (curveRemaining == 0) {
                    curveIndex++;
                    curveRemaining = curveSegments[curveIndex][1];
                }

                visibleSegments[i][1] = hillSegments[hillIndex][0];
                hillRemaining--;
                if (hillRemaining == 0) {
                    hillIndex++;
                    hillRemaining = hillSegments[hillIndex][1];
                }

                // With spacing 4, rows 3 and 7 get props; the other rows stay 0 from the new
                // array.
                obstacleCounter++;
                if (obstacleCounter == obstacleSpacing) {
                    obstacleCounter = 0;
                }
                if (obstacleCounter == 0) {
                    visibleSegments[i][2] = leftSideSegments[leftSideIndex][0];
                }
                leftSideRemaining--;
                if (leftSideRemaining == 0) {
                    leftSideIndex++;
                    leftSideRemaining = leftSideSegments[leftSideIndex][1];
                }

                if (obstacleCounter == 0) {
                    visibleSegments[i][3] = rightSideSegments[rightSideIndex][0];
                }
                rightSideRemaining--;
                if (rightSideRemaining == 0) {
                    rightSideIndex++;
                    rightSideRemaining = rightSideSegments[rightSideIndex][1];
                }
            }

            int[] tempCarTypes = new int[opponentCount + 1];
            for (int i = 0; i < tempCarTypes.length; i++) {
                tempCarTypes[i] = 1 + randomInt(1);
            }
            // Opponents start on alternating halves of the road, odd rows on the right, each 10
            // plus a random number of segments ahead.
            opponents = new int[opponentCount][(12)];
            for (int i = 0; i < opponentCount; i++) {
                if ((i & 1) > 0) {
                    opponents[i][0] = roadHalfWidth >> 1;
                } else {
                    opponents[i][0] = -roadHalfWidth >> 1;
                }
                opponents[i][2] = (10) + randomInt(10);
                // Column 5 is trackLength divided by 0.5, 0.6 or 0.7 by difficulty, plus a stagger
                // of 10 per car, less a random amount. Column 6, the speed, is trackLength << 10
                // divided by it. For trackLength 50 at difficulty 0 and i = 0 with a zero random
                // term: 51200 / 512 = 100, so the speed is 512, about 20 units per 40 ms frame
                // against the player's top of about 33.
                switch (app.difficulty) {
                case 0:
                    opponents[i][5] = ((trackLength << 10) / parseFixed("0.5") + i * 10 - randomInt(5));
                    break;
                case 1:
                    opponents[i][5] = ((trackLength << 10) / parseFixed("0.6") + i * 10 - randomInt(5));
                    break;
                case 2:
                    opponents[i][5] = ((trackLength << 10) / parseFixed("0.7") + i * 10 - randomInt(5));
                    break;
                default:
                    break;
                }

                opponents[i][6] = (trackLength << 10) / opponents[i][5];
                opponents[i][7] = opponents[i][0];
                opponents[i][9] = (5) + randomInt(5);
                opponents[i][11] = tempCarTypes[i];
            }

            if (rainTrack) {
                rainDrops = new int[3 * (10) * 3];
                // All rain drops share one drift direction, scaled by layer. Snowflakes
                // get a random drift each.
                int d = randomInt(2) - 1;
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < (10); j++) {
                        rainDrops[i * (10) * 3 + j * 3] = randomInt(screenWidth);
                        rainDrops[i * (10) * 3 + j * 3 + 1] = randomInt(screenHeight);
                        rainDrops[i * (10) * 3 + j * 3 + 2] = d * (i + 1);
                    }
                }
            }
            if (snowTrack) {
                snowFlakes = new int[3 * (10) * 3];
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < (10); j++) {
                        snowFlakes[i * (10) * 3 + j * 3] = randomInt(screenWidth);
                        snowFlakes[i * (10) * 3 + j * 3 + 1] = randomInt(screenHeight);
                        snowFlakes[i * (10) * 3 + j * 3 + 2] = randomInt((i + 1) << 1) - (i + 1);
                    }
                }
            }
            // The player starts in the right half, where odd opponents start, at rest in first
            // gear.
            playerX = roadHalfWidth >> 1;
            segmentFraction = 0;
            segmentIndex = 0;
            speed = 0;
            lateralOffset = 0;
            gear = 1;
            throttle = 0;
            leadIndex = 8;
            gameState = 4;
            resetLayout = true;
            startTime = 0L;
            pauseTime = 0L;
            elapsedTime = 0;
            timerTick = 0;

            // With fullReset, one update runs in state 4 so that screenPoints and the horizon
            // exist before the first frame is drawn. The state then becomes 3 for the countdown,
            // and the clock is cleared again because that update started it.
            if (fullReset) {
                tick(null);
            }
            countdownValue = 3;
            animOffset = 0;
            scrollOffset = 0;

            accelerating = false;
            startTime = 0L;
            pauseTime = 0L;
            elapsedTime = 0;
            timerTick = 0;
            gameState = 3;
            System.gc();
            if (fullReset) {
                progressGauge.setValue(100);
            }
        }
    }

    /**
     * Derives the projection scale and camera pose from fixed constants and the screen size, all
     * in 22.10 with angles in radians (1608 is π/2). zoomLevel becomes 1048576 / 128 = 8192, then
     * ((8192 - 1024) << 10) / 2048 = 3584, then 1048576 / 3584 = 292. scale is 512 × 292 >> 10 =
     * 146, so a 128-pixel-wide screen gets viewScaleX 18688. The pose is rebuilt from scratch,
     * which also clears the per-frame translation.
     */
    private final void updateCamera() {
        int FOV_FACTOR = 1048576;

        int zoomLevel = FOV_FACTOR / parseFixed("0.125");

        zoomLevel = ((zoomLevel - 1024 << 10) / 2048);
        zoomLevel = (1048576 / zoomLevel);

        int FOV_ANGLE = 1530;

        // atanFixed(292) gives 286, so this is (1530 - 286) << 1 = 2488.
        int FX_MULTIPLIER = (FOV_ANGLE - atanFixed(zoomLevel)) << 1;

        int DEPTH_OFFSET = 512;

        int scale = DEPTH_OFFSET * zoomLevel >> 10;
        viewScaleX = (screenWidth) * scale;
        viewScaleY = (screenHeight) * scale;

        // The camera sits along angle 510 (about 0.5 rad) at distance cos(510) + scale. That
        // distance is split into a forward part and a height, and the height is then raised by
        // 1024, one unit.
        int observerDistance = cosFixed(510) + scale;
        cameraDistance = observerDistance * sinFixed(510) >> 10;
        cameraHeight = -(observerDistance * cosFixed(510) >> 10);
        cameraHeight += 1024;
        cameraTilt = ((FOV_ANGLE >> 1)
                - (atanFixed((-cameraHeight << 10) / cameraDistance) + FX_MULTIPLIER - (FOV_ANGLE)));
        sinTilt = sinFixed(-cameraTilt);
        cosTilt = cosFixed(-cameraTilt);

        // Rotation about the x axis by -cameraTilt, with the translation row moving the camera
        // back by cameraDistance and up by cameraHeight in the rotated frame.
        cameraMatrix = new int[][] { { 1024, 0, 0, 0 }, { 0, cosTilt, sinTilt, 0 },
                { 0, -sinTilt, cosTilt, 0 }, { 0,
                        (-cameraDistance * cosTilt >> 10) + (-cameraHeight * (-sinTilt) >> 10),
                        (-cameraDistance * sinTilt >> 10) + (-cameraHeight * cosTilt >> 10), 1024 } };

        projectionMatrix = new int[][] {
                { cameraMatrix[0][0], cameraMatrix[0][1], cameraMatrix[0][2], cameraMatrix[0][3] },
                { cameraMatrix[1][0], cameraMatrix[1][1], cameraMatrix[1][2], cameraMatrix[1][3] },
                { cameraMatrix[2][0], cameraMatrix[2][1], cameraMatrix[2][2], cameraMatrix[2][3] },
                { cameraMatrix[3][0], cameraMatrix[3][1], cameraMatrix[3][2],
                        cameraMatrix[3][3] } };

        needsRecompute = true;
    }

    /**
     * Stops the car after a photo: centred, at rest in first gear, with every driving input
     * cleared so a key held for the photo does not carry over.
     */
    private final void resetRace() {
        playerX = 0;
        speed = 0;
        gear = 1;
        throttle = 0;
        lateralOffset = 0;
        accelerating = false;
        sprintHeld = false;
        boostHeld = false;
        decelerating = false;
        wasPaused = false;
        pendingExit = false;
        idleCounter = 0;
    }

    /**
     * Advances one step of the current state, scaled by frameDelta. The countdown slides the digit
     * and moves weather. Racing handles timing, photo markers, throttle, gears, steering, track
     * scrolling, opponents, collisions and projection. The finish state keeps cars moving until
     * the flag has crossed. Text states only scroll, and state 7 trades time for score.
     */
    private final void updateGame() {
        if (gameState == 3) {
            // At 40 ms frames frameDelta is 40, so a 128-pixel screen advances 5 pixels per update
            // and one count takes about a second. Three, two, one and go therefore take about four
            // seconds before state 4.
            animOffset += screenWidth * frameDelta >> 10;
            if (animOffset >= screenWidth) {
                animOffset = 0;
                countdownValue--;
                if (countdownValue == -1) {
                    resizeView(wideLayout);
                    gameState = 4;
                } else {
                    playSound(soundEffects[2]);
                }
            }
            // Weather keeps falling during the countdown; y wraps at the bottom and x wraps at
            // either side. These steps are per update and not scaled by frameDelta.
            if (rainTrack) {
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < (10); j++) {
                        rainDrops[i * (10) * 3 + j * 3 + 1] += ((i + 1) * 4);
                        if (rainDrops[i * (10) * 3 + j * 3 + 1] > screenHeight)
                            rainDrops[i * (10) * 3 + j * 3
                                    + 1] -= screenHeight;

                        rainDrops[i * (10) * 3 + j * 3] += rainDrops[i * (10) * 3 + j * 3 + 2];
                        if (rainDrops[i * (10) * 3 + j * 3] > screenWidth)
                            rainDrops[i * (10) * 3 + j * 3] -= screenWidth;
                        else if (rainDrops[i * (10) * 3 + j * 3] < 0)
                            rainDrops[i * (10) * 3 + j * 3] += screenWidth;
                    }
                }
            }

            if (snowTrack) {
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < (10); j++) {
                        snowFlakes[i * (10) * 3 + j * 3 + 1] += (i + 1);
                        if (snowFlakes[i * (10) * 3 + j * 3 + 1] > screenHeight)
                            snowFlakes[i * (10) * 3 + j * 3
                                    + 1] -= screenHeight;
                        snowFlakes[i * (10) * 3 + j * 3] += snowFlakes[i * (10) * 3 + j * 3 + 2];

                        if (snowFlakes[i * (10) * 3 + j * 3] > screenWidth) {
                            snowFlakes[i * (10) * 3 + j * 3] -= screenWidth;
                        } else if (snowFlakes[i * (10) * 3 + j * 3] < 0) {
                            snowFlakes[i * (10) * 3 + j * 3] += screenWidth;
                        }
                    }
                }
            }
        } else if (gameState == 4) {

            // A key that toCommandKey maps to anything but -1 ends the race at once, and a
            // positive value also becomes the next trackIndex.
            if (pendingKey != -1) {
                if ((pendingKey) > 0) {
                    trackIndex = (pendingKey);
                }
                pendingKey = -1;
                gameState = 5;
                playSound(soundEffects[1]);

                if (wideLayout) {
                    wideLayout = false;
                    resizeView(wideLayout);
                }
                // The player's car is appended as an extra opponent row so it keeps driving past
                // the camera during the finish flag animation, at the car's difficultyFactor. From
                // here on opponentCount is one larger; advanceTrack or leaving the game-over screen
                // reverses this.
                int[][] savedOpponents = new int[opponentCount + 1][12];
                for (int i = 0; i < opponentCount; i++) {
                    for (int j = 0; j < (opponents[i]).length; j++) {
                        savedOpponents[i][j] = opponents[i][j];
                    }
                }
                savedOpponents[opponentCount][0] = playerX;
                savedOpponents[opponentCount][1] = prevSegmentFraction;
                savedOpponents[opponentCount][2] = prevSegmentIndex;
                savedOpponents[opponentCount][6] = difficultyFactor;
                savedOpponents[opponentCount][7] = savedOpponents[opponentCount][0];
                savedOpponents[opponentCount][9] = (5) + randomInt(5);
                savedOpponents[opponentCount][11] = carType;

                opponents = savedOpponents;
                opponentCount++;
                animOffset = 0;
                // The time still left becomes the new timeLeft and maxTime, and the clock restarts
                // at 0.
                timeLeft -= elapsedTime;
                elapsedTime = 0;
                startTime = 0L;
                maxTime = timeLeft;
                newOpponentFlag = 1;
                scrollY = 0;
            }
            // Starts the race clock on the first racing update. After a pause, it moves the start
            // forward by the paused time so the pause is not counted.
            if (startTime == 0L) {
                startTime = System.currentTimeMillis();
            }
            if (pauseTime > 0L) {
                startTime += (System.currentTimeMillis() - pauseTime);
                pauseTime = 0L;
            }
            // Clock in hundredths of a second: 65 s after the start gives 6500.
            elapsedTime = (int) ((System.currentTimeMillis() - startTime) / 10L);
            // A time-out ends the race the same way as the finish, but also sets a 5000 delay
            // (about 4.9 s in 22.10 seconds) before the state-13 result text.
            if ((timeLeft - elapsedTime) < 0) {
                scrollMax = 0;
                resetLayout = true;
                gameState = 5;

                if (wideLayout) {
                    wideLayout = false;
                    resizeView(wideLayout);
                }
                int[][] savedOpponents = new int[opponentCount + 1][12];
                for (int i = 0; i < opponentCount; i++) {
                    for (int j = 0; j < (opponents[i]).length; j++) {
                        savedOpponents[i][j] = opponents[i][j];
                    }
                }
                savedOpponents[opponentCount][0] = playerX;
                savedOpponents[opponentCount][1] = prevSegmentFraction;
                savedOpponents[opponentCount][2] = prevSegmentIndex;
                savedOpponents[opponentCount][6] = difficultyFactor;
                savedOpponents[opponentCount][7] = savedOpponents[opponentCount][0];
                savedOpponents[opponentCount][9] = (5) + randomInt(5);
                savedOpponents[opponentCount][11] = carType;

                opponents = savedOpponents;
                opponentCount++;
                animOffset = 0;
                timeLeft -= elapsedTime;
                elapsedTime = 0;
                startTime = 0L;
                maxTime = timeLeft;
                newOpponentFlag = 1;
                scrollY = 0;
                resultDelay = 5000;
            }
            prevPlayerX = playerX;
            prevSegmentFraction = segmentFraction;

            // Row 1 is the segment just ahead. Marker 9 there raises the warning for its side
            // unless the prompt was already used; a later ordinary prop there clears it and
            // re-arms the prompt. Empty rows change nothing.
            if (visibleSegments[1][2] != 9 && visibleSegments[1][2] != 0 && leftWarning) {
                leftWarning = false;
                warningDismissed = false;
            } else if (visibleSegments[1][2] == 9 && !leftWarning && !warningDismissed) {
                leftWarning = true;
            }

            if (visibleSegments[1][3] != 9 && visibleSegments[1][3] != 0 && rightWarning) {
                rightWarning = false;
                warningDismissed = false;
            } else if (visibleSegments[1][3] == 9 && !rightWarning && !warningDismissed) {
                rightWarning = true;
            }

            // The prompt opens only when the car is stopped or reversing (speed ≤ 0) with part of
            // its body past the edge on the marker's side.
            if ((leftWarning && speed <= 0 && (playerX - playerHalfWidth) < -roadHalfWidth)
                    || (rightWarning && speed <= 0 && (playerX + playerHalfWidth) > roadHalfWidth)) {

                if (!warningDismissed) {
                    photoPrompt = true;
                    accelerating = false;
                    warningDismissed = true;
                }
                // While the prompt is open, the frame sweeps at 120 pixels per second (4 pixels
                // per 40 ms update) and bounces between 0 and screenWidth - 36.
                if (movingRight) {
                    photoFrameX += (120 * frameDelta >> 10);
                } else {
                    photoFrameX -= (120 * frameDelta >> 10);
                }
                if (photoFrameX + 36 >= screenWidth) {
                    photoFrameX = (screenWidth - 36);
                    movingRight = false;
                } else if (photoFrameX <= 0) {
                    photoFrameX = 0;
                    movingRight = true;
                }
                // Accelerating takes the photo. It scores 1000 when the frame's centre
                // (photoFrameX + 18) is over the driver image drawn at 30 + scroll, and 500
                // otherwise. resultX and resultY keep the background position so loadState can
                // draw the same snapshot again.
                if (accelerating) {
                    leftWarning = false;
                    rightWarning = false;
                    resultX = scrollOffset >> 10;
                    resultY = (hillBaseY - (horizonY - 36));

                    if ((30 + (scrollOffset >> 10)) <= (photoFrameX + 18)
                            && (driverImage.getWidth() + ((30 + (scrollOffset >> 10)))) >= (photoFrameX + 18)) {
                        score += 1000;
                        photoHit = true;
                    } else {
                        score += 500;
                        photoHit = false;
                    }
                    // After the photo the car is reset and the result overlay starts at the top.
                    // Returning skips the rest of the update.
                    resetRace();

                    scrollMax = 0;
                    resetLayout = true;
                    showingPhoto = true;
                    photoPrompt = false;
                    return;
                }
            } else {
                // The photo overlay stops all driving; the matching else branch below only scrolls
                // it and times it out.
                if (!(showingPhoto)) {

                    if (accelerating || (sprintHeld) || (boostHeld)) {
                        // throttle is the pedal position in 22.10, limited to ±maxThrottle << 10
                        // (±102400 with maxThrottle 100). The rate of increase is divided by the
                        // gear, so higher gears build throttle more slowly.
                        throttle += (accel / gear * frameDelta >> 10);
                        if (throttle > (maxThrottle << 10))
                            throttle = (maxThrottle << 10);
                        // 819/1024 is 80%: once throttle passes 81900 the car shifts up.
                        // throttle is then rescaled so the road speed stays the same in the new
                        // gear. For example, shifting from 1 to 2 at 81900 leaves speed = 174 *
                        // 819 = 142506, and the new throttle is 142506 / 348 * 100 = 40900.
                        if (throttle > (maxThrottle << 10) * 819 >> 10) {

                            if (gear < gearCount) {
                                gear++;
                                throttle = (speed / (difficultyFactor / gearCount * gear)) * maxThrottle;
                            }
                        }
                    } else if (decelerating) {
                        throttle -= (brakeRate * frameDelta >> 10);
                        if (throttle < (-maxThrottle << 10))
                            throttle = -maxThrottle << 10;
                    } else if (Math.abs(throttle) < (coastRate * frameDelta >> 10)) {
                        throttle = 0;
                    } else if (throttle > 0) {
                        throttle -= (coastRate * frameDelta >> 10);
                    } else {
                        throttle += (coastRate * frameDelta >> 10);
                    }
                    // Steering adds lateralAccel per 22.10 second, so full lock (maxLateralOffset
                    // << 10) is reached after about one second of holding. Releasing returns it to
                    // 0 at the same rate.
                    if (steerLeft) {
                        lateralOffset -= (lateralAccel * frameDelta);
                        if (lateralOffset < -(maxLateralOffset << 10))
                            lateralOffset = -maxLateralOffset << 10;
                    } else if (steerRight) {
                        lateralOffset += (lateralAccel * frameDelta);
                        if (lateralOffset > maxLateralOffset << 10)
                            lateralOffset = maxLateralOffset << 10;
                    } else if (Math.abs(lateralOffset) < (lateralAccel * frameDelta)) {
                        lateralOffset = 0;
                    } else if (lateralOffset < 0) {
                        lateralOffset += (lateralAccel * frameDelta);
                    } else {
                        lateralOffset -= (lateralAccel * frameDelta);
                    }
                    // Curves push the car sideways: drift is -curve × (speed >> 10), scaled by
                    // frameDelta, so it is zero at rest and has the opposite sign to the curve
                    // value. A third of it moves the car and all of it scrolls the background.
                    // scrollStep, a thirty-second of the drift, also shifts the weather, in full
                    // for layer 2 and a third for layer 0.
                    int drift = (-((visibleSegments[0][0] << 10) * (speed >> 10)) >> 10) * frameDelta >> 10;
                    playerX += drift / (3);
                    scrollOffset += drift;
                    int scrollStep = drift >> (5);

                    if (rainTrack) {
                        for (int i = 0; i < 3; i++) {
                            for (int j = 0; j < (10); j++) {
                                rainDrops[i * (10) * 3 + j
                                        * 3] += scrollStep / (3 - i);
                                if (rainDrops[i * (10) * 3 + j * 3] > screenWidth)
                                    rainDrops[i * (10) * 3 + j * 3] -= screenWidth;
                                else if (rainDrops[i * (10) * 3 + j * 3] < 0)
                                    rainDrops[i * (10) * 3 + j * 3] += screenWidth;
                            }
                        }
                    }
                    if (snowTrack) {
                        for (int i = 0; i < 3; i++) {
                            for (int j = 0; j < (10); j++) {
                                snowFlakes[i * (10) * 3 + j * 3] += scrollStep / (3 - i);
                                if (snowFlakes[i * (10) * 3 + j * 3] > screenWidth) {
                                    snowFlakes[i * (10) * 3 + j * 3] -= screenWidth;
                                } else if (snowFlakes[i * (10) * 3 + j * 3] < 0) {
                                    snowFlakes[i * (10) * 3 + j * 3] += screenWidth;
                                }
                            }
                        }
                    }
                    // Sideways speed is steering times the speed fraction. At full lock
                    // (lateralOffset >> 10 = maxLateralOffset) and top speed (1024) it is
                    // maxLateralOffset road units per second; at rest, steering does not move the
                    // car.
                    playerX += (((lateralOffset >> 10) * (speed / difficultyFactor))
                            >> 10) * frameDelta >> (10);
                    // Off the tarmac: in gears 1 and 2 the car slides a further half step sideways
                    // and edgeContact is cleared, while from gear 3 throttle is drained at half of
                    // accel per second. edgeContact is set only on a side with no active warning.
                    edgeContact = false;
                    if ((playerX - playerHalfWidth) < -roadHalfWidth
                            || (playerX + playerHalfWidth) > roadHalfWidth) {
                        if ((!leftWarning && (playerX - playerHalfWidth) < -roadHalfWidth)) {
                            edgeContact = true;
                        } else if (!rightWarning && (playerX + playerHalfWidth) > roadHalfWidth) {
                            edgeContact = true;
                        }
                        if (gear < 3) {
                            edgeContact = false;
                            playerX += ((((lateralOffset >> 10) * (speed / difficultyFactor))
                                    >> 10) * frameDelta >> 10) / (2);
                        } else {

                            if (throttle > 0) {
                                throttle -= (accel / 2 * frameDelta >> 10);
                                if (throttle < 0)
                                    throttle = 0;
                            }
                        }
                    } else {
                        idleCounter = 0;
                    }

                    // Hard limit of three car half-widths beyond either edge.
                    if (playerX < (-roadHalfWidth - (playerHalfWidth * 3))) {
                        playerX = (-roadHalfWidth - (playerHalfWidth * 3));
                    }
                    if (playerX > (roadHalfWidth + (playerHalfWidth * 3))) {
                        playerX = (roadHalfWidth + (playerHalfWidth * 3));
                    }
                    // Each gear covers difficultyFactor / gearCount of the top speed, scaled by
                    // throttle / maxThrottle (1024 at full throttle). At gear 5 and full throttle
                    // with difficultyFactor 870 this gives 174 * 5 * 1024 = 890880. Dividing speed
                    // by difficultyFactor elsewhere therefore gives speed as a 22.10 fraction of
                    // top speed.
                    speed = difficultyFactor / gearCount * gear * (throttle / maxThrottle);

                    if (!accelerating && !sprintHeld
                            && !boostHeld || edgeContact) {
                        if (gear > 1) {
                            // 81920 / maxThrottle is 819, the same 80% mark used for upshifts. The
                            // car drops a gear only below the lower gear's shift point, and only
                            // while coasting or scraping the road edge. The throttle is rescaled
                            // again so that speed does not jump.
                            if (speed < difficultyFactor / gearCount * (gear - 1) * (81920 / maxThrottle)) {
                                gear--;
                                throttle = (speed / (difficultyFactor / gearCount * gear)) * maxThrottle;
                            }
                        }
                    }
                    // Distance per update is speed × frameDelta >> 20. At the top speed of 890880
                    // and 40 ms frames this is 33, so a 113-unit segment passes in three to four
                    // updates.
                    segmentFraction += speed * frameDelta >> 20;
                    prevSegmentIndex = segmentIndex;

                    // Each whole segment moves the window forward one row and appends a new far
                    // row from the table cursors. The loop handles several segments in one update
                    // after a slow frame.
                    while (segmentFraction > segmentLength) {
                        segmentIndex++;
                        // Reaching the finish segment ends the race as a time-out does, but with a
                        // sound and no result delay. The loop still finishes the scroll.
                        if (segmentIndex == trackLength * (10)) {
                            if (wideLayout) {
                                wideLayout = false;
                                resizeView(wideLayout);
                            }
                            gameState = 5;
                            playSound(soundEffects[1]);
                            int[][] savedOpponents = new int[opponentCount + 1][12];
                            for (int oi = 0; oi < opponentCount; oi++) {
                                for (int oj = 0; oj < (opponents[oi]).length; oj++) {
                                    savedOpponents[oi][oj] = opponents[oi][oj];
                                }
                            }
                            savedOpponents[opponentCount][0] = playerX;
                            savedOpponents[opponentCount][1] = prevSegmentFraction;
                            savedOpponents[opponentCount][2] = prevSegmentIndex;
                            savedOpponents[opponentCount][6] = difficultyFactor;
                            savedOpponents[opponentCount][7] = savedOpponents[opponentCount][0];
                            savedOpponents[opponentCount][9] = (5) + randomInt(5);
                            savedOpponents[opponentCount][11] = carType;

                            opponents = savedOpponents;
                            opponentCount++;
                            animOffset = 0;
                            timeLeft -= elapsedTime;
                            elapsedTime = 0;
                            startTime = 0L;
                            maxTime = timeLeft;
                            newOpponentFlag = 1;
                            scrollY = 0;
                        }
                        for (int j = 0; j < ((10) - 1); j++) {
                            visibleSegments[j][0] = visibleSegments[j + 1][0];
                            visibleSegments[j][1] = visibleSegments[j + 1][1];
                            visibleSegments[j][2] = visibleSegments[j + 1][2];
                            visibleSegments[j][3] = visibleSegments[j + 1][3];
                        }

                        visibleSegments[9][0] = curveSegments[curveIndex][0];
                        visibleSegments[9][1] = hillSegments[hillIndex][0];
                        // Props only on every obstacleSpacing-th row; the new far row is cleared
                        // on the others.
                        obstacleCounter++;
                        if (obstacleCounter >= obstacleSpacing) {
                            obstacleCounter = 0;
                        }
                        if (obstacleCounter == 0) {
                            visibleSegments[9][2] = leftSideSegments[leftSideIndex][0];
                            visibleSegments[9][3] = rightSideSegments[rightSideIndex][0];
                        } else {
                            visibleSegments[9][2] = 0;
                            visibleSegments[9][3] = 0;
                        }
                        // Near the end of a curve entry the new row steps ±1 from row 8 toward the
                        // next entry's value, one per segment. For 0 followed by 3, the last two
                        // rows of the entry become 1 and 2, and the next entry then gives 3, so
                        // the curve ramps instead of jumping.
                        if (curveIndex < (curveSegments.length - 1)) {
                            int curveDelta = curveSegments[curveIndex + 1][0]
                                    - curveSegments[curveIndex][0];
                            if (curveRemaining < Math.abs(curveDelta)) {
                                visibleSegments[9][0] = (visibleSegments[8][0]
                                        + curveDelta / Math.abs(curveDelta));
                            }
                        }
                        curveRemaining--;
                        if (curveRemaining <= 0) {
                            // The last entry never advances; its length is loaded again, so the
                            // far end keeps repeating the final values.
                            if (curveIndex < (curveSegments.length - 1))
                                curveIndex++;
                            curveRemaining = curveSegments[curveIndex][1];
                        }
                        if (hillIndex < (hillSegments.length - 1)) {
                            int hillDelta = hillSegments[hillIndex + 1][0]
                                    - hillSegments[hillIndex][0];
                            if (hillRemaining < Math.abs(hillDelta)) {
                                visibleSegments[9][1] = (visibleSegments[8][1]
                                        + hillDelta / Math.abs(hillDelta));
                            }
                        }
                        hillRemaining--;
                        if (hillRemaining <= 0) {
                            if (hillIndex < (hillSegments.length - 1))
                                hillIndex++;
                            hillRemaining = hillSegments[hillIndex][1];
                        }
                        leftSideRemaining--;
                        if (leftSideRemaining <= 0) {
                            if (leftSideIndex < (leftSideSegments.length - 1))
                                leftSideIndex++;
                            leftSideRemaining = leftSideSegments[leftSideIndex][1];
                        }
                        rightSideRemaining--;
                        if (rightSideRemaining <= 0) {
                            if (rightSideIndex < (rightSideSegments.length - 1))
                                rightSideIndex++;
                            rightSideRemaining = rightSideSegments[rightSideIndex][1];
                        }

                        segmentFraction -= segmentLength;
                    }
                    // Reversing past the start of a segment shifts the window back one row and
                    // rebuilds row 0. Row 0 lies ten segments behind the cursors, so a value comes
                    // from the previous table entry while the cursor is fewer than ten segments
                    // into its own. At segment 0 the car simply stops.
                    while (segmentFraction < 0) {
                        if (segmentIndex == 0) {
                            segmentFraction = 0;
                        } else {
                            segmentIndex--;
                            for (int j = (10) - 1; j > 0; j--) {
                                visibleSegments[j][0] = visibleSegments[j - 1][0];
                                visibleSegments[j][1] = visibleSegments[j - 1][1];
                                visibleSegments[j][2] = visibleSegments[j - 1][2];
                                visibleSegments[j][3] = visibleSegments[j - 1][3];
                            }
                            visibleSegments[0][0] = (curveSegments[curveIndex
                                    - (curveSegments[curveIndex][1] - curveRemaining < (10) ? 1 : 0)][0]);
                            visibleSegments[0][1] = (hillSegments[hillIndex
                                    - (hillSegments[hillIndex][1] - hillRemaining < (10) ? 1 : 0)][0]);
                            // Runs the prop counter backward, wrapping from 0 to obstacleSpacing -
                            // 1.
                            obstacleCounter--;
                            if (obstacleCounter < 0)
                                obstacleCounter = obstacleSpacing - 1;
                            if (obstacleCounter == 0) {
                                visibleSegments[0][2] = (leftSideSegments[leftSideIndex
                                        - (leftSideSegments[leftSideIndex][1] - leftSideRemaining < (10) ? 1 : 0)][0]);
                                visibleSegments[0][3] = (rightSideSegments[rightSideIndex
                                        - (rightSideSegments[rightSideIndex][1] - rightSideRemaining < (10) ? 1 : 0)][0]);
                            } else {
                                visibleSegments[0][2] = 0;
                                visibleSegments[0][3] = 0;
                            }
                            // Mirrors the forward ramp: near the start of an entry, row 0 steps ±1
                            // from row 1 back toward the previous entry's value.
                            if (curveIndex > 0) {
                                int curveDelta = curveSegments[curveIndex][0]
                                        - curveSegments[curveIndex - 1][0];
                                if (curveSegments[curveIndex][1]
                                        - curveRemaining < Math.abs(curveDelta)) {
                                    visibleSegments[0][0] = visibleSegments[1][0] - curveDelta / Math.abs(curveDelta);
                                }
                            }
                            // Cursors run backward. A count that reaches its entry's full length
                            // moves to the previous entry with 0 remaining.
                            curveRemaining++;
                            if (curveRemaining >= curveSegments[curveIndex][1]) {
                                curveIndex--;
                                curveRemaining = 0;
                            }
                            if (hillIndex > 0) {
                                int hillDelta = hillSegments[hillIndex][0]
                                        - hillSegments[hillIndex - 1][0];
                                if (hillSegments[hillIndex][1] - hillRemaining < Math.abs(hillDelta)) {
                                    visibleSegments[0][1] = visibleSegments[1][1]
                                            - hillDelta / Math.abs(hillDelta);
                                }
                            }
                            hillRemaining++;
                            if (hillRemaining >= hillSegments[hillIndex][1]) {
                                hillIndex--;
                                hillRemaining = 0;
                            }
                            leftSideRemaining++;
                            if (leftSideRemaining >= leftSideSegments[leftSideIndex][1]) {
                                leftSideIndex--;
                                leftSideRemaining = 0;
                            }
                            rightSideRemaining++;
                            if (rightSideRemaining >= rightSideSegments[rightSideIndex][1]) {
                                rightSideIndex--;
                                rightSideRemaining = 0;
                            }
                            segmentFraction += segmentLength;
                        }
                    }
                    // Moves every opponent forward at its own speed and toward its target lane at
                    // column 8 units per second, snapping onto the target once within one step.
                    leadIndex = 1;
                    for (int i = 0; i < opponentCount; i++) {
                        opponents[i][1] += (opponents[i][6] * frameDelta >> 10);
                        if (opponents[i][0] != opponents[i][7]) {
                            if (Math.abs(opponents[i][7] - opponents[i][0]) < Math.abs((opponents[i][8] * frameDelta >> 10))) {
                                opponents[i][0] = opponents[i][7];
                            } else {
                                opponents[i][0] += (opponents[i][8] * frameDelta >> 10);
                            }
                        }
                        // After column-9 segments the car picks a new random lane target inside
                        // the road, different from its current x, and a lateral speed of ±100
                        // toward it.
                        while (opponents[i][1] > segmentLength) {
                            opponents[i][2]++;
                            opponents[i][1] -= segmentLength;
                            opponents[i][10]++;
                            if (opponents[i][10] >= opponents[i][9]) {
                                opponents[i][10] = 0;
                                while (opponents[i][0] == opponents[i][7]) {
                                    opponents[i][7] = (randomInt((roadHalfWidth - playerHalfWidth) << 1) - roadHalfWidth + playerHalfWidth);
                                }
                                opponents[i][8] = (100
                                        * ((opponents[i][7] - opponents[i][0])
                                                / Math.abs(opponents[i][7] - opponents[i][0])));
                            }
                            // Reaching the finish segment stores the clock in column 5.
                            if (opponents[i][2] >= trackLength * (10)) {
                                opponents[i][5] = elapsedTime;
                            }
                        }
                        // leadIndex ends as 2 more than the last car index still ahead, capped at
                        // 8 below.
                        if (opponents[i][2] > segmentIndex) {
                            leadIndex = i + 2;
                        } else if (opponents[i][2] < (segmentIndex - 2)) {
                            opponents[i][1] = (segmentIndex + (10) + randomInt(30));
                            opponents[i][2] = opponents[i][1];
                            opponents[i][8] = 0;
                            int gRoll;
                            if (((gRoll = randomInt(300)) & 1) > 0) {
                                opponents[i][0] = roadHalfWidth >> 1;
                                opponents[i][6] = opponents[i][6] + gRoll;
                            } else {
                                opponents[i][0] = -roadHalfWidth >> 1;
                                opponents[i][6] = opponents[i][6] - gRoll;

                                if (opponents[i][6] < 30) {
                                    opponents[i][6] = 30 + gRoll;
                                    opponents[i][11] = 1 + randomInt(1);
                                }
                            }
                            // Each opponent left behind adds to this count, which the tally screen
                            // turns into 100 points each. The 99 cap keeps overtakenCount / 10 a
                            // single digit index into digitImages on the HUD.
                            if (overtakenCount < 99) {
                                overtakenCount++;
                            }
                        }
                    }
                    if (leadIndex > (10 - 2))
                        leadIndex = (10 - 2);
                    // A collision needs an opponent within two segments, x centres closer than two
                    // half-widths, and along-road positions within playerHitHalf. The player is
                    // pushed sideways away from it with a strength set by speed. Hitting it from
                    // behind costs a fifth of full throttle and matches its speed, while being
                    // ahead adds a fifth.
                    for (int i = 0; i < opponentCount; i++) {
                        if (segmentIndex > (opponents[i][2] - 2)
                                && segmentIndex < (opponents[i][2] + 2)) {
                            if ((playerX + playerHalfWidth) > opponents[i][0] - playerHalfWidth
                                    && (playerX - playerHalfWidth) < opponents[i][0] + playerHalfWidth) {
                                if ((segmentIndex * segmentLength + segmentFraction + playerHitHalf) > (opponents[i][2] * segmentLength + opponents[i][1])
                                        && (segmentIndex * segmentLength + segmentFraction) < (opponents[i][2] * segmentLength + opponents[i][1] + playerHitHalf)) {
                                    if (playerX < opponents[i][0]) {
                                        lateralOffset = -maxLateralOffset * (speed / difficultyFactor);
                                    } else if (playerX > opponents[i][0]) {
                                        lateralOffset = maxLateralOffset * (speed / difficultyFactor);
                                    }

                                    if (segmentIndex * segmentLength + segmentFraction < opponents[i][2] * segmentLength + opponents[i][1]) {

                                        if (throttle > 0) {
                                            playSound(soundEffects[0]);
                                            throttle -= ((maxThrottle << 10) / (5));
                                        }
                                        speed = opponents[i][6] << 10;
                                    } else if (segmentIndex * segmentLength + segmentFraction > opponents[i][2] * segmentLength + opponents[i][1]) {

                                        if (throttle < maxThrottle) {
                                            throttle += ((maxThrottle << 10) / (5));
                                        }
                                    }
                                    rumble(100, 200);
                                }
                            }
                        }
                    }

                    // Props are tested only in row 1, one segment ahead, at depth segmentLength.
                    // The left side is checked first, so at most one side counts per update, and
                    // types 9 and 1 let the car pass.
                    int limitY = 1 * segmentLength;

                    if (visibleSegments[1][2] != 0
                            && (playerX + playerHalfWidth) > (-roadHalfWidth
                                    - obstacleHalfWidth)
                            && (playerX - playerHalfWidth) < (-roadHalfWidth + obstacleHalfWidth)
                            && (segmentFraction + playerHitHalf) > (limitY - obstacleHalfReach)
                            && segmentFraction < (limitY + obstacleHalfReach)) {

                        if (visibleSegments[1][2] != 9 && visibleSegments[1][2] != 1) {
                            // If the car crossed the prop's inner edge this update, it is put back
                            // beside the prop and pushed away, and likewise from the outer side.
                            // Otherwise it hit the prop head-on: throttle reverses at a fifth and
                            // the car is placed just before or after the prop, depending on its
                            // direction of travel.
                            if ((playerX - playerHalfWidth) < (-roadHalfWidth + obstacleHalfWidth)
                                    && (prevPlayerX
                                            - playerHalfWidth) > (-roadHalfWidth
                                                    + obstacleHalfWidth)) {
                                playerX = (-roadHalfWidth + obstacleHalfReach + playerHalfWidth);
                                lateralOffset = maxLateralOffset * (speed / difficultyFactor);
                            } else if ((playerX + playerHalfWidth) > (-roadHalfWidth
                                    - obstacleHalfWidth)
                                    && (prevPlayerX
                                            + playerHalfWidth) < (-roadHalfWidth
                                                    - obstacleHalfWidth)) {
                                playerX = (-roadHalfWidth - obstacleHalfReach - playerHalfWidth);
                                lateralOffset = -maxLateralOffset * (speed / difficultyFactor);
                            } else {
                                if ((segmentIndex * segmentLength
                                        + segmentFraction) > (prevSegmentIndex * segmentLength
                                                + prevSegmentFraction)) {
                                    throttle = -throttle / (5);
                                    segmentFraction = (limitY - obstacleHalfReach - playerHitHalf);
                                } else {
                                    throttle = -throttle / (5);
                                    segmentFraction = (limitY + obstacleHalfReach);
                                }
                            }
                            rumble(100, 500);
                        }
                    } else if (visibleSegments[1][3] != 0
                            && (playerX + playerHalfWidth) > (roadHalfWidth
                                    - obstacleHalfWidth)
                            && (playerX - playerHalfWidth) < (roadHalfWidth + obstacleHalfWidth)
                            && (segmentFraction + playerHitHalf) > (limitY - obstacleHalfReach)
                            && segmentFraction < (limitY + obstacleHalfReach)) {

                        if (visibleSegments[1][3] != 9 && visibleSegments[1][3] != 1) {
                            if ((playerX - playerHalfWidth) < (roadHalfWidth + obstacleHalfWidth)
                                    && (prevPlayerX
                                            - playerHalfWidth) > (roadHalfWidth
                                                    + obstacleHalfWidth)) {
                                playerX = (roadHalfWidth + obstacleHalfReach + playerHalfWidth);
                                lateralOffset = maxLateralOffset * (speed / difficultyFactor);
                            } else if ((playerX + playerHalfWidth) > (roadHalfWidth
                                    - obstacleHalfWidth)
                                    && (prevPlayerX
                                            + playerHalfWidth) < (roadHalfWidth
                                                    - obstacleHalfWidth)) {
                                playerX = (roadHalfWidth - obstacleHalfReach - playerHalfWidth);
                                lateralOffset = -maxLateralOffset * (speed / difficultyFactor);
                            } else {
                                if ((segmentIndex * segmentLength
                                        + segmentFraction) > (prevSegmentIndex * segmentLength
                                                + prevSegmentFraction)) {
                                    throttle = -throttle / (5);
                                    segmentFraction = (limitY - obstacleHalfReach - playerHitHalf);
                                } else {
                                    throttle = -throttle / (5);
                                    segmentFraction = (limitY + obstacleHalfReach);
                                }
                            }
                            rumble(100, 500);
                        }
                    }
                    // The camera follows the player: the x translation is -playerX, and
                    // segmentFraction is folded into the translation so the road slides smoothly
                    // between whole-segment shifts.
                    projectionMatrix[3][0] = -playerX;
                    cameraMatrix[3][0] = -playerX;
                    cameraMatrix[3][1] = (-cameraDistance * cosTilt >> 10) + (-(cameraHeight + segmentFraction) * (-sinTilt) >> 10);
                    cameraMatrix[3][2] = (-cameraDistance * sinTilt >> 10) + (-(cameraHeight + segmentFraction) * cosTilt >> 10);

                    // Curve and hill offsets start negative in proportion to how far the car is
                    // into segment 0, so bends and rises move smoothly instead of jumping a row at
                    // a time. For a curve of 10 halfway in (about 512 of 1024): -((10 << 10) /
                    // 100) × 512 >> 10 = -51.
                    int curveOffX = 0;
                    if (segmentFraction != 0) {
                        curveOffX = (-((visibleSegments[0][0] << 10) / (100))) * ((segmentFraction << 10) / segmentLength) >> 10;
                    }
                    int hillShiftY = 0;
                    if (segmentFraction != 0) {
                        hillShiftY = (-((visibleSegments[0][1] << 10) / (100))) * ((segmentFraction << 10) / segmentLength) >> 10;
                    }
                    // For each row, both road edges are transformed by cameraMatrix, depth is held
                    // at cameraHeight or more so the divisor stays positive, and each point is
                    // projected as centre + x / depth × viewScale >> 20. Opponents in that row are
                    // projected at their own x and distance into the segment, with the curve
                    // offset blended toward the next row's.
                    for (int i = 0; i < (10); i++) {
                        projectedPoints[i][0] = ((segmentCoords[i][0] + curveOffX) * cameraMatrix[0][0] >> 10)
                                + ((segmentCoords[i][2] + hillShiftY) * cameraMatrix[1][0] >> 10)
                                + ((segmentCoords[i][3]) * cameraMatrix[2][0] >> 10)
                                + (cameraMatrix[3][0]);
                        projectedPoints[i][1] = ((segmentCoords[i][1] + curveOffX) * cameraMatrix[0][0] >> 10)
                                + ((segmentCoords[i][2] + hillShiftY) * cameraMatrix[1][0] >> 10)
                                + ((segmentCoords[i][3]) * cameraMatrix[2][0] >> 10)
                                + (cameraMatrix[3][0]);
                        projectedPoints[i][2] = ((segmentCoords[i][0] + curveOffX) * cameraMatrix[0][1] >> 10)
                                + ((segmentCoords[i][2] + hillShiftY) * cameraMatrix[1][1] >> 10)
                                + ((segmentCoords[i][3]) * cameraMatrix[2][1] >> 10)
                                + (cameraMatrix[3][1]);
                        projectedPoints[i][3] = ((segmentCoords[i][0] + curveOffX) * cameraMatrix[0][2] >> 10)
                                + ((segmentCoords[i][2] + hillShiftY) * cameraMatrix[1][2] >> 10)
                                + ((segmentCoords[i][3]) * cameraMatrix[2][2] >> 10)
                                + (cameraMatrix[3][2]);
                        if (projectedPoints[i][3] < (cameraHeight))
                            projectedPoints[i][3] = cameraHeight;
                        for (int j = 0; j < opponentCount; j++) {
                            if ((segmentIndex + i) == opponents[j][2]) {
                                int segFrac = (opponents[j][1] << 10) / segmentLength;
                                int segOffX = curveOffX + ((((curveOffX + (visibleSegments[i][0] << 10) / (100)) * curveFactor >> 10) - curveOffX) * segFrac >> 10);
                                int segOffY = hillShiftY + ((visibleSegments[i][1] << 10) / (100) * segFrac >> 10);
                                int screenX = ((opponents[j][0] + segOffX) * cameraMatrix[0][0] >> 10)
                                        + ((segmentCoords[i][2] + segOffY) * cameraMatrix[1][0] >> 10)
                                        + (((segmentCoords[i][3] + opponents[j][1])) * cameraMatrix[2][0] >> 10)
                                        + (cameraMatrix[3][0]);
                                int screenY = ((opponents[j][0] + segOffX) * cameraMatrix[0][1] >> 10)
                                        + ((segmentCoords[i][2] + segOffY) * cameraMatrix[1][1] >> 10)
                                        + (((segmentCoords[i][3] + opponents[j][1])) * cameraMatrix[2][1] >> 10)
                                        + (cameraMatrix[3][1]);
                                int worldZ = ((opponents[j][0] + segOffX) * cameraMatrix[0][2] >> 10)
                                        + ((segmentCoords[i][2] + segOffY) * cameraMatrix[1][2] >> 10)
                                        + (((segmentCoords[i][3] + opponents[j][1])) * cameraMatrix[2][2] >> 10)
                                        + (cameraMatrix[3][2]);
                                if (worldZ < cameraHeight)
                                    worldZ = cameraHeight;
                                opponents[j][3] = centerX + (((screenX << 10) / worldZ * (viewScaleX)) >> 10 >> 10);
                                opponents[j][4] = centerY + (((-screenY << 10) / worldZ * (viewScaleY)) >> 10 >> 10);
                            }
                        }
                        screenPoints[i][0] = centerX + (((projectedPoints[i][0] << 10) / projectedPoints[i][3] * viewScaleX) >> 10 >> 10);
                        screenPoints[i][1] = centerY + (((-projectedPoints[i][2] << 10) / projectedPoints[i][3] * viewScaleY) >> 10 >> 10);
                        screenPoints[i][2] = centerX + (((projectedPoints[i][1] << 10) / projectedPoints[i][3] * viewScaleX) >> 10 >> 10);
                        screenPoints[i][3] = screenPoints[i][1];

                        // Offsets for the next row: the curve offset grows by the row's curve /
                        // 100 and is amplified by curveFactor, while the hill offset just
                        // accumulates.
                        curveOffX = (curveOffX + (visibleSegments[i][0] << 10) / (100)) * curveFactor >> 10;
                        hillShiftY += (visibleSegments[i][1] << 10) / (100);
                    }

                    // Weather falls during racing as in the countdown, after the sideways shift
                    // from drift above.
                    if (rainTrack) {
                        for (int i = 0; i < 3; i++) {
                            for (int j = 0; j < (10); j++) {
                                rainDrops[i * (10) * 3 + j * 3 + 1] += ((i + 1) * 4);
                                if (rainDrops[i * (10) * 3 + j * 3 + 1] > screenHeight) {
                                    rainDrops[i * (10) * 3 + j * 3 + 1] -= screenHeight;
                                }
                                rainDrops[i * (10) * 3 + j * 3] += rainDrops[i * (10) * 3 + j * 3 + 2];
                                if (rainDrops[i * (10) * 3 + j * 3] > screenWidth) {
                                    rainDrops[i * (10) * 3 + j * 3] -= screenWidth;
                                } else if (rainDrops[i * (10) * 3 + j * 3] < 0) {
                                    rainDrops[i * (10) * 3 + j * 3] += screenWidth;
                                }
                            }
                        }
                    }
                    if (snowTrack) {
                        for (int i = 0; i < 3; i++) {
                            for (int j = 0; j < (10); j++) {
                                snowFlakes[i * (10) * 3 + j * 3 + 1] += (i + 1);
                                if (snowFlakes[i * (10) * 3 + j * 3 + 1] > screenHeight) {
                                    snowFlakes[i * (10) * 3 + j * 3 + 1] -= screenHeight;
                                }
                                snowFlakes[i * (10) * 3 + j * 3] += snowFlakes[i * (10) * 3 + j * 3 + 2];
                                if (snowFlakes[i * (10) * 3 + j * 3] > screenWidth) {
                                    snowFlakes[i * (10) * 3 + j * 3] -= screenWidth;
                                } else if (snowFlakes[i * (10) * 3 + j * 3] < 0) {
                                    snowFlakes[i * (10) * 3 + j * 3] += screenWidth;
                                }
                            }
                        }
                    }
                } else {
                    // While the photo shows, the race clock keeps running and up or down scroll
                    // the overlay. Once timerTick passes 10000 (about 9.8 s, or on the next update
                    // after FIRE or '5' sets it to 10000) the overlay closes and driving resumes.
                    timerTick += frameDelta;
                    if (!resetLayout) {
                        if (decelerating) {
                            scrollY -= (100 * frameDelta >> 10);
                            if (scrollY < -scrollMax)
                                scrollY = -scrollMax;
                        } else if (accelerating) {
                            scrollY += (100 * frameDelta >> 10);
                            if (scrollY > 0)
                                scrollY = 0;
                        }
                    } else {
                        scrollY = 0;
                        accelerating = false;
                        decelerating = false;
                    }
                    if (timerTick > 10000) {
                        scrollY = 0;
                        resetLayout = true;
                        snapshotTaken = false;
                        showingPhoto = false;
                        timerTick = 0;
                        return;
                    }
                }
            }
        } else if (gameState == 5) {
            // Keeps every car, including the player's appended row, moving along the track and
            // projects them. The road and camera stay where the race ended.
            warningDismissed = false;
            animOffset += screenWidth * frameDelta >> 10;
            for (int i = 0; i < opponentCount; i++) {
                opponents[i][1] += (opponents[i][6] * frameDelta >> 10);
                while (opponents[i][1] > segmentLength) {
                    opponents[i][2]++;
                    opponents[i][1] -= segmentLength;
                }
            }
            int curveOffX = 0;
            if (segmentFraction != 0) {
                curveOffX = (-((visibleSegments[0][0] << 10) / (100))) * ((segmentFraction << 10) / segmentLength) >> 10;
            }
            int hillShiftY = 0;
            if (segmentFraction != 0) {
                hillShiftY = (-((visibleSegments[0][1] << 10) / (100))) * ((segmentFraction << 10) / segmentLength) >> 10;
            }
            for (int i = 0; i < (10); i++) {
                for (int j = 0; j < opponentCount; j++) {
                    if ((segmentIndex + i) == opponents[j][2]) {
                        int segFrac = (opponents[j][1] << 10) / segmentLength;
                        int segOffX = curveOffX + ((((curveOffX + (visibleSegments[i][0] << 10) / (100)) * curveFactor >> 10) - curveOffX) * segFrac >> 10);
                        int segOffY = hillShiftY + ((visibleSegments[i][1] << 10) / (100) * segFrac >> 10);
                        int screenX = ((opponents[j][0] + segOffX) * cameraMatrix[0][0] >> 10)
                                + ((segmentCoords[i][2] + segOffY) * cameraMatrix[1][0] >> 10)
                                + (((segmentCoords[i][3] + opponents[j][1])) * cameraMatrix[2][0] >> 10)
                                + (cameraMatrix[3][0]);
                        int screenY = ((opponents[j][0] + segOffX) * cameraMatrix[0][1] >> 10)
                                + ((segmentCoords[i][2] + segOffY) * cameraMatrix[1][1] >> 10)
                                + (((segmentCoords[i][3] + opponents[j][1])) * cameraMatrix[2][1] >> 10)
                                + (cameraMatrix[3][1]);
                        int worldZ = ((opponents[j][0] + segOffX) * cameraMatrix[0][2] >> 10)
                                + ((segmentCoords[i][2] + segOffY) * cameraMatrix[1][2] >> 10)
                                + (((segmentCoords[i][3] + opponents[j][1])) * cameraMatrix[2][2] >> 10)
                                + (cameraMatrix[3][2]);
                        if (worldZ < cameraHeight)
                            worldZ = cameraHeight;
                        opponents[j][3] = centerX + (((screenX << 10) / worldZ * (viewScaleX)) >> 10 >> 10);
                        opponents[j][4] = centerY + (((-screenY << 10) / worldZ * (viewScaleY)) >> 10 >> 10);
                    }
                }
                curveOffX = (curveOffX + (visibleSegments[i][0] << 10) / (100)) * curveFactor >> 10;
                hillShiftY += (visibleSegments[i][1] << 10) / (100);
            }
            if (rainTrack) {
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < (10); j++) {
                        rainDrops[i * (10) * 3 + j * 3 + 1] += ((i + 1) * 4);
                        if (rainDrops[i * (10) * 3 + j * 3 + 1] > screenHeight) {
                            rainDrops[i * (10) * 3 + j * 3 + 1] -= screenHeight;
                        }
                        rainDrops[i * (10) * 3 + j * 3] += rainDrops[i * (10) * 3 + j * 3 + 2];
                        if (rainDrops[i * (10) * 3 + j * 3] > screenWidth) {
                            rainDrops[i * (10) * 3 + j * 3] -= screenWidth;
                        } else if (rainDrops[i * (10) * 3 + j * 3] < 0) {
                            rainDrops[i * (10) * 3 + j * 3] += screenWidth;
                        }
                    }
                }
            }
            if (snowTrack) {
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < (10); j++) {
                        snowFlakes[i * (10) * 3 + j * 3 + 1] += (i + 1);
                        if (snowFlakes[i * (10) * 3 + j * 3 + 1] > screenHeight) {
                            snowFlakes[i * (10) * 3 + j * 3 + 1] -= screenHeight;
                        }
                        snowFlakes[i * (10) * 3 + j * 3] += snowFlakes[i * (10) * 3 + j * 3 + 2];
                        if (snowFlakes[i * (10) * 3 + j * 3] > screenWidth) {
                            snowFlakes[i * (10) * 3 + j * 3] -= screenWidth;
                        } else if (snowFlakes[i * (10) * 3 + j * 3] < 0) {
                            snowFlakes[i * (10) * 3 + j * 3] += screenWidth;
                        }
                    }
                }
            }
            // Ends once the player's row is more than ten segments ahead and the flag has crossed:
            // state 13 after a time-out, otherwise state 12 with the race sprites released.
            if (opponents[opponentCount - 1][2] > (segmentIndex + 10) && animOffset > screenWidth) {
                scrollY = 0;
                accelerating = false;
                resetLayout = true;
                resizeView(false);
                if ((timeLeft - elapsedTime) < 0) {
                    gameState = 13;
                } else {
                    releaseImages();
                    gameState = 12;
                }
            }
        } else if (gameState == 1 || gameState == 12 || gameState == 6 || gameState == 9) {
            // Text screens only scroll. resetLayout freezes scrolling until the next draw has
            // sized scrollMax.
            if (resetLayout) {
                scrollY = 0;
                accelerating = false;
                decelerating = false;
                return;
            }
            if (decelerating) {
                scrollY -= (100 * frameDelta >> 10);
                if (scrollY < -scrollMax) {
                    scrollY = -scrollMax;
                    return;
                }
            } else if (accelerating) {
                scrollY += (100 * frameDelta >> 10);
                if (scrollY > 0) {
                    scrollY = 0;
                    return;
                }
            }
        } else if (gameState == 7) {
            if (resetLayout) {
                scrollY = 0;
                accelerating = false;
                decelerating = false;
                return;
            } else if (accelerating) {
                scrollY += (100 * frameDelta >> 10);
                if (scrollY > 0) {
                    scrollY = 0;
                }
            } else if (decelerating) {
                scrollY -= (100 * frameDelta >> 10);
                if (-scrollY > scrollMax) {
                    scrollY = -scrollMax;
                }
            }
            // Holding left converts one second (100) of remaining time into points on each update
            // while more than two seconds remain: 5 points for the first 30 s converted, 3 up to
            // 60 s, then 1. Holding right reverses it at the same rates, but only up to maxTime.
            if (steerLeft && timeLeft > 200) {
                timeLeft -= 100;
                if (maxTime - timeLeft < 3000) {
                    score += 5;
                } else if (maxTime - timeLeft < 6000) {
                    score += 3;
                } else {
                    score++;
                }
            }
            if (steerRight && timeLeft < maxTime) {
                if (maxTime - timeLeft < 3000) {
                    score -= 5;
                } else if (maxTime - timeLeft < 6000) {
                    score -= 3;
                } else {
                    score--;
                }
                timeLeft += 100;
                return;
            }
        } else if (gameState == 13) {
            // Counts the time-out delay down in 22.10 seconds; renderFrame and keyPressed wait for
            // it to reach 0.
            if (resultDelay > 0) {
                resultDelay -= frameDelta;
            }
        }
    }

    /**
     * Draws the current state. Text states lay out lines from scrollY downward and size scrollMax
     * from the content height. Countdown, racing, finish and time-out states draw sky, background,
     * ground, road quads from far to near, props, cars, the player's car, weather, dials and HUD,
     * then the overlays. State 13 is handled last so its result covers the race frame.
     */
    private final void renderFrame(Graphics g) {
        // Clipped to the view, so text screens and the HUD stay inside it.
        g.setClip(0, 0, screenWidth, viewHeight);

        if (gameState == 1) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, viewHeight);
            int curY = scrollY;

            // Anchor 17 is TOP | HCENTER: each line is centred on centerX with its top at curY.
            drawText(g, texts[21], app.glyphs, centerX, curY, 17);
            curY += textHeight(texts[21]) + 4;

            g.drawImage(driverImage, centerX, curY, 17);
            curY += driverImage.getHeight() + 5;

            drawText(g, texts[trackIndex], app.glyphs, centerX, curY, 17);
            curY += textHeight(texts[trackIndex]) + 5;

            drawText(g, texts[13], app.glyphs, centerX, curY, 17);
            curY += textHeight(texts[13]);

            // Grey bars with arrows show when the text can scroll up or down.
            if (scrollY < 0) {
                g.setColor(0x545454);
                g.fillRect(0, 0, screenWidth, app.arrowImages[0].getHeight());
                g.drawImage(app.arrowImages[0], centerX - (app.arrowImages[0].getWidth() / 2), 0, 20);
            }
            if (-scrollY < scrollMax) {
                g.setColor(0x545454);
                g.fillRect(0, screenHeight - app.arrowImages[1].getHeight(), screenWidth,
                        app.arrowImages[1].getHeight());
                g.drawImage(app.arrowImages[1], centerX - (app.arrowImages[0].getWidth() / 2), screenHeight - app.arrowImages[0].getHeight(),
                        20);
            }
            // Content height minus the view height. On the first draw after a reset, the measured
            // curY - viewHeight is used instead and resetLayout is cleared, which re-enables
            // scrolling and screen changes.
            scrollMax = textHeight(texts[21]) + 4 + driverImage.getHeight() + 5
                    + textHeight(texts[trackIndex]) + 5 + textHeight(texts[13]) - viewHeight;
            if (scrollMax < 0)
                scrollMax = 0;
            if (resetLayout) {
                scrollMax = (curY - viewHeight);
                if (scrollMax < 0)
                    scrollMax = 0;
                resetLayout = false;
            }
        } else if (gameState == 12) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, viewHeight);
            int curY = scrollY;

            // Shows the snapshot in a white border, or an empty black square when no photo was
            // taken. Both variants take the same 69 pixels that scrollMax counts.
            if (snapshotImage != null) {
                drawText(g, texts[18], app.glyphs, centerX, curY, 17);
                curY += textHeight(texts[18]) + 10;

                g.setColor(0xffffff);
                g.fillRect(centerX - 23, curY, 46, 56);
                curY += 5;

                g.drawImage(snapshotImage, centerX - 18, curY, 20);
            } else {
                drawText(g, texts[19], app.glyphs, centerX, curY, 17);
                curY += textHeight(texts[19]) + 10;

                g.setColor(0xffffff);
                g.fillRect(centerX - 23, curY, 46, 56);

                g.setColor(0);
                curY += 5;
                g.fillRect(centerX - 18, curY, 36, 36);
            }
            curY += 64;

            drawText(g, texts[trackIndex + 5], app.glyphs, centerX, curY, 17);
            curY += textHeight(texts[trackIndex + 5]) + 5;

            drawText(g, texts[13], app.glyphs, centerX, curY, 17);

            if (scrollY < 0) {
                g.setColor(0x545454);
                g.fillRect(0, 0, screenWidth, app.arrowImages[0].getHeight());
                g.drawImage(app.arrowImages[0], centerX - (app.arrowImages[0].getWidth() / 2), 0, 20);
            }
            if (-scrollY < scrollMax) {
                g.setColor(0x545454);
                g.fillRect(0, screenHeight - app.arrowImages[1].getHeight(), screenWidth,
                        app.arrowImages[1].getHeight());
                g.drawImage(app.arrowImages[1], centerX - (app.arrowImages[0].getWidth() / 2), screenHeight - app.arrowImages[0].getHeight(),
                        20);
            }
            scrollMax = 0;
            if (snapshotImage != null) {
                scrollMax = textHeight(texts[18]) + 10;
            } else {
                scrollMax = textHeight(texts[19]) + 10;
            }
            scrollMax += (69 + textHeight(texts[trackIndex + 5]) + 5 + textHeight(texts[13]));
            scrollMax -= viewHeight;
            if (scrollMax < 0)
                scrollMax = 0;
            if (resetLayout) {
                resetLayout = false;
            }
        } else if (gameState == 6) {
            // Each line has a label on the left (anchor 20, TOP | LEFT) and a value right-aligned
            // at screenWidth (anchor 24, TOP | RIGHT): photo hundreds (10, 5 or 0), overtaken
            // cars, then the total. With 7 passes and a hit photo the total is (7 + 10 - 0) × 100
            // = 1700. The photo part was already added to score when the photo was taken, as 1000
            // or 500.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, viewHeight);
            int curY = scrollY;

            drawText(g, texts[23], app.glyphs, centerX, curY, 17);
            curY += textHeight(texts[23]) + 10;

            drawText(g, wrapText(texts[30], centerX - 2), app.glyphs, 0, curY, 20);

            if (snapshotImage != null) {
                int stepCount = (photoHit ? 10 : 5);
                drawText(g, wrapText(remapText(new StringBuffer().append(stepCount).append(" x100").toString(),
                        app.glyphSet), centerX - 2), app.glyphs,
                        screenWidth, curY, 24);
            } else {
                drawText(g, wrapText(remapText("0 x100", app.glyphSet), centerX - 2), app.glyphs,
                        screenWidth, curY, 24);
            }
            curY += textHeight(wrapText(texts[30], centerX - 2)) + 10;

            drawText(g, wrapText(texts[29], centerX - 2), app.glyphs, 0, curY, 20);
            drawText(g, wrapText(remapText(new StringBuffer().append(overtakenCount).append(" x100").toString(),
                    app.glyphSet), centerX - 2), app.glyphs,
                    screenWidth, curY, 24);
            curY += textHeight(wrapText(texts[29], centerX - 2)) + 2;

            g.setColor(0xffffff);
            g.drawLine(0, curY, screenWidth, curY);
            curY += 6;

            drawText(g, wrapText(texts[31], centerX - 2), app.glyphs, 0, curY, 20);
            drawText(g,
                    wrapText(remapText(new StringBuffer().append("")
                            .append((overtakenCount + (snapshotImage != null ? (photoHit ? 10 : 5) : 0) - penaltyReset) * 100)
                            .toString(), app.glyphSet), centerX - 2),
                    app.glyphs, screenWidth, curY, 24);
            curY += textHeight(wrapText(texts[31], centerX - 2)) + 10;

            drawText(g, wrapText(texts[13], screenWidth - 2), app.glyphs, centerX, curY, 17);
            curY += textHeight(wrapText(texts[13], screenWidth - 2));

            if (scrollY < 0) {
                g.setColor(0x545454);
                g.fillRect(0, 0, screenWidth, app.arrowImages[0].getHeight());
                g.drawImage(app.arrowImages[0], centerX - (app.arrowImages[0].getWidth() / 2), 0, 20);
            }
            if (-scrollY < scrollMax) {
                g.setColor(0x545454);
                g.fillRect(0, screenHeight - app.arrowImages[1].getHeight(), screenWidth,
                        app.arrowImages[1].getHeight());
                g.drawImage(app.arrowImages[1], centerX - (app.arrowImages[0].getWidth() / 2), screenHeight - app.arrowImages[0].getHeight(),
                        20);
            }
            scrollMax = textHeight(texts[23]) + 10
                    + textHeight(wrapText(texts[30], centerX - 2)) + 10
                    + textHeight(wrapText(texts[29], centerX - 2)) + 2 + 6
                    + textHeight(wrapText(texts[31], centerX - 2)) + 10
                    + textHeight(wrapText(texts[13], screenWidth - 2));
            scrollMax -= viewHeight;
            if (scrollMax < 0)
                scrollMax = 0;
            if (resetLayout) {
                scrollMax = (curY - viewHeight);
                if (scrollMax < 0)
                    scrollMax = 0;
                resetLayout = false;
            }
        } else if (gameState == 7) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int curY = scrollY;

            drawText(g, texts[15], app.glyphs, centerX, curY, 17);
            curY += textHeight(texts[15]) + 8;

            // Remaining time in minutes and seconds from hundredths: 12345 gives 123 s, so 2:03.
            int mins = timeLeft / (100) / 60;
            int secs = timeLeft / (100) - mins * 60;
            drawText(g,
                    wrapText(new StringBuffer().append(texts[14])
                            .append(remapText(new StringBuffer().append(" ").append(mins / 10 % 10)
                                    .append("").append(mins % 10).append(":")
                                    .append(secs / 10 % 10).append("").append(secs % 10)
                                    .toString(), app.glyphSet))
                            .toString(),
                            screenWidth - 5
                                    - (((app.arrowImages[2].getWidth() * 2)))),
                    app.glyphs, centerX, curY, 17);

            // Arrow images on either side of the time line mark the left and right keys that trade
            // time for score.
            g.drawImage(app.arrowImages[2], 0, curY + 2, 20);
            g.drawImage(app.arrowImages[3], screenWidth - app.arrowImages[3].getWidth(), curY + 2, 20);
            curY += textHeight(wrapText(new StringBuffer().append(texts[14])
                    .append(remapText(new StringBuffer().append(" ").append(mins / 10 % 10).append("").append(mins % 10)
                            .append(":").append(secs / 10 % 10).append("").append(secs % 10).toString(), app.glyphSet))
                    .toString(), screenWidth - 5
                            - (((app.arrowImages[2].getWidth() * 2)))))
                    + 8;
            drawText(g,
                    wrapText(new StringBuffer().append(texts[20]).append(app.timeSeparator).append(remapText(
                            new StringBuffer().append("").append(score).toString(), app.glyphSet)).toString(),
                            screenWidth - 5
                                    - (((app.arrowImages[2].getWidth() * 2)))),
                    app.glyphs, centerX, curY, 17);
            curY += textHeight(wrapText(new StringBuffer().append(texts[20]).append(app.timeSeparator)
                    .append(remapText(new StringBuffer().append("").append(score).toString(), app.glyphSet))
                    .toString(), screenWidth - 5
                            - (((app.arrowImages[2].getWidth() * 2))))) + 5;
            drawText(g, texts[13], app.glyphs, centerX, curY, 17);
            curY += textHeight(texts[13]);

            if (scrollY < 0) {
                g.setColor(0x545454);
                g.fillRect(0, 0, screenWidth, app.arrowImages[0].getHeight());
                g.drawImage(app.arrowImages[0], centerX - (app.arrowImages[0].getWidth() / 2), 0, 20);
            }
            if (-scrollY < scrollMax) {
                g.setColor(0x545454);
                g.fillRect(0, screenHeight - app.arrowImages[1].getHeight(), screenWidth,
                        app.arrowImages[1].getHeight());
                g.drawImage(app.arrowImages[1], centerX - (app.arrowImages[0].getWidth() / 2), screenHeight - app.arrowImages[0].getHeight(),
                        20);
            }
            scrollMax = textHeight(texts[15]) + 8
                    + textHeight(wrapText(new StringBuffer().append(texts[14])
                            .append(remapText(new StringBuffer().append(" ").append(mins / 10 % 10).append("")
                                    .append(mins % 10).append(":").append(secs / 10 % 10).append("").append(secs % 10)
                                    .toString(), app.glyphSet))
                            .toString(), screenWidth - 5
                                    - ((app.arrowImages[2].getWidth() * 2))))
                    + 8
                    + textHeight(wrapText(new StringBuffer().append(texts[20]).append(app.timeSeparator)
                            .append(remapText(new StringBuffer().append("").append(score).toString(), app.glyphSet))
                            .toString(), screenWidth - 5
                                    - (((app.arrowImages[2].getWidth() * 2))))) + 5
                    + textHeight(texts[13]);
            scrollMax -= viewHeight;
            if (scrollMax < 0)
                scrollMax = 0;
            if (resetLayout) {
                scrollMax = (curY - viewHeight);
                if (scrollMax < 0)
                    scrollMax = 0;
                resetLayout = false;
            }
        } else if (gameState == 9) {
            // Error screen after a failed track load: a heading, the current score and the
            // continue text.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int curY = scrollY;

            drawText(g, texts[26], app.glyphs, centerX, curY, 17);
            curY += textHeight(texts[26]) + 10;

            drawText(g,
                    wrapText(new StringBuffer().append(texts[20]).append(app.timeSeparator)
                            .append(remapText(new StringBuffer().append("").append(score).toString(), app.glyphSet))
                            .toString(),
                            screenWidth - 5
                                    - (((app.arrowImages[2].getWidth() * 2)))),
                    app.glyphs, centerX, curY, 17);
            curY += textHeight(wrapText(new StringBuffer().append(texts[20]).append(app.timeSeparator)
                    .append(remapText(new StringBuffer().append("").append(score).toString(), app.glyphSet))
                    .toString(), screenWidth - 5
                            - (((app.arrowImages[2].getWidth() * 2))))) + 10;
            drawText(g, texts[13], app.glyphs, centerX, curY, 17);
            curY += textHeight(texts[13]);

            if (scrollY < 0) {
                g.setColor(0x545454);
                g.fillRect(0, 0, screenWidth, app.arrowImages[0].getHeight());
                g.drawImage(app.arrowImages[0], centerX - (app.arrowImages[0].getWidth() / 2), 0, 20);
            }
            if (-scrollY < scrollMax) {
                g.setColor(0x545454);
                g.fillRect(0, screenHeight - app.arrowImages[1].getHeight(), screenWidth,
                        app.arrowImages[1].getHeight());
                g.drawImage(app.arrowImages[1], centerX - (app.arrowImages[0].getWidth() / 2), screenHeight - app.arrowImages[0].getHeight(),
                        20);
            }
            scrollMax = textHeight(texts[26]) + 10
                    + textHeight(wrapText(new StringBuffer().append(texts[20]).append(app.timeSeparator)
                            .append(remapText(new StringBuffer().append("").append(score).toString(), app.glyphSet))
                            .toString(), screenWidth - 5
                                    - ((app.arrowImages[2].getWidth() * 2))))
                    + 10 + textHeight(texts[13]);
            scrollMax -= viewHeight;
            if (scrollMax < 0)
                scrollMax = 0;
            if (resetLayout) {
                scrollMax = (curY - viewHeight);
                if (scrollMax < 0)
                    scrollMax = 0;
                resetLayout = false;
            }
        } else if (gameState != 2 && gameState != 8 && gameState != 10) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());

            // In wide layout the whole screen is clipped, and in the normal layout only the view.
            if (wideLayout) {
                g.setClip(0, 0, screenWidth, screenHeight);
            } else {
                g.setClip(0, 0, viewWidth, viewHeight);
            }
            // horizonY is kept while it is at the far row's y or one pixel above it, and follows
            // it otherwise.
            if (horizonY < (screenPoints[(10 - 1)][1] - 1)
                    || horizonY > screenPoints[(10 - 1)][1]) {
                horizonY = screenPoints[(10 - 1)][1];
            }
            int roadHeight = (screenHeight - horizonY);

            if (needsRecompute) {
                hillBaseY = (horizonY + (hillImage.getHeight() >> 1));
                needsRecompute = false;
            }
            if (roadHeight < (prevY - 1))
                prevY = roadHeight;
            else if (roadHeight > (prevY + 1))
                prevY = roadHeight;
            g.setColor(skyColor);
            g.fillRect(0, 0, screenWidth, horizonY);
            // Tiles hillImage from its scrolled x in both directions so the strip covers the
            // width. Anchor 36 is BOTTOM | LEFT, which puts each tile's bottom at hillBaseY. The
            // driver image sits 30 pixels into the first tile, with its bottom half the tile
            // height above hillBaseY.
            if ((scrollOffset >> 10) > 0) {
                g.drawImage(hillImage, (scrollOffset >> 10) - hillImage.getWidth(), hillBaseY, 36);
                g.drawImage(hillImage, (scrollOffset >> 10) - (hillImage.getWidth() << 1),
                        hillBaseY, 36);
            }
            g.drawImage(hillImage, scrollOffset >> 10, hillBaseY, 36);
            g.drawImage(driverImage, (30 + (scrollOffset >> 10)),
                    hillBaseY - (hillImage.getHeight() >> 1), 36);

            if (((scrollOffset >> 10) + hillImage.getWidth()) < screenWidth) {
                g.drawImage(hillImage, (scrollOffset >> 10) + hillImage.getWidth(), hillBaseY,
                        36);
                // Enough further tiles to reach the right edge after the first one to the right.
                int loopCount = ((screenWidth - (scrollOffset >> 10)) / hillImage.getWidth() + 1);
                for (int x = 1; x < loopCount; x++) {
                    g.drawImage(hillImage, (scrollOffset >> 10) + x * hillImage.getWidth(),
                            hillBaseY, 36);
                }
            }
            // 8-pixel stripes run from the adjusted colour at the horizon toward the stored ground
            // colour at the bottom, with the step per stripe being the per-pixel difference times
            // 8. For R going from 82000 to 102400 over 80 rows: (20400 / 80) << 3 = 2040 per
            // stripe, about 2 shades.
            int curR = gradientR;
            int curG = gradientG;
            int curB = gradientB;

            int STRIPE_HEIGHT = 8;
            int stepR = (((colorStartR - gradientR) / roadHeight) << 3);
            int stepG = (((colorStartG - gradientG) / roadHeight) << 3);
            int stepB = (((colorStartB - gradientB) / roadHeight) << 3);
            for (int scanY = 0; scanY <= roadHeight; scanY += STRIPE_HEIGHT) {
                g.setColor(curR >> 10, curG >> 10, curB >> 10);
                curR += stepR;
                curG += stepG;
                curB += stepB;
                g.fillRect(0, horizonY + scanY, screenWidth, STRIPE_HEIGHT);
            }
            // The snapshot is a 36 × 36 copy of the background and driver image, shifted so it
            // shows exactly what lay inside the red frame drawn at (photoFrameX, horizonY - 36).
            // It is taken once per photo and kept for the result screens.
            if (showingPhoto && !snapshotTaken) {
                System.gc();
                Image snapshot = Image.createImage(36, 36);
                Graphics snapGfx = snapshot.getGraphics();

                snapGfx.setColor(skyColor);
                snapGfx.fillRect(0, 0, 36, 36);
                // Uses the same tiling as the screen, offset by -photoFrameX and -(horizonY - 36),
                // so the frame's top-left corner becomes the image origin.
                snapGfx.drawImage(hillImage, (scrollOffset >> 10) - photoFrameX,
                        hillBaseY - (horizonY - 36), 36);
                if ((scrollOffset >> 10) > 0) {
                    snapGfx.drawImage(hillImage,
                            (scrollOffset >> 10) - hillImage.getWidth() - photoFrameX,
                            hillBaseY - (horizonY - 36), 36);
                    snapGfx.drawImage(hillImage,
                            (scrollOffset >> 10) - (hillImage.getWidth() << 1) - photoFrameX,
                            hillBaseY - (horizonY - 36), 36);
                }
                if (((scrollOffset >> 10) + hillImage.getWidth()) < screenWidth) {
                    snapGfx.drawImage(hillImage, (scrollOffset >> 10) + hillImage.getWidth() - photoFrameX,
                            hillBaseY - (horizonY - 36), 36);
                    int loopCount = ((screenWidth - (scrollOffset >> 10)) / hillImage.getWidth() + 1);
                    for (int x = 1; x < loopCount; x++) {
                        snapGfx.drawImage(hillImage,
                                (scrollOffset >> 10) + x * hillImage.getWidth() - photoFrameX,
                                hillBaseY - (horizonY - 36), 36);
                    }
                }
                snapGfx.drawImage(driverImage,
                        (30 + (scrollOffset >> 10)) - photoFrameX,
                        hillBaseY - hillImage.getHeight() / 2 - (horizonY - 36), 36);
                snapshotImage = snapshot;
                snapshotTaken = true;
                System.gc();
            }
            // Drawn far to near. Each quad joins row i + 1 (top edge) to row i (bottom edge). Odd
            // segments use the road colour, even ones 102/1024 of it, and the finish segment is
            // drawn white.
            for (int i = (10 - 1); i >= 0; i--) {
                if (i < (10 - 1)) {
                    quadX[0] = screenPoints[i + 1][0];
                    quadX[1] = screenPoints[i + 1][2];
                    quadX[2] = screenPoints[i][2];
                    quadX[3] = screenPoints[i][0];
                    quadY[0] = screenPoints[i + 1][1];
                    quadY[1] = screenPoints[i + 1][3];
                    quadY[2] = screenPoints[i][3];
                    quadY[3] = screenPoints[i][1];
                    if ((segmentIndex + i) != trackLength * (10)) {
                        if ((((segmentIndex + i) & 1)) > 0) {
                            fillQuad(quadX, quadY, g, roadR, roadG, roadB);
                        } else {
                            int darkR = (102 * roadR >> 10);
                            if (darkR < 0)
                                darkR = 0;
                            int darkG = (102 * roadG >> 10);
                            if (darkG < 0)
                                darkG = 0;
                            int darkB = (102 * roadB >> 10);
                            if (darkB < 0)
                                darkB = 0;
                            try {
                                fillQuad(quadX, quadY, g, darkR, darkG, darkB);
                            } catch (Exception ex) {
                                System.out.println(new StringBuffer().append("poly filled problem ")
                                        .append(ex.toString()).toString());
                            }
                        }
                    } else {
                        fillQuad(quadX, quadY, g, 255, 255, 255);
                    }
                }
            }
            for (int i = (10 - 1); i >= 0; i--) {
                // sprite size frame chosen by distance below the horizon
                int propIdx = (screenHeight
                        - (screenPoints[i][1] < screenHeight ? screenPoints[i][1] : screenHeight) << 10)
                        / roadHeight * 5 >> 10;
                // Prop types above 2 use the second tree row.
                int leftType = visibleSegments[i][2];
                if (leftType > (2))
                    leftType = (2);
                int rightType = visibleSegments[i][3];
                if (rightType > (2))
                    rightType = (2);
                // Left props are drawn bottom-centred (anchor 33) on the row's left edge point and
                // skipped when they lie wholly off the left of the screen. Marker 9 instead greys
                // the whole left roadside until the prompt has been used.
                if (visibleSegments[i][2] > 0 && (screenPoints[i][0]
                        + treeFrames[leftType - 1][propIdx].getWidth() > 0)) {
                    if (visibleSegments[i][2] == 9) {
                        if (!warningDismissed) {
                            for (int j = (10 - 1); j >= 0; j--) {
                                if (j < (10 - 1)) {
                                    int[] shadowPolyX = new int[4];
                                    shadowPolyX[0] = 0;
                                    shadowPolyX[1] = screenPoints[j + 1][0];
                                    shadowPolyX[2] = screenPoints[j][0];
                                    shadowPolyX[3] = 0;
                                    int[] shadowPolyY = new int[4];
                                    shadowPolyY[0] = screenPoints[j + 1][1];
                                    shadowPolyY[1] = screenPoints[j + 1][3];
                                    shadowPolyY[2] = screenPoints[j][3];
                                    shadowPolyY[3] = screenPoints[j][1];
                                    fillQuad(shadowPolyX, shadowPolyY, g, 128, 128, 128);
                                }
                            }
                        }
                    } else {
                        g.drawImage(treeFrames[leftType - 1][propIdx], screenPoints[i][0],
                                screenPoints[i][1], 33);
                    }
                }
                // Right-side props are drawn on the row's right edge point, and a right-hand
                // marker greys the area from the road to the right edge of the screen.
                if (visibleSegments[i][3] > 0 && (screenPoints[i][0]
                        - treeFrames[rightType - 1][propIdx].getWidth() < screenWidth)) {
                    if (visibleSegments[i][3] == 9) {
                        if (!warningDismissed) {
                            for (int j = (10 - 1); j >= 0; j--) {
                                if (j < (10 - 1)) {
                                    int[] shadowPolyX = new int[4];
                                    shadowPolyX[0] = screenPoints[j + 1][2];
                                    shadowPolyX[1] = screenWidth;
                                    shadowPolyX[2] = screenWidth;
                                    shadowPolyX[3] = screenPoints[j][2];
                                    int[] shadowPolyY = new int[4];
                                    shadowPolyY[0] = screenPoints[j + 1][1];
                                    shadowPolyY[1] = screenPoints[j + 1][3];
                                    shadowPolyY[2] = screenPoints[j][3];
                                    shadowPolyY[3] = screenPoints[j][1];
                                    fillQuad(shadowPolyX, shadowPolyY, g, 128, 128, 128);
                                }
                            }
                        }
                    } else {
                        g.drawImage(treeFrames[rightType - 1][propIdx], screenPoints[i][2],
                                screenPoints[i][3], 33);
                    }
                }
            }
            // Cars within the ten visible segments are drawn bottom-centred at their projected
            // point, at the size chosen from their screen y as for props. An out-of-range index
            // throws inside the try, and that car is skipped.
            for (int i = 0; i < opponentCount; i++) {
                if (opponents[i][2] >= segmentIndex && opponents[i][2] < (segmentIndex + 10)) {
                    try {
                        g.drawImage(carFrames[opponents[i][11]][(screenHeight
                                - (opponents[i][4] < screenHeight ? opponents[i][4] : screenHeight) << 10)
                                / roadHeight * 5 >> 10], opponents[i][3],
                                opponents[i][4], 33);
                    } catch (Exception valuesErr) {
                    }
                }
            }
            // The player car is hidden at the finish, on the time-out screen and in wide layout.
            // steerFrame maps lateralOffset onto 0..4; half lock or more picks an outer frame,
            // e.g. -(maxLateralOffset << 10) gives 2 - 2 = 0.
            if (gameState != 5 && gameState != 13 && !wideLayout) {
                int steerFrame = 2 + (lateralOffset / ((maxLateralOffset << 10) / (2)));
                try {
                    g.drawImage(steerImages[steerFrame], centerX, screenHeight - (5), 33);
                } catch (Exception valuesErr) {
                }
            }
            // Layer 0 is drawn as a line with equal ends, a single pixel; the other layers are
            // filled squares.
            if (rainTrack) {
                g.setColor(0x8394C5);
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < (10); j++) {
                        if (i == 0) {
                            g.drawLine(rainDrops[i * (10) * 3
                                    + j * 3], rainDrops[i * (10)
                                            * 3 + j * 3 + 1],
                                    rainDrops[i * (10) * 3 + j
                                            * 3], rainDrops[i * (10) * 3 + j * 3 + 1]);
                        } else {
                            g.fillRect(rainDrops[i * (10) * 3 + j
                                    * 3], rainDrops[i * (10) * 3 + j * 3 + 1], (i + 1),
                                    (i + 1));
                        }
                    }
                }
            }
            if (snowTrack) {
                g.setColor(0xffffff);
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < (10); j++) {
                        if (i == 0) {
                            g.drawLine(snowFlakes[i * (10) * 3
                                    + j * 3], snowFlakes[i * (10)
                                            * 3 + j * 3 + 1],
                                    snowFlakes[i * (10) * 3 + j
                                            * 3], snowFlakes[i * (10) * 3 + j * 3 + 1]);
                        } else {
                            g.fillRect(snowFlakes[i * (10) * 3 + j
                                    * 3], snowFlakes[i * (10) * 3 + j * 3 + 1], (i + 1),
                                    (i + 1));
                        }
                    }
                }
            }

            // Anchor 20 is TOP | LEFT. The dials sit at the bottom corners, moved 30 pixels inward
            // in wide layout.
            g.drawImage(dialFrame, wideLayout ? (30) : 0, viewHeight - dialLeftTop, 20);
            g.drawImage(dialBack, wideLayout ? (30) : 0, viewHeight - dialLeftTop, 20);
            g.drawImage(dialFront, viewWidth - dialRightWidth - (wideLayout ? (30) : 0),
                    viewHeight - dialRightHeight, 20);

            // The needle sweeps 270 degrees from 150: at top speed the fraction is 1024, which
            // gives 420. The value times 17 is passed to cosFixed and sinFixed, which take 22.10
            // radians, so 420 becomes 7140, about 6.97 rad.
            int angRight = (150 + (270 * (speed / difficultyFactor) >> 10));
            if (angRight < 150)
                angRight = 150;

            int endX = (cosFixed((angRight) * 17) * dialRightOffsetX >> 10);
            int endY = (sinFixed((angRight) * 17) * dialRightOffsetX >> 10);

            g.setColor(0xff0000);
            g.drawLine(viewWidth - dialRightWidth + dialRightCenterX - (wideLayout ? (30) : 0),
                    viewHeight - dialRightHeight + dialRightCenterY,
                    viewWidth - dialRightWidth + dialRightCenterX + endX - (wideLayout ? (30) : 0),
                    viewHeight - dialRightHeight + dialRightCenterY + endY);
            // The throttle needle uses the same mapping and rests at 150 while reversing.
            int angLeft = (150 + (270 * (throttle / maxThrottle) >> 10));
            if (angLeft < 150)
                angLeft = 150;

            endX = (cosFixed((angLeft) * 17) * dialLeftOffsetX >> 10);
            endY = (sinFixed((angLeft) * 17) * dialLeftOffsetX >> 10);

            g.setColor(0xff0000);
            g.drawLine(dialLeftCenterX + (wideLayout ? (30) : 0),
                    viewHeight - dialLeftTop + dialLeftCenterY, dialLeftCenterX + endX + (wideLayout ? (30) : 0),
                    viewHeight - dialLeftTop + dialLeftCenterY + endY);
            // A rounded panel left of the speed dial holds the gear digit, or 'R' when throttle is
            // negative.
            drawRoundPanel(g, viewWidth - dialRightWidth - digitWidth, viewHeight - optionsHeight - digitHeight, digitWidth, digitHeight);
            if (throttle >= 0) {
                g.drawImage(digitImages[gear % 10],
                        viewWidth - dialRightWidth - digitWidth + digitHalfWidth,
                        viewHeight - optionsHeight - digitHeight, 17);
            } else {
                g.drawImage(digitImages[11], viewWidth - dialRightWidth - digitWidth + digitHalfWidth,
                        viewHeight - optionsHeight - digitHeight, 17);
            }
            // Highlights the soft-key corner when the last key code was -7 (right) or -6 (left).
            if ((lastKey) == -7) {
                g.drawImage(optionsImage, viewWidth - optionsWidth, viewHeight - optionsHeight, 20);
            }
            if ((lastKey) == -6) {
                g.drawImage(optionsImage, 0, viewHeight - optionsHeight, 20);
            }
            // Blinks on a two-second cycle of timerTick. The first second shows the camera icon;
            // the second shows the signal image if the car is still moving past the edge by the
            // marker, and otherwise the arrow sign for the marker's side.
            if ((leftWarning || rightWarning) && !warningDismissed && gameState != 13) {
                timerTick += frameDelta;
                if ((timerTick >> 10) > 1) {
                    timerTick = 0;
                }
                if ((timerTick >> 10) < 1) {
                    g.setColor(0xffffff);
                    g.fillRect(centerX - cameraIcon.getWidth() / 2, centerY - cameraIcon.getHeight() / 2,
                            cameraIcon.getWidth(), cameraIcon.getHeight());
                    g.setColor(0);
                    g.fillRect(centerX - (cameraIcon.getWidth() / 2 - 1), centerY - (cameraIcon.getHeight() / 2 - 1),
                            (cameraIcon.getWidth() - 2), (cameraIcon.getHeight() - 5));
                    g.drawImage(cameraIcon, centerX - cameraIcon.getWidth() / 2, centerY - cameraIcon.getHeight() / 2, 20);
                } else {
                    if ((leftWarning && speed != 0 && (playerX - playerHalfWidth) < -roadHalfWidth)
                            || (rightWarning && speed != 0 && (playerX + playerHalfWidth) > roadHalfWidth)) {
                        g.drawImage(signalImage, centerX - (signalImage.getWidth()) / 2,
                                centerY - (signalImage.getHeight()) / 2, 20);
                    } else {
                        g.setColor(0xffffff);
                        g.fillRect(centerX - cameraIcon.getWidth() / 2, centerY - cameraIcon.getHeight() / 2,
                                cameraIcon.getWidth(), cameraIcon.getHeight());
                        g.setColor(0);
                        g.fillRect(centerX - (cameraIcon.getWidth() / 2 - 1), centerY - (cameraIcon.getHeight() / 2 - 1),
                                (cameraIcon.getWidth() - 2), (cameraIcon.getHeight() - 5));
                        if (leftWarning) {
                            g.drawImage(leftSignIcon, centerX - leftSignIcon.getWidth() / 2,
                                    centerY - leftSignIcon.getHeight() / 2, 20);
                        } else if (rightWarning) {
                            g.drawImage(rightSignIcon, centerX - rightSignIcon.getWidth() / 2,
                                    centerY - rightSignIcon.getHeight() / 2, 20);
                        }
                    }
                }
            }
            // While the photo prompt is open, the red frame is drawn at the sweep position with
            // its bottom on the horizon.
            if ((leftWarning || rightWarning) && warningDismissed) {
                int previousColor = g.getColor();
                g.setColor(0xff0000);
                g.drawRect(photoFrameX, horizonY - (36), 36, 36);
                g.setColor(previousColor);
            }
            // Remaining time from hundredths, e.g. 72000 - 6500 = 65500, which is 655 s and shows
            // 10:55.
            int minutes = (timeLeft - elapsedTime) / (100) / 60;
            int seconds = (timeLeft - elapsedTime) / (100) - minutes * 60;

            // Black strip behind the HUD row at the top.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, digitHeight + (4));

            g.drawImage(overtakenIcon, 2, (1), 20);
            int columnX = 2 + (1 + overtakenIcon.getWidth());
            g.drawImage(digitImages[overtakenCount / (10)], columnX, 2, 20);
            g.drawImage(digitImages[overtakenCount % (10)], columnX + (1 + digitWidth), 2, 20);
            // Clock digits mm:ss right-aligned, starting five digit widths from the right edge,
            // hidden once timeLeft is 0 or less.
            if (timeLeft > 0) {
                g.drawImage(timerIcon,
                        viewWidth - timerIcon.getWidth() - digitWidth * (5) + digitHalfWidth - (2), 2, 17);
                g.drawImage(digitImages[minutes / 10 % 10],
                        viewWidth - digitWidth * (5) + digitHalfWidth - (2), 2, 17);
                g.drawImage(digitImages[minutes % (10)],
                        viewWidth - (digitWidth << 2) + digitHalfWidth - (2), 2, 17);
                g.drawImage(digitImages[10], viewWidth - digitWidth * (3) + digitHalfWidth - (2), 2,
                        17);
                g.drawImage(digitImages[seconds / (10) % 10],
                        viewWidth - (digitWidth << 1) + digitHalfWidth - (2), 2, 17);
                g.drawImage(digitImages[seconds % (10)],
                        viewWidth - digitWidth + digitHalfWidth - (2), 2, 17);
            }
            // Status box below the bar: the penalty icon once a photo exists this race, otherwise
            // the score icon.
            g.fillRect(0, digitHeight + 4, penaltyIcon.getWidth() + 2, penaltyIcon.getHeight() + 2);
            g.drawImage((snapshotImage != null) ? penaltyIcon : scoreIcon,
                    1, 3 + penaltyIcon.getHeight(), 20);
            // The photo result is drawn over the race frame: the caption depends on
            // whether the frame hit the driver, followed by the snapshot in a white border.
            if (showingPhoto) {
                g.setClip(0, 0, viewWidth, viewHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, viewHeight);
                int curY = scrollY;

                if (photoHit) {
                    drawText(g, wrapText(texts[18], screenWidth - 2), app.glyphs, centerX, curY, 17);
                    curY += textHeight(wrapText(texts[18], screenWidth - 2)) + 5;
                } else {
                    drawText(g, wrapText(texts[27], screenWidth - 2), app.glyphs, centerX, curY, 17);
                    curY += textHeight(wrapText(texts[27], screenWidth - 2)) + 5;
                }
                g.setColor(0xffffff);
                g.fillRect(centerX - 23,
                        curY, 46, 56);
                g.drawImage(snapshotImage, centerX - 18, curY + 5, 20);
                curY += 69;
                drawText(g, wrapText(texts[13], screenWidth - 2), app.glyphs, centerX, curY, 17);
                curY += textHeight(wrapText(texts[13], screenWidth - 2));

                if (scrollY < 0) {
                    g.setColor(0x545454);
                    g.fillRect(0, 0, screenWidth, app.arrowImages[0].getHeight());
                    g.drawImage(app.arrowImages[0], centerX - (app.arrowImages[0].getWidth() / 2), 0, 20);
                }
                if (-scrollY < scrollMax) {
                    g.setColor(0x545454);
                    g.fillRect(0, screenHeight - app.arrowImages[1].getHeight(), screenWidth,
                            app.arrowImages[1].getHeight());
                    g.drawImage(app.arrowImages[1], centerX - (app.arrowImages[0].getWidth() / 2), screenHeight - app.arrowImages[0].getHeight(),
                            20);
                }
                if (photoHit) {
                    scrollMax = textHeight(wrapText(texts[18], screenWidth - 2)) + 5;
                } else {
                    scrollMax = textHeight(wrapText(texts[27], screenWidth - 2)) + 5;
                }
                scrollMax += 69 + textHeight(wrapText(texts[13], screenWidth - 2));
                if (scrollMax < 0)
                    scrollMax = 0;
                scrollMax -= viewHeight;
                if (scrollMax < 0)
                    scrollMax = 0;
                if (resetLayout) {
                    scrollMax = (curY - viewHeight);
                    if (scrollMax < 0)
                        scrollMax = 0;
                    resetLayout = false;
                }
            }
            // Pause label centred on the screen in a rounded panel.
            if (paused) {
                drawLabel(g, wrapText(texts[10], screenWidth - 5), centerX,
                        centerY - g.getFont().getHeight() / 2);
            }
            // The digit slides right from the left edge with anchor 6 (VCENTER | LEFT). At 0 the
            // go image covers the signal image.
            if (gameState == 3) {
                if (countdownValue != 0) {
                    g.drawImage(digitImages[countdownValue], animOffset, centerY, 6);
                }
                g.drawImage(signalImage, centerX - (signalImage.getWidth()) / 2,
                        centerY - (signalImage.getHeight()), 6);
                if (countdownValue == 0) {
                    g.drawImage(goImage, centerX - (signalImage.getWidth()) / 2,
                            centerY - (signalImage.getHeight()), 6);
                }
            }
            if (gameState == 5) {
                g.drawImage(flagImage, animOffset, centerY, 6);
            }
        }
        if (gameState == 13) {
            g.setColor(0);

            // While resultDelay runs, a zeroed clock is drawn over the race frame whenever
            // resultDelay is odd and timeLeft is positive. Afterwards a black results page shows
            // the final score.
            if (resultDelay > 0) {
                if ((resultDelay & 1) > 0 && timeLeft > 0) {
                    g.drawImage(timerIcon, viewWidth - timerIcon.getWidth() - digitWidth * (5)
                            + digitHalfWidth - (2), 2, 17);
                    g.drawImage(digitImages[0], viewWidth - digitWidth * (5) + digitHalfWidth - (2), 2, 17);
                    g.drawImage(digitImages[0], viewWidth - (digitWidth << 2) + digitHalfWidth - (2), 2, 17);
                    g.drawImage(digitImages[10], viewWidth - digitWidth * (3) + digitHalfWidth - (2), 2, 17);
                    g.drawImage(digitImages[0], viewWidth - (digitWidth << 1) + digitHalfWidth - (2), 2, 17);
                    g.drawImage(digitImages[0], viewWidth - digitWidth + digitHalfWidth - (2), 2, 17);
                }
            } else {
                g.fillRect(0, 0, screenWidth, viewHeight);
                int curY = scrollY;

                drawText(g, wrapText(texts[22], screenWidth - 2), app.glyphs, centerX, curY, 17);
                curY += textHeight(wrapText(texts[22], screenWidth - 2)) + 20;

                drawText(g,
                        wrapText(remapText(new StringBuffer().append(" ").append(score).toString(), app.glyphSet),
                                screenWidth - 2),
                        app.glyphs, centerX, curY, 17);
                curY += textHeight(
                        wrapText(
                                remapText(new StringBuffer().append(" ").append(score).toString(), app.glyphSet),
                                screenWidth - 2))
                        + 20;
                drawText(g, wrapText(texts[13], screenWidth - 2), app.glyphs, centerX, curY, 17);
                curY += textHeight(wrapText(texts[13], screenWidth - 2));

                if (scrollY < 0) {
                    g.setColor(0x545454);
                    g.fillRect(0, 0, screenWidth, app.arrowImages[0].getHeight());
                    g.drawImage(app.arrowImages[0], centerX - (app.arrowImages[0].getWidth() / 2), 0, 20);
                }
                if (-scrollY < scrollMax) {
                    g.setColor(0x545454);
                    g.fillRect(0, screenHeight - app.arrowImages[1].getHeight(), screenWidth,
                            app.arrowImages[1].getHeight());
                    g.drawImage(app.arrowImages[1], centerX - (app.arrowImages[0].getWidth() / 2), screenHeight - app.arrowImages[0].getHeight(),
                            20);
                }
                if (resetLayout) {
                    scrollMax = (curY - viewHeight);
                    if (scrollMax < 0)
                        scrollMax = 0;
                    resetLayout = false;
                }
            }
        }
    }

    /**
     * Game loop for appState 2; other app states use the base class loop. Each pass updates once,
     * requests a repaint and sleeps in 33 ms steps until paintFrame has drawn. frameDelta is then
     * the whole pass in 22.10 seconds: 40 ms gives (40 << 10) / 1000 = 40. When the loop stops,
     * the state decides what happens next.
     */
    public final void run() {
        if ((appState) != 2) {
            super.run();
            return;
        }
        // One-second wait before the loop, asked for by showNotify.
        if (needsDelay) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException interruptedException) {
            }
            needsDelay = false;
        }
        while (running) {
            long frameStart = System.currentTimeMillis();

            tick(null);
            frameTime = (int) (System.currentTimeMillis() - frameStart);
            frameReady = true;

            repaint();
            while (frameReady && running) {
                try {
                    Thread.sleep(33L);
                } catch (InterruptedException interruptedException) {
                }
            }
            frameDelta = (int) (System.currentTimeMillis() - frameStart << 10) / 1000;
        }
        // Leaving the intro sets state 2, so a later startTrack keeps the score and time and
        // loadTrack runs the sprite stage. Control then passes to app.openMenu with the menu
        // fields set here.
        if (gameState == 1) {
            gameState = 2;
            app.menuScreen = 7;
            app.menuSelection = 4;
            app.menuPrevious = 9;
            app.openMenu();
        }
        if (gameState == 8) {
            listener.commandAction(menuCommand, this);
        }
        if (gameState == 10) {
            listener.commandAction(exitCommand, this);
        }
    }

    /**
     * Takes the canvas size for both screen and view and rebuilds the camera and projection scale.
     * This also clears the per-frame translation and has hillBaseY recomputed on the next frame.
     */
    private final void resizeView(boolean widen) {
        screenHeight = getHeight();
        screenWidth = getWidth();
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        updateCamera();
    }

    /**
     * True only while actually racing: not showing the photo result, not in the photo prompt and
     * not parked past the edge at a warning marker.
     */
    public final boolean isRunningRace() {
        if (gameState != 4 || showingPhoto || photoPrompt) {
            return false;
        }
        if (leftWarning && (playerX - playerHalfWidth) < -roadHalfWidth) {
            return false;
        }
        if (rightWarning && (playerX + playerHalfWidth) > roadHalfWidth) {
            return false;
        }
        return true;
    }

    /**
     * Acts only in appState 2 and when not paused. During the race and countdown, or on any screen
     * not yet laid out, keys set driving flags; on text screens arrows scroll or trade time and
     * any other key advances. The toCommandKey result is stored last, even while paused.
     */
    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        if ((appState) == 2) {
            int key = getGameAction(keyCode);
            if (!(paused)) {
                if (gameState == 13 && resultDelay <= 0) {
                    // Removes the player row appended at the finish, as advanceTrack does.
                    opponentCount--;
                    listener.commandAction(exitCommand, this);
                }
                if (gameState != 1 && gameState != 12 && gameState != 6 && gameState != 7 && gameState != 9
                        || resetLayout) {
                    // UP, FIRE, '2' and '5' accelerate. DOWN and '8' brake and cancel
                    // accelerating. '4' and '6' steer and also count as accelerator keys in
                    // updateGame. While the photo shows, FIRE and '5' close it by setting
                    // timerTick to 10000.
                    switch (key) {
                    case UP:
                        accelerating = true;
                        break;
                    case LEFT:
                        steerLeft = true;
                        break;
                    case RIGHT:
                        steerRight = true;
                        break;
                    case DOWN:
                        accelerating = false;
                        decelerating = true;
                        break;
                    case FIRE:
                        if (showingPhoto) {
                            timerTick = 10000;
                            break;
                        }
                        accelerating = true;
                        break;
                    default:
                        switch (keyCode) {
                        case '2':
                            accelerating = true;
                            break;
                        case '4':
                            sprintHeld = true;
                            steerLeft = true;
                            break;
                        case '5':
                            if (showingPhoto) {
                                timerTick = 10000;
                                break;
                            }
                            accelerating = true;
                            break;
                        case '6':
                            boostHeld = true;
                            steerRight = true;
                            break;
                        case '8':
                            accelerating = false;
                            decelerating = true;
                            break;
                        default:
                            break;
                        }
                        break;
                    }
                } else {
                    switch (key) {
                    case UP:
                        accelerating = true;
                        break;
                    case LEFT:
                        steerLeft = true;
                        break;
                    case RIGHT:
                        steerRight = true;
                        break;
                    case DOWN:
                        decelerating = true;
                        break;
                    default:
                        switch (keyCode) {
                        case '2':
                            accelerating = true;
                            break;
                        case '4':
                            steerLeft = true;
                            break;
                        case '6':
                            steerRight = true;
                            break;
                        case '8':
                            decelerating = true;
                            break;
                        default:
                            // Any other key leaves the screen: the tally goes to the time exchange
                            // (paying passes, charging penalties, never below 0), the exchange to
                            // the menu, the error screen to exit, the intro ends the loop, and the
                            // photo result goes to the tally.
                            resetLayout = true;
                            accelerating = false;
                            decelerating = false;
                            steerLeft = false;
                            steerRight = false;
                            scrollMax = 0;
                            scrollY = 0;
                            if (gameState == 6) {
                                score += (overtakenCount * 100);
                                overtakenCount = 0;
                                score -= (penaltyReset * 100);
                                penaltyReset = 0;
                                if (score < 0)
                                    score = 0;
                                gameState = 7;
                            } else if (gameState == 7) {
                                gameState = 8;
                                running = false;
                            } else if (gameState == 9) {
                                gameState = 10;
                                running = false;
                            } else if (gameState == 1) {
                                running = false;
                            } else if (gameState == 12) {
                                gameState = 6;
                            }
                            break;
                        }
                        break;
                    }
                }
            }
            pendingKey = toCommandKey(keyCode);
        }
    }

    /**
     * Clears the flags set by keyPressed. During countdown and racing (states 3 and 4), releasing
     * UP, FIRE or '2' leaves accelerating set, so it stays on until DOWN or '8' is pressed or '5'
     * is released; in other states those releases clear it. Releasing DOWN or '8', or UP or '2' in
     * states 3 and 4, ends at the bottom and clears decelerating.
     */
    public final void keyReleased(int keyCode) {
        if ((appState) == 2) {
            int key = getGameAction(keyCode);
            if (!(paused)) {
                switch (key) {
                case UP:
                    if (gameState != 4 && gameState != 3) {
                        accelerating = false;
                        return;
                    }
                    break;
                case LEFT:
                    sprintHeld = false;
                    steerLeft = false;
                    return;
                case RIGHT:
                    boostHeld = false;
                    steerRight = false;
                    return;
                case DOWN:
                    break;
                case FIRE:
                    if (gameState != 4 && gameState != 3) {
                        accelerating = false;
                    }
                    return;
                default:
                    switch (keyCode) {
                    case '2':
                        if (gameState != 4 && gameState != 3) {
                            accelerating = false;
                            return;
                        }
                        break;
                    case '4':
                        sprintHeld = false;
                        steerLeft = false;
                        return;
                    case '5':
                        accelerating = false;
                        return;
                    case '6':
                        boostHeld = false;
                        steerRight = false;
                        return;
                    case '8':
                        break;
                    default:
                        return;
                    }
                    break;
                }
                decelerating = false;
            }
        }
    }

    private final void fillQuad(int[] xPoints, int[] yPoints, Graphics g, int baseR, int baseG,
            int baseB) {
        // Fills a road quad whose top edge runs from point 0 to point 1 and whose bottom edge runs
        // from point 3 to point 2. Both edges are expected to be horizontal. Rows are filled in
        // 10-pixel bands, and nothing is drawn when the top and bottom rows are equal or the top
        // row is at the bottom of the screen or below it.
        if (yPoints[0] != yPoints[3] && yPoints[0] < screenHeight) {
            // rows to draw, clipped at the bottom of the screen
            int height;
            if (yPoints[3] > screenHeight) {
                height = screenHeight - yPoints[0];
            } else {
                height = yPoints[3] - yPoints[0];
            }
            int top = yPoints[0];
            // dy is the full unclipped height, and both edge walks measure against it, so clipping
            // at the screen bottom does not change the edge slopes.
            int dy = yPoints[3] - top;

            // Bresenham walk down the left edge
            int leftX = xPoints[0];
            int leftDx = xPoints[3] - leftX;
            int leftYStep = 1;
            int leftY = 0;
            int leftDiagX;
            int leftStraightX;
            if (leftDx < 0) {
                leftDx = -leftDx;
                leftDiagX = -1;
                leftStraightX = -1;
            } else {
                leftDiagX = 1;
                leftStraightX = 1;
            }
            int leftErr;
            int leftErrDiag;
            int leftErrStraight;
            // For a shallow edge (|dx| > dy) a straight step moves only x and a diagonal step
            // moves x and y; for a steep edge a straight step moves only y. Each walk runs until
            // its y reaches the next band row, which gives the edge x at that row.
            if (leftDx > dy) {
                leftErr = (dy << 1) - leftDx;
                leftErrDiag = (dy << 1) - (leftDx << 1);
                leftErrStraight = dy << 1;
                leftYStep = 0;
            } else {
                leftErr = (leftDx << 1) - dy;
                leftErrDiag = (leftDx << 1) - (dy << 1);
                leftErrStraight = leftDx << 1;
                leftStraightX = 0;
            }

            // Bresenham walk down the right edge
            int rightX = xPoints[1];
            int rightDx = xPoints[2] - rightX;
            int rightYStep = 1;
            int rightY = 0;
            int rightDiagX;
            int rightStraightX;
            if (rightDx < 0) {
                rightDx = -rightDx;
                rightDiagX = -1;
                rightStraightX = -1;
            } else {
                rightDiagX = 1;
                rightStraightX = 1;
            }
            int rightErr;
            int rightErrDiag;
            int rightErrStraight;
            if (rightDx > dy) {
                rightErr = (dy << 1) - rightDx;
                rightErrDiag = (dy << 1) - (rightDx << 1);
                rightErrStraight = dy << 1;
                rightYStep = 0;
            } else {
                rightErr = (rightDx << 1) - dy;
                rightErrDiag = (rightDx << 1) - (dy << 1);
                rightErrStraight = rightDx << 1;
                rightStraightX = 0;
            }

            // colour is shaded by distance below the horizon
            int roadDepth = screenHeight - screenPoints[9][1];
            // Each shade is brightness percent scaled by how far the row is from the screen bottom
            // relative to the road's depth, 1024 at the far row. With brightness -20 at the far
            // row the shade is -204, so a channel of 200 draws as 160. Near the bottom the shade
            // is 0 and the colour is the base.
            int shadeTop = brightness * ((screenHeight - top << 10) / roadDepth) / 100;
            int red = (baseR << 10) + baseR * shadeTop;
            int green = (baseG << 10) + baseG * shadeTop;
            int blue = (baseB << 10) + baseB * shadeTop;
            int shadeBottom = brightness * ((screenHeight - (top + height) << 10) / roadDepth) / 100;
            // Per-band change of each channel, so the colour moves linearly from the top row to
            // the bottom row across the 10-row bands.
            int stepR = ((baseR << 10) + baseR * shadeBottom - red) / height * 10;
            int stepG = ((baseG << 10) + baseG * shadeBottom - green) / height * 10;
            int stepB = ((baseB << 10) + baseB * shadeBottom - blue) / height * 10;
            for (int row = 0; row <= height; row += 10) {
                g.setColor(red >> 10, green >> 10, blue >> 10);
                red += stepR;
                green += stepG;
                blue += stepB;
                while (leftY < row) {
                    if (leftErr >= 0) {
                        leftX += leftDiagX;
                        leftY++;
                        leftErr += leftErrDiag;
                        continue;
                    }
                    leftX += leftStraightX;
                    leftY += leftYStep;
                    leftErr += leftErrStraight;
                }
                while (rightY < row) {
                    if (rightErr >= 0) {
                        rightX += rightDiagX;
                        rightY++;
                        rightErr += rightErrDiag;
                        continue;
                    }
                    rightX += rightStraightX;
                    rightY += rightYStep;
                    rightErr += rightErrStraight;
                }
                // The last band is cut short so it ends exactly at height.
                g.fillRect(leftX, top + row, rightX - leftX, row + 10 > height ? height - row : 10);
            }
        }
    }

    /**
     * Three stacked rounded rectangles with 12-pixel corner arcs: a dark grey one shifted down and
     * right, a light grey one shifted up and left, and the black face on top.
     */
    private final void drawRoundPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x545454);
        g.fillRoundRect(x - 1, y - 1, w + 4, h + 4, 12, 12);
        g.setColor(0x808080);
        g.fillRoundRect(x - 2, y - 2, w + 4, h + 4, 12, 12);
        g.setColor(0);
        g.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 12, 12);
    }

    /**
     * Centres a panel sized from app.charWidth per character and the text height, then draws the
     * text centred on it.
     */
    private final void drawLabel(Graphics g, String text, int centerX, int centerY) {
        int width = app.charWidth * text.length();
        int height = textHeight(text);
        drawRoundPanel(g, centerX - width / (2), centerY, width, height);
        drawText(g, text, app.glyphs, centerX, centerY, 17);
    }

    public final void clearOpponents() {
        opponents = null;
    }

    /**
     * Drops the per-track sprite and dial references so their memory can be reclaimed; loadTrack
     * reloads any of them that are null. Icons, digits and the options image are kept.
     */
    public final void releaseImages() {
        if (treeFrames != null) {
            for (int i = 0; i < (2); i++) {
                for (int j = 0; j < (6); j++) {
                    treeFrames[i][j] = null;
                }
                treeFrames[i] = null;
            }
            treeFrames = null;
        }
        if (carFrames != null) {
            for (int i = 0; i < (2); i++) {
                for (int j = 0; j < (6); j++) {
                    carFrames[i][j] = null;
                }
                carFrames[i] = null;
            }
            carFrames = null;
        }
        if (steerImages != null) {
            for (int i = 0; i < (5); i++) {
                steerImages[i] = null;
            }
            steerImages = null;
        }
        hillImage = null;
        dialFrame = null;
        dialFront = null;
        dialBack = null;
        flagImage = null;
    }

    /**
     * Moves to the next track: frees images, removes the player's appended opponent row by
     * decrementing the count, and starts loading again at state 1 with the score and time kept.
     */
    public final void advanceTrack(Gauge progressGauge) {
        releaseImages();
        clearOpponents();
        trackIndex++;
        opponentCount--;
        resizeView(false);
        gameState = 1;
        startLoad(progressGauge);
    }

    /**
     * The write order here must match the read order in loadState field for field. The snapshot
     * image is stored only as a flag and is rebuilt from resultX, resultY and photoFrameX.
     * Returns null if writing fails.
     */
    public final byte[] saveState(Gauge progressGauge) {
        byte[] savedData = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            int i, j;

            progressGauge.setValue(10);
            dos.writeInt(trackIndex);
            dos.writeInt(carType);
            // visibleSegments is 10 × 4 and opponents is opponentCount × 12. loadState reads them
            // back into arrays of the sizes its own loadTrack creates.
            for (i = 0; i < visibleSegments.length; i++) {
                for (j = 0; j < (visibleSegments[i]).length; j++) {
                    dos.writeInt(visibleSegments[i][j]);
                }
            }
            progressGauge.setValue(20);
            for (i = 0; i < opponents.length; i++) {
                for (j = 0; j < (opponents[i]).length; j++) {
                    dos.writeInt(opponents[i][j]);
                }
            }
            progressGauge.setValue(30);
            dos.writeInt(gameState);
            dos.writeInt(newOpponentFlag);
            dos.writeInt(playerX);
            dos.writeInt(segmentFraction);
            dos.writeInt(prevPlayerX);
            dos.writeInt(prevSegmentFraction);
            dos.writeInt(leadIndex);
            dos.writeInt(segmentIndex);
            dos.writeInt(prevSegmentIndex);

            dos.writeInt(curveIndex);
            dos.writeInt(curveRemaining);
            dos.writeInt(hillIndex);
            dos.writeInt(hillRemaining);
            dos.writeInt(leftSideIndex);
            dos.writeInt(leftSideRemaining);
            dos.writeInt(rightSideIndex);
            dos.writeInt(rightSideRemaining);
            progressGauge.setValue(50);
            dos.writeInt(obstacleCounter);
            dos.writeInt(throttle);
            dos.writeInt(gear);
            dos.writeInt(lateralOffset);
            dos.writeInt(scrollOffset);
            dos.writeLong(startTime);
            dos.writeLong(pauseTime);
            dos.writeInt(timeLeft);
            dos.writeInt(elapsedTime);
            dos.writeBoolean(leftWarning);
            dos.writeBoolean(rightWarning);
            dos.writeBoolean(warningDismissed);
            dos.writeBoolean(showingPhoto);
            progressGauge.setValue(70);
            dos.writeInt(horizonY);
            dos.writeBoolean(wasPaused);
            dos.writeBoolean(pendingExit);
            dos.writeInt(prevY);
            dos.writeInt(hillBaseY);
            dos.writeBoolean(needsRecompute);
            dos.writeInt(idleCounter);
            dos.writeInt(pendingCounter);
            dos.writeBoolean(gameWon);
            dos.writeInt(score);
            dos.writeInt(overtakenCount);
            dos.writeInt(penaltyReset);
            dos.writeInt(timerTick);
            dos.writeInt(resultDelay);
            dos.writeBoolean(snapshotImage != null);
            dos.writeBoolean(photoHit);
            dos.writeInt(photoFrameX);
            dos.writeInt(resultX);
            dos.writeInt(resultY);
            // Screen height at save time, read last by loadState to shift hillBaseY.
            dos.writeInt(screenHeight);
            // The array is taken before close; DataOutputStream writes straight through to the
            // byte stream, so nothing is left buffered.
            savedData = os.toByteArray();
            dos.close();
            progressGauge.setValue(90);
        } catch (Exception ex) {
        }
        return savedData;
    }

    /**
     * Restores a race written by saveState. It first runs both load stages for the saved track and
     * car, without the gauge reset or the initial update, which rebuilds sprites, tables and
     * arrays. It then overwrites that fresh state with the saved values. Any failure returns
     * quietly, keeping whatever had been restored up to that point.
     */
    public final void loadState(byte[] savedData, Gauge progressGauge) {
        try {
            resetLayout = true;
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(savedData));
            trackIndex = dis.readInt();
            carType = dis.readInt();

            // Stage 1 reads the track file and stage 2 builds sprites and default race state,
            // ending in state 3 before the saved state replaces it.
            gameState = 1;
            loadTrack(progressGauge, false);
            gameState = 2;
            loadTrack(progressGauge, false);
            int i, j;
            for (i = 0; i < visibleSegments.length; i++) {
                for (j = 0; j < (visibleSegments[i]).length; j++) {
                    visibleSegments[i][j] = dis.readInt();
                }
            }
            for (i = 0; i < opponents.length; i++) {
                for (j = 0; j < (opponents[i]).length; j++) {
                    opponents[i][j] = dis.readInt();
                }
            }
            gameState = dis.readInt();
            newOpponentFlag = dis.readInt();
            playerX = dis.readInt();
            segmentFraction = dis.readInt();
            prevPlayerX = dis.readInt();
            prevSegmentFraction = dis.readInt();
            leadIndex = dis.readInt();
            segmentIndex = dis.readInt();
            prevSegmentIndex = dis.readInt();

            curveIndex = dis.readInt();
            curveRemaining = dis.readInt();
            hillIndex = dis.readInt();
            hillRemaining = dis.readInt();
            leftSideIndex = dis.readInt();
            leftSideRemaining = dis.readInt();
            rightSideIndex = dis.readInt();
            rightSideRemaining = dis.readInt();
            obstacleCounter = dis.readInt();
            throttle = dis.readInt();
            gear = dis.readInt();
            lateralOffset = dis.readInt();
            scrollOffset = dis.readInt();
            startTime = dis.readLong();
            pauseTime = dis.readLong();
            timeLeft = dis.readInt();
            elapsedTime = dis.readInt();
            leftWarning = dis.readBoolean();
            rightWarning = dis.readBoolean();
            warningDismissed = dis.readBoolean();
            showingPhoto = dis.readBoolean();
            horizonY = dis.readInt();
            wasPaused = dis.readBoolean();
            pendingExit = dis.readBoolean();
            prevY = dis.readInt();
            hillBaseY = dis.readInt();
            needsRecompute = dis.readBoolean();
            idleCounter = dis.readInt();
            pendingCounter = dis.readInt();
            gameWon = dis.readBoolean();
            score = dis.readInt();
            overtakenCount = dis.readInt();
            penaltyReset = dis.readInt();
            timerTick = dis.readInt();
            resultDelay = dis.readInt();
            boolean hasSnapshot = dis.readBoolean();
            photoHit = dis.readBoolean();
            photoFrameX = dis.readInt();
            resultX = dis.readInt();
            resultY = dis.readInt();

            // Rebuilds the snapshot from the stored scroll and offsets, tiling the same way
            // renderFrame does.
            if (hasSnapshot) {
                Image snapshot = Image.createImage(36, 36);
                Graphics snapGfx = snapshot.getGraphics();

                snapGfx.setColor(skyColor);
                snapGfx.fillRect(0, 0, 36, 36);
                snapGfx.drawImage(hillImage, resultX - photoFrameX, resultY, 36);
                if (resultX > 0) {
                    snapGfx.drawImage(hillImage,
                            resultX - hillImage.getWidth() - photoFrameX, resultY, 36);
                    snapGfx.drawImage(hillImage,
                            resultX - (hillImage.getWidth() << 1) - photoFrameX,
                            resultY, 36);
                }
                if ((resultX + hillImage.getWidth()) < screenWidth) {
                    snapGfx.drawImage(hillImage, resultX + hillImage.getWidth() - photoFrameX,
                            resultY, 36);
                    int snapLoopCount = ((screenWidth - resultX) / hillImage.getWidth() + 1);
                    for (int x = 1; x < snapLoopCount; x++) {
                        snapGfx.drawImage(hillImage,
                                resultX + x * hillImage.getWidth() - photoFrameX, resultY,
                                36);
                    }
                }
                snapGfx.drawImage(driverImage, (30 + resultX) - photoFrameX,
                        resultY - hillImage.getHeight() / 2, 36);
                snapshotImage = snapshot;
                System.gc();
            }
            // Keeps the background in place relative to the screen: a save from a 128-pixel-high
            // screen loaded on a 160-pixel one moves hillBaseY down 16.
            int savedH = dis.readInt();
            if (savedH < screenHeight)
                hillBaseY += (screenHeight - savedH) / 2;
            else if (savedH > screenHeight) {
                hillBaseY += (screenHeight - savedH) / 2;
            }
            // One update projects the restored position before the first draw.
            tick(null);
            progressGauge.setValue(100);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * When the canvas appears in appState 2, this asks for the one-second start delay unless the
     * countdown is on. It starts a fresh game thread if none is usable; a thread that is still
     * alive just has running set again.
     */
    public final void showNotify() {
        if ((appState) != 2) {
            super.showNotify();
            return;
        }
        if (gameState != 3)
            needsDelay = true;
        if (gameThread == null || !(running) && !(paused) && !gameThread.isAlive()) {
            gameThread = new Thread(this);
            running = true;
            gameThread.start();
        } else {
            if (gameThread.isAlive()) {
                running = true;
            }
            return;
        }
    }

    /**
     * Records when the race clock was paused, so updateGame can add the gap to startTime, then
     * stops the loop.
     */
    public final void hideNotify() {
        if (startTime != 0L && pauseTime == 0L) {
            pauseTime = System.currentTimeMillis();
        }
        running = false;
    }

    /**
     * Draws through tick and, in appState 2, clears frameReady so run can go on to the next
     * update.
     */
    public final void paintFrame(Graphics g) {
        tick(g);
        if ((appState) == 2) {
            frameReady = false;
        }
    }

    public final void paint(Graphics g) {
        if ((appState) != 2) {
            super.paint(g);
            return;
        }
        paintFrame(g);
    }

    /**
     * Single entry point for both threads: null means update, anything else means draw. Because it
     * is synchronized, an update and a paint never run at the same time on this canvas.
     */
    private final synchronized void tick(Graphics g) {
        if (g == null) {
            updateGame();
            return;
        }
        renderFrame(g);
    }

    // Parses a decimal string into 22.10 fixed point; without a decimal point the
    // "-1" placeholder makes the fractional part zero.
    private static final int parseFixed(String s) {
        int signLength = 0;
        if (s.charAt(0) == '-')
            signLength = 1;
        String decPartValue = "-1";
        int pi = s.indexOf('.');
        if (pi >= 0) {
            decPartValue = s.substring(pi + 1, s.length());
            while (decPartValue.length() < 4) {
                decPartValue = new StringBuffer().append(decPartValue).append("0").toString();
            }
            if (decPartValue.length() > 4) {
                decPartValue = decPartValue.substring(0, 4);
            }
        } else {
            pi = s.length();
        }
        int intPart = 0;
        // A string with no integer digits, such as ".5", leaves intPart at 0.
        if (signLength != pi)
            intPart = Integer.parseInt(s.substring(signLength, pi));
        // Four decimal digits become a 22.10 fraction, with 1 added before scaling. "0.85" gives
        // 8501 × 1024 / 10000 = 870, and "1.3" gives 1024 + 307 = 1331. A leading minus negates
        // the whole result.
        int r = (intPart << 10) + ((Integer.parseInt(decPartValue) + 1) << 10) / 10000;
        if (signLength == 1)
            r = -r;
        return r;
    }

    /**
     * Square root in 22.10 by Newton's method. Each step averages r with n × 1024 / r, starting
     * from (n + 1024) / 2 and stopping after ten steps or when r stops changing. For 4096 (4.0) it
     * reaches 2048 (2.0). Zero returns at once, which avoids dividing by zero.
     */
    private final int sqrtFixed(int n) {
        if (n == 0)
            return 0;
        int r0 = 0;
        int r1 = n + 1024 >> 1;
        for (int i = 0; i < 10 && r0 != r1; i++) {
            r0 = r1;
            r1 = r1 + (n << 10) / r1 >> 1;
        }
        return r1;
    }

    /**
     * Sine of an angle in 22.10 radians. Multiplying by 58688 / 1024 (about 57.3) gives degrees in
     * 22.10, which are wrapped into 0..360 and folded into -90..90. x is degrees / 90 in 22.10,
     * and an odd polynomial in x with leading coefficient 1608 gives the result; sinFixed(1608)
     * comes out at 1022.
     */
    private final int sinFixed(int angle) {
        angle *= 58688;
        angle >>= 10;
        angle %= 368640;
        if (angle < 0)
            angle += 368640;
        if (angle >= 92160 && angle < 276480) {
            angle = 184320 - angle;
        } else if (angle >= 276480 && angle < 368640) {
            angle = -(368640 - angle);
        }
        int x = angle / 90;
        int x2 = x * x >> 10;
        return ((((((-5 * x2 >> 10) + 81) * x2 >> 10) - 661) * x2 >> 10) + 1608) * x >> 10;
    }

    /**
     * Arcsine of a 22.10 value in -1..1, returned in 22.10 radians. It computes 1608 minus sqrt(1
     * - x) times a polynomial in x, using |x| and then restoring the input's sign. For 281 (0.274)
     * the result is 286.
     */
    private final int asinFixed(int n) {
        boolean negative = (n < 0);
        if (n < 0)
            n = -n;
        n = 1608 - (sqrtFixed(1024 - n)
                * ((((((((8 * n >> 10) - 36) * n >> 10) + 86) * n >> 10) - 219) * n >> 10) + 1608) >> 10);
        if (negative)
            return -n;
        return n;
    }

    /**
     * cos a = sin(1608 - a), with 1608 as the quarter-turn in 22.10 radians.
     */
    private final int cosFixed(int angle) {
        return sinFixed(1608 - angle);
    }

    /**
     * Arctangent of a 22.10 slope, computed as arcsin(t / sqrt(1 + t²)). The ratio always stays
     * within -1..1, so asinFixed receives a valid input. The t² term is computed as slope * slope
     * >> 10, so slopes above about 1448 (1.41) overflow the int product.
     */
    private final int atanFixed(int slope) {
        return asinFixed((slope << 10) / sqrtFixed(1024
                + (slope * slope >> 10)));
    }

    /**
     * Sprite bytes hold the width in bytes 2–3 and the height in bytes 4–5, big-endian, with one
     * pixel byte each from dataStart, which is computed from bytes 0 and 1. For each flag with bit
     * 0 set, rows are reversed left to right into a new buffer that is copied back into data. The
     * caller's array is therefore changed in place and returned. Null flags only rewrite the size
     * bytes.
     */
    private static final byte[] mirrorSprite(byte[] data, int[] flags) {
        int dataStart = (data[0] & 255) << 8 | (data[1] & 255) + 2;
        int width = (data[2] & 255) << 8 | data[3] & 255;
        int height = (data[4] & 255) << 8 | data[5] & 255;
        if (flags != null) {
            byte[] newData = new byte[width * height];

            for (int i = 0; i < flags.length; i++) {
                int xBound = width - 1;
                if ((flags[i] & 1) == 1) {
                    for (int j = 0; j < height; j++) {
                        for (int k = 0; k < width; k++) {
                            newData[j * width + k] = data[dataStart + j * width + (xBound - k)];
                        }
                    }
                }
                if (i < (flags.length - 1)) {
                    System.arraycopy(newData, 0, data, dataStart, newData.length);
                }
            }
            System.arraycopy(newData, 0, data, dataStart, newData.length);
        }
        data[2] = (byte) (width >> 8 & 255);
        data[3] = (byte) (width & 255);
        data[4] = (byte) (height >> 8 & 255);
        data[5] = (byte) (height & 255);
        return data;
    }

    /**
     * Nearest-neighbour resize into a new array. Everything before the pixels, including the
     * palette, is copied and the size bytes are replaced. Steps are 16.16: shrinking 30 pixels to
     * 5 gives xStep 6 << 16, which samples source columns 0, 6, 12, 18 and 24. The source array is
     * left unchanged.
     */
    private final byte[] scaleSprite(byte[] data, int w, int h) {
        int dataStart = (data[0] & 255) << 8 | (data[1] & 255) + 2;
        int width = (data[2] & 255) << 8 | data[3] & 255;
        int height = (data[4] & 255) << 8 | data[5] & 255;

        byte[] newData = new byte[dataStart + w * h];
        System.arraycopy(data, 0, newData, 0, dataStart);
        newData[2] = (byte) (w >> 8 & 255);
        newData[3] = (byte) (w & 255);
        newData[4] = (byte) (h >> 8 & 255);
        newData[5] = (byte) (h & 255);
        int xFrac = 0;
        int yFrac = 0;
        int xStep = (width << 16) / w;
        int yStep = (height << 16) / h;
        int row = dataStart;
        int destIndex = dataStart;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                newData[destIndex] = data[row + (xFrac >> 16)];
                xFrac += xStep;
                destIndex++;
            }
            xFrac = 0;
            yFrac += yStep;
            row = dataStart + (yFrac >> 16) * width;
        }
        return newData;
    }

    /**
     * Scales the palette in place, not the pixel indices: byte 7 holds the colour count and the
     * RGB triples start at byte 8. Each channel changes by adjust percent with 16-bit precision
     * and is clamped to 0..255. For 200 and -20: (20 << 16) / 100 = 13107, and 13107 × 200 >> 16 =
     * 39, giving 161. The same array is returned.
     */
    public final byte[] adjustBrightness(byte[] data, int adjust) {
        int paletteSize = data[7];
        if (paletteSize < 0)
            paletteSize += 256;
        if (adjust < 0) {
            for (int i = 0; i < paletteSize * 3; i++) {
                int value = data[8 + i];
                if (value < 0)
                    value += 256;
                value -= ((-adjust << 16) / 100 * value >> 16);
                if (value < 0)
                    value = 0;
                data[8 + i] = (byte) value;
            }
        } else {
            for (int i = 0; i < paletteSize * 3; i++) {
                int value = data[8 + i];
                if (value < 0)
                    value += 256;
                value += ((adjust << 16) / 100 * value >> 16);
                if (value > 255)
                    value = 255;
                data[8 + i] = (byte) value;
            }
        }
        return data;
    }

    /**
     * Copies a w × h block starting at (x, y) into a new sprite with the same header and palette
     * and updated size bytes. The block must lie inside the source, because pixels are read at (y
     * + j) × source width + x + k.
     */
    private final byte[] cropSprite(byte[] data, int x, int y, int w, int h) {
        int dataSize = (data[0] & 255) << 8 | (data[1] & 255) + 2;
        byte[] newData = new byte[dataSize + w * h];
        System.arraycopy(data, 0, newData, 0, dataSize);
        newData[2] = (byte) (w >> 8 & 255);
        newData[3] = (byte) (w & 255);
        newData[4] = (byte) (h >> 8 & 255);
        newData[5] = (byte) (h & 255);
        int srcWidth = (data[2] & 255) << 8 | data[3] & 255;
        for (int j = 0; j < h; j++) {
            for (int k = 0; k < w; k++) {
                newData[dataSize + j * w + k] = data[dataSize
                        + (y + j) * srcWidth + x + k];
            }
        }
        return newData;
    }
}
