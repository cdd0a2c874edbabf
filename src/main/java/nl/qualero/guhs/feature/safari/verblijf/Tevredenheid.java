/*
 * Scores how content an animal is in its enclosure, on a 0..100 scale. reken looks up the species
 * data for the sign's animal. It scans a box or cylinder around the sign's centre and counts the
 * blocks, water blocks and the toy block it finds. It checks each species requirement against
 * those counts and adds bonuses for space, petting, the toy and a friend sign nearby. zoekSpeeltje
 * separately finds the nearest toy block around a point.
 */
package nl.qualero.guhs.feature.safari.verblijf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Rekent uit hoe tevreden een dier in zijn verblijf is: blokken tellen binnen de bak en
 * daar, samen met ruimte, aaien, speeltje en vrienden, een score van maakt.
 */
public final class Tevredenheid {

    /** Score, 0..100. */
    public record Uitslag(int score, List<Regel> eisen, boolean ruimte, boolean geaaid, boolean speeltje, boolean vrienden) {

        /** Zet de uitslag om naar NBT. */
        public CompoundTag tag() {
            // Each rule becomes one compound in the "Eisen" list, keeping the rules in their given
            // order.
            CompoundTag tag = new CompoundTag();
            tag.putInt("Score", score);
            ListTag regels = new ListTag();
            for (Regel r : eisen) {
                CompoundTag e = new CompoundTag();
                e.putString("Id", r.id());
                e.putInt("Aantal", r.aantal());
                e.putInt("Min", r.min());
                regels.add(e);
            }
            tag.put("Eisen", regels);
            tag.putBoolean("Ruimte", ruimte);
            tag.putBoolean("Geaaid", geaaid);
            tag.putBoolean("Speeltje", speeltje);
            tag.putBoolean("Vrienden", vrienden);
            return tag;
        }
    }

    /** Eén eis en hoe het ermee staat. */
    public record Regel(String id, int aantal, int min) {

        /**
         * Equal counts pass: aantal 3 with min 3 is met.
         */
        public boolean met() { return aantal >= min; }
    }

    /** Hoeveel blokken onder en boven het middelpunt worden geteld. */
    public static final int ONDER = 6, BOVEN = 10;

    private Tevredenheid() {}

    /**
     * The scan fills per-block counts once; every requirement is then answered from those counts
     * rather than by reading the world again.
     */
    public static Uitslag reken(ServerLevel level, VerblijfsbordBlockEntity bord) {
        VerblijfData.Dier dier = VerblijfData.dier(bord.soort());
        BlockPos hart = bord.middelpunt();
        // x and z are half-extents from the centre; a round enclosure uses its radius for both.
        int x = bord.rechthoek() ? bord.breedte() : bord.straal();
        int z = bord.rechthoek() ? bord.diepte() : bord.straal();

        Map<Block, Integer> gevonden = new HashMap<>();
        int waterblokken = 0;
        boolean speeltje = false;
        Block speeltjeBlok = dier == null ? null : VerblijfFeature.speeltje(dier.speeltje());

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -x; dx <= x; dx++) {
            for (int dz = -z; dz <= z; dz++) {
                // Keeps columns inside the circle, edge included: with radius 5, dx 3 and dz 4
                // give 25, which is not above 25, so that column is counted.
                if (!bord.rechthoek() && dx * dx + dz * dz > x * x) continue;
                int bx = hart.getX() + dx, bz = hart.getZ() + dz;
                // Loading is checked once per column at the centre's height, and unloaded columns
                // add nothing to any count.
                if (!level.isLoaded(pos.set(bx, hart.getY(), bz))) continue;
                for (int y = hart.getY() - ONDER; y <= hart.getY() + BOVEN; y++) {
                    BlockState b = level.getBlockState(pos.set(bx, y, bz));
                    if (b.isAir()) continue;
                    // A water block is counted here and also under its own block in the map below,
                    // so water can also satisfy block or tag rules.
                    if (b.getFluidState().is(Fluids.WATER) || b.getFluidState().is(Fluids.FLOWING_WATER)) waterblokken++;
                    gevonden.merge(b.getBlock(), 1, Integer::sum);
                    // Any single toy block anywhere in the scanned volume sets the toy bonus.
                    if (speeltjeBlok != null && b.is(speeltjeBlok)) speeltje = true;
                }
            }
        }

        List<Regel> regels = new ArrayList<>();
        int goed = 0;
        if (dier != null) {
            for (VerblijfData.Eis eis : dier.eisen()) {
                // "water" uses the separate water count, "tag" sums every found block in the block
                // tag, and any other kind sums the listed block ids.
                int aantal = switch (eis.soort()) {
                    case "water" -> waterblokken;
                    case "tag" -> tel(gevonden, TagKey.create(Registries.BLOCK, Identifier.parse(eis.tag())));
                    default -> tel(gevonden, eis.blokken());
                };
                Regel r = new Regel(eis.id(), aantal, eis.min());
                regels.add(r);
                if (r.met()) goed++;
            }
        }

        //   score = basis(0..65) + ruimte(15) + geaaid(10) + speeltje(5) + vrienden(5)
        // ruimte: minimaal 8x8 voor rechthoekig en straal 12 voor rond
        boolean ruimte = bord.rechthoek()
                ? Math.min(bord.breedte(), bord.diepte()) >= 8
                : bord.straal() >= 12;

        boolean geaaid = bord.vandaagGeaaid();

        boolean vrienden = dier != null && vriendIn(level, bord, dier);

        // Integer division rounds down: 3 of 4 rules met gives 65*3/4 = 48. No rules, including an
        // unknown species, gives the full 65.
        int base = regels.isEmpty() ? 65 : 65 * goed / regels.size();
        int score = base + (ruimte ? 15 : 0) + (geaaid ? 10 : 0) + (speeltje ? 5 : 0) + (vrienden ? 5 : 0);
        return new Uitslag(Math.min(100, score), List.copyOf(regels), ruimte, geaaid, speeltje, vrienden);
    }

    /**
     * Each listed id adds that block's count, so an id listed twice is counted twice.
     */
    private static int tel(Map<Block, Integer> gevonden, List<String> ids) {
        int n = 0;
        for (String id : ids) {
            Block b = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
            n += gevonden.getOrDefault(b, 0);
        }
        return n;
    }

    private static int tel(Map<Block, Integer> gevonden, TagKey<Block> tag) {
        int n = 0;
        for (Map.Entry<Block, Integer> e : gevonden.entrySet()) {
            // Tag membership is tested on the block's default state, then its whole count is
            // added.
            if (e.getKey().defaultBlockState().is(tag)) n += e.getValue();
        }
        return n;
    }

    /** Een bord van een vriendendier staat binnen 24 blokken. */
    private static boolean vriendIn(ServerLevel level, VerblijfsbordBlockEntity bord, VerblijfData.Dier dier) {
        // The sign itself is among the nearby signs and is skipped, so an animal is not its own
        // friend.
        for (VerblijfsbordBlockEntity ander : VerblijfsbordBlockEntity.bordenBij(level, bord.getBlockPos(), 24)) {
            if (ander == bord) continue;
            if (dier.vriend(ander.soort())) return true;
        }
        return false;
    }

    /** Zoek het dichtstbijzijnde speeltje binnen rondgang van het middelpunt (4 blokken omhoog en omlaag). */
    public static @Nullable BlockPos zoekSpeeltje(ServerLevel level, BlockPos hart, int rondgang, String naam) {
        // An unknown toy name ends the search with null.
        Block speeltje = VerblijfFeature.speeltje(naam);
        if (speeltje == null) return null;
        BlockPos best = null;
        double dichtbij = Double.MAX_VALUE;
        // Scans the full square and 4 blocks above and below. Ties in squared distance keep the
        // first position found.
        for (BlockPos pos : BlockPos.betweenClosed(hart.offset(-rondgang, -4, -rondgang), hart.offset(rondgang, 4, rondgang))) {
            if (level.getBlockState(pos).is(speeltje)) {
                double d = pos.distSqr(hart);
                if (d < dichtbij) {
                    dichtbij = d;
                    // betweenClosed reuses one mutable position, so a copy is stored.
                    best = pos.immutable();
                }
            }
        }
        return best;
    }
}
