package nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2Baas;

/**
 * Een spiegelbeeld van de Spiegelzucht. Het bestaat alleen zolang zijn vrouwe gesplitst is,
 * kijkt naar haar doel en werpt af en toe via haar. Eén tik breekt het.
 */
public class Spiegelbeeld extends VadsrijkMob implements GeoEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** De Spiegelzucht waar dit beeld bij hoort. */
    @Nullable private UUID vrouwe;
    /** Ticks tot de volgende worp. */
    private int worpT;

    public Spiegelbeeld(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Koppelt het beeld aan zijn Spiegelzucht en neemt haar level en element over. */
    public void koppel(Spiegelzucht ouder) {
        // Only the UUID is kept, and it is resolved again on every call to vrouwe().
        vrouwe = ouder.getUUID();
        stelIn(ouder.mobLevel(), ouder.element(), false, Set.of());
        zetOntvadst(false);
        // The first throw comes after 50..109 ticks.
        worpT = 50 + getRandom().nextInt(60);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
    }

    /**
     * Health does not depend on level.
     */
    @Override protected double basisVads(int level) { return 100; }
    /**
     * For example, level 10 gives 10 + 18 = 28.
     */
    @Override protected double basisSchade(int level) { return 10 + 1.8 * level; }
    @Override public int xp() { return 0; }
    @Override @Nullable public String lootTabel() {
        return null; // geen drops
    }

    @Nullable
    public Spiegelzucht vrouwe() {
        // Returns null on the client and for a beeld that was never linked.
        if (vrouwe == null || !(level() instanceof ServerLevel sl)) return null;
        // Also null when the Spiegelzucht is not found in this level or has already geplofd.
        return sl.getEntity(vrouwe) instanceof Spiegelzucht z && !z.geplofd() ? z : null;
    }

    /** Breekt zodra de vrouwe weg of niet meer gesplitst is; anders kijken en werpen. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;
        Spiegelzucht ouder = vrouwe();
        // For the first 10 ticks a missing or unsplit vrouwe is tolerated, which gives the link
        // time to be set up. After that the beeld breaks.
        if (tickCount > 10 && (ouder == null || !ouder.gesplitst())) {
            breek(sl);
            return;
        }
        // Reached during the grace period when there is no vrouwe yet.
        if (ouder == null) return;
        ServerPlayer doel = ouder.zDoel();
        if (doel != null) getLookControl().setLookAt(doel, 30f, 30f);
        if (--worpT <= 0) {
            // Later throws come every 70..119 ticks.
            worpT = 70 + getRandom().nextInt(50);
            ouder.worpVan(sl, this);
        }
    }

    /** Eén tik breekt het beeld. Raakt een meedoende speler het, dan krijgt die een melding en
     *  hoort de vrouwe het; spelers die niet meedoen doen niets. */
    @Override
    public void krijgSchade(double hoeveel, @Nullable LivingEntity door) {
        Spiegelzucht ouder = vrouwe();
        // Without a vrouwe, hits are ignored. An unlinked beeld is only removed by tick().
        if (geplofd() || ouder == null || !(level() instanceof ServerLevel sl)) return;
        if (door instanceof ServerPlayer p) {
            // A player outside the fight neither breaks the beeld nor triggers beeldGeraakt.
            if (!ouder.zDoetMee(p)) return;
            p.sendOverlayMessage(Component.translatable("vadsrijk.z2bazen.sz.mis").withStyle(ChatFormatting.RED));
            ouder.beeldGeraakt(sl, this, p);
        }
        // Non-player sources, or null, break the beeld silently without telling the vrouwe.
        breek(sl);
    }

    /** Barst uiteen in scherven en verdwijnt. */
    public void breek(ServerLevel sl) {
        Z2Baas.scherven(sl, position().add(0, getBbHeight() / 2, 0), getBbWidth(), getBbHeight());
        // discard() removes the entity without a death, so there are no drops and no death
        // handling.
        discard();
    }

    @Override
    public void verslagen(@Nullable LivingEntity door) {
        if (level() instanceof ServerLevel sl) breek(sl);
    }

    /**
     * The beeld is never written to disk, so none survive a chunk reload with a stale vrouwe link.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) { return false; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        var idle = RawAnimation.begin().thenLoop("idle");
        var walk = RawAnimation.begin().thenLoop("walk");
        controllers.add(new AnimationController<>("beweeg", 4,
                state -> state.setAndContinue(state.isMoving() ? walk : idle)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
