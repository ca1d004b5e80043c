/*
 * Loads pedestrian graphs from gzipped JSON assets and plans offline walking routes on them. load
 * inflates a file under a size cap, Data checks its schema, bounds and contents, and the result is
 * kept in a per-file cache shared by all callers. plan tries each file in order and routes on the
 * first whose bounds hold both endpoints. Input errors, interrupts, load failures and points
 * outside every graph each come back as a status string in a Result.
 */
package dz.ahtravel.rafiq;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verifies bundled graphs, enforces coverage, and turns resource exhaustion into typed results. */
public final class OfflineRouting {
  /**
   * plan tries these in order; the first graph whose bounds hold both endpoints is used.
   */
  private static final String[] FILES = {"makkah.json.gz", "madinah.json.gz"};
  /**
   * Keyed by asset file name and filled only inside the synchronized load, after a graph parses,
   * so a file that failed to load is read again on the next call.
   */
  private static final Map<String, Data> CACHE = new LinkedHashMap<>();

  public static final class Result {
    public final String status, sourceTimestamp, coverage, attribution;
    public final WalkingRoute route;
    /**
     * With no data, timestamp and coverage are empty strings; otherwise coverage is the asset file
     * name of the graph used.
     */
    Result(String status, WalkingRoute route, Data data) {
      this.status=status;
      this.route=route;
      this.sourceTimestamp=data==null?"":data.timestamp;
      this.attribution="© OpenStreetMap contributors · ODbL 1.0";
      this.coverage=data==null?"":data.file;
    }
  }

  private static final class Data {
    final String file, timestamp;
    final double south, west, north, east;
    final WalkingRoute.Graph graph;
    /**
     * Each check throws on failure, and plan turns that into DATA_UNAVAILABLE: schema must be 1,
     * bounds valid with south<north and west<east, at most 300,000 vertices and 700,000 edges, and
     * every vertex inside the bounds.
     */
    Data(JSONObject root, String file) throws Exception {
      if(root.optInt("schema")!=1) throw new IllegalArgumentException("Unknown pedestrian graph schema");
      JSONObject bounds = root.getJSONObject("bounds");
      south=bounds.getDouble("south"); west=bounds.getDouble("west");
      north=bounds.getDouble("north"); east=bounds.getDouble("east");
      if(!WalkingRoute.valid(south,west)||!WalkingRoute.valid(north,east)||south>=north||west>=east)
        throw new IllegalArgumentException("Invalid coverage");
      this.file=file; this.timestamp=root.optString("osm_timestamp");
      JSONArray nArray = root.getJSONArray("nodes"), eArray = root.getJSONArray("edges");
      if(nArray.length()>300_000||eArray.length()>700_000) throw new IllegalArgumentException("Graph too large");
      // Each vertex is stored as [lat, lng], the order contains expects.
      double[][] nodes = new double[nArray.length()][2];
      int[][] edges = new int[eArray.length()][2];
      String[] names = new String[eArray.length()];
      for(int i=0;i<nArray.length();i++){
        JSONArray n = nArray.getJSONArray(i);
        if(n.length()!=2) throw new IllegalArgumentException("Invalid vertex");
        nodes[i][0]=n.getDouble(0); nodes[i][1]=n.getDouble(1);
        if(!contains(nodes[i][0],nodes[i][1])) throw new IllegalArgumentException("Vertex outside graph coverage");
      }
      for(int i=0;i<eArray.length();i++){
        JSONArray e = eArray.getJSONArray(i);
        if(e.length()!=3) throw new IllegalArgumentException("Invalid edge");
        // An edge is a [from, to, label] triple, and labels are limited to 300 characters.
        edges[i][0]=e.getInt(0); edges[i][1]=e.getInt(1); names[i]=e.getString(2);
        if(names[i].length()>300) throw new IllegalArgumentException("Invalid street label");
      }
      graph=new WalkingRoute.Graph(nodes, edges, names);
    }
    /**
     * Bounds are inclusive, so a point lying exactly on the north or east edge counts as inside.
     */
    boolean contains(double lat, double lng) {
      return WalkingRoute.valid(lat,lng)&&lat>=south&&lat<=north&&lng>=west&&lng<=east;
    }
  }

  /**
   * Synchronized so two threads never inflate the same file at once; a cache hit returns without
   * any I/O.
   */
  private static synchronized Data load(Context c, String file) throws Exception {
    Data cached = CACHE.get(file); if(cached!=null) return cached;
    byte[] buf = new byte[16384];
    ByteArrayOutputStream json = new ByteArrayOutputStream();
    try(InputStream in = new GZIPInputStream(c.getAssets().open("walking/"+file))) {
      // Reads 16 KiB at a time and checks for interrupts on each chunk, so a cancelled caller
      // stops mid-inflate. The 50,331,648-byte (48 MiB) cap is checked before a chunk is written.
      int n; while((n=in.read(buf))!=-1) { if(Thread.currentThread().isInterrupted()) throw new InterruptedException(); if(json.size()+n>50_331_648) throw new IllegalArgumentException("Inflated graph too large"); json.write(buf,0,n); }
    }
    // The graph is cached only after the Data constructor finishes its checks.
    Data built = new Data(new JSONObject(new String(json.toByteArray(), java.nio.charset.StandardCharsets.UTF_8)), file);
    CACHE.put(file, built); return built;
  }

  public static Result plan(Context context, double fromLat, double fromLng, double toLat, double toLng) {
    // Missing context or invalid coordinates fail at once, before any file is loaded.
    if(context==null||!WalkingRoute.valid(fromLat,fromLng)||!WalkingRoute.valid(toLat,toLng)) return new Result("NOT_NEAR_PATH",null,null);
    boolean outside=false, loadFailed=false;
    for(String file:FILES) {
      // An interrupt between files stops the search and nothing more is loaded.
      if(Thread.currentThread().isInterrupted()) return new Result("DATA_UNAVAILABLE", null, null);
      try{
        Data data=load(context.getApplicationContext(),file);
        if(data.contains(fromLat,fromLng)&&data.contains(toLat,toLng)) {
          WalkingRoute.Plan plan=WalkingRoute.plan(data.graph,fromLat,fromLng,toLat,toLng);
          return new Result(plan.status,plan.route,data);
        }
        // The graph loaded but does not hold both endpoints. A route whose start lies in one graph
        // and end in another lands here for both files.
        outside=true;
      }catch(InterruptedException e){ Thread.currentThread().interrupt(); return new Result("DATA_UNAVAILABLE", null, null); }
      catch(Exception e){ loadFailed=true; }
    }
    // OUTSIDE_COVERAGE only when every file loaded and none held both points; if one file holds
    // neither point and the other fails to load, loadFailed makes it DATA_UNAVAILABLE.
    return new Result(!loadFailed&&outside?"OUTSIDE_COVERAGE":"DATA_UNAVAILABLE",null,null);
  }
  private OfflineRouting(){}
}
