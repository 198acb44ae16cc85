/*
 * Command-line entry point that reads options with JCommander, gathers report text files whose
 * names match one of two patterns, sorts them and hands them to Wind2MercureProcessor. Input may
 * be a directory or a single file. The sort order matters because the processor carries its
 * parsing state from one file into the next. Cell-site aggregation runs only after merging and
 * splitting, and only when the limit is positive.
 */
package zenvinor.mercure2.tools.wind2mercure;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Wind2Mercure {

	public static final Logger log = LoggerFactory.getLogger(Wind2Mercure.class);
	@Parameter(names = { "--help", "-h" }, help = true, description = "print this usage message")
	boolean help;

	@Parameter(names = { "-input", "-i" }, required = true, description = "input directory")
	String inputPath;

	@Parameter(names = { "-output", "-o" }, required = true, description = "output directory")
	String outputPath;

	/**
	 * Maximum total data rows for one merged cell-site file; a value of zero or less skips
	 * aggregation entirely.
	 */
	@Parameter(names = { "--aggregatecellsites", "-acs" }, required = false, description = "aggregate cell sites number_of_rows_max_per_file")
	int aggregateCellSites = 50000;

	public static void main(String[] args) throws Exception {
		Wind2Mercure wind = new Wind2Mercure();
		JCommander command = new JCommander(wind);
		command.parse(args);
		// With help = true, JCommander skips the required-option checks, so "-h" alone prints the
		// usage and exits.
		if (wind.help) {
			StringBuilder sb = new StringBuilder();
			command.usage(sb);
			System.err.println(sb);
			System.exit(-1);
		}
		wind.run();
	}

	public void run() throws Exception {

		log.info("run with parameters. input: {}, output: {} aggregateCellSites:{}", inputPath, outputPath,
				aggregateCellSites);
		File inputDir = new File(inputPath);
		File outputDir = new File(outputPath);

		List<File> files = listReportFiles(inputDir);

		// When nothing matches, no output is written, but "w2m completed" is still logged.
		if (files.size() > 0) {
			for (File f : files) {
				log.info(new StringBuilder("Processing file ").append(f.getName()).toString());
			}

			Wind2MercureProcessor processor = new Wind2MercureProcessor();
			processor.mergeAndSplit(files, outputDir);
			if (aggregateCellSites>0){
				log.info("Aggregating cell site files");
				processor.aggregateCellSites(aggregateCellSites);
			}
			

		} else {
			log.error("No txt file found in input directory");
		}

		log.info("w2m completed");
	}

	/**
	 * Names are lowercased before matching. For example, rep_tele_123_2-5.txt gives number 123 and
	 * part index 2, while rep_123.txt matches only stdName.
	 */
	private static final Pattern indexedName = Pattern.compile("rep_(?:tele_)?(?:unico_)?([0-9]+)_([0-9]+)-[0-9]+.txt");
	private static final Pattern stdName = Pattern.compile("rep_(?:tele_)?(?:unico_)?([0-9]+).txt");

	public static List<File> listReportFiles(File f) throws Exception {
		List<File> files = new ArrayList<>();

		FileFilter ffilter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isFile()) {
					String name = pathname.getName().toLowerCase();
					if (indexedName.matcher(name).matches() || stdName.matcher(name).matches()) {
						return true;
					}
				}
				return false;
			}
		};

		if (f.isDirectory()) {
			for (File file : f.listFiles(ffilter)) {
				files.add(file);
			}
		} else {
			// A single file is kept only if its name passes the same filter.
			if (ffilter.accept(f)) {
				files.add(f);
			}
		}

		// order by the number in the name, then by the part index (unindexed files last)
		Collections.sort(files, new Comparator<File>() {

			@Override
			public int compare(File f1, File f2) {
				String n1 = f1.getName().toLowerCase();
				String n2 = f2.getName().toLowerCase();

				String d1 = null;
				String i1 = null;
				Matcher m1 = indexedName.matcher(n1);
				if (m1.matches()) {
					d1 = m1.group(1);
					i1 = m1.group(2);
				} else {
					m1 = stdName.matcher(n1);
					if (m1.matches()) {
						d1 = m1.group(1);
					}
				}

				String d2 = null;
				String i2 = null;
				Matcher m2 = indexedName.matcher(n2);
				if (m2.matches()) {
					d2 = m2.group(1);
					i2 = m2.group(2);
				} else {
					m2 = stdName.matcher(n2);
					if (m2.matches()) {
						d2 = m2.group(1);
					}
				}

				// A name matching neither pattern sorts after all others. The filter above keeps
				// such names out of the list.
				if (d1 == null) {
					if (d2 == null)
						return 0;
					return 1;
				}

				// The numbers are compared as strings, so "10" sorts before "9".
				int c = d1.compareTo(d2);
				if (c == 0) {
					// For the same number, indexed parts come first in numeric order, and the
					// unindexed file comes last. For example, parts 2 and 10 give 2 - 10 = -8, so
					// part 2 comes first.
					if (i1 == null) {
						if (i2 == null)
							return 0;
						return 1;
					} else {
						if (i2 == null)
							return -1;
						int idx1 = Integer.parseInt(i1);
						int idx2 = Integer.parseInt(i2);
						return idx1 - idx2;
					}
				} else {
					return c;
				}
			}

		});

		return files;
	}

}
