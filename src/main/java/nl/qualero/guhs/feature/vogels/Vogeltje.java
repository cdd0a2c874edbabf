package nl.qualero.guhs.feature.vogels;

import javax.annotation.Nullable;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Een vogeltje: zit op de grond, vliegt op als er iemand te dichtbij komt en strijkt daarna weer
 * ergens neer. Soorten passen het aan met hun naam, voer, roep en eigen vlieg- en zitgedrag;
 * soorten zonder eigen gedrag gebruiken deze klasse zelf.
 */
public class Vogeltje extends PathfinderMob implements GeoEntity {

    protected static final RawAnimation ZIT = RawAnimation.begin().thenLoop("idle");
    protected static final RawAnimation VLIEG = RawAnimation.begin().thenLoop("fly");

    /** Vliegt nu: gesynct, zodat de client de vlieganimatie speelt. */
    private static final EntityDataAccessor<Boolean> VLIEGT =
            SynchedEntityData.defineId(Vogeltje.class, EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Tikken dat het vogeltje nog vliegt; 0 = het zit. Alleen op de server; de client leest {@link #VLIEGT}. */
    protected int vliegTijd;
    /** Waar het wil landen, of null als het nog zoekt. */
    @Nullable
    protected BlockPos landplek;
    /** Zijn thuis: rond deze plek zoekt het een landplek, of null voor rond zichzelf. */
    @Nullable
    protected BlockPos thuis;
    /** Waar het nu naartoe vliegt. */
    @Nullable
    protected Vec3 doel;

    public Vogeltje(EntityType<? extends Vogeltje> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(VLIEGT, false);
    }

    public static AttributeSupplier.Builder createAttributes(double leven) {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, leven)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FLYING_SPEED, 0.4);
    }

    // --- wat een soort kan aanpassen ---

    /** De naam van de soort. */
    public String naam() {
        return BuiltInRegistries.ENTITY_TYPE.getKey(getType()).getPath();
    }

    protected double vliegSnelheid() {
        return 0.25;
    }

    /** Lust het vogeltje dit? */
    public boolean lekker(ItemStack stack) {
        return false;
    }

    protected SoundEvent roep() {
        return SoundEvents.PARROT_AMBIENT;
    }

    /** Binnen deze afstand van een speler schrikt het en vliegt het op. */
    public double schrikAfstand() {
        return 2.5;
    }

    /** Namen van extra animaties die de soort kan afspelen. */
    protected String[] extraActies() {
        return new String[0];
    }

    /** Elke tik dat het zit. */
    protected void zitStap() {
    }

    /** Eigen vliegstap; {@code false} laat het gewone vliegen doen. */
    protected boolean vliegStap() {
        return false;
    }

    /** Een eigen plek om te landen, of null om er zelf een te zoeken. */
    @Nullable
    protected BlockPos eigenLandplek() {
        return null;
    }

    /** Net geland op deze plek. */
    protected void geland(BlockPos plek) {
    }

    /** Gevoerd door deze speler. */
    protected void gevoerd(ServerPlayer player, ItemStack stack) {
    }

    // --- vliegen ---

    public boolean vliegt() {
        return level().isClientSide() ? entityData.get(VLIEGT) : vliegTijd > 0;
    }

    /** Vliegt op, weg van {@code weg} als die er is, voor {@code tikken} tikken. */
    public void startVliegen(@Nullable Vec3 weg, int tikken) {
        vliegTijd = Math.max(vliegTijd, tikken);
        landplek = null;
        setNoGravity(true);
        Vec3 richting = weg == null
                ? new Vec3(random.nextDouble() - 0.5, 0, random.nextDouble() - 0.5)
                : position().subtract(weg);
        Vec3 vlak = new Vec3(richting.x, 0, richting.z);
        if (vlak.lengthSqr() < 1.0E-4) vlak = new Vec3(1, 0, 0);
        doel = position().add(vlak.normalize().scale(6.0)).add(0, 3.0, 0);
    }

    /** Stuurt het vogeltje een tik richting {@code naar}. */
    protected void stuur(Vec3 naar, double snelheid) {
        doel = naar;
        Vec3 d = naar.subtract(position());
        if (d.lengthSqr() > 1.0E-4) {
            setDeltaMovement(getDeltaMovement().scale(0.5).add(d.normalize().scale(snelheid * 0.5)));
            setYRot((float) (Math.atan2(d.z, d.x) * (180.0 / Math.PI)) - 90.0F);
            yBodyRot = getYRot();
        }
    }

    /** Mag het hier landen: een vaste bovenkant met lucht erboven. */
    protected boolean magLanden(BlockPos plek) {
        return level().getBlockState(plek).isAir()
                && level().getBlockState(plek.below()).isFaceSturdy(level(), plek.below(), net.minecraft.core.Direction.UP);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide()) return;
        if (vliegt()) {
            vliegTijd--;
            if (!vliegStap()) vrijVliegen();
        } else {
            setNoGravity(false);
            Player p = level().getNearestPlayer(this, schrikAfstand());
            if (p != null && !p.isSpectator() && !lekker(p.getMainHandItem()) && !p.isCrouching()) {
                startVliegen(p.position(), 60 + random.nextInt(60));
            } else {
                zitStap();
            }
        }
        entityData.set(VLIEGT, vliegTijd > 0);
    }

    /** Gewoon vliegen: rondjes tot de tijd om is, dan een landplek zoeken en landen. */
    private void vrijVliegen() {
        if (vliegTijd > 0 || landplek == null) {
            if (landplek == null && vliegTijd <= 20) {
                landplek = eigenLandplek();
                if (landplek == null) landplek = zoekLandplek();
            }
            if (doel == null || position().distanceToSqr(doel) < 1.0) {
                doel = position().add(random.nextDouble() * 8 - 4, random.nextDouble() * 2 - 0.5, random.nextDouble() * 8 - 4);
            }
        }
        if (landplek != null && vliegTijd <= 20) {
            Vec3 plek = Vec3.atBottomCenterOf(landplek);
            stuur(plek, vliegSnelheid());
            if (position().distanceToSqr(plek) < 0.5) {
                vliegTijd = 0;
                setNoGravity(false);
                setDeltaMovement(Vec3.ZERO);
                BlockPos waar = landplek;
                landplek = null;
                doel = null;
                geland(waar);
            }
            return;
        }
        if (vliegTijd <= 0) vliegTijd = 1;
        if (doel != null) stuur(doel, vliegSnelheid());
    }

    /** Geeft het vogeltje een thuis om rond te landen. */
    public void zetThuis(BlockPos plek) {
        this.thuis = plek.immutable();
    }

    @Nullable
    private BlockPos zoekLandplek() {
        BlockPos rond = thuis != null ? thuis : blockPosition();
        for (int i = 0; i < 10; i++) {
            int x = rond.getX() + random.nextInt(17) - 8;
            int z = rond.getZ() + random.nextInt(17) - 8;
            BlockPos top = new BlockPos(x, level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
            if (magLanden(top)) return top;
        }
        return null;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!lekker(stack)) return super.mobInteract(player, hand);
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        stack.consume(1, player);
        ((ServerLevel) level()).sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.1, getZ(),
                2, 0.2, 0.1, 0.2, 0.0);
        playSound(roep(), 0.7F, 1.0F);
        gevoerd((ServerPlayer) player, stack);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return roep();
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource source) {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("beweeg", 4, state -> state.setAndContinue(vliegt() ? VLIEG : ZIT)));
        AnimationController<Vogeltje> actie = new AnimationController<>("actie", 1, state -> PlayState.STOP);
        for (String a : extraActies()) actie.triggerableAnim(a, RawAnimation.begin().thenPlay(a));
        actie.triggerableAnim("peck", RawAnimation.begin().thenPlay("peck"));
        controllers.add(actie);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
