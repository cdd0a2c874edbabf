// Stand-in for GeckoLib's RawAnimation: only the members that the mod calls.
package com.geckolib.animation;

public class RawAnimation {
    /** One stage: an animation name and how it plays. */
    public record Stage(String animationName, String loopType) {}
    private final java.util.List<Stage> stages = new java.util.ArrayList<>();
    private RawAnimation() {}
    public static RawAnimation begin() { return new RawAnimation(); }
    public RawAnimation thenPlay(String animationName) { stages.add(new Stage(animationName, "play_once")); return this; }
    public RawAnimation thenLoop(String animationName) { stages.add(new Stage(animationName, "loop")); return this; }
    public RawAnimation thenPlayAndHold(String animationName) { stages.add(new Stage(animationName, "hold_on_last_frame")); return this; }
    public java.util.List<Stage> getAnimationStages() { return stages; }
    @Override public boolean equals(Object o) { return o instanceof RawAnimation r && r.stages.equals(stages); }
    @Override public int hashCode() { return stages.hashCode(); }
}
