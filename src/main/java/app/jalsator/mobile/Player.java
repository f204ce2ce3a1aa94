/*
 * Hosts a web interface in a WebView and adds native players and remote-control handling around
 * it. Pages load from a fixed virtual origin. The request interceptor serves pages from the app's
 * assets, serves images and pairing data, and proxies remote fetches through load(). Script calls
 * native code through the Playback bridge, which posts UI work to the main thread, and native code
 * calls page functions through evaluateJavascript. Key events go first to an open on-demand
 * player, then to the live view, then to hold timing for confirm keys. The pairing server is
 * shared across threads, so it is volatile and is created and closed under the activity's monitor.
 */
package app.jalsator.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class Player extends Activity {
    /**
     * Virtual origin for the page. The interceptor answers any request outside this prefix with an
     * empty 404.
     */
    static final String HOME="https://appassets.androidplatform.net/";
    WebView page;
    /**
     * Pending file-chooser callback, at most one at a time. It must receive a value, null for
     * cancel, before it is replaced or dropped.
     */
    ValueCallback<Uri[]> chooser;
    /**
     * Volatile because the bridge thread reads it without a lock while the UI thread may replace
     * or clear it.
     */
    volatile PairServer server;
    /**
     * Non-null while on-demand playback is open. Live tuning, key routing and resume logic check
     * it.
     */
    Vod video;
    FrameLayout root;
    Live liveView;
    LinearLayout panel, row;
    TextView title, program;
    ProgressBar elapsed;
    /**
     * selected is the highlighted panel button, 0 to 4, and resets to 1 on each fresh open.
     * categoryKey holds the confirm key now held, or 0 if none, and categoryDown is its press
     * time. categoryLong marks a system long press. wasStopped is set by onStop so onResume can
     * resume a channel.
     */
    int selected=1, categoryKey; long categoryDown; boolean categoryLong, wasStopped;
    /**
     * Written from the bridge thread by categoryFocus and read on the UI thread in
     * dispatchKeyEvent.
     */
    volatile boolean categoryControl;
    /**
     * One shared instance, so removeCallbacks can cancel any dismissal scheduled earlier.
     */
    final Runnable dismissPanel=()->hidePanel();
    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle bundle){super.onCreate(bundle);
        root=new FrameLayout(this); root.setBackgroundColor(0xff0c0d15); setContentView(root);
        // Pads the root by the system window insets so content stays clear of the system bars, and
        // passes the insets on unconsumed.
        root.setOnApplyWindowInsetsListener((view,insets)->{
            view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
            return insets;
        });
        page=new WebView(this); root.addView(page,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); page.setBackgroundColor(0xff0c0d15);
        WebSettings settings=page.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        // Without file, content or cookie access, the page reaches outside resources only through
        // the interceptor below.
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(false);
        page.setWebViewClient(new WebViewClient(){
            // Returning true blocks every navigation, so the page never leaves the virtual origin.
            @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){try{
                // Throwing here falls into the outer catch, which returns the empty 404.
                if(!request.getUrl().toString().startsWith(HOME))throw new IOException();
                // The path loses its leading slash, so "art", "inbox" and "read" act as fixed
                // native endpoints.
                String path=request.getUrl().getPath().substring(1);
                if(path.equals("art"))return Art.image(request.getUrl().getQueryParameter("url"));
                // When no pairing server exists, "inbox" falls through to the asset branch
                // instead.
                if(path.equals("inbox")&&server!=null)return new WebResourceResponse("application/octet-stream",null,new ByteArrayInputStream(server.take()));
                // Each network failure becomes a status code: timeout 504, unknown host 521, TLS
                // 525, bad URL 400, any other I/O error 523. The subclasses must come before
                // IOException. Errors that are not I/O errors reach the outer catch and give 404.
                if(path.equals("read")){try{return load(request.getRequestHeaders());}catch(SocketTimeoutException timeout){return failure(504);}catch(UnknownHostException missing){return failure(521);}catch(SSLException broken){return failure(525);}catch(MalformedURLException invalid){return failure(400);}catch(IOException error){return failure(523);}}
                if(path.isEmpty())path="index.html";
                // Only letters, digits, dots and hyphens pass, so a path with a slash, such as
                // "../x", cannot leave the asset root.
                if(!path.matches("[A-Za-z0-9.-]+"))throw new IOException();
                // The MIME type comes from the extension, and anything other than .js, .css or
                // .svg is sent as text/html.
                return new WebResourceResponse(path.endsWith(".js")?"application/javascript":path.endsWith(".css")?"text/css":path.endsWith(".svg")?"image/svg+xml":"text/html","UTF-8",getAssets().open(path));
            }catch(Exception e){return new WebResourceResponse("text/plain","UTF-8",404,"Unavailable",Collections.emptyMap(),new ByteArrayInputStream(new byte[]{}));}}
        });
        page.setWebChromeClient(new WebChromeClient(){@Override public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> callback,FileChooserParams params){
            // WebView expects an answer for each callback, so a chooser still pending is cancelled
            // with null first.
            if(chooser!=null)chooser.onReceiveValue(null); chooser=callback;
            // Request code 5 is matched in onActivityResult. If no activity can open documents,
            // the chooser is cancelled at once.
            try{startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),5);}catch(Exception error){chooser.onReceiveValue(null); chooser=null;}
            return true;
        }});
        liveView=new Live(this);
        // In fullscreen, a tap toggles the control panel. Otherwise the tap goes to the page as an
        // OK press.
        liveView.layer.setOnClickListener(view->{if(liveView.full){if(shown())hidePanel(); else showPanel(0);} else liveView.js("liveButton('ok')");});
        page.addJavascriptInterface(new Playback(),"SwarmNative");
        // On API 33 and later, back arrives through this dispatcher. Older versions use
        // onBackPressed, and both lead to back().
        if(Build.VERSION.SDK_INT>=33)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,()->back());
        page.loadUrl(HOME); page.requestFocus();
    }
    /**
     * Codes outside 400 to 599 become 502. For example, a 204 from the source gives 502, while a
     * 404 stays 404.
     */
    static WebResourceResponse failure(int code){int status=code>=400&&code<=599?code:502;return new WebResourceResponse("text/plain","UTF-8",status,"Source error",Collections.singletonMap("Cache-Control","no-store"),new ByteArrayInputStream(new byte[0]));}
    /**
     * Fetches the URL named in the X-Source request header for the page and streams the body back
     * with a size cap.
     */
    static WebResourceResponse load(Map<String,String> headers)throws Exception{
        // Uses a case-insensitive map so the X-Source, X-Mac and X-Token lookups work whatever
        // case the header names arrive in.
        Map<String,String> values=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        values.putAll(headers); URL url=new URL(Uri.decode(values.get("X-Source")));
        // A request counts as a catalog only when the path ends in /player_api.php and the action
        // is one of the three listing actions. For example, "...player_api.php?action=get_series"
        // qualifies, while action=get_live_categories does not. Catalogs get a larger cap, a
        // longer read timeout and compaction.
        boolean catalog=Arrays.asList("get_vod_streams","get_live_streams","get_series").contains(Uri.parse(url.toString()).getQueryParameter("action"))&&url.getPath().endsWith("/player_api.php");
        // The cap is 512 MiB for catalogs and 24 MiB for everything else.
        long limit=catalog?512L*1024*1024:24L*1024*1024;
        // Follows at most five redirects by hand and refuses a downgrade from https to http.
        for(int redirect=0;redirect<=5;redirect++){
            // Every hop, including each redirect target, is checked again: http or https only, no
            // user info, and a non-empty host.
            if(!("https".equals(url.getProtocol())||"http".equals(url.getProtocol()))||url.getUserInfo()!=null||url.getHost().isEmpty())throw new IOException();
            // Automatic redirects are off, so the checks above and the downgrade rule below apply
            // to every hop.
            HttpURLConnection connection=(HttpURLConnection)url.openConnection(); connection.setConnectTimeout(12000); connection.setReadTimeout(catalog?35000:18000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            // Credentials go only on the first request, so redirect targets never receive them. A
            // MAC must be 17 hex or colon characters, and its colons are sent as %3A. The token is
            // limited to a small character set.
            if(redirect==0){String mac=values.get("X-Mac"),token=values.get("X-Token"); if(mac!=null&&mac.matches("[A-Fa-f0-9:]{17}"))connection.setRequestProperty("Cookie","mac="+mac.replace(":","%3A")+"; stb_lang=en"); if(token!=null&&token.matches("[A-Za-z0-9._=-]+"))connection.setRequestProperty("Authorization","Bearer "+token);}
            int status=connection.getResponseCode();
            // Location is resolved against the current URL. A move from http to https is allowed,
            // and the reverse throws.
            if(status>=300&&status<400){URL next=new URL(url,connection.getHeaderField("Location")); connection.disconnect(); if("https".equals(url.getProtocol())&&!"https".equals(next.getProtocol()))throw new IOException(); url=next; continue;}
            // Any status other than 200 goes through failure(), including other 2xx codes.
            if(status!=200){connection.disconnect(); return failure(status);}
            // A declared length over the cap gives 413. An unknown length (-1) passes here and is
            // limited by the counting stream.
            if(connection.getContentLengthLong()>limit){connection.disconnect(); return failure(413);}
            // Aborts the body once more than the allowed number of bytes has been read.
            long allowed=limit; InputStream raw=new FilterInputStream(connection.getInputStream()){long left=allowed; @Override public int read(byte[] buffer,int offset,int length)throws IOException{int count=super.read(buffer,offset,length); if(count>0&&(left-=count)<0)throw new IOException(); return count;} @Override public int read()throws IOException{int value=super.read(); if(value>=0&&--left<0)throw new IOException(); return value;}};
            // The disconnect action is handed to MovieCatalog.compact together with the stream.
            if(catalog)raw=MovieCatalog.compact(raw,connection::disconnect);
            // The status is always 200 and the type text/plain, whatever the source declared.
            // no-store keeps the WebView from caching the body.
            return new WebResourceResponse("text/plain","UTF-8",200,"OK",Collections.singletonMap("Cache-Control","no-store"),raw);
        }
        // Reached only after a sixth redirect. The interceptor maps this IOException to 523.
        throw new IOException();
    }
    /**
     * Synchronized with link(), so closing cannot interleave with creating a server.
     */
    synchronized void unlinkServer(){if(server!=null)server.close(); server=null;}
    /**
     * Bridge methods run on a WebView background thread, so each method that touches views posts
     * that work with runOnUiThread.
     */
    public class Playback{
        @JavascriptInterface public void searchIme(){runOnUiThread(()->{
            if(isFinishing()||isDestroyed()||!page.hasFocus())return;
            // After 120 ms it checks again that the page still has focus and accepts text before
            // asking for the soft keyboard.
            page.postDelayed(()->{if(page.hasFocus()&&page.onCheckIsTextEditor())getSystemService(InputMethodManager.class).showSoftInput(page,0);},120);});}
        @JavascriptInterface public int decoderMode(){return getSharedPreferences("playback",MODE_PRIVATE).getInt("decoder",0);}
        @JavascriptInterface public boolean maxQuality(){return getSharedPreferences("playback",MODE_PRIVATE).getBoolean("maximum",false);}
        /**
         * A mode outside 0 to 3 discards the whole call, including the max flag. Saved changes
         * also clear the live view's vlcPreferred cache.
         */
        @JavascriptInterface public void playbackPrefs(int mode,boolean max){if(mode<0||mode>3)return;getSharedPreferences("playback",MODE_PRIVATE).edit().putInt("decoder",mode).putBoolean("maximum",max).apply();runOnUiThread(()->{if(!isDestroyed())liveView.vlcPreferred.evictAll();});}
        @JavascriptInterface public void categoryFocus(boolean active){categoryControl=active;}
        /**
         * The message shows only if the ticket matches the current live request, so a late report
         * from an earlier tune is dropped.
         */
        @JavascriptInterface public void noVideo(int ticket,String message){runOnUiThread(()->{if(liveView.active&&liveView.ticket==ticket){liveView.label.setText(message);liveView.label.setVisibility(View.VISIBLE);}});}
        /**
         * Ignored while the panel is hidden. Each call restarts the dismissal: exactly 12000 keeps
         * the panel for 12 s, and any other value for 6.5 s.
         */
        @JavascriptInterface public void info(String channel,String now,int position,String a,String b,String c,String d,String e,int duration){runOnUiThread(()->{
            if(!shown())return;
            panel.removeCallbacks(dismissPanel); panel.postDelayed(dismissPanel,duration==12000?12000:6500);
            title.setText(liveView.stats()+"   ·   "+channel); program.setText(now);
            // A negative position hides the bar. Otherwise the position is measured against the
            // bar's maximum of 1000.
            elapsed.setVisibility(position<0?View.INVISIBLE:View.VISIBLE); elapsed.setProgress(position);
            // The five labels fill the five panel buttons in order, left to right.
            String[] labels={a,b,c,d,e}; for(int i=0;i<5;i++)((TextView)row.getChildAt(i)).setText(labels[i]);});}
        /**
         * Only a YouTube watch URL with an 11-character id is accepted. If no app can open it, the
         * page shows a notice.
         */
        @JavascriptInterface public void trailer(String url){if(url==null||!url.matches("https://www[.]youtube[.]com/watch[?]v=[A-Za-z0-9_-]{11}"))return;runOnUiThread(()->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(ActivityNotFoundException missing){page.evaluateJavascript("notify(t('Geen trailer-app beschikbaar','No trailer app available','Fragman uygulaması yok'))",null);}});}
        @JavascriptInterface public void checkUpdates(){runOnUiThread(()->Update22.check(Player.this,"https://updates.example/update.json"));}
        /**
         * The art cache is cleared at once on the bridge thread. The WebView cache and the
         * vlcPreferred cache are cleared on the UI thread.
         */
        @JavascriptInterface public void clearMediaCache(){Art.cache.evictAll();runOnUiThread(()->{if(!isDestroyed()){page.clearCache(true);liveView.vlcPreferred.evictAll();}});}
        /**
         * Accepts only http or https URLs that end in .m3u8 and passes true as the extra flag.
         * Like tune(), it is ignored while on-demand playback is open.
         */
        @JavascriptInterface public void tuneXt(String url,int ticket,String rawStreamId){if(!(url.startsWith("http://")||url.startsWith("https://"))||!url.endsWith(".m3u8"))return;runOnUiThread(()->{if(!isDestroyed()&&video==null)liveView.request(url,ticket,rawStreamId,true);});}
        @JavascriptInterface public void tune(String url,int ticket,String rawStreamId){if(!(url.startsWith("http://")||url.startsWith("https://")))return;runOnUiThread(()->{if(!isDestroyed()&&video==null)liveView.request(url,ticket,rawStreamId);});}
        /**
         * Hiding the live view also hides the panel, so no controls float over the page.
         */
        @JavascriptInterface public void place(double x,double y,double w,double h,boolean shown){runOnUiThread(()->{if(!isDestroyed()){if(!shown)hidePanel();liveView.position((float)x,(float)y,(float)w,(float)h,shown);}});}
        @JavascriptInterface public void stopLive(){runOnUiThread(()->{if(!isDestroyed()){hidePanel();liveView.stop();}});}
        /**
         * Creates the pairing server lazily, at most one, under the activity's monitor and gives
         * it the asset opener. It returns JSON with the url and the challenge, or "{}" if setup
         * throws.
         */
        @JavascriptInterface public String link(){synchronized(Player.this){try{if(server==null)server=new PairServer(PairServer.address(),name->getAssets().open(name));return new JSONObject().put("url","http://"+server.host+"/").put("challenge",server.challenge).toString();}catch(Exception setupProblem){return "{}";}}}
        @JavascriptInterface public void unlink(){unlinkServer();}
        /**
         * Copying the volatile field to a local keeps the null check and the read on the same
         * instance if unlink runs at the same time.
         */
        @JavascriptInterface public boolean waiting(){PairServer active=server;return active!=null&&active.packet!=null;}
        @JavascriptInterface public boolean received(){PairServer active=server;return active!=null&&active.reported;}
        /**
         * "pub:" followed by 64 hex digits is stored as pairPublic and returns. Otherwise the
         * status is set only for values under 262144 characters that start with "lists:" or match
         * saved or error forms. For example, "saved:42:partial" is accepted and "saved:1234567" is
         * not.
         */
        @JavascriptInterface public void report(String value){PairServer active=server;if(active!=null&&value!=null&&value.matches("pub:[a-f0-9]{64}")){active.pairPublic=value.substring(4);return;}if(active!=null&&value.length()<262144&&(value.startsWith("lists:")||value.matches("saved:[0-9]{1,6}(:partial)?|error:[a-z0-9_]{1,24}")))active.status=value;}
        @JavascriptInterface public void done(boolean saved){PairServer active=server; if(active!=null)active.status=saved?"ok":"failed";}
        /**
         * The tls token is checked even for audio-only, which passes null in its place. A new
         * player first hides the panel and stops live playback, and a call while one is open does
         * nothing.
         */
        @JavascriptInterface public void start(String url,String tls,boolean audioOnly){if(!(url.startsWith("https://")||url.startsWith("http://"))||!tls.matches("[a-zA-Z0-9_-]+"))return;runOnUiThread(()->{if(video!=null||isDestroyed()||isFinishing())return;hidePanel();if(liveView.active)liveView.stop();video=new Vod(Player.this,url,audioOnly?null:tls);});}
    }
    boolean shown(){return panel!=null&&panel.getVisibility()==View.VISIBLE;}
    int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * Also cancels any pending auto-dismiss, so a later timer cannot act on a panel shown again.
     */
    void hidePanel(){if(panel!=null){panel.removeCallbacks(dismissPanel);panel.setVisibility(View.GONE);}}
    TextView caption(int size){TextView text=new TextView(this); text.setTextColor(0xffffffff);text.setTextSize(size);text.setSingleLine();text.setEllipsize(TextUtils.TruncateAt.END);return text;}
    /**
     * Built lazily on the first showPanel: a bold title, a program line, a progress bar with
     * maximum 1000, and a row of five buttons. The panel is added hidden.
     */
    void makePanel(){
        panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(18),dp(10),dp(18),dp(14));
        panel.setBackgroundColor(0xf0101020);
        panel.addView(title=caption(18)); title.setTypeface(null,android.graphics.Typeface.BOLD);
        panel.addView(program=caption(14)); program.setTextColor(0xffdad4ff);
        elapsed=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); elapsed.setMax(1000);elapsed.setProgressTintList(ColorStateList.valueOf(0xffb49aff));panel.addView(elapsed,ViewGroup.LayoutParams.MATCH_PARENT,dp(14));
        row=new LinearLayout(this); row.setGravity(Gravity.CENTER); panel.addView(row,ViewGroup.LayoutParams.MATCH_PARENT,dp(48));
        // Each button keeps its own index for activate. Button 1 gets weight 1.35, so it is wider
        // than the others.
        for(int i=0;i<5;i++){final int button=i;TextView item=caption(14);item.setGravity(Gravity.CENTER);item.setOnClickListener(view->activate(button));LinearLayout.LayoutParams weight=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,i==1?1.35f:1);weight.setMargins(dp(2),dp(3),dp(2),dp(3));row.addView(item,weight);}
        root.addView(panel,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));hidePanel();
    }
    /**
     * If the panel is visible, the selection moves by direction and wraps mod 5. For example, 0
     * with -1 gives (0-1+5)%5=4. A fresh open resets the selection to 1. The call restarts the 6.5
     * s dismissal and asks the page for liveInfo(), which fills the panel through info().
     */
    void showPanel(int direction){if(panel==null)makePanel();selected=shown()?(selected+direction+5)%5:1;for(int i=0;i<5;i++){TextView item=(TextView)row.getChildAt(i);GradientDrawable shape=new GradientDrawable();shape.setCornerRadius(dp(10));shape.setColor(i==selected?0xffc7b5ff:0xff2b293e);item.setBackground(shape);item.setTextColor(i==selected?0xff151029:0xffffffff);}panel.setVisibility(View.VISIBLE);panel.removeCallbacks(dismissPanel);panel.postDelayed(dismissPanel,6500);liveView.js("liveInfo()");}
    /**
     * Button 4 switches the decoder. Buttons 0 to 3 map to minus, refresh, plus and ok, so button
     * 2 sends liveButton('plus').
     */
    void activate(int button){if(button==4){hidePanel();liveView.switchDecoder();return;}hidePanel();liveView.js("liveButton('"+new String[]{"minus","refresh","plus","ok"}[button]+"')");}
    void cancelCategoryKey(){
        // Tells the page the hold was abandoned, but only when a confirm key is actually being
        // held.
        if(categoryKey==0)return; categoryKey=0; page.evaluateJavascript("window.catCancelHold?.()",null);
    }
    void closeVideo(){
        // The field is cleared before close(), so a call made again during closing returns early.
        if(video==null)return; Vod closing=video; video=null; closing.close(); page.setVisibility(View.VISIBLE); page.requestFocus();
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event){
        if(video!=null&&video.key(event))return true;
        int key=event.getKeyCode();
        if(liveView!=null&&liveView.active){
            // Channel or page up means "now", and page or channel down means "guide". D-pad up and
            // down count only in fullscreen, so in windowed mode they still move focus in the
            // page.
            boolean now=key==KeyEvent.KEYCODE_PAGE_UP||key==KeyEvent.KEYCODE_CHANNEL_UP||(liveView.full&&key==KeyEvent.KEYCODE_DPAD_UP);
            boolean guide=key==KeyEvent.KEYCODE_PAGE_DOWN||key==KeyEvent.KEYCODE_CHANNEL_DOWN||(liveView.full&&key==KeyEvent.KEYCODE_DPAD_DOWN);
            boolean select=liveView.full&&(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||key==KeyEvent.KEYCODE_BUTTON_A);
            // Left and right open or move the panel on the first press only. Repeats and key-up
            // events are still consumed.
            if(liveView.full&&(key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT)){if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)showPanel(key==KeyEvent.KEYCODE_DPAD_LEFT?-1:1);return true;}
            // While the panel is shown, confirm activates the highlighted button instead of
            // reaching the page.
            if(liveView.full&&shown()&&select){if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)activate(selected);return true;}
            // Up and down fire on the first press and then on every fourth repeat (4, 8, ...).
            // Select fires only on the first press.
            if(now||guide||select){hidePanel();if(event.getAction()==KeyEvent.ACTION_DOWN&&(event.getRepeatCount()==0||(!select&&event.getRepeatCount()%4==0)))liveView.js(now?"liveButton('plus')":guide?"liveButton('minus')":"liveButton('ok')");return true;}
        }
        boolean category=key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_NUMPAD_ENTER||key==KeyEvent.KEYCODE_BUTTON_A||key==KeyEvent.KEYCODE_BUTTON_SELECT;
        // Any other key pressed, except back, ends a pending confirm-key hold.
        if(categoryKey!=0&&event.getAction()==KeyEvent.ACTION_DOWN&&!category&&key!=KeyEvent.KEYCODE_BACK)cancelCategoryKey();
        // Handled while the page has focus and no video is open, and either the page asked through
        // categoryFocus or this key is already the held one. That lets the release finish even
        // after categoryControl turns off.
        if(category&&video==null&&page.hasFocus()&&(categoryKey==key||categoryControl)){
            if(event.getAction()==KeyEvent.ACTION_DOWN){
                if(categoryKey==0&&event.getRepeatCount()==0){categoryKey=key;categoryDown=event.getDownTime();categoryLong=false;page.evaluateJavascript("window.catNativeOK?.(true,0)",null);}
                else if(categoryKey==key&&event.isLongPress())categoryLong=true;
            }else if(event.getAction()==KeyEvent.ACTION_UP&&categoryKey==key){
                // Duration is at least 500 ms once a long press was flagged. For example, a
                // flagged press released after 480 ms reports 500. A cancelled release sends
                // catCancelHold instead.
                long duration=Math.max(categoryLong?500:0,event.getEventTime()-categoryDown);categoryKey=0;page.evaluateJavascript(event.isCanceled()?"window.catCancelHold?.()":"window.catNativeOK?.(false,"+duration+")",null);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        // The update flow gets the first chance at each result.
        if(Update22.result(this,request))return;
        if(request!=5||chooser==null)return;
        // Only a content: URI is passed to the page. A cancel, missing data or any other scheme
        // answers null.
        Uri uri=result==RESULT_OK&&data!=null?data.getData():null;chooser.onReceiveValue(uri!=null&&"content".equals(uri.getScheme())?new Uri[]{uri}:null);chooser=null;
    }
    @Override public void onBackPressed(){back();}
    void back(){
        // Clears the held key without telling the page. Back goes first to the panel, then to the
        // video, then to the page's leave().
        categoryKey=0; if(shown())hidePanel(); else if(video!=null)video.requestExit(); else
        page.evaluateJavascript("typeof leave==='function' && leave()",value->{if(!"true".equals(value)&&!moveTaskToBack(true))finish();});
    }
    /**
     * Frees the image cache once memory runs low or the level is more severe.
     */
    @Override public void onTrimMemory(int level){super.onTrimMemory(level);if(level>=TRIM_MEMORY_RUNNING_LOW)Art.cache.evictAll();}
    /**
     * Runs the automatic update check only when the activity is focused and idle, with no video
     * and no panel showing.
     */
    private final Runnable checkRelease=()->{if(!isFinishing()&&!isDestroyed()&&hasWindowFocus()&&video==null&&!shown())Update22.auto(this,"https://updates.example/update.json");};
    @Override protected void onStop(){wasStopped=true;super.onStop();}
    @Override protected void onResume(){super.onResume();
        // The check is rescheduled 2.5 s after every resume and cancelled in onPause.
        page.removeCallbacks(checkRelease); page.postDelayed(checkRelease,2500);
        // After a stop, asks the page to resume its channel, but only if the page is on the home
        // tab with no boot, modal or playlist load in progress.
        if(wasStopped&&page!=null&&video==null&&!isFinishing())page.evaluateJavascript("if(typeof resumeChannel==='function'&&typeof tab!=='undefined'&&tab==='home'&&!liveBoot&&!modal.open&&!loadingPlaylist&&document.querySelector('.homeTabs'))resumeChannel(true)",null);wasStopped=false;if(video!=null)video.resume();
        if(liveView!=null)liveView.resume();
    }
    /**
     * Cancels the pending update check and any held confirm key before pausing the players.
     */
    @Override protected void onPause(){page.removeCallbacks(checkRelease);Update22.pause(this);cancelCategoryKey();if(liveView!=null)liveView.pause();if(video!=null)video.pause();super.onPause();}
    /**
     * Removes the bridge before destroying the WebView, so script cannot reach native code during
     * teardown.
     */
    @Override protected void onDestroy(){Update22.destroy(this);if(liveView!=null)liveView.destroy();unlinkServer();if(video!=null){video.close();video=null;}page.removeJavascriptInterface("SwarmNative");page.destroy();super.onDestroy();}
}
