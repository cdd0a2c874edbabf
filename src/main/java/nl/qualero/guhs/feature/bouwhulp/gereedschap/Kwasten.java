/*
 * Turns a brush click into a plan without changing the world. gebied collects the positions to
 * work on, and vervang, meng, patroon and verweer each map those positions to new block states;
 * verf walks its own sphere instead. Every plan is a LinkedHashMap from position to state, so it
 * iterates in scan order. MAX caps how many positions gebied and verf collect.
 */
package nl.qualero.guhs.feature.bouwhulp.gereedschap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.bouwhulp.kern.Spoken;
import nl.qualero.guhs.feature.bouwhulp.vormen.Familie;
import nl.qualero.guhs.feature.bouwhulp.vormen.Mix;

/**
 * Het werk van de kwasten: het gebied rond een klik bepalen en daarvoor een
 * plan van nieuwe blokstaten maken — vervangen, mengen, patronen, verweren
 * en verven.
 */
public final class Kwasten {

    /**
     * Upper bound on positions per area or paint plan; once it is reached, the scans keep looping
     * but add nothing more.
     */
    public static final int MAX = 8192;

    /** Alle blokken in de bol rond het midden die de kwast aanraakt. */
    public static List<BlockPos> gebied(ServerLevel level, BlockPos midden, int straal,
                                        boolean zelfde, boolean buitenkant) {
        List<BlockPos> uit = new ArrayList<>();
        Block soort = level.getBlockState(midden).getBlock();
        // Adding 0.5 rounds the sphere outward. With straal 2, r² is 6.25, so offset (2,1,1) with
        // distSqr 6 is inside and (2,2,0) with 8 is outside. soort is the clicked block, the
        // reference used by zelfde.
        double r = straal + 0.5;
        for (BlockPos p : BlockPos.betweenClosed(midden.offset(-straal, -straal, -straal),
                midden.offset(straal, straal, straal))) {
            if (p.distSqr(midden) > r * r || uit.size() >= MAX) {
                continue;
            }
            BlockState s = level.getBlockState(p);
            // Air and liquids are never touched, and Spoken.magBouwen decides per position whether
            // building there is allowed.
            if (s.isAir() || s.getBlock() instanceof LiquidBlock) {
                continue;
            }
            if (!Spoken.magBouwen(level, p, s)) {
                continue;
            }
            if (zelfde && s.getBlock() != soort) {
                continue;
            }
            if (buitenkant && !buiten(level, p)) {
                continue;
            }
            // betweenClosed keeps moving one mutable position, so every kept position must be
            // copied with immutable.
            uit.add(p.immutable());
        }
        return uit;
    }

    /** Grenst het blok aan lucht of aan een niet-vol blok? */
    private static boolean buiten(ServerLevel level, BlockPos p) {
        // A block counts as outside when any of its six neighbours is air or does not render as a
        // full solid block.
        for (Direction d : Direction.values()) {
            BlockState n = level.getBlockState(p.relative(d));
            if (n.isAir() || !n.isSolidRender()) {
                return true;
            }
        }
        return false;
    }

    // Vervangkwast — het nieuwe blok in de vorm van het oude.

    public static Map<BlockPos, BlockState> vervang(ServerLevel level,
                                                    List<BlockPos> gebied, Block nieuw) {
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        for (BlockPos p : gebied) {
            // Familie.inVorm carries the old block's shape over to the new block; when it yields
            // null, the position stays out of the plan.
            BlockState n = Familie.inVorm(level.getBlockState(p), nieuw);
            if (n != null) {
                uit.put(p, n);
            }
        }
        return uit;
    }

    // Mengkwast — per blok een keuze uit de mix.

    public static Map<BlockPos, BlockState> meng(ServerLevel level,
                                                 List<BlockPos> gebied, Mix mix) {
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        for (BlockPos p : gebied) {
            // The mix chooses a block per position, with stone as fallback, and the old block's
            // shape is kept as in vervang.
            BlockState n = Familie.inVorm(level.getBlockState(p),
                    mix.kies(p, Blocks.STONE));
            if (n != null) {
                uit.put(p, n);
            }
        }
        return uit;
    }

    // Patroonkwast — blokken of kleuren volgens een patroon.

    public static Map<BlockPos, BlockState> patroon(ServerLevel level, List<BlockPos> gebied,
                                                    Patronen.Patroon pat, Mix mix) {
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        if (gebied.isEmpty()) {
            return uit;
        }
        // The bounding box of the area lets Patronen place each position relative to it; plat
        // marks an area that is one block high.
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        for (BlockPos p : gebied) {
            x0 = Math.min(x0, p.getX());
            y0 = Math.min(y0, p.getY());
            z0 = Math.min(z0, p.getZ());
            x1 = Math.max(x1, p.getX());
            y1 = Math.max(y1, p.getY());
            z1 = Math.max(z1, p.getZ());
        }
        Patronen.Doos doos = new Patronen.Doos(x0, y0, z0, x1, y1, z1);
        boolean plat = y0 == y1;
        // The mix's colour kind comes from its first block and is used only for blocks that have
        // no colour kind of their own.
        String kleurSoortMix = mix.isLeeg() ? null
                : Familie.kleurSoort(mix.eerste(Blocks.WHITE_WOOL));
        for (BlockPos p : gebied) {
            BlockState oud = level.getBlockState(p);
            BlockState n;
            if (pat.dier()) {
                // Kleurenwerk: elk blok krijgt een kleur uit het patroon, in
                // zijn eigen kleursoort, anders die van de mix, anders wol.
                DyeColor c = Patronen.kleur(pat, p, doos);
                // The colour kind comes from the old block itself, then from the mix, then falls
                // back to wool.
                String soort = Familie.kleurSoort(oud.getBlock());
                if (soort == null) {
                    soort = kleurSoortMix != null ? kleurSoortMix : "wool";
                }
                Block doel = Familie.gekleurd(soort, c);
                // The same target block means no change (null). Properties are copied only when
                // Familie.rol gives ANDERS and the old block has a colour kind; otherwise the
                // coloured block is placed in its default state.
                n = doel == oud.getBlock() ? null
                        : Familie.rol(oud.getBlock()) == Familie.Rol.ANDERS
                                && Familie.kleurSoort(oud.getBlock()) != null
                        ? doel.withPropertiesOf(oud)
                        : doel.defaultBlockState();
            } else {
                if (mix.isLeeg()) {
                    continue;
                }
                // VERLOOP blends along the height through doos.t. Other patterns pick an index
                // that is clamped to the last block, so with three blocks an index of 5 becomes 2.
                Block b = pat == Patronen.Patroon.VERLOOP
                        ? mix.verloop(doos.t(p.getY()), p, Blocks.STONE)
                        : mix.blokken().get(Math.min(mix.aantal() - 1,
                                Patronen.index(pat, p, doos, mix.aantal(), plat)));
                n = Familie.inVorm(oud, b);
            }
            // Only states that differ from the current one enter the plan.
            if (n != null && n != oud) {
                uit.put(p, n);
            }
        }
        return uit;
    }

    // Verweerkwast — mos, barsten en klimop.

    public static Map<BlockPos, BlockState> verweer(ServerLevel level, List<BlockPos> gebied,
                                                    boolean mos, boolean barsten, boolean klimop,
                                                    int sterkte) {
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        // sterkte is clamped to 1..10 and turned into a percentage: 3 gives 30, 0 gives 10 and 15
        // gives 100. Each position's hash modulo 100 is compared against it.
        int kans = Math.max(1, Math.min(10, sterkte)) * 10;
        for (BlockPos p : gebied) {
            BlockState oud = level.getBlockState(p);
            int h = Math.floorMod(Mix.hash(p.getX(), p.getY(), p.getZ()), 100);
            // Mos of barsten; staan beide aan, dan kiest de hash per blok
            // wat eerst geprobeerd wordt.
            if (h < kans) {
                Block doel = null;
                // With both moss and cracks on, an even h tries moss first and an odd h tries
                // cracks first, and the other is tried as a fallback.
                boolean kiesMos = mos && (!barsten || h % 2 == 0);
                if (kiesMos) {
                    doel = kin(oud.getBlock(), "mossy_");
                }
                if (doel == null && barsten) {
                    doel = kin(oud.getBlock(), "cracked_");
                    // Stone with no cracked variant becomes cobblestone.
                    if (doel == null && oud.getBlock() == Blocks.STONE) {
                        doel = Blocks.COBBLESTONE;
                    }
                }
                if (doel == null && mos && !kiesMos) {
                    doel = kin(oud.getBlock(), "mossy_");
                }
                if (doel != null) {
                    uit.put(p, doel.withPropertiesOf(oud));
                }
            }
            // Moss carpet uses a second hash, shifted by 7 on x, against a third of the chance:
            // kans 30 gives a threshold of 10. It needs a solid block with air above and no change
            // already planned above it.
            if (mos && Math.floorMod(Mix.hash(p.getX() + 7, p.getY(), p.getZ()), 100) < kans / 3
                    && oud.isSolidRender() && level.getBlockState(p.above()).isAir()
                    && !uit.containsKey(p.above())) {
                uit.put(p.above(), Blocks.MOSS_CARPET.defaultBlockState());
            }
            if (klimop && oud.isSolidRender()) {
                // Each horizontal side rolls its own hash against half the chance. A hit hangs a
                // vine of 1 to 3 blocks, going down from the neighbouring position.
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    if (Math.floorMod(Mix.hash(p.getX(), p.getY() * 31 + d.ordinal(),
                            p.getZ()), 100) >= kans / 2) {
                        continue;
                    }
                    BlockPos v = p.relative(d);
                    for (int i = 0; i < 1 + Math.floorMod(Mix.hash(v.getX(), v.getY(), v.getZ()), 3); i++) {
                        BlockPos w = v.below(i);
                        // The plan is read before the world, so a vine already planned from an
                        // earlier block gains an extra face instead of being replaced.
                        BlockState nu = uit.containsKey(w) ? uit.get(w) : level.getBlockState(w);
                        if (nu.isAir() || nu.is(Blocks.VINE)) {
                            // Below the first vine, each block needs a solid block on the side of
                            // the source column.
                            if (i > 0 && !level.getBlockState(w.relative(d.getOpposite())).isSolidRender()) {
                                break; // lagere ranken hebben een vol blok aan de andere kant nodig
                            }
                            BlockState rank = nu.is(Blocks.VINE) ? nu : Blocks.VINE.defaultBlockState();
                            // The face toward the block it hangs from is set; anything other than
                            // air or vine ends the strand.
                            uit.put(w.immutable(), rank.setValue(
                                    VineBlock.getPropertyForFace(d.getOpposite()), true));
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        return uit;
    }

    /** Het variantblok voor een basisblok, als dat bestaat. */
    @Nullable
    static Block kin(Block b, String voor) {
        // Only vanilla blocks that are not already a mossy_ or cracked_ variant get a variant. For
        // example, stone_bricks with "mossy_" looks up minecraft:mossy_stone_bricks through
        // Familie.blok.
        Identifier id = BuiltInRegistries.BLOCK.getKey(b);
        if (!id.getNamespace().equals("minecraft") || id.getPath().startsWith("mossy_")
                || id.getPath().startsWith("cracked_")) {
            return null;
        }
        return Familie.blok("minecraft:" + voor + id.getPath());
    }

    // Regenboogverf — een verloop door de kleurvolgorde: langs de hoogte of
    // langs een richting.

    /** De kleuren in vaste volgorde. */
    public static final DyeColor[] REGENBOOG = {
            DyeColor.WHITE, DyeColor.LIGHT_GRAY, DyeColor.GRAY, DyeColor.BLACK,
            DyeColor.BROWN, DyeColor.RED, DyeColor.ORANGE, DyeColor.YELLOW,
            DyeColor.LIME, DyeColor.GREEN, DyeColor.CYAN, DyeColor.LIGHT_BLUE,
            DyeColor.BLUE, DyeColor.PURPLE, DyeColor.MAGENTA, DyeColor.PINK
    };

    /**
     * Verft alle kleurbare blokken in de bol rond het midden. Zonder
     * {@code b}: één kleur. Met {@code b}: een verloop van {@code a} naar
     * {@code b} door de regenboog, langs de hoogte of langs de richting.
     */
    public static Map<BlockPos, BlockState> verf(ServerLevel level, BlockPos midden,
                                                 int straal, DyeColor a, @Nullable DyeColor b,
                                                 boolean langsHoogte, Direction richting) {
        Map<BlockPos, BlockState> uit = new LinkedHashMap<>();
        double r = straal + 0.5;
        // Both ends become indices in REGENBOOG; without b, ib equals ia and only colour a is
        // used.
        int ia = index(a);
        int ib = b == null ? ia : index(b);
        for (BlockPos p : BlockPos.betweenClosed(midden.offset(-straal, -straal, -straal),
                midden.offset(straal, straal, straal))) {
            if (p.distSqr(midden) > r * r || uit.size() >= MAX) {
                continue;
            }
            BlockState oud = level.getBlockState(p);
            String soort = Familie.kleurSoort(oud.getBlock());
            // Only blocks with a colour kind and building permission are painted.
            if (soort == null || !Spoken.magBouwen(level, p, oud)) {
                continue;
            }
            DyeColor c = a;
            if (b != null && ia != ib) {
                double t;
                // t runs from 0 at the bottom of the sphere to 1 at the top, or from back to front
                // along richting using only its x and z steps. Example: a WHITE (0), b BLACK (3),
                // straal 4, one above the middle gives t = 5/8 = 0.625; then 0 + 3 × 0.625 =
                // 1.875, which rounds to 2, GRAY.
                if (langsHoogte) {
                    t = (p.getY() - midden.getY() + straal) / (2.0 * straal);
                } else {
                    double diep = ((p.getX() - midden.getX()) * richting.getStepX()
                            + (p.getZ() - midden.getZ()) * richting.getStepZ()) + straal;
                    t = diep / (2.0 * straal);
                }
                t = Math.max(0.0, Math.min(1.0, t));
                c = REGENBOOG[(int) Math.round(ia + (ib - ia) * t)];
            }
            Block doel = Familie.gekleurd(soort, c);
            // Blocks already in the target colour are skipped, so MAX counts only blocks that
            // change.
            if (doel != oud.getBlock()) {
                uit.put(p.immutable(), doel.withPropertiesOf(oud));
            }
        }
        return uit;
    }

    private static int index(DyeColor c) {
        // Linear search in the fixed order; a colour not found falls back to index 0, WHITE.
        for (int i = 0; i < REGENBOOG.length; i++) {
            if (REGENBOOG[i] == c) {
                return i;
            }
        }
        return 0;
    }

    private Kwasten() { }
}
