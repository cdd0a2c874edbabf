/*
 * Declares the zone-4 creature entity types and their loot, weapon and crystal items on two
 * deferred registers, filling lookup maps from static blocks that run in textual order when the
 * class loads. register then attaches both registers to the mod bus and supplies each creature's
 * attributes when the attribute event fires. It also runs the Z4Loot setup steps, adds set-based
 * stat and lantern-bearer hooks, builds the spawners, installs a damage hook and listens for
 * command registration. The holders carry no value until the registers are attached and the
 * registry events have run, so get() is called only inside event listeners.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.wezens;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Lantaarnlicht;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.loot.Z4Loot;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.loot.Z4Sets;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.mob.Kust;

/**
 * Registratie van de zone-4-wezens: entity-types, hun loot- en wapen-items,
 * de zone-4-kristallen, attributen, spawners en schade-haken.
 */
public final class Z4WezensRegistry {

    /**
     * Every creature type goes into the guhs namespace, and nothing is created until this register
     * is attached to the mod bus in register.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** Registreert één zone-4-mobsoort. */
    private static <T extends Monster> DeferredHolder<EntityType<?>, EntityType<T>> mob(
            String naam, EntityType.EntityFactory<T> f, float b, float h) {
        String id = "vr_z4_mob_" + naam;
        // The registry name and the resource key both use the prefixed id, so mopperkrab becomes
        // vr_z4_mob_mopperkrab. The eye height is 80% of the height, so lampionkwal's 1.4 gives
        // 1.12.
        return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER)
                .sized(b, h).eyeHeight(h * 0.8f).clientTrackingRange(10)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    public static final DeferredHolder<EntityType<?>, EntityType<Kust.Mopperkrab>> MOPPERKRAB =
            mob("mopperkrab", Kust.Mopperkrab::new, 1.1f, 0.8f);
    public static final DeferredHolder<EntityType<?>, EntityType<Kust.Mokmeeuw>> MOKMEEUW =
            mob("mokmeeuw", Kust.Mokmeeuw::new, 0.8f, 0.8f);
    public static final DeferredHolder<EntityType<?>, EntityType<Kust.Lampionkwal>> LAMPIONKWAL =
            mob("lampionkwal", Kust.Lampionkwal::new, 0.9f, 1.4f);
    public static final DeferredHolder<EntityType<?>, EntityType<Kust.Bromvlieger>> BROMVLIEGER =
            mob("bromvlieger", Kust.Bromvlieger::new, 1.1f, 1.3f);
    public static final DeferredHolder<EntityType<?>, EntityType<Kust.Zeurslak>> ZEURSLAK =
            mob("zeurslak", Kust.Zeurslak::new, 1.0f, 1.0f);
    public static final DeferredHolder<EntityType<?>, EntityType<Kust.Koraalkobold>> KORAALKOBOLD =
            mob("koraalkobold", Kust.Koraalkobold::new, 0.6f, 0.9f);
    public static final DeferredHolder<EntityType<?>, EntityType<Kust.Pruilrob>> PRUILROB =
            mob("pruilrob", Kust.Pruilrob::new, 1.2f, 0.9f);
    public static final DeferredHolder<EntityType<?>, EntityType<Kust.Stekelpluis>> STEKELPLUIS =
            mob("stekelpluis", Kust.Stekelpluis::new, 0.8f, 0.8f);
    public static final DeferredHolder<EntityType<?>, EntityType<Kust.Mistmopje>> MISTMOPJE =
            mob("mistmopje", Kust.Mistmopje::new, 0.8f, 0.9f);
    public static final DeferredHolder<EntityType<?>, EntityType<Kust.Vliegerknecht>> VLIEGERKNECHT =
            mob("vliegerknecht", Kust.Vliegerknecht::new, 0.7f, 1.7f);

    /**
     * Maps each short name to its holder in a fixed insertion order. The static block below must
     * stay after the holder fields, because static initializers run top to bottom and an earlier
     * block would store nulls.
     */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>> SOORTEN = new LinkedHashMap<>();
    static {
        SOORTEN.put("mopperkrab", MOPPERKRAB);
        SOORTEN.put("koraalkobold", KORAALKOBOLD);
        SOORTEN.put("stekelpluis", STEKELPLUIS);
        SOORTEN.put("zeurslak", ZEURSLAK);
        SOORTEN.put("lampionkwal", LAMPIONKWAL);
        SOORTEN.put("mokmeeuw", MOKMEEUW);
        SOORTEN.put("bromvlieger", BROMVLIEGER);
        SOORTEN.put("pruilrob", PRUILROB);
        SOORTEN.put("mistmopje", MISTMOPJE);
        SOORTEN.put("vliegerknecht", VLIEGERKNECHT);
    }

    /** Stuk-id -> het geregistreerde loot-item. */
    public static final Map<String, DeferredItem<Item>> ITEMS_PER_TYPE = new LinkedHashMap<>();

    /** Registreert een stuk-item; sieraden krijgen geen harnas-eigenschappen. */
    private static DeferredItem<Item> item(String id, Slot slot) {
        // Jewellery gets plain properties capped at a stack of one. Every other slot takes its
        // properties from KernRegistry.harnasEigenschappen, using the slot and the prefixed id.
        if (slot.sieraad()) return ITEMS.registerItem(id, RijkItem::new, () -> new Item.Properties().stacksTo(1));
        return ITEMS.registerItem(id, RijkItem::new, () -> KernRegistry.harnasEigenschappen(slot, id));
    }

    static {
        // de bestaande zone-4-stukken...
        Z4Loot.STUKKEN.forEach((stukId, slot) -> ITEMS_PER_TYPE.put(stukId, item("vr_z4_mob_" + stukId, slot)));
        // ...en de nieuwe stukken.
        for (Z4Loot.Nieuw n : Z4Loot.nieuweStukken())
            ITEMS_PER_TYPE.put(n.id(),
                    ITEMS.registerItem("vr_z4_mob_" + n.id(), RijkItem::new, () -> new Item.Properties().stacksTo(1)));
    }

    /** Wapen-items zonder attribuut-modifiers. */
    public static final Map<String, DeferredItem<Item>> WAPEN_ITEMS = new LinkedHashMap<>();
    static {
        // Weapon items are registered with only the vr_z4_ prefix, unlike the vr_z4_mob_ loot
        // items, while the map keeps the bare id as its key.
        for (String id : Z4Loot.WAPENS)
            WAPEN_ITEMS.put(id, ITEMS.registerItem("vr_z4_" + id, RijkItem::new,
                    () -> new Item.Properties().stacksTo(1)
                            .component(DataComponents.ATTRIBUTE_MODIFIERS,
                                    ItemAttributeModifiers.EMPTY)));
    }

    /**
     * Each crystal is entered under its id in both Kristallen maps, so a lookup by id finds both
     * the kind and its item. The item itself is registered under the kind's separate item id and
     * stacks to 64.
     */
    private static void kristal(Kristallen.Soort s) {
        Kristallen.SOORTEN.put(s.id(), s);
        Kristallen.ITEM.put(s.id(), ITEMS.registerItem(s.itemId(),
                p -> new Kristallen.KristalItem(p, s.id()),
                () -> new Item.Properties().stacksTo(64)));
    }

    // De zone-4-kristallen.
    static {
        kristal(new Kristallen.Soort("parelkristal", Stat.VADS, 60, 0xf4e8f0, "vr_z4_kristal_parelkristal"));
        kristal(new Kristallen.Soort("zeeglas", Stat.ELEMENTWEERSTAND, 5, 0x7ad8c8, "vr_z4_kristal_zeeglas"));
    }

    private Z4WezensRegistry() {}

    /**
     * Extends the shared base attributes with this mob's movement speed and knockback resistance,
     * plus a fixed follow range of 20.
     */
    private static AttributeSupplier attr(double speed, double kb) {
        return VadsrijkMob.basisAttributen().add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.FOLLOW_RANGE, 20.0).add(Attributes.KNOCKBACK_RESISTANCE, kb).build();
    }

    /**
     * The registers must be attached before the registry events fire, or the holders above never
     * receive values.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        // The listener resolves the holders only when the event fires, by which time the entity
        // types have been registered.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(MOPPERKRAB.get(), attr(0.24, 0.5));
            e.put(MOKMEEUW.get(), attr(0.25, 0.2));
            e.put(LAMPIONKWAL.get(), attr(0.20, 0.3));
            e.put(BROMVLIEGER.get(), attr(0.25, 0.3));
            e.put(ZEURSLAK.get(), attr(0.14, 0.8));              // traag maar onstopbaar
            e.put(KORAALKOBOLD.get(), attr(0.30, 0.1));          // snel, kleine doelwit
            e.put(PRUILROB.get(), attr(0.20, 0.7));
            e.put(STEKELPLUIS.get(), attr(0.16, 0.6));
            e.put(MISTMOPJE.get(), attr(0.22, 0.2));
            e.put(VLIEGERKNECHT.get(), attr(0.28, 0.3));
        });

        Z4Loot.basisTypes();
        Z4Loot.tabellen();
        Z4Loot.kristalHaak();

        // extra stats uit de gedragen zone-4-sets.
        Spelers.EXTRA_STATS.add(Z4Sets::stats);
        // wie vier lampion-stukken draagt, telt als lantaarndrager.
        Lantaarnlicht.DRAGERS.add(p -> Z4Sets.stukken(p, "lampion") >= 4);

        // Spawners are built after the attribute listener and loot setup are in place.
        // Z4WezensSpawners.registreer adds its placement rules only on its first call.
        Z4WezensSpawners.registreer();
        haken();
        NeoForge.EVENT_BUS.addListener(Z4WezensCommando::register);
    }

    /**
     * De z4-mechanieken: mopperkrab-schild (halve schade als het schild tegen de
     * bron werkt) en schelpen-bonus (4+ stukken: +8% tegen bazen).
     */
    private static void haken() {
        // Ware schade en niet-server-werelden blijven ongemoeid.
        Schade.VOOR_KLAP.add((k, n) -> {
            LivingEntity doel = k.doel();
            LivingEntity bron = k.bron();
            // The hook receives the hit and the current amount n and returns the adjusted amount,
            // so returning n passes the hit through unchanged.
            if (!(doel.level() instanceof ServerLevel sl) || k.soort() == Schade.Soort.WAAR) return n;
            double uit = n;
            // The shield halves the damage only when the crab's own schildVoor check accepts this
            // source. The floating text appears only while the game time falls in the first 4 of
            // every 20 ticks, which limits how often it shows during repeated hits.
            if (doel instanceof Kust.Mopperkrab krab && krab.schildVoor(bron)) {
                uit *= 0.5;
                if (sl.getGameTime() % 20L < 4L)
                    Getallen.tekst(sl, krab.getX(), krab.getY() + doel.getBbHeight() + 0.3,
                            krab.getZ(), Component.translatable("vadsrijk.z4wezens.scharen"), 0.7f);
            }
            // Players wearing at least four schelpen pieces deal 8% more to bosses. This
            // multiplies whatever amount is left at this point, so 10 damage to a boss becomes
            // 10.8.
            if (bron instanceof Player p
                    && doel instanceof VadsrijkBaas && Z4Sets.stukken(p, "schelpen") >= 4)
                uit *= 1.08;
            return uit;
        });
    }
}
