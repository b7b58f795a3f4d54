/*
 * Runs Cluster.main on the example data file and reads back the SVG, table and graph pages it
 * writes; also checks the usage message and a filenum whose folder does not exist.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

public class ClusterTest{

	static String written(String name) throws Exception{
		return new String(Files.readAllBytes(Paths.get("/var/www/html/edge2/IMAGES/" + name)));
	}

	@Test
	public void clusterWritesThePagesOfTheExample() throws Exception{
		// k 4 gives labels 0 to 3, as main passes n+1 and ordered number n+1 is labelled Cluster
		// #n.
		Cluster.main(new String[]{"example/genes.txt", "4", "clustertest"});
		String svg = written("clustertestcluster.svg");
		assertTrue(svg.startsWith("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""));
		for (int n=0; n < 4; n++)
			assertTrue(svg.contains(">Cluster #" + n + "</text>"));
		// Names of four treatments' genes sit at x = 4*20+10 = 90, one per gene, so 11 names mean
		// 11 genes, matching 11 table rows.
		assertEquals(11, svg.split("<text x=\"90\"").length - 1);
		String table = written("clustertesttable.html");
		assertTrue(table.contains("<tr><th>Identifier</th><th>Name and description</th><th>RefSeq</th><th>GO ids</th><th>1h</th><th>4h</th><th>12h</th><th>24h</th></tr>"));
		assertEquals(11, table.split("<tr><td>").length - 1);
		// The falling genes come first, the heat shock genes last and together
		assertTrue(written("clustertestcluster0.php").contains("CDC20"));
		String last = written("clustertestcluster3.php");
		assertTrue(last.contains("HSPA1A") && last.contains("DNAJB1") && last.contains("HSPH1") && last.contains("3 Genes in this cluster"));
	}

	@Test
	public void missingArgumentsGiveTheUsage() throws Exception{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try{
			// Two arguments are fewer than three, so main prints the usage and returns before
			// reading the file.
			Cluster.main(new String[]{"example/genes.txt", "4"});
		} finally{
			System.setOut(out);
		}
		assertEquals("Usage: Cluster <data file> <k> <filenum> [colorScheme 0 or 1]", printed.toString().trim());
	}

	@Test
	public void aMissingFolderHaltsTheExecution() throws Exception{
		// Runs the program in its own process with this test's class path, merging error output so
		// the message can be read.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "Cluster", "example/genes.txt", "4", "nosuchfolder/x").redirectErrorStream(true).start();
		String printed = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(printed.contains("EXECUTION HALTED: File does not exist!"));
	}
}
