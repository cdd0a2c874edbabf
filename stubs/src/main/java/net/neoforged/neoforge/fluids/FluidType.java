// Stand-in for NeoForge's FluidType: only the members that the mod calls.
package net.neoforged.neoforge.fluids;

/** What a fluid is like: its name, whether one can swim in it, its density and more. */
public class FluidType {
    private final Properties properties;

    public FluidType(Properties properties) {
        this.properties = properties;
    }

    public String getDescriptionId() { return properties.descriptionId; }
    public int getLightLevel() { return properties.lightLevel; }
    public int getDensity() { return properties.density; }
    public int getViscosity() { return properties.viscosity; }
    public int getTemperature() { return properties.temperature; }
    public boolean canSwim(net.minecraft.world.entity.Entity entity) { return properties.canSwim; }
    public boolean canDrownIn(net.minecraft.world.entity.LivingEntity entity) { return properties.canDrown; }
    public boolean canExtinguish(net.minecraft.world.entity.Entity entity) { return properties.canExtinguish; }

    public static final class Properties {
        /**
         * With no id set, this stub gives the fixed text "fluid", while NeoForge makes the
         * description id from the type's registry name.
         */
        String descriptionId = "fluid";
        boolean canSwim = true;
        boolean canDrown = true;
        boolean canExtinguish;
        /**
         * This stub stores boating, path type and sounds but reads none of them back, while
         * NeoForge's FluidType gives them out through getters such as getSound.
         */
        boolean supportsBoating;
        net.minecraft.world.level.pathfinder.PathType pathType = net.minecraft.world.level.pathfinder.PathType.WATER;
        final java.util.Map<net.neoforged.neoforge.common.SoundAction, net.minecraft.sounds.SoundEvent> sounds = new java.util.HashMap<>();
        int lightLevel;
        int density = 1000;
        int viscosity = 1000;
        int temperature = 300;

        private Properties() {}

        public static Properties create() { return new Properties(); }

        public Properties descriptionId(String id) { this.descriptionId = id; return this; }
        public Properties canSwim(boolean b) { this.canSwim = b; return this; }
        public Properties canDrown(boolean b) { this.canDrown = b; return this; }
        public Properties canExtinguish(boolean b) { this.canExtinguish = b; return this; }
        public Properties supportsBoating(boolean b) { this.supportsBoating = b; return this; }
        public Properties pathType(net.minecraft.world.level.pathfinder.PathType t) { this.pathType = t; return this; }
        public Properties sound(net.neoforged.neoforge.common.SoundAction action, net.minecraft.sounds.SoundEvent sound) { sounds.put(action, sound); return this; }
        public Properties lightLevel(int l) { this.lightLevel = l; return this; }
        public Properties density(int d) { this.density = d; return this; }
        public Properties viscosity(int v) { this.viscosity = v; return this; }
        public Properties temperature(int t) { this.temperature = t; return this; }
    }

    /** Moves an entity that swims in this fluid; false leaves it to the plain movement. */
    public boolean move(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.phys.Vec3 movementVector, double gravity) {
        return false;
    }
}
