import java.util.Vector;

// Used to represent one gene, one line of the data file, with its expression ratios
class Instance{
	int instanceIndex;
	String identifier;
	String commonNameAndDescription;
	String refseq;
	Vector goids;
	Vector instanceVals;
	double avgExpressionRatio;
	// Heat-map colours, one row per colour scheme: the rising colour, then the falling one, as red, green, blue
	static int colors[][][] = {{{255, 0, 0}, {0, 255, 0}}, {{255, 255, 0}, {0, 0, 255}}};

	// Reads the fields of one line: identifier, name and description, RefSeq, GO ids, then one ratio per treatment
	Instance(int index, String line){
		instanceIndex = index;
		String fields[] = line.split("\t", -1);
		identifier = fields[0];
		commonNameAndDescription = fields[1];
		refseq = fields[2];
		// GO ids are separated by commas and may be missing
		goids = new Vector();
		String ids[] = fields[3].split(",");
		for (int i=0; i < ids.length; i++){
			if (ids[i].trim().length() > 0)
				goids.add(ids[i].trim());
		}
		instanceVals = new Vector();
		double ratios[] = new double[fields.length - 4];
		for (int i=4; i < fields.length; i++){
			instanceVals.add(fields[i].trim());
			ratios[i-4] = new Double(fields[i]).doubleValue();
		}
		avgExpressionRatio = Statistics.mean(ratios);
	}

	// Adds one heat-map cell to the SVG and one cell to the table for each of this gene's values
	public void printInstanceVals(Vector svgFileVector, int i, int currentRow, int numArrays, Vector trxIDs, Vector tableFileVector, int colorScheme, Vector trxOrderVector, int browser){
		int y = (currentRow + i) * 10;
		for (int col=0; col < instanceVals.size(); col++){
			String aVal = (String)instanceVals.elementAt(col);
			double ratio = new Double(aVal).doubleValue();
			// A negative ratio -r is a fold change of 1/r, as plotCluster reads it
			if (ratio < 0) ratio = 1.0 / Math.abs(ratio);
			double fold = MathTools.log2(ratio);
			// The colour is black for no change and full at a fold change of 8 or more
			double shade = Math.min(Math.abs(fold) / 3, 1.0);
			int color[] = colors[colorScheme][fold < 0 ? 1 : 0];
			svgFileVector.add("<rect x=\"" + (col * 20) + "\" y=\"" + y + "\" width=\"20\" height=\"10\" style=\"fill: rgb(" +
				(int)(color[0] * shade) + "," + (int)(color[1] * shade) + "," + (int)(color[2] * shade) + ");\"/>\n");
			tableFileVector.add("<td>" + ClusterObject.html(aVal) + "</td>");
		}
	}

	// Adds this gene's name to the SVG on the given row, right of the heat map
	public void printGeneNamesSVG(Vector svgFileVector, int row, int browser){
		svgFileVector.add("<text x=\"" + (instanceVals.size() * 20 + 10) + "\" y=\"" + ((row + 1) * 10) + "\" font-size=\"10\">" +
			ClusterObject.html(commonNameAndDescription) + "</text>\n");
	}
}
