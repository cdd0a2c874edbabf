package nl.qualero.guhs.feature.techbeurs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;

/**
 * De Vadslamp: zolang er vadskracht in loopt, zet hij {@link VadslampLicht}-blokken neer op vrije
 * plekken rond zich, zodat het licht verder reikt dan de lamp alleen.
 *
 * <p>Elke {@link #ELKE} tellen (plus een spreiding per positie) zoekt de lamp langs elke richting
 * uit {@link #RICHTINGEN} de verste vrije plek en zet daar een licht. Valt de kracht weg, dan gaan
 * de lichten na {@link #UIT_NA} tellen uit.
 */
public class VadslampBlockEntity extends MachineBlockEntity {

    /** Verste afstand van een licht tot de lamp, langs een as. */
    public static final int BEREIK = 6;

    // Tellen tussen twee rondes lichten zetten; de positie-hash spreidt de rondes van
    // verschillende lampen over verschillende tikken.
    static final int ELKE = 40;

    /** Tellen zonder kracht voordat de lichten weggaan. */
    static final int UIT_NA = 30;

    /** De richtingen, relatief aan de lamp, waarlangs een plek voor een licht gezocht wordt. */
    static final int[][] RICHTINGEN = {
            {BEREIK, 0, 0}, {-BEREIK, 0, 0}, {0, 0, BEREIK}, {0, 0, -BEREIK},
            {4, 0, 4}, {4, 0, -4}, {-4, 0, 4}, {-4, 0, -4},
            {4, 3, 0}, {-4, 3, 0}, {0, 3, 4}, {0, 3, -4},
            {0, BEREIK - 1, 0},
            {3, -2, 3}, {-3, -2, -3}, {3, -2, -3}, {-3, -2, 3}
    };

    /** De neergezette lichten, hooguit één per richting uit {@link #RICHTINGEN}. */
    private final List<BlockPos> lichten = new ArrayList<>();

    private boolean geregistreerd;
    private int zonder;
    private int teller;

    public VadslampBlockEntity(BlockPos pos, BlockState blockState) {
        super(TechbeursFeature.VADSLAMP_BE.get(), pos, blockState, 1, 0);
    }

    @Override protected boolean kanWerken()  { return true; }
    @Override protected boolean isVol()      { return false; }
    @Override protected void werk()          { /* geen voorraad — de kracht is het ding */ }

    /** Een kopie van de plekken van de huidige lichten. */
    public List<BlockPos> lichten() {
        // The copy keeps its contents after doof clears the list.
        return List.copyOf(lichten);
    }

    /** Zet met kracht de lichten neer, en doet ze uit na {@link #UIT_NA} tellen zonder kracht. */
    void lampTick() {
        // Only the server places lights; on the client this does nothing.
        if (!(level instanceof ServerLevel server)) return;

        if (heeftKracht()) {
            zonder = 0;
            if (!geregistreerd) {
                geregistreerd = true;
                // The lamp is registered before zetLichten runs, so the new lights already see a
                // lamp when they first check.
                VadslampLicht.aan(server, worldPosition);
                teller = 0; // meteen de lichten zetten
            }
            // Post-decrement compares the old value, so a teller of 0 fires on this same call. It
            // is then reset to 40 plus 0 to 6 from floorMod, which stays non-negative even for a
            // negative hash. With a reset value of 44, the next round comes 45 calls later.
            if (teller-- <= 0) {
                teller = ELKE + Math.floorMod(worldPosition.hashCode(), 7);
                zetLichten(server);
            }
            return;
        }

        // Zonder kracht blijft de lamp geregistreerd tot de lichten na UIT_NA tellen uitgaan.
        if (lichten.isEmpty() && !geregistreerd) return;
        if (!geregistreerd) {
            geregistreerd = true;
            VadslampLicht.aan(server, worldPosition);
        }
        // zonder counts unpowered calls and starts again at 0 when power returns or after loading.
        // On the 30th call the lights go out.
        if (++zonder >= UIT_NA) doof(server);
    }

    /**
     * Zet een licht op elke gevonden plek die lucht is, en haalt oude lichten weg die niet meer
     * op een gevonden plek staan.
     */
    private void zetLichten(ServerLevel server) {
        BlockState licht = TechbeursFeature.VADSLAMP_LICHT.get().defaultBlockState();
        List<BlockPos> nieuw = new ArrayList<>(RICHTINGEN.length);

        for (int[] r : RICHTINGEN) {
            BlockPos p = plek(server, r);
            // null means this direction has no free spot. Two directions can end on the same
            // block, which is kept only once.
            if (p == null || nieuw.contains(p)) continue;

            BlockState at = server.getBlockState(p);
            // An existing light, whether this lamp's or another's, is kept as is. Any other block
            // makes this direction skip the round.
            if (at.isAir()) {
                server.setBlock(p, licht, Block.UPDATE_ALL);
            } else if (!at.is(licht.getBlock())) {
                continue; // er staat al iets anders
            }
            nieuw.add(p);
        }

        // Licht-blokken die er nog wel zijn maar niet meer horen.
        for (BlockPos oud : lichten) {
            // weg only clears blocks that are still lights, so a block built over an old spot
            // stays.
            if (!nieuw.contains(oud)) weg(server, oud);
        }

        // The order follows RICHTINGEN, so equal lists mean nothing moved and the entity is not
        // marked changed.
        if (!nieuw.equals(lichten)) {
            lichten.clear();
            lichten.addAll(nieuw);
            setChanged();
        }
    }

    /**
     * Loopt een richting op en kiest de <em>verste</em> vrije plek vóór het eerste blok dat
     * tegenhoudt. Plekken telt pas vanaf twee blokken afstand van de lamp.
     */
    private BlockPos plek(ServerLevel server, int[] r) {
        // n is the longest component, so the walk takes one step per block along that axis and
        // scales the others. For {4, 3, 0} the steps are (1,1,0), (2,2,0), (3,2,0), (4,3,0), with
        // Math.round rounding halves up.
        int n = Math.max(Math.abs(r[0]), Math.max(Math.abs(r[1]), Math.abs(r[2])));
        BlockPos beste = null;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 1; i <= n; i++) {
            p.set(
                    worldPosition.getX() + Math.round((float) (r[0] * i) / n),
                    worldPosition.getY() + Math.round((float) (r[1] * i) / n),
                    worldPosition.getZ() + Math.round((float) (r[2] * i) / n));
            // The walk stops at the build limit or an unloaded chunk, so it never reads blocks
            // there.
            if (server.isOutsideBuildHeight(p) || !server.isLoaded(p)) break;
            BlockState s = server.getBlockState(p);
            // Air or an existing light is a candidate. A block with neither collision nor fluid is
            // passed over without ending the walk.
            if (s.isAir() || s.is(TechbeursFeature.VADSLAMP_LICHT.get())) {
                // A Manhattan distance of at least 2 keeps lights off the six blocks touching the
                // lamp. A diagonal first step like (1,1,0) already counts.
                if (Math.abs(p.getX() - worldPosition.getX())
                        + Math.abs(p.getY() - worldPosition.getY())
                        + Math.abs(p.getZ() - worldPosition.getZ()) >= 2) {
                    // p is copied because it is reused for the next step. beste is overwritten on
                    // every hit, so the farthest free spot wins.
                    beste = p.immutable();
                }
            } else if (!s.getCollisionShape(server, p).isEmpty() || !s.getFluidState().isEmpty()) {
                // Een vast blok of vloeistof houdt de richting tegen: niets erachter.
                break;
            }
        }
        return beste;
    }

    /** Zet de lamp uit en haalt haar lichten weg. */
    private void doof(ServerLevel server) {
        geregistreerd = false;
        VadslampLicht.uit(server, worldPosition);
        for (BlockPos p : lichten) {
            // Staat er nog een andere lamp in de buurt, dan blijft het licht staan.
            if (!VadslampLicht.lampBij(server, p, worldPosition)) weg(server, p);
        }
        lichten.clear();
        zonder = 0;
        setChanged();
    }

    /** Haalt één licht-blokje weg, alleen als daar nog een licht-blok staat. */
    private static void weg(Level level, BlockPos p) {
        if (level.isLoaded(p) && level.getBlockState(p).is(TechbeursFeature.VADSLAMP_LICHT.get())) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    // ---- weghalen -----------------------------------------------------------------------------

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Breaking the lamp removes its lights at once, instead of after UIT_NA.
        if (level instanceof ServerLevel server) doof(server);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // This also runs when the chunk unloads. Only the registration goes; the lights and the
        // list stay, to be saved and registered again by lampTick.
        if (level != null && !level.isClientSide()) {
            VadslampLicht.uit(level, worldPosition);
            geregistreerd = false;
        }
    }

    // ---- opslaan en laden ------------------------------------------------------------------

    @Override
    protected void opslaan(ValueOutput uit) {
        // Opgeslagen als afstanden vanaf de lamp, niet als echte plekken.
        int[] rel = new int[lichten.size() * 3];
        for (int i = 0; i < lichten.size(); i++) {
            BlockPos d = lichten.get(i).subtract(worldPosition);
            rel[i * 3] = d.getX();
            rel[i * 3 + 1] = d.getY();
            rel[i * 3 + 2] = d.getZ();
        }
        uit.putIntArray("Lichten", rel);
    }

    @Override
    protected void laden(ValueInput in) {
        lichten.clear();
        int[] rel = in.getIntArray("Lichten").orElse(new int[0]); // lege lijst als er niets staat
        // Only whole triples are read: with 7 values, two lights load and the last value is
        // ignored.
        for (int i = 0; i + 2 < rel.length; i += 3) {
            lichten.add(worldPosition.offset(rel[i], rel[i + 1], rel[i + 2]));
        }
    }
}
