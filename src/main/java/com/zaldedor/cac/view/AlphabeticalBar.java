/*
 * Draws a vertical strip of index characters, A to Z or 0 to 9 followed by A to Z, and reports
 * which one the finger is over. Each character gets an equal slot of the bar's height, computed in
 * setLetterSize from the measured height, and is drawn dark when enabled through setCharAllowed
 * and light otherwise. Touches map a y position to a slot and, through getProperLetterId, to an
 * index into charList, reversed when the order is descending. Only enabled characters reach the
 * listener's onLetterChange, and lifting the finger calls onLetterTouchUp. charList and
 * allowedCharList are rebuilt together in generateCharList and share one length.
 */
package com.zaldedor.cac.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zaldedor.cac.R;

public class AlphabeticalBar extends View {

    /**
     * Both colors are read once in each constructor; COLOR_DARK marks enabled characters and
     * COLOR_LIGHT the rest.
     */
    private final int COLOR_DARK;
    private final int COLOR_LIGHT;
    /**
     * Sized for letters only until setDigitsAllowed rebuilds both arrays; allowedCharList[i] says
     * whether charList[i] is enabled.
     */
    private char[] charList = new char[26];
    private boolean[] allowedCharList = new boolean[26];
    /**
     * Pixels at the bottom of the bar that belong to no slot and are ignored by touches.
     */
    private int paddingBottom = 5;
    private Paint paint;
    private int height = 0;
    private float width = 0;
    /**
     * Height of one slot and also the text size, set from an integer division, so a remainder
     * above the padding belongs to no slot. Example: height 545 with 26 letters gives (545 - 5) /
     * 26 = 20, leaving 20 spare pixels.
     */
    private float letterSize = 0;
    private OnLetterChangeListener onLetterChangeListener = null;
    private boolean isDigitsAllowed = false;
    private boolean isAsc = true;

    public AlphabeticalBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        COLOR_DARK = getResources().getColor(R.color.alphabeticalBarText);
        COLOR_LIGHT = getResources().getColor(R.color.alphabeticalBarTextLight);
        init();
    }

    public AlphabeticalBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        COLOR_DARK = getResources().getColor(R.color.alphabeticalBarText);
        COLOR_LIGHT = getResources().getColor(R.color.alphabeticalBarTextLight);
        init();
    }

    public AlphabeticalBar(Context context) {

        super(context);
        COLOR_DARK = getResources().getColor(R.color.alphabeticalBarText);
        COLOR_LIGHT = getResources().getColor(R.color.alphabeticalBarTextLight);
        init();
    }

    private void init() {

        generateCharList();
        resetAllowedChars();

        setBackgroundResource(R.color.alphabeticalBar);

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.alphabeticalBarText));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.MONOSPACE);

    }

    public void setDigitsAllowed(boolean isDigitsAllowed) {

        this.isDigitsAllowed = isDigitsAllowed;
        // Rebuilding the arrays also drops every enabled character, so setCharAllowed has to be
        // called again afterwards.
        generateCharList();
        // The slots are sized again for the new number of characters.
        setLetterSize();
        invalidate();
    }

    private void generateCharList() {

        if (isDigitsAllowed) {

            charList = new char[36];
            allowedCharList = new boolean[charList.length];
            addDigits(0);
            addLetters(10);
        } else {

            charList = new char[26];
            allowedCharList = new boolean[charList.length];
            addLetters(0);
        }
    }

    private void addDigits(int startIndex) {
        for (int i = 0; i < 10; i++) {
            charList[i + startIndex] = (char) ('0' + i);
        }
    }

    private void addLetters(int startIndex) {
        for (int i = 0; i < 26; i++) {
            charList[i + startIndex] = (char) ('A' + i);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the sizes offered by the parent and reports them unchanged, so the bar fills
        // whatever space it is given.
        height = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);

        setLetterSize();

        setMeasuredDimension((int) width, height);
    }

    private void setLetterSize() {
        letterSize = (height - paddingBottom) / charList.length;
        paint.setTextSize(letterSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawLetters(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        // Without a listener every touch is consumed and nothing else happens.
        if (onLetterChangeListener == null) {
            return true;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // Touches in the bottom padding are ignored but still consumed.
                if (y <= height - paddingBottom) {
                    // Example: letterSize 20 and y 65 give slot 3, which is 'D' ascending or, with
                    // 26 letters descending, index 22, 'W'.
                    int properLetterId = yToProperLetterId(y);
                    // A slot below zero or past the last character, such as one in the spare
                    // pixels above the padding, falls outside charList and is skipped.
                    if (isInRange(properLetterId)) {

                        if (allowedCharList[properLetterId]) {
                            // Disabled characters send nothing, so the listener only ever sees
                            // enabled characters.
                            onLetterChangeListener.onLetterChange(charList[properLetterId]);
                        }
                    }
                }

                return true;
            case MotionEvent.ACTION_UP:

                // Fires on every release, whether or not any character was reported during the
                // gesture.
                onLetterChangeListener.onLetterTouchUp();

                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Linear search returning the first index holding letter, or -1 when it is absent, such as a
     * digit while digits are off or a lowercase letter.
     */
    private int getOrgLetterId(char letter) {
        for (int i = 0; i < charList.length; i++) {
            if (charList[i] == letter) {
                return i;
            }
        }
        return -1;
    }

    private boolean isInRange(int letterId) {
        return (letterId >= 0 && letterId < charList.length);
    }

    /**
     * Clears the flags in place without redrawing the bar.
     */
    public void resetAllowedChars() {
        for (int i = 0; i < allowedCharList.length; i++) {
            allowedCharList[i] = false;
        }
    }

    public void setCharAllowed(char letter) {

        int orgLetterId = getOrgLetterId(letter);
        if (orgLetterId >= 0 && orgLetterId < allowedCharList.length) {
            allowedCharList[orgLetterId] = true;
        }
    }

    private void drawLetters(Canvas canvas) {
        for (int i = 0; i < charList.length; i++) {
            // Slot i has its text baseline at the slot's bottom edge, (i + 1) * letterSize.
            drawLetter(i, canvas, (i + 1) * letterSize);
        }
    }

    private void drawLetter(int letterId, Canvas canvas, float y) {

        // letterId is a display slot; both the character and its flag come from the mapped index,
        // so descending order draws Z at the top.
        if (allowedCharList[getProperLetterId(letterId)]) {
            paint.setColor(COLOR_DARK);
        } else {
            paint.setColor(COLOR_LIGHT);
        }

        String letter = String.valueOf(charList[getProperLetterId(letterId)]);

        // Centers the text by subtracting half its measured width from the middle of the bar.
        canvas.drawText(letter, width / 2 - paint.measureText(letter) / 2, y, paint);
    }

    private int yToProperLetterId(float y) {
        // Truncating y / letterSize gives the display slot.
        return getProperLetterId((int) (y / letterSize));
    }

    // Maps a display position to an index in charList, reversed when sorting descending
    private int getProperLetterId(int letterId) {
        return isAsc ? letterId : charList.length - 1 - letterId;
    }

    public void setAsc(boolean isAsc) {
        // Affects later draws and touches; it does not redraw by itself.
        this.isAsc = isAsc;
    }

    public void setOnLetterChangeListener(OnLetterChangeListener onLetterChangeListener) {
        this.onLetterChangeListener = onLetterChangeListener;
    }

    /**
     * Inner, not static, so an instance needs an enclosing bar and is created as bar.new
     * OnLetterChangeListener(); the package-private constructor and methods limit implementations
     * to this package.
     */
    public abstract class OnLetterChangeListener {
        OnLetterChangeListener() {}

        abstract void onLetterChange(char letter);

        abstract void onLetterTouchUp();
    }
}
