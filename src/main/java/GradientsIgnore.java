import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/** These are the already-masked gradients that don't contain anything worth reading in. */
class GradientsIgnore {

	/**
	 * Indexed [slice][gradient]; every entry starts false.
	 */
	private boolean [][] gradientsIgnore = null;		// true indicates it should be ignored


	public GradientsIgnore (int nslices, int max_grads) {
		init(nslices,max_grads);
	}

	public GradientsIgnore (int nslices, int max_grads, String in) {
		init(nslices,max_grads);
		ignoreGradients(in);
	}

	private void init (int nslices, int max_grads) {
		gradientsIgnore = new boolean[nslices][];
		for (int i=0;i<nslices;i++) {
			gradientsIgnore[i] = new boolean[max_grads];
			Arrays.fill(gradientsIgnore[i],false);
		}
	}
	
	public final boolean ignoreQ(int slice, int grad) {
		return gradientsIgnore[slice][grad];
	}

	/** Sets ignoredGradients based on string input. */
	public final void ignoreGradients (String ign_in) {
		int [][] ignore_grads = parseNumberList(ign_in);
		for (int i=0;i<ignore_grads.length;i++) {
			for (int j=0;j<ignore_grads[i].length;j++) {
				// Indices outside the slice or gradient range throw
				// ArrayIndexOutOfBoundsException.
				gradientsIgnore[i][ignore_grads[i][j]] = true;
			}
		}
	}

	/** Takes a comma separated list of gradients and returns, for each slice, the gradients to ignore.
	 *  Each entry is a gradient or a dash range of gradients (e.g. 0-4), optionally followed by
	 *  ':' and a slice or dash range of slices it applies to; without ':' it applies to all slices.
	 * */
	private	int [][] parseNumberList(String ign_in) {
		int nslices = gradientsIgnore.length;
		ArrayList<ArrayList<Integer>> ign_grads = new ArrayList<ArrayList<Integer>>(nslices);
		int [][] r = new int[nslices][];
		// Initialize ignore_grads first so we don't have to test the arraylist later.
		for (int i=0;i<nslices;i++) {
			ign_grads.add(i,new ArrayList<Integer>(1));
		}
		// First split over commas and colons.
		Pattern comma = Pattern.compile(",");
		Pattern colon = Pattern.compile(":");
		String [] bits = comma.split(ign_in);
		for (int i=0;i<bits.length;i++) {
			bits[i] = bits[i].trim();
			String [] piece = colon.split(bits[i]);
			if (piece.length == 1) {
				// Just grads, no slices.
				int [] grads = parseDash(piece[0]);
				for (int s=0;s<nslices;s++) {
					for (int g = 0; g < grads.length;g++) {
						ign_grads.get(s).add(grads[g]);
					}
				}
			} else if (piece.length == 2) {
				// Both slices and grads.
				int [] grads = parseDash(piece[0]);
				int [] slices = parseDash(piece[1]);
				for (int s=0;s<slices.length;s++) {
					for (int g = 0; g < grads.length;g++) {
						ign_grads.get(slices[s]).add(grads[g]);
					}
				}

			} else {
				// Any malformed entry exits the program with status 0.
				System.out.println(ign_in + " is not properly formatted.");
				System.exit(0);
			}
		}
		// At this point, ign_grads should be all of the grads to ignore. Now convert to int[]
		for (int i=0;i<nslices;i++) {
			r[i] = new int[ign_grads.get(i).size()];
			for (int j=0;j<ign_grads.get(i).size();j++) {
				r[i][j] = ign_grads.get(i).get(j);
			}
		}
		return r;
	}

	/**
	 * A reversed range such as 5-2 gives a negative array size; a negative number splits on its
	 * dash and parses wrongly.
	 */
	public final int [] parseDash(String in) {
		int[] r = null;		// Return an array of parsed numbers.
		Pattern dash = Pattern.compile("-");
		String [] d = dash.split(in);
		if (d.length == 1) {
			r = new int[1];
			try {
				r[0] = Integer.parseInt(d[0]);
			} catch (NumberFormatException e) {
				System.out.println("Nope, " + in + " is not a number.");
				System.exit(0);
			}
		} else if (d.length == 2) {
			int start = 0;
			int end = 0;
			try {
				start = Integer.parseInt(d[0]);
			} catch (NumberFormatException e) {
				System.out.println("Nope, " + in + " is not a number.");
				System.exit(0);
			}
			try {
				end = Integer.parseInt(d[1]);
			} catch (NumberFormatException e) {
				System.out.println("Nope, " + in + " is not a number.");
				System.exit(0);
			}
			r = new int[end - start + 1];
			int c = 0;
			for (int n = start;n <= end; n++) {
				r[c] = n;
				c++;
			}
		} else {
			System.out.println("Could not parse " + in);
			System.exit(0);
		}
		return r;
	}


}
