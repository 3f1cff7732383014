/*
 * Paints an animated sky onto a 1920×1080 canvas in layers: a gradient background, a colour tint
 * with a horizon glow, stars, a sun or moon, drifting clouds and haze. `select` must run before
 * drawing, because the drawing methods read the scene it stores. On a scene change, `select` takes
 * each "from" value from the point the running transition had reached, so a new scene blends in
 * from what was on screen rather than jumping. Every drawing method gets its blend progress from
 * `amount` against the shared `changed` time. They all share one `Paint`, and each resets its
 * shader and alpha after use.
 */
package info.syvolix.home;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.Random;

final class WeatherSky {
    /**
     * Shared by every drawing step; helpers put the shader back to null and alpha back to 255 so
     * the next step does not inherit them.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path cloudPath = new Path(), moon = new Path();
    /**
     * A fixed pool of 80 stars; `objects` draws only the first 30+intensity*25 of them.
     */
    private final float[] starsX = new float[80], starsY = new float[80], starsR = new float[80];
    /**
     * Each radial shader is built around the origin with radius 1, and `ellipse` scales the
     * canvas, so one shader serves every size and position.
     */
    private final Shader sunlight = new RadialGradient(0, 0, 1, new int[]{0xBFFFF4CC,0x38FFD6A0,0}, new float[]{0,.24f,1}, Shader.TileMode.CLAMP);
    private final Shader moonlight = new RadialGradient(0, 0, 1, new int[]{0x8AB8DBFF,0x20A8CBEE,0}, new float[]{0,.3f,1}, Shader.TileMode.CLAMP);
    private final Shader softCloud = new RadialGradient(0, 0, 1, new int[]{0xFFDAE4EC,0xAAC0CEDA,0}, new float[]{0,.5f,1}, Shader.TileMode.CLAMP);
    private final Shader darkCloud = new RadialGradient(0, 0, 1, new int[]{0xFF273544,0xBB34475B,0}, new float[]{0,.55f,1}, Shader.TileMode.CLAMP);
    private final Shader mist = new RadialGradient(0, 0, 1, new int[]{0x998EABBC,0x557A96AB,0}, new float[]{0,.45f,1}, Shader.TileMode.CLAMP);
    private final Shader dust = new RadialGradient(0, 0, 1, new int[]{0x99BAA580,0x558E7C62,0}, new float[]{0,.45f,1}, Shader.TileMode.CLAMP);
    /**
     * Peaks at 0.75 of the 150–630 span, near y=510, and fades to nothing at both ends.
     */
    private final Shader horizon = new LinearGradient(0, 150, 0, 630, new int[]{0,0x28FFA379,0}, new float[]{0,.75f,1}, Shader.TileMode.CLAMP);
    private WeatherScene scene;
    private Shader base, oldBase;
    private float fromCloud, toCloud, fromStars, toStars, fromSun, toSun, fromMoon, toMoon;
    /**
     * `changed` is the time in seconds when the current transition began; `moonIlluminated` caches
     * the lit fraction of the current lunar phase.
     */
    private float fromX, toX, fromY, toY, changed, moonIlluminated;
    private int fromTint, toTint;
    /**
     * `Long.MIN_VALUE` matches no real 15-minute bucket, so the first `updateMoon` call always
     * builds the moon path.
     */
    private long lunarInterval = Long.MIN_VALUE;

    /**
     * The fixed seed gives the same star field on every run: x in 90–1830, y in 25–435, radius
     * 0.65–1.75.
     */
    WeatherSky() { Random random = new Random(4726); for (int i=0;i<starsX.length;i++) { starsX[i]=90+random.nextFloat()*1740; starsY[i]=25+random.nextFloat()*410; starsR[i]=.65f+random.nextFloat()*1.1f; } }

    /**
     * The phase and moon path are rebuilt at most once per 900000 ms (15-minute) bucket; the path
     * is built around the origin and translated when drawn.
     */
    private void updateMoon(long now) { long interval=now/900000; if (interval==lunarInterval) return; lunarInterval=interval; LunarPhase phase=LunarPhase.at(now); moonIlluminated=(float)phase.illuminated; MoonIcon.buildPath(moon, phase, 38); }
    /**
     * Transitions last 2.4 s. For example, `changed`=10 and time 11.2 give 0.5, and any time
     * before `changed` clamps to 0.
     */
    private float amount(float timeSeconds) { return Math.max(0, Math.min(1, (timeSeconds-changed)/2.4f)); }
    // Setting changed three seconds in the past makes the transition finish immediately.
    void select(WeatherScene next, float timeSeconds, boolean animate) { updateMoon(System.currentTimeMillis()); if (scene!=null && scene.key().equals(next.key())) { if (!animate) changed=timeSeconds-3; return; } float progress=amount(timeSeconds); boolean first=scene==null; fromCloud=first?next.cloudCover:lerp(fromCloud,toCloud,progress); toCloud=next.cloudCover; fromStars=first?WeatherAtmosphere.stars(next):lerp(fromStars,toStars,progress); toStars=WeatherAtmosphere.stars(next); boolean night=WeatherAtmosphere.night(next); float disc=WeatherAtmosphere.disc(next); fromSun=first?(night?0:disc):lerp(fromSun,toSun,progress); toSun=night?0:disc; fromMoon=first?(night?disc:0):lerp(fromMoon,toMoon,progress); toMoon=night?disc:0; fromX=first?positionX(next):lerp(fromX,toX,progress); toX=positionX(next); fromY=first?positionY(next):lerp(fromY,toY,progress); toY=positionY(next); fromTint=first?WeatherAtmosphere.photoTint(next):WeatherAtmosphere.blend(fromTint,toTint,progress); toTint=WeatherAtmosphere.photoTint(next); oldBase=base; base=new LinearGradient(0,0,0,1080,WeatherAtmosphere.skyTop(next),WeatherAtmosphere.skyBottom(next),Shader.TileMode.CLAMP); scene=next; changed=(first||!animate)?timeSeconds-3:timeSeconds; }
    /**
     * At night the moon sits at (1460,210). Phases 0 and 2 place the disc low (y 480 or 490), and
     * any other day phase places it high at (1420,190).
     */
    private static float positionX(WeatherScene s) { return WeatherAtmosphere.night(s)?1460:s.phase==0?1190:s.phase==2?1480:1420; }
    private static float positionY(WeatherScene s) { return WeatherAtmosphere.night(s)?210:s.phase==0?480:s.phase==2?490:190; }

    /**
     * Cross-fades the two gradients. While progress is below 1, the old gradient is drawn opaque
     * and the new one on top at progress*255 (0.5 gives 128). With no previous gradient, the new
     * one is drawn opaque.
     */
    void background(Canvas canvas, float timeSeconds) { if (scene==null) return; float progress=amount(timeSeconds); paint.setStyle(Paint.Style.FILL); if (oldBase!=null && progress<1) { paint.setAlpha(255); paint.setShader(oldBase); canvas.drawRect(0,0,1920,1080,paint); } paint.setShader(base); paint.setAlpha(oldBase==null?255:Math.round(progress*255)); canvas.drawRect(0,0,1920,1080,paint); paint.setShader(null); paint.setAlpha(255); }
    /**
     * The horizon glow appears only by day in phases 0 and 2, and fades with cloud cover: full
     * cover gives round(255*0.3)=77.
     */
    void photoLighting(Canvas canvas, float timeSeconds) { paint.setColor(WeatherAtmosphere.blend(fromTint,toTint,amount(timeSeconds))); canvas.drawRect(0,0,1920,1080,paint); if (!WeatherAtmosphere.night(scene) && (scene.phase==0||scene.phase==2)) { paint.setShader(horizon); paint.setAlpha(Math.round(255*(1-scene.cloudCover*.7f))); canvas.drawRect(0,0,1920,650,paint); paint.setShader(null); paint.setAlpha(255); } }

    /**
     * All positions and strengths come from one progress value, so the sun fading out and the moon
     * fading in move along the same path together.
     */
    void objects(Canvas canvas, float timeSeconds, boolean photoLoaded) { float progress=amount(timeSeconds), stars=lerp(fromStars,toStars,progress), sun=lerp(fromSun,toSun,progress), moonAmount=lerp(fromMoon,toMoon,progress), x=lerp(fromX,toX,progress), y=lerp(fromY,toY,progress);
        // Each star's alpha swings between stars*110 and stars*220. The `+i` offsets its sine so
        // stars twinkle out of step, and they shrink to 80% over a photo.
        if (stars>0) for (int i=0;i<30+scene.intensity*25;i++) { paint.setColor(Color.argb((int)Math.round(stars*(110+55*(1+Math.sin(timeSeconds*.35+i)))),211,232,255)); canvas.drawCircle(starsX[i],starsY[i],starsR[i]*(photoLoaded?.8f:1),paint); }
        // Outside phase 1 the sun glow is flattened to 370×145 and its disc grows to radius 40.
        // Over a photo, a tighter 62-px glow is added.
        if (sun>.001f) { ellipse(canvas,sunlight,x,y,scene.phase==1?255:370,scene.phase==1?255:145,sun*(photoLoaded?.8f:1)); paint.setColor(Color.argb(Math.round(235*sun),0xFF,scene.phase==1?0xED:0xBF,scene.phase==1?0xB5:0x75)); canvas.drawCircle(x,y,scene.phase==1?36:40,paint); if (photoLoaded) ellipse(canvas,sunlight,x,y,62,62,sun*.65f); }
        // Over a photo, craters are clipped to the moon path so they never show outside the lit
        // shape.
        if (moonAmount>.001f) { ellipse(canvas,moonlight,x,y,125,125,moonIlluminated*moonAmount*.65f); int save=canvas.save(); canvas.translate(x,y); paint.setColor(Color.argb(Math.round(238*moonAmount),222,236,249)); canvas.drawPath(moon,paint); if (photoLoaded) { canvas.clipPath(moon); paint.setColor(Color.argb(Math.round(65*moonAmount),123,157,181)); canvas.drawCircle(-22,7,5,paint); canvas.drawCircle(-14,23,3,paint); canvas.drawCircle(-23,-9,3,paint); } canvas.restoreToCount(save); }
        // A flat 170×32 reflection at y=990 uses the moonlight shader whenever the moon outweighs
        // the sun, at 16% of their combined brightness.
        if (photoLoaded && !WeatherDemo.photo(scene).equals("winter") && sun+moonAmount*moonIlluminated>.01f) ellipse(canvas,moonAmount>sun?moonlight:sunlight,x,990,170,32,(sun+moonAmount*moonIlluminated)*.16f); }

    /**
     * The cloud count scales with cover, for example intensity 1 and cover 0.5 give (8*0.5)+3=7.
     * Nothing is drawn for kind "unknown" or cover below 0.01.
     */
    void clouds(Canvas canvas, float timeSeconds, boolean photoLoaded) { float base=lerp(fromCloud,toCloud,amount(timeSeconds)); if (base<.01f || scene.kind.equals("unknown")) return; boolean dark=WeatherAtmosphere.night(scene)||scene.kind.equals("thunder"); int count=(int)((scene.intensity*2+6)*base)+3; float speed=3+scene.wind*.6f;
        // x wraps every 2500 px, offset by −280 so clouds enter and leave past the edges. Speed
        // multipliers cycle through 0.65/0.85/1.05, rows sit at y 85, 175, 265 and 355, and odd
        // clouds get 75% alpha.
        for (int i=0;i<count;i++) { float cx=((i*287+timeSeconds*speed*(.65f+i%3*.2f))%2500)-280; float y=85+i%4*90; float alpha=(.1f+.32f*base)*(i%2==0?1:.75f);
            // Over a photo, a cloud is four soft gradient puffs at 60% alpha. Otherwise it is four
            // ovals merged into one path, reset for each cloud so shapes do not pile up.
            if (photoLoaded) { for (int j=0;j<4;j++) { Shader shader=dark?darkCloud:softCloud; float yy=y+(j%2==0?-16:17); float radius=195+j%2*35; ellipse(canvas,shader,cx+j*78,yy,radius,50+j%3*12,alpha*.6f);} } else { paint.setColor(Color.argb(Math.round(210*alpha),dark?45:167,dark?61:188,dark?80:205)); cloudPath.reset(); for (int j=0;j<4;j++) cloudPath.addOval(cx+j*65,y-j%2*23,cx+200+j*65,y+75,Path.Direction.CW); canvas.drawPath(cloudPath,paint); } } }

    /**
     * Dust and heat drift more slowly (8 vs 12 px/s) with the dust shader; all other kinds use
     * mist. Bands wrap every 2700 px and sit on rows from y 500 to 920.
     */
    void haze(Canvas canvas, float timeSeconds, String kind) { boolean dust=kind.equals("dust")||kind.equals("heat"); int count=5+scene.intensity*3; for (int i=0;i<count;i++) { float x=((i*310+timeSeconds*(dust?8:12))%2700)-400; float y=500+i%4*140; ellipse(canvas,dust?this.dust:mist,x,y,620,130,dust?.28f:.24f);} }
    /**
     * Scales the canvas so a unit circle with a unit-radius shader becomes an ellipse, clamps
     * alpha to 0–255, and restores the canvas afterwards.
     */
    private void ellipse(Canvas canvas, Shader shader, float x, float y, float radiusX, float radiusY, float amount) { int save=canvas.save(); canvas.translate(x,y); canvas.scale(radiusX,radiusY); paint.setShader(shader); paint.setAlpha(Math.max(0,Math.min(255,Math.round(amount*255)))); canvas.drawCircle(0,0,1,paint); paint.setShader(null); paint.setAlpha(255); canvas.restoreToCount(save); }
    private static float lerp(float a, float b, float t) { return a+(b-a)*t; }
}
