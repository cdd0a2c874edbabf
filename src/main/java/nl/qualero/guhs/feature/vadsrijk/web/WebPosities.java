package nl.qualero.guhs.feature.vadsrijk.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.gilden.Vallei;
import nl.qualero.guhs.feature.vadsrijk.huizen.Kwartier;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Dienstregeling;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Lijnen;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Tijd;

/**
 * Bouwt de posities voor de web-export: zichtbare spelers met coördinaten, spelers op
 * een verborgen plek alleen met die plek-naam, en de luchtschepen die nu vliegen.
 */
public final class WebPosities {

    // alleen geldige Minecraft-gebruikersnamen komen in de export
    private static final java.util.regex.Pattern VEILIGE_NAAM =
            java.util.regex.Pattern.compile("[A-Za-z0-9_]{1,16}");

    /** Extra controles die voor een speler een verborgen plek-naam geven, of null. */
    public static final java.util.List<java.util.function.Function<net.minecraft.server.level.ServerPlayer, String>>
            VERBORGEN_PLEKKEN = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Spelernaam (kleine letters) -> plek-naam uit de laatste bouw. */
    static final java.util.Map<String, String> WAAR = new java.util.concurrent.ConcurrentHashMap<>();

    public static final String KERKER = "in een kerker";
    public static final String HUISJE = "in een huisje";
    public static final String VALLEI = "in de Bondenvallei";
    public static final String RIJK = "in het Vadsrijk";
    public static final String RAID = "in de raid";

    // kerker in zone 6: x 3936..4066, z -988..-954, y 24..50
    public static boolean inZ6Kerker(double x, double y, double z) {
        // Bounds are half-open, so the upper values in the comment above are excluded: x 4065.9
        // counts, x 4066 does not. The same holds for z -954 and y 50.
        return x >= 3936 && x < 4066 && z >= -988 && z < -954 && y >= 24 && y < 50;
    }

    // twee kerkers in zone 7, beide onder y 60
    public static boolean inZ7Kerker(double x, double y, double z) {
        if (y >= 60) return false;
        return (x >= 3770 && x < 3910 && z >= -1980 && z < -1870)
                || (x >= 3640 && x < 3780 && z >= -2440 && z < -2320);
    }

    // stadsnamen per zone, voor de bestemming van de schepen
    private static final java.util.Map<String, String> STAD = java.util.Map.of(
            "kamp", "knuffelkamp",
            "z1", "zwamzoet",
            "z2", "kandijkom",
            "z3", "honingtak",
            "z4", "lampionhaven",
            "z5", "hoogvads",
            "z6", "rozenkloof");

    private WebPosities() {}

    /** "z6_stenengalerij" → "zone6"; zonder zone-voorvoegsel "zone1". */
    static String zoneVan(String gebied) {
        // Only a zone digit 2 to 9 matches, with at most one letter before the underscore.
        // "z7b_gang" gives "zone7". "z1_x", "z10_x" and ids without a prefix all give "zone1".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^z([2-9])[a-z]?_").matcher(gebied);
        return m.find() ? "zone" + m.group(1) : "zone1";
    }

    /**
     * Waar de speler zich bevindt, als die plek geheim is — anders null (dan mag er wél
     * een coördinaat naast).
     */
    @Nullable
    public static String verborgenPlek(ServerPlayer p) {
        // The first match wins, so the order sets priority. A huisje inside the vallei reports
        // HUISJE, and the built-in checks always run before VERBORGEN_PLEKKEN.
        if (Kwartier.in(p)) return HUISJE;
        double x = p.getX(), y = p.getY(), z = p.getZ();
        if (Vallei.in(x, z)) return VALLEI;
        if (Arenas.op(x, y, z) != null) return KERKER;
        nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.Gebied g =
                nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.op(x, y, z);
        if (g != null && nl.qualero.guhs.feature.vadsrijk.kleding.Zweven.GEEN_ZWEEF_GEBIEDEN
                .contains(g.id())) return KERKER;
        // Registered checks run in the order they were added, and the first non-null name wins.
        // The copy-on-write list lets checks be added while a build iterates.
        for (var f : VERBORGEN_PLEKKEN) {
            String s = f.apply(p);
            if (s != null) return s;
        }
        return null;
    }

    /** @param inRijk of de speler in het Vadsrijk is */
    static JsonObject bouw(
            MinecraftServer server, List<ServerPlayer> spelers, java.util.function.Predicate<ServerPlayer> inRijk) {
        return bouw(server, spelers, inRijk, p -> p.getName().getString());
    }

    static JsonObject bouw(
            MinecraftServer server,
            List<ServerPlayer> spelers,
            java.util.function.Predicate<ServerPlayer> inRijk,
            java.util.function.Function<ServerPlayer, String> naamVan) {
        WebStats st = WebStats.get(server);
        JsonObject o = new JsonObject();
        o.addProperty("tijd", System.currentTimeMillis());
        o.addProperty("interval_s", WebExport.positiesS);

        JsonArray zichtbaar = new JsonArray();
        JsonArray status = new JsonArray(); // spelers op een verborgen plek, zonder coördinaten
        java.util.Map<String, String> waar = new java.util.HashMap<>();
        for (ServerPlayer p : spelers) {
            String naam = naamVan.apply(p);
            // A name that is not 1 to 16 letters, digits or underscores is skipped entirely: it
            // appears in neither list nor in WAAR.
            if (!VEILIGE_NAAM.matcher(naam).matches()) continue;
            // Players who hid themselves are left out of both lists and of WAAR, not listed as
            // hidden.
            if (st.verborgen(p.getUUID())) continue;

            boolean rijk = inRijk.test(p);
            // A huisje counts even outside the Vadsrijk. Such a player always ends up in status,
            // because verborgenPlek checks Kwartier first.
            if (!rijk && !Kwartier.in(p)) {
                continue; // buiten het Vadsrijk en niet in een huisje: overslaan
            }

            String plek = verborgenPlek(p);
            if (plek != null) {
                JsonObject s = new JsonObject();
                s.addProperty("naam", naam);
                s.addProperty("waar", plek);
                status.add(s);
                // Lowercasing with Locale.ROOT keeps the keys the same whatever the server locale
                // is.
                waar.put(naam.toLowerCase(java.util.Locale.ROOT), plek);
                continue;
            }
            SpelerData d = Spelers.data(p);
            JsonObject r = new JsonObject();
            r.addProperty("naam", naam);
            // Coordinates are rounded to whole blocks. Height is never exported.
            r.addProperty("x", (int) Math.round(p.getX()));
            r.addProperty("z", (int) Math.round(p.getZ()));
            // A null klasse becomes "" so the field is always present.
            r.addProperty("klasse", d.klasse == null ? "" : d.klasse);
            r.addProperty("level", d.level());
            // zone en gebied-id van de plek waar de speler staat; "" als die in geen gebied staat
            Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
            r.addProperty("zone", g == null ? "" : zoneVan(g.id()));
            // "gebied" is omitted entirely, not sent as "", when the player is in no gebied.
            if (g != null) r.addProperty("gebied", g.id());
            zichtbaar.add(r);
            // Every visible player passed inRijk, because huisje players were already diverted to
            // status.
            waar.put(naam.toLowerCase(java.util.Locale.ROOT), RIJK);
        }
        o.add("spelers", zichtbaar);
        o.add("status", status);
        o.add("schepen", schepen(server));
        // WAAR is swapped only after the loop, so it never holds a half-built set. Between clear
        // and putAll, a concurrent reader can still briefly see it empty.
        WAAR.clear();
        WAAR.putAll(waar);
        return o;
    }

    /** Alle spelers van de server, met hun eigen naam. */
    static JsonObject bouw(MinecraftServer server) {
        return bouw(server, server.getPlayerList().getPlayers(), Vadsrijk::in);
    }

    /** De luchtschepen die nu vliegen, tot twee per actieve lijn. */
    static JsonArray schepen(MinecraftServer server) {
        JsonArray a = new JsonArray();
        net.minecraft.server.level.ServerLevel sl;
        // If the level cannot be resolved, the export still goes ahead, just without ships.
        try {
            sl = Vadsrijk.level(server);
        } catch (RuntimeException e) {
            sl = null;
        }
        if (sl == null) return a;
        for (Lijnen.Lijn l : Lijnen.ALLE) {
            // testlijnen en inactieve lijnen komen niet op de kaart
            if (l.test() || !l.actief()) continue;
            double t = Tijd.nu(sl, l);
            // A line shows at most two ships. The second gets a "_2" suffix, so letter "A" gives
            // "lijn_a" and "lijn_a_2".
            for (int k = 0; k < 2; k++) {
                Dienstregeling.Stand s = Dienstregeling.stand(l, k, t);
                // Ships in a phase that is not flying are not shown.
                if (!s.fase().vliegt()) continue;
                JsonObject j = new JsonObject();
                j.addProperty("id", "lijn_" + l.letter().toLowerCase(java.util.Locale.ROOT)
                        + (k == 1 ? "_2" : ""));
                j.addProperty("lijn", l.letter());
                j.addProperty("x", (int) Math.round(s.pos().x));
                j.addProperty("z", (int) Math.round(s.pos().z));
                j.addProperty("richting", Math.round(s.yaw()));
                j.addProperty("naar",
                        STAD.getOrDefault((s.fase() == Dienstregeling.Fase.VLIEGT_AB ? l.b() : l.a()).zone(), ""));
                a.add(j);
            }
        }
        return a;
    }
}
