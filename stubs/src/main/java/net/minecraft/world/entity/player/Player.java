// Stand-in for Minecraft's Player: only the members that the mod calls.
package net.minecraft.world.entity.player;

/**
 * Deals only the bare attack damage attribute as one hit; Minecraft's Player also scales it by
 * attack strength and adds criticals, sweeps, knockback and enchantment damage, none of which
 * happens here.
 */
public class Player extends net.minecraft.world.entity.Avatar {
    public Player(net.minecraft.world.entity.EntityType<? extends Player> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
    /** A player's attributes: a living entity's, with its fist, pace, reach and luck. */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.LivingEntity.createLivingAttributes()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, 1.0)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, 0.1)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.LUCK)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.BLOCK_INTERACTION_RANGE)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.ENTITY_INTERACTION_RANGE);
    }
    /** Sneaking turns a click into the secondary use. */
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    /** A riding player's legs hang down: his seat point is 0.6 above his feet. */
    @Override public net.minecraft.world.phys.Vec3 getVehicleAttachmentPoint(net.minecraft.world.entity.Entity vehicle) {
        return new net.minecraft.world.phys.Vec3(0.0, 0.6, 0.0);
    }
    /** A sneaking player does not bounce. */
    @Override public boolean isSuppressingBounce() { return isShiftKeyDown(); }
    /** Why a player could not lie down in a bed. */
    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }

    /** Gets out of bed. */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) { stopSleeping(); }
    /** How long it has slept; the stand-in counts no sleep time. */
    public int getSleepTimer() { return 0; }
    /** The command permissions; a player that is not on a server has none (a server player answers its own). */
    public net.minecraft.server.permissions.PermissionSet permissions() { return net.minecraft.server.permissions.PermissionSet.ofLevel(0); }
    /** Whether used items are kept, as in creative mode. */
    public boolean hasInfiniteMaterials() { return isCreative(); }
    /** Creative mode; a server player answers from its game mode. */
    public boolean isCreative() { return false; }

    /** Looks through a spyglass: uses one right now. */
    public boolean isScoping() { return isUsingItem() && getUseItem().is(net.minecraft.world.item.Items.SPYGLASS); }
    /** Starts the attack cooldown again; the stand-in only sets the count back. */
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }
    /** How far the attack has charged, 0 to 1; always charged here, as no ticker runs. */
    public float getAttackStrengthScale(float partialTick) { return 1.0F; }

    /** Interacts with the entity: the interaction event, then the entity itself, then the item in the hand. */
    public net.minecraft.world.InteractionResult interactOn(net.minecraft.world.entity.Entity target,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.Vec3 location) {
        var event = new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return event.getCancellationResult();
        if (isSpectator()) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.InteractionResult r = target.interact(this, hand, location);
        if (r.consumesAction()) return r;
        net.minecraft.world.item.ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && target instanceof net.minecraft.world.entity.LivingEntity living) {
            return stack.getItem().interactLivingEntity(stack, this, living, hand);
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Attacks the entity with this player's attack damage, unless a listener cancels the attack. */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) return;
        if (level() instanceof net.minecraft.server.level.ServerLevel server) {
            target.hurtServer(server, damageSources().playerAttack(this),
                    (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE));
        }
    }

    private final Inventory inventory = new Inventory(this);

    private com.mojang.authlib.GameProfile gameProfile;

    public Inventory getInventory() { return inventory; }

    /** The hands and the armour are the inventory's own slots: the main hand is the selected hotbar slot. */
    @Override
    public net.minecraft.world.item.ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        int i = inventorySlot(slot);
        return i < 0 ? super.getItemBySlot(slot) : inventory.getItem(i);
    }

    @Override
    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        int i = inventorySlot(slot);
        if (i < 0) super.setItemSlot(slot, stack);
        else inventory.setItem(i, stack == null ? net.minecraft.world.item.ItemStack.EMPTY : stack);
    }

    private int inventorySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        if (inventory == null) return -1;
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedSlot();
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFFHAND -> Inventory.SLOT_OFFHAND;
            default -> -1;
        };
    }

    private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChest = new net.minecraft.world.inventory.PlayerEnderChestContainer();

    public net.minecraft.world.inventory.PlayerEnderChestContainer getEnderChestInventory() { return enderChest; }

    /** Saves what a player file holds of its bags: the main inventory and the ender chest, each stack with its slot. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        var inv = output.list("Inventory", net.minecraft.world.ItemStackWithSlot.CODEC);
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
            if (!inventory.getItem(i).isEmpty()) inv.add(new net.minecraft.world.ItemStackWithSlot(i, inventory.getItem(i)));
        }
        var ender = output.list("EnderItems", net.minecraft.world.ItemStackWithSlot.CODEC);
        for (int i = 0; i < enderChest.getContainerSize(); i++) {
            if (!enderChest.getItem(i).isEmpty()) ender.add(new net.minecraft.world.ItemStackWithSlot(i, enderChest.getItem(i)));
        }
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) inventory.setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
        for (net.minecraft.world.ItemStackWithSlot s : input.listOrEmpty("Inventory", net.minecraft.world.ItemStackWithSlot.CODEC)) {
            if (s.isValidInContainer(Inventory.INVENTORY_SIZE)) inventory.setItem(s.slot(), s.stack());
        }
        enderChest.clearContent();
        for (net.minecraft.world.ItemStackWithSlot s : input.listOrEmpty("EnderItems", net.minecraft.world.ItemStackWithSlot.CODEC)) {
            if (s.isValidInContainer(enderChest.getContainerSize())) enderChest.setItem(s.slot(), s.stack());
        }
    }

    public com.mojang.authlib.GameProfile getGameProfile() {
        // A profile that was never set is made here from the entity's UUID with the name "Player";
        // Minecraft's Player gets its profile in its constructor instead.
        if (gameProfile == null) gameProfile = new com.mojang.authlib.GameProfile(getUUID(), "Player");
        return gameProfile;
    }

    public void setGameProfile(com.mojang.authlib.GameProfile profile) { this.gameProfile = profile; setUUID(profile.id()); }

    @Override public net.minecraft.network.chat.Component getName() { return net.minecraft.network.chat.Component.literal(getGameProfile().name()); }

    public String getScoreboardName() { return getGameProfile().name(); }

    public String getPlainTextName() { return getGameProfile().name(); }

    /** Drops a stack at the player's feet as an item entity; null for an empty stack. */
    public net.minecraft.world.entity.item.ItemEntity drop(net.minecraft.world.item.ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        // throwRandomly is ignored and the item gets no motion or pickup delay; Minecraft's throws
        // it forward or in a random direction and delays pickup.
        net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        level().addFreshEntity(e);
        return e;
    }

    /** Shows a message in chat, or above the hotbar when {@code overlay}. */
    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean overlay) {
        if (overlay && this instanceof net.minecraft.server.level.ServerPlayer sp) sp.sendOverlayMessage(message);
        else sendSystemMessage(message);
    }

    private final Abilities abilities = new Abilities();

    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();

    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();

    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(getInventory(), true, this);
    /** The open menu; the player's own inventory menu when none other is open. */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = inventoryMenu;

    public Abilities getAbilities() { return abilities; }

    public net.minecraft.world.food.FoodData getFoodData() { return foodData; }

    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return cooldowns; }

    public boolean mayBuild() { return abilities.mayBuild; }

    /** Whether the player may use the item on that face of the block: where it may build. */
    public boolean mayUseItemAt(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, net.minecraft.world.item.ItemStack stack) {
        // The stack, block and face are ignored here; Minecraft's also allows the use in adventure
        // mode when the item's rules let it act on that block.
        return mayBuild();
    }

    public void onUpdateAbilities() { }

    public boolean isLocalPlayer() { return false; }

    /**
     * Always true here; Minecraft's refuses when both players are on the same team with friendly
     * fire off.
     */
    public boolean canHarmPlayer(Player other) { return true; }

    public void closeContainer() {
        net.minecraft.world.inventory.AbstractContainerMenu open = containerMenu;
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
        if (open != inventoryMenu) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Close(this, open));
    }

    public void resetCurrentImpulseContext() { }

    /**
     * Every part shows here; Minecraft's reads the player's skin customisation flags.
     */
    public boolean isModelPartShown(PlayerModelPart part) { return true; }

    public net.minecraft.world.entity.item.ItemEntity drop(net.minecraft.world.item.ItemStack stack, boolean randomly, boolean includeThrowerName) {
        return drop(stack, randomly);
    }

    @Override public void tick() {
        super.tick();
        // Only item cooldowns advance here, so hunger never changes, unlike Minecraft's Player
        // tick.
        cooldowns.tick();
    }
    private int containerCounter;
    /** Opens the menu for this player; it stays in {@link #containerMenu} until closed. */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        // A menu that is already open is replaced without removed() or a close event; Minecraft's
        // ServerPlayer closes it first.
        containerMenu = menu;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Open(this, menu));
        return java.util.OptionalInt.of(containerCounter);
    }
    /** NeoForge's openMenu with extra data for the client: here the position is not sent anywhere. */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider, net.minecraft.core.BlockPos pos) {
        return openMenu(provider);
    }
    /** NeoForge's openMenu with extra data for the client: the data is written and dropped, as no client reads it here. */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        extraData.accept(new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), level().registryAccess()));
        return openMenu(provider);
    }

    public int experienceLevel;

    public float experienceProgress;

    public int totalExperience;

    /** Works out the display name again (after a name event listener changed it). */
    public void refreshDisplayName() { }

    /** A message above the hotbar; a server player keeps it (see ServerPlayer). */
    public void sendOverlayMessage(net.minecraft.network.chat.Component message) { }
    /** Counts up a statistic; only a server player keeps them. */
    public void awardStat(net.minecraft.stats.Stat<?> stat, int by) { }

    public void setExperienceLevels(int levels) { this.experienceLevel = Math.max(0, levels); }

    /**
     * Only the level is kept at zero or above; Minecraft's also clears progress and total
     * experience when the levels drop below zero.
     */
    public void giveExperienceLevels(int levels) { setExperienceLevels(experienceLevel + levels); }

    public double blockInteractionRange() { return getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ENTITY_INTERACTION_RANGE); }

    /** Whether the entity's box lies within reach of the eyes, plus {@code buffer} blocks. */
    public boolean isWithinEntityInteractionRange(net.minecraft.world.entity.Entity entity, double buffer) {
        if (entity.isRemoved()) return false;
        net.minecraft.world.phys.AABB box = entity.getBoundingBox();
        net.minecraft.world.phys.Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(box.minX - eye.x, eye.x - box.maxX), 0.0);
        double dy = Math.max(Math.max(box.minY - eye.y, eye.y - box.maxY), 0.0);
        double dz = Math.max(Math.max(box.minZ - eye.z, eye.z - box.maxZ), 0.0);
        double r = entityInteractionRange() + buffer;
        return dx * dx + dy * dy + dz * dz < r * r;
    }
}
