package nl.qualero.guhs.feature.einde2.trap5;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import nl.qualero.guhs.feature.techmachine.Bouwtekening;
import nl.qualero.guhs.feature.techmachine.KnutselmachineBlockEntity;
import nl.qualero.guhs.storage.BankStorage;

/**
 * Plant een bestelling met de ingetekende knutselmachines rond een Bestelbalie: welke machine
 * hoe vaak moet draaien, waarbij ingrediënten eerst uit de bank komen en de rest zelf gemaakt
 * wordt als daar een recept voor is.
 */
public final class Bestelplan {
    private Bestelplan() {}

    /** Een ingetekende taak: die machine, zo vaak als nodig. */
    public record Taak(BlockPos machine, ItemStack resultaat, int keer) {
        public static final Codec<Taak> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("machine").forGetter(Taak::machine),
                ItemStack.CODEC.fieldOf("resultaat").forGetter(Taak::resultaat),
                Codec.INT.fieldOf("keer").forGetter(Taak::keer)).apply(i, Taak::new));
    }

    /** Een gelezen recept: welke machine dit produceert, plus het plan. */
    public record Recept(BlockPos machine, Bouwtekening tekening) {}

    /**
     * De uitkomst van het plannen. {@code taken} is het plan tot het eerste stuk dat ontbreekt;
     * {@code mist} is dat stuk (geen recept, te diep genest of een kringloop), {@code teVeel}
     * dat er te veel machinebeurten nodig zouden zijn.
     */
    public record Uitkomst(List<Taak> taken, @Nullable ItemStack mist, boolean teVeel) {
        public boolean gelukt() {
            return mist == null && !teVeel && !taken.isEmpty();
        }
    }

    /** Alle ingetekende machines rond de balie, dichtstbijzijnde eerst. */
    public static List<Recept> recepten(ServerLevel level, BlockPos balie) {
        List<Recept> uit = new ArrayList<>();
        // Alleen al geladen chunks; machines moeten op elke as binnen r blokken van de balie staan.
        int r = 12;
        // Chunks span the full height, so only x and z bound the range. Twelve blocks either side
        // can cover up to three chunks per axis.
        ChunkPos min = ChunkPos.containing(balie.offset(-r, 0, -r));
        ChunkPos max = ChunkPos.containing(balie.offset(r, 0, r));
        for (int cx = min.x(); cx <= max.x(); cx++) {
            for (int cz = min.z(); cz <= max.z(); cz++) {
                // getChunkNow never loads a chunk, so unloaded chunks are skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof KnutselmachineBlockEntity km
                            && !be.isRemoved()
                            && km.tekening() != null
                            && be.getBlockPos().distManhattan(balie) <= r * 3) {
                        if (Math.abs(be.getBlockPos().getX() - balie.getX()) <= r
                                && Math.abs(be.getBlockPos().getY() - balie.getY()) <= r
                                && Math.abs(be.getBlockPos().getZ() - balie.getZ()) <= r) {
                            uit.add(new Recept(be.getBlockPos(), km.tekening()));
                        }
                    }
                }
            }
        }
        // Order matters because receptVoor takes the first match. When two machines make the same
        // result, the closer one is planned.
        uit.sort((a, b) -> Double.compare(a.machine().distSqr(balie), b.machine().distSqr(balie)));
        return uit;
    }

    /** Het ingetekende recept voor dit ding, of null. */
    @Nullable
    public static Recept receptVoor(List<Recept> recepten, ItemStack wat) {
        for (Recept r : recepten) {
            // Matches item and components; the stack count is ignored.
            if (ItemStack.isSameItemSameComponents(r.tekening().resultaat(), wat)) return r;
        }
        return null;
    }

    /** Elk resultaat dat de machines kunnen maken, zonder dubbelen. */
    public static List<ItemStack> kan(List<Recept> recepten) {
        List<ItemStack> uit = new ArrayList<>();
        for (Recept r : recepten) {
            ItemStack res = r.tekening().resultaat();
            if (uit.stream().noneMatch(s -> ItemStack.isSameItemSameComponents(s, res))) {
                // Copied so callers cannot change the stack held by the tekening.
                uit.add(res.copy());
            }
        }
        return uit;
    }

    public static Uitkomst maak(List<Recept> recepten, BankStorage bank, ItemStack wat, int aantal) {
        Planner p = new Planner(recepten, bank);
        // Requests below 1 are planned as 1.
        boolean ok = p.maak(wat, Math.max(1, aantal), 0, new HashSet<>());
        // mist is only reported on failure. In that case taken holds the tasks planned before the
        // plan stopped.
        return new Uitkomst(List.copyOf(p.taken), ok ? null : p.mist, p.teVeel);
    }

    private static final class Planner {
        private final List<Recept> recepten;
        private final BankStorage bank;
        /** Wat eerdere stappen van het plan al van de bankvoorraad hebben opgeëist. */
        private final List<ItemStack> gereserveerd = new ArrayList<>();
        private final List<Taak> taken = new ArrayList<>();
        /** Totaal aantal machinebeurten over het hele plan. */
        private int keerTotaal;
        private @Nullable ItemStack mist;
        private boolean teVeel;

        Planner(List<Recept> recepten, BankStorage bank) {
            this.recepten = recepten;
            this.bank = bank;
        }

        /**
         * reserveer keeps one entry per item and components, so the first match is the whole
         * reservation.
         */
        private long gereserveerd(ItemStack wat) {
            for (ItemStack s : gereserveerd) {
                if (ItemStack.isSameItemSameComponents(s, wat)) return s.getCount();
            }
            return 0;
        }

        private void reserveer(ItemStack wat, long n) {
            if (n <= 0) return;
            for (ItemStack s : gereserveerd) {
                if (ItemStack.isSameItemSameComponents(s, wat)) {
                    // Clamped so adding to a large count cannot overflow int.
                    s.setCount((int) Math.min(Integer.MAX_VALUE, (long) s.getCount() + n));
                    return;
                }
            }
            gereserveerd.add(wat.copyWithCount((int) Math.min(Integer.MAX_VALUE, n)));
        }

        /** Zorg dat er ten minste {@code aantal} van {@code wat} is — maak wat nodig is. */
        boolean maak(ItemStack wat, int aantal, int diepte, Set<String> bezig) {
            Recept r = receptVoor(recepten, wat);
            // Keyed on the item alone, so variants with different components count as the same
            // item for loop detection.
            String sleutel = wat.getItem().toString();
            // Depths 0 to 8 are allowed. A ninth level of nesting, or an item already being made
            // higher up this chain, ends the plan here.
            if (r == null || diepte > 8 || bezig.contains(sleutel)) {
                mist = wat.copyWithCount(aantal);
                return false;
            }
            // A result count of 0 is treated as 1, which avoids dividing by zero.
            int per = Math.max(1, r.tekening().resultaat().getCount());
            // Rounds up: 10 needed at 4 per run gives 3 runs.
            int keer = (aantal + per - 1) / per;
            // Counts runs over the whole tree, so the 512 cap also covers ingredients made several
            // levels down.
            keerTotaal += keer;
            // Grens tegen plannen die uit de hand lopen.
            if (keerTotaal > 512) {
                teVeel = true;
                return false;
            }
            // Each branch gets its own copy. Only ancestors block an item, so sibling ingredients
            // may use the same sub-recipe.
            Set<String> verder = new HashSet<>(bezig);
            verder.add(sleutel);
            for (ItemStack ing : r.tekening().ingredienten()) {
                long nodig = (long) ing.getCount() * keer;
                // Bank stock already claimed by earlier steps is subtracted, never going below 0.
                long heeft = Math.max(0, bank.count(ing) - gereserveerd(ing));
                long neem = Math.min(heeft, nodig);
                // Reserved before recursing, so deeper steps cannot claim the same stock again.
                reserveer(ing, neem);
                long rest = nodig - neem;
                if (rest > 0 && !maak(ing, (int) Math.min(Integer.MAX_VALUE, rest), diepte + 1, verder)) {
                    return false;
                }
            }
            // Alle ingrediënten zijn gedekt (uit de bank of zelf gemaakt).
            taken.add(new Taak(r.machine(), r.tekening().resultaat().copy(), keer));
            return true;
        }
    }
}
