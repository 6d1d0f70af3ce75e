/*
 * Reads a Philips PAR/REC image set. The constructor derives the PAR header path from the REC name
 * and parses that header for image size, slice count, per-image scaling triples and b-values. It
 * then maps the whole REC file as little-endian 16-bit samples. getData and getPercentileThreshold
 * index the mapped buffer and the scaling arrays using the sizes the parser stored, so parsing
 * must finish before any voxel is read. The header version picks one of two parsers, which differ
 * in the columns they read and in where the image size comes from.
 */
import cj.appkit.AppKit;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.stream.ImageInputStream;

//
// Class for the Philips PAR/REC format.
// When scaling is enabled the voxels are converted to floating
// point values using the scaling read from the PAR file.
//
// We provide an accessor getBValues to return the list of b-values,
// one per channel.
//
class PARREC {

    /**
     * Holds every REC sample as a short and stays null until openREC has mapped the file.
     */
    private ShortBuffer shBuf = null;
    private String rec_filename = null;
    private String par_filename = null;
    /**
     * Zero means the version is still unknown; the first header line naming V3 or V4 sets it once.
     */
    private int parVersion = 0;
    private boolean do_scaling = true;

    // File properties
    private int nrows = 0;
    private int ncols = 0;
    private int nslices = 0;
    private int nchannels = 0;
    /**
     * The parser replaces each of these one-element defaults with an array holding one entry per
     * numeric image line, indexed as channel * nslices + slice.
     */
    private double[] scaling_ri = new double[1];
    private double[] scaling_rs = new double[1];
    private double[] scaling_ss = new double[1];
    /**
     * The constructor copies the length of this array into nchannels, so it fixes how many values
     * getData returns.
     */
    private double[] b_value = new double[1];

    public PARREC(String fname, boolean scaling) {
        // The PAR name is made by swapping "REC" (or "rec") in the file name; the folders are kept.
        // A name with neither leaves both paths null.
        String name = new File(fname).getName();
        String folder = fname.substring(0, fname.length() - name.length());
        // The token must appear after the first character of the name, and replaceAll swaps every
        // occurrence, so "scan.REC" gives "scan.PAR" and "RECscan.REC" gives "PARscan.PAR".
        if (name.lastIndexOf("REC") > 0) {
            rec_filename = fname;
            par_filename = folder + name.replaceAll("REC", "PAR");
        } else if (name.lastIndexOf("rec") > 0) {
            rec_filename = fname;
            par_filename = folder + name.replaceAll("rec", "par");
        }
        do_scaling = scaling;
        // Parsing comes first because nslices and the b-values it sets decide the channel count on
        // the next lines.
        parsePAR();
        openREC();

        nchannels = b_value.length;
    }

    private void openREC() {

        try {
            RandomAccessFile rFile = new RandomAccessFile(rec_filename, "r");
            FileChannel inputChannel = rFile.getChannel();

            // The buffer stays usable after the file is closed, because a mapping does not depend
            // on the channel that created it.
            shBuf = inputChannel.map(FileChannel.MapMode.READ_ONLY, 0, (int) inputChannel.size()).order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer();
            rFile.close();
        } catch (Exception ex) {
            System.out.println(ex);
            // Any failure to open or map the REC file prints the exception and ends the whole JVM
            // with status -1.
            System.exit(-1);
        }

    }

    public final double[] getData(int x, int y, int z) {
        // Return the data for a single voxel, for each of the
        // nchannels. nchannels does not have to correspond to NDWI!
        double[] res = new double[nchannels];
        Arrays.fill(res, 0.);

        for (int ch = 0; ch < nchannels; ch++) {
            // The layout is channel-major, then slice, then row x, then column y; with 2x2 images,
            // 3 slices, ch=1, z=2, x=1, y=0, the sample index is 12+8+2+0=22 and the scaling index
            // is 1*3+2=5.
            int scaletof = ch * nslices + z;
            double tmp = shBuf.get(ch * nrows * ncols * nslices + z * nrows * ncols + x * ncols + y);
            if (do_scaling)
                tmp = (tmp * scaling_rs[scaletof] + scaling_ri[scaletof]) / (scaling_rs[scaletof] * scaling_ss[scaletof]);
            res[ch] = tmp;
        }
        return res;
    }

    public final int getNRows() {
        return nrows;
    }

    public final int getNCols() {
        return ncols;
    }

    public final int getNSlices() {
        return nslices;
    }

    public final double[] getBValues() {
        return b_value;
    }

    private void parsePAR() {
        System.out.println("Going to parse " + par_filename);

        // This matches any line with whitespace followed by V3 or V4, and the captured digit
        // becomes the version.
        Pattern p1 = Pattern.compile(".*\\s+V([34]).*");

        String line = new String();
        boolean eof = false;

        ImageInputStream inStream;
        inStream = AppKit.openRead(par_filename);

        do {
            try {
                // Read through the file using the stream until we know the version
                line = inStream.readLine();
                if (line != null) {

                    Matcher m1 = p1.matcher(line);

                    if (m1.matches() && parVersion == 0) {
                        parVersion = Integer.parseInt(m1.group(1));
                        System.out.println("PAR file is version " + parVersion);
                    }
                    // The parsers read onward from the current stream position, so header lines
                    // before the version line are never examined, and the line passed in is
                    // overwritten at once.
                    if (parVersion == 3) {
                        parseVersion3(inStream, line);
                        inStream.close();
                        return;
                    }
                    if (parVersion == 4) {
                        parseVersion4(inStream, line);
                        inStream.close();
                        return;
                    }
                }
            } catch (EOFException eofe) {
                // End of file or an I/O error stops the search; if no version line was found, all
                // sizes stay zero.
                eof = true;
            } catch (IOException e) {
                System.out.println(e);
                eof = true;
            }
        } while (eof == false && line != null);
    }

    private final void parseVersion3(ImageInputStream inStream, String line) {
        boolean eof = false;
        // The two capture groups give the row and column counts from the resolution line.
        Pattern p1 = Pattern.compile(".+Recon resolution.*:\\s*([0-9]*)\\s*([0-9]*).*");
        Pattern p2 = Pattern.compile(".+Max. number of slices/locations.*:\\s*([0-9]*).*");
        // Only lines made entirely of at least seven numeric tokens match; these are treated as
        // per-image definition lines.
        Pattern p4 = Pattern.compile("(\\s*([\\d\\-\\.e]+)){7,}");
        Pattern p5 = Pattern.compile("\\s+");

        ArrayList<Double> scale_ri = new ArrayList<Double>();
        ArrayList<Double> scale_rs = new ArrayList<Double>();
        ArrayList<Double> scale_ss = new ArrayList<Double>();
        ArrayList<Double> b_values = new ArrayList<Double>();

        do {
            try {
                // This is where we actually read through the PAR file.
                line = inStream.readLine();
                if (line != null) {

                    Matcher m1 = p1.matcher(line);
                    if (m1.matches()) {
                        nrows = Integer.parseInt(m1.group(1));
                        ncols = Integer.parseInt(m1.group(2));
                    }

                    // Numeric image lines carry the scaling values and the b-value
                    Matcher m4 = p4.matcher(line);
                    if (m4.matches()) {
                        // Tokens are zero-based after trimming: columns 7, 8 and 9 are the RI, RS
                        // and SS values, and column 27 is the b-value, kept only when it is
                        // nonzero.
                        String tmpStr[] = p5.split(line.trim());
                        scale_ri.add(Double.parseDouble(tmpStr[7]));
                        scale_rs.add(Double.parseDouble(tmpStr[8]));
                        scale_ss.add(Double.parseDouble(tmpStr[9]));
                        if (Double.parseDouble(tmpStr[27]) != 0.0)
                            b_values.add(Double.parseDouble(tmpStr[27]));
                    }

                    Matcher m2 = p2.matcher(line);
                    if (m2.matches()) {
                        nslices = Integer.parseInt(m2.group(1));
                    }
                }
            } catch (EOFException eofe) {
                eof = true;
            } catch (IOException e) {
                System.out.println(e);
                eof = true;
            }
        } while (eof == false && line != null);

        scaling_ri = new double[scale_ri.size()];
        scaling_rs = new double[scale_ri.size()];
        scaling_ss = new double[scale_ri.size()];
        // Integer division by nslices assumes the slice-count line came before end of file; it
        // keeps one b-value per channel.
        b_value = new double[b_values.size() / nslices];

        for (int i = 0; i < scale_ri.size(); i++) {
            scaling_ri[i] = scale_ri.get(i);
            scaling_rs[i] = scale_rs.get(i);
            scaling_ss[i] = scale_ss.get(i);
        }

        double sum = 0;
        int tot = 0;
        // Negative b-values are replaced by the average of the
        // positive b-values.
        for (int i = 0; i < b_values.size(); i++) {
            if (b_values.get(i) > 0) {
                sum += b_values.get(i);
                tot++;
            }
        }
        // If no b-value is positive, sum/tot is 0.0/0 and ave becomes NaN.
        double ave = sum / tot;

        // Stepping by nslices takes the first slice's entry of each channel; with nslices=3 and
        // six values, entries 0 and 3 fill b_value[0] and b_value[1], and any below -0.1 become
        // the average.
        for (int i = 0, j = 0; i < b_values.size(); i += nslices, j++) {
            if (b_values.get(i) < -0.1) {
                b_value[j] = ave;

            } else {
                b_value[j] = b_values.get(i);
            }
        }
    }

    private final void parseVersion4(ImageInputStream inStream, String line) {
        boolean eof = false;

        Pattern p2 = Pattern.compile(".+Max. number of slices/locations.*:\\s*([0-9]*).*");

        Pattern p4 = Pattern.compile("(\\s*([\\d\\-\\.e]+)){7,}");

        Pattern p5 = Pattern.compile("\\s+");

        ArrayList<Double> scale_ri = new ArrayList<Double>();
        ArrayList<Double> scale_rs = new ArrayList<Double>();
        ArrayList<Double> scale_ss = new ArrayList<Double>();
        ArrayList<Double> b_values = new ArrayList<Double>();

        do {
            try {
                // This is where we actually read through the PAR file.
                line = inStream.readLine();
                if (line != null) {

                    Matcher m2 = p2.matcher(line);
                    if (m2.matches()) {
                        nslices = Integer.parseInt(m2.group(1));
                    }

                    // This pattern collects the scaling info
                    Matcher m4 = p4.matcher(line);
                    if (m4.matches()) {
                        String tmpStr[] = p5.split(line.trim());
                        // Version 4 reads RI, RS and SS from columns 11 to 13 and the b-value from
                        // column 33, and keeps only positive b-values, so none need replacing
                        // later.
                        scale_ri.add(Double.parseDouble(tmpStr[11]));
                        scale_rs.add(Double.parseDouble(tmpStr[12]));
                        scale_ss.add(Double.parseDouble(tmpStr[13]));
                        if (Double.parseDouble(tmpStr[33]) > 0)
                            b_values.add(Double.parseDouble(tmpStr[33]));
                    }

                    // The image size is taken from columns 9 and 10 of the first numeric line
                    // only, while nrows is still zero.
                    if (nrows == 0) {
                        // This pattern grabs the resolution
                        m4 = p4.matcher(line);
                        if (m4.matches()) {
                            String tmpStr[] = p5.split(line.trim());
                            nrows = Integer.parseInt(tmpStr[9]);
                            ncols = Integer.parseInt(tmpStr[10]);
                        }
                    }
                }
            } catch (EOFException eofe) {
                eof = true;
            } catch (IOException e) {
                System.out.println(e);
                eof = true;
            }
        } while (eof == false && line != null);

        scaling_ri = new double[scale_ri.size()];
        scaling_rs = new double[scale_ri.size()];
        scaling_ss = new double[scale_ri.size()];
        b_value = new double[b_values.size() / nslices];

        for (int i = 0; i < scale_ri.size(); i++) {
            scaling_ri[i] = scale_ri.get(i);
            scaling_rs[i] = scale_rs.get(i);
            scaling_ss[i] = scale_ss.get(i);
        }

        // Same per-channel stride as in version 3, with no averaging step.
        for (int i = 0, j = 0; i < b_values.size(); i += nslices, j++) {
            b_value[j] = b_values.get(i);
        }
    }

    /**
     * Gathers only the first nslices images, which is channel 0, scaling each voxel with that
     * slice's factors, then returns the value at percentile x.
     */
    public double getPercentileThreshold(double x) {

        double[] t = new double[nrows * ncols * nslices];

        int k = 0;
        for (int i = 0; i < nrows; i++)
            for (int j = 0; j < ncols; j++)
                for (int kk = 0; kk < nslices; kk++) {
                    // This uses the same slice, row, column layout as getData with the channel
                    // offset left out; the loop order does not matter because the values are
                    // sorted afterwards.
                    t[k] = shBuf.get(kk * nrows * ncols + i * ncols + j);
                    if (do_scaling)
                        t[k] = (t[k] * scaling_rs[kk] + scaling_ri[kk]) / (scaling_rs[kk] * scaling_ss[kk]);
                    k++;
                }

        return getPercentile(t, x);
    }

    private double getPercentile(double[] t, double x) {
        // With x equal to 0 the smallest value is returned without sorting.
        if (x == 0.0) return Arrays.stream(t).min().getAsDouble();
        Arrays.sort(t);
        // The index is floor(length*x/100), clamped to the last element: with 10 values, x=95
        // gives index 9 and x=100 gives 10, clamped to 9. Sorting changes only the fresh copy, and
        // an empty array fails in both branches.
        return t[Math.min((int) (t.length * (x / 100.0)), t.length - 1)];
    }

}
