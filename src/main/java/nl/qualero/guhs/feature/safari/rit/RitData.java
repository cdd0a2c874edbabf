package nl.qualero.guhs.feature.safari.rit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * De paden en rit-data van de safari.
 *
 * <p>Deze klas laadt de JSON-bestanden uit {@code /assets/guhs/safari/} en
 * bouwt er de rit-modellen van op. Ontbreekt of breekt een bestand, dan blijft
 * zijn stuk uit - de rest laadt gewoon door.
 */
public final class RitData {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MAP = "/assets/guhs/safari/";
    @Nullable
    private static volatile RitData data;

    /**
     * De safari-route. {@code null} als route.json ontbreekt of te weinig
     * punten heeft.
     */
    @Nullable
    public final Pad route;
    /** De haltes, gesorteerd op afstand langs de route. */
    public final List<Halte> haltes;
    /**
     * Waar het schemabord staat. {@code null} als route.json er geen noemt.
     */
    @Nullable
    public final BlockPos schemabord;
    /** Het kanopad - niet gesloten. */
    @Nullable
    public final Pad kano;
    /**
     * Het beginpunt van het kanopad. {@code null} als er geen kanopad is.
     */
    @Nullable
    public final Vec3 kanoStart;
    /** De kabelbaan - gesloten lus. */
    @Nullable
    public final Pad kabel;
    /** De stations langs de kabelbaan, op afstand op het pad. */
    public final List<Station> stations;
    /** De bootroutes. */
    public final List<Bootroute> boten;
    /** De poorten langs de route. */
    public final List<Poort> poorten;
    /**
     * De racebaan - gesloten lus. {@code null} als race.json ontbreekt of te
     * weinig punten heeft.
     */
    @Nullable
    public final Pad race;
    /** Startpunt van de race. */
    @Nullable
    public final Vec3 raceStart;
    /** Wachtpunt van de race. */
    @Nullable
    public final Vec3 raceWacht;
    /** Het bord bij de race. */
    @Nullable
    public final Vec3 raceBord;
    /** Hoeveel rondes er gereden worden; standaard 2. */
    public final int raceRondes;
    /**
     * De bronnen uit sfeer.json. Leeg als die er geen noemt.
     */
    public final List<Vec3> bronnen;
    /**
     * De fontein uit sfeer.json. {@code null} als die er geen noemt.
     */
    @Nullable
    public final Vec3 fontein;

    /**
     * Een halte langs een pad.
     *
     * @param zone zone
     * @param naam korte naam
     * @param afstand afstand langs het pad vanaf het begin
     */
    public record Halte(String zone, String naam, double afstand) {
    }

    /**
     * Een station op de kabelbaan-lus.
     *
     * @param zone naam van het station
     * @param afstand afstand langs de lus vanaf het begin
     */
    public record Station(String zone, double afstand) {
    }

    /**
     * Een poort langs de route: de {@code hoek} in de muur, tussen twee zones,
     * op een as.
     *
     * @param hoek blokpositie van de poort
     * @param as as van de poort
     * @param van zone waar de poort vandaan leidt
     * @param naar zone waar de poort heen leidt
     */
    public record Poort(BlockPos hoek, String as, String van, String naar) {
    }

    /**
     * Een bootroute.
     *
     * @param zone de zone
     * @param pad de omlooppunten, als een lus
     * @param steiger waar de boot vertrekt en aanmeert
     * @param haltes instappunten langs de rit, gesorteerd op afstand
     */
    public record Bootroute(String zone, Pad pad, Vec3 steiger, List<Halte> haltes) {

        /** De afstanden van de haltes. */
        public List<Double> halteAfstanden() {
            return haltes.stream().map(Halte::afstand).toList();
        }
    }

    private RitData(
            @Nullable Pad route, List<Halte> haltes, @Nullable BlockPos schemabord, @Nullable Pad kano,
            @Nullable Vec3 kanoStart, @Nullable Pad kabel, List<Station> stations, List<Bootroute> boten,
            List<Poort> poorten, @Nullable Pad race, @Nullable Vec3 raceStart, @Nullable Vec3 raceWacht,
            @Nullable Vec3 raceBord, int raceRondes, List<Vec3> bronnen, @Nullable Vec3 fontein) {
        this.route = route;
        // List.copyOf makes unmodifiable copies, so later changes to the builder lists in laad()
        // do not show through.
        this.haltes = List.copyOf(haltes);
        this.schemabord = schemabord;
        this.kano = kano;
        this.kanoStart = kanoStart;
        this.kabel = kabel;
        this.stations = List.copyOf(stations);
        this.boten = List.copyOf(boten);
        this.poorten = List.copyOf(poorten);
        this.race = race;
        this.raceStart = raceStart;
        this.raceWacht = raceWacht;
        this.raceBord = raceBord;
        this.raceRondes = raceRondes;
        this.bronnen = List.copyOf(bronnen);
        this.fontein = fontein;
    }

    /** De rit-data - laadt bij de eerste aanroep; daarna gecachet. */
    public static RitData get() {
        // Double-checked locking. The volatile field lets readers skip the lock once data is set.
        // The local d avoids a second volatile read.
        RitData d = data;
        if (d == null) {
            synchronized (RitData.class) {
                // laad() never returns null, so loading runs only once until vergeet() clears the
                // field. vergeet() uses the same RitData.class monitor.
                if (data == null) data = laad();
                d = data;
            }
        }
        return d;
    }

    /** Vergeet de geladen rit-data; de volgende {@link #get()} laadt opnieuw. */
    public static synchronized void vergeet() {
        data = null;
    }

    /**
     * De eerstvolgende halte vanaf een afstand langs de route. Langs de lus,
     * dus voorbij de laatste halte telt de eerste weer.
     */
    @Nullable
    public Halte halteNa(double afstand) {
        // Returns null when there are no stops or no route.
        if (haltes.isEmpty() || route == null) return null;
        Halte best = null;
        double bd = Double.MAX_VALUE;
        double l = route.lengte();
        for (Halte h : haltes) {
            // Java's % keeps the sign of the left operand, so adding l and taking % again keeps
            // the gap in [0, l). For example, with l = 100, a stop at 10 and afstand 90: (10 - 90)
            // % 100 = -80, then -80 + 100 = 20, and 20 % 100 = 20. A stop exactly at afstand gives
            // 0 and counts as the next one.
            double d = ((h.afstand() - afstand) % l + l) % l;
            if (d < bd) {
                bd = d;
                best = h;
            }
        }
        return best;
    }

    /** Een feature-JSON uit de assets, of {@code null} bij mislukking. */
    @Nullable
    private static JsonObject lees(String bestand) {
        try (InputStream in = RitData.class.getResourceAsStream(MAP + bestand)) {
            // A missing resource returns null without logging.
            if (in == null) return null;
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement e = JsonParser.parseReader(r);
                // A top-level value that is not an object also gives null.
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            }
        } catch (Exception e) {
            // The exception comes after the two placeholders, so SLF4J logs it with its stack
            // trace.
            LOGGER.error("Safari: could not read {}{}", MAP, bestand, e);
            return null;
        }
    }

    /** Een JSON-array {@code [x, y, z]} als punt, of {@code null}. */
    @Nullable
    private static Vec3 vec(@Nullable JsonElement e) {
        // Arrays shorter than 3 give null. Elements after the third are ignored.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 3) return null;
        JsonArray a = e.getAsJsonArray();
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    /** De {@code [x,y,z]}-punten uit een JSON-array. */
    private static List<Vec3> punten(@Nullable JsonElement e) {
        List<Vec3> uit = new ArrayList<>();
        // A missing or non-array value gives an empty list. Entries that are not valid points are
        // skipped.
        if (e == null || !e.isJsonArray()) return uit;
        for (JsonElement p : e.getAsJsonArray()) {
            Vec3 v = vec(p);
            if (v != null) uit.add(v);
        }
        return uit;
    }

    private static RitData laad() {
        // ── De route en zijn haltes ──
        Pad route = null;
        List<Halte> haltes = new ArrayList<>();
        BlockPos bord = null;
        JsonObject r = lees("route.json");
        if (r != null) {
            List<Vec3> p = punten(r.get("punten"));
            // At least 5 points are needed. A last point within 2.0 of the first is treated as a
            // repeated start and dropped. The cable car and boats use 1.0 instead.
            if (p.size() > 4) {
                // De lus sluit zonder dubbel eindpunt.
                if (p.get(0).distanceTo(p.get(p.size() - 1)) < 2.0) p.remove(p.size() - 1);
                route = new Pad(p, true);
                if (r.has("haltes")) {
                    for (JsonElement h : r.getAsJsonArray("haltes")) {
                        JsonObject o = h.getAsJsonObject();
                        int i = o.get("i").getAsInt();
                        haltes.add(new Halte(o.get("zone").getAsString(),
                                o.get("naam").getAsString(), route.afstandVan(Math.min(i, p.size() - 1))));
                    }
                    // Sorted by distance, so the order of stops in the JSON does not matter.
                    haltes.sort((a, b) -> Double.compare(a.afstand(), b.afstand()));
                }
                Vec3 s = vec(r.get("schemabord"));
                if (s != null) bord = BlockPos.containing(s);
            }
        }

        // ── Het kanopad ──
        Pad kano = null;
        Vec3 kanoStart = null;
        JsonObject k = lees("kano.json");
        if (k != null) {
            List<Vec3> p = punten(k.get("punten"));
            if (p.size() > 4) {
                kano = new Pad(p, false);
                // The kayak path is open, so no closing point is dropped and the first point is
                // the start.
                kanoStart = p.get(0);
            }
        }

        // ── De poorten langs de route ──
        List<Poort> poorten = new ArrayList<>();
        // Gates are read from route.json even if the route itself was skipped for having too few
        // points.
        if (r != null && r.has("poorten")) {
            for (JsonElement e : r.getAsJsonArray("poorten")) {
                JsonObject o = e.getAsJsonObject();
                Vec3 v = vec(o.get("pos"));
                if (v != null) poorten.add(new Poort(BlockPos.containing(v),
                        o.get("as").getAsString(), o.get("van").getAsString(), o.get("naar").getAsString()));
            }
        }

        // ── De kabelbaan: lus + stations ──
        Pad kabel = null;
        List<Station> stations = new ArrayList<>();
        JsonObject kb = lees("kabelbaan.json");
        if (kb != null) {
            List<Vec3> p = punten(kb.get("lus"));
            // The cable car and the race need more than 8 points. Boats need at least 4.
            if (p.size() > 8) {
                if (p.get(0).distanceTo(p.get(p.size() - 1)) < 1.0) p.remove(p.size() - 1);
                kabel = new Pad(p, true);
                if (kb.has("stations")) {
                    for (JsonElement e : kb.getAsJsonArray("stations")) {
                        JsonObject o = e.getAsJsonObject();
                        stations.add(new Station(o.get("naam").getAsString(),
                                kabel.afstandVan(Math.min(o.get("i").getAsInt(), p.size() - 1))));
                    }
                    stations.sort((a, b) -> Double.compare(a.afstand(), b.afstand()));
                }
            }
        }

        // ── De bootroutes ──
        List<Bootroute> boten = new ArrayList<>();
        JsonObject bo = lees("boot.json");
        if (bo != null && bo.has("routes")) {
            for (JsonElement e : bo.getAsJsonArray("routes")) {
                JsonObject o = e.getAsJsonObject();
                List<Vec3> p = punten(o.get("punten"));
                Vec3 steiger = vec(o.get("steiger"));
                if (p.size() < 4 || steiger == null) continue;
                // n keeps the original point count, taken before p grows. Stop indices are clamped
                // to the outbound half only.
                int n = p.size();
                // Heen-en-terug: de punten worden achterstevoren aangeplakt,
                // zodat het pad een lus wordt. Anders valt een dubbel
                // sluitpunt weg.
                boolean heenEnTerug = o.has("heen_en_terug") && o.get("heen_en_terug").getAsBoolean();
                if (heenEnTerug) {
                    // This mirrors the points without repeating either end. With n = 5 the result
                    // is 0 1 2 3 4 3 2 1, which is 2n - 2 points. The closed Pad then joins point
                    // 1 back to point 0.
                    for (int i = p.size() - 2; i >= 1; i--) p.add(p.get(i));
                } else if (p.get(0).distanceTo(p.get(p.size() - 1)) < 1.0) {
                    p.remove(p.size() - 1);
                }
                Pad pad = new Pad(p, true);
                List<Halte> stops = new ArrayList<>();
                if (o.has("haltes")) {
                    for (JsonElement h : o.getAsJsonArray("haltes")) {
                        JsonObject ho = h.getAsJsonObject();
                        int i = Math.min(ho.get("i").getAsInt(), n - 1);
                        String zone = ho.get("zone").getAsString();
                        String naam = ho.get("naam").getAsString();
                        stops.add(new Halte(zone, naam, pad.afstandVan(i)));
                        // Dezelfde halte ook op de terugweg, als hij ver
                        // genoeg van het keerpunt ligt.
                        if (heenEnTerug && i > 0 && n - 1 - i >= 8) {
                            // Index 2(n - 1) - i is the mirrored copy of point i on the way back.
                            // With n = 5 and i = 1 it is 7. i = 0 is skipped because its mirror
                            // would be 2(n - 1), one past the end. The stop is only added if it
                            // lies at least 8 points before the turning point.
                            stops.add(new Halte(zone, naam, pad.afstandVan(2 * (n - 1) - i)));
                        }
                    }
                    stops.sort((a, b) -> Double.compare(a.afstand(), b.afstand()));
                }
                boten.add(new Bootroute(o.get("zone").getAsString(), pad, steiger, stops));
            }
        }

        // ── De race: de baan, start-, wacht- en bordpunt en de rondes ──
        Pad race = null;
        Vec3 rs = null;
        Vec3 rw = null;
        Vec3 rb = null;
        int rondes = 2;
        JsonObject ra = lees("race.json");
        if (ra != null) {
            List<Vec3> p = punten(ra.get("lijn"));
            if (p.size() > 8) {
                race = new Pad(p, true);
                rs = vec(ra.get("start"));
                rw = vec(ra.get("wacht"));
                rb = vec(ra.get("bord"));
                // rondes stays 2 when race.json is missing, too short, or has no "rondes" key.
                rondes = ra.has("rondes") ? ra.get("rondes").getAsInt() : 2;
            }
        }

        // ── De sfeer: bronnen en de fontein ──
        List<Vec3> bronnen = new ArrayList<>();
        Vec3 fontein = null;
        JsonObject sf = lees("sfeer.json");
        if (sf != null) {
            bronnen.addAll(punten(sf.get("bronnen")));
            fontein = vec(sf.get("fontein"));
        }

        // Lengths are logged as whole numbers, or "-" when the path is absent.
        LOGGER.info("Safari rides: route {} ({} stops, {} gates), canoe {}, kabelbaan {} ({} stations), {} boats, race {}",
                route == null ? "-" : (int) route.lengte(), haltes.size(), poorten.size(),
                kano == null ? "-" : (int) kano.lengte(), kabel == null ? "-" : (int) kabel.lengte(), stations.size(),
                boten.size(), race == null ? "-" : (int) race.lengte());
        return new RitData(route, haltes, bord, kano, kanoStart, kabel, stations, boten, poorten,
                race, rs, rw, rb, rondes, bronnen, fontein);
    }
}
