// Stand-in for Minecraft's ItemStack: only the members that the mod calls.
package net.minecraft.world.item;

public final class ItemStack implements net.minecraft.core.component.DataComponentGetter, ItemInstance {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** Saves a stack as {id, count, components: {custom_data}}; what the mod writes it reads back. */
    public static final com.mojang.serialization.Codec<ItemStack> CODEC = net.minecraft.nbt.CompoundTag.CODEC.xmap(
            ItemStack::load, ItemStack::save);

    private final Item item;
    private int count;
    /** The changes against the item's own components; an empty Optional removes one. */
    private final java.util.Map<net.minecraft.core.component.DataComponentType<?>, java.util.Optional<Object>> patch =
            new java.util.LinkedHashMap<>();

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(net.minecraft.world.level.ItemLike item) {
        this(item, 1);
    }

    public ItemStack(net.minecraft.world.level.ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(net.minecraft.core.Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(net.minecraft.core.Holder<Item> item, int count) {
        this(item.value(), count);
    }

    /** A registered item is both an ItemLike and a holder; this picks one for it. */
    public ItemStack(net.neoforged.neoforge.registries.DeferredItem<?> item) {
        this((net.minecraft.world.level.ItemLike) item, 1);
    }

    public ItemStack(net.neoforged.neoforge.registries.DeferredItem<?> item, int count) {
        this((net.minecraft.world.level.ItemLike) item, count);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || count <= 0 || item == Items.AIR;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public net.minecraft.core.Holder<Item> getItemHolder() {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.wrapAsHolder(getItem());
    }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    /** Takes up to {@code n} off this stack into a new one. */
    public ItemStack split(int n) {
        int i = Math.min(n, getCount());
        ItemStack uit = copyWithCount(i);
        shrink(i);
        return uit;
    }

    /** Uses up {@code n}, unless the entity is a player in creative mode. */
    public void consume(int n, net.minecraft.world.entity.LivingEntity entity) {
        if (!(entity instanceof net.minecraft.world.entity.player.Player p) || !p.hasInfiniteMaterials()) shrink(n);
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.patch.putAll(patch);
        return c;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    public boolean is(Item item) { return getItem() == item; }

    public boolean is(net.minecraft.tags.TagKey<Item> tag) {
        for (net.minecraft.core.Holder<Item> h : net.minecraft.core.registries.BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
            if (h.value() == getItem()) return true;
        }
        return false;
    }

    public boolean is(net.minecraft.core.Holder<Item> holder) { return holder.value() == getItem(); }

    public boolean is(java.util.function.Predicate<net.minecraft.core.Holder<Item>> test) { return test.test(getItemHolder()); }

    /**
     * Reads only the item's default and ignores a max-stack-size component set on this stack,
     * which the game's ItemStack honours.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    /**
     * Any damageable item counts as unstackable here, while the game refuses only damageable
     * stacks that are already damaged.
     */
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }

    /**
     * Also taken from the item alone, so a max-damage component changed on this stack is ignored,
     * unlike in the game.
     */
    public int getMaxDamage() { return getItem().getMaxDamage(); }

    /** Wears the stack by this much; when it breaks it is used up. Players in creative wear nothing. */
    public void hurtAndBreak(int amount, net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0
                || entity instanceof net.minecraft.world.entity.player.Player p && p.hasInfiniteMaterials()) return;
        // Takes the full amount, with no break event or sound; in the game, Unbreaking and other
        // durability enchantments can reduce it.
        int d = getDamageValue() + amount;
        if (d >= getMaxDamage()) shrink(1);
        else setDamageValue(d);
    }

    public boolean isDamageableItem() { return getMaxDamage() > 0 && !has(net.minecraft.core.component.DataComponents.UNBREAKABLE); }

    public int getDamageValue() { return Math.clamp(getOrDefault(net.minecraft.core.component.DataComponents.DAMAGE, 0), 0, Math.max(0, getMaxDamage())); }

    public void setDamageValue(int damage) { set(net.minecraft.core.component.DataComponents.DAMAGE, Math.clamp(damage, 0, Math.max(0, getMaxDamage()))); }

    /** Adds the enchantment at the level, or raises it to that level. */
    public void enchant(net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
        var m = new net.minecraft.world.item.enchantment.ItemEnchantments.Mutable(
                getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS, net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY));
        m.upgrade(enchantment, level);
        set(net.minecraft.core.component.DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    public boolean isEnchanted() {
        return !getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS, net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY).isEmpty();
    }

    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) { return getItem().useOn(context); }
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return getItem().getDestroySpeed(this, state); }
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return getItem().isCorrectToolForDrops(this, state); }
    public net.minecraft.world.InteractionResult interactLivingEntity(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, target, hand);
    }

    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /** Finishes using the stack; its use cooldown, if it has one, then starts for a player. */
    public ItemStack finishUsingItem(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity) {
        ItemStack before = copy();
        ItemStack rest = getItem().finishUsingItem(this, level, entity);
        net.minecraft.world.item.component.UseCooldown uc = before.get(net.minecraft.core.component.DataComponents.USE_COOLDOWN);
        if (uc != null && entity instanceof net.minecraft.world.entity.player.Player p) p.getCooldowns().addCooldown(before, uc.ticks());
        return rest;
    }

    /**
     * Taken from the item only; the game reads the rarity component and raises it one step for an
     * enchanted stack.
     */
    public net.minecraft.world.item.Rarity getRarity() { return getItem().rarity(); }

    /**
     * The glint-override component is ignored here, while the game lets it force the glint on or
     * off.
     */
    public boolean hasFoil() { return getItem().isFoil(this); }

    /** The custom name, else the item's own name. */
    /** The picture shown in the tooltip (a bundle's contents); no item of the stand-in has one. */
    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() {
        return java.util.Optional.empty();
    }

    /** The name given to this stack, or null when it has none. */
    public net.minecraft.network.chat.Component getCustomName() {
        return get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
    }

    public net.minecraft.network.chat.Component getHoverName() {
        net.minecraft.network.chat.Component naam = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        return naam != null ? naam : getItem().getName(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(net.minecraft.core.component.DataComponentType<? extends T> type) {
        java.util.Optional<Object> eigen = patch.get(type);
        if (eigen != null) return (T) eigen.orElse(null);
        return isEmpty() ? null : (T) item.defaultComponents().get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(net.minecraft.core.component.DataComponentType<T> type, T value) {
        T oud = get(type);
        if (value == null) patch.put(type, java.util.Optional.empty());
        else patch.put(type, java.util.Optional.of(value));
        return oud;
    }

    public <T> T remove(net.minecraft.core.component.DataComponentType<? extends T> type) {
        T oud = get(type);
        patch.put(type, java.util.Optional.empty());
        return oud;
    }

    public <T> T update(net.minecraft.core.component.DataComponentType<T> type, T fallback,
            java.util.function.UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, fallback)));
    }

    /** What this stack changes against its item; empty for a plain stack. */
    public java.util.Map<net.minecraft.core.component.DataComponentType<?>, java.util.Optional<Object>> getComponentsPatch() {
        return java.util.Collections.unmodifiableMap(patch);
    }

    public boolean isComponentsPatchEmpty() { return patch.isEmpty(); }

    /** Whether the item can do this action (strip, scrape, wax off...). */
    public boolean canPerformAction(net.neoforged.neoforge.common.ItemAbility ability) { return getItem().canPerformAction(this, ability); }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    private net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        // An empty stack saves as an empty tag, and load turns it back into EMPTY; the game's
        // CODEC refuses an empty stack outright.
        if (isEmpty()) return t;
        t.putString("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item)));
        t.putInt("count", count);
        // Every saved component of the patch under its name; a removed one as "!name".
        net.minecraft.nbt.CompoundTag c = new net.minecraft.nbt.CompoundTag();
        patch.forEach((type, value) -> {
            net.minecraft.resources.Identifier key = net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (key == null || type.isTransient()) return;
            if (value.isEmpty()) c.put("!" + key, new net.minecraft.nbt.CompoundTag());
            else {
                net.minecraft.nbt.Tag v = encode(type, value.get());
                if (v != null) c.put(key.toString(), v);
            }
        });
        if (!c.isEmpty()) t.put("components", c);
        return t;
    }

    private static ItemStack load(net.minecraft.nbt.CompoundTag t) {
        String id = t.getStringOr("id", "");
        if (id.isEmpty()) return EMPTY;
        Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(id));
        ItemStack s = new ItemStack(item, t.getIntOr("count", 1));
        net.minecraft.nbt.CompoundTag c = t.getCompoundOrEmpty("components");
        for (String k : c.keySet()) {
            boolean weg = k.startsWith("!");
            net.minecraft.core.component.DataComponentType<?> type = net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE
                    .getValue(net.minecraft.resources.Identifier.parse(weg ? k.substring(1) : k));
            if (type == null || type.isTransient()) continue;
            if (weg) s.remove(type);
            else decode(s, type, c.get(k));
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    private static <T> net.minecraft.nbt.Tag encode(net.minecraft.core.component.DataComponentType<T> type, Object value) {
        return type.codec().encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, (T) value).result().orElse(null);
    }

    private static <T> void decode(ItemStack s, net.minecraft.core.component.DataComponentType<T> type, net.minecraft.nbt.Tag tag) {
        type.codec().parse(net.minecraft.nbt.NbtOps.INSTANCE, tag).result().ifPresent(v -> s.set(type, v));
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    /** A copy of this stack, leaving this one empty. */
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        setCount(0);
        return c;
    }
    public static final com.mojang.serialization.Codec<ItemStack> SINGLE_ITEM_CODEC = CODEC.xmap(s -> s.copyWithCount(1), s -> s.copyWithCount(1));
    /**
     * Built on the NBT form of CODEC, so the bytes differ from the game's, which writes count,
     * item and component patch directly; only this stub's own codecs read them.
     */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC =
            net.minecraft.network.codec.ByteBufCodecs.fromCodecWithRegistries(CODEC);

    public boolean canFitInsideContainerItems() { return getItem().canFitInsideContainerItems(); }
    /** Can this enchantment go on this item? The stand-in knows no item lists: every item takes every enchantment. */
    public boolean supportsEnchantment(net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment) { return !isEmpty(); }

    /** Like {@link #STREAM_CODEC}, and an empty stack too: a flag first, then the stack if any. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of((buf, s) -> {
                // A boolean flag leads here, whereas the game's optional codec writes a count of
                // zero for an empty stack.
                buf.writeBoolean(!s.isEmpty());
                if (!s.isEmpty()) STREAM_CODEC.encode(buf, s);
            }, buf -> buf.readBoolean() ? STREAM_CODEC.decode(buf) : EMPTY);

    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, java.util.List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC =
            OPTIONAL_STREAM_CODEC.apply(net.minecraft.network.codec.ByteBufCodecs.list());
}
