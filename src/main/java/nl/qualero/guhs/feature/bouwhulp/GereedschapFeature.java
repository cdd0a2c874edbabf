/*
 * Declares the bouwhulp blocks and items in the "guhs" namespace through two deferred registers
 * and connects them in register, which a caller must invoke with the mod event bus. The helper
 * methods kwast and werk build most item fields, and each of them gives a single-stack item bound
 * to one Gereedschap value. register also fills the extra creative tab with every tool and one
 * blueprint per catalogue design. It hooks VastlegDienst into logout and adds a gamemaster command
 * that builds the whole catalogue next to the player. payloads hands network payload registration
 * on to GereedschapPayloads.
 */
package nl.qualero.guhs.feature.bouwhulp;

import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.bouwhulp.blauwdruk.Blauwdruk;
import nl.qualero.guhs.feature.bouwhulp.blauwdruk.BlauwdrukItem;
import nl.qualero.guhs.feature.bouwhulp.blauwdruk.Catalogus;
import nl.qualero.guhs.feature.bouwhulp.blauwdruk.OntwerpbureauBlock;
import nl.qualero.guhs.feature.bouwhulp.blokken.BouwBlokken;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Gereedschap;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.GereedschapPayloads;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.KeetGereedschapTabs;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Kwast;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Terreinwerk;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.VastlegDienst;
import nl.qualero.guhs.feature.bouwhulp.gereedschap.Vormstaf;

public final class GereedschapFeature {

    /**
     * Both registers use the "guhs" namespace, and their entries only exist in the game once
     * register hands the registers to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    public static final DeferredItem<Vormstaf> VORMSTAF = ITEMS.registerItem("vormstaf", Vormstaf::new,
            () -> new Item.Properties().stacksTo(1));

    /**
     * The four brushes differ only in the Gereedschap value passed to their Kwast, and the kwast
     * helper gives none of them a rarity.
     */
    public static final DeferredItem<Kwast> VERVANGKWAST = kwast("vervangkwast", Gereedschap.VERVANGKWAST);
    public static final DeferredItem<Kwast> MENGKWAST = kwast("mengkwast", Gereedschap.MENGKWAST);
    public static final DeferredItem<Kwast> PATROONKWAST = kwast("patroonkwast", Gereedschap.PATROONKWAST);
    public static final DeferredItem<Kwast> VERWEERKWAST = kwast("verweerkwast", Gereedschap.VERWEERKWAST);

    /**
     * Terrain tools also get a rarity, which the game uses to colour their item names.
     */
    public static final DeferredItem<Terreinwerk> EGALISEERDER = werk("egaliseerder", Gereedschap.EGALISEERDER, Rarity.UNCOMMON);
    public static final DeferredItem<Terreinwerk> VERFMACHINE = werk("verfmachine", Gereedschap.VERFMACHINE, Rarity.RARE);
    public static final DeferredItem<Terreinwerk> TUNNELBOOR = werk("tunnelboor", Gereedschap.TUNNELBOOR, Rarity.RARE);

    public static final DeferredItem<BlauwdrukItem> BLAUWDRUK = ITEMS.registerItem("blauwdruk", BlauwdrukItem::new,
            () -> new Item.Properties().stacksTo(1));

    public static final DeferredBlock<OntwerpbureauBlock> ONTWERPBUREAU = BLOCKS.registerBlock("ontwerpbureau",
            OntwerpbureauBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(2f, 3f).noOcclusion().sound(SoundType.WOOD));
    /**
     * This field must stay declared after ONTWERPBUREAU, because static fields initialise in
     * textual order and the block holder has to exist before its block item is registered from it.
     */
    public static final DeferredItem<BlockItem> ONTWERPBUREAU_ITEM = ITEMS.registerSimpleBlockItem(ONTWERPBUREAU);

    /**
     * Registers a brush under id whose Kwast is bound to the given tool value, in stacks of one.
     */
    private static DeferredItem<Kwast> kwast(String id, Gereedschap gereedschap) {
        return ITEMS.registerItem(id, (eigenschappen) -> new Kwast(eigenschappen, gereedschap),
                () -> new Item.Properties().stacksTo(1));
    }

    /**
     * Works like kwast, but builds a Terreinwerk and adds the given rarity to its properties.
     */
    private static DeferredItem<Terreinwerk> werk(String id, Gereedschap gereedschap, Rarity zeldzaamheid) {
        return ITEMS.registerItem(id, (eigenschappen) -> new Terreinwerk(eigenschappen, gereedschap),
                () -> new Item.Properties().stacksTo(1).rarity(zeldzaamheid));
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        KeetGereedschapTabs.register();
        // The lambda is stored and only run when the tab is populated, so item.get() is not called
        // during this registration step.
        BouwBlokken.TAB_EXTRA.add(out -> {
            for (DeferredItem<?> item : new DeferredItem<?>[] {
                    VORMSTAF, VERVANGKWAST, MENGKWAST, PATROONKWAST, VERWEERKWAST, EGALISEERDER, VERFMACHINE,
                    TUNNELBOOR, ONTWERPBUREAU_ITEM }) {
                out.accept(new ItemStack(item.get()));
            }
            // One blueprint per catalogue design follows the tools, and each is built by
            // BlauwdrukItem.catalogus from the design id.
            for (Catalogus.Ontwerpje ontwerpje : Catalogus.lijst()) {
                out.accept(BlauwdrukItem.catalogus(ontwerpje.id()));
            }
        });
        // Bij uitloggen vergeet de vastlegdienst de speler.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer speler) {
                VastlegDienst.vergeet(speler.getUUID());
            }
        });
        // The commands method adds the command tree each time the game raises
        // RegisterCommandsEvent.
        NeoForge.EVENT_BUS.addListener(GereedschapFeature::commands);
    }

    private static void commands(RegisterCommandsEvent event) {
        // Builds /guhs bouwgereedschap catalogus. The permission check sits on the bouwgereedschap
        // node, so it covers every subcommand beneath it.
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("bouwgereedschap")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("catalogus")
                                .executes(ctx -> {
                                    // Fails the command with an exception when the source is not a
                                    // player, for example the server console.
                                    ServerPlayer speler = ctx.getSource().getPlayerOrException();
                                    // Zet alle catalogusontwerpen in rijen naast de speler neer.
                                    BlockPos start = speler.blockPosition().offset(4, 0, 0);
                                    // x is the next column offset and z is the Z offset of the
                                    // current row. rij holds the largest Z size placed in that row
                                    // so far.
                                    int x = 0, z = 0, rij = 0;
                                    for (Catalogus.Ontwerpje o : Catalogus.lijst()) {
                                        Blauwdruk b = Catalogus.get(o.id());
                                        Vec3i grootte = b.ontwerp.grootte();
                                        // The wrap is checked before placing, so a row can run
                                        // past 100: with x at 98, a 30-wide design still goes at
                                        // 98 and only the next one starts a new row. The new row
                                        // begins rij + 4 further along Z, for example at z = 12
                                        // after a row whose deepest design is 8.
                                        if (x > 100) {
                                            x = 0;
                                            z += rij + 4;
                                            rij = 0;
                                        }
                                        BlockPos hoek = start.offset(x, 0, z);
                                        for (Map.Entry<BlockPos, BlockState> blok : b.ontwerp.blokken().entrySet()) {
                                            // Each key is an offset inside the design, added to
                                            // this design's corner. Flag 2 sends the change to
                                            // clients without triggering neighbour updates.
                                            speler.level().setBlock(hoek.offset(blok.getKey()), blok.getValue(), 2);
                                        }
                                        // Moves past this design plus a 4-block gap, so a 10-wide
                                        // design at x = 0 puts the next one at x = 14.
                                        x += grootte.getX() + 4;
                                        rij = Math.max(rij, grootte.getZ());
                                    }
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "catalogus: " + Catalogus.lijst().size() + " ontwerpen"), false);
                                    // Returns 1 as the success count for the command dispatcher.
                                    return 1;
                                }))));
    }

    /** Registreert de payloads van de bouwhulp. */
    public static void payloads(PayloadRegistrar registrar) {
        GereedschapPayloads.register(registrar);
    }

    private GereedschapFeature() {
    }
}
