/*
 * Names four special keys of one remote, identified by vendor and product IDs, and maps each named
 * slot to an action string.
 */
package info.syvolix.g2modifier;

final class G11RemotePolicy{
    private G11RemotePolicy(){}
    static String slot(int vendor,int product,int key,int scan){
        if(!device(vendor,product))return"";
        // Key code and scan code must both match; any other pair, or another device, gives the
        // empty slot.
        if(key==0xac&&scan==0x16a)return"favorite";
        if(key==0x53&&scan==0xf0)return"settings";
        if(key==0x120&&scan==0x1b1)return"profile";
        if(key==0x129&&scan==0x1a8)return"live";
        return"";
    }
    static boolean visible(String slot){return"favorite".equals(slot)||"settings".equals(slot)||"profile".equals(slot)||"live".equals(slot);}
    static String action(String slot){
        if("profile".equals(slot))return"syvolix:recent-apps";
        // "profile" has its own action, while "live" and unknown slots get none.
        return"favorite".equals(slot)||"settings".equals(slot)||slot.startsWith("settings.")?B21RemotePolicy.action(slot):"";
    }
    static boolean device(int vendor,int product){return vendor==0x957&&product==0x4c;}
}
