// Stand-in for GeckoLib's AnimationTest: only the members that the mod calls.
package com.geckolib.animation.state;

public class AnimationTest<T extends com.geckolib.animatable.GeoAnimatable> {
    private final T animatable;
    private final com.geckolib.animation.AnimationController<T> controller;
    private final boolean moving;
    private com.geckolib.animation.RawAnimation animation;

    public AnimationTest(T animatable, com.geckolib.animation.AnimationController<T> controller, boolean moving) {
        this.animatable = animatable;
        this.controller = controller;
        this.moving = moving;
    }

    public T animatable() { return animatable; }

    public com.geckolib.animation.AnimationController<T> controller() { return controller; }

    public boolean isMoving() { return moving; }

    private final java.util.Map<com.geckolib.constant.dataticket.DataTicket<?>, Object> data = new java.util.HashMap<>();

    public <D> void setData(com.geckolib.constant.dataticket.DataTicket<D> ticket, D value) { data.put(ticket, value); }

    /** Data handed to this test from the render state, or the fallback. */
    @SuppressWarnings("unchecked")
    public <D> D getDataOrDefault(com.geckolib.constant.dataticket.DataTicket<D> ticket, D fallback) {
        Object v = data.get(ticket);
        return v == null ? fallback : (D) v;
    }

    /** The animation chosen in this test, or null. */
    public com.geckolib.animation.RawAnimation animation() { return animation; }

    public com.geckolib.animation.object.PlayState setAndContinue(com.geckolib.animation.RawAnimation animation) {
        // Only kept for animation() in this stub; the controller is never given it, whereas
        // GeckoLib sets it on the controller.
        this.animation = animation;
        return com.geckolib.animation.object.PlayState.CONTINUE;
    }
}
