package nl.qualero.guhs.feature.safari.kern;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.feature.safari.spullen.SafariGeluid;

/**
 * De munten die een speler in de safari verdient en uitgeeft.
 *
 * Er is een saldo om uit te geven en een totaal van alles wat ooit verdiend is.
 */
public final class SafariMunten {

	private static final String SALDO = "Munten";
	private static final String TOTAAL = "MuntenTotaal";

	// Sleutels van eenmalige beloningen die al betaald zijn.
	private static final String EENS = "MuntenEens";

	/** Geeft het aantal munten dat de speler kan uitgeven. */
	public static int saldo(MinecraftServer server, UUID id) {
		return SafariSpeler.tag(server, id).getIntOr(SALDO, 0);
	}

	/** Geeft het totaal aantal munten dat de speler ooit verdiend heeft. */
	public static int totaal(MinecraftServer server, UUID id) {
		return SafariSpeler.tag(server, id).getIntOr(TOTAAL, 0);
	}

	/**
	 * Geeft de speler {@code n} munten; bij {@code n <= 0} gebeurt er niets.
	 */
	public static void geef(MinecraftServer server, UUID id, int n, String reden) {
		if (n <= 0) return;

		CompoundTag t = SafariSpeler.tag(server, id);
		t.putInt(SALDO, t.getIntOr(SALDO, 0) + n);
		t.putInt(TOTAAL, t.getIntOr(TOTAAL, 0) + n);
		// The tag is changed in place, so the save must be marked dirty by hand.
		SafariData.vuil(server);

		// Is de speler online, dan krijgt hij een melding, een geluid en het nieuwe saldo.
		ServerPlayer p = server.getPlayerList().getPlayer(id);
		if (p != null) {
			p.sendOverlayMessage(Component.translatable("gui.guhs.safari.munten.erbij", n)
					.withStyle(ChatFormatting.GOLD));
			p.level().playSound(null, p.blockPosition(), SafariGeluid.MUNT.get(),
					SoundSource.PLAYERS, 0.6F, 1F);
			SafariSync.stuur(p);
		}

		// The event fires after the balance is stored and synced, so listeners read the new
		// balance.
		SafariEvents.munten(server, id, n, reden);
	}

	/**
	 * Of de speler nu {@code n} munten kan betalen.
	 */
	public static boolean kan(MinecraftServer server, UUID id, int n) {
		// A negative n is never payable, so neem cannot be used to add coins.
		return n >= 0 && saldo(server, id) >= n;
	}

	/**
	 * Neemt {@code n} munten als de speler genoeg heeft; anders verandert er niets.
	 *
	 * @return of er betaald is.
	 */
	public static boolean neem(MinecraftServer server, UUID id, int n) {
		if (!kan(server, id, n)) return false;

		CompoundTag t = SafariSpeler.tag(server, id);
		// Only the balance drops. totaal keeps counting everything ever earned.
		t.putInt(SALDO, t.getIntOr(SALDO, 0) - n);
		SafariData.vuil(server);

		ServerPlayer p = server.getPlayerList().getPlayer(id);
		if (p != null)
			SafariSync.stuur(p);

		// Payments always report the reason "betaald" with a negative difference.
		SafariEvents.munten(server, id, -n, "betaald");
		return true;
	}

	/**
	 * Geeft {@code n} munten voor {@code sleutel}, maar alleen de eerste keer.
	 *
	 * @return of er betaald is.
	 */
	public static boolean verdienEens(MinecraftServer server, UUID id, String sleutel, int n, String reden) {
		CompoundTag eens = SafariData.sub(SafariSpeler.tag(server, id), EENS);
		// A refused n <= 0 does not mark the key, so a later positive amount for the same key
		// still pays.
		if (n <= 0 || eens.getBooleanOr(sleutel, false)) return false;

		// The key is marked before geef runs. A listener that calls verdienEens again with this
		// key is therefore refused.
		eens.putBoolean(sleutel, true);
		geef(server, id, n, reden);
		return true;
	}

	/** Of de beloning voor {@code sleutel} al betaald is. */
	public static boolean isVerdiend(MinecraftServer server, UUID id, String sleutel) {
		// This reads without creating the nested compound.
		return SafariSpeler.tag(server, id).getCompoundOrEmpty(EENS).getBooleanOr(sleutel, false);
	}

	/**
	 * Geeft tot {@code n} munten uit de dagpot {@code pot}, met hoogstens {@code dagMax} per dag.
	 *
	 * @return hoeveel er echt gegeven is.
	 */
	public static int verdienDagelijks(MinecraftServer server, UUID id, String pot, int n, int dagMax, String reden) {
		// The "munten:" prefix keeps coin pots apart from other daily counters with the same name.
		// With a cap of 50, asking 40 twice gives 40, then 10.
		int echt = SafariSpeler.telDag(server, id, "munten:" + pot, n, dagMax);
		// A full pot yields 0. geef ignores that, so there is no message and no event.
		geef(server, id, echt, reden);
		return echt;
	}

	/**
	 * Zet het saldo, niet lager dan 0; het totaal gaat hierdoor alleen omhoog.
	 *
	 * @param saldo het nieuwe saldo
	 */
	public static void zet(MinecraftServer server, UUID id, int saldo) {
		CompoundTag t = SafariSpeler.tag(server, id);
		// A negative value is stored as 0.
		t.putInt(SALDO, Math.max(0, saldo));
		// totaal never drops here. With a totaal of 75, zet 5 leaves it at 75, while zet 200
		// raises it to 200. Unlike geef and neem, zet fires no Munten event.
		t.putInt(TOTAAL, Math.max(t.getIntOr(TOTAAL, 0), saldo));
		SafariData.vuil(server);

		ServerPlayer p = server.getPlayerList().getPlayer(id);
		if (p != null)
			SafariSync.stuur(p);
	}

	// Varianten voor een online speler.
	public static int saldo(ServerPlayer p) {
		return saldo(p.level().getServer(), p.getUUID());
	}

	public static void geef(ServerPlayer p, int n, String reden) {
		geef(p.level().getServer(), p.getUUID(), n, reden);
	}

	public static boolean kan(ServerPlayer p, int n) {
		return kan(p.level().getServer(), p.getUUID(), n);
	}

	public static boolean neem(ServerPlayer p, int n) {
		return neem(p.level().getServer(), p.getUUID(), n);
	}

	public static boolean verdienEens(ServerPlayer p, String sleutel, int n, String reden) {
		return verdienEens(p.level().getServer(), p.getUUID(), sleutel, n, reden);
	}

	public static int verdienDagelijks(ServerPlayer p, String pot, int n, int dagMax, String reden) {
		return verdienDagelijks(p.level().getServer(), p.getUUID(), pot, n, dagMax, reden);
	}

	private SafariMunten() {
	}
}
