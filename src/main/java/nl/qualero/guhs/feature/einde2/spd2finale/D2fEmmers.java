/*
 * Tracks which of the six buckets a player has freed, as a bit mask stored in a story counter, and
 * runs the bucket game around that mask. tick keeps unfreed bucket creatures spawned near their
 * world markers, tops up and leads the freed followers, and shows progress or the gate direction
 * at most once per 20 units of nu. blaas is called on each server-side use of the blower item. It
 * picks the unfreed bucket closest to the player's gaze and hands it to bevrijd, which sets the
 * bit, turns that creature into a follower and plays feedback. Clicks only count at story step 10;
 * bevrijd itself also requires step 10.
 */
package nl.qualero.guhs.feature.einde2.spd2finale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.spcast.SpCast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.verhaal.Richting;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

/**
 * De zes emmers: blaas met de bellenblazer iedere emmer leeg en bevrijd ze
 * stuk voor stuk; de bevrijde guhs lopen daarna mee in de stoet. Zijn alle
 * zes vrij, dan wijst de poort naar de bellenkom de weg.
 */
final class D2fEmmers {

    private D2fEmmers() {
    }

    /** Aantal emmers. */
    static final int AANTAL = 6;

    /**
     * Counter key that holds the freed mask: bit i set means bucket i (0-based) is freed.
     */
    static final String VRIJ = "sp_d2_finale_vrij";

    /** De straal reikt zoveel blokken. */
    static final double BEREIK = 12.0;
    /** Minimale cosinus tussen kijkrichting en emmer. */
    static final double KEGEL = 0.94;

    /**
     * Prefix for every translation key used here.
     */
    static final String G = "gui.guhs.einde2_sp_d2_finale.";

    /**
     * Returns the raw counter value; the methods below only look at its low AANTAL bits.
     */
    static int masker(ServerPlayer p) {
        return SpVerhaal.KROON_LIJN.teller(p, VRIJ);
    }

    static boolean isVrij(ServerPlayer p, int i) {
        // Example: with mask 5 (binary 101), buckets 0 and 2 are free and the rest are not.
        return (masker(p) & (1 << i)) != 0;
    }

    static int vrij(ServerPlayer p) {
        // Masks with 63 before counting, so higher bits never raise the count; for example, mask
        // 69 becomes 69 & 63 = 5, which gives 2.
        return Integer.bitCount(masker(p) & ((1 << AANTAL) - 1));
    }

    static boolean alleVrij(ServerPlayer p) {
        // Because of the mask in vrij, the count never exceeds AANTAL, so this is true exactly at
        // 6 freed buckets.
        return vrij(p) >= AANTAL;
    }

    /** Alle zes vrij. */
    static void allemaalVrij(ServerPlayer p) {
        // Writes 63, so all six bits are set at once and any other bits in the counter are
        // cleared.
        SpVerhaal.KROON_LIJN.teller(p, VRIJ, (1 << AANTAL) - 1);
    }

    static String marker(int i) {
        // Marker names are 1-based: bucket 0 maps to "d2f_emmer_1".
        return "d2f_emmer_" + (i + 1);
    }

    /**
     * Houdt de nog niet bevrijde emmers in de wereld, laat de bevrijde guhs
     * meelopen en toont ~1×/s de tussenstand of de weg naar de poort.
     */
    static void tick(ServerPlayer p, ServerLevel g, long nu) {
        // Per-player session whose emmers slots and vrij list carry creature references from one
        // tick to the next.
        D2fStoet.Sessie s = D2fStoet.van(p);

        for (int i = 0; i < AANTAL; i++) {
            if (isVrij(p, i)) {
                // A freed bucket's slot is handed to weg and cleared so it is never respawned;
                // bevrijd already nulls the slot of a creature it promotes.
                D2fStoet.weg(s.emmers[i]);
                s.emmers[i] = null;
                continue;
            }
            // A slot is respawned only when its creature is not alive for this player according to
            // levend, including when it is null.
            if (!D2fStoet.levend(s.emmers[i], p)) {
                BlockPos b = Plekken.wereld(g, "bikinibodem", marker(i));
                // Alleen laden als de speler binnen 128 blokken is.
                if (b == null || b.distSqr(p.blockPosition()) > 128.0 * 128.0) {
                    // When the marker is missing or more than 128 blocks away (squared 16384), the
                    // slot is left as it is and the particles are skipped.
                    continue;
                }
                // Spreads the initial yaw per bucket: i * 67 % 360 - 180 gives -180, -113, -46,
                // 21, 88 and 155 for i = 0..5.
                SponsguhWezen w = D2fStoet.maak(p, E2SponsguhFeature.BIKINIBODEM_GUH.get(),
                        Vec3.atBottomCenterOf(b), (i * 67 % 360) - 180);
                // If maak returns null, null is stored, so the next tick tries again.
                if (w != null) {
                    w.zetSoort(i);
                    SpCast.zetLook(w, "emmer", true);
                    w.zetAnimatie("loop");
                }
                s.emmers[i] = w;
            }
            SponsguhWezen ww = s.emmers[i];
            // Markers are sent only to this player (the first argument is p) and only within 160
            // blocks: a tall column starting 4 blocks above the head, plus sparks at the head.
            if (ww != null && ww.distanceToSqr(p) < 160.0 * 160.0) {
                Vec3 top = ww.position().add(0, ww.getBbHeight() + 0.5, 0);
                g.sendParticles(p, ParticleTypes.END_ROD, true, true,
                        top.x, top.y + 4.0, top.z, 6, 0.05, 3.5, 0.05, 0.0);
                g.sendParticles(p, ParticleTypes.WAX_ON, true, true,
                        top.x, top.y, top.z, 2, 0.25, 0.2, 0.25, 0.0);
            }
        }

        // De bevrijde guhs lopen mee in de stoet.
        int bij = 0;
        // Counts the living followers before pruning the dead ones; the loop below then spawns
        // enough to match vrij(p). Example: 3 freed with 1 alive spawns i = 1 and 2.
        for (SponsguhWezen w : s.vrij) {
            if (D2fStoet.levend(w, p)) {
                bij++;
            }
        }
        s.vrij.removeIf(w -> !D2fStoet.levend(w, p));
        for (int i = bij; i < vrij(p); i++) {
            SponsguhWezen w = D2fStoet.maak(p, E2SponsguhFeature.BIKINIBODEM_GUH.get(),
                    D2fStoet.naast(p, (i % 3 - 1) * 1.5, -2.5 - i * 0.6), p.getYRot());
            // A failed spawn leaves the shortfall to be filled on the next tick.
            if (w != null) {
                w.zetSoort(i);
                w.zetStil(false);
                s.vrij.add(w);
            }
        }
        for (SponsguhWezen w : s.vrij) {
            // Every living follower is steered toward the player on every tick.
            D2fStoet.volg(p, w);
        }

        // ~1×/s: tussenstand; bij 6/6 wijst de poort de weg.
        if (nu - s.laatsteTeller >= 20) {
            // The display is gated at 20 units of nu; bevrijd resets this field to 0 so the next
            // tick shows the new count right away.
            s.laatsteTeller = nu;
            if (alleVrij(p)) {
                BlockPos poort = Plekken.wereld(g, "bikinibodem", "d2f_bellenkom_poort");
                // The direction text is appended only when the gate marker exists; otherwise the
                // message is shown without it.
                Component waar = poort == null ? Component.empty()
                        : Component.literal(" ").append(Richting.van(p.position(), Vec3.atCenterOf(poort)));
                p.sendOverlayMessage(Component.translatable(G + "spel.naar_bellenkom")
                        .append(waar).withStyle(ChatFormatting.GOLD));
                // Een lichtkolom boven de poort.
                if (poort != null) {
                    Vec3 c = Vec3.atBottomCenterOf(poort);
                    g.sendParticles(p, ParticleTypes.END_ROD, true, true,
                            c.x, c.y + 4.0, c.z, 8, 0.05, 3.5, 0.05, 0.0);
                }
            } else {
                p.sendOverlayMessage(Component.translatable(G + "spel.teller", vrij(p), AANTAL)
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    // =====================================================================
    // Spel
    // =====================================================================

    static void start(ServerPlayer p) {
        // Shows the rule title for 60 and plays a stinger, then gives a blower if the player has
        // none.
        E2SpD2Finale.titel(p,
                Component.translatable(G + "spel.titel").withStyle(ChatFormatting.LIGHT_PURPLE),
                Component.translatable(G + "spel.regel", AANTAL).withStyle(ChatFormatting.WHITE), 60);
        SpAudio.stinger(p, "deuntje.emmers");
        geefBlazer(p, false);
    }

    static void geefBlazer(ServerPlayer p, boolean weer) {
        // Hands out at most one blower; weer only selects the message variant that is sent when
        // one is given.
        if (p.getInventory().hasAnyMatching(st -> st.is(E2SpD2FinaleFeature.BELLENBLAZER.get()))) {
            return;
        }
        Minigames.give(p, new ItemStack(E2SpD2FinaleFeature.BELLENBLAZER.get()));
        p.sendSystemMessage(Component.translatable(G
                + (weer ? "spel.blazer_weer" : "spel.blazer")).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Een klik met de bellenblazer; telt alleen in stap 10 buiten cutscenes. */
    static void blaas(ServerPlayer p) {
        // Clicks outside step 10 or during a cutscene do nothing at all, not even show the miss
        // message.
        if (SpVerhaal.KROON_LIJN.stap(p) != 10 || Cutscenes.bezig(p)) {
            return;
        }
        // With no session there are no buckets to aim at, so the click is ignored.
        D2fStoet.Sessie s = D2fStoet.als(p);
        if (s == null) {
            return;
        }
        // Welke emmer ligt het best in de kijkrichting, binnen bereik en in zicht?
        Vec3 oog = p.getEyePosition();
        Vec3 kijk = p.getLookAngle();
        int beste = -1;
        // Starting at KEGEL means a bucket qualifies only when its cosine exceeds 0.94, which is
        // roughly within 20 degrees of the gaze.
        double besteHoek = KEGEL;
        for (int i = 0; i < AANTAL; i++) {
            SponsguhWezen w = s.emmers[i];
            if (!D2fStoet.levend(w, p) || isVrij(p, i)) {
                continue;
            }
            // Aims from the eyes at 85% of the creature's height rather than at its feet.
            Vec3 naar = w.position().add(0, w.getBbHeight() * 0.85, 0).subtract(oog);
            double d = naar.length();
            // The d < 0.01 check keeps the normalisation below from dividing by almost zero.
            if (d > BEREIK || d < 0.01) {
                continue;
            }
            // This is the cosine between the gaze and the direction to the bucket: 1.0 when it is
            // dead ahead. Line of sight is tested only for a bucket that beats the current best.
            double hoek = naar.scale(1.0 / d).dot(kijk);
            if (hoek > besteHoek && p.hasLineOfSight(w)) {
                besteHoek = hoek;
                beste = i;
            }
        }
        if (beste >= 0) {
            bevrijd(p, beste);
        } else {
            // The miss message is shown only when some living bucket is within 24 blocks (squared
            // 576); otherwise a stray click stays silent.
            boolean dichtbij = false;
            for (SponsguhWezen w : s.emmers) {
                dichtbij |= D2fStoet.levend(w, p) && w.distanceToSqr(p) < 24.0 * 24.0;
            }
            if (dichtbij) {
                p.sendOverlayMessage(Component.translatable(G + "spel.mis").withStyle(ChatFormatting.GRAY));
            }
        }
    }

    static boolean bevrijd(ServerPlayer p, int i) {
        // Rejects an out-of-range index, the wrong step or an already freed bucket with false, so
        // repeated calls have no effect.
        if (i < 0 || i >= AANTAL || SpVerhaal.KROON_LIJN.stap(p) != 10 || isVrij(p, i)) {
            return false;
        }
        // The bit is set before the creature is touched, so progress is recorded even when there
        // is no session or no living creature.
        SpVerhaal.KROON_LIJN.teller(p, VRIJ, masker(p) | (1 << i));
        D2fStoet.Sessie s = D2fStoet.als(p);
        SponsguhWezen w = s == null ? null : s.emmers[i];
        if (w != null && D2fStoet.levend(w, p)) {
            // Clearing the slot keeps tick from removing this creature; adding it to s.vrij below
            // makes tick count it as an existing follower.
            s.emmers[i] = null;
            SpCast.zetLook(w, "emmer", false);
            w.zetAnimatie("idle");
            // Kort geschrokken, even later juichen.
            w.zetAnimatie("schrik");
            w.zetStil(false);
            w.getLookControl().setLookAt(p);
            ServerLevel level = p.level();
            Vec3 kop = w.position().add(0, w.getBbHeight() + 0.2, 0);
            level.sendParticles(ParticleTypes.BUBBLE_POP, kop.x, kop.y, kop.z,
                    24, 0.4, 0.3, 0.4, 0.05);
            level.sendParticles(ParticleTypes.CRIT, kop.x, kop.y, kop.z, 14, 0.3, 0.3, 0.3, 0.2);
            level.playSound(null, w.blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.NEUTRAL, 0.35f, 1.9f);
            // After a delay of 18 the cheer plays only if the creature still exists.
            E2SpD2Finale.later(p, 18, q -> {
                if (w.isAlive()) {
                    w.zetAnimatie("juich");
                }
            });
            s.vrij.add(w);
        }
        p.sendSystemMessage(Component.translatable(G + "vrij." + (i + 1))
                .withStyle(ChatFormatting.WHITE));
        // n is read after the bit is set; at 6 the finale title, sound, stinger and gate hint
        // play, and below 6 a short hit title with n/6 is shown.
        int n = vrij(p);
        if (n >= AANTAL) {
            E2SpD2Finale.titel(p,
                    Component.translatable(G + "spel.klaar.titel").withStyle(ChatFormatting.GOLD),
                    Component.translatable(G + "spel.klaar.onder").withStyle(ChatFormatting.YELLOW), 70);
            p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 0.8f, 1.2f);
            SpAudio.stinger(p, "stinger.opgelost");
            E2SpD2Finale.naarBellenkomHint(p);
        } else {
            E2SpD2Finale.titel(p, Component.empty(),
                    Component.translatable(G + "spel.raak").append("  ")
                            .append(Component.translatable(G + "spel.teller", n, AANTAL))
                            .withStyle(ChatFormatting.LIGHT_PURPLE), 30);
        }
        if (s != null) {
            // Tussenstand bij de volgende tick meteen opnieuw tonen.
            s.laatsteTeller = 0;
        }
        return true;
    }

    static boolean inBellenkom(ServerPlayer p) {
        // True only when all six buckets are freed and the story line counts as past step 10.
        return alleVrij(p) && SpVerhaal.KROON_LIJN.verder(p, 10);
    }

    /** De dichtstbijzijnde nog niet bevrijde emmer, of null. */
    @Nullable
    static BlockPos dichtsteEmmer(ServerPlayer p, ServerLevel g) {
        // Compares squared distances to the markers of unfreed buckets; ties keep the lower index,
        // and the result is null when all are freed or no marker is found.
        BlockPos beste = null;
        double d = Double.MAX_VALUE;
        for (int i = 0; i < AANTAL; i++) {
            if (isVrij(p, i)) {
                continue;
            }
            BlockPos b = Plekken.wereld(g, "bikinibodem", marker(i));
            if (b != null && b.distSqr(p.blockPosition()) < d) {
                d = b.distSqr(p.blockPosition());
                beste = b;
            }
        }
        return beste;
    }
}
