/** Stand-in for the keyboards' voice lists, which cannot be had here.
 * <p>* Bank MSB 0 (the XG normal voice bank) gives the General MIDI name of the program, MSB 127
 * "Drum Kit" and any other bank "Voice", each followed by (MSB/LSB/PC), PC counted 1-128.
 */

public class XG
{
	/** The models of the Keyboard Model box, the first is the default */
	protected static String[] modelsO = {"Tyros 5", "Tyros 4", "Tyros 3", "Tyros 2", "Tyros", "PSR S970", "PSR S950", "PSR S910", "PSR S900",
		"PSR S750", "PSR S710", "PSR S700", "PSR 3000", "PSR S650", "PSR S550", "PSR S500", "PSR A2000", "PSR OR700", "PSR 550",
		"CVP 609", "CVP 605", "CVP 601", "CVP 509", "CVP 505", "CVP 503", "CVP 501"};

	private static String[] gm = {"Acoustic Grand Piano", "Bright Acoustic Piano", "Electric Grand Piano", "Honky-tonk Piano",
		"Electric Piano 1", "Electric Piano 2", "Harpsichord", "Clavi", "Celesta", "Glockenspiel", "Music Box", "Vibraphone",
		"Marimba", "Xylophone", "Tubular Bells", "Dulcimer", "Drawbar Organ", "Percussive Organ", "Rock Organ", "Church Organ",
		"Reed Organ", "Accordion", "Harmonica", "Tango Accordion", "Acoustic Guitar (nylon)", "Acoustic Guitar (steel)",
		"Electric Guitar (jazz)", "Electric Guitar (clean)", "Electric Guitar (muted)", "Overdriven Guitar", "Distortion Guitar",
		"Guitar harmonics", "Acoustic Bass", "Electric Bass (finger)", "Electric Bass (pick)", "Fretless Bass", "Slap Bass 1",
		"Slap Bass 2", "Synth Bass 1", "Synth Bass 2", "Violin", "Viola", "Cello", "Contrabass", "Tremolo Strings",
		"Pizzicato Strings", "Orchestral Harp", "Timpani", "String Ensemble 1", "String Ensemble 2", "SynthStrings 1",
		"SynthStrings 2", "Choir Aahs", "Voice Oohs", "Synth Voice", "Orchestra Hit", "Trumpet", "Trombone", "Tuba",
		"Muted Trumpet", "French Horn", "Brass Section", "SynthBrass 1", "SynthBrass 2", "Soprano Sax", "Alto Sax", "Tenor Sax",
		"Baritone Sax", "Oboe", "English Horn", "Bassoon", "Clarinet", "Piccolo", "Flute", "Recorder", "Pan Flute", "Blown Bottle",
		"Shakuhachi", "Whistle", "Ocarina", "Lead 1 (square)", "Lead 2 (sawtooth)", "Lead 3 (calliope)", "Lead 4 (chiff)",
		"Lead 5 (charang)", "Lead 6 (voice)", "Lead 7 (fifths)", "Lead 8 (bass + lead)", "Pad 1 (new age)", "Pad 2 (warm)",
		"Pad 3 (polysynth)", "Pad 4 (choir)", "Pad 5 (bowed)", "Pad 6 (metallic)", "Pad 7 (halo)", "Pad 8 (sweep)",
		"FX 1 (rain)", "FX 2 (soundtrack)", "FX 3 (crystal)", "FX 4 (atmosphere)", "FX 5 (brightness)", "FX 6 (goblins)",
		"FX 7 (echoes)", "FX 8 (sci-fi)", "Sitar", "Banjo", "Shamisen", "Koto", "Kalimba", "Bag pipe", "Fiddle", "Shanai",
		"Tinkle Bell", "Agogo", "Steel Drums", "Woodblock", "Taiko Drum", "Melodic Tom", "Synth Drum", "Reverse Cymbal",
		"Guitar Fret Noise", "Breath Noise", "Seashore", "Bird Tweet", "Telephone Ring", "Helicopter", "Applause", "Gunshot"};

	/** Method: the name of the voice with bank msb/lsb and program pc (0-127) */
	protected static String getVoice(String model, int msb, int pc, int lsb)
	{
		String name = "Voice";

		if (msb == 0)
			name = gm[pc];
		else if (msb == 127)
			name = "Drum Kit";

		return name + " (" + msb + "/" + lsb + "/" + (pc + 1) + ")";
	}
}
