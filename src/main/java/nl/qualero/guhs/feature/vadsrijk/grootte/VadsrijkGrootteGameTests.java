package nl.qualero.guhs.feature.vadsrijk.grootte;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.KaartFeature;
import nl.qualero.guhs.gametest.GuhTest;

import org.slf4j.LoggerFactory;

/**
 * Controleert dat het kaartpak en het structuurpak dezelfde templates en dezelfde geplaatste
 * blokken opleveren als de losse {@code .nbt}-bestanden.
 */
public class VadsrijkGrootteGameTests {

    private static final String BATCH = "vadsrijk_grootte";

    /** Elke achtste tegel: het template uit de pak moet gelijk zijn aan dat uit het losse
     * {@code .nbt}. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void pakTemplatesGelijk(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // Every eighth key of the sorted key list.
        List<long[]> tegels = steekproef(sl, 8);
        helper.assertTrue(!tegels.isEmpty(), "no map pack in the resources (kaartPak did not run?)");
        int n = 0;
        for (long[] t : tegels) {
            int tx = (int) t[0], tz = (int) t[1];
            // het .nbt-template via de StructureManager
            StructureTemplate oud =
                    sl.getStructureManager().get(KaartFeature.tegelId(tx, tz)).orElse(null);
            helper.assertTrue(oud != null, "no .nbt tile " + tx + "," + tz + " in build/resources");
            StructureTemplate nieuw = KaartPakLader.tegel(sl.getServer(), tx, tz).orElseThrow();
            // Comparing the saved compounds also catches differences in palette order and entity
            // data, not only in placed blocks.
            CompoundTag a = oud.save(new CompoundTag());
            CompoundTag b = nieuw.save(new CompoundTag());
            helper.assertTrue(a.equals(b), "tile " + tx + "," + tz
                    + " differs between .nbt and pack");
            // de StructureManager-cache mag deze testtegel niet vasthouden
            sl.getStructureManager().remove(KaartFeature.tegelId(tx, tz));
            KaartPakLader.vergeet(tx, tz);
            n++;
        }
        // More than 50 samples at every eighth key requires over 400 keys in the pack.
        helper.assertTrue(n > 50, "too few tiles compared: " + n);
        helper.succeed();
    }

    /** Het structuurpak: voor elke zesde naam moet het record uit de pak, na de versie-update,
     * gelijk zijn aan het losse {@code .nbt}. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void structuurPakGelijk(GameTestHelper helper) throws IOException {
        ServerLevel sl = helper.getLevel();
        List<String> namen = new ArrayList<>(StructuurPakLader.namen(sl.getServer()));
        helper.assertTrue(namen.size() > 500, "no structure pack in the resources (kaartPak did not run?)");
        // Natural order makes the every-sixth sample the same on every run.
        namen.sort(null);
        int n = 0;
        // elke zesde naam als steekproef
        for (int i = 0; i < namen.size(); i += 6) {
            String naam = namen.get(i);
            Identifier id = Guhs.id(naam);
            StructureTemplate oud = sl.getStructureManager().get(id).orElse(null);
            helper.assertTrue(oud != null, "no .nbt structure " + naam + " in the dev resources");
            StructureTemplate nieuw = StructuurPakLader.uitPak(sl.getServer(), naam).orElseThrow();
            helper.assertTrue(oud.save(new CompoundTag()).equals(nieuw.save(new CompoundTag())),
                    "structure " + naam + " differs between .nbt and pack");
            n++;
        }
        LoggerFactory.getLogger("guhs/kaartpak").info(
                "structuurPakGelijk: {} structures compared", n);
        helper.succeed();
    }

    /** Verder dan de templates: twaalf tegels worden uit het {@code .nbt} en uit de pak elk in een
     * eigen lege chunk geplaatst, waarna blokken en block entities per positie moeten
     * overeenkomen. */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 400)
    public static void pakWereldGelijk(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        List<long[]> alle = steekproef(sl, 1);
        helper.assertTrue(alle.size() > 12, "no map pack in the resources");
        // twaalf tegels, gelijk gespreid over alle sleutels
        List<long[]> keuze = new ArrayList<>();
        // The keys are split into 12 bands and the middle of each band is taken. With 100 keys,
        // stap=8 gives indices 4, 12, …, 92. Needing more than 12 keys keeps stap at least 1.
        int stap = alle.size() / 12;
        for (int i = 0; i < 12; i++) {
            keuze.add(alle.get(i * stap + stap / 2));
        }
        int vergeleken = 0, blokken = 0;
        for (int i = 0; i < keuze.size(); i++) {
            int tx = (int) keuze.get(i)[0], tz = (int) keuze.get(i)[1];
            // per test een andere chunk binnen de tegel, niet altijd dezelfde hoek
            int lcx = (i * 3) % 4, lcz = (i * 7 / 3) % 4;
            StructureTemplate oud =
                    sl.getStructureManager().get(KaartFeature.tegelId(tx, tz)).orElseThrow();
            StructureTemplate nieuw = KaartPakLader.tegel(sl.getServer(), tx, tz).orElseThrow();
            // de pak-versie komt twee chunks (32 blokken) verder in x te staan
            int cxA = 20000, czA = 20000 + i * 4;
            plaats(sl, oud, cxA, czA, lcx, lcz);
            plaats(sl, nieuw, cxA + 2, czA, lcx, lcz);
            // alle hoogtes
            for (int y = sl.getMinY(); y < sl.getMaxY(); y++) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        BlockPos a = new BlockPos(cxA * 16 + x, y, czA * 16 + z);
                        // The offset of 32 blocks matches the cxA + 2 chunk shift used for the
                        // pack copy.
                        BlockPos b = a.offset(32, 0, 0);
                        BlockState sa = sl.getBlockState(a), sb = sl.getBlockState(b);
                        // Identity comparison works because block states are shared canonical
                        // instances.
                        helper.assertTrue(sa == sb, "tile " + tx + "," + tz + " local "
                                + x + "," + y + "," + z + ": " + sa + " vs " + sb);
                        if (!sa.isAir()) {
                            blokken++;
                        }
                        BlockEntity ea = sl.getBlockEntity(a), eb = sl.getBlockEntity(b);
                        helper.assertTrue((ea == null) == (eb == null),
                                "block entity presence differs at " + a);
                        if (ea != null) {
                            // zonder metadata: de positie verschilt per constructie (+32 in x)
                            helper.assertTrue(Objects.equals(
                                    ea.saveWithoutMetadata(sl.registryAccess()),
                                    eb.saveWithoutMetadata(sl.registryAccess())),
                                    "block entity differs at tile " + tx + "," + tz
                                            + " local " + x + "," + y + "," + z);
                        }
                        vergeleken++;
                    }
                }
            }
            // de StructureManager hoeft deze testtegel niet vast te houden
            sl.getStructureManager().remove(KaartFeature.tegelId(tx, tz));
            KaartPakLader.vergeet(tx, tz);
        }
        // met (bijna) lege chunks zou de vergelijking niets zeggen
        helper.assertTrue(blokken > 1000, "the sample chunks were (almost) empty: " + blokken);
        LoggerFactory.getLogger("guhs/kaartpak").info(
                "pakWereldGelijk: {} positions compared, {} blocks", vergeleken, blokken);
        helper.succeed();
    }

    private static void plaats(ServerLevel sl, StructureTemplate t,
            int cx, int cz, int lcx, int lcz) {
        // Loads or generates the chunk first, so clearing and placement act on a present chunk.
        sl.getChunk(cx, cz);
        int x0 = cx * 16, z0 = cz * 16;
        // maak de chunk eerst helemaal leeg, zodat beide plaatsingen op lucht beginnen
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = sl.getMinY(); y < sl.getMaxY(); y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    m.set(x0 + x, y, z0 + z);
                    if (!sl.getBlockState(m).isAir()) {
                        // Flag 2 sends the change to clients and 16 skips neighbour shape updates,
                        // so clearing does not trigger other block changes.
                        sl.setBlock(m, Blocks.AIR.defaultBlockState(), 2 | 16);
                    }
                }
            }
        }
        // Limits placement to this one chunk; the rest of the tile is cut off.
        BoundingBox chunk1 =
                new BoundingBox(
                        x0, sl.getMinY(), z0, x0 + 15, sl.getMaxY(), z0 + 15);
        StructurePlaceSettings s =
                new StructurePlaceSettings()
                        .setBoundingBox(chunk1).setIgnoreEntities(true).setKnownShape(true);
        // The corner is moved back by lcx and lcz chunks so that tile chunk (lcx, lcz) lands on
        // chunk (cx, cz).
        BlockPos hoek = new BlockPos(
                x0 - lcx * 16, 0, z0 - lcz * 16);
        t.placeInWorld(sl, hoek, hoek, s, sl.getRandom(), 2);
    }

    /** Elke {@code elke}-de tegelsleutel op volgorde, als {tx, tz}; leeg als er geen kaartpak is. */
    private static List<long[]> steekproef(ServerLevel s, int elke) {
        List<long[]> l = new ArrayList<>();
        // A null result means there is no map pack, so the sample stays empty.
        if (KaartPakLader.tegel(s.getServer(), 0, 0) == null) {
            return l;
        }
        // op volgorde, zodat elke run dezelfde tegels kiest
        List<Long> sleutels = new ArrayList<>(KaartPakLader.sleutels(s.getServer()));
        sleutels.sort(null);
        for (int i = 0; i < sleutels.size(); i += elke) {
            long k = sleutels.get(i);
            // The high 32 bits are read as tx and the low 32 as tz; 0x00000003FFFFFFFE gives tx=3,
            // tz=-2.
            l.add(new long[] { (int) (k >> 32), (int) k });
        }
        return l;
    }
}
