/*
 * Turns touches into an ordered list of grid cells and draws it. Touch events go through touchAt,
 * which finds the cell with cellAt, then adds any cell jumped over and the cell itself through
 * addCell, each step reported to the listener. The pattern list and the taken grid change together
 * and are cleared together by resetPattern. onDraw paints only from this state and the last finger
 * position; displayMode picks the colour and goes back to Correct on each new touch.
 */
package com.syvovio.camp.common.modules;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvovio.camp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 手势锁. A 3x3 grid of circles; the user links cells by dragging a finger over them. A cell is
 * taken once per pattern, and a cell that lies halfway on a straight stroke between two taken
 * cells is taken on the way. The attribute aspect is "square" (the default), "lock_width" or
 * "lock_height".
 */
public class LockPatternView extends View {

    /** One cell of the grid; two cells are equal when their row and column are. */
    public static final class Cell {
        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
        }

        @Override
        public int hashCode() {
            // 0 to 8, one value per cell, consistent with equals, so Cells work as hash keys.
            return row * 3 + column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    /** How the pattern is drawn: Correct and Animate in blue, Wrong in red. */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    /** Callbacks for a pattern being drawn; the lists are copies. */
    public interface OnPatternListener {
        /** The first cell of a new pattern was taken. */
        void onPatternStart();

        /** The touch was cancelled and the pattern dropped. */
        void onPatternCleared();

        /**
         * Called after every added cell, including a middle cell taken on the way.
         */
        void onPatternCellAdded(List<Cell> pattern);

        /** The finger was lifted after taking at least one cell. */
        void onPatternDetected(List<Cell> pattern);
    }

    private static final int COLOR_IDLE = Color.GRAY;
    private static final int COLOR_CORRECT = 0xFF3AA3E3;
    private static final int COLOR_WRONG = Color.RED;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();

    /**
     * Cells in the order taken; at most nine, as taken stops any cell from being added twice.
     */
    private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
    /**
     * Mirrors pattern as a grid for a constant-time repeat check.
     */
    private final boolean[][] taken = new boolean[3][3];
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;
    /**
     * Set by the first taken cell and cleared by up, cancel or reset; a touch that never reaches a
     * cell leaves it false, so no start, detected or cleared callback fires.
     */
    private boolean inProgress;
    /**
     * Last touch point, the loose end of the line while a pattern is in progress.
     */
    private float fingerX;
    private float fingerY;
    private final String aspect;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockPatternView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LockPatternView, defStyle, 0);
        String value = a.getString(R.styleable.LockPatternView_aspect);
        a.recycle();
        // Any other value, including a misspelt one, measures as square.
        aspect = value == null ? "square" : value;
        circlePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /** Drops the pattern and goes back to the Correct mode, without a callback. */
    public void clearPattern() {
        resetPattern();
        invalidate();
    }

    public void enableInput() {
        inputEnabled = true;
    }

    /** Ignores touches until enableInput; the drawn pattern stays. */
    public void disableInput() {
        inputEnabled = false;
    }

    /** One digit per cell, '0' + row * 3 + column, e.g. "0124" for the top row then the centre. */
    public static String patternToString(List<Cell> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            sb.append((char) ('0' + cell.row * 3 + cell.column));
        }
        return sb.toString();
    }

    /** The reverse of patternToString; null or "" give an empty list, other characters are skipped. */
    public static List<Cell> stringToPattern(String string) {
        List<Cell> result = new ArrayList<Cell>();
        if (string == null) {
            return result;
        }
        for (int i = 0; i < string.length(); i++) {
            // Example: '5' gives index 5, row 1, column 2; '9' or a letter falls outside 0..8 and
            // is skipped.
            int index = string.charAt(i) - '0';
            if (index >= 0 && index < 9) {
                result.add(new Cell(index / 3, index % 3));
            }
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // An unspecified side takes the other side's size, so the grid still gets a size inside a
        // scroll view; if both are unspecified both use the height spec's size.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            w = h;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            h = w;
        }
        // Example: 600x900 measures 600x600 as square or lock_width and 600x900 as lock_height.
        if ("lock_width".equals(aspect)) {
            h = Math.min(w, h);
        } else if ("lock_height".equals(aspect)) {
            w = Math.min(w, h);
        } else {
            w = h = Math.min(w, h);
        }
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            // Returning false on the down event means the rest of that gesture is not delivered
            // here.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts over, dropping any previous pattern and display mode
                // whether or not it was reported.
                resetPattern();
                touchAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched into this move are replayed first, so a fast swipe does not pass
                // a cell between samples.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    touchAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                touchAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // An up after a touch that took no cell reports nothing.
                if (inProgress) {
                    inProgress = false;
                    if (listener != null) {
                        listener.onPatternDetected(new ArrayList<Cell>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    resetPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                break;
            // Other actions, such as extra pointers, are not consumed and do not redraw.
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /** Follows the finger and takes the cell under it, with any cell skipped on the way. */
    private void touchAt(float x, float y) {
        fingerX = x;
        fingerY = y;
        Cell cell = cellAt(x, y);
        // A point between circles, off the grid or on a taken cell only moves the line end.
        if (cell == null || taken[cell.row][cell.column]) {
            return;
        }
        if (!inProgress) {
            inProgress = true;
            if (listener != null) {
                listener.onPatternStart();
            }
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dr = cell.row - last.row;
            int dc = cell.column - last.column;
            // Neither delta is exactly 1 only when the move crosses a cell centre: (0,0) to (2,2)
            // gives dr=dc=2 and middle (1,1), and (0,0) to (0,2) gives middle (0,1). A move such
            // as (0,0) to (1,2) has a delta of 1 and adds nothing; both deltas can't be 0, since
            // the new cell is not taken.
            if (Math.abs(dr) != 1 && Math.abs(dc) != 1) {
                Cell middle = new Cell(last.row + dr / 2, last.column + dc / 2);
                // A middle cell already taken is not added again; the line simply passes over it.
                if (!taken[middle.row][middle.column]) {
                    addCell(middle);
                }
            }
        }
        addCell(cell);
    }

    private void addCell(Cell cell) {
        // Both callers check taken first, so a cell is never added twice.
        taken[cell.row][cell.column] = true;
        pattern.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<Cell>(pattern));
        }
    }

    /** The cell whose circle, widened a little, holds the point; null between cells. */
    private Cell cellAt(float x, float y) {
        float cellW = cellWidth();
        float cellH = cellHeight();
        int column = (int) ((x - getPaddingLeft()) / cellW);
        int row = (int) ((y - getPaddingTop()) / cellH);
        // The cast truncates toward zero, so a point up to one cell left of or above the padding
        // would give 0; the explicit bounds test rejects it. Points past the right or bottom edge
        // give 3 or more.
        if (x < getPaddingLeft() || y < getPaddingTop() || column > 2 || row > 2) {
            return null;
        }
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        // The hit radius is 40% of the smaller cell side, larger than the 30% drawn circle; e.g.
        // 300 px cells give a 120 px hit radius around a 90 px circle.
        float hit = Math.min(cellW, cellH) * 0.4f;
        return dx * dx + dy * dy <= hit * hit ? new Cell(row, column) : null;
    }

    private void resetPattern() {
        pattern.clear();
        for (boolean[] row : taken) {
            Arrays.fill(row, false);
        }
        inProgress = false;
        // Resetting the mode here means a Wrong display lasts only until the next touch or
        // clearPattern.
        displayMode = DisplayMode.Correct;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = cellWidth();
        float cellH = cellHeight();
        float radius = Math.min(cellW, cellH) * 0.3f;
        int color = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        // A fifteenth of the radius, at least 2 px: radius 45 gives 3 px, radius 15 gives 2 px.
        circlePaint.setStrokeWidth(Math.max(2f, radius / 15f));
        dotPaint.setColor(color);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Taken cells get the mode colour plus a centre dot a third of the radius; free
                // cells stay grey outlines.
                circlePaint.setColor(taken[row][column] ? color : COLOR_IDLE);
                canvas.drawCircle(centerX(column), centerY(row), radius, circlePaint);
                if (taken[row][column]) {
                    canvas.drawCircle(centerX(column), centerY(row), radius / 3f, dotPaint);
                }
            }
        }

        if (pattern.isEmpty()) {
            return;
        }
        // rewind empties the path but keeps its storage for the next frame.
        linePath.rewind();
        for (int i = 0; i < pattern.size(); i++) {
            Cell cell = pattern.get(i);
            if (i == 0) {
                linePath.moveTo(centerX(cell.column), centerY(cell.row));
            } else {
                linePath.lineTo(centerX(cell.column), centerY(cell.row));
            }
        }
        // While dragging, the line ends at the finger; after up it ends at the last cell.
        if (inProgress) {
            linePath.lineTo(fingerX, fingerY);
        }
        linePaint.setColor(color);
        // Set after setColor, which would otherwise take the alpha from the colour; 160 of 255
        // lets the circles show through the line.
        linePaint.setAlpha(160);
        linePaint.setStrokeWidth(radius / 4f);
        canvas.drawPath(linePath, linePaint);
    }

    private float cellWidth() {
        // Cells are plain thirds of the padded area, so in a non-square view they are rectangles
        // and the circles use the smaller side.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
    }
}
