package nl.qualero.guhs.feature.toveren;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.TriState;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.bank.BankAdressen;
import nl.qualero.guhs.feature.bank.BankFeature;
import nl.qualero.guhs.feature.bank.BankSleutelItem;
import nl.qualero.guhs.feature.vadskracht.Kisten;
import nl.qualero.guhs.registry.ModEntities;

import org.jspecify.annotations.Nullable;

/**
 * De spreukjes van de mod: gewone enchantments, waarvan de effecten hier via event-listeners
 * worden uitgevoerd.
 */
public final class Spreuken {

    private Spreuken() {}

    private static ResourceKey<Enchantment> key(String naam) {
        return ResourceKey.create(Registries.ENCHANTMENT, Guhs.id(naam));
    }

    public static final ResourceKey<Enchantment> MIKA_MEPPER = key("mika_mepper");
    public static final ResourceKey<Enchantment> PLUISVAL = key("pluisval");
    public static final ResourceKey<Enchantment> GLITTERZICHT = key("glitterzicht");
    public static final ResourceKey<Enchantment> SPAARGUHTJE = key("spaarguhtje");
    public static final ResourceKey<Enchantment> BAKVADS = key("bakvads");
    public static final ResourceKey<Enchantment> AAIZACHT = key("aaizacht");
    public static final ResourceKey<Enchantment> VADSVLIJT = key("vadsvlijt");
    public static final ResourceKey<Enchantment> KAASKNABBELGEUR = key("kaasknabbelgeur");

    /** Zachte blokken waarop pluisval de valschade wegneemt. */
    public static final TagKey<Block> ZACHT = TagKey.create(Registries.BLOCK, Guhs.id("toveren/zacht"));
    /** Blokken die met vadsvlijt sneller gebroken worden. */
    public static final TagKey<Block> VLIJT = TagKey.create(Registries.BLOCK, Guhs.id("toveren/vadsvlijt"));
    /** Snelheidswinst van vadsvlijt bovenop de normale breeksnelheid, per niveau. */
    static final float VLIJT_PER_NIVEAU = 2.0f;

    /** Duur van het glitterzicht-Nachtzicht in ticks. */
    static final int ZICHT_DUUR = 20 * 15;
    /** Hoe vaak we verversen; altijd vóór het aflopen, zodat het licht nooit knippert. */
    static final int ZICHT_VERNIEUW = 20 * 12;

    public static final TagKey<Enchantment> ALTAAR =
            TagKey.create(Registries.ENCHANTMENT, Guhs.id("glinsteraltaar"));
    public static final TagKey<Enchantment> ALLE =
            TagKey.create(Registries.ENCHANTMENT, Guhs.id("spreukjes/alle"));
    public static final TagKey<Enchantment> BOEKJE =
            TagKey.create(Registries.ENCHANTMENT, Guhs.id("spreukjes/boekje"));

    /** Spreuken die over duurzaamheid gaan en dus niets doen op een onbreekbaar item. */
    public static final TagKey<Enchantment> DUURZAAMHEID =
            TagKey.create(Registries.ENCHANTMENT, Guhs.id("duurzaamheid"));

    static void register(IEventBus bus) {
        bus.addListener(Spreuken::onFall);
        bus.addListener(Spreuken::onPlayerTick);
        bus.addListener(Spreuken::onDrops);
        bus.addListener(Spreuken::onPickup);
        bus.addListener(Spreuken::onDamage);
        bus.addListener(Spreuken::onBreakSpeed);
        bus.addListener(Spreuken::onJoin);
    }

    /** De Holder van een spreukje uit het enchantment-register. */
    public static Optional<Holder.Reference<Enchantment>> holder(Level level, ResourceKey<Enchantment> key) {
        // lookupOrThrow fails only if the enchantment registry itself is absent; an enchantment
        // key missing from the registry gives an empty Optional, which the niveau methods turn
        // into 0.
        return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(key);
    }

    /** Sterkte van de spreuk op dít ene item (0 = niet aanwezig). */
    public static int niveau(Level level, ResourceKey<Enchantment> key, @Nullable ItemStack stack) {
        // A null or empty stack counts as level 0, so callers need no check of their own.
        if (stack == null || stack.isEmpty()) return 0;
        return holder(level, key)
                .map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, stack))
                .orElse(0);
    }

    /** Hoogste sterkte van de spreuk op wat de entity draagt of vasthoudt (voor passieve spreuken). */
    public static int niveau(LivingEntity entity, ResourceKey<Enchantment> key) {
        return holder(entity.level(), key)
                .map(h -> EnchantmentHelper.getEnchantmentLevel(h, entity))
                .orElse(0);
    }

    /**
     * Mag deze spreuk op dit item? Een onbreekbaar item krijgt geen spreuken uit de
     * duurzaamheid-tag.
     */
    public static boolean magOp(ItemStack stack, Holder<Enchantment> enchantment) {
        // Only the pairing of an unbreakable item with a spell from the duurzaamheid tag is
        // refused; everything else passes.
        return !stack.has(DataComponents.UNBREAKABLE) || !enchantment.is(DUURZAAMHEID);
    }

    // ===================== pluisval =====================

    /** Zacht landen op kussens: de landingsschade valt weg, met een klein pluispoefje erbij. */
    static void onFall(LivingFallEvent event) {
        LivingEntity e = event.getEntity();
        // Server side only, because the particles need a ServerLevel.
        if (!(e.level() instanceof ServerLevel level)) return;
        if (niveau(e, PLUISVAL) > 0 && zachtOnder(e)) {
            // A multiplier of 0 removes all fall damage, whatever the height. The puff only shows
            // for falls over 1.5 blocks.
            event.setDamageMultiplier(0.0f);
            if (event.getDistance() > 1.5) poef(level, e);
        }
    }

    /** Staat de entity op een zacht blok, of in een zacht blok op voethoogte? */
    static boolean zachtOnder(Entity e) {
        // The second check covers a soft block the entity stands inside of, at foot height, rather
        // than on top of.
        return e.getBlockStateOn().is(ZACHT)
                || e.level().getBlockState(e.blockPosition()).is(ZACHT);
    }

    static void poef(ServerLevel level, Entity e) {
        level.sendParticles(ToverenFeature.PLUISPOEF.get(),
                e.getX(), e.getY() + 0.1, e.getZ(), 14, 0.35, 0.05, 0.35, 0.03);
        level.playSound(null, e.getX(), e.getY(), e.getZ(),
                SoundEvents.WOOL_FALL, SoundSource.PLAYERS, 0.9f, 1.3f);
    }

    // ===================== glitterzicht =====================

    /**
     * Glitterzicht: onder de grond krijgt de speler een onopvallend Nachtzicht dat steeds wordt
     * ververst. Boven de grond of zonder de spreuk verdwijnt dat Nachtzicht weer.
     */
    static void onPlayerTick(PlayerTickEvent.Post event) {
        Player p = event.getEntity();
        if (!(p.level() instanceof ServerLevel level)) return;
        // Runs only on ticks where tickCount % 20 is 7, so once per second.
        if (p.tickCount % 20 != 7) return;
        MobEffectInstance nu = p.getEffect(MobEffects.NIGHT_VISION);
        // Alleen ons eigen Nachtzicht mogen we verlengen of wegnemen.
        boolean vanOns = nu != null && nu.isAmbient() && !nu.isVisible() && nu.getDuration() <= ZICHT_DUUR;
        // Night Vision from another source (present but not vanOns) is never replaced or removed
        // here.
        if (niveau(p, GLITTERZICHT) > 0 && onderGrond(level, p.blockPosition())) {
            // Renewal happens below 240 ticks. With checks every 20 ticks, the duration stays
            // between about 220 and 300, so it never runs out while underground.
            if (nu == null || (vanOns && nu.getDuration() < ZICHT_VERNIEUW)) {
                // Arguments: amplifier 0, ambient true, particles hidden, icon shown. Ambient and
                // hidden are what vanOns tests for, so these flags must stay in step with it.
                p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION,
                        ZICHT_DUUR, 0, true, false, true));
            }
        } else if (vanOns) {
            p.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    /**
     * Ben je onder een dak dat de hemel niet ziet, en meer dan drie blokken onder het
     * wereldoppervlak?
     */
    public static boolean onderGrond(Level level, BlockPos pos) {
        // The block above pos is tested, so a roof directly overhead counts.
        if (level.canSeeSky(pos.above())) return false;
        // Example: a surface height of 70 means only Y 66 and lower count as underground.
        return pos.getY() < level.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) - 3;
    }

    // ===================== bakvads =====================

    /**
     * Bakvads: drops van een gebroken blok die een smeltrecept hebben, komen meteen gebakken uit,
     * met de ervaring van de oven erbij. Spaarguhtje stuurt de drops daarna naar de bank.
     */
    static void onDrops(BlockDropsEvent event) {
        if (!(event.getBreaker() instanceof ServerPlayer player)) return;
        ServerLevel level = event.getLevel();
        ItemStack tool = event.getTool();
        // Smelting runs before the bank step, so drops sent to the bank are already smelted.
        if (niveau(level, BAKVADS, tool) > 0) {
            float xp = 0;
            boolean gebakken = false;
            for (var drop : event.getDrops()) {
                Gebakken g = bak(level, drop.getItem());
                if (g != null) {
                    drop.setItem(g.stack());
                    xp += g.xp();
                    gebakken = true;
                }
            }
            // Het fractionele deel van de ervaring wordt willekeurig afgerond.
            int heel = Mth.floor(xp);
            // Example: xp 2.35 gives 2, plus a 35% chance of 3.
            if (level.getRandom().nextFloat() < (xp - heel)) heel++;
            // Added on top of whatever experience the block already drops.
            if (heel > 0) event.setDroppedExperience(event.getDroppedExperience() + heel);
            if (gebakken) {
                var p = event.getPos();
                level.sendParticles(ParticleTypes.SMALL_FLAME,
                        p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 4, 0.2, 0.2, 0.2, 0.01);
            }
        }
        if (niveau(level, SPAARGUHTJE, tool) > 0) {
            var bank = bank(player);
            // Without a reachable bank the drops stay in the world untouched.
            if (bank == null) return;
            boolean iets = false;
            var it = event.getDrops().iterator();
            while (it.hasNext()) {
                var drop = it.next();
                var rest = Kisten.stop(bank, drop.getItem());
                // Drops that were fully stored leave the list; partly stored ones keep only the
                // remainder.
                if (rest.getCount() != drop.getItem().getCount()) iets = true;
                if (rest.isEmpty()) it.remove();
                else drop.setItem(rest);
            }
            if (iets) klingel(player);
        }
    }

    /** Een bakresultaat en de ervaring die het oplevert. */
    record Gebakken(ItemStack stack, float xp) {}

    /**
     * Bak een stapel via het smeltrecept voor één stuk ervan. Geen recept of een leeg resultaat?
     * Dan {@code null}.
     */
    static @Nullable Gebakken bak(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        // The recipe is looked up for a single item, then scaled by the stack count.
        SingleRecipeInput input = new SingleRecipeInput(stack.copyWithCount(1));
        Optional<RecipeHolder<SmeltingRecipe>> recept =
                level.getServer().getRecipeManager().getRecipeFor(RecipeType.SMELTING, input, level);
        if (recept.isEmpty()) return null;
        ItemStack uit = recept.get().value().assemble(input);
        if (uit.isEmpty()) return null;
        return new Gebakken(
                uit.copyWithCount(Math.min(uit.getMaxStackSize(), uit.getCount() * stack.getCount())),
                recept.get().value().experience() * stack.getCount());
    }

    /**
     * Spaarguhtje: wat je oprapt met een spaarguhtje-item in de hand gaat eerst naar de bank van je
     * banksleutel, met een belletje als bevestiging. Wat daar niet in past, raap je gewoon op.
     */
    static void onPickup(ItemEntityPickupEvent.Pre event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // Respects another listener that already forbade this pickup.
        if (event.canPickup().isFalse()) return;
        ItemEntity item = event.getItemEntity();
        if (item.hasPickUpDelay() || item.isRemoved()) return; // alleen echte oprapbeurten
        if (niveau(player.level(), SPAARGUHTJE, player.getMainHandItem()) <= 0) return;
        var bank = bank(player);
        if (bank == null) return;
        ItemStack stack = item.getItem();
        ItemStack rest = Kisten.stop(bank, stack);
        int erin = stack.getCount() - rest.getCount();
        if (erin <= 0) return;
        // Only the stored count is credited to the pickup animation and stats.
        player.take(item, erin); // oprap-animatie voor het deel dat naar de bank ging
        klingel(player);
        if (rest.isEmpty()) {
            // Everything went into the bank. The entity is removed and vanilla pickup is refused,
            // so the items are not also added to the inventory.
            item.discard();
            event.setCanPickup(TriState.FALSE); // alles zit in de bank, niets meer op te rapen
        } else {
            item.setItem(rest); // de rest mag gewoon opgeraapt worden
        }
    }

    /** De opslag van de eerste bank waarvan je een geldige sleutel bij je hebt, of {@code null}. */
    static @Nullable ResourceHandler<ItemResource> bank(ServerPlayer player) {
        // Slots are scanned in order. Keys without a bank id, or whose bank or storage cannot be
        // found, are skipped, and the first usable key wins.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (!s.is(BankFeature.BANK_SLEUTEL.get())) continue;
            UUID id = BankSleutelItem.bank(s);
            if (id == null) continue;
            var be = BankAdressen.zoek(player.level().getServer(), id, true);
            if (be == null || be.getLevel() == null) continue;
            var h = Kisten.van(be.getLevel(), be.getBlockPos(), null);
            if (h != null) return h;
        }
        return null;
    }

    /** Het belletje dat een storting in de bank bevestigt. */
    static void klingel(ServerPlayer player) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS,
                0.35f, 1.7f + player.getRandom().nextFloat() * 0.2f);
    }

    // ===================== aaizacht =====================

    /**
     * Aaizacht: een speler die met dit wapen een dorper of zijn eigen tamme dier raakt, doet daar
     * geen schade mee; de klap wordt geannuleerd.
     */
    static void onDamage(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof Player player)) return;
        // Cancelling only matters on the server, which applies the damage.
        if (player.level().isClientSide()) return;
        var wapen = event.getSource().getWeaponItem();
        // Damage sources without a weapon item fall back to the main hand.
        if (wapen == null) wapen = player.getMainHandItem();
        if (niveau(player.level(), AAIZACHT, wapen) <= 0) return;
        if (beschermd(player, event.getEntity())) event.setCanceled(true);
    }

    /** Een dorper of een tam dier van deze speler. */
    public static boolean beschermd(Player player, LivingEntity doel) {
        if (doel instanceof AbstractVillager) return true;
        // The owner is compared by identity with this player, so other players' pets are not
        // protected.
        return doel instanceof OwnableEntity pet && pet.getOwner() == player;
    }

    // ===================== vadsvlijt =====================

    /**
     * Vadsvlijt: blokken uit de vadsvlijt-tag breek je sneller, per niveau van de spreuk op het
     * item in je hand. Puur een breeksnelheid-multiplier op vanille.
     */
    static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        var state = event.getState();
        if (!state.is(VLIJT)) return;
        int n = niveau(event.getEntity().level(), VADSVLIJT, event.getEntity().getMainHandItem());
        if (n > 0) {
            // Example: level 2 gives ×5 (1 + 2 × 2), applied to the speed other listeners may
            // already have changed.
            event.setNewSpeed(event.getNewSpeed() * (1.0f + VLIJT_PER_NIVEAU * n));
        }
    }

    // ===================== kaasknabbelgeur =====================

    /** Geef elke guh die de wereld binnenkomt de kaasknabbelgeur-goal. */
    static void onJoin(EntityJoinLevelEvent event) {
        // Goals only run on the server, so the client copy gets none.
        if (event.getLevel().isClientSide()) return;
        // The exact type check skips other entity types that are also GuhEntity.
        if (event.getEntity() instanceof GuhEntity guh
                && guh.getType() == ModEntities.GUH.get()) {
            KaasknabbelGeurGoal.zorgVoor(guh);
        }
    }
}
