package cj.appkit;

import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/** Opens files as image streams; on failure prints the exception and exits with -1. */
public class AppKit {

	/** Opens an existing file for reading. */
	public static ImageInputStream openRead(String name) {
		try {
			return new FileImageInputStream(new File(name));
		} catch (Exception e) { System.out.println(e); System.exit(-1); }
		// This only satisfies the compiler, since System.exit does not return.
		return null;
	}

	/** Creates the file, or empties an existing one, for writing. */
	public static ImageOutputStream openWrite(String name) {
		try {
			RandomAccessFile file = new RandomAccessFile(name, "rw");
			// Mode "rw" keeps an existing file's bytes; without truncating, a shorter output would
			// leave old data after its end.
			file.setLength(0);
			return new FileImageOutputStream(file);
		} catch (Exception e) { System.out.println(e); System.exit(-1); }
		return null;
	}

}
