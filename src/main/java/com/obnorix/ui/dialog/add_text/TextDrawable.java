/*
 * Draws multi-line text scaled to whatever width its bounds have. Measuring always uses mOrigPaint
 * at the fixed reference size DEFAULT_TEXT_SIZE. That yields mWidthText, the width of the longest
 * line (by character count), and mDH, how far that line's height exceeds a sample glyph height.
 * draw then scales the reference size by bounds width divided by mWidthText and paints with
 * mPaint. The text, size and typeface setters call refresh, which re-measures and also resets the
 * bounds to the measured rectangle.
 */
package com.obnorix.ui.dialog.add_text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.obnorix.custom.ALog;

public class TextDrawable extends Drawable {

    /**
     * Static and shared by all instances: the copy constructor sets it to true, and nothing in
     * this class sets it back.
     */
    public static boolean isOldText = false;
    public static int DEFAULT_TEXT_COLOR = Color.BLACK;
    /**
     * Reference size for mOrigPaint. Every width and height measured here is at this size,
     * whatever mTextSize holds.
     */
    public static float DEFAULT_TEXT_SIZE = 44;
    public static Typeface DEFAULT_TYPEFACE = Typeface.DEFAULT;

    private String mText = "";
    private int mTextColor = Color.BLACK;
    private float mTextSize = 22;
    private Typeface mFontTf = Typeface.DEFAULT;
    private String mFontName = "Arial";
    private String mFontStyle = "-";
    /**
     * Divisor in draw; measured at the reference size, not at mTextSize.
     */
    private int mWidthText = 0;
    /**
     * Scaled by the same ratio in draw to lift the bottom line's baseline above the bounds' bottom
     * edge.
     */
    private int mDH = 0;

    /**
     * Only read in the full constructor. Any value other than 1 turns on fake bold for mPaint; the
     * setter does not change the paint afterwards.
     */
    private int mNewVersion;

    private final Paint mPaint;
    /**
     * Always fake bold and at the reference size, so measurements do not depend on mNewVersion.
     */
    private final Paint mOrigPaint;

    public TextDrawable() {
        mPaint = new Paint();
        mPaint.setColor(mTextColor);
        mPaint.setTypeface(mFontTf);
        mPaint.setTextSize(mTextSize);
        mPaint.setAntiAlias(true);

        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setTextAlign(Paint.Align.LEFT);

        mOrigPaint = new Paint();
        mOrigPaint.setTypeface(mFontTf);
        mOrigPaint.setTextSize(TextDrawable.DEFAULT_TEXT_SIZE);
        mOrigPaint.setAntiAlias(true);
        mOrigPaint.setFakeBoldText(true);
        mOrigPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mOrigPaint.setTextAlign(Paint.Align.LEFT);

    }

    /**
     * Copy constructor. It measures the longest line of mText, picked by character count.
     * mNewVersion is not copied and stays 0.
     */
    public TextDrawable(TextDrawable oldText) {
        // This sets the shared static flag, so it affects every TextDrawable, not just this copy.
        isOldText = true;

        mText = oldText.getText();
        mTextColor = oldText.getTextColor();
        mTextSize = oldText.getTextSize();
        mFontTf = oldText.getFontTf();
        mFontName = oldText.getFontName();
        mFontStyle = oldText.getFontStyle();

        mPaint = new Paint();
        mPaint.setColor(mTextColor);
        mPaint.setTypeface(mFontTf);
        mPaint.setTextSize(mTextSize);
        mPaint.setAntiAlias(true);

        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setTextAlign(Paint.Align.LEFT);

        mOrigPaint = new Paint();
        mOrigPaint.setColor(mTextColor);
        mOrigPaint.setTypeface(mFontTf);
        mOrigPaint.setTextSize(TextDrawable.DEFAULT_TEXT_SIZE);
        mOrigPaint.setAntiAlias(true);
        mOrigPaint.setFakeBoldText(true);
        mOrigPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mOrigPaint.setTextAlign(Paint.Align.LEFT);

        // tinh h goc
        Rect temp;
        // Uses getSampleHeight, which may be smaller than the plain "1d" height used by the other
        // constructor. The same text can therefore get a larger mDH here.
        int sampleHeight = getSampleHeight(mText);
        String[] texts = mText.split("\r\n|\r|\n");
        String textMax = "";
        for (String textSplit : texts) {
            if (textMax.length() < textSplit.length())
                textMax = textSplit;
        }
        temp = new Rect();
        mOrigPaint.getTextBounds(textMax, 0, textMax.length(), temp);
        mWidthText = temp.width();
        // With "1d" giving 30 and the longest line's bounds 40 high, mDH is 10.
        mDH = temp.height() - sampleHeight;
    }

    public TextDrawable(String text, int textColor, float textSize, Typeface fontTf, String fontName, String fontStyle, int newVersion) {
        mText = text;
        mTextColor = textColor;
        mTextSize = textSize;
        mFontTf = fontTf;
        mFontName = fontName;
        mFontStyle = fontStyle;

        mPaint = new Paint();
        mPaint.setColor(mTextColor);
        mPaint.setTypeface(mFontTf);
        mPaint.setTextSize(mTextSize);
        mPaint.setAntiAlias(true);

        mNewVersion = newVersion;
        // Fake bold on mPaint for any newVersion other than 1; the measuring paint is bold
        // regardless.
        if (mNewVersion != 1) {
            mPaint.setFakeBoldText(true);
        }

        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setTextAlign(Paint.Align.LEFT);

        mOrigPaint = new Paint();
        mOrigPaint.setTypeface(mFontTf);
        mOrigPaint.setTextSize(TextDrawable.DEFAULT_TEXT_SIZE);
        mOrigPaint.setAntiAlias(true);
        mOrigPaint.setFakeBoldText(true);
        mOrigPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mOrigPaint.setTextAlign(Paint.Align.LEFT);

        // tinh h goc
        Rect temp = new Rect();
        // Unlike getSampleHeight, the sample height here is the "1d" height alone. If the text's
        // tallest glyph is 20 high and "1d" is 25, this uses 25 while refresh would later use 20.
        mOrigPaint.getTextBounds("1d", 0, 2, temp);
        int sampleHeight = temp.height();

        String[] texts = mText.split("\r\n|\r|\n");
        String textMax = "";
        for (String textSplit : texts) {
            if (textMax.length() < textSplit.length())
                textMax = textSplit;
        }

        mOrigPaint.getTextBounds(textMax, 0, textMax.length(), temp);
        mWidthText = temp.width();
        mDH = temp.height() - sampleHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Bounds 220 wide with mWidthText 110 give rateW 2, so the drawing size becomes 44 × 2 =
        // 88.
        float rateW = (float) bounds.width() / (float) mWidthText;
        float newFontSize = mOrigPaint.getTextSize() * rateW;


        // mTextSize is overwritten with the drawn size. getTextSize and the copy constructor then
        // see the size last drawn, not the one passed in.
        mTextSize = newFontSize;
        mPaint.setTextSize(newFontSize);
        mPaint.setTypeface(mFontTf);
        mPaint.setColor(mTextColor);

        // Baseline for the last line: the bottom edge raised by mDH scaled to the drawing size.
        float hh = bounds.top + bounds.height() - mDH * rateW;
        ALog.i("TextDrawable", "height:" + hh);

        String[] texts = mText.split("\r\n|\r|\n");
        // Lines are drawn bottom-up. ascent() is negative, so with ascent -80 and descent 20 each
        // step moves the baseline up by 2 × 60 = 120.
        for (int i = texts.length - 1; i >= 0; i--) {
            String text = texts[i];
            canvas.drawText(text, bounds.left, hh, mPaint);
            hh += 2 * (mPaint.ascent() + mPaint.descent());
        }
    }

    @Override
    public int getIntrinsicWidth() {
        int longestWidth = 0;

        // "" splits to one empty line, giving width 0. Text made only of line breaks splits to no
        // lines, so longestWidth 0 is returned.
        String[] texts = mText.split("\r\n|\r|\n");
        if (texts.length != 0) {
            String textMax = texts[0];

            for (String text : texts) {
                if (textMax.length() < text.length())
                    textMax = text;
            }

            Rect boundNew = new Rect();
            mOrigPaint.getTextBounds(textMax, 0, textMax.length(), boundNew);
            ALog.d("TextDrawable", "getIntrinsicWidth__" + boundNew.width());
            return boundNew.width();
        }
        return longestWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        int h = 0;

        Rect bound = getBounds();
        Rect boundQ = new Rect();
        // The whole text, line breaks included, is measured; this height is the result only for
        // single-line text.
        mOrigPaint.getTextBounds(mText, 0, mText.length(), boundQ);
        h = boundQ.height();
        ALog.d("TextDrawable", "getIntrinsicHeight__" + h);

        String[] texts = mText.split("\r\n|\r|\n");

        String textTest = "JjgT";
        bound = getBounds();
        Rect boundTest = new Rect();
        mOrigPaint.getTextBounds(textTest, 0, textTest.length(), boundTest);

        // For n > 1 lines, with H the height of "JjgT", the result is H·n plus
        // H·(mTextSize/44)·(n−1)/3. For H 40, three lines and mTextSize 88, that is 120 + 53.3,
        // truncated to 173.
        return texts.length > 1 ? (int) (boundTest.height() * texts.length + boundTest.height() * (mTextSize / TextDrawable.DEFAULT_TEXT_SIZE) * (texts.length - 1) / 3f) : boundQ.height();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Always translucent, since text leaves most of the bounds unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Bounds are replaced with the longest line's measured rectangle. getTextBounds gives it
     * relative to the baseline, so its top is normally negative. Text made only of line breaks
     * yields no lines, and then nothing changes.
     */
    public void refresh() {
        Rect temp;

        String[] texts = this.mText.split("\r\n|\r|\n");
        if (texts.length != 0) {
            String textMax = texts[0];

            for (String text : texts) {
                if (textMax.length() < text.length())
                    textMax = text;
            }

            int sampleHeight = getSampleHeight(this.mText);
            temp = new Rect();
            mOrigPaint.getTextBounds(textMax, 0, textMax.length(), temp);
            mWidthText = temp.width();

            mDH = temp.height() - sampleHeight;

            ALog.i("TextDrawable", "mDH height:" + mDH);
            setBounds(new Rect(temp));
        }
    }

    /**
     * Height of the tallest single character, capped at the height of "1d". An empty string
     * returns min(0, "1d" height) = 0, which makes mDH the full line height.
     */
    private int getSampleHeight(String str) {
        Rect temp = null;
        int tempHeight = 0;
        int lenStr = str.length();
        int sampleHeight = 0;
        for (int i = 0; i < lenStr; i++) {
            temp = new Rect();
            mOrigPaint.getTextBounds(str.substring(i, i + 1), 0, 1, temp);
            tempHeight = temp.height();
            if (tempHeight > sampleHeight)
                sampleHeight = tempHeight;
        }

        // ref "1d"
        temp = new Rect();
        mOrigPaint.getTextBounds("1d", 0, 2, temp);
        int tempHeight2 = temp.height();

        return Math.min(sampleHeight, tempHeight2);
    }

    public void setText(String text) {
        mText = text;
        refresh();
    }

    /**
     * Colour does not affect measurement, so no refresh.
     */
    public void setTextColor(int textColor) {
        mTextColor = textColor;
        mPaint.setColor(textColor);
    }

    /**
     * refresh measures with mOrigPaint, which ignores mTextSize. Only the multi-line term of
     * getIntrinsicHeight changes, and draw overwrites both values again.
     */
    public void setTextSize(float textSize) {
        mTextSize = textSize;
        mPaint.setTextSize(textSize);
        refresh();
    }

    /**
     * The only setter that changes mOrigPaint, so it is the one that changes measured widths and
     * mDH.
     */
    public void setFontTf(Typeface fontTf) {
        mFontTf = fontTf;
        mPaint.setTypeface(fontTf);
        mOrigPaint.setTypeface(fontTf);
        refresh();
    }

    public String getText() {
        return mText;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public Typeface getFontTf() {
        return mFontTf;
    }

    public String getFontName() {
        return mFontName;
    }

    /**
     * Stored only; drawing and measuring never read the font name or style.
     */
    public void setFontName(String fontName) {
        this.mFontName = fontName;
    }

    public String getFontStyle() {
        return mFontStyle;
    }

    public void setFontStyle(String fontStyle) {
        this.mFontStyle = fontStyle;
    }

    public int getDH() {
        return mDH;
    }

    public int getNewVersion() {
        return mNewVersion;
    }

    public void setNewVersion(int newVersion) {
        this.mNewVersion = newVersion;
    }
    
}
