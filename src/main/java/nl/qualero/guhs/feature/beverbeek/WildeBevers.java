package nl.qualero.guhs.feature.beverbeek;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.feature.safari.SafariFeature;
import nl.qualero.guhs.world.TikWacht;

/**
 * Wilde bevers in de beverbeek: rond spelers in het bioom worden beverfamilies bij het
 * water geplaatst, en bevers vlak bij spelers gaan af en toe knagen of takken sjouwen.
 */
public final class WildeBevers {

    /** Entity-tag van een wilde bever. */
    public static final String TAG = "guhs_wilde_bever";
    /** Om de zoveel ticks worden bevers bij spelers in het bioom aangevuld. */
    public static final int ELKE = 160;
    /** Maximaal aantal wilde bevers rond een speler voordat er niet meer aangevuld wordt. */
    public static final int PER_SPELER = 10;
    /** Vaste totaalgrens per wereld. */
    public static final int MAX_WERELD = 30;
    /** Extra ruimte in de wereldgrens per speler in de wereld. */
    public static final int MAX_PER_SPELER = 12;
    /** Om de zoveel ticks krijgen bevers bij spelers iets te doen. */
    static final int OM_DE = 80;
    /** Afstandsbereik van een nieuwe waterplek tot de speler. */
    static final int VAN = 20;
    /**
     * The upper bound of the range. waterplek uses the literal 20 + [0, 24), matching VAN..TOT.
     */
    static final int TOT = 44;

    private WildeBevers() {
    }

    /** Registreert de servertik die bevers aanvult en bezig houdt. */
    static void registreer() {
        TikWacht.post("WildeBevers:45", e -> {
            int t = e.getServer().getTickCount();
            // Refill runs at t % 160 == 7 and activity at t % 80 == 3. Because 160 is a multiple
            // of 80, refill ticks have t % 80 == 7, so the two never coincide.
            if (t % ELKE != 7 && t % OM_DE != 3) {
                return;
            }
            for (ServerLevel level : e.getServer().getAllLevels()) {
                if (level.players().isEmpty()) {
                    continue;
                }
                if (t % OM_DE == 3) {
                    bezig(level);
                }
                if (t % ELKE == 7) {
                    for (ServerPlayer p : level.players()) {
                        // Spectators never cause beavers to be added.
                        if (!p.isSpectator() && level.getBiome(p.blockPosition()).is(BeverbeekFeature.BIOME)) {
                            aanvullen(level, p, level.getRandom());
                        }
                    }
                }
            }
        });
    }

    /** Is deze entity een wilde bever? */
    public static boolean is(Entity e) {
        return e instanceof SafariDier s && s.entityTags().contains(TAG);
    }

    /**
     * Plaatst een beverfamilie bij het water in de buurt van de speler, zolang de grenzen
     * rond de speler en in de wereld niet bereikt zijn. Geeft het aantal nieuw toegevoegde
     * dieren terug.
     */
    public static int aanvullen(ServerLevel level, ServerPlayer p, RandomSource rnd) {
        // This box reaches 64 blocks horizontally and 32 vertically around the player.
        List<SafariDier> dichtbij = level.getEntitiesOfClass(SafariDier.class,
                p.getBoundingBox().inflate(64.0D, 32.0D, 64.0D),
                WildeBevers::is);
        if (dichtbij.size() >= PER_SPELER) {
            return 0;
        }
        int wereld = 0; // wilde bevers in de hele wereld
        for (Entity e : TikWacht.alle(level.getAllEntities())) {
            if (is(e)) {
                wereld++;
            }
        }
        // The world cap grows with players, e.g. 2 players give 30 + 24 = 54.
        if (wereld >= MAX_WERELD + MAX_PER_SPELER * level.players().size()) {
            return 0;
        }
        BlockPos plek = waterplek(level, p.blockPosition(), rnd);
        if (plek == null) {
            return 0;
        }
        return gezin(level, plek, rnd);
    }

    /** Een (kandidaat-)waterkant-plek dichtbij de speler, of null als er geen past. */
    @Nullable
    static BlockPos waterplek(ServerLevel level, BlockPos bij, RandomSource rnd) {
        // There are at most 16 random tries. Columns in unloaded chunks are skipped rather than
        // loaded.
        for (int i = 0; i < 16; i++) {
            double hoek = rnd.nextDouble() * Math.PI * 2.0;
            double afs = 20.0D + rnd.nextDouble() * 24.0D;
            // The int cast truncates toward zero, so the actual distance can be up to one block
            // shorter.
            int x = bij.getX() + (int) (Math.cos(hoek) * afs);
            int z = bij.getZ() + (int) (Math.sin(hoek) * afs);
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
                continue;
            }
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            if (!level.getBiome(top).is(BeverbeekFeature.BIOME)) {
                continue;
            }
            // This scans a 7 by 7 area for surface water but returns the candidate column itself,
            // and only if that column is not fluid. The first match wins.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    BlockPos w = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            top.offset(dx, 0, dz)).below();
                    if (level.getFluidState(w).isSource() || level.getFluidState(w).is(FluidTags.WATER)) {
                        BlockPos oever = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, top);
                        if (level.getFluidState(oever.below()).isEmpty()) {
                            return oever;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Spawnt een gezin (man, vrouw en 0–2 baby's) bij `plek`; geeft terug hoeveel er geplaatst zijn. */
    static int gezin(ServerLevel level, BlockPos plek, RandomSource rnd) {
        List<String> varianten = new ArrayList<>(List.of("man", "vrouw"));
        // 0..2 babies, so a family has 2..4 animals.
        for (int i = rnd.nextInt(3); i > 0; i--) {
            varianten.add("baby");
        }
        int n = 0;
        for (String variant : varianten) {
            SafariDier bever = SafariFeature.DIER.get().create(level, EntitySpawnReason.NATURAL);
            if (bever == null) {
                continue;
            }
            bever.addTag("guhs_wild_safaridier");
            bever.addTag("guhs_kom_en_ga");
            bever.addTag(TAG);
            bever.zet("bever", variant, plek, 12, -1, -1, 0);
            // Each animal is offset -1..1 block from the centre of plek.
            double x = plek.getX() + 0.5D + rnd.nextInt(3) - 1;
            double z = plek.getZ() + 0.5D + rnd.nextInt(3) - 1;
            // The heightmap height at the chosen column puts the animal on the surface.
            bever.snapTo(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z)),
                    z, rnd.nextFloat() * 360.0F, 0.0F);
            // Only collision-free animals are added, so the count can be below the family size.
            if (level.noCollision(bever)) {
                level.addFreshEntity(bever);
                n++;
            }
        }
        return n;
    }

    /**
     * Wilde bevers rond spelers krijgen met een kans van 1 op 5 iets te doen, als ze niet
     * in het water zijn: knagen als er hout dichtbij staat, anders soms een takje sjouwen.
     */
    static void bezig(ServerLevel level) {
        RandomSource rnd = level.getRandom();
        for (ServerPlayer p : level.players()) {
            for (SafariDier b : level.getEntitiesOfClass(SafariDier.class,
                    p.getBoundingBox().inflate(48.0D, 24.0D, 48.0D), WildeBevers::is)) {
                // Each beaver gets a 1 in 5 roll per run. A beaver near several players is rolled
                // once per player.
                if (rnd.nextInt(5) != 0 || b.isInWater()) {
                    continue;
                }
                if (houtDichtbij(level, b.blockPosition())) {
                    // Gnawing lasts 60..99 ticks and carrying 80..139 ticks.
                    b.speelActie("bouw_knaag", 60 + rnd.nextInt(40));
                } else if (rnd.nextBoolean()) {
                    b.speelActie("draag", 80 + rnd.nextInt(60));
                }
            }
        }
    }

    /** Staan er stammen binnen 2 blokken? Dan: knagen i.p.v. sjouwen. */
    static boolean houtDichtbij(ServerLevel level, BlockPos pos) {
        // This checks 5 by 5 columns from foot level to 2 above, 75 blocks in all.
        for (BlockPos q : BlockPos.betweenClosed(pos.offset(-2, 0, -2), pos.offset(2, 2, 2))) {
            if (level.getBlockState(q).is(BlockTags.LOGS)) {
                return true;
            }
        }
        return false;
    }

    /** De wilde bevers in een zoekvenster. */
    public static List<SafariDier> in(ServerLevel level, AABB box) {
        return level.getEntitiesOfClass(SafariDier.class, box, WildeBevers::is);
    }
}
