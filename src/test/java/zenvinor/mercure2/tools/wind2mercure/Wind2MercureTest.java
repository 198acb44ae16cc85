/*
 * These tests write report files into a fresh temporary input directory, run either
 * Wind2Mercure.main or Wind2MercureProcessor.mergeAndSplit, and check the names and lines of the
 * files left in the output directory. Each report section opens with a "### DATI PRESTAZIONE ###"
 * header and a search line, and the tests expect that search line to pick the target file name.
 */
package zenvinor.mercure2.tools.wind2mercure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.beust.jcommander.ParameterException;

class Wind2MercureTest {

	@TempDir
	File in;

	@TempDir
	File out;

	/**
	 * Files.write puts a line terminator after every element and encodes as UTF-8, so calling this
	 * with no lines leaves an empty file.
	 */
	private File write(String name, String... lines) throws Exception {
		File f = new File(in, name);
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	/**
	 * The joined string holds embedded newlines, so once written it is read back as a header line,
	 * a search line and then one line per row.
	 */
	private static String section(String ricerca, String... rows) {
		return "### DATI PRESTAZIONE ###\nParametri di ricerca: " + ricerca + "\n" + String.join("\n", rows);
	}

	private Set<String> outputNames() {
		return new TreeSet<>(Arrays.asList(out.list()));
	}

	private List<String> read(String name) throws Exception {
		return Files.readAllLines(new File(out, name + ".txt").toPath());
	}

	private void mainWithAggregation(String acs) throws Exception {
		Wind2Mercure.main(new String[] { "-i", in.getPath(), "-o", out.getPath(), "-acs", acs });
	}

	@Test
	void splitsSectionsAcrossPartsIntoOneFilePerTarget() throws Exception {
		// The first line of part 2-2 has no header, and the expected output appends it to the IMSI
		// section left open by part 1-2; rep_8 adds to the same file, and note.txt is expected to
		// be ignored.
		write("rep_7_1-2.txt", "### DATI PRESTAZIONE ###", "Richiesta 7", "Parametri di ricerca: IMSI CHIAMANTE = '111'",
				"\"a\"|\"b\"");
		write("rep_7_2-2.txt", "\"c\"|d", "### DATI PRESTAZIONE ###", "Parametri di ricerca: IMEI CHIAMATO = '222'",
				"nessun dato", "### LEGENDA ###", "x = y");
		write("rep_8.txt", section("IMSI CHIAMANTE = '111'", "e|f"));
		write("note.txt", section("IMSI CHIAMANTE = '999'", "g|h"));
		mainWithAggregation("0");

		// The section with only "nessun dato" and the legend section are expected to go to files
		// prefixed VUOTO_, and the quotes around fields are expected to be gone.
		assertEquals(new TreeSet<>(Arrays.asList("IMSI_111.txt", "VUOTO_IMEI_222.txt", "VUOTO_LEGENDA.txt")), outputNames());
		assertEquals(Arrays.asList("### DATI PRESTAZIONE ###", "Richiesta 7", "Parametri di ricerca: IMSI CHIAMANTE = '111'",
				"a|b", "c|d", "### DATI PRESTAZIONE ###", "Parametri di ricerca: IMSI CHIAMANTE = '111'", "e|f"),
				read("IMSI_111"));
		assertEquals(Arrays.asList("### LEGENDA ###", "x = y"), read("VUOTO_LEGENDA"));
	}

	@Test
	void aggregatesSmallestCellSiteFiles() throws Exception {
		write("rep_1.txt", section("CELLE INIZIALI = '3'", "h|h", "r|r", "r|r"));
		write("rep_2.txt", section("CELLE INIZIALI = '1'", "h|h"));
		write("rep_3.txt", section("CELLE INIZIALI = '2'", "h|h", "r|r"));
		mainWithAggregation("3");

		assertEquals(new TreeSet<>(Arrays.asList("CELLE_3.txt", "CELLE_MULTIPLE_1.txt")), outputNames());
		List<String> merged = read("CELLE_MULTIPLE_1");
		assertEquals("Parametri di ricerca: CELLE INIZIALI = '1'", merged.get(1));
		assertEquals("Parametri di ricerca: CELLE INIZIALI = '2'", merged.get(4));
		// The seven lines are two three-line sections of header, search line and rows: cell 1
		// gives 2+1 = 3 lines and cell 2 gives 2+2 = 4, while cell 3 keeps its own file.
		assertEquals(7, merged.size());

		for (File f : out.listFiles()) {
			f.delete();
		}
		mainWithAggregation("0");
		assertEquals(new TreeSet<>(Arrays.asList("CELLE_1.txt", "CELLE_2.txt", "CELLE_3.txt")), outputNames());
	}

	@Test
	void helpPrintsUsageAndExitsWithMinusOne() throws Exception {
		write("rep_1.txt", section("IMSI CHIAMANTE = '1'", "a|b"));
		// A separate JVM runs main because main is expected to end the process; an exit status of
		// -1 shows up as 255 where the OS keeps only the low eight bits.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Wind2Mercure.class.getName(), "-h", "-i", in.getPath(), "-o",
				out.getPath()).start();
		// Standard error is drained before waitFor so a full pipe cannot block the child process.
		String err = new String(p.getErrorStream().readAllBytes());
		assertEquals(255, p.waitFor());
		assertTrue(err.contains("Usage:") && err.contains("-acs"), err);
		assertEquals(0, out.list().length);
	}

	@Test
	void selectsAndOrdersReportFiles() throws Exception {
		write("rep_10.txt");
		write("REP_TELE_10_2-3.TXT");
		write("rep_unico_10_1-3.txt");
		File nine = write("rep_9.txt");
		write("rep_x.txt");
		write("report_1.txt");
		File none = new File(in, "rep_11.txt");
		none.mkdir();
		Files.write(new File(none, "rep.txt").toPath(), Arrays.asList("x"));

		List<String> names = new ArrayList<>();
		for (File f : Wind2Mercure.listReportFiles(in)) {
			names.add(f.getName());
		}
		// The expected order puts request 10 before 9 and, within request 10, part 1-3, then 2-3,
		// then the unsplit file; rep_x, report_1 and the rep_11 directory are left out.
		assertEquals(Arrays.asList("rep_unico_10_1-3.txt", "REP_TELE_10_2-3.TXT", "rep_10.txt", "rep_9.txt"), names);
		assertEquals(Arrays.asList(nine), Wind2Mercure.listReportFiles(nine));

		Wind2Mercure wind = new Wind2Mercure();
		wind.inputPath = none.getPath();
		wind.outputPath = out.getPath();
		assertTrue(Wind2Mercure.listReportFiles(none).isEmpty());
		wind.run();
		assertEquals(0, out.list().length);
	}

	@Test
	void namesFilesAfterSearchLinePatternsInOrder() throws Exception {
		// Only the first criterion is expected to name the file, so "IMSI ... AND TELEFONO ..."
		// gives IMSI_1, and an IN list of two addresses gives "#2" plus the first address and
		// "...".
		write("rep_1.txt", section("IMSI CHIAMANTE = '1' AND TELEFONO CHIAMATO MOBILE = '9'", "|"),
				section("IMEI CHIAMATO = 2", "|"), section("TELEFONO CHIAMANTE MOBILE = '3'", "|"),
				section("TELEFONO CHIAMATO FISSO = '4'", "|"), section("MOBILE CHIAMATO = '5'", "|"),
				section("CELLE INIZIALI = '6'", "|"), section("CELLE INIZIALI IN (7)", "|"),
				section("IPAddress = '192.0.2.1'", "|"), section("IPAddress IN ('192.0.2.2','192.0.2.3')", "|"));
		new Wind2MercureProcessor().mergeAndSplit(Wind2Mercure.listReportFiles(in), out);

		assertEquals(new TreeSet<>(Arrays.asList("IMSI_1.txt", "IMEI_2.txt", "TELEFONO_MOBILE_3.txt",
				"TELEFONO_FISSO_4.txt", "TELEFONO_MOBILE_5.txt", "CELLE_6.txt", "CELLE_7.txt", "IP_#1_192.0.2.1.txt",
				"IP_#2_192.0.2.2....txt")), outputNames());
	}

	@Test
	void rejectsUnknownSearchLineAndMissingOutput() throws Exception {
		write("rep_1.txt", section("IMSI CHIAMANTE = '1'", "x|y"), section("COLORE = 'blu'", "a|b"));
		// Sections before the unknown search line are expected to be written already, which is why
		// IMSI_1 still holds x|y as its third line.
		assertThrows(IllegalArgumentException.class,
				() -> new Wind2MercureProcessor().mergeAndSplit(Wind2Mercure.listReportFiles(in), out));
		assertEquals("x|y", read("IMSI_1").get(2));
		assertThrows(ParameterException.class, () -> Wind2Mercure.main(new String[] { "-i", in.getPath() }));
	}

	@Test
	void safeFileNameReplacesForbiddenCharacters() {
		// Every one of ; : / \ < > | ? * " [ ] should become '_', while '#' and '.' stay.
		assertEquals("IP_#1_a_b_c_d_e_f_g_h_i_j_k_l_m.n",
				Wind2MercureProcessor.createSafeFileName("IP_#1_a;b:c/d\\e<f>g|h?i*j\"k[l]m.n", '_'));
	}

}
