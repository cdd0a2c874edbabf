/*
 * Handles the soap-box cart's horn. A key press from the client arrives as a Druk payload. opDruk
 * offers keys 0 and 1 to ZeepkistDev first, and when ZeepkistDev does not take key 0 it calls
 * druk, which checks that the player is the cart's own rider before calling blaas. blaas enforces
 * a per-player cooldown through the shared LAATST map, plays two notes, sends note particles in
 * front of the cart and shoves animals near the cart sideways. vergeet drops a player's cooldown
 * entry.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.zeepkist.ZeepkistDev;

/**
 * De zeepkisttoeter: speelt twee noten, laat nootdeeltjes voor de kist zien en
 * duwt dieren voor de kist opzij.
 */
public final class Toeter {

    /** Wachttijd in ticks tussen twee toeters. */
    public static final int WACHT = 12;

    /** Per speler de game time van de laatste toeter. */
    private static final Map<UUID, Long> LAATST = new ConcurrentHashMap<>();

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Toeter() {
    }

    /** Knopdruk van de client: knop 0 of 1 gaat eerst naar ZeepkistDev, knop 0 toetert anders. */
    public record Druk(int knop) implements CustomPacketPayload {
        public static final Type<Druk> TYPE =
                new Type<>(Guhs.id("vr_z8_toeter"));
        /**
         * The key number goes over the wire as a single VarInt, which keeps small values to one
         * byte.
         */
        public static final StreamCodec<ByteBuf, Druk> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(Druk::new, Druk::knop);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    static void register(PayloadRegistrar r) {
        // The payload only travels from client to server, and every Druk received is handled by
        // opDruk.
        r.playToServer(Druk.TYPE, Druk.STREAM_CODEC, Toeter::opDruk);
    }

    private static void opDruk(Druk druk, IPayloadContext ctx) {
        // Presses whose context has no server-side player are dropped.
        if (!(ctx.player() instanceof ServerPlayer speler)) {
            return;
        }
        // The checks short-circuit, so ZeepkistDev.knop is only asked for keys 0 and 1, and any
        // other key value does nothing. Key 1 never toots. Key 0 toots only when ZeepkistDev.knop
        // returns false.
        if ((druk.knop() == 0 || druk.knop() == 1) && !ZeepkistDev.knop(speler, druk.knop())
                && druk.knop() == 0) {
            druk(speler);
        }
    }

    /** Toetert als de speler als eigen ruiter op een zeepkist zit. */
    public static boolean druk(ServerPlayer speler) {
        // blaas is the last term, so the cooldown is only read and updated when the player is the
        // cart's own rider on a ZEEPKIST.
        return speler.getVehicle() instanceof RijdierEntity kist
                && kist.soort() == RijdierSoort.ZEEPKIST
                && kist.eigenRuiter() == speler
                && blaas(speler, kist);
    }

    /** Toetert vanaf de kist; false zolang de wachttijd nog loopt. */
    public static boolean blaas(ServerPlayer speler, Entity kist) {
        long nu = speler.level().getGameTime();
        Long laatst = LAATST.get(speler.getUUID());
        // With WACHT 12, a toot at tick 100 blocks further toots until tick 112. If the stored
        // time is later than the current time, the press is let through and the stored time is
        // reset.
        if (laatst != null && nu - laatst < WACHT && nu >= laatst) {
            return false;
        }
        // The time is stored before any effect runs, so the next press is measured from this toot.
        LAATST.put(speler.getUUID(), nu);

        ServerLevel level = speler.level();
        // The random factor puts toon in [1.05, 1.20), giving the first note a pitch of about 0.84
        // to 0.96 and the second about 1.47 to 1.68.
        float toon = 1.05f + level.getRandom().nextFloat() * 0.15f;
        level.playSound(null, kist.getX(), kist.getY() + 1.0, kist.getZ(),
                SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.NEUTRAL, 1.2f, toon * 0.8f);
        level.playSound(null, kist.getX(), kist.getY() + 1.0, kist.getZ(),
                SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.NEUTRAL, 1.4f,
                toon * 1.4f);
        // Pitch 0 gives a horizontal unit vector along the cart's facing. It places the particles
        // 1.2 blocks ahead and sets which animals count as in front.
        Vec3 kijk = Vec3.directionFromRotation(0f, kist.getYRot());
        level.sendParticles(ParticleTypes.NOTE,
                kist.getX() + kijk.x * 1.2, kist.getY() + 1.4, kist.getZ() + kijk.z * 1.2,
                2, 0.3, 0.2, 0.3, 0.5);
        // The facing vector turned a quarter turn in the ground plane: kijk (a, 0, b) gives zij
        // (-b, 0, a).
        Vec3 zij = new Vec3(-kijk.z, 0, kijk.x);
        // The search reaches 7 blocks sideways and 2 blocks up and down beyond the cart's box.
        // Guhs, and animals that carry a rider or ride something, are left alone.
        for (Animal vee : level.getEntitiesOfClass(Animal.class,
                kist.getBoundingBox().inflate(7.0, 2.0, 7.0),
                vee -> !(vee instanceof GuhEntity)
                        && !vee.isVehicle() && !vee.isPassenger())) {
            Vec3 naar = vee.position().subtract(kist.position());
            // Animals up to one block behind the cart's centre are still pushed.
            if (naar.dot(kijk) < -1.0) {
                continue; // achter de kist
            }
            // Each animal goes to the side of the centre line it already stands on. One exactly on
            // the line goes towards +zij.
            double kant = naar.dot(zij) >= 0 ? 1.0 : -1.0;
            // opzij en een beetje omhoog, weg van de kist
            vee.setDeltaMovement(vee.getDeltaMovement().add(zij.x * kant * 0.35, 0.28,
                    zij.z * kant * 0.35));
            // Flags the entity so its new motion is sent to clients.
            vee.hurtMarked = true;
        }
        return true;
    }

    /** Vergeet de laatste toeter van deze speler. */
    static void vergeet(UUID speler) {
        // After removal, the player's next blaas is not held back by the cooldown.
        LAATST.remove(speler);
    }
}
