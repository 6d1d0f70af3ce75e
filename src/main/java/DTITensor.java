import Jama.Matrix;
import Jama.SingularValueDecomposition;

import java.util.Arrays;

/**
 * Fits a diffusion tensor from log-attenuation data and exposes FA, ADC, colour map and principal
 * direction from its decomposition.
 */
public class DTITensor {

	private int verbose = 0;
	private double [] bValues = null;
	private Matrix gradients = null;
	private Matrix Ginv = null;
	private double [] evalues = new double[3];
	private Matrix evectors = new Matrix(3,3);

	private SingularValueDecomposition svd = null;
	private Matrix tensor = new Matrix(3,3);
	private Matrix dataM = null;

	/** Copies the b values only; no gradients are set up. */
	public DTITensor (double[] inBValues) {
		// Ginv is not built; setData needs a later setGradients.
		bValues = new double[inBValues.length];
		System.arraycopy(inBValues,0,bValues,0,inBValues.length);
	}

	/** Takes the gradients and the b value for each gradient direction. */
	public DTITensor (Matrix gradients, double []inBValues) {
		this.gradients = gradients;
		bValues = new double[inBValues.length];
		System.arraycopy(inBValues,0,bValues,0,inBValues.length);
		setupGinv();
		tensor = new Matrix(3,3);
		dataM = new Matrix(gradients.getRowDimension(),1);
	}

	/** Gets the gradients, assumes 700 for every b value. */
	public DTITensor (Matrix gradients) {
		setGradients (gradients);
	}

	/** Initializes b values to 700 for every gradient direction, unless b values were given. */
	public void setGradients(Matrix inGrads) {
		this.gradients = inGrads;
		if (bValues == null) {
			bValues = new double[gradients.getRowDimension()];
			Arrays.fill(bValues, 700);
		}
		setupGinv();
		tensor = new Matrix(3,3);
		dataM = new Matrix(gradients.getRowDimension(),1);
	}

	/** Initialize for non-b=700 b values. */
	public void setBValues (double[] inBValues) {
		bValues = new double[inBValues.length];
		System.arraycopy(inBValues,0,bValues,0,inBValues.length);
		if (gradients != null) setupGinv();
	}

	public final void setVerbose (int v) {
		verbose = v;
	}
	
	public final double getFA() {
		return calcFA();
	}

	public final double getADC() {
		return calcADC();
	}

	public final byte[] getCMAP() {   // The RGB makes up a color map based on direction.
		byte [] rgb = new byte[3];
		// Each channel is |principal eigenvector component| times FA scaled by 256 and capped at 255;
		// values 128-255 read back negative.
		rgb[0] = (byte)Math.min(255.0, Math.abs(evectors.get(0,0))*calcFA()*256.0);
		rgb[1] = (byte)Math.min(255.0, Math.abs(evectors.get(1,0))*calcFA()*256.0);
		rgb[2] = (byte)Math.min(255.0, Math.abs(evectors.get(2,0))*calcFA()*256.0);
		return rgb;
		
	}
	
	/** Returns the principal tensor direction as (x,y,z). */
	public final double []getVec() {
		double [] vec = new double[3];
		vec[0] = evectors.get(0,0);
		vec[1] = evectors.get(1,0);
		vec[2] = evectors.get(2,0);
		return vec;
	}

	/**
	 * Expects in.length equal to the gradient row count, since Ginv has that many columns.
	 */
	public final void setData(double[] in) {
		
		if (dataM.getRowDimension() != in.length) {
			dataM = new Matrix(in.length,1);
		}
		
		for (int i=0;i<in.length;i++) {
			// Non-finite or near-zero ratios contribute 0 instead of a log of 0 or a negative
			// number.
			if (Double.isInfinite(in[i]) || Double.isNaN(in[i]) || in[i] <= 0.001) {
				dataM.set(i,0,0.0);
			} else {
				dataM.set(i,0,-StrictMath.log(in[i]));
			}
		}

		// xhat holds Dxx, Dyy, Dzz, Dxy, Dxz, Dyz in the column order built by setupGinv.
		Matrix xhat = Ginv.times(dataM);

		tensor.set(0,0,xhat.get(0,0));
		tensor.set(1,1,xhat.get(1,0));
		tensor.set(2,2,xhat.get(2,0));
		tensor.set(0,1,xhat.get(3,0));
		tensor.set(1,0,xhat.get(3,0));
		tensor.set(0,2,xhat.get(4,0));
		tensor.set(2,0,xhat.get(4,0));
		tensor.set(1,2,xhat.get(5,0));
		tensor.set(2,1,xhat.get(5,0));

		// For a symmetric tensor the singular values equal the eigenvalue magnitudes, and U's
		// first column is the principal direction.
		svd = tensor.svd();
		evalues = svd.getSingularValues();
		evectors = svd.getU();

	}

	/**
	 * Drops the indices in ignore; Ginv must have been built for in.length minus ignore.length
	 * rows, and duplicates in ignore make the matrix too large.
	 */
	public final void setData(double[] in, int [] ignore) {

		dataM = new Matrix(in.length-ignore.length,1);

		int pos = 0;
		for (int i=0;i<in.length;i++) {
			if (isIn(i,ignore)) continue;
			if (Double.isInfinite(in[i]) || Double.isNaN(in[i]) || in[i] <= 0.001) {
				dataM.set(pos,0,0.0);
			} else {
				dataM.set(pos,0,-StrictMath.log(in[i]));
			}
			pos++;
		}
		Matrix xhat = Ginv.times(dataM);

		tensor.set(0,0,xhat.get(0,0));
		tensor.set(1,1,xhat.get(1,0));
		tensor.set(2,2,xhat.get(2,0));
		tensor.set(0,1,xhat.get(3,0));
		tensor.set(1,0,xhat.get(3,0));
		tensor.set(0,2,xhat.get(4,0));
		tensor.set(2,0,xhat.get(4,0));
		tensor.set(1,2,xhat.get(5,0));
		tensor.set(2,1,xhat.get(5,0));

		svd = tensor.svd();
		evalues = svd.getSingularValues();
		evectors = svd.getU();

	}

	/** Return the tensor. Mostly for debug. */
	public final Matrix getTensor() {
		return tensor;
	}

	private double[] calcXYZ(Matrix t) {
		SingularValueDecomposition svd = t.svd();
		Matrix u = svd.getU();
		double[] xyz = new double[3];
		for (int i=0;i<3;i++) {
			xyz[i] = u.get(i,0);
		}
		return xyz;
	}

	private double calcADC() {
		return (evalues[0]+evalues[1]+evalues[2])/3.0;
	}

	/**
	 * FA = sqrt(sum of squared eigenvalue differences / (2 * sum of squares)); eigenvalues 1, 0, 0
	 * give sqrt(2/2) = 1, equal eigenvalues give 0, all zero gives NaN.
	 */
	private double calcFA() {
		double div = evalues[0]*evalues[0] + evalues[1]*evalues[1] + evalues[2]*evalues[2];
		double num = StrictMath.pow(evalues[0]-evalues[1],2) + StrictMath.pow(evalues[1]-evalues[2],2) + StrictMath.pow(evalues[0] - evalues[2],2);
		return Math.sqrt(num/ (2 * div));
	}

	/** Build up the Ginv matrix. */
	private void setupGinv () {
		Matrix g = new Matrix(gradients.getRowDimension(),6);
		for (int i=0;i<gradients.getRowDimension();i++) {
			g.set(i,0,bValues[i]*gradients.get(i,0)*gradients.get(i,0));	// Dxx
			g.set(i,1,bValues[i]*gradients.get(i,1)*gradients.get(i,1));	// Dyy
			g.set(i,2,bValues[i]*gradients.get(i,2)*gradients.get(i,2));	// Dzz
			g.set(i,3,bValues[i]*2*gradients.get(i,0)*gradients.get(i,1));	// Dxy
			g.set(i,4,bValues[i]*2*gradients.get(i,0)*gradients.get(i,2));	// Dxz
			g.set(i,5,bValues[i]*2*gradients.get(i,1)*gradients.get(i,2));	// Dyz
		}
		// inverse() of a non-square matrix needs exactly six gradient rows, or a solver that
		// returns a least-squares pseudo-inverse.
		Ginv = g.inverse();
	}

	private final boolean isIn (int x, int [] in) {
		for (int i=0;i<in.length;i++) {
			if (x == in[i]) return true;
		}
		return false;
	}

} // End of DTITensor.
