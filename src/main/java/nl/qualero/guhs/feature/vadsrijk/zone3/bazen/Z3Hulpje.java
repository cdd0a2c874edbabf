package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Hulpje van een zone-3-baas: een matroos, een kloddertje of een schimmelbol.
 *
 * <p>Matroos en schimmelbol vallen het doel van de baas aan; het kloddertje vecht niet en kruipt
 * naar {@link #eiDoel}. Zonder levende baas verdwijnt het hulpje.
 */
public class Z3Hulpje extends VadsrijkMob implements GeoEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** De baas die dit hulpje opriep. */
    @Nullable
    private UUID baas;

    /** Het kloddertje kruipt naar hier; bereiken meldt het bij de baas.
     *  Niet bewaard: het hulpje wordt zelf ook niet opgeslagen. */
    @Nullable
    public Vec3 eiDoel;

    public Z3Hulpje(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /**
     * Any type other than MATROOS or KLODDERTJE counts as schimmelbol, so every string switch on
     * soort() falls through to the schimmelbol branch for it.
     */
    public String soort() {
        return getType() == Z3BazenRegistry.MATROOS.get() ? "matroos"
                : getType() == Z3BazenRegistry.KLODDERTJE.get() ? "kloddertje" : "schimmelbol";
    }

    /**
     * Returns null when the type cannot be created, so callers must check. Level example: a boss
     * at level 30 gives 26, a boss at level 70 is capped to 50 and gives 46, and a boss at level 3
     * gives 1.
     */
    public static Z3Hulpje maak(ServerLevel sl, EntityType<Z3Hulpje> type, Z3Baas b, Vec3 waar) {
        Z3Hulpje h = type.create(sl, EntitySpawnReason.MOB_SUMMONED);
        if (h != null) {
            h.snapTo(waar.x, waar.y, waar.z, sl.getRandom().nextFloat() * 360f, 0f);
            h.baas = b.getUUID();
            // Vier levels onder de baas (begrensd op 50), minstens level 1.
            h.stelIn(Math.max(1, Math.min(50, b.mobLevel()) - 4),
                    h.soort().equals("matroos") ? Element.VUUR
                            : h.soort().equals("schimmelbol") ? Element.WATER : Element.GEEN,
                    false, Set.of());
            h.zetOntvadst(false);
            sl.addFreshEntity(h);
            sl.sendParticles(ParticleTypes.POOF, waar.x, waar.y + 0.4, waar.z, 10, 0.3, 0.3, 0.3, 0.03);
        }
        return h;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, true));
    }

    @Override
    protected double basisVads(int level) {
        // At level 10 a matroos gets 600 base vads, a kloddertje 230 and a schimmelbol 480.
        return switch (soort()) {
            case "matroos" -> 260 + 34.0 * level;
            case "kloddertje" -> 90 + 14.0 * level;
            default -> 200 + 28.0 * level;
        };
    }

    @Override
    protected double basisSchade(int level) {
        return soort().equals("kloddertje") ? 0 : 6 + 1.3 * level; // kloddertje vecht niet
    }

    @Override
    public int xp() {
        // Level 10 gives 45 xp.
        return 25 + mobLevel() * 2;
    }

    @Override
    @Nullable
    public String lootTabel() {
        return null; // hulpjes geven geen buit
    }

    @Nullable
    public Z3Baas baas() {
        // Null when no UUID is set, on the client, when the boss is not found in this level, or
        // when it has popped. Every caller treats all of these as having no boss.
        return baas != null && level() instanceof ServerLevel sl
                && sl.getEntity(baas) instanceof Z3Baas b && !b.geplofd() ? b : null;
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server drives helper behaviour. A helper that is already popping does nothing
        // more.
        if (level().isClientSide() || !(level() instanceof ServerLevel sl) || geplofd()) return;
        Z3Baas b = baas();
        // Na een seconde zonder baas: opruimen.
        if (tickCount > 20 && b == null) {
            // opPlof runs before discard, so the pop effect of the kind still happens. An orphaned
            // schimmelbol still gives nearby players GESPOREN.
            opPlof();
            discard();
            return;
        }
        // During the first 20 ticks a missing boss only pauses the helper.
        if (b == null) return;
        if (soort().equals("kloddertje")) {
            // Loopt naar het ei-doel.
            setTarget(null); // vecht niet
            if (eiDoel != null) {
                // The path is recomputed every 10 ticks, not every tick.
                if (tickCount % 10 == 0) getNavigation().moveTo(eiDoel.x, eiDoel.y, eiDoel.z, 0.75);
                if (tickCount % 4 == 0) // spoor van deeltjes
                    sl.sendParticles(new DustParticleOptions(0x8A8A96, 1.2f),
                            getX(), getY() + 0.3, getZ(), 2, 0.2, 0.1, 0.2, 0.0);
                // The distance is compared squared, within 2.2 blocks. Only a Vahoegnir boss takes
                // the delivery; under any other boss the kloddertje stays at the target. It is
                // removed without opPlof, so a delivery gives no pop effect.
                if (position().distanceToSqr(eiDoel) < 2.2 * 2.2 && b instanceof Vahoegnir v) {
                    v.kloddertjeBijEi(sl, this);
                    discard();
                }
            }
            return;
        }
        // The target is set only when it changed. When zDoel is null, the current target is kept.
        if (tickCount % 10 == 0) { // neem het doel van de baas over
            ServerPlayer doel = b.zDoel();
            if (doel != null && getTarget() != doel) {
                // Spelers in creative worden niet aangevallen, alleen achtervolgd.
                setTarget(doel.isCreative() ? null : doel);
                if (doel.isCreative()) getNavigation().moveTo(doel, 1.15);
            }
        }
    }

    // Spelers die niet aan het gevecht van de baas meedoen, kunnen het hulpje niet raken.
    @Override
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
        Z3Baas b = baas();
        // Damage from a player who is not in the boss fight is dropped entirely. Non-player
        // damage, and all damage when there is no boss, goes through.
        if (b != null && bron instanceof ServerPlayer p && !b.zDoetMee(p)) return;
        super.krijgSchade(n, bron);
    }

    /** Xp voor de helpers. */
    @Override
    protected void beloon(ServerLevel sl, Set<ServerPlayer> helpers) {
        Spelers.geefXpGroep(helpers, xp(), "mob", mobLevel());
    }

    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) return;
        // The kloddertje uses the base pop. The matroos and the schimmelbol discard themselves
        // here.
        switch (soort()) {
            case "matroos" -> {
                Z3Baas.rook(sl, position(), 0.8);
                discard();
            }
            case "kloddertje" -> super.opPlof();
            default -> { // schimmelbol: sporenwolk die spelers dichtbij de status GESPOREN geeft
                sl.sendParticles(new DustParticleOptions(0x7A8AA0, 1.8f),
                        getX(), getY() + 0.4, getZ(), 30, 0.6, 0.4, 0.6, 0.02);
                for (ServerPlayer p : sl.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(1.5))) {
                    // Strength scales with level: level 10 gives 3.0, and up to level 3 the floor
                    // of 1.0 applies.
                    Statussen.geef(p, Status.GESPOREN, 60, Math.max(1.0, mobLevel() * 0.3), this);
                }
                discard();
            }
        }
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // niet bewaard: na herladen is het hulpje weg
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        boolean m = getType() == Z3BazenRegistry.MATROOS.get();
        // The matroos model uses prefixed animation names; the other two kinds use plain names.
        RawAnimation idle = RawAnimation.begin().thenLoop(m ? "animation.guh.idle" : "idle");
        RawAnimation walk = RawAnimation.begin().thenLoop(m ? "animation.guh.walk" : "walk");
        // A 3-tick transition between idle and walk.
        controllers.add(new AnimationController<>("beweeg", 3, state ->
                state.setAndContinue(state.isMoving() ? walk : idle)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        // Helpers never take fall damage.
        return false;
    }
}
