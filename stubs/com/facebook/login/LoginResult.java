// Stand-in for the Facebook SDK's LoginResult: what a successful login hands back (the stand-in never produces one).
package com.facebook.login;

public class LoginResult {
}
