/*
 * Runs a powered oven: the vadskracht net switches kracht through vadsStroom, and each server tick
 * either advances baking of the input slot or resets progress. bak() looks up the recipe for slot
 * 0 in GuhovenBakken and allows it only while the result still fits in slot 2. Once the tick count
 * reaches the recipe's tikken, one input item is used and the result is added. The slots are
 * exposed as a Container in which only slot 0 accepts items. Items and progress are saved; kracht
 * is not, and it is set again when onLoad rebuilds the net.
 */
package nl.qualero.guhs.feature.guhoven;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.feature.vadskracht.VadsVerbruiker;

/**
 * De guhoven: bakt wat in vak 0 ligt volgens {@link GuhovenBakken} naar vak 2, op vadskracht uit het
 * net in plaats van brandstof. Vak 1 is het brandstofvak van een gewone oven; de guhoven laat het leeg.
 */
public class GuhOvenBlockEntity extends BlockEntity implements Container, VadsVerbruiker {

    public static final int IN = 0;
    public static final int UIT = 2;
    /** Hoeveel vadskracht de oven vraagt. */
    public static final int VRAAG = 4;

    /**
     * Three slots, laid out like a furnace; the oven's own code never reads or fills slot 1.
     */
    private final NonNullList<ItemStack> vakken = NonNullList.withSize(3, ItemStack.EMPTY);
    /**
     * Set only through vadsStroom and never saved.
     */
    private boolean kracht;
    /**
     * Progress on the current item; reset to 0 after each finished item and whenever baking stops.
     */
    private int tikken;

    public GuhOvenBlockEntity(BlockPos pos, BlockState state) {
        super(GuhovenFeature.GUH_OVEN_BE.get(), pos, state);
    }

    /** Krijgt de oven nu vadskracht? */
    public boolean heeftKracht() {
        return kracht;
    }

    /** Hoe ver het bakken van het huidige ding is, in tikken. */
    public int tikken() {
        return tikken;
    }

    /** Het baksel dat nu in vak 0 ligt, als het in vak 2 past; anders null. */
    private GuhovenBakken.Bak bak() {
        GuhovenBakken.Bak b = GuhovenBakken.van(vakken.get(IN));
        if (b == null) return null;
        ItemStack uit = vakken.get(UIT);
        ItemStack wordt = b.uit().get();
        if (uit.isEmpty()) return b;
        // Example: 60 items in slot 2, a recipe giving 4, a max stack of 64: 64 ≤ 64, so baking
        // goes on. With 61 the total would be 65 and the oven waits. Different items or components
        // also block baking.
        return ItemStack.isSameItemSameComponents(uit, wordt) && uit.getCount() + wordt.getCount() <= uit.getMaxStackSize() ? b : null;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, GuhOvenBlockEntity oven) {
        GuhovenBakken.Bak b = oven.bak();
        // Baking needs both power and a recipe whose result fits; missing either one counts as not
        // baking.
        boolean bakt = oven.kracht && b != null;
        if (bakt) {
            // Pre-increment from 0: with a recipe of 200 ticks, the item finishes on the 200th
            // powered tick.
            if (++oven.tikken >= b.tikken()) {
                ItemStack wordt = b.uit().get();
                oven.vakken.get(IN).shrink(1);
                // copy() keeps the stored stack separate from the stack returned by the recipe
                // supplier.
                if (oven.vakken.get(UIT).isEmpty()) oven.vakken.set(UIT, wordt.copy());
                else oven.vakken.get(UIT).grow(wordt.getCount());
                oven.tikken = 0;
            }
            // Marked changed on every baking tick, so progress and items get saved.
            oven.setChanged();
        } else if (oven.tikken != 0) {
            oven.tikken = 0;
            oven.setChanged();
        }
        // hasProperty guards against a state without LIT, and setBlock runs only when LIT actually
        // changes, which avoids a block update every tick.
        if (state.hasProperty(GuhOvenBlock.LIT) && state.getValue(GuhOvenBlock.LIT) != bakt) {
            level.setBlock(pos, state.setValue(GuhOvenBlock.LIT, bakt), Block.UPDATE_ALL);
        }
    }

    @Override
    public BlockPos vadsPlek() {
        return worldPosition;
    }

    @Override
    public int vadsVraag() {
        return VRAAG;
    }

    @Override
    public void vadsStroom(boolean stroom) {
        kracht = stroom;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // A new or loaded oven joins the net around it.
        if (level != null && !level.isClientSide()) VadsKracht.herbouw(level, worldPosition);
    }

    @Override
    public int getContainerSize() {
        return vakken.size();
    }

    @Override
    public boolean isEmpty() {
        return vakken.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return vakken.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack s = ContainerHelper.removeItem(vakken, slot, count);
        // Only a removal that actually took items marks the oven changed.
        if (!s.isEmpty()) setChanged();
        return s;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(vakken, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        vakken.set(slot, stack);
        setChanged();
    }

    /** Alleen het invoervak neemt iets aan. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Containers and hoppers can insert only into the input slot; the output slot is filled by
        // tick alone.
        return slot == IN;
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        vakken.clear();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, vakken);
        // Tikken is saved so a half-baked item resumes after a reload.
        out.putInt("Tikken", tikken);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        ContainerHelper.loadAllItems(in, vakken);
        // A missing Tikken value starts at 0.
        tikken = in.getIntOr("Tikken", 0);
    }
}
