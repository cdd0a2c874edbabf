/*
 * Runs a timed balloon-catching round: each participant gets a falcon prop that steers toward
 * their gaze and a borrowed glove that starts dives. Balloons live in parallel arrays indexed by
 * balloon number. beurt counts how often a balloon was caught, and sinds holds the tick from which
 * it may reappear. Both feed ValkVlucht's seeded path and gold roll, so positions are recomputed
 * from tick counts rather than stored. klaarzetten must size these arrays before tik, kijkpunt or
 * dichtst read them.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.schieten;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.Z8SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.LeenItem;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelProp;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;

/**
 * Valkenvangen: je valk vliegt naar waar je kijkt en duikt met de handschoen. Gevangen ballonnen
 * geven punten, gouden meer; rijtjes van vijf geven een bonus. Een snackkraam laat de valk even eten
 * en breekt het rijtje af. Het potje duurt 60 s.
 */
public class ValkPotje extends Potje {

    /**
     * Sixty seconds at 20 ticks per second, 1200 ticks, returned by duur.
     */
    public static final int DUUR = 20 * 60;
    /** extra ballonnen per deelnemer boven de eerste. */
    public static final int EXTRA = 4;
    /** ticks voor een gevangen ballon weer kan verschijnen. */
    public static final int TERUG = 12 * 20;
    /** rijtje-grootte voor de bonus. */
    public static final int RIJTJE = 5;
    /**
     * Added on every fifth catch in a row, so a gold balloon caught as the fifth scores 3 + 3 = 6.
     */
    public static final int RIJTJE_BONUS = 3;
    /** ticks tussen twee vangsten voor het rijtje afbreekt. */
    public static final int RIJTJE_TIJD = RIJTJE * 10;

    /** per deelnemer de staat van zijn valk. */
    static final class Valk {

        /**
         * Replaced in plaats by a flight starting above the platform; until then it sits at the
         * origin.
         */
        ValkVlucht vlucht = new ValkVlucht(Vec3.ZERO);

        /**
         * May be null, and every use below checks it first.
         */
        @Nullable
        SpelProp prop;
        /**
         * Look angles recorded in start; turning more than two degrees away in yaw or pitch sets
         * the participant's invoer flag, without which catches score nothing.
         */
        float yaw0;
        float pitch0;
        /**
         * Catch streak, reset by a snack stand or by a gap longer than RIJTJE_TIJD (50 ticks)
         * since laatst, the tick of the last catch.
         */
        int reeks;
        int laatst;
        /**
         * Arms the snack stands: a snack fires only on arrival, not on every tick spent near a
         * stand.
         */
        boolean uitKraam = true;
    }

    public ValkPotje(SpelSoort soort, ServerLevel level, long seed) {
        super(soort, level, seed);
    }

    /**
     * A null entry is a caught balloon waiting out its return time; all three arrays get the same
     * length in klaarzetten.
     */
    private SpelProp[] ballon = new SpelProp[0];
    private int[] beurt = new int[0];
    private int[] sinds = new int[0];

    final Vec3 platform = SpelPlekken.valkplatform();

    /**
     * Replaces any other state object on the participant with a fresh Valk, so callers always get
     * this game's state.
     */
    static Valk valk(Deelnemer d) {
        if (!(d.staat instanceof Valk)) {
            d.staat = new Valk();
        }
        return (Valk) d.staat;
    }

    @Override
    protected int duur() {
        return DUUR;
    }

    @Override
    protected void klaarzetten() {
        // Seven balloons for one participant plus four per extra one, so three participants give 7
        // + 4 * 2 = 15; max keeps an empty list at 7.
        int n = ValkVlucht.BALLONNEN + EXTRA * (Math.max(1, deelnemers().size()) - 1);
        ballon = new SpelProp[n];
        beurt = new int[n];
        sinds = new int[n];
        for (int i = 0; i < n; i++) {
            zetBallon(i);
        }
        for (int k = 0; k < 2; k++) {
            maak(SpelProp.nieuw(level, ValkVlucht.kraam(k, platform), k * 140, "vr_z8_spel_snackkraam",
                    "textures/vadsrijk/z8spelen/snackkraam.png", "", 1f));
        }
    }

    private void zetBallon(int i) {
        // Gold is rolled from seed, balloon index and catch count, so a respawned balloon can
        // change colour.
        boolean goud = ValkVlucht.goud(seed, i, beurt[i]);
        // Removes any previous prop before making the new one.
        weg(ballon[i]);
        ballon[i] = maak(SpelProp.nieuw(level, waar(i), 0, "vr_z8_spel_ballon",
                "textures/vadsrijk/z8spelen/" + (goud ? "ballon_goud" : "ballon") + ".png", "", 1f));
    }

    /** het wankele pad van ballon i, eventueel midden in een terug-wachttijd. */
    private Vec3 waar(int i) {
        // Path time counts from sinds; while waiting, tikken() is below sinds and max clamps it to
        // 0.
        return ValkVlucht.ballon(seed, i, beurt[i], Math.max(0, tikken() - sinds[i]), platform);
    }

    @Override
    protected boolean plaats(Deelnemer d, ServerPlayer p) {
        Valk v = valk(d);
        // Standing spots in rows of three: baan 4 gives x offset 4 % 3 - 1 = 0 and z offset 4 / 3
        // * 1.1 = 1.1.
        Vec3 s = platform.add((d.baan % 3 - 1) * 1.1, 0, d.baan / 3 * 1.1);
        naar(d, p, s, 180, -10);
        // One block further back per lane, so falcons do not start on top of each other.
        v.vlucht = new ValkVlucht(platform.add(0, 5.0, -3 - d.baan));
        v.prop = maak(SpelProp.nieuw(level, v.vlucht.pos, 180, "vr_z8_spel_valk",
                "textures/vadsrijk/z8spelen/valk.png", "vlieg", 1f));
        if (v.prop != null && deelnemers().size() > 1) {
            v.prop.setCustomName(Component.translatable("vadsrijk.z8spelen.valk.naam", d.naam));
            v.prop.setCustomNameVisible(true);
        }
        return leen(d, p, Z8SpelenRegistry.HANDSCHOEN.get());
    }

    @Override
    protected void start() {
        elk((d, p) -> {
            valk(d).yaw0 = p.getYRot();
            valk(d).pitch0 = p.getXRot();
            p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.valk.uitleg")
                    .withStyle(ChatFormatting.YELLOW));
        });
        // Clears any return wait, so every balloon is visible from the first tick.
        for (int i = 0; i < ballon.length; i++) sinds[i] = 0;
    }

    @Override
    protected void tik(int t) {
        for (int i = 0; i < ballon.length; i++) {
            // Caught balloons stay hidden until their return tick; the first tick at or after it
            // spawns a new prop.
            if (t < sinds[i]) continue;
            if (ballon[i] == null) zetBallon(i);
            // Checked again because the spawn can leave the slot null.
            if (ballon[i] != null) {
                Vec3 w = waar(i);
                ballon[i].setPos(w.x, w.y, w.z);
            }
        }
        for (Deelnemer d : actief()) {
            ServerPlayer p = speler(d);
            if (p != null) vlieg(d, p, valk(d), t);
        }
    }

    private void vlieg(Deelnemer d, ServerPlayer p, Valk v, int t) {
        // beweging betekent: hij stuurt een beetje
        if (Math.abs(p.getYRot() - v.yaw0) > 2 || Math.abs(p.getXRot() - v.pitch0) > 2) {
            d.invoer = true;
        }
        // Read before stap, so the tick on which the meal ends still counts as eating and allows
        // neither snacks nor catches.
        boolean at = v.vlucht.eet();
        v.vlucht.stap(kijkpunt(p), platform);
        if (v.prop != null) {
            v.prop.zet(v.vlucht.pos, !v.vlucht.eet());
            // Tilt is 60 percent of the climb angle: a heading with y 0.5 gives asin 30 degrees,
            // negated and scaled to -18.
            v.prop.kantel((float) (-Math.toDegrees(Math.asin(v.vlucht.richting.y)) * 0.6));
            v.prop.anim(v.vlucht.eet() ? "eet" : v.vlucht.duikt() ? "duik" : "vlieg");
        }
        if (at) {
            // One particle every 8 ticks while eating.
            if (t % 8 == 0) {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, v.vlucht.pos.x,
                        v.vlucht.pos.y + 0.5, v.vlucht.pos.z, 1, 0.2, 0.2, 0.2, 0);
            }
            return;
        }

        // snackkramen: bij aankomst eet de valk even en breekt het rijtje af
        boolean bij = false;
        for (int k = 0; k < 2; k++) {
            // Within 3 blocks (squared distance 9) of a point one block above either stand.
            bij |= ValkVlucht.kraam(k, platform).add(0, 1, 0).distanceToSqr(v.vlucht.pos) < 9;
        }
        if (bij && v.uitKraam) {
            v.uitKraam = false;
            v.reeks = 0;
            v.vlucht.smul();
            p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.valk.snack")
                    .withStyle(ChatFormatting.GOLD));
            geluid(p, SoundEvents.GENERIC_EAT, 0.8f, 1.2f);
            return;
        }
        // Leaving the radius re-arms the stands for the next arrival.
        v.uitKraam = !bij;

        // Last catch at tick 100 means the streak resets at tick 151.
        if (v.reeks > 0 && t - v.laatst > RIJTJE_TIJD) {
            v.reeks = 0;
        }
        for (int i = 0; i < ballon.length; i++) {
            if (t < sinds[i]) continue;
            // Catch radius 1.2 blocks (1.44 squared) around a point 0.4 above the balloon's base;
            // several balloons can be caught in one tick.
            if (waar(i).add(0, 0.4, 0).distanceToSqr(v.vlucht.pos) < 1.44) vang(d, p, v, i, t);
        }
    }

    /**
     * Wat de vlieghoek volgt: het punt {@link ValkVlucht#KIJK} blokken voor je blik, of de zichtbare
     * ballon die binnen 6 graden het best in je blik ligt.
     */
    private Vec3 kijkpunt(ServerPlayer p) {
        Vec3 oog = p.getEyePosition();
        Vec3 k = p.getLookAngle();
        Vec3 beste = oog.add(k.scale(ValkVlucht.KIJK));
        // Starts at cos 6 degrees, about 0.9945; a larger dot product means a smaller angle, so
        // the best-aligned balloon wins.
        double bd = Math.cos(Math.toRadians(6));
        for (int i = 0; i < ballon.length; i++) {
            if (tikken() < sinds[i]) continue;
            Vec3 naar = waar(i).add(0, 0.4, 0);
            double c = naar.subtract(oog).normalize().dot(k);
            if (c > bd) {
                bd = c;
                beste = naar;
            }
        }
        return beste;
    }

    private void vang(Deelnemer d, ServerPlayer p, Valk v, int i, int t) {
        // Without steering the balloon also stays in place and the streak is untouched.
        if (!d.invoer) return; // zonder stuur geen punt
        boolean goud = ValkVlucht.goud(seed, i, beurt[i]);
        Vec3 w = waar(i);
        // The streak grows before the bonus check, so the fifth, tenth and later multiples get
        // RIJTJE_BONUS.
        int n = goud ? 3 : 1;
        v.reeks++;
        v.laatst = t;
        if (v.reeks % RIJTJE == 0) {
            n += RIJTJE_BONUS;
            p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.valk.rijtje",
                    RIJTJE_BONUS).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        d.score += n;
        level.sendParticles(new DustParticleOptions(goud ? 0xffd54a : 0xff9fd0, 1.4f),
                w.x, w.y + 0.4, w.z, 16, 0.3, 0.3, 0.3, 0);
        level.playSound(null, w.x, w.y, w.z, SoundEvents.CHICKEN_EGG, SoundSource.PLAYERS, 0.6f, 1.7f);
        // Bell pitch rises 0.1 per streak step, up to 1.8 at eight; gold is always 1.8.
        geluid(p, SoundEvents.NOTE_BLOCK_BELL, 0.8f,
                goud ? 1.8f : 1f + 0.1f * Math.min(8, v.reeks));
        // A new beurt gives a new orbit and gold roll, and sinds hides the balloon for TERUG, 240
        // ticks.
        beurt[i]++;
        sinds[i] = t + TERUG;
        weg(ballon[i]);
        ballon[i] = null;
    }

    @Override
    protected void gebruik(Deelnemer d, ServerPlayer p, LeenItem item) {
        // Sound only when startDuik accepts, that is when the cooldown is over and the falcon is
        // not eating.
        if (valk(d).vlucht.startDuik()) {
            geluid(p, Holder.direct(SoundEvents.PHANTOM_SWOOP), 0.5f, 1.6f);
        }
    }

    @Override
    protected void klik(Deelnemer d, ServerPlayer p, int knop) {
        // Every button counts as a glove use.
        gebruik(d, p, Z8SpelenRegistry.HANDSCHOEN.get());
    }

    @Override
    protected void hud(Deelnemer d, CompoundTag tag) {
        Valk v = valk(d);
        // Shows progress in the current row: a streak of 7 shows 2 of 5.
        regel(tag, Component.translatable("vadsrijk.z8spelen." + (v.vlucht.eet() ? "valk.hud.eet" : "valk.hud"),
                v.reeks % RIJTJE, RIJTJE));
    }

    /** dichtstbijzijnde zichtbare ballon bij een punt, iets boven zijn midden. */
    Vec3 dichtst(Vec3 bij) {
        // Fallback when no balloon is visible.
        Vec3 beste = platform.add(0, 8, 0);
        double bd = 1e9;
        for (int i = 0; i < ballon.length; i++) {
            if (tikken() < sinds[i]) continue;
            if (waar(i).distanceToSqr(bij) < bd) {
                bd = waar(i).distanceToSqr(bij);
                beste = waar(i);
            }
        }
        return beste.add(0, 0.4, 0);
    }
}
