/*
 * Registers the Mika imker boss entity, two stationary target entity types (hive and smoke pot), a
 * trophy item and a pet, and supplies their attributes when the attribute event fires. register
 * must be called with the mod bus: it attaches both deferred registers and the attribute listener
 * to it, registers the arena with ImkerVerhaal.maak as its spawn factory, initialises the story
 * hooks, and adds the command listener on the game bus. The "imker" subcommands are
 * gamemaster-only test shortcuts that find the boss through baas and steer it. Several of them
 * change state shared with ImkerVerhaal, namely the aanvraag spawn request and the player's
 * seen-scene flags.
 */
package nl.qualero.guhs.feature.vadsrijk.imker;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * Alles van de Mika-imker-baas bij elkaar op de mod-bus: entiteit, attributen,
 * spawn+respawn+opruim, de loot-items en de debug-commando's.
 */
public final class ImkerRegistry
{
    /**
     * Items land in the "guhs" namespace and only take effect once register attaches this register
     * to the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(
        Registries.ENTITY_TYPE, "guhs");

    /**
     * The boss is 1.5 wide and 1.8 tall with eyes at 1.4, and clients track it within 16 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MikaImker>> MIKA = ENTITIES.register(
        "vr_z3_imker_mika",
        () -> EntityType.Builder.of(MikaImker::new, MobCategory.MONSTER)
            .sized(1.5f, 1.8f)
            .eyeHeight(1.4f)
            .clientTrackingRange(16)
            .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_z3_imker_mika"))));

    /** Registreert een stilstaand doel (korf of rookpotje) met de gegeven maat. */
    private static DeferredHolder<EntityType<?>, EntityType<Z3Doel>> doel(String id, float breed, float hoog)
    {
        // Both target types share this builder: MISC category, the given footprint, and a 12-chunk
        // client tracking range.
        return ENTITIES.register(id,
            () -> EntityType.Builder.of(Z3Doel::new, MobCategory.MISC)
                .sized(breed, hoog)
                .clientTrackingRange(12)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id(id))));
    }

    /**
     * Static initialisers run top to bottom, so ENTITIES already exists when these two calls
     * register on it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> KORF = doel(
        "vr_z3_imker_korf", 1.6f, 2.2f);
    public static final DeferredHolder<EntityType<?>, EntityType<Z3Doel>> ROOKPOT = doel(
        "vr_z3_imker_rookpot", 0.9f, 1.1f);

    /**
     * The trophy stacks to 16 per slot.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.Item> TROFEE =
        ITEMS.registerItem("vr_z3_imker_trofee", BazenLoot.Trofee::new,
            () -> new net.minecraft.world.item.Item.Properties().stacksTo(16));

    /**
     * The pet is registered with Huisdieren as soon as this class loads, and its second argument
     * repeats MIKA's full entity id.
     */
    public static final Huisdier PET_ZOEMPJE = Huisdieren.registreer(new Huisdier(
        "zoempje",
        "guhs:vr_z3_imker_mika",
        "vr_z3_imker_zoempje",
        "textures/vadsrijk/z3imker/zoempje.png",
        "vr_huisdier_zoempje",
        0.7f,
        null));

    private ImkerRegistry()
    {
    }

    public static void register(IEventBus mod)
    {
        ITEMS.register(mod);
        ENTITIES.register(mod);
        // Mika starts from the shared base attributes and adds full knockback resistance, a
        // 64-block follow range, speed 0.30 and step height 1.2.
        mod.addListener((EntityAttributeCreationEvent event) -> {
            event.put(MIKA.get(), VadsrijkMob.basisAttributen()
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.STEP_HEIGHT, 1.2)
                .build());
            // Korf en rookpotje hetzelfde: alleen volle knockback-weerstand.
            for (var doels : List.of(KORF, ROOKPOT))
            {
                // DeferredHolder.get resolves the registered type, which is filled in by the time
                // this event fires.
                event.put(doels.get(), VadsrijkMob.basisAttributen()
                    .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                    .build());
            }
        });

        // The arena calls maak to spawn, and maak returns null unless a spawn was requested or an
        // eligible player stands inside.
        Arenas.registreer(ImkerVerhaal.arena(), ImkerVerhaal::maak);
        ImkerVerhaal.init();
        // Commands belong on the game bus, not the mod bus passed in.
        NeoForge.EVENT_BUS.addListener(ImkerRegistry::commando);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam)
    {
        // Every subcommand built here requires gamemaster permission.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    private static int zeg(CommandContext<CommandSourceStack> c, String tekst)
    {
        c.getSource().sendSuccess(() -> Component.literal(tekst), false);
        // Returning 1 reports one success to the command dispatcher.
        return 1;
    }

    private static void naar(ServerPlayer speler, ServerLevel wereld, Vec3 waar)
    {
        // Loading the target chunk first means the player lands in a loaded chunk, and the 0.1
        // lift keeps them from sinking into the floor.
        wereld.getChunk(net.minecraft.core.BlockPos.containing(waar));
        speler.teleportTo(wereld, waar.x, waar.y + 0.1, waar.z, java.util.Set.of(),
            speler.getYRot(), speler.getXRot(), true);
    }

    private static String pos(net.minecraft.core.BlockPos p)
    {
        // Output is space-separated so it can be pasted straight into coordinate arguments.
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    @javax.annotation.Nullable
    static MikaImker baas(ServerLevel wereld)
    {
        // The pattern match yields null both when the arena has no boss and when its boss is not a
        // MikaImker.
        return Arenas.baas(wereld, ImkerVerhaal.ARENA) instanceof MikaImker mika ? mika : null;
    }

    private static void commando(RegisterCommandsEvent event)
    {
        // wortel wraps this literal at the end, which is why the replies refer to "/guhs vadsrijk
        // imker".
        LiteralArgumentBuilder<CommandSourceStack> zelf = Commands.literal("imker");

        // Dit is de bedoelde route van de speler: door het luik naar beneden, in de zaal.
        zelf.then(dev("klaarzetten").executes(c -> {
            ServerPlayer speler = c.getSource().getPlayerOrException();
            ServerLevel wereld = Vadsrijk.level(speler.level().getServer());
            // klaarzetten restarts the quest, sets all five clues and the open flag, and clears
            // both scenes. The reset afterwards removes any existing boss, so the player meets a
            // fresh one after coming through the hatch, 1.5 blocks along +x.
            String toestand = ImkerVerhaal.klaarzetten(speler);
            Arenas.reset(wereld.getServer(), ImkerVerhaal.ARENA);
            naar(speler, wereld, Vec3.atBottomCenterOf(ImkerVerhaal.luik()).add(1.5, 0.0, 0.0));
            return zeg(c, toestand + "\nLuik: " + pos(ImkerVerhaal.luik()) + ", raatzaal: "
                + pos(ImkerVerhaal.zaal()) + ".");
        }));
        // Een snelkoppeling: direct in de zaal bij Mika.
        zelf.then(dev("spawn").executes(c -> {
            ServerPlayer speler = c.getSource().getPlayerOrException();
            ServerLevel wereld = Vadsrijk.level(speler.level().getServer());
            // De intro-scène slaan we over: /guhs vadsrijk imker intro toont hem wel.
            Spelers.data(speler).gezien.add("t_imker:intro");
            wereld.getChunk(ImkerVerhaal.zaal());
            Arenas.reset(wereld.getServer(), ImkerVerhaal.ARENA);
            // maak honours this request even when no eligible player is in the arena, and clears
            // it once used.
            ImkerVerhaal.aanvraag = true;
            naar(speler, wereld, Vec3.atBottomCenterOf(ImkerVerhaal.zaal()).add(0.0, 0.0, 5.0));
            return zeg(c, "De Mika-imker wordt wakker in de raatzaal " + pos(ImkerVerhaal.zaal())
                + " (lv " + ImkerVerhaal.LV + ", volle Vads). Rechtsklik de korf = draaien (shift = andersom), rechtsklik een rookpotje = rookwolk.");
        }));
        // Fase op commando, voor wie één fase wil testen: hij wordt geraakt tot de drempel.
        zelf.then(dev("fase").then(Commands.argument("n", IntegerArgumentType.integer(2, 3)).executes(c -> {
            ServerLevel wereld = Vadsrijk.level(c.getSource().getServer());
            MikaImker mika = baas(wereld);
            if (mika == null)
            {
                return zeg(c, "Geen Mika-imker wakker. Eerst: /guhs vadsrijk imker spawn");
            }
            // The argument only allows 2 or 3, so inside the loop fase stays 1 or 2 and marge is
            // indexed 0 or 1.
            int tot = IntegerArgumentType.getInteger(c, "n");
            double[] marge = { 0.66, 0.33 };
            while (mika.fase() < tot && !mika.geplofd())
            {
                // Each step places Vads just under the next threshold. With maxVads 1000 in phase
                // 1, onder is 659: heal receives the negative gap down to 659, then 1.0 damage
                // leaves 658. The loop ends when the target phase is reached or the boss has
                // exploded.
                double onder = mika.maxVads() * marge[mika.fase() - 1] - 1.0;
                if (mika.vads() > onder)
                {
                    mika.heal(onder - mika.vads());
                }
                mika.krijgSchade(1.0, null);
                // Giet hij nog en moet er een verdere fase komen, dan eerst steken.
                if (mika.fase() < tot && mika.giet())
                {
                    mika.steek(wereld);
                }
            }
            // stok is zero-based, so 1 is added for display.
            return zeg(c, "Fase nu " + mika.fase() + (mika.fase() == 2
                ? ": hij giet op stok " + (mika.stok + 1) + ". Draai de korf naar hem toe." : "."));
        })));
        // Op commando naar de gegoten stok spuiten (beide stappen in één).
        zelf.then(dev("steek").executes(c -> {
            ServerLevel wereld = Vadsrijk.level(c.getSource().getServer());
            MikaImker mika = baas(wereld);
            // A negative stok means he is not on a stick.
            if (mika == null || mika.fase() != 2 || mika.stok < 0)
            {
                return zeg(c, "Alleen in fase 2 (hij moet op een stok zitten).");
            }
            mika.zetRichting(MikaImker.STOKKEN[mika.stok]);
            // Aiming comes first, then the hive fires after 30 ticks, which is the 1.5 s in the
            // reply at 20 ticks per second.
            mika.korfVuur(wereld, 30);
            return zeg(c, "De korf wijst naar stok " + (mika.stok + 1)
                + " en spuit over 1,5 s.");
        }));
        // Een zwerm op je af, precies als tijdens het gevecht.
        zelf.then(dev("zwerm").executes(c -> {
            ServerPlayer speler = c.getSource().getPlayerOrException();
            MikaImker mika = baas(Vadsrijk.level(c.getSource().getServer()));
            if (mika == null)
            {
                return zeg(c, "Geen Mika-imker wakker.");
            }
            // level() is cast because a boss found through a ServerLevel lives on the server.
            mika.zwerm((ServerLevel) mika.level(), speler);
            return zeg(c, "Een zwerm komt achter je aan. Loop door een rookwolk "
                + "(rechtsklik een rookpotje).");
        }));
        // En de grote bom, zodat je weet waar je moet staan.
        zelf.then(dev("bom").executes(c -> {
            MikaImker mika = baas(Vadsrijk.level(c.getSource().getServer()));
            if (mika == null)
            {
                return zeg(c, "Geen Mika-imker wakker.");
            }
            mika.groteBom((ServerLevel) mika.level());
            return zeg(c, "De grote kaasrookbom: ga in de gele cirkel bij de korf staan.");
        }));
        zelf.then(dev("intro").executes(c -> {
            ImkerVerhaal.intro(c.getSource().getPlayerOrException());
            return zeg(c, "De intro-scène (het portret moet de Mika-imker zijn, niet een boek).");
        }));
        zelf.then(dev("na").executes(c -> {
            ServerPlayer speler = c.getSource().getPlayerOrException();
            // na plays the scene only when adding GEZIEN_NA succeeds and otherwise only sends a
            // "gone again" message, so the flag is removed first.
            Spelers.data(speler).gezien.remove(ImkerVerhaal.GEZIEN_NA);
            ImkerVerhaal.na(speler);
            return zeg(c, "De scène na het gevecht.");
        }));
        // Zoempje als huisdier, voor wie het huisdierenmenu test.
        zelf.then(dev("zoempje").executes(c -> {
            ServerPlayer speler = c.getSource().getPlayerOrException();
            // geef reports whether the pet is newly granted, which picks the reply.
            boolean nieuw = Huisdieren.geef(speler, ImkerRegistry.PET_ZOEMPJE.id());
            return zeg(c, nieuw ? "Zoempje is van jou (huisdierenmenu)."
                : "Je had Zoempje al.");
        }));
        zelf.then(dev("reset").executes(c -> {
            ServerPlayer speler = c.getSource().getPlayerOrException();
            ServerLevel wereld = Vadsrijk.level(speler.level().getServer());
            // Clearing the request stops maak from spawning again right after the reset, while
            // quest progress is left alone.
            ImkerVerhaal.aanvraag = false;
            ImkerVerhaal.vergeetScenes(speler);
            Arenas.reset(wereld.getServer(), ImkerVerhaal.ARENA);
            return zeg(c, "Mika-imker opgeruimd, de scènes zijn vergeten "
                + "(de quest zelf niet: gebruik klaarzetten).");
        }));
        zelf.then(dev("waar").executes(c -> {
            ServerLevel wereld = Vadsrijk.level(c.getSource().getServer());
            MikaImker mika = baas(wereld);
            // The hive direction is a step count times 60 degrees, and grauw is shown as a share
            // of 600 using integer division: grauw 300 gives 50%.
            return zeg(c, "Raatzaal " + pos(ImkerVerhaal.zaal()) + ", luik " + pos(ImkerVerhaal.luik())
                + (mika == null ? ". Hij slaapt."
                    : ". Hij is wakker: fase " + mika.fase() + ", "
                        + (int) mika.vads() + "/" + (int) mika.maxVads() + " Vads, korf wijst "
                        + (mika.richting() * 60) + " graden, grauw " + (mika.grauw * 100 / 600) + "%."));
        }));
        // The same drop point as klaarzetten, but without touching the quest or arena and without
        // a reply.
        zelf.then(dev("tp").executes(c -> {
            ServerPlayer speler = c.getSource().getPlayerOrException();
            ServerLevel wereld = Vadsrijk.level(speler.level().getServer());
            naar(speler, wereld, Vec3.atBottomCenterOf(ImkerVerhaal.luik()).add(1.5, 0.0, 0.0));
            return 1;
        }));
        // The finished literal is wrapped under the shared root and registered on the dispatcher.
        event.getDispatcher().register(VadsrijkCommando.wortel(zelf));
    }
}
