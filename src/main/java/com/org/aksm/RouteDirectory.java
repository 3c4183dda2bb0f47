/*
 * Keeps a signed list of HTTPS origins, each paired with a Base64 SHA-256 hash of its server
 * public key. The constructor restores the last verified list from preferences; origins refreshes
 * it by asking every anchor and known origin in parallel, and each answer must pass decode's ECDSA
 * signature check and be newer than the current list. protect then applies the pin for the chosen
 * origin to a connection. When the first anchor is not an https URL, both steps are bypassed and
 * the anchors are used as given. State is swapped as a whole object, so readers always see one
 * consistent list.
 */
package com.org.aksm;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class RouteDirectory {
    /**
     * Base64 X.509-encoded EC public key that decode uses to verify list signatures.
     */
    private static final String KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEiYmlJ+ODi/DB9x6yhOBo3CC9oV93Y1wInkpMr4x/2RoJU3KomYMot81T9qp93nO0p/HzHnNz/R2GImsMWI9nHg==";
    /**
     * anchors is cloned so later changes to the caller's array do not affect discovery.
     */
    private final SharedPreferences prefs; private final String[] anchors; private final ExecutorService discovery = Executors.newFixedThreadPool(11);
    /**
     * nextCheck is in epoch seconds and only read or written inside the synchronized origins.
     */
    private volatile State state; private long nextCheck;
    /**
     * A missing or unverifiable cached list leaves state null, so the first origins call must
     * fetch one.
     */
    RouteDirectory(String[] anchors, SharedPreferences prefs){ this.anchors=anchors.clone(); this.prefs=prefs; try{ state=decode(prefs.getString("signed_routes","")); } catch(Exception ignored){} }
    synchronized String[] origins(boolean urgent) throws IOException {
        // Time is kept in seconds to match the issued and expires fields of the signed list.
        long time=System.currentTimeMillis()/1_000; if(!anchors[0].startsWith("https://")) return anchors.clone();
        // After a success at 1000, nextCheck is 1060, so an urgent call at 1003 (57 left) is
        // skipped while one at 1006 (54 left) refreshes. After a failure only 5 seconds remain, so
        // urgent calls retry at once.
        if(time>=nextCheck || urgent && nextCheck-time<55){
            // ask every known origin for a signed route list and take the first valid answer
            State current=state; LinkedHashSet<String> candidates=new LinkedHashSet<>(Arrays.asList(anchors)); if(current!=null)candidates.addAll(current.pins.keySet());
            // An answer is rejected if issued more than 300 seconds ahead of local time, already
            // expired, or older than the current list by revision, or by issued time when
            // revisions are equal.
            List<Callable<State>> jobs=new ArrayList<>(); for(String base:candidates)jobs.add(()->{ State found=fetch(base); if(found.issued>time+300||found.expires<=time||current!=null&&(found.revision<current.revision||found.revision==current.revision&&found.issued<current.issued))throw new IOException("线路清单已失效"); return found; });
            // invokeAny returns the first job that finishes without throwing within 5 seconds
            // overall and cancels the rest; preferences are rewritten only when the signed text
            // changed.
            try{ State selected=discovery.invokeAny(jobs,5,TimeUnit.SECONDS); state=selected; if(current==null||!selected.raw.equals(current.raw))prefs.edit().putString("signed_routes",selected.raw).apply(); nextCheck=time+60; }
            catch(InterruptedException e){ Thread.currentThread().interrupt(); throw new IOException("线路更新已中断",e); }
            catch(Exception failed){ nextCheck=time+5; }
        }
        // An expired cached list is refused even when no fresh one could be fetched.
        State current=state; if(current==null||current.expires<=time)throw new IOException("当前网络无法获取有效的站点线路，请稍后重试");
        // Origins come out in the order the signed list gives them, because pins is a
        // LinkedHashMap.
        return current.pins.keySet().toArray(new String[0]);
    }
    // pins the server's public key hash for the given origin on top of normal hostname checks
    void protect(HttpURLConnection connection,String origin)throws IOException{ if(!anchors[0].startsWith("https://"))return; State current=state; String pin=current==null?null:current.pins.get(origin); if(pin==null||!(connection instanceof HttpsURLConnection))throw new IOException("线路尚未验证"); HttpsURLConnection tls=(HttpsURLConnection)connection; HostnameVerifier parent=HttpsURLConnection.getDefaultHostnameVerifier(); tls.setHostnameVerifier((host,session)->{ if(!parent.verify(host,session))return false; try{ byte[] key=session.getPeerCertificates()[0].getPublicKey().getEncoded(); return MessageDigest.isEqual(Base64.decode(pin,0),MessageDigest.getInstance("SHA-256").digest(key)); }catch(Exception error){ return false; } }); }
    void close(){ discovery.shutdownNow(); }
    /**
     * Redirects are disabled so the list comes only from the origin asked, any status other than
     * 200 fails, and the body is capped at 8192 bytes.
     */
    private static State fetch(String base)throws Exception{ HttpURLConnection c=(HttpURLConnection)new URL(base+"/api/native-routes").openConnection(); try{ c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setConnectTimeout(2600); c.setReadTimeout(3000); if(c.getResponseCode()!=200)throw new IOException("未收到线路清单"); try(InputStream in=c.getInputStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()){ byte[] buffer=new byte[1024]; int read; while((read=in.read(buffer))!=-1){ if(out.size()+read>8192)throw new IOException("线路清单过大"); out.write(buffer,0,read); } return decode(out.toString("UTF-8")); } } finally{ c.disconnect(); } }
    /**
     * The signature is checked over the raw payload bytes before they are parsed. One to eight
     * routes are allowed; each host must be a lowercase dotted domain name or the one listed
     * address, and each pin must decode to exactly 32 bytes, the SHA-256 length. raw is kept so
     * the list can be cached verbatim and compared.
     */
    private static State decode(String raw)throws Exception{ JSONObject root=new JSONObject(raw); byte[] payload=Base64.decode(root.getString("payload"),Base64.DEFAULT); Signature signature=Signature.getInstance("SHA256withECDSA"); signature.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(KEY,Base64.DEFAULT)))); signature.update(payload); if(!signature.verify(Base64.decode(root.getString("signature"),Base64.DEFAULT)))throw new IOException("线路签名不正确"); JSONObject body=new JSONObject(new String(payload,StandardCharsets.UTF_8)); if(!"huangguo".equals(body.getString("app"))||body.getInt("version")!=1)throw new IOException("线路版本无效"); State result=new State(); result.raw=raw; result.issued=body.getLong("issued"); result.expires=body.getLong("expires"); result.revision=body.getLong("revision"); JSONArray routes=body.getJSONArray("routes"); if(routes.length()<1||routes.length()>8)throw new IOException("线路数量无效"); for(int index=0;index<routes.length();index++){ JSONObject route=routes.getJSONObject(index); String host=route.getString("host"); String pin=route.getString("pin"); if(!host.equals("203.0.113.1")&&!host.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")||Base64.decode(pin,Base64.DEFAULT).length!=32)throw new IOException("线路信息无效"); result.pins.put("https://"+host,pin); } return result; }
    private static final class State{ String raw; long issued,expires,revision; Map<String,String> pins=new LinkedHashMap<>();}
}
