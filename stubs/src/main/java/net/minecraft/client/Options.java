// Stand-in for Minecraft's Options: only the members that the mod calls.
package net.minecraft.client;

/** The client's settings. */
public class Options {
    public boolean hideGui;
    public KeyMapping[] keyMappings = new KeyMapping[0];
    private CameraType cameraType;
    private int renderDistance = 12;

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        this.cameraType = type;
    }

    public void save() {
    }

    public String languageCode = "en_us";

    public final KeyMapping keySocialInteractions = new KeyMapping("key.socialInteractions", 80, KeyMapping.Category.MISC);
}
