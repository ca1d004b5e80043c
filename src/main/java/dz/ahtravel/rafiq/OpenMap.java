/*
 * Shows a MapLibre page in a WebView, served entirely from an https host name that is never
 * reached over the network. Each request is intercepted: five bundled assets and two in-memory
 * JSON bodies are served, and everything else gets a 403. data() stores the roads and config and
 * loads the page. Position and route can be set at any time; they are held in fields and pushed to
 * window.RafiqOpenMap65 once onPageFinished sets ready. After dispose or a renderer crash sets
 * closed, all further calls do nothing.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Confines MapLibre to bundled assets plus two in-memory JSON resources and disables file and content access. */
final class OpenMap extends WebView {
  /**
   * Coordinates are kept as [lng, lat] pairs for GeoJSON. The last route given is resent after
   * each page load.
   */
  private JSONArray route = new JSONArray();
  private final Activity owner;
  private Location position;
  /**
   * UTF-8 road GeoJSON served as /roads.json; while null, "{}" is served instead.
   */
  private byte[] roads;
  private JSONObject config;
  /**
   * ready becomes true on page finish. closed is set once, by dispose or renderer loss, and never
   * cleared.
   */
  private boolean ready, closed;

  OpenMap(Activity owner) { super(owner); this.owner = owner;
    setBackgroundColor(0xFFEEF2EF); WebSettings s=getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(false);
    s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false);
    setWebViewClient(new WebViewClient(){
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // Returning true cancels every navigation. A URL with the rafiq-map65 scheme also hides
        // the view, posted to the UI thread.
        if("rafiq-map65".equals(r.getUrl().getScheme())) post(() -> setVisibility(GONE)); return true;
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        Uri u=r.getUrl(); String p=u.getPath();
        // Only GET over https to map.rafiq.invalid gets past this point.
        if(!("https".equals(u.getScheme())&&"map.rafiq.invalid".equals(u.getHost())&&"GET".equals(r.getMethod()))) return denied();
        try{
          InputStream in; String type="application/json";
          // Before data() runs, config is null; the exception that causes is caught below and the
          // request is denied.
          if("/roads.json".equals(p)) in=new ByteArrayInputStream(roads==null?"{}".getBytes(StandardCharsets.UTF_8):roads);
          else if("/config.json".equals(p)) in=new ByteArrayInputStream(config.toString().getBytes(StandardCharsets.UTF_8));
          else if(Arrays.asList("/index.html","/maplibre-gl.js","/maplibre-gl.css","/map65.js","/map65.css").contains(p)) {
            in=owner.getAssets().open("map65"+p);
            type=p.endsWith(".js")?"application/javascript":p.endsWith(".css")?"text/css":"text/html";
          } else return denied();
          // no-store keeps responses out of the cache, and the CSP limits the page to same-origin
          // scripts and connections.
          Map<String,String> headers=new HashMap<>(); headers.put("Cache-Control","no-store");
          headers.put("Content-Security-Policy","default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; worker-src 'self' blob:; connect-src 'self'; img-src 'self' data: blob:; object-src 'none'");
          return new WebResourceResponse(type,"UTF-8",200,"OK",headers,in);
        }catch(Exception e){return denied();}
      }
      // Marking ready before sending lets the values that were held be delivered to the fresh
      // page.
      @Override public void onPageFinished(WebView v,String url){ if(!closed){ready=true; sendPosition(); sendRoute();} }
      // Returning true keeps the app alive after the renderer dies; the view is detached and
      // destroyed, and the road bytes are released.
      @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) { closed=true; ready=false; setVisibility(GONE); if(getParent() instanceof ViewGroup) ((ViewGroup)getParent()).removeView(OpenMap.this); destroy(); roads=null; return true; }
    });
  }

  private WebResourceResponse denied() { return new WebResourceResponse("text/plain","UTF-8",403,"Blocked",Collections.emptyMap(),new ByteArrayInputStream(new byte[0])); }
  /**
   * Failures while filling config are ignored, so a partial config can still be served.
   */
  void data(JSONObject roadGeoJson, double lat, double lng, String subject) { if(!closed){ roads=roadGeoJson.toString().getBytes(StandardCharsets.UTF_8); config=new JSONObject(); try{config.put("lat",lat);config.put("lng",lng);config.put("title",subject);config.put("french",Localization.isFrench(owner));}catch(Exception ignored){} loadUrl("https://map.rafiq.invalid/index.html"); } }
  /**
   * Copies the Location so later changes by the caller are not seen; if the page is not ready yet,
   * it is sent later.
   */
  void position(Location l){position=l==null?null:new Location(l);sendPosition();}
  /**
   * Accuracy is sent as 0.0 when the fix has none.
   */
  private void sendPosition(){if(!ready||closed||position==null)return;JSONObject o=new JSONObject();try{o.put("lat",position.getLatitude());o.put("lng",position.getLongitude());o.put("accuracy",position.hasAccuracy()?position.getAccuracy():0.0);o.put("time",position.getTime());}catch(Exception ignored){}evaluateJavascript("window.RafiqOpenMap65&&RafiqOpenMap65.position("+o.toString()+")",null);}
  void route(WalkingRoute r,boolean show){
    route=new JSONArray();
    // Points with NaN or infinite coordinates are dropped. A null route, or show=false, sends an
    // empty array, which clears the line.
    if(r!=null&&show) for(double[] p:r.points) if(!Double.isNaN(p[0])&&!Double.isInfinite(p[0])&&!Double.isNaN(p[1])&&!Double.isInfinite(p[1])) {
      JSONArray c=new JSONArray(); c.put(Double.valueOf(p[1])); c.put(Double.valueOf(p[0])); route.put(c);
    }
    sendRoute();
  }
  private void sendRoute(){if(ready&&!closed)evaluateJavascript("window.RafiqOpenMap65&&RafiqOpenMap65.route("+route.toString()+")",null);}
  /**
   * JSONObject.quote turns mode into a valid JS string literal.
   */
  void action(String mode){if(ready&&!closed)evaluateJavascript("window.RafiqOpenMap65&&RafiqOpenMap65.action("+JSONObject.quote(mode)+")",null);}
  /**
   * Stops loading and blanks the page before destroy; the closed guard keeps a second call from
   * destroying twice.
   */
  void dispose(){ if(closed)return; closed=true; ready=false; stopLoading(); loadUrl("about:blank"); removeAllViews(); destroy(); roads=null; }
}
