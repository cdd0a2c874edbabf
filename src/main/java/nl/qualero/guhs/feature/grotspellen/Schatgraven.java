/*
 * Runs the treasure-digging cave game on a 15 by 15 floor of treasure-ground blocks. zoek finds
 * the floor's corner and begin hides a fresh field under it, sets each cell's block state, places
 * the player on the edge nearest the guh and spawns a sniffing helper. Each play tick counts down
 * to the next hint, moves the helper beside the player and reports the field's hint, while
 * graafHier digs one cell at a time and reacts to what it held. The UUIDs in HULPJES are shared
 * with rustTick, which discards any sniffing helper outside that set, and opruimen removes the
 * helper and resets the floor.
 */
package nl.qualero.guhs.feature.grotspellen;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.registry.ModEntities;

/**
 * Grotspel Schatgraven: een vloer van 15 bij 15 schatgrond waarin de speler met een
 * schepje naar schatten, goud en piepers graaft, geholpen door de hints van een
 * snuffelhulpje dat naast de speler meeloopt.
 */
public final class Schatgraven extends GrotSpel {

    /** UUID's van snuffelhulpjes die bij een lopend spel horen. */
    static final Set<UUID> HULPJES = ConcurrentHashMap.newKeySet();

    /** Tag op elk snuffelhulpje. */
    public static final String SNUFFIE_TAG = "guhs_snuffie";

    /** Hoek (kleinste x en z) van de 15 bij 15 schatvloer. */
    @Nullable private BlockPos hoek;
    /** Het veld dat bij deze ene speelbeurt onder de vloer is verstopt. */
    @Nullable private SchatVeld veld;
    /** Het snuffelhulpje dat de speler volgt. */
    @Nullable private UUID snuffie;
    /** Ticks tot de volgende hint. */
    private int snuif;
    /**
     * The last hint from speelTick; it is not updated while the player is outside the field.
     */
    @Nullable private SchatVeld.Hint laatsteHint;

    Schatgraven(UUID npcId) {
        super(npcId);
    }

    @Override
    public Soort soort() {
        return Soort.SCHATGRAVEN;
    }

    /** Het huidige veld, of null buiten een spel. */
    @Nullable
    public SchatVeld veld() {
        return veld;
    }

    /** De veldhoek zodra die gevonden is; anders null. */
    @Nullable
    public BlockPos hoek() {
        return hoek;
    }

    /** De laatst gegeven hint. */
    @Nullable
    public SchatVeld.Hint laatsteHint() {
        return laatsteHint;
    }

    @Override
    protected boolean zoek(ServerLevel level, GuhNpcEntity guh) {
        // Collects the bounding box of the treasure-ground blocks that lie on one layer.
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        int laag = Integer.MIN_VALUE;
        int aantal = 0;
        for (BlockPos pos : inDeVloer(level, zaalLucht(level, guh), GrotSpellenFeature.SCHATGROND.get())) {
            // The result depends on the order in which inDeVloer yields positions, because the
            // first position's y decides the layer.
            if (laag == Integer.MIN_VALUE) laag = pos.getY(); // alleen de eerste gevonden laag telt
            if (pos.getY() != laag) continue;
            minX = Math.min(minX, pos.getX());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxZ = Math.max(maxZ, pos.getZ());
            aantal++;
        }
        // Only the extent is checked, not the count: for example minX 100 and maxX 114 give a
        // width of 15. The corner is only set on success.
        if (aantal == 0 || (maxX - minX + 1) != 15 || (maxZ - minZ + 1) != 15) return false;
        hoek = new BlockPos(minX, laag, minZ);
        return true;
    }

    @Override
    protected boolean heel(ServerLevel level) {
        // Checks only the two opposite corners, the corner itself and the offset (14, 0, 14), so
        // the floor counts as intact as long as both are still treasure ground.
        return hoek != null
                && level.getBlockState(hoek).is(GrotSpellenFeature.SCHATGROND.get())
                && level.getBlockState(hoek.offset(14, 0, 14))
                .is(GrotSpellenFeature.SCHATGROND.get());
    }

    /** Het vak op veldpositie (x, z). */
    private BlockPos cel(int x, int z) {
        // Needs hoek to be set; x and z may lie outside 0..14, which begin uses for the edge
        // positions.
        return hoek.offset(x, 0, z);
    }

    @Override
    protected int speelTicks() {
        return 1800; // 90 s
    }

    @Override
    protected void begin(ServerLevel level, ServerPlayer speler, GuhNpcEntity guh) {
        // Active cells start closed and inactive cells are set to rest, so the floor shows which
        // cells can be dug.
        veld = new SchatVeld(niveau, level.getRandom());
        for (int x = 0; x < 15; x++) {
            for (int z = 0; z < 15; z++) {
                zet(level, x, z, veld.actief(x, z)
                        ? GrotSpellenBlocks.Staat.DICHT
                        : GrotSpellenBlocks.Staat.RUST);
            }
        }
        // De speler komt midden op de rand die het dichtst bij de guh ligt, kijkend naar het veld.
        int mid = 7;
        // The four edges sit one cell outside the field, midway along each side, and each kijk
        // entry is the yaw that faces the field from the matching edge; for example cel(7, -1)
        // lies on the low z side, and yaw 0 looks towards +z.
        BlockPos[] randen = {cel(mid, -1), cel(mid, 15), cel(-1, mid), cel(15, mid)};
        float[] kijk = {0f, 180f, -90f, 90f};
        int beste = 0;
        // The comparison is strict, so when two edges are equally far from the guh the earlier one
        // in the array wins.
        for (int i = 1; i < randen.length; i++) {
            if (randen[i].distSqr(guh.blockPosition()) < randen[beste].distSqr(guh.blockPosition())) beste = i;
        }
        BlockPos start = randen[beste];
        // The player stands one block above the edge cell, with a pitch of 20 looking slightly
        // down at the floor.
        speler.teleportTo(level, start.getX() + 0.5, start.getY() + 1.0, start.getZ() + 0.5,
                Set.of(), kijk[beste], 20f, true);
        maakSnuffie(level, start);
        // The first hint comes only after a full hint interval, and the previous game's hint is
        // cleared.
        this.snuif = SchatVeld.hintTicks(niveau);
        this.laatsteHint = null;
    }

    /**
     * Replaces any existing helper so that only one is tracked; if the entity cannot be created,
     * snuffie stays null and speelTick tries again on its next hint.
     */
    private void maakSnuffie(ServerLevel level, BlockPos bij) {
        weg(level);
        GuhNpcEntity snuffie = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.TRIGGERED);
        if (snuffie == null) return;
        snuffie.setKind(GuhNpcEntity.Kind.SNUFFELHULPJE);
        snuffie.addTag(SNUFFIE_TAG);
        snuffie.snapTo(bij.getX() + 1.5, bij.getY() + 1.0, bij.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(snuffie);
        this.snuffie = snuffie.getUUID();
        // Registering the UUID keeps rustTick from discarding this helper.
        HULPJES.add(this.snuffie);
    }

    private void weg(ServerLevel level) {
        if (snuffie == null) return;
        // The UUID is dropped from the set before the entity is looked up, so even a helper in an
        // unloaded area stops counting as part of a game.
        HULPJES.remove(snuffie);
        if (level.getEntity(snuffie) instanceof GuhNpcEntity guh) guh.discard();
        this.snuffie = null;
    }

    private void zet(ServerLevel level, int x, int z, GrotSpellenBlocks.Staat staat) {
        BlockPos pos = cel(x, z);
        BlockState blok = level.getBlockState(pos);
        // Cells that are no longer treasure ground are skipped, so a damaged floor is never
        // rebuilt.
        if (!blok.is(GrotSpellenFeature.SCHATGROND.get())) return; // alleen schatgrond aanpassen
        if (blok.getValue(GrotSpellenBlocks.STAAT) == staat) return;
        // Flag 2 sends the change to clients, and the preceding check skips a write when the state
        // is already right.
        level.setBlock(pos, blok.setValue(GrotSpellenBlocks.STAAT, staat), 2);
    }

    @Override
    protected void speelTick(ServerLevel level, ServerPlayer speler, GuhNpcEntity guh) {
        if (veld == null || hoek == null) return;
        // Hints come at most once per hint interval; any tick in between only decrements the
        // counter.
        if (--snuif > 0) return;
        snuif = SchatVeld.hintTicks(niveau);

        // Buiten het veld (met anderhalf blok speling) geen hint.
        double fx = speler.getX() - hoek.getX();
        double fz = speler.getZ() - hoek.getZ();
        // Field cells span 0 to 15 relative to the corner, so the bounds allow 1.5 blocks on each
        // side; for example fx 16.0 still gets a hint.
        if (fx < -1.5 || fz < -1.5 || fx > 16.5 || fz > 16.5) {
            flits(speler, Component.translatable("gui.guhs.schatgraven.snuffie.veld").withStyle(ChatFormatting.GRAY));
            return;
        }
        SchatVeld.Hint hint = veld.hint(fx, fz);
        this.laatsteHint = hint;

        GuhNpcEntity snuffie = this.snuffie != null
                && level.getEntity(this.snuffie) instanceof GuhNpcEntity g ? g : null;
        // Plek schuin naast de speler, horizontaal langs de kijkrichting.
        Vec3 kijk = speler.getLookAngle().multiply(1, 0, 1);
        // Looking straight up or down leaves almost no horizontal component, so the fallback
        // direction +z prevents normalising a zero vector.
        kijk = kijk.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : kijk.normalize();
        // The look direction is turned 70 degrees about the vertical axis and scaled to 1.3
        // blocks, which places the helper ahead of the player and to one side.
        Vec3 naast = speler.position().add(kijk.yRot((float) Math.toRadians(70)).scale(1.3));
        if (snuffie == null) { // hulpje kwijt: opnieuw maken naast de speler
            // The spawn position is the block below the spot beside the player, because
            // maakSnuffie adds one block of height.
            maakSnuffie(level, BlockPos.containing(naast).below());
            snuffie = this.snuffie != null
                    && level.getEntity(this.snuffie) instanceof GuhNpcEntity g ? g : null;
        }
        if (snuffie != null) {
            snuffie.teleportTo(naast.x, speler.getY() + 0.05, naast.z);
            snuffie.setYRot(speler.getYRot());
            snuffie.setYHeadRot(speler.getYRot());
        }

        float toon;
        ChatFormatting kleur;
        switch (hint) {
            case HEET -> {
                toon = 2.0f;
                kleur = ChatFormatting.RED;
                if (snuffie != null) { // sprongetje met hartjes
                    snuffie.setDeltaMovement(0, 0.45, 0);
                    // Marking the entity as hurt makes the server send the new upward velocity to
                    // clients, so the hop is visible.
                    snuffie.hurtMarked = true;
                    level.sendParticles(ParticleTypes.HEART, snuffie.getX(), snuffie.getY() + 0.8,
                            snuffie.getZ(), 3, 0.2, 0.2, 0.2, 0);
                }
            }
            case WARM -> { toon = 1.3f; kleur = ChatFormatting.GOLD; }
            // Any other hint uses the cold pitch and colour.
            default -> { toon = 0.6f; kleur = ChatFormatting.AQUA; }
        }
        level.playSound(null, snuffie != null ? snuffie.blockPosition() : speler.blockPosition(),
                SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 0.7f, toon);
        // The message key is built from the hint's name in lower case; for example WARM becomes
        // the key ending in snuffie.warm.
        flits(speler, Component.translatable("gui.guhs.schatgraven.snuffie." + hint.name().toLowerCase(Locale.ROOT))
                .withStyle(kleur, ChatFormatting.BOLD));
    }

    /**
     * Graaft voor de speler op pos, als die in een Schatgraven-spel zit.
     */
    public static void graaf(ServerPlayer speler, BlockPos pos) {
        // Does nothing unless the player's current game is a Schatgraven.
        if (spelVan(speler) instanceof Schatgraven sg) sg.graafHier(speler, pos);
    }

    /**
     * Graaft het vak op pos op. Geeft terug wat er onder zat, of null als er niets
     * te graven viel.
     */
    @Nullable
    public SchatVeld.Inhoud graafHier(ServerPlayer speler, BlockPos pos) {
        ServerLevel level = speler.level();
        // Each check below returns null without any effect: a dig outside the play phase, on
        // another layer, outside the 15 by 15 field or beyond reach.
        if (fase != Fase.SPELEN || veld == null || hoek == null) return null;
        if (pos.getY() != hoek.getY()) return null;
        int x = pos.getX() - hoek.getX();
        int z = pos.getZ() - hoek.getZ();
        if (x < 0 || z < 0 || x >= 15 || z >= 15) return null;
        // 36 is 6 squared, measured from the player to the block centre.
        if (speler.distanceToSqr(Vec3.atCenterOf(pos)) > 36.0) return null; // de schep reikt zo'n 6 blokken

        if (!veld.actief(x, z)) {
            flits(speler, Component.translatable("gui.guhs.schatgraven.rust").withStyle(ChatFormatting.GRAY));
            return null;
        }
        SchatVeld.Inhoud wat = veld.graaf(x, z);
        // If the field reports nothing for this cell, the block, sound and message all stay
        // unchanged.
        if (wat == null) return null;

        // The cell takes the block state that matches what was found.
        zet(level, x, z, GrotSpellenBlocks.Staat.van(wat));
        Vec3 m = Vec3.atCenterOf(pos).add(0, 0.3, 0);
        level.playSound(null, pos, SoundEvents.WOOL_BREAK, SoundSource.BLOCKS, 1.0f,
                0.9f + level.getRandom().nextFloat() * 0.3f);
        level.sendParticles(ParticleTypes.CLOUD, m.x, m.y, m.z, 4, 0.25, 0.1, 0.25, 0.01);
        switch (wat) {
            case SCHAT -> {
                level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.5f);
                level.sendParticles(ParticleTypes.WAX_ON, m.x, m.y + 0.3, m.z, 12, 0.3, 0.3, 0.3, 0.05);
                flits(speler, Component.translatable("gui.guhs.schatgraven.schat",
                        10, veld.gevonden(), veld.totaal())
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            }
            case GOUD -> {
                level.playSound(null, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.6f);
                level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, m.x, m.y + 0.3, m.z, 20, 0.3, 0.4, 0.3, 0.2);
                flits(speler, Component.translatable("gui.guhs.schatgraven.goud", 25)
                        .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
            }
            case PIEP -> { // 10 s van de klok
                // 200 ticks come off the remaining time, but the value never drops below 1.
                over = Math.max(1, over - 200);
                level.playSound(null, pos, SoundEvents.BAT_AMBIENT, SoundSource.PLAYERS, 1.0f, 1.9f);
                level.sendParticles(ParticleTypes.ANGRY_VILLAGER, m.x, m.y + 0.3, m.z, 3, 0.2, 0.2, 0.2, 0);
                flits(speler, Component.translatable("gui.guhs.schatgraven.piep", 10)
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            }
            default -> // leegschep
                    flits(speler, Component.translatable("gui.guhs.schatgraven.leeg."
                            + level.getRandom().nextInt(4)).withStyle(ChatFormatting.GRAY));
        }
        return wat;
    }

    @Override
    protected boolean klaar() {
        // The game finishes early only once a field exists and reports that everything has been
        // found.
        return veld != null && veld.alles();
    }

    @Override
    protected Component balk() {
        return Component.translatable("gui.guhs.schatgraven.balk",
                veld == null ? 0 : veld.gevonden(), veld == null ? 0 : veld.totaal(), klok(), punten())
                .withStyle(ChatFormatting.LIGHT_PURPLE);
    }

    @Override
    protected int punten() {
        // Scoring uses the remaining time, so a pieper that cuts time also lowers the score.
        return veld == null ? 0 : veld.punten(over);
    }

    @Override
    protected int munten(boolean record) {
        return SchatVeld.munten(niveau, punten(), record);
    }

    @Override
    protected List<Component> uitslagRegels() {
        if (veld == null) return List.of();
        return List.of(
                Component.translatable("quest.guhs.schatgraven.uitslag", veld.gevonden(), veld.totaal(),
                        veld.gevonden() * 10),
                Component.translatable(veld.goud()
                                ? "quest.guhs.schatgraven.uitslag_goud"
                                : "quest.guhs.schatgraven.uitslag_geen_goud", 25),
                Component.translatable("quest.guhs.schatgraven.uitslag_piep", veld.piepen()),
                veld.alles()
                        ? Component.translatable("quest.guhs.schatgraven.uitslag_tijd", Math.max(0, over) / 40)
                        : Component.translatable("quest.guhs.schatgraven.uitslag_niet_alles"));
    }

    @Override
    protected void opruimen(ServerLevel level) {
        weg(level);
        // The floor is reset to closed only while both corners are intact; hoek itself is kept for
        // the next game.
        if (hoek != null && heel(level)) {
            for (int x = 0; x < 15; x++) {
                for (int z = 0; z < 15; z++) {
                    zet(level, x, z, GrotSpellenBlocks.Staat.DICHT);
                }
            }
        }
        veld = null;
    }

    @Override
    protected List<ItemStack> leen() {
        return List.of(new ItemStack(GrotSpellenFeature.SCHATSCHEPJE.get()));
    }

    @Override
    protected void rustTick(ServerLevel level, GuhNpcEntity vaderGuh) {
        // Runs once every 40 ticks of the guh, on the tick where the remainder is 7.
        if (vaderGuh.tickCount % 40 != 7) return;
        for (GuhNpcEntity strooier : level.getEntitiesOfClass(GuhNpcEntity.class,
                vaderGuh.getBoundingBox().inflate(30, 12, 30), e ->
                        e.getKind() == GuhNpcEntity.Kind.SNUFFELHULPJE && !HULPJES.contains(e.getUUID()))) {
            strooier.discard(); // snuffelhulpjes zonder lopend spel opruimen
        }
    }

    // --- testhaken ----------------------------------------------------------

    /** Vervangt het veld en zet de vloer opnieuw. */
    public void testVeld(ServerLevel level, SchatVeld nieuw) {
        this.veld = nieuw;
        for (int x = 0; x < 15; x++) {
            for (int z = 0; z < 15; z++) {
                // Rebuilds the floor the same way begin does, but keeps the timer and the helper.
                zet(level, x, z, nieuw.actief(x, z)
                        ? GrotSpellenBlocks.Staat.DICHT
                        : GrotSpellenBlocks.Staat.RUST);
            }
        }
    }

    /** De volgende speeltick geeft meteen een hint. */
    public void testSnuif() {
        this.snuif = 1;
    }

    /** De UUID van het huidige snuffelhulpje, of null. */
    @Nullable
    public UUID snuffie() {
        return snuffie;
    }
}
