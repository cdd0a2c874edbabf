package nl.qualero.guhs.feature.bouwhulp.kern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Een bouwtekening: de blokken bij elkaar, met hun hoekpunt in (0,0,0).
 * Onveranderlijk; het draaien en spiegelen gebeurt bij het plaatsen,
 * niet in de tekening.
 */
public final class Ontwerp {
    private final Map<BlockPos, BlockState> blokken;
    private final Vec3i grootte;

    private Ontwerp(Map<BlockPos, BlockState> blokken, Vec3i grootte) {
        this.blokken = blokken;
        this.grootte = grootte;
    }

    /** Een tekening uit los ingevoerde blokken; verschuift alles zodat het hoekpunt (0,0,0) is. */
    public static Ontwerp van(Map<BlockPos, BlockState> blokken) {
        if (blokken.isEmpty()) return new Ontwerp(Map.of(), Vec3i.ZERO);
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (BlockPos p : blokken.keySet()) {
            x0 = Math.min(x0, p.getX()); y0 = Math.min(y0, p.getY()); z0 = Math.min(z0, p.getZ());
            x1 = Math.max(x1, p.getX()); y1 = Math.max(y1, p.getY()); z1 = Math.max(z1, p.getZ());
        }
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockState> e : blokken.entrySet()) {
            uit.put(e.getKey().offset(-x0, -y0, -z0).immutable(), e.getValue());
        }
        // Example: x from -2 to 3 shifts every block by +2 and gives width 6.
        return new Ontwerp(Collections.unmodifiableMap(uit), new Vec3i(x1 - x0 + 1, y1 - y0 + 1, z1 - z0 + 1));
    }

    public Map<BlockPos, BlockState> blokken() { return blokken; }
    public Vec3i grootte() { return grootte; }
    public int aantal() { return blokken.size(); }
    public boolean isLeeg() { return blokken.isEmpty(); }
    /** De langste zijde. */
    public int maat() { return Math.max(grootte.getX(), Math.max(grootte.getY(), grootte.getZ())); }

    /** Het spilpunt waar om gedraaid wordt: het midden van de bodem. */
    public BlockPos spil() { return new BlockPos((grootte.getX() - 1) / 2, 0, (grootte.getZ() - 1) / 2); }

    /** Waar één blok komt als het ontwerp hier geplaatst en zo gedraaid staat. */
    public BlockPos plek(BlockPos rel, BlockPos oorsprong, Rotation draai, Mirror spiegel) {
        return StructureTemplate.transform(rel, spiegel, draai, spil()).offset(oorsprong);
    }

    /** Wat voor blok bij een gedraaide plaatsing hoort (een trap die de goede kant op kijkt). */
    public static BlockState staat(BlockState s, Rotation draai, Mirror spiegel) {
        // The mirror goes before the rotation, the same order transform uses for the position, so
        // the state matches its spot.
        return s.mirror(spiegel).rotate(draai);
    }

    /** Alle blokken in wereldcoördinaten, al in bouwvolgorde: laag voor laag van beneden naar boven. */
    public List<Map.Entry<BlockPos, BlockState>> geplaatst(BlockPos oorsprong, Rotation draai, Mirror spiegel) {
        List<Map.Entry<BlockPos, BlockState>> uit = new ArrayList<>(blokken.size());
        for (Map.Entry<BlockPos, BlockState> e : blokken.entrySet()) {
            uit.add(Map.entry(plek(e.getKey(), oorsprong, draai, spiegel).immutable(), staat(e.getValue(), draai, spiegel)));
        }
        uit.sort(BOUWVOLGORDE);
        return uit;
    }

    /**
     * Laag voor laag naar boven. Binnen een laag eerst lucht, dan volle blokken,
     * dan de blokken die niet afsluiten.
     */
    public static final Comparator<Map.Entry<BlockPos, BlockState>> BOUWVOLGORDE =
            Comparator.<Map.Entry<BlockPos, BlockState>>comparingInt(e -> e.getKey().getY())
                    .thenComparingInt(e -> e.getValue().isAir() ? 0 : e.getValue().canOcclude() ? 1 : 2)
                    .thenComparingLong(e -> e.getKey().asLong());

    /** Wat er voor de hele tekening nodig is. */
    public Map<Item, Integer> nodig() {
        Map<Item, Integer> uit = new HashMap<>();
        for (BlockState s : blokken.values()) {
            Materiaal.Kost k = Materiaal.kost(s);
            if (k != null) k.telOp(uit);
        }
        return uit;
    }

    /** Dezelfde tekening met de blokken omgewisseld; wat null oplevert valt weg. */
    public Ontwerp vervang(Function<BlockState, BlockState> wat) {
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockState> e : blokken.entrySet()) {
            BlockState s = wat.apply(e.getValue());
            if (s != null) uit.put(e.getKey(), s);
        }
        // Goes through van again, so dropped blocks can shrink the size and move the corner.
        return van(uit);
    }

    // ---------------------------------------------------------------- bestand

    /** De tekening als compact bestand (nbt). */
    public CompoundTag opslaan() {
        CompoundTag t = new CompoundTag();
        Map<BlockState, Integer> index = new LinkedHashMap<>();
        int[] plekken = new int[blokken.size()];
        int[] staten = new int[blokken.size()];
        int i = 0;
        for (Map.Entry<BlockPos, BlockState> e : blokken.entrySet()) {
            plekken[i] = pak(e.getKey());
            // The index is read before the new entry is added, so new states get 0, 1, 2 in
            // insertion order. The palette list written below therefore lines up with these
            // numbers.
            staten[i++] = index.computeIfAbsent(e.getValue(), s -> index.size());
        }
        ListTag palet = new ListTag();
        for (BlockState s : index.keySet()) palet.add(NbtUtils.writeBlockState(s));
        t.put("Palet", palet);
        t.put("Plekken", new IntArrayTag(plekken));
        t.put("Staten", new IntArrayTag(staten));
        return t;
    }

    /** Een tekening uit een bestand; plekken met een ongeldige paletindex vallen weg. */
    public static Ontwerp laad(CompoundTag t) {
        ListTag palet = t.getListOrEmpty("Palet");
        List<BlockState> staten = new ArrayList<>(palet.size());
        for (int i = 0; i < palet.size(); i++) {
            staten.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK, palet.getCompoundOrEmpty(i)));
        }
        int[] plekken = t.getIntArray("Plekken").orElse(new int[0]);
        int[] idx = t.getIntArray("Staten").orElse(new int[0]);
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        // Only the part both arrays cover is read; van shifts the result to a (0,0,0) corner
        // again.
        for (int i = 0; i < Math.min(plekken.length, idx.length); i++) {
            if (idx[i] >= 0 && idx[i] < staten.size()) uit.put(pak(plekken[i]), staten.get(idx[i]));
        }
        return van(uit);
    }

    /** Drie keer 10 bits — een structuur tot 1024 blokken breed. */
    static int pak(BlockPos p) { return ((p.getX() & 1023) << 20) | ((p.getY() & 1023) << 10) | (p.getZ() & 1023); }
    static BlockPos pak(int v) { return new BlockPos((v >> 20) & 1023, (v >> 10) & 1023, v & 1023); }

    // ------------------------------------------------------ uit een structuur

    /** Blokken die als grond onder een structuur tellen. */
    private static final Set<Identifier> FUNDERING = Set.of(
            Identifier.withDefaultNamespace("dirt"), Identifier.withDefaultNamespace("grass_block"),
            Identifier.withDefaultNamespace("stone"), Identifier.withDefaultNamespace("pink_wool"),
            Identifier.withDefaultNamespace("coarse_dirt"), Identifier.withDefaultNamespace("bedrock"),
            Identifier.withDefaultNamespace("rooted_dirt"), Identifier.withDefaultNamespace("deepslate"),
            Identifier.fromNamespaceAndPath("guhs", "knuffelgras"), Identifier.fromNamespaceAndPath("guhs", "bleekmos"));

    /** Vervangers voor blokken zonder eigen kost. */
    private static final Map<Identifier, Block> STANDIN = Map.of(
            Identifier.fromNamespaceAndPath("guhs", "huisje_raam"), Blocks.GLASS);

    /** Een laag telt als grond als er zo'n deel van het grondvlak ligt. */
    private static final double GROND_DEEL = 0.45;

    /** De blokken van een structuur, desgewenst zonder de grond eronder. */
    public static Ontwerp uitStructuur(MinecraftServer server, Identifier id, boolean zonderFundering) {
        return uitStructuur(server, id, zonderFundering, null);
    }

    /**
     * Dezelfde blokken; wat er geen kost voor heeft valt weg en wordt, als
     * {@code zonderItem} gegeven is, daarin per blok geteld.
     */
    public static Ontwerp uitStructuur(MinecraftServer server, Identifier id, boolean zonderFundering, @Nullable Map<Block, Integer> zonderItem) {
        Optional<StructureTemplate> t = server.getStructureManager().get(id);
        if (t.isEmpty()) return van(Map.of());
        CompoundTag tag = t.get().save(new CompoundTag());
        // Templates with several palettes store them under "palettes"; only the first one is used.
        ListTag palet = tag.contains("palette") ? tag.getListOrEmpty("palette") : tag.getListOrEmpty("palettes").getListOrEmpty(0);
        List<BlockState> staten = new ArrayList<>(palet.size());
        for (int i = 0; i < palet.size(); i++) {
            staten.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK, palet.getCompoundOrEmpty(i)));
        }
        ListTag lijst = tag.getListOrEmpty("blocks");
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        for (int i = 0; i < lijst.size(); i++) {
            CompoundTag b = lijst.getCompoundOrEmpty(i);
            int idx = b.getIntOr("state", -1);
            var pos = b.getListOrEmpty("pos");
            if (idx < 0 || idx >= staten.size() || pos.size() < 3) continue;
            BlockState s = staten.get(idx);
            if (s.isAir() || s.is(Blocks.STRUCTURE_VOID) || s.is(Blocks.JIGSAW) || s.is(Blocks.STRUCTURE_BLOCK)) continue;
            if (Materiaal.kost(s) == null && STANDIN.containsKey(BuiltInRegistries.BLOCK.getKey(s.getBlock()))) {
                s = STANDIN.get(BuiltInRegistries.BLOCK.getKey(s.getBlock())).defaultBlockState();
            }
            if (Materiaal.kost(s) == null) {
                if (zonderItem != null) zonderItem.merge(s.getBlock(), 1, Integer::sum);
                continue;
            }
            m.put(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)), s);
        }
        // The footprint is the template's x times z, not the size of the blocks that are left.
        if (zonderFundering) zonderFundering(m, t.get().getSize().getX() * t.get().getSize().getZ());
        return van(m);
    }

    /**
     * Haalt de grond onder het huis weg. Van onderen af telt elke laag met minstens
     * {@link #GROND_DEEL} van het vlak aan grondblokken als grond; per kolom gaan
     * daarin de grondblokken van onderaf weg, tot het eerste blok dat geen grond is.
     */
    static void zonderFundering(Map<BlockPos, BlockState> m, int vlak) {
        if (m.isEmpty()) return;
        int laag = m.keySet().stream().mapToInt(Vec3i::getY).min().orElse(0);
        int hoog = m.keySet().stream().mapToInt(Vec3i::getY).max().orElse(0);
        int y = laag;
        while (y <= hoog) {
            int yy = y;
            long grond = m.entrySet().stream().filter(e -> e.getKey().getY() == yy && grond(e.getValue())).count();
            // Example: a 10x10 footprint gives vlak 100, so a layer needs at least 45 ground
            // blocks to count. The first layer below that ends the scan, so ground layers above it
            // are kept.
            if (grond < GROND_DEEL * vlak) break;
            y++;
        }
        // De hoogste laag die nog als grond telt.
        int bovenGrond = y - 1;
        // The lowest layer already falls short, so nothing counts as ground.
        if (bovenGrond < laag) return;
        Map<Long, List<BlockPos>> kolommen = new HashMap<>();
        for (BlockPos p : m.keySet()) {
            // Column key with x in the high 32 bits and z in the low 32. The z is masked so a
            // negative z does not overwrite the x bits.
            if (p.getY() <= bovenGrond) kolommen.computeIfAbsent(((long) p.getX() << 32) ^ (p.getZ() & 0xFFFFFFFFL), k -> new ArrayList<>()).add(p);
        }
        for (List<BlockPos> kolom : kolommen.values()) {
            kolom.sort(Comparator.comparingInt(Vec3i::getY));
            for (BlockPos p : kolom) {
                // Removal stops at the first non-ground block in the column, so ground blocks
                // above it stay.
                if (!grond(m.get(p))) break;
                m.remove(p);
            }
        }
    }

    private static boolean grond(BlockState s) {
        return FUNDERING.contains(BuiltInRegistries.BLOCK.getKey(s.getBlock()));
    }

    // ---------------------------------------------------------------- andere bronnen

    /** Een rechthoekige doos van één blokstaat. */
    public static Ontwerp doos(int x, int y, int z, BlockState s) {
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        // A zero or negative size gives an empty design.
        for (int a = 0; a < x; a++) for (int b = 0; b < y; b++) for (int c = 0; c < z; c++) {
            m.put(new BlockPos(a, b, c), s);
        }
        return van(m);
    }
}
