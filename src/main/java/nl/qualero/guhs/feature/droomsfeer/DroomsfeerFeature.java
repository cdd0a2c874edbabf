package nl.qualero.guhs.feature.droomsfeer;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.network.ModNetworking;

/**
 * <b>Droomsfeer</b>: de droom-geluiden en de overgangen (inslapen, wakker worden, zweven) die naar
 * de client gestuurd worden.
 */
public final class DroomsfeerFeature {
    public static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    private DroomsfeerFeature() {}

    public static void register(IEventBus modBus) {
        // Forces DroomGeluid to initialise, so every constant has added its entry to SOUNDS before
        // SOUNDS is attached to the bus.
        DroomGeluid.values();
        SOUNDS.register(modBus);
    }

    public static void payloads(PayloadRegistrar registrar) {
        registrar.playToClient(Fade.TYPE, Fade.STREAM_CODEC, Fade::handle);
    }

    /* --------------------------------------------------------------- beurt */

    public enum Soort { INSLAPEN, WAKKER, ZWEEF }

    /** Aantal regel-keys per soort; er wordt er willekeurig een gekozen. */
    public static final int REGELS_INSLAPEN = 6;
    public static final int REGELS_WAKKER = 4;

    /** Stuurt een overgang naar de speler. {@code eiland} is de id van het eiland; leeg voor geen naam.
     *
     * <p>Alleen het <em>kiezen</em> van de regel gebeurt hier, op de server; de tekst zelf wordt pas
     * op het scherm samengesteld (via de {@code key}). Zo verschijnt hij in de taal van wie er naar
     * kijkt.</p>
     */
    public static void fade(ServerPlayer p, Soort soort, String eiland) {
        String regel = switch (soort) {
            // nextInt(6) gives 0 to 5, so the keys inslapen.0 to inslapen.5 must exist. Raising
            // REGELS_INSLAPEN without adding keys leads to keys with no text.
            case INSLAPEN -> "gui.guhs.droomsfeer.inslapen." + p.getRandom().nextInt(REGELS_INSLAPEN);
            case WAKKER -> "gui.guhs.droomsfeer.wakker." + p.getRandom().nextInt(REGELS_WAKKER);
            case ZWEEF -> "";
        };
        String naam = (eiland.isEmpty() ? "" : "gui.guhs.dromen.eiland." + eiland);
        // The kind travels as its ordinal, so Soort must have the same order on both sides;
        // reordering it changes what received packets mean.
        ModNetworking.sendTo(p, new Fade(soort.ordinal(), regel, naam));
    }

    /** De overgang naar de client. Tekst wordt als key verstuurd, niet als vaste regels. */
    public record Fade(int soort, String regel, String naam) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Fade> TYPE = new CustomPacketPayload.Type<>(Guhs.id("droom_fade"));

        /**
         * Both strings are capped at 96 characters and longer ones fail to encode. The name prefix
         * takes 23 of them, leaving 73 for the island id.
         */
        public static final StreamCodec<FriendlyByteBuf, Fade> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Fade::soort,
            ByteBufCodecs.stringUtf8(96), Fade::regel,
            ByteBufCodecs.stringUtf8(96), Fade::naam,
            Fade::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Does nothing until it is replaced, so packets handled before then are dropped.
         */
        public static Consumer<Fade> ontvanger = f -> {};

        public static void handle(Fade p, IPayloadContext ctx) {
            ontvanger.accept(p);
        }
    }
}
