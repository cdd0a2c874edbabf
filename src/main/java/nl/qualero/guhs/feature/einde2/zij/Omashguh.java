package nl.qualero.guhs.feature.einde2.zij;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.bouwzij1.PostgootBlock;
import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.wereld.QuestRol;
import nl.qualero.guhs.quest.Highscores;
import nl.qualero.guhs.registry.ModItems;

/**
 * Bumi Guh's zijlijn: drie proeven (aarde-kracht in proef 1, Flopsie knuffelen in proef 2, een
 * keuze- en naamvraag in proef 3) en daarna een glijbaanrace tegen de klok.
 *
 * <p>De race start bij de {@code glijbaan_start}-markering zodra de speler op de goot staat
 * ([PostgootBlock]) en wordt gewonnen bij {@code glijbaan_finish} binnen [#RACE_TICKS].
 */
public final class Omashguh {

    /** Taalsleutelprefix voor alle Omashguh-tekst. */
    static final String Q = "quest.guhs.einde2_zij.omash.";

    /** Plek-sleutel van deze zijlijn. */
    static final String S = "omashguh";

    /** Tijdslimiet van de race in ticks. */
    public static final int RACE_TICKS = 800;

    /** Scenesleutel van de keuze in proef 3. */
    static final String SLEUTEL_KIES = "einde2_zij_omash_kies";

    /** Scenesleutel van de naamvraag in proef 3. */
    static final String SLEUTEL_NAAM = "einde2_zij_omash_naam";

    /** Per speler de starttijd van de race, of `-1` = klaargezet bij de start. */
    private static final Map<UUID, Long> RACE = new ConcurrentHashMap<>();

    /** Per speler de laatst betreden proefzone (leeg = geen) — voor de "over de drempel"-meldingen. */
    private static final Map<UUID, String> ZONE = new ConcurrentHashMap<>();

    private Omashguh() {
    }

    static Verhaallijn ln() {
        return ZijLijnen.OMASH;
    }

    /**
     * Registreert Bumi's rol, de klik- en krachthaken en de twee keuzescenes.
     */
    static void register() {
        NpcRollen.zet(GuhNpcEntity.Kind.BUMI_GUH, "omashguh/bumi", new Rol());
        CastWezen.BIJ_KLIK.add(Omashguh::klikWezen);
        Krachten.NA_GEBRUIK.add(Omashguh::kracht);
        Praat.luister(SLEUTEL_KIES, (p, spreker, optie) -> kies(p, optie));
        Praat.luister(SLEUTEL_NAAM, (p, spreker, optie) -> naam(p, optie));
    }

    /** Bumi — de gewone verhaal-rol. */
    static final class Rol extends QuestRol {

        Rol() {
            super(ZijLijnen.OMASH);
        }

        @Override
        protected void praat(GuhNpcEntity npc, ServerPlayer p, int stap) {
            npc.speel("praat");
            switch (stap) {
                case 0 -> {
                    if (!Zij.element(p, S, npc)) {
                        // Voorwaarde niet gehaald: alleen giechelen.
                        npc.speel("giechel");
                        return;
                    }
                    ln().begin(p);
                    scherm(p, npc, Q + "welkom",
                            new Praat.Optie(1, Q + "optie.doe_mee"),
                            new Praat.Optie(2, Q + "optie.waarom"));
                }
                case 1 -> {
                    zeg(p, npc, Q + "proef1_nog");
                    hint(p, Q + "hint.proef1");
                }
                case 2 -> {
                    zeg(p, npc, Q + "proef2_nog");
                    hint(p, Q + "hint.proef2");
                }
                case 3 -> {
                    zeg(p, npc, Q + "proef3_nog");
                    hint(p, Q + "hint.proef3");
                }
                case 4 -> {
                    zeg(p, npc, Q + "race");
                    hint(p, Q + "hint.race");
                }
                default -> {
                    // One chance in three for "kristalsnoep", otherwise "giechel".
                    npc.speel(p.getRandom().nextInt(3) == 0 ? "kristalsnoep" : "giechel");
                    // Picks one of "dank.0" to "dank.3".
                    zeg(p, npc, Q + "dank." + p.getRandom().nextInt(4));
                }
            }
        }

        @Override
        protected void antwoord(GuhNpcEntity npc, ServerPlayer p, int stap, int optie) {
            // Only step 0 has answer options; answers in later steps are ignored.
            if (stap != 0) {
                return;
            }
            if (optie == 2) {
                scherm(p, npc, Q + "uitleg",
                        new Praat.Optie(1, Q + "optie.doe_mee"));
            } else if (optie == 1 && verder(p, 0)) {
                npc.speel("spierbal");
                zeg(p, npc, Q + "proef1");
                hint(p, Q + "hint.proef1");
            }
        }
    }

    /**
     * Proef 1: een aarde-kracht gebruikt in de zone {@code proef_1} breekt het ijs en voltooit de proef.
     */
    static void kracht(ServerPlayer p, Krachten.Kracht k) {
        if (k.element() != Einde2Ids.Element.AARDE || ln().stap(p) != 1) {
            return;
        }
        var plek = ZijPlek.bij(p, S, 8);
        if (plek == null || !plek.in("proef_1", p.position(), 1.5)) {
            return;
        }
        ServerLevel level = p.level();
        var blok = plek.zone("proef_1");
        // Without a proef_1 zone the effect sits 3 blocks above the player. Otherwise it sits at
        // the zone's horizontal centre, 2 blocks below its top.
        Vec3 boven = blok == null ? p.position().add(0, 3, 0) : new Vec3(
                (blok.minX + blok.maxX) / 2, blok.maxY - 2,
                (blok.minZ + blok.maxZ) / 2);
        level.sendParticles(p,
                new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ICE.defaultBlockState()),
                true, false, boven.x, boven.y, boven.z, 60, 1.2, 1.5, 1.2, 0.2);
        level.sendParticles(p, ParticleTypes.WAX_ON, true, false, boven.x, boven.y, boven.z,
                20, 0.6, 1.0, 0.6, 0.1);
        Zij.geluid(p, SoundEvents.GLASS_BREAK, 1f, 0.8f);
        Zij.geluid(p, SoundEvents.CHAIN_FALL, 1f, 1.2f);

        // The ice effects play on every earth use in the zone during step 1. The title, voice line
        // and hint follow only when verder reports the step advanced.
        if (ln().verder(p, 1)) {
            geslaagd(p, 1);
            Zij.stem(p, naam(), Q + "proef1_klaar");
            Zij.hint(p, Q + "hint.proef2");
            giechel(level, plek);
        }
    }

    /**
     * Proef 2: klikken op Flopsie in deze plek knuffelt haar en voltooit de proef.
     */
    static boolean klikWezen(CastWezen w, ServerPlayer p) {
        // The place key must start with "omashguh/", so a Flopsie in another place does not count.
        // Returning false leaves the click unhandled here.
        if (!w.wie().equals("flopsie")
                || !Zij.plek(w).startsWith(S + "/")
                || ln().stap(p) != 2) {
            return false;
        }
        w.zetAnimatie("knuffel");
        w.level().playSound(null, w.blockPosition(), SoundEvents.GOAT_SCREAMING_AMBIENT,
                SoundSource.NEUTRAL, 0.8f, 1.4f);
        ((ServerLevel) w.level()).sendParticles(ParticleTypes.HEART, w.getX(), w.getY() + 2.2,
                w.getZ(), 6, 0.6, 0.4, 0.6, 0.0);

        if (ln().verder(p, 2)) {
            geslaagd(p, 2);
            Zij.stem(p, naam(), Q + "proef2_klaar");
            Zij.hint(p, Q + "hint.proef3");
        }
        // The click counts as handled even when verder does not advance.
        return true;
    }

    /** Het kies-scherm van proef 3 met drie opties. */
    static void kiesScherm(ServerPlayer p, String tekst) {
        Praat.scene(p, SLEUTEL_KIES, List.of(
                new Praat.Regel(null, Q + "naam.bumi", tekst)),
                new Praat.Optie(1, Q + "kies.1"),
                new Praat.Optie(2, Q + "kies.2"),
                new Praat.Optie(3, Q + "kies.3"));
    }

    /**
     * Proef 3, eerste vraag: alleen optie 3 is goed en opent de naamvraag; elke andere optie
     * toont het kies-scherm opnieuw met een foutregel.
     */
    private static void kies(ServerPlayer p, int optie) {
        // Answers are ignored outside step 3, so a screen left open after the trial changes
        // nothing. Negative options are ignored too.
        if (ln().stap(p) != 3 || optie < 0) {
            return;
        }
        if (optie == 3) {
            Zij.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.6f, 1.6f);
            naamScherm(p, Q + "naam_vraag");
            return;
        }

        // Fout: het scherm herhaalt zich met een foutregel.
        Zij.geluid(p, SoundEvents.NOTE_BLOCK_BASS.value(), 1f, 0.7f);
        // The error key follows the chosen option, e.g. "kies_fout.1" or "kies_fout.2".
        kiesScherm(p, Q + "kies_fout." + optie);
    }

    /** Het naam-scherm van proef 3 met drie opties. */
    static void naamScherm(ServerPlayer p, String tekst) {
        Praat.scene(p, SLEUTEL_NAAM, List.of(
                new Praat.Regel(null, Q + "naam.bumi", Q + "kies_goed"),
                new Praat.Regel(null, Q + "naam.bumi", tekst)),
                new Praat.Optie(1, Q + "naam_optie.1"),
                new Praat.Optie(2, Q + "naam_optie.2"),
                new Praat.Optie(3, Q + "naam_optie.3"));
    }

    /**
     * Proef 3, naamvraag: alleen optie 3 is goed en voltooit de proef; elke andere optie toont de
     * vraag opnieuw met een foutregel.
     */
    private static void naam(ServerPlayer p, int optie) {
        if (ln().stap(p) != 3 || optie < 0) {
            return;
        }
        if (optie != 3) {
            Zij.geluid(p, SoundEvents.NOTE_BLOCK_BASS.value(), 1f, 0.7f);
            // The repeat leaves out the "kies_goed" line that naamScherm puts first.
            Praat.scene(p, SLEUTEL_NAAM, List.of(
                    new Praat.Regel(null, Q + "naam.bumi", Q + "naam_fout." + optie)),
                    new Praat.Optie(1, Q + "naam_optie.1"),
                    new Praat.Optie(2, Q + "naam_optie.2"),
                    new Praat.Optie(3, Q + "naam_optie.3"));
            return;
        }
        // The scene is closed only after a successful advance.
        if (ln().verder(p, 3)) {
            Praat.sluit(p);
            geslaagd(p, 3);
            Zij.stem(p, naam(), Q + "proef3_klaar");
            Zij.hint(p, Q + "hint.race");
            Zij.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.8f, 1.2f);
        }
    }

    /** Proefslagtitel — de proef is écht gehaald. */
    private static void geslaagd(ServerPlayer p, int proef) {
        Zij.titel(p,
                Component.translatable(Q + "proef_titel", proef)
                        .withStyle(ChatFormatting.GOLD),
                Component.translatable(Q + "proef_sub." + proef), 4, 45, 10);
        Zij.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.7f, 1.1f);
    }

    /**
     * Zet de speler na 50 ticks terug bij de startmarkering, als hij nog in stap 4 zit en geen
     * race loopt.
     */
    private static void lift(ServerPlayer p, ZijPlek.Kopie kopie) {
        Vec3 start = kopie.midden("glijbaan_start");
        if (start == null) {
            return;
        }
        // The conditions are checked again after the 50-tick delay because the player may have
        // died, left, advanced past step 4 or armed a new race in the meantime.
        ZijEvents.later(50, () -> {
            if (p.isAlive() && !p.hasDisconnected()
                    && ln().stap(p) == 4 && !RACE.containsKey(p.getUUID())) {
                // An empty relative-flag set makes the coordinates absolute. The pitch is reset to
                // 0 and the yaw is kept.
                p.teleportTo(p.level(), start.x, start.y, start.z,
                        Set.of(), p.getYRot(), 0, true);
                p.level().sendParticles(p, ParticleTypes.CLOUD, true, false,
                        start.x, start.y + 1, start.z, 20, 0.5, 0.6, 0.5, 0.02);
                Zij.geluid(p, SoundEvents.CHAIN_PLACE, 0.8f, 0.8f);
                Zij.melding(p, Q + "lift");
            }
        });
    }

    /** Per tick: proefzone-meldingen en, in stap 4, de race-klok. */
    static void tick(ServerPlayer p) {
        int stap = ln().stap(p);
        // Outside steps 1 to 4 no race can be valid, so any leftover clock entry is dropped. The
        // zone entry is kept.
        if (stap < 1 || stap > 4) {
            RACE.remove(p.getUUID());
            return;
        }
        var plek = ZijPlek.bij(p, S, 8);
        // Away from this place, both race and zone state are cleared, so coming back starts fresh.
        if (plek == null) {
            RACE.remove(p.getUUID());
            ZONE.remove(p.getUUID());
            return;
        }
        Vec3 pos = p.position();
        // The checks run in order, so where zones overlap proef_1 wins over proef_2, and proef_2
        // over proef_3. The margin here is 0.5, tighter than the 1.5 used for the earth power.
        String zone = plek.in("proef_1", pos, 0.5) ? "proef_1"
                : plek.in("proef_2", pos, 0.5) ? "proef_2"
                : plek.in("proef_3", pos, 0.5) ? "proef_3" : "";
        // put returns the previous zone, which is null on the first tick. A message fires only on
        // a change into a non-empty zone. Leaving a zone stores "", so walking back in fires it
        // again.
        String was = ZONE.put(p.getUUID(), zone);
        if (!zone.equals(was) && !zone.isEmpty()) {
            // Melding bij het betreden van de zone van de huidige proef.
            if (stap == 1 && zone.equals("proef_1")) {
                Zij.melding(p, Q + "zone.1");
            } else if (stap == 2 && zone.equals("proef_2")) {
                Zij.melding(p, Q + "zone.2");
            } else if (stap == 3 && zone.equals("proef_3")) {
                kiesScherm(p, Q + "kies");
            }
        }
        if (stap == 4) {
            race(p, plek);
        }
    }

    /** De race-klok: klaarzetten bij de start, starten op de goot, finish of afbreken. */
    private static void race(ServerPlayer p, ZijPlek.Kopie plek) {
        UUID id = p.getUUID();
        long nu = p.level().getGameTime();
        Long start = RACE.get(id);

        if (start == null) {
            // Nog niet klaargezet: dicht bij de start wordt de speler aangemeld.
            if (plek.bij("glijbaan_start", p.position(), 5.0)) {
                // -1 marks "armed, clock not running". Game time is never negative, so any value
                // of 0 or more is a real start tick.
                RACE.put(id, -1L);
                Zij.melding(p, Q + "race_klaar");
            }
            return;
        }
        // A stored start below zero is the armed marker, not a start time.
        if (start < 0) {
            // Klaargezet: met de goot onder de voeten begint de klok.
            if (PostgootBlock.opGoot(p)) {
                RACE.put(id, nu);
                Zij.titel(p, Component.translatable(Q + "race_titel")
                        .withStyle(ChatFormatting.GOLD), null, 2, 20, 6);
                p.level().playSound(null, p.blockPosition(),
                        E2Audio.geluid("deuntje.glijbaan").get(), SoundSource.RECORDS, 1f, 1f);
            } else if (!plek.bij("glijbaan_start", p.position(), 12.0)) {
                RACE.remove(id);
            }
            return;
        }

        long tijd = nu - start;
        // The overlay refreshes only when the elapsed time is a multiple of 10, so at 0, 10, 20 …
        // ticks after the start, about twice a second at 20 ticks per second.
        if (tijd % 10 == 0) {
            p.sendOverlayMessage(Component.translatable(Q + "race_tijd",
                    Highscores.tijd((int) tijd)).withStyle(ChatFormatting.YELLOW));
        }
        if (plek.bij("glijbaan_finish", p.position(), 6.0)) {
            RACE.remove(id);
            // The limit is inclusive: arriving at exactly 800 ticks still wins.
            if (tijd <= RACE_TICKS) {
                gewonnen(p, plek, (int) tijd);
            } else {
                Zij.stem(p, naam(), Q + "race_te_laat", Highscores.tijd((int) tijd));
                lift(p, plek);
            }
            return;
        }
        // With RACE_TICKS = 800 this is 1200 ticks in integer arithmetic. The finish check above
        // runs first, so a player who arrives at tick 1100 hears "te laat" instead of being
        // aborted.
        if (tijd > RACE_TICKS * 3 / 2) {
            // Te lang onderweg: de race wordt afgebroken en de speler gaat terug naar de start.
            RACE.remove(id);
            Zij.melding(p, Q + "race_kwijt");
            lift(p, plek);
        }
    }

    /** De race is gewonnen — stap 4 voltooid, de eenmalige beloning, en Bumi giechelt mee. */
    private static void gewonnen(ServerPlayer p, ZijPlek.Kopie plek, int tijd) {
        // The guard makes the win effects and reward run only on the call that actually advances
        // step 4.
        if (!ln().verder(p, 4)) {
            return;
        }
        ServerLevel level = p.level();
        Zij.titel(p, Component.translatable(Q + "race_gewonnen")
                        .withStyle(ChatFormatting.GOLD),
                Component.translatable(Q + "race_tijd", Highscores.tijd(tijd)),
                4, 50, 10);
        level.sendParticles(p, ParticleTypes.FIREWORK, true, false,
                p.getX(), p.getY() + 1, p.getZ(), 40, 0.8, 0.8, 0.8, 0.15);
        Zij.geluid(p, SoundEvents.PLAYER_LEVELUP, 1f, 1f);
        Zij.stem(p, naam(), Q + "klaar");

        // The reward is tied to the key "beloning" on this line.
        Zij.eenmalig(ln(), p, "beloning",
                new ItemStack(E2ZijFeature.KRISTALSNOEP_RING.get()),
                new ItemStack(ModItems.KAAS_KNABBELS.get(), 16));

        giechel(level, plek);
    }

    /** Laat Bumi bij zijn markering in deze plek giechelen. */
    private static void giechel(ServerLevel level, ZijPlek.Kopie plek) {
        BlockPos bumi = plek.pos("bumi");
        if (bumi != null) {
            GuhNpcEntity npc = Zij.npc(level, Vec3.atCenterOf(bumi), GuhNpcEntity.Kind.BUMI_GUH, 10);
            if (npc != null) {
                npc.speel("giechel");
            }
        }
    }

    /** Taalsleutel van Bumi's naam als spreker. */
    static String naam() {
        return Q + "naam.bumi";
    }

    /** Wist de race- en zonestaat van een speler. */
    static void vergeet(UUID id) {
        RACE.remove(id);
        ZONE.remove(id);
    }

    /** `true` = klok loopt, `false` = klaargezet bij de start, `null` = geen race. */
    static Boolean race(UUID id) {
        Long s = RACE.get(id);
        // Null means no entry, false means armed, true means the clock is running.
        return s == null ? null : s >= 0;
    }
}
