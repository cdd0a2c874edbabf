package nl.qualero.guhs.feature.bouwhulp.kern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.block.SleeRailBlock;
import nl.qualero.guhs.block.SleeRailPartBlock;
import nl.qualero.guhs.block.entity.BankGuhBlockEntity;
import nl.qualero.guhs.feature.bank.BankAdressen;
import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.feature.vadskracht.VadsNet;
import nl.qualero.guhs.slee.SleePath;

/**
 * Tellen en innen van de benodigde blokken voor de bouw-hulp: de kost per
 * blokstaat en de bronnen (inventaris, bank, kisten aan een vadsnet) waaruit
 * die kost betaald wordt.
 */
public final class Materiaal {

    /** Maximaal aantal aangrenzende kisten dat voor de levering bekeken wordt. */
    public static final int MAX_KISTEN = 64;

    /** Kostenregel: item en aantal, eventueel één extra item, en of de kost oneindig is. */
    public record Kost(Item item, int aantal, Item extra, boolean oneindig) {
        public Kost(Item item, int aantal) { this(item, aantal, Items.AIR, false); }
        public Kost(Item item, int aantal, Item extra) { this(item, aantal, extra, false); }

        /**
         * The extra is always a single item, and it only counts when there is a real main cost.
         */
        public boolean heeftExtra() { return extra != Items.AIR && aantal > 0; }

        public void telOp(Map<Item, Integer> naar) {
            // Costs of zero, such as GRATIS and WATER, add nothing. The oneindig flag is ignored
            // here and in stapels.
            if (aantal <= 0) return;
            naar.merge(item, aantal, Integer::sum);
            if (heeftExtra()) naar.merge(extra, 1, Integer::sum);
        }

        public List<ItemStack> stapels() {
            List<ItemStack> uit = new ArrayList<>(2);
            if (aantal <= 0) return uit;
            uit.add(new ItemStack(item, aantal));
            if (heeftExtra()) uit.add(new ItemStack(extra));
            return uit;
        }

    }

    /** Kost van niets. */
    private static final Kost GRATIS = new Kost(Items.AIR, 0);

    public static final int WATER_EMMERS = 2;

    /** Kost voor waterbronnen: een waterемmer met aantal 0, gemarkeerd als oneindig. */
    public static final Kost WATER = new Kost(Items.WATER_BUCKET, 0, Items.AIR, true);

    /** Het benodigde materiaal voor {@code s}, of null als het niet te betalen is. */
    @Nullable
    public static Kost kost(BlockState s) {
        if (s.isAir()) return GRATIS;
        // Only a water source counts. Flowing water gives null and so cannot be paid for.
        if (s.is(Blocks.WATER)) return s.getFluidState().is(Fluids.WATER) ? WATER : null;
        // dubbelhoge blokken en bedden staan als twee blokken in de wereld; de tweede
        // helft kost niets, anders zou alles dubbel geteld worden.
        if (s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) return GRATIS;
        if (s.hasProperty(BlockStateProperties.BED_PART)
                && s.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD) return GRATIS;
        // een sleerail kost één item dat bij de vorm hoort.
        if (s.getBlock() instanceof SleeRailBlock) {
            return new Kost(SleeRailBlock.itemFor(s.getValue(SleeRailBlock.SHAPE)), 1);
        }
        // onderdelen van een sleerail kosten niets.
        if (s.getBlock() instanceof SleeRailPartBlock) return GRATIS;
        // een bloempot met plant kost een lege pot plus de plant. Een lege pot
        // (potted == AIR) valt door naar de gewone blokitem-kost.
        if (s.getBlock() instanceof FlowerPotBlock pot && pot.getPotted() != Blocks.AIR) {
            Item potItem = pot.getEmptyPot().asItem();
            Item plant = pot.getPotted().asItem();
            // If either the empty pot or the plant has no item, the potted block cannot be paid
            // for.
            return (potItem == Items.AIR || plant == Items.AIR) ? null
                    : new Kost(potItem, 1, plant);
        }
        Item item = s.getBlock().asItem();
        if (item == Items.AIR) return null;
        // een dubbele plaat kost twee platen.
        int n = s.hasProperty(BlockStateProperties.SLAB_TYPE)
                && s.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE ? 2 : 1;
        return new Kost(item, n);
    }

    // --- Bronnen & leveren ---

    /** Soort bron; {@code TEGOED} is een virtueel tegoed dat geen echte voorraad is. */
    public enum Soort { TEGOED, INVENTARIS, BANK, KIST }

    /** Een voorraad waaruit materiaal geteld, genomen en teruggestopt kan worden. */
    public interface Bron {
        /** Hoeveel van {@code item} deze bron heeft. */
        long tel(Item item);

        /** Wat voor soort bron dit is. */
        default Soort soort() { return Soort.KIST; }

        /** Neemt tot {@code n} van {@code item}; geeft het genomen aantal terug. */
        int neem(Item item, int n);

        /** Stopt {@code stack} in deze bron; geeft terug wat niet paste. */
        ItemStack stop(ItemStack stack);

    }

    /** De bronnen van een levering, in volgorde van gebruik. */
    public static final class Bronnen {
        private final List<Bron> lijst;

        /** True wanneer er niets betaald hoeft te worden (creatief). */
        private final boolean gratis;

        Bronnen(List<Bron> lijst, boolean gratis) {
            this.lijst = lijst;
            this.gratis = gratis;
        }

        /** True wanneer er niets betaald hoeft te worden (creatief). */
        public boolean gratis() { return gratis; }

        /** Totaal van {@code item} over alle bronnen. */
        public long tel(Item item) {
            // Stands for "always enough" in creative mode. 2^61-1 is far above any int amount, so
            // checks like tekort never fall short, and even four such totals added up stay below
            // Long.MAX_VALUE.
            if (gratis) return (1L << 61) - 1L; // gratis: altijd voldoende
            long n = 0;
            for (Bron b : lijst) n += b.tel(item);
            return n;
        }

        /** Neemt tot {@code n} van {@code item}, bron na bron. */
        public int neem(Item item, int n) {
            // gratis: alles geldt als genomen, zonder echt iets weg te halen
            if (gratis || n <= 0) return Math.max(0, n);
            int genomen = 0;
            for (Bron b : lijst) {
                if (genomen >= n) break;
                // Each source receives only what is still missing, so the total never goes above n
                // as long as no source hands out more than it was asked for.
                genomen += b.neem(item, n - genomen);
            }
            return genomen;
        }

        /** Stopt {@code stack} terug in de bronnen; geeft terug wat nergens paste. */
        public ItemStack terug(ItemStack stack) {
            if (gratis || stack.isEmpty()) return ItemStack.EMPTY;
            // Works on a copy so the caller's stack stays as it was. Each source passes on what it
            // could not hold to the next one.
            ItemStack rest = stack.copy();
            for (Bron b : lijst) {
                if (rest.isEmpty()) break;
                rest = b.stop(rest);
            }
            return rest;
        }

        /** Wat er per item ontbreekt om {@code nodig} te betalen. */
        public Map<Item, Integer> tekort(Map<Item, Integer> nodig) {
            Map<Item, Integer> rode = new LinkedHashMap<>();
            if (gratis) return rode;
            for (var e : nodig.entrySet()) {
                long tel = tel(e.getKey());
                // The cast cannot overflow: tel is below the needed int amount here, so the
                // difference fits. For example, needing 10 with 3 in stock puts 7 in the result.
                if (tel < e.getValue()) rode.put(e.getKey(), (int) (e.getValue() - tel));
            }
            return rode;
        }

        /** Aantal bronnen. */
        public int aantalBronnen() { return lijst.size(); }

        /** Som van {@code item} over de bronnen van één soort; 0 als het gratis is. */
        public long tel(Item item, Soort soort) {
            // Unlike tel(item), this returns 0 in creative mode rather than the "always enough"
            // value, so per-kind totals show no stock.
            if (gratis) return 0;
            long s = 0;
            for (Bron b : lijst) if (b.soort() == soort) s += b.tel(item);
            return s;
        }

        /** Of er een bron van deze soort is. */
        public boolean heeft(Soort soort) {
            return lijst.stream().anyMatch(b -> b.soort() == soort);
        }

        /** Zet een tegoed vóór alle overige bronnen, zodat het eerst gebruikt wordt. */
        public Bronnen metTegoed(Map<Item, Integer> tegoed) {
            // The tegoed map is kept by reference, not copied, so every take through this Bronnen
            // lowers the caller's map directly.
            List<Bron> blauw = new ArrayList<>(lijst.size() + 1);
            blauw.add(new TegoedBron(tegoed));
            blauw.addAll(lijst);
            return new Bronnen(blauw, gratis);
        }

        /** Dezelfde bronnen zonder tegoed. */
        public Bronnen zonderTegoed() {
            return new Bronnen(lijst.stream()
                    .filter(b -> b.soort() != Soort.TEGOED).toList(), gratis);
        }
    }

    /** Bouwt de bronnen in de volgorde: inventaris → bank → kisten aan het vadsnet. */
    public static Bronnen bronnen(ServerLevel level, @Nullable ServerPlayer speler,
                                  @Nullable UUID bank, @Nullable BlockPos vadsnet) {
        List<Bron> lijst = new ArrayList<>();
        // een creatieve speler betaalt niets.
        boolean gratis = speler != null && speler.getAbilities().instabuild;
        // The inventory of a player who has left is not used as a source.
        if (speler != null && !speler.hasDisconnected()) lijst.add(new InventarisBron(speler.getInventory()));
        if (bank != null) {
            BankGuhBlockEntity be = BankAdressen.zoek(level.getServer(), bank, true);
            if (be != null) lijst.add(new BankBron(be));
        }
        if (vadsnet != null) {
            for (ResourceHandler<ItemResource> kist : kisten(level, vadsnet)) {
                lijst.add(new KistBron(kist));
            }
        }
        return new Bronnen(lijst, gratis);
    }

    /** Totale voorraad van {@code item} over alle bronnen. */
    public static long zoek(ServerLevel level, @Nullable ServerPlayer speler,
                            @Nullable UUID bank, @Nullable BlockPos vadsnet,
                            Item item) {
        return bronnen(level, speler, bank, vadsnet).tel(item);
    }

    /** Neemt tot {@code n} van {@code item} uit alle bronnen. */
    public static int neem(ServerLevel level, @Nullable ServerPlayer speler,
                           @Nullable UUID bank, @Nullable BlockPos vadsnet,
                           Item item, int n) {
        return bronnen(level, speler, bank, vadsnet).neem(item, n);
    }

    /** Stopt {@code stack} terug in de bronnen; wat niet past wordt bij {@code waar} gedropt. */
    public static void terug(ServerLevel level, Bronnen bronnen,
                             ItemStack stack, BlockPos waar) {
        ItemStack rest = bronnen.terug(stack);
        while (!rest.isEmpty()) {
            // Drops the leftover in stacks of at most the maximum stack size. For example, 150
            // items with a maximum of 64 become 64, 64 and 22. Each split shrinks rest, so the
            // loop ends.
            ItemStack stuk = rest.split(rest.getMaxStackSize());
            Containers.dropItemStack(level, waar.getX() + 0.5, waar.getY() + 0.5,
                    waar.getZ() + 0.5, stuk);
        }
    }

    // --- Kisten-handlers ---

    /**
     * Geeft de item-handlers van kisten die aan het vadsnet bij {@code vanNet}
     * grenzen, tot maximaal {@link #MAX_KISTEN}. Banken worden overgeslagen.
     */
    public static List<ResourceHandler<ItemResource>> kisten(ServerLevel level, BlockPos vanNet) {
        List<ResourceHandler<ItemResource>> uit = new ArrayList<>();
        VadsNet netKisten = VadsKracht.net(level, vanNet);
        // An empty net has no neighbouring chests.
        if (netKisten == VadsNet.EMPTY) return uit;
        Set<Long> gezien = new HashSet<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (long l : netKisten.blokken()) {
            BlockPos blok = BlockPos.of(l);
            for (Direction d : Direction.values()) {
                p.setWithOffset(blok, d);
                long k = p.asLong();
                // Net blocks are skipped before they reach the seen set. A chest touching several
                // net blocks is handed out only once. Positions in unloaded chunks are skipped and
                // are not checked again.
                if (netKisten.bevat(p) || !gezien.add(k)
                        || !level.isLoaded(p)) continue;
                // banken zijn al een eigen bron
                if (level.getBlockEntity(p) instanceof BankGuhBlockEntity) continue;
                ResourceHandler<ItemResource> h =
                        Kisten.van(level, p.immutable(), d.getOpposite());
                if (h != null) {
                    uit.add(h);
                    // Stops as soon as MAX_KISTEN handlers have been found. Chests further along
                    // the net are ignored.
                    if (uit.size() >= MAX_KISTEN) return uit;
                }
            }
        }
        return uit;
    }

    private record InventarisBron(Inventory inv) implements Bron {
        @Override public Soort soort() { return Soort.INVENTARIS; }

        @Override public long tel(Item item) {
            long n = 0;
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                // alleen stapels zonder aangepaste componenten tellen mee
                if (s.is(item) && s.getComponentsPatch().isEmpty()) n += s.getCount();
            }
            return n;
        }

        @Override public int neem(Item item, int n) {
            int genomen = 0;
            for (int i = 0; i < inv.getContainerSize() && genomen < n; i++) {
                ItemStack s = inv.getItem(i);
                // alleen stapels zonder aangepaste componenten worden genomen
                if (!s.is(item) || !s.getComponentsPatch().isEmpty()) continue;
                int k = Math.min(n - genomen, s.getCount());
                // Shrinks the stack in the inventory itself. The inventory is marked changed once,
                // after the loop.
                s.shrink(k);
                genomen += k;
            }
            if (genomen > 0) inv.setChanged();
            return genomen;
        }

        @Override public ItemStack stop(ItemStack stack) {
            ItemStack rest = stack.copy();
            // inv.add shrinks the stack it is given to whatever did not fit, so the copy becomes
            // the leftover.
            inv.add(rest);
            return rest;
        }
    }

    private record BankBron(BankGuhBlockEntity bank) implements Bron {
        @Override public Soort soort() { return Soort.BANK; }

        @Override public long tel(Item item) {
            return bank.getStorage().count(new ItemStack(item));
        }

        @Override public int neem(Item item, int n) {
            int genomen = 0;
            // Keeps extracting until n is reached or the storage has nothing left, because one
            // call may return less than was asked.
            while (genomen < n) {
                ItemStack s = bank.getStorage().extract(new ItemStack(item), n - genomen);
                if (s.isEmpty()) break;
                genomen += s.getCount();
            }
            // Only called when something was actually taken.
            if (genomen > 0) BankAdressen.houdWakker(bank);
            return genomen;
        }

        @Override public ItemStack stop(ItemStack stack) {
            return bank.getStorage().insert(stack.copy());
        }
    }

    private record KistBron(ResourceHandler<ItemResource> kist) implements Bron {
        /**
         * Uses the default kind KIST.
         */
        @Override public long tel(Item item) {
            // alleen stapels zonder aangepaste componenten tellen mee
            return Kisten.tel(kist, s ->
                    s.is(item) && s.getComponentsPatch().isEmpty());
        }

        @Override public int neem(Item item, int n) {
            int genomen = 0;
            while (genomen < n) {
                ItemStack s = Kisten.neem(kist,
                        st -> st.is(item) && st.getComponentsPatch().isEmpty(),
                        n - genomen);
                if (s.isEmpty()) break;
                genomen += s.getCount();
            }
            return genomen;
        }

        @Override public ItemStack stop(ItemStack stack) {
            return Kisten.stop(kist, stack);
        }
    }

    /** Virtueel tegoed per item; nemen verlaagt het tegoed. */
    private record TegoedBron(Map<Item, Integer> tegoed) implements Bron {
        @Override public Soort soort() { return Soort.TEGOED; }

        @Override public long tel(Item item) {
            return tegoed.getOrDefault(item, 0);
        }

        @Override public int neem(Item item, int n) {
            int heb = tegoed.getOrDefault(item, 0);
            // A negative n takes nothing. An empty credit is removed from the map, so no zero
            // entries are left.
            int k = Math.min(heb, Math.max(0, n));
            if (heb - k <= 0) tegoed.remove(item);
            else tegoed.put(item, heb - k);
            return k;
        }

        /** Een tegoed neemt niets terug. */
        @Override public ItemStack stop(ItemStack stack) {
            // Hands back the whole stack, so terug passes it to the next source.
            return stack;
        }
    }

    private Materiaal() {}

}
