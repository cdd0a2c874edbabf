package nl.qualero.guhs.feature.onderwol.stadje;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.feature.guhoven.GuhOvenBlockEntity;
import nl.qualero.guhs.feature.techmachine.VadsmolenBlockEntity;

/**
 * De bijvuller van het stadje onder de wol. Elke {@link #ELKE} ticks kijkt hij
 * naar de gemerkte blokken en karren in de buurt:
 * <ul>
 *   <li>kisten en ovens houden niet meer dan hun {@code Toon}-lijst; een overschot
 *       aan bars gaat als erts terug in de kar die dat erts vraagt, de rest verdwijnt;</li>
 *   <li>molens krijgen hun invoervak aangevuld volgens hun {@code Vul}-lijst.</li>
 * </ul>
 */
public class Bijvuller extends BaseEntityBlock {

    public static final MapCodec<Bijvuller> CODEC = simpleCodec(Bijvuller::new);

    /** Aantal ticks tussen twee beurten. */
    public static final int ELKE = 3600;
    /** Horizontale afstand (in blokken) waarbinnen de bijvuller werkt. */
    public static final int BEREIK = 34;
    /** Verticale afstand (in blokken) waarbinnen de bijvuller werkt. */
    public static final int HOOG = 26;
    /** Sleutel in de persistent data die een blok of kar tot het stadje rekent. */
    public static final String MERK = "guhs_stadje";

    public Bijvuller(BlockBehaviour.Properties p) { super(p); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    @Override protected RenderShape getRenderShape(BlockState s) { return RenderShape.MODEL; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState s) { return new Kern(pos, s); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState s, BlockEntityType<T> type) {
        // Only the server side ticks; the client gets no ticker.
        return level.isClientSide() ? null : (l, pos, st, be) -> {
            if (be instanceof Kern k && l instanceof ServerLevel server) k.tick(server);
        };
    }

    public static class Kern extends BlockEntity {
        private int teller;

        public Kern(BlockPos pos, BlockState s) { super(Vadsmijnstadje.BIJVULLER_BE.get(), pos, s); }

        void tick(ServerLevel level) {
            // Counts ticks up to ELKE (3600, three minutes at 20 ticks per second); the counter is
            // reset before the turn runs, so a turn that throws still waits a full ELKE before the
            // next try.
            if (++teller < ELKE) return;
            teller = 0;
            // A failing turn is dropped whole, so changes it made before the exception stay in
            // place.
            try { beurt(level); }
            catch (RuntimeException ignored) { /* een mislukte beurt wordt overgeslagen */ }
        }

        /** Laat de volgende tick meteen een beurt doen. */
        public void versnel() { teller = ELKE - 1; }

        /** Eén beurt: overschot uit kisten en ovens halen, molens bijvullen. */
        public void beurt(ServerLevel level) {
            // De gemerkte blokken van het stadje in de chunks rondom.
            List<BlockEntity> blokken = new ArrayList<>();
            // The shift binds looser than plus and minus, so this is (x - BEREIK) >> 4, which
            // floors negative values too: x = 10 gives chunks -24>>4 = -2 up to 44>>4 = 2.
            int cx0 = worldPosition.getX() - BEREIK >> 4, cx1 = worldPosition.getX() + BEREIK >> 4;
            int cz0 = worldPosition.getZ() - BEREIK >> 4, cz1 = worldPosition.getZ() + BEREIK >> 4;
            for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
                // getChunkNow only returns chunks that are already loaded, so a turn never loads
                // chunks; unloaded ones are skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz); // alleen al geladen chunks
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    BlockPos p = be.getBlockPos();
                    // The chunk loop is coarser than the range, so each block entity is checked
                    // again against the exact distances.
                    if (!be.isRemoved()
                            && Math.abs(p.getX() - worldPosition.getX()) <= BEREIK
                            && Math.abs(p.getZ() - worldPosition.getZ()) <= BEREIK
                            && Math.abs(p.getY() - worldPosition.getY()) <= HOOG
                            && be.getPersistentData().contains(MERK)) blokken.add(be);
                }
            }

            // De gemerkte karren van het stadje in de buurt.
            AABB box = new AABB(worldPosition).inflate(BEREIK, HOOG, BEREIK);
            // A null entity excludes nothing; only live carts that are containers and carry MERK
            // are collected.
            List<Entity> karren = level.getEntities((Entity) null, box,
                    e -> e.isAlive() && e instanceof Container && e.getPersistentData().contains(MERK));

            // Per erts: de kar die het vraagt en hoeveel er nog ontbreekt; per bar: het bijbehorende erts.
            Map<Item, Item> oreVanBar = new HashMap<>();
            Map<Item, Integer> tekort = new HashMap<>();
            Map<Item, Container> karVan = new HashMap<>();
            for (Entity e : karren) {
                CompoundTag r = e.getPersistentData().getCompoundOrEmpty(MERK);
                if (!r.getStringOr("Soort", "").equals("kar")) continue;
                Container kar = (Container) e;
                for (Tag t : r.getListOrEmpty("Kar")) {
                    if (!(t instanceof CompoundTag c)) continue;
                    Item erts = item(c.getStringOr("id", ""));
                    Item bar = item(c.getStringOr("bar", ""));
                    // The first cart that lists an ore claims it, and later entries for the same
                    // ore are ignored.
                    if (erts == Items.AIR || bar == Items.AIR || karVan.containsKey(erts)) continue;
                    oreVanBar.put(bar, erts);
                    karVan.put(erts, kar);
                    // Shortfall never goes below zero: the cart wants 64 and holds 40, so 24.
                    tekort.put(erts, Math.max(0, c.getIntOr("count", 0) - tel(kar, erts)));
                }
            }

            // Kisten en ovens: alles boven de Toon-lijst gaat eruit.
            for (BlockEntity be : blokken) {
                CompoundTag r = be.getPersistentData().getCompoundOrEmpty(MERK);
                String soort = r.getStringOr("Soort", "");
                // The Soort tag must match the real block type; mismatches and unknown kinds are
                // skipped.
                boolean goed = switch (soort) {
                    case "kist" -> be instanceof ChestBlockEntity;
                    case "oven" -> be instanceof GuhOvenBlockEntity;
                    default -> false;
                };
                if (!goed || !(be instanceof Container c)) continue;

                for (Tag t : r.getListOrEmpty("Toon")) {
                    if (!(t instanceof CompoundTag regel)) continue;
                    Item item = item(regel.getStringOr("id", ""));
                    // Surplus is the chest count minus the Toon count; an unknown or unreadable id
                    // gives 0 and is skipped.
                    int teveel = item == Items.AIR ? 0 : tel(c, item) - regel.getIntOr("count", 0);
                    if (teveel <= 0) continue;
                    Item erts = oreVanBar.get(item);
                    if (erts != null) {
                        // Bars terug als erts in de kar, hooguit zoveel als die nog tekort komt.
                        int terug = Math.min(teveel, tekort.getOrDefault(erts, 0));
                        int genomen = neem(c, item, terug);
                        int erin = stop(karVan.get(erts), erts, genomen);
                        stop(c, item, genomen - erin); // wat niet in de kar past, gaat terug
                        neem(c, item, teveel - terug); // de rest van het overschot verdwijnt
                        // Shortfall drops only by what really went into the cart. Example: surplus
                        // 10, shortfall 6, room for 4: 6 taken, 2 returned, shortfall now 2.
                        tekort.merge(erts, -erin, Integer::sum);
                    } else {
                        // Without a cart for this item the whole surplus is removed and not put
                        // anywhere.
                        neem(c, item, teveel); // geen kar voor dit item: het overschot verdwijnt
                    }
                }
            }

            // Molens: het invoervak aanvullen tot de gevraagde hoeveelheid (hooguit één stapel).
            for (BlockEntity be : blokken) {
                CompoundTag r = be.getPersistentData().getCompoundOrEmpty(MERK);
                if (!r.getStringOr("Soort", "").equals("molen")) continue;
                if (!(be instanceof VadsmolenBlockEntity molen)) continue;
                for (Tag t : r.getListOrEmpty("Vul")) {
                    if (!(t instanceof CompoundTag c)) continue;
                    Item item = item(c.getStringOr("id", ""));
                    // The wanted amount is capped at one stack: count 100 for a 64-stack item
                    // gives 64.
                    int wil = Math.min(c.getIntOr("count", 0), item.getDefaultMaxStackSize());
                    ItemResource ligt = molen.vakken().getResource(0);
                    int heeft = molen.vakken().getAmountAsInt(0);
                    // Slot 0 is only filled when empty or holding the same item, and set()
                    // replaces the amount with the wanted one, so the items appear from nothing.
                    // After one Vul entry fills the slot, later entries for other items are
                    // skipped.
                    if (item != Items.AIR && (ligt.isEmpty() || heeft == 0 || ligt.is(item)) && heeft < wil) {
                        molen.vakken().set(0, ItemResource.of(item), wil);
                        molen.setChanged();
                    }
                }
            }
        }
    }

    /**
     * An unparsable id becomes AIR, which every caller treats as skip.
     */
    private static Item item(String id) {
        Identifier i = Identifier.tryParse(id);
        return i == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(i);
    }

    /**
     * Sums the item over all slots, in any number of stacks.
     */
    public static int tel(Container c, Item item) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /** Trekt maximaal {@code n} van {@code item} uit een blok; geeft het totaal terug. */
    public static int neem(Container c, Item item, int n) {
        int weg = 0;
        // Walks from the last slot back, so stacks in the front slots are the last to shrink.
        for (int i = c.getContainerSize() - 1; i >= 0 && weg < n; i--) {
            ItemStack s = c.getItem(i);
            if (!s.is(item)) continue;
            int m = Math.min(n - weg, s.getCount());
            c.removeItem(i, m);
            weg += m;
        }
        if (weg > 0) c.setChanged();
        return weg;
    }

    /** Duwt {@code n} van {@code item} in een blok (eerst aanvullen, dan vrije plekken).
     *  Geeft terug hoeveel er WEL pasten. */
    public static int stop(Container c, Item item, int n) {
        int erin = 0;
        // A stack may hold no more than both the container limit and the item limit allow.
        int max = Math.min(c.getMaxStackSize(), item.getDefaultMaxStackSize());
        // Round 0 tops up existing stacks, round 1 fills empty slots that accept the item; both
        // stop once n has gone in.
        for (int ronde = 0; ronde < 2 && erin < n; ronde++) for (int i = 0; i < c.getContainerSize() && erin < n; i++) {
            ItemStack s = c.getItem(i);
            if (ronde == 0 && s.is(item) && s.getCount() < max) {
                int m = Math.min(n - erin, max - s.getCount());
                s.grow(m);
                // The grown stack is set back so the container is told of the change.
                c.setItem(i, s);
                erin += m;
            } else if (ronde == 1 && s.isEmpty() && c.canPlaceItem(i, new ItemStack(item))) {
                int m = Math.min(n - erin, max);
                c.setItem(i, new ItemStack(item, m));
                erin += m;
            }
        }
        if (erin > 0) c.setChanged();
        return erin;
    }
}
