/*
 * Command-line tool that reads pairs of REC data and DPF gradient files and writes per-voxel maps
 * derived from a diffusion tensor: FA, ADC, six tensor components, a vector file and a colour-map
 * file, each only if its option is set. The constructor parses options into fields, then runs
 * either processEach (one output set per pair) or processTogether (all pairs merged into one
 * output set). Both call openOutputFiles before any voxel is processed, walk slices, rows and
 * columns in that order, and hand each voxel to processNormalizedData. Every voxel writes exactly
 * one entry to each enabled output, so all outputs stay aligned to the same voxel order.
 */
import cj.appkit.AppKit;
import Jama.Matrix;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.stream.ImageOutputStream;

//////////////////////////////////////////////////////////////////////////////
//
//   Process a REC file.
//
//////////////////////////////////////////////////////////////////////////////

public class dtiproc {

  private double sqrt3 = StrictMath.sqrt( 3.0 );
  /**
   * Signal threshold: a voxel is computed only when its reference value is strictly above this;
   * otherwise zeros are written. It is replaced when a positive percentile threshold is given.
   */
  private double threshold = 10.0;
  /**
   * Percentile threshold in percent; -1 means unset, and only values above 0 cause the threshold
   * to be computed from the data.
   */
  private double percentile_threshold = -1.0;
  private double b = 700.0;
  String output_directory = ".";
  String[] rec_files = null;
  boolean do_scaling = true;
  /**
   * Per-REC scaling factors; if still empty after option parsing it is filled with one 1.0 per REC
   * file.
   */
  ArrayList<Double> scalars = new ArrayList<Double>(10);
  String[] dpf_files = null;
  int gradients_in_rec = 0;
  /**
   * One entry per REC/DPF pair holding the gradient list to remove, or null when that pair has
   * none.
   */
  String[] gradientRemovalList = null;

  private DTITensor dtitensor = null;  // Local representation for tensor processing

  /** A wrapper for the gradients information */
  private DataGrad datagradients = new DataGrad();

  /**
   * Set to false by -p, which selects processTogether instead of processEach.
   */
  boolean process_separately = true;   // do each data set separately or all SI (gradients, b, etc) together

  private boolean do_fa = false;
  private boolean do_cmap = false;
  private boolean do_adc = false;
  private boolean do_tensor = false;
  private boolean do_vec = false;

  /**
   * Output buffers exist only when the matching do_ flag is set; every use is guarded by that same
   * flag, so they stay null otherwise.
   */
  private OutputFloatBuffer ofb_fa = null;
  private OutputFloatBuffer ofb_adc = null;
  private OutputFloatBuffer ofb_dxx = null;
  private OutputFloatBuffer ofb_dyy = null;
  private OutputFloatBuffer ofb_dzz = null;
  private OutputFloatBuffer ofb_dxy = null;
  private OutputFloatBuffer ofb_dxz = null;
  private OutputFloatBuffer ofb_dyz = null;

  private String cmap_filename = "";
  private ImageOutputStream cmap_out = null;
  private String vec_filename = "";
  private ImageOutputStream ev_out = null;

  /**
   * Processing ranges: start is inclusive, end is exclusive, and an end of 0 means the full extent
   * of the data.
   */
  private int start_row = 0;
  private int end_row = 0;
  private int start_column = 0;
  private int end_column = 0;
  private int start_slice = 0;
  private int end_slice = 0;
  
  /**
   * Set by --remove-gradient-directions; its argument is appended to each pair's list after the
   * positional arguments are read.
   */
  private boolean removeGradientsTF = false;
  private String removeGradientsArgument = "";
  

  /**
   * Raised once per -v: above 0 prints file and size information, above 1 also prints the gradient
   * matrix, above 3 traces every voxel.
   */
  private int verbose = 0;

  /**
   * All work happens inside the constructor; exit(0) follows once processing finishes.
   */
  public static void main(String[] args) {
    new dtiproc(args);
    System.exit(0);
  }

  /**
   * Prints a text resource found next to this class, line by line; an IOException prints the error
   * and exits with -1.
   */
  private void showHelp(String filename) {
    InputStream is;
    BufferedReader in;

    try {
      is = this.getClass().getResourceAsStream(filename);
      in = new BufferedReader( new InputStreamReader( is ) );

      String line;
      while( (line = in.readLine()) != null ) {
        System.out.println(line);
      }
      in.close();
    } catch (IOException e) { System.out.println(e); System.exit(-1); }
  }

  /**
   * Parses options with GNU Getopt into the fields, then splits the remaining positional arguments
   * into REC/DPF pairs with optional removal lists.
   */
  private void processOptions(String[] args) {
    int helpShown = 0;
    // Long options whose value is a number report that number from getopt; help, outputdir and
    // threshold report 'h', 'o' and 't' so they share cases with the short forms.
    LongOpt[] long_options = new LongOpt[17];
    StringBuffer output_dir_buffer = new StringBuffer(output_directory);

    long_options[0] = new LongOpt("help",LongOpt.NO_ARGUMENT,null,'h');
    long_options[1] = new LongOpt("outputdir",LongOpt.REQUIRED_ARGUMENT,null,'o');
    long_options[2] = new LongOpt("fa",LongOpt.NO_ARGUMENT,null,2);
    long_options[3] = new LongOpt("adc",LongOpt.NO_ARGUMENT,null,3);
    long_options[4] = new LongOpt("tensor",LongOpt.NO_ARGUMENT,null,4);
    long_options[5] = new LongOpt("cmap",LongOpt.NO_ARGUMENT,null,5);
    long_options[6] = new LongOpt("start-slice",LongOpt.REQUIRED_ARGUMENT,null,6);
    long_options[7] = new LongOpt("end-slice",LongOpt.REQUIRED_ARGUMENT,null,7);
    long_options[8] = new LongOpt("vec",LongOpt.NO_ARGUMENT,null,8);
    long_options[9] = new LongOpt("threshold",LongOpt.REQUIRED_ARGUMENT,null,'t');
    long_options[10] = new LongOpt("no-scaling",LongOpt.NO_ARGUMENT,null,10);
    long_options[11] = new LongOpt("percentile-threshold",LongOpt.REQUIRED_ARGUMENT,null,11);
    long_options[12] = new LongOpt("remove-gradient-directions",LongOpt.REQUIRED_ARGUMENT,null,12);
    long_options[13] = new LongOpt("start-row",LongOpt.REQUIRED_ARGUMENT,null,13);
    long_options[14] = new LongOpt("end-row",LongOpt.REQUIRED_ARGUMENT,null,14);
    long_options[15] = new LongOpt("start-column",LongOpt.REQUIRED_ARGUMENT,null,15);
    long_options[16] = new LongOpt("end-column",LongOpt.REQUIRED_ARGUMENT,null,16);

    // Short options: v, h and p take no argument; s, t and o take one; "W;" lets "-W name" stand
    // for the long option "--name".
    Getopt g = new Getopt("dtiproc",args,"vhs:t:o:pW;",long_options);
    int c;

    while((c = g.getopt()) != -1) {
      switch(c) {
        case 0:
          break;
        case 'h':
          // Counting rather than flagging lets -h -h show the extra notes as well; parsing and
          // processing continue after help is printed.
          helpShown++;
          break;
        case 'v':
          verbose++;
          break;
        case 2: do_fa = true; break;
        case 3: do_adc = true; break;
        case 4: do_tensor = true; break;
        case 5: do_cmap = true; break;
        case 8: do_vec = true; break;
        case 't':
          // Unlike the slice options, a non-numeric value here is not caught, so the
          // NumberFormatException leaves processOptions.
          threshold = Double.parseDouble(g.getOptarg());
          System.out.println("threshold is " + threshold);
          break;
        case 6:
          // On a non-numeric value only a message is printed and start_slice keeps its earlier
          // value (0 by default).
          try {
            start_slice = Integer.parseInt( g.getOptarg() );
          } catch (NumberFormatException e) {
            System.out.println("For start-slice " + g.getOptarg() + " is not a number");
          }
          break;
        case 7:
          try {
            end_slice = Integer.parseInt( g.getOptarg() );
          } catch (NumberFormatException e) {
            System.out.println("For end-slice " + g.getOptarg() + " is not a number");
          }
          break;
        case 11:   // percentile threshold
          try {
            percentile_threshold = Double.parseDouble( g.getOptarg() );
          } catch (NumberFormatException e) {
            System.out.println("percentile-threshold " + g.getOptarg() + " is not a number");
            System.exit(0);
          }  
          // 0 passes this check but leaves the fixed threshold in use, because the processing
          // methods only use a percentile above 0.
          if ( percentile_threshold < 0.0 || percentile_threshold > 100.0 ) {
            System.out.println("percentile-threshold " + g.getOptarg() + " must be between 0 and 100 (%)");
            System.exit(0);
          }
          break;
        case 'o':
          // Only buffered here; output_directory is set from it at the end of processOptions.
          output_dir_buffer = new StringBuffer( g.getOptarg() );
          break;
        case 'p':
          process_separately = false;
          break;
        case 10: // scaling
          do_scaling = false;
          break;
          
        case 13: // --start-row Starting row to process
          System.out.println("start-row not implemented correctly, do not use yet.");
          System.exit(0);
          try {
            start_row = (Integer.parseInt( g.getOptarg() ));
          } catch (NumberFormatException e) {
            System.out.println("For start-row " + g.getOptarg() + " is not a number");
          }
          break;    
          
        case 14: // --end-row  Ending row to process
          System.out.println("end-row not implemented correctly, do not use yet.");
          System.exit(0);
          try {
            end_row = (Integer.parseInt( g.getOptarg() ));
          } catch (NumberFormatException e) {
            System.out.println("For end-row " + g.getOptarg() + " is not a number");
          }
          break;
          
        case 15: // --start-column  Starting column to process
          System.out.println("start-column not implemented correctly, do not use yet.");
          System.exit(0);
          try {
            start_column = (Integer.parseInt( g.getOptarg() ));
          } catch (NumberFormatException e) {
            System.out.println("For start-column " + g.getOptarg() + " is not a number");
          }
          break;
          
        case 16: // --end-column  Ending column to process
          System.out.println("end-column not implemented correctly, do not use yet.");
          System.exit(0);
          try {
            end_column = (Integer.parseInt( g.getOptarg() ));
          } catch (NumberFormatException e) {
            System.out.println("For end-column " + g.getOptarg() + " is not a number");
          }
          break;
          
        case 12: //  --remove-gradient-directions
          // Only stored here; it is merged into each pair's list in the positional-argument loop
          // below.
          removeGradientsArgument = g.getOptarg();
          removeGradientsTF = true;
          break;
        // Getopt returns '?' for an unknown option and ':' for a missing argument; both print a
        // message and parsing goes on.
        case '?': System.out.println("The option '" + (char)g.getOptopt() + "' is not valid"); break;
        case ':': System.out.println("Doh! You need an argument for option " + (char)g.getOptopt()); break;
        default: break;
      }
    }

    if ( helpShown > 0 ) {
      showHelp("help.txt");
    }

    if ( helpShown > 1 ) {
      showHelp("help_notes.txt");
    }

    // Positional arguments come as REC/DPF pairs, each optionally followed by a third token of
    // digits and commas. For example "a.REC a.dpf 3,7 b.REC b.dpf" gives two entries, with "3,7"
    // kept only for the first one. The arrays are cut to the number of pairs after the loop.
    rec_files = new String[ (args.length - g.getOptind()) / 2 ];
    dpf_files = new String[ (args.length - g.getOptind()) / 2 ];
    gradientRemovalList = new String[ (args.length - g.getOptind()) / 2 ];
    // matches() must cover the whole token, so "3,7" counts as a list while "b.REC" or "3, 7"
    // (with a space) does not.
    Pattern comma_numbers = Pattern.compile("[\\d,]+");
    Matcher matches = null;
    int counter = 0;
    for ( int i = g.getOptind(); i < args.length; i++ ) {
      rec_files[counter] = args[i];
      // Each pass of the loop takes two tokens for the pair, plus a third when it matches the
      // digits-and-commas pattern.
      dpf_files[counter] = args[i+1];
      if ( i + 2 < args.length ) {
        matches = comma_numbers.matcher( args[i+2] );
        if ( matches.matches() ) {
          gradientRemovalList[counter] = args[i+2];
        }
      } else {
        // Matching against "a" makes matches() false when no third token exists, so the later
        // checks neither print nor skip anything.
        matches = comma_numbers.matcher("a");
      }
      if ( verbose > 0 ) {
        System.out.print("rec/dpf = " + rec_files[counter] + " " + dpf_files[counter]);
        if ( matches.matches() ) {
          System.out.println("  " + args[i+2] + " is the set of dwi/slices to restrict.");
        } else {
          System.out.println("");
        }
      }
      // Skips the list token; together with the i++ at the end of the loop, i moves past all three
      // tokens.
      if ( matches.matches() ) {
        i++;
      }
      // The --remove-gradient-directions list applies to every pair, after the pair's own list.
      if ( removeGradientsTF ) {
        // For example a pair list "3,7" and option "12" combine to "3,7, 12"; a pair without its
        // own list gets just "12".
        gradientRemovalList[counter] = ( gradientRemovalList[counter] == null ) ? removeGradientsArgument : gradientRemovalList[counter] + ", " + removeGradientsArgument;
      }
      counter++;
      i++;   // This increments the args counter for two files - both REC and DPF
    }
    // The arrays were sized by tokens/2, which can exceed the pair count when lists are present:
    // six tokens with two lists give three slots but two pairs, so the copies trim them to
    // counter.
    rec_files = Arrays.copyOf( rec_files, counter );
    dpf_files = Arrays.copyOf( dpf_files, counter );
    gradientRemovalList = Arrays.copyOf( gradientRemovalList, counter );

    if ( scalars.size() > 0 ) {
      // A count mismatch only prints a warning; processing still goes ahead.
      if ( scalars.size() != rec_files.length ) {
        System.out.println("dtiproc: There are " + scalars.size() + " scaling factors, " +
          "but " + rec_files.length + " REC files - the number must match.");
      }
    } else {
      for ( int i = 0; i < rec_files.length; i++ ) {
        scalars.add(1.0);
      }
    }

    output_directory = output_dir_buffer.toString();
    if ( verbose > 0 ) System.out.println("output directory = " + output_directory);
  }

  /**
   * Options must be parsed first, because both processing paths read the file arrays, flags and
   * ranges it sets.
   */
  public dtiproc(String[] args) {
    processOptions( args );

    if ( process_separately ) {
      processEach();
    } else {
      processTogether();
    }
  }

  /*
   *  This is called so the output filenames are generated based on the data filename, once we
   *  know how many rows/columns/slices there are.
   */
  private void openOutputFiles( String DATA_FILENAME, int nr, int nc, int ns ) { // Number of rows, columns, and slices.

    // Each enabled float output is sized nr by nc by ns and named from the data file plus a suffix
    // such as "fa".
    if ( do_fa ) ofb_fa = new OutputFloatBuffer(DATA_FILENAME, output_directory, nr, nc, ns, "fa");
    if ( do_tensor ) {
      ofb_dxz = new OutputFloatBuffer(DATA_FILENAME, output_directory, nr, nc, ns, "dxz");
      ofb_dxy = new OutputFloatBuffer(DATA_FILENAME, output_directory, nr, nc, ns, "dxy");
      ofb_dyz = new OutputFloatBuffer(DATA_FILENAME, output_directory, nr, nc, ns, "dyz");
      ofb_dxx = new OutputFloatBuffer(DATA_FILENAME, output_directory, nr, nc, ns, "dxx");
      ofb_dyy = new OutputFloatBuffer(DATA_FILENAME, output_directory, nr, nc, ns, "dyy");
      ofb_dzz = new OutputFloatBuffer(DATA_FILENAME, output_directory, nr, nc, ns, "dzz");
    }

    if ( do_adc ) ofb_adc = new OutputFloatBuffer(DATA_FILENAME, output_directory, nr, nc, ns, "adc");

    if ( do_cmap ) {
      String cmap_name = (new File(DATA_FILENAME)).getName();
      // Drops the last four characters of the base name, e.g. "scan.REC" becomes "scan.cmap"; a
      // name shorter than four characters would throw StringIndexOutOfBoundsException.
      cmap_filename = output_directory + File.separator + cmap_name.substring(0,cmap_name.length()-4) + ".cmap";
      cmap_out = AppKit.openWrite(cmap_filename);
      // Little-endian order applies to the multi-byte floats written to the vec stream; cmap
      // writes single bytes.
      cmap_out.setByteOrder(ByteOrder.LITTLE_ENDIAN);
    }

    if ( do_vec ) {
      String ev_name = (new File(DATA_FILENAME)).getName();
      // Same naming rule as the colour map: last four characters dropped, ".vec" added.
      vec_filename = output_directory + File.separator + ev_name.substring(0, ev_name.length()-4) + ".vec";
      ev_out = AppKit.openWrite( vec_filename );
      ev_out.setByteOrder(ByteOrder.LITTLE_ENDIAN);
    }
  }

  /**
   * For each pair, builds fresh gradients, data, tensor and DataGrad objects, opens a new output
   * set named after that REC file, processes it and closes it before moving on. The ranges are
   * held in locals, so an end of 0 still means the full extent of each file rather than of the
   * first one.
   */
  public void processEach() { // Do each file separately (or with only one file it isn't different)
    Gradients gradients = null;
    PARREC lparrec = null;
    CJProgressBar cjprogressbar = null;

    for ( int i = 0; i < rec_files.length; i++ ) {
      String dataRec = rec_files[i];
      String dataPar = dpf_files[i];
      String removeGradients = gradientRemovalList[i];

      gradients = new Gradients( dataPar );
      lparrec = new PARREC( dataRec, do_scaling );
      double BValues[] = lparrec.getBValues();
      // The tensor object is rebuilt per file because each REC can carry its own b-values.
      dtitensor = new DTITensor(BValues);  // Tell the tensor object what the BValues are

      // A value of 0 means the full extent of this file.
      int last_row = ( end_row == 0 ) ? lparrec.getNRows() : end_row;
      int last_column = ( end_column == 0 ) ? lparrec.getNCols() : end_column;
      int last_slice = ( end_slice == 0 ) ? lparrec.getNSlices() : end_slice;

      openOutputFiles( dataRec, lparrec.getNRows(), lparrec.getNCols(), lparrec.getNSlices() );

      // A new DataGrad per file keeps earlier pairs' data from piling up in the shared field.
      datagradients = new DataGrad();
      if ( removeGradients == null ) {
        datagradients.add( lparrec, gradients );
      } else {
        datagradients.add( lparrec, gradients, removeGradients );
      }

      if ( verbose > 0 ) {
        System.out.println("Information:");
        System.out.println("Data file " + dataRec);
        System.out.println("Gradient file " + dataPar);
        if ( do_fa ) System.out.println("FA filename " + ofb_fa.getFilename());
        if ( do_adc ) System.out.println("ADC filename " + ofb_adc.getFilename());
        if ( do_tensor ) {
          System.out.println("Dxx filename " + ofb_dxx.getFilename());
          System.out.println("Dyy filename " + ofb_dyy.getFilename());
          System.out.println("Dzz filename " + ofb_dzz.getFilename());
          System.out.println("Dxy filename " + ofb_dxy.getFilename());
          System.out.println("Dxz filename " + ofb_dxz.getFilename());
          System.out.println("Dyz filename " + ofb_dyz.getFilename());
        }
        if (do_cmap) System.out.println("Colormap filename " + cmap_filename);
        if (do_vec) System.out.println("Eigenvector filename " + vec_filename);
        System.out.println("Rows, columns and slices = " + lparrec.getNRows() + ", " + lparrec.getNCols() + ", " + lparrec.getNSlices());
        // Only slice 0's gradient matrix is shown, although the loop below fetches one per slice.
        Matrix m = datagradients.getGradients(0);
        System.out.println("The gradient matrix (of slice 0) is of size " + m.getRowDimension() + " by " + m.getColumnDimension());
        if ( verbose > 1 ) m.print(3,3);
      }

      cjprogressbar = new CJProgressBar("Processing " + (new File(dataRec)).getName() + "...", lparrec.getNSlices() );

      int slice = 0;
      
      // Calculate percentile threshold, if that's the way to go...
      if ( percentile_threshold > 0.0 ) {
        // Recomputed for every file from that file's data, overwriting the shared threshold field
        // each time.
        threshold = lparrec.getPercentileThreshold( percentile_threshold );
        System.out.println("percentile threshold is "+percentile_threshold+" which results in a SI threshold of " + threshold);
      }

      // Gradients are set once per slice before its voxels, because the gradient matrix is fetched
      // separately for each slice.
      for ( slice = start_slice; slice < last_slice; slice++ ) {
        dtitensor.setGradients( datagradients.getGradients(slice) );
        cjprogressbar.update(slice);

        int row, column;
        for ( row = start_row; row < last_row; row++) {
          for ( column = start_column; column < last_column; column++ ) {
            double reference = datagradients.getReference(row, column, slice);
            // The comparison is strict: with threshold 10, a reference of exactly 10 gets zeros in
            // every output.
            processNormalizedData( datagradients.getData(row, column, slice), (reference > threshold), row, column, slice );
          }
        }
      }

      cjprogressbar.close();

      // All outputs close inside one try; the first IOException exits with -1 and the outputs
      // after it are left unclosed.
      try {

        if ( do_vec ) ev_out.close();

        if ( do_fa ) ofb_fa.close();
        if ( do_cmap ) cmap_out.close();
        if ( do_adc ) ofb_adc.close();
        if ( do_tensor ) {
          ofb_dxx.close();
          ofb_dyy.close();
          ofb_dzz.close();
          ofb_dxy.close();
          ofb_dxz.close();
          ofb_dyz.close();
        }
      } catch (IOException e) { System.out.println(e); System.exit(-1); }

    }
  }
  
  /**
   * Adds every pair to the one shared DataGrad, then runs a single pass over the combined data,
   * writing one output set named after the first REC file. With no positional pairs, rec_files[0]
   * throws.
   */
  public void processTogether() { // Take all the data and process simultaneously 
    CJProgressBar cjprogressbar = null;

    for ( int i = 0; i < rec_files.length; i++ ) {
      if ( gradientRemovalList[i] == null ) {
        datagradients.add( new PARREC( rec_files[i], do_scaling ), new Gradients( dpf_files[i] ) );
      } else {
        datagradients.add( new PARREC( rec_files[i], do_scaling ), new Gradients( dpf_files[i] ), gradientRemovalList[i] );
      }
    }

    // Sizes come from the combined DataGrad, not from any single REC file.
    openOutputFiles( rec_files[0], datagradients.getNRows(), datagradients.getNCols(), datagradients.getNSlices() );
    
    double BValues[] = datagradients.getBValues();
    // The tensor object is built once, from the b-values of the combined data.
    dtitensor = new DTITensor(BValues);  // Tell the tensor object what the BValues are
    
    // Unlike processEach this overwrites the end fields themselves, which is fine because this
    // runs only once.
    if ( end_row == 0 ) end_row = datagradients.getNRows();
    if ( end_column == 0 ) end_column = datagradients.getNCols();
    if ( end_slice == 0 ) end_slice = datagradients.getNSlices();

    if ( verbose > 0 ) {
      System.out.println("Information:");
      System.out.println("Data file " + rec_files[0]);
      System.out.println("Gradient file " + dpf_files[0]);
      if ( do_fa ) System.out.println("FA filename " + ofb_fa.getFilename());
      if ( do_adc ) System.out.println("ADC filename " + ofb_adc.getFilename());
      if ( do_tensor ) {
        System.out.println("Dxx filename " + ofb_dxx.getFilename());
        System.out.println("Dyy filename " + ofb_dyy.getFilename());
        System.out.println("Dzz filename " + ofb_dzz.getFilename());
        System.out.println("Dxy filename " + ofb_dxy.getFilename());
        System.out.println("Dxz filename " + ofb_dxz.getFilename());
        System.out.println("Dyz filename " + ofb_dyz.getFilename());
      }
      if (do_cmap) System.out.println("Colormap filename " + cmap_filename);
      if (do_vec) System.out.println("Eigenvector filename " + vec_filename);
      System.out.println("Rows, columns and slices = " + datagradients.getNRows() + ", " + datagradients.getNCols() + ", " + datagradients.getNSlices());
      Matrix m = datagradients.getGradients(0);
      System.out.println("The gradient matrix (of slice 0) is of size " + m.getRowDimension() + " by " + m.getColumnDimension());
      if ( verbose > 1 ) m.print(3,3);
    }

    cjprogressbar = new CJProgressBar("Processing " + (new File(rec_files[0])).getName() + "...", datagradients.getNSlices() );

    // Calculate percentile threshold, if that's how we want to compute it
    if ( percentile_threshold > 0.0 ) {
      // The percentile is taken over the combined data of all pairs.
      threshold = datagradients.getPercentileThreshold( percentile_threshold );
      System.out.println("percentile threshold is "+percentile_threshold+" which results in a SI threshold of " + threshold);
    }

    // Same slice, row, column order as processEach, so the output layout matches one-file runs.
    for ( int slice = start_slice; slice < end_slice; slice++ ) {
      dtitensor.setGradients( datagradients.getGradients(slice) );
      cjprogressbar.update(slice);

      int row, column;
      for ( row = start_row; row < end_row; row++) {
        for ( column = start_column; column < end_column; column++ ) {
          double reference = datagradients.getReference(row, column, slice);
          processNormalizedData( datagradients.getData(row, column, slice), (reference > threshold), row, column, slice );
        }
      }
    }

    cjprogressbar.close();

    // Same single try as processEach: the first IOException exits with -1.
    try {

      if ( do_vec ) ev_out.close();

      if ( do_fa ) ofb_fa.close();
      if ( do_cmap ) cmap_out.close();
      if ( do_adc ) ofb_adc.close();
      if ( do_tensor ) {
        ofb_dxx.close();
        ofb_dyy.close();
        ofb_dzz.close();
        ofb_dxy.close();
        ofb_dxz.close();
        ofb_dyz.close();
      }
    } catch (IOException e) { System.out.println(e); System.exit(-1); }

  }

  /**
   * Writes exactly one entry per enabled output for each voxel: computed values above the
   * threshold, zeros below it. The file position therefore encodes the voxel. setData must come
   * before the tensor getters, which read from it.
   */
  private final void processNormalizedData(double[] data, boolean above_threshold, int row, int col, int slice) {
    if ( verbose > 3 ) System.out.println("In processNormalizedData");

    if ( above_threshold ) {
      if ( verbose > 3 ) System.out.println("Going to set the normalized vector");
      dtitensor.setData( data );

      if ( do_fa ) {
        double fa = dtitensor.getFA();
        // Non-finite FA values are written as 0 so the FA map holds only finite numbers.
        if ( Double.isInfinite( fa ) || Double.isNaN( fa ) ) {
          ofb_fa.put( 0.0f );
        } else {
          ofb_fa.put( (float)fa );
        }
      }
      
      if ( do_tensor ) {
        // Only the diagonal and the upper-triangle entries (0,1), (0,2), (1,2) are read; the lower
        // triangle is never written.
        Matrix t = dtitensor.getTensor();
        ofb_dxx.put ( (float)t.get(0,0) );
        ofb_dyy.put ( (float)t.get(1,1) );
        ofb_dzz.put ( (float)t.get(2,2) );

        ofb_dxy.put ( (float)t.get(0,1) );
        ofb_dxz.put ( (float)t.get(0,2) );
        ofb_dyz.put ( (float)t.get(1,2) );
      }

      // ADC is written as returned, with no NaN or infinity check, unlike FA.
      if ( do_adc ) ofb_adc.put( (float)dtitensor.getADC() );

      if ( do_vec ) {
        try {
          double vec[] = dtitensor.getVec();
          // A non-finite component exits with -1; any other exception in this block exits with 0
          // after printing it.
          if ( Double.isInfinite( vec[0] ) || Double.isNaN( vec[0] ) ||
               Double.isInfinite( vec[1] ) || Double.isNaN( vec[1] ) ||
               Double.isInfinite( vec[2] ) || Double.isNaN( vec[2] ) ) {
            System.out.println("Problem with VEC value.");
            System.exit(-1);
          }
          ev_out.writeFloat( (float)vec[0] );
          ev_out.writeFloat( (float)vec[1] );
          ev_out.writeFloat( (float)vec[2] );
        } catch (Exception e) { System.out.println(e); System.exit(0); }
      }

      if ( do_cmap ) {
        try {
          // Three bytes per voxel, written in index order 0, 1, 2.
          byte[] cmap_bytes = dtitensor.getCMAP();

          cmap_out.writeByte( cmap_bytes[0] );
          cmap_out.writeByte( cmap_bytes[1] );
          cmap_out.writeByte( cmap_bytes[2] );
        } catch (Exception e) { System.out.println(e); System.exit(0); }
      }
    } else {
      // Zeros keep the same width per voxel as the computed branch: one float for FA and ADC,
      // three floats for vec, six tensor floats and three cmap bytes.
      if ( do_fa ) ofb_fa.put( 0.0f );
      if ( do_adc ) ofb_adc.put( 0.0f );
      if ( do_vec ) { try { ev_out.writeFloat( 0.0f ); ev_out.writeFloat( 0.0f ); ev_out.writeFloat( 0.0f ); } catch (Exception e) { System.out.println(e); System.exit(0); } }
      if ( do_tensor ) {
        ofb_dxx.put (0.0f);
        ofb_dyy.put (0.0f);
        ofb_dzz.put (0.0f);
        ofb_dxy.put (0.0f);
        ofb_dxz.put (0.0f);
        ofb_dyz.put (0.0f);
      }
      if ( do_cmap ) { try { cmap_out.writeByte(0); cmap_out.writeByte(0); cmap_out.writeByte(0); } catch (Exception e) { System.out.println(e); System.exit(0); } }
    }          

  }

  /**
   * Sets the value compared against each voxel's reference; a positive percentile threshold
   * overwrites it when processing starts.
   */
  public void setThreshold(double threshold) {
    this.threshold = threshold;
  }

  
}
