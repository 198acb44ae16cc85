package zenvinor.mercure2.tools.wind2mercure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a report file line by line with the platform default charset, the one the output writers
 * use, so text passes through unchanged.
 */
public class WindLineByLineTxtParser {

	/**
	 * Callers must call close; the reader holds the file open from construction onward.
	 */
	private BufferedReader reader;

	public WindLineByLineTxtParser(File file) throws IOException {
		reader = new BufferedReader(new FileReader(file));
	}

	/**
	 * Returns the next line without its line terminator, or null at the end of the file.
	 */
	public String getNextLine() throws IOException {
		return reader.readLine();
	}

	public void close() throws IOException {
		reader.close();
	}

}
