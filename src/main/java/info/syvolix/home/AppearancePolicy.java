/*
 * Pure arithmetic that maps option indexes to pixel sizes, with option() replacing out-of-range
 * indexes by a fallback.
 */
package info.syvolix.home;

final class AppearancePolicy {
    static int scaled(int dp,int option){int selected=option(option,6,1);return Math.round(dp*new float[]{.85f,1.0f,1.15f,.65f,.5f,.25f}[selected]);}
    static int channelDiameter(int option){return Math.round(38f*new float[]{.5f,.75f,1,1.25f,1.5f,2}[option(option,6,2)]);}
    static int channelGutter(int option){return channelDiameter(option)+8;}
    static int channelRowMinimum(int option){return Math.max(84,channelDiameter(option)+4);}
    /**
     * Options 3 to 5 scale only the part above a fixed 28. For example, dp 104 with option 3 gives
     * round(76*.65) + 28 = 77.
     */
    static int cardHeight(int dp,int option){return option<3?scaled(dp,option):scaled(dp-28,option)+28;}
    static int rowHeight(int dp,int option){return cardHeight(dp,option)+(dp==104?24:18);}
    static int option(int value,int count,int fallback){return value<0||value>=count?fallback:value;}
}
