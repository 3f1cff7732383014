/*
 * Parses and checks a signed lease. verify() decodes a JSON envelope holding a base64 payload and
 * signature, checks the SHA-256 RSA signature over the raw payload bytes before parsing them, and
 * then checks version, product, key id, device, nonce, status and lifetime. Any failure becomes a
 * SecurityException. allowedAt() then decides whether the lease permits use at a given time.
 */
package info.syvolix.g2modifier;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;

public final class RuntimeLease {
 public final long issued;public final long expires;public final String status;public final String device;public final boolean confirmed;
 /**
  * confirmed needs status "allowed" and grant "entitlement"; a missing grant gives an empty string
  * and so false.
  */
 private RuntimeLease(JSONObject value)throws Exception{issued=number(value,"issued");expires=number(value,"expires");status=value.getString("status");device=value.getString("device");confirmed="allowed".equals(status)&&"entitlement".equals(value.optString("grant"));}
 /**
  * Only integral JSON numbers pass: 1.5 or the string "1" throws.
  */
 private static long number(JSONObject value,String name)throws Exception{Object number=value.get(name);if(!(number instanceof Long)&&!(number instanceof Integer))throw new SecurityException("lease_number");return((Number)number).longValue();}
 public static RuntimeLease verify(String response,PublicKey key,String keyId,String nonce){
  try{
   // Size bounds are checked before any parsing or decoding work.
   if(response==null||response.length()>16384)throw new SecurityException("lease_size");
   JSONObject envelope=new JSONObject(response);
   byte[] payload=Base64.getDecoder().decode(envelope.getString("payload"));
   byte[] signature=Base64.getDecoder().decode(envelope.getString("signature"));
   if(payload.length>4096||signature.length>512)throw new SecurityException("lease_size");
   Signature verifier=Signature.getInstance("SHA256withRSA");verifier.initVerify(key);verifier.update(payload);
   if(!verifier.verify(signature))throw new SecurityException("lease_signature");
   JSONObject body=new JSONObject(new String(payload,StandardCharsets.UTF_8));RuntimeLease lease=new RuntimeLease(body);
   // A null nonce skips the equality check, but the payload nonce must still be 64 hex digits.
   // Lifetime is capped at 2,592,000 seconds (30 days): issued 1000 with expires 2,593,000 passes,
   // and one second more fails. "revoked" passes verification, but allowedAt() then returns false.
   boolean valid=number(body,"v")==2
    &&"syvolix-home".equals(body.getString("product"))
    &&keyId.matches("[a-f0-9]{64}")&&keyId.equals(body.getString("key"))
    &&lease.device.matches("[a-f0-9]{64}")
    &&body.getString("nonce").matches("[a-f0-9]{64}")
    &&(nonce==null||nonce.equals(body.getString("nonce")))
    &&("allowed".equals(lease.status)||"revoked".equals(lease.status))
    &&lease.issued>=0&&lease.expires>lease.issued&&lease.expires-lease.issued<=30L*24L*60L*60L;
   if(!valid)throw new SecurityException("lease_fields");
   return lease;
  }catch(Exception e){throw new SecurityException("Invalid runtime lease",e);}
 }
 /**
  * Allows 60 seconds of clock skew before issued and before lastValid, with no grace at expiry.
  * For example, with issued 1000 and lastValid 0, any now from 940 to expires-1 is allowed.
  */
 public boolean allowedAt(long now,long lastValid){return"allowed".equals(status)&&now>=issued-60&&now>=lastValid-60&&now<expires;}
 public boolean confirmed(){return confirmed;}
}
