package nl.qualero.guhs.feature.vadsrijk.bazen.mika;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * De ballon van Mika: zweeft langzaam omhoog en ontsnapt na {@link #ONTSNAP_TICKS} ticks.
 * Wordt hij eerder neergehaald, dan hoort de gekoppelde {@link MikaSpion} dat de ballon kapot is.
 * Zonder gekoppelde Mika verdwijnt hij meteen.
 */
public class SpionBallon extends VadsrijkMob implements GeoEntity {

    /** Na zoveel ticks (20 s) ontsnapt de ballon. */
    public static final int ONTSNAP_TICKS = 400;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Nullable private UUID mika;
    private int leeftijd;

    public SpionBallon(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Without gravity, the constant upward delta in tick() makes the balloon rise steadily
        // instead of being pulled down.
        setNoGravity(true); // de ballon zweeft
    }

    /** Koppelt de ballon aan de echte met de vads die hij draagt. */
    public void koppel(MikaSpion m, double vads) {
        this.mika = m.getUUID();
        // The max is set before healing, so the heal is not capped at the pre-link base maximum of
        // 150 + 20 × level.
        zetMaxVads(vads, false);
        heal(vads);
        zetOntvadst(false);
    }

    @Override
    protected void registerGoals() { /* geen AI */ }

    // --- basiswaardes, vóór de koppeling ---
    @Override protected double basisVads(int level) { return 150 + 20 * level; }
    @Override protected double basisSchade(int level) { return 0; }
    @Override public int xp() { return 0; }
    @Override @Nullable public String lootTabel() { return null; }
    @Override public Element standaardElement() { return Element.GEEN; }

    @Nullable
    private MikaSpion mika() {
        // Unlike the lure, this lookup does not check geplofd, so a popped Mika still counts as
        // linked.
        return mika != null && level() instanceof ServerLevel sl && sl.getEntity(mika) instanceof MikaSpion m ? m : null;
    }

    public int leeftijd() {
        return leeftijd;
    }

    @Override
    public void tick() {
        super.tick();
        // Age is counted only on the server and stops once the balloon has popped.
        if (level().isClientSide() || geplofd()) return;
        leeftijd++;
        MikaSpion m = mika();
        // A balloon whose Mika can no longer be found is removed without effects and without
        // reporting back.
        if (m == null) {
            discard();
            return;
        }
        // kalm bungelen: zacht heen en weer deinen en een beetje stijgen
        setDeltaMovement(Math.sin(leeftijd * 0.05) * 0.02, 0.045, Math.cos(leeftijd * 0.04) * 0.02);
        // na ONTSNAP_TICKS ontsnapt de ballon
        if (leeftijd >= ONTSNAP_TICKS) {
            // Mika is told first, then the balloon is removed, on exactly tick 400 of its own age.
            m.ontsnapt();
            discard();
        }
    }

    /** Neergehaald: knal en wolkje, en de echte hoort dat de ballon kapot is. */
    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // Read before super.verslagen, so a repeated defeat plays no second bang and does not call
        // ballonKapot again.
        boolean was = geplofd();
        super.verslagen(laatste);
        MikaSpion m = mika();
        if (was || m == null || !(level() instanceof ServerLevel sl)) return;
        sl.playSound(null, blockPosition(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.HOSTILE, 1f, 1.8f);
        // 40 POOF particles, spread 0.8 on each axis, 1.5 above the feet.
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF, getX(), getY() + 1.5, getZ(),
                40, 0.8, 0.8, 0.8, 0.1);
        m.ballonKapot(laatste);
    }

    /** Een ballon levert geen beloning op. */
    @Override
    protected void beloon(ServerLevel sl, Set<net.minecraft.server.level.ServerPlayer> helpers) {
    }

    @Override
    public boolean shouldBeSaved() {
        // Not saved, so balloons never outlive a reload or come back without their Mika.
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        RawAnimation idle = RawAnimation.begin().thenLoop("idle");
        controllers.add(new AnimationController<>("beweeg", 3, state -> state.setAndContinue(idle)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
