/*
 * Plans walking routes over a directed pedestrian graph and then tracks a walker's GPS fixes along
 * the resulting polyline. The graph is built from coordinate pairs and node-index edges. plan
 * snaps both ends onto their nearest edges and seeds an A* search from the start edge. It finishes
 * through per-node tail costs to the end snap, then turns the node chain into a WalkingRoute with
 * cumulative distances. progress is then called once per fix. It shares travelled distance,
 * current segment and an arrival counter under the instance lock, so position along the route only
 * moves forward.
 */
package dz.ahtravel.rafiq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/** Offline walking router and off-route detector over a pedestrian graph. */
public final class WalkingRoute {
    /**
     * Edges live in parallel arrays indexed by edge id; heads[node] is a node's first outgoing
     * edge, next[e] the following one, and -1 ends the chain.
     */
    public static final class Graph {
        public final double[][] nodes;
        private final int[] heads, next, from, to;
        private final double[] weights;
        private final String[] names;

        public Graph(double[][] nodes, int[][] edges, String[] names) {
            // Accepts 2 to 300000 nodes and 1 to 700000 edges with exactly one name per edge,
            // otherwise throws.
            if (nodes == null || edges == null || names == null || nodes.length < 2 || nodes.length > 300_000
                    || edges.length < 1 || edges.length > 700_000 || names.length != edges.length)
                throw new IllegalArgumentException("Invalid graph size");
            // Copies each pair into a fresh two-element array, dropping any extra elements the
            // caller's row carries.
            this.nodes = new double[nodes.length][2];
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] == null || nodes[i].length < 2 || !WalkingRoute.valid(nodes[i][0], nodes[i][1]))
                    throw new IllegalArgumentException("Invalid coordinate");
                this.nodes[i] = new double[]{nodes[i][0], nodes[i][1]};
            }
            from = new int[edges.length]; to = new int[edges.length];
            next = new int[edges.length]; weights = new double[edges.length];
            this.names = new String[edges.length]; heads = new int[nodes.length]; Arrays.fill(heads, -1);
            for (int i = 0; i < edges.length; i++) {
                if (edges[i] == null || edges[i].length < 2) throw new IllegalArgumentException("Invalid edge");
                int a = edges[i][0], b = edges[i][1];
                if (a < 0 || b < 0 || a >= nodes.length || b >= nodes.length || a == b)
                    throw new IllegalArgumentException("Invalid edge endpoint");
                // Weight is the great-circle length; rejecting anything under 1 cm or over 2 km
                // keeps every weight positive, which the search's cost pruning depends on.
                double w = distance(nodes[a][0], nodes[a][1], nodes[b][0], nodes[b][1]);
                if (!Double.isFinite(w) || w < .01 || w > 2_000) throw new IllegalArgumentException("Invalid edge length");
                // Edges are directed; each node keeps a linked list of its outgoing edges.
                from[i] = a; to[i] = b; weights[i] = w; this.names[i] = names[i] == null ? "" : names[i];
                // Prepends, so each list runs in reverse input order: edges 0 then 3 from node 5
                // give heads[5]=3, next[3]=0, next[0]=-1.
                next[i] = heads[a]; heads[a] = i;
            }
        }
        public int nodeCount() { return nodes.length; }
        public int edgeCount() { return from.length; }
    }

    /**
     * fraction is 0 to 1 along the segment, gap the metres from the fix to the projected point at
     * lat/lng.
     */
    private static final class Projection {
        final double fraction, gap, lat, lng;
        Projection(double f, double g, double la, double lo) { fraction = f; gap = g; lat = la; lng = lo; }
    }

    public static final class Progress {
        public final boolean offRoute, arrived, accuracyPoor;
        public final double targetBearing, remaining, distanceToRoute, distanceToTurn;
        public final String instruction; public final int segment;

        Progress(boolean offRoute, boolean arrived, boolean accuracyPoor,
                 double targetBearing, double remaining, double distanceToRoute,
                 double distanceToTurn, String instruction, int segment) {
            this.offRoute = offRoute; this.arrived = arrived; this.accuracyPoor = accuracyPoor;
            this.targetBearing = targetBearing; this.remaining = remaining;
            this.distanceToRoute = distanceToRoute; this.distanceToTurn = distanceToTurn;
            this.instruction = instruction; this.segment = segment;
        }
    }

    /**
     * cumulative[i] is the path length from points[0] to points[i]; travelled never decreases;
     * arrivalFixes counts consecutive distinct fixes inside the arrival zone; latestFix identifies
     * the previous fix.
     */
    public final double[][] points;
    public final double totalLength, startGap, destinationGap;
    public final String[] segmentNames;
    private final double[] cumulative;
    private double travelled;
    private int currentSegment;
    private int arrivalFixes;
    private long latestFix = Long.MIN_VALUE;

    private WalkingRoute(List<double[]> p, List<String> n, double startGap, double destinationGap) {
        points = p.toArray(new double[p.size()][]);
        segmentNames = n.toArray(new String[n.size()]);
        this.startGap = startGap; this.destinationGap = destinationGap;
        cumulative = new double[points.length];
        // Needs at least one point; plan always passes two or more.
        for (int i = 1; i < points.length; i++) cumulative[i] = cumulative[i - 1]
                + distance(points[i - 1][0], points[i - 1][1], points[i][0], points[i][1]);
        totalLength = cumulative[cumulative.length - 1];
    }

    public synchronized Progress progress(double lat, double lng, double accuracyMeters) {
        // The clock reading serves as the fix id, so every call through here counts as a new fix.
        return progress(lat, lng, accuracyMeters, System.nanoTime());
    }

    public synchronized Progress progress(double lat, double lng, double accuracyMeters, long locationNanos) {
        // Repeating a timestamp still updates progress but cannot add a second arrival fix.
        boolean newFix = locationNanos != latestFix;
        latestFix = locationNanos;
        // Invalid coordinates or accuracy outside 0 to 35 m yield an off-route, accuracy-poor
        // result without moving progress, and reset arrival.
        if (!valid(lat, lng) || !Double.isFinite(accuracyMeters) || accuracyMeters < 0 || accuracyMeters > 35) {
            arrivalFixes = 0;
            return new Progress(true, false, true, Double.NaN, totalLength - travelled,
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, "STRAIGHT", currentSegment);
        }
        int bestSegment = -1; Projection best = null; double bestScore = Double.POSITIVE_INFINITY;
        // Window runs back max(25, accuracy) and forward clamp(2×accuracy, 35, 60): accuracy 10
        // gives 35 m, 25 gives 50, 35 gives 60.
        double backward = Math.max(25, accuracyMeters);
        // Starting one segment early lets a fix land just behind the current segment.
        int first = Math.max(0, currentSegment - 1);
        double reachable = Math.max(35, Math.min(60, accuracyMeters * 2));
        for (int i = first; i < points.length - 1 && cumulative[i] <= travelled + reachable; i++) {
            Projection p = project(lat, lng, points[i], points[i + 1]);
            double progressOnSegment = cumulative[i] + p.fraction * (cumulative[i + 1] - cumulative[i]);
            if (progressOnSegment > travelled + reachable || progressOnSegment < travelled - backward) continue;
            // Penalise jumping ahead so nearby parallel segments don't skip the route forward.
            double forward = Math.max(0, progressOnSegment - travelled);
            // Example: gap 5 m but 20 m ahead scores 5+1.6=6.6, so a segment with gap 6 m and
            // nothing ahead wins.
            double score = p.gap + forward * .08;
            if (score < bestScore) { bestScore = score; bestSegment = i; best = p; }
        }
        // Off route when the nearest allowed point is beyond max(25, 1.4×accuracy) metres, e.g. 28
        // m at accuracy 20.
        if (best == null || best.gap > Math.max(25, accuracyMeters * 1.4)) {
            arrivalFixes = 0;
            return new Progress(true, false, false, Double.NaN, totalLength - travelled,
                    best == null ? Double.POSITIVE_INFINITY : best.gap, Double.POSITIVE_INFINITY,
                    "STRAIGHT", currentSegment);
        }
        double candidate = cumulative[bestSegment] + best.fraction * (cumulative[bestSegment + 1] - cumulative[bestSegment]);
        // Capped at totalLength and never lowered, so stepping back inside the window leaves
        // remaining unchanged.
        travelled = Math.max(travelled, Math.min(totalLength, candidate));
        while (currentSegment < points.length - 2 && travelled >= cumulative[currentSegment + 1] - 1) currentSegment++;
        double remaining = Math.max(0, totalLength - travelled);
        double destinationDistance = distance(lat, lng, points[points.length - 1][0], points[points.length - 1][1]);
        // Arrival needs two distinct fixes close to the destination.
        if (accuracyMeters <= 20 && remaining <= Math.max(8, Math.min(12, accuracyMeters)) && destinationDistance <= Math.max(12, accuracyMeters)) {
            if (newFix) arrivalFixes++;
        } else arrivalFixes = 0;
        boolean arrived = arrivalFixes >= 2;
        double bearing = bearing(points[currentSegment][0], points[currentSegment][1],
                points[currentSegment + 1][0], points[currentSegment + 1][1]);
        double turnDistance = Double.POSITIVE_INFINITY;
        // Looks at interior vertices up to 55 m ahead; the first with a turn of 35 degrees or more
        // ends the search.
        String instruction = remaining <= 35 ? "APPROACH" : "STRAIGHT";
        for (int v = currentSegment + 1; v < points.length - 1; v++) {
            double distanceToTurn = cumulative[v] - travelled;
            if (distanceToTurn > 55) break;
            int incoming = v - 1;
            while (incoming > 0 && cumulative[v] - cumulative[incoming] < 8) incoming--;
            int outgoing = v + 1;
            while (outgoing < points.length - 1 && cumulative[outgoing] - cumulative[v] < 8) outgoing++;
            double previous = bearing(points[incoming][0], points[incoming][1], points[v][0], points[v][1]);
            double next = bearing(points[v][0], points[v][1], points[outgoing][0], points[outgoing][1]);
            // Signed turn in [-180, 180), positive clockwise: previous 90, next 180 gives
            // (90+540)%360-180 = 90, a right turn.
            double turn = difference(next, previous);
            if (Math.abs(turn) < 35) continue;
            turnDistance = Math.max(0, distanceToTurn);
            // Beyond 25 m only the distance is reported; nearer, a turn above 150 degrees becomes
            // a U-turn.
            if (distanceToTurn <= 25) {
                instruction = Math.abs(turn) > 150 ? "UTURN" : turn > 0 ? "RIGHT" : "LEFT";
                // Within max(4, min(8, accuracy/2)) metres the target bearing switches to the
                // outgoing direction.
                if (distanceToTurn <= Math.max(4, Math.min(8, accuracyMeters * .5))) bearing = next;
            }
            break;
        }
        // No bearing once arrived or under 1 m remains.
        return new Progress(false, arrived, false,
                arrived || remaining < 1 ? Double.NaN : bearing, remaining, best.gap,
                turnDistance, instruction, currentSegment);
    }

    // Projects a point onto segment a-b using a local equirectangular approximation in metres.
    private static Projection project(double lat, double lng, double[] a, double[] b) {
        // Uses 111195 m per degree of latitude and that times cos(mean latitude) for longitude;
        // px,py and bx,by are a and b relative to the fix, so fraction is the clamped dot-product
        // projection, 0 for a zero-length segment, and gap is then measured by haversine.
        double scale = 111_195 * Math.cos(Math.toRadians((a[0] + b[0] + lat) / 3)),
                px = (a[1] - lng) * scale, py = (a[0] - lat) * 111_195,
                bx = (b[1] - lng) * scale, by = (b[0] - lat) * 111_195,
                dx = bx - px, dy = by - py, length2 = dx * dx + dy * dy;
        double fraction = length2 <= 0 ? 0 : Math.max(0, Math.min(1, -(px * dx + py * dy) / length2));
        double plat = a[0] + fraction * (b[0] - a[0]), plng = a[1] + fraction * (b[1] - a[1]);
        return new Projection(fraction, distance(lat, lng, plat, plng), plat, plng);
    }

    private static final class Snap {
        final int edge; final Projection point;
        Snap(int edge, Projection point) { this.edge = edge; this.point = point; }
    }

    /**
     * Scans every edge, checking for interruption every 4096 edges and returning null when
     * interrupted; a new edge must be over 1 mm closer, so near ties keep the earliest edge.
     */
    private static Snap snap(Graph g, double lat, double lng) {
        Snap best = null;
        for (int i = 0; i < g.from.length; i++) {
            if ((i & 4095) == 0 && Thread.currentThread().isInterrupted()) return null;
            Projection p = project(lat, lng, g.nodes[g.from[i]], g.nodes[g.to[i]]);
            if (best == null || p.gap < best.point.gap - .001) best = new Snap(i, p);
        }
        return best;
    }

    private static final class QueueNode {
        final int node; final double cost, score;
        QueueNode(int node, double cost, double score) { this.node = node; this.cost = cost; this.score = score; }
    }

    public static final class Plan {
        public final String status; public final WalkingRoute route;
        Plan(String status, WalkingRoute route) { this.status = status; this.route = route; }
    }

    public static Plan plan(Graph g, double startLat, double startLng, double endLat, double endLng) {
        if (g == null) return new Plan("DATA_UNAVAILABLE", null);
        if (!valid(startLat, startLng) || !valid(endLat, endLng)) return new Plan("NOT_NEAR_PATH", null);
        Snap start = snap(g, startLat, startLng), end = snap(g, endLat, endLng);
        // Interruption during snapping surfaces here as DATA_UNAVAILABLE instead of NOT_NEAR_PATH.
        if (Thread.currentThread().isInterrupted()) return new Plan("DATA_UNAVAILABLE", null);
        if (start == null || end == null || start.point.gap > 35 || end.point.gap > 45)
            return new Plan("NOT_NEAR_PATH", null);

        int count = g.nodes.length;
        // cost is the best known walk from the start snap to a node; tail is the walk from a node
        // to the end snap along an end-edge copy leaving it; previous is -2 when unreached and -1
        // at a chain root.
        double[] cost = new double[count], tail = new double[count];
        Arrays.fill(cost, Double.POSITIVE_INFINITY); Arrays.fill(tail, Double.POSITIVE_INFINITY);
        int[] previous = new int[count], previousEdge = new int[count], tailEdge = new int[count];
        Arrays.fill(previous, -2); Arrays.fill(previousEdge, -1); Arrays.fill(tailEdge, -1);
        // A* queue ordered by cost plus straight-line distance to the destination.
        PriorityQueue<QueueNode> heap = new PriorityQueue<>(Comparator.comparingDouble(a -> a.score));
        // direct holds the best full route length so far; directEdge >= 0 means start and end
        // share an edge and no nodes are needed.
        double direct = Double.POSITIVE_INFINITY; int directEdge = -1;
        for (int i = 0; i < g.from.length; i++) {
            // Seeds both directions of the start edge: to-node cost is the remainder, e.g. weight
            // 100 at fraction 0.3 costs 70.
            if (sameEdge(g, i, start.edge)) {
                Projection p = project(start.point.lat, start.point.lng, g.nodes[g.from[i]], g.nodes[g.to[i]]);
                double candidate = (1 - p.fraction) * g.weights[i];
                int to = g.to[i];
                if (candidate < cost[to]) { cost[to] = candidate; previous[to] = -1; previousEdge[to] = i;
                    heap.add(new QueueNode(to, candidate, candidate + distance(g.nodes[to][0], g.nodes[to][1], end.point.lat, end.point.lng))); }
                if (p.fraction < 1e-6 && cost[g.from[i]] > 0) { cost[g.from[i]] = 0; previous[g.from[i]] = -1; previousEdge[g.from[i]] = -1;
                    heap.add(new QueueNode(g.from[i], 0, distance(g.nodes[g.from[i]][0], g.nodes[g.from[i]][1], end.point.lat, end.point.lng))); }
                if (sameEdge(g, i, end.edge)) { Projection e = project(end.point.lat, end.point.lng, g.nodes[g.from[i]], g.nodes[g.to[i]]);
                    // Only counts when the end lies ahead in this direction: fractions 0.2 to 0.7
                    // on 100 m give 50.
                    if (e.fraction >= p.fraction && (e.fraction - p.fraction) * g.weights[i] < direct) {
                        direct = (e.fraction - p.fraction) * g.weights[i]; directEdge = i; } }
            }
            if (sameEdge(g, i, end.edge)) { Projection p = project(end.point.lat, end.point.lng, g.nodes[g.from[i]], g.nodes[g.to[i]]);
                int from = g.from[i]; double cand = p.fraction * g.weights[i];
                if (cand < tail[from]) { tail[from] = cand; tailEdge[from] = i; }
                // An end snap sitting at the to-node makes that node a zero-cost finish.
                if (p.fraction > .999999) { tail[g.to[i]] = 0; tailEdge[g.to[i]] = -1; } }
        }

        int iterations = 0, bestNode = -1;
        while (!heap.isEmpty()) {
            if (Thread.currentThread().isInterrupted()) return new Plan("DATA_UNAVAILABLE", null);
            QueueNode entry = heap.poll();
            // Skips queue entries superseded by a cheaper cost pushed later.
            if (entry.cost > cost[entry.node] + .001) continue;
            // Score adds straight-line distance, which cannot exceed any remaining walk, so once
            // the smallest score reaches direct nothing queued can improve it.
            if (entry.score >= direct) break;
            if (++iterations > 300_000) return new Plan("NO_ROUTE", null);
            // Finishing through this node's tail beats the current best; clearing directEdge makes
            // output use the node chain.
            if (entry.cost + tail[entry.node] < direct) { direct = entry.cost + tail[entry.node]; bestNode = entry.node; directEdge = -1; }
            for (int e = g.heads[entry.node]; e != -1; e = g.next[e]) {
                int to = g.to[e]; double candidate = entry.cost + g.weights[e];
                // Routes over 30 km are pruned.
                if (candidate >= cost[to] || candidate > 30_000) continue;
                cost[to] = candidate; previous[to] = entry.node; previousEdge[to] = e;
                heap.add(new QueueNode(to, candidate, candidate + distance(g.nodes[to][0], g.nodes[to][1], end.point.lat, end.point.lng)));
            }
        }
        if (!Double.isFinite(direct) || direct > 30_000) return new Plan("NO_ROUTE", null);

        List<double[]> out = new ArrayList<>(); List<String> names = new ArrayList<>();
        out.add(new double[]{start.point.lat, start.point.lng});
        if (directEdge >= 0) append(out, names, new double[]{end.point.lat, end.point.lng}, g.names[directEdge]);
        else {
            List<Integer> chain = new ArrayList<>();
            // Walks back to the -1 root; a chain longer than the node count aborts as NO_ROUTE.
            for (int n = bestNode; n >= 0; n = previous[n]) { chain.add(n); if (chain.size() > count) return new Plan("NO_ROUTE", null); }
            Collections.reverse(chain);
            // Each node carries the name of the edge used to reach it, empty for a root seeded at
            // cost 0.
            for (int n : chain) append(out, names, g.nodes[n].clone(), previousEdge[n] < 0 ? "" : g.names[previousEdge[n]]);
            append(out, names, new double[]{end.point.lat, end.point.lng}, tailEdge[bestNode] < 0 ? "" : g.names[tailEdge[bestNode]]);
        }
        // Start and end within 5 cm collapse to one point, so it is duplicated to give the route
        // one segment.
        if (out.size() == 1) { out.add(out.get(0).clone()); names.add(""); }
        return new Plan("OK", new WalkingRoute(out, names, start.point.gap, end.point.gap));
    }

    private static void append(List<double[]> points, List<String> names, double[] point, String name) {
        double[] last = points.get(points.size() - 1);
        // Points within 5 cm of the previous are dropped together with their name, keeping names
        // one shorter than points so segmentNames[k] labels the segment ending at points[k+1].
        if (distance(last[0], last[1], point[0], point[1]) >= .05) { points.add(point); names.add(name); }
    }
    private static boolean sameEdge(Graph g, int a, int b) {
        // Edges with the same endpoints in either direction match.
        return (g.from[a] == g.from[b] && g.to[a] == g.to[b]) || (g.from[a] == g.to[b] && g.to[a] == g.from[b]);
    }
    public static boolean valid(double lat, double lng) { return Double.isFinite(lat) && Double.isFinite(lng) && Math.abs(lat) <= 90 && Math.abs(lng) <= 180; }
    public static double distance(double lat, double lng, double endLat, double endLng) {
        double dLat = Math.toRadians(endLat - lat), dLng = Math.toRadians(endLng - lng),
                h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                        * Math.cos(Math.toRadians(endLat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Haversine form; 12742000 m is twice a 6371 km Earth radius, and the clamps keep rounding
        // from pushing h outside 0 to 1.
        return 12_742_000 * Math.atan2(Math.sqrt(Math.max(0, h)), Math.sqrt(Math.max(0, 1 - h)));
    }
    public static double bearing(double lat, double lng, double endLat, double endLng) {
        double a = Math.toRadians(lat), b = Math.toRadians(endLat), d = Math.toRadians(endLng - lng);
        // Initial great-circle bearing in degrees clockwise from north, shifted into [0, 360).
        return (Math.toDegrees(Math.atan2(Math.sin(d) * Math.cos(b),
                Math.cos(a) * Math.sin(b) - Math.sin(a) * Math.cos(b) * Math.cos(d))) + 360) % 360;
    }
    private static double difference(double a, double b) { return ((a - b + 540) % 360) - 180; }
}
