/*
 * Prompts for a password, hashes it the way the installers do (MD5 over the UTF-8 bytes, then
 * Base64), and shows the result in an input dialog so it can be selected and copied.
 */
package com.nortetix.caldav.installer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.swing.JOptionPane;

import java.util.Base64;

public class PasswordEncoder {
    public static void main(String[] args) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String password = JOptionPane.showInputDialog("What is your password?", "");
        if (password == null) return; // the prompt was cancelled or closed
        
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(password.getBytes("utf-8"));
        byte[] hash = digest.digest();
        String passwordHash = Base64.getEncoder().encodeToString(hash);
        
        // An input dialog is used so the hash appears in an editable text field.
        JOptionPane.showInputDialog(null, "Your encoded password is: ", passwordHash);
    }
}
