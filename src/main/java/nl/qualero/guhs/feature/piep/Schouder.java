/*
 * Moves a tamed pet between the world and a player's shoulder. zet saves the pet's data into the
 * player's persistent data and removes the entity. eraf takes that data out again, recreates the
 * entity of the stored type and spawns it at a given spot. After each change, sync builds a small
 * summary and sends it as a Bericht to the player and to everyone tracking him. On the client,
 * handle keeps that summary in OP_CLIENT, keyed by entity id, for drawing.
 */
package nl.qualero.guhs.feature.piep;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.storage.Nbt;

/**
 * Een diertje op de schouder (of het hoofd) van de speler. Zolang het daar zit, bestaat het niet
 * in de wereld: zijn gegevens staan in de persistente data van de speler onder {@link #KEY}.
 */
public final class Schouder {

    public static final String KEY = "guhs_piep_schouder";

    /** Client: speler-id → wat er op zijn schouder zit (soort, look, schaal, op het hoofd). */
    public static final Map<Integer, CompoundTag> OP_CLIENT = new ConcurrentHashMap<>();

    /** Naar de clients: wat er op de schouder van deze speler zit; een lege tag = niets. */
    public record Bericht(int speler, CompoundTag wat) implements CustomPacketPayload {
        public static final Type<Bericht> TYPE = new Type<>(Guhs.id("piep_schouder"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Bericht> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Bericht::speler, ByteBufCodecs.COMPOUND_TAG, Bericht::wat, Bericht::new);

        @Override
        public Type<Bericht> type() {
            return TYPE;
        }

        public static void handle(Bericht b, IPayloadContext ctx) {
            // An empty tag means the shoulder is empty, so the entry is removed rather than
            // stored.
            if (b.wat().isEmpty()) OP_CLIENT.remove(b.speler());
            else OP_CLIENT.put(b.speler(), b.wat());
        }
    }

    private Schouder() {}

    /** Zit er iets op de schouder van deze speler? */
    public static boolean heeft(ServerPlayer p) {
        // Only a non-empty compound under KEY counts; a missing key reads as an empty compound.
        return !p.getPersistentData().getCompoundOrEmpty(KEY).isEmpty();
    }

    /** Zet het diertje op de schouder: het verdwijnt uit de wereld. */
    public static void zet(ServerPlayer p, TamableAnimal dier) {
        // Detaching from mounts and riders first means no other entity stays linked to one that is
        // about to be discarded.
        dier.stopRiding();
        dier.ejectPassengers();
        CompoundTag tag = Nbt.saveWithoutId(dier);
        // The type id is added by hand because the data was saved without it. Both eraf and sync
        // need it to recreate the entity.
        tag.putString("id", EntityType.getKey(dier.getType()).toString());
        // Without a stored UUID, an entity recreated from this tag keeps the UUID it was created
        // with.
        tag.remove("UUID");
        p.getPersistentData().put(KEY, tag);
        if (dier instanceof PiepMaatje m) {
            p.level().playSound(null, p.blockPosition(), m.oppakGeluid(), SoundSource.NEUTRAL, 0.8F, 1.2F);
        }
        // The entity is discarded only after its data is saved and its sound is played, because
        // both read from the live entity.
        dier.discard();
        sync(p);
    }

    /** Zet het diertje van de schouder neer op {@code plek}; geeft het diertje, of null als er niets zat. */
    @Nullable
    public static PiepMaatje eraf(ServerPlayer p, Vec3 plek) {
        CompoundTag tag = p.getPersistentData().getCompoundOrEmpty(KEY);
        if (tag.isEmpty()) return null;
        // The key is removed and synced before the entity is rebuilt. If the stored type can't be
        // recreated, the method returns null with the shoulder already empty.
        p.getPersistentData().remove(KEY);
        sync(p);
        // A missing or unknown id gives no type. A type that creates something other than a
        // PiepMaatje also ends in null.
        EntityType<?> type = EntityType.byString(tag.getStringOr("id", "")).orElse(null);
        Entity e = type == null ? null : type.create(p.level(), EntitySpawnReason.TRIGGERED);
        if (!(e instanceof PiepMaatje m)) return null;
        Nbt.load(e, tag);
        // The pet faces the player's yaw with level pitch, and its fall distance is reset so it
        // lands without accumulated fall damage.
        e.snapTo(plek.x, plek.y, plek.z, p.getYRot(), 0.0F);
        e.resetFallDistance();
        p.level().addFreshEntity(e);
        p.level().playSound(null, e.blockPosition(), m.oppakGeluid(), SoundSource.NEUTRAL, 0.8F, 1.0F);
        return m;
    }

    /** Vertelt de spelers in de buurt (en hemzelf) wat er op zijn schouder zit. */
    public static void sync(ServerPlayer p) {
        CompoundTag tag = p.getPersistentData().getCompoundOrEmpty(KEY);
        // Only id, look, schaal and hoofd go to clients, never the full saved data. With nothing
        // stored, wat stays empty, which handle treats as removal.
        CompoundTag wat = new CompoundTag();
        if (!tag.isEmpty()) {
            wat.putString("id", tag.getStringOr("id", ""));
            EntityType<?> type = EntityType.byString(tag.getStringOr("id", "")).orElse(null);
            // A temporary entity is created and loaded from the tag only so it can be asked for
            // its look, scale and head flag. It is never added to the level.
            Entity e = type == null ? null : type.create(p.level(), EntitySpawnReason.TRIGGERED);
            if (e instanceof PiepMaatje m) {
                Nbt.load(e, tag);
                wat.put("look", m.rijLook());
                wat.putFloat("schaal", m.schouderSchaal());
                wat.putBoolean("hoofd", m.opHoofd());
            }
        }
        // The message is keyed by the player's entity id, which is the same key OP_CLIENT uses on
        // the client.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new Bericht(p.getId(), wat));
    }
}
