/*
 * Runs a manual, multi-step check that a player's inventory, experience, effects, health and food
 * are kept apart between home and the Vadsrijk, driven by one operator command whose word argument
 * picks the step. Each step is its own command call, so counters and fixtures live in static
 * fields: start resets the counters and sets up the home body, in drops a marked emerald and
 * enters, binnen and thuis run their checks, and rapport prints the totals. Every result goes
 * through check or skip into regel, which writes the same line to the log, the chat and an
 * appended text file. Command checks run a tick later through later, and block placement is
 * imitated with plaats on ground found by grond.
 */
package nl.qualero.guhs.feature.vadsrijk.scheiding;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.ftb.VrFtbRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.vitrine.Vitrine;
import nl.qualero.guhs.feature.vadsrijk.vitrine.VitrineBlockEntity;
import nl.qualero.guhs.world.TikWacht;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handmatige controle van de overgang. {@code /guhs grenscheck <stap>}.
 * Elke regel gaat met GRENSCHECK ervoor naar de log, naar het spelerbericht
 * en naar {@code grenscheck.txt}.
 *
 * Stappen: start → in → binnen → uit → thuis → vitrine → rapport.
 */
public final class GrensCheck {
    private GrensCheck() {}

    private static final Logger LOG = LoggerFactory.getLogger("guhs");
    /**
     * Every prefixed line since the last start; only start clears it.
     */
    private static final List<String> REGELS = new ArrayList<>();
    /**
     * Shared by all steps and reset only by start, so rapport reports the sum of every step run
     * since then.
     */
    private static int pass, fail, skip;
    /**
     * UUID of the emerald entity dropped in in, or null when drop returned no entity; thuis looks
     * it up by this id and then discards it.
     */
    private static UUID druppel; // de smaragd die op de grens gedropt is
    /**
     * Set by thuis only when the vitrine really appeared, null otherwise; vitrine skips the
     * teleport while it is null.
     */
    private static BlockPos vitrinePlek;          // waar de vitrine thuis staat, voor de vitrine-stap
    /**
     * hp, eten and level are written to the player in start and compared again in binnen and
     * thuis. The xp check inside only passes if the Vadsrijk level differs from 17.
     */
    private static float hp = 13F;      // "thuislichaam" waar je mee binnenging
    private static int eten = 11;
    private static int level = 17;
    /**
     * Commands without a leading slash, run through doe; at home each must open a menu, inside
     * each must leave the plain inventory menu.
     */
    static final List<String> WERK = List.of("enderchest", "open anvil",
            "open crafting", "open smithing", "open stonecutter");

    /**
     * Registers /guhs grenscheck <stap> for game-master permission; word() takes one token, so a
     * step is always a single word.
     */
    static void commando(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("grenscheck")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("stap", StringArgumentType.word())
                                .executes(c -> {
                                    // Throws when the source is not a player, e.g. the server
                                    // console, so the steps always have a player to work on.
                                    ServerPlayer speler = c.getSource().getPlayerOrException();
                                    String stap = StringArgumentType.getString(c, "stap");
                                    switch (stap) {
                                        case "start" -> start(speler);
                                        case "in" -> in(speler);
                                        case "binnen" -> binnen(speler);
                                        // The step back out delegates fully to
                                        // VadsrijkCommando.terug and writes no check lines of its
                                        // own.
                                        case "uit" -> VadsrijkCommando.terug(speler);
                                        case "thuis" -> thuis(speler);
                                        case "vitrine" -> vitrine(speler);
                                        case "rapport" -> rapport(speler);
                                        // An unknown step only prints the list of valid steps.
                                        default -> speler.sendSystemMessage(Component.literal(
                                                "start | in | binnen | uit | thuis | vitrine | rapport"));
                                    }
                                    // Returns 1 whatever the checks found; the outcome is only in
                                    // the PASS/FAIL lines.
                                    return 1;
                                }))));
    }

    // ── 1. thuis: het thuislichaam klaarzetten ───────────────────────────────
    static void start(ServerPlayer speler) {
        // Starting again wipes the collected lines and all three counters, so an earlier
        // half-finished run does not leak into the next rapport.
        REGELS.clear();
        pass = fail = skip = 0;
        regel(speler, "== start (" + speler.level().dimension().identifier() + ")");
        // Already being inside makes the whole setup meaningless, so start stops here and only
        // this FAIL is counted.
        if (!check(speler, !Scheiding.binnen(speler), "start at home (not inside)")) return;
        // The UUID stays in this set until rapport removes it.
        Scheiding.NOOIT_VRIJ.add(speler.getUUID());
        speler.setGameMode(GameType.SURVIVAL);
        ItemStack diamant = new ItemStack(Items.DIAMOND);
        // Must match DIAMANT exactly, because telDiamant only counts stacks with this custom name.
        diamant.set(DataComponents.CUSTOM_NAME, Component.literal("Grenscheck-diamant"));
        speler.getInventory().add(diamant);
        speler.setExperienceLevels(level);
        // Amplifier 1 is Speed II; 12000 ticks is ten minutes at 20 ticks per second, long enough
        // to survive the trip in and out.
        speler.addEffect(new MobEffectInstance(MobEffects.SPEED, 12000, 1));
        // Clears any earlier Night Vision so the check in thuis that it is gone only sees the
        // effect given in binnen.
        speler.removeEffect(MobEffects.NIGHT_VISION);
        speler.setHealth(hp);
        speler.getFoodData().setFoodLevel(eten);
        // De speler moet als gewone speler tellen, niet als vrijgestelde operator.
        check(speler, !Scheiding.vrijgesteld(speler),
                "the player counts as a normal player (no op exemption) for this check");

        // Eerst een thuis zetten, dan controleren dat de werk-commando's
        // thuis wel een menu openen.
        if (ftbEssentials(speler.level().getServer())) {
            // The command checks run on the next tick, so their PASS/FAIL lines follow the home
            // body line written below.
            later(speler, () -> {
                // Sets the home named grenscheck that binnen later tries to reach with /home
                // grenscheck.
                doe(speler, "sethome grenscheck");
                for (String w : WERK) {
                    doe(speler, w);
                    // A menu opened exactly when containerMenu is no longer the player's inventory
                    // menu.
                    check(speler, speler.containerMenu != speler.inventoryMenu,
                            "at home /" + w + " opens (FTB Essentials, control)");
                    // Closing after each command makes the next comparison start from the
                    // inventory menu again.
                    speler.closeContainer();
                }
            });
        } else {
            skip(speler, "FTB Essentials is not loaded: the command checks are skipped");
        }
        regel(speler, "home body: diamond, xp " + level
                + ", Speed II, health " + hp + ", food " + eten);
    }

    // ── 2. de echte overgang: smaragd op de grens, dan gewone ingang ──────────
    static void in(ServerPlayer speler) {
        // De smaragd blijft thuis liggen; binnen mag hij nergens zijn en na
        // `thuis` moet hij er nog liggen.
        ItemStack smaragd = new ItemStack(Items.EMERALD);
        // Named so telNaam and geenNaam can find it inside by name.
        smaragd.set(DataComponents.CUSTOM_NAME, Component.literal("Grensdruppel"));
        ItemEntity drop = speler.drop(smaragd, false);
        druppel = drop == null ? null : drop.getUUID();
        // The printed true/false shows whether the drop actually produced an entity.
        regel(speler, "== in: emerald dropped at the border (" + (druppel != null)
                + "), real entry");
        VadsrijkCommando.naarBinnen(speler, false);
    }

    // ── 3. binnen: alles moet gescheiden zijn ────────────────────────────────
    static void binnen(ServerPlayer speler) {
        MinecraftServer server = speler.level().getServer();
        regel(speler, "== binnen (" + speler.level().dimension().identifier() + ")");
        check(speler, Vadsrijk.in(speler) && Spelers.data(speler).binnen,
                "inside the Vadsrijk, inventory swapped");
        check(speler, telDiamant(speler) == 0, "the home diamond is not in the Vadsrijk inventory");
        // Example: at home the level is 17; if the Vadsrijk level is 0 this passes, if the swap
        // failed it stays 17 and fails.
        check(speler, speler.experienceLevel != level,
                "vanilla xp swapped (inside: level " + speler.experienceLevel + ", home " + level + ")");
        check(speler, !speler.hasEffect(MobEffects.SPEED), "the home Speed effect does not exist inside");
        check(speler, Lichaam.thuisWacht(speler), "the home body (health/food/effects) is stored");
        // The overworld serves as home for the two item teleport tests below.
        ServerLevel thuis = server.overworld();

        // A) Items komen niet over de grens.
        check(speler, telNaam(speler, "Grensdruppel") == 0 && geenNaam(speler.level(), "Grensdruppel"),
                "the emerald dropped at the border is nowhere inside");
        // A gold ingot is spawned near the top of the overworld and then sent to the player's spot
        // inside; it passes only if teleport returns null and the entity is still in the
        // overworld.
        ItemEntity itemThuis = new ItemEntity(thuis, 0.5, thuis.getMaxY() - 5, 0.5,
                new ItemStack(Items.GOLD_INGOT));
        thuis.addFreshEntity(itemThuis);
        Entity resultaatThuis = itemThuis.teleport(new TeleportTransition(
                speler.level(), speler.position(), Vec3.ZERO, 0F, 0F,
                TeleportTransition.DO_NOTHING));
        check(speler, resultaatThuis == null && itemThuis.level() == thuis,
                "an item entity can't be teleported home -> Vadsrijk");
        // The test ingot is removed either way so it does not stay in the world.
        itemThuis.discard();
        ItemEntity itemVadsrijk = new ItemEntity(speler.level(),
                speler.getX(), speler.getY() + 1, speler.getZ(), new ItemStack(Items.GOLD_INGOT));
        speler.level().addFreshEntity(itemVadsrijk);
        // The same test in the other direction, from inside to the overworld point used above.
        Entity resultaatVadsrijk = itemVadsrijk.teleport(new TeleportTransition(
                thuis, new Vec3(0.5, thuis.getMaxY() - 5, 0.5), Vec3.ZERO, 0F, 0F,
                TeleportTransition.DO_NOTHING));
        check(speler, resultaatVadsrijk == null && itemVadsrijk.level() == speler.level(),
                "an item entity can't be teleported Vadsrijk -> home");
        itemVadsrijk.discard();

        // B) De werk-commando's en /home, /back, /spawn worden binnen geweigerd.
        if (ftbEssentials(server)) {
            // Only writes a note line, not a check; ec is on the refusal list anyway.
            if (server.getCommands().getDispatcher().getRoot().getChild("ec") == null)
                regel(speler, "note: /ec does not exist in FTB Essentials 26.1.2.4 "
                        + "(only /enderchest); it is on the refusal list anyway");
            later(speler, () -> {
                for (String c : WERK) {
                    doe(speler, c);
                    // Refusal is judged by no menu having opened.
                    check(speler, speler.containerMenu == speler.inventoryMenu,
                            "inside /" + c + " is refused (no menu)");
                    speler.closeContainer(); // voor het geval iets tóch opende
                }
                // /home uses the home set in start; each of these counts as refused while the
                // player is still in the Vadsrijk afterwards.
                for (String c : List.of("home grenscheck", "back", "spawn")) {
                    doe(speler, c);
                    check(speler, Vadsrijk.in(speler),
                            "inside /" + c + " is refused (still in the Vadsrijk)");
                }
            });
        } else {
            skip(speler, "FTB Essentials is not loaded: /ec /home inside not checked");
        }

        // C) Een quest-beloning claimen wordt binnen geweigerd.
        if (ModList.get().isLoaded("ftbquests")) {
            // GrensCheckFtb is touched only when ftbquests is loaded, so its FTB classes are not
            // loaded otherwise.
            GrensCheckFtb.binnen(speler);
        } else {
            skip(speler, "FTB Quests is not loaded");
        }

        // D) De vitrine kan binnen niet geplaatst worden.
        BlockPos plek = plek(speler);
        // plaats reports whether the block really appeared, so here the check passes when it
        // returns false; the game mode is logged because placement depends on it.
        check(speler, !plaats(speler, plek, Vitrine.ITEM.get()),
                "the vitrine can't be placed inside (game mode "
                + speler.gameMode.getGameModeForPlayer().getName() + ", "
                + plek.toShortString() + ")");
        // D2) Een pronkstuk evenmin.
        check(speler, !plaats(speler, plek,
                        VrFtbRegistry.ITEMS_PER_ID.get("vadsrijk_trofee_zone1").get()),
                "a pronkstuk (Knuffelzwamlampje) can't be placed inside");

        // E) Night Vision binnen geven; thuis moet het weg zijn.
        speler.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 12000, 0));
        // Given inside with a long duration so thuis can check that it did not come back out.
        regel(speler, "Night Vision given inside (must be gone at home)");
    }

    // ── 4. weer thuis: alles moet terug zijn ─────────────────────────────────
    static void thuis(ServerPlayer speler) {
        regel(speler, "== thuis (" + speler.level().dimension().identifier() + ")");
        check(speler, !Vadsrijk.in(speler) && !Spelers.data(speler).binnen,
                "home again, inventory swapped back");
        check(speler, telDiamant(speler) == 1, "the home diamond is back");
        check(speler, speler.experienceLevel == level,
                "vanilla xp level back (" + speler.experienceLevel + ")");
        check(speler, speler.hasEffect(MobEffects.SPEED), "the home Speed effect is back");
        check(speler, !speler.hasEffect(MobEffects.NIGHT_VISION),
                "the Night Vision from inside did not come out");
        // Tolerantie van 1 voor gezondheid en voedsel.
        check(speler, Math.abs(speler.getHealth() - hp) <= 1F,
                "health back (" + speler.getHealth() + ", was " + hp + ")");
        check(speler, Math.abs(speler.getFoodData().getFoodLevel() - eten) <= 1,
                "food back (" + speler.getFoodData().getFoodLevel() + ", was " + eten + ")");
        check(speler, !Lichaam.thuisWacht(speler), "no home body waiting any more");
        // B2) De smaragd van de grens moet thuis nog liggen.
        Entity dr = druppel == null ? null : speler.level().getEntity(druppel);
        check(speler, dr instanceof ItemEntity ie && !ie.isRemoved() && dr.level() == speler.level(),
                "the emerald dropped at the border is still lying at home");
        // Removed after the check so the test emerald does not stay lying at home.
        if (dr != null) dr.discard();
        // B3) De quest-beloning thuis claimen moet werken.
        if (ModList.get().isLoaded("ftbquests")) GrensCheckFtb.thuis(speler);
        // B4) Thuis werken de commando's weer.
        if (ftbEssentials(speler.level().getServer())) {
            later(speler, () -> {
                // Only two of the WERK commands are checked again at home.
                for (String w : List.of("enderchest", "open anvil")) {
                    doe(speler, w);
                    check(speler, speler.containerMenu != speler.inventoryMenu,
                            "at home /" + w + " works again");
                    speler.closeContainer();
                }
            });
        }
        // C) Vitrine thuis plaatsen en de eigenaar controleren.
        BlockPos plek = plek(speler);
        // Only a successful placement is remembered, so the vitrine step has a real block to stand
        // in front of.
        boolean geplaatst = plaats(speler, plek, Vitrine.ITEM.get());
        vitrinePlek = geplaatst ? plek : null;
        // The block entity must be a VitrineBlockEntity whose owner equals the placing player.
        check(speler, geplaatst && speler.level().getBlockEntity(plek)
                        instanceof VitrineBlockEntity be
                        && speler.getUUID().equals(be.eigenaar()),
                "the vitrine is placed at home (owner = the player) at " + plek.toShortString());
        // E) Een pronkstuk mag thuis wel.
        BlockPos naast = grond(speler.level(), plek.relative(speler.getDirection().getClockWise(), 2));
        check(speler, plaats(speler, naast, VrFtbRegistry.ITEMS_PER_ID.get("vadsrijk_trofee_zone1").get()),
                "a pronkstuk is placed at home at " + naast.toShortString());
        // E2) Het Rekruutvaantje ook.
        BlockPos naast2 = grond(speler.level(), plek.relative(speler.getDirection().getCounterClockWise(), 2));
        check(speler, plaats(speler, naast2, VrFtbRegistry.ITEMS_PER_ID.get("vadsrijk_trofee_rekruut").get()),
                "the Rekruutvaantje is placed at home");
    }

    // ── 5. vitrine: zet de speler voor de geplaatste vitrine ─────────────────
    static void vitrine(ServerPlayer speler) {
        // Zorg voor een actief rijdier.
        if (Rijdieren.actief(speler) == null) {
            // geef and then kies, so the player has a knuffelhert and it is the active mount.
            Rijdieren.geef(speler, RijdierSoort.KNUFFELHERT);
            Rijdieren.kies(speler, RijdierSoort.KNUFFELHERT);
        }
        if (vitrinePlek != null) {
            // Example facing south with the vitrine at (10, 64, 20): the middle is (10.5, 64,
            // 20.5), the unit step (0, 0, 1) times -2.6 moves back to z 17.9, and 0.4 up gives
            // (10.5, 64.4, 17.9).
            Vec3 midden = Vec3.atBottomCenterOf(vitrinePlek);
            Vec3 oog = midden.add(Vec3.atLowerCornerOf(speler.getDirection().getUnitVec3i())
                    .scale(-2.6)).add(0, 0.4, 0);
            // Empty relative set means absolute coordinates; the yaw keeps the facing direction
            // and pitch 12 looks slightly down at the vitrine.
            speler.teleportTo(speler.level(), oog.x, oog.y, oog.z, Set.of(),
                    speler.getDirection().toYRot(), 12F, true);
            if (speler.level().getBlockEntity(vitrinePlek) instanceof VitrineBlockEntity be)
                regel(speler, "vitrine snapshot: " + be.foto());
        }
    }

    /**
     * Leaves the counters as they are; only start resets them.
     */
    static void rapport(ServerPlayer speler) {
        // De markering uit start weer weghalen.
        Scheiding.NOOIT_VRIJ.remove(speler.getUUID());
        regel(speler, "GRENSCHECK TOTAAL: " + pass + " PASS, " + fail + " FAIL, " + skip
                + " SKIP");
    }

    // ── hulpjes ───────────────────────────────────────────────────────────────

    static boolean check(ServerPlayer speler, boolean ok, String wat) {
        // Returns ok so a caller can stop early, as start and GrensCheckFtb.binnen do.
        if (ok) pass++; else fail++;
        regel(speler, (ok ? "PASS " : "FAIL ") + wat);
        return ok;
    }

    static void skip(ServerPlayer speler, String wat) {
        skip++;
        regel(speler, "SKIP " + wat);
    }

    // Naar de log, het spelerbericht (FAIL rood, PASS groen, de rest goud)
    // en grenscheck.txt.
    static void regel(ServerPlayer speler, String s) {
        String r = "GRENSCHECK " + s;
        LOG.info(r);
        REGELS.add(r);
        // The colour is chosen on s without the GRENSCHECK prefix, so "FAIL …" is red, "PASS …"
        // green and headers such as "== start" gold.
        speler.sendSystemMessage(Component.literal(s).withStyle(
                s.startsWith("FAIL") ? ChatFormatting.RED
                : s.startsWith("PASS") ? ChatFormatting.GREEN : ChatFormatting.GOLD));
        // Naar een bestand dat je na afloop kunt uitlezen.
        try {
            // Appended in the server directory and never cleared by start, so the file keeps the
            // lines of every run.
            Path bestand = speler.level().getServer().getServerDirectory().resolve("grenscheck.txt");
            Files.writeString(bestand, r + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A write failure only logs a warning; the check itself still counts.
            LOG.warn("GRENSCHECK: cannot write grenscheck.txt: {}", e.toString());
        }
    }

    static boolean ftbEssentials(MinecraftServer server) {
        // FTB Essentials counts as present when the /enderchest root command exists, not through
        // the mod list.
        return server.getCommands().getDispatcher().getRoot().getChild("enderchest") != null;
    }

    // Voert r de volgende tik uit.
    static void later(ServerPlayer speler, Runnable r) {
        MinecraftServer server = speler.level().getServer();
        // Scheduled for the current tick count plus one.
        server.schedule(new TickTask(server.getTickCount() + 1, r));
    }

    static void doe(ServerPlayer speler, String cmd) {
        // Runs with the player's own command source, so their permissions apply; the command
        // strings carry no slash.
        speler.level().getServer().getCommands().performPrefixedCommand(
                speler.createCommandSourceStack(), cmd);
    }

    static int telDiamant(ServerPlayer speler) {
        return telNaam(speler, DIAMANT);
    }

    // Telt alleen stapels met precies deze eigen naam.
    static int telNaam(ServerPlayer speler, String naam) {
        int n = 0;
        // Goes over every slot the inventory reports and adds the stack counts; two separate named
        // stacks of one give 2, which fails the check for exactly 1 in thuis.
        for (int i = 0; i < speler.getInventory().getContainerSize(); i++) {
            ItemStack stapel = speler.getInventory().getItem(i);
            if (!stapel.isEmpty() && stapel.has(DataComponents.CUSTOM_NAME)
                    && naam.equals(stapel.getHoverName().getString()))
                n += stapel.getCount();
        }
        return n;
    }

    static boolean geenNaam(Level wereld, String naam) {
        if (wereld instanceof ServerLevel serverWereld) {
            // Returns false at the first item entity in the level with the name; a level that is
            // not a ServerLevel is reported as free of it.
            for (Entity e : TikWacht.alle(serverWereld.getAllEntities())) {
                if (e instanceof ItemEntity it && it.getItem().has(DataComponents.CUSTOM_NAME)
                        && naam.equals(it.getItem().getHoverName().getString()))
                    return false;
            }
            return true;
        }
        return true;
    }

    static final String DIAMANT = "Grenscheck-diamant";
    static final String SMARAGD = "Grensdruppel";

    // ── een plek drie blokken voor de speler, op vaste grond ────────────────
    static BlockPos plek(ServerPlayer speler) {
        // Three blocks ahead in the facing direction, then moved up or down to standing ground by
        // grond.
        return grond(speler.level(), speler.blockPosition().relative(speler.getDirection(), 3));
    }

    static BlockPos grond(Level wereld, BlockPos basis) {
        // Tries from three above down to three below and takes the first spot where that block and
        // the one above are replaceable and the block below is solid with a sturdy top. Example:
        // basis at y 64 with the ground top at 62 first fits at dy -1, giving y 63. Without a fit
        // it returns basis as it is.
        for (int dy = 3; dy >= -3; dy--) {
            BlockPos kandidaat = basis.above(dy);
            if (wereld.getBlockState(kandidaat).canBeReplaced()
                    && wereld.getBlockState(kandidaat.above()).canBeReplaced()
                    && wereld.getBlockState(kandidaat.below())
                             .isFaceSturdy(wereld, kandidaat.below(), Direction.UP)
                    && !wereld.getBlockState(kandidaat.below()).canBeReplaced())
                return kandidaat;
        }
        return basis;
    }

    // Plaatst het item zoals een speler dat doet, met het item in de hand.
    static boolean plaats(ServerPlayer speler, BlockPos plek, Item item) {
        // The held item is copied, replaced by a fresh stack of the item and restored in finally,
        // so the player gets it back even if useOn throws.
        ItemStack oud = speler.getItemInHand(InteractionHand.MAIN_HAND).copy();
        speler.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        try {
            // Aims at the centre of the top face of the block below, face UP, so the block goes
            // into plek itself.
            BlockHitResult hit = new BlockHitResult(
                    Vec3.atCenterOf(plek.below()).add(0, 0.5, 0),
                    Direction.UP, plek.below(), false);
            speler.getItemInHand(InteractionHand.MAIN_HAND)
                  .useOn(new UseOnContext(speler, InteractionHand.MAIN_HAND, hit));
        } finally {
            speler.setItemInHand(InteractionHand.MAIN_HAND, oud);
        }
        // Success is judged by the block really standing at plek, not by what useOn returned; an
        // item that is not a BlockItem always yields false.
        Block blok = item instanceof BlockItem bi ? bi.getBlock() : null;
        return blok != null && speler.level().getBlockState(plek).is(blok);
    }
}
