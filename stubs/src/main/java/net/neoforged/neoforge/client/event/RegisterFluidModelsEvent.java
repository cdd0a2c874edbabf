// Stand-in for NeoForge's RegisterFluidModelsEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus: mods give the model of each of their fluids. */
public class RegisterFluidModelsEvent extends Event implements IModBusEvent {
    private final Map<Fluid, FluidModel.Unbaked> models = new LinkedHashMap<>();

    public void register(FluidModel.Unbaked model, Fluid... fluids) {
        for (Fluid f : fluids) models.put(f, model);
    }

    @SafeVarargs
    public final void register(FluidModel.Unbaked model, net.minecraft.core.Holder<? extends Fluid>... fluids) {
        for (net.minecraft.core.Holder<? extends Fluid> f : fluids) models.put(f.value(), model);
    }

    public Map<Fluid, FluidModel.Unbaked> getModels() {
        return models;
    }
}
