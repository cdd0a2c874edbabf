/*
 * Abstract server-side base for the zone-5 monsters. A subclass supplies `soort()` and `naam()`,
 * and the rest follows from those. `tick` sets a leader name once and shows a tip to a nearby
 * target player. `opPlof` plays a poof effect chosen by `Soort`, then hides the mob and may spawn
 * split-offs. The static helpers (`inStrook`, `richting`, `duw`, `status`) give subclasses a
 * shared toolkit for area attacks: test whether a point lies in a flat strip, get a flat
 * direction, and push or debuff a victim.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Z2Wezen;

/**
 * Basis voor de {@code z5wezens:*}-mobs: hogere statlijn ({@link #vads5}/{@link #schade5}),
 * een eigen {@link Soort} met bijpassend plof-effect, leider-namen en een korte tip.
 */
public abstract class Z5Wezen extends Z2Wezen {

    /**
     * Picks both the `Aard` and the poof effect: only `MIKA` maps to `Aard.MIKA`, while `GRAUW`
     * and `GUH` both become `BEEST`.
     */
    public enum Soort { GRAUW, MIKA, GUH }

    /** Is de leider-naam (uit een "leider_…"-spawner) al gezet? Eénmalig per instantie. */
    private boolean benoemd;

    protected Z5Wezen(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override protected boolean hogeZone() { return true; }

    public abstract Soort soort();

    @Override
    public Aard aard() {
        return soort() == Soort.MIKA ? Aard.MIKA : Aard.BEEST;
    }

    /** Leven-formule: +30% per level boven 1. */
    protected static double vads5(double basis, int level) { return basis * (1.0 + 0.30 * (level - 1)); }

    /** Schade-formule: +22% per level boven 1. */
    protected static double schade5(double basis, int level) { return basis * (1.0 + 0.22 * (level - 1)); }

    /** Beloning-XP: de level-beloning gedeeld door 55, maal {@code stappen}, minstens 1. */
    protected int xp5(double stappen) {
        // Clamps the level to 1..99 before the lookup, so `Levels.beloningXp` only ever sees that
        // range.
        int lvl = Math.max(1, Math.min(99, mobLevel()));
        // Example: a level reward of 550 gives 550 / 55 = 10 XP with `stappen` 1.0, or 5 with 0.5.
        // Any result that rounds below 1 is raised to 1.
        return (int) Math.max(1, Math.round(Levels.beloningXp(lvl) / 55.0 * stappen));
    }

    @Override public int xp() { return xp5(1.0); }
    /**
     * The key is built from `naam()`; a mob named "x" uses table "z5wezens:x".
     */
    @Override @Nullable public String lootTabel() { return "z5wezens:" + naam(); }
    /**
     * No tip through this hook; `tick` shows its own tip key built from `naam()`.
     */
    @Override protected String tip() { return null; }
    @Override public Element standaardElement() { return Element.NATUUR; }

    @Override
    public void tick() {
        // The parent tick runs first and on both sides; everything below is server-only.
        super.tick();
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;
        // Once the mob has poofed, it no longer gets a name or shows tips.
        if (geplofd()) return;
        // Leider: naam uit de spawner-sleutel, één keer gezet.
        if (!benoemd && spawner.startsWith("z5wezens:leider_")) {
            benoemd = true;
            setCustomName(Component.translatable("vadsrijk.z5wezens.leider." + spawner.substring("z5wezens:leider_".length())));
        }
        // Elke seconde: tip voor het doelwit als die dichtbij is.
        if (tickCount % 20 == 0 && getTarget() instanceof ServerPlayer p && distanceTo(p) < 14.0F) {
            Tips.toon(p, "vadsrijk.z5wezens.tip." + naam());
        }
    }

    @Override
    protected void standaardDoelen(double snelheid, boolean alarm) {
        // Lower numbers win: floating comes first, then melee; strolling and looking only fill
        // idle time.
        goalSelector.addGoal(0, new FloatGoal(this));
        // The `true` makes the mob keep chasing its target even when it loses sight of it.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, snelheid, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        HurtByTargetGoal h = new HurtByTargetGoal(this);
        // With `alarm`, `setAlertOthers` makes nearby mobs join in when this one is hurt;
        // otherwise only the hurt mob retaliates.
        targetSelector.addGoal(1, alarm ? h.setAlertOthers() : h);
        // Runs after retaliation, so a mob that was hit targets its attacker before the general
        // aggro goal.
        targetSelector.addGoal(2, new RijkWezen.Aggro(this));
    }

    /** Eigen plof-effect per soort; daarna onzichtbaar, en splijtende mobs laten 2 kleintjes achter. */
    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) return;
        Vec3 p = position();
        // Width and height scale each effect's spread, so larger mobs get a wider cloud.
        float breed = getBbWidth(), hoog = getBbHeight();
        switch (soort()) {
            // `GRAUW` centres its cloud at half the mob's height rather than at its feet.
            case GRAUW -> grauwePluis(sl, p.add(0, hoog / 2.0f, 0), breed, hoog);
            case MIKA -> {
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y + 0.8, p.z, 40, breed / 2 + 0.3, 0.8, breed / 2 + 0.3, 0.04);
                sl.sendParticles(ParticleTypes.POOF, p.x, p.y + 0.8, p.z, 25, breed / 2, 0.6, breed / 2, 0.06);
                sl.playSound(null, p.x, p.y, p.z, SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.0f, 1.5f);
                // One of four translated lines (index 0–3) is chosen at random and floats 0.5
                // above the mob's head.
                Getallen.tekst(sl, p.x, p.y + hoog + 0.5, p.z,
                        Component.translatable("vadsrijk.z5wezens.mika.weg." + getRandom().nextInt(4)), 0.85f);
            }
            case GUH -> sl.sendParticles(ParticleTypes.HEART, p.x, p.y + hoog, p.z, 6, 0.4, 0.3, 0.4, 0.0);
        }
        // The mob is only hidden here, not removed.
        setInvisible(true);
        // Only full-size splitting mobs split, so split-offs never split again. Each of the two
        // gets one level less, with a floor of 1: level 5 gives 4, level 1 stays 1.
        if (affixen.contains(Affix.SPLITSEND) && !klein()) {
            for (int i = 0; i < 2; i++) splits(sl, getType(), Math.max(1, mobLevel() - 1), true, i);
        }
    }

    /** Grijze en witte pluis-wolk met een wol-breekgeluid. */
    public static void grauwePluis(ServerLevel sl, Vec3 p, double breed, double hoog) {
        // Dust and ash spread over half the given box and the smaller puffs over a third, which
        // makes the cloud densest at its centre.
        sl.sendParticles(new DustParticleOptions(0x9A9AA6, 2.0f), p.x, p.y, p.z, 60, breed / 2, hoog / 2, breed / 2, 0.05);
        sl.sendParticles(ParticleTypes.WHITE_ASH, p.x, p.y, p.z, 50, breed / 2, hoog / 2, breed / 2, 0.1);
        sl.sendParticles(ParticleTypes.CLOUD, p.x, p.y, p.z, 12, breed / 3, hoog / 3, breed / 3, 0.04);
        sl.sendParticles(new DustParticleOptions(0xFF8AD0, 1.0f), p.x, p.y, p.z, 8, breed / 3, hoog / 3, breed / 3, 0.0);
        sl.playSound(null, p.x, p.y, p.z, SoundEvents.WOOL_BREAK, SoundSource.HOSTILE, 2.0f, 0.7f);
    }

    /** Toont een vertaalde tekst boven het hoofd van dit wezen. */
    protected void zegBoven(ServerLevel sl, String key) {
        // Uses the same 0.5-block offset above the bounding box as the `MIKA` poof text.
        Getallen.tekst(sl, getX(), getY() + getBbHeight() + 0.5, getZ(),
                Component.translatable("vadsrijk.z5wezens." + key), 0.85f);
    }

    // ---- Gedeelde wapens ----

    /** Geef een status-effect. */
    protected static void status(LivingEntity slachtoffer, Status s, int ticks, double geluk, LivingEntity bron) {
        Statussen.geef(slachtoffer, s, ticks, geluk, bron);
    }

    /** Ligt {@code punt} in de horizontale strook vanaf {@code van} in {@code richting}
     *  ({@code lengte} lang, {@code breedte} breed, binnen 3 blokken hoogteverschil)? */
    protected static boolean inStrook(Vec3 van, Vec3 richting, double lengte, double breedte, Vec3 punt) {
        // Removes height from the offset, so the strip test is flat; height is checked separately
        // at the end.
        Vec3 d = punt.subtract(van).multiply(1, 0, 1);
        // `langs` projects onto the direction; `dwars` is the distance from the centre line along
        // the perpendicular (-z, x), which assumes a unit-length `richting`. Example: from origin,
        // direction (0,0,1), point (1,0,5) gives `langs` 5 and `dwars` 1.
        double langs = d.dot(richting), dwars = Math.abs(d.x * -richting.z + d.z * richting.x);
        // Adds a half-block margin at both ends and 0.4 at the sides. With `lengte` 6 and
        // `breedte` 2 the example point passes, since 5 < 6.5 and 1 < 1.4.
        return langs > -0.5 && langs < lengte + 0.5 && dwars < breedte / 2.0 + 0.4 && Math.abs(punt.y - van.y) < 3;
    }

    /** Vlakke richting v1→v2 (of +z bij geen afstand). */
    protected static Vec3 richting(Vec3 v1, Vec3 v2) {
        Vec3 d = v2.subtract(v1).multiply(1, 0, 1);
        // Flat offsets under 0.01 squared (0.1 block) fall back to +z, so a zero vector is never
        // normalized.
        return d.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : d.normalize();
    }

    /** Zet een snelheidsvector op het doelwit. */
    protected static void duw(LivingEntity doelwit, Vec3 vector) {
        doelwit.setDeltaMovement(vector);
        // Flags the entity so the new velocity is synced to clients; without this a pushed player
        // would not move on their own screen.
        doelwit.hurtMarked = true;
    }
}
