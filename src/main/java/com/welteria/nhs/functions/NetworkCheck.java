package com.welteria.nhs.functions;

/**
 * Held by SplashScreen and UpdateActivity, which do their connectivity checks themselves.
 */
public class NetworkCheck {
}
