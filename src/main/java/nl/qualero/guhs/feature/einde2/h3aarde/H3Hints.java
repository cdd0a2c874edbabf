package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.reizen.E2Team;
import nl.qualero.guhs.feature.einde2.verhaal.Richting;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Praat;

/** Pijlen, bakens, teamreacties en scènes die de hint door de stappen leiden. */
public final class H3Hints {

    private H3Hints() {}

    static final String T = "gui.guhs.einde2_h3_aarde.hint.";
    static final String G = "gui.guhs.einde2_h3_aarde.";

    /** De kijk-filmpjes die bij het registreren al klaargezet worden. */
    static final String[] KIJK = {"loket", "aardrommel", "baan", "monorail", "theehuis",
            "joo_dee", "kamp", "koning", "laogai", "lu_ten", "val", "toph"};
    private static Cutscene kijk(final String naam) {
        // Each scene is built once per name and reused afterwards. This method must not run from a
        // static initializer placed above SCENES, because SCENES would still be null.
        return SCENES.computeIfAbsent(naam,
                n -> StapHint.kijkScene("einde2_h3_aarde_kijk_" + n, true));
    }
    private static final java.util.Map<String, Cutscene> SCENES = new java.util.concurrent.ConcurrentHashMap<>();

    // -- pijlen die mee verhuizen -------------------------------------------------------------

    /** Een vaste plek, gezocht op de kaart — zo wijst de pijl ook nog na een her-bouw. */
    static StapHint.Doel m(final String marker) {
        // Resolved anew on every call from the city's markers. If the city or marker does not
        // exist, the result is null and there is no arrow.
        return StapHint.plek(GuheindeFeature.GUHEINDE, (p, srv) -> {
            final E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(srv);
            return stad == null ? null : stad.pos(marker);
        });
    }

    /** Het midden van de noordrand van een zone in de stad, op de laagste hoogte. */
    @Nullable
    static BlockPos noordRand(final E2H3Aarde.Stad stad, final String zone) {
        final Plekken.Plek z = stad.plek(zone);
        if (z == null || z.tot() == null) return null;
        final BlockPos a = z.pos();
        final BlockPos b = z.tot();
        // Offset from the city origin. For a zone with x from 10 to 20, x becomes 15, and odd sums
        // are truncated by integer division.
        return stad.o().offset((a.getX() + b.getX()) / 2,
                Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
    }

    /** De ingang van de baan, naast het begin van de zone "blinddoek_baan". */
    @Nullable
    static BlockPos baanIngang(final E2H3Aarde.Stad stad) {
        final Plekken.Plek z = stad.plek("blinddoek_baan");
        if (z == null) return null;
        final BlockPos a = z.pos();
        // een blok naar het westen en vijf naar het zuiden van het zonebegin
        return stad.o().offset(a.getX() - 1, a.getY(), a.getZ() + 5);
    }

    /** Naar Toph, of — wie de baan-vlag heeft — naar de ingang van de baan. */
    static StapHint.Doel tophOfBaan() {
        return StapHint.plek(GuheindeFeature.GUHEINDE, (p, srv) -> {
            final E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(srv);
            if (stad == null) return null;
            // The choice is made for each player at the moment the goal is asked for, so the arrow
            // switches as soon as the baan flag is set.
            return E2H3Aarde.LIJN.vlag(p, "baan") ? baanIngang(stad) : stad.pos("toph");
        });
    }

    /** Zet de hints per stap, de teamreacties, de bruggen en de tik-luisteraar klaar. */
    static void registreer() {
        // Builds all scenes in advance, so later calls such as kijk("baan") find them ready.
        for (final String naam : KIJK) kijk(naam);

        final String lijn = E2H3Aarde.LIJN.id();

        StapHint.naar(m("loket")).tekst(T + "loket")
                .kijk(kijk("loket")).bijStart().baken().zet(lijn, 1);
        StapHint.naar(m("rustpunt_2")).tekst(T + "aardrommel")
                .kijk(kijk("aardrommel")).baken().zet(lijn, 2);
        // geen eigen tekst: de baan-aanwijzing komt via baan()
        StapHint.naar(tophOfBaan()).bijStart().baken().zet(lijn, 3);
        StapHint.naar(m("monorail_wagen")).tekst(T + "monorail")
                .kijk(kijk("monorail")).baken().terug(m("station_buiten")).zet(lijn, 4);

        StapHint.naar(StapHint.plek(GuheindeFeature.GUHEINDE, (p, srv) -> {
            final E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(srv);
            return stad == null ? null : noordRand(stad, "theehuis");
        })).tekst(T + "theehuis").kijk(kijk("theehuis"))
                .baken().zet(lijn, 5);
        StapHint.naar(m("theeketel")).tekst(T + "thee").zonderKijk()
                .bijStart(50).baken().terug(m("zuka_ober"))
                .zet(lijn, 6);
        StapHint.naar(m("miroh")).tekst(T + "pai_sho").zonderKijk()
                .baken().terug(m("zuka_ober"))
                .zet(lijn, 7);
        StapHint.naar(m("joo_dee")).tekst(T + "joo_dee").kijk(kijk("joo_dee"))
                .baken().zet(lijn, 8);
        StapHint.naar(m("appa_kamp")).tekst(T + "kamp").kijk(kijk("kamp"))
                .baken().zet(lijn, 9);
        StapHint.naar(m("aardekoning")).tekst(T + "koning").kijk(kijk("koning"))
                .baken().zet(lijn, 10);
        StapHint.naar(m("basis_ingang")).tekst(T + "laogai").kijk(kijk("laogai"))
                .baken().zet(lijn, 11);
        StapHint.naar(m("lu_ten_boom")).tekst(T + "lu_ten").kijk(kijk("lu_ten"))
                .baken().zet(lijn, 12);
        StapHint.naar(m("catacomben_ingang")).tekst(T + "val").kijk(kijk("val"))
                .baken().zet(lijn, 13);
        StapHint.naar(m("aankomst_speler")).tekst(T + "toph")
                .kijk(kijk("toph")).baken().zet(lijn, 14);

        // Team reactions for steps 5, 7 and 11. None of these steps also has a bridge.
        team("theehuis", "aang", 5);
        team("pai_sho", "aang", 7);
        team("laogai", "katara", 11);

        BRUGGEN.put(2, H3Scenes.LERAAR);
        BRUGGEN.put(4, H3Scenes.MIDDENRING);
        BRUGGEN.put(8, H3Scenes.UITNODIGING);
        BRUGGEN.put(9, H3Scenes.GEVOLGD);
        BRUGGEN.put(10, H3Scenes.NA_APPA);
        BRUGGEN.put(12, H3Scenes.WAAROM_MIROH);
        BRUGGEN.put(13, H3Scenes.KATARA_WEG);

        E2H3Aarde.LIJN.opStap((p, oud, nieuw) -> {
            // Only steps with a team line or a bridge get a follow-up, and it waits TEAM_WACHT
            // ticks first. Other steps are left as they are.
            if (heeftAansluiting(nieuw)) StapHint.later(p, TEAM_WACHT, s -> aansluiting(s, nieuw, 0));
        });

        // Katara gaat in stap 13 niet mee naar Ba Sing Guh
        E2Team.AFWEZIG.add((p, sid, l) -> l == E2Team.Lid.KATARA && "ba_sing_guh".equals(sid)
                && E2H3Aarde.stap(p) == 13);

        NeoForge.EVENT_BUS.addListener(H3Hints::opTick);
    }

    // -- team-reacties ---------------------------------------------------------------------------

    static final java.util.Map<Integer, TeamLijn> TEAM_LIJNEN = new java.util.concurrent.ConcurrentHashMap<>();
    record TeamLijn(String key, E2Team.Lid wie) {}

    private static void team(final String key, final String wie, final int stap) {
        TEAM_LIJNEN.put(stap, new TeamLijn(key, E2Team.Lid.van(wie)));
    }

    /** De scènes die bij het bereiken van een stap als brug gespeeld worden. */
    static final java.util.Map<Integer, H3Scenes.Scene> BRUGGEN = new java.util.concurrent.ConcurrentHashMap<>();

    /** Binnen deze afstand van het anker speelt de brug-scène. */
    static final double BRUG_BEREIK = 64.0;

    static boolean heeftAansluiting(final int stap) {
        return TEAM_LIJNEN.containsKey(stap) || BRUGGEN.containsKey(stap);
    }
    /**
     * Voert de aansluiting door zodra er een rustig moment is; na 60 pogingen gaat hij toch
     * door.
     */
    static void aansluiting(final ServerPlayer p, final int stap, final int poging) {
        // The step may have moved on while this call was waiting. A stale call then does nothing.
        if (E2H3Aarde.stap(p) != stap) return;
        final H3Scenes.Scene brug = BRUGGEN.get(stap);
        final boolean druk = Cutscenes.bezig(p) || Praat.bezig(p)
                || (brug != null && !H3Verloop.vrij(p));
        // Tries again every 10 ticks while the player is busy. After 60 retries, about 600 ticks
        // or 30 seconds, it goes ahead anyway.
        if (druk && poging < 60) {
            StapHint.later(p, 10, s -> aansluiting(s, stap, poging + 1));
            return;
        }
        // A bridge takes precedence over a team line. A step with both would never get the team
        // reaction.
        if (brug != null) {
            // alleen de scène als je er dichtbij bent en hem nog niet zag, anders meteen de hint
            final E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(p.level());
            // vrij is checked again because the busy wait may have run out. If any condition
            // fails, or brug returns false, the hint is shown at once. When brug succeeds, the
            // hint follows after the scene through the callback.
            if (stad != null && !Cutscenes.gezien(p, brug.id())
                    && stad.bij(p, brug.anker(), BRUG_BEREIK) && H3Verloop.vrij(p)
                    && H3Verloop.brug(p, stad, brug, stap, s -> StapHint.toon(s, E2H3Aarde.LIJN.id()))) {
                return;
            }
            StapHint.toon(p, E2H3Aarde.LIJN.id());
            return;
        }
        final TeamLijn t = TEAM_LIJNEN.get(stap);
        // A team line is only spoken when that member is in the player's team, and the hint
        // follows 50 ticks later. Otherwise the hint comes straight away.
        if (t != null && t.wie() != null && E2Team.leden(p).contains(t.wie())) {
            zeg(p, t.wie(), Component.translatable(G + "team." + t.key()));
            StapHint.later(p, 50, s -> {
                // Checked again after the delay, so a step change meanwhile suppresses the hint.
                if (E2H3Aarde.stap(s) == stap) StapHint.toon(s, E2H3Aarde.LIJN.id());
            });
        } else {
            StapHint.toon(p, E2H3Aarde.LIJN.id());
        }
    }

    /** Een reactie van een teamlid, in de chat en met de naam ervoor. */
    static void zeg(final ServerPlayer p, final E2Team.Lid wie, final Component tekst) {
        p.sendSystemMessage(Component.literal("<")
                .append(Component.translatable("entity.guhs.guh_npc." + wie.basis().id()))
                .append("> ").withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE)
                .append(tekst.copy().withStyle(net.minecraft.ChatFormatting.WHITE)));
    }

    /** Wijst in stap 3 naar de ingang van de baan, met kijk-filmpje als dat kan. */
    static void baan(final ServerPlayer p) {
        StapHint.later(p, 10, s -> {
            final E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(s.level());
            final BlockPos ingang = stad == null ? null : baanIngang(stad);
            // Checked after the 10-tick delay, so a player who already left step 3 gets nothing.
            if (ingang == null || E2H3Aarde.stap(s) != 3) return;
            java.util.function.Consumer<ServerPlayer> regel = s2 -> s2.sendSystemMessage(
                    Component.literal("➜ ").withStyle(net.minecraft.ChatFormatting.GOLD)
                            .append(Component.translatable(T + "baan",
                                    Richting.van(s2.getEyePosition(), net.minecraft.world.phys.Vec3.atCenterOf(ingang)))
                                    .withStyle(net.minecraft.ChatFormatting.YELLOW)));
            // If the scene cannot play, the direction line goes straight to chat.
            if (!StapHint.speelKijk(s, kijk("baan"), ingang, regel)) regel.accept(s);
        });
    }

    // -- het spoortje en de nabij-hint -------------------------------------------------------------

    /** Elke tiende tik, binnen de doos van de stad en als het verloop open is. */
    private static void opTick(final PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Runs only when tickCount ends in 3 (3, 13, 23, …), so the checks below run every tenth
        // tick. The 80-tick window in spoor depends on this rhythm.
        if ((p.tickCount + 7) % 10 != 0) return;
        if (p.level().dimension() != GuheindeFeature.GUHEINDE) return;
        final E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(p.level());
        // The city box is widened with BRUG_BEREIK before testing the position. Players outside it
        // are skipped.
        if (stad == null || !stad.doos(BRUG_BEREIK).contains(p.position()) || !H3Verloop.open.test(p)) return;
        tik(p, stad);
    }

    /** De nabij-hint en, in stap 11 en 13, het spoortje. */
    static void tik(final ServerPlayer p, final E2H3Aarde.Stad stad) {
        final int stap = E2H3Aarde.stap(p);
        // From step 15 on there is no hint, and the far mark is cleared.
        if (stap >= 15) { WAS_VER.remove(p.getUUID()); return; }
        nabij(p, stap);
        // Not while riding the monorail. The return stops the catacomb branch from running in the
        // same tick.
        if (stap == 11 && stad.in(p, "basis", 1.0) && !H3Monorail.rijdt(p)) {
            // van rustpunt_3 langs de sluiproute naar de poort van Appa
            final java.util.List<net.minecraft.world.phys.Vec3> pad = new java.util.ArrayList<>();
            // Missing markers are left out, so the path may end up shorter. With fewer than two
            // points, spoor draws nothing.
            voeg(pad, stad.voet("rustpunt_3"));
            pad.addAll(stad.pad("sluip_route"));
            voeg(pad, stad.voet("appa_poort"));
            spoor(p, pad, stad.voet("appa_poort"), "pad.appa");
            return;
        }
        if (stap == 13 && stad.in(p, "catacomben", 0.0) && !stad.in(p, "kristalkamer", 0.0)) {
            // in de catacomben, nog niet in de kristalkamer: het vaste pad van CATACOMBEN
            final java.util.List<net.minecraft.world.phys.Vec3> pad = new java.util.ArrayList<>();
            for (final int[] t : CATACOMBEN)
                pad.add(net.minecraft.world.phys.Vec3.atBottomCenterOf(stad.o().offset(t[0], t[1], t[2])));
            spoor(p, pad, stad.voet("bliksem_speler"), "pad.kristal");
        }
    }

    /** Het pad door de catacomben, als tussenpunten ten opzichte van de oorsprong van de stad. */
    static final int[][] CATACOMBEN = {
            {163, 30, 104}, {176, 30, 104}, {176, 25, 109}, {176, 25, 149},
            {171, 20, 149}, {128, 20, 149}, {128, 17, 146}, {128, 17, 128},
            {137, 17, 128}, {149, 17, 127}
    };

    private static void voeg(final java.util.List<net.minecraft.world.phys.Vec3> pad, @Nullable final net.minecraft.world.phys.Vec3 v) {
        if (v != null) pad.add(v);
    }

    /**
     * Wie ver van het doel was en weer dichterbij komt (tussen OP_DOEL en NABIJ), krijgt de
     * hint eenmalig opnieuw.
     */
    private static void nabij(final ServerPlayer p, final int stap) {
        final StapHint.Hint h = StapHint.hint(E2H3Aarde.LIJN.id(), stap);
        final BlockPos doel = h == null ? null : h.doel().blok(p);
        if (doel == null) return;
        final double d = p.position().distanceTo(net.minecraft.world.phys.Vec3.atCenterOf(doel));
        final java.util.UUID id = p.getUUID();
        final Integer ver = WAS_VER.get(id);
        // Beyond VER the step is recorded, and each such tick refreshes it. Between NABIJ and VER
        // nothing changes, so the mark stays until the player comes back closer.
        if (d > VER) {
            WAS_VER.put(id, stap);
            return;
        }
        // The hint only returns for a player marked far for this same step who is now between
        // OP_DOEL and NABIJ, for example 30 blocks away. A mark left from an earlier step does not
        // count.
        if (ver == null || ver != stap || d >= NABIJ || d <= OP_DOEL || !H3Verloop.vrij(p)) return;
        WAS_VER.remove(id);
        // The mark is dropped even if eenmalig refuses, so one return uses it up. The key includes
        // the step, so each step is tracked separately.
        if (E2H3Aarde.LIJN.eenmalig(p, "hint_nabij_" + stap))
            StapHint.toon(p, E2H3Aarde.LIJN.id());
    }

    private static final java.util.Map<UUID, Integer> WAS_VER = new java.util.concurrent.ConcurrentHashMap<>();
    static final double VER = 90.0;
    static final double NABIJ = 48.0;
    static final double OP_DOEL = 12.0;

    private static final net.minecraft.core.particles.DustParticleOptions SPOOR =
            new net.minecraft.core.particles.DustParticleOptions(0x9CF09C, 1.0f);

    /**
     * Een spoortje deeltjes langs het deel van het pad dat nog voor je ligt, en af en toe een
     * richting naar het doel in de actiebalk.
     */
    static void spoor(final ServerPlayer p, final java.util.List<net.minecraft.world.phys.Vec3> pad,
                      @Nullable final net.minecraft.world.phys.Vec3 doel, final String balk) {
        // At least two points are needed to have one segment. Both empty and single-point paths
        // draw nothing.
        if (pad.size() < 2) return;
        final double[] tot = new double[pad.size()];
        // Running length along the path, with tot[0] = 0. For points (0,0,0), (3,0,4) and
        // (3,0,10), tot is 0, 5, 11.
        for (int i = 1; i < pad.size(); i++) tot[i] = tot[i - 1] + pad.get(i).distanceTo(pad.get(i - 1));

        // het dichtstbijzijnde punt op het pad, als afstand langs het pad
        double best = Double.MAX_VALUE, s = 0.0;
        final net.minecraft.world.phys.Vec3 hier = p.position();
        for (int i = 1; i < pad.size(); i++) {
            final net.minecraft.world.phys.Vec3 a = pad.get(i - 1), b = pad.get(i);
            final net.minecraft.world.phys.Vec3 ab = b.subtract(a);
            // The floor avoids division by zero when two consecutive path points are the same.
            final double len2 = Math.max(1e-6, ab.lengthSqr());
            // Projection onto the segment, clamped to 0..1 so the nearest point stays between a
            // and b.
            final double f = Math.max(0, Math.min(1, hier.subtract(a).dot(ab) / len2));
            final double dd = a.add(ab.scale(f)).distanceToSqr(hier);
            if (dd < best) {
                best = dd;
                // Position along the whole path. For example, tot[i-1] = 5, a segment of length 6
                // and f = 0.5 give s = 8.
                s = tot[i - 1] + f * Math.sqrt(len2);
            }
        }

        // deeltjes om de twee blokken, tot tien blokken langs het pad voor je uit
        for (double v = 2; v <= 10; v += 2) {
            final net.minecraft.world.phys.Vec3 punt = op(pad, tot, s + v);
            if (punt != null) Schijn.deeltjes(p, SPOOR, punt.add(0, 0.35, 0), 1, 0.05, 0);
        }
        // Because spoor is only called on ticks ending in 3, this is true once per 80 ticks
        // (tickCount 3, 83, 163, …). The action bar text therefore appears once every four
        // seconds.
        if (doel != null && p.tickCount % 80 < 10)
            p.sendOverlayMessage(Component.translatable(G + balk, Richting.van(p.position(), doel))
                    .withStyle(net.minecraft.ChatFormatting.GREEN));
    }

    @Nullable
    private static net.minecraft.world.phys.Vec3 op(final java.util.List<net.minecraft.world.phys.Vec3> pad,
                                                    final double[] tot, final double afstand) {
        // Past the end of the path there is no point, so no particles are drawn beyond the goal.
        if (afstand > tot[tot.length - 1]) return null;
        for (int i = 1; i < pad.size(); i++) {
            if (afstand <= tot[i]) {
                // Same guard as in spoor, for segments of zero length.
                final double f = (afstand - tot[i - 1]) / Math.max(1e-6, tot[i] - tot[i - 1]);
                return pad.get(i - 1).lerp(pad.get(i), f);
            }
        }
        return null;
    }

    // -- grote teksten ---------------------------------------------------------------------------

    static final int NA_TEAM = 50;
    static final int TEAM_WACHT = 20;

    /** Een grote, kortstondige tekst in beeld. */
    static void titel(final ServerPlayer p, final Component titel, @Nullable final Component onder, final int blijf) {
        if (p.connection == null) return;
        // Timings are in ticks: 4 to fade in, blijf to stay, 8 to fade out.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(4, blijf, 8));
        // The subtitle is set before the title, so it is in place when the title appears. Without
        // a subtitle an empty one is sent, clearing any earlier one.
        p.connection.send(new ClientboundSetSubtitleTextPacket(onder == null ? Component.empty() : onder));
        p.connection.send(new ClientboundSetTitleTextPacket(titel));
    }

    /** Een gouden titel met een geluidje erbij. */
    static void gelukt(final ServerPlayer p, final String titel, @Nullable final Component onder,
                       final net.minecraft.sounds.SoundEvent geluid) {
        // The title stays for 60 ticks, three seconds.
        titel(p, Component.translatable(G + titel).withStyle(net.minecraft.ChatFormatting.GOLD), onder, 60);
        Schijn.geluid(p, geluid, p.blockPosition(), 0.9f, 1.1f);
    }

    static void vergeet(final ServerPlayer p) {
        // Clears the far mark, so a later return only counts after being far away again.
        WAS_VER.remove(p.getUUID());
    }

    /** De team-reactie van deze stap als "lid/key", of null als er geen is. */
    @Nullable
    static String teamLijn(final int stap) {
        final TeamLijn t = TEAM_LIJNEN.get(stap);
        // The member's id, a slash, then the key. The result is null when there is no line or the
        // member name was not recognised.
        return t == null || t.wie() == null ? null : t.wie().id() + "/" + t.key();
    }
}
