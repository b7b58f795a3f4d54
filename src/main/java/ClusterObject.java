import Jama.Matrix;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

// Used to represent the cluster along with it's instance members and cluster specifications
class ClusterObject{
	Vector meanVals;
	int clusterNumber;
	Vector clusterMembers;
	int currentSize;
	double avgValue;
	int browser;
	QSortAlgorithm qSort;
	
	ClusterObject(int thisNumber, Vector initialCluster, int browser){
		clusterNumber = thisNumber;
		clusterMembers = new Vector();
		// The members are copied into a new Vector, so later adds and removes here do not change
		// the caller's vector.
		currentSize = initialCluster.size();
		qSort = new QSortAlgorithm();
		
		for (int i=0; i < currentSize; i++) {
			clusterMembers.add(initialCluster.elementAt(i));
		}		
		
		meanVals = new Vector();
		
		calculateMeans();

	}

	// Used to merge the instances of the given cluster into this one and build a new cluster from them
	public ClusterObject joinClusters(ClusterObject join, int clustNumber){
		// This cluster's own member list also grows. The new object copies that combined list and
		// recomputes its means.
		for(int i=0; i < join.clusterMembers.size(); i++){
			Instance x = (Instance) join.clusterMembers.elementAt(i);
			clusterMembers.add(x);
		}
		
		// The new cluster carries this cluster's browser value.
		return new ClusterObject(clustNumber, clusterMembers, browser);
	}
	
	// Used in the merging process to remove the old cluster instances
	public void removeOldInstance(int oldInstanceIndex) {
		// Only the first member with a matching index is removed. If none matches, nothing
		// changes.
		for (int i=0; i < clusterMembers.size(); i++) {
			Instance thisInstance = (Instance)clusterMembers.elementAt(i);
			if (thisInstance.instanceIndex == oldInstanceIndex) {
				clusterMembers.remove(i);
				currentSize = clusterMembers.size();
				return;
			}
		}	
	}
	
	// Used in the merging process to add one of the new instances from the merged cluster into this
	// newly merged cluster object
	public void addNewInstance(Instance newInstance) {
		clusterMembers.add(newInstance);
		currentSize = clusterMembers.size();
	}
	
	// Used to calculate the means of this cluster
	public void calculateMeans(){
		meanVals = new Vector();
		currentSize = clusterMembers.size();
		
		for(int member=0; member < clusterMembers.size(); member++){
			Instance currentMember = (Instance) clusterMembers.elementAt(member);
			int size = currentMember.instanceVals.size();
			
			for(int val=0; val < size; val++){
				String aVal = (String)currentMember.instanceVals.elementAt(val);
				Double currVal = new Double(aVal);
				
				// The first member sets the number of columns. Later members are summed into those
				// columns by position, so all members need the same value count.
				if(member == 0)
					meanVals.add(currVal);
				else{
					Double currMeanVal = (Double)meanVals.elementAt(val);
					double updated = currMeanVal.doubleValue() + currVal.doubleValue();
					currMeanVal = new Double(updated);
					meanVals.setElementAt(currMeanVal, val);
				}
			}
			
		}
		
		double avgVal = 0.0;
		for(int i=0; i < meanVals.size(); i++){
			Double thisVal = (Double)meanVals.elementAt(i);
			double val = thisVal.doubleValue();
			// The sums become means. For example, members (2,4) and (4,8) give means 3 and 6 and
			// an avgValue of 4.5.
			val = val / currentSize;
			thisVal = new Double(val);
			meanVals.setElementAt(thisVal, i);
			avgVal = avgVal + thisVal.doubleValue();
		}
		
		// An empty cluster, with no means, gets an avgValue of 0 rather than a division by zero.
		if (meanVals.size() != 0)
			avgValue = avgVal / meanVals.size();
		else
			avgValue = 0.0;
	}
	
	// Used to sort the current members of this cluster by their average expression ratio
	public void sortMembers(){
		double expArray[] = new double[clusterMembers.size()];
		
		for(int i=0; i < clusterMembers.size(); i++){
			Instance thisInstance = (Instance)clusterMembers.elementAt(i);
			expArray[i] = thisInstance.avgExpressionRatio;
		}

		try{
			qSort.sort(expArray);
		}
		catch(Exception e){
			// if for some reason we encounter an error in this process, we will have to halt the
			// execution entirely
			System.out.println("Error sorting in method: ClusterObject.sortMembers()");
			// A sort failure stops the whole process instead of leaving a half-built member list.
			System.exit(0);
		}
			
		// The clone keeps the pre-sort members available while clusterMembers is rebuilt in sorted
		// order.
		Vector oldMembers = (Vector) clusterMembers.clone();
		clusterMembers = new Vector();
		
		// now i have to match up the instances with their average expression values
		for(int i=0; i < expArray.length; i++){
			for(int index=0; index < oldMembers.size(); index++){
				Instance thisInstance = (Instance)oldMembers.elementAt(index);
				// Members are matched back by exact double equality with the sorted values.
				if(thisInstance.avgExpressionRatio == expArray[i]){
					Instance newInstance = (Instance)oldMembers.remove(index);
					clusterMembers.add(newInstance);
				}
			}
		}
	}
	
	public void displayCluster(){
		for(int i=0; i < clusterMembers.size(); i++){
			Instance thisInstance = (Instance)clusterMembers.elementAt(i);
		}
	}
	
	public void displayCluster(Vector svgFileVector, int currentRow, int numArrays, int dispNum, Vector trxIDs, Vector tableFileVector){
		System.out.println("Cluster: " + clusterNumber);
		System.out.println("DispNum: " + dispNum);
		// Members are sorted before drawing, so the row order follows the sort.
		sortMembers();
		// The cluster label goes on the middle member's row. For example, with 5 members it goes
		// on row 2.
		int midWay = clusterMembers.size() / 2;
		
		for (int i = 0; i < clusterMembers.size(); i++) {
			tableFileVector.add(new String("<tr>"));
			Instance thisInstance = (Instance) clusterMembers.elementAt(i);

			// Table row
			tableFileVector.add(new String("<td>" + html(thisInstance.identifier) + "</td><td width=\"100\"> " + html(thisInstance.commonNameAndDescription) +
						   "</td><td><a href=\"http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?val=" + 
						   html(thisInstance.refseq) + "\" target=\"_blank\">" + html(thisInstance.refseq) + "</a></td>"));
			
			// Get the go information and link it to those pages
			tableFileVector.add(new String("<td>"));
			// The loop walks a clone of the GO id list, not the instance's own Vector.
			Vector golist = (Vector)thisInstance.goids.clone();
			for(int j=0; j < golist.size(); j++){
				String id = (String)golist.elementAt(j);
				tableFileVector.add(new String("<a href=\"http://www.godatabase.org/cgi-bin/go.cgi?query=" + html(id) + "&view=query\" target=\"_blank\">" + html(id) + "</a><br>"));
			}
			tableFileVector.add(new String("</td>"));
			
			//  add a link to the user to a new cluster page 
			//  SVG - Specific
			if (i == midWay) {
				// A single-member cluster gets a plain label without a link.
				if (clusterMembers.size() != 1) {
					String xlink = "<a xlink:href=\"http://app.example/IMAGES/" + Cluster.filenum + "cluster" + (dispNum-1) + ".php\" target=\"_blank\" alt=\"\">";         
					int row = (currentRow+i)*10;
		
					String text = xlink + "<text x=\"" + (-1 * Cluster.xMargin) + "\" y = \"" + row + "\" style=\"stroke: blue;\">Cluster #" + (dispNum-1) + "</text></a>\n";
					svgFileVector.add(text);	
				} else {
					int row = (currentRow+1)*10;
			        String text = "<text x=\"" + (-1 * Cluster.xMargin) + "\" y = \"" + row + "\" style=\"stroke: blue;\">Cluster #" + (dispNum-1) + "</text>\n";
					svgFileVector.add(text);
				}
			}
			
			// print this instance's values
			Vector trxOrderVector = new Vector();
			thisInstance.printInstanceVals(svgFileVector, i, currentRow, numArrays, trxIDs, tableFileVector, Cluster.colorScheme, trxOrderVector, 1);
			tableFileVector.add(new String("</tr>"));
		}
	}

	public void displayClusterSVG(Vector svgFileVector, int currentRow){
		for (int i = 0; i < clusterMembers.size(); i++) {
			Instance thisInstance = (Instance) clusterMembers.elementAt(i);
			thisInstance.printGeneNamesSVG(svgFileVector, i+currentRow, 1);
		}
	}

	public Vector getCurrentClusterMembers(){
		Vector currentMembers = new Vector();
		
		for(int i=0; i < clusterMembers.size(); i++){
			Instance thisInstance = (Instance)clusterMembers.elementAt(i);
			// Returns instance indices in the current member order.
			Integer thisMember = new Integer(thisInstance.instanceIndex);
			currentMembers.add(thisMember);
		}
		
		return currentMembers;
	}
	
	public void plotCluster(int k, int orderedNumber){
	/*
		k = number of clusters
		orderedNumber = number of cluster currently being plotted
	*/
		try{
			//File to write table that contains information about each cluster
			String dataset = Cluster.filenum; //filenum has unique identifier for this data set
			String tableFile = "/var/www/html/edge2/IMAGES/" + dataset + "cluster" + orderedNumber + ".php";
			BufferedWriter bw2 = new BufferedWriter(new FileWriter(tableFile));
			
			//Plots expression levels of each member of a cluster by treatment
			bw2.write("<?php \n "); //start php code
			bw2.write("include ( \"jpgraph.php\"); \n include (\"jpgraph_line.php\"); \n ");
			
			//Write y-data
			int genes = currentSize;
            // Sized by the number of treatment names. Each member must have no more values than
            // this, or the store below runs past the row.
            double[][] expressionvals = new double [genes][Cluster.trxNames.size()];
			for (int i=0; i<genes; i++){
				Instance thisInstance = (Instance) clusterMembers.elementAt(i);
				bw2.write("$ydata" + i + "= array(");
				
				Vector instvals = thisInstance.instanceVals;
				String dval = (String)instvals.elementAt(0);
				Double val = new Double(dval);
				double thisval = val.doubleValue();
				// A negative ratio -r is read as a fold change of 1/r. For example, -4 becomes
				// 0.25, whose log2 is -2, while 4 gives 2.
				if (thisval < 0) thisval = 1.0 / Math.abs(thisval); //getting the fold change
				thisval = MathTools.log2(thisval); //take the log2 of the fold change
                expressionvals[i][0] = thisval;
				bw2.write(thisval + "");
				for (int j=1; j < instvals.size(); j++){
					dval = (String)instvals.elementAt(j);
					val = new Double(dval);
					thisval = val.doubleValue();
					if (thisval < 0) thisval = 1.0 / Math.abs(thisval); //getting the fold change
					thisval = MathTools.log2(thisval); //take the log2 of the fold change
                    expressionvals[i][j] = thisval;
					bw2.write("," + thisval);
				}
				bw2.write("); \n ");
			}
			
			//Draw graph			
			String width="1000";
			String height="750";
			bw2.write("$graph = new Graph(" + width + ", " + height + ",\"auto\"); \n ");
			bw2.write("$graph->SetScale( \"textlin\"); \n ");
            String colors[] = {"blue", "green","red", "yellow", "pink"};
			
			bw2.write("$lbl = array(\"" + phpString((String)Cluster.trxNames.elementAt(0)) + "\"");
			for (int i=1; i <Cluster.trxNames.size(); i++){
				bw2.write(",\"" + phpString((String)Cluster.trxNames.elementAt(i)) + "\"");
			}
			bw2.write(");\n");
			bw2.write("$graph->xaxis->SetTickLabels($lbl);\n");
			bw2.write("$graph->xaxis->SetLabelAngle(90);\n");
			bw2.write("$graph->xaxis->SetPos('min');\n");
			bw2.write("$graph->setMargin(50,125,25,125);\n"); //set margins
			
			// Differentiate colors for each gene
			for (int i=0; i<genes; i++){
				bw2.write("$lineplot" + i  + " = new LinePlot($ydata" + i + "); \n ");
				// Line colours repeat every five genes. Value labels are shown only on every
				// fourth line.
				bw2.write("$lineplot" + i + " ->SetColor(\"" + colors[i%colors.length] + "\"); \n");
				if (i%4==0){ 
					bw2.write("$lineplot" + i + " ->value->Show(); \n");
				}
				
				bw2.write("$graph->Add($lineplot" + i + "); \n");
				Instance thisInstance = (Instance)clusterMembers.elementAt(i);
				bw2.write("$lineplot" + i + "->SetLegend(\"" + phpString(String.valueOf(thisInstance.commonNameAndDescription)) + "\");");
			}
			
			bw2.write("?>");
						
			//Print out the log2 of the Cluster's values (for regression estimation)
			bw2.write("<html>");
				
			bw2.write("<body>");
			
			//Collect the log2 values of all members in one vector
			Vector valsVector = new Vector();
			int numberoftimepoints = 0;
			for (int i=0; i< currentSize; i++){
				Instance thisInstance = (Instance)clusterMembers.elementAt(i);
				Vector instvals = thisInstance.instanceVals;
				numberoftimepoints = instvals.size();
				String dval = (String)instvals.elementAt(0);
				Double val = new Double(dval);
				double thisval = val.doubleValue();
				if (thisval < 0) thisval = 1.0 / Math.abs(thisval); //getting the fold change
				thisval = MathTools.log2(thisval); //take the log2 of the fold change
				valsVector.add(new Double(thisval));
				bw2.write(html(thisInstance.commonNameAndDescription) + "\t" + thisval);
				for (int j=1; j<instvals.size(); j++){
					dval = (String)instvals.elementAt(j);
					val = new Double(dval);
					thisval = val.doubleValue();
					if (thisval < 0) thisval = 1.0 / Math.abs(thisval); //getting the fold change
					thisval = MathTools.log2(thisval); //take the log2 of the fold change
					valsVector.add(new Double(thisval));
					bw2.write("," +  thisval );
				}
				
				bw2.write("<br>");
			}
			
			//Converting the Vector into an array
			double valsarray[] = new double [valsVector.size()];
			for (int i=0; i <valsarray.length; i++){
				Double aval = (Double)valsVector.elementAt(i);
				double avalue = aval.doubleValue();
				valsarray[i] = avalue;
			}
			
            //Row-packed expression values as a column vector
            Matrix vals = new Matrix(expressionvals);
			// The row-packed copy lists gene 0's values first, then gene 1's, matching the x
			// pattern 0,1,2,0,1,2 built below. Each row is trxNames.size() wide, so this assumes
			// every gene has exactly that many values.
			valsarray = vals.getRowPackedCopy();
			vals = new Matrix(valsarray,valsarray.length); //converts the values array to a 2D matrix
				
			
			//Do regression if have enough genes/data points
			if ((genes>=2)){			
                //Constructing timepoints Array
				int numberofvals = numberoftimepoints * genes;
				// One row per polynomial power, one per gene but no more than the timepoints, so the
				// normal matrix stays invertible. For example, 3 genes and 4 timepoints give 12 data
				// points and rows 1, x and x^2; more genes than timepoints give the line through the
				// mean at each timepoint. The x row is built even for one timepoint; the fit takes
				// the first powers rows.
				int powers = Math.min(genes, numberoftimepoints);
				double timepointsarray[][] = new double [Math.max(powers, 2)][numberofvals]; //an array of the form (order x data points)
				//e.g. (1, 1, 1, 1, 1, 1, ...) constant term
				//     (0, 1, 2, 0, 1, 2, ...) corresponding to x values
				for (int i=0; i<numberofvals; i++){
					timepointsarray[0][i] = 1; //a_0 * x^0
				}
				int index = 0;
				int val=1; //cycles 1 .. numberoftimepoints, then resets
				while (index < numberofvals){
					// Cycles x through 0..numberoftimepoints-1 for each gene. For 3 timepoints and
					// 2 genes the x row is 0,1,2,0,1,2.
					if (val%(numberoftimepoints+1) == 0){
						val = 1;
					}
					
					timepointsarray[1][index] = val-1;//(.., 0 ,1 ,2 ,0 ,1 ,2 ,0 ,1 ,2,0 ,1 ,2 ,..)
					index++;
					val++;				
				}

				//higher powers of the timepoints
				for (int i=2; i<powers; i++){
					for (int j=0; j<numberofvals; j++){
						timepointsarray[i][j] = Math.pow(timepointsarray[1][j], i); // timepoints^1, timepoints^2..
					}
				}
				
				System.out.println("Timepoints array");
				for (int i=0; i < powers; i++){
					for (int j=0; j < numberofvals; j++){
							System.out.print(timepointsarray[i][j] + " ");
					}
					System.out.println();
				}
				
				
				//Using Jama class to do a least squares fit
				// x = inverse(A^t * A)*A^t*y, where A is the transposed timepointsarray and y is the values vector.
				// Rounding spoils that inverse from about 12 timepoints on, so x comes from Jama's QR solve
				// of A x = y, the same least-squares fit; the normal matrix and its inverse are only printed.
				
				Matrix A = new Matrix(timepointsarray).getMatrix(0, powers-1, 0, numberofvals-1);
				// A becomes data points by powers, which is the usual least-squares layout.
				A = A.transpose(); //one row per data point
				A.print(2,0);
				Matrix AtransA = A.transpose(); //making the transpose matrix
				AtransA.print(2,0);
				AtransA = AtransA.times(A);
				AtransA.print(2,0);
				AtransA = AtransA.inverse();
				System.out.println("(At * A)^-1");
				AtransA.print(2,3);
				// A solved against the value column yields one coefficient per power.
				Matrix coefficients = A.solve(vals); //gets the values of the coefficients for the regression line
				coefficients.print(2,4);
				for (int i=0; i<vals.getRowDimension(); i++){
					bw2.write(" " + vals.get(i,0) + ",");
				}
				bw2.write("<?php $regressionline = array(");
				for (int i=0; i< numberoftimepoints; i++){
					double value = 0;
					for (int j=0; j< coefficients.getRowDimension(); j++){
						// Evaluates the fitted polynomial at x = i, the same x values used in the
						// fit.
						value += coefficients.get(j,0) * Math.pow (i,j);
					}
					if (i!= numberoftimepoints-1){
						bw2.write(value + ",");
					}
					else{
						bw2.write(value +");\n");
					}
				}
				bw2.write("$regressionplot = new LinePlot($regressionline); \n ");
				bw2.write("$regressionplot->SetWeight(4);");
				bw2.write("$regressionplot ->value->Show(); \n");
				bw2.write("$graph->Add($regressionplot); \n");
				bw2.write("$regressionplot->SetLegend(\"Regression Line\"); ?>");
			}
			//Output image
			bw2.write("<?php $graph->Stroke(\"" + dataset + "testgraph" + orderedNumber + "\"); \n ");
			bw2.write("?> \n "); //end php code
			
			//PREVIOUS button
			if (orderedNumber!=0){
				bw2.write("<br><br><hr><a href=\"./" + dataset + "cluster" + (orderedNumber-1) + ".php\">PREVIOUS</a>");
			}
		
			//NEXT button
			if (orderedNumber!=k-1){
				bw2.write("<a href=\"./" + dataset + "cluster" + (orderedNumber+1) + ".php\">NEXT</a><br><br>");
			}
						
			//Display image
			bw2.write("<hr><img src=\"../IMAGES/" + dataset + "testgraph" + orderedNumber + "\" border=0 align =center width=" + width + " height=" + height + "><br><hr>");
			
			//Make table containing cloneid, genename, mean, standard deviation and variance
			bw2.write(genes + " Genes in this cluster: <br>\n<table><tr><td>Cloneid</td><td>Gene Name</td><td>Mean Across Treatments</td><td>Standard Deviation across Treatments</td><td>Variance Across Treatments</td></tr>");
			
			for (int i=0; i< currentSize; i++){
				Instance thisInstance = (Instance)clusterMembers.elementAt(i);
				// The statistics run over the full row of expressionvals, so the same value-count
				// rule applies.
				bw2.write("<tr><td>" + html(thisInstance.identifier) + "</td><td> " + html(thisInstance.commonNameAndDescription) + "</td><td><?php echo round(" + MathTools.roundUpToPlace(Statistics.mean(expressionvals[i]), -2) + ",2); ?></td><td><?php echo round(" + MathTools.roundUpToPlace(Statistics.sdev(expressionvals[i]), -2) + ",2); ?></td><td><?php echo round(" + MathTools.roundUpToPlace(Statistics.variance(expressionvals[i]), -2) + ",2); ?></td></tr>");
			}
			bw2.write("</table></body>");
			bw2.write("</html>");
			
			bw2.flush();
			bw2.close();
			
			
			
		} catch(FileNotFoundException fnfe){
			// A missing file ends the process.
			System.out.println("EXECUTION HALTED: File does not exist!");
			System.exit(0);
		} catch(IOException ioe){
			// Other IO errors are only printed, and the method returns without a complete page.
			System.out.println("ERROR: " + ioe);
		}
	}

	// Escapes text for use inside a double-quoted PHP string literal
	private static String phpString(String s) {
		// A null argument is written as the text "null".
		String text = String.valueOf(s);
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Escaping the dollar sign keeps PHP from interpolating variables inside the
			// double-quoted literal. For example, a$b becomes a\$b.
			if (c == '\\' || c == '"' || c == '$') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	// Escapes text for use as HTML content or attribute value
	static String html(Object o) {
		// A null argument is written as the text "null".
		String text = String.valueOf(o);
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
