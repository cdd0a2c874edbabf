package nl.qualero.guhs.feature.bouwhulp.helpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import nl.qualero.guhs.feature.safari.verblijf.VerblijfData;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfFeature;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfsbordBlockEntity;

/**
 * Bouwt een verblijf dat past bij de eisen van het dier op een verblijfsbord: een vijver,
 * grond, planten en bomen bij de eisen, een speeltje, en een hek met poort rondom.
 * Het middelpunt blijft vrij voor het bord.
 */
public final class PassendVerblijf {
    static final int BUFFER = 3;

    /** De blokken van het verblijf, met het bord (het midden) uitgezonderd. */
    public static Map<BlockPos, BlockState> maak(Klus klus, VerblijfsbordBlockEntity bord) {
        VerblijfData.Dier dier = VerblijfData.dier(bord.soort());
        if (dier == null) throw Klus.nee("geen_soort");

        BlockPos messe = bord.middelpunt();
        boolean rechthoek = bord.rechthoek();
        int breedte = rechthoek ? bord.breedte() : bord.straal();
        int diepte = rechthoek ? bord.diepte() : bord.straal();

        // De kolommen binnen het verblijf, die het hek later omsluit.
        Map<BlockPos, BlockState> orde = new LinkedHashMap<>();
        Set<Long> kolommen = new HashSet<>();
        for (int dx = -breedte; dx <= breedte; dx++) {
            for (int dz = -diepte; dz <= diepte; dz++) {
                // A circle uses the width alone as its radius.
                if (rechthoek || dx * dx + dz * dz <= breedte * breedte) {
                    kolommen.add(BlockPos.asLong(messe.getX() + dx, 0, messe.getZ() + dz));
                }
            }
        }
        // With a width of 8 and a depth of 6, features stay within a radius of 6 - 3 = 3. The
        // radius is never below 2.
        int straal = Math.max(2, Math.min(breedte, diepte) - BUFFER);
        List<BlockPos> plekken = plekken(klus, messe, straal);

        // Elke eis krijgt om de beurt een van de plekken.
        int i = 0;
        for (VerblijfData.Eis eis : dier.eisen()) {
            // There are always six spots, so from the seventh requirement on, spots are reused
            // from the first.
            BlockPos plek = plekken.get(i++ % plekken.size());
            switch (eis.soort()) {
                case "water" -> vijver(klus, orde, plek, eis.min(), straal, messe);
                case "tag" -> tagEis(klus, orde, plek, eis);
                default -> blokEis(klus, orde, plek, eis);
            }
        }

        Block speel = VerblijfFeature.speeltje(dier.speeltje());
        if (speel != null) {
            BlockPos speelPlek = messe.offset(2, 0, 1);
            int hoogte = klus.grond(speelPlek.getX(), speelPlek.getZ()) + 1;
            BlockPos plaats = speelPlek.atY(hoogte);
            // The toy is left out if its spot or the block under it is already planned.
            if (!orde.containsKey(plaats) && !orde.containsKey(plaats.below())) {
                orde.put(plaats, speel.defaultBlockState());
            }
        }

        // Het middelpunt blijft vrij voor het bord.
        orde.remove(messe);

        hek(klus, orde, messe, kolommen, bord);
        Blok.verbind(orde);
        return orde;
    }

    /** Zes plekken in een kring om het middelpunt. */
    private static List<BlockPos> plekken(Klus klus, BlockPos messe, int straal) {
        List<BlockPos> uit = new ArrayList<>();
        // A radius of 2 or 3 gives 2 here, and the first spot then lands at offset (2, 1). That is
        // the same column the toy uses, so a requirement placed there can push the toy out.
        int halve = Math.max(2, straal / 2 + 1);
        for (int i = 0; i < 6; i++) {
            double hoek = i * Math.PI / 3 + 0.4;
            int x = messe.getX() + (int) Math.round(Math.cos(hoek) * halve);
            int z = messe.getZ() + (int) Math.round(Math.sin(hoek) * halve);
            uit.add(klus.grondPos(x, z));
        }
        return uit;
    }

    /**
     * Een vijver die de water-eis haalt, één of twee blokken diep, met zand eronder en een
     * wal van aarde rondom. Hij groeit vanaf zijn plek binnen de straal, het middelpunt
     * uitgezonderd.
     */
    private static void vijver(Klus klus, Map<BlockPos, BlockState> orde, BlockPos plek, int min, int straal,
            BlockPos messe) {
        // A minimum of 24 gives 30 + 2 = 32 cells of water, which makes the pond two deep over 16
        // columns. A minimum of 20 gives 27, which stays one deep over 27 columns. From 40 upward
        // (a minimum of 31 or more) the pond also starts beside the centre.
        int oppervlakte = (int) Math.ceil(min * 1.25) + 2;
        int diep = oppervlakte >= 30 ? 2 : 1;
        int cellen = (int) Math.ceil(oppervlakte / (double) diep);
        // Every column takes its height from plek, even when the pond starts beside the centre, so
        // the water surface is level.
        int grond = plek.getY();

        // Grote vijvers beginnen naast het middelpunt van het verblijf.
        BlockPos midden = oppervlakte >= 40 ? klus.grondPos(messe.getX() + 1, messe.getZ() + 1) : plek;
        ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        Set<Long> gezien = new HashSet<>();
        List<BlockPos> vlak = new ArrayList<>();
        rij.add(midden.atY(0));
        gezien.add(BlockPos.asLong(midden.getX(), 0, midden.getZ()));
        // The fill stops early when the circle of straal around the centre runs out of columns.
        // The pond can then hold fewer than cellen columns. Columns outside the circle, apart
        // from the starting column, are marked as seen but not spread from.
        while (!rij.isEmpty() && vlak.size() < cellen) {
            BlockPos c = rij.poll();
            int dx = c.getX() - messe.getX();
            int dz = c.getZ() - messe.getZ();
            boolean binnenCirkel = dx * dx + dz * dz <= straal * straal && (dx != 0 || dz != 0);
            if (binnenCirkel) vlak.add(c);
            if (binnenCirkel || c.equals(midden.atY(0))) {
                for (Direction r : Direction.Plane.HORIZONTAL) {
                    BlockPos buur = c.relative(r);
                    if (gezien.add(BlockPos.asLong(buur.getX(), 0, buur.getZ()))) rij.add(buur);
                }
            }
        }
        Set<Long> binnen = new HashSet<>();
        vlak.forEach(c -> binnen.add(BlockPos.asLong(c.getX(), 0, c.getZ())));

        for (BlockPos c : vlak) {
            for (int y = grond - diep + 1; y <= grond; y++) {
                orde.put(c.atY(y), WaterWerk.WATER);
            }
            orde.put(c.atY(grond - diep), Blocks.SAND.defaultBlockState());
            // Natuur boven het water wordt weggehaald.
            for (int y = grond + 1; y <= grond + 2; y++) {
                BlockState boven = klus.staat(c.atY(y));
                if (!boven.isAir() && Klus.natuur(boven)) orde.put(c.atY(y), Blocks.AIR.defaultBlockState());
            }
            // Een wal van aarde tot het waterniveau, naast cellen die niet bij de vijver horen.
            for (Direction r : Direction.Plane.HORIZONTAL) {
                BlockPos buur = c.relative(r);
                if (binnen.contains(BlockPos.asLong(buur.getX(), 0, buur.getZ()))) continue;
                for (int y = klus.grond(buur.getX(), buur.getZ()) + 1; y <= grond; y++) {
                    // putIfAbsent keeps the bank from overwriting water or anything placed before
                    // it. If the neighbour's ground is already at or above the water level,
                    // nothing is added.
                    orde.putIfAbsent(buur.atY(y), Blocks.DIRT.defaultBlockState());
                }
            }
        }
    }

    /** Het eerste blok uit de lijst dat bestaat. */
    @Nullable
    private static Block eerste(VerblijfData.Eis eis) {
        for (String id : eis.blokken()) {
            Optional<Block> blok = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id));
            if (blok.isPresent()) return blok.get();
        }
        return null;
    }

    private static boolean grondsoort(Block blok) {
        BlockState st = blok.defaultBlockState();
        return st.is(BlockTags.SAND) || st.is(BlockTags.DIRT) || blok == Blocks.SNOW_BLOCK
            || blok == Blocks.ICE || blok == Blocks.PACKED_ICE || blok == Blocks.BLUE_ICE
            || blok == Blocks.GRAVEL || blok == Blocks.MUD || blok == Blocks.CLAY
            || blok == Blocks.TERRACOTTA;
    }

    /** Een blok-eis: bomen, grond in de bodem, waterplanten in het water, de rest op de grond. */
    private static void blokEis(Klus klus, Map<BlockPos, BlockState> orde, BlockPos plek, VerblijfData.Eis eis) {
        Block blok = eerste(eis);
        if (blok == null) return;
        int nodig = eis.min() + BUFFER;
        BlockState state = blok.defaultBlockState();

        // Een sneeuwlaag wordt als sneeuwblok geplaatst.
        if (blok == Blocks.SNOW) {
            blok = Blocks.SNOW_BLOCK;
            state = blok.defaultBlockState();
        }

        // Hout en bladeren: er worden bomen geplant.
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) {
            String id = BuiltInRegistries.BLOCK.getKey(blok).toString();
            // For example, "oak_leaves" and "oak_wood" both map to "oak_log", and the leaves back
            // to "oak_leaves".
            String log = id.replace("_leaves", "_log").replace("_wood", "_log");
            String blad = log.replace("_log", "_leaves");
            boolean loofhout = state.is(BlockTags.LOGS);
            // A tree has four logs and at most 37 leaf positions. A log minimum of 10 therefore
            // needs 3 trees, and a leaf minimum of 10 needs 1.
            int bomen = Math.max(1, (int) Math.ceil(eis.min() / (loofhout ? 4.0 : 14.0)));
            for (int i = 0; i < bomen; i++) {
                // For three trees the x offsets are -3, 0 and 3, and the z offsets alternate
                // between 0 and 3.
                BlockPos voet = klus.grondPos(plek.getX() + (i * 3 - bomen), plek.getZ() + (i % 2) * 3);
                boom(klus, orde, voet, Blok.van(log, Blocks.OAK_LOG), Blok.blad(blad));
            }
            return;
        }

        // Grondsoorten vervangen de bodem van de vlek.
        if (grondsoort(blok)) {
            for (BlockPos c : vlek(klus, plek, nodig)) {
                orde.put(c, state);
            }
            return;
        }

        // Waterplanten en lelies komen in en op het water.
        if (blok == Blocks.LILY_PAD || state.is(Blocks.SEAGRASS) || state.is(Blocks.TALL_SEAGRASS)
                || state.is(Blocks.KELP) || state.is(Blocks.KELP_PLANT)) {
            // Water positions are copied first because placing lily pads adds keys to the map
            // during the loop. Only water placed by an earlier water requirement is found, so
            // plants in a requirement listed before the water requirement place nothing.
            List<BlockPos> water = new ArrayList<>();
            orde.forEach((pos, st) -> {
                if (st == WaterWerk.WATER) water.add(pos);
            });
            int gezet = 0;
            for (BlockPos p : water) {
                if (gezet >= nodig) break;
                if (blok == Blocks.LILY_PAD) {
                    if (orde.get(p.above()) == null && klus.staat(p.above()).isAir()) {
                        orde.put(p.above(), state);
                        gezet++;
                    }
                } else if (orde.get(p.below()) != WaterWerk.WATER && orde.get(p.above()) == WaterWerk.WATER) {
                    // Zeegras op de onderste waterlaag, met nog water erboven.
                    orde.put(p, Blocks.SEAGRASS.defaultBlockState());
                    gezet++;
                }
            }
            return;
        }

        // Overige blokken komen op de grond.
        if (state.isSolid() && state.isCollisionShapeFullBlock(klus.level(), plek)) {
            // Volle blokken: stapels van hooguit twee hoog.
            List<BlockPos> vlak = vlek(klus, plek, (nodig + 1) / 2);
            for (int i = 0; i < vlak.size(); i++) {
                BlockPos c = vlak.get(i);
                orde.put(c.above(), state);
                if (i < nodig - vlak.size()) orde.put(c.above(2), state);
            }
            return;
        }
        for (BlockPos c : vlek(klus, plek, nodig)) {
            // Only bushes are skipped where they cannot survive. Other blocks are placed
            // regardless.
            if (!state.canSurvive(klus.level(), c.above()) && state.getBlock() instanceof BushBlock) continue;
            orde.put(c.above(), state);
        }
    }

    /** Een tag-eis: bomen voor hout en bladeren, anders het eerste blok uit de tag. */
    private static void tagEis(Klus klus, Map<BlockPos, BlockState> orde, BlockPos plek, VerblijfData.Eis eis) {
        TagKey<Block> tag = TagKey.create(Registries.BLOCK, Identifier.parse(eis.tag()));
        if (!tag.equals(BlockTags.LOGS) && !tag.equals(BlockTags.LEAVES)) {
            Block blok = null;
            // Takes the first block in the tag's order. An empty tag places nothing.
            Iterator<Holder<Block>> blokken = BuiltInRegistries.BLOCK.getTagOrEmpty(tag).iterator();
            if (blokken.hasNext()) {
                Holder<Block> houder = blokken.next();
                blok = houder.value();
            }
            if (blok != null) {
                for (BlockPos c : vlek(klus, plek, eis.min() + BUFFER)) {
                    // Ground blocks replace the surface block, and other blocks stand on top of
                    // it.
                    orde.put(grondsoort(blok) ? c : c.above(), blok.defaultBlockState());
                }
            }
            return;
        }
        int bomen = Math.max(1, (int) Math.ceil(eis.min() / (tag.equals(BlockTags.LOGS) ? 4.0 : 14.0)));
        for (int i = 0; i < bomen; i++) {
            BlockPos voet = klus.grondPos(plek.getX() + (i * 3 - bomen), plek.getZ() + (i % 2) * 3);
            boom(klus, orde, voet, Blocks.OAK_LOG.defaultBlockState(), Blok.blad("minecraft:oak_leaves"));
        }
    }

    /** Een eenvoudige boom: een stam van vier blokken met een kruin van bladeren. */
    private static void boom(Klus klus, Map<BlockPos, BlockState> orde, BlockPos voet, BlockState steel,
            BlockState blad) {
        int top = voet.getY() + 4;
        for (int y = voet.getY() + 1; y <= top; y++) {
            orde.put(voet.atY(y), steel);
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx * dx + dz * dz + dy * dy * 2 <= 5 && (dx != 0 || dz != 0 || dy > 0)) {
                        orde.putIfAbsent(voet.offset(dx, 0, dz).atY(top + dy), blad);
                    }
                }
            }
        }
    }

    /** De eerste n droge cellen rondom een plek, dichtbij eerst. */
    private static List<BlockPos> vlek(Klus klus, BlockPos plek, int n) {
        List<BlockPos> uit = new ArrayList<>();
        // Searches rings up to distance 5, so at most 121 columns. The result can be shorter than
        // n, and water columns are never included.
        for (int straal = 0; uit.size() < n && straal < 6; straal++) {
            for (int dx = -straal; dx <= straal && uit.size() < n; dx++) {
                for (int dz = -straal; dz <= straal && uit.size() < n; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != straal) continue;
                    if (klus.isWater(plek.getX() + dx, plek.getZ() + dz)) continue;
                    uit.add(klus.grondPos(plek.getX() + dx, plek.getZ() + dz));
                }
            }
        }
        return uit;
    }

    /**
     * Zet een hek op de ring van kolommen rond het verblijf, hoger waar er hoger bouwwerk of
     * terrein naast ligt, met een poort op een lage kolom op de as die het dichtst ligt bij
     * de kant waar het bord naar kijkt.
     */
    private static void hek(Klus klus, Map<BlockPos, BlockState> orde, BlockPos messe, Set<Long> kolommen,
            VerblijfsbordBlockEntity bord) {
        List<BlockPos> ring = new ArrayList<>();
        Set<Long> rich = new HashSet<>();
        // The ring is every column that touches the inside, diagonals included, without being
        // inside. The set makes sure each column is added once.
        for (long kolom : kolommen) {
            BlockPos c = BlockPos.of(kolom);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long k = BlockPos.asLong(c.getX() + dx, 0, c.getZ() + dz);
                    if (!kolommen.contains(k) && rich.add(k)) ring.add(BlockPos.of(k));
                }
            }
        }
        // Caches each column's top by column key. Ring columns are never looked up, so fences
        // added during the loop cannot make a cached value stale.
        Map<Long, Integer> werkTops = new HashMap<>();
        BlockState plank = Blok.van("guhs:guh_hekje_wit", Blocks.OAK_FENCE);
        Direction voor = klus.level().getBlockState(bord.getBlockPos())
            .getValueOrElse(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        // A point 100 blocks out in the facing direction. A sign without a facing counts as facing
        // south.
        BlockPos richtpunt = messe.relative(voor, 100);
        BlockPos poort = null;
        double beste = Double.MAX_VALUE;
        for (BlockPos c : ring) {
            int grond = klus.grond(c.getX(), c.getZ());
            int planken = hekHoogte(klus, orde, c, grond, rich, werkTops);
            for (int y = grond + 1; y <= grond + planken; y++) {
                orde.put(c.atY(y), plank);
            }
            // Only single-high fence columns on the axes through the centre can hold the gate.
            if (planken == 1 && (c.getX() == messe.getX() || c.getZ() == messe.getZ())) {
                double afstand = c.distSqr(richtpunt.atY(0));
                if (afstand < beste) {
                    beste = afstand;
                    poort = c.atY(grond + 1);
                }
            }
        }
        if (poort != null) {
            // Het poortje wordt gedraaid naar de as waarop het staat.
            Direction as = poort.getX() == messe.getX() ? Direction.SOUTH : Direction.EAST;
            BlockState poortje = Blok.van("guhs:guh_poortje_wit", Blocks.OAK_FENCE_GATE);
            // Falls back to the oak gate only when the block is neither a gate nor has a
            // horizontal facing.
            if (!(poortje.getBlock() instanceof FenceGateBlock)
                    && !poortje.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                poortje = Blocks.OAK_FENCE_GATE.defaultBlockState();
            }
            orde.put(poort, Blok.kant(poortje, as));
        }
    }

    /**
     * Hoeveel hekblokken deze kolom nodig heeft: tot twee boven de hoogste top in de 5x5
     * rondom (de ring zelf niet meegerekend) als die boven de grond ligt, anders één.
     */
    static int hekHoogte(Klus klus, Map<BlockPos, BlockState> orde, BlockPos c, int grond, Set<Long> rich, Map<Long, Integer> werkTops) {
        int doel = grond;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) continue;
                long kol = BlockPos.asLong(c.getX() + dx, 0, c.getZ() + dz);
                // Ring columns are left out, so fences never raise one another.
                if (rich.contains(kol)) continue;
                doel = Math.max(doel, werkTops.computeIfAbsent(kol, k -> top(klus, orde, BlockPos.of(k))));
            }
        }
        // With ground at 64 and a neighbouring top at 66, this gives 66 + 2 - 64 = 4 fence blocks,
        // so the highest one sits at 68. If nothing rises above the ground, one block is enough.
        return doel > grond ? doel + 2 - grond : 1;
    }

    /**
     * De hoogste vaste blok op een kolom: het terrein of een geplaatst blok dat beweging
     * tegenhoudt, bladeren niet meegerekend.
     */
    static int top(Klus klus, Map<BlockPos, BlockState> orde, BlockPos kolom) {
        int top = klus.grond(kolom.getX(), kolom.getZ());
        // Scans every planned block for each column, which is why callers cache the result.
        for (Map.Entry<BlockPos, BlockState> e : orde.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == kolom.getX() && p.getZ() == kolom.getZ()
                    && e.getValue().blocksMotion() && !e.getValue().is(BlockTags.LEAVES)) {
                top = Math.max(top, p.getY());
            }
        }
        return top;
    }

    /**
     * Controleert of elk hek minstens twee blokken uitsteekt boven elke top binnen twee
     * kolommen die hoger ligt dan de grond onder dat hek.
     */
    public static boolean regelKlopt(Klus klus, Map<BlockPos, BlockState> orde) {
        Map<Long, Integer> omheinTop = new HashMap<>();
        Map<Long, Integer> omheinVoet = new HashMap<>();
        orde.forEach((p, s) -> {
            if (s.is(BlockTags.FENCES) || s.getBlock() instanceof FenceGateBlock) {
                long kol = BlockPos.asLong(p.getX(), 0, p.getZ());
                omheinTop.merge(kol, p.getY(), Math::max);
                omheinVoet.merge(kol, p.getY(), Math::min);
            }
        });
        for (Map.Entry<Long, Integer> e : omheinTop.entrySet()) {
            BlockPos c = BlockPos.of(e.getKey());
            // The ground under a fence is taken as one below its lowest fence or gate.
            int grond = omheinVoet.get(e.getKey()) - 1;
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    long kol = BlockPos.asLong(c.getX() + dx, 0, c.getZ() + dz);
                    // Columns holding any fence or gate are not checked.
                    if (omheinTop.containsKey(kol)) continue;
                    int t = top(klus, orde, BlockPos.of(kol));
                    if (t > grond && e.getValue() < t + 2) return false;
                }
            }
        }
        return true;
    }

    private PassendVerblijf() {}
}
