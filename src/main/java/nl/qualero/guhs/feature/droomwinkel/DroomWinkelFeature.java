package nl.qualero.guhs.feature.droomwinkel;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.droomwezens.DroomNpc;
import nl.qualero.guhs.world.TikWacht;

/** Droomwinkel: een Zandguh bij een kraampje op het Droomplein, betaald met droomzand. */
public final class DroomWinkelFeature {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    public static final DeferredBlock<DroomKraampjeBlock> KRAAMPJE = BLOCKS.registerBlock("droomkraampje", DroomKraampjeBlock::new, () -> BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).mapColor(MapColor.COLOR_PURPLE).strength(2.0f).sound(SoundType.WOOD).noOcclusion());

    public static final DeferredItem<BlockItem> KRAAMPJE_ITEM = ITEMS.registerItem("droomkraampje", p -> new BlockItem(KRAAMPJE.get(), p) {
        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
            tooltip.accept(Component.translatable("block.guhs.droomkraampje.lore").withStyle(ChatFormatting.GRAY));
        }
    }, () -> new Item.Properties().useBlockDescriptionPrefix());

    /** Tag op een spawn-Zandguh: 'dit is mijn winkeltje'. */
    public static final String NPC_TAG = "guhs_droomwinkel";

    /** Waar het kraampje op het plein hoort (in plein-coord). */
    static final Vec3 PLEK = new Vec3(-7, 1, 9);
    /** Binnen deze straal rond de plek mag een nieuw kraampje neergezet worden. */
    static final int ZOEK_R = 8;
    /** Op het Droomplein tikt de check elke vijf seconden. */
    static final int ELKE = 100;
    /** Zo dicht bij het hart telt een wandelaar als 'op het plein'. */
    static final double BIJ_PLEIN = 80.0;

    private DroomWinkelFeature() {}

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // Registreer de vaste waren.
        DroomWinkel.registreerVast();
        TikWacht.post("DroomWinkelFeature.tick", DroomWinkelFeature::tick);
        NeoForge.EVENT_BUS.addListener(DroomWinkelFeature::onPraat);
    }

    public static void payloads(PayloadRegistrar registrar) {
        DroomWinkelPayloads.register(registrar);
    }

    public static void creative(Consumer<ItemStack> output) {
        output.accept(new ItemStack(KRAAMPJE_ITEM.get()));
    }

    /** Als er een wandelaar op het plein is, zorgt het dat het kraampje er staat. */
    private static void tick(ServerTickEvent.Post event) {
        // Runs only on ticks whose count leaves 41 after division by ELKE, so once every 100
        // ticks, which is five seconds at 20 ticks a second. The offset must stay below ELKE, or
        // the check never fires.
        if (event.getServer().getTickCount() % ELKE != 41) return;
        ServerLevel level = event.getServer().getLevel(DromenFeature.DIM);
        if (level == null || level.players().isEmpty()) return;
        Vec3 midden = Vec3.atBottomCenterOf(DroomEilanden.midden("plein"));
        for (ServerPlayer p : level.players()) {
            // The first player within BIJ_PLEIN of the centre is enough. The return keeps zorg to
            // at most one call per check, however many players are near.
            if (p.position().distanceTo(midden) < BIJ_PLEIN) {
                zorg(level);
                return;
            }
        }
    }

    /** Rechts-klik op de Zandguh: winkelen. Alleen de eigen winkel-Zandguh. */
    private static void onPraat(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof GuhNpcEntity npc)) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // This event fires once for each hand. Without this line the shop would open twice per
        // click.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Guhs without the tag keep their normal interaction.
        if (!npc.roleData.getBooleanOr(NPC_TAG, false)) return;
        // Cancelling with SUCCESS consumes the click, so no other handling of this interaction
        // runs after the shop opens.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        DroomWinkel.open(p);
    }

    /**
     * Zorgt dat het kraampje op het Droomplein staat, met een Zandguh erbij.
     * Geeft de plek, of null als het plein nog niet gebouwd is of er geen
     * plek vrij is.
     */
    @Nullable
    public static BlockPos zorg(ServerLevel level) {
        // A negative result means the plein is not built yet. Nothing is searched or placed then.
        if (DroomEilanden.gebouwd(level, "plein") < 0) return null;
        BlockPos kraam = zoek(level);
        // Searching first keeps to one stall. A new one is placed only when none stands near the
        // spot.
        if (kraam == null) kraam = zetNeer(level);
        if (kraam != null) zorgVoorZandguh(level, kraam);
        return kraam;
    }

    /** Waar het kraampje hoort, in wereld-coord. */
    static BlockPos doel() {
        return BlockPos.containing(DroomEilanden.wereld("plein", PLEK));
    }

    /** Zoekt rond de plek naar een staand kraampje. */
    @Nullable
    static BlockPos zoek(ServerLevel level) {
        BlockPos d = doel();
        // The box reaches 9 blocks out and 4 up or down. That covers everything zetNeer can place
        // (ring 8, down to -3), so a placed stall is always found again. Widening ZOEK_R past 9 or
        // sinking below -4 would lead to duplicates.
        for (BlockPos b : BlockPos.betweenClosed(d.offset(-9, -4, -9), d.offset(9, 4, 9))) {
            // betweenClosed hands out one reused mutable position, so a copy is returned.
            if (level.getBlockState(b).is(KRAAMPJE.get())) return b.immutable();
        }
        return null;
    }

    /**
     * Zet het kraampje neer op de plek zelf, of zo dicht er bij als er vloer
     * is, ring voor ring naar buiten. Het kijkt naar het hart van het plein.
     */
    @Nullable
    static BlockPos zetNeer(ServerLevel level) {
        BlockPos d = doel();
        BlockPos midden = DroomEilanden.midden("plein");
        for (int r = 0; r <= ZOEK_R; r++) {
            for (int dy = 0; dy >= -3; dy--) { // eerst gelijk, dan zakkend; de eerste die past wint
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // This keeps only the square ring at distance r. r = 0 is the spot itself,
                        // and ring r holds 8·r positions, e.g. 8 for r = 1.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // alleen de rand van deze ring
                        BlockPos pos = d.offset(dx, dy, dz);
                        Direction kijk = naar(pos, midden);
                        // The stall needs free standing room, and so does the block behind it,
                        // where the Zandguh will be spawned.
                        if (!vrij(level, pos) || !vrij(level, pos.relative(kijk.getOpposite()))) continue;
                        BlockState st = KRAAMPJE.get().defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, kijk);
                        // Flag 3 updates neighbours and sends the change to clients.
                        level.setBlock(pos, st, 3);
                        level.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, 12, 0.3, 0.3, 0.3, 0.02);
                        return pos;
                    }
                }
            }
        }
        return null;
    }

    /** De hoofdrichting van plek naar doel, voor de neus. */
    static Direction naar(BlockPos van, BlockPos naar) {
        int vx = naar.getX() - van.getX();
        int vz = naar.getZ() - van.getZ();
        // Ties go to the z axis. For vx = 3, vz = -3 the result is NORTH, and so it is for the
        // same position (0, 0).
        return Math.abs(vx) > Math.abs(vz) ? (vx > 0 ? Direction.EAST : Direction.WEST) : (vz > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** Een staande plek: lucht er en boven, vaste vloer eronder. */
    static boolean vrij(ServerLevel level, BlockPos pos) {
        BlockState onder = level.getBlockState(pos.below());
        // Two blocks of air, with a floor whose top face can carry a block.
        return level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir() && onder.isFaceSturdy(level, pos.below(), Direction.UP);
    }

    /** De Zandguh staat achter de toonbank. Eentje. */
    static void zorgVoorZandguh(ServerLevel level, BlockPos kraam) {
        List<GuhNpcEntity> al = level.getEntitiesOfClass(GuhNpcEntity.class, new AABB(kraam).inflate(12), n -> n.roleData.getBooleanOr(NPC_TAG, false));
        if (!al.isEmpty()) {
            // Keeps the first in the list and removes the rest, so exactly one tagged Zandguh
            // stays within 12 blocks.
            for (int i = 1; i < al.size(); i++) al.get(i).discard(); // dubbelen weg
            return;
        }
        BlockState st = level.getBlockState(kraam);
        // NORTH is only a fallback for a block state without FACING.
        Direction kijk = st.hasProperty(HorizontalDirectionalBlock.FACING) ? st.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        BlockPos achter = kraam.relative(kijk.getOpposite());
        // Spawned behind the counter and facing the same way as the stall, toward the plein.
        GuhNpcEntity npc = DroomNpc.spawn(level, Vec3.atBottomCenterOf(achter), kijk.toYRot(), GuhNpcEntity.Kind.ZANDGUH);
        npc.roleData.putBoolean(NPC_TAG, true);
        npc.setCustomName(Component.translatable("entity.guhs.droomwinkel_zandguh"));
    }
}
