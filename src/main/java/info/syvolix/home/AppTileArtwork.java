/*
 * An ImageView that fits its image inside a 16:9 box as wide as the space it is given.
 */
package info.syvolix.home;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

final class AppTileArtwork extends ImageView {
    AppTileArtwork(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Height is forced to width × 9/16, e.g. a 320 px width gives 180 px.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(
                Math.round(View.MeasureSpec.getSize(widthSpec) * 9f / 16f), View.MeasureSpec.EXACTLY));
    }
}
