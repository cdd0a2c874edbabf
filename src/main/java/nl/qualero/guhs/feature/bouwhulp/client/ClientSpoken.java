package nl.qualero.guhs.feature.bouwhulp.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bouwhulp.kern.SpookPayloads;

/**
 * De spoken zoals de client ze van de server ontvangt, en wat daarvan getekend wordt.
 *
 * <p>Elk blok staat in een Long2Object-map (BlockPos in één long).
 */
public final class ClientSpoken {

    public static final int ZICHT = 128;

    /** Bovengrens aan blokken die tegelijk getekend worden. */
    public static final int MAX_BLOKKEN = 4000;

    public static final class Spook {

        final UUID id;
        final UUID eigenaar;
        final String eigenaarNaam;
        final String naam;
        final java.util.List<UUID> helpers = new java.util.ArrayList<>();
        final int status;
        int gedaan;
        int rest;
        int mist;

        /** Positie van de bouwer, of null als die niet is meegestuurd. */
        @Nullable
        final BlockPos bouwer;
        final int bereik;
        /** Door de server gemeld; groter dan nul laat de bereikrand zien. */
        final int buiten;

        /** Alles wat er te tekenen valt, per positie, al gespiegeld en gedraaid. */
        final Long2ObjectOpenHashMap<BlockState> blokken = new Long2ObjectOpenHashMap<>();

        /** Het zwaartepunt van alle blokken. */
        final BlockPos midden;

        Spook(CompoundTag t) {
            this.id = t.read("Id", UUIDUtil.CODEC).orElse(new UUID(0, 0));
            this.eigenaar = t.read("EigenaarId", UUIDUtil.CODEC).orElse(new UUID(0, 0));
            this.eigenaarNaam = t.getStringOr("Eigenaar", "");
            this.naam = t.getStringOr("Naam", "");
            this.status = t.getIntOr("Status", 0);
            this.gedaan = t.getIntOr("Gedaan", 0);
            this.rest = t.getIntOr("Rest", 0);
            this.bouwer = t.contains("Bouwer") ? BlockPos.of(t.getLongOr("Bouwer", 0)) : null;
            // A missing Bereik means unlimited. Both buiten() and bereikRand() then do nothing for
            // this ghost.
            this.bereik = t.getIntOr("Bereik", Integer.MAX_VALUE);
            this.buiten = t.getIntOr("Buiten", 0);
            var h = t.getListOrEmpty("Helpers");
            for (int i = 0; i < h.size(); i++) {
                try {
                    // Helper entries that are not valid UUID strings are dropped without an error.
                    helpers.add(UUID.fromString(h.getStringOr(i, "")));
                } catch (IllegalArgumentException ignore) {
                }
            }

            BlockPos oorsprong = BlockPos.of(t.getLongOr("Oorsprong", 0));
            Rotation draai = SpookPayloads.draai(t.getIntOr("Draai", 0));
            Mirror spiegel = SpookPayloads.spiegel(t.getIntOr("Spiegel", 0));
            int[] g = t.getIntArray("Grootte").orElse(new int[] {0, 0, 0});
            int[] palet = t.getIntArray("Palet").orElse(new int[0]);
            byte[] raster = t.getByteArray("Raster").orElse(new byte[0]);
            boolean breed = t.getBooleanOr("Breed", false);

            BlockState[] staten = new BlockState[palet.length];
            for (int i = 0; i < palet.length; i++) {
                // States are mirrored first and then rotated, the same order the positions get
                // through transform.
                staten[i] = Block.stateById(palet[i]).mirror(spiegel).rotate(draai);
            }

            // Pivot is the middle of the footprint, rounded down. For a width of 5 it is 2, and
            // for 4 it is 1. This matches the server's pivot only if the server uses the same
            // formula.
            BlockPos spil = new BlockPos((g[0] - 1) / 2, 0, (g[2] - 1) / 2);
            long sx = 0;
            long sy = 0;
            long sz = 0;
            for (int x = 0; x < g[0]; x++) {
                for (int y = 0; y < g[1]; y++) {
                    for (int z = 0; z < g[2]; z++) {
                        // The raster runs x-major, then y, then z. With Grootte {2,3,4}, cell
                        // (1,2,3) has index (1*3+2)*4+3 = 23.
                        int i = (x * g[1] + y) * g[2] + z;
                        int v;
                        if (breed) {
                            // In wide mode each cell is two bytes, high byte first. A cell past
                            // the end of the raster counts as 0, which means empty.
                            v = i * 2 + 1 < raster.length
                                            ? ((raster[i * 2] & 0xFF) << 8) | (raster[i * 2 + 1] & 0xFF)
                                            : 0;
                        } else {
                            v = i < raster.length ? raster[i] & 0xFF : 0;
                        }
                        // Palette numbers start at 1. A value of 0, or one beyond the palette, is
                        // skipped and is not counted in the centre of mass.
                        if (v <= 0 || v > staten.length) continue;

                        BlockPos p = StructureTemplate.transform(new BlockPos(x, y, z), spiegel, draai, spil)
                                .offset(oorsprong);
                        blokken.put(p.asLong(), staten[v - 1]);
                        sx += p.getX();
                        sy += p.getY();
                        sz += p.getZ();
                    }
                }
            }

            // Max with 1 avoids dividing by zero for a ghost with no blocks; its centre then
            // becomes (0,0,0). The division truncates toward zero.
            int n = Math.max(1, blokken.size());
            this.midden = new BlockPos((int) (sx / n), (int) (sy / n), (int) (sz / n));
        }

        public java.util.UUID id() {
            return id;
        }

        public String naam() {
            return naam;
        }

        public int gedaan() {
            return gedaan;
        }

        public int rest() {
            return rest;
        }

        @Nullable
        public BlockPos bouwer() {
            return bouwer;
        }

        public int status() {
            return status;
        }

        public int bereik() {
            return bereik;
        }

        /** Valt dit blok buiten het bereik van de bouwer? */
        boolean buiten(BlockPos p) {
            // The range is a square in x and z around the builder. Height is not checked.
            return bouwer != null
                    && bereik != Integer.MAX_VALUE
                    && (Math.abs(p.getX() - bouwer.getX()) > bereik || Math.abs(p.getZ() - bouwer.getZ()) > bereik);
        }

        boolean vanMij(UUID speler) {
            return eigenaar.equals(speler) || helpers.contains(speler);
        }
    }

    /** Eén te tekenen blok. */
    record Teken(BlockPos pos, BlockState staat, int vlakken, boolean eigen, boolean overlapt, boolean buiten) {}

    /**
     * The map is concurrent because it is read while drawing and written when packets arrive.
     */
    private static final Map<UUID, Spook> SPOKEN = new ConcurrentHashMap<>();

    /** Wat er nu getekend wordt. Herberekend als spoken binnenkomen of verdwijnen, niet elke frame. */
    private static volatile java.util.List<Teken> teken = java.util.List.of();

    private ClientSpoken() {}

    /** Een spook is ontvangen van de server: opslaan en meteen uitrekenen wat te tekenen valt. */
    static void ontvang(CompoundTag t) {
        Spook s = new Spook(t);
        SPOKEN.put(s.id, s);
        herbereken();
    }

    static void weg(UUID id) {
        SPOKEN.remove(id);
        herbereken();
    }

    /**
     * The list is cleared directly without herbereken, so this works even without a level.
     */
    static void wegAlles() {
        SPOKEN.clear();
        teken = java.util.List.of();
    }

    /**
     * Progress does not trigger herbereken. Mist falls back to 0 when it is missing, and an
     * unknown Id is ignored.
     */
    static void voortgang(CompoundTag t) {
        t.read("Id", UUIDUtil.CODEC).map(SPOKEN::get).ifPresent(s -> {
            s.gedaan = t.getIntOr("Gedaan", s.gedaan);
            s.rest = t.getIntOr("Rest", s.rest);
            s.mist = t.getIntOr("Mist", 0);
        });
    }

    public static Collection<Spook> alle() {
        return SPOKEN.values();
    }

    /**
     * Wat er nu te tekenen valt.
     *
     * <p>Alleen blokken met minstens één vlak dat niet door een buur wordt afgedekt.
     */
    static java.util.List<Teken> teken() {
        return teken;
    }

    /** Rekent voor alle spoken in de buurt uit welke blokken getekend moeten worden. */
    static void herbereken() {
        var mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level or a player nothing is drawn, even if ghosts are still stored.
        if (level == null || mc.player == null || SPOKEN.isEmpty()) {
            teken = java.util.List.of();
            return;
        }

        Vec3 oog = mc.gameRenderer.getMainCamera().position();
        UUID ik = mc.player.getUUID();

        java.util.List<Teken> lijst = new java.util.ArrayList<>();
        // Afstand per element van lijst, voor de sortering.
        java.util.List<Double> afstand = new java.util.ArrayList<>();
        for (Spook s : SPOKEN.values()) {
            // The whole ghost is skipped first on its centre (192 blocks), before the per-block
            // check at 128.
            if (!s.midden.closerToCenterThan(oog, 192.0)) continue;
            boolean eigen = s.vanMij(ik);
            var buur = new BlockPos.MutableBlockPos();
            for (var e : s.blokken.long2ObjectEntrySet()) {
                BlockState doel = e.getValue();
                if (doel.isAir()) continue;
                BlockPos p = BlockPos.of(e.getLongKey());
                double d = p.distToCenterSqr(oog);
                if (d > 16384) continue; // 128 blokken
                if (!level.isLoaded(p)) continue;
                BlockState nu = level.getBlockState(p);
                // Blocks that already match the target are no longer drawn. The identity check
                // relies on shared BlockState instances.
                if (nu == doel) continue;

                int vlakken = 0;
                for (Direction dir : Direction.values()) {
                    buur.setWithOffset(p, dir);
                    BlockState b = s.blokken.get(buur.asLong());
                    BlockState wereld = level.getBlockState(buur);
                    // && binds tighter than ||. A face is hidden if the world neighbour occludes
                    // it. It is also hidden if an occluding ghost block belongs there and has not
                    // been placed yet.
                    boolean verstopt =
                            b != null && b.canOcclude() && wereld != b || wereld.canOcclude();
                    // One bit per Direction ordinal, so vlakken uses bits 0 to 5.
                    if (!verstopt) vlakken |= 1 << dir.ordinal();
                }
                if (vlakken == 0) continue; // ingebakken, onzichtbaar

                // overlapt means something other than air already occupies the spot.
                lijst.add(new Teken(p, doel, vlakken, eigen, !nu.isAir(), s.buiten(p)));
                afstand.add(d);
            }
        }

        // Te veel: alleen de dichtstbijzijnde MAX_BLOKKEN houden.
        if (lijst.size() > MAX_BLOKKEN) {
            // Indices are sorted rather than the list, so that each entry keeps its distance.
            // Arrays.sort on objects is stable, so equal distances keep their order.
            Integer[] idx = new Integer[lijst.size()];
            for (int i = 0; i < idx.length; i++) idx[i] = i;
            java.util.Arrays.sort(idx, (a, b) -> Double.compare(afstand.get(a), afstand.get(b)));
            var kort = new java.util.ArrayList<Teken>(MAX_BLOKKEN);
            for (int i = 0; i < MAX_BLOKKEN; i++) kort.add(lijst.get(idx[i]));
            lijst = kort;
        }
        // The list is published as an immutable copy through the volatile field, so readers never
        // see a half-built list.
        teken = java.util.List.copyOf(lijst);
    }

    /** Rood stof: de rand van het bereik. */
    private static final DustParticleOptions RAND = new DustParticleOptions(0xFF4060, 1.5f);

    /**
     * Teken de rand van het bereik van de bouwer met deeltjes.
     *
     * <p>Alleen voor je eigen spoken in de buurt, en alleen met een bouwscherm open
     * of als de server blokken buiten het bereik meldt.
     */
    static void bereikRand() {
        var mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) return;
        if (level.getGameTime() % 5 != 0) return; // eens per 5 ticks
        boolean bezig = mc.screen instanceof SpookScherm || mc.screen instanceof BouwkeetScreen;

        for (Spook s : SPOKEN.values()) {
            if (s.bouwer == null || s.bereik == Integer.MAX_VALUE) continue;
            if (!s.vanMij(mc.player.getUUID())) continue;
            // Alleen met een scherm open of als er blokken buiten het bereik vallen.
            if (!bezig && s.buiten <= 0) continue;
            if (!s.midden.closerToCenterThan(mc.player.position(), 96)) continue;

            // Om de 2 blokken langs de randen, tot 40 blokken van het midden.
            int x0 = s.bouwer.getX() - s.bereik, x1 = s.bouwer.getX() + s.bereik;
            int z0 = s.bouwer.getZ() - s.bereik, z1 = s.bouwer.getZ() + s.bereik;
            // Steps of 2 from -40 to 40 give 41 points per edge, so at most 164 particles per
            // ghost per pass.
            for (int i = -40; i <= 40; i += 2) {
                for (int[] p : new int[][] {
                    {s.midden.getX() + i, z0},
                    {s.midden.getX() + i, z1},
                    {x0, s.midden.getZ() + i},
                    {x1, s.midden.getZ() + i}
                }) {
                    // Points that fall outside the range square are not drawn, so the edge never
                    // sticks out past its corners.
                    if (p[0] < x0 || p[0] > x1 || p[1] < z0 || p[1] > z1) continue;
                    if (!level.isLoaded(new BlockPos(p[0], s.midden.getY(), p[1]))) continue;
                    // Particles sit 0.3 above the highest solid block, ignoring leaves.
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p[0], p[1]);
                    level.addParticle(RAND, p[0] + 0.5, y + 0.3, p[1] + 0.5, 0, 0.02, 0);
                }
            }
        }
    }
}
