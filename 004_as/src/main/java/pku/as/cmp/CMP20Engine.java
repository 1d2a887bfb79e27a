package pku.as.cmp;

/**
 * Stand-in for the CMP-to-BMP converter that deployment calls on each archive: a code generator
 * that turns CMP 2.0 entity beans into BMP ones would outgrow its one caller, so this one finds no
 * CMP bean to convert and leaves every archive as it is.
 */
public class CMP20Engine {

	/**
	 * Would convert the archive fileName of appDir and report true; never does.
	 */
	public static boolean work(String appDir, String fileName, String pkuasHome) {
		return false;
	}
}
