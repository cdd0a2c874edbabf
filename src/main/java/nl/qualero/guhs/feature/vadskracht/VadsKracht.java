/*
 * Finds power nets by walking the world and drives them on each server tick. net does a
 * breadth-first walk from one position through nodes that connect to each other across facing
 * sides, plus any far positions a node names, and caches the result in BEKEND for every position
 * it covers. tik rereads every cached net once per tick, lets storage even out supply and demand
 * once per second, and tells each source, consumer and watcher whether the net runs. herbouw drops
 * a stale cache entry and rereads the nets around a changed block; every access to BEKEND goes
 * through its lock.
 */
package nl.qualero.guhs.feature.vadskracht;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;

import nl.qualero.guhs.Guhs;

/**
 * Het vadskracht-net: knopen die aan elkaar grenzen (en naar elkaar wijzen) vormen één net. Een
 * net wordt uit de wereld gelezen wanneer het gevraagd wordt; elke tik krijgen de knopen van de
 * bekende netten te horen of er stroom is.
 */
public final class VadsKracht {
    /** Een blok zonder eigen {@link VadsKnoop}-blockentity doet zo toch mee. */
    public static final BlockCapability<VadsKnoop, Direction> KNOOP =
            BlockCapability.createSided(Guhs.id("vadsknoop"), VadsKnoop.class);
    /** Blokken waarop de krachtmeter de uitlezing toont. */
    public static final TagKey<Block> TOON = TagKey.create(Registries.BLOCK, Guhs.id("vadskracht_toon"));
    /** Groter dan dit draait een net niet. */
    public static final int MAX = 8192;

    /** Per wereld: het laatst gelezen net van elke bekende plek. */
    private static final Map<Level, Map<BlockPos, VadsNet>> BEKEND = new WeakHashMap<>();

    private VadsKracht() {
    }

    /** De knoop op deze plek, of null. */
    @Nullable
    public static VadsKnoop knoop(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        // A block entity that is itself a node wins over a capability registered for the block,
        // such as the one a machine part has.
        if (be instanceof VadsKnoop k) return k;
        return level.getCapability(KNOOP, pos, null);
    }

    /** Het net waar {@code pos} aan hangt, nu uit de wereld gelezen; {@link VadsNet#EMPTY} als er geen is. */
    public static VadsNet net(Level level, BlockPos pos) {
        if (knoop(level, pos) == null) {
            // Also drops the cached net here, so a broken node leaves the cache on the next read.
            vergeet(level, pos);
            return VadsNet.EMPTY;
        }
        Set<BlockPos> gezien = new HashSet<>();
        // Identity set: every part of a machine returns the same core node, so a machine of nine
        // positions adds its node once while all nine positions go into gezien.
        Set<VadsKnoop> knopen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<VadsKnoop> volgorde = new ArrayList<>();
        ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        rij.add(pos.immutable());
        gezien.add(pos.immutable());
        boolean teGroot = false;
        while (!rij.isEmpty()) {
            // Checked before each poll, so with MAX 8192 the walk stops once more than 8192
            // positions are seen, and the net is marked too large and does not run.
            if (gezien.size() > MAX) {
                teGroot = true;
                break;
            }
            BlockPos p = rij.poll();
            VadsKnoop k = knoop(level, p);
            if (k == null) continue;
            if (knopen.add(k)) volgorde.add(k);
            for (Direction d : Direction.values()) {
                if (!k.vadsVerbindt(d)) continue;
                BlockPos q = p.relative(d);
                if (gezien.contains(q)) continue;
                VadsKnoop buur = knoop(level, q);
                // A link needs both sides: this node must connect toward d and the neighbour must
                // connect back toward the opposite side.
                if (buur != null && buur.vadsVerbindt(d.getOpposite())) {
                    gezien.add(q);
                    rij.add(q);
                }
            }
            for (BlockPos ver : k.vadsVerre()) {
                // A far position joins when a node stands there, without the two-sided test used
                // for neighbours.
                if (gezien.add(ver.immutable()) && knoop(level, ver) != null) rij.add(ver.immutable());
            }
        }
        Set<BlockPos> plekken = new LinkedHashSet<>();
        // Keeps only seen positions that still hold a node; neighbours are marked seen only once
        // they have one, but far positions are marked before that check.
        for (BlockPos p : gezien) if (knoop(level, p) != null) plekken.add(p);
        VadsNet net = new VadsNet(plekken, volgorde, teGroot);
        // Unchanged since it was last read: the same net object stays, so both ends of a net give one net.
        VadsNet oud = bekend(level, pos);
        if (oud != null && oud.plekken().equals(net.plekken()) && oud.knoopLijst().size() == net.knoopLijst().size()
                && oud.knoopLijst().containsAll(net.knoopLijst())
                && oud.aanbod() == net.aanbod() && oud.vraag() == net.vraag() && oud.status() == net.status()) {
            // The old object keeps its cache entries, so nothing is written.
            return oud;
        }
        Map<BlockPos, VadsNet> bekend = bekend(level);
        // Every position of the net points to this same object, so reading from any of them finds
        // it.
        for (BlockPos p : plekken) bekend.put(p, net);
        return net;
    }

    /** Het laatst gelezen net van deze plek, zonder opnieuw te lezen; null als het onbekend is. */
    @Nullable
    public static VadsNet bekend(Level level, BlockPos pos) {
        synchronized (BEKEND) {
            Map<BlockPos, VadsNet> m = BEKEND.get(level);
            return m == null ? null : m.get(pos);
        }
    }

    /** Leest het net op deze plek opnieuw (na bouwen of breken). */
    public static void herbouw(Level level, BlockPos pos) {
        // Forgetting first removes all positions of the old net, so positions that left it are not
        // kept with a stale net.
        vergeet(level, pos);
        net(level, pos);
        for (Direction d : Direction.values()) {
            // Neighbours are reread too, because breaking a block can split one net into several.
            if (knoop(level, pos.relative(d)) != null) net(level, pos.relative(d));
        }
    }

    /** Of het net op deze plek draait. */
    public static boolean heeftKracht(Level level, BlockPos pos) {
        return net(level, pos).draait();
    }

    /** De uitlezing van het net op deze plek. */
    public static List<Component> regels(ServerLevel level, BlockPos pos) {
        return VadsUitlezing.regels(level, pos);
    }

    /**
     * Eén tik van een wereld: elk bekend net wordt opnieuw gelezen en zijn knopen horen of er
     * stroom is. Eens per seconde laadt het overschot de opslag, of dekt de opslag het tekort.
     */
    static void tik(ServerLevel level) {
        List<BlockPos> plekken;
        synchronized (BEKEND) {
            Map<BlockPos, VadsNet> m = BEKEND.get(level);
            if (m == null || m.isEmpty()) return;
            // Copies the keys under the lock so that net can change the map during the loop.
            plekken = new ArrayList<>(m.keySet());
        }
        Set<BlockPos> klaar = new HashSet<>();
        // Twenty ticks make one second, so storage is balanced on every twentieth tick.
        boolean seconde = level.getGameTime() % 20 == 0;
        for (BlockPos p : plekken) {
            // klaar makes each net get read only once per tick even when many cached positions
            // belong to it.
            if (klaar.contains(p)) continue;
            VadsNet net = net(level, p);
            klaar.add(p);
            klaar.addAll(net.plekken());
            if (net == VadsNet.EMPTY) continue;
            boolean stroom = net.draait();
            // Storage only moves power while the net runs.
            if (seconde && stroom) verdeel(net);
            for (VadsKnoop k : net.knoopLijst()) {
                if (k instanceof VadsBron b) b.vadsTelt(net.teltMee(b));
                if (k instanceof VadsVerbruiker v) v.vadsStroom(stroom);
                if (k instanceof VadsKijker w) w.vadsStroom(stroom);
            }
        }
    }

    /** Een overschot gaat de opslag in, een tekort komt eruit. */
    private static void verdeel(VadsNet net) {
        long over = (long) net.aanbod() - net.vraag();
        for (VadsKnoop k : net.knoopLijst()) {
            if (over == 0) return;
            if (!(k instanceof VadsOpslag o)) continue;
            // Example: supply 30 and demand 50 leave -20, so storage nodes are asked in list order
            // to give up to 20 until the gap reaches zero.
            if (over > 0) over -= o.vadsLaad(over);
            else over += o.vadsOntlaad(-over);
        }
    }

    private static void vergeet(Level level, BlockPos pos) {
        synchronized (BEKEND) {
            Map<BlockPos, VadsNet> m = BEKEND.get(level);
            if (m == null) return;
            VadsNet oud = m.remove(pos);
            if (oud != null) for (BlockPos p : oud.plekken()) m.remove(p);
        }
    }

    private static Map<BlockPos, VadsNet> bekend(Level level) {
        synchronized (BEKEND) {
            // Worlds are weak keys, so an unloaded world's cache can go with it; each inner map is
            // synchronized as well.
            return BEKEND.computeIfAbsent(level, l -> Collections.synchronizedMap(new HashMap<>()));
        }
    }
}
