package it.veltalix.charlieqr.data;

/**
 * Thrown when the server returns login status -2: wrong password or wrong code.
 */
public class LoginException extends AuthException {
	// è solo un tag
}
