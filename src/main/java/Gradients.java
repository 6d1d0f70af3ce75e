/*
 * Reads a gradient table text file into an N×3 matrix, one row per line of the form "index: x, y,
 * z ...". It then sorts the row indices into references, where all three components are zero, and
 * directions, where the sum of absolute components is nonzero and below 4. Rows at or above 4 stay
 * in the matrix but are in neither index list. After the no-argument constructor, the getters
 * return null until readGradients runs.
 */
import cj.appkit.AppKit;
import Jama.Matrix;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.stream.ImageInputStream;

public class Gradients {

	private String filename = null;
	private int verbose = 0;
	private double bValue = 700.0;
	private Matrix gradients = null;
	/** Array of indices that indicate where in a 6 or more directions run there are reference images. */
	private int[] reference_indices = null;
	/** Array of indices that indicate where in a 6 or more directions run there are directional images. */
	private int[] direction_indices = null;

	public Gradients () {};

	public Gradients (String name) {
		readGradients(name);
	}

	public final Matrix getGradients() { return gradients; }
	public final int[] getReferenceIndices() { return reference_indices; }
	public final int[] getDirectionIndices() { return direction_indices; }

	public void readGradients (String name) {
		// Lines look like:  1:      0.0000,      0.0000,      0.0000, 0, 2
		Pattern pGradient = Pattern.compile("\\s*\\d+:\\s*([\\-0-9\\.]*)\\s*,\\s*([\\-0-9\\.]*)\\s*,\\s*([\\-0-9\\.]*).*");

		ArrayList<Double> gx = new ArrayList<Double>(30);
		ArrayList<Double> gy = new ArrayList<Double>(30);
		ArrayList<Double> gz = new ArrayList<Double>(30);
		ArrayList<Integer> ref = new ArrayList<Integer>(30);
		ArrayList<Integer> dir = new ArrayList<Integer>(30);

		ImageInputStream fp = AppKit.openRead(name);
		String s = new String();

		boolean eof = false;
		// Reading stops at the first null line or on any IOException, EOFException included.
		do {
			try {
				s = fp.readLine();
				if (s != null) {
					Matcher mGradient = pGradient.matcher(s);
					// Headers and blank lines fail the match and are skipped; a matched but empty
					// or lone "-" component makes new Double throw NumberFormatException, which is
					// not caught here.
					if (mGradient.matches()) {
						gx.add(new Double(mGradient.group(1)));
						gy.add(new Double(mGradient.group(2)));
						gz.add(new Double(mGradient.group(3)));
					}
				}
			} catch (EOFException e) {
				eof = true;
			} catch (IOException e) {
				eof = true;
			}
		} while (!eof && s != null);
		try { fp.close(); } catch (IOException e) { System.out.println(e); }

		gradients = new Matrix(gx.size(),3);
		for (int i=0;i<gx.size();i++) {
			double kx = gx.get(i);
			double ky = gy.get(i);
			double kz = gz.get(i);
			gradients.set(i,0,kx);
			gradients.set(i,1,ky);
			gradients.set(i,2,kz);
			// For example, (0,0,0) is a reference and (0.707,0.707,0) with sum 1.414 is a
			// direction, while (100,0,0) is neither. Indices are row numbers in the matrix, which
			// DataGrad uses as positions in each voxel's image series.
			if (Math.abs(kx)+Math.abs(ky)+Math.abs(kz) == 0.0) {
				ref.add(i);
			} else if (Math.abs(kx)+Math.abs(ky)+Math.abs(kz) < 4.0) {
				dir.add(i);
			}
		}

		reference_indices = new int[ref.size()];
		for (int i=0;i<reference_indices.length;i++) {
			reference_indices[i] = ref.get(i);
		}
		direction_indices = new int[dir.size()];
		for (int i=0;i<direction_indices.length;i++) {
			direction_indices[i] = dir.get(i);
		}

		// debug
		if (verbose > 2) {
			System.out.println("Gradient table is " + gradients.getRowDimension() + " by " + gradients.getColumnDimension());
			gradients.print(3,3);
		}

	}

} // End of Gradients.
