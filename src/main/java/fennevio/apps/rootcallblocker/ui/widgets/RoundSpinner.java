/*
 * Lets the user pick a start and a stop time on a 24-hour dial by dragging two indicator views
 * around a circle, and paints the span between them as a filled wedge. Times map to angles
 * measured clockwise from the top at 15 degrees per hour, snapped to 15-minute steps of 3.75
 * degrees. A layout listener sizes the circle and pins both indicators to its rim. Touches go
 * through a GestureDetector whose listener grabs the nearer indicator on down and rotates it on
 * scroll, and release snaps it to a step. The hour, minute and angle fields are shared by the
 * setters, the gesture code and onDraw, which reads the angles on every invalidate.
 */
package fennevio.apps.rootcallblocker.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;
import fennevio.apps.rootcallblocker.AppResources.ColorResources;
import fennevio.apps.rootcallblocker.AppResources.IdRes;
import fennevio.apps.rootcallblocker.AppResources.LayoutRes;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.animation.AnimatorProxy;

public class RoundSpinner extends RelativeLayout {

    /**
     * Start and stop positions in degrees clockwise from 12 o'clock, so 0 is midnight and 90 is
     * 06:00; onDraw and the drag code compare the two directly.
     */
    double startAngle = 0.0D;
    /**
     * Bounds of the drawn circle, set on each layout pass and inset from the spinner's square by
     * half an indicator's width plus 5 pixels.
     */
    int arcLeft;
    int arcTop;
    int arcRight;
    int arcBottom;
    /**
     * Selected times in 24-hour form; snapToStep, the setters and the drag swap keep them matched
     * with the angles and the text views.
     */
    public int startHour;
    public int startMinute;
    public int stopHour;
    public int stopMinute;
    int centerX;
    int centerY;
    double stopAngle = 0.0D;
    Paint circlePaint;
    Paint arcPaint;
    Paint highlightPaint;
    float dragOffset;
    /**
     * Replaced by half the shorter side of the spinner layout once it has been laid out.
     */
    int radius = 300;
    float minutesPerStep = 15F;
    /**
     * 1440 / 15 = 96 steps around 360 degrees gives 3.75 degrees per 15-minute step, which is 15
     * degrees per hour.
     */
    float degreesPerStep = 360F / (1440F / minutesPerStep);
    RectF arcRect = new RectF();
    RectF circleRect = new RectF();
    private int strokeWidth = 5;
    /**
     * Chooses whether snapToStep and the drag code write to the start fields or to the stop
     * fields.
     */
    private boolean startSelected = true;
    private RelativeLayout timeIndicator;
    private TextView startIndicator;
    private TextView stopIndicator;
    private TextView timeHours;
    private TextView timeMinutes;
    private TextView startHoursView;
    private TextView startMinutesView;
    private TextView stopHoursView;
    private TextView stopMinutesView;
    private RelativeLayout spinnerLayout;
    private RelativeLayout mainLayout;
    private GestureDetector gestureDetector;
    /**
     * Indicator captured by onDown, or null when no drag is in progress; onScroll does nothing
     * while it is null.
     */
    private TextView activeIndicator;

    public RoundSpinner(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        // RelativeLayout skips onDraw by default, so without this the arc and the circle would not
        // be painted.
        setWillNotDraw(false);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutRes.round_spinner_layout, this);
        circlePaint = new Paint();
        arcPaint = new Paint();
        highlightPaint = new Paint();
        circlePaint.setColor(-7829368);
        arcPaint.setColor(getResources().getColor(ColorResources.actionbar));
        highlightPaint.setColor(getResources().getColor(ColorResources.white));
        timeHours = (TextView) findViewById(IdRes.timeH);
        timeMinutes = (TextView) findViewById(IdRes.timeM);
        startHoursView = (TextView) findViewById(IdRes.startTimeH);
        startMinutesView = (TextView) findViewById(IdRes.startTimeM);
        stopHoursView = (TextView) findViewById(IdRes.stopTimeH);
        stopMinutesView = (TextView) findViewById(IdRes.stopTimeM);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStyle(android.graphics.Paint.Style.FILL);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(strokeWidth);
        highlightPaint.setStyle(android.graphics.Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setStyle(android.graphics.Paint.Style.STROKE);
        timeIndicator = (RelativeLayout) findViewById(IdRes.timeIndicator);
        startIndicator = (TextView) findViewById(IdRes.startIndicator);
        stopIndicator = (TextView) findViewById(IdRes.stopIndicator);
        spinnerLayout = (RelativeLayout) findViewById(IdRes.mainSpinnerLayout);
        mainLayout = (RelativeLayout) findViewById(IdRes.mainViewLayout);
        // Runs after layout passes, because the view sizes are zero until measuring is done.
        spinnerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public final void onGlobalLayout() {
                int resTime = (startIndicator.getWidth() + 10) / 2;
                centerX = spinnerLayout.getWidth() / 2;
                centerY = spinnerLayout.getHeight() / 2;
                radius = (spinnerLayout.getRight() - spinnerLayout.getLeft()) / 2;
                // The smaller half-dimension is used so the circle fits; e.g. a 600x400 layout
                // gives centre (300, 200) and radius 200.
                if (centerX < centerY) {
                    radius = centerX;
                } else {
                    radius = centerY;
                }
                arcLeft = (centerX - radius) + resTime;
                arcTop = (centerY - radius) + resTime;
                arcRight = (centerX + radius) - resTime;
                arcBottom = (centerY + radius) - resTime;
                // Place both indicators on the rim, rotating around the circle's center
                ViewHelper.setTranslationY(startIndicator, -radius + startIndicator.getHeight() / 2 + strokeWidth);
                ViewHelper.setPivotX(startIndicator, startIndicator.getHeight() / 2);
                ViewHelper.setPivotY(startIndicator, radius - strokeWidth);
                ViewHelper.setTranslationY(stopIndicator, -radius + stopIndicator.getHeight() / 2 + strokeWidth);
                ViewHelper.setPivotX(stopIndicator, stopIndicator.getHeight() / 2);
                ViewHelper.setPivotY(stopIndicator, radius - strokeWidth);
            }
        });
        gestureDetector = new GestureDetector(context, new TouchGestureListener());
        // Every event is consumed and forwarded to the detector, so the whole gesture reaches it
        // even when onDown returns false.
        spinnerLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public final boolean onTouch(View view, MotionEvent motionevent) {
                // On release, the dragged indicator is re-rotated from the stored hour and minute
                // so it lands on a step.
                if (motionevent.getAction() == MotionEvent.ACTION_UP) {
                    // Hides the time bubble that onScroll showed during the drag.
                    timeIndicator.setVisibility(View.GONE);
                    invalidate();
                    if (activeIndicator != null) {
                        if (startSelected) {
                            // Rebuilds the angle from the time left by snapToStep: e.g. 6:45 gives
                            // 6*4*3.75 + 3*3.75 = 101.25 degrees, already on a step.
                            startAngle = startHour * (60F / minutesPerStep) * degreesPerStep + startMinute / minutesPerStep * degreesPerStep;
                            ViewHelper.setRotation(activeIndicator, snapToStep((float) startAngle));
                        } else {
                            stopAngle = stopHour * (60F / minutesPerStep) * degreesPerStep + stopMinute / minutesPerStep * degreesPerStep;
                            ViewHelper.setRotation(activeIndicator, snapToStep((float) stopAngle));
                        }
                    }
                    // Clears the capture so the next touch must hit an indicator again.
                    activeIndicator = null;
                    dragOffset = 0.0F;
                }
                invalidate();
                gestureDetector.onTouchEvent(motionevent);
                return true;
            }
        });
    }

    /**
     * Zero-pads single digits for the minute text: 5 becomes "05", 12 stays "12".
     */
    public static String padTwoDigits(int textValue) {
        return (textValue < 10 ? "0" : "") + String.valueOf(textValue);
    }

    /**
     * Moves the start indicator and the arc's start edge to the given time without snapping; e.g.
     * 22:00 gives 22*15 = 330 degrees.
     */
    public final void setStartTime(int hour, int minute) {
        startHour = hour;
        startMinute = minute;
        float time = hour * (60F / minutesPerStep) * degreesPerStep + minute / minutesPerStep * degreesPerStep;
        startAngle = time;
        startHoursView.setText(String.valueOf(hour));
        startMinutesView.setText(padTwoDigits(minute));
        ViewHelper.setRotation(startIndicator, time);
        invalidate();
    }

    public final void setStopTime(int hour, int minute) {
        // Hours of 24 or more are brought back by 24, so 24 shows as 0 and 25 as 1.
        stopHour = hour >= 24 ? hour - 24 : hour;
        stopMinute = minute;
        float time = stopHour * (60F / minutesPerStep) * degreesPerStep + minute / minutesPerStep * degreesPerStep;
        stopAngle = time;
        stopHoursView.setText(String.valueOf(stopHour));
        stopMinutesView.setText(padTwoDigits(minute));
        ViewHelper.setRotation(stopIndicator, time);
        invalidate();
    }

    @Override
	protected void onDraw(Canvas canvas) {
        arcRect.set(arcLeft, arcTop, arcRight, arcBottom);
        circleRect.set(arcLeft, arcTop, arcRight, arcBottom);
        // The arc wraps past midnight when the stop angle is not after the start angle
        double sweepEnd = stopAngle > startAngle ? stopAngle : 360D + stopAngle;
        canvas.drawColor(0xffffff);
        // Canvas angles start at 3 o'clock, hence the 90 subtracted; e.g. start 330 (22:00) and
        // stop 90 (06:00) give sweepEnd 450 and a 120-degree wedge drawn from the centre.
        canvas.drawArc(arcRect, (float) (startAngle - 90D), (float) (sweepEnd - startAngle), true, arcPaint);
        // Full-circle outline in the stroke paint, drawn over the wedge.
        canvas.drawArc(circleRect, 0.0F, 360F, true, circlePaint);
    }

    /**
     * Rounds an angle to the nearest 3.75-degree step, stores the matching time and its text in
     * the start or stop fields, chosen by startSelected, and returns the snapped angle. E.g. 100
     * degrees: the lower step is 97.5 and the next step, 101.25, is nearer, so the result is
     * 101.25.
     */
    final float snapToStep(float textValue) {
        float step = degreesPerStep;
        float snapped = (int) (textValue / step) * degreesPerStep;
        float next = snapped + step;
        if (next - textValue < textValue - snapped) {
            snapped = next;
        }
        // Each hour covers 15 degrees and the rest within the hour counts quarters: 101.25 gives
        // hour 101/15 = 6 and minutes (11.25/3.75)*15 = 45.
        int hours = (int) snapped / 15;
        int minutes = (int) ((snapped % 15F) / degreesPerStep);
        minutes *= 15;
        // An angle rounded up to 360 gives hour 24, which is stored as 0.
        if (hours == 24) {
            hours = 0;
        }
        if (startSelected) {
            startMinute = minutes;
            startHour = hours;
            startHoursView.setText(String.valueOf(hours));
            startMinutesView.setText(padTwoDigits(minutes));
        } else {
            stopMinute = minutes;
            stopHour = hours;
            stopHoursView.setText(String.valueOf(hours));
            stopMinutesView.setText(padTwoDigits(minutes));
        }
        return snapped;
    }

    final class TouchGestureListener implements GestureDetector.OnGestureListener {

        /**
         * Places the indicator on the rim from its rotation θ, at x = cx + r sin θ and y = cy − r
         * cos θ. It then accepts a touch whose y, shifted up by half the view's height, lies
         * within the view's height plus 30 of that point and whose x lies within its width plus
         * 30.
         */
        private boolean isTouchingIndicator(View v, MotionEvent e) {
            float xV = e.getX();
            float yV = e.getY() - v.getHeight() / 2;
            double indicatorX = radius * Math.sin(Math.PI * ViewHelper.getRotation(v) / 180D) + centerX;
            double indicatorY = (-radius) * Math.cos(Math.PI * ViewHelper.getRotation(v) / 180D) + centerY;
            int width = v.getWidth();
            int height = v.getHeight();
            double pointX = xV;
            double spanX = width;
            if (pointX > indicatorX - spanX - 30D) {
                if (pointX < indicatorX + spanX + 30D) {
                    double pointY = yV;
                    double spanY = height;
                    if (pointY > indicatorY - spanY - 30D) {
                        if (pointY < indicatorY + spanY + 30D) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
		public final boolean onDown(MotionEvent e) {
            // Coordinates are taken relative to the top-left of the circle's bounding square, so
            // the centre sits at (r, r) and each indicator's rim point is (r + r sin θ, r − r cos
            // θ).
            double x = e.getX() - (centerX - radius);
            double y = e.getY() - (centerY - radius);
            double r = radius;
            double startX = Math.sin(Math.PI * ViewHelper.getRotation(startIndicator) / 180D) * r + r;
            double startY = Math.cos(Math.PI * ViewHelper.getRotation(startIndicator) / 180D) * (-r) + r;
            double stopX = Math.sin(Math.PI * ViewHelper.getRotation(stopIndicator) / 180D) * r + r;
            double stopY = Math.cos(Math.PI * ViewHelper.getRotation(stopIndicator) / 180D) * (-r) + r;

            // Grab whichever indicator lies nearer to the touch point
            if (Math.sqrt(Math.pow(y - startY, 2D) + Math.pow(x - startX, 2D)) < Math.sqrt(Math.pow(y - stopY, 2D) + Math.pow(x - stopX, 2D))) {
                // Only the nearer indicator is hit-tested, and a tie tries the stop indicator.
                // Returning false leaves activeIndicator null, so the scroll that follows is
                // ignored.
                if (isTouchingIndicator(startIndicator, e)) {
                    activeIndicator = startIndicator;
                    startSelected = true;
                    return true;
                }
            } else if (isTouchingIndicator(stopIndicator, e)) {
                activeIndicator = stopIndicator;
                startSelected = false;
                return true;
            }
            return false;
        }

        @Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            return false;
        }

        @Override
		public final void onLongPress(MotionEvent e) {
        }

        @Override
		public final boolean onScroll(MotionEvent e, MotionEvent e2,
                float distanceX, float distanceY) {
            if (activeIndicator == null) {
                return false;
            }
            // Angle of the touch point, measured clockwise from the top of the circle
            float degrees = 0.0F;
            // Same frame as onDown: the centre is at (r, r) and y grows downward.
            double x = e2.getX() - (centerX - radius);
            double y = e2.getY() - (centerY - radius);
            double r = radius;
            // tangent is dx over upward dy, and each branch moves atan's -90..90 result into its
            // quadrant. E.g. a touch at (2r, 2r), down-right, gives tangent r/(-r) = -1; atan
            // yields -45, and adding 180 gives 135.
            double tangent = (x - r) / (r - y);
            if (r <= x && r >= y) {
                degrees = (float) ((Math.atan(tangent) * 180D) / Math.PI);
            } else if (r <= x && r <= y) {
                degrees = (float) ((Math.atan(tangent) * 180D) / Math.PI + 180D);
            } else if (r >= x && r < y) {
                degrees = (float) ((Math.atan(tangent) * 180D) / Math.PI + 180D);
            } else if (r >= x && r >= y) {
                degrees = (float) ((Math.atan(tangent) * 180D) / Math.PI + 360D);
            }
            // Dragging one indicator across the other swaps their roles, except when wrapping past 0/360
            if ((!startSelected || startAngle <= 23D || (double) degrees >= 10D)
                && (startSelected || stopAngle <= 23D || (double) degrees >= 10D)
                && (!startSelected || startAngle >= 10D || (double) degrees <= 23D)
                && (startSelected || stopAngle >= 10D || (double) degrees <= 23D)
                && ((((startAngle > stopAngle && (double) degrees < stopAngle)
                || (startAngle < stopAngle && (double) degrees > stopAngle)) && startSelected)
                || (((stopAngle > startAngle && (double) degrees < startAngle)
                || (stopAngle < startAngle && (double) degrees > startAngle)) && !startSelected))) {
                // A move is rejected as a crossing when the active angle and the touch fall on
                // opposite sides of 12 o'clock, one below 10 degrees and the other above 23. On a
                // crossing, the dragged indicator is left at the other's angle and time, and the
                // finger carries on with the other indicator. E.g. dragging start from 30 past a
                // stop at 90 to 95 leaves start at 90 and moves stop to 95.
                if (startSelected) {
                    activeIndicator = stopIndicator;
                    startAngle = stopAngle;
                    ViewHelper.setRotation(startIndicator, (float) startAngle);
                    startHour = stopHour;
                    startMinute = stopMinute;
                    startHoursView.setText(String.valueOf(startHour));
                    startMinutesView.setText(String.valueOf(padTwoDigits(startMinute)));
                } else {
                    activeIndicator = startIndicator;
                    stopAngle = startAngle;
                    ViewHelper.setRotation(stopIndicator, (float) stopAngle);
                    stopHour = startHour;
                    stopMinute = startMinute;
                    stopHoursView.setText(String.valueOf(stopHour));
                    stopMinutesView.setText(String.valueOf(padTwoDigits(stopMinute)));
                }
                startSelected = !startSelected;
                int hourTmp = startHour;
                startHour = stopHour;
                stopHour = hourTmp;
                hourTmp = startMinute;
                startMinute = stopMinute;
                stopMinute = hourTmp;
            }
            // The dragged indicator follows the finger unsnapped; it is snapped only on release in
            // the touch listener.
            ViewHelper.setRotation(activeIndicator, degrees);
            if (startSelected) {
                startAngle = degrees;
            } else {
                stopAngle = degrees;
            }
            // The time bubble follows the touch point, with each coordinate clamped at 0 so it
            // stays clear of the left and top edges.
            float eventX = e2.getX();
            float eventY = e2.getY();
            if (eventX < 0.0F) {
                eventX = 0.0F;
            }
            if (eventY < 0.0F) {
                eventY = 0.0F;
            }
            View timeViewX = timeIndicator;
            // NineOldAndroids' proxy is used where the platform lacks the native view property
            // setters; otherwise the view's own setX and setY are called.
            if (AnimatorProxy.NEEDS_PROXY) {
                AnimatorProxy.wrap(timeViewX).setX(eventX);
            } else {
                timeViewX.setX(eventX);
            }
            View timeViewY = timeIndicator;
            if (AnimatorProxy.NEEDS_PROXY) {
                AnimatorProxy.wrap(timeViewY).setY(eventY);
            } else {
                timeViewY.setY(eventY);
            }
            if (timeIndicator.getVisibility() == View.GONE) {
                timeIndicator.setVisibility(View.VISIBLE);
            }
            // Updates the selected time and its text to the nearest step for live feedback; the
            // returned angle is not used here.
            snapToStep(degrees);
            if (e2.getAction() == MotionEvent.ACTION_UP) {
                activeIndicator = null;
            }
            invalidate();
            return true;
        }

        @Override
		public final void onShowPress(MotionEvent e) {
        }

        @Override
		public final boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

}
