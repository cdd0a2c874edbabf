/*
 * Records one build action as an ordered list of block changes, each with its position, the old
 * and new block state and a paid flag, under three UUIDs. Changes are appended through voegToe.
 * bewaard sums the costs of the replaced blocks using Materiaal.kost, and stapels turns such a
 * per-item total into item stacks. opslaan flattens the action into a palette of block states plus
 * parallel position and index arrays. laad rebuilds an action from that layout and skips entries
 * whose indices point past the palette.
 */
package nl.qualero.guhs.feature.bouwhulp.kern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/// Eén bouwactie: een lijst blok-wijzigingen. Elke wijziging onthoudt
/// wat er stond, wat ervoor in de plaats kwam en of ervoor betaald is.
/// Kan als NBT opgeslagen en weer geladen worden.
public final class BouwActie {

    public record Wijziging(BlockPos pos, BlockState oud, BlockState nieuw, boolean betaald) {}

    final UUID id;
    final UUID speler;
    final UUID spook;
    /**
     * The list keeps insertion order, and wijzigingen() returns this same list object, so callers
     * see later additions.
     */
    final List<Wijziging> wijzigingen = new ArrayList<>();

    BouwActie(UUID id, UUID speler, UUID spook) {
        this.id = id;
        this.speler = speler;
        this.spook = spook;
    }

    public UUID speler() {
        return speler;
    }

    public UUID spook() {
        return spook;
    }

    public List<Wijziging> wijzigingen() {
        return wijzigingen;
    }

    void voegToe(BlockPos pos, BlockState oud, BlockState nieuw, boolean betaald) {
        // immutable() keeps a mutable BlockPos that the caller reuses from changing the stored
        // positions afterwards.
        wijzigingen.add(new Wijziging(pos.immutable(), oud, nieuw, betaald));
    }

    /// De kosten van alle oude blokken in deze actie, bij elkaar opgeteld.
    public Map<Item, Integer> bewaard() {
        // A LinkedHashMap keeps items in the order they are first counted. Blocks whose kost is
        // null contribute nothing, so an action made only of such blocks gives an empty map.
        Map<Item, Integer> uit = new LinkedHashMap<>();
        for (Wijziging w : wijzigingen) {
            Materiaal.Kost k = Materiaal.kost(w.oud());
            if (k != null)
                k.telOp(uit);
        }
        return uit;
    }

    /// Zo'n verzameling als stapels ItemStacks.
    static List<ItemStack> stapels(Map<Item, Integer> items) {
        List<ItemStack> uit = new ArrayList<>();
        // Each item total is cut into full stacks plus a remainder, using the item's default max
        // stack size. For size 64 and a total of 150 the loop yields 64, 64 and 22. A count of
        // zero or less yields no stack.
        for (var e : items.entrySet())
            for (int n = e.getValue(); n > 0; n -= Math.min(n, e.getKey().getDefaultMaxStackSize()))
                uit.add(new ItemStack(e.getKey(),
                        Math.min(n, e.getKey().getDefaultMaxStackSize())));
        return uit;
    }

    /// Platte opslag: een blokkenpalet (NBT per state), plekken als lang-array
    /// en per wijziging drie ints (paletindex oud/nieuw, betaald-vlag).
    CompoundTag opslaan() {
        CompoundTag t = new CompoundTag();
        t.store("Id", UUIDUtil.CODEC, id);
        t.store("Speler", UUIDUtil.CODEC, speler);
        t.store("Spook", UUIDUtil.CODEC, spook);

        // Each distinct block state gets the next index in first-seen order, because index.size()
        // is read before the new key is inserted. For example, changes air→stone and stone→air
        // give palette [air, stone] and Staten [0,1,p,1,0,p].
        Map<BlockState, Integer> index = new LinkedHashMap<>();
        long[] plekken = new long[wijzigingen.size()];
        int[] staten = new int[wijzigingen.size() * 3];
        for (int i = 0; i < wijzigingen.size(); i++) {
            Wijziging w = wijzigingen.get(i);
            plekken[i] = w.pos().asLong();
            staten[i * 3] = index.computeIfAbsent(w.oud(), s -> index.size());
            staten[i * 3 + 1] = index.computeIfAbsent(w.nieuw(), s -> index.size());
            staten[i * 3 + 2] = w.betaald() ? 1 : 0;
        }
        ListTag palet = new ListTag();
        // The palette is written in the map's insertion order, so a state's position in the list
        // equals the index stored in Staten.
        index.keySet().forEach(s -> palet.add(NbtUtils.writeBlockState(s)));
        t.put("Palet", palet);
        t.put("Plekken", new LongArrayTag(plekken));
        t.put("Staten", new IntArrayTag(staten));
        return t;
    }

    static BouwActie laad(CompoundTag t) {
        BouwActie a = new BouwActie(
                t.read("Id", UUIDUtil.CODEC).orElse(UUID.randomUUID()),
                t.read("Speler", UUIDUtil.CODEC).orElse(new UUID(0, 0)),
                t.read("Spook", UUIDUtil.CODEC).orElse(new UUID(0, 0)));
        ListTag palet = t.getListOrEmpty("Palet");
        List<BlockState> staten = new ArrayList<>();
        for (int i = 0; i < palet.size(); i++)
            staten.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK,
                    palet.getCompoundOrEmpty(i)));
        long[] plekken = t.getLongArray("Plekken").orElse(new long[0]);
        int[] s = t.getIntArray("Staten").orElse(new int[0]);
        // The loop stops at whichever array runs out first, reading three ints per change. A
        // change whose palette index is at or past the palette size is dropped, so a damaged tag
        // loses only those changes.
        for (int i = 0; i < plekken.length && i * 3 + 2 < s.length; i++) {
            if (s[i * 3] >= staten.size() || s[i * 3 + 1] >= staten.size()) continue;
            a.voegToe(BlockPos.of(plekken[i]),
                    staten.get(s[i * 3]), staten.get(s[i * 3 + 1]),
                    s[i * 3 + 2] == 1);
        }
        return a;
    }
}
