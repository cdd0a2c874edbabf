// Stand-in for Minecraft's ColorTargetState: only the members that the mod calls.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

/** How a pipeline writes colour: with which blending, if any. */
public record ColorTargetState(Optional<BlendFunction> blendFunction) {
    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.of(blendFunction));
    }
}
