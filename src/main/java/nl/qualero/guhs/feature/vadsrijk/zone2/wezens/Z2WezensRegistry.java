/*
 * Registers fourteen hostile zone 2 mob types, three ambient critter types and one item per zone 2
 * loot piece, then wires them into the game. register(modBus) has to be called with the mod event
 * bus. It attaches both deferred registers and the attribute listener, sets up loot, adds extra
 * stat sources, places spawners, installs the damage hooks, posts a tick task and adds game-bus
 * listeners. Entity holders are only resolved with get() inside the attribute event, after the
 * registers have fired. The hooks in haken() change a hit's amount before it lands (hidden mobs,
 * mirror guard, mika set, freezing) and react after it lands (splinterling, kristal set).
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.RijkItem;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.wezens.Weerkaatsen;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Loot;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Sets;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Burcht;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Critter;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Galm;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Kloof;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Meer;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Z2Wezen;
import nl.qualero.guhs.world.TikWacht;

/** Entiteitstypes, attributen, loot-items en schade-haken voor de zone 2-wezens. */
public final class Z2WezensRegistry {

    /**
     * Entries only become real once ENTITIES.register(modBus) runs in register(); the mob fields
     * below read it during static init, so it must stay declared above them.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("guhs");

    /**
     * Registers a monster type under "vr_z2_mob_" + naam with width b and height h, and an eye
     * height at 80% of h (h 2.1 gives 1.68). The builder sits in the supplier, so the type is
     * built when the registry fires, not when this class loads.
     */
    private static <T extends Monster> DeferredHolder<EntityType<?>, EntityType<T>> mob(
            String naam, EntityType.EntityFactory<T> f, float b, float h) {
        String id = "vr_z2_mob_" + naam;
        return ENTITIES.register(id, () -> EntityType.Builder.of(f, MobCategory.MONSTER)
                .sized(b, h).eyeHeight(h * 0.8F).clientTrackingRange(10)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /**
     * The factory lambda passes vliegt into the Critter constructor, so one class serves both
     * ground and flying critters; unlike mob() it sets no eye height and uses tracking range 8
     * instead of 10.
     */
    private static DeferredHolder<EntityType<?>, EntityType<Critter>> critter(
            String naam, boolean vliegt, float b, float h) {
        String id = "vr_z2_mob_" + naam;
        return ENTITIES.register(id, () -> EntityType.Builder.<Critter>of(
                        (t, l) -> new Critter(t, l, vliegt), MobCategory.AMBIENT)
                .sized(b, h).clientTrackingRange(8)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /**
     * Static initialisers run in textual order, so each of these calls to mob() relies on ENTITIES
     * already being assigned above.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Galm.Splinterling>> SPLINTERLING =
            mob("splinterling", Galm.Splinterling::new, 1.2F, 2.1F);
    public static final DeferredHolder<EntityType<?>, EntityType<Galm.Galmvleermuis>> GALMVLEERMUIS =
            mob("galmvleermuis", Galm.Galmvleermuis::new, 0.9F, 0.8F);
    public static final DeferredHolder<EntityType<?>, EntityType<Galm.Sneeuwknabbelaar>> SNEEUWKNABBELAAR =
            mob("sneeuwknabbelaar", Galm.Sneeuwknabbelaar::new, 0.9F, 0.95F);
    public static final DeferredHolder<EntityType<?>, EntityType<Galm.Kristalnaaldkruiper>> KRISTALNAALDKRUIPER =
            mob("kristalnaaldkruiper", Galm.Kristalnaaldkruiper::new, 1.1F, 0.8F);

    public static final DeferredHolder<EntityType<?>, EntityType<Meer.IJzelgeest>> IJZELGEEST =
            mob("ijzelgeest", Meer.IJzelgeest::new, 0.8F, 1.7F);
    public static final DeferredHolder<EntityType<?>, EntityType<Meer.Schotsbijter>> SCHOTSBIJTER =
            mob("schotsbijter", Meer.Schotsbijter::new, 1.4F, 1.1F);
    public static final DeferredHolder<EntityType<?>, EntityType<Meer.VersteendeWacht>> VERSTEENDE_WACHT =
            mob("versteende_wacht", Meer.VersteendeWacht::new, 1.1F, 2.5F);
    public static final DeferredHolder<EntityType<?>, EntityType<Meer.Ijspuffer>> IJSPUFFER =
            mob("ijspuffer", Meer.Ijspuffer::new, 1.0F, 1.0F);

    public static final DeferredHolder<EntityType<?>, EntityType<Kloof.MikaMijnwerker>> MIKA_MIJNWERKER =
            mob("mika_mijnwerker", Kloof.MikaMijnwerker::new, 0.7F, 1.6F);
    public static final DeferredHolder<EntityType<?>, EntityType<Kloof.MikaBoorder>> MIKA_BOORDER =
            mob("mika_boorder", Kloof.MikaBoorder::new, 0.8F, 1.6F);
    public static final DeferredHolder<EntityType<?>, EntityType<Kloof.Kloofgier>> KLOOFGIER =
            mob("kloofgier", Kloof.Kloofgier::new, 1.2F, 1.1F);
    public static final DeferredHolder<EntityType<?>, EntityType<Kloof.Kristalspin>> KRISTALSPIN =
            mob("kristalspin", Kloof.Kristalspin::new, 1.5F, 0.9F);

    public static final DeferredHolder<EntityType<?>, EntityType<Burcht.Spiegelwacht>> SPIEGELWACHT =
            mob("spiegelwacht", Burcht.Spiegelwacht::new, 1.0F, 2.4F);
    public static final DeferredHolder<EntityType<?>, EntityType<Burcht.Scherfgeest>> SCHERFGEEST =
            mob("scherfgeest", Burcht.Scherfgeest::new, 0.9F, 1.2F);

    public static final DeferredHolder<EntityType<?>, EntityType<Critter>> SNEEUWHAAS =
            critter("sneeuwhaas", false, 0.5F, 0.55F);
    public static final DeferredHolder<EntityType<?>, EntityType<Critter>> IJSVOGEL =
            critter("ijsvogel", true, 0.45F, 0.45F);
    public static final DeferredHolder<EntityType<?>, EntityType<Critter>> KRISTALMOT =
            critter("kristalmot", true, 0.4F, 0.35F);

    /** Naam → entiteitstype van elk vijandig zone 2-wezen, in registratievolgorde. */
    public static final Map<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>> SOORTEN =
            new LinkedHashMap<>();
    static {
        // Each key is the naam given to mob(), so the registry id of an entry is "vr_z2_mob_" +
        // key.
        SOORTEN.put("splinterling", SPLINTERLING);
        SOORTEN.put("galmvleermuis", GALMVLEERMUIS);
        SOORTEN.put("sneeuwknabbelaar", SNEEUWKNABBELAAR);
        SOORTEN.put("kristalnaaldkruiper", KRISTALNAALDKRUIPER);
        SOORTEN.put("ijzelgeest", IJZELGEEST);
        SOORTEN.put("schotsbijter", SCHOTSBIJTER);
        SOORTEN.put("versteende_wacht", VERSTEENDE_WACHT);
        SOORTEN.put("ijspuffer", IJSPUFFER);
        SOORTEN.put("mika_mijnwerker", MIKA_MIJNWERKER);
        SOORTEN.put("mika_boorder", MIKA_BOORDER);
        SOORTEN.put("kloofgier", KLOOFGIER);
        SOORTEN.put("kristalspin", KRISTALSPIN);
        SOORTEN.put("spiegelwacht", SPIEGELWACHT);
        SOORTEN.put("scherfgeest", SCHERFGEEST);
    }
    /**
     * The three ambient critters, keyed by the same naam as in critter() and kept out of SOORTEN,
     * which holds the hostile types.
     */
    public static final Map<String, DeferredHolder<EntityType<?>, EntityType<Critter>>> CRITTERS =
            new LinkedHashMap<>();
    static {
        CRITTERS.put("sneeuwhaas", SNEEUWHAAS);
        CRITTERS.put("ijsvogel", IJSVOGEL);
        CRITTERS.put("kristalmot", KRISTALMOT);
    }

    /** Eén item per lootstuk uit {@link Z2Loot#STUKKEN}: sieraden los, de rest als harnas. */
    public static final Map<String, DeferredItem<Item>> ITEMS_PER_TYPE = new LinkedHashMap<>();
    static {
        // Runs during static init, so only what Z2Loot.STUKKEN holds at that moment gets an item.
        // The registered id is "vr_z2_mob_" + loot id, while the map key stays the bare loot id.
        Z2Loot.STUKKEN.forEach((id, slot) ->
                ITEMS_PER_TYPE.put(id, item("vr_z2_mob_" + id, slot)));
    }

    /**
     * Both branches use RijkItem. A jewellery slot gets plain properties with a stack size of 1,
     * and every other slot takes its properties from KernRegistry.harnasEigenschappen for that
     * slot and id.
     */
    private static DeferredItem<Item> item(String id, Slot slot) {
        if (slot.sieraad()) {
            return ITEMS.registerItem(id, RijkItem::new, () -> new Item.Properties().stacksTo(1));
        }
        return ITEMS.registerItem(id, RijkItem::new,
                () -> KernRegistry.harnasEigenschappen(slot, id));
    }

    private Z2WezensRegistry() {}

    /**
     * Starts from VadsrijkMob.basisAttributen() and sets three values. For example, attr(0.20,
     * 16.0, 0.90) gives speed 0.20, a follow range of 16 blocks and 90% knockback resistance,
     * where 1.0 is full immunity.
     */
    private static AttributeSupplier attr(double snelheid, double volg, double knock) {
        return VadsrijkMob.basisAttributen()
                .add(Attributes.MOVEMENT_SPEED, snelheid)
                .add(Attributes.FOLLOW_RANGE, volg)
                .add(Attributes.KNOCKBACK_RESISTANCE, knock)
                .build();
    }

    /**
     * Must receive the mod bus: the deferred registers and EntityAttributeCreationEvent live
     * there, while the game-time listeners further down go to NeoForge.EVENT_BUS instead.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        // A type left out of this listener gets no attribute map from it, so every new holder
        // above needs its own put here.
        modBus.addListener((EntityAttributeCreationEvent e) -> {
            e.put(SPLINTERLING.get(), attr(0.20, 16.0, 0.90));
            e.put(GALMVLEERMUIS.get(), attr(0.30, 20.0, 0.20));
            e.put(SNEEUWKNABBELAAR.get(), attr(0.33, 20.0, 0.30));
            e.put(KRISTALNAALDKRUIPER.get(), attr(0.30, 14.0, 0.50));
            e.put(IJZELGEEST.get(), attr(0.25, 18.0, 0.40));
            e.put(SCHOTSBIJTER.get(), attr(0.26, 16.0, 0.80));
            e.put(VERSTEENDE_WACHT.get(), attr(0.18, 16.0, 1.00));
            e.put(IJSPUFFER.get(), attr(0.20, 14.0, 0.40));
            e.put(MIKA_MIJNWERKER.get(), attr(0.27, 18.0, 0.30));
            e.put(MIKA_BOORDER.get(), attr(0.25, 20.0, 0.30));
            e.put(KLOOFGIER.get(), attr(0.30, 26.0, 0.60));
            e.put(KRISTALSPIN.get(), attr(0.30, 16.0, 0.50));
            e.put(SPIEGELWACHT.get(), attr(0.22, 18.0, 0.90));
            e.put(SCHERFGEEST.get(), attr(0.28, 20.0, 0.30));
            // Critters build on their own attribute base and only pass a movement speed.
            e.put(SNEEUWHAAS.get(), Critter.attributen(0.30).build());
            e.put(IJSVOGEL.get(), Critter.attributen(0.25).build());
            e.put(KRISTALMOT.get(), Critter.attributen(0.20).build());
        });
        Z2Loot.basisTypes();
        Z2Loot.tabellen();

        // set-stats en bevriezing tellen mee als extra stat-bronnen van de speler
        Spelers.EXTRA_STATS.add(Z2Sets::stats);
        Spelers.EXTRA_STATS.add(Bevroren::stats);

        // Spawner placement runs here, and the spawn paths it registers are used when spacing the
        // field spawners.
        Z2WezensSpawners.registreer();
        haken();

        // In each run, freezing and defeat bookkeeping tick first. Critters only tick when the
        // Vadsrijk dimension is loaded, because getLevel returns null otherwise.
        TikWacht.post("Z2WezensRegistry:170", e -> {
            Bevroren.tick();
            Verslagen.tick();
            ServerLevel sl = e.getServer().getLevel(Vadsrijk.DIM);
            if (sl != null) Z2Critters.tick(sl);
        });
        // These two listeners go on the game bus, unlike the mod-bus registrations above.
        NeoForge.EVENT_BUS.addListener(Verslagen::binnen);
        NeoForge.EVENT_BUS.addListener(Z2WezensCommando::register);

        // flauwvallen wist de bevriezing
        Haken.FLAUW.add(Bevroren::wis);
    }

    /**
     * Registers nothing with the payload registrar.
     */
    public static void payloads(PayloadRegistrar registrar) {
    }

    /** Schade-haken: verborgen wezens, de spiegelwacht, en de mika- en kristal-setbonussen. */
    private static void haken() {
        // Gets the hit k and the current amount n and returns the new amount. The order matters:
        // hidden mobs take zero first, WAAR hits then leave unchanged, and only other hits reach
        // the mirror, mika bonus and freezing.
        Schade.VOOR_KLAP.add((k, n) -> {
            LivingEntity doel = k.doel();
            LivingEntity bron = k.bron();
            // Off the server the amount passes through untouched.
            if (!(doel.level() instanceof ServerLevel sl)) return n;
            // A hidden Z2Wezen takes nothing at all, even WAAR damage.
            if (doel instanceof Z2Wezen w && w.verborgen()) return 0.0;
            // WAAR hits skip the mirror guard, the mika bonus and Bevroren.klap.
            if (k.soort() == Schade.Soort.WAAR) return n;
            // spiegelwacht: melee half, andere schade wordt weerkaatst naar de bron
            if (doel instanceof Burcht.Spiegelwacht s && s.spiegelt(bron)) {
                // Melee is halved (40 becomes 20) and then carries on through the mika and
                // freezing steps below.
                if (k.soort() == Schade.Soort.MELEE) {
                    n *= 0.5;
                } else if (bron != null) {
                    s.spiegelEffect(sl);
                    Getallen.tekst(sl, s.getX(), s.getY() + s.getBbHeight() + 0.30, s.getZ(),
                            Component.translatable("vadsrijk.z2wezens.gespiegeld"), 0.8F);
                    // When Weerkaatsen.automatisch holds for this skill id, no reflected hit is
                    // sent, but the guard still takes zero.
                    if (!Weerkaatsen.automatisch(k.skillId())) {
                        // als WAAR-schade, zodat de weerkaatsing zelf niet opnieuw gespiegeld wordt
                        Schade.doe(new Schade.Klap(s, bron, Weerkaatsen.gespiegeld(bron, n),
                                s.element(), Schade.Soort.WAAR, false, "weerkaatst"));
                    }
                    return 0.0;
                }
            }
            // mika-set (4 stukken): extra schade tegen ontvadste en volle vijanden
            if (bron instanceof Player p && doel instanceof VadsrijkMob m
                    && nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Sets.stukken(p, "mika") >= 4) {
                // The two multipliers stack when both hold: 100 × 1.15 × 1.25 = 143.75. The 0.01
                // margin counts vads within that distance of the maximum as full.
                if (m.ontvadst()) n *= 1.15;
                if (m.vads() >= m.maxVads() - 0.01) n *= 1.25;
            }
            // Whatever is left goes through Bevroren.klap last, which returns the final amount.
            return Bevroren.klap(k, n);
        });
        // Runs after the hit with its outcome u; hits of zero or less, and hits without a source,
        // are ignored.
        Schade.NA_KLAP.add(u -> {
            LivingEntity doel = u.klap().doel();
            LivingEntity bron = u.klap().bron();
            if (u.schade() <= 0.0 || bron == null) return;
            // Only non-WAAR damage from a player makes a splinterling call splinter on the
            // attacker.
            if (doel instanceof Galm.Splinterling s
                    && bron instanceof Player && u.klap().soort() != Schade.Soort.WAAR) s.splinter(bron);
            // kristal-set (4 stukken): 20% kans op een splinterslag van 25% op wezens rondom
            if (bron instanceof Player p && doel instanceof VadsrijkMob m
                    && u.klap().soort() != Schade.Soort.WAAR
                    && nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Sets.stukken(p, "kristal") >= 4
                    && p.getRandom().nextDouble() < 0.20 && m.level() instanceof ServerLevel sl2) {
                // Twenty amethyst block particles appear at the target's mid-height as the visible
                // cue for the proc.
                sl2.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.AMETHYST_BLOCK.defaultBlockState()),
                        m.getX(), m.getY() + m.getBbHeight() * 0.5, m.getZ(), 20, 0.5, 0.4, 0.5, 0.2);
                // Every other VadsrijkMob within 3 blocks of the target's box that is not geplofd
                // takes 25% of the dealt damage as element-free WAAR damage (80 becomes 20 each).
                // Because these hits are WAAR, this hook's own WAAR check keeps them from
                // chaining.
                for (VadsrijkMob ander : sl2.getEntitiesOfClass(VadsrijkMob.class,
                        m.getBoundingBox().inflate(3.0), x -> x != m && !x.geplofd())) {
                    Schade.doe(new Schade.Klap(p, ander, u.schade() * 0.25, Element.GEEN,
                            Schade.Soort.WAAR, false, "splinterslag"));
                }
            }
        });
    }
}
