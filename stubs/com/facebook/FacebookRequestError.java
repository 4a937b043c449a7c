// Stand-in for the Facebook SDK's FacebookRequestError (it needs the maker's Facebook app id): UnityMessenger only
// takes it as a parameter and forwards its toString().
package com.facebook;

public class FacebookRequestError {
}
