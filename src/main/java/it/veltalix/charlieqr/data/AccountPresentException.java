package it.veltalix.charlieqr.data;

/**
 * Thrown when adding a customer returns login status -4.
 */
public class AccountPresentException extends AuthException {
	// vuota è solo un tag
}
