// Stand-in for NeoForge's IClientFluidTypeExtensions: only the members that the mod calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector4f;

/** How a fluid type looks on the client. */
public interface IClientFluidTypeExtensions {
    /** Changes the fog colour while the camera is in the fluid; by default it stays. */
    default void modifyFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance,
            float darkenWorldAmount, Vector4f fluidFogColor) {
    }
}
