/*
 * Checked exception raised when the native store library cannot be linked.
 */
package com.gardatix.cresstore;

public class CresStoreLibraryNotFoundException extends Exception
{
    public CresStoreLibraryNotFoundException(String errorMessage) 
    {
        super(errorMessage);
    }
}
