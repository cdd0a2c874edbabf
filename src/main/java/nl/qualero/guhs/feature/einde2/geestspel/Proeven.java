package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.network.ModNetworking;

/**
 * De proeven van de vijf meesters in de lotusruines. Een echo legt de proef
 * uit ({@link GeestSpel#praat}); wie hem haalt krijgt het tegeltje van die
 * meester ({@link #tegel}). {@link #klik} geeft terug of een aangeklikte
 * eigenschap bij een proef hoorde.
 */
public final class Proeven {
    private Proeven() {}

    private static final String S_INTRO = "einde2_geest_spel_proef";
    private static final String S_BUMI = "einde2_geest_spel_bumi";
    private static final String S_MIROH = "einde2_geest_spel_miroh";

    private static Verhaallijn lijn() {
        return GeestLijnen.witteLotus();
    }

    /** Mag je deze proef nu spelen? Eerst de ruines open en stap 1 bereikt. */
    static boolean mag(ServerPlayer p) {
        return GeestToegang.zoneOpen(p, "lotus_ruines") && lijn().stap(p) >= 1;
    }

    static void register() {
        NpcRollen.zet(GuhNpcEntity.Kind.BUMI_GUH_ECHO, "geestenwereld/echo_bumi", new Echo("bumi"));
        NpcRollen.zet(GuhNpcEntity.Kind.PAKGUH_ECHO, "geestenwereld/echo_pakguh", new Echo("pakguh"));
        NpcRollen.zet(GuhNpcEntity.Kind.PIANDAO_GUH_ECHO, "geestenwereld/echo_piandao", new Echo("piandao"));
        NpcRollen.zet(GuhNpcEntity.Kind.JEONG_JEONG_GUH_ECHO, "geestenwereld/echo_jeong_jeong", new Echo("jeong_jeong"));
        NpcRollen.zet(GuhNpcEntity.Kind.OOM_MIROH_ECHO, "geestenwereld/echo_miroh", new Echo("miroh"));

        Praat.luister(S_INTRO, (p, spreker, optie) -> {
            String m = INTRO.get(p.getUUID());
            // Only option 1 starts a trial. Any other choice leaves the entry in INTRO until it is
            // overwritten or stop clears it.
            if (optie == 1 && m != null) begin(p, m);
        });
        Praat.luister(S_BUMI, (p, spreker, optie) -> { if (optie > 0) bumiAntwoord(p, optie); });
        Praat.luister(S_MIROH, (p, spreker, optie) -> { if (optie > 0) mirohKaart(p, optie); });

        Schijn.registreer(Proeven::kaarsenSchijn);
    }

    /** Geeft het tegeltje van deze meester, met geluid, deeltjes en titel. */
    static void tegel(ServerPlayer p, String meester) {
        // Returns early if the tile is already held, so a repeated call gives nothing twice. The
        // flag is set before the item is given.
        if (GeestLijnen.heeftTegel(p, meester)) return;
        lijn().vlag(p, "tegel_" + meester, true);
        GeestSpel.geef(p, E2GeestSpelFeature.tegel(meester), 1);
        GeestSpel.geluid(p, "stinger.tegel", 1f, 1f);
        Entity echo = WitteLotus.echo(p, meester);
        // The overload that takes a player sends the particles to that player only. That holds for
        // every sendParticles call in this class.
        if (echo != null) p.level().sendParticles(p, ParticleTypes.END_ROD, false, false,
                echo.getX(), echo.getY() + 1.5, echo.getZ(), 30, 0.4, 0.6, 0.4, 0.04);
        GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.proef.tegel",
                Component.translatable("item.guhs.pai_sho_tegel_" + meester),
                GeestLijnen.meesterTegels(p), GeestLijnen.MEESTERS.size());
        GeestSpel.titel(p, "gui.guhs.einde2_geest_spel.proef.tegel_titel", "gui.guhs.einde2_geest_spel.proef.tegel_sub",
                Component.translatable("item.guhs.pai_sho_tegel_" + meester), GeestLijnen.meesterTegels(p),
                GeestLijnen.MEESTERS.size());
        GeestSpel.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.7f, 1.1f);
        VerhaalSync.sync(p);
        // The next-trial hint is scheduled only while tiles are still missing, 100 ticks after the
        // reward.
        if (GeestLijnen.meesterTegels(p) < GeestLijnen.MEESTERS.size())
            StapHint.later(p, 100, GeestHints::volgendeProef);
    }

    /** Zet alle lopende proeven van deze speler stop. */
    static void stop(ServerPlayer p) {
        UUID u = p.getUUID();
        BUMI.remove(u);
        PAKGUH.remove(u);
        PAKGUH_MIS.remove(u);
        // The client is told to stop the rhythm only if a duel was actually running.
        if (DUELS.remove(u) != null) ModNetworking.sendTo(p, new GeestSpelPayloads.Ritme(false));
        KAARSEN.remove(u);
        MIROH.remove(u);
        INTRO.remove(u);
    }

    // --- praten en intro -----------------------------------------------------

    private record Echo(String meester) implements NpcRole {
        @Override
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            if (!mag(p)) {
                GeestSpel.zeg(p, npc, "", "gui.guhs.einde2_geest_spel.proef." + meester + ".dicht");
                return;
            }
            praatMet(p, meester, npc);
        }
    }

    /**
     * Remembers which master's intro is open, so option 1 of the shared S_INTRO dialogue starts
     * that master's trial. nogEens reuses it for Piándao.
     */
    private static final java.util.Map<UUID, String> INTRO = new java.util.concurrent.ConcurrentHashMap<>();

    /** Aanroep vanuit de echo. Kijkt waar het werk staat en geeft de juiste regel. */
    static void praatMet(ServerPlayer p, String meester, @Nullable net.minecraft.world.entity.Entity echo) {
        // Any id not listed falls through to Miroh.
        String s = switch (meester) {
            case "bumi" -> "bumi_guh_echo";
            case "pakguh" -> "pakguh_echo";
            case "piandao" -> "piandao_guh_echo";
            case "jeong_jeong" -> "jeong_jeong_guh_echo";
            default -> "oom_miroh_echo";
        };
        String naam = "entity.guhs.guh_npc." + s;
        String k = "gui.guhs.einde2_geest_spel.proef." + meester;

        // al gedaan: dan is er niets meer te halen, behalve een warm woord
        if (GeestLijnen.heeftTegel(p, meester)) {
            // Picks one of three closing lines at random (suffix 0..2).
            GeestSpel.praat(p, "einde2_geest_spel_proef_na", List.of(
                    GeestSpel.regel(echo, naam, k + ".na." + p.getRandom().nextInt(3))),
                    new Praat.Optie(2, "gui.guhs.einde2_geest_spel.optie.dank"));
            return;
        }
        // Piándao: na het gewonnen duel verwijst hij naar de smidse
        if (meester.equals("piandao") && lijn().vlag(p, "piandao_duel")) {
            GeestSpel.praat(p, "einde2_geest_spel_proef_na", List.of(
                    GeestSpel.regel(echo, naam, k + ".smidse")),
                    new Praat.Optie(2, "gui.guhs.einde2_geest_spel.optie.goed"));
            return;
        }
        // anders de uitleg, met de keuze om te beginnen
        INTRO.put(p.getUUID(), meester);
        GeestSpel.praat(p, S_INTRO, List.of(
                GeestSpel.regel(echo, naam, k + ".intro.1"),
                GeestSpel.regel(echo, naam, k + ".intro.2"),
                GeestSpel.regel(echo, naam, k + ".intro.3")),
                new Praat.Optie(1, k + ".begin"),
                new Praat.Optie(2, "gui.guhs.einde2_geest_spel.optie.straks"));
    }

    private static void begin(ServerPlayer p, String meester) {
        switch (meester) {
            case "bumi" -> { BUMI.put(p.getUUID(), 1); GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.proef.bumi.start"); }
            case "pakguh" -> {
                // de eerste keer eerst de uitlegscène, daarna pas de spiegels
                if (!Cutscenes.gezien(p, "einde2_geest_spel_pakguh_uitleg")) {
                    GeestScenes.speel(p, "einde2_geest_spel_pakguh_uitleg", Proeven::startPakguh);
                } else startPakguh(p);
            }
            case "piandao" -> {
                startDuel(p);
            }
            case "jeong_jeong" -> { KAARSEN.put(p.getUUID(), new Kaarsen()); GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.proef.jeong_jeong.start"); }
            default -> mirohRonde(p);
        }
    }

    // --- kliks op de proef-eigenschappen ------------------------------------

    /**
     * @return true als dit een proef-eigenschap was (zodat de aanroeper
     *         niet meer verder zoekt).
     */
    static boolean klik(ServerPlayer p, String prop) {
        // start-knop of einde: altijd goed, geen vaste volgorde nodig
        if (prop.startsWith("proef_") && prop.endsWith("_start")) {
            // The master id is the text between the prefix and suffix, e.g. "proef_bumi_start"
            // gives "bumi".
            String m = prop.substring("proef_".length(), prop.length() - "_start".length());
            // Returning false for an unknown master lets the caller keep looking for another
            // handler.
            if (!GeestLijnen.MEESTERS.contains(m)) return false;
            if (!mag(p)) { GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.niet_nu"); return true; }
            praatMet(p, m, WitteLotus.echo(p, m));
            return true;
        }
        if (prop.startsWith("proef_") && prop.endsWith("_einde")) {
            String m = prop.substring("proef_".length(), prop.length() - "_einde".length());
            if (!GeestLijnen.MEESTERS.contains(m)) return false;
            GeestSpel.balk(p, GeestLijnen.heeftTegel(p, m)
                    ? "gui.guhs.einde2_geest_spel.proef.einde_klaar" : "gui.guhs.einde2_geest_spel.proef.einde_nog");
            return true;
        }

        boolean van = prop.startsWith("bumi_draai_") || prop.startsWith("ijs_spiegel_")
                || prop.equals("verlovingsketting") || prop.equals("ritme_plek") || prop.equals("smidse")
                || prop.equals("meteoriet")
                || prop.startsWith("kaars_") || prop.startsWith("theepot_") || prop.equals("theetuin_tafel");
        // Every prop in this list is claimed (true) even when the trial may not be played yet, so
        // no other handler sees it.
        if (!van) return false;
        if (!mag(p)) { GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.niet_nu"); return true; }

        if (prop.startsWith("bumi_draai_")) bumiDraai(p, getal(prop, "bumi_draai_"));
        else if (prop.startsWith("ijs_spiegel_")) draaiSpiegel(p, getal(prop, "ijs_spiegel_"));
        else if (prop.equals("verlovingsketting")) ketting(p);
        else if (prop.equals("ritme_plek")) {
            // duel al gewonnen: alleen een melding, anders het gesprek met Piándao
            if (GeestLijnen.heeftTegel(p, "piandao") || lijn().vlag(p, "piandao_duel")) {
                GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.piandao.al_gewonnen");
            } else praatMet(p, "piandao", WitteLotus.echo(p, "piandao"));
        }
        else if (prop.equals("meteoriet")) meteoriet(p);
        else if (prop.equals("smidse")) smidse(p);
        else if (prop.startsWith("kaars_")) kaars(p, getal(prop, "kaars_"));
        else if (prop.startsWith("theepot_")) theepot(p, getal(prop, "theepot_"));
        else praatMet(p, "miroh", WitteLotus.echo(p, "miroh"));
        return true;
    }

    /**
     * Returns -1 for a non-numeric suffix. -1 matches no mirror, candle, room or pot number.
     */
    private static int getal(String id, String prefix) {
        try { return Integer.parseInt(id.substring(prefix.length())); }
        catch (NumberFormatException e) { return -1; }
    }

    /** Elke tick: houdt een lopend ritmeduel bij. */
    static void elkeTick(ServerPlayer p) {
        Duel d = DUELS.get(p.getUUID());
        if (d != null) duelTick(p, d);
    }

    static void tick(ServerPlayer p) {
        // Bumi's volgende plankje wijst zich vanzelf aan
        Integer kamer = BUMI.get(p.getUUID());
        // Marks the room to answer next, within 24 blocks of its turntable.
        if (kamer != null) {
            Vec3 v = GeestPlek.midden("bumi_draai_" + kamer);
            if (v != null && p.position().closerThan(v, 24))
                p.level().sendParticles(p, ParticleTypes.WAX_ON, false, false,
                        v.x, v.y + 1.3, v.z, 3, 0.2, 0.25, 0.2, 0);
        }
        // de straal tekenen en de beurt op de balk tonen
        if (PAKGUH.containsKey(p.getUUID())) { straal(p); pakguhBalk(p); }
        // de vlammen laten zien of het volgende aansteken al veilig is
        Kaarsen k = KAARSEN.get(p.getUUID());
        if (k != null) vlammen(p, k);
    }

    // ===== 1. Bumi: drie vragen; goed draait je een kwart, fout een halve slag =====

    private static final java.util.Map<UUID, Integer> BUMI = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Indexed by room - 1; the values are option numbers 1..3.
     */
    static final int[] BUMI_GOED = {3, 1, 2}; // juiste antwoord bij kamer 1, 2, 3

    private static void bumiDraai(ServerPlayer p, int n) {
        if (GeestLijnen.heeftTegel(p, "bumi")) {
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.bumi.klaar"); return;
        }
        Integer kamer = BUMI.get(p.getUUID());
        // Clicking a turntable without the intro still starts at room 1.
        if (kamer == null) { BUMI.put(p.getUUID(), 1); kamer = 1; }
        if (n != kamer) {
            // een eerdere kamer is al gedaan, een latere komt nog
            GeestSpel.balk(p, n < kamer ? "gui.guhs.einde2_geest_spel.proef.bumi.al_gedaan"
                    : "gui.guhs.einde2_geest_spel.proef.bumi.eerst", kamer);
            return;
        }
        String k = "gui.guhs.einde2_geest_spel.proef.bumi.kamer." + n;
        net.minecraft.world.entity.Entity bumi = WitteLotus.echo(p, "bumi");
        GeestSpel.praat(p, S_BUMI, List.of(
                GeestSpel.regel(bumi, "entity.guhs.guh_npc.bumi_guh_echo", k + ".vraag")),
                new Praat.Optie(1, k + ".a"), new Praat.Optie(2, k + ".b"), new Praat.Optie(3, k + ".c"));
    }

    private static void bumiAntwoord(ServerPlayer p, int optie) {
        Integer kamer = BUMI.get(p.getUUID());
        // Guards against a room outside 1..3 before it is used as an index into BUMI_GOED.
        if (kamer == null || kamer < 1 || kamer > 3) return;
        String k = "gui.guhs.einde2_geest_spel.proef.bumi.kamer." + kamer;
        net.minecraft.world.entity.Entity bumi = WitteLotus.echo(p, "bumi");
        // A wrong answer turns the player half a turn and stays in the same room for another try.
        // A right answer turns a quarter and moves on.
        if (optie != BUMI_GOED[kamer - 1]) {
            GeestSpel.zeg(p, bumi, "entity.guhs.guh_npc.bumi_guh_echo", k + ".fout");
            draai(p, 180);
            return;
        }
        GeestSpel.zeg(p, bumi, "entity.guhs.guh_npc.bumi_guh_echo", k + ".goed");
        draai(p, 90);
        if (kamer == 3) {
            BUMI.remove(p.getUUID());
            GeestSpel.zeg(p, bumi, "entity.guhs.guh_npc.bumi_guh_echo",
                    "gui.guhs.einde2_geest_spel.proef.bumi.gewonnen");
            tegel(p, "bumi");
        } else {
            BUMI.put(p.getUUID(), kamer + 1);
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.bumi.volgende", kamer + 1);
        }
    }

    /** Draait de speler om zijn eigen as, met geluid en een stofwolk. */
    private static void draai(ServerPlayer p, float graden) {
        // An empty relative-flag set makes the position and angles absolute. The current
        // coordinates are passed back, so only the yaw changes.
        p.teleportTo(p.level(), p.getX(), p.getY(), p.getZ(), java.util.Set.of(),
                p.getYRot() + graden, p.getXRot(), true);
        GeestSpel.geluid(p, SoundEvents.GRINDSTONE_USE, 0.8f, 0.6f);
        GeestSpel.geluid(p, SoundEvents.PISTON_EXTEND, 0.6f, 0.5f);
        p.level().sendParticles(p, ParticleTypes.CLOUD, false, false,
                p.getX(), p.getY() + 0.3, p.getZ(), 30, 3.0, 0.2, 3.0, 0.02);
    }

    // ===== 2. Pakguh: draai de spiegels, de straal volgt vanzelf =================

    private static final java.util.Map<UUID, int[]> PAKGUH = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * The index is a richting code and each entry is {dx, dz} for that direction, so richting and
     * DX must keep the same order.
     */
    private static final int[][] DX = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}}; // zuid, west, noord, oost

    /** Wat er fout ging bij de spiegels, en de pauzes erna. */
    static final class PakStand {
        /**
         * Reset to 0 when a click brings the beam further.
         */
        int mis; //              mislukte draaiingen in de beurt die aan staat
        long zuilTot;  //        tot dit tijdstip staat er een straal in de zuil
        long balkTot;  //        de beurt-balk pauzeert tot dit tijdstip
    }
    private static final java.util.Map<UUID, PakStand> PAKGUH_MIS =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Pakguh gives his hint after exactly this many misses in one turn.
     */
    static final int HINT_NA = 4;  // vier keer mis: Pakguh zegt zelf wat er misgaat
    static final int HELP_NA = 4;

    /** Alle spiegels in vaste volgorde (ijs_spiegel_1, _2, ...). */
    static List<String> spiegelIds() {
        return GeestPlek.reeks("ijs_spiegel_");
    }

    /** Richting (0 zuid, 1 west, 2 noord, 3 oost) van een verschil in x en z. */
    static int richting(double dx, double dz) {
        // Picks the dominant axis. Ties (|dx| == |dz|) go to the z axis. The codes match the DX
        // table: +z is 0 (south), -x is 1 (west), -z is 2 (north), +x is 3 (east). Example: dx 0,
        // dz 5 gives 0.
        return Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? 3 : 1) : (dz > 0 ? 0 : 2);
    }

    /**
     * De stand waarmee spiegel i naar de volgende spiegel (of de ketting)
     * wijst, uitgerekend uit de plekken; -1 als een plek ontbreekt.
     */
    static int goed(int i, List<String> ids) {
        Vec3 a = GeestPlek.midden(ids.get(i));
        // The last mirror aims at the necklace instead of a next mirror.
        Vec3 b = GeestPlek.midden(i + 1 < ids.size()
                ? ids.get(i + 1) : "verlovingsketting");
        return a == null || b == null ? -1 : richting(b.x - a.x, b.z - a.z);
    }

    /** Per spiegel de stand; elke spiegel begint een tot drie kwartslagen naast de goede. */
    private static int[] spiegels(ServerPlayer p) {
        List<String> ids = spiegelIds();
        return PAKGUH.computeIfAbsent(p.getUUID(), u -> {
            int[] o = new int[ids.size()];
            for (int i = 0; i < o.length; i++)
                o[i] = (Math.max(0, goed(i, ids)) + 1 + Math.floorMod(i * 7 + u.hashCode(), 3)) % 4;
            return o;
        });
    }

    /**
     * Created on first use so every mirror step has a miss counter and pause times.
     */
    private static PakStand stand(ServerPlayer p) {
        return PAKGUH_MIS.computeIfAbsent(p.getUUID(), u -> new PakStand());
    }

    /** Zet de spiegels klaar en vertelt wat er moet. */
    private static void startPakguh(ServerPlayer p) {
        spiegels(p); stand(p);
        GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.proef.pakguh.start");
        GeestSpel.titel(p, "gui.guhs.einde2_geest_spel.proef.pakguh.titel",
                "gui.guhs.einde2_geest_spel.proef.pakguh.titel_sub");
    }

    /** Hoeveel spiegels in een rij al op hun plek staan. */
    static int bereik(int[] o, List<String> ids) {
        int n = 0;
        while (n < ids.size() && n < o.length && o[n] == goed(n, ids)) n++;
        return n;
    }

    private static Component kant(int r) {
        return Component.translatable("gui.guhs.einde2_geest_spel.proef.pakguh.r." + Math.floorMod(r, 4));
    }

    private static Component doel(int i, List<String> ids) {
        return i + 1 < ids.size()
                ? Component.translatable("gui.guhs.einde2_geest_spel.proef.pakguh.doel_spiegel", i + 2)
                : Component.translatable("gui.guhs.einde2_geest_spel.proef.pakguh.doel_ketting");
    }

    /**
     * Draai spiegel n. Alleen de eerste spiegel die nog fout staat kan
     * gedraaid worden; een spiegel die al goed staat geeft een melding, een
     * latere telt als misser. Na vier keer mis zegt Pakguh wat er moet, na
     * acht keer zet hij de spiegel zelf goed.
     */
    private static void draaiSpiegel(ServerPlayer p, int n) {
        if (GeestLijnen.heeftTegel(p, "pakguh")) { GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.pakguh.klaar"); return; }
        List<String> ids = spiegelIds();
        int[] o = spiegels(p);
        // Ignores the click if the number is out of range, or if the number of mirrors differs
        // from the stored state.
        if (n < 1 || n > o.length || o.length != ids.size()) return;
        PakStand st = stand(p);
        long nu = p.level().getGameTime();
        int beurt = bereik(o, ids);
        // An already correct mirror is not turned and does not count as a miss.
        if (n - 1 < beurt) {
            // Pauses the periodic turn message for 60 ticks (3 s) so the click's own message stays
            // readable.
            st.balkTot = nu + 60;
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.pakguh.staat_goed", n);
            GeestSpel.geluid(p, SoundEvents.AMETHYST_BLOCK_STEP, 0.6f, 1.4f);
            return;
        }
        // een spiegel voorbij de beurt: eerst de spiegel die nu aan de beurt is
        if (n - 1 > beurt) {
            st.balkTot = nu + 60;
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.pakguh.nog_niet", beurt + 1);
            mis(p, o, ids);
            return;
        }
        // Each click is a quarter turn. Four clicks bring a mirror back to where it started.
        o[n - 1] = (o[n - 1] + 1) % 4;
        GeestSpel.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 0.8f + n * 0.1f);

        int bereikt = bereik(o, ids);
        straal(p);
        st.balkTot = nu + 60; // even niet opdringen na een knopdruk
        // All mirrors correct only freezes the stream. The tile is given when the necklace is
        // clicked.
        if (bereikt == o.length) {
            bevries(p);
        } else if (bereikt > beurt) {
            // verder gekomen: oude fouten tellen niet meer mee
            st.mis = 0;
            GeestSpel.geluid(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 1.3f);
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.pakguh.springt",
                    doel(n - 1, ids), bereikt + 1);
        } else {
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.pakguh.wijst",
                    n, kant(o[n - 1]), kant(goed(n - 1, ids)), doel(n - 1, ids));
            mis(p, o, ids);
        }
    }

    /** Alle spiegels staan goed: sneeuw over de ijsstroom en op de ijsplatforms. */
    private static void bevries(ServerPlayer p) {
        GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.proef.pakguh.bevroren");
        GeestSpel.geluid(p, SoundEvents.GLASS_PLACE, 1f, 0.6f);
        GeestSpel.titel(p, "gui.guhs.einde2_geest_spel.proef.pakguh.bevroren_titel",
                "gui.guhs.einde2_geest_spel.proef.pakguh.bevroren_sub");
        // de oversteek in sneeuwvlokken
        for (Vec3 v : GeestPlek.pad("ijs_stroom"))
            p.level().sendParticles(p, ParticleTypes.SNOWFLAKE, false, false,
                    v.x, v.y + 0.6, v.z, 6, 0.4, 0.2, 0.4, 0.01);
        // op elk ijsplatform een flinke wolk
        for (String id : GeestPlek.reeks("ijs_platform_")) {
            Vec3 v = GeestPlek.midden(id);
            if (v != null) p.level().sendParticles(p, ParticleTypes.SNOWFLAKE, false, false,
                    v.x, v.y + 1.0, v.z, 20, 0.6, 0.3, 0.6, 0.02);
        }
    }

    /**
     * Eén draaiing mis. Bij vier geeft de echo een hint voor de beurt die aan
     * staat, bij acht zet hij die spiegel zelf goed.
     */
    private static void mis(ServerPlayer p, int[] o, List<String> ids) {
        PakStand st = stand(p);
        st.mis++;
        int beurt = bereik(o, ids);
        // Nothing to hint or fix once every mirror is correct.
        if (beurt >= o.length) return;
        net.minecraft.world.entity.Entity pak = WitteLotus.echo(p, "pakguh");
        String naam = "entity.guhs.guh_npc.pakguh_echo";

        // An equality test, so the hint and the 300-tick (15 s) beam column fire once per cycle.
        // Progress resets mis to 0 and starts a new cycle.
        if (st.mis == HINT_NA) {
            GeestSpel.zeg(p, pak, naam, "gui.guhs.einde2_geest_spel.proef.pakguh.hint",
                    beurt + 1, kant(goed(beurt, ids)), doel(beurt, ids));
            // een tijdje een zuil boven de spiegel die aan de beurt is
            st.zuilTot = p.level().getGameTime() + 300;
        } else if (st.mis >= 8) {
            // Sets the counter back to HINT_NA, not 0. The hint (which needs exactly 4) is not
            // repeated, and the next self-correction comes after four more misses, at 8 again.
            st.mis = HINT_NA;
            o[beurt] = Math.max(0, goed(beurt, ids));
            GeestSpel.zeg(p, pak, naam,
                    "gui.guhs.einde2_geest_spel.proef.pakguh.help", beurt + 1);
            GeestSpel.geluid(p, SoundEvents.POWDER_SNOW_STEP, 1f, 0.8f);
            Vec3 v = GeestPlek.midden(ids.get(beurt));
            if (v != null) p.level().sendParticles(p, ParticleTypes.SNOWFLAKE, false, false,
                    v.x, v.y + 1.2, v.z, 30, 0.4, 0.6, 0.4, 0.05);
            if (bereik(o, ids) == o.length) bevries(p);
        }
    }

    /**
     * Stuurt de deeltjes van de straal: van boven op de eerste spiegel, langs
     * de goede spiegels, een pijl bij de spiegel die aan de beurt is.
     * @return hoeveel spiegels in een rij al op hun plek staan.
     */
    static int straal(ServerPlayer p) {
        List<String> ids = spiegelIds();
        int[] o = PAKGUH.get(p.getUUID());
        if (o == null || ids.isEmpty() || o.length != ids.size()) return 0;
        Vec3 eerste = GeestPlek.midden(ids.get(0));
        int goed = bereik(o, ids);
        // The beam is drawn only within 48 blocks of the first mirror. Out of range, it still
        // returns the count.
        if (eerste == null || !p.position().closerThan(eerste, 48)) return goed;

        lijn(p, eerste.add(0, 8, 0), eerste.add(0, 1, 0), ParticleTypes.END_ROD);
        for (int i = 0; i < ids.size(); i++) {
            Vec3 a = GeestPlek.midden(ids.get(i));
            if (a == null) break;
            // floorMod keeps the index in 0..3 for any stored value.
            int[] d = DX[Math.floorMod(o[i], 4)];
            Vec3 bij = a.add(0, 1, 0);
            if (i < goed) {
                // goed en vast: de straal loopt door naar de volgende
                Vec3 b = GeestPlek.midden(i + 1 < ids.size() ? ids.get(i + 1) : "verlovingsketting");
                if (b != null) lijn(p, bij, b.add(0, 1, 0), ParticleTypes.END_ROD);
            } else if (i == goed) {
                // de spiegel die aan de beurt is: een pijl in zijn huidige richting
                lijn(p, bij, bij.add(d[0] * 3.5, 0, d[1] * 3.5), ParticleTypes.END_ROD);
                pijlpunt(p, bij.add(d[0] * 3.5, 0, d[1] * 3.5), d, ParticleTypes.END_ROD);
                p.level().sendParticles(p, ParticleTypes.WAX_ON, false, false,
                        a.x, a.y + 1.3, a.z, 4, 0.3, 0.5, 0.3, 0);
                // en een gloed bij het doel waar hij heen moet wijzen
                Vec3 doel = GeestPlek.midden(i + 1 < ids.size() ? ids.get(i + 1) : "verlovingsketting");
                if (doel != null) p.level().sendParticles(p, ParticleTypes.GLOW, false, false,
                        doel.x, doel.y + 1.2, doel.z, 3, 0.25, 0.5, 0.25, 0);

                // na de hint nog een tijdje een zuil boven deze spiegel
                PakStand st = PAKGUH_MIS.get(p.getUUID());
                if (st != null && st.zuilTot > p.level().getGameTime())
                    lijn(p, a.add(0, 1, 0), a.add(0, 7, 0), ParticleTypes.END_ROD);
            } else {
                // de spiegels daarna: alleen een kort stukje sneeuw
                lijn(p, bij, bij.add(d[0] * 1.4, 0, d[1] * 1.4), ParticleTypes.SNOWFLAKE);
            }
        }
        Vec3 k = GeestPlek.midden("verlovingsketting");
        // helder als de straal de ketting haalt, anders een klein zielsvlammetje
        if (k != null) p.level().sendParticles(p, goed == ids.size() ? ParticleTypes.GLOW : ParticleTypes.SOUL_FIRE_FLAME,
                false, false, k.x, k.y + 1.0, k.z, goed == ids.size() ? 6 : 2, 0.2, 0.2, 0.2, 0.01);
        return goed;
    }

    /** Twee deeltjes schuin achter de punt, zodat de lijn een pijl wordt. */
    private static void pijlpunt(ServerPlayer p, Vec3 punt, int[] d, net.minecraft.core.particles.ParticleOptions deeltje) {
        // (-dz, dx) is perpendicular to the direction. The two particles sit 0.6 back and 0.45 to
        // each side of the tip.
        double zx = -d[1], zz = d[0]; // loodrecht op de richting
        for (int s = -1; s <= 1; s += 2) {
            Vec3 q = punt.add(-d[0] * 0.6 + zx * 0.45 * s, 0, -d[1] * 0.6 + zz * 0.45 * s);
            p.level().sendParticles(p, deeltje, false, false, q.x, q.y, q.z, 1, 0, 0, 0, 0);
        }
    }

    /** Een ketting van deeltjes tussen twee punten, zodat de straal zichtbaar is. */
    private static void lijn(ServerPlayer p, Vec3 van, Vec3 naar, net.minecraft.core.particles.ParticleOptions deeltje) {
        Vec3 d = naar.subtract(van);
        // About two particles per block, never fewer than three. A 7-block line gives 14 steps and
        // 15 particles.
        int n = Math.max(2, (int) (d.length() * 2));
        for (int i = 0; i <= n; i++) {
            Vec3 q = van.add(d.scale((double) i / n));
            p.level().sendParticles(p, deeltje, false, false, q.x, q.y, q.z, 1, 0, 0, 0, 0);
        }
    }

    /** Toont af en toe op de balk welke spiegel aan de beurt is en hoe hij moet staan. */
    private static void pakguhBalk(ServerPlayer p) {
        int[] o = PAKGUH.get(p.getUUID());
        List<String> ids = spiegelIds();
        if (o == null || ids.isEmpty() || o.length != ids.size()) return;
        if (GeestLijnen.heeftTegel(p, "pakguh")) return;
        Vec3 eerste = GeestPlek.midden(ids.get(0));
        PakStand st = stand(p);
        long nu = p.level().getGameTime();
        // alleen dichtbij, niet vlak na een draaiing, en niet elke tick
        if (eerste == null || !p.position().closerThan(eerste, 32)
                || nu < st.balkTot || (nu % 40) >= 10) return;
        int beurt = bereik(o, ids);
        if (beurt < ids.size()) GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.pakguh.beurt",
                beurt + 1, kant(o[beurt]), kant(goed(beurt, ids)), doel(beurt, ids), beurt, ids.size());
        else GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.pakguh.naar_ketting");
    }

    private static void ketting(ServerPlayer p) {
        if (GeestLijnen.heeftTegel(p, "pakguh")) { GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.pakguh.klaar"); return; }
        List<String> ids = spiegelIds();
        int[] o = PAKGUH.get(p.getUUID());
        boolean opgelost = o != null && !ids.isEmpty() && o.length == ids.size() && bereik(o, ids) == ids.size();
        // With no mirrors placed, the necklace counts as solved. A click before the mirrors are
        // set up gives the "talk first" message and is not counted as a miss.
        if (ids.isEmpty()) opgelost = true; // geen spiegels gebouwd: dan is hij vrij
        if (!opgelost) {
            GeestSpel.balk(p, o == null ? "gui.guhs.einde2_geest_spel.proef.pakguh.eerst_praten"
                    : "gui.guhs.einde2_geest_spel.proef.pakguh.donker");
            // te vroeg aan de ketting telt als misser
            if (o != null) { stand(p).balkTot = p.level().getGameTime() + 60; mis(p, o, ids); }
            return;
        }
        net.minecraft.world.entity.Entity pak = WitteLotus.echo(p, "pakguh");
        String n = "entity.guhs.guh_npc.pakguh_echo";
        GeestSpel.praat(p, "einde2_geest_spel_proef_na", List.of(
                GeestSpel.regel(pak, n, "gui.guhs.einde2_geest_spel.proef.pakguh.ketting.1"),
                GeestSpel.regel(pak, n, "gui.guhs.einde2_geest_spel.proef.pakguh.ketting.2"),
                GeestSpel.regel(pak, n, "gui.guhs.einde2_geest_spel.proef.pakguh.ketting.3")),
                new Praat.Optie(2, "gui.guhs.einde2_geest_spel.optie.dank"));
        PAKGUH.remove(p.getUUID());
        PAKGUH_MIS.remove(p.getUUID());
        tegel(p, "pakguh");
    }

    /** Testhulp: zet de spiegelproef opnieuw op. */
    static void testPakguh(ServerPlayer p) {
        PAKGUH.remove(p.getUUID());
        PAKGUH_MIS.remove(p.getUUID());
        spiegels(p);
        stand(p);
    }
    static void testSpiegel(ServerPlayer p, int n) { draaiSpiegel(p, n); }
    static @Nullable int[] testStanden(ServerPlayer p) {
        // Returns a copy, so callers cannot change the live settings.
        int[] o = PAKGUH.get(p.getUUID()); return o == null ? null : o.clone(); }
    static int testMis(ServerPlayer p) {
        PakStand st = PAKGUH_MIS.get(p.getUUID()); return st == null ? 0 : st.mis; }

    // ===== 3. Piándao: pareer de slagen op het ritme ===========================

    /** Ticks per beat: een minuut (1200 ticks) gedeeld door de bpm van het deuntje. */
    static int beatTicks() {
        int bpm = E2Audio.BPM.getOrDefault("deuntje.ritmeduel", 80);
        // 80 bpm gives 1200 / 80 = 15 ticks per beat. The floor of 4 ticks caps the tempo at 300
        // bpm.
        return Math.max(4, Math.round(1200f / bpm));
    }

    /** De beats waarop Piándao slaat. */
    static final int[] SLAGEN = {4, 6, 8, 10, 14, 15, 17, 18, 22, 23, 24, 26};
    /** De beats waarop een nieuwe ronde begint. */
    static final int[] RONDES = {0, 12, 20};
    /**
     * The last strike is on beat 26, so its window closes before beat 28 ends the duel.
     */
    static final int EINDE = 28; // op deze beat is het duel voorbij
    static final int NODIG = 8;  // zoveel gepareerde slagen om te winnen
    /** Zo vaak uit de maat mag je pareren voordat het duel stopt. */
    static final int MAX_MIS = 8;
    /** Reageer je binnen zes ticks van de slag, dan telt hij. */
    static final int VENSTER = 6;
    /** Ticks rust voor het ritme echt begint. */
    static final int VOORAF = 50;

    /** Vastgelegd bij het beginnen, zodat de maat niet meeverandert. */
    static final class Duel {
        final long start;
        final boolean[] gepareerd = new boolean[SLAGEN.length];
        final boolean[] gemist = new boolean[SLAGEN.length];
        int uitDeMaat;
        Duel(long start) {
            this.start = start;
        }
        int gepareerd() {
            int n = 0;
            for (boolean b : gepareerd) if (b) n++;
            return n;
        }
    }

    private static final java.util.Map<UUID, Duel> DUELS = new java.util.concurrent.ConcurrentHashMap<>();

    static final int WILD = 40;

    private static void startDuel(ServerPlayer p) {
        // op de ritmeplek zetten, met het gezicht naar Piándao
        Vec3 plek = GeestPlek.midden("ritme_plek");
        net.minecraft.world.entity.Entity echo = WitteLotus.echo(p, "piandao");
        if (plek != null) {
            float yaw = echo == null ? p.getYRot()
                    : (float) (java.lang.Math.toDegrees(java.lang.Math.atan2(echo.getZ() - plek.z, echo.getX() - plek.x)) - 90);
            p.teleportTo(p.level(), plek.x, plek.y, plek.z, java.util.Set.of(), yaw, 0, true);
        }
        // even rust voor de eerste maat
        Duel d = new Duel(p.level().getGameTime() + VOORAF);
        DUELS.put(p.getUUID(), d);
        ModNetworking.sendTo(p, new GeestSpelPayloads.Ritme(true));
        GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.proef.piandao.start");
        GeestSpel.titel(p, "gui.guhs.einde2_geest_spel.proef.piandao.titel",
                "gui.guhs.einde2_geest_spel.proef.piandao.titel_sub", NODIG, SLAGEN.length);
    }

    /** Het ritme van het deuntje bepaalt wanneer Piándao slaat. */
    private static void duelTick(ServerPlayer p, Duel d) {
        long t = p.level().getGameTime() - d.start;
        int beat = beatTicks();

        if (t == 0) GeestSpel.geluid(p, "deuntje.ritmeduel", 0.9f, 1);
        if (t < 0) return; // nog in rust voor de eerste maat

        // de tel en de ronde-overgang zelf
        if (t % beat == 0) {
            int b = (int) (t / beat);
            // een zachte tik op elke beat
            GeestSpel.geluid(p, SoundEvents.NOTE_BLOCK_HAT.value(), 0.35f, 1);
            for (int r = 0; r < RONDES.length; r++) {
                if (RONDES[r] == b) GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.piandao.ronde", r + 1);
            }
            // een beat voor elke slag: zwiep en deeltjes bij de echo als aankondiging
            for (int s : SLAGEN) if (s - 1 == b) {
                GeestSpel.geluid(p, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 1.4f);
                net.minecraft.world.entity.Entity echo = WitteLotus.echo(p, "piandao");
                Vec3 waar = echo != null ? echo.position().add(0, 1.6, 0)
                        : p.position().add(p.getLookAngle().scale(2.0)).add(0, 1.5, 0);
                p.level().sendParticles(p, ParticleTypes.CRIT, false, false,
                        waar.x, waar.y, waar.z, 8, 0.2, 0.3, 0.2, 0.1);
            }
            if (b >= EINDE) { eindeDuel(p, d); return; }
        }
        // een aanval die al voorbij is zonder gepareerd te zijn, telt eenmalig
        for (int i = 0; i < SLAGEN.length; i++) {
            // A strike counts as missed on exactly one tick, the first tick after its window
            // closes. At 15 ticks per beat, strike beat 4 lands on tick 60, can be parried on
            // ticks 54..66, and is marked missed on tick 67.
            if (!d.gepareerd[i] && !d.gemist[i] && t == (long) SLAGEN[i] * beat + VENSTER + 1) {
                d.gemist[i] = true;
                GeestSpel.geluid(p, SoundEvents.WOOL_HIT, 0.8f, 1);
                GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.piandao.tik");
            }
        }
    }

    /** Pareerpoging tijdens het duel. */
    static void pareer(ServerPlayer p) {
        Duel d = DUELS.get(p.getUUID());
        if (d == null) return;
        long t = p.level().getGameTime() - d.start;
        int beat = beatTicks();
        // Takes the first unresolved strike whose window holds t. Beats 14 and 15 are one beat
        // apart, so with a beat of 12 ticks or less their ±6 windows overlap and the earlier
        // strike is taken first.
        for (int i = 0; i < SLAGEN.length; i++) {
            long slag = (long) SLAGEN[i] * beat;
            if (d.gepareerd[i] || d.gemist[i] || Math.abs(t - slag) > VENSTER) continue;
            d.gepareerd[i] = true;
            GeestSpel.geluid(p, SoundEvents.SHIELD_BLOCK.value(), 0.8f, 1.3f);
            Vec3 v = p.position().add(p.getLookAngle().scale(1.2)).add(0, 1.4, 0);
            p.level().sendParticles(p, ParticleTypes.CRIT, false, false, v.x, v.y, v.z, 12, 0.15, 0.15, 0.15, 0.2);
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.piandao.pareer",
                    d.gepareerd(), SLAGEN.length);
            return;
        }
        // buiten elk venster: uit de maat; te vaak en het duel stopt
        d.uitDeMaat++;
        GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.piandao.uit_de_maat");
        // Strictly greater, so the ninth off-beat press ends the duel. The client is told to stop
        // the rhythm, and the retry dialogue is offered.
        if (d.uitDeMaat > MAX_MIS) {
            DUELS.remove(p.getUUID());
            ModNetworking.sendTo(p, new GeestSpelPayloads.Ritme(false));
            GeestSpel.zeg(p, WitteLotus.echo(p, "piandao"), "entity.guhs.guh_npc.piandao_guh_echo",
                    "gui.guhs.einde2_geest_spel.proef.piandao.maat_kwijt");
            nogEens(p);
        }
    }

    private static void eindeDuel(ServerPlayer p, Duel d) {
        DUELS.remove(p.getUUID());
        ModNetworking.sendTo(p, new GeestSpelPayloads.Ritme(false));
        net.minecraft.world.entity.Entity echo = WitteLotus.echo(p, "piandao");
        String n = "entity.guhs.guh_npc.piandao_guh_echo";
        // Eight of the twelve strikes is enough. Winning only sets the duel flag. The tile comes
        // later via meteoriet and then smidse, each gated on the previous flag.
        if (d.gepareerd() >= NODIG) {
            // nog geen tegel: die komt pas bij de smidse
            lijn().vlag(p, "piandao_duel", true);
            GeestSpel.zeg(p, echo, n, "gui.guhs.einde2_geest_spel.proef.piandao.gewonnen",
                    d.gepareerd(), SLAGEN.length);
            GeestSpel.titel(p, "gui.guhs.einde2_geest_spel.proef.piandao.gewonnen_titel",
                    "gui.guhs.einde2_geest_spel.proef.piandao.naar_smidse_kort");
            GeestSpel.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.7f, 1.3f);
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.proef.piandao.naar_smidse");
        } else {
            GeestSpel.zeg(p, echo, n, "gui.guhs.einde2_geest_spel.proef.piandao.verloren",
                    d.gepareerd(), NODIG);
            nogEens(p);
        }
    }

    private static void nogEens(ServerPlayer p) {
        INTRO.put(p.getUUID(), "piandao");
        net.minecraft.world.entity.Entity echo = WitteLotus.echo(p, "piandao");
        GeestSpel.praat(p, S_INTRO, List.of(GeestSpel.regel(echo, "entity.guhs.guh_npc.piandao_guh_echo",
                "gui.guhs.einde2_geest_spel.proef.piandao.nog_eens")),
                new Praat.Optie(1, "gui.guhs.einde2_geest_spel.proef.piandao.begin"),
                new Praat.Optie(2, "gui.guhs.einde2_geest_spel.optie.straks"));
    }

    /** Na het duel: de meteoriet ophalen. */
    private static void meteoriet(ServerPlayer p) {
        if (GeestLijnen.heeftTegel(p, "piandao")) { GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.piandao.klaar"); return; }
        if (!lijn().vlag(p, "piandao_duel")) {
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.proef.piandao.meteoriet_eerst");
            return;
        }
        lijn().vlag(p, "meteoriet", true);
        GeestSpel.geluid(p, SoundEvents.NETHERITE_BLOCK_BREAK, 0.8f, 0.8f);
        GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.proef.piandao.meteoriet");
    }

    /** Met de meteoriet naar de smidse: daar komt het tegeltje. */
    private static void smidse(ServerPlayer p) {
        if (GeestLijnen.heeftTegel(p, "piandao")) { GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.piandao.klaar"); return; }
        if (!lijn().vlag(p, "meteoriet")) {
            GeestSpel.verteller(p, lijn().vlag(p, "piandao_duel")
                    ? "gui.guhs.einde2_geest_spel.proef.piandao.smidse_leeg"
                    : "gui.guhs.einde2_geest_spel.proef.piandao.meteoriet_eerst");
            return;
        }
        Vec3 s = GeestPlek.midden("smidse");
        if (s != null) {
            p.level().sendParticles(p, ParticleTypes.LAVA, false, false, s.x, s.y + 1.1, s.z, 12, 0.3, 0.2, 0.3, 0.02);
            p.level().sendParticles(p, ParticleTypes.FLAME, false, false, s.x, s.y + 1.1, s.z, 20, 0.3, 0.3, 0.3, 0.02);
        }
        GeestSpel.geluid(p, SoundEvents.ANVIL_USE, 0.8f, 1.0f);
        GeestSpel.geluid(p, SoundEvents.ANVIL_USE, 0.8f, 1.2f);
        GeestSpel.zeg(p, WitteLotus.echo(p, "piandao"), "entity.guhs.guh_npc.piandao_guh_echo",
                "gui.guhs.einde2_geest_spel.proef.piandao.gesmeed");
        tegel(p, "piandao");
    }

    // ===== 4. Jeong Jeong: de kaarsen een voor een, niet te snel ===============

    static final class Kaarsen {
        final java.util.Set<Integer> aan = new java.util.HashSet<>();
        /**
         * -1000 makes the first lighting never "too fast", since game time is never negative.
         * rustGemeld starts true so there is no chime before any candle is lit.
         */
        long laatste = -1000;
        int nieuwste = -1;
        boolean rustGemeld = true;
    }

    private static final java.util.Map<UUID, Kaarsen> KAARSEN = new java.util.concurrent.ConcurrentHashMap<>();

    /** Steek kaars n aan; minder dan 40 ticks na de vorige is te snel. */
    private static void kaars(ServerPlayer p, int n) {
        if (GeestLijnen.heeftTegel(p, "jeong_jeong")) { GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.jeong_jeong.klaar"); return; }
        List<String> ids = GeestPlek.reeks("kaars_");
        // Candle numbers outside 1..number of placed candles are ignored.
        if (n < 1 || n > ids.size()) return;
        Kaarsen k = KAARSEN.computeIfAbsent(p.getUUID(), u -> new Kaarsen());
        if (k.aan.contains(n)) { GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.jeong_jeong.brandt_al"); return; }
        long nu = p.level().getGameTime();
        // Lighting within 40 ticks (2 s) of the last accepted lighting scorches instead. The
        // clicked candle stays unlit.
        if (nu - k.laatste < 40) { verschroei(p, k, n); return; }

        k.aan.add(n); k.laatste = nu; k.nieuwste = n; k.rustGemeld = false;
        // de kaars ook voor deze speler als brandend blok tonen
        BlockPos at = GeestPlek.pos("kaars_" + n);
        if (at != null) {
            BlockState s = p.level().getBlockState(at);
            // Shown only to this player, and only when the block has a lit property.
            if (s.hasProperty(BlockStateProperties.LIT))
                Schijn.toon(p, at, s.setValue(BlockStateProperties.LIT, true));
        }
        GeestSpel.geluid(p, SoundEvents.FLINTANDSTEEL_USE, 0.8f, 1);
        GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.jeong_jeong.aan", k.aan.size(), ids.size());
        // Candles are numbered 1..size and aan is a set, so the trial is won exactly when every
        // numbered candle is lit.
        if (k.aan.size() == ids.size()) {
            KAARSEN.remove(p.getUUID());
            Schijn.straks(p);
            GeestSpel.zeg(p, WitteLotus.echo(p, "jeong_jeong"), "entity.guhs.guh_npc.jeong_jeong_guh_echo",
                    "gui.guhs.einde2_geest_spel.proef.jeong_jeong.gewonnen");
            tegel(p, "jeong_jeong");
        }
    }

    /**
     * Te snel aangestoken: rook boven het lotusblad dat het dichtst bij de
     * kaars ligt, en de laatst aangestoken kaars gaat weer uit.
     */
    private static void verschroei(ServerPlayer p, Kaarsen k, int n) {
        Vec3 kaars = GeestPlek.midden("kaars_" + n);
        Vec3 blad = null;
        double best = Double.MAX_VALUE;
        for (String id : GeestPlek.reeks("lotusblad_")) {
            Vec3 v = GeestPlek.midden(id);
            if (v != null && kaars != null && v.distanceToSqr(kaars) < best) { best = v.distanceToSqr(kaars); blad = v; }
        }
        if (blad != null) p.level().sendParticles(p, ParticleTypes.LARGE_SMOKE, false, false, blad.x, blad.y + 0.4, blad.z, 14, 0.3, 0.2, 0.3, 0.01);
        GeestSpel.geluid(p, SoundEvents.FIRE_EXTINGUISH, 0.7f, 1);

        // Puts out the most recently lit candle, not the one just clicked. Afterwards nieuwste is
        // -1 and the cooldown is cleared, so the next lighting is accepted at once.
        if (k.nieuwste > 0) {
            k.aan.remove(k.nieuwste);
        }
        k.nieuwste = -1; k.laatste = -1000; k.rustGemeld = true;
        Schijn.straks(p);

        GeestSpel.zeg(p, WitteLotus.echo(p, "jeong_jeong"), "entity.guhs.guh_npc.jeong_jeong_guh_echo",
                "gui.guhs.einde2_geest_spel.proef.jeong_jeong.te_snel." + p.getRandom().nextInt(3));
    }

    /** Rustig: kalm kaarsje. Wild: grotere vlammen, en een echte vlam bij de laatste kaars. */
    private static void vlammen(ServerPlayer p, Kaarsen k) {
        long nu = p.level().getGameTime();
        // The flames stay wild for 40 ticks after the last lighting, the same window in which
        // kaars refuses a new one. The bar message is sent every tick while any candle burns.
        boolean wild = nu - k.laatste < 40;
        for (int n : k.aan) {
            Vec3 v = GeestPlek.midden("kaars_" + n);
            if (v == null) continue;
            p.level().sendParticles(p, wild && nu - k.laatste < 40 && n == laatsteVan(k)
                            ? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME, false, false,
                    v.x, v.y + 0.7, v.z, wild ? 6 : 1, 0.06, 0.1, 0.06, wild ? 0.03 : 0);
        }
        if (!k.aan.isEmpty())
            GeestSpel.balk(p, wild
                    ? "gui.guhs.einde2_geest_spel.proef.jeong_jeong.wild"
                    : "gui.guhs.einde2_geest_spel.proef.jeong_jeong.rustig");
        // één klokje op het moment dat het weer veilig wordt
        if (!wild && !k.rustGemeld) {
            k.rustGemeld = true;
            GeestSpel.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 1.4f);
        }
    }

    private static int laatsteVan(Kaarsen k) {
        int m = -1;
        for (int n : k.aan) m = n;
        return m;
    }

    /** Houdt de kaarsen die deze speler heeft aangestoken voor hem brandend zichtbaar. */
    private static void kaarsenSchijn(ServerPlayer p, Map<BlockPos, BlockState> gewenst) {
        Kaarsen k = KAARSEN.get(p.getUUID());
        // Only while the player is in the spirit world dimension and has an active candle trial.
        if (k == null || p.level().dimension() != Geestenwereld.DIM) return;
        // Iterates a copy of aan, so the HashSet's fail-fast iterator is not involved while
        // gewenst is filled.
        for (int n : new java.util.ArrayList<>(k.aan)) {
            BlockPos at = GeestPlek.pos("kaars_" + n);
            if (at == null || !Schijn.dichtbij(p, at)) continue;
            BlockState s = p.level().getBlockState(at);
            if (s.hasProperty(BlockStateProperties.LIT))
                gewenst.put(at, s.setValue(BlockStateProperties.LIT, true));
        }
    }

    // ===== 5. Miroh: kaart → thee, drie gasten =================================

    /** Per gast en optie de soort kaart (0 = echt, 1 = draai, 2 = onzin). */
    static final int[][] KAART = {{1, 0, 2}, {2, 1, 0}, {0, 2, 1}};
    /** En welke pot er dan goed is. */
    static final int[] THEE = {1, 2, 3};

    static final class Miroh {
        int gast;
        boolean thee; // gast heeft zijn wijsheid en wacht op thee
    }
    private static final java.util.Map<UUID, Miroh> MIROH = new java.util.concurrent.ConcurrentHashMap<>();

    private static void mirohRonde(ServerPlayer p) {
        Miroh m = MIROH.computeIfAbsent(p.getUUID(), u -> new Miroh());
        // While the guest waits for tea, talking again only repeats the reminder.
        if (m.thee) {
            // de gast wacht nog op thee: alleen eraan herinneren
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.proef.miroh.schenk",
                    Component.translatable("gui.guhs.einde2_geest_spel.proef.miroh.gast." + (m.gast + 1) + ".naam"));
            return;
        }
        int g = m.gast + 1;
        String k = "gui.guhs.einde2_geest_spel.proef.miroh.gast." + g;
        // de gast vertelt zijn probleem, Miroh biedt drie kaarten aan
        net.minecraft.world.entity.Entity gast = GeestPlek.bewoner(p.level(), "geest_gast_" + g);
        net.minecraft.world.entity.Entity miroh = WitteLotus.echo(p, "miroh");
        GeestSpel.praat(p, S_MIROH, List.of(
                GeestSpel.regel(gast, k + ".naam", k + ".probleem"),
                GeestSpel.regel(miroh, "entity.guhs.guh_npc.oom_miroh_echo", k + ".begin")),
                new Praat.Optie(1, k + ".kaart.1"),
                new Praat.Optie(2, k + ".kaart.2"),
                new Praat.Optie(3, k + ".kaart.3"));
    }

    private static void mirohKaart(ServerPlayer p, int optie) {
        Miroh m = MIROH.get(p.getUUID());
        // No new card while tea is pending, and only options 1..3 are accepted.
        if (m == null || m.thee || optie < 1 || optie > 3) return;
        int soort = KAART[m.gast][optie - 1];
        net.minecraft.world.entity.Entity miroh = WitteLotus.echo(p, "miroh");
        String n = "entity.guhs.guh_npc.oom_miroh_echo";
        String k = "gui.guhs.einde2_geest_spel.proef.miroh";
        if (soort == 2) {
            // onzin: een grapje, geen fout; kies opnieuw
            GeestSpel.zeg(p, miroh, n, k + ".onzin." + p.getRandom().nextInt(3));
            GeestSpel.geluid(p, SoundEvents.PLAYER_BURP, 0.6f, 0.8f);
            return;
        }
        GeestSpel.zeg(p, miroh, n, soort == 0 ? k + ".echt" : k + ".draai");
        if (soort == 1) GeestSpel.geluid(p, SoundEvents.VILLAGER_CELEBRATE, 0.6f, 1.2f);
        m.thee = true;
        // de naam van de gast, en zijn wens
        GeestSpel.verteller(p, k + ".schenk",
                Component.translatable(k + ".gast." + (m.gast + 1) + ".naam"));
        GeestSpel.verteller(p, k + ".gast." + (m.gast + 1) + ".wens");
    }

    private static void theepot(ServerPlayer p, int pot) {
        if (GeestLijnen.heeftTegel(p, "miroh")) { GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.miroh.klaar"); return; }
        Miroh m = MIROH.get(p.getUUID());
        if (m == null || !m.thee) { GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.proef.miroh.eerst_wijsheid"); return; }
        String k = "gui.guhs.einde2_geest_spel.proef.miroh.gast." + (m.gast + 1);
        net.minecraft.world.entity.Entity gast = GeestPlek.bewoner(p.level(), "geest_gast_" + (m.gast + 1));
        // A wrong pot has no penalty; the same guest waits for another try.
        if (pot != THEE[m.gast]) {
            GeestSpel.zeg(p, gast, k + ".naam", k + ".vies");
            GeestSpel.geluid(p, SoundEvents.GENERIC_DRINK.value(), 0.6f, 0.6f);
            return;
        }
        GeestSpel.zeg(p, gast, k + ".naam", k + ".lekker");
        GeestSpel.geluid(p, "deuntje.thee_ting", 0.9f, 1);
        if (gast != null) p.level().sendParticles(p, ParticleTypes.HEART, false, false,
                gast.getX(), gast.getY() + 1.4, gast.getZ(), 4, 0.3, 0.2, 0.3, 0.01);
        m.thee = false;
        m.gast++;
        // After the third guest the state is dropped and the tile is given. Otherwise the next
        // guest's round starts at once.
        if (m.gast >= KAART.length) {
            MIROH.remove(p.getUUID());
            GeestSpel.zeg(p, WitteLotus.echo(p, "miroh"), "entity.guhs.guh_npc.oom_miroh_echo",
                    "gui.guhs.einde2_geest_spel.proef.miroh.gewonnen");
            tegel(p, "miroh");
        } else mirohRonde(p);
    }

    // --- testhulpen ----------------------------------------------------------

    static void testBumi(ServerPlayer p, int kamer) { BUMI.put(p.getUUID(), kamer); }
    static void testBumiAntwoord(ServerPlayer p, int optie) { bumiAntwoord(p, optie); }
    static @Nullable Integer bumiKamer(ServerPlayer p) { return BUMI.get(p.getUUID()); }
    static void testMiroh(ServerPlayer p, int optie) { MIROH.computeIfAbsent(p.getUUID(), u -> new Miroh()); mirohKaart(p, optie); }
    static void testThee(ServerPlayer p, int pot) { theepot(p, pot); }
    static void testDuel(ServerPlayer p, long start) { DUELS.put(p.getUUID(), new Duel(start)); }
    static @Nullable Duel duel(ServerPlayer p) { return DUELS.get(p.getUUID()); }
    static void testKaars(ServerPlayer p, int n) { kaars(p, n); }
    static void testKalm(ServerPlayer p) { Kaarsen k = KAARSEN.get(p.getUUID()); if (k != null) k.laatste = -1000; }
    static Set<Integer> kaarsenAan(ServerPlayer p) { Kaarsen k = KAARSEN.get(p.getUUID()); return k == null ? Set.of() : Set.copyOf(k.aan); }
}
