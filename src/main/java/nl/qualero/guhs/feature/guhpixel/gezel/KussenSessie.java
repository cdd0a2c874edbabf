/*
 * Runs one round of the pillow fight as a Sessie subclass: begin seats the players and, up to four
 * participants, bots in a ring on the bed, and tick drives the round from countdown through play
 * to a short wait before stopping. Pushes come from klap for players, which GezelSlice calls on an
 * attack, and from the bot loop in tick; both end in duw, which knocks the target sideways and up.
 * Shared maps record who is off, who last pushed whom, per-pusher cooldowns and push counts.
 * Scoring, coins and messages happen once in einde(List), which sets klaarOp; the overridden
 * einde() removes the bots.
 */
package nl.qualero.guhs.feature.guhpixel.gezel;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.droomwezens.DroomwezensFeature;
import nl.qualero.guhs.feature.guhpixel.ArenaSoort;
import nl.qualero.guhs.feature.guhpixel.LobbyPlek;
import nl.qualero.guhs.feature.guhpixel.Sessie;
import nl.qualero.guhs.feature.guhpixel.SpelSoort;
import nl.qualero.guhs.feature.guhpixel.Vertrek;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.Scorebord;
import nl.qualero.guhs.registry.ModEntities;

/**
 * KUSSENGEVECHT — een guhpixel-minigame.
 * <p>
 * Je <b>duwt de anderen van het bed</b>; wie eraf valt, is eruit. Wie
 * als laatste op het bed staat, wint. Punten krijg je voor elke
 * deelnemer die je eraf hebt geduwd.
 * <p>
 * Bots vullen aan tot vier deelnemers.
 */
public final class KussenSessie extends Sessie {

    public static final String ID = "kussengevecht";
    public static final String BORD = "kussengevecht";

    /** Afmetingen van de arena: 31 × 16 × 31. */
    public static final Vec3i MAAT = new Vec3i(31, 16, 31);
    /** Hoogte en bereik van het bed in de arena. */
    public static final int BED_Y = 8;
    public static final int BED_MIN = 8;
    public static final int BED_MAX = 22;
    /**
     * Arena-local centre on top of the bed: x and z 15.5 are the middle of the 31-wide floor, and
     * y is one above the bed height 8.
     */
    public static final Vec3 START = new Vec3(15.5, BED_Y + 1.0, 15.5);

    public static final ArenaSoort ARENA = new ArenaSoort(ID,
            Guhs.id("guhpixel/" + ID), MAAT, START, 180f);

    public static final SpelSoort SPEL = new SpelSoort(ID, ARENA, 1, 8, LobbyPlek.SPEL_KUSSEN, KussenSessie::new);

    public static final int MIN_DEELNEMERS = 4;
    /**
     * Times are in ticks at 20 per second: a 60-tick countdown (3 s), 2400 ticks of play, then 100
     * ticks after the result before the session stops.
     */
    public static final int AFTELLEN = 60;
    public static final int DUUR = 2400; // 2 minuten
    public static final int NA = 100;

    /** Bots die het aantal deelnemers aanvullen. */
    private final List<GuhNpcEntity> bots = new java.util.ArrayList<>();
    /**
     * UUIDs of everyone who is off the bed, players and bots alike; entries are never removed, so
     * each fall counts only once.
     */
    private final java.util.Set<UUID> af = new java.util.HashSet<>();
    /** Hoeveel deelnemers je van het bed hebt geduwd. */
    private final Map<UUID, Integer> geduwd = new java.util.HashMap<>();
    /**
     * Maps a victim's UUID to the last player who pushed it through klap; bot pushes leave it
     * unchanged, so a fall after a bot push still credits the earlier player pusher.
     */
    private final Map<UUID, UUID> laatsteDuwer = new java.util.HashMap<>();
    /**
     * Tick from which each pusher, player or bot, may push again; a missing entry counts as 0, so
     * there is no cooldown before the first push.
     */
    private final Map<UUID, Integer> duwOp = new java.util.HashMap<>();
    /**
     * -1 while the round runs; einde(List) sets it to the tick at which the session stops, and any
     * value of 0 or more freezes play.
     */
    private int klaarOp = -1;
    /**
     * Players plus bots as counted in begin; used to space the ring and in the last-one-standing
     * check.
     */
    private int deelnemers;

    public KussenSessie(nl.qualero.guhs.feature.guhpixel.SessieStart start) {
        super(start);
    }

    /**
     * Adds the pillow and overwrites the chest and legs slots with dyed, named leather pieces,
     * replacing whatever was worn there.
     */
    @Override
    protected void uitrusting(ServerPlayer p) {
        // het kussen om mee te duwen
        p.getInventory().add(new ItemStack(GezelSlice.KUSSEN.get()));
        // pyjama in zachtroze
        net.minecraft.world.item.ItemStack jasje = new net.minecraft.world.item.ItemStack(Items.LEATHER_CHESTPLATE);
        net.minecraft.world.item.ItemStack broek = new net.minecraft.world.item.ItemStack(Items.LEATHER_LEGGINGS);
        for (net.minecraft.world.item.ItemStack s : new net.minecraft.world.item.ItemStack[]{jasje, broek}) {
            s.set(net.minecraft.core.component.DataComponents.DYED_COLOR, new net.minecraft.world.item.component.DyedItemColor(PYJAMA));
            s.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                    net.minecraft.network.chat.Component.translatable(s == jasje ? "gui.guhs.gezel.kussen.jasje" : "gui.guhs.gezel.kussen.broek"));
        }
        p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST, jasje);
        p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.LEGS, broek);
    }

    @Override
    protected void begin() {
        // bots tot vier
        List<ServerPlayer> spelers = spelers();
        // Bots fill the gap to four: 1 player gives 3 bots, and 4 or more players give 0 because
        // Math.max stops a negative count.
        int bots = Math.max(0, MIN_DEELNEMERS - spelers.size());
        deelnemers = spelers.size() + bots;
        for (int i = 0; i < deelnemers; i++) {
            // deelnemers in een cirkel rond het midden, gezicht naar binnen
            double hoek = Math.PI * 2 * i / deelnemers;
            // Seats sit 4.5 blocks from the centre at even angles; with 4 participants at 0°, 90°,
            // 180° and 270°, so i = 0 sits at local (20.0, 9, 15.5) before the arena converts it
            // to world coordinates.
            Vec3 plek = arena().wereld(new Vec3(START.x + Math.cos(hoek) * 4.5, START.y, START.z + Math.sin(hoek) * 4.5));
            // The yaw faces from the seat back to the centre: for i = 0 it is atan2(4.5, 0) = 90°,
            // which in Minecraft looks toward −x, the middle; this is the formula of hoek without
            // the wrap.
            float yaw = (float) Math.toDegrees(Math.atan2(-(START.x - (START.x + Math.cos(hoek) * 4.5)), START.z - (START.z + Math.sin(hoek) * 4.5)));
            if (i < spelers.size()) {
                spelers.get(i).teleportTo(level(), plek.x, plek.y, plek.z, java.util.Set.of(), yaw, 0f, false);
            } else {
                this.bots.add(maakBot(level(), plek, yaw));
            }
        }
        for (ServerPlayer p : spelers) {
            p.sendSystemMessage(Component.translatable("gui.guhs.gezel.kussen.uitleg").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Zet een kussenbot op de gegeven plek en kijkrichting. */
    static GuhNpcEntity maakBot(ServerLevel level, Vec3 plek, float yaw) {
        GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED);
        npc.setKind(GuhNpcEntity.Kind.KUSSENGEVECHT_GUH);
        npc.snapTo(plek.x, plek.y, plek.z, yaw, 0f);
        npc.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED).setBaseValue(0.26);
        // Zero knockback resistance lets duw move bots as far as players, and persistence keeps a
        // bot in the world until einde() discards it.
        npc.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.0);
        npc.addTag(BOT_TAG);
        npc.setPersistenceRequired();
        level.addFreshEntity(npc);
        return npc;
    }

    public static final String BOT_TAG = "guhs_kussenbot";

    /** Pyjamakleur (zachtroze). */
    static final int PYJAMA = 0xF7C6DA;

    /** Nog op het bed? */
    boolean opBed(net.minecraft.world.entity.Entity e) {
        // On the bed only while alive, not in af, and strictly above arena height 7: standing on
        // the bed top at 9 passes, falling to 7 or lower fails, and a player who climbs back stays
        // off through af.
        return e.isAlive() && !af.contains(e.getUUID()) && e.getY() > arena().wereld(0, 7, 0).getY();
    }

    @Override
    protected void tick() {
        ServerLevel level = level();
        // The countdown shows only the seconds left, 3, 2 and 1 at ticks 0, 20 and 40; the return
        // keeps anyone from being marked off or pushed by bots before the start.
        if (ticks() < AFTELLEN) {
            if (ticks() % 20 == 0) {
                int nog = (AFTELLEN - ticks()) / 20;
                for (ServerPlayer p : spelers()) p.sendOverlayMessage(Component.translatable("gui.guhs.gezel.kussen.aftellen", nog).withStyle(ChatFormatting.GOLD));
            }
            return;
        }
        // Tick 60 announces the start and then falls through, so play begins on the same tick.
        if (ticks() == AFTELLEN) {
            for (ServerPlayer p : spelers()) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.gezel.kussen.start").withStyle(ChatFormatting.LIGHT_PURPLE));
                level.playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(), net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.4f);
            }
        }
        // After the result the round waits until klaarOp, then calls klaar for every player and
        // stop(); the return keeps the end from being counted again.
        if (klaarOp >= 0) {
            if (ticks() >= klaarOp) {
                for (ServerPlayer p : spelers()) klaar(p);
                stop();
            }
            return;
        }

        // Rebuilt each tick from spelers() and all bots; fallen bots stay in the list, so every
        // check goes through opBed or af.
        List<net.minecraft.world.entity.Entity> iedereen = new java.util.ArrayList<>(spelers());
        iedereen.addAll(bots);

        // wie niet meer op het bed staat, is af
        for (net.minecraft.world.entity.Entity e : iedereen) {
            if (!af.contains(e.getUUID()) && !opBed(e)) valtAf(e);
        }

        // de bots achtervolgen en duwen
        if (ticks() % 5 == 0) {
            for (GuhNpcEntity bot : bots) {
                if (af.contains(bot.getUUID()) || !bot.isAlive()) continue;
                LivingEntity doel = dichtstbij(bot, iedereen);
                if (doel == null) continue;
                bot.getNavigation().moveTo(doel, 1.3);
                bot.getLookControl().setLookAt(doel);
                // A bot pushes only within 1.9 blocks and after its cooldown, then waits 20 to 44
                // more ticks (20 + nextInt(25)); bots also push one another, since any entity on
                // the bed can be the target.
                if (bot.distanceTo(doel) < 1.9 && ticks() >= duwOp.getOrDefault(bot.getUUID(), 0)) {
                    duw(bot, doel);
                    duwOp.put(bot.getUUID(), ticks() + 20 + bot.getRandom().nextInt(25));
                }
            }
        }

        int over = 0;
        for (net.minecraft.world.entity.Entity e : iedereen) if (opBed(e)) over++;
        boolean laatsteStrijd = deelnemers > 1 && over <= 1;
        // The round ends when at most one participant is left on the bed, when nobody is, or at
        // tick 2460 (60 + 2400); einde(List) sets klaarOp, so the next tick takes the waiting
        // branch.
        if (laatsteStrijd || over == 0 || ticks() >= DUUR + AFTELLEN) einde(iedereen);
    }

    @Nullable
    private LivingEntity dichtstbij(net.minecraft.world.entity.Entity van, List<net.minecraft.world.entity.Entity> iedereen) {
        LivingEntity beste = null;
        double afstand = Double.MAX_VALUE;
        for (net.minecraft.world.entity.Entity e : iedereen) {
            if (e == van || !(e instanceof LivingEntity l) || !opBed(e)) continue;
            double d = e.distanceToSqr(van);
            if (d < afstand) {
                afstand = d;
                beste = l;
            }
        }
        return beste;
    }

    private void valtAf(net.minecraft.world.entity.Entity e) {
        af.add(e.getUUID());
        UUID duwer = laatsteDuwer.get(e.getUUID());
        // Credits one push-off to the recorded last pusher unless that is the fallen entity
        // itself; a fall with no recorded pusher credits nobody.
        if (duwer != null && !duwer.equals(e.getUUID())) this.geduwd.merge(duwer, 1, Integer::sum);
        Component naam = e.getDisplayName();
        for (ServerPlayer p : spelers()) p.sendSystemMessage(Component.translatable("gui.guhs.gezel.kussen.af", naam).withStyle(ChatFormatting.GRAY));
        if (e instanceof ServerPlayer p) p.sendOverlayMessage(Component.translatable("gui.guhs.gezel.kussen.jij_af").withStyle(ChatFormatting.LIGHT_PURPLE));
        level().playSound(null, e.blockPosition(), SoundEvents.WOOL_FALL, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.8f);
    }

    private void einde(List<net.minecraft.world.entity.Entity> iedereen) {
        List<net.minecraft.world.entity.Entity> winnaars = new java.util.ArrayList<>();
        // Winners are all entities still on the bed, so a timeout can leave several.
        for (net.minecraft.world.entity.Entity e : iedereen) if (opBed(e)) winnaars.add(e);
        for (ServerPlayer p : spelers()) {
            boolean won = winnaars.contains(p);
            // 10 points per push-off plus 50 for a win, so 2 push-offs and a win give 70; 0 points
            // submits nothing to the scoreboard.
            int punten = this.geduwd.getOrDefault(p.getUUID(), 0) * 10 + (won ? 50 : 0);
            if (punten > 0) Scorebord.submit(p, ID, punten, false);
            // Pays 30 on a win and 10 otherwise, with 150 also passed; the coin message appears
            // only when the returned amount is above 0.
            int betaald = nl.qualero.guhs.feature.guhpixel.Muntjes.verdienDagelijks(p, "gezel_" + ID, won ? 30 : 10, 150);
            if (won) {
                nl.qualero.guhs.feature.guhpixel.Muntjes.verdienEens(p, "gezel:" + ID, 50);
                GuhAdvancements.grant(p, "px_kussengevecht_gewonnen");
                p.sendSystemMessage(Component.translatable("gui.guhs.gezel.kussen.gewonnen", punten).withStyle(ChatFormatting.GOLD));
            } else {
                p.sendSystemMessage(Component.translatable("gui.guhs.gezel.kussen.punten", punten).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            if (betaald > 0) {
                p.sendSystemMessage(Component.translatable("gui.guhs.gezel.muntjes", betaald).withStyle(ChatFormatting.GOLD));
            }
        }
        // Only the first winner is named; the list keeps players before bots, and a bot can be
        // named when no player is left on the bed.
        Component winTekst = winnaars.isEmpty()
                ? Component.translatable("gui.guhs.gezel.kussen.niemand")
                : Component.translatable("gui.guhs.gezel.kussen.winnaar", winnaars.get(0).getDisplayName());
        for (ServerPlayer p : spelers()) p.sendSystemMessage(winTekst.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
        this.klaarOp = ticks() + NA;
    }

    // ---------------- de duw ----------------

    /** Duwt {@code naar} weg van {@code van}, met veren en kussengeluid. */
    public static void duw(LivingEntity van, LivingEntity naar) {
        // Only the horizontal offset counts; the 0.01 floor avoids dividing by zero when both
        // stand on the same spot, and the push is then straight up.
        Vec3 richting = new Vec3(naar.getX() - van.getX(), 0, naar.getZ() - van.getZ());
        double lengte = Math.max(0.01, richting.length());
        double kracht = 0.85;
        // Sideways speed 0.85 along the unit direction plus 0.32 upward, so a pusher 2 blocks west
        // of the target gives (0.85, 0.32, 0).
        naar.push(richting.x / lengte * kracht, 0.32, richting.z / lengte * kracht);
        // Makes the server send the changed velocity to the client, so a pushed player actually
        // moves.
        naar.hurtMarked = true;
        if (naar.level() instanceof ServerLevel level) {
            level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(net.minecraft.core.particles.ParticleTypes.ITEM,
                            net.minecraft.world.item.ItemStackTemplate.fromNonEmptyStack(new ItemStack(Items.FEATHER))),
                    naar.getX(), naar.getY() + 1, naar.getZ(), 12, 0.3, 0.3, 0.3, 0.08);
            level.playSound(null, naar.blockPosition(), DroomwezensFeature.KUSSEN.get(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 0.9f + level.getRandom().nextFloat() * 0.3f);
        }
    }

    /** Speler tegen speler (of bot): duwen. */
    boolean klap(ServerPlayer van, net.minecraft.world.entity.Entity naar) {
        // Returns false before the countdown ends, after the result, or when the pusher is already
        // off.
        if (ticks() < AFTELLEN || klaarOp >= 0 || af.contains(van.getUUID())) return false;
        if (!(naar instanceof LivingEntity l) || !opBed(naar)) return false;
        if (naar instanceof ServerPlayer sp && !speelt(sp)) return false;
        // The target must be living, on the bed, and either one of this session's bots or a server
        // player playing in this session.
        if (!bots.contains(naar) && !(naar instanceof ServerPlayer)) return false;
        int tik = duwOp.getOrDefault(van.getUUID(), 0);
        // During the 8-tick cooldown the hit still counts as handled, but no push happens.
        if (ticks() < tik) return true; // nog niet klaar voor de volgende duw
        duwOp.put(van.getUUID(), ticks() + 8);
        // Records this player as the target's last pusher, so a later fall of the target is
        // credited to them.
        laatsteDuwer.put(naar.getUUID(), van.getUUID());
        duw(van, l);
        return true;
    }

    @Override
    protected void spelerWeg(ServerPlayer p, Vertrek reden) {
        // A leaving player is only added to af; valtAf never runs for them, so there is no fall
        // message, no sound and no credit for their last pusher.
        af.add(p.getUUID());
    }

    @Override
    protected void einde() {
        // Removes every bot from the world when the session ends; clearing the list keeps later
        // code from reaching discarded entities.
        for (GuhNpcEntity bot : bots) bot.discard();
        bots.clear();
    }

    @Override
    public Vec3 terugzetPlek(ServerPlayer p) {
        // laag in de arena, naast het bed
        return arena().wereld(new Vec3(START.x, 2, START.z - 11));
    }

    int geduwd(UUID id) {
        // Push-off count for a UUID, 0 when none was credited.
        return this.geduwd.getOrDefault(id, 0);
    }

    /** Kijkrichting (yaw) voor een verschil dx, dz. */
    static float hoek(double dx, double dz) {
        // Yaw facing along (dx, dz), wrapped into −180..180; dx = −1, dz = 0 gives atan2(1, 0) =
        // 90°, facing −x.
        return Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }
}
