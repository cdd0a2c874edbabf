package nl.qualero.guhs.feature.vadsrijk.npc;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadsrijk.kern.wereld.TegelBlokken;

/** De vloer voor de NPC's, gelezen uit de tegelblokken: botsen, afgesloten
 * ruimtes en licht. */
public final class TegelVloer implements NpcVloer.Wereld {

    /** De tegelblokken, zie [TegelBlokken]. */
    private final TegelBlokken tegels;

    /** Cache per standvoet: bereikt hier licht? */
    private final java.util.Map<Long, Boolean> licht = new java.util.HashMap<>();

    public TegelVloer(ServerLevel sl) {
        // Every block lookup goes through these tiles, which are bound to this level.
        this.tegels = new TegelBlokken(sl);
    }

    /** De onderliggende blokken. */
    public TegelBlokken blokken() { return tegels; }

    public boolean heeftTegel(BlockPos p) { return tegels.heeftTegel(p); }

    public BlockState staat(BlockPos p) { return tegels.staat(p); }

    /** De registernaam (pad) van het blok op deze plek. */
    public String naam(BlockPos p) {
        // Only the path of the registry key is returned, e.g. "stone" for minecraft:stone, without
        // the namespace.
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK
            .getKey(staat(p).getBlock()).getPath();
    }

    @Override public boolean botst(BlockPos p) {
        // The shape is taken against an empty world, so only the block state decides it, not its
        // neighbours.
        return !staat(p).getCollisionShape(EmptyBlockGetter.INSTANCE, p).isEmpty();
    }

    /** Open naar de hemel: geen licht-dempend blok boven deze plek tot y=320. */
    private boolean lucht(BlockPos p) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans up to 319 with 320 excluded, so each call can cost a few hundred lookups. That
        // cost is why licht caches its results.
        for (int y = p.getY() + 1; y < 320; y++) {
            m.set(p.getX(), y, p.getZ());
            // Any dampening counts, so even weakly damping blocks such as leaves or water close
            // off the sky.
            if (staat(m).getLightDampening() > 0) {
                return false;
            }
        }
        return true;
    }

    /** Flood-fill vanaf start door niet-botsende blokken, deuren, luiken en
     * hekken: niet afgesloten zodra de ruimte de hemel of een lichtbron raakt,
     * of groter wordt dan max. */
    public boolean afgesloten(BlockPos start, int max) {
        java.util.ArrayDeque<BlockPos> rij = new java.util.ArrayDeque<>();
        java.util.Set<Long> gezien = new java.util.HashSet<>();
        rij.add(start);
        gezien.add(start.asLong());
        while (!rij.isEmpty()) {
            BlockPos p = rij.poll();
            // Checked when a position is taken off the queue, so a start under open sky returns
            // false at once.
            if (lucht(p)) return false;
            // Counts positions visited and queued. With max = 0 the start alone already exceeds
            // it.
            if (gezien.size() > max) return false;
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                // Positions outside y 0..319 are never entered.
                if (q.getY() < 0 || q.getY() >= 320) continue;
                BlockState s = staat(q);
                // een lichtbron telt als open
                if (s.getLightEmission() > 0) return false;
                // deuren, luiken en hekken zijn doorgangen
                boolean opening = s.is(BlockTags.DOORS) || s.is(BlockTags.TRAPDOORS)
                    || s.is(BlockTags.FENCE_GATES);
                // Only passable positions are marked as seen. A solid neighbour is checked again
                // from every side, which matters for the light check above.
                if ((opening || !botst(q)) && gezien.add(q.asLong())) rij.add(q);
            }
        }
        return true;
    }

    /** Bereikt licht deze standvoet? Kortste dempingsweg (bucket-queue, kosten
     * tot 14) vanaf start naar de open hemel of een lichtbron die sterk
     * genoeg is voor de afgelegde afstand. */
    @Override
    public boolean licht(BlockPos start) {
        // Results are never removed from this map, so a result holds for as long as this object
        // exists.
        return licht.computeIfAbsent(start.asLong(), k -> {
            java.util.Map<Long, Integer> kosten = new java.util.HashMap<>();
            @SuppressWarnings("unchecked")
            java.util.ArrayDeque<BlockPos>[] emmers = new java.util.ArrayDeque[16];
            for (int i = 0; i < emmers.length; i++) emmers[i] = new java.util.ArrayDeque<>();
            emmers[0].add(start);
            kosten.put(start.asLong(), 0);
            java.util.Set<Long> klaar = new java.util.HashSet<>();
            // Dial's algorithm: buckets are handled in rising cost. A step always costs at least
            // 1, so a bucket never gains entries while it is being processed.
            for (int c = 0; c < 15; c++) {
                while (!emmers[c].isEmpty()) {
                    BlockPos p = emmers[c].poll();
                    // A position can sit in several buckets after its cost dropped. Only the
                    // first, cheapest pop counts.
                    if (!klaar.add(p.asLong())) continue;
                    if (lucht(p)) return true;
                    for (Direction d : Direction.values()) {
                        BlockPos q = p.relative(d);
                        BlockState s = staat(q);
                        int ls = s.getLightEmission();
                        // Light of ls arriving after c + 1 steps is still above 0 if ls > c + 1.
                        // Example: a source of 14 reached at c = 12 gives 14 > 13, so true.
                        if (ls > c + 1) return true;
                        int nc = c + 1 + s.getLightDampening();
                        // Fully damping blocks are skipped. Paths costing over 14 cannot carry
                        // light and would fall outside the 16 buckets.
                        if (s.getLightDampening() >= 15 || nc > 14 || q.getY() < 0) continue;
                        Integer oud = kosten.get(q.asLong());
                        if (oud == null || nc < oud) {
                            kosten.put(q.asLong(), nc);
                            emmers[nc].add(q);
                        }
                    }
                }
            }
            // No open sky or strong enough source within cost 14.
            return false;
        });
    }
}
