/*
 * Checked exception carrying a message about a failed configuration or platform check.
 */
package com.nortetix.infrastructure;

/**
 * Configuration error
 */
public class FileMakerConfigurationException extends Exception
{

    public FileMakerConfigurationException(String m)
    {
        super(m);
    }
}
