package nl.qualero.guhs.feature.mijnhulp;

import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.BlockEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.verblijf.ThuisDier;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfFeature;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfsbordBlockEntity;

/**
 * De ruimte van een terrarium: de aaneengesloten blokken met de tag {@link #CEL} rond het
 * terrariumblok, waarin de dieren van het verblijf rondwandelen. Per wereld en terrarium wordt
 * de ruimte gecachet en na een blokverandering of na een tijd opnieuw berekend.
 */
public final class TerrariumRuimte
{
    /** Hoogstens zoveel cellen per ruimte. */
    public static final int MAX = 4096;

    /** Blokken die bij de ruimte van een terrarium horen. */
    public static final TagKey<Block> CEL = BlockTags.create(Guhs.id("terrarium_ruimte"));

    /** Na zoveel ticks wordt de ruimte hoe dan ook opnieuw berekend. */
    private static final int OPNIEUW = 600;

    /** Hoe ver (in cellen) een wandelpad hoogstens reikt. */
    private static final int STAPPEN = 24;

    /** Gecachete ruimtes per wereld en terrariumpositie. */
    private static final Map<Level, Map<BlockPos, Ruimte>> RUIMTES = new WeakHashMap<>();

    /** Een berekende ruimte: zijn cellen, de omhullende doos en de wandelpaden van de dieren. */
    static final class Ruimte
    {
        /**
         * The bounds x0..z1 are inclusive block coordinates.
         */
        final BlockPos thuis;
        LongOpenHashSet cellen = new LongOpenHashSet();
        /** De cellen als lijst. */
        List<BlockPos> lijst = List.of();
        int x0;
        int y0;
        int z0;
        int x1;
        int y1;
        int z1;
        /** Moet opnieuw berekend worden. */
        boolean vuil = true;
        /** Speltijd van de laatste berekening. */
        long berekend;
        /** Speltijd van de laatste tick van het terrarium. */
        long gezien;
        /** Wandelpad per dier. */
        final Map<UUID, Wandel> wandel = new HashMap<>();

        Ruimte(final BlockPos thuis)
        {
            this.thuis = thuis.immutable();
        }

        /** Hoort deze plek bij de ruimte? */
        boolean bevat(final BlockPos p)
        {
            return cellen.contains(p.asLong());
        }

        /** Ligt deze plek in of direct naast de omhullende doos van de ruimte? */
        boolean dichtbij(final BlockPos p)
        {
            // The one-block margin lets a change right next to the region, which could make it
            // bigger, mark it dirty.
            return p.getX() >= x0 - 1 && p.getX() <= x1 + 1
                && p.getY() >= y0 - 1 && p.getY() <= y1 + 1
                && p.getZ() >= z0 - 1 && p.getZ() <= z1 + 1;
        }
    }

    /** Het wandelpad van een dier en de wachttijd tot het volgende pad. */
    static final class Wandel
    {
        final ArrayDeque<Vec3> pad = new ArrayDeque<>();
        /**
         * A new animal waits 40 of its steps before its first path.
         */
        int pauze = 40;
    }

    /** Berekent de ruimte rond een terrarium, los van de cache. */
    public static List<BlockPos> ruimte(final ServerLevel level, final BlockPos thuis)
    {
        // This builds a fresh Ruimte, so it neither reads nor fills the cache.
        final Ruimte r = new Ruimte(thuis);
        bereken(level, r);
        return r.lijst;
    }

    /**
     * Zoekt de ruimte breedte-eerst vanaf het terrarium over geladen {@link #CEL}-blokken.
     * Raakt de ruimte een ander terrariumblok met een lagere positie, dan hoort de ruimte bij
     * dat terrarium en houdt dit terrarium alleen zijn eigen plek.
     */
    private static void bereken(final ServerLevel level, final Ruimte r)
    {
        final LongOpenHashSet cellen = new LongOpenHashSet();
        List<BlockPos> lijst = new ArrayList<>();
        final ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        final LongOpenHashSet gezien = new LongOpenHashSet();
        boolean verloren = false;
        // The start position is always a cell, even when its block lacks the CEL tag.
        cellen.add(r.thuis.asLong());
        gezien.add(r.thuis.asLong());
        lijst.add(r.thuis);
        rij.add(r.thuis);

        final Block terrarium = VerblijfFeature.TERRARIUM.get();
        // The size check here and the one on the tag branch keep the list at MAX (4096) cells or
        // fewer, even when the queue still holds positions.
        while (!rij.isEmpty() && lijst.size() < MAX)
        {
            final BlockPos p = rij.poll();
            for (final Direction d : Direction.values())
            {
                final BlockPos q = p.relative(d);
                // Unloaded positions are also marked seen, so they are skipped without loading a
                // chunk.
                if (!gezien.add(q.asLong()) || !level.isLoaded(q))
                {
                    continue;
                }
                final BlockState s = level.getBlockState(q);
                // Other terrarium blocks are never entered. The packed long values decide the
                // winner, so both terrariums reach the same outcome.
                if (s.is(terrarium))
                {
                    // een ander terrarium in dezelfde ruimte: het laagste krijgt de ruimte
                    verloren |= q.asLong() < r.thuis.asLong();
                }
                else if (s.is(TerrariumRuimte.CEL) && lijst.size() < MAX)
                {
                    cellen.add(q.asLong());
                    lijst.add(q.immutable());
                    rij.add(q.immutable());
                }
            }
        }

        // A terrarium that loses keeps only its own position. Because its list then holds one
        // cell, stap never picks a path for it.
        if (verloren)
        {
            cellen.clear();
            cellen.add(r.thuis.asLong());
            lijst = List.of(r.thuis);
        }
        r.cellen = cellen;
        // The stored list is an immutable copy.
        r.lijst = List.copyOf(lijst);

        // The box starts at thuis, so it is correct even when the list holds only that cell.
        r.x0 = r.x1 = r.thuis.getX();
        r.y0 = r.y1 = r.thuis.getY();
        r.z0 = r.z1 = r.thuis.getZ();
        for (final BlockPos p : lijst)
        {
            r.x0 = Math.min(r.x0, p.getX());
            r.y0 = Math.min(r.y0, p.getY());
            r.z0 = Math.min(r.z0, p.getZ());
            r.x1 = Math.max(r.x1, p.getX());
            r.y1 = Math.max(r.y1, p.getY());
            r.z1 = Math.max(r.z1, p.getZ());
        }
        r.vuil = false;
        r.berekend = level.getGameTime();
    }

    /**
     * Markeert een ruimte als vuil bij een blokverandering in of bij zijn cellen. Ruimtes
     * waarvan het terrarium al meer dan 200 ticks niet meer tickte, gaan uit de cache.
     */
    static void onBlok(final BlockEvent.NeighborNotifyEvent event)
    {
        if (!(event.getLevel() instanceof ServerLevel level))
        {
            return;
        }
        final Map<BlockPos, Ruimte> hier = RUIMTES.get(level);
        if (hier == null || hier.isEmpty())
        {
            return;
        }
        final BlockPos p = event.getPos();
        final long nu = level.getGameTime();
        for (final Iterator<Ruimte> it = hier.values().iterator(); it.hasNext(); )
        {
            final Ruimte r = it.next();
            // het terrarium tickt niet meer: uit de cache
            if (nu - r.gezien > 200 || nu < r.gezien)
            {
                // A Ruimte whose board has not ticked for over 200 ticks, or whose last tick lies
                // after the current game time, leaves the cache. This only happens when a block
                // changes in that level.
                it.remove();
                continue;
            }
            // The region is marked dirty when a cell changed, or when the state the event reports
            // is a cell or a terrarium next to the region.
            if (r.dichtbij(p)
                && (r.bevat(p) || event.getState().is(CEL) || event.getState().is(VerblijfFeature.TERRARIUM.get())))
            {
                r.vuil = true;
            }
        }
    }

    /** Per tick van het verblijfsbord: de ruimte zo nodig herberekenen en elk dier een stap laten wandelen. */
    public static void tick(final ServerLevel level, final VerblijfsbordBlockEntity be)
    {
        // The board's own position is thuis, the start of the search.
        final Ruimte r = RUIMTES.computeIfAbsent(level, k -> new HashMap<>())
            .computeIfAbsent(be.getBlockPos().immutable(), Ruimte::new);
        final long nu = level.getGameTime();
        // Updating gezien every tick keeps onBlok from evicting this Ruimte.
        r.gezien = nu;
        // The region is also rebuilt every OPNIEUW (600) ticks, and when the game time is earlier
        // than the last build.
        if (r.vuil || nu - r.berekend >= OPNIEUW || nu < r.berekend)
        {
            bereken(level, r);
        }

        // Speed is soort.snelheid × 0.2 blocks per tick, clamped to 0.015–0.06. For example, 0.25
        // gives 0.05 and 0.5 gives 0.06. An unknown species gets 0.03.
        final ParkData.Soort info = ParkData.get().soort(be.soort());
        final boolean zee = info != null && info.zee();
        // loopsnelheid volgt de soort, binnen vaste grenzen
        final double snel = info == null ? 0.03 : Mth.clamp(info.snelheid() * 0.2, 0.015, 0.06);

        final List<ThuisDier> dieren = be.dieren(level);
        for (final ThuisDier d : dieren)
        {
            stap(level, r, d, zee, snel);
        }
        // Stale paths are pruned only when there are more than 4 extra entries, which keeps the
        // stream scan from running every tick.
        if (r.wandel.size() > dieren.size() + 4)
        {
            r.wandel.keySet().removeIf(id -> dieren.stream().noneMatch(d -> d.getUUID().equals(id)));
        }
    }

    /** Eén wandelstap voor een dier. */
    private static void stap(final ServerLevel level, final Ruimte r, final ThuisDier d,
        final boolean zee, final double snel)
    {
        final Vec3 v = d.vast();
        if (v == null)
        {
            return;
        }
        final Wandel w = r.wandel.computeIfAbsent(d.getUUID(), k -> new Wandel());
        final BlockPos cel = cel(v);
        final net.minecraft.util.RandomSource rnd = d.getRandom();

        // Thuis is always a cell, so the animal is placed back inside the region.
        if (!r.bevat(cel))
        {
            // buiten de ruimte: terug naar het terrarium
            w.pad.clear();
            d.schuifVast(plek(level, r.thuis, zee, rnd), d.getYRot());
            return;
        }

        if (w.pad.isEmpty())
        {
            // even wachten, dan een nieuw pad kiezen
            if (r.lijst.size() > 1 && !d.slaapt() && --w.pauze <= 0)
            {
                // The next wait is 80–319 steps. It is set before the path is chosen, so an animal
                // with no reachable cell waits again as well.
                w.pauze = 80 + rnd.nextInt(240);
                kiesPad(level, r, cel, w, zee, rnd);
            }
            return;
        }

        // Only the next waypoint is checked. A removed cell further along is caught when it
        // becomes the next one.
        final Vec3 doel = w.pad.peek();
        if (!r.bevat(cel(doel)))
        {
            // het doel hoort niet meer bij de ruimte: pad opgeven
            w.pad.clear();
            return;
        }
        final Vec3 delta = doel.subtract(v);
        final double afstand = delta.length();
        // Yaw changes only when there is horizontal movement. With delta (0, 0, 1), atan2 gives
        // 90° and the yaw becomes 0.
        final float yaw = (Math.abs(delta.x) + Math.abs(delta.z)) > 0.0001
            ? (float) (Mth.atan2(delta.z, delta.x) * Mth.RAD_TO_DEG) - 90.0f
            : d.getYRot();
        // When the target is within one step, the animal is set exactly on it, so it never
        // overshoots.
        if (afstand <= snel)
        {
            d.schuifVast(doel, yaw);
            w.pad.poll();
        }
        else
        {
            d.schuifVast(v.add(delta.scale(snel / afstand)), yaw);
        }
    }

    /** De cel waarin deze positie valt, iets opgehoogd zodat een positie op de vloer in de juiste cel valt. */
    private static BlockPos cel(final Vec3 v)
    {
        // For example, a y of 63.9999 from rounding becomes 64.0099 and still falls in cell 64.
        return BlockPos.containing(v.x, v.y + 0.01, v.z);
    }

    /**
     * Kiest een willekeurige bereikbare cel binnen {@link #STAPPEN} stappen en zet het pad
     * ernaartoe in het wandelpad.
     */
    private static void kiesPad(final ServerLevel level, final Ruimte r, final BlockPos van,
        final Wandel w, final boolean zee, final net.minecraft.util.RandomSource rnd)
    {
        // This is a breadth-first search with a parent per cell. The start is its own parent, so
        // the walk back stops there.
        final Long2LongOpenHashMap ouder = new Long2LongOpenHashMap();
        ouder.defaultReturnValue(Long.MIN_VALUE);
        final LongArrayList bereikt = new LongArrayList();
        final ArrayDeque<long[]> rij = new ArrayDeque<>();
        ouder.put(van.asLong(), van.asLong());
        rij.add(new long[]{ van.asLong(), 0 });
        while (!rij.isEmpty())
        {
            final long[] e = rij.poll();
            // Cells at depth STAPPEN are not expanded, so every target is at most 24 steps away.
            if (e[1] >= STAPPEN)
            {
                continue;
            }
            final BlockPos p = BlockPos.of(e[0]);
            for (final Direction d : Direction.values())
            {
                final long q = p.relative(d).asLong();
                if (r.cellen.contains(q) && !ouder.containsKey(q))
                {
                    ouder.put(q, e[0]);
                    bereikt.add(q);
                    rij.add(new long[]{ q, e[1] + 1 });
                }
            }
        }
        // An empty result means the start has no neighbouring cell.
        if (bereikt.isEmpty())
        {
            return;
        }
        // The target is drawn evenly from all reached cells, not by distance, and never equals the
        // start.
        final long doel = bereikt.getLong(rnd.nextInt(bereikt.size()));
        final List<Long> terug = new ArrayList<>();
        // The walk back collects the target and every step up to the start, without the start
        // itself.
        for (long p = doel; p != van.asLong(); p = ouder.get(p))
        {
            terug.add(p);
        }
        // The steps are added in reverse, so the path runs from the first step to the target.
        for (int i = terug.size() - 1; i >= 0; i--)
        {
            w.pad.add(plek(level, BlockPos.of(terug.get(i)), zee, rnd));
        }
    }

    /**
     * Een willekeurige plek rond het midden van een cel, op vloerhoogte: hoger voor zeedieren,
     * en iets hoger op een terrarium- of bodemblok.
     */
    static Vec3 plek(final Level level, final BlockPos cel, final boolean zee, final RandomSource rnd)
    {
        final net.minecraft.world.level.block.state.BlockState s = level.getBlockState(cel);
        final double vloer = zee ? 0.4
            : (s.is(VerblijfFeature.TERRARIUM.get()) || s.is(MijnhulpFeature.TERRARIUMBODEM.get())) ? 0.1625 : 0.03125;
        // Each waypoint lies within ±0.2 of the cell centre on x and z.
        return new Vec3(
            cel.getX() + 0.5 + (rnd.nextDouble() - 0.5) * 0.4,
            cel.getY() + vloer,
            cel.getZ() + 0.5 + (rnd.nextDouble() - 0.5) * 0.4);
    }

    /** Doorzichtig bodemblok voor een terrarium. */
    public static class Bodem extends TransparentBlock
    {
        public static final MapCodec<Bodem> CODEC = simpleCodec(Bodem::new);

        public Bodem(final BlockBehaviour.Properties properties)
        {
            super(properties);
        }

        @Override
        public MapCodec<? extends TransparentBlock> codec()
        {
            return CODEC;
        }

        /** Zijden tegen blokken van de ruimte worden niet getekend. */
        @Override
        protected boolean skipRendering(final BlockState state, final BlockState buur, final Direction richting)
        {
            // Faces next to CEL blocks are hidden as well as faces against blocks that super
            // already skips.
            return buur.is(TerrariumRuimte.CEL) || super.skipRendering(state, buur, richting);
        }
    }

    /** De gecachete cellen van een terrarium, of leeg als er geen zijn. */
    public static Set<BlockPos> gecached(final Level level, final BlockPos thuis)
    {
        final Map<BlockPos, Ruimte> hier = RUIMTES.get(level);
        final Ruimte r = hier == null ? null : hier.get(thuis);
        // This reads only the cache and never computes. It returns a new set in list order each
        // call, or an empty immutable set.
        return r == null ? Set.of() : new LinkedHashSet<>(r.lijst);
    }

    private TerrariumRuimte() {}
}
