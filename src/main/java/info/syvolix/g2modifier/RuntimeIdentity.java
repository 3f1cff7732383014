/*
 * Derives a hardware MAC address for the running device by sending shell commands through a Probe
 * and parsing what they print. discover() matches product properties against a few known device
 * profiles; a matched profile checks the wlan0 sysfs link and then takes the MAC from a wifi dump
 * or a boot property. Any other product falls back to eth0, taking the address from sysfs or an
 * ethernet dump and cross-checking them when both are available. Any unexpected output throws
 * IOException or IllegalArgumentException rather than returning a guess.
 */
package info.syvolix.g2modifier;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RuntimeIdentity{
interface Probe{String read(String command)throws Exception;}
private static String read(Probe p,String command)throws Exception{return p.read(command).trim();}
private static String prop(Probe p,String key)throws Exception{return read(p,"getprop "+key);}
// Normalizes a MAC to 12 upper-case hex digits; rejects zero, placeholder and multicast addresses.
static String mac(String value){
 String mac=value.trim().replace(":","").replace("-","").toUpperCase(Locale.ROOT);
 // The low bit of the first octet marks a multicast address: "01..." gives 0x01&1=1 and is
 // rejected. Input such as "aa-bb-cc-dd-ee-ff" comes back as "AABBCCDDEEFF".
 if(!mac.matches("[0-9A-F]{12}")||mac.equals("000000000000")||mac.equals("020000000000")||(Integer.parseInt(mac.substring(0,2),16)&1)!=0)throw new IllegalArgumentException("identity");
 return mac;
}
// Like mac(), but also rejects locally administered addresses.
private static String global(String value){
 String mac=mac(value);
 // Bit 1 of the first octet is the locally administered flag: a first octet of 0x02 gives 2 and is
 // rejected, while 0x00 passes.
 if((Integer.parseInt(mac.substring(0,2),16)&2)!=0)throw new IllegalArgumentException("identity");
 return mac;
}
private static void require(boolean ok)throws IOException{if(!ok)throw new IOException("identity_unavailable");}
/**
 * The pattern must match exactly once, so an ambiguous dump with two matches is refused instead of
 * using the first; group 1 of that single match is returned.
 */
private static String one(String output,String pattern)throws IOException{Matcher m=Pattern.compile(pattern).matcher(output);require(m.find());String value=m.group(1);require(!m.find());return value;}
/**
 * readlink may print the relative link or an absolute path, so both are accepted: stripping the
 * 6-character "../../" prefix and prepending "/sys/" turns "../../devices/x" into
 * "/sys/devices/x".
 */
private static void topology(Probe p,String expected)throws Exception{String target=read(p,"readlink /sys/class/net/wlan0");require(target.equals(expected)||target.equals("/sys/"+expected.substring(6)));}
/**
 * The colon-separated format is checked first because global() alone would also accept dashes or
 * bare hex digits.
 */
private static String factory(Probe p)throws Exception{String value=one(read(p,"dumpsys wifi"),"(?m)^[ \\t]*wifi_sta_factory_mac_address=([^\\r\\n]*)\\r?$");require(value.matches("(?:[0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}"));return global(value);}
static String discover(Probe p)throws Exception{
 String product=prop(p,"ro.product.name");
 if(product.equals("GD1")){
  require(prop(p,"ro.product.brand").equalsIgnoreCase("Dcolor")&&prop(p,"ro.product.model").equals("GD1 4K")&&prop(p,"ro.product.device").equals("YUL")&&prop(p,"ro.build.version.sdk").equals("34"));
  // The shell test prints exactly one of two words; anything else means the probe output cannot be
  // relied on.
  String eth=read(p,"if [ -d /sys/class/net/eth0 ]; then echo present; else echo absent; fi");
  require(eth.equals("present")||eth.equals("absent"));
  // When eth0 is present this profile does not return here and falls through to the generic eth0
  // path below.
  if(eth.equals("absent")){
   topology(p,"../../devices/platform/soc/fe088000.sdio/mmc_host/mmc2/mmc2:0001/mmc2:0001:1/net/wlan0");
   return factory(p);
  }
 }
 if(product.equals("IMT_M801")){
  require(prop(p,"ro.product.brand").equalsIgnoreCase("RockTek")&&prop(p,"ro.product.model").equals("TVDongle")&&prop(p,"ro.product.device").equals("TSA"));
  topology(p,"../../devices/platform/soc@0/98000000.rbus/98010c00.sdio/mmc_host/mmc1/mmc1:0001/mmc1:0001:1/net/wlan0");
  return factory(p);
 }
 if(product.matches("jaws|twilight|soul")){
  String model=product.equals("soul")?"MiTV-AYFR0":product.equals("twilight")?"MiTV-AFMU0":"MiTV-AFKR0";
  require(prop(p,"ro.product.brand").equalsIgnoreCase("Xiaomi")&&prop(p,"ro.product.model").equals(model)&&prop(p,"ro.product.device").equals(product)&&prop(p,"ro.build.version.sdk").equals("34"));
  topology(p,"../../devices/platform/soc/"+(product.equals("soul")?"fde00000.crg":product.equals("twilight")?"fe340000.crg":"fde00000.dwc3")+"/xhci-hcd-meson.0.auto/usb1/1-1/net/wlan0");
  return factory(p);
 }
 if(product.equals("oneday")){
  require(prop(p,"ro.product.brand").equalsIgnoreCase("Xiaomi")&&prop(p,"ro.product.model").equals("MIBOX4")&&prop(p,"ro.product.device").equals("oneday")&&prop(p,"ro.build.version.sdk").equals("28"));
  topology(p,"../../devices/platform/d0070000.sdio/mmc_host/sdio/sdio:0001/sdio:0001:2/net/wlan0");
  String boot=prop(p,"ro.boot.wifimac");require(boot.matches("(?:[0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}"));
  String expected=global(boot);String dump=read(p,"dumpsys wifi");
  // The MAC reported in mWifiInfo must equal the boot property, and MAC randomization must be
  // reported off, so a randomized address is never returned.
  require(mac(one(dump,"(?m)^mWifiInfo[^\\r\\n]*?\\bMAC: ((?:[0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2})(?=,)")).equals(expected)&&Pattern.compile("(?m)^mWifiLogProto\\.isMacRandomizationOn=false\\r?$").matcher(dump).find());
  return expected;
 }
 // Generic fallback: the eth0 link must lead under devices/platform and must not contain "usb",
 // which refuses USB-attached adapters.
 String path=read(p,"readlink /sys/class/net/eth0");
 require(path.matches("(?:\\.\\./\\.\\./devices/platform/|/sys/devices/platform/)(?:[A-Za-z0-9_@:.\\-]+/)+net/eth0")&&!path.toLowerCase(Locale.ROOT).contains("usb"));
 // "." and ".." segments are rejected so the link cannot step outside the platform device tree.
 String relative=path.startsWith("../../")?path.substring(6):path;for(String part:relative.split("/"))require(!part.equals(".")&&!part.equals(".."));
 String sysfs=sysfs(p,"address");String typeText=sysfs(p,"addr_assign_type");
 // An addr_assign_type of "0" is the Linux code for a permanent address, so a readable non-zero
 // type fails.
 require(typeText==null||typeText.equals("0"));
 // Sysfs is used on its own only when both attributes could be read; otherwise the ethernet dump
 // supplies the address.
 if(sysfs!=null&&typeText!=null)return mac(sysfs);
 String dump=read(p,"dumpsys ethernet");String parsed;
 // This single build prints a different dump layout, so its hwAddress is parsed with its own
 // pattern and must also match ro.boot.mac.
 if(product.equals("KM6")&&path.equals("../../devices/platform/fdc00000.ethernet/net/eth0")&&prop(p,"ro.build.fingerprint").equals("MECOOL/KM6/KM6:10/QTT2.200903.001/V4.20201026:user/release-keys")&&!dump.contains("EthernetNetworkFactory$NetworkInterfaceState{")){
  parsed=global(one(dump,"(?m)^[ \\t]*eth0:NetworkInterfaceState\\{[ \\t]*refCount: \\d+, iface: eth0, up: (?:true|false), hwAddress: ([0-9a-fA-F:]{17}),"));
  require(parsed.equals(global(prop(p,"ro.boot.mac"))));
 }
 else parsed=global(one(dump,"(?m)^\\s*eth0:\\s*EthernetNetworkFactory\\$NetworkInterfaceState\\{\\s*iface:\\s*eth0\\s*,[^\\r\\n}]*?\\bhwAddress:\\s*([0-9a-fA-F:]{17})(?=\\s*[,}])"));
 // If the sysfs address was readable but its type was not, it must still agree with the dump
 // value.
 require(sysfs==null||mac(sysfs).equals(parsed));return parsed;
}
// Returns null when the sysfs attribute cannot be read due to missing permission.
private static String sysfs(Probe p,String name)throws Exception{
 // Only a "permission denied" message, in any letter case, turns into null; every other
 // IOException propagates.
 try{return read(p,"cat /sys/class/net/eth0/"+name);}
 catch(IOException e){String message=e.getMessage();if(message!=null&&message.toLowerCase(Locale.ROOT).contains("permission denied"))return null;throw e;}
}
}
