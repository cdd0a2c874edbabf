package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.storage.BankContents;

/** De netwerk-payloads van de t-opslag. Server→client: 'tas', 'hud' en 'giet'; client→server: 'tas.actie' en
 *  'open'. De payload-ids dragen het prefix 'vr_t_'. */
public final class OpslagPayloads {

    /** De inhoud van de tas, naar het scherm. */
    public record TasInhoud(int containerId, BankContents inhoud, boolean auto) implements CustomPacketPayload {
        public static final Type<TasInhoud> TYPE = new Type<>(Guhs.id("vr_t_opslag_tas"));
        /**
         * Field order here is the wire order. Client and server must share it, so reordering or
         * inserting a field breaks decoding on the other side.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TasInhoud> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, TasInhoud::containerId,
                BankContents.STREAM_CODEC, TasInhoud::inhoud,
                ByteBufCodecs.BOOL, TasInhoud::auto,
                TasInhoud::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Eén tas-handeling vanuit het scherm (zie {@link MateriaalMenu}): 'actie' de soort handeling, 'soort' het
     *  betrokken item, 'knop' de muisknop, 'shift' of shift ingedrukt was. */
    public record TasActie(int containerId, int actie, ItemStack soort, int knop, boolean shift)
            implements CustomPacketPayload {
        public static final Type<TasActie> TYPE = new Type<>(Guhs.id("vr_t_opslag_tas_actie"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TasActie> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, TasActie::containerId,
                ByteBufCodecs.VAR_INT, TasActie::actie,
                ItemStack.OPTIONAL_STREAM_CODEC, TasActie::soort,
                ByteBufCodecs.VAR_INT, TasActie::knop,
                ByteBufCodecs.BOOL, TasActie::shift,
                TasActie::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Vraagt de server om een scherm te openen: 1 = de materiaaltas, anders de knapzak. */
    public record Open(int wat) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(Guhs.id("vr_t_opslag_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Open::wat,
                Open::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Eén statusbalk-regel voor het overlay: welke status, de resterende ticks en de sterkte. */
    public record StatusRegel(int status, int ticks, float sterkte) {
        public static final StreamCodec<RegistryFriendlyByteBuf, StatusRegel> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StatusRegel::status,
                ByteBufCodecs.VAR_INT, StatusRegel::ticks,
                ByteBufCodecs.FLOAT, StatusRegel::sterkte,
                StatusRegel::new);
    }

    /** De statusbalk-data voor het overlay: je eigen statussen, het doel en diens statussen. */
    public record HudInfo(List<StatusRegel> statussen, int doel, List<StatusRegel> doelStatussen)
            implements CustomPacketPayload {
        public static final Type<HudInfo> TYPE = new Type<>(Guhs.id("vr_t_opslag_hud"));
        /**
         * Both lists carry their own length prefix, so either one may be empty independently.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HudInfo> STREAM_CODEC = StreamCodec.composite(
                StatusRegel.STREAM_CODEC.apply(ByteBufCodecs.list()), HudInfo::statussen,
                ByteBufCodecs.VAR_INT, HudInfo::doel,
                StatusRegel.STREAM_CODEC.apply(ByteBufCodecs.list()), HudInfo::doelStatussen,
                HudInfo::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Een gietkanaal voor het giet-overlay; 'vlaggen' combineert de bits hieronder. */
    public record Giet(int bron, String naamKey, int ticks, int kleur, int vlaggen) implements CustomPacketPayload {
        /** Vlag: het kanaal hoort bij een baas. */
        public static final int BAAS = 1;
        /** Vlag: het kanaal is onderbreekbaar. */
        public static final int ONDERBREEKBAAR = 2;
        /** Vlag: het kanaal is onderbroken. */
        public static final int ONDERBROKEN = 4;

        /**
         * Flags combine bitwise. For example, vlaggen 3 (BAAS | ONDERBREEKBAAR) gives baas() and
         * onderbreekbaar() true and onderbroken() false.
         */
        public boolean baas() {
            return (vlaggen & BAAS) != 0;
        }
        public boolean onderbreekbaar() {
            return (vlaggen & ONDERBREEKBAAR) != 0;
        }
        public boolean onderbroken() {
            return (vlaggen & ONDERBROKEN) != 0;
        }
        public static final Type<Giet> TYPE = new Type<>(Guhs.id("vr_t_opslag_giet"));
        /**
         * 'kleur' uses fixed four-byte INT while the other numbers use VAR_INT.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Giet> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Giet::bron,
                ByteBufCodecs.STRING_UTF8, Giet::naamKey,
                ByteBufCodecs.VAR_INT, Giet::ticks,
                ByteBufCodecs.INT, Giet::kleur,
                ByteBufCodecs.VAR_INT, Giet::vlaggen,
                Giet::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client-kant ontvanger van de tas-inhoud. */
    public static Consumer<TasInhoud> tasOntvanger = t -> {
    };

    /** Client-kant ontvanger van de statusbalk-info. */
    public static Consumer<HudInfo> hudOntvanger = h -> {
    };

    /** Client-kant ontvanger van gietkanalen — voor het giet-overlay. */
    public static Consumer<Giet> gietOntvanger = g -> {
    };

    private OpslagPayloads() {
    }

    /**
     * Reached through OpslagRegistry.payloads.
     */
    static void register(PayloadRegistrar r) {
        // The lambdas read the static receiver fields when each packet arrives, so reassigning a
        // receiver later takes effect. Until then the empty default silently drops the payload.
        r.playToClient(TasInhoud.TYPE, TasInhoud.STREAM_CODEC, (p, c) -> tasOntvanger.accept(p));
        r.playToClient(HudInfo.TYPE, HudInfo.STREAM_CODEC, (p, c) -> hudOntvanger.accept(p));
        r.playToClient(Giet.TYPE, Giet.STREAM_CODEC, (p, c) -> gietOntvanger.accept(p));
        r.playToServer(TasActie.TYPE, TasActie.STREAM_CODEC, (p, c) -> {
            // A missing or non-server player makes the instanceof check fail, so the action is
            // ignored.
            Player speler = c.player();
            // alleen voor het materiaalmenu dat de speler nu open heeft
            if (speler instanceof ServerPlayer sp && sp.containerMenu instanceof MateriaalMenu m
                    && m.containerId == p.containerId()) {
                // This runs only if the menu open now is a MateriaalMenu with the same
                // containerId. Actions for a menu that was closed or replaced are dropped.
                m.actie(sp, p.actie(), p.soort(), p.knop(), p.shift());
            }
        });
        r.playToServer(Open.TYPE, Open.STREAM_CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer sp) {
                // Only 1 opens the material bag. Every other value, including 0 and negatives,
                // opens the Knapzak.
                if (p.wat() == 1) {
                    MateriaalMenu.open(sp);
                } else {
                    Knapzak.open(sp);
                }
            }
        });
    }
}
