import java.math.BigDecimal;
import java.math.RoundingMode;

// Used for the log2 fold changes and the rounded values of the cluster graph pages
class MathTools{

	public static double log2(double value){
		return Math.log(value) / Math.log(2);
	}

	// Rounds up to a multiple of 10^place. For example, place -2 rounds 0.123 up to 0.13.
	public static double roundUpToPlace(double value, int place){
		// The decimal text of the value is rounded, so 0.07 stays 0.07 and is not read as 0.0700...01
		return new BigDecimal(Double.toString(value)).setScale(-place, RoundingMode.CEILING).doubleValue();
	}
}
