// Stand-in for the amulyakhare TextDrawable library (com.amulyakhare.textdrawable.TextDrawable). It is not
// served by the package registries here, so this is a small working replacement with only the members the
// app calls: builder().beginConfig().endConfig().buildRect(text, color) gives a rectangle of that colour
// with the text drawn centred on it in white.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final Paint textPaint;

    private TextDrawable(String text, int color) {
        super(new RectShape());
        this.text = text;
        getPaint().setColor(color);
        // no size of its own: it fills the bounds it is given
        setIntrinsicWidth(-1);
        setIntrinsicHeight(-1);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, r.exactCenterX(), y, textPaint);
    }

    public interface IShapeBuilder {

        IConfigBuilder beginConfig();

        TextDrawable buildRect(String text, int color);
    }

    public interface IConfigBuilder {

        IShapeBuilder endConfig();
    }

    /**
     * The library's config builder has options such as text colour, font, font size and border.
     * This one has none, so beginConfig and endConfig only return the same object.
     */
    private static class Builder implements IShapeBuilder, IConfigBuilder {

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(text, color);
        }
    }
}
