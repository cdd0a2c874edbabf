package nl.qualero.guhs.feature.guhwinter.plein;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.world.ModDimensions;

import org.slf4j.Logger;

/**
 * Het <b>Guhwinterplein</b> in de Guhmension: portaal, Reisguh, plein en aankomst.
 *
 * <p>
 * Het werk loopt in delen over de server-ticks. Eerst worden de chunks geladen
 * ({@code TicketType.PORTAL}), daarna gaan de stappen één voor één; de commandobron krijgt zijn berichten via de
 * callback terug.
 */
public final class GuhwinterPlein {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** De hoeken van het plein, gecentreerd op (-313, -698). */
    public static final int X1 = -350, Z1 = -735;
    /**
     * The corners are inclusive, so the square is 75 by 75 blocks and its centre is ((-350 + -276)
     * / 2, (-735 + -661) / 2) = (-313, -698).
     */
    public static final int X2 = -276, Z2 = -661;
    /** De vloerhoogte van het plein. */
    public static final int VLOER = 30;

    /** Het vak van het plein, van y 20 tot 90. */
    public static final BoundingBox PLEIN = new BoundingBox(X1, 20, Z1, X2, 90, Z2);

    /** Het plein in zijn winterstand. */
    public static final Identifier WINTER = Guhs.id("guhwinter_plein_winter");
    /** Hetzelfde plein in zijn raamstand. */
    public static final Identifier RAAM = Guhs.id("guhwinter_plein_raam");
    /** Het aankomstgebouw. */
    public static final Identifier AANKOMST = Guhs.id("guhwinter_aankomst");

    /** Hoek waar het pleinstempel begint. */
    static final BlockPos PLEIN_MIN = new BlockPos(X1, 24, Z1);
    /** Hoek waar het aankomststempel begint, net ten zuiden van het plein. */
    static final BlockPos AANKOMST_MIN = new BlockPos(X1 + 40, VLOER - 4, Z2 + 1);
    /** Het nieuwe portaal. */
    public static final BlockPos PORTAAL = new BlockPos(X1 + 50, 30, Z2 + 6);
    /** Waar de Reisguh naartoe verhuist. */
    static final BlockPos REISGUH = new BlockPos(X1 + 47, VLOER, Z2 + 8);
    /** Kijkrichting van de Reisguh op zijn nieuwe plek. */
    static final float REISGUH_YAW = -90f;

    /** Het grondvlak van het plein, met een band van 12 blokken eromheen. */
    static final GuhwinterGrond.Vlak PLEIN_VLAK = new GuhwinterGrond.Vlak(X1, Z1, X2, Z2, VLOER, 12);

    /** Het grondvlak bij de aankomst, met een band van 6 blokken eromheen. */
    static final GuhwinterGrond.Vlak AANKOMST_VLAK =
            new GuhwinterGrond.Vlak(AANKOMST_MIN.getX() + 3, AANKOMST_MIN.getZ() + 1,
                    AANKOMST_MIN.getX() + 25, AANKOMST_MIN.getZ() + 11, VLOER - 1, 6);

    /** Rond het portaal wordt geen grond geschild. */
    static final BoundingBox PORTAAL_VRIJ =
            new BoundingBox(X1 + 47, VLOER - 5, Z2 + 3, X1 + 54, VLOER + 10, Z2 + 9);

    /** Ozovads' schuilplek. */
    static final BlockPos VERSTOP = new BlockPos(-294, VLOER, -644);

    /**
     * Time budget per tick in nanoseconds: 15 ms of the 50 ms tick. It is only checked between
     * whole steps and after each full x-row of ground, so one tick can run over it.
     */
    private static final long BUDGET = 15_000_000L;

    /**
     * At most one job at a time. While it is set, plaats and inrichten refuse new work instead of
     * queueing it.
     */
    private static Klus klus;

    /** Haken die vóór en na het stempelen van het plein lopen; hun regels komen in het verslag. */
    private static final List<PleinHaak> VOOR_STEMPEL = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write, so a hook that registers while the hooks are running does not disturb that
     * loop.
     */
    private static final List<PleinHaak> NA_STEMPEL = new CopyOnWriteArrayList<>();

    public static void voorStempel(PleinHaak haak) {
        VOOR_STEMPEL.add(haak);
    }

    public static void naStempel(PleinHaak haak) {
        NA_STEMPEL.add(haak);
    }

    @Nullable
    private static String haken(List<PleinHaak> haken, ServerLevel level, Identifier welke) {
        List<String> regels = new ArrayList<>();
        for (PleinHaak h : haken) {
            try {
                String r = h.doe(level, welke);
                if (r != null) {
                    regels.add(r);
                }
            } catch (RuntimeException e) {
                LOGGER.error("Guhwinter: a square hook failed", e);
                regels.add("a hook FAILED: " + e);
            }
        }
        return regels.isEmpty() ? null : String.join("; ", regels);
    }

    private GuhwinterPlein() {
    }

    public static boolean bezig() {
        return klus != null;
    }

    @Nullable
    public static String stand() {
        return klus == null ? null : klus.stand();
    }

    /** Plaatst het plein in zijn winterstand. */
    public static void plaatsWinter(ServerLevel level) {
        plaats(level, WINTER, null);
    }

    /** Plaatst het plein in zijn raamstand. */
    public static void plaatsRaam(ServerLevel level) {
        plaats(level, RAAM, null);
    }

    /** Plaatst een plein los van het inrichten; {@code false} als er al werk loopt. */
    public static boolean plaats(ServerLevel level, Identifier welke, @Nullable Consumer<String> klaar) {
        if (klus != null) {
            LOGGER.warn("Guhwinter: {} waits: {} is at work", welke, klus.stand());
            return false;
        }
        // The steps are queued before the job is published, so tick never sees a half-built job.
        Klus k = new Klus(level, klaar);
        k.plein(welke);
        klus = k;
        return true;
    }

    /**
     * Richt de Guhwinter in: portaal, Reisguh, oude top, plein en aankomst. Delen die al klaar zijn worden
     * overgeslagen; {@code false} als er al werk loopt.
     */
    public static boolean inrichten(ServerLevel level, @Nullable Consumer<String> klaar) {
        if (klus != null) {
            return false;
        }
        // These flags are read now, while the steps are queued. Only the "oude top" lambda reads
        // its flag again when it runs.
        GuhwinterPleinData d = GuhwinterPleinData.van(level);
        Klus k = new Klus(level, klaar);
        k.stap("portaal", () -> GuhwinterPortaal.bouwNieuw(level));
        k.reisguh();
        // The top is restored if the old state is present or the flag was never set. Otherwise
        // only a line is reported.
        k.stap("oude top", () -> GuhwinterPortaal.oudStaat(level) || !d.oudeTop
                ? GuhwinterPortaal.herstelTop(level) : "old peak already restored");
        // Marks portal and old peak as done after their steps ran, whatever those steps returned.
        k.stap("data", () -> {
            d.zet(() -> {
                d.portaal = true;
                d.oudeTop = true;
            });
            return null;
        });
        // Staat er al een plein, dan blijft het staan; wisselen gaat via "/guhs winter plein winter|raam".
        if (d.plein().isEmpty()) {
            k.plein(WINTER);
        } else {
            k.stap("plein", () -> "square '" + d.plein()
                    + "' already stands: left as it is (/guhs winter plein winter|raam to place it again)");
        }
        k.aankomst();
        return start(k);
    }

    private static boolean start(Klus k) {
        // Checks again so this never replaces a running job.
        if (klus != null) {
            return false;
        }
        klus = k;
        return true;
    }

    static void tick(MinecraftServer server) {
        Klus k = klus;
        if (k == null) {
            return;
        }
        try {
            // The job is cleared only when every step has finished.
            if (k.werk(BUDGET)) {
                klus = null;
            }
        } catch (RuntimeException e) {
            LOGGER.error("Guhwinter: the work failed at '{}'", k.stand(), e);
            k.meld("FAILED at " + k.stand() + ": " + e);
            klus = null;
        }
    }

    /** Laat lopend werk vallen. */
    static void stop() {
        // The saved flags stay as they are, so a later inrichten skips the parts that had already
        // finished.
        klus = null;
    }

    /** De chunks die het werk raakt. */
    static List<ChunkPos> chunks() {
        // The set drops chunks shared by overlapping boxes and keeps the first-seen order.
        Set<ChunkPos> uit = new LinkedHashSet<>();
        int[][] vakken = {
                // {minX, minZ, maxX, maxZ} in blokken
                {X1 - 13, -748, -263, -648},
                {X1 + 35, -667, X1 + 73, -628},
                {X1 + 38, -690, X1 + 120, -612},
        };
        for (int[] v : vakken) {
            // >> 4 rounds toward negative infinity, which is right for these negative coordinates:
            // X1 - 13 = -363 gives -363 >> 4 = -23, the chunk covering -368..-353.
            for (int cx = v[0] >> 4; cx <= v[2] >> 4; cx++) {
                for (int cz = v[1] >> 4; cz <= v[3] >> 4; cz++) {
                    uit.add(new ChunkPos(cx, cz));
                }
            }
        }
        return new ArrayList<>(uit);
    }

    /** Een haak rond het stempelen; geeft een regel voor het verslag, of {@code null}. */
    public interface PleinHaak {
        @Nullable String doe(ServerLevel level, Identifier welke);
    }

    static final class Klus {
        private final ServerLevel level;
        private final Consumer<String> klaar;
        private final List<Stap> stappen = new ArrayList<>();
        private final List<String> verslag = new ArrayList<>();
        private final List<ChunkPos> chunks = GuhwinterPlein.chunks();
        private int i;
        private int wacht;
        private boolean geladen;

        Klus(ServerLevel level, @Nullable Consumer<String> klaar) {
            this.level = level;
            this.klaar = klaar;
        }

        String stand() {
            String naam = geladen ? i < stappen.size() ? stappen.get(i).naam() : "done" : "loading chunks";
            return naam + " (step " + (i + 1) + " of " + stappen.size() + ")";
        }

        /**
         * Unlike a step's report line, this reaches the callback immediately.
         */
        void meld(String regel) {
            verslag.add(regel);
            if (klaar != null) {
                klaar.accept(regel);
            }
        }

        void stap(String naam, Supplier<String> werk) {
            stappen.add(new Stap() {
                @Override
                public String naam() {
                    return naam;
                }

                @Override
                public boolean werk(long tot) {
                    // null means nothing to report. Such a step always finishes in one call,
                    // whatever the budget.
                    String r = werk.get();
                    if (r != null) {
                        LOGGER.info("Guhwinter [{}]: {}", naam, r);
                        verslag.add(r);
                    }
                    return true;
                }
            });
        }

        /**
         * Verhuist de Reisguh van het oude portaal naar het plein zodra de entities van beide plekken geladen
         * zijn; na 600 pogingen geeft de stap het op.
         */
        void reisguh() {
            stappen.add(new Stap() {
                int pogingen;

                @Override
                public String naam() {
                    return "reisguh";
                }

                @Override
                public boolean werk(long tot) {
                    GuhwinterPleinData d = GuhwinterPleinData.van(level);
                    // Houd de chunks rond beide plekken geladen.
                    for (BlockPos p : List.of(GuhwinterPortaal.OUD_REISGUH, REISGUH)) {
                        level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, ChunkPos.containing(p), 2);
                    }
                    // Pas verhuizen als de entities van beide chunks geladen zijn.
                    boolean klaarGeladen = level.areEntitiesLoaded(ChunkPos.containing(GuhwinterPortaal.OUD_REISGUH).pack())
                            && level.areEntitiesLoaded(ChunkPos.containing(REISGUH).pack());
                    String r = klaarGeladen ? GuhwinterPortaal.verhuisReisguh(level) : null;
                    // One attempt per tick. The 600th attempt without a move (about 30 seconds at
                    // 20 ticks per second) ends the step with a warning instead of failing the
                    // job.
                    if (r == null && ++pogingen < 600) {
                        return false;
                    }
                    if (r == null) {
                        // A previous successful move explains the missing Reisguh, so the step
                        // reports it without a warning.
                        r = d.reisguh
                                ? "Reisguh 'Spawn' not found near the old portal (moved before)"
                                : "WARNING: Reisguh 'Spawn' not found near the old portal: nothing moved";
                    } else {
                        d.zet(() -> d.reisguh = true);
                    }
                    LOGGER.info("Guhwinter [reisguh]: {}", r);
                    verslag.add(r);
                    return true;
                }
            });
        }

        void plein(Identifier welke) {
            GuhwinterPleinData d = GuhwinterPleinData.van(level);
            // Decided while queueing: the first placement peels the band as well, and later ones
            // only peel inside the square.
            boolean band = !d.grondKlaar;
            stap("slices away", () -> haken(VOOR_STEMPEL, level, welke));
            stappen.add(new Grond("ground of the square" + (band ? " (with its band)" : ""), PLEIN_VLAK, !band));
            stap("square", () -> {
                String r = stempel(welke, PLEIN_MIN);
                // The AABB maximum is exclusive, hence X2 + 1 and Z2 + 1, so the last row of
                // blocks is covered.
                optillen(new AABB(X1, VLOER - 2, Z1, X2 + 1, VLOER + 40, Z2 + 1));
                d.zet(() -> {
                    d.grondKlaar = true;
                    // Only the RAAM constant itself is stored as "raam"; any other id is stored as
                    // "winter".
                    d.plein = welke == RAAM ? "raam" : "winter";
                });
                return r;
            });
            stap("slices", () -> haken(NA_STEMPEL, level, welke));
        }

        void aankomst() {
            GuhwinterPleinData d = GuhwinterPleinData.van(level);
            // Grond alleen zolang de aankomst nog niet staat.
            if (!d.aankomst) {
                stappen.add(new Grond("ground of the arrival", AANKOMST_VLAK, false));
            }
            stap("arrival", () -> {
                String r = stempel(AANKOMST, AANKOMST_MIN);
                optillen(new AABB(
                        AANKOMST_MIN.getX() - 2, AANKOMST_MIN.getY() + 1, AANKOMST_MIN.getZ() - 2,
                        AANKOMST_MIN.getX() + 30, AANKOMST_MIN.getY() + 14, AANKOMST_MIN.getZ() + 22));
                d.zet(() -> d.aankomst = true);
                return r;
            });
            stap("hiding spot", () -> {
                // Once the hiding spot is built, it is never rebuilt.
                if (d.verstop) {
                    return "Ozovads' hiding spot already stands";
                }
                String r = GuhwinterVerstop.bouw(level, VERSTOP);
                d.zet(() -> d.verstop = true);
                return r;
            });
        }

        private String stempel(Identifier id, BlockPos min) {
            StructureTemplate t = level.getStructureManager().get(id)
                    .orElseThrow(() -> new IllegalStateException("template " + id + " is missing"));
            // Waterloggable blocks in the template do not take on water from the world they are
            // placed over.
            StructurePlaceSettings set = new StructurePlaceSettings().setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING);
            // Flag 2 sends the changes to clients without neighbour updates.
            t.placeInWorld(level, min, min, set, level.getRandom(), 2);
            return id.getPath() + " stamped at " + min.toShortString() + " (" + t.getSize().toShortString() + ")";
        }

        /** Zet levende wezens die na het stempelen in blokken vastzitten bovenop de grond. */
        private void optillen(AABB doos) {
            // Only entities overlapping blocks. They keep their x and z and are placed on the
            // highest motion-blocking block, ignoring leaves.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, doos, e -> !level.noCollision(e))) {
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, e.getBlockX(), e.getBlockZ());
                e.teleportTo(e.getX(), y, e.getZ());
            }
        }

        /**
         * Werkt door tot het budget op is; laadt eerst alle chunks. {@code true} als alle stappen klaar zijn.
         */
        boolean werk(long budget) {
            if (!geladen) {
                // wacht starts at 0, so the first check is immediate. After that the chunks are
                // checked every 21 ticks until all are loaded.
                if (wacht-- > 0) {
                    return false;
                }
                wacht = 20;
                boolean alle = true;
                for (ChunkPos c : chunks) {
                    level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, c, 0);
                    alle &= level.getChunkSource().getChunkNow(c.x(), c.z()) != null;
                }
                if (!alle) {
                    return false;
                }
                geladen = true;
                LOGGER.info("Guhwinter: {} chunks loaded, the work starts ({} steps)",
                        chunks.size(), stappen.size());
            }
            // Elke 100 ticks de tickets vernieuwen.
            if (++wacht % 100 == 0) {
                for (ChunkPos c : chunks) {
                    level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, c, 0);
                }
            }
            long tot = System.nanoTime() + budget;
            while (i < stappen.size()) {
                // A step that is not finished ends this tick's turn and resumes on the next tick.
                if (!stappen.get(i).werk(tot)) {
                    return false;
                }
                i++;
                if (System.nanoTime() > tot) {
                    return false;
                }
            }
            // The summary goes to the callback only after the last step.
            String samen = String.join("; ", verslag);
            LOGGER.info("Guhwinter: all done: {}", samen);
            if (klaar != null) {
                klaar.accept(samen);
            }
            return true;
        }

        interface Stap {
            String naam();

            /** True als de stap af is. */
            boolean werk(long tot);
        }

        /**
         * Schilt de grond van een vlak kolom voor kolom, en ruimt daarna de bomen op die het schillen heeft
         * geraakt.
         */
        final class Grond implements Stap {
            private final String naam;
            private final GuhwinterGrond.Vlak vlak;
            private final boolean alleenBinnen;
            private int x;
            private int z;
            private long blokken;
            private long kolommen;
            /** Bomen die het schillen heeft geraakt. */
            private final Set<Long> bomen = new HashSet<>();

            Grond(String naam, GuhwinterGrond.Vlak vlak, boolean alleenBinnen) {
                this.naam = naam;
                this.vlak = vlak;
                this.alleenBinnen = alleenBinnen;
                // Begin in de hoek van het vlak, de band meegerekend.
                x = vlak.x1() - vlak.band();
                z = vlak.z1() - vlak.band();
            }

            @Override
            public String naam() {
                return naam;
            }

            @Override
            public boolean werk(long tot) {
                int x2 = vlak.x2() + vlak.band();
                int z2 = vlak.z2() + vlak.band();
                // Resumes at the saved x and z. z goes back to the band's start at each new row,
                // and a started row is always completed before the budget is checked.
                while (x <= x2) {
                    while (z <= z2) {
                        if (!vrij(x, z)) {
                            int n = GuhwinterGrond.kolom(level, vlak, x, z, alleenBinnen, bomen);
                            blokken += n;
                            if (n > 0) {
                                kolommen++;
                            }
                        }
                        z++;
                    }
                    z = vlak.z1() - vlak.band();
                    x++;
                    if (System.nanoTime() > tot) {
                        return false;
                    }
                }
                // The tree pass runs only after every column has been peeled, in the same call.
                int boom = GuhwinterGrond.bomen(level, bomen, 6000, p -> vrij(p.getX(), p.getZ())
                        || vlak.afstand(p.getX(), p.getZ()) > vlak.band() + 6);
                String r = naam + ": " + kolommen + " columns, " + blokken + " blocks changed"
                        + ", " + boom + " tree blocks of cut trees removed";
                LOGGER.info("Guhwinter: {}", r);
                verslag.add(r);
                return true;
            }

            /**
             * Plekken die niet geschild worden: rond het portaal, het plein als een ander vlak wordt geschild, en
             * binnen {@link GuhwinterPortaal#BLUB}.
             */
            private boolean vrij(int x, int z) {
                if (x >= PORTAAL_VRIJ.minX() && x <= PORTAAL_VRIJ.maxX()
                        && z >= PORTAAL_VRIJ.minZ() && z <= PORTAAL_VRIJ.maxZ()) {
                    return true;
                }
                // Compared by identity: the arrival ground never peels inside the square's area.
                if (vlak != PLEIN_VLAK && PLEIN_VLAK.binnen(x, z)) {
                    return true;
                }
                // Only x and z matter here; the y is one block above BLUB's bottom, so that y is
                // inside the box.
                return GuhwinterPortaal.BLUB.contains(x + 0.5, GuhwinterPortaal.BLUB.minY + 1, z + 0.5);
            }
        }
    }

    /** De Guhmension, of {@code null} als die er niet is. */
    @Nullable
    static ServerLevel guhmension(MinecraftServer server) {
        return server.getLevel(ModDimensions.GUHMENSION);
    }

    static boolean isLucht(ServerLevel level, BlockPos p) {
        return level.getBlockState(p).is(Blocks.AIR);
    }
}
