/*
 * Records the user's speech, sends it to the server for transcription, and plays server-made
 * speech replies, falling back to the device's text-to-speech engine. There are two capture paths.
 * listen() goes through record(), which stops by itself on silence; beginHold() and finishHold()
 * serve press-and-hold. Both paths check the session, the microphone permission and a stored
 * consent flag first, showing consent inline or as a dialog. Every start and every cancel() bumps
 * an integer epoch, and each async callback compares it and the session key through current(), so
 * stale callbacks do nothing. The recorder, player, engine, temp files and audio lease are single
 * shared slots that cancel() releases together.
 */
package dz.ahtravel.rafiq;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Works on the main thread: the handler, the recorder callbacks and the posted engine callbacks
 * all read and write the same fields without locking.
 */
final class ServerVoice {
    /**
     * On failure text is empty and message explains why; on success message is empty; message is
     * "CANCELLED" when consent is declined, and also when consent is given in hold mode.
     */
    interface Result { void done(String text,String message); }
    /**
     * The handler runs the amplitude polls and the relayed engine callbacks; cancel() and each
     * stop path clear every pending callback on it at once.
     */
    private final Activity activity; private final ApiClient api; private final Handler handler=new Handler(Looper.getMainLooper());
    private MediaRecorder recorder; private File recording; private MediaPlayer player; private TextToSpeech fallback; private File playing;
    /**
     * epoch is the token of the newest operation; once closed is set, current() fails for good.
     */
    private AlertDialog dialog; private int epoch; private boolean closed; private AudioSessionCoordinator.Lease audioLease;
    /**
     * Filled by listen() while the microphone request is open, and read and cleared by
     * permission().
     */
    private String pendingLanguage,pendingCookie; private Result pendingPermission;
    /**
     * holdSend and captureSend stop the recorder and upload for the active hold or auto capture,
     * and are nulled once run; pendingConsent is the decline action of an open consent.
     */
    private Runnable holdSend,captureSend; private long holdStarted; private View consentView; private ViewGroup inlineHost; private Runnable pendingConsent;
    interface State{ void changed(boolean listening,boolean speaking,float amplitude); }
    private State state;
    /**
     * Negative amplitudes act as status codes: -3 while the microphone opens, -1 while waiting for
     * the server or engine, -2 when speech failed.
     */
    void setStateListener(State listener){state=listener;} private void state(boolean listening,boolean speaking,float amplitude){if(state!=null)state.changed(listening,speaking,amplitude);} 
    /**
     * Switching to another host first declines any open inline consent so its box is not left on
     * the old host; finishCapture prefers a hold over an auto capture.
     */
    void setInlineHost(ViewGroup host){if(inlineHost==host)return;if(pendingConsent!=null)pendingConsent.run();pendingConsent=null;clearConsentView();inlineHost=host;} void finishCapture(){Runnable task=holdSend!=null?holdSend:captureSend;if(task!=null)task.run();}
    private String loc(String ar,String fr){return Localization.isFrench(activity)?fr:ar;}
    /**
     * Also hides the inline host when the consent box was its only child.
     */
    private void clearConsentView(){View view=consentView;consentView=null;if(view!=null&&view.getParent() instanceof ViewGroup){ViewGroup parent=(ViewGroup)view.getParent();parent.removeView(view);if(parent==inlineHost&&parent.getChildCount()==0)parent.setVisibility(View.GONE);}}
    /**
     * The senior preference raises the text size from 12 to 16.
     */
    private Button consentButton(String text,boolean primary,Runnable action){Button b=new Button(activity);b.setText(text);b.setAllCaps(false);b.setTypeface(RafiqDesign.font(true));b.setTextSize(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("senior",false)?16:12);b.setIncludeFontPadding(false);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(0);b.setMinimumHeight(0);b.setPadding(dp(10),dp(4),dp(10),dp(4));b.setStateListAnimator(null);b.setTextColor(primary?Color.WHITE:0xFF75664D);b.setBackground(RafiqDesign.shape(activity,primary?0xFF75664D:0xFFF8F6F1,12));b.setOnClickListener(v->action.run());return b;}
    /**
     * Both actions share one done flag, so only the first click reports, and a click does nothing
     * once a newer operation or a session change has made the token stale. Accepting stores the
     * flag in "device" preferences; in hold mode it then reports CANCELLED, since the user must
     * press again, and otherwise recording starts at once.
     */
    private void consent(final String lang,final Result result,final boolean holdAfterConsent){final int token=++epoch;final String cookie=api.sessionKey();final boolean[] done={false};final Runnable[] cancel=new Runnable[1];cancel[0]=()->{if(done[0]||!current(token,cookie))return;done[0]=true;pendingConsent=null;clearConsentView();if(dialog!=null){dialog.dismiss();dialog=null;}state(false,false,0);result.done("","CANCELLED");};final Runnable[] accept=new Runnable[1];accept[0]=()->{if(done[0]||!current(token,cookie))return;done[0]=true;pendingConsent=null;clearConsentView();if(dialog!=null){dialog.dismiss();dialog=null;}activity.getSharedPreferences("device",Context.MODE_PRIVATE).edit().putBoolean("server_voice_consent",true).apply();if(holdAfterConsent){state(false,false,0);result.done("","CANCELLED");}else record(lang,result);};pendingConsent=cancel[0];String copy=loc("يُرسل صوتك إلى سيرفر رفيق وOpenAI لتفريغه. الرد صوت اصطناعي.","Votre voix est envoyée au serveur Rafiq et à OpenAI pour transcription. La réponse utilise une voix de synthèse.");if(holdAfterConsent)copy+=" "+loc("بعد الموافقة اضغط مطولاً للكلام.","Après votre accord, appuyez longuement pour parler.");
    // The inline path returns before any dialog is built; the two buttons share the row equally
    // with weight 1, at 48dp tall in senior mode and 40dp otherwise.
    if(inlineHost!=null){boolean dark=activity.getPreferences(Context.MODE_PRIVATE).getBoolean("dark",false);LinearLayout box=new LinearLayout(activity);box.setOrientation(LinearLayout.VERTICAL);box.setLayoutDirection(Localization.layoutDirection(activity));box.setPadding(dp(10),dp(8),dp(10),dp(8));box.setBackground(RafiqDesign.border(activity,dark?0xFF3A3223:0xFFF9F7F4,dark?0xFF5D5138:0xFFF0EBE1,16));TextView title=RafiqDesign.label(activity,loc("الخصوصية والصوت","Voix et confidentialité"),13,dark?0xFFF9F7F3:0xFF2D2A23,true);box.addView(title,new LinearLayout.LayoutParams(-1,-2));TextView text=RafiqDesign.label(activity,copy,12,dark?0xFFDED2BB:0xFF79756E,false);text.setPadding(0,dp(4),0,dp(6));box.addView(text,new LinearLayout.LayoutParams(-1,-2));LinearLayout actions=new LinearLayout(activity);actions.setGravity(Gravity.CENTER_VERTICAL);actions.setLayoutDirection(Localization.layoutDirection(activity));boolean senior=activity.getPreferences(Context.MODE_PRIVATE).getBoolean("senior",false);int h=dp(senior?48:40);Button ok=consentButton(loc("أوافق","J’accepte"),true,accept[0]);LinearLayout.LayoutParams os=new LinearLayout.LayoutParams(0,h,1);os.setMarginEnd(dp(6));actions.addView(ok,os);actions.addView(consentButton(loc("إلغاء","Annuler"),false,cancel[0]),new LinearLayout.LayoutParams(0,h,1));box.addView(actions,new LinearLayout.LayoutParams(-1,-2));consentView=box;inlineHost.addView(box,new ViewGroup.LayoutParams(-1,-2));inlineHost.setVisibility(View.VISIBLE);return;}
    // Back or an outside touch also runs cancel[0], so dismissing the dialog counts as declining.
    dialog=new AlertDialog.Builder(activity).setTitle(loc("الخصوصية والصوت","Voix et confidentialité")).setMessage(copy).setNegativeButton(loc("إلغاء","Annuler"),(d,w)->cancel[0].run()).setPositiveButton(loc("أوافق","J’accepte"),(d,w)->accept[0].run()).create();dialog.setOnCancelListener(d->cancel[0].run());dialog.show();RafiqDesign.polish(dialog,activity.getPreferences(Context.MODE_PRIVATE).getBoolean("dark",false));}
    /**
     * The interruption, info, poll and error paths may all try to report; this wrapper lets only
     * the first report through, and only while the token is current, after resetting the state to
     * idle.
     */
    private Result captureResult(int token,String cookie,Result delegate){final boolean[] done={false};return(text,message)->{if(done[0]||!current(token,cookie))return;done[0]=true;state(false,false,0);delegate.done(text,message);};}
    /**
     * Unlike listen(), a missing permission is requested but this call reports at once and does
     * not resume. A null lease throws AUDIO_BUSY into the catch below. A lease interruption stops
     * everything and reports through the once-only wrapper.
     */
    void beginHold(final String lang,final Result result){cancel();if(!api.hasSession()){result.done("",loc("سجل الدخول أولاً.","Connectez-vous d’abord."));return;}if(activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},6902);result.done("",loc("اسمح بالميكروفون ثم اضغط مطولاً للكلام.","Autorisez le microphone puis appuyez longuement pour parler."));return;}if(!activity.getSharedPreferences("device",Context.MODE_PRIVATE).getBoolean("server_voice_consent",false)){consent(lang,result,true);return;}final int token=++epoch;final String cookie=api.sessionKey();final Result rawRequested=result;final Result requested=captureResult(token,cookie,rawRequested);holdStarted=0;state(false,false,-3);try{audioLease=AudioSessionCoordinator.acquire(activity,true,reason->{handler.removeCallbacksAndMessages(null);holdSend=null;captureSend=null;releaseRecorder();requested.done("",loc("توقف الميكروفون بسبب مكالمة أو تغيّر جهاز الصوت. حاول مجددًا.","Microphone interrompu par un appel ou un changement audio. Réessayez."));});if(audioLease==null)throw new IOException("AUDIO_BUSY");recording=File.createTempFile("rafiq-voice-",".m4a",activity.getCacheDir());
    // The recorder takes 24 kHz AAC at 64 kbps, capped at 20 s and SPEECH_MAX_BYTES, and reaching
    // a cap sends at once. In holdSend, stop() throws when too little was captured, which is
    // reported as too short. A release after 200 ms fails the 350 ms check, so the file is deleted
    // instead of sent.
    recorder=new MediaRecorder();recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);recorder.setAudioSamplingRate(24000);recorder.setAudioEncodingBitRate(64000);recorder.setMaxDuration(20000);recorder.setMaxFileSize(AudioClipPolicy.SPEECH_MAX_BYTES);recorder.setOnInfoListener((r,what,extra)->{if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED||what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)finishCapture();});recorder.setOutputFile(recording.getAbsolutePath());recorder.prepare();recorder.start();holdStarted=SystemClock.elapsedRealtime();holdSend=()->{if(!current(token,cookie)||holdSend==null)return;holdSend=null;handler.removeCallbacksAndMessages(null);long elapsed=SystemClock.elapsedRealtime()-holdStarted;File file=recording;recording=null;try{recorder.stop();recorder.release();recorder=null;releaseLease();}catch(Exception e){releaseRecorder();if(file!=null)file.delete();requested.done("",loc("التسجيل قصير جداً، اضغط مطولاً وتكلم.","Enregistrement trop court. Appuyez longuement et parlez."));return;}if(elapsed<350){if(file!=null)file.delete();requested.done("",loc("اضغط مطولاً وتكلم ثم ارفع إصبعك.","Appuyez longuement, parlez puis relâchez."));return;}transcribe(file,lang,token,cookie,requested);};state(true,false,0);
    // Polls every 90 ms and scales the peak by 16000, capped at 1: 8000 gives 0.5 and 20000 gives
    // 1. At 20 s from the start it sends itself, as a backup to the recorder's own limit.
    handler.postDelayed(new Runnable(){@Override public void run(){if(!current(token,cookie)||recorder==null||holdSend==null)return;int amp=0;try{amp=recorder.getMaxAmplitude();}catch(Exception ignored){}state(true,false,Math.min(1f,amp/16000f));if(SystemClock.elapsedRealtime()-holdStarted>=20000L){finishHold(false);return;}handler.postDelayed(this,90);}},90);
    }catch(Exception e){holdSend=null;handler.removeCallbacksAndMessages(null);releaseRecorder();requested.done("",loc("تعذر فتح الميكروفون. راجع الإذن وأغلق أي تسجيل آخر.","Impossible d’ouvrir le microphone. Vérifiez l’autorisation et fermez tout autre enregistrement."));}}
    /**
     * With cancel true the recording is dropped; otherwise it is sent if a hold is active, and
     * nothing happens when none is.
     */
    void finishHold(boolean cancel){if(cancel)cancel();else if(holdSend!=null)holdSend.run();}
    /**
     * Deletes temp recordings and speech files left by earlier runs, matched by their name
     * prefixes.
     */
    ServerVoice(Activity activity){this.activity=activity;api=new ApiClient(activity);File[] stale=activity.getCacheDir().listFiles((d,n)->n.startsWith("rafiq-voice-")||n.startsWith("rafiq-speech-"));if(stale!=null)for(File f:stale)f.delete();}
    /**
     * Holds only while not closed, the activity is alive, token is still the newest epoch, and the
     * session key is unchanged and still present.
     */
    private boolean current(int token,String cookie){return !closed&&!activity.isFinishing()&&!activity.isDestroyed()&&epoch==token&&cookie.equals(api.sessionKey())&&api.hasSession();}
    void listen(String lang,Result permissionResult){cancel();if(!api.hasSession()){permissionResult.done("",loc("سجل الدخول أولاً.","Connectez-vous d’abord."));return;}
        // Saves the request with the current session key and waits; permission() resumes it once
        // the result arrives.
        if(activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){pendingPermission=permissionResult;pendingLanguage=lang;pendingCookie=api.sessionKey();activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},6902);return;}
        if(!activity.getSharedPreferences("device",Context.MODE_PRIVATE).getBoolean("server_voice_consent",false)){consent(lang,permissionResult,false);return;}
        record(lang,permissionResult);
    }

    /**
     * Returns true when it takes request 6902 with a pending listen. If the session key changed
     * meanwhile, the request is dropped without calling result; if permission was granted,
     * listen() runs again and checks consent anew.
     */
    boolean permission(int request){if(request!=6902||pendingPermission==null)return false;String lang=pendingLanguage;String cookie=pendingCookie;Result result=pendingPermission;pendingPermission=null;pendingLanguage=null;pendingCookie=null;if(cookie!=null&&cookie.equals(api.sessionKey())){if(activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)listen(lang,result);else result.done("",loc("لم تسمح باستخدام الميكروفون. تقدر تستعمل الكتابة.","Le microphone n’est pas autorisé. Vous pouvez écrire votre question."));}return true;}

    /**
     * Sends state -1 first. durationMs's result is unused, though any exception it throws goes to
     * the catch. The file is deleted before upload, and clips that are empty or over 800000 bytes
     * are rejected. Language "fr-FR" maps to fr, "en" to en, and null or anything else to ar. A
     * server error gives empty text with its message; an empty transcript gives the no-speech
     * message. The audio buffer is zeroed in every case.
     */
    private void transcribe(File file,String lang,int token,String cookie,Result result){state(false,false,-1);byte[] audio=null;try{AudioClipInspector.durationMs(file,false);audio=Files.readAllBytes(file.toPath());file.delete();file=null;if(audio.length<1||audio.length>800000)throw new IOException();String code=lang==null?"ar":lang.startsWith("fr")?"fr":lang.startsWith("en")?"en":"ar";JSONObject body=new JSONObject().put("audio_base64",android.util.Base64.encodeToString(audio,android.util.Base64.NO_WRAP)).put("language",code).put("confirmed",true);api.post("ai/transcribe",body,(response,error)->{if(!current(token,cookie))return;result.done(error!=null?"":response==null?"":response.optString("text").trim(),error!=null?error.message:(response==null?"":response.optString("text")).trim().isEmpty()?loc("لم يلتقط الميكروفون كلاماً واضحاً. حاول مجدداً.","Aucune parole claire captée. Réessayez."):"");});}catch(Exception e){if(file!=null)file.delete();result.done("",loc("تعذر تجهيز التسجيل. أعد المحاولة.","Impossible de préparer l’enregistrement. Réessayez."));}finally{if(audio!=null)Arrays.fill(audio,(byte)0);}}

    /**
     * One-element arrays hold the mutable flags and times the lambdas share; the sent flag keeps
     * captureSend from uploading twice.
     */
    private void record(String lang,Result rawResult){final int token=++epoch;final String cookie=api.sessionKey();final Result result=captureResult(token,cookie,rawResult);final long[] started={0},lastVoice={0};state(false,false,-3);final boolean[] heard={false},sent={false};captureSend=()->{if(sent[0]||!current(token,cookie))return;sent[0]=true;captureSend=null;handler.removeCallbacksAndMessages(null);File file=recording;recording=null;try{if(recorder==null)throw new IOException();recorder.stop();recorder.release();recorder=null;releaseLease();}catch(Exception e){releaseRecorder();if(file!=null)file.delete();result.done("",loc("التسجيل قصير جداً. أعد الكلام أو استعمل الكتابة.","Enregistrement trop court. Réessayez ou écrivez votre question."));return;}transcribe(file,lang,token,cookie,result);};
        try{audioLease=AudioSessionCoordinator.acquire(activity,true,reason->{handler.removeCallbacksAndMessages(null);holdSend=null;captureSend=null;releaseRecorder();result.done("",loc("توقف الميكروفون بسبب مكالمة أو تغيّر جهاز الصوت. حاول مجددًا.","Microphone interrompu par un appel ou un changement audio. Réessayez."));});if(audioLease==null)throw new IOException("AUDIO_BUSY");recording=File.createTempFile("rafiq-voice-",".m4a",activity.getCacheDir());recorder=new MediaRecorder();recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);recorder.setAudioSamplingRate(24000);
        // started and lastVoice begin equal, so silence is timed from the start until speech is
        // heard.
        recorder.setAudioEncodingBitRate(64000);recorder.setMaxDuration(20000);recorder.setMaxFileSize(AudioClipPolicy.SPEECH_MAX_BYTES);recorder.setOnInfoListener((mr,what,extra)->{if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED||what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)finishCapture();});recorder.setOutputFile(recording.getAbsolutePath());recorder.prepare();recorder.start();started[0]=lastVoice[0]=SystemClock.elapsedRealtime();
            // The first poll comes after 200 ms, then every 150 ms. A peak above 650 counts as
            // voice. Without senior mode, speech last heard at 3.0 s and a poll at 4.15 s give a
            // 1150 ms gap, which is over 1100, so the clip is sent.
            state(true,false,0);handler.postDelayed(new Runnable(){@Override public void run(){if(!current(token,cookie)||recorder==null||captureSend==null)return;long now=SystemClock.elapsedRealtime();int amp=0;try{amp=recorder.getMaxAmplitude();}catch(Exception ignored){}state(true,false,Math.min(1f,amp/16000f));if(amp>650){heard[0]=true;lastVoice[0]=now;}
                // If nothing above the voice threshold comes within 9 s, the recorder is dropped
                // without uploading.
                if(now-started[0]>=9_000&&!heard[0]){captureSend=null;handler.removeCallbacksAndMessages(null);releaseRecorder();result.done("",loc("لم يلتقط الميكروفون كلاماً واضحاً. اقترب منه ثم حاول مجدداً.","Aucune parole claire captée. Rapprochez-vous du microphone et réessayez."));return;}
                // Stop at the time limit, or once speech was heard and then silence lasted long enough.
                if(now-started[0]>=20_000||(heard[0]&&now-started[0]>1200&&now-lastVoice[0]>(activity.getSharedPreferences("device",Context.MODE_PRIVATE).getBoolean("senior",false)?1700:1100))){finishCapture();return;}handler.postDelayed(this,150);}},200);
        }catch(Exception e){captureSend=null;handler.removeCallbacksAndMessages(null);releaseRecorder();result.done("",loc("تعذر فتح الميكروفون. أغلق أي تطبيق يستعمله وراجع الإذن.","Impossible d’ouvrir le microphone. Fermez les applications qui l’utilisent et vérifiez l’autorisation."));}}

    void speak(String text,String lang,Runnable done){
        // With no voice gender chosen yet, it shows the chooser and runs speak again after a
        // choice.
        cancel(); if (VoiceProfile.gender(activity).isEmpty()) { dialog = VoiceProfile.choose(activity, () -> { dialog = null; speak(text, lang, done); }); return; }
        // Empty text completes at once without taking a new epoch; without a session it shows a
        // toast and completes.
        if(text==null||text.trim().isEmpty()){if(done!=null)done.run();return;} final int token=++epoch; final String cookie=api.sessionKey(); if(!api.hasSession()){Toast.makeText(activity,"الصوت من السيرفر يحتاج تسجيل الدخول والإنترنت.",Toast.LENGTH_SHORT).show();if(done!=null)done.run();return;}
        // The text sent is cut to 2000 characters, and the chosen gender goes along with it.
        try{state(false,false,-1);JSONObject body=new JSONObject().put("text",text.substring(0,Math.min(text.length(),2000))).put("language",lang==null?"ar":lang).put("voice_gender", VoiceProfile.gender(activity));
            // A server error falls back to device speech, but a reply in a different voice gender
            // is treated as unavailable rather than played. Decoded audio over 1,000,000 bytes is
            // rejected.
            api.post("ai/speech",body,(response,error)->{if(!current(token,cookie))return;if(error!=null){localSpeech(text,lang,token,cookie,done);return;}if(!VoiceProfile.gender(activity).equals(response.optString("voice_gender"))){speechUnavailable(done);return;}try{byte[] audio=android.util.Base64.decode(response.getString("audio_base64"),android.util.Base64.DEFAULT);if(audio.length>1_000_000)throw new IOException();playing=File.createTempFile("rafiq-speech-",".mp3",activity.getCacheDir());
                // The audio is written to a temp mp3 and its buffer zeroed; playback uses media
                // usage with speech content.
                try(FileOutputStream out=new FileOutputStream(playing)){out.write(audio);} Arrays.fill(audio,(byte)0); player=new MediaPlayer();player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());player.setDataSource(playing.getAbsolutePath());
                // The playback lease is taken only once the clip is ready. A stale token or a
                // refused lease releases the player instead of starting it.
                player.setOnPreparedListener(mp->{if(current(token,cookie)){if(!playbackLease()){releasePlayer();speechUnavailable(done);return;}android.media.PlaybackParams params=new android.media.PlaybackParams().setSpeed(speechRate());mp.setPlaybackParams(params);mp.start();state(false,true,0);}else releasePlayer();});
                // The player is released whether or not the token is current, but done runs only
                // while it is current.
                player.setOnCompletionListener(mp->{releasePlayer();if(current(token,cookie)&&done!=null)done.run();});
                // Returning true marks the error as handled, so the completion listener does not
                // also run; the text is then spoken on the device.
                player.setOnErrorListener((mp,w,x)->{releasePlayer();localSpeech(text,lang,token,cookie,done);return true;});player.prepareAsync();}catch(Exception e){releasePlayer();localSpeech(text,lang,token,cookie,done);}});
        }catch(Exception e){localSpeech(text,lang,token,cookie,done);}
    }
    private void localSpeech(String text,String lang,int token,String cookie,Runnable done){
        // The init callback is posted to the main thread. French and English prefixes pick their
        // locales, and everything else picks Arabic. A negative setLanguage result means the
        // language is unusable. If the chosen voice is missing, only a toast is shown. Utterance
        // callbacks are relayed and checked against the token, and a negative speak() result
        // counts as failure.
        if(!current(token,cookie))return;state(false,false,-1);fallback=new TextToSpeech(activity,status->handler.post(()->{if(!current(token,cookie))return;if(status==TextToSpeech.SUCCESS&&fallback!=null){Locale locale=lang!=null&&lang.startsWith("fr")?Locale.FRANCE:lang!=null&&lang.startsWith("en")?Locale.ENGLISH:new Locale("ar");int availability=fallback.setLanguage(locale);if(availability<0){speechUnavailable(done);return;}if(!VoiceProfile.selectLocal(fallback,lang, VoiceProfile.gender(activity)))Toast.makeText(activity,loc("الصوت المختار غير متاح. نستخدم صوت اللغة الافتراضي المثبت.","Voix choisie indisponible : utilisation de la voix installée par défaut."),Toast.LENGTH_LONG).show();if(!playbackLease()){speechUnavailable(done);return;}fallback.setSpeechRate(speechRate());fallback.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener(){@Override public void onStart(String id){handler.post(()->{if(current(token,cookie))state(false,true,0);});}@Override public void onDone(String id){handler.post(()->{if(current(token,cookie)){releaseFallback();state(false,false,0);if(done!=null)done.run();}});}@Override public void onError(String id){handler.post(()->{if(current(token,cookie))speechUnavailable(done);});}});if(fallback.speak(text,TextToSpeech.QUEUE_FLUSH,null,"rafiq-"+token)<0)speechUnavailable(done);}else speechUnavailable(done);}));
    }

    /**
     * Reads the stored rate, 1 by default, and passes it through AudioClipPolicy.speechRate.
     */
    private float speechRate(){return AudioClipPolicy.speechRate(activity.getSharedPreferences("device",Context.MODE_PRIVATE).getFloat("speech_rate",1f));}
    /**
     * Drops any held lease before taking a new one; an interruption of playback cancels every
     * operation.
     */
    private boolean playbackLease(){releaseLease();audioLease=AudioSessionCoordinator.acquire(activity,false,reason->cancel());return audioLease!=null;}
    private void releaseLease(){if(audioLease!=null){audioLease.close();audioLease=null;}}
    private void releaseFallback(){releaseLease();if(fallback!=null){fallback.stop();fallback.shutdown();fallback=null;}}
    /**
     * Sets state -2 yet still runs done, so the caller carries on with a text-only reply.
     */
    private void speechUnavailable(Runnable done){releaseFallback();state(false,false,-2);Toast.makeText(activity,"تعذر تشغيل الصوت. يمكنك قراءة الرد أو إعادة الاستماع.",Toast.LENGTH_LONG).show();if(done!=null)done.run();}

    private int dp(int v){return RafiqDesign.dp(activity,v);}
    /**
     * Releases without stop() and deletes the partial recording.
     */
    private void releaseRecorder(){releaseLease();if(recorder!=null){try{recorder.release();}catch(Exception ignored){}recorder=null;}if(recording!=null){recording.delete();recording=null;}}
    /**
     * Also resets the state to idle each time it runs.
     */
    private void releasePlayer(){releaseLease();state(false,false,0);if(player!=null){try{player.release();}catch(Exception ignored){}player=null;}if(playing!=null){playing.delete();playing=null;}}
    /**
     * Bumps epoch before releasing, so callbacks fired by the releases see a stale token. A
     * pending permission or consent is dropped without its Result being called.
     */
    void cancel(){pendingPermission=null;pendingLanguage=null;pendingCookie=null;pendingConsent=null;clearConsentView();releaseFallback();holdSend=null;captureSend=null;state(false,false,0);epoch++;handler.removeCallbacksAndMessages(null);releaseRecorder();releasePlayer();if(dialog!=null){dialog.dismiss();dialog=null;}}
    /**
     * Once closed is set, current() is always false, so no later callback reports; the API client
     * is closed last.
     */
    void close(){cancel();closed=true;api.close();}
}
