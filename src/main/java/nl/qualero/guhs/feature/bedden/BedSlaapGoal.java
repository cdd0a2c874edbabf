/*
 * Lets a tame animal walk to a sleeping spot of its kind and lie in it at night while its owner is
 * near. canUse polls on a random cooldown, checks eligibility in mag and asks Vakjes.zoek for a
 * spot within ZOEK blocks. start stores the spot key in persistent data and paths there, tick
 * walks until close enough, then inslapen pins the mob in place, and stop undoes the sleep flags
 * and the key. The slaapt field is read by the static slaaptInVakje. UUIDs in TEST_NACHT count as
 * night and skip the owner check.
 */
package nl.qualero.guhs.feature.bedden;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.huisje.Huisjes;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.vadswoud.VadswoudFeature;

/**
 * Een tam beest dat 's nachts, met zijn baasje in de buurt, een vakje van zijn
 * soort zoekt, erheen loopt en erin gaat liggen.
 */
public class BedSlaapGoal extends Goal {

    /** Zoekafstand voor een vakje. */
    public static final int ZOEK = 12;
    /** Tests laten een wezen hier toe ongeacht de dag/nacht-stand. */
    public static final Set<UUID> TEST_NACHT = ConcurrentHashMap.newKeySet();

    private final TamableAnimal mob;
    private final Vakjes.Soort soort;
    /**
     * Chosen by canUse, cleared in stop; tick does nothing while it is null.
     */
    private @Nullable Vakjes.Plek plek;
    /** Ligt het beest al in het bed? */
    private boolean slaapt;
    /**
     * Calls to canUse left before the next search.
     */
    private int cooldown;
    /**
     * Ticks spent walking; canContinueToUse ends the goal at 400.
     */
    private int lopen;

    public BedSlaapGoal(TamableAnimal mob, Vakjes.Soort soort) {
        this.mob = mob;
        this.soort = soort;
        // A first delay of 20 to 99 ticks spreads the first searches of mobs created at the same
        // time.
        this.cooldown = 20 + mob.getRandom().nextInt(80);
        // With these flags the goal selector keeps other goals that use movement, jumping or
        // looking from running alongside this one.
        setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
    }

    /** Ligt dit wezen in een gewoon bed of mandje te slapen? */
    public static boolean slaaptInVakje(TamableAnimal mob) {
        // Only running goals count, so a mob whose BedSlaapGoal has stopped is never reported as
        // sleeping.
        return mob.goalSelector.getAvailableGoals().stream().anyMatch(w -> {
            if (!w.isRunning()) return false;
            Goal g = w.getGoal();
            return g instanceof BedSlaapGoal bs && bs.slaapt;
        });
    }

    private boolean nacht() {
        return TEST_NACHT.contains(mob.getUUID()) || mob.level().isDarkOutside();
    }

    private boolean mag() {
        if (!mob.isTame() || mob.isOrderedToSit() || mob.isPassenger() || mob.isVehicle()
                || mob.isLeashed() || mob.getTarget() != null || mob.isInLove() || mob.isInWater()
                || !nacht())
            return false;
        // Een Guh die ergens bewoner is, slaapt niet in een vakje.
        if (mob instanceof GuhEntity g && (Huisjes.isBewoner(g)
                || GuhHooks.isBewoner(g)))
            return false;
        LivingEntity baas = mob.getOwner();
        // The owner must be in the same level and closer than 24 blocks; UUIDs in TEST_NACHT pass
        // without any owner.
        return TEST_NACHT.contains(mob.getUUID())
                || (baas != null && baas.level() == mob.level() && baas.distanceTo(mob) < 24.0F);
    }

    @Override
    public boolean canUse() {
        // Counts down on each call and only searches once it reaches 0; the next wait is then 100
        // to 199 calls whether or not a spot is found. Starting from 20, the 20th call is the
        // first to search.
        if (--cooldown > 0) return false;
        cooldown = 100 + mob.getRandom().nextInt(100);
        if (!mag() || !(mob.level() instanceof ServerLevel level)) return false;
        Optional<Vakjes.Plek> p = Vakjes.zoek(level, mob, soort, ZOEK);
        plek = p.orElse(null);
        return plek != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Ends the goal when the spot is gone, eligibility fails, walking has lasted 400 ticks, or
        // the mob is hurt (hurtTime above 0).
        return plek != null && mag() && lopen < 400 && mob.hurtTime == 0
                && mob.level() instanceof ServerLevel l && Vakjes.bestaat(l, plek.sleutel());
    }

    @Override
    public void start() {
        this.lopen = 0;
        this.slaapt = false;
        // Onthoud welk vakje dit beest gebruikt.
        mob.getPersistentData().putString("guhs_bedden_vakje", plek.sleutel());
        mob.getNavigation().moveTo(plek.pos().x, plek.pos().y, plek.pos().z, 1.0);
    }

    @Override
    public void stop() {
        // Sleep flags are only reset if inslapen actually ran.
        if (slaapt) {
            if (mob instanceof GuhEntity g) GuhHooks.zet(g, 4096, false);
            if (mob instanceof BlubGuhEntity b) b.setSlaapt(false);
        }
        slaapt = false;
        mob.getPersistentData().remove("guhs_bedden_vakje");
        // Waar een bevel opgaat blijft het zitten; anders staat hij weer op.
        if (!mob.isOrderedToSit()) mob.setInSittingPose(false);
        plek = null;
        // After any stop, the next search waits at least 100 calls.
        cooldown = 100;
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (plek == null) return;
        Vec3 doel = plek.pos();
        double dx = mob.getX() - doel.x, dz = mob.getZ() - doel.z;
        // Horizontal distance only; height is checked separately.
        double plat = Math.sqrt(dx * dx + dz * dz);

        if (!slaapt) {
            lopen++;
            // Lies down within 1.4 blocks horizontally and 1.6 vertically, or within 3.0
            // horizontally once walking has passed 200 ticks, so a mob that cannot reach the exact
            // spot still sleeps. Otherwise it re-paths every 20 ticks or when navigation has
            // finished.
            if ((plat < 1.4 && Math.abs(mob.getY() - doel.y) < 1.6) || (plat < 3.0 && lopen > 200)) {
                inslapen();
            } else if (lopen % 20 == 0 || mob.getNavigation().isDone()) {
                mob.getNavigation().moveTo(doel.x, doel.y, doel.z, 1.0);
            }
            return;
        }

        // Liggen: stilstaan en zo nodig terugzetten op de plek.
        mob.getNavigation().stop();
        // Snaps back when it drifts more than 0.25 blocks horizontally or 0.3 vertically.
        if (plat > 0.25 || Math.abs(mob.getY() - doel.y) > 0.3)
            mob.snapTo(doel.x, doel.y, doel.z, plek.yaw() + 180.0F, 0.0F);
        mob.setDeltaMovement(Vec3.ZERO);
        // Zzz-deeltjes, behalve bij de Blub.
        if (!(mob instanceof BlubGuhEntity) && mob.level() instanceof ServerLevel zl && mob.tickCount % 50 == 0)
            zl.sendParticles(VadswoudFeature.GUH_ZZZ.get(), mob.getX(), mob.getY() + mob.getBbHeight() + 0.2,
                    mob.getZ(), 1, 0.12, 0.05, 0.12, 0.0);
    }

    /** Gaat in het vakje liggen. */
    private void inslapen() {
        slaapt = true;
        Vec3 doel = plek.pos();
        mob.getNavigation().stop();
        // Faces opposite to plek.yaw; stop later clears the sitting pose set here unless the mob
        // was ordered to sit.
        mob.snapTo(doel.x, doel.y, doel.z, plek.yaw() + 180.0F, 0.0F);
        mob.setYHeadRot(plek.yaw() + 180.0F);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.setInSittingPose(true);
        if (mob instanceof GuhEntity g) GuhHooks.zet(g, 4096, true);
        if (mob instanceof BlubGuhEntity b) b.setSlaapt(true);
    }

}
