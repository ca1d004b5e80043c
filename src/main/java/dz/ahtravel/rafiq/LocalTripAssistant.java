/*
 * Answers a traveler's short question from the stored trip data and the next scheduled event, and
 * returns null when it cannot answer from that data alone. answer normalizes the question with
 * VoiceIntent.normalize. It rejects negated questions, questions with unlisted words, and general
 * "what is" questions. It then detects topic keywords and builds labeled lines from the two maps.
 * The keyword tables serve both topic detection and the KNOWN vocabulary, which is built once when
 * the class loads.
 */
package dz.ahtravel.rafiq;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class LocalTripAssistant {
    private static final String[] ROOM = {"غرفة","الغرفة","غرفتي","room","chambre"};
    private static final String[] BUS = {"حافلة","الحافلة","حافلتي","باص","الباص","bus","autocar"};
    private static final String[] FLIGHT = {"رحلة","الرحلة","رحلتي","طائرة","الطائرة","طيارة","الطيارة","الطيران","flight","vol","نطيرو"};
    private static final String[] VISA = {"تأشيرة","التأشيرة","تأشيرتي","فيزا","الفيزا","visa"};
    private static final String[] PASSPORT = {"جواز","الجواز","جوازي","باسبور","الباسبور","passport","passeport"};
    private static final String[] HOTEL = {"فندق","الفندق","فندقي","لوطيل","هوتيل","hotel"};
    private static final String[] GUIDE = {"مرشد","المرشد","مرشدي","مرافق","المرافق","مرافقي","guide","accompagnateur"};
    private static final String[] NEXT = {"الموعد","موعد","موعدي","مواعيد","البرنامج","برنامج","برنامجي","التجمع","تجمع","وقتاش نخرجو","وقتاش نخرج","متى نخرج","schedule","programme","program","appointment","event","rendez vous"};
    /**
     * These words never select a topic and only widen the accepted vocabulary, so a question made
     * only of them passes knownQuestion but gets null because nothing is appended.
     */
    private static final String[] FILLER = {"يا رفيق","رفيق","يا","من فضلك","عفاك","اسم","هو","هي","ما","واش","وش","وين","أين","راه","راهي","رقم","تاعي","تاعتي","نتاعي","اعطيني","وريني","اظهر","اعرض","قوللي","قلي","قول لي","تاريخ","توقيت","وقت","وقتاش","متي","متى","كم","كم هو","القادم","القادمة","الجاي","الجاية","التالي","التالية","السفر","سفر","الاقلاع","اقلاع","نقطة","نقطه","نخرج","نخرجو","تخرج","تخرجلي","تخرجولي","هاتف","الهاتف","عنوان","العنوان","حالة","الحالة","وضعية","الوضعية","سارية","جاهزة","صالحة","هل","السعودية","سعودية","السعوديه","سعوديه","what","is","are","my","the","number","where","when","time","date","of","show","me","status","next","phone","telephone","address","mon","ma","mes","quel","quelle","est","le","la","les","du","de","numero","ou","quand","prochain","prochaine","horaire","statut","et","and","و"};
    // Dialect negation of the form "ما ... ش" spanning up to three words
    private static final Pattern NEGATED = Pattern.compile("(?:^| )ما(?: ?[\\p{L}]{1,24}){0,3}ش(?: |$)");
    /**
     * This must stay declared after the keyword arrays, because static fields initialize in order
     * and knownWords would otherwise iterate null arrays.
     */
    private static final Set<String> KNOWN = knownWords();
    private LocalTripAssistant() {}

    /**
     * Returns null for a null question, one over 1000 characters, or a blank unavailable text;
     * every non-null reply ends with the cleaned unavailable text as its last line.
     */
    public static String answer(String question, Map<String,String> tripData, Map<String,String> nextEvent, String unavailable) {
        if (question == null || question.length() > 1000 || clean(unavailable).isEmpty()) return null;
        String q = VoiceIntent.normalize(question);
        if (q.isEmpty() || negated(q) || !knownQuestion(q) || generalDefinition(q)) return null;
        Map<String,String> t = tripData == null ? Collections.<String,String>emptyMap() : tripData;
        Map<String,String> next = nextEvent == null ? Collections.<String,String>emptyMap() : nextEvent;
        // Several topics may match at once, since has also accepts a leading "و". For example,
        // "رقم غرفتي والحافلة" sets both room and bus.
        boolean room = has(q, ROOM), bus = has(q, BUS), flight = has(q, FLIGHT),
            visa = has(q, VISA), passport = has(q, PASSPORT), hotel = has(q, HOTEL),
            guide = has(q, GUIDE), nextEvt = has(q, NEXT);
        boolean temporal = has(q, new String[]{"وقتاش","متى","متي","وقت","توقيت","تاريخ","موعد","الموعد","موعدي","when","quand","time","date","horaire"});
        // No stored time exists for bus or visa questions
        if ((bus || visa) && temporal && !flight) return null;
        StringBuilder out = new StringBuilder();
        if (room) append(out, "الغرفة", t.get("room"));
        if (bus) append(out, "الحافلة", t.get("bus"));
        if (flight) {
            String flightAt = formatAt(t.get("flight_at"));
            // A time question about a flight whose flight_at is missing or unparsable gets null
            // rather than a reply with only the flight number.
            if (temporal && flightAt == null) return null;
            append(out, "رقم رحلة الطيران", t.get("flight_number"));
            append(out, "موعد الطيران", flightAt);
        }
        if (visa) append(out, "حالة التأشيرة", t.get("visa_status"));
        if (passport) append(out, "رقم جواز السفر", t.get("passport_number"));
        // When the hotel phone is asked for but not stored, a fixed notice is returned instead of
        // the other hotel fields.
        if (hotel && (has(q, new String[]{"هاتف","الهاتف","phone","telephone"}) && clean(t.get("hotel_phone")).isEmpty())) {
            return "هاتف الفندق غير مسجل في آخر بيانات الرحلة. تواصل مع المرافق للتأكيد.\n" + clean(unavailable);
        }
        if (hotel) {
            append(out, "الفندق", t.get("hotel"));
            append(out, "عنوان الفندق", t.get("hotel_address"));
            append(out, "هاتف الفندق", t.get("hotel_phone"));
        }
        if (guide) append(out, "هاتف المرشد", t.get("guide_phone"));
        // The next event is shown only when no other topic matched and its status is not
        // "cancelled". It also needs both a title and a parseable start time.
        if (nextEvt && !room && !bus && !flight && !visa && !passport && !hotel && !guide && !"cancelled".equals(clean(next.get("status")))) {
            String title = clean(next.get("title")), starts = formatAt(next.get("starts_at"));
            if (!title.isEmpty() && starts != null) {
                append(out, "الموعد القادم", title);
                append(out, "التوقيت", starts);
                append(out, "نقطة التجمع", next.get("location"));
            }
        }
        // If every matched field was blank, nothing was appended and the caller gets null.
        if (out.length() == 0) return null;
        return "حسب بيانات رحلتك المحفوظة:\n" + out + "\n" + clean(unavailable);
    }

    /**
     * For example, "ما هي التأشيرة" counts as a general definition and is rejected, while "ما هي
     * حالة التأشيرة" contains "حالة" and is answered from the trip.
     */
    private static boolean generalDefinition(String q) {
        boolean definition = has(q, new String[]{"ما هو","ما هي","what is","what are","c est quoi"});
        boolean personal = has(q, new String[]{"غرفتي","حافلتي","رحلتي","فندقي","تأشيرتي","جوازي","مرافقي","مرشدي","موعدي","برنامجي","تاعي","تاعتي","نتاعي","my","mon","ma","mes"});
        boolean tripField = has(q, new String[]{"رقم","اسم","عنوان","هاتف","موعد","تاريخ","توقيت","حالة","وضعية","القادم","القادمة","التالي","التالية","number","phone","address","date","time","status","next","numero","telephone","adresse","statut","prochain","prochaine"});
        return definition && !personal && !tripField;
    }

    /**
     * Treats the literal strings "null" and "undefined", in any case, as empty, alongside null and
     * blank input.
     */
    private static String clean(String value){ if(value==null)return""; String v=value.trim(); return v.equalsIgnoreCase("null")||v.equalsIgnoreCase("undefined")?"":v; }
    private static void append(StringBuilder out,String label,String value){ String clean=clean(value); if(clean.isEmpty())return; if(out.length()>0)out.append('\n'); out.append(label).append(": ").append(clean); }
    /**
     * Parses an ISO-8601 timestamp with offset and shifts it to Riyadh time. For example, 10:00 at
     * +01:00 becomes 12:00. Any parse failure, including empty input, yields null.
     */
    private static String formatAt(String raw){ try { return OffsetDateTime.parse(clean(raw)).atZoneSameInstant(ZoneId.of("Asia/Riyadh")).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ROOT)) + " بتوقيت السعودية"; } catch(Exception ignored){return null;} }
    /**
     * Padding both sides with spaces limits matches to whole words or whole phrases. Each keyword
     * is normalized the same way as the question, so the spellings agree.
     */
    private static boolean has(String q,String[] words){ String p=" "+q+" "; for(String w:words){ String n=VoiceIntent.normalize(w); if(p.contains(" "+n+" ")||p.contains(" و"+n+" "))return true; } return false; }
    /**
     * Any negation word or "ما ... ش" form anywhere in the question makes the whole question
     * unanswerable locally.
     */
    private static boolean negated(String q){ return NEGATED.matcher(q).find() || has(q,new String[]{"لا","ليس","لست","مش","ماشي","ماني","مانيش","بلا","ما نحبش","ما بغيتش","not","don t","dont","never","without","pas","jamais","sans"}); }
    /**
     * Multi-word entries are split into tokens, so "من فضلك" adds both of its words to the
     * vocabulary.
     */
    private static Set<String> knownWords(){ Set<String> words=new HashSet<>(); for(String[] list:new String[][]{ROOM,BUS,FLIGHT,VISA,PASSPORT,HOTEL,GUIDE,NEXT,FILLER}) for(String word:list) words.addAll(Arrays.asList(VoiceIntent.normalize(word).split(" "))); return words; }
    // Every token, optionally after a leading conjunction "و", must be a known word
    private static boolean knownQuestion(String q){ for(String token:q.split(" ")) if(!KNOWN.contains(token) && (!token.startsWith("و") || token.length()<=1 || !KNOWN.contains(token.substring(1)))) return false; return true; }
}
