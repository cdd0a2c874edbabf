/*
 * A GeckoLib-animated mob that cannot be hurt and does not move, placed by its owner with the key.
 * Every ELKE ticks, staggered by entity id, the server tick first discards it when it is in
 * Vadsrijk or when the online owner's generation in SlakjeThuis differs from its own. Otherwise
 * help gives a random tick to up to PER_KEER crop blocks nearby. Owner and generation are saved
 * with the entity, so the replacement check still works after a reload. When the owner interacts
 * while sneaking it is removed; any other interaction gives a greeting.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.thuis;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Het tamme tandwielslakje voor thuis. Onkwetsbaar en stilstaand; helpt
 * gewassen in de buurt groeien en verdwijnt in het rijk of zodra de
 * eigenaar een nieuwer slakje plaatst.
 */
public class Tandwielslakje extends PathfinderMob implements GeoEntity {

    /**
     * This is the horizontal reach: offsets from -4 to 4 in x and z, a 9 by 9 square around the
     * snail.
     */
    public static final int STRAAL = 4;
    /** Interval in ticks tussen twee hulprondes. */
    public static final int ELKE = 100;
    /** Aantal geprobeerde blokken per hulpronde. */
    public static final int PER_KEER = 2;

    private static final RawAnimation STIL = RawAnimation.begin().thenLoop("idle");

    /**
     * This cache is returned to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The owner is null when the save held no owner. The generation check is then skipped, and
     * only the Vadsrijk check can remove the snail.
     */
    private @Nullable UUID eigenaar;
    /** De generatie van de eigenaar waarmee dit slakje geplaatst is. */
    private int generatie;
    /** Tellers: geprobeerde gewastikken en geslaagde groei. */
    public int tikken;
    /**
     * These counters are changed only in help and are not written to the save.
     */
    public int gegroeid;

    public Tandwielslakje(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Invulnerability together with hurtServer returning false means no damage is applied.
        setInvulnerable(true);
        // Together with removeWhenFarAway returning false, this keeps the snail from despawning.
        setPersistenceRequired();
    }

    public static AttributeSupplier attributen() {
        // Zero movement speed and full knockback resistance, together with the tick clearing
        // horizontal motion, keep the snail in place.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .build();
    }

    @Override
    protected void registerGoals() {
        // Beweegt niet, kijkt wel naar spelers in de buurt.
        goalSelector.addGoal(0, new FloatGoal(this));
        // The snail turns its head toward players within 6 blocks.
        goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 6.0F));
    }

    /**
     * The key item calls this before addFreshEntity, so the first generation check already sees
     * the right values.
     */
    void zet(UUID eigenaar, int generatie) {
        this.eigenaar = eigenaar;
        this.generatie = generatie;
    }

    public @Nullable UUID eigenaar() {
        return eigenaar;
    }

    /** Onkwetsbaar. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double afstand) {
        return false;
    }

    /**
     * Of het blok een groeibaar gewas is.
     */
    public static boolean gewas(BlockState s) {
        // A block must be a crop block, a stem, or in the crops tag, and it must also be
        // bonemealable. A block in the crops tag that is not bonemealable is rejected.
        return (s.getBlock() instanceof CropBlock
                || s.getBlock() instanceof StemBlock
                || s.is(BlockTags.CROPS))
                && s.getBlock() instanceof BonemealableBlock;
    }

    /**
     * Geeft een paar willekeurige gewassen in de buurt een extra groeitik en
     * geeft terug hoeveel er daadwerkelijk gegroeid zijn.
     */
    public int help(ServerLevel sl) {
        int n = 0;
        BlockPos c = blockPosition();
        for (int i = 0; i < PER_KEER; i++) {
            // Each random offset falls in -4..4 for x and z and -1..1 for y, giving 243 possible
            // positions. Each round makes two independent tries, and both may land on the same
            // block.
            BlockPos p = c.offset(
                    getRandom().nextInt(STRAAL * 2 + 1) - STRAAL,
                    getRandom().nextInt(3) - 1,
                    getRandom().nextInt(STRAAL * 2 + 1) - STRAAL);
            // Positions in unloaded chunks are skipped instead of being read.
            if (!sl.isLoaded(p)) continue;
            BlockState s = sl.getBlockState(p);
            if (!gewas(s)) continue;
            tikken++;
            // Block states are shared instances, so a different object afterwards means the crop
            // changed, for example from age 3 to age 4. Each try counts in tikken, whether or not
            // the crop grew.
            s.randomTick(sl, p, sl.getRandom());
            if (sl.getBlockState(p) != s) {
                gegroeid++;
                n++;
                sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, p.getX() + 0.5,
                        p.getY() + 0.6, p.getZ() + 0.5, 3, 0.25, 0.2, 0.25, 0.0);
            }
        }
        return n;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;
        // Horizontal velocity is cleared on every tick, while vertical velocity is kept so the
        // snail can still fall or float.
        setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));

        // Adding the entity id staggers the checks between snails. For example, id 42 runs when
        // tickCount is 58, 158, and so on.
        if ((tickCount + getId()) % ELKE != 0) return;

        // In het rijk hoort het slakje niet.
        if (Vadsrijk.in(sl)) {
            discard();
            return;
        }
        // Een nieuwere generatie van de eigenaar vervangt dit slakje.
        if (eigenaar != null && sl.getServer().getPlayerList().getPlayer(eigenaar) instanceof ServerPlayer p) {
            // For example, a snail placed at generation 2 is discarded once its owner places
            // another snail and the stored generation becomes 3.
            if (SlakjeThuis.generatie(p) != generatie) {
                discard();
                return;
            }
        }

        help(sl);
        // There is a one-in-three chance of a small cloud on each active round.
        if (getRandom().nextInt(3) == 0) {
            sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.5, getZ(),
                    2, 0.05, 0.05, 0.05, 0.01);
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The off hand passes, so each click is handled only once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS;

        // With no owner, equals returns false, so every player is treated as a stranger.
        boolean van = player.getUUID().equals(eigenaar);
        if (van && player.isSecondaryUseActive()) {
            naarHuis(true);
            player.sendOverlayMessage(Component.translatable("vadsrijk.z7wezens.slakje.weg")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return InteractionResult.SUCCESS_SERVER;
        }
        if (van) {
            // The greeting key gets a random suffix from 0 to 2.
            player.sendOverlayMessage(Component.translatable(
                    "vadsrijk.z7wezens.slakje.hoi." + getRandom().nextInt(3)).withStyle(ChatFormatting.LIGHT_PURPLE));
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.HEART, getX(), getY() + 0.6, getZ(),
                        2, 0.2, 0.1, 0.2, 0.0);
            }
        } else {
            player.sendOverlayMessage(Component.translatable(
                    "vadsrijk.z7wezens.slakje.van_iemand").withStyle(ChatFormatting.GRAY));
        }
        level().playSound(null, blockPosition(), SoundEvents.COPPER_BULB_TURN_ON,
                SoundSource.NEUTRAL, 0.5F, 1.8F);
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Haalt het slakje weg, eventueel met een wolkje. */
    void naarHuis(boolean poef) {
        // Only removal by the owner shows the puff. When nieuw replaces a snail, it calls this
        // with false.
        if (poef) poef();
        discard();
    }

    void poef() {
        if (level() instanceof ServerLevel sl) {
            // Both particle bursts start 0.3 blocks above the snail's feet.
            Vec3 v = position().add(0, 0.3, 0);
            sl.sendParticles(ParticleTypes.CLOUD, v.x, v.y, v.z, 8, 0.25, 0.2, 0.25, 0.02);
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES, v.x, v.y, v.z, 8, 0.3, 0.2, 0.3, 0.02);
        }
    }

    @Override
    protected Component getTypeName() {
        return Component.translatable("vadsrijk.huisdier.tandwielslakje.naam");
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // The owner is written only when set, and reading maps a missing value back to null.
        if (eigenaar != null) out.store("Eigenaar", UUIDUtil.CODEC, eigenaar);
        out.putInt("Generatie", generatie);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        eigenaar = in.read("Eigenaar", UUIDUtil.CODEC).orElse(null);
        // A missing generation reads as 0. An owned snail saved that way is discarded at its first
        // check while the owner is online, because a placed owner always has a generation of at
        // least 1.
        generatie = in.getIntOr("Generatie", 0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller loops the idle animation, with a transition of 3 ticks.
        controllers.add(new AnimationController<>("main", 3, state -> state.setAndContinue(STIL)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
