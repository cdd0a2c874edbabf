// Stand-in for NeoForge's RenderNameTagEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** Whether and with what text an entity's name tag is drawn. */
public class RenderNameTagEvent extends Event {
    private final Entity entity;
    private final float partialTick;
    private TriState canRender = TriState.DEFAULT;
    @Nullable
    private Component content;

    public RenderNameTagEvent(Entity entity, @Nullable Component content, float partialTick) {
        this.entity = entity;
        this.content = content;
        this.partialTick = partialTick;
    }

    public Entity getEntity() {
        return entity;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public TriState canRender() {
        return canRender;
    }

    /** TRUE always draws the tag, FALSE never, DEFAULT leaves it to the game. */
    public void setCanRender(TriState canRender) {
        this.canRender = canRender;
    }

    public void setContent(@Nullable Component content) {
        this.content = content;
    }

    /** Asked first: whether the tag is drawn at all. */
    public static class CanRender extends RenderNameTagEvent {
        public CanRender(Entity entity, @Nullable Component content, float partialTick) {
            super(entity, content, partialTick);
        }
    }
}
