/*
 * A clickable, focusable view with a 48dp minimum touch area that paints a centred PlayerGlyph in
 * place of text.
 */
package com.torbetro.paddock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.TextView;

/** Touch button that draws a vector glyph instead of text. */
final class PlayerButton extends TextView {
    private PlayerGlyph glyph;
    private String kind;

    PlayerButton(Context context, String kind) {
        super(context);
        setGlyph(kind);
        setText("");
        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.TRANSPARENT);
        setMinWidth(Ui.dp(context, 48));
        setMinHeight(Ui.dp(context, 48));
        setFocusable(true);
        setClickable(true);
    }

    void setGlyph(String nextKind) {
        // Returning early on the same kind avoids building a new glyph and redrawing.
        if (nextKind.equals(kind)) return;
        kind = nextKind;
        glyph = new PlayerGlyph(getContext(), nextKind);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centres a 26dp square: in a 48px view with a 26px size, the bounds run from 11 to 37.
        int size = Ui.dp(getContext(), 26);
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        glyph.setBounds(left, top, (getWidth() + size) / 2, (getHeight() + size) / 2);
        glyph.draw(canvas);
    }
}
