package it.veltalix.charlieqr.data;

/**
 * Thrown when the server returns login status -1 or HTTP 404.
 */
public class AccountNotFoundException extends AuthException {
  // è solo un tag
}
