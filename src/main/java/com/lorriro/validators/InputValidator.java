package com.lorriro.validators;

import android.util.Patterns;

/**
 * Format checks for the sign-up, sign-in, profile and share forms. Null counts as invalid.
 */
public class InputValidator {

    /**
     * The shortest password accepted ("Password must be at least 8 characters").
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    /**
     * A mobile number is ten digits, nothing else.
     */
    private static final String MOBILE_PATTERN = "\\d{10}";

    public static boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean validateMobile(String mobile) {
        return mobile != null && mobile.matches(MOBILE_PATTERN);
    }

    public static boolean validatePassword(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }
}
