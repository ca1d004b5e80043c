/*
 * Wraps Android on-device speech recognition and text-to-speech for one Activity, reporting each
 * listen through a ServerVoice.Result and reporting the listening/speaking state through an
 * optional ServerVoice.State. A shared generation counter ties each recognizer or utterance
 * callback to the request that started it. cancel bumps that counter, so late callbacks from an
 * older request are ignored. The speech engine is created lazily, and a pending speak request
 * waits until it finishes initialising; after close, listen does nothing and speak just runs its
 * callback.
 */
package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

final class LocalVoice {
    /**
     * These methods exist only from API 31, so they sit in their own class and are called only
     * after the SDK check in listen.
     */
    private static final class Api31 {
        static boolean available(Activity activity) { return SpeechRecognizer.isOnDeviceRecognitionAvailable(activity); }
        static SpeechRecognizer create(Activity activity) { return SpeechRecognizer.createOnDeviceSpeechRecognizer(activity); }
    }
    private final Activity activity; private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * generation is bumped by every cancel and listen; callbacks compare their captured value
     * against it.
     */
    private TextToSpeech tts; private SpeechRecognizer sr; private boolean ready, closed; private int generation;
    private ServerVoice.State state; private Runnable completed, pending;
    LocalVoice(Activity activity) { this.activity = activity; }
    void state(ServerVoice.State s) { state = s; }
    /**
     * The arguments are listening, speaking and a level, where -1 marks end of speech.
     */
    private void show(boolean l,boolean s,float v) { ServerVoice.State x=state; if(x!=null) x.changed(l,s,v); }
    void listen(String code, ServerVoice.Result r) { listen(code, r, false); }
    private void listen(final String code, final ServerVoice.Result r, final boolean arab) {
        cancel(); if(closed) return;
        // The user is asked for the permission and given a message at once, so the listen does not
        // start until they tap again.
        if(activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){ activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},6902); r.done("","اسمح بالميكروفون ثم أعد الضغط."); return; }
        if(Build.VERSION.SDK_INT<31||!Api31.available(activity)){ r.done("","الصوت المحلي غير متاح على هذا الهاتف. تقدر تكتب سؤالك."); return; }
        // cancel has already bumped the counter, so a new listen after generation 4 runs as 6.
        final int g=++generation;
        // The RMS value is scaled into 0..1 (4 gives 0.4, 12 clamps to 1). For any code but "fr",
        // a first language error retries once with the fallback locale. Results pass on the top
        // hypothesis, or an empty string when there is none.
        try { sr=Api31.create(activity); sr.setRecognitionListener(new RecognitionListener(){public void onReadyForSpeech(Bundle b){if(g==generation)show(true,false,0);} public void onBeginningOfSpeech(){} public void onRmsChanged(float x){if(g==generation)show(true,false,Math.max(0,Math.min(1,x/10)));} public void onBufferReceived(byte[] b){} public void onEndOfSpeech(){if(g==generation)show(false,false,-1);} public void onError(int e){if(g!=generation)return; if(!arab&&!code.equals("fr")&&(e==SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED||e==SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)){cancel();listen(code,r,true);return;} cancel(); r.done("",e==SpeechRecognizer.ERROR_NO_MATCH?"ما سمعتش مليح. أعد المحاولة أو اكتب السؤال.":"لغة الصوت المحلية غير جاهزة. استعمل الكتابة أو ثبّت لغة الصوت من إعدادات الهاتف.");} public void onResults(Bundle b){if(g!=generation)return;ArrayList<String> v=b==null?null:b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);cancel();r.done(v!=null&&!v.isEmpty()?v.get(0):"","");} public void onPartialResults(Bundle b){} public void onEvent(int t,Bundle b){}});
        // With "fr" the tag is fr-FR; otherwise it is ar-DZ, or ar-SA on the retry.
        Intent i=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE,code.equals("fr")?"fr-FR":(arab?"ar-SA":"ar-DZ")).putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE,true).putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,1); sr.startListening(i);
        } catch(RuntimeException e){cancel(); r.done("","التعرّف المحلي غير متاح. اكتب سؤالك.");}
    }
    /**
     * stopListening lets the recognizer deliver the speech heard so far, while cancel drops it
     * without a result.
     */
    void finish(boolean cancel) { if(cancel) cancel(); else if(sr!=null) try { sr.stopListening(); } catch(RuntimeException e) { cancel(); } }
    void speak(String text,String code,Runnable done) {
        if(closed){ if(done!=null) done.run(); return; }
        // g is read after cancel, so this request owns the new generation.
        cancel(); final int g=generation;
        pending=() -> {
            if(closed || g!=generation)return;
            Voice v=null; Set<Voice> voices=tts.getVoices();
            // First installed offline voice for the language, preferring the regional one
            if(voices!=null) for(Voice x: voices) if(!x.isNetworkConnectionRequired()&&x.getLocale().getLanguage().equals(code)&&(x.getFeatures()==null||!x.getFeatures().contains("notInstalled"))){if(v==null)v=x; if(x.getLocale().getCountry().equals(code.equals("fr")?"FR":"DZ")){v=x;break;}}
            if(v==null){ Toast.makeText(activity,"الصوت المحلي لهذه اللغة غير مثبت؛ الرد متاح للقراءة.",Toast.LENGTH_LONG).show(); if(done!=null)done.run(); return; }
            tts.setVoice(v);
            // The utterance ID carries g so the progress listener can match completions to this
            // request; if the engine refuses at once, finishSpeech runs right away.
            completed=done; show(false,true,0); int result=tts.speak(text,TextToSpeech.QUEUE_FLUSH,null,"rafiq66-"+g); if(result==TextToSpeech.ERROR) finishSpeech();
        };
        // Engine callbacks are posted to the main handler. If setup fails, the engine is released
        // and set to null, so the next speak tries again.
        if(tts==null) tts=new TextToSpeech(activity,status -> { ready=status==TextToSpeech.SUCCESS; if(ready) { tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){public void onStart(String u){} public void onDone(String u){handler.post(()->{if(u.equals("rafiq66-"+generation))finishSpeech();});} public void onError(String u){handler.post(()->{if(u.equals("rafiq66-"+generation))finishSpeech();});}}); Runnable p=pending; pending=null; if(p!=null) p.run(); } else { pending=null; if(tts!=null){tts.shutdown();tts=null;} if(done!=null) done.run(); } });
        else if(ready) { Runnable p=pending; pending=null; p.run(); }
    }
    /**
     * completed is cleared before it runs, so a second done or error event cannot fire it twice.
     */
    private void finishSpeech() { show(false,false,0); Runnable d=completed; completed=null; if(d!=null)d.run(); }
    /**
     * Stopping the engine can still fire onDone for the old ID, but that ID no longer matches the
     * new generation.
     */
    void cancel() { generation++; pending=null; completed=null; if(sr!=null){try{sr.cancel();sr.destroy();}catch(RuntimeException ignored){}sr=null;} if(tts!=null)tts.stop(); show(false,false,0); }
    /**
     * closed blocks further listening and speaking, and dropping state stops updates to the UI.
     */
    void close(){cancel(); closed=true; if(tts!=null){tts.shutdown();tts=null;} state=null;}
}
