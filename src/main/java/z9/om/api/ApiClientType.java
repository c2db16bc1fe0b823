/*
 * Kinds of API client; only API is defined.
 */
package z9.om.api;

public enum ApiClientType {
	API
}
