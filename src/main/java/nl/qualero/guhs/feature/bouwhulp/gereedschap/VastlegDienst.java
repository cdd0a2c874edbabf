/*
 * Holds per-player capture state between clicks and GUI actions, in concurrent maps keyed by UUID:
 * HOEK keeps a pending first corner and DOOS keeps the current box with the level it was made
 * under. klik fills these, open sends the box to the client, and doe handles adjust, save or
 * cancel from the client. doe does nothing unless klik has first stored a box, and vergeet clears
 * both maps.
 */
package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.feature.bouwhulp.BouwGeluid;
import nl.qualero.guhs.feature.bouwhulp.blauwdruk.Blauwdruk;
import nl.qualero.guhs.feature.bouwhulp.keet.BouwNiveau;
import nl.qualero.guhs.feature.bouwhulp.kern.Ontwerp;
import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Vastleggen — het proces, als dienst. <em>Sluip</em> vangt meteen een automatische doos, twee
 * gewone klikken zetten de hoeken.
 */
public final class VastlegDienst {

    /**
     * Stored with the box so that later size checks in doe use the level that applied when
     * capturing started.
     */
    private record Stand(Vastleggen.Doos doos, BouwNiveau niveau) {}

    private static final Map<UUID, BlockPos> HOEK = new ConcurrentHashMap<>();
    private static final Map<UUID, Stand> DOOS = new ConcurrentHashMap<>();

    static void klik(ServerPlayer p, BouwNiveau n, BlockPos pos, boolean sluip) {
        UUID u = p.getUUID();
        // A sneak-click drops any pending corner; the automatic box is bounded by maxBlauwdruk.
        if (sluip) { // alles in één greep
            HOEK.remove(u);
            DOOS.put(u, new Stand(Vastleggen.auto(p.level(), pos, n.maxBlauwdruk), n));
            open(p);
            return;
        }
        // remove both reads and clears the first corner, so a third click starts a new pair.
        BlockPos eerste = HOEK.remove(u);
        if (eerste == null) {
            // An immutable copy is stored so that later changes to a mutable position cannot move
            // the saved corner.
            HOEK.put(u, pos.immutable());
            p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.vastleg.hoek1",
                    pos.getX(), pos.getY(), pos.getZ()));
            p.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS,
                    0.5F, 1.2F);
        } else {
            // A two-corner box is not checked against maxBlauwdruk here; saving refuses it later.
            DOOS.put(u, new Stand(Vastleggen.Doos.van(eerste, pos), n));
            open(p);
        }
    }

    public static void doe(ServerPlayer p, int actie, int waarde, String tekst) {
        UUID u = p.getUUID();
        Stand s = DOOS.get(u);
        if (s == null) return;
        switch (actie) {
            // 1 = doos bijsturen: waarde / 2 kiest wat schuift, oneven = +1, even = -1
            case 1 -> {
                // waarde 5 gives schuif(2, +1) and waarde 4 gives schuif(2, -1).
                Vastleggen.Doos d = s.doos().schuif(waarde / 2, waarde % 2 == 1 ? 1 : -1);
                // An adjustment that makes the box too large is dropped, but open still resends
                // the current box, so the client shows what was kept.
                if (d.maat() <= s.niveau().maxBlauwdruk)
                    DOOS.put(u, new Stand(d, s.niveau()));
                open(p);
            }
            // 2 = bewaren
            case 2 -> {
                // Checked again because a two-corner box can already be too large.
                if (s.doos().maat() > s.niveau().maxBlauwdruk) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.vastleg.te_groot",
                            s.niveau().maxBlauwdruk));
                    return;
                }
                Ontwerp o = Vastleggen.vang(p.level(), s.doos());
                if (o.isLeeg()) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.vastleg.leeg"));
                    return;
                }
                String naam = tekst.isBlank() ? Component.translatable("gui.guhs.bouwhulp.vastleg.naamloos").getString() : tekst.strip();
                // A blank name becomes the translated default; a name is stripped and stored at no
                // more than 32 characters.
                Blauwdruk b = Blauwdruk.nieuw(naam.length() > 32 ? naam.substring(0, 32) : naam, u,
                        p.getGameProfile().name(), o);
                // When bewaar reports false, the vol message is shown with 30, the same limit that
                // open sends as MaxEigen.
                if (!BouwSpelers.van(p.level().getServer()).bewaar(u, b)) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.bouwhulp.vastleg.vol",
                            30));
                    return;
                }
                // The box is removed only after a successful save, so any failed attempt keeps it
                // for another try.
                DOOS.remove(u);
                p.level().playSound(null, p.blockPosition(), BouwGeluid.PAPIER.get(),
                        SoundSource.PLAYERS, 0.8F, 1.0F);
                p.sendSystemMessage(Component.translatable("gui.guhs.bouwhulp.vastleg.bewaard",
                        naam, o.aantal()));
                GuhAdvancements.grant(p, "bouwhulp_vastgelegd");
                GereedschapPayloads.sluitVastleg(p);
            }
            // Any actie other than 1 or 2 cancels.
            default -> { // annuleren
                DOOS.remove(u);
                GereedschapPayloads.sluitVastleg(p);
            }
        }
    }

    private static void open(ServerPlayer p) {
        Stand s = DOOS.get(p.getUUID());
        if (s == null) return;
        // The client gets the corners as packed longs, the size limit, and how many blueprints the
        // player already owns against the limit of 30.
        CompoundTag t = new CompoundTag();
        t.putLong("Min", s.doos().min().asLong());
        t.putLong("Max", s.doos().max().asLong());
        t.putInt("MaxMaat", s.niveau().maxBlauwdruk);
        t.putInt("Eigen", BouwSpelers.van(p.level().getServer()).eigen(p.getUUID()).size());
        t.putInt("MaxEigen", 30);
        GereedschapPayloads.stuur(p, "vastleg", t);
    }

    /** De doos die deze speler nu vastlegt, of null. */
    public static Vastleggen.Doos doos(UUID u) {
        Stand s = DOOS.get(u);
        return s == null ? null : s.doos();
    }

    public static void vergeet(UUID u) {
        HOEK.remove(u);
        DOOS.remove(u);
    }

    private VastlegDienst() {
    }
}
