package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Z8RijdierenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.storage.Nbt;

/**
 * Mandjeslift bij de zeepkistbaan: wie lang genoeg onder het mandje staat, wordt in een composter-mandje
 * naar boven gebracht. Wie er snel vallend langs gaat, krijgt even slow falling.
 */
public final class Mandjeslift {

    private Mandjeslift() { }

    /** Stijgsnelheid in blokken per tick. */
    public static final double SNEL = 0.28;
    /** Aantal ticks dat je onder het mandje moet staan voordat je instapt. */
    public static final int WACHT = 14;

    /** Mandje: een BlockDisplay met een composter waarin de speler omhoog rijdt. */
    public static class Mandje extends net.minecraft.world.entity.Display.BlockDisplay {

        /** Begin-Y van de rit. */
        private static final net.minecraft.network.syncher.EntityDataAccessor<Float> DATA_Y =
                net.minecraft.network.syncher.SynchedEntityData.defineId(Mandje.class,
                        net.minecraft.network.syncher.EntityDataSerializers.FLOAT);
        /** Hoogte die erbij komt; 0 betekent een mandje zonder rit. */
        private static final net.minecraft.network.syncher.EntityDataAccessor<Float> DATA_HOOG =
                net.minecraft.network.syncher.SynchedEntityData.defineId(Mandje.class,
                        net.minecraft.network.syncher.EntityDataSerializers.FLOAT);
        /** Gametijd waarop de rit begon. */
        private static final net.minecraft.network.syncher.EntityDataAccessor<Long> DATA_START =
                net.minecraft.network.syncher.SynchedEntityData.defineId(Mandje.class,
                        net.minecraft.network.syncher.EntityDataSerializers.LONG);

        /** Waar je uitstapt; alleen serverside bekend. */
        @Nullable Vec3 uit;

        public Mandje(final EntityType<?> type, final Level level) { super((EntityType) type, level); }
        
        @Override
        protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
            super.defineSynchedData(builder);
            builder.define(DATA_Y, 0.0f);
            builder.define(DATA_HOOG, 0.0f);
            builder.define(DATA_START, 0L);
        }

        /** Zet begin-Y, hoogte, starttijd en uitstapplek. */
        void zet(final double y, final double hoog, final Vec3 uit) {
            this.entityData.set(DATA_Y, (float) y);
            this.entityData.set(DATA_HOOG, (float) hoog);
            this.entityData.set(DATA_START, this.level().getGameTime());
            this.uit = uit;
        }

        /** Stijgprofiel: optrekken, daarna constant op SNEL, en afremmen tot de eindhoogte. */
        public static double hoogte(final double t, final double hoog) {
            // The profile accelerates for oprit ticks, holds SNEL, then brakes for oprit ticks.
            // Example: hoog 14 gives a duur of 14 / 0.28 + 20 = 70 ticks. Height is 2.8 at t 20
            // and 11.2 at t 50, ending at 14.
            final double oprit = 20.0;                   // ~1 s optrekken, ~1 s afremmen
            final double duur = hoog / SNEL + oprit;     // zó lang duurt de hele rit
            if (t <= 0.0) return 0.0;
            if (t >= duur) return hoog;
            // At this rate the climb reaches 0.5 * SNEL * oprit = 2.8 blocks after oprit ticks,
            // which is where the constant stretch starts.
            final double v = SNEL / oprit;               // versnelling tijdens optrekken en afremmen
            if (t < oprit) return 0.5 * v * t * t;                                       // optrekken
            if (t > duur - oprit) {                                                       // afremmen
                final double rest = duur - t;
                return hoog - 0.5 * v * rest * rest;
            }
            return 0.5 * SNEL * oprit + SNEL * (t - oprit);    // het stuk ertussen, constant
        }

        /** Duur van de rit in ticks. */
        public double duur() {
            // Must match duur in hoogte, including the 20.0 for oprit, or the exit check and the
            // height profile disagree.
            return entityData.get(DATA_HOOG) / SNEL + 20.0;
        }

        @Override
        public void tick() {
            super.tick();
            // A height of zero or less means zet was never applied. Only the server removes such a
            // mandje, and only after two ticks. The client just skips positioning.
            if (entityData.get(DATA_HOOG) <= 0.0f) {
                // Mandje zonder rit: opruimen.
                if (!level().isClientSide() && this.tickCount > 2) {
                    ejectPassengers();
                    discard();
                }
                return;
            }
            // The height comes from the synced start time rather than being accumulated, so client
            // and server place the mandje the same way.
            final double t = level().getGameTime() - entityData.get(DATA_START);
            setPos(getX(), entityData.get(DATA_Y) + hoogte(t, entityData.get(DATA_HOOG)), getZ());
            if (level() instanceof ServerLevel sl) {
                if (this.tickCount % 12 == 0) sl.playSound(null, getX(), getY() + 1.0, getZ(),
                        SoundEvents.CHAIN_STEP, SoundSource.NEUTRAL, 0.5f, 0.8f);

                // A mandje whose rider has left is removed at once.
                if (getPassengers().isEmpty()) {
                    discard();
                } else if (t >= duur() + 4.0) {
                    // Uitstappen op de uitstapplek.
                    for (final Entity e : getPassengers()) {
                        if (e instanceof ServerPlayer p) {
                            p.stopRiding();
                            // uit exists only on the server, so the teleport happens only where
                            // zet ran.
                            if (uit != null) p.teleportTo(uit.x, uit.y, uit.z);
                        }
                    }
                    discard();
                }
            }
        }

        /** Negeert interpolatie: de positie wordt elke tick zelf gezet. */
        private final net.minecraft.world.entity.InterpolationHandler negeer = new net.minecraft.world.entity.InterpolationHandler(this) {
            @Override public void interpolateTo(final Vec3 position, final float yRot, final float xRot) { }
        };

        public net.minecraft.world.entity.InterpolationHandler getInterpolation() { return negeer; }

        /** Passagier zit bovenin het mandje. */
        protected Vec3 getPassengerAttachmentPoint(final Entity passenger, final EntityDimensions dimensions, final float scale) {
            return new Vec3(0.0, 0.75, 0.0);
        }

        /**
         * The mandje takes at most one passenger.
         */
        protected boolean canAddPassenger(final Entity passenger) { return getPassengers().isEmpty(); }
        /**
         * A mandje is never saved, so uit, which is not in its data, never has to be restored
         * after a reload.
         */
        @Override public boolean shouldBeSaved() { return false; }
    }

    /** Plek onder het mandje, of null als de liftplekken ontbreken. */
    @Nullable private static Vec3 onder() {
        // Both lift plekken must exist. tik relies on this when it reads the exit plek without a
        // null check.
        final BlockPos b = Z8WereldPlekken.plek("z8_zeepkist_lift_in");
        return b == null || Z8WereldPlekken.plek("z8_zeepkist_lift_uit") == null ? null
                : Vec3.atBottomCenterOf(b).add(0, 0, -3);
    }

    /** Per speler: aantal ticks onder het mandje. */
    private static final Map<UUID, Integer> STAAT = new HashMap<>();

    /** Telt per tick wie onder het mandje staat en laat instappen zodra dat lang genoeg is. */
    public static void tik(final MinecraftServer server) {
        final Vec3 onder = onder();
        final ServerLevel sl = onder == null ? null : Vadsrijk.level(server);
        if (sl == null) return;
        final Vec3 uit = Vec3.atBottomCenterOf(Z8WereldPlekken.plek("z8_zeepkist_lift_uit"));
        for (final ServerPlayer p : sl.players()) {
            // The counter resets outside a box ±1.6 wide around onder, running from 1 below onder
            // to 1 above uit. Riders and spectators also reset it.
            if (Math.abs(p.getX() - onder.x) > 1.6 || Math.abs(p.getZ() - onder.z) > 1.6
                    || p.getY() < onder.y - 1.0 || p.getY() > uit.y + 1.0
                    || p.isPassenger() || p.isSpectator()) {
                STAAT.remove(p.getUUID());
                continue;
            }
            // More than 2 above onder counts as the shaft. Falling faster than 0.3 per tick there,
            // and still 2 below uit, gives 40 ticks of slow falling. Waiting starts again from
            // zero.
            if (p.getY() > onder.y + 2.0) {
                // Snel vallend in de schacht: slow falling.
                if (!p.onGround() && p.getDeltaMovement().y < -0.3 && p.getY() < uit.y - 2.0) {
                    p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, false, false, false));
                }
                STAAT.remove(p.getUUID());
                continue;
            }
            // The count rises by one per consecutive tick in the box, so boarding happens on tick
            // WACHT, which is 14.
            final int ticks = STAAT.merge(p.getUUID(), 1, Integer::sum);
            if (ticks >= WACHT) {
                STAAT.remove(p.getUUID());
                stap(p, onder, uit);
            }
        }
    }

    /** Maakt een mandje, zet de speler erin en start de rit naar boven. */
    public static @Nullable Mandje stap(final ServerPlayer p, final Vec3 onder, final Vec3 uit) {
        final ServerLevel sl = p.level();
        // create may return null, and then no ride starts.
        final Mandje m = Z8RijdierenRegistry.MANDJE.get().create(sl, EntitySpawnReason.EVENT);
        if (m == null) return null;
        // Composter als blok, iets breder en lager geschaald.
        final CompoundTag tag = new CompoundTag();
        final CompoundTag st = new CompoundTag();
        final CompoundTag tf = new CompoundTag();
        st.putString("Name", "minecraft:composter");
        tag.put("block_state", st);
        // With a scale of 1.2, an offset of -0.6 centres the composter on the entity's x and z,
        // since it spans -0.6 to 0.6.
        tf.put("translation", lijst(-0.6f, 0.0f, -0.6f));
        tf.put("left_rotation", lijst(0.0f, 0.0f, 0.0f, 1.0f));
        tf.put("scale", lijst(1.2f, 0.8f, 1.2f));
        tf.put("right_rotation", lijst(0.0f, 0.0f, 0.0f, 1.0f));
        tag.put("transformation", tf);
        Nbt.load(m, tag);
        m.snapTo(onder.x, onder.y, onder.z, 0, 0);
        // The height is at least 1, so the ride always has a positive DATA_HOOG and tick does not
        // treat it as empty.
        m.zet(onder.y, Math.max(1.0, uit.y - onder.y), uit);
        // If spawning or mounting fails, the mandje is removed again and the caller gets null.
        if (!sl.addFreshEntity(m) || !p.startRiding(m, true, true)) { m.discard(); return null; }
        sl.playSound(null, onder.x, onder.y + 1, onder.z,
                SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 0.5f, 1.6f);
        return m;
    }

    private static ListTag lijst(final float... waarden) {
        final ListTag lijst = new ListTag();
        for (float x : waarden) lijst.add(net.minecraft.nbt.FloatTag.valueOf(x));
        return lijst;
    }
}
