// Stand-in for NeoForge's RegisterRenderStateModifiersEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.renderstate;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus: mods add to the render states that the game's renderers fill. */
public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    private final List<AvatarRenderStateModifier> avatarModifiers = new ArrayList<>();

    public void registerAvatarEntityModifier(AvatarRenderStateModifier modifier) {
        avatarModifiers.add(modifier);
    }

    public List<AvatarRenderStateModifier> getAvatarModifiers() {
        return avatarModifiers;
    }
}
