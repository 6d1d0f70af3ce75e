/*
 * Collects floats in a direct little-endian buffer sized for dim1*dim2*dim3 values and writes them
 * to a file in one go on close(). The output name is the input file name minus its last four
 * characters plus "." and ext, under prefix, so "scan.REC" with ext "fa" becomes prefix/scan.fa.
 * Calls to put must come in output order and before close.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

class OutputFloatBuffer {

	FileOutputStream fos = null;
	FileChannel fc = null;
	ByteBuffer bb = null;
	String output_filename = null;

	public OutputFloatBuffer(String filename, String prefix, int dim1, int dim2, int dim3, String ext) {
		open(filename,prefix,dim1,dim2,dim3,ext);
	}

	/** Opens an output file in the prefix directory, named after the input file with the given extension. */
	private void open(String filename, String prefix, int dim1, int dim2, int dim3, String ext) {
		File infile = new File(filename);
		String nm = infile.getName();
		output_filename = prefix + File.separator + nm.substring(0,nm.length() - 4) + "." + ext;
		try {
			fos = new FileOutputStream(new File(output_filename));
			fc = fos.getChannel();
			// Four bytes per float; putting more than dim1*dim2*dim3 values throws
			// BufferOverflowException.
			bb = ByteBuffer.allocateDirect(dim1*dim2*dim3*4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
		} catch (IOException e) {
			System.out.println(e);
			System.exit(-1);
		}
	}

	public void close() {
		// flip sets the limit to the bytes put so far, so only the filled part is written.
		try { bb.flip(); fc.write(bb); fc.close(); } catch (IOException e) { System.out.println("Could not close " + output_filename); System.out.println(e); System.exit(-1); }
	}
	
	public final void put(float x) {
		bb.putFloat(x);
	}

	public String getFilename() { return output_filename; }


}
