/*
 * Draws one of a fixed set of player icons, chosen by kind, on a 24-unit grid scaled to the
 * drawable's bounds. Each draw puts some shapes straight onto the canvas and collects others in
 * one Path that is drawn at the end, then restores the canvas.
 */
package com.torbetro.paddock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/** Small vector glyphs used by the embedded player. */
final class PlayerGlyph extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String kind;

    PlayerGlyph(Context context, String kind) {
        this.kind = kind;
        int size = Ui.dp(context, 26);
        // Starts as a 26dp square; PlayerButton sets new bounds before every draw.
        setBounds(0, 0, size, size);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 24-unit grid onto the bounds; 26px bounds give a scale of 26/24, about 1.08.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        // Paint is reset on each draw because several cases leave fill style, text size or centre
        // alignment set. The alpha from setAlpha is kept.
        paint.setColor(paint.getAlpha() << 24 | Ui.TEXT & 0xFFFFFF);
        // Stroke width is in grid units, so lines thicken as the bounds grow.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextAlign(Paint.Align.LEFT);
        // Cases that draw directly can leave this empty, and drawing an empty path paints nothing.
        Path path = new Path();
        switch (kind) {
            case "play": paint.setStyle(Paint.Style.FILL); path.moveTo(8, 4); path.lineTo(21, 12); path.lineTo(8, 20); path.close(); break;
            case "pause": paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(6, 4, 10, 20, 1, 1, paint); canvas.drawRoundRect(14, 4, 18, 20, 1, 1, paint); break;
            case "back": path.moveTo(5, 9); path.lineTo(12, 16); path.lineTo(19, 9); break;
            case "close": path.moveTo(6, 6); path.lineTo(18, 18); path.moveTo(18, 6); path.lineTo(6, 18); break;
            // Draws three dots at x 5, 12 and 19.
            case "more": paint.setStyle(Paint.Style.FILL); for (int x = 5; x <= 19; x += 7) canvas.drawCircle(x, 12, 1.5f, paint); break;
            // The body and lens are drawn at once; only the top bump stays in the path for the
            // final draw.
            case "camera": canvas.drawRoundRect(3, 7, 21, 21, 2, 2, paint); path.moveTo(7, 7); path.lineTo(9, 3); path.lineTo(15, 3); path.lineTo(17, 7); canvas.drawCircle(12, 14, 4, paint); break;
            case "pip": canvas.drawRoundRect(3, 4, 21, 20, 2, 2, paint); paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(11, 11, 19, 18, 1, 1, paint); break;
            case "full": path.moveTo(3, 9); path.lineTo(3, 3); path.lineTo(9, 3); path.moveTo(15, 3); path.lineTo(21, 3); path.lineTo(21, 9); path.moveTo(21, 15); path.lineTo(21, 21); path.lineTo(15, 21); path.moveTo(9, 21); path.lineTo(3, 21); path.lineTo(3, 15); break;
            case "mute":
            // Both kinds share the speaker outline; mute adds a cross and unmute adds two arcs.
            case "unmute": path.moveTo(3, 9); path.lineTo(7, 9); path.lineTo(12, 5); path.lineTo(12, 19); path.lineTo(7, 15); path.lineTo(3, 15); path.close(); if (kind.equals("mute")) { path.moveTo(16, 9); path.lineTo(22, 15); path.moveTo(22, 9); path.lineTo(16, 15); } else { canvas.drawArc(10, 7, 20, 17, -60, 120, false, paint); canvas.drawArc(7, 3, 24, 21, -55, 110, false, paint); } break;
            // Places 32 points at π/16 steps; an i % 4 of 0 or 3 sits on radius 9.5 and the rest
            // on 7.5, so pairs such as i = 3 and 4 form eight teeth.
            case "settings": for (int i = 0; i < 32; i++) { double angle = Math.PI * i / 16; float radius = i % 4 == 0 || i % 4 == 3 ? 9.5f : 7.5f; float x = (float) Math.cos(angle) * radius + 12; float y = (float) Math.sin(angle) * radius + 12; if (i == 0) path.moveTo(x, y); else path.lineTo(x, y); } path.close(); canvas.drawCircle(12, 12, 3, paint); break;
            // Both arcs are centred on the dot at (3, 19), with radii 5 and 9, and sweep from
            // straight up to the right.
            case "cast": path.moveTo(3, 5); path.lineTo(21, 5); path.lineTo(21, 19); path.lineTo(13, 19); canvas.drawCircle(3, 19, 1, paint); canvas.drawArc(-2, 14, 8, 24, -90, 90, false, paint); canvas.drawArc(-6, 10, 12, 28, -90, 90, false, paint); break;
            case "rewind":
            // Forward mirrors about x = 12 for the arc and arrow, then mirrors back so the text is
            // not reversed; the path is reset after drawing so the final drawPath adds nothing.
            case "forward": if (kind.equals("forward")) canvas.scale(-1, 1, 12, 12); canvas.drawArc(3, 3, 21, 21, -130, 285, false, paint); path.moveTo(4, 2); path.lineTo(4, 8); path.lineTo(10, 8); canvas.drawPath(path, paint); path.reset(); if (kind.equals("forward")) canvas.scale(-1, 1, 12, 12); paint.setStyle(Paint.Style.FILL); paint.setTextSize(8f); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText("10", 12, 15, paint); break;
            default: break;
        }
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * The alpha is kept on the paint and folded back into the colour by the next draw.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    /**
     * Reports translucent, since only the glyph's strokes are painted within the bounds.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
