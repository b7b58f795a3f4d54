import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

// The program's start: clusters the genes of a data file by their expression ratios and writes the
// clusters as web pages
class Cluster{
	// Identifier of this data set, which prefixes every file written
	static String filenum;
	// Names of the treatments, from the first line of the data file
	static Vector trxNames = new Vector();
	// Room left of the heat map for the cluster labels
	static int xMargin = 100;
	static int colorScheme = 0;

	public static void main(String args[]) throws IOException{
		if (args.length < 3){
			System.out.println("Usage: Cluster <data file> <k> <filenum> [colorScheme 0 or 1]");
			return;
		}
		int k = Integer.parseInt(args[1]);
		filenum = args[2];
		if (args.length > 3)
			colorScheme = Integer.parseInt(args[3]);

		// The first line names the columns: identifier, name and description, RefSeq, GO ids, then
		// one column per treatment
		BufferedReader br = new BufferedReader(new FileReader(args[0]));
		String header[] = br.readLine().split("\t");
		trxNames = new Vector();
		for (int i=4; i < header.length; i++)
			trxNames.add(header[i].trim());

		// Each further line is one gene, which starts as a cluster of its own
		Vector instances = new Vector();
		Vector clusters = new Vector();
		String line;
		while ((line = br.readLine()) != null){
			if (line.trim().length() == 0)
				continue;
			Instance thisInstance = new Instance(instances.size(), line);
			Vector initialCluster = new Vector();
			initialCluster.add(thisInstance);
			clusters.add(new ClusterObject(instances.size(), initialCluster, 0));
			instances.add(thisInstance);
		}
		br.close();

		// The two clusters with the nearest means are joined until k remain
		while (clusters.size() > k){
			int first = 0;
			int second = 1;
			double nearest = Double.MAX_VALUE;
			for (int i=0; i < clusters.size(); i++){
				for (int j=i+1; j < clusters.size(); j++){
					double d = distance(((ClusterObject)clusters.elementAt(i)).meanVals, ((ClusterObject)clusters.elementAt(j)).meanVals);
					if (d < nearest){
						nearest = d;
						first = i;
						second = j;
					}
				}
			}
			ClusterObject join = (ClusterObject)clusters.remove(second);
			ClusterObject thisCluster = (ClusterObject)clusters.elementAt(first);
			clusters.setElementAt(thisCluster.joinClusters(join, thisCluster.clusterNumber), first);
		}

		// Each gene moves to the cluster whose means are nearest to its values, pass after pass until
		// none moves; a cluster's last gene stays
		boolean moved = true;
		while (moved){
			moved = false;
			for (int i=0; i < instances.size(); i++){
				Instance thisInstance = (Instance)instances.elementAt(i);
				ClusterObject current = null;
				for (int c=0; c < clusters.size(); c++){
					ClusterObject thisCluster = (ClusterObject)clusters.elementAt(c);
					if (thisCluster.getCurrentClusterMembers().contains(new Integer(thisInstance.instanceIndex)))
						current = thisCluster;
				}
				ClusterObject nearest = current;
				double nearestDistance = distance(thisInstance.instanceVals, current.meanVals);
				for (int c=0; c < clusters.size(); c++){
					ClusterObject thisCluster = (ClusterObject)clusters.elementAt(c);
					double d = distance(thisInstance.instanceVals, thisCluster.meanVals);
					if (d < nearestDistance){
						nearestDistance = d;
						nearest = thisCluster;
					}
				}
				if (nearest != current && current.currentSize > 1){
					current.removeOldInstance(thisInstance.instanceIndex);
					current.calculateMeans();
					nearest.addNewInstance(thisInstance);
					nearest.calculateMeans();
					moved = true;
				}
			}
		}

		// The clusters are drawn in the order of their average values, lowest first
		Vector ordered = new Vector();
		while (clusters.size() > 0){
			int lowest = 0;
			for (int c=1; c < clusters.size(); c++){
				if (((ClusterObject)clusters.elementAt(c)).avgValue < ((ClusterObject)clusters.elementAt(lowest)).avgValue)
					lowest = c;
			}
			ordered.add(clusters.remove(lowest));
		}

		Vector svgFileVector = new Vector();
		Vector tableFileVector = new Vector();
		int currentRow = 0;
		for (int n=0; n < ordered.size(); n++){
			ClusterObject thisCluster = (ClusterObject)ordered.elementAt(n);
			thisCluster.displayCluster(svgFileVector, currentRow, trxNames.size(), n+1, trxNames, tableFileVector);
			thisCluster.displayClusterSVG(svgFileVector, currentRow);
			thisCluster.plotCluster(ordered.size(), n);
			// An empty row is left between two clusters
			currentRow = currentRow + thisCluster.currentSize + 1;
		}

		String headerRow = "<tr>";
		for (int i=0; i < header.length; i++)
			headerRow = headerRow + "<th>" + ClusterObject.html(header[i].trim()) + "</th>";
		writeFile(filenum + "cluster.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"" +
			(xMargin + trxNames.size() * 20 + 350) + "\" height=\"" + (currentRow * 10 + 10) + "\">\n<g transform=\"translate(" + xMargin + ",0)\">\n",
			svgFileVector, "</g>\n</svg>\n");
		writeFile(filenum + "table.html", "<html>\n<body>\n<table>\n" + headerRow + "</tr>\n", tableFileVector, "\n</table>\n</body>\n</html>\n");
	}

	// The Euclidean distance between two rows of values, given as Strings or Doubles
	static double distance(Vector a, Vector b){
		double sum = 0.0;
		for (int i=0; i < a.size(); i++){
			double diff = Double.parseDouble(a.elementAt(i).toString()) - Double.parseDouble(b.elementAt(i).toString());
			sum = sum + diff * diff;
		}
		return Math.sqrt(sum);
	}

	// Writes the lines between a head and a tail to a file in the folder of the cluster pages
	static void writeFile(String name, String head, Vector lines, String tail) throws IOException{
		BufferedWriter bw = new BufferedWriter(new FileWriter("/var/www/html/edge2/IMAGES/" + name));
		bw.write(head);
		for (int i=0; i < lines.size(); i++)
			bw.write((String)lines.elementAt(i));
		bw.write(tail);
		bw.close();
	}
}
