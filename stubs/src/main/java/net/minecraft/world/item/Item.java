// Stand-in for Minecraft's Item: only the members that the mod calls.
package net.minecraft.world.item;

public class Item implements net.minecraft.world.level.ItemLike {
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        net.minecraft.world.item.Rarity rarity = net.minecraft.world.item.Rarity.COMMON;
        net.minecraft.resources.ResourceKey<Item> id;
        String descriptionPrefix = "item";
        final java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> components = new java.util.LinkedHashMap<>();

        public Properties stacksTo(int max) { this.maxStackSize = max; return this; }
        public Properties useCooldown(float seconds) { return component(net.minecraft.core.component.DataComponents.USE_COOLDOWN, new net.minecraft.world.item.component.UseCooldown(seconds)); }
        /** After use the item turns into this one (a bowl for a stew). */
        public Properties usingConvertsTo(Item item) { return component(net.minecraft.core.component.DataComponents.USE_REMAINDER, new net.minecraft.world.item.component.UseRemainder(new ItemStack(item))); }

        public Properties durability(int damage) { this.maxDamage = damage; this.maxStackSize = 1; return this; }

        public Properties rarity(net.minecraft.world.item.Rarity rarity) { this.rarity = rarity; return this; }

        /** Food is eaten as the game's default food is (1.6 seconds). */
        public Properties food(net.minecraft.world.food.FoodProperties food) {
            return food(food, net.minecraft.world.item.component.Consumables.defaultFood().build());
        }

        public Properties food(net.minecraft.world.food.FoodProperties food, net.minecraft.world.item.component.Consumable consumable) {
            return component(net.minecraft.core.component.DataComponents.FOOD, food).component(net.minecraft.core.component.DataComponents.CONSUMABLE, consumable);
        }

        public <T> Properties component(net.minecraft.core.component.DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties setId(net.minecraft.resources.ResourceKey<Item> id) { this.id = id; return this; }

        public Properties useBlockDescriptionPrefix() { this.descriptionPrefix = "block"; return this; }

        public Properties useItemDescriptionPrefix() { this.descriptionPrefix = "item"; return this; }
        boolean fireResistant;
        Item craftRemainder;
        net.minecraft.world.entity.EntityType<?> spawnEggType;

        /** A dropped stack of the item is not hurt by fire or lava. */
        public Properties fireResistant() {
            this.fireResistant = true;
            return component(net.minecraft.core.component.DataComponents.DAMAGE_RESISTANT,
                    new net.minecraft.world.item.component.DamageResistant(net.minecraft.tags.DamageTypeTags.IS_FIRE));
        }

        public Properties craftRemainder(Item item) { this.craftRemainder = item; return this; }

        public Properties spawnEgg(net.minecraft.world.entity.EntityType<?> type) { this.spawnEggType = type; return this; }

        /** A sword of this material: its durability and repair item, with the given damage and speed. */
        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            return material.applyToolProperties(this, null, attackDamage, attackSpeed, 0.0F);
        }

        public Properties pickaxe(ToolMaterial material, float attackDamage, float attackSpeed) {
            return material.applyToolProperties(this, net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE, attackDamage, attackSpeed, 0.0F);
        }

        /** Armor of this material for the given slot: its durability is the slot unit times the material factor. */
        public Properties humanoidArmor(net.minecraft.world.item.equipment.ArmorMaterial material, net.minecraft.world.item.equipment.ArmorType type) {
            // Only durability and stack size are set here; Minecraft's also makes the item
            // equippable in that slot and adds the armour's attribute modifiers, enchantability
            // and repair items.
            return durability(type.getDurability(material.durability())).stacksTo(1);
        }
    
        public Properties jukeboxPlayable(net.minecraft.resources.ResourceKey<net.minecraft.world.item.JukeboxSong> song) {
            return component(net.minecraft.core.component.DataComponents.JUKEBOX_PLAYABLE, new net.minecraft.world.item.JukeboxPlayable(song));
        }
}
    public static class TooltipContext {
        public static final TooltipContext EMPTY = new TooltipContext();
    }

    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    @Override
    public Item asItem() { return this; }

    /** The components every stack of this item starts with. */
    public java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> defaultComponents() {
        return properties.components;
    }

    public int getDefaultMaxStackSize() { return properties.maxStackSize; }

    public int getMaxDamage() { return properties.maxDamage; }

    public net.minecraft.world.item.Rarity rarity() { return properties.rarity; }

    public String getDescriptionId() {
        // Without an id this stub gives an unregistered key, where Minecraft refuses to build an
        // item that has no id.
        if (properties.id == null) return properties.descriptionPrefix + ".unregistered";
        net.minecraft.resources.Identifier id = properties.id.identifier();
        return properties.descriptionPrefix + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public net.minecraft.network.chat.Component getName(ItemStack stack) {
        // Translates the description id directly; Minecraft reads the stack's item name component
        // instead.
        return net.minecraft.network.chat.Component.translatable(getDescriptionId());
    }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    /** What stays behind in the grid when this item is used in crafting, or an empty stack if nothing does. */
    public ItemStack getCraftingRemainder(ItemStack stack) {
        return properties.craftRemainder == null ? ItemStack.EMPTY : new ItemStack(properties.craftRemainder);
    }

    /**
     * Always false here; Minecraft shows the glint on an enchanted stack.
     */
    public boolean isFoil(ItemStack stack) { return false; }

    /** The picture shown in the tooltip under the name; none for a plain item. */
    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage(ItemStack stack) { return java.util.Optional.empty(); }

    @Override
    public String toString() {
        return properties.id == null ? "unregistered item" : properties.id.identifier().toString();
    }
    /** A consumable (food, drink) starts being eaten or drunk, if the player may (food wants hunger); other items do nothing. */
    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        net.minecraft.world.item.component.Consumable c = stack.get(net.minecraft.core.component.DataComponents.CONSUMABLE);
        // Items without a consumable component pass here; Minecraft's also equips an item that has
        // an equippable component.
        if (c == null) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.food.FoodProperties food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        if (food != null && !food.canAlwaysEat() && !player.isCreative() && !player.getFoodData().needsFood()) return net.minecraft.world.InteractionResult.FAIL;
        if (c.consumeTicks() <= 0) {
            player.setItemInHand(hand, stack.finishUsingItem(level, player));
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        player.startUsingItem(hand);
        return net.minecraft.world.InteractionResult.CONSUME;
    }
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }
    /** Eating or drinking a consumable uses one up; other items stay as they are. */
    public ItemStack finishUsingItem(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity) {
        // Only one is used up: this stub applies no food, effects, sound or use remainder, all of
        // which Minecraft's consumable applies.
        if (stack.get(net.minecraft.core.component.DataComponents.CONSUMABLE) != null) stack.consume(1, entity);
        return stack;
    }
    public boolean releaseUsing(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity, int timeLeft) {
        return false;
    }
    /** How many ticks using the stack takes: a consumable's eating or drinking time, else none. */
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity entity) {
        net.minecraft.world.item.component.Consumable c = stack.get(net.minecraft.core.component.DataComponents.CONSUMABLE);
        return c != null ? c.consumeTicks() : 0;
    }
    /** The animation of a consumable (eating, drinking), else none. */
    public net.minecraft.world.item.ItemUseAnimation getUseAnimation(ItemStack stack) {
        net.minecraft.world.item.component.Consumable c = stack.get(net.minecraft.core.component.DataComponents.CONSUMABLE);
        return c != null ? c.animation() : net.minecraft.world.item.ItemUseAnimation.NONE;
    }
    public void inventoryTick(ItemStack stack, net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.EquipmentSlot slot) {
    }
    public boolean onDroppedByPlayer(ItemStack item, net.minecraft.world.entity.player.Player player) {
        return true;
    }
    public boolean onEntityItemUpdate(ItemStack stack, net.minecraft.world.entity.item.ItemEntity entity) {
        return false;
    }
    /** How fast the stack mines the block: by its tool component, else 1. */
    public float getDestroySpeed(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.world.item.component.Tool tool = stack.get(net.minecraft.core.component.DataComponents.TOOL);
        return tool != null ? tool.getMiningSpeed(state) : 1.0F;
    }
    /** Whether mining the block with the stack drops it: by its tool component. */
    public boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.world.item.component.Tool tool = stack.get(net.minecraft.core.component.DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }
    /** Called when a dropped stack of this item is destroyed (burnt, blown up, fallen out). */
    public void onDestroyed(net.minecraft.world.entity.item.ItemEntity itemEntity) {
    }
    /** Adds the lines shown under the name; the console shows none. */
    public void appendHoverText(ItemStack stack, TooltipContext context, net.minecraft.world.item.component.TooltipDisplay display,
            java.util.function.Consumer<net.minecraft.network.chat.Component> tooltip, net.minecraft.world.item.TooltipFlag flag) {
    }

    /** Whether a stack of this item may go inside an item that holds items (a box, a bundle). */
    public boolean canFitInsideContainerItems() { return true; }
    public net.minecraft.world.InteractionResult interactLivingEntity(ItemStack stack, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Whether a stack of this item can do the action; a plain item can do none. */
    public boolean canPerformAction(ItemInstance stack, net.neoforged.neoforge.common.ItemAbility ability) { return false; }
}
