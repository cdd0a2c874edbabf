package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.lijn.Baan;

/**
 * De zeepkistbaan: de lijn, de slalom-poorten en de obstakels langs de lijn,
 * geladen uit {@link #BESTAND}.
 */
public final class Zeepkistbaan {
    /** De naam waaronder de lijn bij {@link Baan} geregistreerd staat. */
    public static final String NAAM = "zeepkist";
    /**
     * The file supplies the points, gates, width, start, finish and foam-bath position that nu()
     * reads; both nu() and register() read it again on each call.
     */
    private static final String BESTAND = "/data/guhs/vadsrijk/zone8/zeepkistbaan.json";

    /** Halve breedte die van de baanrand af gaat voor de kist. */
    public static final double KIST = 0.8;
    public static final double POORT = 2.0;

    public enum Soort { BEL, MODDER, KIP }

    /** Een obstakel op afstand {@code s} langs de lijn, {@code lat} zijwaarts. */
    public record Ding(Soort soort, double s, double lat) {}
    /** Een slalom-poort op afstand {@code s} langs de lijn, {@code lat} zijwaarts. */
    public record Poort(double s, double lat) {}

    public final Baan baan;
    public final double breedte;
    public final double start;
    public final double finish;
    public final List<Poort> poorten;
    public final List<Ding> dingen;
    @Nullable public final Vec3 schuimbad;

    public Zeepkistbaan(Baan baan, double breedte, double start, double finish,
                        double[] poorten, @Nullable Vec3 schuimbad) {
        this.baan = baan;
        this.breedte = breedte;
        this.start = start;
        this.finish = finish;
        this.schuimbad = schuimbad;
        // Zijwaartse ligging per poort, herhaald als er meer poorten zijn.
        double[] poorten2 = {-1.1, 1.1, 0.6, -1.2, 0.9};
        List<Poort> p = new ArrayList<>();
        for (int i = 0; i < poorten.length; i++) {
            p.add(new Poort(poorten[i], poorten2[i % poorten2.length]));
        }
        this.poorten = List.copyOf(p);
        // Must follow the assignment of poorten, because strooi() reads it to keep obstacles away
        // from gates.
        this.dingen = List.copyOf(strooi());
    }

    /** De bruikbare halve breedte: halve baanbreedte min de kist. */
    public double half() { return breedte / 2.0 - KIST; }

    /** Strooit de obstakels met een vaste seed tussen start en finish, nooit vlak bij een poort. */
    private List<Ding> strooi() {
        List<Ding> l = new ArrayList<>();
        // A fixed seed gives the same layout on every load. Any change in the order or number of
        // draws on r moves every later obstacle.
        Random r = new Random(8008L);
        Soort vorig = Soort.BEL; int zelfde = 0;
        // Obstacles run from 34 past start to 16 before finish, spaced 12 to 15 apart, since
        // nextInt(4) is 0..3. A skipped spot still advances by a drawn step.
        for (double s = start + 34; s < finish - 16; s += 12 + r.nextInt(4)) {
            final double q = s;
            // Spots within 6 of a gate are skipped before k and lat are drawn, so a skip consumes
            // only the step draw.
            if (poorten.stream().anyMatch(p -> Math.abs(p.s() - q) < 6)) continue;
            double k = r.nextDouble();
            Soort n = k < 0.45 ? Soort.BEL : (k < 0.80 ? Soort.MODDER : Soort.KIP);
            // Niet te vaak dezelfde soort achter elkaar.
            zelfde = n == vorig ? zelfde + 1 : 0;
            // zelfde reaches 2 on the third equal soort in a row; that one is swapped, so no soort
            // appears more than twice running. vorig starts as BEL, so a first BEL already counts
            // as a repeat.
            if (zelfde >= 2) { n = n == Soort.BEL ? Soort.MODDER : Soort.BEL; zelfde = 0; }
            vorig = n;
            // Rounded to one decimal within ±(half() - 0.3). Example: half() 2.2 gives at most
            // ±1.9.
            double lat = Math.round((r.nextDouble() * 2 - 1) * (half() - 0.3) * 10) / 10.0;
            l.add(new Ding(n, s, lat));
            // Een bel komt als rijtje van drie.
            if (n == Soort.BEL) {
                // The follow-up bubbles sit 2.4 and 4.8 further on and move toward the centre line
                // (0.8 and 0.55 of lat).
                l.add(new Ding(Soort.BEL, s + 2.4, lat * 0.8));
                l.add(new Ding(Soort.BEL, s + 4.8, lat * 0.55));
            }
        }
        l.sort(Comparator.comparingDouble(Ding::s));
        return l;
    }

    /** Registreert de lijn bij {@link Baan} onder {@link #NAAM}. */
    public static void register() {
        // Passes a supplier that reads the json again rather than a fixed point list.
        Baan.naam(NAAM, () -> punten(json()));
    }

    @Nullable private static Zeepkistbaan nu;
    /** Als gezet, geeft {@link #nu()} deze baan terug. */
    @Nullable public static Zeepkistbaan TEST;

    /** De zeepkistbaan, bij de eerste aanroep opgebouwd uit het json-bestand. */
    public static synchronized Zeepkistbaan nu() {
        // TEST takes precedence even after nu has been built.
        if (TEST != null) return TEST;
        if (nu == null) {
            JsonObject j = json();
            JsonArray pt = j.getAsJsonArray("punten");
            Baan gg = Baan.vanNaam(NAAM);
            // If the line is not registered yet, it is registered here so that gg can be looked
            // up.
            if (gg == null) { register(); gg = Baan.vanNaam(NAAM); }
            List<Vec3> pa = punten(j);
            List<Double> p = new ArrayList<>();
            for (JsonElement e : j.getAsJsonArray("poorten")) {
                // The json holds gates as indices into punten. Each is turned into a distance
                // along the line via dichtstbij.
                p.add(gg.dichtstbij(pa.get(e.getAsInt())));
            }
            JsonArray b = j.getAsJsonArray("schuimbad");
            nu = new Zeepkistbaan(gg,
                j.get("breedte").getAsDouble(),
                gg.dichtstbij(pa.get(j.get("start").getAsInt())),
                gg.dichtstbij(pa.get(Math.min(pt.size() - 1, j.get("finish").getAsInt()))),
                p.stream().mapToDouble(Double::doubleValue).toArray(),
                new Vec3(b.get(0).getAsDouble(), b.get(1).getAsDouble(), b.get(2).getAsDouble()));
        }
        return nu;
    }

    private static List<Vec3> punten(JsonObject j) {
        List<Vec3> l = new ArrayList<>();
        for (JsonElement e : j.getAsJsonArray("punten")) {
            JsonArray a = e.getAsJsonArray();
            l.add(new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()));
        }
        return l;
    }

    private static JsonObject json() {
        try (var in = Zeepkistbaan.class.getResourceAsStream(BESTAND)) {
            // getResourceAsStream gives null for a missing resource. That becomes an IOException,
            // which is rethrown unchecked.
            if (in == null) throw new IOException("missing " + BESTAND);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
