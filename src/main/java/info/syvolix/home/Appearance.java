/*
 * Stores the home screen's appearance options as small integers in the "home-v1" preferences and
 * turns them into sizes, colours and focus styling for views. Each option is addressed by a
 * function number that indexes the parallel KEYS, COUNTS and DEFAULTS arrays. get reads and
 * range-checks a stored option, and the size helpers pass it through AppearancePolicy. Visual
 * holds the styling for one Card or ActionButton, and Outline draws its focus ring. The views'
 * lifecycle and focus callbacks call Visual.motion, which keeps the pulse animator running only
 * while its view is focused, visible and in a focused window.
 */
package info.syvolix.home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.syvolix.g2modifier.ColorScheme;
import info.syvolix.g2modifier.DeviceGuard;

final class Appearance {
    /**
     * The function number used by every method is an index into this array, so KEYS, COUNTS and
     * DEFAULTS must stay the same length and in the same order.
     */
    static final String[] KEYS = {"look-app-size","look-movie-size","look-button-size","look-shape","look-surface","look-color","look-focus","look-compact","look-scheme","look-symbol-size","look-channel-size","look-app-labels","look-functions"};
    /**
     * Number of valid options per function: a stored value outside 0 to count-1 is replaced by the
     * default.
     */
    static final int[] COUNTS = {6,6,3,3,4,6,3,2,3,6,6,2,2};
    static final int FUNCTIONS = 12;
    /**
     * For example, index 10 (the channel size) defaults to option 2.
     */
    static final int[] DEFAULTS = {1,1,1,1,0,0,0,0,1,1,2,0,1};

    static int get(Context context, int function) {
        // On one device profile reported by DeviceGuard, function 12 defaults to 0 instead of 1.
        int value = function == FUNCTIONS && "MECOOL_KM6".equals(DeviceGuard.profile())
                ? 0 : DEFAULTS[function];
        try {
            // For example, a stored 7 for look-app-size (count 6) comes back as the default, 1.
            return AppearancePolicy.option(context.getSharedPreferences("home-v1",Context.MODE_PRIVATE).getInt(KEYS[function],value),COUNTS[function],value);
        } catch (ClassCastException legacy) {
            return value;
        }
    }
    static void set(Context context, int function, int option) {
        // Out-of-range options are stored as the DEFAULTS entry, not the device-specific default
        // used by get.
        context.getSharedPreferences("home-v1",Context.MODE_PRIVATE).edit().putInt(KEYS[function],AppearancePolicy.option(option,COUNTS[function],DEFAULTS[function])).apply();
    }
    static void reset(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("home-v1",Context.MODE_PRIVATE).edit();
        // With the keys removed, every later get returns its default.
        for (String key : KEYS) editor.remove(key);
        editor.apply();
    }

    static int size(Context context, int dp, int function) {
        return AppearancePolicy.scaled(dp,get(context,function));
    }
    static int rowHeight(Context context, int dp, int function) {
        int rowScale = get(context,function);
        int cardHeight = AppearancePolicy.rowHeight(dp,rowScale);
        // A row is never shorter than the channel-row minimum for function 10. Example: dp 104,
        // option 1 gives card 104 plus 24, which is 128, and this beats the default channel
        // minimum of max(84, 42) = 84.
        return Math.max(cardHeight,AppearancePolicy.channelRowMinimum(get(context,10)));
    }
    static int channelDiameter(Context context) {
        return AppearancePolicy.channelDiameter(get(context,10));
    }
    static int channelGutter(Context context) {
        return AppearancePolicy.channelGutter(get(context,10));
    }
    static int cardHeight(Context context, int dp, int function) {
        return AppearancePolicy.cardHeight(dp,get(context,function));
    }
    static int accent(Context context) {
        // get keeps function 5 within 0 to 5, so the index always fits the six entries.
        return new int[]{0xFF66F1FF,0xFF83B4FF,0xFFBD9AFF,0xFF7EE4B6,0xFFFFD66F,0xFFFFA5CB}[get(context,5)];
    }
    static int blend(int first, int second, float amount) {
        // Linear mix per RGB channel. Amount 0 gives first and amount 1 gives second. Color.rgb
        // makes the result fully opaque, so any alpha in the inputs is dropped.
        return Color.rgb(Math.round(Color.red(first)*(1-amount)+Color.red(second)*amount),Math.round(Color.green(first)*(1-amount)+Color.green(second)*amount),Math.round(Color.blue(first)*(1-amount)+Color.blue(second)*amount));
    }
    static void paint(View view, boolean focused, boolean large) {
        // Views of any other type are left unchanged.
        if (view instanceof Card) ((Card)view).visual.paint(focused,large);
        else if (view instanceof ActionButton) ((ActionButton)view).visual.paint(focused,large);
    }
    static void refreshMotion(View view) {
        if (view instanceof Card) ((Card)view).visual.motion();
        if (view instanceof ActionButton) ((ActionButton)view).visual.motion();
    }

    /**
     * Shape, surface, focus effect and accent are read once, in the constructor, so an option
     * changed later only takes effect on a newly built Visual.
     */
    static final class Visual {
        final View view;
        final boolean button;
        final float radius;
        final int surface;
        final int effect;
        final int color;
        final Outline outline;
        ValueAnimator pulse;
        boolean focused;
        /**
         * Shape 0 gives square corners. Shape 1 uses a fixed 12 px radius without dp conversion.
         * Shape 2 uses 24 dp for buttons and 18 dp for cards. The outline provider uses the same
         * radius, so clipping matches the drawn background.
         */
        Visual(View view,boolean button){this.view=view;this.button=button;Context context=view.getContext();int style=get(context,3);radius=style==1?12:Ui.dp(context,style==0?0:button?24:18);surface=get(context,4);effect=get(context,6);color=accent(context);outline=new Outline(radius,color);view.setOutlineProvider(new ViewOutlineProvider(){public void getOutline(View value,android.graphics.Outline shape){shape.setRoundRect(0,0,value.getWidth(),value.getHeight(),radius);shape.setAlpha(1);}});view.setClipToOutline(true);view.setForegroundGravity(Gravity.FILL);paint(false,false);}
        /**
         * Surface 0 is a flat scheme colour. Surface 1 is a gradient from an accent-tinted shade
         * to the scheme colour. Surface 2 uses both colours at alpha 0xf2. Surface 3 runs from a
         * lighter to a darker tint. Non-flat surfaces get a 1 dp stroke only when unfocused. The
         * ring uses the accent unless the view is not large and both the colour and focus options
         * are 0. It is set as the foreground only while focused.
         */
        void paint(boolean focus,boolean large){focused=focus;Context context=view.getContext();int scheme=ColorScheme.surface(context,focus);GradientDrawable fill;if(surface==0){fill=new GradientDrawable();fill.setColor(scheme);}else{int tint=blend(scheme,color,.12f);if(surface==1)fill=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{blend(tint,color,.16f),scheme});else if(surface==2)fill=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{tint&0xffffff|0xf2000000,scheme&0xffffff|0xf2000000});else fill=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{blend(tint,0xffffffff,.14f),blend(tint,0xff000000,.2f)});}fill.setCornerRadius(radius);if(surface!=0&&!focus)fill.setStroke(Ui.dp(context,1),surface==3?0xff657886:0x667fafbf);view.setBackground(fill);outline.color=large||get(context,5)!=0||effect!=0?color:0xffe8eaed;outline.glow=effect!=0;outline.setAlpha(255);view.setForeground(focus?outline:null);motion();}
        /**
         * The pulse starts only when the view is focused, the effect is 2, the view is attached,
         * shown and in a focused window, and HomeMotion allows it. It swings the ring alpha
         * between 120 and 255 every 1300 ms, back and forth. A pulse that is already running is
         * kept, and any other state stops it.
         */
        void motion(){if(focused&&effect==2&&view.isAttachedToWindow()&&view.isShown()&&view.hasWindowFocus()&&HomeMotion.enabled(view.getContext())){if(pulse!=null)return;pulse=ValueAnimator.ofInt(120,255);pulse.setDuration(1300);pulse.setRepeatMode(ValueAnimator.REVERSE);pulse.setRepeatCount(ValueAnimator.INFINITE);pulse.addUpdateListener(animation->outline.setAlpha((Integer)animation.getAnimatedValue()));pulse.start();}else stop();}
        /**
         * Alpha goes back to 255 so a static ring is drawn fully opaque.
         */
        void stop(){if(pulse!=null){pulse.cancel();pulse.removeAllUpdateListeners();pulse=null;}outline.setAlpha(255);}
    }
    static final class Outline extends Drawable {
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect=new RectF();
        final float radius;
        int color;
        int alpha=255;
        boolean glow;
        Outline(float radius,int color){this.radius=radius;this.color=color;paint.setStyle(Paint.Style.STROKE);}
        /**
         * With glow on, three rings are drawn from the widest (7) to the narrowest (3), at 25/255,
         * 60/255 and full relative alpha. Each is inset by half its stroke so it stays inside the
         * bounds. For example, at a pulse alpha of 120 the middle ring gets 120*60/255 = 28.
         */
        public void draw(Canvas canvas){for(int layer=glow?3:1;layer>=1;layer--){float stroke=layer==1?3:layer==2?5:7;rect.set(getBounds());rect.inset(stroke/2,stroke/2);paint.setStrokeWidth(stroke);paint.setColor(color);paint.setAlpha(alpha*(layer==1?255:layer==2?60:25)/255);canvas.drawRoundRect(rect,Math.max(0,radius-stroke/2),Math.max(0,radius-stroke/2),paint);}}
        /**
         * Invalidating here makes each animator update redraw the ring.
         */
        public void setAlpha(int value){alpha=value;invalidateSelf();}
        public void setColorFilter(ColorFilter filter){paint.setColorFilter(filter);}
        public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }

    static final class Card extends LinearLayout {
        /**
         * Field initializers run only after the LinearLayout constructor returns, so the null
         * checks in the callbacks below cover calls that arrive before this one.
         */
        final Visual visual = new Visual(this,false);
        Card(Context context){super(context);}
        /**
         * Titles scroll only when the card has focus and its window is focused.
         */
        protected void onFocusChanged(boolean focused,int direction,Rect previous){super.onFocusChanged(focused,direction,previous);titles(focused&&hasWindowFocus());}
        public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(visual!=null)visual.motion();titles(focused&&hasFocus());}
        @Override public void onVisibilityAggregated(boolean visible){super.onVisibilityAggregated(visible);if(visual!=null)visual.motion();titles(visible&&hasFocus()&&hasWindowFocus());}
        protected void onAttachedToWindow(){super.onAttachedToWindow();visual.motion();titles(hasFocus()&&hasWindowFocus());}
        /**
         * The marquee and pulse are stopped before the superclass detaches.
         */
        protected void onDetachedFromWindow(){titles(false);visual.stop();super.onDetachedFromWindow();}
        /**
         * Only direct single-line TextView children are changed. Active titles marquee without
         * limit, and others end-ellipsize. setEllipsize is skipped when the mode already matches,
         * and setSelected is what starts or stops the marquee.
         */
        private void titles(boolean active){for(int i=0;i<getChildCount();i++)if(getChildAt(i) instanceof TextView){TextView text=(TextView)getChildAt(i);if(text.getMaxLines()==1){TextUtils.TruncateAt mode=active?TextUtils.TruncateAt.MARQUEE:TextUtils.TruncateAt.END;text.setMarqueeRepeatLimit(-1);if(text.getEllipsize()!=mode)text.setEllipsize(mode);text.setSelected(active);}}}
    }

    static final class ActionButton extends Button {
        final Visual visual = new Visual(this,true);
        ActionButton(Context context){super(context);}
        public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(visual!=null)visual.motion();}
        @Override public void onVisibilityAggregated(boolean visible){super.onVisibilityAggregated(visible);if(visual!=null)visual.motion();}
        protected void onAttachedToWindow(){super.onAttachedToWindow();visual.motion();}
        /**
         * The pulse is stopped so no animator keeps running after detach.
         */
        protected void onDetachedFromWindow(){visual.stop();super.onDetachedFromWindow();}
    }
}
