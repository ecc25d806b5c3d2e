package calrinor.controller;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.axis.encoding.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.servlet.ModelAndView;

import calrinor.cluster.Cluster;
import calrinor.cluster.SupportedClientsMap;
import calrinor.process.ProcessNotFoundException;
import calrinor.process.ProcessURL;
import calrinor.util.HttpException;
import calrinor.util.ObjectNotFoundException;
import calrinor.util.ParameterMap;

/**
 * CollaborationController handles all of the HTTP requests that
 * deal with collaboration functionality.
 * 
 */
@Controller
public class CollaborationController extends CalrinorController
{
    private static Logger log = LoggerFactory
            .getLogger(CollaborationController.class);

    private ShareUrlFactory shareUrlFactory = new BasicShareUrlFactory();

    /**
     * An object that builds a mapping between a User-Agent and a list of
     * supported client types.
     */
    private SupportedClientsMap supportedClients;

    /** manages the map of shared session URLs */
    private ShareList shares;

    /** The CalriNor cluster manager */
    private Cluster cluster;

    /**
     * Sets the way URLs are constructed for share links.
     * 
     * @param shareUrlFactory
     *      the shareUrlFactory to set
     */
    public void setShareUrlFactory(ShareUrlFactory shareUrlFactory)
    {
        if (shareUrlFactory == null)
        {
            throw new IllegalArgumentException(
                    "shareUrlFactory can't set to null");
        }
        this.shareUrlFactory = shareUrlFactory;
    }

    /**
     * @return the shares
     */
    public ShareList getShares()
    {
        return shares;
    }

    /**
     * @param shares
     *      the shares to set
     */
    public void setShares(ShareList shares)
    {
        this.shares = shares;
    }

    /**
     * Rejects GET requests for resolving a share URL.
     * 
     * @param request
     *            The {@link ServletWebRequest} for the form data
     */
    @RequestMapping(value = "/share/resolveUrl/*", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public void resolveUrlFailure(ServletWebRequest request)
    {
    }

    /**
     * Returns the session URL associated with the share key.
     * 
     * @param request
     *            The {@link ServletWebRequest} for the form data
     * @param response
     *            The {@link HttpServletResponse} for the form data
     * @param key
     *            The share key.
     * 
     * @param encodedPassword
     *            The encoded password supplied with the POSTed form.
     * @return A {@link TargetPayload} containing the session URL. Returns
     *         null if the share could not be found, the session is gone or
     *         the password is wrong.
     * @throws IOException
     */
    @RequestMapping(value = "/share/resolveUrl/{key}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public TargetPayload resolveUrl(ServletWebRequest request,
            HttpServletResponse response, @PathVariable("key") String key,
            @RequestBody String encodedPassword) throws HttpException,
            IOException
    {
        // The body is Base64 text; decoding uses the platform default charset, so non-ASCII
        // passwords depend on it matching the client's encoding.
        String password = new String(Base64.decode(encodedPassword));
        // Looked up before the password check so an unknown key answers 404 rather than 403.
        Share share = shares.getShare(key);

        if (share == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                    "No share found with specified key: " + key);
            return null;
        }

        // verify that the entered password matches the one for the share.
        if (password != null && password.equals(share.getPassword()))
        {
            // get the process id from the target session URL
            ProcessURL processUrl = new ProcessURL(share.getProcessUrl());
            String display = processUrl.getDisplay();
            String sessionId = processUrl.getSession();
            String pid = processUrl.getProcessId();

            // make sure the desktop session still exists
            try
            {
                // Called only for its ProcessNotFoundException; the returned process is not used.
                cluster.getProcess(display, sessionId, pid);
            }
            catch (ProcessNotFoundException e)
            {
                // A share can outlive its desktop session, so a correct password still gets 404
                // once the process is gone.
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                        "Session is no longer available: " + key);
                return null;
            }

            // since the request originated by way of a share URL, we
            // reset the authenticated entity to the collaborator
            List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
            // The process id and share key become authorities so later checks can scope the
            // collaborator to this one process and share.
            authorities.add(new SimpleGrantedAuthority(pid));
            authorities.add(new SimpleGrantedAuthority(key));
            authorities
                    .add(new SimpleGrantedAuthority("ROLE_CALRINOR_COLLABORATOR"));

            // Replaces whatever authentication the request carried, so the caller acts as the
            // collaborator from here on.
            SecurityContextHolder.getContext().setAuthentication(
                    new CollaborationAuthentication(key, pid, "", authorities));

            // return the target session URL so that the client can connect
            // to it.
            String shareUrl = share.getProcessUrl();
            // Reports 201 with a Location header even though the mapping declares 200; setting it
            // here makes this status win.
            response.setStatus(HttpServletResponse.SC_CREATED);
            response.addHeader("Location", shareUrl);
            return new TargetPayload(shareUrl);
        }
        // Reached only when the password is null or does not match.
        response.sendError(HttpServletResponse.SC_FORBIDDEN,
                "Incorrect share password for share: " + key);
        return null;
    }

    /**
     * Creates a session share based on the posted value.
     * 
     * @param request
     *            The {@link ServletWebRequest} for the form data
     * @param share
     *            The {@link Share} to create.
     * @return the same share object with a URL that can be used to join this
     *         session.
     * @throws URISyntaxException
     */
    @RequestMapping(value = "/share", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public Share postShare(ServletWebRequest request, @RequestBody Share share)
            throws HttpException, URISyntaxException
    {
        log.debug("Creating share for " + share.getConnectionUrl());
        // A random UUID makes the key hard to guess and, in practice, unique, so addShare need not
        // handle collisions.
        String shareKey = UUID.randomUUID().toString();

        // The URL is built before the share is stored; if generation throws, nothing is added to
        // the list.
        String shareUrl = generateShareUrl(request, shareKey);

        shares.addShare(shareKey, share);
        // Set after storing; this is the same object held in the list, so the list's entry also
        // gains the URL.
        share.setShareUrl(shareUrl);
        return share;
    }

    /**
     * Deletes the session share with the given key.
     * 
     * @param request
     *            The {@link ServletWebRequest} for the form data
     * @param response
     *            The {@link HttpServletResponse} for the form data
     * @param key
     *            The share key.
     * @throws IOException
     */
    @RequestMapping(value = "/share/{key}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void deleteShare(ServletWebRequest request,
            HttpServletResponse response, @PathVariable("key") String key)
            throws HttpException, IOException
    {
        log.debug("Deleting share " + key);
        // A missing key yields 404 instead of a silent success.
        if (shares.getShare(key) != null)
        {
            shares.removeShare(key);
        }
        else
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                    "No share found with specified key: " + key);
        }
    }

    /**
     * Returns the URL that will be needed to share this session.
     * 
     * @param request The current request
     * @param uuid The unique share id.
     * @return the URL that will be needed to share this session.
     * @throws URISyntaxException
     */
    private String generateShareUrl(ServletWebRequest request, String uuid)
            throws URISyntaxException
    {
        return shareUrlFactory.generateShareUrl(request, uuid);
    }

    /**
     * show a JSP page for a user to enter a share password for this url.
     * 
     * @param request
     *            The {@link ServletWebRequest} for the form data
     * @return A {@link ModelAndView} jspview login page for the share.
     * @throws HttpException 
     * @throws ObjectNotFoundException 
     */
    @RequestMapping(value = "/share/password", method = RequestMethod.GET)
    public ModelAndView getPassword(ServletWebRequest request) throws HttpException, ObjectNotFoundException
    {
        // login view so we can add props to it.
        ModelAndView view = new ModelAndView("/share/share-login.jsp");
        // View for a request whose User-Agent matches no supported client.
        String fail = "/share/unsupported-platform.jsp";
        
        String key = request.getParameter("shareKey");
        
        HashMap<String, String> availableClients = new HashMap<>();
        
        // A missing shareKey parameter and an unknown key both surface as ObjectNotFoundException,
        // which the base class maps to 404.
        if (key == null) {
            throw new ObjectNotFoundException("Missing shareKey");
        }
        Share share = shares.getShare(key);
        if (share == null) {
            throw new ObjectNotFoundException("Missing, or expired share.");
        }
        String defaultClient = null;
        ProcessURL processUrl = new ProcessURL(share.getProcessUrl());
        try {
            ParameterMap params = processUrl.getQuery();
            
            String useragent = request.getHeader("User-Agent");
            defaultClient = params.get("client");
            
            // The offered clients depend on both the browser's User-Agent and the "name" query
            // value of the session URL.
            availableClients = this.supportedClients.getAvailableClientsByUserAgent(useragent, params.get("name"));
            
            // if no client is supported, show the unsupported platform page.
            if (availableClients.size()==0) {
                return new ModelAndView(fail);
            }
            
            // if the client requested by user doesn't exist try set one.
            if (!availableClients.keySet().contains(defaultClient)) {
                // Falls back to whichever key the map iterates first; HashMap order is
                // unspecified, so the choice is arbitrary but stable for one map.
                defaultClient = (String) availableClients.keySet().toArray()[0];
            }
            log.debug("default client: " + defaultClient);
        }
        catch (Throwable e) {
            // Any failure while reading the query or matching clients, including the early return
            // path's own errors, becomes a 500 with a generic message.
            throw new HttpException(HttpStatus.INTERNAL_SERVER_ERROR, "Unable to display login page for this share. Please contact your administrator.");
        }

        // pick links for iOs/Android
        if (availableClients.keySet().contains("android")) {
            view.addObject("mobile", "android");
        }
        else if (availableClients.keySet().contains("ios")) {
            view.addObject("mobile", "ios");
        }
        else {
            view.addObject("mobile", "");
        }

        // add the useful props.
        view.addObject("availableClients", availableClients);
        view.addObject("defaultClient", defaultClient);
        
        return view;
    }

    /**
     * @param supportedClients the supportedClients to set
     */
    public void setSupportedClients(SupportedClientsMap supportedClients)
    {
        this.supportedClients = supportedClients;
    }

    /**
     * @return the supportedClients
     */
    public SupportedClientsMap getSupportedClients()
    {
        return this.supportedClients;
    }
    
    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }
}
