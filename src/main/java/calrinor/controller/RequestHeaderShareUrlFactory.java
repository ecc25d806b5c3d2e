package calrinor.controller;

import java.net.URISyntaxException;

import org.springframework.web.context.request.ServletWebRequest;

/**
 * An implementation of ShareUrlFactory which replaces 
 * a requested share URL string with another string based on 
 * a sticky session value.
 * 
 */
public class RequestHeaderShareUrlFactory implements ShareUrlFactory
{
    /**
     * Token to replace with header name e.g. ROUTEID
     */
    public final String DEFAULT_HEADER_NAME_TOKEN = "$headerName"; 
    
    /**
     * Token to replace with header value e.g. node22
     */
    public final String DEFAULT_HEADER_VALUE_TOKEN = "$headerValue";
    
    /**
     * Text to replace in generated share URL string
     */
    public final String DEFAULT_REPLACE_STRING_TEXT =
        "/calrinor/share/";
    
    /**
     * Text to replace with 
     */
    public final String DEFAULT_WITH_STRING_TEXT =
        "/$headerName/$headerValue/calrinor/share/";
    
    /**
     * Name of the session attribute holding the sticky session value
     */
    public final String DEFAULT_STICKYSESSION_NAME_TEXT = "ROUTEID"; 

    
    /**
     * Token to replace with header name e.g. ROUTEID
     */
    protected String headerNameToken = DEFAULT_HEADER_NAME_TOKEN; 
    
    /**
     * Token to replace with header value e.g. node22
     */
    protected String headerValueToken = DEFAULT_HEADER_VALUE_TOKEN;
    
    /**
     * Text to replace in generated share URL string
     */
    protected String replaceString =
        DEFAULT_REPLACE_STRING_TEXT;
    
    /**
     * Text to replace with 
     */
    protected String withString = DEFAULT_WITH_STRING_TEXT;
    
    /**
     * Name of the session attribute holding the sticky session value
     */
    protected String stickySessionName = DEFAULT_STICKYSESSION_NAME_TEXT; 

    /**
     * @return the headerNameToken
     */
    public String getHeaderNameToken()
    {
        return headerNameToken;
    }

    /**
     * @param headerNameToken
     *          the headerNameToken to set
     */
    public void setHeaderNameToken(String headerNameToken)
    {
        this.headerNameToken = headerNameToken;
    }

    /**
     * @return the headerValueToken
     */
    public String getHeaderValueToken()
    {
        return headerValueToken;
    }

    /**
     * @param headerValueToken
     *          the headerValueToken to set
     */
    public void setHeaderValueToken(String headerValueToken)
    {
        this.headerValueToken = headerValueToken;
    }

    /**
     * @return the replaceString
     */
    public String getReplaceString()
    {
        return replaceString;
    }

    /**
     * @param replaceString
     *          the replaceString to set
     */
    public void setReplaceString(String replaceString)
    {
        this.replaceString = replaceString;
    }

    /**
     * @return the withString
     */
    public String getWithString()
    {
        return withString;
    }

    /**
     * @param withString
     *          the withString to set
     */
    public void setWithString(String withString)
    {
        this.withString = withString;
    }

    /**
     * @return the stickySessionName
     */
    public String getStickySessionName()
    {
        return stickySessionName;
    }

    /**
     * @param stickySessionName
     *          the stickySessionName to set
     */
    public void setStickySessionName(String stickySessionName)
    {
        this.stickySessionName = stickySessionName;
    }

    /**
     * Replaces the replace string in the URL with the with string, after
     * filling in the header name and value tokens. The URL is left unchanged
     * if the header value is null.
     * 
     * @param url the URL to change
     * @param headerName the header name
     * @param headerValue the header value
     * @return the changed URL
     */
    protected String mangleUrl(String url, String headerName, String headerValue)
    {
        // Without a sticky session value the URL is returned as is.
        if (headerValue != null)
        {
            String replacedWithString = withString;
            // Tokens are filled in before substitution so the inserted text carries the real
            // header name and value; with defaults and value node22, "/calrinor/share/" becomes
            // "/ROUTEID/node22/calrinor/share/".
            replacedWithString = replacedWithString.replace(headerNameToken, headerName);
            replacedWithString = replacedWithString.replace(headerValueToken, headerValue);
            // Every occurrence of the replace string is substituted, not just the first.
            url = url.replace(replaceString, replacedWithString);
        }
        return url;
    }
    
    /**
     * Return the full URL that will be needed to share this session.
     * 
     * @param request the current request
     * @param key the unique share id.
     * @return the full URL that will be needed to share this session.
     */
    @Override
    public String generateShareUrl(ServletWebRequest request, String key)
            throws URISyntaxException
    {
        // Starts from the basic URL and only rewrites it, so both factories agree on everything
        // but the inserted route segment.
        String url = new BasicShareUrlFactory().generateShareUrl(
                request, key);

        // look up sticky session value
        String headerValue = (String) request.getRequest().
            getSession().getAttribute(stickySessionName);
        
        return mangleUrl(url, stickySessionName, headerValue);        
    }
}
