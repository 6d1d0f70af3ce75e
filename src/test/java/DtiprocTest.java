/*
 * Tests the dtiproc command end to end. It generates PAR, REC and dpf files whose signals follow a
 * known diagonal tensor, runs dtiproc on them with various options, and compares its output maps
 * with values derived from the same tensor. writeScan builds the files, and run prefixes the scan
 * folder and captures what dtiproc prints. read and assertFa decode the little-endian float maps
 * in slice, row, column order, the same order writeScan writes voxels in. Halving one channel
 * through spoil lets the removal tests show that leaving that direction out restores the fit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs dtiproc on synthetic scans written into a temporary folder named REC: b=0 first, seven
 * directions at b value b, the isotropic trace image last. Fitted voxels hold a known tensor and a
 * reference signal of 500 + 100 * row; background voxels ((row+column+slice) % 5 == 4) hold a
 * signal of 5.
 */
public class DtiprocTest {

	/**
	 * The diffusivities a fitted voxel has along its main axis and along each of its other two
	 * axes.
	 */
	private static final double BIG = 1.7e-3, SMALL = 0.3e-3;
	/**
	 * For eigenvalues BIG, SMALL, SMALL this reduces to (BIG - SMALL) / sqrt(BIG² + 2·SMALL²) =
	 * 1.4e-3 / 1.752e-3 ≈ 0.799.
	 */
	private static final double FA = Math.sqrt(2 * (BIG - SMALL) * (BIG - SMALL) / (2 * (BIG * BIG + 2 * SMALL * SMALL)));
	/**
	 * Row ch is the gradient for channel ch: row 0 goes with b = 0, rows 1 to 7 are unit
	 * directions, and the last row is what the dpf lists for the trace image.
	 */
	private static final double[][] DIRS = { {0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1},
		{.7071, .7071, 0}, {.7071, 0, .7071}, {0, .7071, .7071}, {.5774, .5774, .5774}, {100, 100, 100} };

	/** The b value of the scans that writeScan writes. */
	private double b = 1000.0;

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so one test's files never
	 * reach another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File dir, out;

	@Before public void setUp() throws IOException {
		dir = tmp.newFolder("REC");
		out = tmp.newFolder("out");
	}

	/** The tensor diagonal of a voxel, the large value on axis (x+y+z) % 3; null for background. */
	private static double[] tensor(int x, int y, int z) {
		// For example (1,1,2) sums to 4; the default 4 by 3 by 2 scan has 5 such voxels out of 24.
		if ((x + y + z) % 5 == 4) return null;
		double[] d = {SMALL, SMALL, SMALL};
		// For example (0,1,0) sums to 1, so dyy is BIG.
		d[(x + y + z) % 3] = BIG;
		return d;
	}

	private static double reference(int x, int y, int z) {
		// Rows 0 to 3 give 500, 600, 700 and 800; the threshold tests rely on these distinct
		// levels.
		return tensor(x, y, z) == null ? 5 : 500 + 100 * x;
	}

	/** Writes NAME.PAR, NAME.REC and NAME.dpf; the signal of channel spoil (if any) is halved. */
	private void writeScan(String name, int version, int nr, int nc, int ns, double ri, double rs, double ss, int spoil) throws IOException {
		// Two bytes per stored value, channel after channel, each holding ns slices of nr rows of
		// nc columns with the column fastest; the default scan needs 9·2·4·3·2 = 432 bytes.
		ByteBuffer rec = ByteBuffer.allocate(DIRS.length * ns * nr * nc * 2).order(ByteOrder.LITTLE_ENDIAN);
		StringBuilder par = new StringBuilder("# Research image export tool     V" + version + "\n");
		par.append(".    Max. number of slices/locations    :   " + ns + "\n");
		// Version 3 keeps the image size in the general header, while version 4 keeps it in
		// columns 9 and 10 of each slice line.
		if (version == 3) par.append(".    Recon resolution (x, y)            :   " + nr + "  " + nc + "\n");
		StringBuilder dpf = new StringBuilder();
		for (int ch = 0; ch < DIRS.length; ch++) {
			double[] g = DIRS[ch];
			// Locale.ROOT keeps the decimal point a dot whatever the default locale.
			dpf.append(String.format(Locale.ROOT, "%3d:  %8.4f, %8.4f, %8.4f, 0, 2\n", ch + 1, g[0], g[1], g[2]));
			for (int z = 0; z < ns; z++) {
				String[] t = new String[version == 4 ? 41 : 32];
				Arrays.fill(t, "0");
				// Rescale intercept, rescale slope and scale slope sit in three consecutive
				// columns.
				int at = (version == 4) ? 11 : 7;
				t[at] = "" + ri; t[at + 1] = "" + rs; t[at + 2] = "" + ss;
				// Only channel 0 has b = 0; every other channel, trace included, carries the
				// current b.
				t[version == 4 ? 33 : 27] = "" + (ch == 0 ? 0.0 : b);
				if (version == 4) { t[9] = "" + nr; t[10] = "" + nc; }
				par.append(" " + String.join(" ", t) + "\n");
				for (int x = 0; x < nr; x++) {
					for (int y = 0; y < nc; y++) {
						double[] d = tensor(x, y, z);
						double s = reference(x, y, z);
						// The trace channel decays with the mean diffusivity: exp(-1000 ·
						// 0.767e-3) ≈ 0.465 turns 500 into about 232.
						if (d != null && ch == DIRS.length - 1) s *= Math.exp(-b * (d[0] + d[1] + d[2]) / 3);
						else if (d != null) s *= Math.exp(-b * (d[0] * g[0] * g[0] + d[1] * g[1] * g[1] + d[2] * g[2] * g[2]));
						// spoil -1 matches no channel, which leaves the scan unspoiled.
						if (ch == spoil) s *= 0.5;
						// The stored value p solves s = (p·rs + ri) / (rs·ss); with ri 10, rs 2
						// and ss 0.5, a signal of 500 is stored as (500 - 10) / 2 = 245.
						rec.putShort((short) Math.round((s * rs * ss - ri) / rs));
					}
				}
			}
		}
		Files.write(new File(dir, name + ".REC").toPath(), rec.array());
		Files.write(new File(dir, name + ".PAR").toPath(), par.toString().getBytes("US-ASCII"));
		Files.write(new File(dir, name + ".dpf").toPath(), dpf.toString().getBytes("US-ASCII"));
	}

	/**
	 * Version 4, 4 rows, 3 columns, 2 slices, no rescaling.
	 */
	private void writeScan(String name, int spoil) throws IOException {
		writeScan(name, 4, 4, 3, 2, 0, 1, 1, spoil);
	}

	/** Runs dtiproc as main does, with the scans' folder in front of every REC and dpf name, and returns what it printed. */
	private String run(String... args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].endsWith(".REC") || args[i].endsWith(".dpf")) args[i] = new File(dir, args[i]).getPath();
		}
		// System.out is restored in finally so that a throwing run leaves no later output
		// captured.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// The maps are read only after the constructor returns.
			new dtiproc(args);
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}

	private float[] read(String file) throws IOException {
		FloatBuffer fb = ByteBuffer.wrap(Files.readAllBytes(new File(out, file).toPath())).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		float[] f = new float[fb.remaining()];
		fb.get(f);
		return f;
	}

	/** NAME.fa holds slices from..to-1: the known FA where the reference is above threshold, else 0. */
	private void assertFa(String name, int nr, int nc, int from, int to, double threshold) throws IOException {
		float[] fa = read(name + ".fa");
		assertEquals(name + ".fa records", nr * nc * (to - from), fa.length);
		int i = 0;
		for (int z = from; z < to; z++) {
			for (int x = 0; x < nr; x++) {
				for (int y = 0; y < nc; y++, i++) {
					// The reference must be strictly above the threshold, so a voxel whose
					// reference equals it is expected to be 0.
					boolean fitted = tensor(x, y, z) != null && reference(x, y, z) > threshold;
					assertEquals(name + ".fa " + z + "," + x + "," + y, fitted ? FA : 0.0, fa[i], 0.02);
				}
			}
		}
	}

	@Test public void everyMapMatchesTheKnownTensor() throws IOException {
		writeScan("scan", -1);
		run("--fa", "--adc", "--tensor", "--cmap", "--vec", "-o", out.getPath(), "scan.REC", "scan.dpf");
		// No -t is given; 10 separates the background signal 5 from references of 500 and up.
		assertFa("scan", 4, 3, 0, 2, 10);
		float[] adc = read("scan.adc"), vec = read("scan.vec");
		float[][] t = { read("scan.dxx"), read("scan.dyy"), read("scan.dzz"), read("scan.dxy"), read("scan.dxz"), read("scan.dyz") };
		byte[] cmap = Files.readAllBytes(new File(out, "scan.cmap").toPath());
		assertEquals(24 * 3, cmap.length);
		assertEquals(24 * 3, vec.length);
		int i = 0;
		for (int z = 0; z < 2; z++) {
			for (int x = 0; x < 4; x++) {
				for (int y = 0; y < 3; y++, i++) {
					double[] d = tensor(x, y, z);
					int axis = (x + y + z) % 3;
					String at = " " + z + "," + x + "," + y;
					// (1.7 + 0.3 + 0.3) / 3 · 1e-3 ≈ 0.767e-3.
					assertEquals("adc" + at, d == null ? 0 : (BIG + 2 * SMALL) / 3, adc[i], 2e-5);
					// The maps are dxx, dyy, dzz, dxy, dxz, dyz; only the diagonal is nonzero.
					for (int c = 0; c < 6; c++) assertEquals("tensor " + c + at, d == null || c > 2 ? 0 : d[c], t[c][i], 2e-5);
					// The eigenvector's sign is free, so only its absolute value along the BIG
					// axis is checked.
					assertEquals("vec" + at, d == null ? 0 : 1, Math.abs(vec[3 * i + axis]), 0.02);
					// FA·256 ≈ 204; & 255 reads the signed byte as 0 to 255.
					assertEquals("cmap" + at, d == null ? 0 : (int) (FA * 256) & 255, cmap[3 * i + axis] & 255, 6);
				}
			}
		}
	}

	@Test public void v3HeaderIsReadWithItsScaling() throws IOException {
		writeScan("scan3", 3, 4, 3, 2, 10, 2, 0.5, -1);
		run("--fa", "-o", out.getPath(), "scan3.REC", "scan3.dpf");
		assertFa("scan3", 4, 3, 0, 2, 10);
	}

	@Test public void noScalingFitsTheStoredValues() throws IOException {
		// Stored values are s/2 - 50, so their ratios differ from the signal's and an unscaled fit
		// must give another ADC.
		writeScan("scan", 4, 4, 3, 2, 100, 2, 0.5, -1);
		run("--adc", "-o", out.getPath(), "scan.REC", "scan.dpf");
		float[] scaled = read("scan.adc");
		run("--adc", "--no-scaling", "-o", out.getPath(), "scan.REC", "scan.dpf");
		float[] raw = read("scan.adc");
		for (int i = 0; i < 24; i++) {
			// i 14 is slice 1, row 0, column 2.
			if (tensor(i / 3 % 4, i % 3, i / 12) == null) continue;
			assertEquals((BIG + 2 * SMALL) / 3, scaled[i], 2e-5);
			assertTrue("voxel " + i + " unscaled " + raw[i], Math.abs(raw[i] - scaled[i]) > 1e-4);
		}
	}

	@Test public void voxelsAtOrBelowTheThresholdAreZero() throws IOException {
		writeScan("scan", -1);
		// Only row 3, with a reference of 800, is above 700.
		run("--fa", "-t", "700", "-o", out.getPath(), "scan.REC", "scan.dpf");
		assertFa("scan", 4, 3, 0, 2, 700);
		// The 50th percentile of the 24 reference signals (5 background, then 500 to 800) is 600.
		run("--fa", "--percentile-threshold", "50", "-o", out.getPath(), "scan.REC", "scan.dpf");
		// Rows 2 and 3 pass, while row 1 at exactly 600 does not.
		assertFa("scan", 4, 3, 0, 2, 600);
	}

	@Test public void onlyTheGivenSlicesAreFitted() throws IOException {
		writeScan("scan", 4, 4, 3, 3, 0, 1, 1, -1);
		run("--fa", "--start-slice", "1", "--end-slice", "2", "-o", out.getPath(), "scan.REC", "scan.dpf");
		// Only slice 1 is written, so end-slice is exclusive.
		assertFa("scan", 4, 3, 1, 2, 10);
		String printed = run("--fa", "--start-slice", "1", "--end-slice", "two", "-o", out.getPath(), "scan.REC", "scan.dpf");
		assertTrue(printed.contains("For end-slice two is not a number"));
		// After the message the map holds slices 1 and 2, so the end falls back to the last slice.
		assertFa("scan", 4, 3, 1, 3, 10);
	}

	@Test public void listTokenLeavesOutItsDirection() throws IOException {
		writeScan("bad", 3);
		// Token 3 leaves out the halved channel 3, the (0,0,1) direction, of the pair before it.
		run("--fa", "-o", out.getPath(), "bad.REC", "bad.dpf", "3");
		assertFa("bad", 4, 3, 0, 2, 10);
	}

	@Test public void removalOptionAppliesToEveryPairAndItsSlices() throws IOException {
		writeScan("bad", 3);
		run("--fa", "--remove-gradient-directions", "3", "-o", out.getPath(), "bad.REC", "bad.dpf");
		assertFa("bad", 4, 3, 0, 2, 10);
		// 3:0 leaves out channel 3 in slice 0 only.
		run("--fa", "--remove-gradient-directions", "3:0", "-o", out.getPath(), "bad.REC", "bad.dpf");
		float[] fa = read("bad.fa");
		assertEquals(FA, fa[0], 0.02);
		// fa[12] is voxel (0,0,1), the first voxel of slice 1, which is a fitted voxel.
		assertTrue("slice 1 keeps the corrupted direction", Math.abs(fa[12] - FA) > 0.05);
	}

	@Test public void outputdirLongOptionWritesIntoTheFolder() throws IOException {
		writeScan("scan", -1);
		run("--fa", "--outputdir", out.getPath(), "scan.REC", "scan.dpf");
		assertFa("scan", 4, 3, 0, 2, 10);
	}

	@Test public void severalScansAreFittedEachOverItsOwnSize() throws IOException {
		writeScan("a", -1);
		// With 5 rows, 4 columns and 3 slices, each map must follow its own header.
		writeScan("big", 4, 5, 4, 3, 0, 1, 1, -1);
		run("--fa", "-o", out.getPath(), "a.REC", "a.dpf", "big.REC", "big.dpf");
		assertFa("a", 4, 3, 0, 2, 10);
		assertFa("big", 5, 4, 0, 3, 10);
		writeScan("bad", 3);
		writeScan("bad2", 3);
		run("--fa", "-o", out.getPath(), "bad.REC", "bad.dpf", "3", "bad2.REC", "bad2.dpf", "3");
		assertFa("bad", 4, 3, 0, 2, 10);
		assertFa("bad2", 4, 3, 0, 2, 10);
	}

	@Test public void togetherFitsAllPairsAsOneSet() throws IOException {
		writeScan("a", -1);
		writeScan("bad", 3);
		String printed = run("-v", "-p", "--fa", "-o", out.getPath(), "a.REC", "a.dpf", "bad.REC", "bad.dpf", "3");
		// The 7 directions from a and the 6 kept from bad make 13 rows; the b = 0 and trace
		// channels are not counted.
		assertTrue(printed, printed.contains("The gradient matrix (of slice 0) is of size 13 by 3"));
		assertFa("a", 4, 3, 0, 2, 10);
		// With -p the maps are named after the first pair only.
		assertFalse(new File(out, "bad.fa").exists());
		// a2 at b 700 fitted with a at b 1000 still gives the known FA, so each scan's own b is
		// used.
		b = 700;
		writeScan("a2", -1);
		run("-p", "--fa", "-o", out.getPath(), "a2.REC", "a2.dpf", "a.REC", "a.dpf");
		assertFa("a2", 4, 3, 0, 2, 10);
	}

	@Test public void helpPrintsTheOptionsAndTheNotes() {
		String help = run("-h");
		assertTrue(help, help.contains("--remove-gradient-directions"));
		// Plain -h leaves out the notes that -hh prints.
		assertFalse(help.contains("Showing help does not stop processing"));
		assertTrue(run("-hh").contains("Showing help does not stop processing"));
	}
}
