package nl.qualero.guhs.feature.vadsrijk.kern.wereld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Laadt één grote kaart in stukken: de kaart ligt gesplitst in 64×320×64-tegels; tijdens
 * chunk-generatie plakt deze feature het deel van de tegel dat bij die chunk hoort. Chunks zonder
 * tegel krijgen de {@link Ondergrond}.
 *
 * Tegels komen uit de pack-zip (KaartPakLader) óf uit de structuurmanager van de wereld — het
 * contract is één structuur-id: [tegelId].
 */
public class KaartFeature extends Feature<NoneFeatureConfiguration> {

    /** Tegel-afmetingen in blokken. */
    public static final int TEGEL = 64;
    public static final int HOOGTE = 320;

    /** Tegels waarvoor geen template bestaat. */
    private static final java.util.Map<Long, Boolean> GEEN =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Per tegel welke chunks daarvan al geplaatst zijn — na de 16e chunk (een hele tegel)
     *  wordt de tegel vergeten (zie place). */
    private static final java.util.Map<Long, java.util.Set<Long>> GEPLAATST =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Laatste plaatsingstijd per lopende tegel, voor ruimOp. */
    private static final java.util.Map<Long, Long> LAATST =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** De id van de tegel op (tx, tz). */
    public static net.minecraft.resources.Identifier tegelId(int tx, int tz) {
        // For example, tile (-1, 2) gets the path "vadsrijk/tegels/t_-1_2".
        return nl.qualero.guhs.Guhs.id("vadsrijk/tegels/t_" + tx + "_" + tz);
    }

    /** Vindt de tegel op (tx, tz): eerst in de pack-zip, dan in de structuurmanager van de
     *  wereld. */
    public static java.util.Optional<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate>
            tegel(net.minecraft.server.level.ServerLevel sl, int tx, int tz) {
        // A null from the pack loader falls through to the structure manager. An empty Optional
        // from the pack is returned as it is, with no fallback.
        var uit = nl.qualero.guhs.feature.vadsrijk.grootte.KaartPakLader.tegel(sl.getServer(), tx, tz);
        if (uit != null) {
            return uit;
        }
        return sl.getStructureManager().get(tegelId(tx, tz));
    }

    /** Vergeet de tegel in de pack-lader en in de structuurmanager, zodat hij uit het geheugen
     *  gaat. */
    public static void vergeet(net.minecraft.server.level.ServerLevel sl, int tx, int tz) {
        nl.qualero.guhs.feature.vadsrijk.grootte.KaartPakLader.vergeet(tx, tz);
        sl.getStructureManager().remove(tegelId(tx, tz));
    }

    public KaartFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        ChunkPos cp = ChunkPos.containing(ctx.origin());
        int x0 = cp.getMinBlockX();
        int z0 = cp.getMinBlockZ();
        // floorDiv keeps negative chunks in the right tile: x0 = -16 gives tx = -1, not 0.
        int tx = Math.floorDiv(x0, TEGEL);
        int tz = Math.floorDiv(z0, TEGEL);
        // tx goes in the high 32 bits and tz in the low 32. The mask stops a negative tz from
        // sign-extending over tx. ruimOp unpacks the key the same way.
        long sleutel = ((long) tx << 32) | (tz & 0xFFFFFFFFL);
        StructureTemplate tegel = null;
        // A missing tile is remembered for the rest of the process. A tile that appears later is
        // never looked up again.
        if (!GEEN.containsKey(sleutel)) {
            ServerLevel sl = level.getLevel();
            var t = tegel(sl, tx, tz);
            if (t.isPresent()) {
                tegel = t.get();
            } else {
                GEEN.put(sleutel, Boolean.TRUE);
            }
        }
        if (tegel == null) {
            // Geen tegel: de ondergrond vullen.
            Ondergrond.vul(level, cp);
            return true;
        }

        // The template is pasted whole at the tile corner each time. This box clips it to the
        // current 16×16 column, so every chunk gets only its own part.
        BoundingBox chunk = new BoundingBox(x0, level.getMinY(), z0, x0 + 15, level.getMaxY(), z0 + 15);
        StructurePlaceSettings s = new StructurePlaceSettings()
                .setBoundingBox(chunk)
                .setIgnoreEntities(true)
                .setKnownShape(true);
        BlockPos hoek = new BlockPos(tx * TEGEL, 0, tz * TEGEL);
        if (nl.qualero.guhs.feature.vadsrijk.indeling.ZeeVulling.zeeOnderTegel(cp)) {
            // Op zee eerst het water onder de tegel vullen.
            nl.qualero.guhs.feature.vadsrijk.indeling.ZeeVulling.vul(level, cp);
        }
        // Flag 2 sends the changes to clients without neighbour updates.
        tegel.placeInWorld(level, hoek, hoek, s, ctx.random(), 2);
        // Bijhouden welke chunks van deze tegel al geplaatst zijn — zie GEPLAATST/LAATST bij de velden.
        LAATST.put(sleutel, System.currentTimeMillis());
        // Concurrent sets, because chunks of the same tile can generate on several threads. Keys
        // are packed chunk positions, so placing one chunk twice counts once.
        var klaar = GEPLAATST.computeIfAbsent(sleutel, k -> java.util.concurrent.ConcurrentHashMap.newKeySet());
        klaar.add(cp.pack());
        // 64/16 × (64/16) = 16 chunks make one tile. After that the template is no longer needed.
        if (klaar.size() >= TEGEL / 16 * (TEGEL / 16)) {
            // Een hele tegel is geplaatst: vergeet hem.
            GEPLAATST.remove(sleutel);
            LAATST.remove(sleutel);
            vergeet(level.getLevel(), tx, tz);
        }
        return true;
    }

    /**
     * Vergeet de tegels waarvan al 2 minuten geen chunk meer geplaatst is.
     */
    public static void ruimOp(net.minecraft.server.level.ServerLevel sl) {
        // 120 000 ms is 2 minutes. If a chunk of a forgotten tile is placed later, tegel() loads
        // it again.
        long grens = System.currentTimeMillis() - 120_000;
        for (var e : LAATST.entrySet()) {
            if (e.getValue() < grens) {
                long k = e.getKey();
                LAATST.remove(k);
                // k >> 32 gives tx back, and the low 32 bits cast to int give tz.
                vergeet(sl, (int) (k >> 32), (int) k);
            }
        }
    }
}
