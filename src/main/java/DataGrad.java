import Jama.Matrix;

import java.util.ArrayList;

/**
 * Keeps parallel lists: index i in parrec, gradients and gradientsIgnore all describe the same
 * PAR/REC file.
 */
public class DataGrad {
	
	private ArrayList<PARREC> parrec = new ArrayList<PARREC>(1);
	private ArrayList<Gradients> gradients = new ArrayList<Gradients>(1);
	private ArrayList<GradientsIgnore> gradientsIgnore = new ArrayList<GradientsIgnore>(1);

	/** Add a new PAR/REC file. */
	public final void add (PARREC p, Gradients g) {
		parrec.add(p);
		gradients.add(g);
		gradientsIgnore.add(new GradientsIgnore(p.getNSlices(),g.getGradients().getRowDimension()));
	}

	/** Add a new PAR/REC file. */
	public final void add (PARREC p, Gradients g, String ign) {
		parrec.add(p);
		gradients.add(g);
		gradientsIgnore.add(new GradientsIgnore(p.getNSlices(),g.getGradients().getRowDimension(),ign));
	}

	/** Number of data points along X. */
	public final int getNRows() {
		// The number of rows has to be the same for all PAR/REC files.
		return parrec.get(0).getNRows();
	}

	/** Number of data points along Y. */
	public final int getNCols() {
		// The number of columns has to be the same for all PAR/REC files.
		return parrec.get(0).getNCols();
	}

	/** Number of data points along Z. */
	public final int getNSlices() {
		// The number of slices has to be the same for all PAR/REC files.
		return parrec.get(0).getNSlices();
	}

	/** Returns all of the BValues in an array. */
	public final double[] getBValues() {
		// One b value per gradient direction of each file, concatenated in the order the files were
		// added; a file's later b values (its isotropic image) have no gradient row.
		int sz = 0;
		for (int i=0;i<parrec.size();i++) {
			sz += gradients.get(i).getDirectionIndices().length;
		}
		double [] data = new double[sz];
		int pos  = 0;
		for (int i=0;i < parrec.size(); i++) {
			System.arraycopy(parrec.get(i).getBValues(),0,data,pos,gradients.get(i).getDirectionIndices().length);
			pos += gradients.get(i).getDirectionIndices().length;
		}
		return data;
	}

	/**
	 * Uses only the first file.
	 */
	public final double getPercentileThreshold(double p) {
		return parrec.get(0).getPercentileThreshold(p);
	}

	/** Gets all of the reference values, averaged together. */
	public final double getReference(int row, int col, int slice) {
		// Ignored reference images are skipped; if every one is ignored, count stays 0 and the
		// result is NaN or infinite.
		double ref = 0.0;
		int count = 0;
		// Averaging all of the reference values over all the PAR/REC files.
		for (int i=0;i<parrec.size();i++) {
			double[] data = parrec.get(i).getData(row,col,slice);
			int [] ref_idx = gradients.get(i).getReferenceIndices();
			for (int j=0;j<ref_idx.length;j++) {
				if (gradientsIgnore.get(i).ignoreQ(slice,ref_idx[j])) continue;
				ref += data[ref_idx[j]];
				count++;
			}
		}
		return (ref / count);
	}

	/** Returns all of the data, divided by the reference. */
	public final double[] getData(int row, int col, int slice) {
		double ref = getReference(row,col,slice);
		ArrayList<Double> data = new ArrayList<Double>(30);
		for (int i=0;i<parrec.size();i++) {
			double[] p = parrec.get(i).getData(row,col,slice);
			int [] dir_idx = gradients.get(i).getDirectionIndices();
			for (int j=0;j<dir_idx.length;j++) {
				if (gradientsIgnore.get(i).ignoreQ(slice,dir_idx[j])) continue;
				data.add(p[dir_idx[j]] / ref);
			}
		}
		double [] out = new double[data.size()];	// Not very efficient, of course.
		for (int i=0;i<out.length;i++) {
			out[i] = data.get(i);
		}
		return out;
	}

	/** Returns the gradients. Requires slice because of possible ignored bvalues. */
	public final Matrix getGradients(int slice) {
		// First pass sizes the matrix so it needs no resizing in the second pass.
		int sz = 0;
		for (int i=0;i < parrec.size(); i++) {
			int [] dir_idx = gradients.get(i).getDirectionIndices();
			for (int j=0;j<dir_idx.length;j++) {
				if (gradientsIgnore.get(i).ignoreQ(slice,dir_idx[j])) continue;
				sz++;
			}
		}
		Matrix g = new Matrix(sz,3);
		int pos = 0;
		for (int i=0;i < parrec.size(); i++) {
			Matrix g2 = gradients.get(i).getGradients();
			int [] dir_idx = gradients.get(i).getDirectionIndices();
			for (int j=0;j<dir_idx.length;j++) {
				if (gradientsIgnore.get(i).ignoreQ(slice,dir_idx[j])) continue;
				g.set(pos,0,g2.get(dir_idx[j],0));
				g.set(pos,1,g2.get(dir_idx[j],1));
				g.set(pos,2,g2.get(dir_idx[j],2));
				pos++;
			}
		}
		return g;
	}

	/** Returns the gradients for the given slice; the other arguments are not used. */
	public final Matrix getGradients(int n, int z, int slice) {
		return getGradients(slice);
	}


}
