/*
 * Registers the bed and basket blocks for tame Guhs and other animals, each with its own item, and
 * wires up the sleeping behaviour. The blok helper registers a block, picks an item class and
 * stack size from a kind string, and adds the holder to ALLE, which creative uses to list them.
 * Family beds are created in the static block from FamilieVormen.VORMEN and also kept in FAMILIE
 * by id. register attaches the deferred registers, gives every Guh a BedSlaapGoal, listens for
 * other tame animals joining, and queues vakjes for common setup, where each block gets its
 * sleeping spots through Vakjes.zet.
 */
package nl.qualero.guhs.feature.bedden;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.dromen.SlaapplekBlock;

/**
 * Bedden en mandjes voor tamme Guhs en andere dieren. Elk blok krijgt een item
 * met een lore-regel; de vakjes zeggen welke soort waar slaapt.
 *
 * <p>Hoe een tam dier erheen loopt en erin gaat liggen staat in [BedSlaapGoal].
 */
public final class BeddenFeature {

    /**
     * Blocks and items are added to these registers while the class initialises, so both must
     * exist before the static fields below; register then attaches them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Java runs static initialisers top to bottom, so ALLE and FAMILIE must stay above the fields
     * that call blok; moved lower, the first blok call would find them null.
     */
    public static final List<DeferredBlock<? extends Block>> ALLE = new ArrayList<>();
    /**
     * LinkedHashMap keeps insertion order, so vakjes visits the family beds in the order of
     * VORMEN's key set.
     */
    public static final java.util.Map<String, DeferredBlock<nl.qualero.guhs.feature.bedden.FamilieBedBlock>> FAMILIE = new java.util.LinkedHashMap<>();

    /**
     * Wool-sounding blocks with strength 0.4; noOcclusion keeps them from hiding neighbouring
     * faces, as their shapes are not full cubes.
     */
    private static BlockBehaviour.Properties zacht(net.minecraft.world.level.material.MapColor kleur) {
        return BlockBehaviour.Properties.of().mapColor(kleur)
                .strength(0.4F).sound(SoundType.WOOL).noOcclusion();
    }

    /**
     * Same as zacht, but with strength 0.8 and wood sounds.
     */
    private static BlockBehaviour.Properties hout(net.minecraft.world.level.material.MapColor kleur) {
        return BlockBehaviour.Properties.of().mapColor(kleur)
                .strength(0.8F).sound(SoundType.WOOD).noOcclusion();
    }

    /** Voegt de grijze lore-regel onder de naam toe. */
    private static java.util.function.Consumer<Component> lore(String id,
                                                               java.util.function.Consumer<Component> tooltip) {
        // Reads the translation key block.guhs.<id>.lore and returns the same consumer it was
        // given.
        tooltip.accept(Component.translatable("block.guhs." + id + ".lore").withStyle(ChatFormatting.GRAY));
        return tooltip;
    }

    /** soort: "bed" (bed-item, stapel 1) · "hoog" (dubbelhoog, stapel 16) · "blok" (stapel 64) · "familie" (stapel 1).
     *  Geeft de blokhouder terug en zet hem in ALLE. */
    private static <B extends Block> DeferredBlock<B> blok(String id, Function<BlockBehaviour.Properties, B> maak,
                                         java.util.function.Supplier<BlockBehaviour.Properties> props,
                                         String soort) {
        // The properties are passed as a supplier, so zacht or hout only runs when the block is
        // actually created.
        DeferredBlock<B> b = BLOCKS.registerBlock(id, maak, props);
        // Each case uses an anonymous item subclass whose only change is adding the lore line. A
        // kind string that matches no case falls through to default.
        switch (soort) {
            // A BedItem with a stack size of 1.
            case "bed" -> ITEMS.registerItem(id, p -> new net.minecraft.world.item.BedItem(b.get(), p) {
                        @Override
                        public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                                    TooltipDisplay td, java.util.function.Consumer<Component> tip,
                                                    TooltipFlag flag) {
                            lore(id, tip);
                        }
                    },
                    () -> new Item.Properties().stacksTo(1).useBlockDescriptionPrefix());
            // DoubleHighBlockItem places the block with its upper half, stacking to 16.
            case "hoog" -> ITEMS.registerItem(id, p -> new net.minecraft.world.item.DoubleHighBlockItem(b.get(), p) {
                        @Override
                        public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                                    TooltipDisplay td, java.util.function.Consumer<Component> tip,
                                                    TooltipFlag flag) {
                            lore(id, tip);
                        }
                    },
                    () -> new Item.Properties().stacksTo(16).useBlockDescriptionPrefix());
            // Covers "blok" and "familie": stack size 1 only for "familie", 64 for "blok" and for
            // any other string.
            default -> ITEMS.registerItem(id, p -> new BlockItem(b.get(), p) {
                        @Override
                        public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                                    TooltipDisplay td, java.util.function.Consumer<Component> tip,
                                                    TooltipFlag flag) {
                            lore(id, tip);
                        }
                    },
                    () -> new Item.Properties().stacksTo(soort.equals("familie") ? 1 : 64).useBlockDescriptionPrefix());
        }
        // ALLE ends up in declaration order, followed by the family beds from the static block.
        ALLE.add(b);
        return b;
    }

    // Bedden met een bed-item.
    public static final DeferredBlock<GuhsBedBlock> DROOMBED = blok("droombed", p -> new GuhsBedBlock(DyeColor.PURPLE, p), () -> hout(net.minecraft.world.level.material.MapColor.COLOR_PURPLE), "bed");
    public static final DeferredBlock<GuhsBedBlock> GUH_HOOFDBED = blok("guh_hoofdbed", p -> new GuhsBedBlock(DyeColor.PINK, p), () -> hout(net.minecraft.world.level.material.MapColor.COLOR_PINK), "bed");
    public static final DeferredBlock<GuhsBedBlock> BLUB_BED = blok("blub_bed", p -> new GuhsBedBlock(DyeColor.LIGHT_BLUE, p), () -> zacht(net.minecraft.world.level.material.MapColor.COLOR_LIGHT_BLUE), "bed");
    public static final DeferredBlock<GuhsBedBlock> WOLKENHEMELBED = blok("wolkenhemelbed", p -> new GuhsBedBlock(DyeColor.WHITE, p), () -> zacht(net.minecraft.world.level.material.MapColor.SNOW), "bed");
    // ── Mandje: slaapplek voor een Blub, met een lage botsvorm.
    public static final DeferredBlock<SlaapplekBlock> MANDJE = blok("guh_blub_mandje", p -> new SlaapplekBlock(p, DierBedBlock.box(0, 0, 0, 16, 6, 16)) {
                @Override
                protected VoxelShape getCollisionShape(BlockState s, BlockGetter l, BlockPos pos, CollisionContext c) {
                    return Block.box(0, 0, 0, 16, 2, 16);
                }
            }, () -> zacht(net.minecraft.world.level.material.MapColor.COLOR_BROWN), "blok");

    /** Stapelbedje: een dubbelhoog blok. */
    public static final DeferredBlock<StapelbedBlock> STAPELBEDJE = blok("stapelbedje", StapelbedBlock::new, () -> hout(net.minecraft.world.level.material.MapColor.WOOD), "hoog");

    /** Luciferdoosje: slaapplek voor een muis. */
    public static final DeferredBlock<DierBedBlock> LUCIFERDOOSJE = blok("luciferdoosje",
            p -> new DierBedBlock(p, DierBedBlock.box(3, 0, 1, 13, 4, 15)),
            () -> hout(net.minecraft.world.level.material.MapColor.COLOR_RED), "blok");

    /** Schelpbedje: twee vakjes voor Schillys. */
    public static final DeferredBlock<DierBedBlock> SCHELPBEDJE = blok("schelpbedje",
            p -> new DierBedBlock(p, DierBedBlock.box(2, 0, 3, 14, 2, 15, 2, 0, 1.5, 14, 13, 3)),
            () -> zacht(net.minecraft.world.level.material.MapColor.COLOR_PINK).sound(SoundType.CORAL_BLOCK), "blok");

    static {
        // Familiebedden: een blok per vorm uit FamilieVormen.
        for (String id : nl.qualero.guhs.feature.bedden.FamilieVormen.VORMEN.keySet())
            FAMILIE.put(id, blok(id, p -> new nl.qualero.guhs.feature.bedden.FamilieBedBlock(p, id), () -> zacht(net.minecraft.world.level.material.MapColor.COLOR_PINK), "familie"));
    }

    /**
     * Must be called with the mod bus during mod construction, so the deferred registers are
     * attached before registration runs.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);

        // Elke Guh krijgt een BedSlaapGoal.
        nl.qualero.guhs.feature.knus.GuhHooks.doelen((guh, goals) ->
                goals.addGoal(4, new BedSlaapGoal(guh, Vakjes.Soort.GUH)));
        // Andere tamme dieren krijgen het doel bij binnenkomst in de wereld (zie opJoin).
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(BeddenFeature::opJoin);

        // De vakjes worden bij de common setup gezet.
        modBus.addListener((net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent e) -> e.enqueueWork(BeddenFeature::vakjes));
    }

    /** Zet de slaapvakjes per blok. */
    static void vakjes() {
        // The single blocks pass 1, 1, 1 as the first three Def values; MANDJE and LUCIFERDOOSJE
        // have one spot each, SCHELPBEDJE two.
        nl.qualero.guhs.feature.bedden.Vakjes.zet(MANDJE.get(), new nl.qualero.guhs.feature.bedden.Vakjes.Def(1, 1, 1,
                java.util.List.of(new nl.qualero.guhs.feature.bedden.Vakjes.Vakje(0.72, 0.125, 0.40, nl.qualero.guhs.feature.bedden.Vakjes.Soort.BLUB))));
        nl.qualero.guhs.feature.bedden.Vakjes.zet(LUCIFERDOOSJE.get(), new nl.qualero.guhs.feature.bedden.Vakjes.Def(1, 1, 1,
                java.util.List.of(new nl.qualero.guhs.feature.bedden.Vakjes.Vakje(0.50, 0.19, 0.60, nl.qualero.guhs.feature.bedden.Vakjes.Soort.MUIS))));
        // Het schelpbedje: twee vakjes voor Schillys.
        nl.qualero.guhs.feature.bedden.Vakjes.zet(SCHELPBEDJE.get(), new nl.qualero.guhs.feature.bedden.Vakjes.Def(1, 1, 1,
                java.util.List.of(new nl.qualero.guhs.feature.bedden.Vakjes.Vakje(0.36, 0.13, 0.62, nl.qualero.guhs.feature.bedden.Vakjes.Soort.SCHILLY),
                        new nl.qualero.guhs.feature.bedden.Vakjes.Vakje(0.66, 0.13, 0.66, nl.qualero.guhs.feature.bedden.Vakjes.Soort.SCHILLY))));
        // FAMILIE's keys come from VORMEN.keySet(), so this lookup finds the form that built each
        // family bed, and its sx, sy, sz and vakjes supply the Def.
        for (var e : FAMILIE.entrySet()) {
            var v = nl.qualero.guhs.feature.bedden.FamilieVormen.VORMEN.get(e.getKey());
            nl.qualero.guhs.feature.bedden.Vakjes.zet(e.getValue().get(),
                    new nl.qualero.guhs.feature.bedden.Vakjes.Def(v.sx(), v.sy(), v.sz(), v.vakjes()));
        }
    }

    /**
     * Geeft een tam dier (geen Guh) met een eigen vakjessoort een BedSlaapGoal,
     * als het er nog geen heeft.
     */
    private static void opJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) {
        // Goals are only added on the server.
        if (e.getLevel().isClientSide()) return;
        if (!(e.getEntity() instanceof net.minecraft.world.entity.TamableAnimal mob)) return;
        // Guhs get their goal through GuhHooks.doelen in register, at priority 4.
        if (mob instanceof nl.qualero.guhs.entity.GuhEntity) return;
        // A null kind means Vakjes has no spots for this animal, so it gets no goal.
        var soort = nl.qualero.guhs.feature.bedden.Vakjes.soort(mob);
        if (soort == null) return;
        // If the same entity joins a level again, the existing goal stops a second one from being
        // added.
        if (mob.goalSelector.getAvailableGoals().stream().anyMatch(w -> w.getGoal() instanceof nl.qualero.guhs.feature.bedden.BedSlaapGoal))
            return;
        // Blubs krijgen een hogere prioriteit.
        mob.goalSelector.addGoal(soort == nl.qualero.guhs.feature.bedden.Vakjes.Soort.BLUB ? 1 : 3,
                new nl.qualero.guhs.feature.bedden.BedSlaapGoal(mob, soort));
    }

    /**
     * One stack per registered block, in ALLE order, including the family beds.
     */
    public static void creative(java.util.function.Consumer<ItemStack> output) {
        for (DeferredBlock<? extends Block> b : ALLE)
            output.accept(new ItemStack(b.get()));
    }

    private BeddenFeature() {}
}
