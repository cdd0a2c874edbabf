/*
 * Three network payloads for the craft screens, built on NeoForge's payload registrar: Scherm and
 * Sync travel from server to client, Doe from client to server. register binds each payload type
 * to its codec and handler. Server code pushes with stuur or sync, client code consumes by
 * replacing the receiver fields, and incoming Doe packets are handed to AmbachtSchermen.doe.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;

/**
 * Netwerk-payloads van de ambachts-schermen: sync en schermen naar de client, knop-acties naar de server.
 */
public final class AmbachtPayloads {
    private AmbachtPayloads() {}

    /** Ontvangers aan de client-kant; standaard doen ze niets. */
    public static Consumer<Sync> syncOntvanger = s -> {};
    public static Consumer<Scherm> schermOntvanger = s -> {};

    static void register(PayloadRegistrar r) {
        r.playToClient(Sync.TYPE, Sync.STREAM_CODEC, (p, c) -> syncOntvanger.accept(p));
        r.playToClient(Scherm.TYPE, Scherm.STREAM_CODEC, (p, c) -> schermOntvanger.accept(p));
        // The action only runs when the context player is a ServerPlayer; any other sender is
        // ignored.
        r.playToServer(Doe.TYPE, Doe.STREAM_CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer sp) AmbachtSchermen.doe(sp, p.actie(), p.args());
        });
    }

    /** Stuurt een scherm met data en items naar de speler. */
    public static void stuur(ServerPlayer p, CompoundTag data, List<ItemStack> items) {
        // Unlike sync, a screen packet carries both the data tag and a list of item stacks.
        PacketDistributor.sendToPlayer(p, new Scherm(data, items));
    }

    static void sync(ServerPlayer p, CompoundTag data) {
        PacketDistributor.sendToPlayer(p, new Sync(data));
    }

    public record Scherm(CompoundTag data, List<ItemStack> items) implements CustomPacketPayload {
        public static final Type<Scherm> TYPE = new Type<>(Guhs.id("vr_amb_scherm"));
        /**
         * Encoding follows the composite order: the data tag first, then the item list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Scherm> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Scherm::data,
                ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()), Scherm::items,
                Scherm::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** De ambacht-data van de speler, naar de client. */
    public record Sync(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Sync> TYPE = new Type<>(Guhs.id("vr_amb_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, Sync::data, Sync::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Een knop-actie van de client, met z'n argumenten; de server handelt hem af. */
    public record Doe(String actie, CompoundTag args) implements CustomPacketPayload {
        public static final Type<Doe> TYPE = new Type<>(Guhs.id("vr_amb_doe"));
        /**
         * Encodes the action name as UTF-8 text, followed by the argument tag; decoding reads them
         * back in the same order into a new Doe.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Doe> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Doe::actie,
                ByteBufCodecs.COMPOUND_TAG, Doe::args,
                Doe::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
