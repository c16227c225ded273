/*
 * Stand-in for the panel's libraries cryptoandros, sslandros and iconvandros, which
 * ConnectionMgrIplink loads before bcipclient: nothing calls into them, so each is built empty
 * from this file.
 */
