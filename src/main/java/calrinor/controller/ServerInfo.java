package calrinor.controller;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.HashMap;

import calrinor.util.Settings;

/**
 * ServerInfo pojo to capture details about this server
 * with regards to the versions running.
 * 
 */
@XStreamAlias("server")
public class ServerInfo
{
    /**
     * The version of this CalriNor server.
     */
    public final String release;
    
    /**
     * The revision level of this CalriNor server.
     */
    public final String revision;
    
    /**
     * The plugin settings of this server.
     */
    public final HashMap<String, HashMap<String, String>> plugins;
    
    /**
     * @param release the version of this server
     * @param revision the revision level of this server
     */
    public ServerInfo(String release, String revision)
    {
        this.release = release;
        this.revision = revision;
        // Plugin settings are taken once, when the object is built.
        this.plugins = Settings.getSettings();
    }
}
