package nl.qualero.guhs.feature.einde2;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import nl.qualero.guhs.feature.Protected;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.wereld.Bescherming;

/**
 * Beschermt de einde2-bouwen tegen spelers. De testbereiken handelt deze klasse
 * zelf af; aangemelde structuren lopen via {@link Bescherming#registreer}.
 */
public final class Einde2Bescherming {

    /**
     * Static holder only; all state lives in the static fields below.
     */
    private Einde2Bescherming() {}

    /** Structuren die via deze klasse aangemeld zijn. */
    private static final Set<String> EIGEN = ConcurrentHashMap.newKeySet();

    /** Testbereiken; alles erbinnen is beschermd. */
    public static final List<BoundingBox> TEST_AREAS = new CopyOnWriteArrayList<>();

    /**
     * Name reported for any position inside TEST_AREAS, and the only key ever stored in
     * UITZONDERINGEN. The boxes carry no dimension, so they match the same coordinates in every
     * server level.
     */
    public static final String TEST = "einde2_test";
    /** Uitzonderingen op de testbereiken, per structuur. */
    private static final Map<String, List<BiPredicate<ServerPlayer, BlockPos>>> UITZONDERINGEN =
            new ConcurrentHashMap<>();

    /** Meldt een eigen structuur aan met de gegeven rand. */
    public static void registreer(String structuur, int rand) {
        // Accepts every start.
        registreer(structuur, rand, start -> true);
    }

    /**
     * Als hierboven, maar alleen voor starts die {@code welke} doorlaat; de
     * {@link LeegteBouwStructure.Rand}-stukken tellen niet mee.
     */
    public static void registreer(String structuur, int rand, Predicate<StructureStart> welke) {
        // structuurBij only reports structures found in EIGEN, so a structure registered with
        // Bescherming directly is not reported by this class. Rand pieces are left out of the
        // protected area.
        EIGEN.add(structuur);
        Bescherming.registreer(structuur, rand, welke,
                piece -> !(piece instanceof LeegteBouwStructure.Rand));
    }

    /**
     * Voegt een uitzondering toe: wat {@code mag} toestaat is niet beschermd. Voor
     * {@link #TEST} blijft die hier, anders gaat die naar {@link Bescherming}.
     */
    public static void uitzondering(String structuur, BiPredicate<ServerPlayer, BlockPos> mag) {
        // Only TEST exceptions are kept here because denied only looks at test areas. Other
        // structures' exceptions are checked by Bescherming.
        if (TEST.equals(structuur)) {
            UITZONDERINGEN.computeIfAbsent(structuur, k -> new CopyOnWriteArrayList<>()).add(mag);
        } else {
            Bescherming.uitzondering(structuur, mag);
        }
    }

    /** Of een positie in een beschermde bouw ligt. */
    public static boolean beschermd(Level level, BlockPos pos) {
        return structuurBij(level, pos) != null;
    }

    /**
     * Welke beschermde structuur op deze plek staat: {@link #TEST} voor de
     * testbereiken, anders een eigen structuur in guheinde, of {@code null}.
     */
    @Nullable
    public static String structuurBij(Level level, BlockPos pos) {
        // Client levels never count as protected.
        if (!(level instanceof ServerLevel server)) return null;
        // Test areas are checked first and apply in any server level, not only in guheinde.
        if (testStructuur(pos) != null) return TEST;
        // Skips the Bescherming lookup when nothing was registered here or outside guheinde.
        if (EIGEN.isEmpty() || server.dimension() != GuheindeFeature.GUHEINDE) return null;
        String structuur = Bescherming.structuurBij(server, pos);
        // Bescherming may know structures registered elsewhere; only names in EIGEN count here.
        return structuur != null && EIGEN.contains(structuur) ? structuur : null;
    }

    /** {@link #TEST} als de positie in een testbereik valt, anders {@code null}. */
    @Nullable
    private static String testStructuur(BlockPos pos) {
        // An empty list gives null. The copy-on-write list lets boxes be added while this loops.
        for (BoundingBox box : TEST_AREAS) {
            if (box.isInside(pos)) return TEST;
        }
        return null;
    }

    /**
     * Of de speler hier niets mag. In creative en op de client mag alles; zonder
     * {@code quiet} krijgt de speler een melding.
     */
    private static boolean denied(Player player, BlockPos pos, boolean quiet) {
        // Creative players and the client side are never denied.
        if (player.getAbilities().instabuild || player.level().isClientSide()) return false;
        String structuur = testStructuur(pos);
        // Only test areas are handled here; own guheinde structures are not checked by denied.
        if (structuur == null) return false;
        // Uitzonderingen gaan voor.
        if (player instanceof ServerPlayer sp) {
            for (BiPredicate<ServerPlayer, BlockPos> mag
                    : UITZONDERINGEN.getOrDefault(structuur, List.of())) {
                // One exception that allows the position is enough. Exceptions only run for
                // ServerPlayer.
                if (mag.test(sp, pos)) return false;
            }
        }
        if (!quiet) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.einde2.beschermd")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return true;
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(Einde2Bescherming::onBreak);
        NeoForge.EVENT_BUS.addListener(Einde2Bescherming::onPlace);
        NeoForge.EVENT_BUS.addListener(Einde2Bescherming::onUseBlock);
        NeoForge.EVENT_BUS.addListener(Einde2Bescherming::onUseItem);
        NeoForge.EVENT_BUS.addListener(Einde2Bescherming::onExplosion);
        NeoForge.EVENT_BUS.addListener(Einde2Bescherming::onMobGriefing);
        NeoForge.EVENT_BUS.addListener(Einde2Bescherming::onDamage);

        // Testbereiken tellen ook als beschermd voor Protected.
        Protected.add((level, pos) -> level instanceof ServerLevel && testStructuur(pos) != null);
    }

    private static void onBreak(BreakBlockEvent event) {
        if (denied(event.getPlayer(), event.getPos(), false)) event.setCanceled(true);
    }

    /** Spelers via {@link #denied}; andere entiteiten plaatsen in testbereiken niets. */
    private static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Players go through denied, so creative and exceptions apply. Other non-null server-side
        // entities are always refused inside a test area. A null entity is never refused.
        Entity entity = event.getEntity();
        if (entity instanceof Player player) {
            if (denied(player, event.getPos(), false)) event.setCanceled(true);
        } else if (entity != null && !entity.level().isClientSide()
                && testStructuur(event.getPos()) != null) {
            event.setCanceled(true);
        }
    }

    /** Een bed in een beschermde bouw blijft heel. */
    public static boolean bedBlijftHeel(Level level, BlockPos pos) {
        // Uses beschermd, so guheinde structures count as well as test areas.
        return level.getBlockState(pos).getBlock() instanceof BedBlock && beschermd(level, pos);
    }

    /** Een taart, ook met kaars, in een beschermde bouw blijft heel. */
    public static boolean taartBlijftHeel(Level level, BlockPos pos) {
        return (level.getBlockState(pos).getBlock() instanceof CakeBlock
                || level.getBlockState(pos).getBlock() instanceof CandleCakeBlock)
                && beschermd(level, pos);
    }

    /** Schade van een kampvuur, stalagmiet, hete vloer, cactus of bessenstruik. */
    public static boolean doetGeenPijn(DamageSource source) {
        // Only these five damage types; onDamage cancels them only inside a protected build.
        return source.is(DamageTypes.CAMPFIRE)
                || source.is(DamageTypes.STALAGMITE)
                || source.is(DamageTypes.HOT_FLOOR)
                || source.is(DamageTypes.CACTUS)
                || source.is(DamageTypes.SWEET_BERRY_BUSH);
    }

    private static void onDamage(LivingIncomingDamageEvent event) {
        // Applies to every living entity, not only players.
        if (doetGeenPijn(event.getSource()) && beschermd(event.getEntity().level(), event.getEntity().blockPosition())) {
            event.setCanceled(true);
        }
    }

    private static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        if (event.getLevel().isClientSide()) {
            return;
        }
        // Beds are guarded even for creative players, unlike cakes. With SUCCESS set, the click
        // counts as handled.
        if (bedBlijftHeel(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.getEntity().sendOverlayMessage(Component.translatable("gui.guhs.einde2.bed")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        // Creative-spelers mogen de taart wel.
        if (!event.getEntity().getAbilities().instabuild
                && taartBlijftHeel(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.getEntity().sendOverlayMessage(Component.translatable("gui.guhs.einde2.taart")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        // Empty hands are never blocked past this point.
        if (stack.isEmpty()) return;
        // Alleen items die iets plaatsen worden getoetst.
        boolean plaatst = stack.getItem() instanceof BlockItem
                || stack.getItem() instanceof BucketItem
                || stack.is(Items.BONE_MEAL);
        if (!plaatst) return;
        // Het aangeklikte blok zonder melding, het blok ernaast met melding.
        Direction face = event.getFace() == null
                ? Direction.UP : event.getFace();
        // The clicked block is tested quietly so at most one message appears. Because of the
        // short-circuit, a denied clicked block gives no message at all.
        if (denied(event.getEntity(), event.getPos(), true)
                || denied(event.getEntity(), event.getPos().relative(face), false)) {
            // Blocks only the item use; the block's own interaction still runs.
            event.setUseItem(TriState.FALSE);
        }
    }

    /** Een emmer in de lucht wordt getoetst op de plek van de speler. */
    private static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide()
                || !(event.getItemStack().getItem() instanceof BucketItem)) return;
        // A bucket used in the air has no clicked block, so the player's own block stands in.
        BlockPos pos = event.getEntity().blockPosition();
        if (denied(event.getEntity(), pos, false)) {
            event.setCanceled(true);
        } else if (testStructuur(pos) == null
                && structuurBij(event.getLevel(), pos) != null
                && !Bescherming.mag(event.getEntity(), pos)) {
            event.getEntity().sendOverlayMessage(Component.translatable("gui.guhs.einde2.beschermd")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            event.setCanceled(true);
        }
    }

    /** Explosies laten de testbereiken heel. */
    private static void onExplosion(ExplosionEvent.Detonate event) {
        // Nothing to do without test areas or on the client.
        if (TEST_AREAS.isEmpty() || !(event.getLevel() instanceof ServerLevel)) return;
        // The explosion still happens; only blocks inside test areas are kept out of the destroyed
        // list.
        event.getAffectedBlocks().removeIf(pos -> testStructuur(pos) != null);
    }

    /** Mobs slopen niets in de testbereiken. */
    private static void onMobGriefing(EntityMobGriefingEvent event) {
        // Players are excluded.
        if (TEST_AREAS.isEmpty() || event.getEntity() == null
                || event.getEntity() instanceof Player || event.getEntity().level().isClientSide())
            return;
        // Only the mob's own block is tested; a mob standing outside a test area is not stopped.
        if (testStructuur(event.getEntity().blockPosition()) != null) event.setCanGrief(false);
    }
}
