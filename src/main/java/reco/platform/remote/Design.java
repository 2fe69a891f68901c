/*
 * Empty public class with no fields, methods or behavior.
 */
package reco.platform.remote;

public class Design {
}
