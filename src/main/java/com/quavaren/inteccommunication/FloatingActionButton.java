package com.quavaren.inteccommunication;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

public class FloatingActionButton extends View {
    final static OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
    final static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    Paint fillPaint, bitmapPaint;
    Bitmap icon;
    boolean pressed = false;
    Context context;

    public FloatingActionButton(Context context) {
        super(context);
        this.context = context;
        initPaints(Color.WHITE);
    }

    public void initPaints(int color) {
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShadowLayer(10.0f, 0.0f, 3.5f, Color.argb(100, 0, 0, 0));
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.setClickable(true);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (float) (getWidth() / 2.6), fillPaint);
        canvas.drawBitmap(icon, (getWidth() - icon.getWidth()) / 2, (getHeight() - icon.getHeight()) / 2, bitmapPaint);
    }

    public void setFloatingActionButtonColor(int color) {
        initPaints(color);
    }

    public void setFloatingActionButtonDrawable(Drawable drawable) {
        icon = ((BitmapDrawable) drawable).getBitmap();
        invalidate();
    }

    public static class Builder {
        private final Activity activity;
        private FrameLayout.LayoutParams layoutParams;
        int gravity = Gravity.BOTTOM | Gravity.RIGHT;
        int color = Color.WHITE;
        int sizePx = 0;
        Drawable drawable;
        float density = 0;

        public Builder(Activity activity) {
            density = activity.getResources().getDisplayMetrics().density;
            sizePx = dpToPx(62, this.density);
            this.layoutParams = new FrameLayout.LayoutParams(sizePx, sizePx);
            this.layoutParams.gravity = this.gravity;
            this.activity = activity;
        }

        private int dpToPx(int dp, float displayMetricsDensity) {
            return (int) (dp * displayMetricsDensity + 0.5f);
        }

        public FloatingActionButton build() {
            FloatingActionButton btn = new FloatingActionButton(this.activity);
            btn.setFloatingActionButtonColor(this.color);
            btn.setFloatingActionButtonDrawable(this.drawable);
            layoutParams.gravity = gravity;
            ((ViewGroup) this.activity.findViewById(android.R.id.content)).addView(btn, this.layoutParams);
            return btn;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setMargins(int left, int top, int right, int bottom) {
            this.layoutParams.setMargins(dpToPx(left, this.density), dpToPx(top, this.density), dpToPx(right, this.density), dpToPx(bottom, this.density));
            return this;
        }
    }
}
