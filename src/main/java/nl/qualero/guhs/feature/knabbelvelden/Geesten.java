package nl.qualero.guhs.feature.knabbelvelden;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhPersonality;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.guhpixel.GuhOpslag;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.piep.PiepMaatje;
import nl.qualero.guhs.network.ModNetworking;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModSounds;
import nl.qualero.guhs.taal.Tekst;

/**
 * Rustende guhs en maatjes die als geest op de plot van hun eigenaar rondlopen zolang die
 * eigenaar daar is. Geesten zijn onkwetsbaar, dragen een end_rod-halo en groeten hun eigenaar.
 */
public final class Geesten {
    private Geesten() {}

    /** Hook-vlag die een guh als geest markeert. */
    public static final int GEEST = 1 << 30;
    static final String EIGENAAR = "guhs_kv_geest_eigenaar";
    static final String BAND = "guhs_kv_geest_band";
    /**
     * Game time of the last wave, kept in the guh's persistent data.
     */
    static final String ZWAAI = "guhs_kv_geest_zwaai";

    /** Live geest → eigenaar + band-id. */
    record Geest(UUID eigenaar, UUID band) {}

    /**
     * In-memory only, keyed by entity UUID. After a restart it starts empty, so geesten restored
     * from a save still carry BAND but are not listed here, and opJoin keeps them out. As a
     * ConcurrentHashMap it lets the loops below remove entries while iterating entrySet().
     */
    private static final Map<UUID, Geest> LEVEND = new ConcurrentHashMap<>();

    /** Is deze entity een geest-guh of een geest-maatje (op de client: onzichtbaar maatje in de velden)? */
    public static boolean isGeest(Entity e) {
        if (e instanceof GuhEntity g) return GuhHooks.heeft(g, GEEST);
        // Invisibility in the real Knabbelvelden level also counts as geest on the client, which
        // checks that instead of the BAND tag.
        return e instanceof PiepMaatje && (e.getPersistentData().contains(BAND)
                || (e.level().isClientSide() && e.isInvisible() && Knabbelvelden.echt(e.level())));
    }

    /** De geest-data van deze entity; null als het geen levende geest is. */
    static Geest geest(Entity e) {
        return LEVEND.get(e.getUUID());
    }

    static void tick(ServerTickEvent.Post event) {
        MinecraftServer s = event.getServer();
        // Runs once every 20 server ticks.
        if (s.getTickCount() % 20 != 0) return;
        ServerLevel level = Knabbelvelden.level(s);
        if (level == null) return;
        halo(level);
        // Owners with stored registrations plus owners of live geesten. An owner who no longer has
        // any registration still gets a pass, which removes his leftover geesten.
        Set<UUID> eigenaars = new HashSet<>(KnabbelveldenData.get(s).eigenaars());
        for (Geest g : LEVEND.values()) eigenaars.add(g.eigenaar());
        for (UUID e : eigenaars) bijwerken(level, e);
    }

    static boolean opPlot(ServerLevel level, UUID eigenaar) {
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(eigenaar);
        if (p == null || p.level() != level || p.isSpectator()) return false;
        BlockPos s = Knabbelvelden.spawn(KnabbelveldenData.get(level.getServer()).plot(eigenaar));
        // Passing the player's own Y makes the check horizontal only. The radius is 160 blocks,
        // compared squared so no square root is needed.
        return p.position().distanceToSqr(s.getX() + 0.5, p.getY(), s.getZ() + 0.5) < 160.0 * 160.0;
    }

    /**
     * Brengt de geesten van deze eigenaar in lijn met de opslag: is de eigenaar op zijn plot,
     * dan staat er precies één geest per rustende registratie; anders geen enkele.
     */
    static void bijwerken(ServerLevel level, UUID eigenaar) {
        MinecraftServer s = level.getServer();
        // When the owner is away, gewenst stays empty, so every geest of this owner is removed and
        // the method returns before spawning.
        boolean daar = opPlot(level, eigenaar);
        List<KnabbelveldenData.Rust> rust = KnabbelveldenData.get(s).van(eigenaar);
        Set<UUID> gewenst = new HashSet<>();
        if (daar) for (KnabbelveldenData.Rust r : rust) gewenst.add(r.id());
        // Verdwenen of niet (meer) gewenst → weg.
        Set<UUID> er = new HashSet<>();
        for (Map.Entry<UUID, Geest> e : LEVEND.entrySet()) {
            Geest g = e.getValue();
            if (!g.eigenaar().equals(eigenaar)) continue;
            Entity ent = level.getEntity(e.getKey());
            // A null entity means the geest is no longer in this level. Its record is dropped, and
            // because its band is not added to er, the loop below spawns it again on this same
            // pass if the owner is still there.
            if (ent == null || !gewenst.contains(g.band())) {
                LEVEND.remove(e.getKey());
                if (ent != null) {
                    poef(level, ent);
                    ent.discard();
                }
            } else {
                er.add(g.band());
            }
        }
        if (!daar) return; // eigenaar niet op de plot: geen geesten
        BlockPos spawn = Knabbelvelden.spawn(KnabbelveldenData.get(s).plot(eigenaar));
        for (KnabbelveldenData.Rust r : rust) {
            if (er.contains(r.id())) continue;
            if (r.isMaatje()) maakMaatje(level, eigenaar, r, spawn);
            else maak(level, eigenaar, r, spawn);
        }
    }

    /** Maak de rustende guh voor deze registratie; null als dat mislukt. */
    static GuhEntity maak(ServerLevel level, UUID eigenaar, KnabbelveldenData.Rust r, BlockPos spawn) {
        GuhEntity g = ModEntities.GUH.get().create(level, EntitySpawnReason.TRIGGERED);
        if (g == null) return null;
        CompoundTag looks = r.opslag().getCompoundOrEmpty("Looks");
        g.setVariant(GuhVariant.byId(looks.getStringOr("Variant", "")));
        GuhPersonality aard = GuhPersonality.byId(looks.getStringOr("Personality", ""));
        if (aard != null) g.setPersonality(aard);
        // Kleren per slot terugzetten.
        CompoundTag kleren = looks.getCompoundOrEmpty("Clothes");
        for (GuhClothes.Slot slot : GuhClothes.Slot.values()) {
            GuhClothes c = GuhClothes.byId(kleren.getStringOr(slot.name(), ""));
            if (c != null) g.wear(c);
        }
        // Only set when stored, so the entity's own defaults stay otherwise and the fallback
        // values are never applied.
        if (looks.contains("Haar")) g.setHaarkleur(looks.getIntOr("Haar", -1));
        if (looks.contains("Scale")) g.setGuhScale(looks.getFloatOr("Scale", 1.0f));
        // A negative age makes it a baby; at -24000 it counts up for one full day before growing
        // up.
        if (looks.getBooleanOr("Baby", false)) g.setAge(-24000);
        // Naam uit de opslag.
        g.setCustomName(GuhOpslag.naam(r.opslag()).copy());
        RandomSource rng = level.getRandom();
        // Random point on a ring 5 to 19 blocks from the spawn centre. For example, an angle of 0
        // and a distance of 5 gives x = spawn.x + 5.5 and z = spawn.z + 0.5.
        double hoek = rng.nextDouble() * Math.PI * 2.0;
        double afstand = 5.0 + rng.nextDouble() * 14.0;
        double x = spawn.getX() + 0.5 + Math.cos(hoek) * afstand;
        double z = spawn.getZ() + 0.5 + Math.sin(hoek) * afstand;
        g.snapTo(x, 1.0, z, rng.nextFloat() * 360.0f, 0.0f);
        // Blijft binnen 44 blokken van het spawnplein.
        g.setHomeTo(spawn, 44);
        g.setPersistenceRequired(); // niet despawnen
        g.setInvulnerable(true); // geesten kunnen niet sterven
        CompoundTag data = g.getPersistentData();
        data.putString(EIGENAAR, eigenaar.toString());
        data.putString(BAND, r.id().toString());
        GuhHooks.zet(g, GEEST, true);
        // Register before addFreshEntity: opJoin cancels any entity carrying BAND that is not yet
        // in LEVEND, so putting it in afterwards would block this geest's own join. On failure the
        // entry is removed again so LEVEND never holds a geest that is not in the world.
        LEVEND.put(g.getUUID(), new Geest(eigenaar, r.id()));
        if (!level.addFreshEntity(g)) {
            LEVEND.remove(g.getUUID());
            return null;
        }
        level.sendParticles(ParticleTypes.END_ROD, x, 1.6, z, 8, 0.3, 0.4, 0.3, 0.03);
        return g;
    }

    /** Het maatje voor deze registratie (via Vadsjes); null als dat mislukt. */
    @Nullable
    static Entity maakMaatje(ServerLevel level, UUID eigenaar, KnabbelveldenData.Rust r, BlockPos spawn) {
        RandomSource rng = level.getRandom();
        double hoek = rng.nextDouble() * Math.PI * 2.0;
        double afstand = 5.0 + rng.nextDouble() * 14.0;
        double x = spawn.getX() + 0.5 + Math.cos(hoek) * afstand;
        double z = spawn.getZ() + 0.5 + Math.sin(hoek) * afstand;
        TamableAnimal dier = Vadsjes.geest(level, r, x, z);
        if (dier == null) return null;
        dier.setHomeTo(spawn, 44); // zelfde straal als maak()
        dier.getPersistentData().putString(EIGENAAR, eigenaar.toString());
        dier.getPersistentData().putString(BAND, r.id().toString());
        // Same order as in maak(): the LEVEND entry must exist before the join, or opJoin cancels
        // the maatje for carrying BAND.
        LEVEND.put(dier.getUUID(), new Geest(eigenaar, r.id()));
        if (!level.addFreshEntity(dier)) {
            LEVEND.remove(dier.getUUID());
            return null;
        }
        level.sendParticles(ParticleTypes.END_ROD, x, 1.6, z, 8, 0.3, 0.4, 0.3, 0.03);
        return dier;
    }

    /** De halo voor alle geest-maatjes (geen guhs): een end_rod-ring boven het hoofd. */
    static void halo(ServerLevel level) {
        // Guhs are skipped here because leef() handles their falls. Entries whose entity is not
        // loaded are skipped too.
        for (Map.Entry<UUID, Geest> e : LEVEND.entrySet()) {
            Entity ent = level.getEntity(e.getKey());
            if (!(ent instanceof GuhEntity) && ent != null) {
                double y = ent.getY() + ent.getBbHeight() + 0.25;
                for (int i = 0; i < 6; i++) {
                    // Six points 60 degrees apart on a ring with radius 0.25.
                    double a = i * Math.PI / 3.0;
                    level.sendParticles(ParticleTypes.END_ROD, ent.getX() + Math.cos(a) * 0.25, y, ent.getZ() + Math.sin(a) * 0.25, 1, 0, 0, 0, 0);
                }
                // Vangnet: wie onder de wereld valt gaat terug naar het spawnplein.
                if (ent.getY() < -2.0) {
                    BlockPos sp = Knabbelvelden.spawn(KnabbelveldenData.get(level.getServer()).plot(e.getValue().eigenaar()));
                    ent.teleportTo(sp.getX() + 0.5, 1.0, sp.getZ() + 0.5);
                    // Clears the fall built up below the world so it does no damage on landing.
                    ent.fallDistance = 0.0f;
                }
            }
        }
    }

    // ---- opstaan & opruimen ----

    /** Deze registratie is terug: ruim de bijbehorende geest op. */
    static void weg(MinecraftServer s, UUID band) {
        // With no level, matching records are still dropped from LEVEND. Every entry with this
        // band is removed, not just the first.
        ServerLevel level = Knabbelvelden.level(s);
        for (Map.Entry<UUID, Geest> e : LEVEND.entrySet()) {
            if (e.getValue().band().equals(band)) {
                LEVEND.remove(e.getKey());
                Entity ent = level == null ? null : level.getEntity(e.getKey());
                if (ent != null) {
                    poef(level, ent);
                    ent.discard();
                }
            }
        }
    }

    /** Alle rust-guhs en geest-maatjes verdwijnen. */
    static void allesWeg(MinecraftServer s) {
        ServerLevel level = Knabbelvelden.level(s);
        // No poef particles here. LEVEND is cleared only after the loop.
        for (UUID id : LEVEND.keySet()) {
            Entity ent = level == null ? null : level.getEntity(id);
            if (ent != null) ent.discard();
        }
        LEVEND.clear();
    }

    private static void poef(ServerLevel level, Entity e) {
        level.sendParticles(ParticleTypes.END_ROD, e.getX(), e.getY() + 0.5, e.getZ(), 6, 0.3, 0.3, 0.3, 0.02);
    }

    // ---- gedrag ----

    /** Houdt losse geest-kopieën en kopieën van gepensioneerde guhs en maatjes buiten de wereld. */
    static void opJoin(EntityJoinLevelEvent event) {
        // Server only; the client never cancels joins.
        if (event.getLevel().isClientSide()) return;
        // Maatjes eerst; guhs worden hieronder apart behandeld.
        if (event.getEntity() instanceof PiepMaatje && !(event.getEntity() instanceof GuhEntity)) {
            Entity m = event.getEntity();
            if (m.getPersistentData().contains(BAND)) {
                if (!LEVEND.containsKey(m.getUUID())) {
                    event.setCanceled(true);
                }
            } else if (m.getPersistentData().contains("guhs_band_id")) {
                MinecraftServer s = ((ServerLevel) event.getLevel()).getServer();
                if (KnabbelveldenData.get(s).bevat(Vadsjes.bandId(m))) {
                    LogUtils.getLogger().warn("Knabbelvelden: maatje {} is retired; a copy tried to join, removed", Vadsjes.bandId(m));
                    event.setCanceled(true);
                }
            }
            return;
        }
        if (!(event.getEntity() instanceof GuhEntity g)) return;
        if (g.getPersistentData().contains(BAND)) {
            // Een geest die niet in LEVEND staat (bijv. uit een save) komt de wereld niet in.
            if (!LEVEND.containsKey(g.getUUID())) event.setCanceled(true);
            return;
        }
        MinecraftServer s = ((ServerLevel) event.getLevel()).getServer();
        // A retired guh is recognised by its own entity UUID; maatjes are recognised by their band
        // id instead.
        if (KnabbelveldenData.get(s).bevat(g.getUUID())) {
            LogUtils.getLogger().warn("Knabbelvelden: guh {} is retired; a copy tried to join {}, removed", g.getUUID(), event.getLevel().dimension().identifier());
            event.setCanceled(true);
        }
    }

    // ---- guhgedrag van de rustende guhs ----

    /**
     * Gedrag van een rustende guh: onder de wereld gevallen → terug naar het spawnplein; zwaait
     * naar de eigenaar als die dichtbij is, doet anders af en toe een rustige emote.
     */
    static void leef(GuhEntity g) {
        if (!GuhHooks.heeft(g, GEEST)) return;
        Geest geest = LEVEND.get(g.getUUID());
        // A guh with the geest flag but no LEVEND entry is discarded on its own tick.
        if (geest == null) { // geen bekende geest: weg
            g.discard();
            return;
        }
        if (g.fallDistance > 0.0 && g.getY() < -2.0) {
            BlockPos s = Knabbelvelden.spawn(KnabbelveldenData.get(g.level().getServer()).plot(geest.eigenaar()));
            g.teleportTo(s.getX() + 0.5, 1.0, s.getZ() + 0.5);
        }
        // Checks once every 20 of its own ticks, and never while an emote is running.
        if (g.tickCount % 20 != 0 || g.emotes.current() != null) return;
        RandomSource rng = g.getRandom();
        Player eigenaar = g.level().getPlayerByUUID(geest.eigenaar());
        long nu = g.level().getGameTime();
        // Waves when the owner is within 6 blocks, at most once per 1200 game ticks. The fallback
        // of -10000 lets the first wave pass at any non-negative game time.
        if (eigenaar != null && eigenaar.distanceTo(g) < 6.0f
                && nu - g.getPersistentData().getLongOr(ZWAAI, -10000L) > 1200
                && GuhEmotes.canStart(g)) {
            g.getPersistentData().putLong(ZWAAI, nu);
            g.getLookControl().setLookAt(eigenaar);
            g.emotes.start(Emote.ZWAAIEN, false, GuhEmotes.Source.SELF);
            return;
        }
        // About a 1 in 9 chance per check. ZWAAIEN is also in RUSTIG, so it can come up at random
        // as well.
        if (rng.nextInt(9) == 0 && GuhEmotes.canStart(g)) {
            g.emotes.start(RUSTIG[rng.nextInt(RUSTIG.length)], false, GuhEmotes.Source.SELF);
        }
    }

    private static final Emote[] RUSTIG = {Emote.SMAKKEN, Emote.SLAPEN, Emote.ROLLEN, Emote.DANSEN,
            Emote.ZWAAIEN, Emote.GAPEN, Emote.ZINGEN};

    /**
     * Klik op een rustende guh: de sluipende eigenaar krijgt de vraag op zijn scherm, verder
     * wordt de guh geaaid.
     */
    static InteractionResult klik(GuhEntity g, Player player, InteractionHand hand) {
        if (!GuhHooks.heeft(g, GEEST)) return InteractionResult.PASS;
        if (!g.level().isClientSide() && hand == InteractionHand.MAIN_HAND
                && player instanceof ServerPlayer sp) {
            Geest geest = LEVEND.get(g.getUUID());
            if (geest != null) {
                boolean eigen = geest.eigenaar().equals(sp.getUUID());
                // Sluipende eigenaar: stuur de vraag naar de client.
                if (eigen && sp.isShiftKeyDown()) {
                    CompoundTag t = new CompoundTag();
                    t.putInt("Entity", g.getId());
                    Tekst.put(t, "Naam", g.getName().copy());
                    ModNetworking.sendTo(sp, new KnabbelPayloads.Vraag(t));
                    return InteractionResult.SUCCESS;
                }
                if (GuhEmotes.canStart(g))
                    g.emotes.start(Emote.AAIEN, false, GuhEmotes.Source.OWNER);
                // Aaien: hartjes, een blij geluid en een overlay-regel.
                ServerLevel level = (ServerLevel) g.level();
                level.sendParticles(ParticleTypes.HEART, g.getX(), g.getY() + g.getBbHeight() + 0.2,
                        g.getZ(), 3, 0.3, 0.2, 0.3, 0.02);
                level.playSound(null, g.blockPosition(), ModSounds.GUH_HAPPY.get(),
                        SoundSource.NEUTRAL, 0.7f, 1.2f);
                // n is 1 to 5 and picks one of five aai lines.
                int n = 1 + g.getRandom().nextInt(5);
                Component regel = Component.translatable(
                        "gui.guhs.knabbelvelden.aai." + n, g.getName());
                // De eigenaar krijgt één op drie keer een tip erbij.
                if (eigen && g.getRandom().nextInt(3) == 0)
                    regel = regel.copy().append(" ").append(
                            Component.translatable("gui.guhs.knabbelvelden.aai.tip")
                                    .withStyle(ChatFormatting.GRAY));
                sp.sendOverlayMessage(regel.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
                return InteractionResult.SUCCESS;
            }
        }
        // Also returned on the client, for the off hand, and for a geest missing from LEVEND, so
        // no other interaction happens.
        return InteractionResult.SUCCESS; // een geest vangt elke klik af
    }

    // ---- gedrag van de geest-maatjes (de dieren) ----

    /** Klik op een geest-maatje: de sluipende eigenaar krijgt de vraag, verder wordt het maatje geaaid. */
    static boolean klikMaatje(Entity e, Player player, InteractionHand hand) {
        // false lets the normal interaction go ahead for anything that is not a geest-maatje.
        if (e instanceof GuhEntity || !isGeest(e)) return false;
        if (!e.level().isClientSide() && hand == InteractionHand.MAIN_HAND
                && player instanceof ServerPlayer sp) {
            Geest geest = LEVEND.get(e.getUUID());
            if (geest != null) {
                boolean eigen = geest.eigenaar().equals(sp.getUUID());
                if (eigen && sp.isShiftKeyDown()) {
                    CompoundTag t = new CompoundTag();
                    t.putInt("Entity", e.getId());
                    Tekst.put(t, "Naam", e.getName().copy());
                    ModNetworking.sendTo(sp, new KnabbelPayloads.Vraag(t));
                    return true;
                }
                ServerLevel level = (ServerLevel) e.level();
                level.sendParticles(ParticleTypes.HEART, e.getX(), e.getY() + e.getBbHeight() + 0.2,
                        e.getZ(), 3, 0.3, 0.2, 0.3, 0.02);
                if (e instanceof PiepMaatje m)
                    level.playSound(null, e.blockPosition(), m.oppakGeluid(), SoundSource.NEUTRAL, 0.7f, 1.3f);
                int n = 1 + level.getRandom().nextInt(5);
                Component regel = Component.translatable("gui.guhs.knabbelvelden.aai." + n, e.getName());
                if (eigen && level.getRandom().nextInt(3) == 0)
                    regel = regel.copy().append(" ").append(
                            Component.translatable("gui.guhs.knabbelvelden.aai.tip").withStyle(ChatFormatting.GRAY));
                sp.sendOverlayMessage(regel.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        return true; // klik altijd afvangen, zodat de standaardinteractie niets met het maatje doet
    }

    /**
     * De eigenaar neemt een geest mee naar huis: via Pensioen terug bij het portaal van zijn
     * plot. Alleen de eigenaar, alleen een levende geest, binnen 10 blokken.
     */
    static void meeNaarHuis(ServerPlayer p, int entityId) {
        // Only in the real Knabbelvelden level. The entity id comes from the client, so ownership
        // and distance are both checked below.
        if (!Knabbelvelden.echt(p.level())) return;
        Entity e = p.level().getEntity(entityId);
        Geest geest = e == null ? null : LEVEND.get(e.getUUID());
        if (geest == null || !geest.eigenaar().equals(p.getUUID())) return;
        if (e.distanceTo(p) > 10.0f) return;
        int plot = KnabbelveldenData.get(p.level().getServer()).plot(p.getUUID());
        BlockPos portaal = Knabbelvelden.portaal(plot);
        Component naam = e.getName().copy();
        // Alleen een bericht als er echt iets terugkwam.
        if (!Pensioen.terug(p, geest.band(), Vec3.atCenterOf(portaal).add(0.5, 0, 0)).isEmpty())
            p.sendSystemMessage(Component.translatable(
                    "gui.guhs.knabbelvelden.mee", naam).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Aantal levende geesten van deze eigenaar. */
    public static int aantal(UUID eigenaar) {
        // Counts LEVEND entries, including geesten whose entity is not currently loaded.
        int n = 0;
        for (Geest g : LEVEND.values()) if (g.eigenaar().equals(eigenaar)) n++;
        return n;
    }
}
