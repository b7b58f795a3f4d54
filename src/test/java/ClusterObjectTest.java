/*
 * Checks ClusterObject's means, joining, gene moves, member order and its SVG, table and graph
 * page output, with genes built from tab-separated lines as Instance reads them. Every gene made
 * by the helpers has identifier G plus its index, RefSeq NM_ plus its index and GO ids GO:1 and
 * GO:2. The drawing and page code reads Cluster's static filenum and trxNames, so settings resets
 * them before each test, and the regression test replaces trxNames. The page tests read back the
 * files plotCluster writes, named by filenum and the ordered number.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

public class ClusterObjectTest{

	// One gene of the data file, with the given tab-separated ratios
	static Instance gene(int index, String name, String ratios){
		return new Instance(index, "G" + index + "\t" + name + "\tNM_" + index + "\tGO:1, GO:2\t" + ratios);
	}

	/**
	 * Wraps the genes in a ClusterObject with the given number, passing 0 as the third argument as
	 * Cluster.main does.
	 */
	static ClusterObject cluster(int number, Instance genes[]){
		return new ClusterObject(number, new Vector(Arrays.asList(genes)), 0);
	}

	/**
	 * Reads back the graph page plotCluster wrote for an ordered number, so 1 gives
	 * unittestcluster1.php.
	 */
	static String page(int orderedNumber) throws Exception{
		return new String(Files.readAllBytes(Paths.get("/var/www/html/edge2/IMAGES/unittestcluster" + orderedNumber + ".php")));
	}

	/**
	 * filenum and trxNames are static, so a value set by one test would otherwise carry into the
	 * next.
	 */
	@Before
	public void settings(){
		Cluster.filenum = "unittest";
		Cluster.trxNames = new Vector(Arrays.asList(new String[]{"A", "B", "C"}));
	}

	@Test
	public void meansOfAClusterAndOfAnEmptyOne(){
		// Genes (2,4) and (4,8) give means 3 and 6 per treatment, and an average value of 4.5, the
		// mean of 3 and 6.
		ClusterObject c = cluster(0, new Instance[]{gene(0, "a", "2\t4"), gene(1, "b", "4\t8")});
		assertEquals(Arrays.asList(3.0, 6.0), c.meanVals);
		assertEquals(4.5, c.avgValue, 1e-9);
		// A cluster with no genes has no means and an average value of 0.
		ClusterObject empty = new ClusterObject(1, new Vector(), 0);
		assertEquals(0.0, empty.avgValue, 0.0);
		assertEquals(0, empty.meanVals.size());
	}

	@Test
	public void joinClustersHoldsBothMembersAndTheirMeans(){
		ClusterObject a = cluster(0, new Instance[]{gene(0, "a", "2\t4")});
		ClusterObject b = cluster(1, new Instance[]{gene(1, "b", "4\t8"), gene(2, "c", "6\t12")});
		// The genes (2,4), (4,8) and (6,12) give means 4 and 8, and the joined cluster takes its
		// number, 5, from the argument, not from either cluster.
		ClusterObject joined = a.joinClusters(b, 5);
		assertEquals(5, joined.clusterNumber);
		assertEquals(Arrays.asList(0, 1, 2), joined.getCurrentClusterMembers());
		assertEquals(Arrays.asList(4.0, 8.0), joined.meanVals);
	}

	@Test
	public void movingAGeneChangesBothClusters(){
		Instance moving = gene(1, "b", "4\t8");
		ClusterObject from = cluster(0, new Instance[]{gene(0, "a", "2\t4"), moving});
		ClusterObject to = cluster(1, new Instance[]{gene(2, "c", "6\t12")});
		// Moves gene 1 in the order Cluster.main uses: remove and recalculate on the old cluster,
		// then add and recalculate on the new one.
		from.removeOldInstance(1);
		// An index that is not a member changes nothing
		from.removeOldInstance(7);
		from.calculateMeans();
		to.addNewInstance(moving);
		to.calculateMeans();
		assertEquals(Arrays.asList(0), from.getCurrentClusterMembers());
		assertEquals(Arrays.asList(2.0, 4.0), from.meanVals);
		// The added gene goes after the existing member, and the means become (6+4)/2=5 and
		// (12+8)/2=10.
		assertEquals(Arrays.asList(2, 1), to.getCurrentClusterMembers());
		assertEquals(Arrays.asList(5.0, 10.0), to.meanVals);
		assertEquals(2, to.currentSize);
	}

	@Test
	public void sortMembersOrdersByAverageRatioAndKeepsEqualOnes(){
		// Average ratios are a 5, b 1, c 3, d 1 and e 1, as e's -2 and 4 average to 1, so the
		// three equal ones keep their order 1, 3, 4.
		ClusterObject c = cluster(0, new Instance[]{gene(0, "a", "5\t5"), gene(1, "b", "1\t1"), gene(2, "c", "4\t2"), gene(3, "d", "0\t2"), gene(4, "e", "-2\t4")});
		c.sortMembers();
		assertEquals(Arrays.asList(1, 3, 4, 2, 0), c.getCurrentClusterMembers());
	}

	@Test
	public void displayClusterDrawsCellsLabelAndTableRows(){
		Vector svg = new Vector();
		Vector table = new Vector();
		// Ratio 8 is log2 3, a full red; 1 is log2 0, black; -8 is read as 1/8, log2 -3, a full
		// green.
		ClusterObject c = cluster(0, new Instance[]{gene(0, "up<1>", "8\t1\t-8"), gene(1, "b", "2\t2\t2"), gene(2, "c", "3\t3\t3")});
		// currentRow 4 puts the first gene at y=40, and ordered number 3 gives the label Cluster
		// #2, linked to page 2, at y=50.
		c.displayCluster(svg, 4, 3, 3, Cluster.trxNames, table);
		c.displayClusterSVG(svg, 4);
		String drawn = String.join("", svg);
		assertTrue(drawn.contains("<a xlink:href=\"http://app.example/IMAGES/unittestcluster2.php\""));
		assertTrue(drawn.contains("y = \"50\" style=\"stroke: blue;\">Cluster #2</text></a>"));
		// Rising values are red, falling ones green, no change black, in rows from currentRow
		assertTrue(drawn.contains("<rect x=\"0\" y=\"40\" width=\"20\" height=\"10\" style=\"fill: rgb(255,0,0);\"/>"));
		assertTrue(drawn.contains("<rect x=\"20\" y=\"40\" width=\"20\" height=\"10\" style=\"fill: rgb(0,0,0);\"/>"));
		assertTrue(drawn.contains("<rect x=\"40\" y=\"40\" width=\"20\" height=\"10\" style=\"fill: rgb(0,255,0);\"/>"));
		// Three genes times three treatments give nine cells.
		assertEquals(9, drawn.split("<rect").length - 1);
		// The name sits right of three 20-wide cells at x=70, with its text escaped.
		assertTrue(drawn.contains("<text x=\"70\" y=\"50\" font-size=\"10\">up&lt;1&gt;</text>"));
		String rows = String.join("", table);
		assertEquals(3, rows.split("<tr>").length - 1);
		assertTrue(rows.contains("<td>G0</td><td width=\"100\"> up&lt;1&gt;</td><td><a href=\"http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?val=NM_0\" target=\"_blank\">NM_0</a></td>"));
		assertTrue(rows.contains("<td><a href=\"http://www.godatabase.org/cgi-bin/go.cgi?query=GO:1&view=query\" target=\"_blank\">GO:1</a><br><a href=\"http://www.godatabase.org/cgi-bin/go.cgi?query=GO:2&view=query\" target=\"_blank\">GO:2</a><br></td><td>8</td><td>1</td><td>-8</td></tr>"));
		// The yellow and blue scheme
		svg = new Vector();
		// colorScheme 1 turns rising values yellow and falling ones blue.
		gene(0, "a", "8\t-8").printInstanceVals(svg, 0, 0, 2, Cluster.trxNames, new Vector(), 1, new Vector(), 1);
		assertTrue(svg.get(0).toString().contains("rgb(255,255,0)") && svg.get(1).toString().contains("rgb(0,0,255)"));
	}

	@Test
	public void oneGeneClusterIsLabelledAsItsPage(){
		Vector svg = new Vector();
		// Ordered number 2 with a single gene gives the label Cluster #1 with no link.
		cluster(0, new Instance[]{gene(0, "a", "2\t2\t2")}).displayCluster(svg, 0, 3, 2, Cluster.trxNames, new Vector());
		String drawn = String.join("", svg);
		assertTrue(drawn.contains(">Cluster #1</text>"));
		assertFalse(drawn.contains("xlink"));
	}

	@Test
	public void plotClusterWritesTheGraphPage() throws Exception{
		// Gene a's log2 values are 1, -2 for the ratio -4, and 0; gene b's are 0, 0 and log2 3.
		// For a, the mean -0.333 rounds up to -0.33, the variance 4.667/3 to 1.56 and its root
		// 1.247 to 1.25.
		ClusterObject c = cluster(0, new Instance[]{gene(0, "a$\"", "2\t-4\t1"), gene(1, "b", "1\t1\t3")});
		// Ordered number 1 of 3 clusters has both a previous page 0 and a next page 2.
		c.plotCluster(3, 1);
		String page = page(1);
		assertTrue(page.contains("$ydata0= array(1.0,-2.0,0.0); \n $ydata1= array(0.0,0.0,1.5849625007211563); "));
		assertTrue(page.contains("$lbl = array(\"A\",\"B\",\"C\");"));
		// The legend escapes $ and the quote with a backslash, while the table row writes the
		// quote as &quot;.
		assertTrue(page.contains("$lineplot0->SetLegend(\"a\\$\\\"\");"));
		assertTrue(page.contains("<?php $regressionline = array("));
		assertTrue(page.contains("<a href=\"./unittestcluster0.php\">PREVIOUS</a><a href=\"./unittestcluster2.php\">NEXT</a>"));
		// Mean, standard deviation and variance of the log2 values, rounded up to hundredths
		assertTrue(page.contains("<tr><td>G0</td><td> a$&quot;</td><td><?php echo round(-0.33,2); ?></td><td><?php echo round(1.25,2); ?></td><td><?php echo round(1.56,2); ?></td></tr>"));
		assertTrue(page.endsWith("</table></body></html>"));
		// The first and the last page have no PREVIOUS and no NEXT
		c.plotCluster(1, 0);
		assertFalse(page(0).contains("PREVIOUS") || page(0).contains("NEXT"));
	}

	@Test
	public void regressionOfMoreGenesThanTreatmentsIsTheMeanAtEachTreatment() throws Exception{
		Cluster.trxNames = new Vector(Arrays.asList(new String[]{"A", "B"}));
		// Log2 values are a (1,2), b (2,3), c (3,-1) and d (4,1), so the means at A and B are
		// 10/4=2.5 and 5/4=1.25.
		cluster(0, new Instance[]{gene(0, "a", "2\t4"), gene(1, "b", "4\t8"), gene(2, "c", "8\t-2"), gene(3, "d", "16\t2")}).plotCluster(1, 3);
		String page = page(3);
		// Cuts the comma-separated values of the regression line out of the page.
		String line[] = page.substring(page.indexOf("$regressionline = array(") + 24, page.indexOf(");\n$regressionplot")).split(",");
		assertEquals(2, line.length);
		assertEquals(2.5, Double.parseDouble(line[0]), 1e-9);
		assertEquals(1.25, Double.parseDouble(line[1]), 1e-9);
		assertTrue(page.endsWith("</table></body></html>"));
		// One treatment leaves the constant alone
		Cluster.trxNames = new Vector(Arrays.asList(new String[]{"A"}));
		// The log2 values 1 and 3 give the single point 2.0.
		cluster(0, new Instance[]{gene(0, "a", "2"), gene(1, "b", "8")}).plotCluster(1, 4);
		assertTrue(page(4).contains("$regressionline = array(2.0);"));
		// Twelve genes over twelve treatments, of log2 values 0 to 11, give the line 0 to 11
		Cluster.trxNames = new Vector();
		Instance genes[] = new Instance[12];
		String ratios = "1";
		for (int i=0; i < 12; i++){
			Cluster.trxNames.add("T" + i);
			// Ratios are 1, 2, 4 up to 2048, whose log2 values are 0 to 11.
			if (i > 0) ratios = ratios + "\t" + (1 << i);
		}
		for (int i=0; i < 12; i++) genes[i] = gene(i, "g" + i, ratios);
		cluster(0, genes).plotCluster(1, 5);
		page = page(5);
		line = page.substring(page.indexOf("$regressionline = array(") + 24, page.indexOf(");\n$regressionplot")).split(",");
		for (int i=0; i < 12; i++) assertEquals(i, Double.parseDouble(line[i]), 1e-6);
	}
}
