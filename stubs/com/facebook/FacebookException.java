// Stand-in for the Facebook SDK's FacebookException (it needs the maker's Facebook app id): UnityMessenger only
// takes it as a parameter and forwards its toString().
package com.facebook;

public class FacebookException extends RuntimeException {
}
