/*
 * Defines an unbreakable themed door block and keeps the fixed door table in the world. On the
 * server, every click on the block, with or without an item, is passed to DungeonRij.klikDeur. The
 * block and its item are registered through deferred registers, and the item is added to the mod's
 * creative tab. Door lists come from DungeonDeurData.ALLE, keeping only dungeons that Dungeons.van
 * knows and that are not in Dungeons.TEST, each adjusted by pasAan; entries in the TEST map here
 * override a dungeon's doors. tick throttles itself, fills open door cells in loaded areas and
 * shares GEZET and the timing fields with nieuweSessie, which resets them.
 */
package nl.qualero.guhs.feature.vadsrijk.dungeon;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.registry.ModCreativeTabs;

/**
 * Dungeon-deuren: 'n onbreekbaar themablok, de vaste deur-plekken
 * (DungeonDeurData) en het zetten van die blokken in de wereld.
 */
public final class DungeonDeur {
    /** Thema van 'n deur. */
    public enum Thema implements StringRepresentable {
        /**
         * The lowercased constant names are the serialized state values and must match the thema
         * strings in DungeonDeurData, such as "zwam".
         */
        ZWAM, KRISTAL, WORTEL, KORAAL, WOLK, ZOUT, KOPER;

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the lowercasing independent of the server's default locale.
            return name().toLowerCase(Locale.ROOT);
        }

        static Thema van(String naam) {
            // Throws IllegalArgumentException for a name that matches no constant, and
            // NullPointerException for null, so a bad thema fails in plaats.
            return Thema.valueOf(naam.toUpperCase(Locale.ROOT));
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    //  BLOK — 'n deurdeel met thema en deel in de toestand. Aanklikken
    //  wordt doorgegeven aan DungeonRij.
    // ──────────────────────────────────────────────────────────────────────

    public static final EnumProperty<Thema> THEMA = EnumProperty.create("thema", Thema.class);
    /** Deel-variant van 'n cel (0–2). */
    public static final IntegerProperty DEEL = IntegerProperty.create("deel", 0, 2);

    private DungeonDeur() {
    }

    public static final class Blok extends Block {
        public static final MapCodec<Blok> CODEC = simpleCodec(Blok::new);

        public Blok(BlockBehaviour.Properties props) {
            super(props);
            // Blocks placed from the item get this state: theme ZWAM, part 0.
            registerDefaultState(stateDefinition.any().setValue(THEMA, Thema.ZWAM).setValue(DEEL, 0));
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Both properties must be added here, or the setValue calls in the constructor and in
            // plaats would throw.
            builder.add(THEMA, DEEL);
        }

        // Aanklikken (lege hand of met item) → DungeonRij handelt de deur af.
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            // On the client, or for a non-server player, nothing is forwarded, but SUCCESS is
            // still returned on both sides so the click is consumed.
            if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
                DungeonRij.klikDeur(sl, pos, sp);
            }
            return InteractionResult.SUCCESS;
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state,
                Level level, BlockPos pos, Player player, InteractionHand hand,
                BlockHitResult hit) {
            // The held stack is ignored; clicking with an item behaves exactly like clicking with
            // an empty hand.
            if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
                DungeonRij.klikDeur(sl, pos, sp);
            }
            return InteractionResult.SUCCESS;
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    //  REGISTRATIE — blok, item en plek in de creatieve tab.
    // ──────────────────────────────────────────────────────────────────────

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("guhs");
    /**
     * Hardness -1 makes the block unbreakable in survival, the very large resistance stops
     * explosions, and noLootTable means nothing drops.
     */
    public static final DeferredBlock<Blok> BLOK = BLOCKS.registerBlock("vr_dungeondeur", Blok::new,
            () -> BlockBehaviour.Properties.ofFullCopy(Blocks.STRIPPED_SPRUCE_WOOD)
                    .strength(-1.0F, 3_600_000.0F).noLootTable());

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    /**
     * BLOK.get() is only called inside the factory, which runs at registration after the block
     * exists; the item shares the block's registry name.
     */
    public static final DeferredItem<DeurItem> ITEM = ITEMS.registerItem("vr_dungeondeur",
            props -> new DeurItem(BLOK.get(), props),
            () -> new Item.Properties().rarity(Rarity.EPIC));

    /** Test-deuren per dungeon; gaan vóór de echte deuren. */
    public static final Map<String, List<DungeonDeurData.Deur>> TEST = new ConcurrentHashMap<>();

    public static final class DeurItem extends BlockItem {
        public DeurItem(Block blok, Item.Properties props) {
            // useBlockDescriptionPrefix gives the item the block's translation key.
            super(blok, props.useBlockDescriptionPrefix());
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                TooltipDisplay display,
                Consumer<Component> t, TooltipFlag flag) {
            // Two tooltip lines from translation keys, the second one darker.
            t.accept(Component.translatable("block.guhs.vr_dungeondeur.tip")
                    .withStyle(ChatFormatting.GRAY));
            t.accept(Component.translatable("block.guhs.vr_dungeondeur.tip2")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Must be given the mod event bus so both registers and the creative-tab listener are
     * attached.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // ResourceKeys are interned, so an identity comparison is enough; the item goes into
            // the GUHS tab only.
            if (event.getTabKey() == ModCreativeTabs.GUHS_TAB.getKey()) {
                event.accept(new ItemStack(ITEM.get()));
            }
        });
    }

    // ──────────────────────────────────────────────────────────────────────
    //  DE ECHTE DEUREN — handmatig uitgemeten (DungeonDeurData), aangepast
    //  door hun dungeon.
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Alle deuren van bestaande dungeons die niet in test zijn, aangepast
     * door hun dungeon.
     */
    public static List<DungeonDeurData.Deur> deuren() {
        // A new list is built on every call; its order follows ALLE, and tick and GEZET rely on
        // these positions as door indices.
        List<DungeonDeurData.Deur> l = new ArrayList<>();
        for (DungeonDeurData.Deur d : DungeonDeurData.ALLE) {
            Dungeon dung = Dungeons.van(d.dungeon());
            if (dung != null && !Dungeons.TEST.containsKey(d.dungeon())) {
                l.add(dung.pasAan(d));
            }
        }
        return l;
    }

    /**
     * Kopie van 'n deur met alle cellen en de voor- en binnenplek verschoven.
     */
    public static DungeonDeurData.Deur verschoven(DungeonDeurData.Deur d, int dx, int dy, int dz) {
        // With no offset the same instance is returned, not a copy.
        if (dx == 0 && dy == 0 && dz == 0) return d;
        List<int[]> c = new ArrayList<>();
        for (int[] cel : d.cellen()) {
            // The part value cel[3] is kept; for example {-415,69,147,0} shifted by (1,0,-2)
            // becomes {-414,69,145,0}.
            c.add(new int[]{cel[0] + dx, cel[1] + dy, cel[2] + dz, cel[3]});
        }
        // Yaw values, flags and theme are carried over unchanged; only positions move.
        return new DungeonDeurData.Deur(d.dungeon(), d.hoofd(), d.thema(), d.luik(), List.copyOf(c),
                d.voor().offset(dx, dy, dz), d.yawVoor(), d.binnen().offset(dx, dy, dz),
                d.yawBinnen(), d.zegel());
    }

    /**
     * De deuren van 'n dungeon; staan er test-deuren, dan alleen die.
     */
    public static List<DungeonDeurData.Deur> van(String dungeon) {
        // A TEST list is returned as stored, not copied. ConcurrentHashMap does not accept null,
        // so a null dungeon throws here.
        List<DungeonDeurData.Deur> gevonden = TEST.get(dungeon);
        if (gevonden != null) return gevonden;
        List<DungeonDeurData.Deur> l = new ArrayList<>();
        // A dungeon listed in Dungeons.TEST with no entry in this class's TEST map yields an empty
        // list, because deuren() has dropped its doors.
        for (DungeonDeurData.Deur d : deuren()) if (d.dungeon().equals(dungeon)) l.add(d);
        return l;
    }

    /** De hoofd-deur van 'n dungeon, anders de eerste deur, of null als er geen is. */
    @Nullable
    public static DungeonDeurData.Deur hoofd(String dungeon) {
        // Non-test dungeons rebuild deuren() on each call to van. For koraalgrot the first entry
        // is the one with hoofd set, so the seal door is never chosen.
        for (DungeonDeurData.Deur d : van(dungeon)) if (d.hoofd()) return d;
        List<DungeonDeurData.Deur> l = van(dungeon);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * De deur waar 'n blok bij hoort; test-deuren eerst.
     */
    @Nullable
    public static DungeonDeurData.Deur op(BlockPos pos) {
        // Test doors are checked first. The map's iteration order is not defined, so when two test
        // lists share a cell, which door wins is not fixed.
        for (List<DungeonDeurData.Deur> l : TEST.values()) {
            for (DungeonDeurData.Deur d : l) {
                if (heeft(d, pos)) return d;
            }
        }
        // A linear scan over every cell of every real door, with the list rebuilt on each call.
        for (DungeonDeurData.Deur d : deuren()) {
            if (heeft(d, pos)) return d;
        }
        return null;
    }

    public static boolean heeft(DungeonDeurData.Deur d, BlockPos pos) {
        for (int[] c : d.cellen()) {
            // Only x, y and z are compared; the part value is ignored.
            if (c[0] == pos.getX() && c[1] == pos.getY() && c[2] == pos.getZ()) return true;
        }
        return false;
    }

    /**
     * Het midden van de cellen, naar beneden afgerond.
     */
    public static BlockPos midden(DungeonDeurData.Deur d) {
        // Sums are kept as long so many large coordinates cannot overflow int.
        long x = 0, y = 0, z = 0;
        for (int[] c : d.cellen()) {
            x += c[0];
            y += c[1];
            z += c[2];
        }
        // Max(1, …) avoids division by zero; a door with no cells gives (0,0,0).
        int n = Math.max(1, d.cellen().size());
        // floorDiv rounds toward negative infinity: z cells -1107 and -1106 give -2213/2 → -1107.
        // For zwamgrot the nine cells give (-415,70,148).
        return new BlockPos((int) Math.floorDiv(x, n), (int) Math.floorDiv(y, n), (int) Math.floorDiv(z, n));
    }

    /**
     * Staat de speler aan de binnenkant van de deur?
     */
    public static boolean binnenKant(ServerPlayer p, DungeonDeurData.Deur d) {
        // Uses the player's feet position.
        return binnenKant(d, p.getX(), p.getY(), p.getZ());
    }

    /** Zelfde, met 'n losse positie. */
    public static boolean binnenKant(DungeonDeurData.Deur d, double x, double y, double z) {
        // Only the first cell's y counts, so the cell list must not be empty. For wolkengrot (y
        // 204), a player at y 203.9 is inside.
        if (d.luik()) return y < d.cellen().get(0)[1]; // luik: onder de cellen = binnen
        // Squared distances to the bottom centres of binnen and voor keep the same ordering
        // without sqrt. A tie counts as outside: for zwamgrot at x -414 both distances are 2.5,
        // while at x -415 binnen is 1.5 and voor is 3.5, so the player is inside.
        double afstandBinnen = sq(x - d.binnen().getX() - 0.5) + sq(y - d.binnen().getY()) + sq(z - d.binnen().getZ() - 0.5);
        double afstandVoor = sq(x - d.voor().getX() - 0.5) + sq(y - d.voor().getY()) + sq(z - d.voor().getZ() - 0.5);
        return afstandBinnen < afstandVoor;
    }

    private static double sq(double v) {
        return v * v;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  DE BLOKKEN ZELF — de deuren staan als echte blokken op hun plek.
    // ──────────────────────────────────────────────────────────────────────

    /** Indexen (in deuren()) van deuren die deze sessie al gezet zijn. */
    private static final Set<Integer> GEZET = new HashSet<>();
    /**
     * -1 means "never run yet" for both timestamps.
     */
    private static long laatsteRonde = -1L;
    private static long laatsteTik = -1L;

    public static void nieuweSessie() {
        // After a reset, the next tick places every loaded door again and starts a new full round.
        GEZET.clear();
        laatsteRonde = -1L;
        laatsteTik = -1L;
    }

    /**
     * Hooguit eens per 40 ticks: zet deuren in geladen gebied die nog niet
     * gezet zijn, en elke 600 ticks allemaal opnieuw; verzorgt daar ook de
     * bordjes.
     */
    public static void tick(ServerLevel level) {
        long nu = level.getGameTime();
        // Runs at most once per 40 ticks; if game time has gone backwards (nu < laatsteTik), it
        // runs at once.
        if (laatsteTik >= 0 && nu >= laatsteTik && nu - laatsteTik < 40) return;
        laatsteTik = nu;
        // A round every 600 ticks (20 × 30) re-places all loaded doors, not only new ones.
        boolean ronde = laatsteRonde < 0 || nu - laatsteRonde >= 20L * 30;
        if (ronde) laatsteRonde = nu;
        List<DungeonDeurData.Deur> l = deuren();
        for (int i = 0; i < l.size(); i++) {
            DungeonDeurData.Deur d = l.get(i);
            BlockPos m = midden(d);
            // Whether a door counts as loaded is decided by its midpoint only.
            if (!level.isLoaded(m)) continue;
            // The index is marked even when plaats set no cells, so a fully blocked door is
            // retried only in the next round.
            if (!GEZET.contains(i) || ronde) {
                plaats(level, d);
                GEZET.add(i);
            }
            // Runs for every loaded door on every pass, whether or not it was just placed, with
            // the same index i.
            DungeonBord.zorg(level, d, i);
        }
    }

    /**
     * Zet de deur-blokken op plekken die al 'n deurblok hebben of open zijn.
     * Geeft het aantal gezette cellen terug.
     */
    public static int plaats(ServerLevel level, DungeonDeurData.Deur d) {
        int n = 0;
        // Parsed once per door; an unknown theme throws before any block changes.
        Thema t = Thema.van(d.thema());
        for (int[] c : d.cellen()) {
            BlockPos bp = new BlockPos(c[0], c[1], c[2]);
            BlockState op = level.getBlockState(bp);
            BlockState wil = BLOK.get().defaultBlockState()
                    .setValue(THEMA, t)
                    .setValue(DEEL, Math.max(0, Math.min(2, c[3])));
            if (op.is(BLOK.get())) {
                // Block states are shared instances, so != detects a different theme or part; flag
                // 2 sends the change to clients without neighbour updates.
                if (op != wil) level.setBlock(bp, wil, 2);
                // Existing door blocks are counted even when left unchanged.
                n++;
            } else if (open(op)) {
                // Solid non-door blocks are neither replaced nor counted.
                level.setBlock(bp, wil, 2);
                n++;
            }
        }
        return n;
    }

    public static boolean open(BlockState s) {
        // Counts as open: air, a water source block, any replaceable state, or a state with no
        // fluid that does not block movement, except barriers.
        return s.isAir() || (s.getFluidState().is(Fluids.WATER) && s.getBlock() == Blocks.WATER)
                || s.canBeReplaced() || (s.getFluidState().isEmpty() && !s.blocksMotion()
                && s.getBlock() != Blocks.BARRIER);
    }

    /** Deur-geluid bij open/dicht. */
    public static void geluid(ServerLevel level, DungeonDeurData.Deur d, boolean open) {
        // A null player means everyone nearby hears it, including the clicker; the sound plays at
        // the door's midpoint with volume and pitch 0.8.
        level.playSound(null, DungeonDeur.midden(d),
                open ? SoundEvents.WOODEN_DOOR_OPEN
                        : SoundEvents.WOODEN_DOOR_CLOSE,
                SoundSource.BLOCKS, 0.8f, 0.8f);
    }
}
