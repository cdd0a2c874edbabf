/*
 * Grows one oak tree behind the core of a 3-by-3 planter bin. The tree moves through the states
 * LEEG, GROEIT and BOOM. Each werk call moves the state one step. From LEEG it plants a sapling
 * taken from slot STEK. Once duur() ticks have passed it places STAM logs. A grown tree calls
 * GebouwKlus every round until hak clears the logs, returns the loot and sets the state back to
 * LEEG. The state is saved by name, and the progress is saved by TechBlockEntity.
 */
package nl.qualero.guhs.feature.techmachine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.techklus.GebouwKlus;
import nl.qualero.guhs.feature.vadskracht.MachineBlock;

/**
 * De plantagebak: laat een stek uit vak {@link #STEK} in het midden van zijn 3 bij 3 uitgroeien tot
 * een boom. Een volgroeide boom roept een Guh ({@link GebouwKlus}) die hem omhakt.
 */
public class PlantagebakBlockEntity extends TechBlockEntity {
    public static final int STEK = 0;
    /** Vadskracht die de bak vraagt. */
    public static final int KRACHT = 4;
    /** Hoe hoog de stam wordt. */
    public static final int STAM = 4;

    /** Hoe ver de bak is: leeg, een groeiende stek, of een volgroeide boom. */
    public enum Stand { LEEG, GROEIT, BOOM }

    /**
     * The state starts at LEEG, which is also the fallback for any missing or unknown saved value.
     */
    private Stand stand = Stand.LEEG;

    public PlantagebakBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, KRACHT, 1);
    }

    public Stand stand() {
        return stand;
    }

    public boolean heeftBoom() {
        return stand == Stand.BOOM;
    }

    /** De kant van de voorkant van de bak. */
    public Direction voor() {
        BlockState s = getBlockState();
        // Falls back to north when the current block state has no FACING property.
        return s.hasProperty(MachineBlock.FACING) ? s.getValue(MachineBlock.FACING) : Direction.NORTH;
    }

    /** Waar de boom staat: boven het middelste stuk, één blok achter de kern. */
    public BlockPos plantPlek() {
        // The tree stands one block opposite the facing and one block up. For example, with the
        // core at (0,64,0) facing north, it stands at (0,65,1).
        return worldPosition.relative(voor().getOpposite()).above();
    }

    @Override
    public MachineSoort soort() {
        return MachineSoort.PLANTAGEBAK;
    }

    @Override
    public int duur() {
        return 200;
    }

    @Override
    protected boolean past(int vak, ItemResource wat) {
        // The bin has a single slot that takes only oak saplings, so anything else in it counts as
        // output and can be taken out.
        return vak == STEK && wat.is(Items.OAK_SAPLING);
    }

    @Override
    protected boolean kanWerken() {
        // Once a tree is planted or grown, the machine keeps working without a sapling, so the
        // growing stage and the call for help continue.
        return stand != Stand.LEEG || (vakken().getAmountAsInt(STEK) > 0 && vakken().getResource(STEK).is(Items.OAK_SAPLING));
    }

    @Override
    protected boolean isVol() {
        // There is no output slot, so the bin never reports itself full.
        return false;
    }

    @Override
    protected void werk() {
        if (!(level instanceof ServerLevel server)) return;
        if (stand == Stand.BOOM) {
            // While the tree stands, each round asks GebouwKlus for a Guh, and the state stays
            // BOOM until hak runs.
            GebouwKlus.roep(server, this);
            return;
        }
        if (stand == Stand.LEEG) {
            // One sapling is used; kanWerken only allows the LEEG state when slot STEK holds an
            // oak sapling.
            vakken().set(STEK, vakken().getResource(STEK), vakken().getAmountAsInt(STEK) - 1);
            server.setBlock(plantPlek(), Blocks.OAK_SAPLING.defaultBlockState(), Block.UPDATE_ALL);
            stand = Stand.GROEIT;
            voortgang = 0;
            sync();
            return;
        }
        // Growing takes duur() calls, 200, counted only in the GROEIT state, because planting
        // reset the counter.
        if (++voortgang < duur()) return;
        voortgang = 0;
        for (int i = 0; i < STAM; i++) {
            // The first log at height 0 replaces the planted sapling, and the others stack up to
            // STAM, 4 blocks.
            server.setBlock(plantPlek().above(i), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        }
        stand = Stand.BOOM;
        sync();
    }

    /** Hakt de boom om; geeft de buit terug (leeg als er geen boom staat). */
    public List<ItemStack> hak(@Nullable GuhEntity guh) {
        List<ItemStack> buit = new ArrayList<>();
        // Without a grown tree, or without a level, nothing is cut and an empty list comes back.
        if (stand != Stand.BOOM || level == null) return buit;
        for (int i = 0; i < STAM; i++) {
            BlockPos p = plantPlek().above(i);
            // Only positions that still hold an oak log are cleared and added to the loot, so logs
            // removed earlier give nothing.
            if (level.getBlockState(p).is(Blocks.OAK_LOG)) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                buit.add(new ItemStack(Items.OAK_LOG));
            }
        }
        // One sapling is always added, even if every log was already gone, so the bin can be
        // replanted.
        buit.add(new ItemStack(Items.OAK_SAPLING));
        stand = Stand.LEEG;
        sync();
        return buit;
    }

    @Override
    protected void saveAdditional(ValueOutput uit) {
        uit.putString("Stand", stand.name());
        super.saveAdditional(uit);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        try {
            // Parsing in upper case also accepts a lower-case saved name, and a missing entry
            // reads as LEEG.
            stand = Stand.valueOf(in.getStringOr("Stand", Stand.LEEG.name()).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            stand = Stand.LEEG;
        }
        super.loadAdditional(in);
    }
}
