/*
 * Holds the top-level login-name constant SA_LOGIN for use across the package.
 */
package am.ds.mobile.data

const val SA_LOGIN = "sa"
