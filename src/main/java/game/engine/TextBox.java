package game.engine;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;

import game.mythdefdf.Game;

/**
 * Text drawn with a TrueType font into the texture of a TintedRect. x, y is the anchor of the
 * first baseline inside the texture; the alignment (0 left, 1 centre, 2 right) says which part of
 * each line sits on x. Lines break at '\n' and, when a maximum width is set, between words.
 * The shadow is kept in shadowColor, padding (size, also the room left around the text) and
 * shadowOffset.
 */
public class TextBox {
    /**
     * Shared by all boxes and keyed by asset path. A path that failed to load is cached as the
     * default face, so it is not tried again.
     */
    private static HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

    public int x = 0;
    public int y = 0;
    public int shadowColor = 0;
    public int padding = 0;
    public float shadowOffset = 0;
    public int[] gradientColors = null;
    public float[] gradientStops = null;

    private Paint paint = new Paint();
    private String content = "";
    /**
     * -1 has every bit set, which as an ARGB colour is opaque white.
     */
    private int textColor = -1;
    private float textSize = 1.0f;
    private int align = 0;
    private int maxWidth = 0;
    /** Line height as a share of the font's (LevelScreen's help texts use 0.88). */
    private float lineSpacing = 1.0f;
    private float[] matrix = null;
    private Matrix canvasMatrix = new Matrix();
    private TintedRect target = null;

    public TextBox() {
        this.paint.setAntiAlias(true);
        this.paint.setColor(this.textColor);
        this.paint.setTextSize(this.textSize);
    }

    /**
     * Loads the font from the assets once per path; a missing font keeps the default typeface.
     */
    public void setFontPath(String path) {
        Typeface face = fonts.get(path);
        if (face == null) {
            try {
                face = Typeface.createFromAsset(Game.activity.getAssets(), path);
            } catch (RuntimeException e) {
                // createFromAsset throws a RuntimeException for a missing or unreadable asset.
                face = Typeface.DEFAULT;
            }
            fonts.put(path, face);
        }
        this.paint.setTypeface(face);
    }

    public void setTarget(TintedRect target) {
        this.target = target;
    }

    public void setContent(String text) {
        this.content = text;
    }

    public void setTextSize(float size) {
        this.textSize = size;
        this.paint.setTextSize(size);
    }

    public float getTextSize() {
        return this.textSize;
    }

    public void setTextColor(int color) {
        this.textColor = color;
        this.paint.setColor(color);
    }

    public int getTextColor() {
        return this.textColor;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getAlign() {
        return this.align;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxWidth() {
        return this.maxWidth;
    }

    public void setLineSpacing(float spacing) {
        this.lineSpacing = spacing;
    }

    public void setShadow(int color, int size, float offset) {
        this.shadowColor = color;
        this.padding = size;
        this.shadowOffset = offset;
        // size is both the blur radius and the padding. The offset moves the shadow equally right
        // and down, and a size of zero or less removes it.
        if (size > 0) {
            this.paint.setShadowLayer(size, offset, offset, color);
        } else {
            this.paint.clearShadowLayer();
        }
    }

    public void setGradient(int[] colors, float[] stops) {
        // Takes effect only when refresh next builds the shader.
        this.gradientColors = colors;
        this.gradientStops = stops;
    }

    /**
     * The matrix is kept by reference, so later changes to the array apply to the next draw.
     */
    public void setMatrix(float[] matrix) {
        this.matrix = matrix;
    }

    /**
     * Fills out with the size of the text block and returns the height above the first baseline.
     */
    public int measure(Point out) {
        ArrayList<String> lines = breakLines();
        Paint.FontMetrics fm = this.paint.getFontMetrics();
        float w = 0;
        for (int i = 0; i < lines.size(); i++) {
            w = Math.max(w, this.paint.measureText(lines.get(i)));
        }
        // Rounded up so a texture sized from this keeps the last partial pixel.
        out.x = (int) Math.ceil(w);
        // Leading only counts between lines. Example: ascent -20, descent 5, leading 0 and spacing
        // 1 give a line step of 25, so three lines are 25 + 2 * 25 = 75 high.
        out.y = (int) Math.ceil(fm.descent - fm.ascent + (lines.size() - 1) * lineHeight(fm));
        return (int) Math.ceil(-fm.ascent);
    }

    /**
     * As measure; with padded set the padding is added around the block and above the baseline.
     */
    public int measureWithPadding(Point out, boolean padded) {
        int baseline = measure(out);
        if (padded) {
            out.x += this.padding * 2;
            out.y += this.padding * 2;
            baseline += this.padding;
        }
        return baseline;
    }

    /**
     * Places the gradient, if any, over the text block at the current anchor.
     */
    public void refresh() {
        if (this.gradientColors == null || this.gradientStops == null) {
            this.paint.setShader(null);
            return;
        }
        Paint.FontMetrics fm = this.paint.getFontMetrics();
        // The gradient is fixed to y as it is now, so refresh must run again after y, content,
        // size or spacing change. Both ends share x, so it runs top to bottom, and CLAMP holds the
        // end colours beyond the block.
        float top = this.y + fm.ascent;
        float bottom = this.y + fm.descent + (breakLines().size() - 1) * lineHeight(fm);
        this.paint.setShader(new LinearGradient(0, top, 0, bottom, this.gradientColors, this.gradientStops, Shader.TileMode.CLAMP));
    }

    /**
     * Draws the text into the target's texture; nothing happens before the target has one.
     */
    public void draw() {
        if (this.target == null || this.target.getTextureId() == -1) {
            return;
        }
        Canvas canvas = Engine.buffers.getBitmap(this.target.getTextureId()).getCanvas();
        if (canvas == null) {
            return;
        }
        // The paint keeps one alignment, so it is set from align on every draw. Any value other
        // than 1 or 2 aligns left.
        switch (this.align) {
            case 1:
                this.paint.setTextAlign(Paint.Align.CENTER);
                break;
            case 2:
                this.paint.setTextAlign(Paint.Align.RIGHT);
                break;
            default:
                this.paint.setTextAlign(Paint.Align.LEFT);
        }
        // save and restore keep the matrix from carrying over to later draws on the same texture
        // canvas.
        canvas.save();
        if (this.matrix != null) {
            this.canvasMatrix.setValues(MathUtil.getMatrix3x3(this.matrix, 0));
            canvas.concat(this.canvasMatrix);
        }
        ArrayList<String> lines = breakLines();
        float step = lineHeight(this.paint.getFontMetrics());
        for (int i = 0; i < lines.size(); i++) {
            // Each later line sits one spaced line height below the previous baseline.
            canvas.drawText(lines.get(i), this.x, this.y + i * step, this.paint);
        }
        canvas.restore();
    }

    private float lineHeight(Paint.FontMetrics fm) {
        return (fm.descent - fm.ascent + fm.leading) * this.lineSpacing;
    }

    private ArrayList<String> breakLines() {
        ArrayList<String> lines = new ArrayList<String>();
        // The limit -1 keeps trailing empty strings: "a\n" gives two lines, and empty content
        // gives one empty line.
        String[] paragraphs = this.content.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            String line = "";
            // Splitting on single spaces turns runs of spaces into empty words, so the spaces
            // survive the join.
            String[] words = paragraphs[p].split(" ", -1);
            for (int i = 0; i < words.length; i++) {
                String next = i == 0 ? words[i] : line + " " + words[i];
                // The first word of a paragraph never breaks, so a word wider than maxWidth stays
                // whole on a line of its own. A maxWidth of 0 turns wrapping off.
                if (i > 0 && this.maxWidth > 0 && this.paint.measureText(next) > this.maxWidth) {
                    lines.add(line);
                    next = words[i];
                }
                line = next;
            }
            lines.add(line);
        }
        return lines;
    }
}
