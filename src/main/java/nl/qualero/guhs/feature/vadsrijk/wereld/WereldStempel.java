/*
 * Loads a recorded set of block changes (a stempel) from mod resources, as JSON metadata plus
 * compressed NBT, and applies it to a server level spread over server ticks. A Klus groups cells
 * into runs by chunk and scans them under a placement policy to build a plan of cells with the
 * state seen at scan time. When applying for real, it then writes a compressed backup and places
 * the planned blocks in batches, skipping cells that changed since the scan. Running jobs sit in
 * LOPEND with completion callbacks in AF, and tick advances them. Backups are restored by
 * HerstelKlus jobs in HERSTEL, which only revert blocks still in their patched state.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.storage.Nbt;
import nl.qualero.guhs.world.NieuwTerrein;

import org.slf4j.Logger;

/**
 * Een wereldstempel: een vooraf opgenomen set blokwijzigingen (per cel oud en nieuw) die
 * incrementeel op de servertick wordt toegepast. Eerst wordt gescand, dan (bij een echte
 * toepassing) een backup geschreven, en pas daarna wordt er in batches geplaatst.
 * Een backup kan later weer worden teruggezet.
 */
public final class WereldStempel {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Hoeveel blokken er per tick geplaatst of teruggezet worden. */
    public static final int PER_TICK = 4_000;
    /** Hoeveel cellen er per tick gescand worden. */
    static final int SCAN_PER_TICK   = 16_000;

    public enum Beleid {
        /** Vreemde blokken wijken alleen als het water of zeeplanten zijn. */
        ZEE,
        /** Stammen over stammen/bladeren en grond over grond mogen worden overschreven. */
        KAMP_PAD,
        /** Alleen lucht vullen of het oude blok vervangen; elk ander blok is bezet. */
        STAPJES;

        /**
         * Only "kamp_pad" and "stapjes" are recognised; any other string, including unknown or
         * misspelled ones, falls back to ZEE.
         */
        static Beleid van(String s) {
            return "kamp_pad".equals(s) ? KAMP_PAD : "stapjes".equals(s) ? STAPJES : ZEE;
        }
    }

    /** Eén ingelezen stempel. */
    public record Stempel(
            String naam,
            ResourceKey<Level> dim,
            String beschrijving,
            Beleid beleid,
            /** Optioneel gebied uit de json; `null` als er geen is opgegeven. */
            @javax.annotation.Nullable String gebied,
            List<BlockState> palet,
            /** x,y,z per cel. */
            int[] pos,
            int[] oud,
            int[] nieuw,
            /** Blok-entiteiten die na het plaatsen geladen worden, gesleuteld op `BlockPos.asLong()`. */
            Map<Long, CompoundTag> nbt) {

        /**
         * lees checks that pos holds three ints per cell and nieuw one per cell, so oud's length
         * is the cell count.
         */
        public int cellen() { return oud.length; }

        public BlockPos plek(int i) {
            // Cell i occupies three consecutive ints; for example i = 2 reads pos[6], pos[7] and
            // pos[8] as x, y and z.
            return new BlockPos(pos[3 * i], pos[3 * i + 1], pos[3 * i + 2]);
        }

        /**
         * oud and nieuw hold indices into palet, not states; an index outside the palette throws
         * from List.get.
         */
        public BlockState oud(int i)   { return palet.get(oud[i]); }
        public BlockState nieuw(int i) { return palet.get(nieuw[i]); }

        /**
         * Een kopie verplaatst over `d` naar dimensie `naar`. Palet, staten en de
         * BlockEntity-tags worden gedeeld.
         */
        public Stempel verschoven(BlockPos d, ResourceKey<Level> naar) {
            // Only pos is cloned, so the original stays unchanged while oud and nieuw are shared.
            // For example, a cell at (10, 64, -3) shifted by d = (16, 0, 0) ends at (26, 64, -3).
            int[] p = pos.clone();
            for (int i = 0, n = cellen(); i < n; i++) {
                p[3*i] += d.getX();
                p[3*i+1] += d.getY();
                p[3*i+2] += d.getZ();
            }
            Map<Long, CompoundTag> n = new HashMap<>();
            // Block-entity keys are re-packed at the shifted position so that the lookup by plek
            // during placement still finds them.
            nbt.forEach((k, v) -> n.put(BlockPos.of(k).offset(d).asLong(), v));
            return new Stempel(naam, naar, beschrijving, beleid, gebied,
                    palet, p, oud, nieuw, n);
        }
    }

    /**
     * Holds only static members and nested types and is never instantiated.
     */
    private WereldStempel() { }

    /** Is deze patch een stempel? */
    public static boolean isStempel(String naam) {
        return nl.qualero.guhs.feature.vadsrijk.wereld.WereldPatch.STEMPELS.contains(naam);
    }

    /** Lees de stempel uit de mod-resources (json + gecomprimeerde nbt);
     *  `Optional.empty()` als hij ontbreekt of onleesbaar is. */
    public static Optional<Stempel> laad(String naam) {
        // Names missing from WereldPatch.STEMPELS are refused before any resource is opened, so
        // only listed stempels are read.
        if (!isStempel(naam)) return Optional.empty();
        final String map = "/data/guhs/vadsrijk/patch/";
        try (InputStream in = WereldStempel.class.getResourceAsStream(map + naam + ".json")) {
            if (in == null) { LOGGER.warn("[Vadsrijk] stempel {}: json ontbreekt", naam); return Optional.empty(); }
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // The JSON's "stempel" field names the compressed NBT file in the same folder. If that
            // field is absent, the resulting exception is caught below and the load yields empty.
            try (InputStream b = WereldStempel.class.getResourceAsStream(map + o.get("stempel").getAsString())) {
                if (b == null) {
                    LOGGER.warn("[Vadsrijk] stempel {}: {} ontbreekt", naam, o.get("stempel").getAsString());
                    return Optional.empty();
                }
                return Optional.of(lees(naam, o, NbtIo.readCompressed(b, NbtAccounter.unlimitedHeap())));
            }
        } catch (Exception e) {
            LOGGER.warn("[Vadsrijk] stempel {} niet leesbaar: {}", naam, e.toString());
            return Optional.empty();
        }
    }

    public static Stempel lees(String naam, JsonObject o, CompoundTag t) {
        // "dimensie" is required, while "beschrijving", "beleid" and "gebied" are optional with
        // defaults applied below.
        ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(o.get("dimensie").getAsString()));

        List<BlockState> palet = new ArrayList<>();
        ListTag p = t.getListOrEmpty("palet");
        // Palette entries that are not strings read as "minecraft:air". WereldPatch.staat turns
        // each entry into a state.
        for (int i = 0; i < p.size(); i++)
            palet.add(nl.qualero.guhs.feature.vadsrijk.wereld.WereldPatch.staat(p.getStringOr(i, "minecraft:air")));

        // Missing arrays become empty. A stempel with all three missing therefore has zero cells
        // and passes the length check.
        int[] pos   = t.getIntArray("pos").orElse(new int[0]);
        int[] oud   = t.getIntArray("oud").orElse(new int[0]);
        int[] nieuw = t.getIntArray("nieuw").orElse(new int[0]);
        // With 5 cells, oud and nieuw must each have length 5 and pos must have length 15;
        // otherwise the stempel is rejected.
        if (pos.length != 3 * oud.length || nieuw.length != oud.length)
            throw new IllegalArgumentException("stempel " + naam + ": pos/oud/nieuw passen niet bij elkaar");

        Map<Long, CompoundTag> nbt = new HashMap<>();
        ListTag be = t.getListOrEmpty("nbt");
        for (int i = 0; i < be.size(); i++) {
            CompoundTag c = be.getCompoundOrEmpty(i);
            // Each entry carries its position as an [x, y, z] array; a missing position defaults
            // to (0, 0, 0). A later entry for the same position replaces an earlier one.
            int[] q = c.getIntArray("pos").orElse(new int[3]);
            nbt.put(BlockPos.asLong(q[0], q[1], q[2]), c.getCompoundOrEmpty("nbt"));
        }

        // Missing optional fields default to the name, the "zee" policy and a null area. The
        // palette and block-entity map are stored as immutable copies, while the three int arrays
        // are kept as passed in.
        return new Stempel(naam, dim,
                o.has("beschrijving") ? o.get("beschrijving").getAsString() : naam,
                Beleid.van(o.has("beleid") ? o.get("beleid").getAsString() : "zee"),
                o.has("gebied") ? o.get("gebied").getAsString() : null,
                List.copyOf(palet), pos, oud, nieuw, Map.copyOf(nbt));
    }

    // ===== De klus — op de servertick, gespreid =====

    /** Wat de scan van één cel vindt. */
    public enum Oordeel { PLAATS, AL_GOED, BEZET }

    /**
     * Het beleidsoordeel over één cel: `nu` is wat er staat, `oud` wat de stempel daar
     * verwacht en `nieuw` wat hij er zet.
     */
    public static Oordeel oordeel(Beleid b, BlockState nu, BlockState oud, BlockState nieuw) {
        // States are compared by reference, which works because each block and property
        // combination has one shared BlockState instance.
        if (nu == nieuw) return Oordeel.AL_GOED;                  // wat er moet staan, staat er al
        // A block with a block entity is never overwritten, whatever the policy.
        if (nu.hasBlockEntity()) return Oordeel.BEZET;
        if (b == Beleid.STAPJES) {
            // STAPJES places only over the expected old state, or over air or a plant when the old
            // state is air. For example, oud = air with a replaceable plant present gives PLAATS,
            // while oud = stone with dirt present gives BEZET.
            return nu != oud && (!oud.isAir() || !(nu.isAir() || plant(nu)))
                    ? Oordeel.BEZET : Oordeel.PLAATS;
        }
        // For ZEE and KAMP_PAD, the expected old state, air and fluid-free replaceable plants are
        // always free to overwrite.
        if (nu == oud || nu.isAir() || plant(nu)) return Oordeel.PLAATS;
        if (b == Beleid.ZEE) {
            return nu.is(Blocks.WATER) || nu.is(Blocks.SEAGRASS)
                    || nu.is(Blocks.TALL_SEAGRASS) || nu.is(Blocks.KELP)
                    || nu.is(Blocks.KELP_PLANT) ? Oordeel.PLAATS : Oordeel.BEZET;
        }
        // KampPad: stam over stam of bladeren, grond over grond.
        if (nu.is(BlockTags.LOGS)
                && (oud.is(BlockTags.LOGS) || oud.is(BlockTags.LEAVES)))
            return Oordeel.PLAATS;
        // A ground block may replace a ground block only when the stempel also expected ground
        // there.
        if (grond(nu) && grond(oud)) return Oordeel.PLAATS;
        return Oordeel.BEZET;
    }

    /** Vervangbare vegetatie zonder vloeistof. */
    static boolean plant(BlockState s) {
        // Plants that hold a fluid do not count, so a waterlogged plant here is never treated as
        // freely replaceable.
        return s.is(BlockTags.REPLACEABLE_BY_TREES) && s.getFluidState().isEmpty();
    }

    /** Aarde-achtige grondblokken. */
    static boolean grond(BlockState s) {
        return s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.DIRT) || s.is(Blocks.DIRT_PATH)
                || s.is(Blocks.COARSE_DIRT) || s.is(Blocks.PODZOL) || s.is(Blocks.ROOTED_DIRT)
                || s.is(Blocks.MOSS_BLOCK) || s.is(BlockTags.DIRT);
    }

    /**
     * cellen is the stempel's total size. plaatsen, alGoed and bezet split the scanned cells by
     * verdict, and the two nietGegenereerd counts cover cells and chunk runs skipped because their
     * chunk was not generated.
     */
    public record Uitslag(int cellen, int plaatsen, int alGoed, int bezet,
                          int nietGegenereerd, int chunksNietGegenereerd,
                          /** Bestandsnaam van de backup, `null` als er geen geschreven is. */
                          @javax.annotation.Nullable String backup,
                          /** Waarom de klus mislukte, `null` als er geen fout was. */
                          @javax.annotation.Nullable String fout) { }

    /**
     * Een lopende toepassing: eerst per chunk scannen, bij een echte toepassing daarna een
     * backup schrijven, en dan in batches van `perTick` blokken plaatsen.
     */
    public static final class Klus {
        final ServerLevel level;
        final Stempel s;
        final boolean echt;
        @javax.annotation.Nullable
        final CommandSourceStack bron;
        /**
         * Number of plan entries handled per placement step; toepassen passes Integer.MAX_VALUE so
         * that all of them are handled in one step.
         */
        final int perTick;

        /** Per chunk die de stempel raakt: packed chunkpos, van, tot (indices in cellen). */
        final List<long[]> chunks = new ArrayList<>();
        /**
         * Index of the next entry in chunks to scan; the scan phase ends once it reaches
         * chunks.size().
         */
        int chunk;

        /**
         * Cell indices to place, in scan order. planOud holds the state seen at the same index j.
         */
        final List<Integer> plan = new ArrayList<>();
        /** Wat er bij de scan stond, naast `plan`; er wordt alleen geplaatst als dat er nog staat. */
        final List<BlockState> planOud = new ArrayList<>();
        /**
         * Number of plan entries already handled, including those skipped because their block
         * changed since the scan.
         */
        int geplaatst;

        int alGoed, bezet, nietGegen, chunksNiet;
        /** Laatst gemelde 20%-stap. */
        int gemeld;
        @javax.annotation.Nullable
        String backup;
        @javax.annotation.Nullable
        String fout;
        boolean klaar;

        public Klus(ServerLevel level, Stempel s, boolean echt,
                    @javax.annotation.Nullable CommandSourceStack bron, int perTick) {
            this.level = level;
            this.s = s;
            this.echt = echt;
            this.bron = bron;
            this.perTick = perTick;

            // Opeenvolgende cellen in dezelfde chunk vormen één reeks.
            long vorige = Long.MIN_VALUE;
            // The arithmetic shift floors negative coordinates, so x = -1 lands in chunk -1. For
            // example, cells at x = 0, 5 and 20 with z = 0 give the runs {chunk 0, 0, 2} and
            // {chunk 1, 2, 3}.
            for (int i = 0; i < s.cellen(); i++) {
                long k = ChunkPos.pack(s.pos[3*i] >> 4, s.pos[3*i+2] >> 4);
                if (k == vorige && !chunks.isEmpty()) chunks.getLast()[2] = i + 1;
                else { chunks.add(new long[]{k, i, i + 1}); vorige = k; }
            }
        }

        /** Eén tick-schijf. `true` = klaar. */
        public boolean stap() {
            // Each call acts as a state machine: it scans while runs remain, writes the backup in
            // the tick the scan finishes, and places in the ticks after that. With no cells at
            // all, the scan branch is skipped and an empty placement finishes at once.
            if (klaar) return true;
            if (chunk < chunks.size()) {
                scan();
                // The per-tick scan budget ran out with runs left, so the scan continues on the
                // next call.
                if (chunk < chunks.size()) return false;
                // A dry run, or a real run with nothing to place, ends right after the scan; the
                // plan then only serves the counts in uitslag.
                if (echt && !plan.isEmpty()) {
                    // If the backup fails, fout is set and the plan is cleared, so the job ends
                    // without placing anything.
                    if (!schrijfBackup()) { klaar = true; return true; }
                    meld(Component.literal("Stempel " + s.naam + ": backup " + backup
                            + " geschreven, nu " + plan.size() + " blokken plaatsen..."));
                    return false;
                }
                klaar = true;
                return true;
            }

            // Handles the window from geplaatst up to tot. For example, with perTick 4000 and
            // 10000 planned, successive calls cover 0–4000, 4000–8000 and 8000–10000.
            int tot = Math.min(plan.size(), geplaatst + perTick);
            for (int j = geplaatst; j < tot; j++) {
                int i = plan.get(j);
                BlockPos b = s.plek(i);
                BlockState nieuw = s.nieuw(i);
                // Alleen plaatsen als er nog staat wat de scan zag.
                if (level.getBlockState(b) != planOud.get(j)) continue;
                // No neighbour-update flag is passed, so only clients are told about the change.
                level.setBlock(b, nieuw, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                // A saved tag is loaded only if the newly placed block actually created a block
                // entity at that spot.
                CompoundTag nbt = s.nbt.get(b.asLong());
                if (nbt != null) {
                    BlockEntity be = level.getBlockEntity(b);
                    if (be != null) {
                        be.loadWithComponents(nl.qualero.guhs.storage.Nbt.input(level.registryAccess(), nbt));
                        be.setChanged();
                        // Resending the update lets clients see the block-entity data that was
                        // just loaded.
                        level.sendBlockUpdated(b, nieuw, nieuw, Block.UPDATE_CLIENTS);
                    }
                }
            }
            geplaatst = tot;

            // Integer percentage, reported at most once per 20% step. With 10000 planned and 4000
            // done, it reports 40% and sets gemeld to 2, skipping step 1. The final 100% is logged
            // rather than reported.
            int procent = plan.isEmpty() ? 100 : 100 * geplaatst / plan.size();
            if (procent / 20 > gemeld && geplaatst < plan.size()) {
                gemeld = procent / 20;
                meld(Component.literal("Stempel " + s.naam + ": " + procent + "% ("
                        + geplaatst + "/" + plan.size() + ")"));
            }
            if (geplaatst >= plan.size()) {
                LOGGER.info("[Vadsrijk] stempel {} toegepast in {}: {} blokken geplaatst, backup data/{}",
                        s.naam, level.dimension().identifier(), plan.size(), backup);
                klaar = true;
                return true;
            }
            return false;
        }

        private void scan() {
            // This local is the NieuwTerrein lookup for this level and is distinct from the
            // command source field of the same name. It answers whether a chunk exists when the
            // level has none loaded.
            var bron = nl.qualero.guhs.world.NieuwTerrein.van(level);

            int gedaan = 0;
            // The budget is counted in cells, but only whole runs are taken, so a tick may exceed
            // it. For example, two runs of 10000 cells are both scanned in one tick.
            while (chunk < chunks.size() && gedaan < SCAN_PER_TICK) {
                long[] c = chunks.get(chunk++);
                int cx = ChunkPos.getX(c[0]), cz = ChunkPos.getZ(c[0]);
                int van = (int) c[1], tot = (int) c[2];
                gedaan += tot - van;

                // Chunks die nog niet gegenereerd zijn, worden overgeslagen.
                if (!level.hasChunk(cx, cz) && !bron.bestaat(cx, cz)) {
                    nietGegen += tot - van;
                    chunksNiet++;
                    continue;
                }
                // Forces the chunk to load before its block states are read; the returned chunk
                // itself is not used.
                level.getChunk(cx, cz);
                for (int i = van; i < tot; i++) {
                    BlockState nu = level.getBlockState(s.plek(i));
                    Oordeel o = oordeel(s.beleid, nu, s.oud(i), s.nieuw(i));
                    // The support check for STAPJES runs only once the policy has already allowed
                    // placing.
                    if (o == Oordeel.PLAATS && s.beleid == Beleid.STAPJES && !stapjeKan(level, s.plek(i), s.oud(i)))
                        o = Oordeel.BEZET;
                    switch (o) {
                        // plan and planOud are appended together so that their indices stay
                        // aligned.
                        case PLAATS -> { plan.add(i); planOud.add(nu); }
                        case AL_GOED -> alGoed++;
                        case BEZET -> bezet++;
                    }
                }
            }
        }

        /**
         * Lucht vullen kan alleen op een stevige ondergrond; een blok vervangen alleen als er
         * lucht boven zit.
         */
        private static boolean stapjeKan(ServerLevel level, BlockPos p, BlockState oud) {
            // For example, filling air at y = 65 needs the block at y = 64 to have a sturdy top
            // face, while replacing a block needs air at y = 66.
            if (oud.isAir()) return level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP);
            return level.getBlockState(p.above()).isAir();
        }

        private boolean schrijfBackup() {
            // The millisecond timestamp keeps repeated backups of the same stempel from
            // overwriting one another.
            String naam = "vr_patch_backup_" + s.naam + "_" + System.currentTimeMillis() + ".nbt";
            try {
                Path map = nl.qualero.guhs.feature.vadsrijk.wereld.WereldPatch.map(level.getServer());
                Files.createDirectories(map);
                List<BlockPos> plekken = new ArrayList<>(plan.size());
                List<BlockState> nieuw = new ArrayList<>(plan.size());
                // Positions and new states are built in plan order, so they line up index for
                // index with planOud, which supplies the old states.
                for (int i : plan) { plekken.add(s.plek(i)); nieuw.add(s.nieuw(i)); }
                NbtIo.writeCompressed(backupTag(s.naam, level, plekken, planOud, nieuw), map.resolve(naam));
                // backup is set only after a successful write; uitslag relies on that to decide
                // whether anything was placed.
                backup = naam;
                return true;
            } catch (IOException e) {
                LOGGER.error("[Vadsrijk] stempel {}: backup schrijven mislukt", s.naam, e);
                fout = "backup schrijven mislukt: " + e.getMessage();
                // With the plan cleared, stap never enters placement and uitslag reports 0 placed.
                plan.clear(); // geen backup, geen plaatsen
                return false;
            }
        }

        void meld(Component c) {
            // Without a command source, as in toepassen, messages are dropped.
            if (bron != null) bron.sendSuccess(() -> c, false);
        }

        public boolean klaar() { return klaar; }

        public Uitslag uitslag() {
            // On a real run, plaatsen is 0 when no backup was written. On a dry run, it is the
            // number of cells that would be placed. In both cases it counts planned cells,
            // including any skipped later because their block changed.
            return new Uitslag(s.cellen(), echt ? (backup == null ? 0 : plan.size()) : plan.size(),
                    alGoed, bezet, nietGegen, chunksNiet, backup, fout);
        }
    }

    /** Past de stempel in één keer toe, zonder spreiding over ticks. */
    public static Uitslag toepassen(ServerLevel level, Stempel s, boolean echt) {
        // Runs the whole job synchronously: scan steps repeat until done, then the backup is
        // written, and then a single unbounded placement batch follows. The job is not added to
        // LOPEND.
        Klus k = new Klus(level, s, echt, null, Integer.MAX_VALUE);
        while (!k.stap()) { }
        return k.uitslag();
    }

    /** Backup-tag: per plek de oude en nieuwe staat als indices in een gedeeld palet. */
    static CompoundTag backupTag(String patch, ServerLevel level, List<BlockPos> plekken, List<BlockState> oud,
                                 List<BlockState> nieuw) {
        CompoundTag t = new CompoundTag();
        t.putString("patch", patch);
        t.putString("dim", level.dimension().identifier().toString());
        // The write time is stored inside the tag in addition to the one in the file name.
        t.putLong("tijd", System.currentTimeMillis());
        Map<BlockState, Integer> index = new LinkedHashMap<>();
        long[] pos = new long[plekken.size()];
        int[] st = new int[plekken.size() * 2];
        for (int i = 0; i < plekken.size(); i++) {
            pos[i] = plekken.get(i).asLong();
            // index.size() is read before the new key is inserted, so each new state gets the next
            // free number. For example, A→B followed by A→C gives the palette [A, B, C] and staten
            // [0, 1, 0, 2].
            st[2 * i] = index.computeIfAbsent(oud.get(i), x -> index.size());
            st[2 * i + 1] = index.computeIfAbsent(nieuw.get(i), x -> index.size());
        }
        ListTag palet = new ListTag();
        // LinkedHashMap keeps insertion order, so each palette entry's list position equals the
        // number stored for it.
        index.keySet().forEach(x -> palet.add(NbtUtils.writeBlockState(x)));
        t.put("palet", palet);
        t.put("plekken", new LongArrayTag(pos));
        t.put("staten", new IntArrayTag(st));
        return t;
    }

    /**
     * Zet een backup in stappen terug, van achter naar voren. Alleen blokken die nog staan
     * zoals de patch ze zette, worden teruggezet.
     */
    public static final class HerstelKlus {
        final ServerLevel level;
        /**
         * staten is the decoded palette. i is the next entry to restore, counting down, while
         * terug and over count reverted and skipped blocks.
         */
        final List<BlockState> staten;
        final long[] pos;
        final int[] st;
        final String bestand;
        @javax.annotation.Nullable
        final CommandSourceStack bron;
        int i;
        int terug;
        int over;

        HerstelKlus(ServerLevel level, List<BlockState> staten, long[] pos, int[] st, String bestand,
                    @javax.annotation.Nullable CommandSourceStack bron) {
            this.level = level;
            this.staten = staten;
            this.pos = pos;
            this.st = st;
            this.bestand = bestand;
            this.bron = bron;
            // Starts at the last entry and uses the shorter array; for example, 5 positions and 8
            // state ints give 4 entries, starting at i = 3.
            i = Math.min(pos.length, st.length / 2) - 1;
        }

        /** Eén tick-schijf. `true` = klaar. */
        boolean stap() {
            // Walking from the last entry to the first undoes changes in the reverse of their
            // recorded order, at most PER_TICK entries per call.
            for (int n = 0; i >= 0 && n < PER_TICK; n++) {
                BlockPos b = BlockPos.of(pos[i]);
                BlockState oud = staten.get(st[2 * i]);
                BlockState nieuw = staten.get(st[2 * i + 1]);
                // A block is reverted only while it still shows the recorded new state; anything
                // else counts as skipped.
                if (level.getBlockState(b) == nieuw) {
                    level.setBlock(b, oud, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    terug++;
                } else {
                    over++;
                }
                i--;
            }
            if (i < 0) {
                LOGGER.info("[Vadsrijk] patch-backup {} hersteld: {} teruggezet, {} overgeslagen",
                        bestand, terug, over);
                if (bron != null) {
                    bron.sendSuccess(() -> Component.literal("Hersteld uit " + bestand + ": " + terug
                            + " blokken teruggezet, " + over
                            + " overgeslagen (stonden niet meer zoals de patch ze zette)."), true);
                }
                return true;
            }
            return false;
        }
    }

    /** Start het terugzetten van een backup; `null` bij succes, anders de foutmelding. */
    @javax.annotation.Nullable
    public static String herstelInStappen(MinecraftServer server, String bestand,
                                          @javax.annotation.Nullable CommandSourceStack bron) {
        // Only names matching WereldPatch.BESTAND are resolved inside the backup folder.
        if (!nl.qualero.guhs.feature.vadsrijk.wereld.WereldPatch.BESTAND.matcher(bestand).matches())
            return "geen patch-backup: " + bestand;
        Path f = nl.qualero.guhs.feature.vadsrijk.wereld.WereldPatch.map(server).resolve(bestand);
        if (!Files.isRegularFile(f)) return "bestand " + f + " bestaat niet";
        CompoundTag t;
        try {
            t = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            return "lezen mislukt: " + e.getMessage();
        }
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(t.getStringOr("dim", "minecraft:overworld"))));
        if (level == null) return "dimensie " + t.getStringOr("dim", "?") + " bestaat niet";
        ListTag palet = t.getListOrEmpty("palet");
        List<BlockState> staten = new ArrayList<>();
        for (int i = 0; i < palet.size(); i++)
            staten.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK, palet.getCompoundOrEmpty(i)));
        // Only queues the job and returns null at once; the blocks are reverted later by tick.
        HERSTEL.add(new HerstelKlus(level, staten, t.getLongArray("plekken").orElse(new long[0]),
                t.getIntArray("staten").orElse(new int[0]), bestand, bron));
        return null;
    }

    /** Aantal plekken in een backup; 0 als die niet leesbaar is. */
    static int backupGrootte(MinecraftServer server, String bestand) {
        try {
            CompoundTag t = NbtIo.readCompressed(
                    nl.qualero.guhs.feature.vadsrijk.wereld.WereldPatch.map(server).resolve(bestand),
                    NbtAccounter.unlimitedHeap());
            // Reads the whole file just to count positions; any failure, including a missing file,
            // gives 0.
            return t.getLongArray("plekken").map(a -> a.length).orElse(0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Copy-on-write lists let tick remove finished jobs while iterating, because each loop sees a
     * snapshot.
     */
    static final List<Klus> LOPEND = new CopyOnWriteArrayList<>();

    static final List<HerstelKlus> HERSTEL = new CopyOnWriteArrayList<>();

    /**
     * Klus does not override equals, so callbacks are keyed by job identity.
     */
    static final Map<Klus, java.util.function.Consumer<Uitslag>> AF = new ConcurrentHashMap<>();

    public static void start(Klus k, java.util.function.Consumer<Uitslag> af) {
        // The callback is registered before the job becomes visible to tick, so a finishing job
        // always finds it.
        AF.put(k, af);
        LOPEND.add(k);
    }

    /** Loopt er al een klus voor deze stempel? */
    public static boolean bezig(String naam) {
        // Matches by name only, across all dimensions.
        return LOPEND.stream().anyMatch(k -> k.s.naam.equals(naam));
    }

    public static void tick(ServerTickEvent.Post e) {
        for (Klus k : LOPEND) {
            boolean klaar;
            // A runtime exception aborts only that job, which records the reason in fout and still
            // delivers its result to the callback.
            try { klaar = k.stap(); }
            catch (RuntimeException ex) {
                LOGGER.error("[Vadsrijk] stempel {} afgebroken", k.s.naam, ex);
                k.fout = "afgebroken: " + ex;
                k.klaar = true;
                klaar = true;
            }
            if (klaar) {
                LOPEND.remove(k);
                var af = AF.remove(k);
                if (af != null) af.accept(k.uitslag());
            }
        }
        for (HerstelKlus h : HERSTEL) {
            if (h.stap()) {
                HERSTEL.remove(h);
            }
        }
    }

    /**
     * Drops all jobs and callbacks without running them; blocks already placed or restored stay as
     * they are.
     */
    public static void wis() {
        LOPEND.clear();
        HERSTEL.clear();
        AF.clear();
    }
}
