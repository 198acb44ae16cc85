/*
 * Splits report text into one output .txt file per search section, named from that section's
 * "Parametri di ricerca" line. mergeAndSplit feeds each input through processFile, a line-by-line
 * state machine whose state carries over from one file to the next. Header lines are buffered
 * until the search line gives the target name, then written out followed by the data lines, while
 * legend lines go to LEGENDA. Writers and data-row counts are kept per name across all files, so a
 * repeated name appends to one file. Files without counted rows are renamed with a VUOTO_ prefix,
 * and aggregateCellSites, which relies on counts filled by mergeAndSplit, concatenates small
 * CELLE_ files.
 */
package zenvinor.mercure2.tools.wind2mercure;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Wind2MercureProcessor {

	/**
	 * Pairs an output file with its data-row count, and orders ascending by that count.
	 */
	static class FileWithRowCount implements Comparable<FileWithRowCount> {

		File file;
		int rowCount;

		public FileWithRowCount(File file, int rowCount) {
			this.file = file;
			this.rowCount = rowCount;
		}

		@Override
		public int compareTo(FileWithRowCount o) {
			return this.rowCount - o.rowCount;
		}

	}

	private enum State {
		HEADER, DATA, NOTHING, FOOTER
	}

	public static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * Header lines since the last "DATI PRESTAZIONE" marker, held until the target name is known,
	 * then set to null.
	 */
	private List<String> bufferHeader;

	private BufferedWriter currentFileWriter;

	private String currentFileName;

	private File outputDirectory;

	/**
	 * One open writer per output name, so every section with the same name appends to the same
	 * file.
	 */
	private Map<String, BufferedWriter> outputWritersByName = new HashMap<String, BufferedWriter>();

	/**
	 * Counts only lines containing '|' written in DATA state. A name missing from this map has no
	 * data rows.
	 */
	private Map<String, Integer> rowCountsByName = new HashMap<String, Integer>();

	/**
	 * Numbers each IP search line across all input files, so IP output names stay distinct.
	 */
	private int ipSequence = 0;

	public void mergeAndSplit(List<File> files, File outputDirectory) throws IOException {
		this.outputDirectory = outputDirectory;

		State state = State.NOTHING;

		try {
			for (File f : files) {
				state = processFile(f, state);
			}
		} finally {
			// All writers stay open until every input is processed, because a later section can
			// append to a file opened earlier; they are closed even when processing fails.
			for (BufferedWriter fw : outputWritersByName.values()) {
				fw.close();
			}
		}
		// Reached only when processing succeeded. LEGENDA lines are never counted, so LEGENDA
		// always ends up as VUOTO_LEGENDA.
		for (String fileName : outputWritersByName.keySet()) {
			if (!rowCountsByName.containsKey(fileName)) {
				File f = new File(getFullFileName(fileName));
				// files without data rows are marked as empty
				f.renameTo(new File(getFullFileName(new StringBuilder("VUOTO_").append(fileName).toString())));
			}
		}

	}

	/**
	 * Packs CELLE_ files greedily in ascending row order. With a limit of 100 and counts 30, 50
	 * and 60, the sum 30+50=80 fits, but adding 60 would exceed it, giving the groups [30,50] and
	 * [60]. Only groups of two or more files are merged, so single files keep their names, and the
	 * CELLE_MULTIPLE_ index counts merged groups only.
	 */
	public void aggregateCellSites(int aggregateCellSites) {
		List<FileWithRowCount> cellSiteFiles = new ArrayList<>();
		for (String fileName : rowCountsByName.keySet()) {
			if (fileName.startsWith("CELLE_")) {
				if (rowCountsByName.containsKey(fileName))
					cellSiteFiles.add(new FileWithRowCount(new File(getFullFileName(fileName)), rowCountsByName.get(fileName)));
			}
		}
		Collections.sort(cellSiteFiles);

		int totalRowsInFile = 0;
		List<FileWithRowCount> currentAggregate = new ArrayList<>();
		List<List<FileWithRowCount>> aggregates = new ArrayList<>();

		for (FileWithRowCount f : cellSiteFiles) {
			// A file larger than the limit still gets its own group, which stays unmerged.
			if ((f.rowCount + totalRowsInFile) <= aggregateCellSites) {
				currentAggregate.add(f);
				totalRowsInFile += f.rowCount;
			} else {
				if (!currentAggregate.isEmpty()) {
					aggregates.add(currentAggregate);
					currentAggregate = new ArrayList<>();
				}
				totalRowsInFile = f.rowCount;
				currentAggregate.add(f);
			}
		}
		if (!currentAggregate.isEmpty()) {
			aggregates.add(currentAggregate);
		}

		int aggIndex = 0;
		for (List<FileWithRowCount> aggregate : aggregates) {
			if (aggregate.size() > 1) {
				mergeFiles(aggregate, ++aggIndex);
			}
		}
	}

	/**
	 * Source files are deleted only after concatenation finishes. An IOException is rethrown
	 * unchecked and leaves the sources in place.
	 */
	private void mergeFiles(List<FileWithRowCount> aggregate, int index) {
		File target = new File(getFullFileName(new StringBuilder("CELLE_MULTIPLE_").append(index).toString()));
		List<File> files = new ArrayList<>();
		for (FileWithRowCount f : aggregate) {
			files.add(f.file);
		}

		try {
			concatenateFiles(target, files);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		for (FileWithRowCount f : aggregate) {
			f.file.delete();
		}

	}

	/**
	 * Copies raw bytes in list order, and any existing target file is overwritten.
	 */
	public static void concatenateFiles(File target, List<File> files) throws IOException {
		OutputStream out = new FileOutputStream(target);
		byte[] buf = new byte[1024];
		for (File file : files) {

			InputStream in = new FileInputStream(file);
			int bytesRead = 0;
			while ((bytesRead = in.read(buf)) >= 0) {
				out.write(buf, 0, bytesRead);
			}
			in.close();
		}
		out.close();
	}

	/**
	 * Lines before the first "DATI PRESTAZIONE" marker are dropped. The returned state lets the
	 * next file continue the current section, so lines at the top of the next file go to the same
	 * writer. Double quotes are stripped only from DATA lines, not from header or legend lines.
	 */
	private State processFile(File f, State state) throws IOException {

		WindLineByLineTxtParser txtParser = new WindLineByLineTxtParser(f);
		try {
			String line = txtParser.getNextLine();
			while (null != line) {

				if (line.contains("### DATI PRESTAZIONE ###")) {
					state = State.HEADER;
					// A new marker discards any header still buffered and starts a fresh one,
					// whatever the current state.
					bufferHeader = new ArrayList<String>();
					bufferHeader.add(line);
				} else if (line.contains("### LEGENDA ###")) {
					currentFileName = "LEGENDA";
					state = State.FOOTER;
					currentFileWriter = getOrCreateTargetFileWriter(currentFileName);
					currentFileWriter.write(line);
					currentFileWriter.write(NEW_LINE);
				} else if (state == State.HEADER) {
					bufferHeader.add(line);
					if (line.startsWith("Parametri di ricerca")) {
						// A search line matching no known pattern throws here. mergeAndSplit's
						// finally still closes the writers, but the VUOTO_ renaming is skipped.
						currentFileName = createSafeFileName(getTargetFileName(line), '_');
						state = State.DATA;
						currentFileWriter = getOrCreateTargetFileWriter(currentFileName);
						for (String hline : bufferHeader) {
							currentFileWriter.write(hline);
							currentFileWriter.write(NEW_LINE);
						}
						bufferHeader = null;
					}
				} else if (state == State.FOOTER) {
					if (currentFileWriter == null) {
						throw new IllegalStateException("Unexpected footer state");
					} else {
						currentFileWriter.write(line);
						currentFileWriter.write(NEW_LINE);
					}
				} else if (state == State.DATA) {
					if (currentFileWriter == null) {
						throw new IllegalStateException("Unexpected data (no header detected)");
					} else {
						if (isData(line)) {
							int rowCount;

							if (rowCountsByName.containsKey(currentFileName)) {
								rowCount = rowCountsByName.get(currentFileName) + 1;
							} else {
								rowCount = 1;
							}
							rowCountsByName.put(currentFileName, rowCount);
						}
						// Every DATA line is written, but only lines containing '|' add to the row
						// count.
						currentFileWriter.write(processDoubleQuote(line));
						currentFileWriter.write(NEW_LINE);
					}
				}

				line = txtParser.getNextLine();
			}

		} finally {
			txtParser.close();
		}

		return state;
	}

	/**
	 * The argument is a regex, but the quote has no special meaning in it, so every double quote
	 * is removed.
	 */
	private static String processDoubleQuote(String line) {
		return line.replaceAll("\"", "");
	}

	private boolean isData(String line) {
		if (null == line) {
			return false;
		} else if (line.contains("|")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creating a FileWriter truncates any existing file with that name. Later sections with the
	 * same name reuse the cached writer instead.
	 */
	private BufferedWriter getOrCreateTargetFileWriter(String targetFileName) throws IOException {
		BufferedWriter fw = outputWritersByName.get(targetFileName);
		if (fw == null) {
			String fullFileName = getFullFileName(targetFileName);
			fw = new BufferedWriter(new FileWriter(new File(fullFileName)));
			outputWritersByName.put(targetFileName, fw);
		}
		return fw;
	}

	/**
	 * For example, output directory /data/out and name IMSI_123 give /data/out/IMSI_123.txt.
	 */
	private String getFullFileName(String targetFileName) {
		return new StringBuilder(outputDirectory.getAbsolutePath()).append(File.separator).append(targetFileName)
				.append(".txt").toString();
	}

	/**
	 * All these patterns ignore case, need a space before the keyword, and capture the digits
	 * whether or not they are in single quotes.
	 */
	private static final Pattern imsiNAME = Pattern
			.compile("(?i).* IMSI (?:CHIAMANTE|CHIAMATO)\\s*=\\s*'?([0-9]+)'?.*");
	private static final Pattern imeiNAME = Pattern
			.compile("(?i).* IMEI (?:CHIAMANTE|CHIAMATO)\\s*=\\s*'?([0-9]+)'?.*");
	private static final Pattern telNAME = Pattern
			.compile("(?i).* TELEFONO (?:CHIAMANTE|CHIAMATO) MOBILE\\s*=\\s*'?([0-9]+)'?.*");
	private static final Pattern telNAME_FISSO = Pattern
			.compile("(?i).* TELEFONO (?:CHIAMANTE|CHIAMATO) FISSO\\s*=\\s*'?([0-9]+)'?.*");
	private static final Pattern telNAME_MOBILE = Pattern
			.compile("(?i).* MOBILE (?:CHIAMANTE|CHIAMATO)\\s*=\\s*'?([0-9]+)'?.*");

	/**
	 * The capture allows spaces, so "CELLE INIZIALI = '123 45'" yields CELLE_123 45, with the
	 * space kept in the file name.
	 */
	private static final Pattern cellNAME = Pattern
			.compile("(?i).* CELLE INIZIALI\\s*=\\s*['\\(]?\\s*([0-9 ]+)['\\)]?\\s*.*");

	private static final Pattern cellNAME_NEW = Pattern
			.compile("(?i).* CELLE INIZIALI IN\\s*['\\(]?\\s*([0-9 ]+)['\\)]?\\s*.*");

	private static final Pattern ipEqNAME = Pattern.compile("(?i).* IPAddress\\s=\\s'(.+)'.*");
	private static final Pattern ipInNAME = Pattern.compile("(?i).* IPAddress IN \\('([^']+)'.*\\).*");

	/**
	 * The patterns are tried in order and the first match wins. The IP patterns come last, and
	 * each of them bumps ipSequence.
	 */
	private String getTargetFileName(String ricercaLine) {
		Matcher matcher;
		String name;
		if ((matcher = imsiNAME.matcher(ricercaLine)).matches()) {
			name = new StringBuilder("IMSI_").append(matcher.group(1)).toString();
		} else if ((matcher = imeiNAME.matcher(ricercaLine)).matches()) {
			name = new StringBuilder("IMEI_").append(matcher.group(1)).toString();
		} else if ((matcher = telNAME.matcher(ricercaLine)).matches()) {
			name = new StringBuilder("TELEFONO_MOBILE_").append(matcher.group(1)).toString();
		} else if ((matcher = telNAME_FISSO.matcher(ricercaLine)).matches()) {
			name = new StringBuilder("TELEFONO_FISSO_").append(matcher.group(1)).toString();
		} else if ((matcher = telNAME_MOBILE.matcher(ricercaLine)).matches()) {
			name = new StringBuilder("TELEFONO_MOBILE_").append(matcher.group(1)).toString();
		} else if ((matcher = cellNAME.matcher(ricercaLine)).matches()) {
			name = new StringBuilder("CELLE_").append(matcher.group(1)).toString();
		} else if ((matcher = cellNAME_NEW.matcher(ricercaLine)).matches()) {
			name = new StringBuilder("CELLE_").append(matcher.group(1)).toString();
		} else if ((matcher = ipEqNAME.matcher(ricercaLine)).matches()) {
			ipSequence++;
			name = new StringBuilder("IP_#").append(ipSequence).append("_").append(matcher.group(1)).toString();
		} else if ((matcher = ipInNAME.matcher(ricercaLine)).matches()) {
			ipSequence++;
			name = new StringBuilder("IP_#").append(ipSequence).append("_").append(matcher.group(1)).append("...")
					.toString();
		} else {
			throw new IllegalArgumentException(new StringBuilder("Unexpected ricerca : ").append(ricercaLine).toString());
		}
		return name;
	}

	/**
	 * Each of the twelve listed characters becomes escapeChar, so "a:b/c" becomes "a_b_c". Spaces,
	 * '#' and '.' are kept.
	 */
	public static String createSafeFileName(String unsafeFileName, Character escapeChar) {
		for (Character c : Arrays.asList(';', ':', '/', '\\', '<', '>', '|', '?', '*', '"', '[', ']')) {
			unsafeFileName = unsafeFileName.replace(c, escapeChar);
		}
		return unsafeFileName;
	}

}
