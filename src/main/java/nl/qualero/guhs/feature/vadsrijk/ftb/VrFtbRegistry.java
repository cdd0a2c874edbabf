/*
 * Registers the Vadsrijk trophy blocks and their items, wires VrFtb into the game, and adds a
 * gamemaster command tree for inspecting and steering the vr_ftb advancements. The static
 * initializer fills both maps as soon as the class loads, and register must then be called once
 * with the mod bus so the deferred registers are attached and the hooks installed. Grants happen
 * in three ways: straight away through the quest and raid hooks, for each player at login, and for
 * all online players on a fixed tick interval.
 */
package nl.qualero.guhs.feature.vadsrijk.ftb;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.balto.BaltoBlocks;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidHaken;
import nl.qualero.guhs.world.TikWacht;

/**
 * Trofeeblokken, events en commando van {@link VrFtb}.
 */
public final class VrFtbRegistry {

    private VrFtbRegistry() {}

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Keyed by the full id, e.g. vadsrijk_trofee_zone3; a LinkedHashMap keeps registration order,
     * so the creative tab and the trofeeen command list the trophies in the order of the static
     * block.
     */
    public static final Map<String, DeferredBlock<TrofeeBlock>> TROFEEEN = new LinkedHashMap<>();
    public static final Map<String, DeferredItem<BlockItem>> ITEMS_PER_ID = new LinkedHashMap<>();

    // -- De trofeeën --------------------------------------------------------

    /** Registreert blok en item; <code>rand</code> en <code>hoog</code> bepalen de vorm in pixels. */
    private static void trofee(String naam, MapColor kleur, SoundType geluid, int licht, double rand, double hoog) {
        String id = "vadsrijk_trofee_" + naam;
        // Block.box works in sixteenths of a block: rand insets both horizontal sides and hoog is
        // capped at a full block, so rand 3 and hoog 12.6 give a box from 3 to 13 across and 0 to
        // 12.6 high.
        var vorm = Block.box(rand, 0, rand, 16 - rand, Math.min(16, hoog), 16 - rand);
        // The light level is the same constant for every state, and noOcclusion keeps the
        // undersized shape from hiding the faces of neighbouring blocks.
        var blok = BLOCKS.registerBlock(id,
                p -> new TrofeeBlock(p, vorm),
                () -> BlockBehaviour.Properties.of()
                        .mapColor(kleur).strength(0.5f).sound(geluid).noOcclusion()
                        .lightLevel(s -> licht));
        TROFEEEN.put(id, blok);
        // blok.get() is only called inside the item factory, so it runs when the item is
        // registered, not here in the static initializer before the block exists.
        ITEMS_PER_ID.put(id, ITEMS.registerItem(id,
                p -> new BaltoBlocks.LoreBlock(blok.get(), p),
                () -> new Item.Properties().useBlockDescriptionPrefix()));
    }

    static {
        // Thirteen named trophies plus nine geheim trophies make 22 ids, each with its own block
        // and item.
        trofee("rekruut",  MapColor.COLOR_PINK,   SoundType.WOOL,   0,  5, 16);
        trofee("zone1",    MapColor.COLOR_PINK,   SoundType.WOOL,   12, 3, 12.6);
        trofee("zone2",    MapColor.ICE,          SoundType.GLASS,  4,  3, 16);
        trofee("zone3",    MapColor.COLOR_GREEN,  SoundType.WOOD,   13, 2, 16);
        trofee("zone4",    MapColor.COLOR_ORANGE, SoundType.WOOL,   13, 5, 15);
        trofee("zone5",    MapColor.QUARTZ,       SoundType.GLASS,  6,  2, 15.5);
        trofee("zone6",    MapColor.SAND,         SoundType.STONE,  10, 4, 16);
        trofee("zone7",    MapColor.COLOR_ORANGE, SoundType.COPPER, 7,  2, 15);
        trofee("zone8",    MapColor.COLOR_RED,    SoundType.METAL,  0,  2.5, 16);
        trofee("zone9",    MapColor.COLOR_RED,    SoundType.WOOD,   5,  1, 9);
        trofee("raid",     MapColor.GOLD,         SoundType.METAL,  4,  2.5, 13.5);
        trofee("raid7",    MapColor.GOLD,         SoundType.COPPER, 5, 4, 14);
        trofee("raid8",    MapColor.GOLD,         SoundType.METAL,  3,  3, 15);
        // Produces vadsrijk_trofee_geheim1 to geheim9, each 9 pixels wide (3.5 to 12.5) and half a
        // block high.
        for (int z = 1; z <= 9; z++) trofee("geheim" + z, MapColor.WOOD, SoundType.WOOD, 0, 3.5, 8);
    }

    /**
     * Calling this more than once would attach the hooks and listeners again, so every check and
     * grant would run twice.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);

        // These hooks grant at once; the login and interval checks below pick up whatever they
        // miss.
        NpcApi.QUEST_KLAAR.add(VrFtb::questKlaar);
        Z6RaidHaken.OPGEVROLIJKT.add(VrFtb::raidOpgevrolijkt);

        // Bij inloggen meteen nalopen wat al klaar is.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only server-side players are checked, since controleer needs a ServerPlayer.
            if (e.getEntity() instanceof ServerPlayer p) VrFtb.controleer(p);
        });
        // Periodiek alle spelers nalopen, verschoven zodat het niet op tick 0 van het interval valt.
        TikWacht.post("VrFtbRegistry:91", e -> {
            // With INTERVAL 200 this fires at ticks 37, 237, 437 and so on, once every 200 ticks.
            if (e.getServer().getTickCount() % VrFtb.INTERVAL == 37) {
                // The loop walks a copy, so a change to the player list during the check cannot
                // disturb the iteration.
                for (var p : List.copyOf(e.getServer().getPlayerList().getPlayers())) VrFtb.controleer(p);
            }
        });

        NeoForge.EVENT_BUS.addListener(VrFtbRegistry::commando);
    }

    /** Alle trofeeën voor het creatieve tabblad. */
    public static void creative(Consumer<ItemStack> output) {
        // Items come out in registration order, one stack of each trophy.
        for (var i : ITEMS_PER_ID.values()) output.accept(new ItemStack(i.get()));
    }

    static void commando(RegisterCommandsEvent event) {
        // Every subcommand needs gamemaster permission and acts on the player running it;
        // getPlayerOrException makes it fail when run from a non-player source such as the
        // console.
        event.getDispatcher().register(VadsrijkCommando.wortel(
            Commands.literal("ftb")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("status").executes(VrFtbRegistry::status))
                .then(Commands.literal("check").executes(c -> {
                    // n counts only advancements that were newly done after this call, not ones
                    // the player already had.
                    int n = VrFtb.controleer(c.getSource().getPlayerOrException());
                    c.getSource().sendSuccess(() -> Component.literal("FTB Vadsrijk: " + n + " nieuwe taak/taken afgevinkt."), false);
                    return 1;
                }))
                .then(Commands.literal("geef")
                    .then(Commands.argument("wat", StringArgumentType.word())
                        .suggests((c, b) -> {
                            // Suggestions drop the vr_ftb_ prefix and the executor adds it back,
                            // so typing zone3 targets vr_ftb_zone3.
                            for (String a : VrFtb.alle()) b.suggest(a.substring("vr_ftb_".length()));
                            return b.buildFuture();
                        })
                        .executes(c -> {
                            String a = "vr_ftb_" + StringArgumentType.getString(c, "wat");
                            // Only names from VrFtb.alle are accepted; anything else reports
                            // failure and returns 0.
                            if (!VrFtb.alle().contains(a)) {
                                c.getSource().sendFailure(Component.literal("Onbekend: " + a));
                                return 0;
                            }
                            // The return value of geef is ignored, so the success message also
                            // appears when the player already had the advancement.
                            VrFtb.geef(c.getSource().getPlayerOrException(), a);
                            c.getSource().sendSuccess(() -> Component.literal("Afgevinkt: " + a + " (de FTB-quest vinkt zichzelf nu af)."), false);
                            return 1;
                        })))
                .then(Commands.literal("vergeet").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Revokes every completed criterion of each vr_ftb advancement; a name whose
                    // advancement the server does not know is skipped inside neemTerug.
                    for (String a : VrFtb.alle()) VrFtb.neemTerug(p, a);
                    c.getSource().sendSuccess(() -> Component.literal("Alle vr_ftb-advancements teruggenomen (FTB-voortgang zelf: /ftbquests change_progress)."), false);
                    return 1;
                }))
                .then(Commands.literal("trofeeen").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // One of each trophy goes into the inventory; anything that does not fit is
                    // dropped at the player.
                    for (var i : ITEMS_PER_ID.values())
                        p.getInventory().placeItemBackInInventory(new ItemStack(i.get()));
                    return 1;
                }))
                .then(Commands.literal("zone")
                    .then(Commands.argument("n", IntegerArgumentType.integer(1, 9))
                        .executes(c -> {
                            int z = IntegerArgumentType.getInteger(c, "n");
                            // eindQuest can return null for a zone without main quests, and the
                            // message then prints null.
                            String eind = VrFtb.eindQuest(z);
                            c.getSource().sendSuccess(() -> Component.literal("Zone " + z + ": laatste hoofdquest = " + eind
                                    + " (/guhs vadsrijk npc quest af " + eind + ")"), false);
                            return 1;
                        })))));
    }

    /**
     * Builds one line per fact and sends them one by one; rekruut and the two raids show three
     * states: granted, condition met but not yet granted, or not met.
     */
    static int status(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        List<String> regels = new ArrayList<>();
        regels.add("FTB Vadsrijk (" + p.getName().getString() + "), claimen hier: "
                + (FtbClaimRegel.magClaimen(p) ? "ja" : "NEE (Vadsrijk)"));
        regels.add(" rekruut (hq05_klodderreus): " + (VrFtb.heeft(p, "vr_ftb_rekruut") ? "af"
                : VrFtb.rekruut(p) ? "klaar, nog niet afgevinkt" : "nog niet"));
        for (int z = 1; z <= 9; z++) {
            // For a zone without a completion book this gives 0/0, which never counts as done.
            int[] g = VrFtb.geheimen(p, z);
            regels.add(" zone " + z + " (" + VrFtb.eindQuest(z) + "): "
                    + (VrFtb.heeft(p, "vr_ftb_zone" + z) ? "af" : "nog niet")
                    + " \u00b7 geheimpjes " + g[0] + "/" + g[1] + (VrFtb.heeft(p, "vr_ftb_geheimen" + z) ? " af" : "")
                    + (z >= 2 ? " \u00b7 poort " + (VrFtb.heeft(p, "vr_ftb_poort" + z) ? "open" : "dicht") : ""));
        }
        regels.add(" raid: " + (VrFtb.heeft(p, "vr_ftb_raid") ? "af"
                : VrFtb.raidKlaar(p) ? "klaar, nog niet afgevinkt" : "nog niet"));
        regels.add(" raid zone 7: " + (VrFtb.heeft(p, "vr_ftb_raid7") ? "af"
                : VrFtb.raid7Klaar(p) ? "klaar, nog niet afgevinkt" : "nog niet"));
        for (String r : regels) c.getSource().sendSuccess(() -> Component.literal(r), false);
        return 1;
    }
}
