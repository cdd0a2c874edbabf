package nl.qualero.guhs.feature.einde2.sponsguh;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.RijGuard;

/**
 * Zwemmend wezen dat een speler (en meerijders) op zijn rug naar een doel brengt, in een boog
 * door de lucht.
 */
public class DavidHasselguhEntity extends SponsguhWezen {
    private static final EntityDataAccessor<Boolean> DATA_ONDERWEG =
            SynchedEntityData.defineId(DavidHasselguhEntity.class, EntityDataSerializers.BOOLEAN);

    /** Grootste stap per tick. */
    public static final double SNELHEID = 0.55;
    /** Binnen deze afstand tot het doel remt hij af. */
    public static final double REM_AFSTAND = 6.0;
    /** Maximaal aantal passagiers. */
    public static final int PLAATSEN = 3;

    @Nullable private Vec3 doel;
    /** Waar de reis begon - voor de boog. */
    @Nullable private Vec3 start;
    /** Waar de ruiter instapte; daar gaat iedereen heen als de reis afbreekt. */
    @Nullable private Vec3 terug;
    @Nullable private UUID ruiter;
    /** Hoogte van de boog onderweg. */
    private double boog;
    /** Verdwijnt kort na het afzetten. */
    private boolean tijdelijk;
    /**
     * -1 means no countdown; tick() only counts down values above 0.
     */
    private int wegOver = -1;
    /** Staat aan terwijl de passagiers worden afgezet. */
    boolean uitstappen;

    public DavidHasselguhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Without gravity, the position set in tick() is the only vertical movement.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ONDERWEG, false);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Tijdelijk", tijdelijk);
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        tijdelijk = tag.getBooleanOr("Tijdelijk", false);
        // Een tijdelijke die opnieuw geladen wordt, verdwijnt kort daarna.
        if (tijdelijk) {
            // The trip state is not saved, so after a reload he is no longer on the way and
            // disappears 40 ticks later.
            wegOver = 40;
        }
    }

    public boolean onderweg() {
        return entityData.get(DATA_ONDERWEG);
    }

    @Nullable
    public UUID ruiter() {
        return ruiter;
    }

    /** Laat dit wezen na het volgende afzetten verdwijnen. */
    void zetTijdelijk() {
        tijdelijk = true;
    }

    @Override
    protected boolean magLopen() {
        return false;
    }

    @Override
    protected String beweging(boolean beweegt) {
        // Zwemt onderweg of in de zwem-houding, anders idle.
        return onderweg() || houding().equals("zwem") ? "zwem" : "idle";
    }

    /**
     * Laat de speler instappen en vaart naar <b>[doel]</b>.
     */
    boolean vertrek(ServerPlayer speler, Vec3 doel) {
        // Works only on the server, only when alive, and never while a trip is already running.
        if (level().isClientSide() || onderweg() || !isAlive()) {
            return false;
        }

        // De speler eerst laten instappen, als hij dat nog niet is.
        Vec3 stond = speler.position();
        if (speler.getVehicle() != this) {
            // The player is already off any other vehicle even when the guard or the mount then
            // fails and false is returned.
            speler.stopRiding();
            if (!RijGuard.mag(speler, this) || !speler.startRiding(this, true, true)) {
                return false;
            }
        }

        this.doel = doel;
        this.start = position();
        this.terug = stond;
        this.ruiter = speler.getUUID();
        // The arc is 12% of the straight distance, capped at 12; e.g. 50 blocks gives 6, and 100
        // blocks or more gives 12.
        this.boog = Math.min(12.0, start.distanceTo(doel) * 0.12);
        // Cancels any pending vanish countdown from an earlier drop.
        this.wegOver = -1;
        entityData.set(DATA_ONDERWEG, true);
        level().playSound(null, blockPosition(), E2SponsguhFeature.HASSELGUH_PLONS.get(),
                SoundSource.NEUTRAL, 1.2F, 0.8F);
        return true;
    }

    /**
     * Laat een extra passagier meerijden, als er plek is.
     */
    public boolean zetMee(Entity passagier) {
        // PLAATSEN includes the rider, so at most two extra passengers fit.
        if (level().isClientSide() || getPassengers().size() >= PLAATSEN
                || passagier.getVehicle() == this || !RijGuard.mag(passagier, this)) {
            return false;
        }
        return passagier.startRiding(this, true, true);
    }

    /**
     * Zet iedereen af: bij <b>[aangekomen]</b> op het doel, anders waar de ruiter instapte.
     */
    void zetAf(boolean aangekomen) {
        if (level().isClientSide() || !onderweg()) {
            return;
        }
        // Falls back to his own position when the target or return point is missing.
        Vec3 waar = aangekomen ? (doel == null ? position() : doel)
                : (terug == null ? position() : terug);
        // The list is copied first because ejecting empties the passenger list.
        List<Entity> passagiers = List.copyOf(getPassengers());
        UUID wie = ruiter;
        // Eerst de vaarstatus uit, dan pas iedereen eruit.
        entityData.set(DATA_ONDERWEG, false);
        doel = null;
        start = null;
        terug = null;
        ruiter = null;
        // uitstappen stays true only during the eject; the finally block resets it even if the
        // eject throws.
        uitstappen = true;
        try {
            ejectPassengers();
        } finally {
            uitstappen = false;
        }
        int n = 0;
        for (Entity p : passagiers) {
            boolean speler = p.getUUID().equals(wie);
            // The rider lands exactly on the spot; other passengers go 1.2 blocks to either side
            // on x.
            double opzij = speler ? 0.0 : (n++ == 0 ? 1.2 : -1.2);
            p.teleportTo(waar.x + opzij, waar.y + 0.1, waar.z);
            // Clearing fall distance and motion keeps passengers dropped from the arc from taking
            // fall damage or drifting on.
            p.resetFallDistance();
            p.setDeltaMovement(Vec3.ZERO);
        }
        level().playSound(null, blockPosition(), E2SponsguhFeature.HASSELGUH_PLONS.get(),
                SoundSource.NEUTRAL, 1.0F, 1.1F);
        if (tijdelijk) {
            wegOver = 80;
        }
        // alleen de ruiter meldt de aankomst
        if (aangekomen) {
            for (Entity p : passagiers) {
                if (p instanceof ServerPlayer sp && sp.getUUID().equals(wie)) {
                    Hasselguh.AANGEKOMEN.forEach(h -> h.accept(sp));
                }
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            return;
        }
        // Motion is zeroed every tick; he moves only through setPos below.
        setDeltaMovement(Vec3.ZERO);

        if (!onderweg()) {
            if (wegOver > 0 && --wegOver == 0) {
                // verdwijnt in een wolk bellen
                ((ServerLevel) level()).sendParticles(ParticleTypes.BUBBLE_POP,
                        getX(), getY() + 1.0, getZ(), 30, 2.0, 0.6, 2.0, 0.02);
                discard();
            }
            return;
        }

        // The trip aborts to the return point if the first seat is empty or held by anyone but the
        // stored rider.
        Entity ruiterEntity = getFirstPassenger();
        if (doel == null || start == null || ruiterEntity == null
                || !ruiterEntity.getUUID().equals(ruiter)) {
            // Geen doel meer of de ruiter is weg: terug naar waar hij instapte.
            zetAf(false);
            return;
        }

        Vec3 te = new Vec3(doel.x - getX(), 0.0, doel.z - getZ());
        double rest = te.length();
        // At least 1, so t has no division by zero when start and target share x and z.
        double heel = Math.max(1.0, Math.hypot(doel.x - start.x, doel.z - start.z));
        // Arrival needs to be within 0.6 blocks horizontally, with the seat height within 1 block
        // of the target y.
        if (rest < 0.6 && Math.abs(doel.y - rugHoogte() - getY()) < 1.0) {
            zetAf(true);
            return;
        }

        // Afremmen vlak voor het doel, met een boog in de hoogte.
        double stap = Math.min(rest, SNELHEID * Mth.clamp(rest / REM_AFSTAND, 0.25, 1.0));
        Vec3 naar = rest < 1.0e-4 ? Vec3.ZERO : te.scale(stap / rest);
        // t is the horizontal progress after this step; the lerp ends at doel.y minus the back
        // height so riders sit at doel.y, and the sine adds the arc, peaking at t = 0.5.
        double t = Mth.clamp(1.0 - (rest - stap) / heel, 0.0, 1.0);
        double y = Mth.lerp(t, start.y, doel.y - rugHoogte()) + Math.sin(Math.PI * t) * boog;
        // Height changes by at most 0.4 per tick, so steep climbs are spread over several ticks.
        y = getY() + Mth.clamp(y - getY(), -0.4, 0.4);
        setPos(getX() + naar.x, y, getZ() + naar.z);
        if (rest > 0.5) {
            // Radians to degrees, minus 90 for Minecraft yaw; he turns at most 6° per tick, and
            // not within 0.5 blocks, where the direction becomes unstable.
            float richting = (float) (Mth.atan2(te.z, te.x) * 57.2957763671875) - 90.0F;
            setYRot(Mth.approachDegrees(getYRot(), richting, 6.0F));
            yBodyRot = getYRot();
            yHeadRot = getYRot();
        }
        // Een spoor van bellen.
        if (tickCount % 6 == 0) {
            ((ServerLevel) level()).sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY() + 0.4,
                    getZ(), 4, 1.4, 0.3, 1.4, 0.01);
        }
    }

    /** Hoogte van de rug, waar de passagiers zitten. */
    public double rugHoogte() {
        return 1.55;
    }

    @Override
    protected boolean canAddPassenger(Entity passagier) {
        // Also caps mounts that do not go through zetMee.
        return getPassengers().size() < PLAATSEN;
    }

    /**
     * Niemand stuurt; hij vaart zelf.
     */
    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passagier, EntityDimensions dims, float partialTick) {
        // A non-passenger (index -1) gets seat 0: front centre; seats 1 and 2 sit 0.9 to either
        // side at the back, rotated with his yaw.
        int plek = Math.max(0, getPassengers().indexOf(passagier));
        Vec3 waar = new Vec3(plek == 2 ? -0.9 : plek == 1 ? 0.9 : 0.0, rugHoogte(),
                plek == 0 ? 0.6 : -1.4);
        return waar.yRot(-getYRot() * (float) (Math.PI / 180.0));
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean causeFallDamage(double hoogte, float power, DamageSource bron) {
        return false;
    }

    /** Ook van ver zichtbaar, tot 160 blokken. */
    @Override
    public boolean shouldRenderAtSqrDistance(double afstandKwadraat) {
        // Compared squared: 160 × 160 = 25600.
        return afstandKwadraat < 160.0 * 160.0;
    }
}
