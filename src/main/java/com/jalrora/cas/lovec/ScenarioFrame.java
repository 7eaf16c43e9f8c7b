package com.jalrora.cas.lovec;

/**
 * One frame of the story script, as GameActivity parses it from the scenariusz string.
 */
public class ScenarioFrame {
	public int numerKlatki;
	public char obrazek;
	public char typKlatki;
	public int numerRef;
	public int iloscWyb;
	public char[] ikony;
	public int[] skoki;
	public int[] numerTekstu;

	/**
	 * The arrays are kept as passed, not copied.
	 */
	public ScenarioFrame(int numerKlatki, char obrazek, char typKlatki, int numerRef, int iloscWyb,
			char[] ikony, int[] skoki, int[] numerTekstu) {
		this.numerKlatki = numerKlatki;
		this.obrazek = obrazek;
		this.typKlatki = typKlatki;
		this.numerRef = numerRef;
		this.iloscWyb = iloscWyb;
		this.ikony = ikony;
		this.skoki = skoki;
		this.numerTekstu = numerTekstu;
	}
}
