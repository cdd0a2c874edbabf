/*
 * Gives zone-4 creatures their shared behaviour on top of RijkWezen. Health and damage scale
 * linearly with mob level, the default element is water, and the loot table id and tip keys are
 * built from naam(). When vliegt() is true, navigation and strolling are skipped and each server
 * tick vliegTick sets the velocity toward stuur(), the home point or a wander point held above
 * ground or fluid. Gravity stays off until the creature has popped. On a pop, mika creatures
 * smoke, call out to nearby players and are discarded a few ticks later, while others defer to the
 * superclass and add bubbles.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.wezens.mob;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Xp;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4WezensPlekken;

/**
 * Basis voor een Zone 4-wezen: water-element, loot uit "z4wezens", optioneel vliegend.
 *
 * Vliegende wezens gebruiken geen navigatie of wandel-goals en hebben geen zwaartekracht tot ze geplofd zijn; [vliegt] + optionele [stuur] bepalen de beweging.
 */
public abstract class Z4Wezen extends RijkWezen {
    /** Zwerfhoek voor vliegende wezens zonder stuurdoel. */
    private double hoek;

    protected Z4Wezen(final EntityType<? extends Monster> type, final Level level) {
        super(type, level);
        // Flyers start without gravity here; the isNoGravity override below also keeps it off
        // until the creature has popped.
        if (vliegt()) {
            setNoGravity(true);
        }
    }

    @Override
    protected boolean hogeZone() {
        return true;
    }

    public abstract String naam();

    protected abstract double hpBasis();

    /** Basisschade op level 1. */
    protected abstract double klapBasis();

    /** Vermenigvuldiger op de mob-XP. */
    protected double xpGewicht() {
        return 1.0;
    }

    /** Mika-wezens worden niet ontvadst maar verdwijnen bij plof. */
    public boolean mika() {
        return false;
    }

    /** Vliegende wezens sturen zelf via [stuur] in plaats van navigatie. */
    public boolean vliegt() {
        return false;
    }

    @Override
    protected double basisVads(final int mobLevel) {
        // Level 1 gives exactly hpBasis(); for example, a base of 40 at level 5 gives 40 * (1 +
        // 1.2) = 88.
        return hpBasis() * (1.0 + 0.3 * (mobLevel - 1));
    }

    @Override
    protected double basisSchade(final int mobLevel) {
        // A base of 6 at level 6 gives 6 * (1 + 1.1) = 12.6.
        return klapBasis() * (1.0 + 0.22 * (mobLevel - 1));
    }

    @Override
    public int xp() {
        // The result is rounded and never below 1; a level XP of 2 with weight 0.3 gives
        // round(0.6) = 1.
        return (int) Math.max(1, Math.round(Z3Xp.mob(mobLevel()) * xpGewicht()));
    }

    @Override
    @Nullable
    public String lootTabel() {
        // beloon also tries this id with "_elite" appended for elite creatures.
        return "z4wezens:" + naam();
    }

    @Override
    public Element standaardElement() {
        return Element.WATER;
    }

    /** Mika-wezens worden niet ontvadst. */
    @Override
    public void stelIn(final int mobLevel, @Nullable final Element element, final boolean elite, final Set<Affix> affixen) {
        super.stelIn(mobLevel, element, elite, affixen);
        // Runs after super.stelIn, so the ontvadst flag ends up as the inverse of mika() whatever
        // the superclass set.
        zetOntvadst(!mika());
    }

    @Override
    protected String tip() {
        return null;
    }

    @Override
    protected SoundEvent piepGeluid() {
        return mika() ? SoundEvents.OCELOT_HURT : SoundEvents.SLIME_SQUISH_SMALL;
    }

    // Vlieg-framework

    @Override
    public boolean isNoGravity() {
        // A popped flyer regains gravity and falls; non-flyers keep the superclass behaviour.
        return vliegt() ? !geplofd() : super.isNoGravity();
    }

    @Override
    protected void checkFallDamage(final double y, final boolean onGround, final BlockState state,
                                   final BlockPos pos) {
        // Flyers never take fall damage, even when they fall after popping.
        if (!vliegt()) {
            super.checkFallDamage(y, onGround, state, pos);
        }
    }

    @Override
    protected boolean gebruiktNavigatie() {
        // tick() reads this to decide whether to path home in a safe spot.
        return !vliegt();
    }

    /**
     * Vliegdoel voor dit wezen, of null om naar huis te gaan of rond te zwerven. Alleen gebruikt als [vliegt] aan is.
     */
    @Nullable
    protected Vec3 stuur(final ServerLevel sl, @Nullable final LivingEntity doel) {
        return null;
    }

    /** Vlieghoogte boven grond of water. */
    protected double vliegHoogte() {
        return 2.5;
    }

    /** Maximale vliegsnelheid per tick. */
    protected double vliegSnelheid() {
        return 0.16;
    }

    @Override
    protected void registerGoals() {
        // No melee or stroll goal is added for flyers here; movement comes from vliegTick, called
        // in tick().
        if (vliegt()) {
            // geen navigatie of wandel-goals; beweging gaat via vliegTick
            goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0f));
            targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
            targetSelector.addGoal(2, new RijkWezen.Aggro(this));
        } else {
            doelen();
        }
    }

    /** Goals voor niet-vliegende wezens; subklassen kunnen overschrijven. */
    protected void doelen() {
        standaardDoelen(1.0, true);
    }

    /** Stuurt naar [stuur] (of huis/zwerfpunt), blijft boven grond of water en kijkt naar het doel. */
    private void vliegTick(final ServerLevel sl) {
        // While stil() holds, the velocity is halved each tick, so the creature brakes instead of
        // stopping dead.
        if (stil()) {
            setDeltaMovement(getDeltaMovement().scale(0.5));
            return;
        }

        // Dead targets and creative or spectator players are dropped, so stuur receives null for
        // them.
        final LivingEntity doel = geldig(getTarget()) ? getTarget() : null;
        if (doel == null && getTarget() != null) {
            setTarget(null);
        }

        Vec3 wil = stuur(sl, doel);
        final double g = grondOfWater(position());
        if (wil == null) { // geen stuurdoel: naar huis, anders rondzwerven
            final Vec3 thuis = thuisDoel();
            // The wander angle changes only every 60 ticks. In between, the point is 2.5 blocks
            // from the current position along the same angle, so the creature drifts in a straight
            // line.
            if (tickCount % 60 == 0) {
                hoek = getRandom().nextDouble() * Math.PI * 2;
            }
            wil = thuis != null
                  ? thuis
                  : position().add(Math.cos(hoek) * 2.5, 0, Math.sin(hoek) * 2.5);
            // The height is measured under the current position, not under wil. The sine term bobs
            // 0.6 blocks up and down over about 126 ticks (2π / 0.05).
            wil = new Vec3(wil.x, g + vliegHoogte() + Math.sin(tickCount * 0.05) * 0.6, wil.z); // zachte deining in hoogte
        }

        final double gw = grondOfWater(wil);
        // The target height is clamped to at least 0.8 above the ground or fluid under the target,
        // so stuur targets below the surface are lifted.
        final Vec3 naar = new Vec3(wil.x - getX(), Math.max(wil.y, gw + 0.8) - getY(), wil.z - getZ());
        final double snel = vliegSnelheid() * (affixen.contains(Affix.SNEL)
                                               ? 1.4
                                               : 1.0);
        // The step is capped at snel; with SNEL, 0.16 * 1.4 = 0.224, so a distance of 3 becomes a
        // 0.224-long step while shorter ones pass unchanged.
        final Vec3 v = naar.lengthSqr() > snel * snel
                       ? naar.normalize().scale(snel)
                       : naar;
        // With a constant v, the velocity settles at 0.5v / (1 - 0.6) = 1.25v, so the default
        // cruise speed is about 0.2 blocks per tick.
        setDeltaMovement(getDeltaMovement().scale(0.6).add(v.scale(0.5))); // glijdende vlucht
        if (doel != null) {
            lookAt(doel, 30f, 30f);
        } else if (naar.horizontalDistanceSqr() > 0.01) {
            // The 0.01 threshold (0.1 block horizontally) leaves the yaw alone when nearly on
            // target; atan2(-x, z) is the inverse of voor().
            setYRot((float) Math.toDegrees(Math.atan2(-naar.x, naar.z)));
        }
        setYBodyRot(getYRot());
    }

    // Tick en plof

    @Override
    public void tick() {
        super.tick();
        // super.tick() has already run on both sides; the rest of this method runs only on the
        // server.
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) {
            return;
        }

        if (geplofd()) {
            // A popped mika creature is removed once plofTicks reaches 4, having been made
            // invisible in opPlof; other popped creatures skip all logic below.
            if (mika() && plofTicks() >= 4) {
                discard();
            }
            return;
        }

        if (vliegt() && !isNoAi()) {
            vliegTick(sl);
        }
        // in een veilige plek: doel loslaten en terug naar huis
        if (tickCount % 20 == 7 && !spawner.isEmpty() && Z4WezensPlekken.veilig(getX(), getY(), getZ())) {
            setTarget(null);
            final Vec3 t = thuisDoel();
            if (t != null && gebruiktNavigatie()) {
                getNavigation().moveTo(t.x, t.y, t.z, 1.2);
            }
        }

        // tip voor een speler die dit wezen van dichtbij bevecht
        if (tickCount % 20 == 0 && getTarget() instanceof ServerPlayer p && distanceTo(p) < 14f) {
            nl.qualero.guhs.feature.vadsrijk.kern.Tips.toon(p, "vadsrijk.z4wezens.tip." + naam());
        }
    }

    // Beloning

    @Override
    protected void beloon(final ServerLevel sl, final Set<ServerPlayer> helpers) {
        final String id = lootTabel();
        // Small (klein) creatures and a null id get no table; elites use the "_elite" table when
        // it exists, otherwise the base one.
        final LootTabel t = id == null || klein()
                            ? null
                            : elite() && LootTabellen.van(id + "_elite") != null
                              ? LootTabellen.van(id + "_elite")
                              : LootTabellen.van(id);
        // For example, a base XP of 10 gives 30 for an elite, round(4.0) = 4 for a small creature
        // and 12 for a small elite.
        final int xp = (int) Math.round(xp() * (elite()
                                                ? 3
                                                : 1) * (klein()
                                                        ? 0.4
                                                        : 1.0));
        Spelers.geefXpGroep(helpers, xp, "mob", mobLevel());
        for (final ServerPlayer p : helpers) {
            // Every helper gets this counter raised, even when there is no loot table.
            Spelers.data(p).opgevrolijkt++;
            if (t == null) {
                continue;
            }
            // Each helper rolls the table separately, so loot is per player; it drops half a block
            // above the creature, with the final argument 1 for elites.
            final LootTabel.Resultaat r = t.rol(mobLevel(), getRandom());
            final List<ItemStack> items = new ArrayList<>(r.items());
            LootBundel.laatVallen(p, position().add(0, 0.5, 0), new LootTabel.Resultaat(items, r.munten()),
                    elite()
                    ? 1
                    : 0);
        }
    }

    // Plof

    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        // Mika creatures skip super.opPlof entirely.
        if (mika()) { // rook en verdwijnen, geen bellen
            final double w = getBbWidth();
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.8, getZ(), 40, w / 2 + 0.3, 0.8,
                    w / 2 + 0.3, 0.04);
            sl.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.8, getZ(), 25, w / 2, 0.6, w / 2, 0.06);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1f, 1.5f);
            // One of four message keys (suffix 0 to 3) is chosen once and shown as an overlay to
            // every player within 24 blocks, compared squared (576).
            final Component roep = Component.translatable("vadsrijk.z4wezens.mika.weg." + getRandom().nextInt(4));
            for (final ServerPlayer p : sl.players()) {
                if (p.distanceToSqr(this) < 24d * 24) {
                    p.sendOverlayMessage(roep);
                }
            }
            // Staying invisible covers the ticks until tick() discards the creature at plofTicks
            // 4.
            setInvisible(true); // wordt na enkele ticks verwijderd in tick()
            return;
        }
        super.opPlof();
        sl.sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY() + getBbHeight() * 0.5, getZ(), 12, getBbWidth() * 0.5,
                getBbHeight() * 0.4, getBbWidth() * 0.5, 0.02);
    }

    // Helpers voor subklasse-[stuur]/doelen

    /** Standaard-goals; [alarm] waarschuwt soortgenoten bij een aanval. */
    protected void standaardDoelen(final double snelheid, final boolean alarm) {
        // Floating has the highest priority, then melee at the given speed; strolling, looking at
        // players and looking around fill the idle slots.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, snelheid, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        final HurtByTargetGoal h = new HurtByTargetGoal(this);
        // With alarm set, being hurt also alerts nearby creatures of the same kind.
        targetSelector.addGoal(1, alarm
                                  ? h.setAlertOthers()
                                  : h);
        targetSelector.addGoal(2, new RijkWezen.Aggro(this));
    }

    /** Horizontale kijkrichting (y=0). */
    protected Vec3 voor() {
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0), matching the yaw that vliegTick sets
        // from a direction.
        final double a = Math.toRadians(getYRot());
        return new Vec3(-Math.sin(a), 0, Math.cos(a));
    }

    protected int klapRond(final Vec3 midden, final double r, final double factor, final Schade.Soort soort,
                           final String skill) {
        // Hits each player returned by spelersRond once with the same factor, type and skill, and
        // returns how many were hit.
        int n = 0;
        for (final Player p : spelersRond(midden, r)) {
            klap(p, factor, soort, skill);
            n++;
        }
        return n;
    }

    /** Y van de bovenste vaste grond. */
    protected double grond(final Vec3 v) {
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        final int x = Mth.floor(v.x);
        final int z = Mth.floor(v.z);
        // Scans from 6 above v down to just above 30 below. It tests the block at y - 1, so the
        // returned y is the standing height on top of it; for v.y = 64.5 the scan runs from 70 to
        // 35. When no solid block is found, v.y itself is returned.
        for (int y = Mth.floor(v.y) + 6; y > v.y - 30; y--) {
            m.set(x, y - 1, z);
            if (!level().getBlockState(m).getCollisionShape(level(), m).isEmpty()) {
                return y;
            }
        }
        return v.y;
    }

    /** Y van de bovenste vaste grond of vloeistof; zonder treffer 4 onder v. */
    protected double grondOfWater(final Vec3 v) {
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        final int x = Mth.floor(v.x);
        final int z = Mth.floor(v.z);
        for (int y = Mth.floor(v.y) + 6; y > v.y - 30; y--) {
            m.set(x, y - 1, z);
            // Same scan as grond, but a non-empty fluid also counts, so flyers hover over water
            // surfaces.
            if (!level().getBlockState(m).getCollisionShape(level(), m).isEmpty() || !level().getFluidState(m)
                                                                                             .isEmpty()) {
                return y;
            }
        }
        return v.y - 4;
    }

    protected static boolean geldig(@Nullable final LivingEntity l) {
        // Null and dead entities are rejected, as are players in creative or spectator mode.
        return l != null && l.isAlive() && !(l instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    /** Grijze stofdeeltjes boven het hoofd. */
    protected void mopper(final ServerLevel sl) {
        // Sends four dust particles 0.2 above the top of the bounding box, with a small horizontal
        // spread and zero speed.
        sl.sendParticles(new DustParticleOptions(0x8C8296, 1.2f), getX(), getY() + getBbHeight() + 0.2, getZ(), 4, 0.2,
                0.1, 0.2, 0);
    }
}
