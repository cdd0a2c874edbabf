package nl.qualero.guhs.feature.kaaskas;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.techsaus.SausMachineBlockEntity;
import nl.qualero.guhs.feature.vadskracht.SausTank;
import nl.qualero.guhs.feature.vadskracht.Sauzen;

/**
 * De kaaskas: een {@link SausMachineBlockEntity} zonder in- of uitvoervakken die met kaassaus
 * de gewassen in {@link #gebied het gebied} eromheen laat groeien.
 */
public class KaaskasBlockEntity extends SausMachineBlockEntity {

    /** De kaassaus; elk groeistapje kost er 5 van. */
    private final SausTank saus;

    /** Telt de werktikken; om de 25 duwt de kas een gewas verder. */
    private int tik;

    /** De gewassen-cache, elke 100 tikken opnieuw gescand. */
    private List<BlockPos> gewassen = List.of();
    /**
     * Starting at -100 means a call at game time 0 already passes the 100-tick check and scans at
     * once.
     */
    private long gescand = -100;

    public KaaskasBlockEntity(BlockPos pos, BlockState state) {
        super(KaaskasFeature.KAASKAS_BE.get(), pos, state, 12, 0);
        saus = maakTank(4000, Sauzen.kaassaus());
    }

    public SausTank saus() {
        return saus;
    }

    /** Alle posities in een blok van 9×5×9 rond de kern, de kern zelf niet meegeteld. */
    public static List<BlockPos> gebied(BlockPos kern) {
        List<BlockPos> uit = new ArrayList<>();
        int r = 4;
        // r = 4 horizontally and ±2 vertically gives 9×5×9 = 405 positions, 404 without the core.
        // immutable() is needed because betweenClosed reuses one mutable position.
        for (BlockPos p : BlockPos.betweenClosed(kern.offset(-r, -2, -r), kern.offset(r, 2, r))) {
            if (p.equals(kern)) continue;
            uit.add(p.immutable());
        }
        return uit;
    }

    /** De gewassen in het gebied, uit de cache of opnieuw gescand. */
    public List<BlockPos> gewassen(Level level) {
        long nu = level.getGameTime();
        // nu < gescand also forces a rescan when game time has gone backwards.
        if (nu - gescand >= 100 || nu < gescand) { // ~elke vijf seconden opnieuw
            gescand = nu;
            List<BlockPos> lijst = new ArrayList<>();
            for (BlockPos p : gebied(worldPosition)) {
                // Unloaded positions are skipped so scanning never loads or reads absent chunks.
                if (level.isLoaded(p) && level.getBlockState(p).getBlock() instanceof CropBlock) {
                    lijst.add(p);
                }
            }
            // The cache can hold positions whose crop is gone by now, so callers check the block
            // state again.
            gewassen = lijst;
        }
        return gewassen;
    }

    /** De gewassen in het gebied die volgroeid zijn. */
    public List<BlockPos> rijp(Level level) {
        List<BlockPos> uit = new ArrayList<>();
        for (BlockPos p : gewassen(level)) {
            BlockState s = level.getBlockState(p);
            if (s.getBlock() instanceof CropBlock crop && crop.isMaxAge(s)) uit.add(p);
        }
        return uit;
    }

    /**
     * No slot is input or output; the machine works on saus alone.
     */
    @Override
    protected boolean isInvoer(int vak) {
        return false;
    }

    @Override
    protected boolean isUitvoer(int vak) {
        return false;
    }

    @Override
    protected boolean kanWerken() {
        return saus.inhoud() >= 5; // zonder saus geen vertier
    }

    @Override
    protected boolean isVol() {
        return false;
    }

    @Override
    protected void werk() {
        if (!(level instanceof ServerLevel server)) return;
        // One push every 25 calls of werk. tik is saved so this count survives a reload.
        if (++tik < 25) return;
        tik = 0;
        duw(server);
    }

    /**
     * Laat één nog niet volgroeid gewas een stapje groeien voor 5 saus. {@code true} als dat
     * gelukt is.
     */
    public boolean duw(ServerLevel server) {
        List<BlockPos> groeit = new ArrayList<>();
        for (BlockPos p : gewassen(server)) {
            BlockState s = server.getBlockState(p);
            if (s.getBlock() instanceof CropBlock crop && !crop.isMaxAge(s)) groeit.add(p);
        }
        // duw is public and can be called directly, so it checks the saus again.
        if (groeit.isEmpty() || saus.inhoud() < 5) return false;
        BlockPos p = groeit.get(server.getRandom().nextInt(groeit.size()));
        BlockState s = server.getBlockState(p);
        ((CropBlock) s.getBlock()).growCrops(server, p, s);
        saus.tap(5, false);
        server.sendParticles(ParticleTypes.HAPPY_VILLAGER, p.getX() + 0.5, p.getY() + 0.5,
                p.getZ() + 0.5, 3, 0.25, 0.2, 0.25, 0.0);
        return true;
    }

    @Override
    protected @Nullable Component wachtOp() {
        // null means nothing is missing; below 5 saus the machine reports that it is waiting for
        // saus.
        return saus.inhoud() < 5 ? Component.translatable("gui.guhs.kaaskas.wacht_saus") : null;
    }

    @Override
    protected void opslaan(ValueOutput uit) {
        super.opslaan(uit);
        uit.putInt("Tik", tik);
    }

    @Override
    protected void laden(ValueInput in) {
        super.laden(in);
        tik = in.getIntOr("Tik", 0);
    }
}
