// Stand-in for Minecraft's Equippable: only the members that the mod calls.
package net.minecraft.world.item.equipment;

public record Equippable(net.minecraft.world.entity.EquipmentSlot slot,
        net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> equipSound,
        java.util.Optional<net.minecraft.resources.ResourceKey<EquipmentAsset>> assetId,
        boolean damageOnHurt) {

    public static Builder builder(net.minecraft.world.entity.EquipmentSlot slot) {
        return new Builder(slot);
    }

    public static final class Builder {
        private final net.minecraft.world.entity.EquipmentSlot slot;
        /**
         * Stays null unless set; the game's builder starts it at the generic armor-equip sound.
         */
        private net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> equipSound;
        private java.util.Optional<net.minecraft.resources.ResourceKey<EquipmentAsset>> assetId = java.util.Optional.empty();
        private boolean damageOnHurt = true;

        private Builder(net.minecraft.world.entity.EquipmentSlot slot) {
            this.slot = slot;
        }

        public Builder setEquipSound(net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound) {
            this.equipSound = sound;
            return this;
        }

        public Builder setAsset(net.minecraft.resources.ResourceKey<EquipmentAsset> asset) {
            this.assetId = java.util.Optional.of(asset);
            return this;
        }

        public Builder setDamageOnHurt(boolean damageOnHurt) {
            this.damageOnHurt = damageOnHurt;
            return this;
        }

        public Equippable build() {
            return new Equippable(slot, equipSound, assetId, damageOnHurt);
        }
    }
}
