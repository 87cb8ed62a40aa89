/*
 * Draws a needle gauge for transfer speed in a coordinate system where one unit equals the view
 * width, by scaling the canvas by getWidth() before drawing. The static parts (dial, face, and the
 * tick scale with its labels) are rendered into backgroundBitmap by buildBackground, which runs on
 * every size change and again inside onDraw once invalidateBackground has set backgroundDirty.
 * Each onDraw paints that bitmap, then draws the logo, title, unit title and hand on top.
 * setCurrentSpeed sets a target on a 0..160 scale, and onDraw advances a spring-like animation
 * that calls invalidate until the hand settles. Hand position and motion are saved to and restored
 * from a Bundle.
 */
package com.quasarel.sdcardtester.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.quasarel.sdcardtester.R;

public final class SpeedMeter extends View {

    // /////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    // /////////////////////////////////////////////////////////////////////////
    private static final String TAG = SpeedMeter.class.getSimpleName();
    /**
     * Offset used by tickAngle and speedToAngle so that scale position 80 lines up with the top of
     * the dial.
     */
    private static final int START_ANGLE_POINT = 80;

    // /////////////////////////////////////////////////////////////////////////
    // COLOR OBJECTS
    // /////////////////////////////////////////////////////////////////////////
    private Paint backgroundPaint;
    private Paint faceFillPaint;
    private Paint faceGlossPaint;
    private Paint tickMajorPaint;
    private Paint tickMinorPaint;
    private Paint tickLabelPaint;
    private Paint unitPaint;
    private Paint logoPaint;
    private Paint handPaint;
    private Paint hubPaint;
    private Paint dialFillPaint;
    private Paint dialStrokePaint;
    private Paint scalePaint;
    private Paint titlePaint;
    // /////////////////////////////////////////////////////////////////////////
    // RECTANGLE OBJECTS
    // /////////////////////////////////////////////////////////////////////////
    private RectF dialRect;
    private RectF innerRect;
    private RectF scaleRect;
    // /////////////////////////////////////////////////////////////////////////
    // PATH OBJECTS
    // /////////////////////////////////////////////////////////////////////////
    private Path handPath;

    // /////////////////////////////////////////////////////////////////////////
    // OTHER GLOBAL OBJECTS
    // /////////////////////////////////////////////////////////////////////////
    private Matrix logoMatrix;
    private Bitmap logoBitmap;
    private Bitmap backgroundBitmap;
    /**
     * Factor that shrinks the logo bitmap to 0.2 units wide.
     */
    private float logoScale;

    // /////////////////////////////////////////////////////////////////////////
    // Measured data by outside
    // /////////////////////////////////////////////////////////////////////////
    public float currentSpeed = 0;
    private float avgSpeed = 0;
    private long processedDataSize = 0;
    private int elapsedTime = 0;
    private float latencyInt = 0;

    // /////////////////////////////////////////////////////////////////////////
    // Postfix for unit
    // /////////////////////////////////////////////////////////////////////////
    private String unitPostfix = "M";
    private String unitTitle = "Link speed";

    // /////////////////////////////////////////////////////////////////////////
    // Values and Units
    // /////////////////////////////////////////////////////////////////////////
    private int maxValue = 0;
    private int minValue = 0;
    private String title = "";
    private String faceColor = "#ffffff";
    private String textColor = "#ff000000";
    /**
     * Current animated hand position on the 0..160 scale; handTarget is where it is heading, with
     * handVelocity in scale units per second and handAcceleration in units per second squared.
     */
    private float handPosition = 0;

    // /////////////////////////////////////////////////////////////////////////
    // GLOBAL VARIABLES
    // /////////////////////////////////////////////////////////////////////////
    private boolean backgroundDirty = false;
    private boolean handInitialized;
    private float handTarget = 0;
    private float handVelocity = 0;
    private float handAcceleration = 0;
    /**
     * -1 means no animation step is in progress; otherwise it holds the wall-clock time of the
     * last step, used to compute the time delta.
     */
    private long lastHandMoveTime = -1L;
    /**
     * When false, applyZoneColor leaves the tick paints with their current colour.
     */
    private boolean coloredNickEnabled = false;
    // /////////////////////////////////////////////////////////////////////////
    // ZONES
    // Ranges for low, medium and high values, see applyZoneColor()
    // /////////////////////////////////////////////////////////////////////////
    // these values are used for zone color indexing, default values to 0
    private int colorLow = 0;
    private int lowValue = 0;
    private int mediumValue = 0;
    private int mediumColor = 0;
    private int highColor;

    // /////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    // /////////////////////////////////////////////////////////////////////////
    public SpeedMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // /////////////////////////////////////////////////////////////////////////
    // INITIALIZATION
    // /////////////////////////////////////////////////////////////////////////
    private void initLogoPaint() {
        logoPaint = new Paint();
        logoPaint.setFilterBitmap(true);

        logoBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.logo);
        logoMatrix = new Matrix();
        // Scales the bitmap so its width becomes 0.2 units; e.g. a 400 px wide logo gets a factor
        // of 0.0005.
        logoScale = (1.0f / logoBitmap.getWidth()) * 0.2f;
        logoMatrix.setScale(logoScale, logoScale);
    }

    private void initDialPaints() {
        // The dial spans x 0.1 to 0.9 and y 0.01 to 0.81, so its centre (0.5, 0.41) is the pivot
        // used for the hand, the ticks and the logo.
        dialRect = new RectF(1.0f * 0.1f, 0.01f, 1.0f * 0.9f, 0.01f + (0.8f * 1.0f));


        dialFillPaint = new Paint();
        dialFillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs across the unit square, which the background canvas maps onto the view
        // width.
        dialFillPaint.setShader(new LinearGradient(0.4f, 0.0f, 0.6f, 1.0f, Color.rgb(240,245,240), Color.rgb(48,49,48), Shader.TileMode.CLAMP));

        dialStrokePaint = new Paint();
        dialStrokePaint.setAntiAlias(true);
        dialStrokePaint.setStyle(Paint.Style.STROKE);
        dialStrokePaint.setColor(Color.argb(79,51,54,51));
        dialStrokePaint.setStrokeWidth(compatStrokeWidth(0.005f));
    }

    private void initGlossPaint() {
        faceGlossPaint = new Paint();
        // Centred on the pivot with a radius of half innerRect's width (0.38); with MIRROR tiling
        // the dark band near the edge repeats outward.
        faceGlossPaint.setShader(new RadialGradient(0.5f * 1.0f, 0.41f * 1.0f, 1.0f * innerRect.width() / 2.0f, new int[] { 0x00000000, 0x00000500, 0x50000500 }, new float[] { 0.96f, 0.96f, 0.99f }, Shader.TileMode.MIRROR));
        faceGlossPaint.setStyle(Paint.Style.FILL);
    }

    private void initTickPaints() {
        tickMajorPaint = new Paint();
        tickMajorPaint.setStyle(Paint.Style.FILL);
        // These paints read textColor once, here, so a later setTextColor changes only the stored
        // string unless initAll runs again.
        tickMajorPaint.setColor(Color.parseColor(textColor));
        tickMajorPaint.setStrokeWidth(compatStrokeWidth(0.006f));
        tickMajorPaint.setAntiAlias(true);
        tickMajorPaint.setTextSize(0.060f);
        tickMajorPaint.setTypeface(Typeface.DEFAULT);
        tickMajorPaint.setTextScaleX(0.8f);
        tickMajorPaint.setTextAlign(Paint.Align.CENTER);

        tickMinorPaint = new Paint();
        tickMinorPaint.setStyle(Paint.Style.FILL);
        tickMinorPaint.setColor(Color.parseColor(textColor));
        tickMinorPaint.setStrokeWidth(compatStrokeWidth(0.0045f));
        tickMinorPaint.setAntiAlias(true);
        tickMinorPaint.setTextSize(0.045f);
        tickMinorPaint.setTypeface(Typeface.DEFAULT);
        tickMinorPaint.setTextScaleX(0.8f);
        tickMinorPaint.setTextAlign(Paint.Align.CENTER);

        // Zone colours default to the text colour, so enabling coloured ticks changes nothing
        // visible until the colour setters change them.
        colorLow = Color.parseColor(textColor);
        mediumColor = Color.parseColor(textColor);
        highColor = Color.parseColor(textColor);

        tickLabelPaint = new Paint();
        tickLabelPaint.setStyle(Paint.Style.FILL);
        tickLabelPaint.setColor(Color.parseColor(textColor));
        tickLabelPaint.setStrokeWidth(compatStrokeWidth(0.0045f));
        tickLabelPaint.setAntiAlias(true);
        tickLabelPaint.setTextSize(0.045f);
        tickLabelPaint.setTypeface(Typeface.DEFAULT);
        tickLabelPaint.setTextScaleX(0.8f);
        tickLabelPaint.setTextAlign(Paint.Align.CENTER);

        scalePaint = new Paint();
        scalePaint.setStyle(Paint.Style.STROKE);
        scalePaint.setColor(Color.parseColor(textColor));
        scalePaint.setStrokeWidth(compatStrokeWidth(0.005f));
        scalePaint.setAntiAlias(true);
        scalePaint.setTextSize(0.045f);
        scalePaint.setTypeface(Typeface.SANS_SERIF);
        scalePaint.setTextScaleX(0.8f);
        scalePaint.setTextAlign(Paint.Align.CENTER);
        scaleRect = new RectF();
        // An inset of 0.13 from innerRect gives x 0.25 to 0.75 and y 0.16 to 0.66, with the same
        // centre as the dial.
        scaleRect.set(innerRect.left + 0.13f, innerRect.top + 0.13f, innerRect.right - 0.13f, innerRect.bottom - 0.13f);
    }

    private void initTitlePaint() {
        titlePaint = new Paint();
        titlePaint.setColor(Color.parseColor(textColor));
        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setAntiAlias(true);
        titlePaint.setTypeface(Typeface.DEFAULT);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(0.08f);
        titlePaint.setTextScaleX(0.8f);
    }

    private void initUnitPaint() {
        unitPaint = new Paint();
        unitPaint.setColor(Color.parseColor(textColor));
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setAntiAlias(true);
        unitPaint.setTypeface(Typeface.DEFAULT);
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setTextSize(0.060f);
    }

    private void initHandPaints() {
        handPaint = new Paint();
        handPaint.setAntiAlias(true);
        handPaint.setColor(0xFF392F2C);
        handPaint.setShadowLayer(0.01f, -0.005f, -0.005f, 0x7F000000);
        handPaint.setStyle(Paint.Style.FILL);

        handPath = new Path();
        // The hand is drawn in thousandths of a unit: the pivot at (500, 410) maps to (0.5, 0.41),
        // the tip at y 90 points straight up, and the tail runs to y 530, past the pivot.
        handPath.moveTo(500.0f, 530.0f);
        handPath.lineTo(490.0f, 522.99994f);
        handPath.lineTo(498.0f, 90.0f);
        handPath.lineTo(501.99997f, 90.0f);
        handPath.lineTo(510.0f, 522.99994f);
        handPath.lineTo(500.0f, 530.0f);
        // A circle of radius 25 (0.025 units) around the pivot, filled as part of the same path.
        handPath.addCircle(500.0f, 410.0f, 25, Path.Direction.CW);


        hubPaint = new Paint();
        hubPaint.setAntiAlias(true);
        hubPaint.setColor(0xFF493F3C);
        hubPaint.setStyle(Paint.Style.FILL);
    }

    private void initBackgroundPaint() {
        backgroundPaint = new Paint();
        backgroundPaint.setFilterBitmap(true);
    }

    private void init() {
        initAll();
    }

    /**
     * On API 23 and later a width of 0 gives a hairline stroke one pixel wide regardless of canvas
     * scale; older versions use the given width in unit space.
     */
    private float compatStrokeWidth(float width) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? 0.0f : width;
    }

    /**
     * Maps tick index 0..119 to a scale position: indices 0..59 give 80..198 and 60..119 give
     * -40..78, e.g. i=0 gives 80, i=40 gives 160, i=80 gives 0. Only positions 0..160 are drawn.
     */
    private int tickAngle(int i) {
        return START_ANGLE_POINT + (i >= 60 ? (i - 120) : i) * 2;
    }

    /**
     * Converts a 0..160 position to a rotation of 1.5 * p - 120 degrees, so 0 maps to -120, 80 to
     * 0 (straight up) and 160 to +120; this matches the 3 degrees per tick index used in
     * drawScale.
     */
    private float speedToAngle(float speed) {
        return 3 * ((speed - START_ANGLE_POINT) / 2);
    }

    private boolean isHandMoving() {
        // Within 0.01 of the target the hand counts as settled, which also stops onDraw from
        // driving further steps.
        return Math.abs(handPosition - handTarget) > 0.01f;
    }

    private void updateHandAnimation() {
        if (!isHandMoving()) return;

        // The first step after rest only records the time and recurses once, giving a delta near
        // zero; visible movement starts on the following frames.
        if (lastHandMoveTime != -1L) {
            float deltaTime = (System.currentTimeMillis() - this.lastHandMoveTime) / 1000.0f;
            float direction = Math.signum(handVelocity);

            // Below 90 units per second the hand is pulled toward the target in proportion to the
            // distance (factor 5); above that the acceleration is zero and the hand coasts. E.g.
            // target 100 from rest at 0 gives 500 units/s², so after 0.1 s the velocity is 50.
            if (Math.abs(handVelocity) < 90.0f) {
                handAcceleration = 5.0f * (handTarget - handPosition);
            } else {
                handAcceleration = 0;
            }

            // Explicit Euler step: the position moves by the velocity from before this step, then
            // the velocity is updated.
            handPosition += handVelocity * deltaTime;
            handVelocity += handAcceleration * deltaTime;

            // Make sure the hand does not rotate over the intended target
            if ((handTarget - handPosition) * direction < 0.01f * direction) {
                handPosition = handTarget;
                handVelocity = 0.0f;
                handAcceleration = 0.0f;
                lastHandMoveTime = -1L;
            } else {
                lastHandMoveTime = System.currentTimeMillis();
            }

            // Requests another frame; onDraw calls back here while isHandMoving holds, so the
            // animation runs as a chain of redraws.
            invalidate();
        } else {
            lastHandMoveTime = System.currentTimeMillis();
            this.updateHandAnimation();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // BACKGROUND CREATION
    // /////////////////////////////////////////////////////////////////////////

    private void buildBackground() {
        // The old bitmap is recycled before it is replaced; each rebuild allocates a full
        // ARGB_8888 bitmap of the view size.
        if (backgroundBitmap != null) backgroundBitmap.recycle();

        backgroundBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(backgroundBitmap);
        final float scale = (float) getWidth();

        // After scaling by the width, one unit equals the view width, matching the coordinates
        // used by all init and draw methods.
        canvas.scale(scale, scale);

        // The call order sets the layering: dial first, the face over it, the scale on top.
        drawDial(canvas);
        drawFace(canvas);
        drawScale(canvas);
    }

    private boolean isMajorTick(int i) {
        // Every tenth index is a major tick; at 2 scale units per index that is every 20 units.
        return i % 10 == 0;
    }

    private boolean isMinorTick(int i) {
        // Even indices are minor ticks, every 4 scale units.
        return i % 2 == 0;
    }

    private int resolveDimension(int mode, int size) {
        // Without a parent limit the gauge asks for 600 px; both AT_MOST and EXACTLY take the
        // offered size.
        if (mode == MeasureSpec.UNSPECIFIED) {
            return getPreferredSize();
        } else if (mode == MeasureSpec.AT_MOST) {
            return size;
        } else {
            return size;
        }
    }

    private void applyZoneColor(Paint paint, int value) {
        // The checks run in order, so value <= lowValue wins over the medium test; e.g. low 20 and
        // medium 50 give the low colour for 20, medium for 40 and high for 60.
        if (coloredNickEnabled && value <= lowValue) {
            paint.setColor(colorLow);
        } else if (coloredNickEnabled && value <= mediumValue) {
            paint.setColor(mediumColor);
        } else if (coloredNickEnabled){
            paint.setColor(highColor);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // DRAW METHODS
    // /////////////////////////////////////////////////////////////////////////
    private void drawBackground(Canvas canvas) {
        // Before the first onSizeChanged no bitmap exists, so only a warning is logged and that
        // frame lacks the static parts.
        if (backgroundBitmap == null) {
            Log.w(TAG, "Background not created");
        } else {
            canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundPaint);
        }
    }

    private void drawFace(Canvas canvas) {
        drawFaceFill(canvas);
        drawFaceStroke(canvas);
        drawFaceGloss(canvas);
    }

    private void drawFaceFill(Canvas canvas) {
        // Each face layer builds its own arc path over innerRect.
        Path path = createArcPath(innerRect);
        canvas.drawPath(path, faceFillPaint);
    }

    private void drawFaceStroke(Canvas canvas) {
        canvas.drawPath(createArcPath(innerRect), dialStrokePaint);
    }

    private void drawFaceGloss(Canvas canvas) {
        canvas.drawPath(createArcPath(innerRect), faceGlossPaint);
    }

    private void drawHand(Canvas canvas) {
        handInitialized = true;
        // The animated position is on the 0..160 scale, not in the units shown on the labels.
        float angle = speedToAngle(handPosition);

        canvas.save();
        // Rotates about the pivot, then shrinks by 1000 so the thousandths in handPath map to
        // units; restore undoes both before the hub is drawn.
        canvas.rotate(angle, 0.5f * 1.0f, 0.41f * 1.0f);
        canvas.scale(0.001f, 0.001f);
        canvas.drawPath(handPath, handPaint);
        canvas.restore();

        // Drawn after restore, so the hub stays unrotated on top of the hand.
        canvas.drawCircle(0.5f * 1.0f, 0.41f * 1.0f, 0.01f, hubPaint);
    }

    private void drawUnitTitle(Canvas canvas) {
        drawCenteredText(canvas, String.format("%s", unitTitle), 0.49999997f, 0.26f, unitPaint);
    }

    private void drawLogo(Canvas canvas) {
        canvas.save();
        // Moves the scaled logo so that its centre sits on the pivot.
        canvas.translate(0.5f * 1.0f - ((logoBitmap.getWidth() * logoScale) / 2.0f),
                0.41f * 1.0f - ((logoBitmap.getHeight() * logoScale) / 2.0f));
        canvas.drawBitmap(logoBitmap, logoMatrix, logoPaint);
        canvas.restore();
    }

    private void drawDial(Canvas canvas) {
        drawDialFill(canvas);
        drawDialStroke(canvas);
    }

    private void drawDialFill(Canvas canvas) {
        canvas.drawPath(createArcPath(dialRect), dialFillPaint);
    }

    private void drawDialStroke(Canvas canvas) {
        canvas.drawPath(createArcPath(dialRect), dialStrokePaint);
    }

    private void drawScale(Canvas canvas) {
        canvas.drawPath(createArcPath(scaleRect), scalePaint);
        canvas.save();

        float tsValueLabel = 0.0f;
        // parts is the value per scale unit; e.g. min 0 and max 80 give 0.5, so position 160 shows
        // 80 and position 20 shows 10.
        int range = (maxValue - minValue);
        float parts = range / 160.0f;

        // The canvas turns 3 degrees after every index, so index i is drawn at 3*i degrees, which
        // equals speedToAngle(tickAngle(i)) modulo 360; one save/restore around the loop undoes
        // the accumulated rotation.
        for (int i = 0; i < 120; i++) {
            // Ticks are drawn as vertical lines at the top of innerRect and carried into place by
            // the accumulated rotation.
            float radialOffset = innerRect.top + 0.05f;
            int value = 0;
            int angle = tickAngle(i);
            // setMinValue alone does not set backgroundDirty; a new minimum shows in the labels
            // when the background is next rebuilt.
            value = Math.round(parts * angle) + minValue;

            if (angle >= 0.0f && angle <= 160.0f) {
                if (isMinorTick(i)) {
                    applyZoneColor(tickMinorPaint, value);
                    canvas.drawLine(0.5f * 1.0f, innerRect.top, 0.5f * 1.0f, innerRect.top + 0.02f, tickMinorPaint);
                }
            }

            // Nine indices pass both tests (0, 10, 20, 30, 40, 80, 90, 100, 110), giving labels at
            // positions 0 to 160 in steps of 20.
            if (isMajorTick(i)) {
                if (angle >= 0.0f && angle <= 160.0f) {
                    applyZoneColor(tickMajorPaint, value);
                    canvas.drawLine(0.5f * 1.0f, innerRect.top, 0.5f * 1.0f, radialOffset, tickMajorPaint);
                    tsValueLabel = radialOffset + 0.07f;
                    drawCenteredText(canvas, String.format("%s %s", value, unitPostfix), 0.5f * 1.0f, tsValueLabel, tickLabelPaint);
                }
            }
            canvas.rotate(3.0f, 0.5f * 1.0f, 0.41f * 1.0f);
        }
        canvas.restore();
    }

    private void drawTitle(Canvas canvas) {
        drawCenteredText(canvas, getTitle(), 0.49999997f, 0.61f, titlePaint);
    }

    public static void drawCenteredText(Canvas canvas, String text, float x, float y, Paint paint) {
        // Text is laid out at 1000 times the unit size on a canvas scaled down by 1000, so the
        // font renders at a normal pixel size rather than a fraction of a unit; e.g. size 0.06 at
        // y 0.26 is drawn at size 60 and y 260. The old size is restored because the paint is
        // reused.
        float oldSize = paint.getTextSize();
        canvas.save();
        canvas.scale(0.001f, 0.001f);
        paint.setTextSize(1000.0f * oldSize);
        canvas.drawText(text, x * 1000.0f, y * 1000.0f, paint);
        canvas.restore();
        paint.setTextSize(oldSize);
    }

    // /////////////////////////////////////////////////////////////////////////
    // PATH GENERATION METHODS
    // /////////////////////////////////////////////////////////////////////////
    private Path createArcPath(RectF rect) {
        Path path = new Path();
        // Android angles run clockwise from 3 o'clock, so 145 plus a 250 degree sweep ends at 35,
        // reaching 5 degrees beyond the ±120 degrees of the scale on each side.
        path.addArc(rect, 145.0f, 250.0f);
        return path;
    }

    // /////////////////////////////////////////////////////////////////////////
    // OVERRIDDEN METHODS
    // /////////////////////////////////////////////////////////////////////////
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(final Canvas CANVAS) {
        // Draw the background
        drawBackground(CANVAS);

        // Set the scaling for all other objects based on a quadratic ground plate
        float scale = (float) getWidth();
        CANVAS.save();
        // Everything after this is in unit coordinates; the background bitmap was already drawn
        // unscaled, at pixel size.
        CANVAS.scale(scale, scale);

        // Check if background has to be redrawn
        if (backgroundDirty) {
            // The rebuilt bitmap shows on the next onDraw, since this frame's background was
            // painted before the check.
            this.buildBackground();
            backgroundDirty = false;
        }

        drawLogo(CANVAS);
        drawTitle(CANVAS);
        drawUnitTitle(CANVAS);
        drawHand(CANVAS);

        // After restore, each frame advances the hand by one step, and updateHandAnimation calls
        // invalidate to schedule the next one.
        CANVAS.restore();

        // Move the hand if necessary
        if (isHandMoving()) updateHandAnimation();
    }

    @Override
    protected void onMeasure(final int WIDTH_MEASURE_SPEC,
                             final int HEIGHT_MEASURE_SPEC) {
        int widthMode        = MeasureSpec.getMode(WIDTH_MEASURE_SPEC);
        int widthSize        = MeasureSpec.getSize(WIDTH_MEASURE_SPEC);
        int heightMode       = MeasureSpec.getMode(HEIGHT_MEASURE_SPEC);
        int heightSize       = MeasureSpec.getSize(HEIGHT_MEASURE_SPEC);
        int parentWidth      = resolveDimension(widthMode, widthSize);
        int parentHeight     = resolveDimension(heightMode, heightSize);
        // The gauge is sized from the smaller dimension, with a height of 0.65 times the width;
        // e.g. 1080 by 2000 available gives 1080 by 702.
        int size = Math.min(parentWidth, parentHeight);
        setMeasuredDimension(size, (int) (size * 0.65));
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable STATE) {
        // Expects the Bundle built by onSaveInstanceState; the keys must match the ones written
        // there.
        final Bundle BUNDLE = (Bundle) STATE;
        super.onRestoreInstanceState(BUNDLE.getParcelable("superState"));
        handInitialized      = BUNDLE.getBoolean("handInitialized");
        handPosition         = BUNDLE.getFloat("handPosition");
        handTarget           = BUNDLE.getFloat("handTarget");
        handVelocity         = BUNDLE.getFloat("handVelocity");
        handAcceleration     = BUNDLE.getFloat("handAcceleration");
        lastHandMoveTime     = BUNDLE.getLong("lastHandMoveTime");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable PARCELABLE = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        // The superclass state is nested under "superState" so that onRestoreInstanceState can
        // pass it back up.
        bundle.putParcelable("superState", PARCELABLE);
        bundle.putBoolean("handInitialized", handInitialized);
        bundle.putFloat("handPosition", handPosition);
        bundle.putFloat("handTarget", handTarget);
        bundle.putFloat("handVelocity", handVelocity);
        bundle.putFloat("handAcceleration", handAcceleration);
        bundle.putLong("lastHandMoveTime", lastHandMoveTime);
        return bundle;
    }

    @Override protected void onSizeChanged(final int WIDTH, final int HEIGHT, final int OLD_WIDTH, final int OLD_HEIGHT) {
        Log.d(TAG, "Size changed to " + WIDTH + "x" + HEIGHT);
        // Rebuilds the cached background for the new pixel size; all geometry is in width units,
        // so the drawing scales with it.
        buildBackground();
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public void setColorLow(int colorLow) {
        this.colorLow = colorLow;
    }

    public void setColorMedium(int colorMedium) {
        this.mediumColor = colorMedium;
    }

    public void setColoredNickEnabled(boolean coloredNickEnabled) {
        this.coloredNickEnabled = coloredNickEnabled;
    }

    public void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setFaceColor(String faceColor){
        this.faceColor = faceColor;
    }

    public void setLatencyInt(float latencyInt) {
        this.latencyInt = latencyInt;
    }

    public void setLowValue(int lowValue) {
        this.lowValue = lowValue;
    }

    public void setMaxValue(int value) {
        this.maxValue = value;
        // Marks the background dirty because the tick labels are baked into the bitmap.
        invalidateBackground();
    }

    public void setMediumValue(int mediumValue) {
        this.mediumValue = mediumValue;
    }

    public void setMinValue(int value) {
        this.minValue = value;
    }

    public void setProcessedDataSize(long processedDataSize) {
        this.processedDataSize = processedDataSize;
    }

    public void setTextColor(String textColor){
        this.textColor = textColor;
    }

    public void setUnitPostfix(String unitPostfix) {
        this.unitPostfix = unitPostfix;
    }

    public void setUnitTitle(String unitTitle) {
        this.unitTitle = unitTitle;
    }

    public void setValueColor(int valueColor) {
        // Colours only the title text returned by getTitle.
        titlePaint.setColor(valueColor);
    }

    public void setValueString(String valueString) {
        this.title = valueString;
    }

    public void setHighValue(int highValue) {
    }

    public void setCurrentSpeed(float currentSpeed) {
        this.currentSpeed = currentSpeed;
        // the hand springs towards the new speed as the view redraws
        handTarget = currentSpeed;
    }

    /**
     * Order matters: initDialPaints creates dialRect, initFaceRects derives innerRect from it, and
     * initTickPaints and initGlossPaint both read innerRect.
     */
    public void initAll(){
        initDialPaints();
        initFaceRects();
        initTickPaints();
        initGlossPaint();
        initTitlePaint();
        initUnitPaint();
        initLogoPaint();
        initHandPaints();
        initBackgroundPaint();
    }

    public void initFaceRects(){
        //Face paint
        innerRect = new RectF();
        // An inset of 0.02 on each side gives x 0.12 to 0.88 and y 0.03 to 0.79.
        innerRect.set(dialRect.left + 0.01f * 2.0f, dialRect.top + 0.01f * 2.0f, dialRect.right - 0.01f * 2.0f, dialRect.bottom - 0.01f * 2.0f);
        faceFillPaint = new Paint();
        faceFillPaint.setFilterBitmap(true);
        faceFillPaint.setStyle(Paint.Style.FILL);

        faceFillPaint.setColor(Color.argb(255,255,255,255));
        faceFillPaint.setColor(Color.parseColor(faceColor));
    }

    // /////////////////////////////////////////////////////////////////////////
    // GETTERS
    // /////////////////////////////////////////////////////////////////////////
    public float getAvgSpeed() {
        return avgSpeed;
    }

    public int getColorLow() {
        return colorLow;
    }

    public int getElapsedTime() {
        return elapsedTime;
    }

    public float getLatencyInt() {
        return latencyInt;
    }

    public int getLowValue() {
        return lowValue;
    }

    /**
     * Size of the scale in positions, matching the 0..160 range used by drawScale and drawHand.
     */
    public int getMaxDegree() {
        return 160;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public long getProcessedDataSize() {
        return processedDataSize;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTitle() {
        return title;
    }

    private int getPreferredSize() {
        return 600;
    }

    public void invalidateBackground() {
        // Only sets the flag; the rebuild happens during a later onDraw.
        backgroundDirty = true;
    }
}
