package nl.qualero.guhs.feature.kermisuitbouw;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.quest.Kermis;

import org.slf4j.Logger;

/**
 * De uitbouw van de Guhkermis. Per plek gaat de klus in stappen: de chunks
 * laden, de grond rond de velden bijwerken, de bomen die in de weg staan
 * weghalen en tot slot het gebouw stempelen. Het werk wordt over de tikken
 * verdeeld, een klus tegelijk.
 */
public final class KermisUitbouw {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** De versie van de uitbouw. Een plek met een lagere opgeslagen versie
     * wordt opnieuw gebouwd; de versie is per plek opgeslagen. */
    public static final int VERSIE = 1;

    /** Het gebouw dat gestempeld wordt. */
    static final Identifier TEMPLATE = Guhs.id("guh_kermis_uitbouw");

    /** Waar het gebouw landt, in de coördinaten van de plek. */
    public static final BlockPos PLEK = new BlockPos(-40, 0, 2);
    /** De afmeting van het gebouw: breedte, hoogte en diepte. */
    static final Vec3i MAAT = new Vec3i(121, 49, 90);

    /** De hoogte van de vloer, vanuit de oorsprong geteld. */
    public static final int VLOER = 1;
    /** Hoe ver de grond rond de velden wordt bijgewerkt. */
    static final int BAND = VLOER + 9;

    /** De hoofdbodem, in gebouwcoördinaten: noord-west hoekpunt en zuid-oost hoekpunt. */
    public static final Veld HOOFD = new Veld(-40, 30, 80, 91);
    /** Het boosterveld. */
    public static final Veld BOOSTER = new Veld(-40, 2, -3, 29);
    /** De arm van de booster. */
    public static final Veld BOOSTER_ARM = new Veld(-46, 20, 2, 30);
    /** Bomen in dit veld blijven staan. */
    public static final Veld VRIJ = new Veld(-2, -2, 41, 33);

    /** Hoeveel de beschermde doos naast de velden meeneemt. */
    static final int RAND = 2;
    /** Hoe diep de beschermde doos onder de vloer reikt. */
    static final int ONDER = 8;
    /** Hoe hoog de beschermde doos boven de vloer reikt. */
    static final int BOVEN = 72;

    /** De tijd in nanoseconden die een klus per tik mag werken. */
    private static final long BUDGET = 12_000_000L;
    /** Hoeveel boomblokken een klus ten hoogste weghaalt. */
    private static final int MAX_BOOM = 8000;
    /** Waar de kisten komen met spullen uit containers op de nieuwe grond. */
    private static final BlockPos BEWAARPLEK = new BlockPos(15, 2, 87);

    /**
     * Jobs keyed by dimension and origin. Insertion order decides which job is worked first, since
     * tick only touches the first entry. The map is static and nothing here persists it.
     */
    private static final Map<String, Klus> KLUSSEN = new LinkedHashMap<>();

    /** Een rechthoek in gebouwcoördinaten. */
    public record Veld(int x1, int z1, int x2, int z2) {

        public boolean bevat(int x, int z) {
            return x >= x1 && x <= x2 && z >= z1 && z <= z2;
        }

        /** De afstand tot het veld, 0 binnen het veld. */
        public double afstand(int x, int z) {
            // Zero on an axis when the coordinate lies within the field's range. Example: for
            // field (0,0,10,10) and point (13,14), dx=3, dz=4, giving 5.0.
            int dx = Math.max(0, Math.max(x1 - x, x - x2));
            int dz = Math.max(0, Math.max(z1 - z, z - z2));
            return Math.hypot(dx, dz);
        }
    }

    /** Een standplaats van de uitbouw: de oorsprong en de draaiing. */
    public record Plek(BlockPos oorsprong, Rotation draai) {

        /** Van gebouwcoördinaten naar de wereld. */
        public BlockPos wereld(BlockPos lokaal) {
            // Rotates around the local zero point first, then shifts by the origin.
            return oorsprong.offset(StructureTemplate.transform(lokaal, Mirror.NONE, draai, BlockPos.ZERO));
        }

        /** Van de wereld naar gebouwcoördinaten. */
        public BlockPos lokaal(BlockPos wereld) {
            // Undoes the rotation in wereld: the two quarter turns swap, while NONE and
            // CLOCKWISE_180 are their own inverse.
            Rotation terug = switch (draai) {
                case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
                case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
                default -> draai;
            };
            return StructureTemplate.transform(wereld.subtract(oorsprong), Mirror.NONE, terug, BlockPos.ZERO);
        }

        /** De vloerhoogte van het gebouw, y. */
        public int vloer() {
            return oorsprong.getY() + VLOER;
        }

        /** De doos van een veld in de wereld, met rand eromheen en ruimte onder en boven de vloer. */
        BoundingBox doos(Veld v, int rand, int onder, int boven) {
            // Example for HOOFD with rand 2, onder 8, boven 72: local corners (-42,-7,28) and
            // (82,73,93). fromCorners orders the corners again after rotation.
            BlockPos a = wereld(new BlockPos(v.x1() - rand, VLOER - onder, v.z1() - rand));
            BlockPos b = wereld(new BlockPos(v.x2() + rand, VLOER + boven, v.z2() + rand));
            return BoundingBox.fromCorners(a, b);
        }

        /** De beschermde dozen van alle drie velden. */
        public List<BoundingBox> dozen() {
            return List.of(
                    doos(HOOFD, RAND, ONDER, BOVEN),
                    doos(BOOSTER, RAND, ONDER, BOVEN),
                    doos(BOOSTER_ARM, 0, -17, BOVEN));
        }

        /** De chunks onder de hoofdbodem en de booster, met de band eromheen. */
        List<ChunkPos> chunks() {
            // A chunk under both fields is kept once, in first-seen order.
            Set<ChunkPos> uit = new LinkedHashSet<>();
            for (Veld v : List.of(HOOFD, BOOSTER)) {
                // A margin of 11 reaches one column past BAND (10), so every column the ground
                // pass touches lies in a listed chunk. Only x and z matter here.
                BoundingBox d = doos(v, 11, 0, 0);
                // >> 4 rounds down, so negative block coordinates also map to the right chunk.
                for (int cx = d.minX() >> 4; cx <= d.maxX() >> 4; cx++) {
                    for (int cz = d.minZ() >> 4; cz <= d.maxZ() >> 4; cz++) {
                        uit.add(new ChunkPos(cx, cz));
                    }
                }
            }
            return new ArrayList<>(uit);
        }

    }

    private KermisUitbouw() {}

    private static String sleutel(ServerLevel level, Plek plek) {
        // The rotation is not in the key, matching KermisUitbouwData, which also keys by origin
        // only.
        return level.dimension().identifier() + "@" + plek.oorsprong().asLong();
    }

    /** Start de uitbouw op deze plek als die er nog niet in deze versie staat
     * en er nog geen klus voor loopt. */
    public static void kijk(ServerLevel level, Kermis.Area area) {
        if (level.getServer() instanceof GameTestServer) {
            return;
        }
        Plek plek = new Plek(area.origin(), area.rotation());
        KermisUitbouwData data = KermisUitbouwData.van(level);
        int versie = data.versie(plek);
        // Nothing to do when the stored version is current or a job for this key is already
        // queued.
        if (versie >= VERSIE || KLUSSEN.containsKey(sleutel(level, plek))) {
            return;
        }
        // Without the template no data is written, so a later call can still start the job.
        if (level.getStructureManager().get(TEMPLATE).isEmpty()) {
            return;
        }
        // Registers the place, and with it its protected boxes, before any work starts. The stored
        // version stays unchanged until stempel.
        data.zet(plek, versie);
        // Alleen een plek zonder opgeslagen versie krijgt eerst de grond.
        KLUSSEN.put(sleutel(level, plek), new Klus(level, plek, versie == 0));
        LOGGER.info("Guhkermis at {} ({}): the extension starts (version {} -> {})",
                plek.oorsprong().toShortString(), plek.draai(), versie, VERSIE);
    }

    /** Werkt per tik aan de eerste klus. */
    static void tick() {
        Iterator<Klus> it = KLUSSEN.values().iterator();
        if (!it.hasNext()) {
            return;
        }
        Klus k = it.next();
        try {
            // One job per tick. A finished job is removed, so the next one starts on the following
            // tick.
            if (k.stap(BUDGET)) {
                it.remove();
            }
        } catch (RuntimeException e) {
            // Een mislukte klus valt weg, zodat hij de tik niet blijft ophouden.
            LOGGER.error("Guhkermis at {}: the extension failed, it tries again after a restart", k.plek.oorsprong().toShortString(), e);
            it.remove();
        }
    }

    /** Vergeet alle lopende klussen. */
    static void stop() {
        // Unfinished places keep a stored version below VERSIE, so kijk can start them again
        // later.
        KLUSSEN.clear();
    }

    /** Bouwt de uitbouw op deze plek in één keer. True als er gebouwd is. */
    public static boolean bouwNu(ServerLevel level, Plek plek) {
        KermisUitbouwData data = KermisUitbouwData.van(level);
        int versie = data.versie(plek);
        if (versie >= VERSIE) {
            return false;
        }
        data.zet(plek, versie);
        // Loads every chunk synchronously, because the unbounded run below skips houdVast.
        for (ChunkPos c : plek.chunks()) {
            level.getChunk(c.x(), c.z());
        }
        Klus k = new Klus(level, plek, versie == 0);
        // With Long.MAX_VALUE no phase checks the clock. Each call finishes one phase, and stempel
        // ends the loop.
        while (!k.stap(Long.MAX_VALUE)) {
            // doorgaan tot de klus klaar is
        }
        return true;
    }

    /** Begint altijd opnieuw op deze plek, met de grond. */
    public static void startNormaal(ServerLevel level, Plek plek) {
        KermisUitbouwData.van(level).zet(plek, 0);
        // Replaces any job already queued under the same key.
        KLUSSEN.put(sleutel(level, plek), new Klus(level, plek, true));
    }

    /** Waar de klus op deze plek mee bezig is; null als er geen loopt. */
    public static String stand(ServerLevel level, Plek plek) {
        Klus k = KLUSSEN.get(sleutel(level, plek));
        return k == null ? null : k.fase + " " + k.ontbreekt() + " of " + k.chunks.size() + " chunks missing";
    }

    /** Zet de bewaarde spullen in kisten bij de bewaarplek, zeven naast elkaar en dan een laag hoger. */
    private static void bewaar(ServerLevel level, Plek plek, List<ItemStack> bewaard) {
        if (bewaard.isEmpty()) {
            return;
        }
        ArrayDeque<ItemStack> rij = new ArrayDeque<>(bewaard);
        int i = 0;
        while (!rij.isEmpty()) {
            // Seven chests per row, then one higher. Example: i=9 lands at offset (2,1,0).
            BlockPos p = plek.wereld(BEWAARPLEK.offset(i % 7, i / 7, 0));
            // Flag 2 sends the change to clients without neighbour updates.
            level.setBlock(p, Blocks.CHEST.defaultBlockState(), 2);
            if (level.getBlockEntity(p) instanceof ChestBlockEntity kist) {
                // A stack that does not fit goes to the next chest.
                for (int slot = 0; slot < kist.getContainerSize() && !rij.isEmpty(); slot++) {
                    kist.setItem(slot, rij.poll());
                }
                kist.setChanged();
            }
            i++;
        }
        LOGGER.warn("Guhkermis at {}: {} stacks from containers on the new ground are saved in chests at {}",
                plek.oorsprong().toShortString(), bewaard.size(), plek.wereld(BEWAARPLEK).toShortString());
    }

    /** Tilt wie in de velden in een blok vastzit naar de bovenkant. */
    private static void opTillen(ServerLevel level, Plek plek) {
        for (BoundingBox d : plek.dozen()) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, AABB.of(d),
                    ent -> !level.noCollision(ent))) {
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        e.getBlockX(), e.getBlockZ());
                e.teleportTo(e.getX(), y, e.getZ());
            }
        }
    }

    /** Meldt de groei aan spelers in de buurt. */
    private static void zeg(ServerLevel level, Plek plek) {
        MinecraftServer server = level.getServer();
        BlockPos midden = plek.wereld(new BlockPos(20, VLOER, 50));
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Only players in this level within 220 blocks of local point (20, VLOER, 50).
            if (p.level() == level && p.blockPosition().closerThan(midden, 220)) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.kermis.groeit"));
            }
        }
    }

    /**
     * Phases run in this order. Jobs without the ground pass start at STEMPEL.
     */
    private enum Fase { LADEN, GROND, BOMEN, STEMPEL }

    /** De bouw van één plek: chunks laden, grond, bomen en stempelen. */
    static final class Klus {

        final ServerLevel level;
        final Plek plek;
        private final List<ChunkPos> chunks;

        private Fase fase;
        /**
         * Call countdown shared by LADEN and houdVast. Starting at 0 makes the first call act at
         * once.
         */
        private int wacht;

        /**
         * Ground-scan cursor. It lets the scan resume on the next tick.
         */
        private int kx;
        private int kz;

        private final ArrayDeque<BlockPos> bomen = new ArrayDeque<>();
        /**
         * Packed positions already looked at, so each block is checked at most once.
         */
        private final Set<Long> gezien = new HashSet<>();
        private int boomBlokken;

        private final List<ItemStack> bewaard = new ArrayList<>();

        Klus(ServerLevel level, Plek plek, boolean grond) {
            this.level = level;
            this.plek = plek;
            this.chunks = plek.chunks();
            // Zonder grond gaat de klus meteen naar het stempelen.
            this.fase = grond ? Fase.LADEN : Fase.STEMPEL;
            // The scan covers x -50..90 and z -8..101, which is 141 by 110 columns.
            this.kx = HOOFD.x1() - BAND;
            this.kz = BOOSTER.z1() - BAND;
        }

        /** Doet werk binnen het budget. True als de klus klaar is. */
        boolean stap(long budget) {
            switch (fase) {
                case LADEN -> {
                    // After a reset to 40, this runs again on the 41st call. Tickets are renewed
                    // on every check.
                    if (wacht-- <= 0) {
                        wacht = 40;
                        boolean klaar = true;
                        for (ChunkPos c : chunks) {
                            level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, c, 0);
                            // The phase only advances once every chunk is loaded.
                            klaar &= level.getChunkSource().getChunkNow(c.x(), c.z()) != null;
                        }
                        if (klaar) {
                            fase = Fase.GROND;
                        }
                    }
                }
                // Finishing a phase still returns false, so stamping happens on a later call.
                case GROND -> grond(budget);
                case BOMEN -> boom(budget);
                case STEMPEL -> {
                    stempel();
                    return true;
                }
            }
            return false;
        }

        /** Chunks die nog niet in de server zijn binnengeladen. */
        long ontbreekt() {
            return chunks.stream()
                    .filter(c -> level.getChunkSource().getChunkNow(c.x(), c.z()) == null)
                    .count();
        }

        /** Houdt de chunks geladen zolang de klus loopt. */
        private void houdVast() {
            if (wacht-- <= 0) {
                // The chunk tickets are renewed every 101 calls.
                wacht = 100;
                for (ChunkPos c : chunks) {
                    level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, c, 0);
                }
            }
        }

        private void grond(long budget) {
            // Long.MAX_VALUE means no limit. Adding it to nanoTime would overflow.
            long tot = budget == Long.MAX_VALUE ? Long.MAX_VALUE : System.nanoTime() + budget;
            if (budget != Long.MAX_VALUE) {
                houdVast();
            }
            int x2 = HOOFD.x2() + BAND;
            int z2 = HOOFD.z2() + BAND;
            while (kx <= x2) {
                while (kz <= z2) {
                    // May queue tree blocks via boomGezien and stacks via bewaar.
                    KermisGrond.kolom(level, plek, kx, kz, this);
                    kz++;
                }
                kz = BOOSTER.z1() - BAND;
                kx++;
                // The clock is checked only after a whole x line of 110 columns, so a tick can run
                // over its budget by one line.
                if (budget != Long.MAX_VALUE && System.nanoTime() > tot) {
                    return;
                }
            }
            fase = Fase.BOMEN;
        }

        private void boom(long budget) {
            long tot = budget == Long.MAX_VALUE ? Long.MAX_VALUE : System.nanoTime() + budget;
            if (budget != Long.MAX_VALUE) {
                houdVast();
            }
            int n = 0;
            // Stops after MAX_BOOM removed blocks. Whatever is still queued is dropped below.
            while (!bomen.isEmpty() && boomBlokken < MAX_BOOM) {
                BlockPos p = bomen.poll();
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            BlockPos q = p.offset(dx, dy, dz);
                            // Marks positions as seen before testing them. isLoaded keeps the
                            // search from loading chunks, and trees in VRIJ stay.
                            if (gezien.add(q.asLong()) && level.isLoaded(q)
                                    && KermisGrond.boom(level.getBlockState(q)) && !vrij(q)) {
                                KermisGrond.weg(level, q, this);
                                boomBlokken++;
                                bomen.add(q);
                            }
                        }
                    }
                }
                // The clock is checked every 32 polled positions.
                if (++n % 32 == 0 && budget != Long.MAX_VALUE && System.nanoTime() > tot) {
                    return;
                }
            }
            bomen.clear();
            fase = Fase.STEMPEL;
        }

        /** Ligt deze wereldplek in het vrije veld? */
        private boolean vrij(BlockPos wereld) {
            BlockPos l = plek.lokaal(wereld);
            return VRIJ.bevat(l.getX(), l.getZ());
        }

        void boomGezien(BlockPos p) {
            gezien.add(p.asLong());
            // A copy, because the caller's position may be mutable.
            bomen.add(p.immutable());
        }

        void bewaar(ItemStack stack) {
            bewaard.add(stack);
        }

        /** Plaatst het gebouw en rondt de klus af. */
        private void stempel() {
            // Throws if the template has since gone. tick then drops the job, while bouwNu lets
            // the exception through.
            StructureTemplate t = level.getStructureManager().get(TEMPLATE).orElseThrow();
            BlockPos min = plek.wereld(PLEK);
            StructurePlaceSettings set = new StructurePlaceSettings()
                    .setRotation(plek.draai())
                    .setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING);
            // The template rotates around its own placement corner, so the rotated building still
            // starts at that point.
            t.placeInWorld(level, min, min, set, level.getRandom(), 2);
            // Chests and lifting come after placement, so the building neither overwrites the
            // chests nor leaves anyone enclosed.
            KermisUitbouw.bewaar(level, plek, bewaard);
            opTillen(level, plek);
            // This is the only place the current version is stored, so an interrupted job leaves a
            // lower one.
            KermisUitbouwData.van(level).zet(plek, VERSIE);
            zeg(level, plek);
            LOGGER.info("Guhkermis at {} ({}): extension stamped (version {})",
                    plek.oorsprong().toShortString(), plek.draai(), VERSIE);
        }
    }

}
