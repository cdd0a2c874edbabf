// Stand-in for NeoForge's VanillaContainerWrapper: only the members that the mod calls.
package net.neoforged.neoforge.transfer.item;

/** The slots of a game container as a resource handler. */
public class VanillaContainerWrapper implements net.neoforged.neoforge.transfer.ResourceHandler<ItemResource> {
    private final net.minecraft.world.Container container;

    protected VanillaContainerWrapper(net.minecraft.world.Container container) {
        this.container = container;
    }

    public static net.neoforged.neoforge.transfer.ResourceHandler<ItemResource> of(net.minecraft.world.Container container) {
        return new VanillaContainerWrapper(container);
    }

    @Override
    public int size() {
        return container.getContainerSize();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(container.getItem(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return container.getItem(index).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        // Uses only the item's own stack size and ignores the container's limit
        // (Container.getMaxStackSize), which NeoForge's wrapper also applies.
        return resource.isEmpty() ? 99 : resource.getMaxStackSize();
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return container.canPlaceItem(index, resource.toStack(1));
    }

    @Override
    public int insert(int index, ItemResource resource, int amount,
            net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0 || !isValid(index, resource)) return 0;
        net.minecraft.world.item.ItemStack now = container.getItem(index);
        if (!now.isEmpty() && !resource.matches(now)) return 0;
        int in = (int) Math.min(amount, getCapacityAsLong(index, resource) - now.getCount());
        if (in <= 0) return 0;
        change(index, resource.toStack(now.getCount() + in), transaction);
        return in;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount,
            net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        net.minecraft.world.item.ItemStack now = container.getItem(index);
        if (resource.isEmpty() || amount <= 0 || now.isEmpty() || !resource.matches(now)) return 0;
        int out = Math.min(amount, now.getCount());
        change(index, now.copyWithCount(now.getCount() - out), transaction);
        return out;
    }

    private void change(int index, net.minecraft.world.item.ItemStack next,
            net.neoforged.neoforge.transfer.transaction.TransactionContext transaction) {
        net.minecraft.world.item.ItemStack before = container.getItem(index);
        container.setItem(index, next.getCount() <= 0 ? net.minecraft.world.item.ItemStack.EMPTY : next);
        transaction.onRollback(() -> container.setItem(index, before));
        // Marks the container changed at once, even if the transaction is later rolled back;
        // NeoForge's wrapper does this only after the root commit.
        container.setChanged();
    }
}
