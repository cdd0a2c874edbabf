/*
 * Registers the zone 8 decorative blocks and one block item for each on deferred registers, hooks
 * those registers to the mod bus, and adds a gamemaster command to list and teleport to zone 8
 * craft spots. DECO is filled during class initialisation through deco, and the static block then
 * adds the items, so SIER and DECO must keep the same order for sier to find the right block.
 * register is the entry point: it attaches both registers, runs two Z8Leven setup calls and puts
 * the command listener on the NeoForge game bus.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.leven;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken;
import nl.qualero.guhs.feature.vadsrijk.economie.DecoBlock;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;

/**
 * Registraties voor zone 8 (sierblokken en hun items, commando's, payloads).
 */
public final class Z8LevenRegistry {

    /** Voorvoegsel van de taalsleutels van zone 8. */
    public static final String L = "vadsrijk.z8leven.";

    /**
     * Declared before DECO on purpose: static fields initialise in textual order, and deco uses
     * BLOCKS while DECO is being built.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** Volgorde van {@link #DECO}; {@link #sier} zoekt hierin. */
    public static final List<String> SIER = List.of("vaandel_hert", "vaandel_zwaan", "vaandel_beer", "soepkom",
            "schild", "wapenrek", "molshoop", "harnasje");

    /**
     * Sierblokken met {@code noOcclusion}; rand en hoogte bepalen de vorm per soort.
     */
    public static final List<DeferredBlock<DecoBlock>> DECO = List.of(
            deco("vaandel_hert", SoundType.WOOL, 4, 16),
            deco("vaandel_zwaan", SoundType.WOOL, 4, 16),
            deco("vaandel_beer", SoundType.WOOL, 4, 16),
            deco("soepkom", SoundType.METAL, 2, 9),
            deco("schild", SoundType.METAL, 3, 14),
            deco("wapenrek", SoundType.WOOD, 1, 16),
            deco("molshoop", SoundType.ROOTED_DIRT, 2, 8),
            deco("harnasje", SoundType.METAL, 4, 15));

    static {
        // Runs after DECO is set, giving each deco block a simple block item under the same
        // registry name.
        for (DeferredBlock<DecoBlock> b : DECO) ITEMS.registerSimpleBlockItem(b);
    }

    private Z8LevenRegistry() {
    }

    /**
     * The shape is a centred box in sixteenth-block units, e.g. rand 4, hoog 16 gives (4,0,4) to
     * (12,16,12), an 8 by 8 full-height column, and soepkom (2, 9) gives 2..14 wide and 9 high;
     * the registry name becomes "vr_z8_sier_" plus the id.
     */
    private static DeferredBlock<DecoBlock> deco(String id, SoundType geluid, int rand, int hoog) {
        return BLOCKS.registerBlock("vr_z8_sier_" + id,
                p -> new DecoBlock(p, Block.box(rand, 0, rand, 16 - rand, hoog, 16 - rand)),
                () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(0.6F)
                        .sound(geluid).noOcclusion());
    }

    /** Item voor het sierspul met deze id. */
    public static ItemStack sier(String id) {
        // An unknown id makes indexOf return -1 and get throws IndexOutOfBoundsException; the
        // final get resolves the registered block, so this only works once registration has run.
        return new ItemStack(DECO.get(SIER.indexOf(id)).get());
    }

    /**
     * Must receive the mod bus; the command listener goes on the game bus instead, since command
     * registration is a game event.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        Z8Leven.streken();
        Z8Leven.beestjesPlekken();
        NeoForge.EVENT_BUS.addListener(Z8LevenRegistry::commandos);
    }

    public static void payloads(PayloadRegistrar registrar) {
    }

    private static void commandos(RegisterCommandsEvent event) {
        // Both subcommands sit under one literal that only permission level gamemasters or higher
        // can run.
        LiteralArgumentBuilder<CommandSourceStack> z8leven = Commands.literal("z8leven")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        z8leven.then(Commands.literal("plekken").executes(ctx -> {
            StringBuilder sb = new StringBuilder("Ambachtplekken van zone 8:");
            for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN) {
                // Only groups of zone 8 are listed, and a group without an anchor shows "-" in
                // place of coordinates.
                if (g.zone() == 8) sb.append("\n").append(g.id()).append(" lv ").append(g.level())
                        .append(" T").append(g.tier()).append(" @ ")
                        .append(g.anker() == null ? "-" : g.anker().toShortString());
            }
            // The false flag keeps the reply from being broadcast to other operators.
            ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
            return 1;
        }));
        z8leven.then(Commands.literal("tp")
                .then(Commands.argument("groep", com.mojang.brigadier.arguments.StringArgumentType.word())
                        .suggests((ctx, b) -> {
                            // Suggestions offer only zone 8 group ids, while the lookup below
                            // takes whatever word was typed.
                            AmbachtPlekken.GROEPEN.stream().filter(g -> g.zone() == 8)
                                    .forEach(g -> b.suggest(g.id()));
                            return b.buildFuture();
                        })
                        .executes(ctx -> {
                            // Throws a command error when the source is not a player, e.g. the
                            // server console.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            AmbachtPlekken.Groep g = AmbachtPlekken.groep(
                                    com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "groep"));
                            // An unknown group and a group without an anchor both fail the same
                            // way and return 0.
                            if (g == null || g.anker() == null) {
                                ctx.getSource().sendFailure(Component.literal("Onbekende groep"));
                                return 0;
                            }
                            // Centres the player on the anchor block and lifts them two blocks,
                            // e.g. anchor (10, 64, -3) gives (10.5, 66, -2.5).
                            player.teleportTo(g.anker().getX() + 0.5, g.anker().getY() + 2, g.anker().getZ() + 0.5);
                            return 1;
                        })));
        // The built literal is passed through VadsrijkCommando.wortel before registration.
        event.getDispatcher().register(VadsrijkCommando.wortel(z8leven));
    }
}
