/*
 * Stand-in for the TextDrawable library (letter avatars), which no package registry serves here.
 * Written for this project from its callers: builder().beginConfig().endConfig().round() and
 * IBuilder.build(text, color), giving a round drawable in that colour with the text centred on it.
 */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * Draws an oval in build's colour with the text white and centred, sized to half the bounds'
 * smaller side; every step of a builder() chain returns the same object, so only build's arguments
 * matter.
 */
public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(String text, int color) {
        super(new OvalShape());
        this.text = text;
        getPaint().setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    public interface IConfigBuilder {
        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        IBuilder round();
    }

    public interface IBuilder {
        TextDrawable build(String text, int color);
    }

    private static class Builder implements IConfigBuilder, IShapeBuilder, IBuilder {
        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IBuilder round() {
            return this;
        }

        @Override
        public TextDrawable build(String text, int color) {
            return new TextDrawable(text, color);
        }
    }
}
