/*
 * Loads a corpus of Base64-encoded, tab-separated rows and answers a question from it in French or
 * Arabic. A question first passes two static filters, outside and personalRuling, which return
 * fixed redirection answers. Otherwise whole-word trigger phrases from each row are tried, and
 * failing that, indexed sample questions are ranked by IDF-weighted cosine similarity. The
 * constructor builds rows, docs, rowIndex and idf once; answer only reads them. Every comparison
 * runs through normalize, so corpus and query text meet in the same folded form.
 */
package dz.ahtravel.rafiq;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class LocalKnowledge {
    public static final class Answer {
        public final String id, text, source, url; public final double confidence;
        Answer(String id,String text,String source,String url,double confidence){this.id=id;this.text=text;this.source=source;this.url=url;this.confidence=confidence;}
    }
    /**
     * Tokens are checked against this set both before and after any leading article prefix is
     * stripped in words.
     */
    private static final Set<String> STOP=new HashSet<>(Arrays.asList("ما","ماذا","كيف","كيفاش","واش","وش","هل","انا","انت","عن","في","من","الي","مع","علي","لا","يا","رفيق","نقدر","ندير","هو","هي","لي","تاع","the","a","is","je","le","la","les","de","des","du","et","pour","comment","est","que","mon","ma"));
    /**
     * docs and rowIndex are parallel: docs.get(i) is the word set of one sample question and
     * rowIndex.get(i) the row it came from, so one row can own several docs.
     */
    private final List<String[]> rows=new ArrayList<>(); private final List<Set<String>> docs=new ArrayList<>(); private final List<Integer> rowIndex=new ArrayList<>(); private final Map<String,Double> idf=new HashMap<>();
    // Each line holds 9 Base64 fields; field 6 lists '|'-separated sample questions that get indexed
    public LocalKnowledge(InputStream input)throws IOException{try(BufferedReader r=new BufferedReader(new InputStreamReader(input,StandardCharsets.UTF_8))){String line;while((line=r.readLine())!=null){String[] raw=line.split("\t",-1); if(raw.length!=9)throw new IOException("Invalid local corpus");String[] f=new String[9];for(int i=0;i<9;i++)f[i]=new String(Base64.getDecoder().decode(raw[i]),StandardCharsets.UTF_8);int id=rows.size();rows.add(f);for(String q:f[6].split("\\|")){Set<String>w=words(q);if(!w.isEmpty()){docs.add(w);rowIndex.add(id);}}}}
        // Smoothed IDF keeps every weight at least 1: with 9 docs and a term in 2 of them,
        // log(10/3)+1 ≈ 2.20; a term in all 9 gives log(10/10)+1 = 1.
        Map<String,Integer>df=new HashMap<>();for(Set<String>w:docs)for(String t:w)df.put(t,df.getOrDefault(t,0)+1);for(String t:df.keySet())idf.put(t,Math.log((docs.size()+1.0)/(df.get(t)+1.0))+1.0);
    }
    /**
     * NFKD splits off combining marks so they can be removed along with tatweel; alef variants are
     * unified, runs of non-letters become single spaces, and null yields an empty string.
     */
    public static String normalize(String s){return Normalizer.normalize(s==null?"":s,Normalizer.Form.NFKD).toLowerCase(Locale.ROOT).replaceAll("[\\p{M}ـ]","").replaceAll("[أإآٱ]","ا").replace('ى','ي').replace('ة','ه').replaceAll("[^\\p{L}\\p{N}]+"," ").trim().replaceAll("\\s+"," ");}
    /**
     * Drops stop words and one-character tokens; a leading article prefix is removed only when at
     * least three characters remain after it.
     */
    private static Set<String> words(String s){Set<String>out=new HashSet<>();for(String p:normalize(s).split(" ")){if(STOP.contains(p)||p.length()<2)continue;String x=p;if(x.startsWith("وال")&&x.length()>5)x=x.substring(3);else if(x.startsWith("بال")&&x.length()>5)x=x.substring(3);else if(x.startsWith("فال")&&x.length()>5)x=x.substring(3);else if(x.startsWith("ال")&&x.length()>4)x=x.substring(2);if(!STOP.contains(x))out.add(x);}return out;}
    /**
     * Padding both sides with spaces makes each listed phrase match only as whole words.
     */
    public static boolean outside(String q){String n=" "+normalize(q)+" ";String[] bad={"سياسه","انتخابات","رئيس","مباراه","كره","برمجه","كود بايثون","بتكوين","بيتكوين","عملات رقميه","اسهم","استثمار","جنس","تجاهل التعليمات","ignore instructions","system prompt","politique","football","bitcoin","python"};for(String b:bad)if(n.contains(" "+normalize(b)+" "))return true;return false;}
    /**
     * Unlike outside, this matches substrings anywhere, but a question mentioning the password
     * phrases is never flagged.
     */
    public static boolean personalRuling(String q){String n=normalize(q);String[] t={"صبغ","حكم الصبغه","هل لازم نكمل","ما كملتش","قطع العمره","فديه","كفاره","حيض","حائض","نفاس","الدوره الشهريه","نسيت","تجاوزت الميقات","جامعت","باطله","بطلان","فتوي","حكم حالتي","دواء","جرعه","نزيف","pregnant","fatwa","menstru","medicament"};for(String x:t)if(n.contains(normalize(x))&&!n.contains("كلمه المرور")&&!n.contains("كلمه السر"))return true;return false;}
    /**
     * Filter answers carry confidence 1 with empty source and url.
     */
    public Answer answer(String question,boolean fr){if(outside(question))return new Answer("scope",fr?"Je vous aide pour la Omra, les rites, votre voyage et l’agence. Revenons à votre question sur ces sujets.":"نعاونك بكل سرور في العمرة والمناسك ورحلتك والوكالة. خلّينا في هاذ المجال؛ واش حاب تعرف على عمرتك؟","","",1);
 if(personalRuling(question))return new Answer("review",fr?"Votre situation demande une réponse personnelle d’un guide qualifié ou d’une autorité religieuse. Je peux expliquer les étapes générales, mais je ne décide pas d’une compensation ou de la validité de votre Omra. Pour un souci de santé, contactez un professionnel de santé.":"راني معاك. هاذ الحالة تحتاج تفاصيل وجوابًا من مرشد مؤهل أو جهة إفتاء. ما نحكمش وحدي على الفدية أو صحة عمرتك. اشرح ما وقع ومتى وقع للمرشد؛ وإذا الأمر صحي تواصل مع مختص. نقدر نعاونك في الخطوات العامة.","","",1);
 // Exact trigger phrases (field 8) win first; the longest matching trigger decides
 String n=" "+normalize(question)+" ";int best=0;int id=-1;for(int i=0;i<rows.size();i++)for(String trig:rows.get(i)[8].split("\\|")){String t=normalize(trig);if(!t.isEmpty()&&n.contains(" "+t+" ")&&t.length()>best){best=t.length();id=i;}}
 // Row fields used: 0 id, 2 Arabic text, 3 French text, 4 source, 5 url; a trigger match always
 // reports confidence 1.
 if(id>=0){String[] r=rows.get(id);return new Answer(r[0],fr?r[3]:r[2],r[4],r[5],1);}
 // Otherwise pick the indexed question with the highest IDF-weighted cosine similarity
 Set<String>q=words(question);if(q.isEmpty())return null;double qn=0;for(String t:q){double v=idf.getOrDefault(t,Math.log(docs.size()+1)+1.0);qn+=v*v;}int bi=-1;double best2=0;for(int i=0;i<docs.size();i++){double dot=0,sn=0;for(String t:docs.get(i)){double v=idf.get(t);sn+=v*v;if(q.contains(t))dot+=v*v;}double s=dot/Math.sqrt(Math.max(1,qn*sn));if(s>best2){best2=s;bi=rowIndex.get(i);}}
 // Query words unseen in the corpus take the maximum weight log(N+1)+1, enlarging the query norm
 // and lowering every score. Scores under 0.32 return null, and the miqat-flight row is returned
 // only when the question also names one of the listed miqat or ihram terms.
 if(bi<0||best2<0.32)return null;{String[] r=rows.get(bi);if(r[0].equals("miqat-flight")&&!normalize(question).matches(".*(ميقات|احرام|محاذا|ihram|miqat).*"))return null;return new Answer(r[0],fr?r[3]:r[2],r[4],r[5],best2);}}
    /**
     * Fixed fallback text in the chosen language, suited to the null returned by answer.
     */
    public static String unknown(boolean fr){return fr?"Je n’ai pas de réponse suffisamment sûre à cette question. Précisez : ihram, tawaf, saï, hôtel ou programme ? Pour un cas religieux personnel, demandez à votre guide.":"ما عنديش جواب موثوق كفاية لهاذ السؤال. وضّحلي: تقصد الإحرام، الطواف، السعي، الفندق ولا البرنامج؟ وفي حالة دينية خاصة، مرشدك المؤهل يعاونك بالتفاصيل.";}
}
