package nl.qualero.guhs.feature.kermisritten;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Eén plekje in een kermisrit: een entiteit waar iemand op klikt om in te
 * stappen. De rit bepaalt elke tick waar hij hangt.
 */
public class KermisritStoel extends Entity {

    /**
     * Thuis and index are synchronised, so the client can look up the ride itself and work out the
     * seat's position.
     */
    private static final EntityDataAccessor<BlockPos> DATA_THUIS =
            SynchedEntityData.defineId(KermisritStoel.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Integer> DATA_INDEX =
            SynchedEntityData.defineId(KermisritStoel.class, EntityDataSerializers.INT);

    /**
     * Zero interpolation steps. While the ride exists, position updates from the server are
     * ignored, so they don't fight tick().
     */
    private final InterpolationHandler interpolatie = new InterpolationHandler(this, 0) {
        @Override
        public void interpolateTo(Vec3 position, float yRot, float xRot) {
            /* Met een rit zet tick() de plek zelf; anders de server volgen. */
            if (rit() == null) setPos(position);
        }
    };

    /**
     * Staat aan terwijl de rit zelf een rijder laat uitstappen, zodat die geen
     * trage val krijgt.
     */
    boolean uitstappen;

    public KermisritStoel(EntityType<? extends KermisritStoel> type, Level level) {
        super(type, level);
        // The position is set directly every tick, so physics and gravity would only get in the
        // way.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults hold until zet runs.
        builder.define(DATA_THUIS, BlockPos.ZERO);
        builder.define(DATA_INDEX, 0);
    }

    /** Koppelt de stoel aan zijn rit; wordt door de rit zelf meegegeven. */
    void zet(BlockPos thuis, int index, Vec3 plek, KermisritSoort soort) {
        this.entityData.set(DATA_THUIS, thuis.immutable());
        this.entityData.set(DATA_INDEX, index);
        this.setPos(plek);
        // Only the ticket booth gets a visible name.
        if (index < 0) {
            setCustomName(Component.translatable("gui.guhs.kermisrit.loket",
                    Component.translatable("block.guhs." + soort.blokId())));
            setCustomNameVisible(true);
        }
    }

    public BlockPos thuis() {
        return this.entityData.get(DATA_THUIS);
    }

    public int index() {
        return this.entityData.get(DATA_INDEX);
    }

    /** De rit waar deze stoel bij hoort, of {@code null} als die er niet is. */
    @Nullable
    public KermisritBlockEntity rit() {
        return level().getBlockEntity(thuis()) instanceof KermisritBlockEntity rit ? rit : null;
    }

    @Override
    public void tick() {
        super.tick();
        KermisritBlockEntity rit = rit();
        // Server and client both compute the position from the synchronised start time, without
        // partialTick.
        if (rit != null) {
            /* Volgt zijn plek in de rit. */
            setPos(rit.wereldPlek(index(), rit.tijd(0)));
        } else if (!level().isClientSide() && level().hasChunkAt(thuis())) {
            /* Het blok is geladen maar de rit is weg: stoel opruimen. */
            ejectPassengers();
            // This only happens on the server and only when the home chunk is loaded, so a seat
            // whose ride is merely unloaded is not removed.
            discard();
        }
    }

    @Override
    public InterpolationHandler getInterpolation() {
        return interpolatie;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // The off hand counts as handled but does nothing, so one click never boards twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer speler) {
            KermisritBlockEntity rit = rit();
            if (rit != null) rit.klik(speler, index());
        }
        return InteractionResult.SUCCESS;
    }

    /** Stoelen kunnen geen schade krijgen. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        if (isRemoved()) return false;
        KermisritBlockEntity rit = rit();
        /* Het loket is altijd aan te klikken, stoelen alleen als de rit stilstaat. */
        return index() < 0 || (rit != null && !rit.rijdt());
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        // Seats neither block nor push, so they don't get in the way of riders or bystanders.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** Stoelen worden niet opgeslagen; de rit maakt ze opnieuw aan. */
    @Override
    public boolean shouldBeSaved() {
        // zorgVoorStoelen rebuilds seats, so the save methods below stay empty.
        return false;
    }

    /**
     * At most one rider per seat, and none in the ticket booth.
     */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        /* Het loket neemt geen rijders. */
        return index() >= 0 && getPassengers().isEmpty();
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        return new Vec3(0, 0.1, 0);
    }

    /** Uitstappen gebeurt bij de uitstapplek van de rit. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        KermisritBlockEntity rit = rit();
        // Without the ride, the normal dismount spot is used.
        return rit != null ? rit.uitstapPlek() : super.getDismountLocationForPassenger(passenger);
    }

    /** Wie tijdens de rit zelf uitstapt, krijgt een trage val. */
    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        KermisritBlockEntity rit = rit();
        // 400 ticks (20 s) of slow falling, without particles or icon, only for someone who leaves
        // a running ride on their own.
        if (!level().isClientSide() && !uitstappen && rit != null && rit.rijdt()
                && passenger instanceof LivingEntity levend) {
            levend.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 400, 0, false, false));
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}
}
