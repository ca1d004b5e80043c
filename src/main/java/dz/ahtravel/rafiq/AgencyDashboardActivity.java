/*
 * Hosts the agency dashboard in a WebView whose stored session cookie is restored from SecureStore
 * before the first load and written back on page finish, pause and exit. AgencyWebPolicy decides
 * which pages and resources may load. Each loaded page gets a private message port, and messages
 * on it can trigger printing, logout, error toasts or saving a file. The page can also open one
 * popup window, pick files and ask for camera or microphone access. Exits go through leave, which
 * is held back while a print job is open and finishes only after the session cookie is expired.
 */
package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AgencyDashboardActivity extends Activity {
    private static final String ORIGIN = AppContract.ORIGIN;
    private static final String COOKIE_KEY = "agency-session59";
    /**
     * Request codes that route results in onActivityResult and onRequestPermissionsResult to the
     * file picker, the save dialog or the pending media permission.
     */
    private static final int PICK = 5901, SAVE = 5902, MEDIA = 5903;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the app-side port for each WebView, main or popup. The entry is replaced on each
     * connect, and message callbacks compare against it so that ports from earlier loads are
     * ignored.
     */
    private final Map<WebView, WebMessagePort> ports = new HashMap<>();
    private SecureStore secure; private LinearLayout layout; private ProgressBar loading; private TextView warning;
    private FrameLayout content; private WebView main, popup; private ValueCallback<Uri[]> chooser; private PermissionRequest permission;
    /**
     * Bytes and file details of a decoded save, held from when the create-document picker opens
     * until its result arrives; non-null export blocks a second save.
     */
    private byte[] export; private String exportName = "document", exportMime = "application/octet-stream";
    /**
     * leaving stops all UI work once an exit has started. printing and closing hold back exits and
     * popup changes during a print job. epoch is raised on exit so pending save decodes drop their
     * result.
     */
    private boolean initialized, saveBusy, leaving, printing, closing, closeDrop; private int epoch;

    /**
     * Converts dp to pixels at the screen density; at density 2.75, dp(40) is round(110.0) = 110.
     */
    private int dp(int v){ return Math.round(v * getResources().getDisplayMetrics().density); }
    private String t(String key){ return Localization.text(this, key); }
    private void toast(String key){ Toast.makeText(this, t(key), Toast.LENGTH_LONG).show(); }

    /**
     * Builds a vertical layout with a top bar, a thin progress bar, a hidden warning line and the
     * WebView area, then resets web state before loading the dashboard.
     */
    @Override public void onCreate(Bundle state){
        super.onCreate(state); setTheme(R.style.AppTheme); RafiqDesign.initialize(this);
        secure = new SecureStore(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setBackgroundColor(0xfff8f7f4); layout.setLayoutDirection(Localization.layoutDirection(this));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(8),dp(4),dp(8),dp(4));
        top.addView(icon("back", "رجوع", this::onBackPressed));
        TextView title = RafiqDesign.label(this, "إدارة الوكالة", 16, 0xff363b30, true); top.addView(title,new LinearLayout.LayoutParams(0,dp(40),1)); title.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(icon("settings", "خيارات لوحة التحكم", () -> menu(top))); layout.addView(top,new LinearLayout.LayoutParams(-1,dp(52)));
        loading = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); loading.setMax(100); layout.addView(loading,new LinearLayout.LayoutParams(-1,dp(3)));
        warning = RafiqDesign.label(this, "", 12, 0xff363b30, false); warning.setPadding(dp(12),dp(8),dp(12),dp(8)); warning.setVisibility(android.view.View.GONE); layout.addView(warning);
        content = new FrameLayout(this); layout.addView(content,new LinearLayout.LayoutParams(-1,0,1)); setContentView(layout);
        main = createWeb(); content.addView(main,new FrameLayout.LayoutParams(-1,-1)); WebView.setWebContentsDebuggingEnabled(false);
        // All web storage is wiped at every start, so only the cookie restored below carries the
        // session over.
        WebStorage.getInstance().deleteAllData(); CookieManager cookies = CookieManager.getInstance(); cookies.setAcceptCookie(true);
        // An empty result means no usable stored session, and the dashboard then loads without a
        // restored cookie.
        String restored = AgencyWebPolicy.cookie(secure.get(COOKIE_KEY));
        // The rafiq_v2 cookie is expired first, and the load waits for this callback so a stale
        // session cannot race the restored one.
        cookies.setCookie(ORIGIN, "rafiq_v2=; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=0", value -> {
            if(leaving) return;
            // initialized is set only here or in the inner callback, so saveCookie cannot
            // overwrite the stored session before it has been restored.
            if(restored.isEmpty()){ initialized = true; main.loadUrl(ORIGIN + "/agency"); return; }
            // The restored value is set with the same Secure, HttpOnly and SameSite=Strict
            // attributes, and the load again waits until the cookie is in place.
            cookies.setCookie(ORIGIN, restored + "; Path=/; Secure; HttpOnly; SameSite=Strict", stored -> {
                if(!leaving) { initialized = true; main.loadUrl(ORIGIN + "/agency"); }
            });
        });
    }

    /**
     * Builds a 40dp square tappable icon with a 3dp margin on each side; the label goes through t
     * and becomes the accessibility description.
     */
    private View icon(String kind, String label, Runnable action){
        FrameLayout button = new FrameLayout(this); button.setContentDescription(t(label)); button.setFocusable(true); button.setBackground(RafiqDesign.border(this, Color.WHITE, 0xffedebe6, 18));
        button.addView(new RafiqDesign.Icon(this, kind, 0xff75664d), new FrameLayout.LayoutParams(dp(20),dp(20),Gravity.CENTER));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(40),dp(40)); params.setMargins(dp(3),0,dp(3),0); button.setLayoutParams(params);
        button.setOnClickListener(v -> action.run()); return button;
    }

    /**
     * A popup covers main while it exists, so refresh and print in the menu act on whichever page
     * the user sees.
     */
    private WebView visible(){ return popup != null ? popup : main; }

    private void menu(View anchor){
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(t("تحديث الصفحة")).setOnMenuItemClickListener(item -> { visible().reload(); return true; });
        menu.getMenu().add(t("طباعة الصفحة")).setOnMenuItemClickListener(item -> { requestPrint(visible()); return true; });
        // Logout only asks the page to run its own logout function; the native side then acts on
        // the page's "logout" message in receive.
        menu.getMenu().add(t("تسجيل الخروج")).setOnMenuItemClickListener(item -> { main.evaluateJavascript("window.rafiqAgencyLogout59&&window.rafiqAgencyLogout59()", null); return true; });
        menu.show();
    }

    /**
     * Callbacks act only for a live WebView that is still this activity's main or popup view and
     * whose current URL passes the page policy.
     */
    private boolean valid(WebView view){ return !leaving && view != null && AgencyWebPolicy.page(view.getUrl()) && (view == main || view == popup); }

    /**
     * Creates a WebView with shared settings and clients; it is used for main and for every popup,
     * so both get the same restrictions.
     */
    private WebView createWeb(){
        WebView web = new WebView(this); web.setBackgroundColor(0xfffbfaf7);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setTextZoom(100);
        settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true);
        // File and content URL access are turned off; uploads reach the page only through the
        // picker handled in onShowFileChooser.
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSafeBrowsingEnabled(true);
        // Multiple-window support lets window.open reach onCreateWindow, where at most one popup
        // is allowed.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT); settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true); settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setUserAgentString(settings.getUserAgentString() + " RafiqAgency/68");
        CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        web.setWebViewClient(new WebViewClient(){
            // Allowed pages load in place. Others are cancelled, and a toast appears only for
            // main-frame navigations, so blocked subframe loads stay silent.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){ if(AgencyWebPolicy.page(request.getUrl().toString())) return false; if(request.isForMainFrame()) toast("هذا الرابط غير متاح داخل لوحة رفيق."); return true; }
            // The older URL-only variant applies the same page rule without a toast.
            @Override public boolean shouldOverrideUrlLoading(WebView view,String url){ return !AgencyWebPolicy.page(url); }
            // Resources outside the policy get an empty 403 response instead of a network load.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){ return AgencyWebPolicy.resource(request.getUrl().toString()) ? null : new WebResourceResponse("text/plain","UTF-8",403,"Blocked",Collections.emptyMap(),new ByteArrayInputStream(new byte[0])); }
            // The old port is closed at every page start, because a new document must go through
            // connect again. Disallowed URLs other than about:blank are stopped here.
            @Override public void onPageStarted(WebView view,String url,Bitmap icon){ closePort(view); if(!AgencyWebPolicy.page(url) && !"about:blank".equals(url)){ view.stopLoading(); return; } if(!leaving){ warning.setVisibility(android.view.View.GONE); loading.setVisibility(android.view.View.VISIBLE); } }
            // Once a valid page finishes, the progress bar is hidden, a new port is set up and the
            // current session cookie is saved.
            @Override public void onPageFinished(WebView view,String url){ if(!valid(view)) return; loading.setVisibility(android.view.View.GONE); connect(view); saveCookie(); }
            @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){ if(request.isForMainFrame()) showError("تعذر فتح لوحة التحكم. تحقق من الإنترنت ثم اختر تحديث الصفحة."); }
            @Override public void onReceivedHttpError(WebView view,WebResourceRequest request,WebResourceResponse response){ if(request.isForMainFrame()) showError("الخدمة غير متاحة مؤقتًا. أعد تحديث الصفحة."); }
            // Certificate errors are always cancelled; there is no path that proceeds past them.
            @Override public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError errors){ handler.cancel(); showError("تعذر التحقق من الاتصال الآمن."); }
            // Returning true keeps the app alive after the renderer dies. The exit is posted to
            // run after this callback and keeps the session.
            @Override public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail){ toast("توقفت صفحة لوحة التحكم. افتحها من جديد."); handler.post(() -> leave(true)); return true; }
        });
        web.setWebChromeClient(new WebChromeClient(){
            @Override public void onProgressChanged(WebView view,int progress){ if(!leaving){ loading.setProgress(progress); if(progress == 100) loading.setVisibility(android.view.View.GONE); } }
            // A popup is allowed only from a valid view, only when none exists and not while
            // printing. The new WebView is handed back through the transport message, and
            // returning true confirms the window was created.
            @Override public boolean onCreateWindow(WebView view,boolean dialog,boolean user,Message message){ if(!valid(view) || popup != null || printing) return false; popup = createWeb(); content.addView(popup,new FrameLayout.LayoutParams(-1,-1)); WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj; transport.setWebView(popup); message.sendToTarget(); return true; }
            // While a print job is open the popup is kept, since the print adapter may have been
            // made from it.
            @Override public void onCloseWindow(WebView view){ if(view == popup && !printing) closePopup(); }
            // A picker that is still pending is answered with null so its page is not left
            // waiting. If no activity can handle the intent, the new callback is answered with
            // null at once and cleared.
            @Override public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> callback,FileChooserParams params){ if(!valid(view)) return false; if(chooser != null) chooser.onReceiveValue(null); chooser = callback; Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/pdf","image/jpeg","image/png","application/json"}); intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE); try{ startActivityForResult(intent,PICK);} catch(Exception ignored){ chooser.onReceiveValue(null); chooser=null; toast("تعذر فتح اختيار الملفات."); } return true; }
            // Runs on the UI thread because requestMedia touches activity fields and may start a
            // permission dialog.
            @Override public void onPermissionRequest(PermissionRequest request){ runOnUiThread(() -> requestMedia(web, request)); }
            @Override public void onPermissionRequestCanceled(PermissionRequest request){ if(permission == request) permission = null; }
        });
        // Plain downloads are not handled; files leave the page only through the "save" message.
        web.setDownloadListener((url,agent,disposition,mime,size) -> toast("استعمل زر تحميل الوثيقة داخل لوحة التحكم."));
        return web;
    }

    /**
     * Sets up a message channel with the current document in two steps: the page is first given a
     * random nonce, then one end of the channel is posted with that nonce in the message.
     */
    private void connect(WebView web){
        closePort(web); String nonce = UUID.randomUUID().toString(); String url = web.getUrl();
        web.evaluateJavascript("window.rafiqAgencyPrepare59&&window.rafiqAgencyPrepare59(" + JSONObject.quote(nonce) + ")", value -> {
            // The URL is captured before the script runs; if the view navigated meanwhile, no
            // channel is made for the new document.
            if(!valid(web) || !AgencyWebPolicy.sameDocument(url, web.getUrl())) return;
            WebMessagePort[] ports = web.createWebMessageChannel(); this.ports.put(web, ports[0]);
            ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback(){
                @Override public void onMessage(WebMessagePort port, WebMessage message){
                    // Messages are dropped if the view is no longer valid, if this port has since
                    // been replaced, or if the document has changed.
                    if(!valid(web) || AgencyDashboardActivity.this.ports.get(web) != port || !AgencyWebPolicy.sameDocument(url, web.getUrl())) return;
                    receive(web, message.getData());
                }
            }, handler);
            // The posted message is addressed to ORIGIN, so only a document from that origin
            // receives port 1.
            web.postWebMessage(new WebMessage("RAFIQ_AGENCY_PORT_59:" + nonce, new WebMessagePort[]{ports[1]}), Uri.parse(ORIGIN));
        });
    }

    /**
     * Port close errors are ignored so cleanup can continue.
     */
    private void closePort(WebView web){ WebMessagePort port = ports.remove(web); if(port != null) try { port.close(); } catch (Exception ignored) {} }

    /**
     * Parses a JSON message and switches on its "kind"; unknown kinds are ignored and parse errors
     * show a generic toast.
     */
    private void receive(WebView web,String data){
        // Null data or data longer than this limit is dropped before parsing.
        if(data == null || data.length() > 22373717) return;
        try{
            JSONObject object = new JSONObject(data); String kind = object.optString("kind");
            switch(kind){
                case "print": requestPrint(web); break;
                case "logout":
                    // The stored session is removed whether or not the server confirmed logout; an
                    // unconfirmed logout adds a toast, then the activity exits without keeping the
                    // session.
                    secure.remove(COOKIE_KEY); if(!object.optBoolean("confirmed")) toast("تم الخروج من هذا الهاتف. تعذر تأكيد إنهاء الجلسة بسبب انقطاع الاتصال."); leave(false); break;
                case "error": toast(object.optString("message", "تعذر إتمام العملية.")); break;
                case "save":
                    // Only one save runs at a time. The epoch is saved so a result that arrives
                    // after an exit can be detected, and the name and MIME type are cleaned
                    // through AgencyWebPolicy before use.
                    if(saveBusy || export != null) return; saveBusy = true; int state = epoch; String encoded = object.optString("data"); String name = AgencyWebPolicy.filename(object.optString("name")); String mime = AgencyWebPolicy.mime(object.optString("mime"));
                    // Base64 is decoded on the worker thread. An empty result or one over 16777216
                    // bytes fails, and the flag is reset on the main thread either way. The bytes
                    // are kept only if the epoch still matches, and export is cleared again if the
                    // save dialog cannot start.
                    worker.execute(() -> { try{ byte[] bytes = Base64.decode(encoded, Base64.DEFAULT); if(bytes.length == 0 || bytes.length > 16777216) throw new IOException("size"); runOnUiThread(() -> { saveBusy = false; if(leaving || state != epoch) return; export = bytes; exportName = name; exportMime = mime; try{ startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(exportMime).putExtra(Intent.EXTRA_TITLE, exportName), SAVE); } catch(Exception e){ export=null; toast("تعذر فتح حفظ الملف."); } }); } catch(Exception e){ runOnUiThread(() -> { saveBusy=false; if(!leaving) toast("تعذر تجهيز الملف للحفظ."); }); } });
                    break;
                default: break;
            }
        } catch (Exception e) { toast("تعذر تنفيذ الطلب داخل لوحة التحكم."); }
    }

    /**
     * At most one print job at a time. The page's adapter is wrapped so that finishing can reset
     * the flag, fire afterprint in the page and run any exit held back during printing. If print
     * fails to start, the flag is reset at once.
     */
    private void requestPrint(WebView web){ if(!valid(web) || printing) return; PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE); if(manager == null){ toast("خدمة الطباعة غير متاحة على هذا الهاتف."); return; } printing = true; PrintDocumentAdapter source = web.createPrintDocumentAdapter("Rafiq-Agency"); PrintDocumentAdapter wrapped = new PrintDocumentAdapter(){
        @Override public void onStart(){ source.onStart(); }
        @Override public void onLayout(PrintAttributes oldAttributes,PrintAttributes newAttributes,CancellationSignal cancel,LayoutResultCallback callback,Bundle metadata){ source.onLayout(oldAttributes,newAttributes,cancel,callback,metadata); }
        @Override public void onWrite(PageRange[] pages,ParcelFileDescriptor destination,CancellationSignal cancel,WriteResultCallback callback){ source.onWrite(pages,destination,cancel,callback); }
        @Override public void onFinish(){ source.onFinish(); handler.post(() -> { printing=false; if(valid(web)) web.evaluateJavascript("window.dispatchEvent(new Event('afterprint'))", null); if(closing) leave(!closeDrop); }); }
    }; try{ manager.print(t("مطبوعات رفيق"), wrapped, new PrintAttributes.Builder().build()); } catch(Exception e){ printing=false; toast("تعذر بدء الطباعة."); } }

    /**
     * Only valid views with an origin approved by AppContract.trusted get media access. A newer
     * request denies the older one, and any resource other than audio or video capture denies the
     * whole request. If every needed runtime permission is already held, the request is granted at
     * once. Example: audio and video with CAMERA already held asks the system only for
     * RECORD_AUDIO.
     */
    private void requestMedia(WebView web,PermissionRequest request){ if(!valid(web) || !AppContract.trusted(request.getOrigin().toString())){ request.deny(); return; } if(permission != null) permission.deny(); permission=request; List<String> needed = new ArrayList<>(); for(String resource : request.getResources()){ String value = resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) ? Manifest.permission.RECORD_AUDIO : resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) ? Manifest.permission.CAMERA : null; if(value == null){ request.deny(); permission=null; return; } if(checkSelfPermission(value) != PackageManager.PERMISSION_GRANTED) needed.add(value); } if(needed.isEmpty()){ AudioSessionCoordinator.releaseForLive(); request.grant(request.getResources()); permission=null; } else requestPermissions(needed.toArray(new String[0]),MEDIA); }

    /**
     * Grants only if there is at least one result, no exit has started and every result is
     * granted; results of granted then denied deny the request. The pending request is cleared
     * either way.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results){ super.onRequestPermissionsResult(requestCode,permissions,results); if(requestCode != MEDIA || permission == null) return; boolean granted = results.length > 0 && !leaving; for(int result : results) granted &= result == PackageManager.PERMISSION_GRANTED; if(granted){ AudioSessionCoordinator.releaseForLive(); permission.grant(permission.getResources()); } else permission.deny(); permission=null; }

    /**
     * File picks keep at most the first 20 items and only content URIs; an empty list is answered
     * as null. For saves, export is taken and cleared at once so a new save can start, and the
     * write runs on the worker only for an OK result with a content URI.
     */
    @Override protected void onActivityResult(int requestCode,int result,Intent data){ super.onActivityResult(requestCode,result,data); if(requestCode == PICK && chooser != null){ List<Uri> files = new ArrayList<>(); if(result == RESULT_OK && data != null){ if(data.getClipData() != null) for(int i=0;i<Math.min(20,data.getClipData().getItemCount());i++){ Uri uri=data.getClipData().getItemAt(i).getUri(); if(uri != null && "content".equals(uri.getScheme())) files.add(uri);} else if(data.getData() != null && "content".equals(data.getData().getScheme())) files.add(data.getData()); } chooser.onReceiveValue(files.isEmpty()?null:files.toArray(new Uri[0])); chooser=null; } if(requestCode == SAVE){ byte[] bytes = export; export=null; if(result == RESULT_OK && data != null && data.getData() != null && "content".equals(data.getData().getScheme()) && bytes != null){ Uri uri=data.getData(); worker.execute(() -> { try(OutputStream stream = getContentResolver().openOutputStream(uri,"w")){ if(stream == null) throw new IOException("unavailable"); stream.write(bytes); runOnUiThread(() -> { if(!leaving) toast("تم حفظ الملف."); }); } catch(Exception e){ runOnUiThread(() -> { if(!leaving) toast("تعذر حفظ الملف. أعد المحاولة."); }); } }); } } }

    private void showError(String message){ if(leaving) return; loading.setVisibility(android.view.View.GONE); warning.setText(t(message)); warning.setVisibility(android.view.View.VISIBLE); }
    /**
     * The cleaned cookie replaces the stored one, or an empty result removes it. Nothing is
     * written before initialization or after an exit has started, and a failed store write is
     * ignored.
     */
    private void saveCookie(){ if(!initialized || leaving) return; String clean = AgencyWebPolicy.cookie(CookieManager.getInstance().getCookie(ORIGIN)); if(clean.isEmpty()) secure.remove(COOKIE_KEY); else try{ secure.put(COOKIE_KEY, clean); } catch(Exception ignored) {} CookieManager.getInstance().flush(); }
    /**
     * The field is cleared before the view is destroyed so that visible() and valid() stop
     * treating it as live.
     */
    private void closePopup(){ WebView view=popup; if(view==null) return; popup=null; closePort(view); content.removeView(view); view.stopLoading(); view.destroy(); }
    /**
     * The stored cookie must be saved before leaving is set, because saveCookie returns early once
     * leaving is true. While a print job is open, the exit is deferred through closing, and the
     * print adapter's onFinish calls leave again, keeping the session only if no deferred exit
     * asked to drop it. Raising epoch makes any save still being decoded drop its result.
     */
    private void leave(boolean preserve){ if(leaving) return; if(printing){ closing=true; if(!preserve) closeDrop=true; toast("أكمل نافذة الطباعة للرجوع."); return; } if(preserve) saveCookie(); else secure.remove(COOKIE_KEY); leaving=true; epoch++; if(permission != null){ permission.deny(); permission=null; } CookieManager cookies=CookieManager.getInstance();
        // Finish only once the expired session cookie has been set.
        cookies.setCookie(ORIGIN,"rafiq_v2=; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=0",deleted -> { cookies.flush(); WebStorage.getInstance().deleteAllData(); AgencyDashboardActivity.super.finish(); });
    }
    /**
     * Back closes the popup first, unless a print job is open, then walks main's history, and only
     * then leaves with the session kept.
     */
    @Override public void onBackPressed(){ if(popup != null){ if(!printing) closePopup(); return; } if(main != null && main.canGoBack()) main.goBack(); else leave(true); }
    /**
     * Every finish call goes through leave, and the real finish runs only inside leave's cookie
     * callback.
     */
    @Override public void finish(){ leave(true); }
    @Override protected void onPause(){ saveCookie(); super.onPause(); }
    /**
     * Saves the cookie unless an exit already handled it, then answers pending picker and
     * permission callbacks, closes all ports, stops the worker and destroys both WebViews.
     */
    @Override protected void onDestroy(){ if(!leaving) saveCookie(); leaving=true; epoch++; if(chooser != null){ chooser.onReceiveValue(null); chooser=null; } if(permission != null){ permission.deny(); permission=null; } for(WebMessagePort port : ports.values()) try { port.close(); } catch (Exception ignored) {} ports.clear(); export=null; worker.shutdown(); if(popup != null){ content.removeView(popup); popup.destroy(); popup=null; } if(main != null){ content.removeView(main); main.destroy(); main=null; } super.onDestroy(); }
}
