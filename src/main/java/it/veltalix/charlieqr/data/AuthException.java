package it.veltalix.charlieqr.data;

/**
 * Base of the account failures. Catching it also catches AccountNotFound and AccountPresent.
 */
public class AuthException extends Exception {
	//vuota, è solo un tag
}
