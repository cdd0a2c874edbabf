// Stand-in for Minecraft's LivingEntityRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1.0F;
    public float ageScale = 1.0F;
    public boolean isBaby;
    public boolean isInvisibleToPlayer;
}
