package nl.qualero.guhs.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Een speltest van de mod: een statische methode die een {@code GameTestHelper} krijgt. De
 * testomgeving vindt ze in de scan van het modbestand en registreert ze onder
 * {@code klassenaam.methodenaam} (klassenaam in kleine letters).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GuhTest {
	/** De structuur waarin de test loopt; {@code empty} is een leeg stuk wereld. */
	String template() default "empty";

	/** De groep waarmee de test samen loopt. */
	String batch() default "defaultBatch";

	/** Zoveel ticks krijgt de test voordat hij als verlopen faalt. */
	int timeoutTicks() default 100;

	/** Zoveel kwartslagen is de structuur gedraaid. */
	int rotationSteps() default 0;

	/** Of de test open lucht boven zich heeft. */
	boolean skyAccess() default false;
}
