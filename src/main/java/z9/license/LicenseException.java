/*
 * Checked exception that LicenseFacade throws when a platform has no licence.
 */
package z9.license;

public class LicenseException extends Exception {
	public LicenseException(String message) {
		super(message);
	}
}
