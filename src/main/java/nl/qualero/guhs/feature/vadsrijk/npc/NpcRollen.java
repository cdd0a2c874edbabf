/*
 * Runs the action behind an NPC role for a player and reports whether the role reacted. Direct
 * bindings, registered through koppel, koppelAls or koppelMet, sit in one concurrent map, and doe
 * checks that map first. Without a binding, doe falls back to reflective adapters that load
 * classes by name: three roles have hand-written cases, and the rest go through the API table.
 * koppelAlles fills the map and adds extra dialogue options to QuestMotor.EXTRA. Until it has run,
 * doe and bestaat rely only on reflection.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.mika.MikaSpion;
import nl.qualero.guhs.feature.vadsrijk.economie.Markt;
import nl.qualero.guhs.feature.vadsrijk.economie.Opruimen;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.economie.Smid;
import nl.qualero.guhs.feature.vadsrijk.economie.Stal;
import nl.qualero.guhs.feature.vadsrijk.economie.Winkels;
import nl.qualero.guhs.feature.vadsrijk.klassen.Advancement;
import nl.qualero.guhs.feature.vadsrijk.klassen.KlasseBalie;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldReizen;
import nl.qualero.guhs.feature.vadsrijk.wezens.Kampklodder;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.wezens.draak.DraakVlucht;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.boor.Boormeester;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2Gondel;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2Reizen;

import org.slf4j.Logger;

public final class NpcRollen {

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Maps each role name to a predicate that takes the player and doe's argument. Registering a
     * role again replaces its earlier binding.
     */
    private static final Map<String, BiPredicate<ServerPlayer, String>> KOPPELS = new ConcurrentHashMap<>();

    private static final String PAKKET = "nl.qualero.guhs.feature.vadsrijk.";

    private static final Map<String, List<String>> API = Map.ofEntries(
            Map.entry("klasse_kiezen",   List.of(PAKKET + "klassen.KlasseBalie"  + "#kiesEerste", PAKKET + "klassen.KlasseBalie" + "#open")),
            Map.entry("ordetempel",      List.of(PAKKET + "klassen.KlasseBalie"  + "#open")),
            Map.entry("smid",            List.of(PAKKET + "economie.Smid"        + "#open")),
            Map.entry("winkel",          List.of(PAKKET + "economie.Winkels"      + "#open@drankjes")),
            Map.entry("wapenwinkel",     List.of(PAKKET + "economie.Winkels"      + "#open@uitrusting")),
            Map.entry("kleermaker",      List.of(PAKKET + "economie.Winkels"      + "#open@cosmetica")),
            Map.entry("markt",           List.of(PAKKET + "economie.Markt"       + "#open")),
            Map.entry("stal",            List.of(PAKKET + "economie.Stal"        + "#open")),
            Map.entry("rijdier",         List.of(PAKKET + "economie.Rijdieren"   + "#questBeloning")),
            Map.entry("mika_spion",      List.of(PAKKET + "bazen.mika.MikaSpion" + "#ontmasker")),
            Map.entry("advancement",     List.of(PAKKET + "klassen.Advancement"  + "#doe")));

    private NpcRollen() {
    }

    /**
     * Ignores the argument and always reports that the role reacted.
     */
    public static void koppel(String rol, Consumer<ServerPlayer> actie) {
        KOPPELS.put(rol, (p, a) -> { actie.accept(p); return true; });
    }

    /**
     * Whatever the predicate returns is exactly what doe returns for this role.
     */
    public static void koppelAls(String rol, BiPredicate<ServerPlayer, String> actie) {
        KOPPELS.put(rol, actie);
    }

    /**
     * Passes the argument through and always reports that the role reacted.
     */
    public static void koppelMet(String rol, BiConsumer<ServerPlayer, String> actie) {
        KOPPELS.put(rol, (p, a) -> { actie.accept(p, a); return true; });
    }

    /**
     * Calling this again replaces the role bindings, but it appends the trainer, kok and
     * rekruteerder options to their lists a second time.
     */
    public static void koppelAlles() {
        String pakket = "nl.qualero.guhs.feature.vadsrijk.";

        // Opens the counter only when kiesEerste reports false; either way the role counts as
        // handled.
        koppelAls("klasse_kiezen", (p, a) -> { if (!KlasseBalie.kiesEerste(p)) KlasseBalie.open(p); return true; });
        koppel("ordetempel", KlasseBalie::open);

        koppel("smid",        Smid::open);
        koppel("winkel",      p -> Winkels.open(p, "drankjes"));
        koppel("wapenwinkel", p -> Winkels.open(p, "uitrusting"));
        koppel("kleermaker",  p -> Winkels.open(p, "cosmetica"));
        koppel("markt",       Markt::open);
        koppel("stal",        Stal::open);
        koppelAls("rijdier",   (p, a) -> Rijdieren.questBeloning(p));

        koppelAls("mika_spion", (p, a) -> MikaSpion.ontmasker(p));

        // An argument containing a colon passes only the text before the first colon, so "held:3"
        // becomes "held". A null argument, or one without a colon, calls the overload without an
        // argument.
        koppelAls("advancement", (p, a) -> (a == null || !a.contains(":"))
                ? Advancement.doe(p) : Advancement.doe(p, a.substring(0, a.indexOf(':'))));

        // Reports success only when the player is in a ServerLevel and plaats returns something
        // other than null.
        koppelAls("kampklodder", (p, a) -> p.level() instanceof ServerLevel sl
                && Kampklodder.plaats(sl, kampklodderPlek()) != null);
        koppelAls("draak", NpcRollen::draakDirect);

        // Only "knuffelkamp" flies from HAVEN to KAMP. Every other value, including the empty
        // string from the two-argument doe, flies from KAMP to HAVEN.
        koppelAls("luchtschip", (p, naar) -> {
            boolean stad = !naar.equals("knuffelkamp");
            WereldReizen.vlieg(p, stad
                    ? WereldReizen.Dok.KAMP : WereldReizen.Dok.HAVEN, stad
                    ? WereldReizen.Dok.HAVEN : WereldReizen.Dok.KAMP);
            return true;
        });
        // Only "haven" calls naarHaven; any other destination calls naarKandijkom.
        koppelAls("z2_luchtlijn", (p, naar) -> naar.equals("haven")
                ? Z2Reizen.naarHaven(p) : Z2Reizen.naarKandijkom(p));
        // Passes true to rijd only when the argument is exactly "op".
        koppelAls("z2_gondelbaan", (p, a) -> Z2Gondel.rijd(p, a.equals("op")));
        koppelAls("z2_boormeester", (p, a) -> Boormeester.ontgrendel(p));

        // Each pair maps a trainer role to a class id. The option's message key ends in that id,
        // the option is always shown, and choosing it calls geefStartwapen for that class.
        for (String[] t : new String[][] {
                {"trainer_ridder", "knuffelridder"},
                {"trainer_jager", "pluisjager"},
                {"trainer_magier", "vadsmagier"}}) {
            final String klasse = t[1];
            // computeIfAbsent creates the role's option list the first time that role is used.
            QuestMotor.EXTRA.computeIfAbsent(t[0], k -> new CopyOnWriteArrayList<>())
                    .add(new QuestMotor.ExtraOptie(
                            "vadsrijk.npc.optie.startwapen." + klasse,
                            p -> true,
                            p -> KlasseBalie.geefStartwapen(p, klasse, 30L)));
        }

        QuestMotor.EXTRA.computeIfAbsent("kok", k -> new CopyOnWriteArrayList<>())
                .add(new QuestMotor.ExtraOptie("vadsrijk.economie.opruim.optie.kampwinkel",
                        p -> true, p -> Winkels.open(p, "kampwinkel")));
        QuestMotor.EXTRA.computeIfAbsent("rekruteerder", k -> new CopyOnWriteArrayList<>())
                .add(new QuestMotor.ExtraOptie("vadsrijk.economie.opruim.optie.kampsmidse",
                        p -> true, p -> Opruimen.open(p, "smid")));

        Advancement.VIA_BALIE = false;

        // The count covers every entry in KOPPELS, including bindings registered before this
        // method ran.
        LOG.debug("Vadsrijk npc: all {} roles bound directly ({})", KOPPELS.size(), pakket);
    }

    /**
     * For "ver", the dragon circles around a point 90 blocks along x and 110 back along z from the
     * player; otherwise it flies the fixed path. Outside a ServerLevel it returns false.
     */
    private static boolean draakDirect(ServerPlayer p, String soort) {
        if (!(p.level() instanceof ServerLevel sl)) return false;
        if (soort.equals("ver"))
            return DraakVlucht.cirkel(sl, new Vec3(p.getX() + 90.0, 0.0, p.getZ() - 110.0),
                    70.0, p.getY() + 60.0, 320) != null;
        Vec3 a = NpcPlekken.DRAAK_VAN, b = NpcPlekken.DRAAK_NAAR;
        // The path has four points: start, 35% of the way dipped 14 blocks, 65% dipped 11 blocks,
        // then the end. With both ends at y 100, the middle points sit at y 86 and y 89.
        List<Vec3> pad = new ArrayList<>(List.of(a,
                a.lerp(b, 0.35).add(0.0, -14.0, 0.0),
                a.lerp(b, 0.65).add(0.0, -11.0, 0.0), b));
        return DraakVlucht.vlieg(sl, pad, 170, true) != null;
    }

    /** Is er een directe koppeling voor deze rol? */
    public static boolean gekoppeld(String rol) {
        return KOPPELS.containsKey(rol);
    }

    /** Haal een directe koppeling weg. */
    static void ontkoppel(String rol) {
        // After removal, doe falls back to the switch and the API table for this role.
        KOPPELS.remove(rol);
    }

    /** Voer een rol uit zonder argument; {@code true} als die reageert. */
    public static boolean doe(String rol, ServerPlayer p) {
        // Passes an empty string rather than null, so bindings that call equals on the argument
        // still run.
        return doe(rol, p, "");
    }

    /**
     * Voer een rol uit met een argument (bv. het bestemmingsdok van een vervoerder).
     * {@code true} als die reageert — eerst een directe koppeling, dan de reflectie-adapter.
     */
    public static boolean doe(String rol, ServerPlayer p, String arg) {
        // A binding's result is final: a false from it does not fall back to reflection.
        BiPredicate<ServerPlayer, String> k = KOPPELS.get(rol);
        if (k != null) return k.test(p, arg);

        // These three roles need parameter types that the API table's player-or-player-and-String
        // matching cannot express. Each case returns without consulting the API table.
        switch (rol) {
            case "luchtschip" -> { return luchtschip(p, arg); }
            case "draak" -> { return draak(p, arg); }
            case "kampklodder" -> { return p.level() instanceof ServerLevel sl
                    && roep(PAKKET + "wezens.Kampklodder", "plaats", new Class<?>[] { ServerLevel.class, BlockPos.class }, sl,
                            kampklodderPlek()) != NIETS; }
            default -> { }
        }

        // A role that is neither bound nor listed gets an empty list and therefore false.
        for (String naam : API.getOrDefault(rol, List.of()))
            if (reflectie(naam, p, arg)) return true;
        return false;
    }

    /** Is de rol bereikbaar: een directe koppeling of een laadbare klasse/methode? */
    public static boolean bestaat(String rol) {
        // For the three special roles only the class is checked for loading, not the method. For
        // roles in the API table, a matching static method must exist.
        if (KOPPELS.containsKey(rol)) return true;
        String klasse = switch (rol) {
            case "luchtschip"  -> PAKKET + "wereld.WereldReizen";
            case "draak"       -> PAKKET + "wezens.draak.DraakVlucht";
            case "kampklodder" -> PAKKET + "wezens.Kampklodder";
            default            -> null;
        };
        if (klasse != null) return laad(klasse) != null;
        for (String naam : API.getOrDefault(rol, List.of()))
            if (methode(naam) != null) return true;
        return false;
    }

    /**
     * Sets a public static field named as "Class#field". A missing class, a missing field or a
     * value of the wrong type gives false. The string must contain '#', because the substring
     * before the try throws without one.
     */
    static boolean zetVeld(String klasseVeld, Object waarde) {
        int punt = klasseVeld.indexOf('#');
        Class<?> klasse = laad(klasseVeld.substring(0, punt));
        try {
            if (klasse == null) return false;
            klasse.getField(klasseVeld.substring(punt + 1)).set(null, waarde);
            return true;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean luchtschip(ServerPlayer p, String naar) {
        // Loads the nested enum by its binary name, using '$'. It mirrors the direct luchtschip
        // binding without a compile-time reference.
        Class<?> dok = laad(PAKKET + "wereld.WereldReizen" + "$Dok");
        if (dok == null) return false;
        boolean stad = !naar.equals("knuffelkamp");
        Object van = dokVan(dok, stad ? "KAMP" : "HAVEN");
        Object heen = dokVan(dok, stad ? "HAVEN" : "KAMP");
        return roep(PAKKET + "wereld.WereldReizen", "vlieg", new Class<?>[] {
                ServerPlayer.class, dok, dok }, p, van, heen) != NIETS;
    }

    /**
     * The name must be a constant of the given enum; otherwise Enum.valueOf throws
     * IllegalArgumentException.
     */
    private static Object dokVan(Class<?> dok, String naam) {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Object dokNu = Enum.valueOf((Class) dok, naam);
        return dokNu;
    }

    /**
     * Uses the same geometry as draakDirect, but getMethod needs the exact parameter types listed
     * here.
     */
    private static boolean draak(ServerPlayer p, String soort) {
        if (!(p.level() instanceof ServerLevel sl)) return false;
        String c = PAKKET + "wezens.draak.DraakVlucht";
        if (soort.equals("ver"))
            return roep(c, "cirkel", new Class<?>[] {
                    ServerLevel.class, Vec3.class, double.class, double.class, int.class }, sl,
                    new Vec3(p.getX() + 90.0, 0.0, p.getZ() - 110.0), 70.0, p.getY() + 60.0, 320) != NIETS;
        Vec3 a = NpcPlekken.DRAAK_VAN, b = NpcPlekken.DRAAK_NAAR;
        List<Vec3> pad = new ArrayList<>(List.of(a,
                a.lerp(b, .35).add(0, -14, 0), a.lerp(b, .65).add(0, -11, 0), b));
        return roep(c, "vlieg", new Class<?>[] { ServerLevel.class, List.class, int.class,
                boolean.class }, sl, pad, 170, true) != NIETS;
    }

    /**
     * Shared by the direct and the reflective kampklodder paths so both place it at the same spot.
     */
    static BlockPos kampklodderPlek() {
        return WezensPlekken.KAMPKLODDER;
    }

    /**
     * Sentinel that marks failure, so a void method's null result can still count as success.
     */
    private static final Object NIETS = new Object();

    /**
     * LinkageError also covers static-initializer failures, so a class that breaks while loading
     * counts as absent.
     */
    private static Class<?> laad(String naam) {
        try {
            return Class.forName(naam);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private static Object roep(String klasse, String methode, Class<?>[] types, Object... args) {
        Class<?> c = laad(klasse);
        if (c == null) return NIETS;
        try {
            Method m = c.getMethod(methode, types);
            Object r = m.invoke(null, args);
            // A void method such as vlieg yields null, which counts as success. A non-void method
            // returning null becomes NIETS.
            return r == null && m.getReturnType() != void.class ? NIETS : r;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("Vadsrijk npc: adapter {}.{} failed", klasse, methode, e);
            return NIETS;
        }
    }

    private static Method methode(String naam) {
        // Parses "…economie.Winkels#open@drankjes" into the class Winkels and the method open; the
        // @ part does not affect the lookup.
        int punt = naam.indexOf('#'), at = naam.indexOf('@');
        String m = naam.substring(punt + 1, at < 0 ? naam.length() : at);
        Class<?> c = laad(naam.substring(0, punt));
        if (c == null) return null;
        // getMethods returns only public methods, in no fixed order. If both a one-argument and a
        // two-argument overload match, either may be chosen.
        for (Method kandidaat : c.getMethods()) {
            if (!kandidaat.getName().equals(m) || !Modifier.isStatic(kandidaat.getModifiers())) continue;
            Class<?>[] types = kandidaat.getParameterTypes();
            // Uses isAssignableFrom, so the first parameter may also be a supertype of
            // ServerPlayer.
            if ((types.length == 1 || types.length == 2 && types[1] == String.class)
                    && types[0].isAssignableFrom(ServerPlayer.class)) return kandidaat;
        }
        return null;
    }

    private static boolean reflectie(String naam, ServerPlayer p, String arg) {
        Method m = methode(naam);
        if (m == null) return false;
        int at = naam.indexOf('@');
        // A one-parameter method ignores the argument completely.
        String a = at < 0 ? arg : naam.substring(at + 1);
        try {
            Object r = m.getParameterCount() == 1 ? m.invoke(null, p) : m.invoke(null, p, a);
            // Any non-Boolean result, including null from a void method, counts as reacted.
            // Boolean false lets doe try the next entry in the API table.
            return !(r instanceof Boolean b) || b;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("Vadsrijk npc: role adapter {} failed", naam, e);
            return false;
        }
    }
}
