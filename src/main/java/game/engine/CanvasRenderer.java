/*
 * Draws rectangles, text and bitmaps onto an Android Canvas: either the base canvas given to
 * setCanvas, or the canvas of an engine buffer chosen with setLayer. The field canvas always holds
 * the current target, and selectLayer and setCanvas keep it in step with layerIndex. A shared
 * PaintState is used whenever a draw call gets a null paint. The matrix methods load one reused
 * Matrix and set it on the current target. commit asks the game view's renderer to redraw only
 * when isDirty() reports a change.
 */
package game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import app.core.PaintState;
import game.mythdefdf.Game;

public class CanvasRenderer extends Transform2D {

    /**
     * Converts the flat values starting at offset into 3x3 form, then sets them on the canvas
     * current at call time. A later setLayer switches to a canvas that keeps its own matrix.
     */
    private void applyMatrix(float[] matrix, int offset) {

        this.matrix.setValues(MathUtil.getMatrix3x3(matrix, offset));

        this.canvas.setMatrix(this.matrix);
    }

    /**
     * An index of -1 means the base canvas; any other index picks that engine buffer's canvas.
     */
    private void selectLayer(int index) {

        if (index != -1)
            this.canvas = Engine.buffers.getBitmap(index).getCanvas();
        else
            this.canvas = this.baseCanvas;
    }

    private void resetMatrix() {

        this.matrix.reset();

        this.canvas.setMatrix(this.matrix);
    }

    private PaintState paint = new PaintState();

    /**
     * Fills the whole screen with the given colour, using the shared paint.
     */
    @Override
    public void fillScreen(int color) {

        // The colour stays on the shared paint, so later draws that pass a null paint use it too.
        this.paint.setColor(color);

        this.drawRect(0, 0, Engine.screenWidth, Engine.screenHeight, this.paint);
    }

    private int layerIndex = -1;

    public void setLayer(int index) {

        this.layerIndex = index;

        this.selectLayer(index);
    }

    public PaintState getPaint() {
        return this.paint;
    }

    public void commit() {

        // Without pending changes no redraw is requested.
        if (!this.isDirty())
            return;

        Game.gameView.getRenderer().redraw();
    }

    public void resetCanvas() {
        this.resetMatrix();
    }

    private void drawBitmapNow(int index, Rect src, RectF dst, PaintState paint) {

        Bitmap bitmap = Engine.buffers.getBitmap(index).getBitmap();

        // A null paint falls back to the shared paint.
        Paint paintObj = paint == null ? this.getPaint().getPaint() : paint.getPaint();

        this.canvas.drawBitmap(bitmap, src, dst, paintObj);
    }

    private Canvas baseCanvas = null;

    public void setStyle(int type, boolean flag, int param) {

        // The flag argument is not used; only type and param reach the paint.
        this.paint.setMode(type, param);
    }

    public void setMatrixValues(float[] matrix, int offset) {

        this.applyMatrix(matrix, offset);
    }

    public void drawBitmap(int index, Rect src, RectF dst, PaintState paint) {

        this.drawBitmapNow(index, src, dst, paint);
    }

    public void drawText(String text, float x, float y, PaintState paint) {

        this.drawTextNow(text, x, y, paint);
    }

    private void drawTextNow(String text, float x, float y, PaintState paint) {

        if (paint == null) {
            paint = this.getPaint();
        }

        this.canvas.drawText(text, x, y, paint.getPaint());
    }

    public void setCanvas(Canvas canvas) {

        this.baseCanvas = canvas;

        // The base canvas is stored either way, but it becomes the target only while no layer is
        // selected, so an active layer survives a new base canvas.
        if (this.layerIndex == -1)
            this.canvas = canvas;
    }

    public void drawRect(float left, float top, float right, float bottom, PaintState paint) {

        if (paint == null) {
            paint = this.getPaint();
        }

        this.canvas.drawRect(left, top, right, bottom, paint.getPaint());
    }

    public void drawColor(int color) {

        // SRC mode replaces every pixel, alpha included, instead of blending the colour over what
        // is there.
        this.canvas.drawColor(color, PorterDuff.Mode.SRC);
    }

    private Matrix matrix = new Matrix();

    private Canvas canvas;
}
