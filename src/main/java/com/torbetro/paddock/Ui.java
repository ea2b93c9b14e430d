/*
 * Builds the app's screens in code. It defines a fixed dark palette, converts dp to pixels, makes
 * rounded and gradient backgrounds with ripple feedback, and creates text, buttons and chips that
 * are already styled and wired to Runnable callbacks. Layout helpers add children to a
 * LinearLayout with preset LayoutParams, so a screen is built by chaining these calls. Motion
 * helpers check the system animator setting first and skip animation when it is off. Three custom
 * views paint directly on a Canvas sized to their bounds: an icon, a track illustration and a
 * backdrop.
 */
package com.torbetro.paddock;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class Ui {
    /**
     * Palette colours are opaque ARGB ints with a top byte of 0xFF. BG also serves as the text
     * colour on mint-filled primary buttons and selected chips, so that text stands out against
     * the fill.
     */
    static final int BG = 0xFF0D1211;
    static final int CARD = 0xFF18201E;
    static final int LINE = 0xFF303E38;
    static final int TEXT = 0xFFF1F5F9;
    static final int MUTED = 0xFF9EAFA7;
    static final int MINT = 0xFF73EFBD;
    static final int RED = 0xFFFF6A72;

    /**
     * Multiplies by screen density and rounds to the nearest pixel. For example, 18 dp at density
     * 2.75 is 49.5, which rounds to 50 px.
     */
    static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Radius is in dp. Stroke is a border colour, not a width: 0 means no border, and any other
     * value draws a 1 dp border in that colour.
     */
    static GradientDrawable background(Context c, int colour, int radius, int stroke) {
        GradientDrawable b = new GradientDrawable();
        b.setColor(colour);
        b.setCornerRadius(dp(c, radius));
        if (stroke != 0) b.setStroke(dp(c, 1), stroke);
        return b;
    }

    /**
     * Draws a diagonal gradient from the given colour at top-left to a fixed dark green at
     * bottom-right, with a fixed 1 dp border.
     */
    static GradientDrawable glass(Context c, int colour, int radius) {
        GradientDrawable b = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{colour, 0xFF1B2521});
        b.setCornerRadius(dp(c, radius));
        b.setStroke(dp(c, 1), 0xFF34483E);
        return b;
    }

    /**
     * The ripple colour's alpha byte 0x33 makes the mint about 20% opaque. With a null mask, the
     * ripple is masked against the base drawable's shape.
     */
    static Drawable ripple(Context c, Drawable base) {
        return new RippleDrawable(ColorStateList.valueOf(0x3373EFBD), base, null);
    }

    /**
     * Reports the system-wide animator setting; it is false when the user has turned animations
     * off, and callers then jump straight to the final state.
     */
    static boolean animationsEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    static void enter(View view) {
        // When animations are off, the method leaves alpha and translation untouched.
        if (!animationsEnabled()) return;
        // Any running animation is cancelled first so it cannot fight the new slide. Alpha is then
        // set fully opaque before the view slides in from 12 dp to the right over 200 ms.
        view.animate().cancel();
        view.setAlpha(1f);
        view.setTranslationX(dp(view.getContext(), 12));
        view.animate().translationX(0).setInterpolator(new DecelerateInterpolator())
                .setDuration(200).start();
    }

    static void toggle(ViewGroup host, View details, boolean expanded) {
        // The transition must begin before the visibility change so the framework can record the
        // old layout and animate the host's child bounds over 220 ms. GONE removes the details
        // from layout, so the views below move up.
        if (animationsEnabled()) TransitionManager.beginDelayedTransition(host,
                new ChangeBounds().setDuration(220));
        details.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns a tappable frame with a 20 dp mint chevron centred in it. The chevron path points
     * down, and the 180° rotation makes it point up when expanded. The description is the only
     * accessible label, because the frame has no text.
     */
    static View disclosure(Context context, boolean expanded, String description,
                           Runnable click) {
        FrameLayout touch = new FrameLayout(context);
        Icon chevron = new Icon(context, "chevron", MINT);
        chevron.setRotation(expanded ? 180 : 0);
        touch.addView(chevron, new FrameLayout.LayoutParams(dp(context, 20),
                dp(context, 20), Gravity.CENTER));
        touch.setContentDescription(description);
        touch.setOnClickListener(v -> click.run());
        return touch;
    }

    static LinearLayout column(Context c) {
        LinearLayout v = new LinearLayout(c);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    /**
     * Relies on LinearLayout's default horizontal orientation and centres children vertically.
     */
    static LinearLayout row(Context c) {
        LinearLayout v = new LinearLayout(c);
        v.setGravity(Gravity.CENTER_VERTICAL);
        return v;
    }

    static LinearLayout card(Context c) {
        LinearLayout v = column(c);
        v.setPadding(dp(c, 18), dp(c, 18), dp(c, 18), dp(c, 18));
        v.setBackground(glass(c, CARD, 24));
        return v;
    }

    /**
     * Size is in sp. The "tnum" font feature gives tabular figures: every digit has the same
     * width, so numbers line up and do not shift as they change. Strong text uses the
     * medium-weight family. Font padding is removed and 3 dp of extra line spacing is added.
     */
    static TextView text(Context c, String value, int sp, int colour, boolean strong) {
        TextView t = new TextView(c);
        t.setText(value); t.setTextSize(sp); t.setTextColor(colour);
        t.setFontFeatureSettings("tnum");
        t.setTypeface(Typeface.create(strong ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        t.setIncludeFontPadding(false); t.setLineSpacing(dp(c, 3), 1f);
        return t;
    }

    static TextView label(Context c, String value) {
        // Uppercasing with Locale.ROOT makes the result independent of the device locale, so it
        // never changes with rules such as Turkish dotted i.
        TextView t = text(c, value.toUpperCase(Locale.ROOT), 11, MINT, true);
        t.setLetterSpacing(0.12f);
        return t;
    }

    static TextView action(Context c, String label, boolean primary, Runnable callback) {
        TextView t = text(c, label, 14, primary ? BG : TEXT, true);
        // The 48 dp minimum height keeps a full-size touch target. Primary actions get a mint fill
        // with dark text; other actions get a glass fill with light text. Both get a ripple.
        t.setGravity(Gravity.CENTER); t.setMinHeight(dp(c, 48));
        t.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        t.setBackground(ripple(c, primary ? background(c, MINT, 17, 0) : glass(c, 0xFF23302A, 17)));
        t.setOnClickListener(v -> callback.run()); return t;
    }

    static void gap(LinearLayout parent, int height) {
        View v = new View(parent.getContext());
        // A 1 px wide spacer whose height is given in dp, meant for vertical gaps in a column.
        parent.addView(v, new LinearLayout.LayoutParams(1, dp(parent.getContext(), height)));
    }

    static void addCard(LinearLayout parent, View v) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = dp(parent.getContext(), 14); parent.addView(v, p);
    }

    static void weighted(LinearLayout row, View v, float weight) {
        // Zero width plus a weight makes the row share its leftover width by weight; two views at
        // 1f each get half.
        row.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
    }

    static void divider(LinearLayout parent) {
        View v = new View(parent.getContext()); v.setBackgroundColor(LINE);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(parent.getContext(), 1));
        p.topMargin = p.bottomMargin = dp(parent.getContext(), 12); parent.addView(v, p);
    }

    /**
     * A selected chip has a mint fill, dark text and no border, because 0 is passed as the stroke.
     * An unselected chip has the card fill, a LINE border and muted text.
     */
    static TextView chip(Context c, String text, boolean selected, Runnable callback) {
        TextView v = text(c, text, 13, selected ? BG : MUTED, true); v.setGravity(Gravity.CENTER);
        v.setMinHeight(dp(c, 40)); v.setPadding(dp(c, 17), dp(c, 10), dp(c, 17), dp(c, 10));
        v.setBackground(background(c, selected ? MINT : CARD, 20, selected ? 0 : LINE));
        v.setOnClickListener(w -> callback.run()); return v;
    }

    /**
     * Draws a stroked icon on a 24-unit grid scaled to the view's size, with the shape chosen by
     * the kind string. setColour calls invalidate so the icon redraws in the new colour.
     */
    static final class Icon extends View {
        private final String kind; private int colour;
        Icon(Context c, String kind, int colour) { super(c); this.kind = kind; this.colour = colour; }
        void setColour(int value) { colour = value; invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            // The save/restore pair keeps the scale from leaking into later drawing. A 40 px view
            // scales by 40/24, about 1.67, so grid point 12 lands at its centre.
            super.onDraw(canvas); canvas.save(); canvas.scale(getWidth() / 24f, getHeight() / 24f);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(colour); p.setStrokeWidth(1.7f);
            p.setStyle(Paint.Style.STROKE); p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeCap(Paint.Cap.ROUND); Path path = new Path();
            // Some cases draw straight onto the canvas, while others only build the path, which is
            // drawn once after the switch.
            switch (kind) {
                case "home": path.moveTo(3,11); path.lineTo(12,3); path.lineTo(21,11);
                    path.moveTo(5,10); path.lineTo(5,21); path.lineTo(10,21); path.lineTo(10,15);
                    path.lineTo(14,15); path.lineTo(14,21); path.lineTo(19,21); path.lineTo(19,10); break;
                case "watch": canvas.drawRoundRect(3,5,21,19,4,4,p); path.moveTo(10,9);
                    path.lineTo(15,12); path.lineTo(10,15); path.close(); break;
                case "calendar": canvas.drawRoundRect(4,5,20,21,3,3,p); canvas.drawLine(4,10,20,10,p);
                    canvas.drawLine(8,3,8,7,p); canvas.drawLine(16,3,16,7,p);
                    canvas.drawLine(8,15,10,15,p); canvas.drawLine(14,15,16,15,p); break;
                case "standings": path.moveTo(4,21); path.lineTo(4,13); path.lineTo(9,13); path.lineTo(9,21);
                    path.moveTo(9,21); path.lineTo(9,5); path.lineTo(15,5); path.lineTo(15,21);
                    path.moveTo(15,21); path.lineTo(15,10); path.lineTo(20,10); path.lineTo(20,21); break;
                case "settings": canvas.drawCircle(12,12,6,p); canvas.drawCircle(12,12,2,p);
                    // Draws eight ticks 45° apart around the centre. A save/restore around each
                    // tick stops the rotations from adding up.
                    for (int i = 0; i < 8; i++) { canvas.save(); canvas.rotate(i * 45, 12, 12);
                        canvas.drawLine(12,3,12,6,p); canvas.restore(); } break;
                case "eye": path.moveTo(2,12); path.cubicTo(7,4,17,4,22,12); path.cubicTo(17,20,7,20,2,12); canvas.drawCircle(12,12,3,p); break;
                case "chevron": path.moveTo(5, 9);
                    path.lineTo(12, 16);
                    path.lineTo(19, 9); break;
                default:
                    // Unknown kinds draw a filled two-colour mark laid out in a larger coordinate space
                    p.setStyle(Paint.Style.FILL);
                    canvas.scale(0.22222222f, 0.22222222f);
                    canvas.translate(12.926829f, 4.641509f);
                    canvas.scale(0.75609756f, 0.9056604f);
                    path.moveTo(67, 28); path.lineTo(38, 28); path.lineTo(24, 51); path.lineTo(45, 61);
                    path.lineTo(39, 71); path.lineTo(18, 71); path.lineTo(12, 81); path.lineTo(44, 81);
                    path.lineTo(62, 55); path.lineTo(41, 45); path.lineTo(45, 38); path.lineTo(61, 38); path.close();
                    // The first shape is drawn here and the path is reset, so the second shape,
                    // drawn after the switch, uses the lighter colour. The scale and translate
                    // calls above stay active until the final restore.
                    canvas.drawPath(path, p); path.reset(); p.setColor(0xFFB7FFDD);
                    path.moveTo(79, 28); path.lineTo(67, 38); path.lineTo(72, 44); path.lineTo(77, 40);
                    path.lineTo(56, 81); path.lineTo(67, 81); path.lineTo(94, 28); path.close(); break;
            }
            canvas.drawPath(path, p); canvas.restore();
        }
    }

    /**
     * Paints a diagonal gradient, a dot grid every 22 px, a curved track and a short mint stroke.
     * Shape positions are fractions of width and height, so the art scales to any size.
     */
    static final class TrackArt extends View {
        TrackArt(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight();
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(new LinearGradient(0, 0, w, h, 0xFF17382B, 0xFF17221E, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, p); p.setShader(null);
            p.setColor(0xFF2C4D3C);
            // Dot spacing is in raw pixels, not dp, so the dots sit closer together on denser
            // screens.
            for (float x = 12; x < w; x += 22) for (float y = 12; y < h; y += 22) canvas.drawCircle(x, y, 1, p);
            p.setStyle(Paint.Style.STROKE);
            // Stroke widths scale with width but never drop below 2 px. At w = 300 the track is 3
            // px wide and the mint stroke 5 px.
            p.setStrokeWidth(Math.max(2f, w / 100f));
            p.setColor(0xFF4F9375);
            Path track = new Path();
            track.moveTo(w * 0.65f, h * 0.95f);
            track.cubicTo(w * 0.80f, h * 0.70f, w * 0.38f, h * 0.60f, w * 0.62f, h * 0.43f);
            track.cubicTo(w * 0.83f, h * 0.22f, w * 0.93f, h * 0.65f, w * 0.95f, h * 0.20f);
            canvas.drawPath(track, p);
            p.setColor(MINT); p.setStrokeWidth(Math.max(2f, w / 60f));
            canvas.drawLine(w * 0.76f, h * 0.20f, w * 0.88f, h * 0.20f, p);
        }
    }

    /**
     * A backdrop drawable: a three-stop diagonal gradient across its bounds plus a faint dot grid
     * every 28 px.
     */
    static final class Ambient extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect r = getBounds();
            // The shader is rebuilt on each draw from the current bounds, so the gradient follows
            // resizes. Null positions spread the colours evenly, which puts BG at the midpoint.
            paint.setShader(new LinearGradient(0, 0, r.width(), r.height(),
                    new int[]{0xFF14251D, BG, 0xFF131A17}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(r, paint);
            paint.setShader(null);
            // An alpha byte of 0x10 makes the dots about 6% opaque over the gradient.
            paint.setColor(0x106CA48B);
            for (int x = 12; x < r.width(); x += 28) {
                for (int y = 12; y < r.height(); y += 28) canvas.drawCircle(x, y, 1f, paint);
            }
        }

        /**
         * Reports OPAQUE because every gradient colour has full alpha. The alpha and colour-filter
         * setters below do nothing, so neither changes how this drawable draws.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
    }
}
