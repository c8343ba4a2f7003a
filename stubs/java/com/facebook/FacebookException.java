// Stand-in for the Facebook SDK's FacebookException: a sign-in error.
package com.facebook;

public class FacebookException extends RuntimeException {
}
