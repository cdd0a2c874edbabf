// Stand-in for Minecraft's InteractionResult: only the members that the mod calls.
package net.minecraft.world;

public sealed interface InteractionResult {
    Success SUCCESS = new Success("success");
    Success SUCCESS_SERVER = new Success("success_server");
    Success CONSUME = new Success("consume");
    Fail FAIL = new Fail();
    Pass PASS = new Pass();
    TryEmptyHandInteraction TRY_WITH_EMPTY_HAND = new TryEmptyHandInteraction();

    default boolean consumesAction() {
        return false;
    }

    /** A success; {@code heldItem} is what the used item becomes, or null when it stays. */
    record Success(String kind, net.minecraft.world.item.ItemStack heldItem) implements InteractionResult {
        public Success(String kind) { this(kind, null); }

        @Override public boolean consumesAction() { return true; }

        public Success heldItemTransformedTo(net.minecraft.world.item.ItemStack stack) { return new Success(kind, stack); }
    }

    record Fail() implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }

    record TryEmptyHandInteraction() implements InteractionResult {
    }
}
