// Used for the mean, variance and standard deviation of a gene's values across treatments
class Statistics{

	public static double mean(double vals[]){
		double sum = 0.0;
		for (int i=0; i < vals.length; i++)
			sum = sum + vals[i];
		return sum / vals.length;
	}

	// The variance is taken over n, so a single value gives 0
	public static double variance(double vals[]){
		double mean = mean(vals);
		double sum = 0.0;
		for (int i=0; i < vals.length; i++)
			sum = sum + (vals[i] - mean) * (vals[i] - mean);
		return sum / vals.length;
	}

	public static double sdev(double vals[]){
		return Math.sqrt(variance(vals));
	}
}
