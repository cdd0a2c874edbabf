// Stand-in for Minecraft's KeyboardInput: only the members that the mod calls.
package net.minecraft.client.player;

/** Movement read from the key mappings of the options. */
public class KeyboardInput extends ClientInput {
    private final net.minecraft.client.Options options;

    public KeyboardInput(net.minecraft.client.Options options) {
        this.options = options;
    }

    @Override
    public void tick() {
        keyPresses = new net.minecraft.world.entity.player.Input(options.keyUp.isDown(), options.keyDown.isDown(),
                options.keyLeft.isDown(), options.keyRight.isDown(), options.keyJump.isDown(), options.keyShift.isDown(),
                options.keySprint.isDown());
        float x = (keyPresses.left() ? 1.0F : 0.0F) - (keyPresses.right() ? 1.0F : 0.0F);
        float y = (keyPresses.forward() ? 1.0F : 0.0F) - (keyPresses.backward() ? 1.0F : 0.0F);
        moveVector = new net.minecraft.world.phys.Vec2(x, y).normalized();
    }
}
