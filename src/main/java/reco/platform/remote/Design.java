package reco.platform.remote;

/**
 * Declares no fields or methods, so it holds no state or behavior.
 */
public class Design {
}
