/*
 * Builds the whole assistant chat screen as one vertical layout: a header, a scrolling list of
 * message bubbles, a waiting row, a consent container, an image preview, a microphone lane, a
 * voice panel and the composer. Conversation state lives in an AssistantConversation; after each
 * change persist() hands a JSON snapshot to the Host, and render() rebuilds every bubble from that
 * state. The Host does the network, image picking and speech work, and its callbacks are brought
 * back with runOnUiThread. Callbacks are dropped once the screen is closed, and voice callbacks
 * are also dropped when the voiceEpoch they captured is stale. voiceState() derives audioMode and
 * enables or disables the controls; close() ends the screen, after which most public methods
 * return early.
 */
package dz.ahtravel.rafiq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssistantChatUi extends LinearLayout {
	/**
	 * request() wraps both methods in runOnUiThread, so the host may call them from any thread.
	 */
	public interface ReplyCallback { void answer(Answer answer); void failed(String error); }
	public interface ImageResult { void done(byte[] jpeg, String error); }
	public interface VoiceResult { void done(String text, String error); }

	/**
	 * Reply payload given to ReplyCallback.answer; the one-argument constructor uses empty
	 * sources, actions and origin, which bubble() treats as having no proof to show.
	 */
	public static final class Answer {
		public final String text; public final List<String> sources;
		public final List<AssistantConversation.Action> actions; public final String origin;
		public Answer(String text) { this(text, new ArrayList<>(), new ArrayList<>(), ""); }
		public Answer(String text, List<String> sources, List<AssistantConversation.Action> actions, String origin) {
			this.text = text; this.sources = sources; this.actions = actions; this.origin = origin;
		}
	}

	/**
	 * Everything that leaves the screen goes through this interface; changed() receives the
	 * snapshot() JSON after each persisted change, and cancel("") is used when there is no
	 * specific request id to stop.
	 */
	public interface Host {
		void submit(String requestId, String prompt, String imageJpegBase64, ReplyCallback callback);
		void action(String endpoint); void pickImage(ImageResult callback); void speak(String text); void speak(String text, Runnable completed); void requestVoice(VoiceResult callback);
		void beginHoldVoice(VoiceResult callback);
		void finishHoldVoice(boolean cancel);
		void finishVoice();
		void cancel(String requestId); void changed(JSONObject state);
	}

	private final Activity activity; private final Host host; private final boolean dark, senior;
	private final int ink, muted, paper, card;
	private final ScrollView scroller; private final LinearLayout entries, waiting;
	private final EditText composer; private final TextView counter;
	private final Button send, mic, newReply, cancel;
	private TextView headerStatus; private Button photo, voiceCall; private ImageView preview; private LinearLayout consentMount;
	private final AssistantConversation conversation = new AssistantConversation();
	/**
	 * attachment holds the picked image as Base64, with empty meaning none; submitDraft moves it
	 * into sendingImage so the in-flight request keeps it while the preview is cleared.
	 */
	private final Set<String> expandedSources = new HashSet<>(); private String attachment = ""; private String sendingImage = "";
	/**
	 * animatedMessages makes each message id play its entry animation once; lastRenderedAnswer is
	 * the id of the newest assistant message, used to decide when to show the jump-to-reply
	 * button.
	 */
	private final Set<String> animatedMessages = new HashSet<>(); private String lastRenderedAnswer = "";
	/**
	 * firstRender suppresses entry animations and forces a scroll to the end on the first render()
	 * only.
	 */
	private boolean voiceReplies, firstRender = true; private LinearLayout voicePanel; private CaptureMeter captureMeter;
	private VoiceWaves waves; private VoiceOrb orb; private TextView voiceLabel, voiceTimer; private Button finishVoiceButton; private long captureStarted;
	/**
	 * audioMode is 0 idle, 1 listening, 2 preparing a reply, 3 speaking and 4 preparing the
	 * microphone, as derived in voiceState; voiceEpoch is bumped to make any pending voice
	 * callback ignore its result.
	 */
	private int audioMode, voiceEpoch;
	/**
	 * holding is true while a finger is down on the mic; holdReply and continuousVoice mark that
	 * the next answer should be spoken aloud.
	 */
	private boolean continuousVoice, holdReply, holding;
	private boolean closed;

	public AssistantChatUi(Activity activity, boolean dark, boolean senior, Host host) {
		super(activity); this.activity = activity; this.host = host; this.dark = dark; this.senior = senior;
		ink = dark ? 0xfff8f5f0 : 0xff363b30; muted = dark ? 0xffcfc4af : 0xff998f7b;
		paper = dark ? 0xff262016 : 0xfffbfaf8; card = dark ? 0xff383122 : 0xffffffff;
		setOrientation(VERTICAL); setLayoutDirection(Localization.layoutDirection(activity)); setBackgroundColor(paper);
		setPadding(dp(senior ? 10 : 8), dp(2), dp(senior ? 10 : 8), dp(4));

		LinearLayout header = row(); header.setPadding(dp(senior ? 10 : 6), dp(2), dp(2), dp(2));
		header.setBackground(RafiqDesign.border(activity, card, dark ? 0xff574b34 : 0xfff3efe7, 20));
		header.setElevation(0);
		// French uses a left-to-right back arrow and Arabic a right-to-left one, matching the
		// layout direction set above.
		header.addView(iconButton(Localization.isFrench(activity) ? "back-ltr" : "back-rtl", localize("رجوع", "Retour"), false, activity::onBackPressed),
				new LayoutParams(dp(control()),dp(control())));
		header.addView(new BrandMark(activity, false), new LayoutParams(dp(senior ? 38 : 28), dp(senior ? 38 : 28)));
		LinearLayout titles = new LinearLayout(activity); titles.setOrientation(VERTICAL); titles.setPadding(dp(8),0,dp(5),0);
		TextView heading = ui(localize("يا رفيق", "Ya Rafiq"), senior ? 15 : 14, true);
		heading.setTextColor(ink); heading.setSingleLine(true); heading.setEllipsize(android.text.TextUtils.TruncateAt.END);
		titles.addView(heading);
		headerStatus = ui(localize("معك في رحلتك", "À vos côtés"), 10, false); headerStatus.setTextColor(muted);
		headerStatus.setMaxLines(1); headerStatus.setEllipsize(android.text.TextUtils.TruncateAt.END);
		headerStatus.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE); titles.addView(headerStatus);
		header.addView(titles, new LayoutParams(0, -2, 1));
		header.addView(headerAction("plus", localize("محادثة جديدة", "Nouvelle discussion"), this::newConversation),
				new LayoutParams(dp(control()),dp(control())));
		LayoutParams more = new LayoutParams(dp(control()),dp(control())); more.setMarginStart(dp(4));
		header.addView(headerAction("more", localize("خيارات المحادثة", "Options"), this::chatOptions), more);
		addView(header, new LayoutParams(-1,-2));

		scroller = new ScrollView(activity); scroller.setFillViewport(true); scroller.setVerticalScrollBarEnabled(false);
		entries = new LinearLayout(activity); entries.setOrientation(VERTICAL); entries.setPadding(dp(1), dp(8), dp(1), dp(8));
		scroller.addView(entries, new FrameLayout.LayoutParams(-1,-2)); addView(scroller, new LayoutParams(-1,0,1));
		newReply = button(localize("↓ آخر رد", "↓ Dernière réponse"), false, this::bottom);
		newReply.setContentDescription(localize("انتقل لآخر رد", "Aller à la dernière réponse")); newReply.setVisibility(GONE);
		LayoutParams fab = new LayoutParams(-2,-2); fab.gravity=Gravity.CENTER_HORIZONTAL; addView(newReply,fab);
		// Reaching the end of the list by scrolling hides the jump-to-reply button.
		scroller.setOnScrollChangeListener((v,x,y,ox,oy) -> { if(nearBottom()) newReply.setVisibility(GONE); });

		waiting = row(); waiting.setPadding(dp(6),0,dp(2),0);
		ProgressBar spinner = new ProgressBar(activity); spinner.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(0xffb8a98a));
		waiting.addView(spinner,new LayoutParams(dp(16),dp(16)));
		TextView wait=ui(localize("رفيق يكتب…", "Rafiq écrit…"),12,false); wait.setTextColor(muted); wait.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
		LayoutParams waitText = new LayoutParams(0,-2,1); waitText.setMarginStart(dp(8)); waiting.addView(wait,waitText);
		cancel = iconButton("stop", localize("إيقاف الرد", "Arrêter la réponse"), false, this::cancelWaiting);
		waiting.addView(cancel,new LayoutParams(dp(control()),dp(control())));
		waiting.setVisibility(GONE); addView(waiting,new LayoutParams(-1,-2));
		// Toggles continuous voice; switching it off bumps voiceEpoch so a late recognition result
		// is ignored, then cancels the waiting request and any host work.
		voiceCall=button("",false,()->{continuousVoice = !continuousVoice; refreshMic(); if(continuousVoice) startVoice(); else {voiceEpoch++; cancelWaiting(); host.cancel("");}});
		consentMount = new LinearLayout(activity); consentMount.setOrientation(VERTICAL); consentMount.setVisibility(GONE); addView(consentMount,new LayoutParams(-1,-2));

		// Tapping the attached image preview removes the attachment.
		preview = new ImageView(activity); preview.setAdjustViewBounds(true); preview.setMaxHeight(dp(90)); preview.setVisibility(GONE);
		preview.setContentDescription(localize("الصورة المرفقة، اضغط لإزالتها", "Photo jointe, toucher pour retirer"));
		preview.setOnClickListener(v -> { attachment=""; preview.setImageDrawable(null); preview.setVisibility(GONE); });
		addView(preview,new LayoutParams(-1,-2));

		LinearLayout composerRow = row(); composerRow.setPadding(dp(1),dp(1),dp(1),dp(1));
		composerRow.setBackground(RafiqDesign.border(activity, card, dark ? 0xff574b34 : 0xfff2eee5, 25));
		// The picked bytes are encoded with NO_WRAP so the Base64 stays on one line when passed to
		// host.submit; an error shows a toast and null bytes leave the current attachment
		// unchanged.
		composerRow.setElevation(0); photo=iconButton("image", localize("إرفاق صورة", "Joindre une photo"), false, () -> host.pickImage((bytes,error) -> activity.runOnUiThread(() -> {
			if(closed) return; if(error!=null&&!error.isEmpty()){toast(error);return;} if(bytes==null)return;
			attachment=android.util.Base64.encodeToString(bytes,android.util.Base64.NO_WRAP);
			preview.setImageBitmap(BitmapFactory.decodeByteArray(bytes,0,bytes.length)); preview.setVisibility(VISIBLE);
		}))); photo.setVisibility(GONE);
		composerRow.addView(photo,new LayoutParams(dp(composerControl()),dp(composerControl())));
		composer=new EditText(activity); composer.setHint(localize("اكتب سؤالك…", "Votre question…"));
		composer.setHintTextColor(muted);
		composer.setTextColor(ink); composer.setTextSize(senior ? 18 : 13); composer.setTypeface(RafiqDesign.font(false));
		composer.setSingleLine(false); composer.setMinLines(1); composer.setMaxLines(senior?3:4); composer.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);
		composer.setPadding(dp(4),dp(senior?6:4),dp(4),dp(senior?6:4));
		composer.setMinWidth(0); composer.setMinimumWidth(0);
		composer.setMinimumHeight(dp(senior?46:36)); composer.setIncludeFontPadding(false);
		// The filter caps typed text at MAX_QUESTION, the same limit submitDraft enforces.
		composer.setBackground(shape(card, 16)); composer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AssistantConversation.MAX_QUESTION)});
		composerRow.addView(composer,new LayoutParams(0,-2,1));
		// The microphone sits in its own centered row above the composer.
		mic = iconButton("mic", localize("المحادثة الصوتية", "Conversation vocale"), false, () -> voiceCall.performClick());
		counter=ui("",11,false); counter.setVisibility(GONE);
		send=iconButton("send",localize("إرسال", "Envoyer"),true,this::submitDraft);
		composerRow.addView(send,new LayoutParams(dp(composerControl()),dp(composerControl())));
		LinearLayout sendLane = row(); sendLane.setGravity(Gravity.CENTER);
		mic.setBackground(compactSurface(dark ? 0xff574b34 : 0xfff7f4ee, 20, 5));
		mic.setContentDescription(localize("اضغط للتكلم وأفلت لإرسال السؤال",
				"Maintenez pour parler, relâchez pour envoyer"));
		sendLane.addView(mic,new LayoutParams(dp(senior?56:48),dp(senior?56:48)));
		addView(sendLane,new LayoutParams(-1,dp(senior?56:48)));
		LayoutParams composerLp=new LayoutParams(-1,-2); composerLp.topMargin=dp(2); addView(composerRow,composerLp);
		addView(counter,new LayoutParams(-1,-2));
		voicePanel = row(); voicePanel.setPadding(dp(6),dp(3),dp(4),dp(3));
		voicePanel.setBackground(RafiqDesign.border(activity, dark?0xff453c2a:0xfff9f7f4, dark?0xff66593d:0xfff2ede4, 16));
		voicePanel.setVisibility(GONE);
		mic.setOnClickListener(v -> {
			if(closed) return;
			// A tap starts continuous voice when idle; any other tap stops it.
			// Holding the button gives push-to-talk.
			if(continuousVoice || audioMode != 0 || conversation.waiting())
				stopVoice();
			else {
				// The flag is set before refreshMic so the button already shows the stop icon when
				// listening begins.
				continuousVoice = true;
				refreshMic();
				startVoice();
			}
		});
		mic.setOnLongClickListener(null);
		// Whenever this listener proceeds it consumes the touch, so the click listener above only
		// runs while a reply is pending; a tap then stops voice and cancels the wait.
		mic.setOnTouchListener((v,event)->{
			if(closed || conversation.waiting()) return false;
			switch(event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// stopVoice first ends any continuous session and pending request, then the
					// new epoch ties the hold callback to this press only.
					stopVoice(); holding=true; holdReply=true; v.setPressed(true);
					final int epoch = ++voiceEpoch;
					host.beginHoldVoice((text,error)->activity.runOnUiThread(()->{
						if(closed || epoch!=voiceEpoch) return;
						holding=false; v.setPressed(false);
						if(error!=null&&!error.isEmpty()){
							holdReply=false; voiceState(false,false,0f);
							// A CANCELLED error comes from the user stopping, so it is not shown
							// as a toast.
							if(!"CANCELLED".equals(error)) toast(error);
						} else if(text==null||text.trim().isEmpty()) {
							// Nothing was recognized, so nothing is sent.
							holdReply=false; voiceState(false,false,0f);
						} else { setDraft(text); submitDraft(); }
					}));
					return true;
				case MotionEvent.ACTION_UP:
					// Releasing only asks the host to finish; the recognized text is submitted
					// later by the hold callback.
					if(holding) {
						holding=false; v.setPressed(false);
						// The recognized text arrives later through the hold callback.
						host.finishHoldVoice(false);
					}
					return true;
				case MotionEvent.ACTION_CANCEL:
					// Bumping the epoch makes the hold callback drop whatever the cancelled
					// recording returns.
					holding=false; holdReply=false; v.setPressed(false); voiceEpoch++;
					host.finishHoldVoice(true);
					voiceState(false,false,0f);
					return true;
			}
			// Other events, such as moves, are consumed only while a hold is in progress.
			return holding;
		});
		captureMeter = new CaptureMeter(activity);
		voicePanel.addView(captureMeter, new LayoutParams(dp(48),dp(24)));
		orb = new VoiceOrb(activity); ImageView orbView = new ImageView(activity); orbView.setImageDrawable(orb);
		voicePanel.addView(orbView, new LayoutParams(dp(28),dp(28)));
		waves = new VoiceWaves(activity); voicePanel.addView(waves, new LayoutParams(dp(48),dp(24)));
		voiceLabel = ui(localize("أستمع إليك…", "Je vous écoute…"), 12, true); voiceLabel.setMaxLines(2);
		voiceLabel.setEllipsize(android.text.TextUtils.TruncateAt.END); voiceLabel.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
		LayoutParams voiceLabelLp = new LayoutParams(0,-2,1); voiceLabelLp.setMarginStart(dp(7)); voicePanel.addView(voiceLabel,voiceLabelLp);
		// The MM:SS recording timer stays left-to-right in Arabic layouts.
		voiceTimer = ui("00:00", 12, false); voiceTimer.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
		voiceTimer.setGravity(Gravity.CENTER); voicePanel.addView(voiceTimer,new LayoutParams(dp(42),-2));
		// Acts only while listening: it ends a hold recording if one is active, otherwise it ends
		// a continuous one.
		finishVoiceButton = iconButton("send", localize("انتهيت من الكلام", "Terminer la question"), true, () -> { if(audioMode==1) { if(holding){holding=false;host.finishHoldVoice(false);} else host.finishVoice(); } });
		voicePanel.addView(finishVoiceButton,new LayoutParams(dp(control()),dp(control())));
		LayoutParams stopVoice=new LayoutParams(dp(control()),dp(control())); stopVoice.setMarginStart(dp(3));
		voicePanel.addView(iconButton("close", localize("إلغاء المحادثة الصوتية", "Arrêter la conversation vocale"), false, this::stopVoice),stopVoice);
		LayoutParams panelLp = new LayoutParams(-1,-2); panelLp.topMargin=dp(5);
		// Inserted at the composer's index so the voice panel appears directly above the composer
		// row.
		addView(voicePanel,indexOfChild(composerRow),panelLp);
		// Each keystroke persists the draft; the counter appears only above 800 characters, e.g.
		// 850 characters show "850 / 1000".
		composer.addTextChangedListener(new android.text.TextWatcher(){@Override public void onTextChanged(CharSequence s,int a,int b,int c){counter.setText(s.length()+" / 1000"); counter.setVisibility(s.length()>800?VISIBLE:GONE); persist();} public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void afterTextChanged(android.text.Editable s){}});
		// firstRender is still true here, so this render scrolls to the end without animations.
		render(false);
	}

	private int control() { return senior ? 56 : 44; }
	private int replyControl() { return senior ? 56 : 32; }
	private int composerControl() { return senior ? 56 : 44; }

	private GradientDrawable shape(int fill, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius)); return d; }
	/**
	 * A ripple over an inset shape: the inset shrinks the painted surface by visibleInset dp on
	 * each side while the view keeps its full touch size.
	 */
	private Drawable compactSurface(int fill, int radius, int visibleInset) { return new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x22c2b59a), new android.graphics.drawable.InsetDrawable(shape(fill, radius), dp(visibleInset)), null); }
	/**
	 * Clicks on buttons made here do nothing once the screen is closed.
	 */
	private Button iconButton(String icon, String label, boolean primary, Runnable action) {
		Button b=new CenterIconButton(activity,icon,primary ? 0xffffffff : RafiqDesign.iconInk(dark)); b.setText(""); b.setAllCaps(false); b.setContentDescription(label); b.setTooltipText(label);
		b.setPadding(0,0,0,0); b.setMinHeight(0); b.setMinimumHeight(0); b.setMinWidth(0); b.setMinimumWidth(0); b.setStateListAnimator(null);
		// The inset keeps the visible surface smaller than the touch target.
		b.setBackground(compactSurface(primary ? 0xffa18c62 : 0x00000000, 13, 6)); b.setOnClickListener(v -> { if(!closed) action.run(); });
		RafiqDesign.touch(b,RafiqDesign.animations(activity)); return b;
	}
	private Button headerAction(String icon,String label,Runnable action){ Button b=iconButton(icon,label,false,action); b.setBackground(compactSurface(dark?0xff493f2c:0xfff9f7f4,11,senior?7:6)); return b; }

	/** Container the host fills with voice consent views. */
	public ViewGroup voiceContainer() { return consentMount; }
	private TextView eyebrow(String text){TextView t=ui(text,11,true); t.setTextColor(dark?0xffdec99f:0xff89662b); t.setLetterSpacing(Localization.isFrench(activity)?0.025f:0f); return t;}
	/**
	 * Fully stops voice: clears every voice flag, invalidates pending voice callbacks, cancels the
	 * current request in the conversation and tells the host its id, then resets the voice UI,
	 * persists and re-renders.
	 */
	private void stopVoice(){ continuousVoice=false; holdReply=false; holding=false; voiceEpoch++; String pending=conversation.cancel(); host.cancel(pending); voiceState(false,false,0f); persist(); render(false); }
	/**
	 * The mic counts as active during continuous voice or any non-idle audioMode, and then shows a
	 * stop icon with a tinted surface instead of the microphone.
	 */
	private void refreshMic(){if(mic==null)return; boolean active=continuousVoice||audioMode!=0; String label=localize(active?"أفلت لإرسال السؤال":"اضغط للتكلم وأفلت لإرسال السؤال",active?"Relâchez pour envoyer":"Maintenez pour parler, relâchez pour envoyer"); mic.setContentDescription(label); mic.setTooltipText(label); ((CenterIconButton)mic).setIcon(active?"stop":"mic",active?(dark?0xffffb9b3:0xffbf5252):RafiqDesign.iconInk(dark)); mic.setBackground(compactSurface(active?(dark?0xff4b2c3c:0xffffeded):(dark?0xff574b34:0xfff7f4ee),22,5));}
	/**
	 * The menu anchors to the header, the first child; item 1 flips voiceReplies in place, and any
	 * other item opens the about and privacy dialog.
	 */
	private void chatOptions(){PopupMenu m=new PopupMenu(activity,getChildAt(0));m.getMenu().add(0,1,0,localize("قراءة الردود تلقائياً","Lecture automatique")).setCheckable(true).setChecked(voiceReplies);m.getMenu().add(0,2,1,localize("عن رفيق والخصوصية","À propos et confidentialité"));m.setOnMenuItemClickListener(item->{if(item.getItemId()==1){voiceReplies=!voiceReplies;return true;}new AlertDialog.Builder(activity).setTitle(localize("يا رفيق","Ya Rafiq")).setMessage(localize("يا رفيق يهدر معاك بالدارجة عن العمرة والسفر والوكالة وأماكن مكة والمدينة. عند الاتصال يُرسل سؤالك والسياق القصير إلى خدمة الوكالة الخاصة، دون مزود ذكاء خارجي. إذا انقطع الاتصال نعاونك بالمحتوى المحفوظ. الصوت حسب دعم الهاتف، والحالات الدينية الخاصة تُراجع مع المرشد.","Ya Rafiq répond sur la Omra, le voyage, l’agence et les lieux de La Mecque et Médine. Avec Internet, la question et un bref contexte sont traités par le service privé de l’agence, sans fournisseur IA externe. Un contenu enregistré prend le relais hors ligne. Voix selon le téléphone ; cas religieux personnels à vérifier avec un guide qualifié.")).setPositiveButton(localize("حسناً","OK"),null).show();return true;});m.show();}
	private String localize(String arabic,String french){return Localization.isFrench(activity)?french:arabic;}

	/**
	 * Rounds to the nearest pixel, e.g. 18 dp at density 2.75 gives 49.5 + 0.5 = 50 px.
	 */
	private int dp(int value){return (int)(value*getResources().getDisplayMetrics().density+.5f);}
	private LinearLayout row(){LinearLayout l=new LinearLayout(activity);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
	/**
	 * Senior mode adds 3 to every text size passed here.
	 */
	private TextView raw(String text,int size,boolean bold){TextView t=RafiqDesign.rawLabel(activity,text,size+(senior?3:0),ink,bold); t.setPadding(0,0,0,0); t.setLineSpacing(0,1); t.setIncludeFontPadding(false); Localization.keepSource(t); return t;}
	private TextView ui(String text,int size,boolean bold){return raw(text,size,bold);}
	private Button button(String label,boolean primary,Runnable action){Button b=new Button(activity);b.setText(label);Localization.keepSource(b);b.setAllCaps(false);b.setTextSize(senior?17:12);b.setTypeface(RafiqDesign.font(true));b.setTextColor(primary?0xffffffff:ink);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(0);b.setMinimumHeight(dp(senior?48:36));b.setIncludeFontPadding(false);b.setPadding(dp(senior?11:9),dp(senior?5:3),dp(senior?11:9),dp(senior?5:3));b.setStateListAnimator(null);b.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x22b88a40),primary?RafiqDesign.gradient(activity,0xff75664d,0xff6d5e41,12):shape(card,12),null));b.setOnClickListener(v->{if(!closed)action.run();});RafiqDesign.touch(b,RafiqDesign.animations(activity));return b;}

	/**
	 * Null becomes empty text; the cursor moves to the end and the composer takes focus.
	 */
	public void setDraft(String text){if(closed)return;composer.setText(text==null?"":text);composer.setSelection(composer.length());composer.requestFocus();}

	/**
	 * Continuous voice: the recognized question is placed in the composer rather than sent, and
	 * nothing starts while a reply is pending.
	 */
	public void startVoice() {
		if(closed || conversation.waiting()) return;
		final int epoch = ++voiceEpoch;
		host.requestVoice((text,error)->activity.runOnUiThread(()->{
			if(closed || epoch!=voiceEpoch) return;
			if(error!=null && !error.isEmpty()) {
				continuousVoice=false; voiceState(false,false,0f);
				if(!"CANCELLED".equals(error)) toast(error); return;
			}
			// Empty recognition returns without touching the voice state, so the current panel
			// stays as it is.
			if(text==null || text.trim().isEmpty()) return;
			// The recognized question goes into the composer for the user to review and send.
			continuousVoice=false; holdReply=false; voiceState(false,false,0f); setDraft(text);
			toast(localize("راجع السؤال ثم اضغط إرسال", "Relisez la question, puis appuyez sur Envoyer"));
		}));
	}

	public void submitDraft() {
		// Image-only messages get a default prompt; the length check also covers that prompt.
		if(closed || conversation.waiting()) return; String text = composer.getText().toString().trim();
		if(text.isEmpty()&&!attachment.isEmpty()) text = localize("اشرح هذه الصورة في سياق السفر أو العمرة فقط.", "Explique cette photo uniquement dans le contexte du voyage ou de la Omra.");
		if(text.isEmpty()||text.length()>AssistantConversation.MAX_QUESTION){composer.setError(localize("اكتب سؤالاً حتى 1000 حرف","Écrivez une question de 1 000 caractères maximum"));return;}
		sendingImage=attachment; attachment=""; preview.setImageDrawable(null); preview.setVisibility(GONE);
		// Bumping the epoch drops any pending voice result so it cannot overwrite the composer
		// after sending; begin() supplies the request id that later callbacks are matched against.
		voiceEpoch++; String requestId = conversation.begin(text, System.currentTimeMillis()); composer.setText(""); persist(); render(true);
		// An amplitude of -1 sets audioMode to 2, the preparing-a-reply state.
		voiceState(false,false,-1f); request(requestId,text);
	}

	/**
	 * Sends the question with sendingImage; a null answer is handled as a failure, and UI updates
	 * happen only when the conversation accepts the answer or failure for this id. Answers are
	 * spoken when auto-read or any voice mode is on, which also ends that voice mode. If submit
	 * itself throws, the question is marked failed with a retry message.
	 */
	private void request(String requestId,String text){try{host.submit(requestId,text,sendingImage,new ReplyCallback(){public void answer(Answer answer){activity.runOnUiThread(()->{if(closed)return;if(answer==null){failed(localize("لم يصل رد موثوق. حاول مجدداً.","Aucune réponse fiable reçue. Réessayez."));return;}if(conversation.answer(requestId,answer.text,answer.sources,answer.actions,answer.origin,System.currentTimeMillis())){if(voiceReplies||continuousVoice||holdReply){holdReply=false;continuousVoice=false;host.speak(answer.text,()->{});}else voiceState(false,false,0f);sendingImage="";persist();render(false);}});}public void failed(String error){activity.runOnUiThread(()->{if(closed)return;if(conversation.fail(requestId,error)){continuousVoice=false;holdReply=false;voiceState(false,false,0f);persist();render(false);}});}});}catch(Exception e){if(conversation.fail(requestId,localize("تعذر تجهيز الرد. السؤال باقٍ ويمكن إعادة المحاولة.","Impossible de préparer la réponse. La question est conservée et peut être réessayée."))){persist();render(false);}}}
	/**
	 * Retries send text only, since sendingImage is cleared first; the conversation issues a new
	 * id for the attempt.
	 */
	private void retry(AssistantConversation.Message message){if(closed||conversation.waiting())return;sendingImage="";String id=conversation.retry(message.id);persist();render(false);request(id,message.text);}
	private void cancelWaiting(){stopVoice();}
	/**
	 * Clearing is delegated to the host through the clear-conversation action.
	 */
	private void newConversation(){host.action("clear-conversation");}

	public void clear() {
		if(closed) return;
		continuousVoice=false; holding=false; holdReply=false; host.finishHoldVoice(true); host.cancel("");
		// Cancels both host work in general and the specific pending id, then empties the
		// conversation, the expanded-source and animation sets and the draft before rendering from
		// the top.
		attachment="";sendingImage="";preview.setImageDrawable(null);preview.setVisibility(GONE);voiceEpoch++;String id=conversation.cancel();if(!id.isEmpty())host.cancel(id);conversation.clear();expandedSources.clear();animatedMessages.clear();lastRenderedAnswer="";voiceState(false,false,0f);composer.setText("");persist();render(true);
	}

	/**
	 * Status priority is listening, then speaking, then waiting, then the idle greeting; the text
	 * is only set when it changes, which avoids redundant updates to the polite live region.
	 */
	private void updateHeaderStatus() {
		if(headerStatus == null) return;
		String text;
		if(audioMode == 1) text = localize("أستمع إليك…", "Je vous écoute…");
		else if(audioMode == 3) text = localize("رفيق يتحدث", "Rafiq vous répond");
		else if(conversation.waiting()) text = localize("أحضّر إجابتك…", "Je prépare votre réponse…");
		else text = localize("معك في رحلتك", "À vos côtés");
		if(!text.contentEquals(headerStatus.getText())) headerStatus.setText(text);
	}

	/**
	 * Rebuilds all bubbles. Whether to stick to the end and the old scroll offset are read before
	 * the views are removed, because removal changes the height. Only ids not yet animated get an
	 * entry animation. Expanded sources are pruned to existing ids, and the animation set is reset
	 * to the current ids once it passes 120. The waiting row is hidden while a voice conversation
	 * waits, since the voice panel covers that. Scrolling is posted so it runs after layout: if
	 * the user had scrolled up and a new answer arrived, the offset is kept and the jump button
	 * appears.
	 */
	private void render(boolean scrollEnd){if(closed)return;boolean shouldBottom=firstRender||scrollEnd||nearBottom();int oldScroll=scroller.getScrollY();entries.removeAllViews();List<AssistantConversation.Message> messages=conversation.messages();String newAnswer="";for(AssistantConversation.Message m:messages)if("assistant".equals(m.role))newAnswer=m.id;boolean hasNewAnswer=!newAnswer.isEmpty()&&!newAnswer.equals(lastRenderedAnswer);lastRenderedAnswer=newAnswer;for(AssistantConversation.Message m:messages){View row=bubble(m);entries.addView(row);if(animatedMessages.add(m.id)&&!firstRender)RafiqDesign.enter(row,0,RafiqDesign.animations(activity));}Set<String> ids=new HashSet<>();for(AssistantConversation.Message m:messages)ids.add(m.id);expandedSources.retainAll(ids);updateHeaderStatus();if(animatedMessages.size()>120){animatedMessages.clear();for(AssistantConversation.Message m:messages)animatedMessages.add(m.id);}waiting.setVisibility(conversation.waiting()&&!(audioMode==2&&(continuousVoice||holdReply))?VISIBLE:GONE);boolean voiceLocked=audioMode==1||(audioMode==2&&(continuousVoice||holdReply)&&!conversation.waiting());composer.setEnabled(!voiceLocked);send.setEnabled(!conversation.waiting()&&!voiceLocked);photo.setEnabled(!conversation.waiting()&&!voiceLocked);mic.setEnabled(true);boolean initialRender=firstRender;firstRender=false;scroller.post(()->{if(closed)return;if(messages.isEmpty()){newReply.setVisibility(GONE);scroller.scrollTo(0,0);}else if(shouldBottom)bottom();else{scroller.scrollTo(0,oldScroll);if(!initialRender&&hasNewAnswer)newReply.setVisibility(VISIBLE);}});}
	private View bubble(AssistantConversation.Message m){
		boolean user="user".equals(m.role); LinearLayout holder=new LinearLayout(activity); holder.setOrientation(VERTICAL);
		holder.setGravity(user?Gravity.END:Gravity.START); LayoutParams holderLp=new LayoutParams(-1,-2);
		holderLp.topMargin = dp(senior ? (user ? 9 : 7) : 5); holder.setLayoutParams(holderLp);
		LinearLayout box=new MessageBubble(user); box.setPadding(dp(senior?11:9),dp(senior?9:6),dp(senior?11:9),dp(senior?(user?7:3):(user?6:2)));
		// GradientDrawable radii come in top-left, top-right, bottom-right, bottom-left pairs:
		// user bubbles get a small corner at the bottom end side, and assistant bubbles a small
		// corner at the top start side, mirrored for right-to-left.
		GradientDrawable drawable=user ? RafiqDesign.gradient(activity,dark ? 0xff6f6043 : 0xffa5916a,dark ? 0xff584c35 : 0xff907d56,18) : RafiqDesign.border(activity,card,dark ? 0xff574b34 : 0xfff4f0e8,18); float large=dp(18), small=dp(6); boolean rtl=getLayoutDirection()==LAYOUT_DIRECTION_RTL; drawable.setCornerRadii(user?(rtl?new float[]{large,large,large,large,large,large,small,small}:new float[]{large,large,large,large,small,small,large,large}):(rtl?new float[]{large,large,small,small,large,large,large,large}:new float[]{small,small,large,large,large,large,large,large}));
		box.setBackground(drawable); holder.addView(box,new LayoutParams(-2,-2));
		TextView body=raw(m.text,senior?14:13,false); body.setTextColor(user?0xffffffff:ink); body.setTextDirection(android.view.View.TEXT_DIRECTION_FIRST_STRONG);
		body.setTextIsSelectable(true); body.setLineSpacing(0,1);
		if(user){
			// A createdAt of zero or less gives an empty time, which TextWithTime lays out with no
			// gap.
			TextView time=ui(m.createdAt<=0?"":new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(m.createdAt)),9,false);
			time.setTextColor(0xfff2eee5); time.setTextDirection(android.view.View.TEXT_DIRECTION_LTR); time.setSingleLine(true);
			// The time sits beside a one-line message and below a longer one.
			box.addView(new TextWithTime(body,time),new LayoutParams(-2,-2));
		} else box.addView(body,new LayoutParams(-2,-2));
		// Each suggested action becomes a wrapping button that passes the action id to
		// host.action.
		if(!user&&!m.actions.isEmpty()){ActionFlow actions=new ActionFlow();for(AssistantConversation.Action action:m.actions){Button b=button(action.label,false,()->host.action(action.id));b.setTextSize(senior?15:12);b.setTextColor(dark ? 0xfff1ece2 : 0xff897752);b.setGravity(Gravity.CENTER|Gravity.START);b.setPadding(dp(senior?10:8),dp(senior?4:3),dp(senior?10:8),dp(senior?4:3));b.setMinimumHeight(dp(senior?48:32));b.setMaxLines(2);b.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x22baab8d),RafiqDesign.border(activity,dark ? 0xff4f4530 : 0xfff9f7f3,dark ? 0xff706243 : 0xfff1ece3,12),null));b.setContentDescription(action.label);actions.addView(b,new ViewGroup.LayoutParams(-2,-2));}LayoutParams actionsLp=new LayoutParams(-2,-2);actionsLp.topMargin=dp(senior?8:5);box.addView(actions,actionsLp);}

		// Proof starts open or closed from expandedSources, so an expanded panel survives
		// re-renders; the origin values ai, local and offline get a label, and any other origin
		// shows none.
		LinearLayout proof=new LinearLayout(activity);proof.setOrientation(VERTICAL);boolean hasProof=!m.sources.isEmpty()||!m.origin.isEmpty();proof.setVisibility(expandedSources.contains(m.id)?VISIBLE:GONE);if(!user&&hasProof){String origin=m.origin.equals("ai")?localize("إجابة بالذكاء الاصطناعي","Réponse assistée par IA"):m.origin.equals("local")?localize("من معلومات رحلتك المحفوظة","Informations enregistrées de votre voyage"):m.origin.equals("offline")?localize("من المحتوى المحفوظ دون إنترنت","Contenu disponible hors ligne"):"";if(!origin.isEmpty()){TextView o=ui(origin,10,false);o.setTextColor(muted);proof.addView(o,new LayoutParams(-2,-2));}for(String source:m.sources){TextView s=raw(source,11,false);s.setTextColor(muted);s.setTextIsSelectable(true);s.setPadding(0,dp(3),0,dp(2));proof.addView(s,new LayoutParams(-2,-2));}}
		// The details button toggles expandedSources and the proof panel in place, without a full
		// render, and updates its description with the source count.
		if(!user){LinearLayout tools=row();tools.setPadding(0,dp(1),0,0);tools.addView(iconButton("speaker",localize("استماع إلى الرد","Écouter la réponse"),false,()->host.speak(m.text)),new LayoutParams(dp(replyControl()),dp(replyControl())));tools.addView(iconButton("copy",localize("نسخ الرد","Copier la réponse"),false,()->copy(m.text)),new LayoutParams(dp(replyControl()),dp(replyControl())));if(hasProof){Button detail=button(localize(m.sources.isEmpty()?"معلومات":"المصادر",m.sources.isEmpty()?"Détails":"Sources"),false,()->{});detail.setTextColor(muted);detail.setTextSize(senior?13:10);detail.setTypeface(RafiqDesign.font(false));detail.setMinimumHeight(dp(replyControl()));detail.setPadding(dp(3),0,dp(3),0);detail.setBackground(new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x11b6a686),shape(0,10),null));detail.setContentDescription(sourceTitle(m.sources.size(),expandedSources.contains(m.id)));detail.setOnClickListener(v->{if(closed)return;boolean open=proof.getVisibility()!=VISIBLE;if(open)expandedSources.add(m.id);else expandedSources.remove(m.id);proof.setVisibility(open?VISIBLE:GONE);detail.setContentDescription(sourceTitle(m.sources.size(),open));});tools.addView(detail,new LayoutParams(-2,-2));}box.addView(tools,new LayoutParams(-2,-2));if(hasProof)box.addView(proof,new LayoutParams(-2,-2));}
		// Non-answered user questions show a status label; the error text is shown except for
		// INVALID_ANSWER, and retry and edit buttons appear once the question is no longer
		// pending.
		if(user&&!"answered".equals(m.status())){String label=m.status().equals("pending")?localize("بانتظار الرد…","En attente…"):m.status().equals("cancelled")?localize("تم إيقاف الانتظار","Attente arrêtée"):m.status().equals("interrupted")?localize("السؤال محفوظ، تابع حين تشاء","Question conservée, reprenez quand vous voulez"):localize("تعذّر إكمال الرد","Réponse indisponible");TextView status=ui(label,10,false);status.setTextColor(0xfff4f0e7);LayoutParams statusLp=new LayoutParams(-2,-2);statusLp.topMargin=dp(senior?6:4);box.addView(status,statusLp);if(!m.error().isEmpty()&&!m.error().equals("INVALID_ANSWER")){TextView err=raw(m.error(),11,false);err.setTextColor(0xffffe0db);box.addView(err,new LayoutParams(-2,-2));}if(!m.status().equals("pending")){ActionFlow actions=new ActionFlow();actions.addView(button(localize("إعادة المحاولة","Réessayer"),false,()->retry(m)),new ViewGroup.LayoutParams(-2,-2));actions.addView(button(localize("تعديل","Modifier"),false,()->setDraft(m.text)),new ViewGroup.LayoutParams(-2,-2));LayoutParams actionsLp=new LayoutParams(-2,-2);actionsLp.topMargin=dp(senior?6:4);box.addView(actions,actionsLp);} }
		return holder;
	}

	/**
	 * E.g. 3 sources while closed end with " · 3  +".
	 */
	private String sourceTitle(int count,boolean open){return localize("المصادر والمعلومات","Sources et informations")+" · "+count+(open?"  −":"  +");}
	private void copy(String text){ClipboardManager clipboard=(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);if(clipboard!=null)clipboard.setPrimaryClip(ClipData.newPlainText(localize("محادثة رفيق","Discussion Rafiq"),text));toast(localize("نُسخ النص","Texte copié"));}

	/**
	 * True when less than 96 dp of content remains below the visible area.
	 */
	private boolean nearBottom(){return entries.getHeight()-scroller.getHeight()-scroller.getScrollY()<=dp(96);}

	/**
	 * Posted so the scroll runs after pending layout, when the new bubbles have their height.
	 */
	private void bottom(){scroller.post(()->{if(!closed){scroller.fullScroll(View.FOCUS_DOWN);newReply.setVisibility(GONE);}});}
	private void persist(){if(!closed)host.changed(snapshot());}

	/**
	 * Schema 1 holds the draft and every message with its status, error, sources and actions; a
	 * JSON failure is swallowed, so the result may be partial.
	 */
	public JSONObject snapshot(){JSONObject o=new JSONObject();JSONArray items=new JSONArray();try{o.put("schema",1);o.put("draft",composer==null?"":composer.getText().toString());for(AssistantConversation.Message m:conversation.messages()){JSONObject item=new JSONObject().put("id",m.id).put("role",m.role).put("text",m.text).put("reply_to",m.replyTo).put("created_at",m.createdAt).put("status",m.status()).put("error",m.error()).put("origin",m.origin).put("sources",new JSONArray(m.sources));JSONArray actions=new JSONArray();for(AssistantConversation.Action a:m.actions)actions.put(new JSONObject().put("id",a.id).put("label",a.label));item.put("actions",actions);items.put(item);}o.put("messages",items);}catch(Exception ignored){}return o;}

	/**
	 * Only schema 1 is accepted and only the last 40 messages are kept, e.g. 55 items start at
	 * index 15; each message keeps at most 8 sources and 4 actions. Setting the draft fires the
	 * text watcher, which persists.
	 */
	public void restore(JSONObject o){if(closed||o==null||o.optInt("schema")!=1)return; conversation.clear();JSONArray items=o.optJSONArray("messages");for(int i=items==null?0:Math.max(0,items.length()-40);items!=null&&i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null)continue;List<String>sources=new ArrayList<>();JSONArray source=item.optJSONArray("sources");for(int s=0;source!=null&&s<source.length()&&s<8;s++)sources.add(source.optString(s));List<AssistantConversation.Action>actions=new ArrayList<>();JSONArray actionArray=item.optJSONArray("actions");for(int a=0;actionArray!=null&&a<actionArray.length()&&a<4;a++){JSONObject entry=actionArray.optJSONObject(a);if(entry!=null)actions.add(new AssistantConversation.Action(entry.optString("id"),entry.optString("label")));}conversation.restore(item.optString("id"),item.optString("role"),item.optString("text"),item.optString("reply_to"),item.optLong("created_at"),item.optString("status"),item.optString("error"),item.optString("origin"),sources,actions);}composer.setText(o.optString("draft"));render(true);}
	/**
	 * True while a spoken reply is expected, either from continuous voice or from a push-to-talk
	 * hold.
	 */
	public boolean voiceMode() { return continuousVoice || holdReply; }
	/**
	 * Amplitude values -1, -2 and -3 are signals rather than levels: -1 means preparing a reply,
	 * -2 ends voice mode, and -3 means preparing the microphone.
	 */
	public void voiceState(boolean listening, boolean speaking, float amplitude) {
		if(closed)return;
		// An amplitude of -2 ends any voice conversation.
		if(amplitude==-2f){continuousVoice=false;holdReply=false;}
		boolean hadListening=audioMode==1;
		// E.g. listening false, speaking false and amplitude 0 while a reply is pending still
		// gives mode 2.
		audioMode=listening?1:speaking?3:amplitude==-3f?4:amplitude==-1f||conversation.waiting()?2:0;
		// The start time is captured only on the change into listening, so the timer keeps
		// counting across level updates.
		if(listening&&!hadListening)captureStarted=android.os.SystemClock.elapsedRealtime(); if(!listening)captureStarted=0;
		if(waves!=null)waves.state(listening,speaking,amplitude);
		if(orb!=null)orb.state(audioMode,amplitude);
		if(captureMeter!=null){captureMeter.amplitude(listening,amplitude);captureMeter.setVisibility(listening?VISIBLE:GONE);}
		// The voice panel replaces the waiting row while listening, speaking, warming up, or
		// waiting inside a voice conversation.
		boolean voiceOnly=listening||speaking||audioMode==4 ||(audioMode==2&&(continuousVoice||holdReply));
		if(voicePanel!=null) voicePanel.setVisibility(voiceOnly?VISIBLE:GONE);
		if(waiting!=null) waiting.setVisibility(conversation.waiting()&&!voiceOnly?VISIBLE:GONE);
		// E.g. 75 seconds since capture started shows "01:15".
		if(voiceTimer!=null) { voiceTimer.setVisibility(listening?VISIBLE:GONE); if(listening){long seconds=Math.max(0,(android.os.SystemClock.elapsedRealtime()-captureStarted)/1000);voiceTimer.setText(String.format(Locale.ROOT,"%02d:%02d",seconds/60,seconds%60));}}
		if(finishVoiceButton!=null) finishVoiceButton.setVisibility(listening?VISIBLE:GONE);
		boolean locked=listening||(audioMode==2&&(continuousVoice||holdReply)&&!conversation.waiting());
		composer.setEnabled(!locked); send.setEnabled(!conversation.waiting()&&!locked); photo.setEnabled(!conversation.waiting()&&!locked);
		if(voiceLabel!=null){String text=localize(audioMode==4?"تهيئة الميكروفون…":audioMode==1?"أستمع إليك…":audioMode==2?"أجهّز الرد…":audioMode==3?"رفيق يتحدث":"يا رفيق · اضغط وتحدث",audioMode==4?"Préparation du microphone…":audioMode==1?"Je vous écoute…":audioMode==2?"Préparation…":audioMode==3?"Rafiq vous répond":"Ya Rafiq · touchez et parlez");if(!text.contentEquals(voiceLabel.getText()))voiceLabel.setText(text);}
		refreshMic();
		updateHeaderStatus();
	}
	/**
	 * Unlike stopVoice, this leaves the pending request running and only resets the voice flags
	 * and UI.
	 */
	public void pauseVoice(){if(closed)return;continuousVoice=false;holdReply=false;holding=false;voiceEpoch++;mic.setPressed(false);voiceState(false,false,0f);}
	/**
	 * Caps bubble width at a share of the available width and at a fixed maximum, e.g. 1080 px
	 * available for a user bubble gives min(540 dp, 886 px).
	 */
	private final class MessageBubble extends LinearLayout {
		private final float ratio;
		MessageBubble(boolean user){ super(activity); ratio=user?.82f:.94f; setOrientation(VERTICAL); }
		@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// An unspecified width of zero falls back to the screen width minus 24 dp.
			int measured=MeasureSpec.getSize(widthMeasureSpec); if(measured==0) measured=getResources().getDisplayMetrics().widthPixels-dp(24);
			int bubbleWidth=Math.min(dp(senior?620:540),Math.round(measured*ratio));
			super.onMeasure(MeasureSpec.makeMeasureSpec(bubbleWidth,MeasureSpec.AT_MOST),heightMeasureSpec);
		}
	}

	/**
	 * Draws its icon centered over a blank button; the disabled state dims the whole button to 45
	 * percent alpha.
	 */
	private final class CenterIconButton extends Button {
		private ChatIcon icon;
		CenterIconButton(Context context,String name,int color){super(context);setIcon(name,color);}
		void setIcon(String name,int color){icon=new ChatIcon(name,color);invalidate();}
		@Override public void setEnabled(boolean enabled){super.setEnabled(enabled);setAlpha(enabled?1f:.45f);}
		@Override protected void onDraw(Canvas canvas){
			super.onDraw(canvas);int size=dp(senior?22:18);int left=(getWidth()-size)/2;int top=(getHeight()-size)/2;
			icon.setBounds(left,top,left+size,top+size);icon.draw(canvas);
		}
	}

	/** Small bar meter showing the most recent input levels. */
	private final class CaptureMeter extends View {
		private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean recording;
		private final float[] history=new float[12];
		CaptureMeter(Context context){super(context);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
		/**
		 * Stopping clears the history, so the next capture starts from flat bars.
		 */
		void amplitude(boolean active,float value){
			recording=active;
			if(active){
				// Shift the history left and append the newest level, clamped to 0..1.
				System.arraycopy(history,1,history,0,history.length-1);
				history[history.length-1]=Math.max(0,Math.min(1,Float.isFinite(value)?value:0));
			}else{
				for(int i=0;i<history.length;i++)history[i]=0f;
			}
			invalidate();
		}
		@Override protected void onDraw(Canvas canvas){
			super.onDraw(canvas);
			paint.setColor(dark?0xffdfc58e:0xff98713a);paint.setStrokeCap(Paint.Cap.ROUND);
			float cell=(float)getWidth()/history.length;
			paint.setStrokeWidth(Math.max(dp(2),cell*.45f));
			float middle=getHeight()/2f;
			for(int i=0;i<history.length;i++){
				float amount=recording?Math.min(1f,history[i]):0f;
				// Idle bars are 2 dp high; while recording, a level of 1 stretches a bar to the
				// view height minus 3 dp.
				float height=recording?dp(2)+amount*Math.max(0,getHeight()-dp(5)):dp(2);
				float x=cell*(i+.5f);canvas.drawLine(x,middle-height/2f,x,middle+height/2f,paint);
			}
		}
	}

	/** Brand mark drawn on a 48-unit grid: rounded tile, ring, four-point star and a small dot. */
	private final class BrandMark extends View {
		private final boolean light;
		private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); private final Path path=new Path();
		BrandMark(Context context,boolean light){super(context);this.light=light;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
		/**
		 * The canvas is scaled so the 48-unit grid fills the smaller side of the view.
		 */
		@Override protected void onDraw(Canvas canvas){float s=Math.min(getWidth(),getHeight())/48f;canvas.save();canvas.scale(s,s);paint.setStyle(Paint.Style.FILL);paint.setColor(light?0x20ffffff:(dark?0xff474136:0xfff2ebde));canvas.drawRoundRect(0,0,48,48,16,16,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1f);paint.setColor(light?0x50ffffff:0xffc9b892);canvas.drawCircle(24,24,17,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(light?0xffffffff:(dark?0xffe4cc9a:0xff796039));path.reset();path.moveTo(24,10);path.cubicTo(27,20,28,21,38,24);path.cubicTo(28,27,27,28,24,38);path.cubicTo(21,28,20,27,10,24);path.cubicTo(20,21,21,20,24,10);path.close();canvas.drawPath(path,paint);paint.setColor(light?0xffdfc58e:0xffb88a40);canvas.drawCircle(36,12,3,paint);canvas.restore();}
	}

	/**
	 * Places the message time beside a one-line body when both fit, otherwise below it.
	 */
	private final class TextWithTime extends ViewGroup {
		private final TextView body;
		private final TextView time;
		private boolean inline;
		TextWithTime(TextView body,TextView time){super(activity);this.body=body;this.time=time;addView(body,new ViewGroup.LayoutParams(-2,-2));addView(time,new ViewGroup.LayoutParams(-2,-2));}
		@Override protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
			int available=MeasureSpec.getSize(widthMeasureSpec); if(available==0) available=getResources().getDisplayMetrics().widthPixels-dp(48);
			time.measure(MeasureSpec.makeMeasureSpec(available,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
			int gap=time.length()==0?0:dp(7);
			// The body is first measured in the width left after the time and gap, to test whether
			// it fits on one line.
			body.measure(MeasureSpec.makeMeasureSpec(Math.max(1,available-time.getMeasuredWidth()-gap),MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
			inline=body.getLineCount()==1&&body.getText().toString().indexOf('\n')<0&&body.getMeasuredWidth()+gap+time.getMeasuredWidth()<=available;
			// If not inline, the body is measured again with the full width, since the time moves
			// below it.
			if(!inline)body.measure(MeasureSpec.makeMeasureSpec(available,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
			int width=inline?body.getMeasuredWidth()+gap+time.getMeasuredWidth():Math.max(body.getMeasuredWidth(),time.getMeasuredWidth());
			int height=inline?Math.max(body.getMeasuredHeight(),time.getMeasuredHeight()):body.getMeasuredHeight()+dp(2)+time.getMeasuredHeight();
			setMeasuredDimension(resolveSize(width,widthMeasureSpec),resolveSize(height,heightMeasureSpec));
		}
		@Override protected void onLayout(boolean changed,int l,int t,int r,int b){
			int width=r-l,height=b-t,bw=body.getMeasuredWidth(),bh=body.getMeasuredHeight(),tw=time.getMeasuredWidth(),th=time.getMeasuredHeight(); boolean rtl=getLayoutDirection()==LAYOUT_DIRECTION_RTL;
			// In right-to-left layouts the body goes to the right edge and the time to the left;
			// when inline both are centered vertically.
			int bx=rtl?width-bw:0,tx=rtl?0:width-tw,by=inline?(height-bh)/2:0,ty=inline?(height-th)/2:bh+dp(2);
			body.layout(bx,by,bx+bw,by+bh); time.layout(tx,ty,tx+tw,ty+th);
		}
	}

	/**
	 * Lays buttons out left to right with a 5 dp gap and wraps to a new line when the next one
	 * would overflow, mirrored for right-to-left.
	 */
	private final class ActionFlow extends ViewGroup {
		ActionFlow(){super(activity);setClipToPadding(false);}
		@Override protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
			int available=MeasureSpec.getSize(widthMeasureSpec),gap=dp(5),x=0,y=0,line=0,used=0;
			if(available==0)available=getResources().getDisplayMetrics().widthPixels-dp(48);
			// A child wraps only when something is already on the line, so a child wider than the
			// row still gets its own line; used records the widest finished line.
			for(int i=0;i<getChildCount();i++){View child=getChildAt(i);child.measure(MeasureSpec.makeMeasureSpec(available,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));int w=child.getMeasuredWidth(),h=child.getMeasuredHeight();if(x>0&&x+w>available){used=Math.max(used,x-gap);y+=line+gap;x=0;line=0;}x+=w+gap;line=Math.max(line,h);}
			setMeasuredDimension(resolveSize(Math.max(used,Math.max(0,x-gap)),widthMeasureSpec),resolveSize(y+line,heightMeasureSpec));
		}
		@Override protected void onLayout(boolean changed,int l,int t,int r,int b){
			boolean rtl=getLayoutDirection()==LAYOUT_DIRECTION_RTL;int available=r-l,gap=dp(5),x=0,y=0,line=0;
			for(int i=0;i<getChildCount();i++){View child=getChildAt(i);int w=child.getMeasuredWidth(),h=child.getMeasuredHeight();if(x>0&&x+w>available){y+=line+gap;x=0;line=0;}int startX=rtl?available-x-w:x;child.layout(startX,y,startX+w,y+h);x+=w+gap;line=Math.max(line,h);}
		}
	}

	private void toast(String text){Toast.makeText(activity,text,Toast.LENGTH_LONG).show();}
	/**
	 * Stopping animations and the hold recording runs even if the screen is already closed; the
	 * rest runs once, setting closed and cancelling any pending request with the host.
	 */
	public void close() { if(orb != null) orb.stop(); if(waves != null) waves.state(false,false,0f); holding=false; host.finishHoldVoice(true); if(closed)return; continuousVoice=false; closed=true; attachment=""; sendingImage=""; preview.setImageDrawable(null); voiceEpoch++; String id=conversation.cancel(); if(!id.isEmpty()) host.cancel(id); }
}
