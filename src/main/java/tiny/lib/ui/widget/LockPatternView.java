/*
 * Turns touch drags into an ordered list of grid cells and draws them. Each touch event goes
 * through onTouchEvent to addCellAt. addCellAt appends a hit cell to pattern and marks it in
 * selected. onDraw reads those two fields, inProgress and displayMode to choose colours. cellSize,
 * centerX and centerY place the 3x3 grid as a square centred inside the padding. Lifting the
 * finger ends the drag and hands a copy of the cells to the listener. The cells stay drawn until
 * clearPattern or the next touch-down resets the state.
 */
package tiny.lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3x3 grid of dots the user drags a finger through. When the finger lifts, the cells passed
 * (each once, in order) are reported to the OnPatternListener. The drawn pattern stays shown,
 * in the success colour, or in the error colour after setDisplayMode(Wrong), until clearPattern.
 */
public class LockPatternView extends View {

    public enum DisplayMode {
        Correct, Wrong
    }

    public static final class Cell {
        /**
         * Cell.of hands out these nine shared instances, so two cells at the same position are the
         * same object and compare equal with ==.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        public final int row;

        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * Row and column must each be 0 to 2; any other value throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    public interface OnPatternListener {
        void onPatternDetected(List<Cell> pattern);
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Kept in step with selected: a cell is in this list exactly when its flag there is set, and
     * the list keeps the order in which the cells were reached.
     */
    private final List<Cell> pattern = new ArrayList<Cell>();

    /**
     * Indexed [row][column]; it lets addCellAt reject a cell already passed and tells onDraw which
     * dots to draw large.
     */
    private final boolean[][] selected = new boolean[3][3];

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while it is set, moves add cells,
     * dots use selectedColor and a line follows the finger.
     */
    private boolean inProgress;

    /**
     * Last touch position in view coordinates, used as the free end of the line drawn from the
     * last cell while dragging.
     */
    private float touchX;

    private float touchY;

    private DisplayMode displayMode = DisplayMode.Correct;

    private int regularColor = Color.GRAY;

    private int selectedColor = Color.WHITE;

    private int successColor = Color.WHITE;

    private int errorColor = Color.RED;

    private int patternColor = Color.WHITE;

    /**
     * May be null; a finished pattern is then drawn but not reported.
     */
    private OnPatternListener listener;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /**
     * regular: idle dots; selected: dots passed while drawing; success: a finished pattern;
     * error: a pattern shown as Wrong.
     */
    public void setColors(int regular, int selected, int success, int error) {
        regularColor = regular;
        selectedColor = selected;
        successColor = success;
        errorColor = error;
        invalidate();
    }

    /**
     * The colour of the line while drawing.
     */
    public void setPatternPaintColor(int color) {
        patternColor = color;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /**
     * Also puts displayMode back to Correct, so a pattern marked Wrong does not colour the next
     * attempt.
     */
    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : selected) {
            Arrays.fill(row, false);
        }
        inProgress = false;
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private float cellSize() {
        // A third of the smaller inner side: 600x600 with 30 px padding on every side gives
        // (600-60)/3 = 180.
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        float side = cellSize() * 3;
        // Centres the square grid across any spare width: width 700, height 600 and no padding
        // give side 600, left 50 and centerX(0) = 50 + 100 = 150.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - side) / 2;
        return left + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        float side = cellSize() * 3;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2;
        return top + cellSize() * (row + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        // While dragging, marked dots use selectedColor and the line uses patternColor; once
        // finished, dots and line share errorColor when the mode is Wrong, otherwise successColor.
        int markColor = inProgress ? selectedColor : (displayMode == DisplayMode.Wrong ? errorColor : successColor);
        int lineColor = inProgress ? patternColor : markColor;

        pathPaint.setColor(lineColor);
        pathPaint.setStrokeWidth(cell * 0.08f);
        // Segments join each cell to the one before it, so a single-cell pattern draws no line.
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1);
            Cell to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), pathPaint);
        }
        if (inProgress && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, pathPaint);
        }

        // Dots are drawn after the lines so they sit on top; with a 180 px cell a marked dot has
        // radius 21.6 and an idle one 12.6.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean marked = selected[row][column];
                dotPaint.setColor(marked ? markColor : regularColor);
                canvas.drawCircle(centerX(column), centerY(row), cell * (marked ? 0.12f : 0.07f), dotPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves a disabled view's touches to other views and keeps the shown
        // pattern as it is.
        if (!isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts a fresh pattern, wiping one still shown from before.
                clearPattern();
                inProgress = true;
                // scrolling parents must not take the drag
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    addCellAt(touchX, touchY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    // inProgress is cleared before the listener runs, so a setDisplayMode(Wrong)
                    // or clearPattern call from the listener applies to the finished pattern. The
                    // listener gets a copy, so a later clear does not empty the list it holds.
                    inProgress = false;
                    invalidate();
                    if (!pattern.isEmpty() && listener != null) {
                        listener.onPatternDetected(new ArrayList<Cell>(pattern));
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
        }
        // Redraws after down and move so the trailing line follows the finger.
        invalidate();
        return true;
    }

    /**
     * Adds the cell whose dot is near the point, if it is not in the pattern yet.
     */
    private void addCellAt(float x, float y) {
        // The hit box is a square of half-side 0.35 cell around each centre: with a 180 px cell
        // that is 63 px, leaving 54 px between neighbouring boxes, so a point hits at most one
        // cell. Cells are added only where a sampled touch point falls.
        float radius = cellSize() * 0.35f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                if (!selected[row][column] && Math.abs(x - centerX(column)) < radius && Math.abs(y - centerY(row)) < radius) {
                    selected[row][column] = true;
                    pattern.add(Cell.of(row, column));
                }
            }
        }
    }
}
