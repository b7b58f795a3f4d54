// Used to sort the average expression ratios of a cluster's members, ascending, with a quicksort
class QSortAlgorithm{

	// Sorts the whole array in place
	public void sort(double a[]) throws Exception{
		quickSort(a, 0, a.length - 1);
	}

	// Sorts a[lo..hi] around the middle value, then each side of it
	void quickSort(double a[], int lo, int hi){
		int i = lo;
		int j = hi;
		if (lo >= hi)
			return;
		double pivot = a[(lo + hi) / 2];
		while (i <= j){
			while (a[i] < pivot) i++;
			while (a[j] > pivot) j--;
			if (i <= j){
				double swap = a[i];
				a[i] = a[j];
				a[j] = swap;
				i++;
				j--;
			}
		}
		quickSort(a, lo, j);
		quickSort(a, i, hi);
	}
}
