/*
 * Registers four decor blocks that share one block-entity type, a client-bound payload that tells
 * the client what to play, a quest action and a set of developer commands. register() attaches
 * both deferred registers to the mod bus, puts speel into QuestMotor.ACTIES under ACTIE, and adds
 * the command listener to the game bus. payloads() must be called separately with the payload
 * registrar. Both the quest action and the "speel" command go through bestaat and then send a
 * Z9DecorPayload, so a key rejected by bestaat never reaches the client.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.decor;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;

/**
 * De decorblokken van zone 9, hun ene blok-entiteit, de payload naar de client
 * en de ontwikkelcommando's.
 *
 * @see Z9DecorBlok
 */
public final class Z9DecorRegistry {

    /**
     * Sleutel van de quest-actie die het decor laat spelen.
     */
    public static final String ACTIE = "z9_decor";
    /**
     * Voorvoegsel voor sleutels van dit decor.
     */
    public static final String K = "vadsrijk.z9decor.";

    /**
     * Both registers write under the "guhs" namespace, and their entries only resolve after
     * register(modBus) has attached them to the mod event bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "guhs");

    /**
     * Each block's registry name comes from its Soort id() and its properties from leeg(), so all
     * four behave the same physically.
     */
    public static final DeferredBlock<Z9DecorBlok.Decor> DECOR =
            BLOCKS.registerBlock(Z9DecorBlok.Soort.DECOR.id(), Z9DecorBlok.Decor::new,
                    Z9DecorRegistry::leeg);

    public static final DeferredBlock<Z9DecorBlok.Slotbord> SLOTBORD =
            BLOCKS.registerBlock(Z9DecorBlok.Soort.SLOTBORD.id(), Z9DecorBlok.Slotbord::new,
                    Z9DecorRegistry::leeg);

    public static final DeferredBlock<Z9DecorBlok.Ezelsoor> EZELSOOR =
            BLOCKS.registerBlock(Z9DecorBlok.Soort.EZELSOOR.id(), Z9DecorBlok.Ezelsoor::new,
                    Z9DecorRegistry::leeg);

    public static final DeferredBlock<Z9DecorBlok.Spiegel> SPIEGEL =
            BLOCKS.registerBlock(Z9DecorBlok.Soort.SPIEGEL.id(), Z9DecorBlok.Spiegel::new,
                    Z9DecorRegistry::leeg);

    /**
     * De ene blok-entiteit, gedeeld door alle vier decorblokken.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Z9DecorBlok.Anker>> ANKER =
            BLOCK_ENTITIES.register("vr_z9_decor",
                    () -> new BlockEntityType<>(Z9DecorBlok.Anker::new,
                            DECOR.get(), SLOTBORD.get(), EZELSOOR.get(), SPIEGEL.get()));

    /**
     * Holds the same four blocks that ANKER accepts, in the same order, for code that has to visit
     * every decor block.
     */
    public static final List<DeferredBlock<? extends Z9DecorBlok>> ALLE =
            List.of(DECOR, SLOTBORD, EZELSOOR, SPIEGEL);

    /**
     * Only static members are used, so no instance is ever created.
     */
    private Z9DecorRegistry() {
    }

    /**
     * A destroy time of -1 makes the blocks unbreakable in survival, and the very high blast
     * resistance keeps explosions from removing them. noOcclusion keeps neighbouring faces
     * rendered, noCollision lets players walk through, and noLootTable means nothing drops.
     */
    private static BlockBehaviour.Properties leeg() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.NONE)
                .strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.CHERRY_LEAVES)
                .noOcclusion()
                .noCollision()
                .noLootTable();
    }

    /**
     * The command listener goes on NeoForge.EVENT_BUS rather than the mod bus because
     * RegisterCommandsEvent fires on the game bus.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        QuestMotor.ACTIES.put(ACTIE, Z9DecorRegistry::speel);
        NeoForge.EVENT_BUS.addListener(Z9DecorRegistry::commandos);
    }

    /**
     * The handler runs off the main thread, so enqueueWork defers the call to ontvanger onto the
     * client's main thread. Only the payload's wat() string is passed on.
     */
    public static void payloads(PayloadRegistrar registrar) {
        registrar.playToClient(Z9DecorPayload.TYPE, Z9DecorPayload.STREAM_CODEC,
                (s, c) -> c.enqueueWork(() -> Z9DecorPayload.ontvanger.accept(s.wat())));
    }

    /**
     * Of {@code wat} gespeeld kan worden: "alle", "ezelsoor", of "slot_" gevolgd
     * door een bekend sprookje.
     */
    public static boolean bestaat(String wat) {
        // && binds tighter than ||, so this reads as "alle", or "ezelsoor", or a "slot_" prefix
        // with a known tale. substring(5) drops the five-character prefix, so "slot_x" is accepted
        // only if SPROOKJES contains "x".
        return wat.equals("alle") || wat.equals("ezelsoor")
                || wat.startsWith("slot_") && Z9Ids.SPROOKJES.contains(wat.substring(5));
    }

    /**
     * Stuurt het spel naar de client van de speler, als het bestaat en de speler
     * een verbinding heeft.
     */
    public static void speel(ServerPlayer p, String wat) {
        // Unknown keys and players without a connection are dropped silently, so callers get no
        // signal that nothing was sent.
        if (!bestaat(wat) || p.connection == null) return;
        try {
            // Any RuntimeException from sending is swallowed, so a quest action using this key
            // never throws.
            KernPayloads.stuur(p, new Z9DecorPayload(wat));
        } catch (RuntimeException e) {
            // Versturen mislukt: stil negeren.
        }
    }

    /**
     * Every subcommand built with this helper requires gamemaster permission level. The root
     * literal itself has no requirement.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * Feedback goes only to the source (false means it is not broadcast to other operators). It
     * always returns 1, which Brigadier counts as one success.
     */
    private static int zeg(CommandSourceStack src, String t) {
        src.sendSuccess(() -> Component.literal(t), false);
        return 1;
    }

    /**
     * Throws CommandSyntaxException when the source is not a player. The block replaces whatever
     * is at the player's feet, and UPDATE_ALL notifies neighbours and sends the change to clients.
     */
    private static int zet(CommandSourceStack src, BlockState s) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        ServerLevel sl = p.level();
        BlockPos b = p.blockPosition();
        sl.setBlock(b, s, Block.UPDATE_ALL);
        return zeg(src, "gezet: " + s + " op " + b.toShortString());
    }

    /**
     * Builds "slot", "ezelsoor", "speel" and "zet" under one root. "zet decor" and "zet slotbord"
     * take an nr limited to 1–13 for the NR property, and slotbord faces opposite to the player's
     * horizontal direction so it points back at them.
     */
    private static void commandos(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> w = Commands.literal("z9decor");

        w.then(dev("slot")
                .then(Commands.argument("sleutel", StringArgumentType.word()).suggests((c, b) -> {
                    // Suggestions are only hints, because StringArgumentType.word() accepts any
                    // word; the real check happens further down.
                    Z9Ids.SPROOKJES.forEach(b::suggest);
                    b.suggest("alle");
                    return b.buildFuture();
                })
                .then(Commands.argument("aan", BoolArgumentType.bool()).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String k = StringArgumentType.getString(c, "sleutel");
                    boolean aan = BoolArgumentType.getBool(c, "aan");
                    // An unknown key returns 0, which is a failed command, and sends no message.
                    if (!k.equals("alle") && !Z9Ids.SPROOKJES.contains(k)) return 0;
                    // "alle" sets every tale in SPROOKJES at once. Otherwise only the single
                    // validated key is set.
                    for (String s : (k.equals("alle") ? Z9Ids.SPROOKJES : List.of(k)))
                        Z9Stand.zetSlot(p, s, aan);
                    // Reports the count from Z9Stand.aantal(p) after all changes have been
                    // applied.
                    return zeg(c.getSource(), "slotregels: " + Z9Stand.aantal(p));
                }))));

        w.then(dev("ezelsoor")
                .then(Commands.argument("aan", BoolArgumentType.bool()).executes(c -> {
                    // The flag is read from the context twice, once to store it and once for the
                    // feedback text, so both always agree.
                    Z9Stand.zetEzelsoor(c.getSource().getPlayerOrException(),
                            BoolArgumentType.getBool(c, "aan"));
                    return zeg(c.getSource(), "ezelsoor " + BoolArgumentType.getBool(c, "aan")
                            + " (het woord alleen met alle dertien)");
                })));

        w.then(dev("speel")
                .then(Commands.argument("wat", StringArgumentType.word()).executes(c -> {
                    // Whether speel actually sent anything is not reported; the command returns 1
                    // even for an unknown key.
                    speel(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "wat"));
                    return 1;
                })));

        // Zet een decorblok direct op de plek van de speler.
        w.then(dev("zet")
                .then(Commands.literal("ezelsoor").executes(c ->
                        zet(c.getSource(), EZELSOOR.get().defaultBlockState())))
                .then(Commands.literal("spiegel").executes(c ->
                        zet(c.getSource(), SPIEGEL.get().defaultBlockState())))
                .then(Commands.literal("decor").then(Commands.argument("nr", IntegerArgumentType.integer(1, 13))
                        .executes(c -> zet(c.getSource(), DECOR.get().defaultBlockState()
                                .setValue(Z9DecorBlok.NR, IntegerArgumentType.getInteger(c, "nr"))))))
                .then(Commands.literal("slotbord").then(Commands.argument("nr", IntegerArgumentType.integer(1, 13))
                        .executes(c -> zet(c.getSource(), SLOTBORD.get().defaultBlockState()
                                .setValue(Z9DecorBlok.NR, IntegerArgumentType.getInteger(c, "nr"))
                                .setValue(Z9DecorBlok.FACING,
                                        c.getSource().getPlayerOrException().getDirection().getOpposite()))))));

        // The tree is registered only through VadsrijkCommando.wortel, which decides the final
        // prefix the commands live under.
        event.getDispatcher().register(VadsrijkCommando.wortel(w));
    }

}
