package info.syvolix.g2modifier;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;

/** The licence server's signed answer to a purchase check, bound to the box's MAC and the request's nonce. */
final class PurchaseReceipt {
 final String status;
 private PurchaseReceipt(String status){this.status=status;}
 /**
  * Returns the status only when the signature over the payload checks against the server key and
  * the payload names this mac and nonce; every failure becomes a SecurityException.
  */
 static PurchaseReceipt verify(String json,PublicKey server,String mac,String nonce){
  try{
   // Same bounds as RuntimeLease: checked before parsing and again after decoding.
   if(json==null||json.length()>16384)throw new SecurityException("receipt_size");
   JSONObject envelope=new JSONObject(json);
   byte[] payload=Base64.getDecoder().decode(envelope.getString("payload"));
   byte[] signature=Base64.getDecoder().decode(envelope.getString("signature"));
   if(payload.length>4096||signature.length>512)throw new SecurityException("receipt_size");
   // The signature covers the raw decoded payload bytes and is checked before any of them are
   // parsed as JSON.
   Signature verifier=Signature.getInstance("SHA256withRSA");verifier.initVerify(server);verifier.update(payload);
   if(!verifier.verify(signature))throw new SecurityException("receipt_signature");
   // Only the signed payload is read: it must name this box and the nonce of this request.
   JSONObject body=new JSONObject(new String(payload,StandardCharsets.UTF_8));
   String status=body.getString("status");
   // The status must be 1 to 64 chars of lowercase letters, digits and underscore.
   if(!mac.equals(body.getString("mac"))||!nonce.equals(body.getString("nonce"))||!status.matches("[a-z0-9_]{1,64}"))throw new SecurityException("receipt_fields");
   return new PurchaseReceipt(status);
  }catch(Exception e){throw new SecurityException("Invalid purchase receipt",e);}
 }
}
