/*
 * Prints the fixed version string 3.0.1 to standard output when run as a program.
 */
package air.jp.boi.BoiLeague;

public class GetVersionCode {

	public static void main(String[] args) {
		System.out.println("3.0.1");

	}

}
