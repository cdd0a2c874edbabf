/*
 * Registers the pension guest game with the shared game core and adds four dialogue options to the
 * NPC: play today's guest, choose another guest once one has been played, read the guestbook, and
 * fetch the daily egg. Answers come back through two Praat listeners: answers during a game go to
 * the running PensionPotje, and a guest choice goes to gekozen, which starts a game through begin.
 * Once a second, tick spawns or removes the yard dragon props depending on whether any player is
 * near the pension. The static dragon array and choice map are emptied when the server stops.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.pension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kleding.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.kleding.Kledingkast;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Data;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker.BekerNpcs;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Lintjes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelProp;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.world.TikWacht;

/**
 * <b>Het Pension</b>: het gastenspel bij Schubje. Registreert de spelsoort,
 * de gespreksopties, het dagelijkse ei en de aaibare draken op het erf.
 */
public final class Pension {

    public static final String P = "vadsrijk.z8spelen.pension.";
    public static final String SLEUTEL = "vr_z8_pension", SLEUTEL_KEUZE = "vr_z8_pension_keuze",
            NPC = "z8_schubje";
    public static final String SPOOR = "spoor:drakenvonkjes";
    private static final double ZICHT = 72;

    /** Vaste erf-plekken (x, z ten opzichte van het pension) voor de draken
     *  die vandaag niet de gast zijn. */
    private static final int[][] ERF = {
        { -16, 18 }, { -4, 27 }, { 16, 28 }, { 14, 14 },
        { -12, 11 }, { 22, 18 }, { -20, 27 }, { 9, 32 },
    };

    private static final Map<UUID, Integer> KEUZE = new ConcurrentHashMap<>();
    /**
     * One slot per guest index. tick walks this array while maakErf reads GASTEN.get(i) and
     * ERF[i], so all three must keep the same length (eight now).
     */
    private static final SpelProp[] ERFDRAAK = new SpelProp[8];
    /**
     * Counts tick calls that got a level; only every twentieth one does any work.
     */
    private static int tik;

    private Pension() {}

    public static void init() {
        // The factory reads today's guest when each game is created. Without a marker the centre
        // is plek's fallback pension + (0,0,-11), plus (0,0,2), which gives pension + (0,0,-9).
        Z8SpelKern.registreer(new SpelSoort("pension",
                (s, w, score) -> new PensionPotje(s, w, score, GastenBoek.vandaag()),
                1, SpelPlekken::pension, 60, () -> plek("z8_schubje", 0, 0, -3).add(0, 0, 2),
                new int[]{ 1, 2, 3 }, false, 100, 3, 1));

        // Het spoor voor wie alle gasten gehad heeft.
        Cosmetica.registreer(new Cosmetica.Ding(SPOOR, Cosmetica.Soort.SPOOR,
                "geheim:z8_draken", null, 0, 90));

        // computeIfAbsent lets other registrations for the same NPC share one list; the
        // copy-on-write list is safe to read while options are being added.
        List<QuestMotor.ExtraOptie> opties = QuestMotor.EXTRA.computeIfAbsent(NPC,
                k -> new CopyOnWriteArrayList<>());
        opties.add(new QuestMotor.ExtraOptie("vadsrijk.z8spelen.optie.pension", p -> !Z8SpelKern.bezig(p),
                p -> begin(p, GastenBoek.vandaag(), false)));
        // Offered only after at least one guest has a star; gekozen checks this again when the
        // answer arrives.
        opties.add(new QuestMotor.ExtraOptie(P + "optie.ander",
                p -> !Z8SpelKern.bezig(p) && GastenBoek.eersteGast(p), Pension::kies));
        opties.add(new QuestMotor.ExtraOptie(P + "optie.boek", p -> true, Pension::boek));
        opties.add(new QuestMotor.ExtraOptie(P + "optie.ei", p -> true, Pension::ei));

        // Answers are ignored unless the player's current game is a pension game.
        Praat.luister(SLEUTEL, (p, e, o) -> {
            Potje w = Z8SpelKern.potje(p);
            if (w instanceof PensionPotje pp) pp.antwoord(p, o);
        });
        Praat.luister(SLEUTEL_KEUZE, Pension::gekozen);

        // Vadsrijk.level may yield null; tick returns early in that case.
        TikWacht.post("Z8Pension", e -> tick(Vadsrijk.level(e.getServer())));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            Arrays.fill(ERFDRAAK, null);
            KEUZE.clear();
        });
    }

    /** Een Pension-plek: de gemarkeerde plek, of anders een vaste plek
     *  ten opzichte van het pension. */
    public static Vec3 plek(String id, double dx, double dy, double dz) {
        Vec3 mark = SpelPlekken.vind(id);
        // The fallback subtracts 8 from dz, so offsets are measured from a point 8 blocks toward
        // negative z. For example, snuffel(0) without a marker gives pension + (-23,0,25).
        return mark != null ? mark : SpelPlekken.pension().add(dx, dy, dz - 8);
    }

    /** Snuffelplek k (0-3). */
    static Vec3 snuffel(int k) {
        // k must be 0 to 3, otherwise the array lookup throws; marker ids are numbered from 1.
        final int[][] s = { { -23, 33 }, { -2, 34 }, { 23, 35 }, { 25, 8 } };
        return plek("z8_snuffel_" + (k + 1), s[k][0], 0, s[k][1]);
    }

    // ─── het spel ────────────────────────────────────────────────────────

    static boolean begin(ServerPlayer p, int gast, boolean verhaal) {
        SpelSoort doorverbinden = Z8SpelKern.soort("pension");
        // magNiet returns a message key when the player may not start, or null when they may.
        String nee = Z8SpelKern.magNiet(p, doorverbinden);
        if (nee != null) {
            p.sendSystemMessage(Component.translatable(nee).withStyle(ChatFormatting.GOLD));
            return false;
        }
        // Dezelfde soort, maar met de gekozen gast
        SpelSoort met = new SpelSoort(doorverbinden.id(),
                (s, w, score) -> new PensionPotje(s, w, score, gast), 1,
                doorverbinden.midden(), doorverbinden.straal(), doorverbinden.veilig(),
                doorverbinden.grenzen(), false, doorverbinden.minTicks(),
                doorverbinden.maxScore(), doorverbinden.vrijeHanden());
        // nieuw can return null; in that case nothing starts and the caller gets false.
        Potje w = Z8SpelKern.nieuw(met, p.level(), List.of(p), verhaal);
        if (w == null) return false;
        w.begin();
        return true;
    }

    /** Een gast naar keuze spelen. */
    private static void kies(ServerPlayer p) {
        List<Praat.Optie> o = new ArrayList<>();
        for (int i = 0; i < GastenBoek.GASTEN.size(); i++) {
            // Option ids are guest indices, which gekozen uses directly.
            o.add(new Praat.Optie(i, GastenBoek.GASTEN.get(i).naamKey()));
        }
        Praat.scene(p, SLEUTEL_KEUZE, List.of(BekerNpcs.regel(p, NPC, "pension.kies")),
                o.toArray(new Praat.Optie[0]));
    }

    private static void gekozen(ServerPlayer p, @Nullable Entity spreker, int optie) {
        // Rejects indices outside the list and players without a first guest, then closes the
        // dialogue before the game starts.
        if (optie < 0 || optie >= GastenBoek.GASTEN.size() || !GastenBoek.eersteGast(p)) return;
        Praat.sluit(p);
        begin(p, optie, false);
    }

    /** Het gastenboek: per gast haar sterren. */
    private static void boek(ServerPlayer p) {
        MutableComponent c = Component.empty();
        for (int i = 0; i < GastenBoek.GASTEN.size(); i++) {
            // Puts one line per guest, separated by newlines; the star text comes from the stored
            // count, where 0 means not yet played.
            c.append(i > 0 ? "\n" : "")
                    .append(Component.translatable(GastenBoek.GASTEN.get(i).naamKey()))
                    .append(" ").append(Z8SpelKern.sterren(GastenBoek.sterren(p, i)));
        }
        Praat.scene(p, SLEUTEL_KEUZE, List.of(BekerNpcs.regel(p, NPC, "pension.gastenboek", c)));
    }

    /** Het boek is vol: ontgrendelt het spoor, eenmalig. */
    static void alleAcht(ServerPlayer p) {
        // Returns unless every guest has a star and the trail is not yet unlocked, so the unlock
        // and its message happen once.
        if (!GastenBoek.alleGasten(p) || Kledingkast.heeft(p, SPOOR)) return;
        Kledingkast.ontgrendel(p, SPOOR, true);
        p.sendSystemMessage(Component.translatable(P + "alleacht").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // ─── het dagelijkse ei ───────────────────────────────────────────────

    /** Telt hoogstens één ei per dag; elk vijfde krijgt een eigen regel. */
    static void ei(ServerPlayer p) {
        final String dag = Z3Data.dag();
        // The egg counts only if the stored day differs from today. Example: total 4 on a new day
        // becomes 5, and 5 % 5 == 0 picks the wink line; asking again the same day shows the
        // already-had line with 5.
        boolean al = dag.equals(Lintjes.tag(p).getStringOr("eidag", ""));
        int totaal = Lintjes.tag(p).getIntOr("ei", 0);
        if (!al) {
            totaal++;
            Lintjes.tag(p).putString("eidag", dag);
            Lintjes.tag(p).putInt("ei", totaal);
        }
        Potje.geluid(p, SoundEvents.NOTE_BLOCK_CHIME, 0.7f, 0.8f);
        Praat.scene(p, SLEUTEL_KEUZE, List.of(BekerNpcs.regel(p, NPC,
                al ? "pension.ei.al" : totaal % 5 == 0 ? "pension.ei.knipoog" : "pension.ei", totaal)));
    }

    // ─── het erf ─────────────────────────────────────────────────────────

    /** Elke seconde: draken op het erf zolang er een speler in de buurt is,
     *  anders weg. */
    static void tick(@Nullable ServerLevel sl) {
        // The null check short-circuits, so tik only increases when a level exists.
        if (sl == null || ++tik % 20 != 0) return;
        Vec3 m = SpelPlekken.pension();
        // Compares squared distances, so the radius of 72 blocks becomes 5184.
        boolean bij = sl.players().stream().anyMatch(p -> p.distanceToSqr(m) < ZICHT * ZICHT);
        for (int i = 0; i < ERFDRAAK.length; i++) {
            SpelProp d = ERFDRAAK[i];
            if (!bij) {
                if (d != null) { d.discard(); ERFDRAAK[i] = null; }
            } else if (d == null || d.isRemoved()) {
                ERFDRAAK[i] = maakErf(sl, i);
            } else if (sl.getRandom().nextInt(6) == 0) {
                // af en toe een andere kant op kijken
                d.setYRot(d.getYRot() + (sl.getRandom().nextFloat() - 0.5f) * 90);
            }
        }
    }

    /** De gast van vandaag staat op een eigen plek; de rest op het erf. */
    private static Vec3 erf(int i) {
        // Today's guest gets its own spot (fallback pension + (2,0,10)); the others use ERF, e.g.
        // index 1 without a marker gives (-4,0,19). The spot is chosen only at spawn, so a dragon
        // keeps it when the day changes.
        return i == GastenBoek.vandaag()
                ? plek("z8_pension_erf", 2, 0, 18)
                : plek("z8_pension_erf_" + i, ERF[i][0], 0, ERF[i][1]);
    }

    @Nullable
    private static SpelProp maakErf(ServerLevel sl, int i) {
        GastenBoek.Gast g = GastenBoek.GASTEN.get(i);
        // A yaw of i * 45 spreads the eight dragons over a full circle; the model and texture
        // names come from the guest id.
        SpelProp d = SpelProp.nieuw(sl, erf(i), i * 45, "vr_z8_spel_draak_" + g.id(),
                "textures/vadsrijk/z8spelen/draak_" + g.id() + ".png", "idle", g.schaal());
        if (d == null) return null;
        d.maat(1.8f);
        d.setCustomName(Component.translatable(g.naamKey()));
        d.setCustomNameVisible(true);
        // onzichtbaar voor wie deze gast nu speelt
        d.ziet = p -> {
            // Hides this prop from any player whose running game is a pension game for this same
            // guest.
            Potje w = Z8SpelKern.potje(p);
            return !(w instanceof PensionPotje pp && pp.gast == i);
        };
        d.opKlik = (p, e) -> aai(p, e, i);
        // A rejected entity yields null, so tick tries again later.
        return sl.addFreshEntity(d) ? d : null;
    }

    private static void aai(ServerPlayer p, SpelProp d, int i) {
        // Three heart particles appear 1.6 blocks above the prop's position.
        p.level().sendParticles(ParticleTypes.HEART, d.getX(), d.getY() + 1.6, d.getZ(),
                3, .4, .2, .4, 0);
        Potje.geluid(p, Holder.direct(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM), .8f, .6f);
        p.sendOverlayMessage(Component.translatable(P + "aai." + GastenBoek.GASTEN.get(i).id())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
