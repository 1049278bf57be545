/*
 * Reads a text file into a username-to-password map and answers lookups from that map. Both lookup
 * methods are synchronized and first compare the file's modification time and length with the
 * values recorded at the last load, reloading the whole map when either differs. Loading is done
 * once in the constructor, so the file is read before the first lookup.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * AuthenticationPasswordFile allows the use of a text file for authenticating usernames and passwords.
 * 
 * @see com.lanteza.wms.authentication.IAuthenticate
 * 
 *
 */
public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase
{
    /**
     * Set after each load and compared on every lookup; -1 means no load has happened yet.
     */
    private long lastModifiedTime = -1;
    private long fileLength = -1;

    private File passwordFile = null;
    /**
     * Username to password; a username with no password on its line maps to null.
     */
    private Map<String, String> passwords = new HashMap<String, String>();  
    
    /**
     * AuthenticationPasswordFile constructor
     * 
     * @param passwordFile A text file stored on the media server. Each line contains a username and a password separated by a single white space character (space or tab).
     */
    public AuthenticationPasswordFile(File passwordFile)
    {
        this.passwordFile = passwordFile;
        loadPasswords();
    }

    /**
     * @hidden
     */
    private final void loadPasswords()
    {
        WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(FileChunk.getChars(125 + 59, "") + this.passwordFile.getAbsolutePath());
        
        // The map is cleared before reading, so a reload replaces all entries and never merges
        // with the previous ones.
        passwords.clear();
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(passwordFile));
            
            String line = null;
            while ((line = br.readLine()) != null)
            {
                line = line.trim();
                if (line.startsWith(""))
                	continue;
                
                if (line.length() == 0)
                	continue;
                
				String password = null;
                String username = null;
                
                // A space is searched for first and a tab only when the line has no space. For
                // example, "alice  secret" splits at index 5 into "alice" and "secret" (trim
                // removes the extra space), while "bob\tpass word" splits at the space, giving
                // username "bob\tpass".
                int index = line.indexOf(" ");
                if (index < 0)
                	index = line.indexOf("\t");
                
                if (index >= 0)
                {
	                username = line.substring(0,index).trim();
	                password = line.substring(index+1).trim();
                }
                else
                {
                	// A line holding only a username is stored with a null password, so userExists
                	// returns true while getPassword returns null.
                	username = line.trim();
                }
                // A repeated username keeps the password from its last line.
                passwords.put(username,password);
            }
            br.close();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(FileChunk.getChars(59 * 59, "") + e.toString());
        }
        
        // The stamps are recorded even when reading failed. A missing file reports 0 for both, so
        // a failing file is not reread on every lookup, only after it changes.
        lastModifiedTime = passwordFile.lastModified();
        fileLength = passwordFile.length();
    }

    /**
     * @hidden
     */
    private final void reloadIfChanged()
    {
        if (lastModifiedTime != passwordFile.lastModified() || fileLength != passwordFile.length())
            loadPasswords();
    }

    public synchronized boolean userExists(String username)
    {
        reloadIfChanged();
        return passwords.containsKey(username);
    }

    public synchronized String getPassword(String username)
    {
        reloadIfChanged();
        return passwords.get(username);
    }

}
