/*
 * Runs the light puzzles of the mirror castle on the server. Every 10 ticks, while a non-spectator
 * is within 128 blocks of the castle front, `tick` traces each puzzle's rays through `volg`. That
 * updates the slots and opens a gate the first time all of a puzzle's slots burn. It then checks
 * the corridor tiles. Solved ids and the corridor flag live in static, shared state. Only `reset`
 * clears them, and it also rebuilds the blocks; `los` only sets the blocks and leaves opening to
 * the next check.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen.spiegel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;

/**
 * De puzzels van de spiegelburcht. In elke puzzelkamer zenden de lichtbronnen een straal over de
 * spiegeltegels; een slot dat geraakt wordt licht op, en brandt elk slot van een kamer, dan gaat
 * de kristalpoort aan het eind van die kamer open. De spiegelgang ertussen is klaar zodra al zijn
 * tegels plat liggen en het licht doorlaten; dan opent ook de gangpoort.
 */
public final class Spiegelburcht {

    /** Om de zoveel ticks worden de stralen opnieuw gevolgd. */
    private static final int ELKE = 10;
    /** Binnen deze afstand (in blokken) van de burcht telt een speler als aanwezig. */
    private static final double NABIJ = 128;
    /**
     * The corridor tiles are named "puzzel_spiegelgang_1" to "_6".
     */
    private static final int GANG_TEGELS = 6;

    /** De ids van de opgeloste puzzels; een opgeloste poort blijft open tot een reset. */
    private static final Set<String> OPGELOST = ConcurrentHashMap.newKeySet();
    /**
     * Once set, it stays true until `reset`, even if tiles are turned back.
     */
    private static volatile boolean gangKlaar;

    private Spiegelburcht() {}

    /** Of de positie binnen de spiegelburcht valt. */
    public static boolean binnen(double x, double y, double z) {
        // Delegates entirely to the castle bounds of `Z2BazenPlekken`.
        return Z2BazenPlekken.inBurcht(x, y, z);
    }

    /** Of de puzzel met deze id is opgelost. */
    public static boolean opgelost(String id) {
        return OPGELOST.contains(id);
    }

    /** Of de spiegelgang open is. */
    public static boolean gangKlaar() {
        return gangKlaar;
    }

    /** Of het punt in de spiegelgang ligt. */
    public static boolean inGang(double x, double y, double z) {
        // The +1 on the x half-width and on the far z bound takes in the whole last block. Height
        // runs from 2 below to 12 above the castle floor.
        return Math.abs(x - Z2BazenPlekken.BURCHT_X) <= Z2BazenPlekken.GANG_X + 1
                && z >= Z2BazenPlekken.GANG_Z0 && z <= Z2BazenPlekken.GANG_Z1 + 1
                && y >= Z2BazenPlekken.BURCHT_Y - 2 && y <= Z2BazenPlekken.BURCHT_Y + 12;
    }

    /** Elke server-tik: stralen volgen, sloten en poorten bijwerken, zolang er iemand in de buurt is. */
    public static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        // Runs only on game times divisible by 10, so 120 runs and 125 returns.
        if (sl == null || sl.getGameTime() % ELKE != 0) return;
        BlockPos voor = Z2BazenPlekken.BURCHT_VOOR;
        // With the castle front unloaded, nothing is traced or changed.
        if (!sl.isLoaded(voor)) return;
        // Squared distances are compared, so the limit is 128 × 128 = 16384.
        boolean iemand = sl.players().stream().anyMatch(p -> !p.isSpectator()
                && p.blockPosition().distSqr(voor) < NABIJ * NABIJ);
        if (!iemand) return;
        for (Z2BazenPlekken.Puzzel pz : Z2BazenPlekken.PUZZELS) {
            // A puzzle whose first slot isn't loaded is skipped this round.
            if (!sl.isLoaded(pz.sloten().get(0))) continue;
            // `volg` runs first and updates the slots every round. `add` only runs when all slots
            // burn, and it returns false for an id already solved, so the gate opens and the chime
            // plays once.
            if (volg(sl, pz, true) && OPGELOST.add(pz.id())) {
                poort(sl, pz.poortZ(), true);
                sl.playSound(null, Z2BazenPlekken.k(0, pz.poortZ()), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.BLOCKS, 1.5f, 0.9f);
            }
        }
        // Checked only until the corridor first counts as open.
        if (!gangKlaar && gangOpen(sl)) {
            gangKlaar = true;
            poort(sl, Z2BazenPlekken.GANG_POORT, true);
            sl.playSound(null, Z2BazenPlekken.k(0, Z2BazenPlekken.GANG_POORT), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.BLOCKS, 1.5f, 1.1f);
        }
    }

    /**
     * Volgt elke straal van de puzzel en zet de sloten aan of uit. Geeft terug of elk slot
     * brandt.
     */
    private static boolean volg(ServerLevel sl, Z2BazenPlekken.Puzzel pz, boolean toon) {
        // Every ray of the puzzle is traced, and slots it reaches are collected for the comparison
        // below.
        Set<BlockPos> geraakt = new HashSet<>();
        for (int i = 0; i < pz.bronnen().size(); i++) {
            // The i-th source uses the i-th direction, so both lists must have the same length.
            Lichtstraal.Pad pad = Lichtstraal.volg(sl, pz.bronnen().get(i), pz.richtingen().get(i));
            if (toon) Lichtstraal.toon(sl, pad);
            // Only a path that ended on a slot, with a known end position, lights that slot.
            if (pad.slot() && pad.eind() != null) geraakt.add(pad.eind());
        }
        boolean alle = true;
        for (BlockPos s : pz.sloten()) {
            BlockState st = sl.getBlockState(s);
            boolean aan = geraakt.contains(s);
            // Starts true, and any unlit slot makes the result false.
            alle &= aan;
            // Writes only when the lit value differs, to avoid a block update every round. A
            // position holding something else is never written and, unless a ray ends there, still
            // counts as dark.
            if (st.getBlock() instanceof KristalBlokken.Slot && st.getValue(KristalBlokken.Slot.LIT) != aan) {
                sl.setBlock(s, st.setValue(KristalBlokken.Slot.LIT, aan), Block.UPDATE_ALL);
            }
        }
        return alle;
    }

    /** De tegels van de spiegelgang, of null voor een plek die de wereld niet kent. */
    @Nullable
    private static BlockPos gangTegel(int i) {
        // Index 0 gives name "_1", so the loop's 0 to 5 covers "_1" to "_6".
        return Z2WereldPlekken.plek("puzzel_spiegelgang_" + (i + 1));
    }

    private static boolean gangOpen(ServerLevel sl) {
        for (int i = 0; i < GANG_TEGELS; i++) {
            BlockPos t = gangTegel(i);
            // A tile not standing at 2, the flat position, keeps the corridor closed. Unknown
            // tiles are skipped, so if none is known the corridor counts as open.
            if (t != null && SpiegelBlok.stand(sl, t) != 2) return false;
        }
        return true;
    }

    /** Vult de doorgang in de tussenmuur op {@code z} met kristal, of maakt hem vrij. */
    private static void poort(ServerLevel sl, int z, boolean open) {
        // Opening writes air, and closing fills the opening with crystal gate blocks.
        BlockState st = open ? Blocks.AIR.defaultBlockState() : Z2BazenRegistry.KRISTALPOORT.get().defaultBlockState();
        // Both bounds are inclusive: a width of 2 and a height of 4 give 5 × 5 = 25 blocks.
        for (int x = -Z2BazenPlekken.POORT_BREED; x <= Z2BazenPlekken.POORT_BREED; x++) {
            for (int h = 0; h <= Z2BazenPlekken.POORT_HOOG; h++) {
                sl.setBlock(Z2BazenPlekken.k(x, z).above(h), st, Block.UPDATE_ALL);
            }
        }
    }

    /** Zet elke puzzel en de gang terug op de beginstand en sluit de poorten. */
    public static void reset(ServerLevel sl) {
        for (Z2BazenPlekken.Puzzel pz : Z2BazenPlekken.PUZZELS) {
            for (int i = 0; i < pz.bronnen().size(); i++) {
                // Each source is rebuilt facing its puzzle direction, mapped by `richting`.
                sl.setBlock(pz.bronnen().get(i), Z2BazenRegistry.LICHTBRON.get().defaultBlockState()
                        .setValue(KristalBlokken.Lichtbron.FACING, KristalBlokken.richting(pz.richtingen().get(i))),
                        Block.UPDATE_ALL);
            }
            // The start positions are passed as both lists.
            zetSpiegels(sl, pz.spiegels(), pz.startStanden(), pz.startStanden());
            for (BlockPos s : pz.sloten()) {
                // Fresh slots are dark, so the next trace decides their light again.
                sl.setBlock(s, Z2BazenRegistry.KRISTALSLOT.get().defaultBlockState(), Block.UPDATE_ALL);
            }
            poort(sl, pz.poortZ(), false);
        }
        // The corridor tiles start standing, alternating \ and /, so none lets the light through.
        for (int i = 0; i < GANG_TEGELS; i++) {
            BlockPos t = gangTegel(i);
            // `i % 2` gives positions 0, 1, 0, 1, 0, 1.
            if (t != null) sl.setBlock(t, Z2BazenRegistry.SPIEGEL.get().defaultBlockState()
                    .setValue(SpiegelBlok.STAND, i % 2), Block.UPDATE_ALL);
        }
        poort(sl, Z2BazenPlekken.GANG_POORT, false);
        // The ids and the flag are cleared after closing, so the next round can open each gate
        // again.
        OPGELOST.clear();
        gangKlaar = false;
    }

    /** Zet elke spiegel op zijn oplossing; de poorten gaan bij de volgende tik open. */
    public static void los(ServerLevel sl) {
        for (Z2BazenPlekken.Puzzel pz : Z2BazenPlekken.PUZZELS) {
            // The start positions are the fallback for mirrors the solution leaves at -1 or below.
            zetSpiegels(sl, pz.spiegels(), pz.oplossing(), pz.startStanden());
        }
        for (int i = 0; i < GANG_TEGELS; i++) {
            BlockPos t = gangTegel(i);
            // Position 2 is the flat position that `gangOpen` checks for.
            if (t != null) sl.setBlock(t, Z2BazenRegistry.SPIEGEL.get().defaultBlockState()
                    .setValue(SpiegelBlok.STAND, 2), Block.UPDATE_ALL);
        }
    }

    /** Een negatieve stand houdt de tweede lijst aan (de beginstand). */
    private static void zetSpiegels(ServerLevel sl, List<BlockPos> spiegels, List<Integer> standen, List<Integer> anders) {
        for (int i = 0; i < spiegels.size(); i++) {
            // With positions [-1, 2] and fallback [0, 1], the mirrors get 0 and 2.
            int st = standen.get(i) >= 0 ? standen.get(i) : anders.get(i);
            sl.setBlock(spiegels.get(i), Z2BazenRegistry.SPIEGEL.get().defaultBlockState()
                    .setValue(SpiegelBlok.STAND, st), Block.UPDATE_ALL);
        }
    }

    /** De oplossing per puzzel, als tekst: per spiegel de stand (\ / —), of - waar hij blijft. */
    public static String oplossing() {
        StringBuilder b = new StringBuilder();
        for (Z2BazenPlekken.Puzzel pz : Z2BazenPlekken.PUZZELS) {
            if (b.length() > 0) b.append("; ");
            b.append(pz.id()).append(':');
            // A solution [0, -1, 2] is written as "\ - —", with the puzzle id in front and "; "
            // between puzzles.
            for (int st : pz.oplossing()) b.append(' ').append(st < 0 ? "-" : st == 0 ? "\\" : st == 1 ? "/" : "—");
        }
        return b.append("; spiegelgang: alles plat").toString();
    }
}
