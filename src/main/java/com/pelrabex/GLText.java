package com.pelrabex;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Text on the GL surfaces: the printable ASCII glyphs of an asset font are drawn once, white on
 * transparent, into an RGBA texture (a grid of equal cells), and each string is then drawn as one
 * textured quad per character through a SpriteBatch.
 */
class GLText {
    private static final char CHAR_START = 32;     // ' '
    private static final char CHAR_END = 126;      // '~'
    private static final int CHAR_COUNT = CHAR_END - CHAR_START + 2;   // and one cell for unknown characters
    private static final char CHAR_UNKNOWN = CHAR_END + 1;
    private static final int BATCH_SIZE = 100;

    private final GL10 gl;
    private final AssetManager assets;
    private final SpriteBatch batch;

    private int textureId = -1;
    private final float[] charWidths = new float[CHAR_COUNT];  // advance of each glyph, in font pixels
    private final TextureRegion[] charRegions = new TextureRegion[CHAR_COUNT];
    private int cellWidth, cellHeight;   // a glyph cell in font pixels, padding included
    private int padX;

    // World units per font pixel. Callers with a small label set 0.01.
    private float scale = 0.02f;

    GLText(GL10 gl, AssetManager assets) {
        this.gl = gl;
        this.assets = assets;
        this.batch = new SpriteBatch(gl, BATCH_SIZE);
    }

    /**
     * Loads the font from the assets at the given pixel size and builds its glyph texture. padX
     * and padY keep neighbouring cells apart.
     */
    void load(String file, int size, int padX, int padY) {
        Typeface tf = Typeface.createFromAsset(assets, file);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(size);
        paint.setColor(0xffffffff);
        paint.setTypeface(tf);

        Paint.FontMetrics fm = paint.getFontMetrics();
        float fontHeight = (float) Math.ceil(Math.abs(fm.bottom) + Math.abs(fm.top));
        float fontDescent = (float) Math.ceil(Math.abs(fm.descent));

        char[] s = new char[1];
        float[] w = new float[1];
        float charWidthMax = 0;
        for (int i = 0; i < CHAR_COUNT; i++) {
            s[0] = (char) (CHAR_START + i);
            if (s[0] == CHAR_UNKNOWN)
                s[0] = '?';
            paint.getTextWidths(s, 0, 1, w);
            charWidths[i] = w[0];
            if (w[0] > charWidthMax)
                charWidthMax = w[0];
        }

        this.padX = padX;
        cellWidth = (int) Math.ceil(charWidthMax) + 2 * padX;
        cellHeight = (int) fontHeight + 2 * padY;

        // The smallest power-of-two square that holds every cell.
        int textureSize = 64;
        while ((textureSize / cellWidth) * (textureSize / cellHeight) < CHAR_COUNT)
            textureSize *= 2;

        Bitmap bitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(0x00000000);

        int columns = textureSize / cellWidth;
        for (int i = 0; i < CHAR_COUNT; i++) {
            s[0] = (char) (CHAR_START + i);
            if (s[0] == CHAR_UNKNOWN)
                s[0] = '?';
            int cellX = (i % columns) * cellWidth;
            int cellY = (i / columns) * cellHeight;
            canvas.drawText(s, 0, 1, cellX + padX, cellY + cellHeight - padY - fontDescent, paint);
            charRegions[i] = new TextureRegion(textureSize, textureSize, cellX, cellY, cellWidth, cellHeight);
        }

        ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getRowBytes() * textureSize);
        bitmap.copyPixelsToBuffer(pixels);
        pixels.position(0);
        bitmap.recycle();

        int[] ids = new int[1];
        gl.glGenTextures(1, ids, 0);
        textureId = ids[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureSize, textureSize, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
    }

    void setScale(float scale) {
        this.scale = scale;
    }

    /** Starts a run of text in the given colour; the caller has enabled texturing and blending. */
    void begin(float red, float green, float blue, float alpha) {
        gl.glColor4f(red, green, blue, alpha);
        batch.beginBatch(textureId);
    }

    void end() {
        batch.endBatch();
        gl.glColor4f(1f, 1f, 1f, 1f);
    }

    private int charIndex(char c) {
        if (c < CHAR_START || c > CHAR_END)
            return CHAR_UNKNOWN - CHAR_START;
        return c - CHAR_START;
    }

    private float length(String text) {
        float len = 0;
        for (int i = 0; i < text.length(); i++)
            len += charWidths[charIndex(text.charAt(i))];
        return len * scale;
    }

    /** Text in the eye-space x-y plane at depth z, its left edge at x and its bottom at y. */
    void draw(String text, float x, float y, float z) {
        float w = cellWidth * scale;
        float h = cellHeight * scale;
        float pen = x - padX * scale;
        float centreY = y + h / 2;
        for (int i = 0; i < text.length(); i++) {
            int c = charIndex(text.charAt(i));
            batch.drawSprite(pen + w / 2, centreY, w, h, charRegions[c], z);
            pen += charWidths[c] * scale;
        }
    }

    /** Like draw, but centred vertically on y. */
    void drawCY(String text, float x, float y, float z) {
        draw(text, x, y - cellHeight * scale / 2, z);
    }

    /** Like draw, but right-aligned: the text ends at x. */
    void drawRX(String text, float x, float y, float z) {
        draw(text, x - length(text), y, z);
    }

    /**
     * Text standing upright on the sphere around the eye at (x, y, z), in the plane through that
     * point facing the origin, whose unit normal is (nx, ny, nz). It starts at the point and is
     * centred vertically on it.
     */
    void drawRotated(String text, float x, float y, float z, float nx, float ny, float nz) {
        drawOnTangentPlane(text, x, y, z, nx, ny, nz, 0f);
    }

    /** Like drawRotated, but centred on the point. */
    void drawRotatedC(String text, float x, float y, float z, float nx, float ny, float nz) {
        drawOnTangentPlane(text, x, y, z, nx, ny, nz, -length(text) / 2);
    }

    private void drawOnTangentPlane(String text, float x, float y, float z, float nx, float ny, float nz, float start) {
        // Text axis (cos, sin, 0) is horizontal and points right as seen from the origin; the
        // up axis (ux*sin, -ux*cos, uy) lies in the tangent plane (see SpriteBatch.rotateSprite).
        float rho = (float) Math.sqrt(nx * nx + ny * ny);
        float cos, sin;
        if (rho < 1e-6f) {  // straight up or down: any horizontal direction will do
            cos = 1f;
            sin = 0f;
        } else {
            cos = ny / rho;
            sin = -nx / rho;
        }
        float ux = nz;
        float uy = rho;

        float w = cellWidth * scale;
        float h = cellHeight * scale;
        float pen = start - padX * scale;
        for (int i = 0; i < text.length(); i++) {
            int c = charIndex(text.charAt(i));
            float along = pen + w / 2;
            batch.drawSpriteRotated(x + along * cos, y + along * sin, w, h, charRegions[c], z, ux, uy, cos, sin);
            pen += charWidths[c] * scale;
        }
    }
}
