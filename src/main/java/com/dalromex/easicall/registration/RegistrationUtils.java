/*
 * Generates random passwords, and validates passwords and four-digit codes used during
 * registration.
 */
package com.dalromex.easicall.registration;

import java.security.SecureRandom;

public class RegistrationUtils {
    
    private static final int UPPER_CODE_VALUE = 9999;
    private static final int LOWER_CODE_VALUE = 1000;
    
    /**
     * Draws 13 characters with SecureRandom from a 60-character pool (25 lowercase, 10 digits, 25
     * uppercase). It redraws the whole string until isPassOk accepts it, so the result always
     * holds at least one character of each kind.
     */
    public static String generatePass() {
        String small = "abcdefghijklmnopqrstuwxyz";
        String big = "ABCDEFGHIJKLMNOPQRSTUWXYZ";
        String numbers = "1234567890";
        String genString = small + numbers + big;
        SecureRandom generator = new SecureRandom();
        String pass = "";
        do {
            pass = "";
            for (int i = 0; i < 13; i++) {
                int get = generator.nextInt(genString.length());
                pass = pass + genString.charAt(get);
            }
        } while (!isPassOk(pass));
        return pass;
    }

    public static boolean isPassOk(String pass) {
        // checks that pass contains upper case, lower case
        // and numbers
        boolean isUpperCase = false;
        for (char c: pass.toCharArray()){
            if (Character.isUpperCase(c)){
                isUpperCase = true;
                break;
            }
        }
        boolean isLowerCase = false;
        for (char c: pass.toCharArray()){
            if (Character.isLowerCase(c)){
                isLowerCase = true;
                break;
            }
        }
        boolean isNumber = false;
        for (char c: pass.toCharArray()){
            if (Character.isDigit(c)){
                isNumber = true;
                break;
            }
        }
        return isUpperCase && isLowerCase && isNumber;
    }
    
    /**
     * Accepts only integers from 1000 to 9999 inclusive. For example "1234" passes, "0999" parses
     * to 999 and fails, and unparsable or null input stays at 0 and fails.
     */
    public static boolean isCodeValid(String number) {
        int value = 0;
        try {
            value = Integer.parseInt(number);
        } catch (Exception e) {
            //unparsable number leaves value at 0
        }
        if (value>UPPER_CODE_VALUE || value<LOWER_CODE_VALUE){
            return false;
        } else {
            return true;
        }
    }
}
