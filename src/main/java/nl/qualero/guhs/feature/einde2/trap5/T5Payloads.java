/*
 * Defines the packets between client and server for the trap-5 machines and registers them. Four
 * go to the client: the screen-open flag, the terminal position, the order list and the gate data.
 * They are handed to the client hook in KLANT, or dropped while it is null. Three go to the
 * server: list request, order and gate action. Each runs through enqueueWork, checks that the
 * sender is a ServerPlayer within 8 blocks of the target, and acts on the block entity found
 * there. stuurLijst answers with the deliverable items and the bank counts, and register binds
 * every type to its codec and handler.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.block.entity.BankGuhBlockEntity;
import nl.qualero.guhs.feature.bank.BankAdressen;
import nl.qualero.guhs.network.ModNetworking;

/**
 * De netwerkpakketten van de trap-5-machines, tussen klant en server.
 */
public final class T5Payloads {
    /**
     * Holder for nested types and static helpers only; never instantiated.
     */
    private T5Payloads() {}

    /** Zet op de klant of een machinescherm open is. */
    public record Open(boolean open) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(Guhs.id("einde2_trap5_machines_open"));
        public static final StreamCodec<FriendlyByteBuf, Open> STREAM_CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, Open::open, Open::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Writes the client flag straight from the handler, without enqueueWork, unlike the
         * server-bound handlers below.
         */
        static void handle(Open msg, IPayloadContext ctx) {
            E2Trap5.klantOpen = msg.open();
        }
    }

    /** Het terminal gaat open; de klant krijgt de plek ervan door. */
    public record TerminalOpen(BlockPos terminal) implements CustomPacketPayload {
        public static final Type<TerminalOpen> TYPE = new Type<>(Guhs.id("einde2_trap5_machines_terminal"));
        public static final StreamCodec<FriendlyByteBuf, TerminalOpen> STREAM_CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, TerminalOpen::terminal, TerminalOpen::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        static void handle(TerminalOpen msg, IPayloadContext ctx) {
            // Reads the volatile hook once so the null check and the call use the same instance; a
            // packet arriving before the client sets KLANT is silently ignored.
            Klant k = T5Payloads.KLANT;
            if (k != null) {
                k.terminal(msg.terminal());
            }
        }
    }

    /**
     * De server stuurt de bestellijst: wat de balies kunnen leveren, en per item hoeveel er in de
     * bank ligt (-1 als de bank niet gevonden wordt).
     */
    public record BestelLijst(BlockPos bron, boolean terminal, List<ItemStack> items, List<Integer> inBank,
                              int balies) implements CustomPacketPayload {
        public static final Type<BestelLijst> TYPE = new Type<>(Guhs.id("einde2_trap5_machines_lijst"));
        /**
         * The field order here is the wire order on both sides. inBank is a var-int list parallel
         * to items, index for index. The registry-aware buffer is needed because ItemStack codecs
         * use registry access.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BestelLijst> STREAM_CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, BestelLijst::bron,
                        ByteBufCodecs.BOOL, BestelLijst::terminal,
                        ItemStack.OPTIONAL_LIST_STREAM_CODEC, BestelLijst::items,
                        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), BestelLijst::inBank,
                        ByteBufCodecs.VAR_INT, BestelLijst::balies,
                        BestelLijst::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        static void handle(BestelLijst msg, IPayloadContext ctx) {
            Klant k = T5Payloads.KLANT;
            if (k != null) {
                k.lijst(msg);
            }
        }
    }

    /** De server opent de poort op de klant, met de gegevens van die poort. */
    public record PoortOpen(BlockPos poort, CompoundTag data) implements CustomPacketPayload {
        public static final Type<PoortOpen> TYPE = new Type<>(Guhs.id("einde2_trap5_machines_poort"));
        public static final StreamCodec<FriendlyByteBuf, PoortOpen> STREAM_CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, PoortOpen::poort,
                        ByteBufCodecs.COMPOUND_TAG, PoortOpen::data,
                        PoortOpen::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        static void handle(PoortOpen msg, IPayloadContext ctx) {
            Klant k = T5Payloads.KLANT;
            if (k != null) {
                k.poort(msg);
            }
        }
    }

    /** Het terminal-scherm vraagt om de bestellijst. */
    public record BestelVraag(BlockPos terminal) implements CustomPacketPayload {
        public static final Type<BestelVraag> TYPE = new Type<>(Guhs.id("einde2_trap5_machines_vraag"));
        public static final StreamCodec<FriendlyByteBuf, BestelVraag> STREAM_CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, BestelVraag::terminal, BestelVraag::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        static void handle(BestelVraag msg, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                // Drops requests from anything but a server player, or from one farther than 8
                // blocks from the terminal centre.
                if (!(ctx.player() instanceof ServerPlayer sp) || !dichtbij(sp, msg.terminal())) return;
                // Only a linked terminal can answer; power is not checked for the list, only for
                // ordering.
                if (!(sp.level().getBlockEntity(msg.terminal()) instanceof Terminal.BlockEntityImpl terminal)
                        || terminal.bank() == null) return;
                List<Bestelbalie.BlockEntityImpl> balies =
                        Bestelbalie.van(sp.level().getServer(), terminal.bank());
                // No counters for this bank means a gold chat message and no list at all.
                if (balies.isEmpty()) {
                    sp.sendSystemMessage(Component.translatable("block.guhs.guhterminal.geen_balie")
                            .withStyle(ChatFormatting.GOLD));
                    return;
                }
                // terminal=true marks the source so the client's later Bestel can send the same
                // position and flag back.
                stuurLijst(sp, msg.terminal(), true, balies, terminal.bank());
            });
        }
    }

    /** De bestelling zelf — balie of terminal als bron, welk item, hoeveel. */
    public record Bestel(BlockPos bron, boolean terminal, ItemStack wat, int aantal) implements CustomPacketPayload {
        public static final Type<Bestel> TYPE = new Type<>(Guhs.id("einde2_trap5_machines_bestel"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Bestel> STREAM_CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, Bestel::bron,
                        ByteBufCodecs.BOOL, Bestel::terminal,
                        ItemStack.STREAM_CODEC, Bestel::wat,
                        ByteBufCodecs.VAR_INT, Bestel::aantal,
                        Bestel::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        static void handle(Bestel msg, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                // Zero or negative amounts are dropped before any lookup.
                if (!(ctx.player() instanceof ServerPlayer sp) || !dichtbij(sp, msg.bron()) || msg.aantal() <= 0) return;
                // Caps large requests, e.g. 20000 becomes 9999, while 12 stays 12.
                int aantal = Math.min(msg.aantal(), 9999);
                List<Bestelbalie.BlockEntityImpl> balies;
                // From a terminal the order can go to any counter of its bank, but only while the
                // terminal is linked and powered. From a counter it goes to that counter alone.
                if (msg.terminal()) {
                    if (!(sp.level().getBlockEntity(msg.bron()) instanceof Terminal.BlockEntityImpl terminal)
                            || terminal.bank() == null || !terminal.heeftKracht()) return;
                    balies = Bestelbalie.van(sp.level().getServer(), terminal.bank());
                } else if (sp.level().getBlockEntity(msg.bron()) instanceof Bestelbalie.BlockEntityImpl balie) {
                    balies = List.of(balie);
                } else {
                    return;
                }
                // Een vrije balie die het item kan leveren gaat voor; anders een die al met een
                // bestelling bezig is.
                Bestelbalie.BlockEntityImpl kies = null;
                Bestelbalie.BlockEntityImpl bezig = null;
                // Skips counters outside a ServerLevel or unable to supply the exact item with the
                // same components. The first free match ends the loop. Otherwise the last busy
                // match seen is kept, e.g. A busy, B free gives B; A busy, C busy gives C.
                for (Bestelbalie.BlockEntityImpl balie : balies) {
                    if (!(balie.getLevel() instanceof ServerLevel niveau)
                            || balie.kan(niveau).stream().noneMatch(s -> ItemStack.isSameItemSameComponents(s, msg.wat())))
                        continue;
                    if (!balie.bezigMetBestelling()) { kies = balie; break; }
                    bezig = balie;
                }
                Bestelbalie.BlockEntityImpl doel = kies != null ? kies : bezig;
                if (doel != null) {
                    // The item is passed as a one-count template and the quantity separately, so
                    // the stack count sent by the client has no effect.
                    doel.bestel(sp, msg.wat().copyWithCount(1), aantal);
                }
            });
        }
    }

    /** Een handeling op een thuispoort: springen, hernoemen, toelaten, weigeren of een icoon geven. */
    public record PoortActie(BlockPos poort, int actie, String tekst) implements CustomPacketPayload {
        /**
         * Action codes carried as a var-int; the value is passed through unchecked and Thuispoort
         * decides what each one does.
         */
        public static final int SPRING = 0;
        public static final int HERNOEM = 1;
        public static final int TOELATEN = 2;
        public static final int WEIGEREN = 3;
        public static final int ICOON = 4;
        public static final Type<PoortActie> TYPE = new Type<>(Guhs.id("einde2_trap5_machines_poort_actie"));
        /**
         * The text is limited to 64 characters by the codec, so longer names fail to encode or
         * decode instead of being truncated.
         */
        public static final StreamCodec<FriendlyByteBuf, PoortActie> STREAM_CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, PoortActie::poort,
                        ByteBufCodecs.VAR_INT, PoortActie::actie,
                        ByteBufCodecs.stringUtf8(64), PoortActie::tekst,
                        PoortActie::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        static void handle(PoortActie msg, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                if (!(ctx.player() instanceof ServerPlayer sp) || !dichtbij(sp, msg.poort())) return;
                if (sp.level().getBlockEntity(msg.poort()) instanceof Thuispoort.BlockEntityImpl poort) {
                    // Nothing happens if the position no longer holds a gate.
                    poort.actie(sp, msg.actie(), msg.tekst());
                }
            });
        }
    }

    /**
     * Single point through which this feature's server-to-client packets leave, via ModNetworking.
     */
    static void stuur(ServerPlayer p, CustomPacketPayload msg) {
        ModNetworking.sendTo(p, msg);
    }

    /** Bouwt de lijst — wat de balies kunnen leveren, en voor elk item de hoeveelheid in de bank. */
    static void stuurLijst(ServerPlayer p, BlockPos bron, boolean terminal,
                           List<Bestelbalie.BlockEntityImpl> balies, UUID bank) {
        // Merges the counters' offers, keeping the first stack of each item-plus-components and
        // the order in which counters and offers were visited.
        List<ItemStack> items = new ArrayList<>();
        for (Bestelbalie.BlockEntityImpl balie : balies) {
            if (balie.getLevel() instanceof ServerLevel niveau) {
                for (ItemStack s : balie.kan(niveau)) {
                    if (items.stream().noneMatch(x -> ItemStack.isSameItemSameComponents(x, s)))
                        items.add(s);
                }
            }
        }
        // If the bank cannot be found, every entry in inBank becomes -1, which the client can tell
        // apart from a real count of 0.
        BankGuhBlockEntity bk = BankAdressen.zoek(p.level().getServer(), bank, false);
        List<Integer> inBank = new ArrayList<>();
        for (ItemStack s : items) {
            // Clamps to Integer.MAX_VALUE before the cast so huge stock cannot wrap to a negative
            // number.
            inBank.add(bk == null ? -1 : (int) Math.min(Integer.MAX_VALUE, bk.getStorage().count(s)));
        }
        // balies counts every counter passed in, including ones skipped above for not being in a
        // ServerLevel.
        stuur(p, new BestelLijst(bron, terminal, items, inBank, balies.size()));
    }

    static boolean dichtbij(ServerPlayer p, BlockPos pos) {
        // Compares squared distance to the block centre: 64 means a radius of 8 blocks.
        return p.position().distanceToSqr(Vec3.atCenterOf(pos)) <= 64.0;
    }

    /** Wordt door de klant gezet om de pakketten van de server af te handelen. */
    public static volatile Klant KLANT;

    /**
     * Client-side receiver for the list, terminal and gate packets; an implementation is stored in
     * KLANT.
     */
    public interface Klant {
        void terminal(BlockPos terminal);
        void lijst(BestelLijst msg);
        void poort(PoortOpen msg);
    }

    /**
     * Client-bound types use playToClient and server-bound ones playToServer; a type missing here
     * cannot be sent or received.
     */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Open.TYPE, Open.STREAM_CODEC, Open::handle);
        registrar.playToClient(TerminalOpen.TYPE, TerminalOpen.STREAM_CODEC, TerminalOpen::handle);
        registrar.playToClient(BestelLijst.TYPE, BestelLijst.STREAM_CODEC, BestelLijst::handle);
        registrar.playToClient(PoortOpen.TYPE, PoortOpen.STREAM_CODEC, PoortOpen::handle);
        registrar.playToServer(BestelVraag.TYPE, BestelVraag.STREAM_CODEC, BestelVraag::handle);
        registrar.playToServer(Bestel.TYPE, Bestel.STREAM_CODEC, Bestel::handle);
        registrar.playToServer(PoortActie.TYPE, PoortActie.STREAM_CODEC, PoortActie::handle);
    }
}
