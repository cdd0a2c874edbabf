/*
 * Defines the two packets between the bank screen and the server and registers their handlers.
 * Inhoud carries a storage snapshot to the client, where it lands in the open BankGuhMenu through
 * zetInhoud. Actie carries a click to the server, where it goes to handleAction on the player's
 * open menu. Both carry the menu's containerId, and a packet is dropped when the open menu is not
 * a BankGuhMenu with that id, so one from a closed or replaced screen does nothing.
 */
package nl.qualero.guhs.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.menu.BankGuhMenu;
import nl.qualero.guhs.storage.BankContents;

/**
 * Het bankscherm en de server: de inhoud van de bank gaat naar het scherm ({@link Inhoud}), en wat de speler
 * met een soort wil gaat terug ({@link Actie}). Beide gelden alleen voor het bankmenu dat nu open is.
 */
public final class BankGuhPayloads {

    /** Server -> client: wat er nu in de bank van het open bankscherm zit. */
    public record Inhoud(int containerId, BankContents inhoud) implements CustomPacketPayload {
        public static final Type<Inhoud> TYPE = new Type<>(Guhs.id("bank_guh_inhoud"));
        /**
         * The container id is sent as a VarInt, followed by the snapshot in BankContents' own
         * format.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Inhoud> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Inhoud::containerId,
                BankContents.STREAM_CODEC, Inhoud::inhoud,
                Inhoud::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client -> server: een {@link BankGuhMenu.Action} op een soort, zoals {@link BankGuhMenu#handleAction} hem neemt. */
    public record Actie(int containerId, BankGuhMenu.Action action, ItemStack soort, int knop, boolean naarInventaris)
            implements CustomPacketPayload {
        public static final Type<Actie> TYPE = new Type<>(Guhs.id("bank_guh_actie"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Actie> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Actie::containerId,
                ByteBufCodecs.VAR_INT.map(i -> BankGuhMenu.Action.values()[i], BankGuhMenu.Action::ordinal), Actie::action,
                ItemStack.OPTIONAL_STREAM_CODEC, Actie::soort,
                ByteBufCodecs.VAR_INT, Actie::knop,
                ByteBufCodecs.BOOL, Actie::naarInventaris,
                Actie::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private BankGuhPayloads() {}

    /** Meldt de pakketjes aan. */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Inhoud.TYPE, Inhoud.STREAM_CODEC, (p, context) -> {
            // The snapshot is only stored here; the screen reads it later through inhoud().
            if (context.player() != null && context.player().containerMenu instanceof BankGuhMenu menu
                    && menu.containerId == p.containerId()) {
                menu.zetInhoud(p.inhoud());
            }
        });
        registrar.playToServer(Actie.TYPE, Actie.STREAM_CODEC, (p, context) -> {
            if (context.player() instanceof ServerPlayer speler && speler.containerMenu instanceof BankGuhMenu menu
                    && menu.containerId == p.containerId()) {
                // Cursor contents and room are checked inside handleAction, not here.
                menu.handleAction(p.action(), p.soort(), p.knop(), p.naarInventaris());
            }
        });
    }
}
