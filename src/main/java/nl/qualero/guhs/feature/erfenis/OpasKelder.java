package nl.qualero.guhs.feature.erfenis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;

import nl.qualero.guhs.feature.erfenis.koppeling.Makelaarsbrief;

/**
 * De verborgen kelder onder de boerderij. Drie dingen:
 * <ul>
 *   <li>de plek voor het luik ({@link #luik}),</li>
 *   <li>de kelder zelf met meubels, dagboek en bordje ({@link #stempel}),</li>
 *   <li>en het verhuizen ({@link #wis}, {@link #vulAan} en {@link #bezorg}): wat in de kelder ligt,
 *       wordt onthouden en later teruggelegd of bij de eigenaar bezorgd.</li>
 * </ul>
 *
 * De mee te nemen spullen worden per basis in het geheugen vastgehouden ({@link #VERHUIS}).
 */
final class OpasKelder {

    /** De vloer van de kelder, in eilandruimte (het maaiveld is y=0). */
    static final int VLOER = -5;
    /** Het plafond van de kelder, net onder het maaiveld. */
    static final int PLAFOND = -1;
    /** Afstand van de rand van het erf tot de binnenkant van de kelder. */
    private static final int VLAG = 2;

    /** Wat per basis uit de kelder is gehaald en nog terug of bezorgd moet worden. */
    private static final Map<UUID, List<ItemStack>> VERHUIS = new HashMap<>();

    private OpasKelder() {}

    /**
     * Ruimt de kelder op: boeken op lessenaars (behalve opa's dagboek) en de inhoud van kisten gaan
     * naar {@link #VERHUIS}, en de hele ruimte wordt weer aarde.
     */
    static void wis(ServerLevel level, BlockPos hoek, int breedte, int diepte, UUID baseId) {
        // The interior runs from VLAG to breedte-1-VLAG, and the ring just outside it is wall.
        // Example: breedte 10 gives x0=2, x1=7.
        int x0 = VLAG, x1 = breedte - 1 - VLAG;
        int z0 = VLAG, z1 = diepte - 1 - VLAG;
        // This needs an interior of at least 4 by 4, so breedte and diepte of at least 8. Smaller
        // plots get no cellar, and nothing is collected.
        if (x1 - x0 < 3 || z1 - z0 < 3) return;
        // Items go onto any list still pending from an earlier call, so stacks not yet delivered
        // are kept.
        List<ItemStack> mee = VERHUIS.computeIfAbsent(baseId, k -> new ArrayList<>());
        // This copy is only used for comparison. It matches on item and components, so the diary
        // that stempel lays down is never carried along as an extra.
        ItemStack dagboek = Afwerking.boek("dagboek", 3);
        // This covers the wall ring and all five layers from floor to ceiling, the same box that
        // stempel builds.
        for (int x = x0 - 1; x <= x1 + 1; x++) for (int z = z0 - 1; z <= z1 + 1; z++) {
            for (int y = VLOER; y <= PLAFOND; y++) {
                BlockPos p = hoek.offset(x, y, z);
                BlockEntity be = level.getBlockEntity(p);
                if (be instanceof LecternBlockEntity le) {
                    ItemStack boek = le.getBook();
                    if (!boek.isEmpty() && !ItemStack.isSameItemSameComponents(boek, dagboek)) mee.add(boek.copy());
                    // The diary is cleared too rather than moved, because stempel puts a fresh one
                    // on the lectern.
                    le.clearContent();
                } else if (be instanceof Container c) {
                    for (int i = 0; i < c.getContainerSize(); i++) {
                        ItemStack st = c.getItem(i);
                        if (!st.isEmpty()) mee.add(st.copy());
                    }
                    // The container is emptied before it turns to dirt, so replacing the block
                    // does not also drop the contents in the world.
                    c.clearContent();
                }
                zet(level, p, Blocks.DIRT.defaultBlockState());
            }
        }
        // The entry is dropped only when nothing was found and nothing was still pending.
        if (mee.isEmpty()) VERHUIS.remove(baseId);    // niets te verhuizen
    }

    /**
     * Legt onthouden spullen terug in de kisten op de kelderverdieping; wat niet past, wordt bij de
     * eigenaar bezorgd.
     */
    static void vulAan(ServerLevel level, BlockPos hoek, int breedte, int diepte, Base base) {
        List<ItemStack> mee = VERHUIS.get(base.id);
        if (mee == null || mee.isEmpty()) return;
        int x0 = VLAG, x1 = breedte - 1 - VLAG;
        int z0 = VLAG, z1 = diepte - 1 - VLAG;
        // Only the layer just above the floor is searched, where the barrels stand, and lecterns
        // are skipped. If the interior is too small, everything goes straight to delivery.
        if (x1 - x0 >= 3 && z1 - z0 >= 3) for (int x = x0; x <= x1 && !mee.isEmpty(); x++)
            for (int z = z0; z <= z1 && !mee.isEmpty(); z++) {
                if (level.getBlockEntity(hoek.offset(x, VLOER + 1, z)) instanceof Container c
                        && !(c instanceof LecternBlockEntity)) stop(c, mee);
            }
        // Whatever did not fit goes to the owner, or everything if no container was found.
        bezorg(level, base, mee);
    }

    /** Bezorgt wat voor deze basis nog in het geheugen ligt. */
    static void bezorg(ServerLevel level, Base base) {
        List<ItemStack> mee = VERHUIS.get(base.id);
        if (mee != null) bezorg(level, base, mee);
    }

    /**
     * Is de eigenaar online, dan gaat het eerste stuk als post en de rest in zijn inventaris (of op de
     * grond); anders gaat alles via {@link LeverkistPost}.
     */
    private static void bezorg(ServerLevel level, Base base, List<ItemStack> mee) {
        ServerPlayer eigenaar = base.eigenaar == null ? null : level.getServer().getPlayerList().getPlayer(base.eigenaar);
        if (eigenaar != null) {
            // The "moved" message is sent only when the list was already empty.
            boolean post = !mee.isEmpty();
            for (int i = 0; i < mee.size(); i++) {
                ItemStack st = mee.get(i);
                // Only the first stack goes as mail.
                if (i == 0) Makelaarsbrief.bezorgPost(eigenaar, st, Component.translatable("erfenis.afwerking.kelder.post"));
                else if (!eigenaar.getInventory().add(st) && !st.isEmpty()) eigenaar.drop(st, false);
            }
            mee.clear();
            if (!post) eigenaar.sendSystemMessage(Component.translatable("erfenis.afwerking.kelder.verhuisd")
                    .withStyle(ChatFormatting.GREEN));
        } else if (base.eigenaar != null && !mee.isEmpty()) {
            LeverkistPost.verstuur(level.getServer(), base.eigenaar, mee);
            mee.clear();
        }
        // With no owner, the list stays in VERHUIS until a later call.
        if (mee.isEmpty()) VERHUIS.remove(base.id);
    }

    /** Stopt zoveel van de onthouden spullen in lege vakken van de kist als erin past. */
    private static void stop(Container c, List<ItemStack> mee) {
        // Only the head of the list is tried. An empty slot that refuses it is passed over.
        for (int i = 0; i < c.getContainerSize() && !mee.isEmpty(); i++) {
            ItemStack st = mee.get(0);
            if (!c.getItem(i).isEmpty() || !c.canPlaceItem(i, st)) continue;
            // The amount is capped by both the container limit and the item limit, and split takes
            // it off the stack in place. Example: a stack of 64 with a container limit of 64 moves
            // whole, and the head is removed.
            int n = Math.min(st.getCount(), Math.min(c.getMaxStackSize(st), st.getMaxStackSize()));
            c.setItem(i, st.split(n));
            if (st.isEmpty()) mee.remove(0);
        }
        // This marks the container as changed so its new contents are saved.
        c.setChanged();
    }

    /** Zet kelder, luik, ladder en inhoud neer. */
    static void stempel(ServerLevel level, BlockPos hoek, int breedte, int diepte) {
        int x0 = VLAG, x1 = breedte - 1 - VLAG;
        int z0 = VLAG, z1 = diepte - 1 - VLAG;
        // The same 4-by-4 minimum as wis applies here.
        if (x1 - x0 < 3 || z1 - z0 < 3) return;

        for (int x = x0 - 1; x <= x1 + 1; x++) for (int z = z0 - 1; z <= z1 + 1; z++) {
            // The floor alternates: tiles where (x+z)%3==0 become planks, so (2,4) does but (2,3)
            // does not.
            boolean muur = x < x0 || x > x1 || z < z0 || z > z1;
            // vloer (vurenhout) en plafond (donker eikenhout)
            zet(level, hoek.offset(x, VLOER, z), (x + z) % 3 == 0
                    ? Blocks.SPRUCE_PLANKS.defaultBlockState() : Blocks.STRIPPED_SPRUCE_WOOD.defaultBlockState());
            zet(level, hoek.offset(x, PLAFOND, z), Blocks.DARK_OAK_PLANKS.defaultBlockState());
            // Walls fill y -4 to -2, and corners outside both ranges become log pillars. With y
            // below zero, Java's % can be negative, but only a remainder of 0 picks mossy bricks.
            // Example: (1,2,-4) gives 9%4=1, which is plain bricks.
            for (int y = VLOER + 1; y < PLAFOND; y++)
                zet(level, hoek.offset(x, y, z), muur ? (x >= x0 && x <= x1 || z >= z0 && z <= z1
                        ? ((x * 7 + z * 3 + y) % 4 == 0 ? Blocks.MOSSY_STONE_BRICKS : Blocks.STONE_BRICKS).defaultBlockState()
                        : Blocks.SPRUCE_LOG.defaultBlockState())
                        : Blocks.AIR.defaultBlockState());
        }

        // Het luik op het maaiveld, met een ladder naar beneden.
        int[] luik = luik(level, hoek, x0, x1, z0, z1);
        Set<Long> vrij = new HashSet<>();        // plekken waar nu een ladder of de ruimte ervoor zit
        // If there is no valid spot, the cellar is built without a hatch or ladder.
        if (luik != null) {
            int lx = luik[0], lz = luik[1];
            // muur points to the wall beside the hatch. The x edges are checked first, so a corner
            // counts as west or east.
            Direction muur = lx == x0 ? Direction.WEST : lx == x1 ? Direction.EAST
                    : lz == z0 ? Direction.NORTH : Direction.SOUTH;
            zet(level, hoek.offset(lx, 0, lz), Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
                    .setValue(TrapDoorBlock.HALF, Half.TOP).setValue(TrapDoorBlock.FACING, muur.getOpposite()));
            // The ladder replaces the ceiling block at PLAFOND and runs down to one above the
            // floor, hanging against that wall.
            for (int y = PLAFOND; y > VLOER; y--)
                zet(level, hoek.offset(lx, y, lz), Blocks.LADDER.defaultBlockState()
                        .setValue(LadderBlock.FACING, muur.getOpposite()));
            vrij.add(sleutel(lx, lz));
            // Stepping against muur gives the tile inside the room in front of the ladder.
            vrij.add(sleutel(lx - muur.getStepX(), lz - muur.getStepZ()));   // de plek voor de ladder ook vrijhouden
        }

        // Integer division rounds down: x0=2 and x1=7 give mx=4.
        int mx = (x0 + x1) / 2, mz = (z0 + z1) / 2;
        int y = VLOER + 1;
        // Vanilla blocks stand in when the guhs blocks are not registered.
        BlockState kaas = blok("guhs:block_of_kaasknabbels", Blocks.HAY_BLOCK.defaultBlockState());
        BlockState gatenkaas = blok("guhs:gatenkaas", Blocks.HONEYCOMB_BLOCK.defaultBlockState());

        // de vaste meubels, tegen de muren; de laatste kolom zegt of er kaarsen op komen
        Object[][] meubels = {
                {x0, z0, Blocks.BARREL.defaultBlockState(), true},
                {x0 + 1, z0, Blocks.BARREL.defaultBlockState(), false},
                {x0, z0 + 1, kaas, false},
                {x0, z0 + 2, gatenkaas, false},
                {x1, z0, Blocks.BOOKSHELF.defaultBlockState(), false},
                {x1, z0 + 1, Blocks.BOOKSHELF.defaultBlockState(), false},
                {x1, z0 + 2, Blocks.CHISELED_BOOKSHELF.defaultBlockState(), false},
                {x0, z1, Blocks.DECORATED_POT.defaultBlockState(), false},
                {x0 + 1, z1, Blocks.DECORATED_POT.defaultBlockState(), false},
                {x1, z1, Blocks.BARREL.defaultBlockState(), true},
                {x1 - 1, z1, kaas, false},
                {mx, z0, Blocks.LECTERN.defaultBlockState().setValue(LecternBlock.FACING, Direction.SOUTH), false},
        };
        for (Object[] m : meubels) {
            int x = (int) m[0], z = (int) m[1];
            if (vrij.contains(sleutel(x, z))) continue;        // een meubel zit niet voor de ladder
            zet(level, hoek.offset(x, y, z), (BlockState) m[2]);
            if ((boolean) m[3]) zet(level, hoek.offset(x, y + 1, z),
                    Blocks.CANDLE.defaultBlockState().setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true));
        }
        // een tapijtje in het midden
        for (int x = mx - 1; x <= mx + 1; x++) for (int z = mz - 1; z <= mz + 1; z++)
            if (!vrij.contains(sleutel(x, z)))
                zet(level, hoek.offset(x, y, z), (x + z) % 2 == 0 ? Blocks.PINK_CARPET.defaultBlockState()
                        : Blocks.RED_CARPET.defaultBlockState());
        // The lantern hangs one block below the ceiling, above the middle of the carpet.
        zet(level, hoek.offset(mx, PLAFOND - 1, mz), Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));

        // opa's dagboek, en het bordje met zijn boodschap
        BlockPos lessenaar = hoek.offset(mx, y, z0);
        // A book is placed only in a lectern that is actually there and still empty.
        if (!vrij.contains(sleutel(mx, z0)) && level.getBlockEntity(lessenaar) instanceof LecternBlockEntity le && le.getBook().isEmpty()) {
            le.setBook(Afwerking.boek("dagboek", 3));
            // setBook fills only the block entity; the HAS_BOOK state is what makes the block show
            // the book.
            level.setBlock(lessenaar, level.getBlockState(lessenaar).setValue(LecternBlock.HAS_BOOK, true), Block.UPDATE_CLIENTS);
        }
        int sx = mx + 1;
        if (!vrij.contains(sleutel(sx, z0))) {
            BlockPos bordPos = hoek.offset(sx, y + 1, z0);
            BlockState bord = Blocks.SPRUCE_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, Direction.SOUTH);
            zet(level, bordPos, bord);
            if (level.getBlockEntity(bordPos) instanceof SignBlockEntity be) {
                SignText t = new SignText()
                        .setMessage(0, Component.translatable("erfenis.afwerking.kelder.bord.0"))
                        .setMessage(1, Component.translatable("erfenis.afwerking.kelder.bord.1"))
                        .setMessage(2, Component.translatable("erfenis.afwerking.kelder.bord.2"))
                        .setMessage(3, Component.translatable("erfenis.afwerking.kelder.bord.3"))
                        .setColor(DyeColor.BROWN);
                be.setText(t, true);
                // The sign is waxed so players cannot edit the text.
                be.setWaxed(true);
                be.setChanged();
                // This pushes the new text to clients, since setChanged only marks it for saving.
                level.sendBlockUpdated(bordPos, bord, bord, Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Waar mag het luik? Alleen op de rand van de kelder, op een volle grondblok met twee blokken lucht
     * erboven. Voorkeur voor grond die geen gras is, voor de x-randen en voor dicht bij het midden.
     * {@code [x, z]} in basiscoördinaten, of {@code null} als er geen plek is.
     */
    static int[] luik(ServerLevel level, BlockPos hoek, int x0, int x1, int z0, int z1) {
        int[] beste = null;
        int besteScore = Integer.MIN_VALUE;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            if (x != x0 && x != x1 && z != z0 && z != z1) continue;   // alleen van de randen
            BlockPos g = hoek.offset(x, 0, z);
            BlockState grond = level.getBlockState(g);
            if (!grond.isCollisionShapeFullBlock(level, g)) continue;                    // geen vloer, geen luik
            if (!level.getBlockState(g.above()).isAir() || !level.getBlockState(g.above(2)).isAir()) continue; // je moet er ook echt doorheen passen
            boolean binnen = !grond.is(Blocks.GRASS_BLOCK);
            boolean zij = x == x0 || x == x1;
            // The 1000 for non-grass ground outweighs the other terms. Example: with an interior
            // of 2..9, a non-grass (2,5) scores 1000+20-3-0=1017, while (5,2) scores 997. Strict >
            // keeps the first of two equal scores.
            int score = (binnen ? 1000 : 0) + (zij ? 20 : 0) - Math.abs(x - (x0 + x1) / 2) - Math.abs(z - (z0 + z1) / 2);
            if (score > besteScore) { besteScore = score; beste = new int[] {x, z}; }
        }
        return beste;
    }

    /**
     * z is masked so a negative z does not sign-extend over x. Example: sleutel(1,-1) is
     * 0x00000001FFFFFFFF.
     */
    private static long sleutel(int x, int z) { return ((long) x << 32) | (z & 0xffffffffL); }

    private static BlockState blok(String id, BlockState anders) {
        // The block registry gives air for unknown ids, hence the AIR check.
        Block blk = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
        return blk == null || blk == Blocks.AIR ? anders : blk.defaultBlockState();
    }

    private static void zet(ServerLevel level, BlockPos p, BlockState st) {
        // Block states are shared instances, so != compares state and unchanged blocks are not set
        // again. UPDATE_CLIENTS alone sends the change without neighbour block updates.
        if (level.getBlockState(p) != st) level.setBlock(p, st, Block.UPDATE_CLIENTS);
    }
}
