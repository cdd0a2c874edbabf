package nl.qualero.guhs.feature.vadsrijk.zone8.beweging;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.SceneLaden;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.VerhaalPayloads;

/**
 * Vertelscènes van zone 8: als toneelfilm of als tekstregels, één per keer.
 * De wachtrij staat in de spelerdata, dus wat nog wacht speelt ook na
 * uitloggen verder.
 */
public final class Z8Scenes {

    static final String SLEUTEL = "vr_z8beweging_scene";
    /** Voorvoegsel van de vertaalsleutels. */
    public static final String S = "vadsrijk.z8verhaal.scene.";

    /**
     * Een scène: aantal regels, eventuele film, meldsleutel en kleur van het
     * kopje.
     *
     * @param plek waar de toneelfilm speelt (null = hoog boven de speler)
     */
    public record Def(String id, int regels, @Nullable String film,
            @Nullable BlockPos plek, @Nullable String meld, int kleur) {
    }

    /**
     * Insertion order is kept. Each scene has lines 0 to regels-1 under S + id + "." + i.
     */
    public static final Map<String, Def> DEFS = new LinkedHashMap<>();

    /** De regel van knabbel die een mol-variant heeft. */
    static final int MOL_REGEL = 4;

    static {
        def("poort", 4, null, null, null, 0xF0C060);
        def("vier_tenten", 6, null, null, "vier_tenten", 0xF0C060);
        def("burcht_schuift", 4, "vr_z8_burcht_schuift", Z8Films.DAS,
                "burcht_schuift", 0xE8E8E8);
        def("finale", 15, "vr_z8_finale", Z8Films.LIJST, "finale", 0xF0C060);
        def("tafel", 6, null, null, "tafel", 0xF0C060);
        def("broodmes", 4, null, null, null, 0xD8A860);
        def("mol_boven", 4, null, null, "mol_boven", 0xC890E0);
        def("medaille", 7, null, null, null, 0xF0C060);
        def("brief", 5, null, null, null, 0xE0D0B0);
        def("knabbel", 6, null, null, null, 0xF0C060);
        def("troonzaal8", 6, "vr_z8_troonzaal8", null, null, 0x8A8A9A);
    }

    private static void def(String id, int regels, @Nullable String film,
                            @Nullable BlockPos plek, @Nullable String meld, int kleur) {
        DEFS.put(id, new Def(id, regels, film, plek, meld, kleur));
    }

    /** Een lopende scène. */
    private static final class Loopt {
        final Def d;
        /**
         * The ids still waiting. The list is mutable; speel appends to it.
         */
        final List<String> rest;
        /**
         * Server tick at the start. tik measures its limits from here, even after a film has
         * turned into text.
         */
        final long begin;
        boolean film;

        Loopt(Def d, List<String> rest, long begin) {
            this.d = d;
            this.rest = rest;
            this.begin = begin;
        }
    }

    /**
     * One running scene per player, in memory; bewaar also writes the queue to player data.
     */
    private static final Map<UUID, Loopt> LOOPT = new ConcurrentHashMap<>();
    /** Beloofde hervattingen: na het inloggen wacht de scene ~5 sec. */
    private static final Map<UUID, Integer> NA_LOGIN = new ConcurrentHashMap<>();

    private Z8Scenes() {
    }

    static void init() {
        // Film scenes are not ended here; their end comes from the Cutscenes callback or from tik.
        Praat.luister(SLEUTEL, (p, e, optie) -> {
            Loopt l = LOOPT.get(p.getUUID());
            // tekstscène gesloten: afronden en door naar de volgende
            if (optie < 0 && l != null && !l.film) {
                einde(p, l);
            }
        });
    }

    /** Toneelfilm ook zonder de gewone voorwaarden spelen. */
    static boolean testFilm;

    /** Speel scènes (ids gescheiden door +). Loopt er al een, dan komen de
     *  nieuwe ids achteraan de wachtrij. */
    public static void speel(ServerPlayer p, String arg) {
        List<String> ids = ids(arg);
        if (ids.isEmpty()) {
            return;
        }
        Loopt l = LOOPT.get(p.getUUID());
        if (l != null) {
            for (String s : ids) {
                // The running id and ids already waiting are skipped, so asking twice never plays
                // a scene twice.
                if (!s.equals(l.d.id()) && !l.rest.contains(s)) {
                    l.rest.add(s);
                }
            }
            bewaar(p, l);
            return;
        }
        begin(p, ids, true);
    }

    private static List<String> ids(String arg) {
        List<String> ids = new ArrayList<>();
        // Unknown ids are dropped silently, and spaces around ids are ignored: " poort + xyz"
        // gives [poort]. An empty argument gives an empty list.
        for (String s : arg.split("\\+")) {
            if (DEFS.containsKey(s.trim())) {
                ids.add(s.trim());
            }
        }
        return ids;
    }

    /** In de spelerdata: de huidige scene + wat nog wacht. */
    private static void bewaar(ServerPlayer p, Loopt l) {
        // Stored as, for example, "poort+tafel+brief", with the running scene first, so a resume
        // starts that scene again.
        BewegingData.zet(p, "scene", l.rest.isEmpty()
                ? l.d.id() : l.d.id() + "+" + String.join("+", l.rest));
    }

    private static void begin(ServerPlayer p, List<String> ids, boolean film) {
        // ids must not be empty.
        Def d = DEFS.get(ids.get(0));
        // The rest is copied, so appending to the queue never changes the caller's list.
        Loopt l = new Loopt(d, new ArrayList<>(ids.subList(1, ids.size())),
                p.level().getServer().getTickCount());
        // The scene is registered before the film starts, because einde only acts on a scene still
        // in LOOPT.
        LOOPT.put(p.getUUID(), l);
        bewaar(p, l);
        if (!film || d.film() == null || !film(p, l)) {
            tekst(p, l);
        }
    }

    /** Toneelfilm; false als die niet kan, dan wordt het gewoon tekst. */
    private static boolean film(ServerPlayer p, Loopt l) {
        Cutscene c = Cutscene.van(l.d.film());
        if (c == null || Cutscenes.bezig(p)
                || !testFilm && (!Vadsrijk.in(p) || !kanKijken(p))) {
            return false;
        }
        // Without plek, the film plays 150 blocks above the player, but at least 24 below the
        // build limit. At y 64 with max 320, that is 214.
        BlockPos anker = l.d.plek() != null ? l.d.plek()
                : BlockPos.containing(p.getX(),
                Math.min(p.level().getMaxY() - 24, p.getY() + 150), p.getZ());
        // This is set before Cutscenes.speel, so an end reported through the callback already sees
        // a film and calls filmKlaar.
        l.film = true;
        if (!Cutscenes.speel(p, c, anker, Rotation.NONE, x -> einde(x, l))) {
            l.film = false;
            return false;
        }
        RijkScene.Builder b = RijkScene.maak("z8film:" + l.d.id(), c.duur());
        List<Vec3> pad = Z8Films.pad(c, anker);
        for (int i = 0; i < pad.size(); i++) {
            // pad is read in step with c.camera(): the i-th point goes with the time of the i-th
            // camera key.
            b.camera(c.camera().get(i).t(), pad.get(i), pad.get(i));
        }
        SceneLaden.film(p, b.bouw());
        return true;
    }

    /** Alleen als de client het filmkanaal heeft. */
    private static boolean kanKijken(ServerPlayer p) {
        return p.connection != null && p.connection.hasChannel(
                VerhaalPayloads.Speel.TYPE);
    }

    /** De woorden op de kaart: kopje, en de regels één voor één. */
    private static void tekst(ServerPlayer p, Loopt l) {
        // Cleared so that tik treats the scene as text from now on.
        l.film = false;
        Def d = l.d;
        RijkScenes.titel(p, Component.translatable(S + d.id() + ".titel")
                .withStyle(ChatFormatting.GOLD),
                Component.translatable(S + d.id() + ".onder"), 80, d.kleur());
        List<Praat.Regel> r = new ArrayList<>();
        for (int i = 0; i < d.regels(); i++) {
            r.add(new Praat.Regel(null, S + d.id() + ".titel", regelKey(p, d, i)));
        }
        Praat.scene(p, SLEUTEL, r);
    }

    /** De regel met een mol-variant wisselt als de mol boven is. */
    static String regelKey(ServerPlayer p, Def d, int i) {
        // Only line 4 of knabbel switches to the ".mol" key.
        boolean mol = d.id().equals("knabbel") && i == MOL_REGEL && mol(p);
        return S + d.id() + "." + i + (mol ? ".mol" : "");
    }

    /** Of de mol boven is: vlag gezet of quest klaar. */
    static boolean mol(ServerPlayer p) {
        return Questlog.vlag(p, "z8_mol_boven") || Questlog.klaar(p, "z8_mol3_boven");
    }

    private static void einde(ServerPlayer p, Loopt l) {
        // The two-argument remove only succeeds while l is still the running scene, so a second
        // end report from the callback, the listener or tik does nothing.
        if (!LOOPT.remove(p.getUUID(), l)) {
            return; // einde al verwerkt
        }
        if (l.film) {
            SceneLaden.filmKlaar(p);
        }
        // Only the rest is kept; the stored value is empty once the queue is done.
        BewegingData.zet(p, "scene", String.join("+", l.rest));
        if (l.d.meld() != null) {
            NpcApi.meld(p, "z8", l.d.meld());
        }
        if (!l.rest.isEmpty()) {
            // If a scene is already running by now, the rest is appended to it instead of
            // replacing it.
            if (LOOPT.containsKey(p.getUUID())) {
                speel(p, String.join("+", l.rest));
            } else {
                begin(p, l.rest, true);
            }
        }
    }

    static boolean bezig(ServerPlayer p) {
        return LOOPT.containsKey(p.getUUID());
    }

    @Nullable
    static String bezigMet(ServerPlayer p) {
        Loopt l = LOOPT.get(p.getUUID());
        return l == null ? null : l.d.id();
    }

    /** Speelt deze scene als toneelfilm? */
    static boolean isFilm(ServerPlayer p) {
        Loopt l = LOOPT.get(p.getUUID());
        return l != null && l.film;
    }

    /** Server-tik: lopende scènes bewaken en hervattingen na inloggen starten. */
    static void tik(MinecraftServer server) {
        // The text check reads as (over 60 ticks and Praat shows another key) or over 12000 ticks.
        // At 20 ticks per second, text gets 3 s to open and ends at most 10 minutes after begin.
        int nu = server.getTickCount();
        // This loops over a copy; scenes started by einde during this pass are first checked on
        // the next tick.
        for (Map.Entry<UUID, Loopt> e : List.copyOf(LOOPT.entrySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Loopt l = e.getValue();
            if (p == null) {
                // An offline player loses the running scene without einde; the stored queue stays
                // for the next login.
                LOOPT.remove(e.getKey(), l);
            } else if (l.film) {
                // film voorbij: verder met de tekst
                if (!Cutscenes.bezig(p) && nu - l.begin > 20 && p.isAlive()) {
                    SceneLaden.filmKlaar(p);
                    tekst(p, l);
                }
            } else if (nu - l.begin > 60
                    && !Z8Scenes.SLEUTEL.equals(Praat.lopend(p))
                    || nu - l.begin > 12_000) {
                // tekst niet meer open, of te lang bezig
                einde(p, l);
            }
        }
        for (Map.Entry<UUID, Integer> e : List.copyOf(NA_LOGIN.entrySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null) {
                NA_LOGIN.remove(e.getKey());
            } else if (nu >= e.getValue() && !Praat.bezig(p)
                    && !Cutscenes.bezig(p) && p.isAlive()) {
                // A resume waits until the tick is reached and the player is alive and free of
                // conversation and cutscene; until then the entry stays.
                NA_LOGIN.remove(e.getKey());
                hervat(p);
            }
        }
    }

    /** Speel de bewaarde wachtrij verder, zonder film. */
    static void hervat(ServerPlayer p) {
        String s = BewegingData.tekst(p, "scene");
        // If a scene is already running, the stored queue is left untouched.
        if (s.isEmpty() || bezig(p)) {
            return;
        }
        List<String> ids = ids(s);
        if (ids.isEmpty()) {
            // Stored text holding only unknown ids is cleared, so later logins do not retry it.
            BewegingData.zet(p, "scene", "");
        } else {
            begin(p, ids, false);
        }
    }

    static void ingelogd(ServerPlayer p) {
        if (!BewegingData.tekst(p, "scene").isEmpty()) {
            // na 100 tikken hervatten
            NA_LOGIN.put(p.getUUID(), p.level().getServer().getTickCount() + 100);
        }
    }

    static void uitgelogd(ServerPlayer p) {
        // No einde here: the stored queue still starts with this scene, so it plays again from its
        // start at the next login.
        LOOPT.remove(p.getUUID());
        NA_LOGIN.remove(p.getUUID());
    }

    static void spoel(ServerPlayer p) {
        // Each pass ends the current scene, and einde starts the next one. 12 is above the 11
        // defined scenes, so a queue without repeats empties fully.
        for (int i = 0; i < 12; i++) {
            Loopt l = LOOPT.get(p.getUUID());
            if (l == null) {
                return;
            }
            einde(p, l);
        }
    }
}
