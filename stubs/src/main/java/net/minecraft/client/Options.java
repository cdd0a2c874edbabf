// Stand-in for Minecraft's Options: only the members that the mod calls.
package net.minecraft.client;

/** The client's settings. */
public class Options {
    public boolean hideGui;
    /**
     * Starts as null here; Minecraft's starts as FIRST_PERSON.
     */
    private CameraType cameraType;
    private int renderDistance = 12;

    public int getEffectiveRenderDistance() {
        // Fixed at 12 here; Minecraft takes the lesser of the setting and the server's view
        // distance.
        return renderDistance;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        this.cameraType = type;
    }

    /**
     * Writes nothing here; Minecraft saves the settings to options.txt.
     */
    public void save() {
    }

    public String languageCode = "en_us";

    public final KeyMapping keySocialInteractions = new KeyMapping("key.socialInteractions", 80, KeyMapping.Category.MISC);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 0, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", 291, KeyMapping.Category.MISC);
    public final KeyMapping keyFullscreen = new KeyMapping("key.fullscreen", 300, KeyMapping.Category.MISC);
    /** Every key binding: the game's own, then those that the mods register (RegisterKeyMappingsEvent adds them). */
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint,
            keySocialInteractions, keyScreenshot, keyFullscreen};
    public boolean advancedItemTooltips;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Boolean> cutoutLeaves = new OptionInstance<>(true);
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>(true);

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Boolean> cutoutLeaves() {
        return cutoutLeaves;
    }

    public OptionInstance<Boolean> ambientOcclusion() {
        return ambientOcclusion;
    }
}
