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

    record Success(String kind) implements InteractionResult {
        @Override public boolean consumesAction() { return true; }
    }

    record Fail() implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }

    record TryEmptyHandInteraction() implements InteractionResult {
    }
}
