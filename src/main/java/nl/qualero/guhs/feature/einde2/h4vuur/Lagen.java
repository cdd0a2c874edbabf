package nl.qualero.guhs.feature.einde2.h4vuur;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.common.util.FakePlayer;

import nl.qualero.guhs.feature.einde2.Plekken;

/**
 * Toont een naam-laag uit een blauwdruk alleen aan één speler: de blokken
 * worden niet in de wereld geplaatst, maar als blok-update-pakketjes naar de
 * speler gestuurd. Voor anderen verandert er niets.
 *
 * Bij het weghalen worden de echte blokken op die posities teruggestuurd.
 */
final class Lagen {

    /**
     * Key of this layer in the layer map of the "vuurnatie_hoofdstad" blueprint.
     */
    static final String LAAG = "leeuwschildpad";

    private record Blok(BlockPos rel, BlockState state) {}

    /** De blauwdruk, als los blok-lijstje — eenmalig gelezen. */
    @Nullable
    private static volatile List<Blok> blokken;

    /** Wát we iedere speler tonen (zodat uittonen exact de goede blokken wist). */
    private static final Map<UUID, List<BlockPos>> GETOOND = new ConcurrentHashMap<>();

    private Lagen() {}

    /** Toon de laag aan {@code p}. {@code false} als de laag niet te lezen is. */
    static boolean toon(ServerPlayer p) {
        ServerLevel g = Plek.guheinde(p);
        Plekken.Laag laag = Plekken.blad("vuurnatie_hoofdstad").lagen().get(LAAG);
        BlockPos o = Plek.oorsprong(p);
        // Without the target level the template is not read at all and the call reports false.
        List<Blok> lijst = g == null ? null : lees(g, laag);
        if (lijst == null || o == null) {
            return false;
        }
        // Restores whatever a previous showing sent before sending again, so a moved origin leaves
        // no stale fake blocks behind.
        weg(p); // idempotent: opnieuw toonen ruimt eerst op
        // Example: origin (100,64,0) plus layer offset (5,0,-3) gives (105,64,-3); a block at
        // relative (1,2,3) lands at (106,66,0).
        BlockPos at = o.offset(laag.pos());
        List<BlockPos> getoond = new ArrayList<>(lijst.size());
        for (Blok b : lijst) {
            BlockPos pos = at.offset(b.rel());
            stuur(p, pos, b.state());
            getoond.add(pos);
        }
        // Stores the exact world positions sent, so weg restores these and nothing else.
        GETOOND.put(p.getUUID(), getoond);
        return true;
    }

    /** Trek de laag weer weg — stuurt de echte blokken terug. */
    static void weg(ServerPlayer p) {
        // Removed up front, so a second call, or a player who was never shown anything, returns
        // here without sending.
        List<BlockPos> had = GETOOND.remove(p.getUUID());
        if (had == null) {
            return;
        }
        ServerLevel level = p.level();
        for (BlockPos pos : had) {
            // Positions in unloaded chunks get no restore packet.
            if (level.isLoaded(pos)) {
                stuur(p, pos, level.getBlockState(pos));
            }
        }
    }

    static boolean getoond(ServerPlayer p) {
        return GETOOND.containsKey(p.getUUID());
    }

    private static void stuur(ServerPlayer p, BlockPos pos, BlockState state) {
        // Fake players have no client to send to, and the connection can be null.
        if (!(p instanceof FakePlayer) && p.connection != null) {
            p.connection.send(new ClientboundBlockUpdatePacket(pos, state));
        }
    }

    /** De naam-laag als blok-lijstje — eenmalig gelezen, daarna uit de cache. */
    @Nullable
    private static List<Blok> lees(ServerLevel level, @Nullable Plekken.Laag laag) {
        // The volatile field is read once. Two threads may both parse the template, but both store
        // an equal list.
        List<Blok> l = blokken;
        // Once filled, the cache is returned for every call and laag is no longer consulted. A
        // null laag with an empty cache yields null.
        if (l == null && laag != null) {
            StructureTemplate t = level.getStructureManager().get(laag.template()).orElse(null);
            if (t == null) {
                return null;
            }
            // Each entry in "blocks" refers to a block state by its index in "palette".
            CompoundTag nbt = t.save(new CompoundTag());
            ListTag palet = nbt.getListOrEmpty("palette");
            List<BlockState> staten = new ArrayList<>();
            HolderLookup<Block> blokLookup = level.holderLookup(Registries.BLOCK);
            for (Tag tag : palet) {
                staten.add(NbtUtils.readBlockState(blokLookup, (CompoundTag) tag));
            }
            List<Blok> uit = new ArrayList<>();
            for (Tag tag : nbt.getListOrEmpty("blocks")) {
                CompoundTag b = (CompoundTag) tag;
                int nr = b.getIntOr("state", 0);
                // Indexes outside the palette and air are skipped, so air in the template never
                // overwrites a real block on the client.
                if (nr < 0 || nr >= staten.size() || staten.get(nr).isAir()) {
                    continue;
                }
                // Missing coordinates default to 0.
                ListTag pos = b.getListOrEmpty("pos");
                uit.add(new Blok(
                        new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)),
                        staten.get(nr)));
            }
            // Immutable, so callers and the cache share one list safely.
            blokken = l = List.copyOf(uit);
        }
        return l;
    }
}
